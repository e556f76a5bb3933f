/*
 * Keeps a fixed-capacity pool of animated sprites as parallel arrays indexed by slot, each slot
 * holding position, velocity, animation cursor, draw and body boxes and flags. allocate must run
 * before anything else; slots are then filled in order by addSprite while a level loads, or by
 * spawnSprite, which searches for a free slot from a moving cursor. An action is started by
 * initSprite, which reads an action header and then the current frame record from
 * CharacterSprites; update steps ticks and frames and takes velocity from the frame. paintAll
 * drives each used slot once per paint: update, the onUpdate hook, a visibility test against the
 * TileMap camera, then drawing.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public class SpriteBank {

    /**
     * Number of update calls a frame stays current before update loads the next frame record.
     */
    private byte[] frameLimit;
    private byte[] moveX;
    private byte[] moveY;
    /**
     * Counts from 1 up to frameLimit within the current frame.
     */
    private byte[] frameTick;
    private byte[] loopStart;
    private byte[] loopEnd;
    private byte[] marginX;
    private byte[] marginY;
    private byte[] unit;
    private byte[] priority;
    private byte[] layer;
    private byte[] originX;
    private byte[] originY;
    private byte[] sizeX;
    private byte[] sizeY;
    private byte[] bodyX;
    private byte[] bodyY;
    private byte[] bodyWidth;
    private byte[] bodyHeight;
    private byte[] frameIndex;
    private byte[] velX;
    private byte[] velY;
    private byte[] variant;
    private byte[] sprite;
    /**
     * Frame count at which advanceLoop wraps the action or switches to the chained one.
     */
    private short[] loopThreshold;
    /**
     * Current frame number within the action; it selects the frame record in decodeFrame.
     */
    private short[] cycleCount;
    private short[] bodyCount;
    private short[] groupA;
    private short[] groupB;
    /**
     * Reference value from header bytes 0 and 1, passed with cycleCount to fetch frame records.
     */
    private short[] packedRef;
    private short[] spriteTypes;
    /**
     * Next slot addSprite writes to; for spawnSprite, the slot where the free-slot search starts.
     */
    private int nextSlot;
    /**
     * First slot paintAll visits when the bank is not cyclic.
     */
    private int paintStart;
    private int[] positionX;
    private int[] positionY;
    /**
     * addSprite and spawnSprite store the array reference they are given, without copying it.
     */
    protected short[][] properties;
    /**
     * Mirrors the x offsets of both boxes and the x velocity.
     */
    private boolean[] flipped;
    /**
     * When set, reaching loopThreshold starts action loopEnd instead of looping this one.
     */
    private boolean[] chained;
    private boolean[] reverseLoop;
    private boolean[] visible;
    /**
     * True for unused slots; allocate marks every slot free.
     */
    private boolean[] free;
    private byte[] headerBytes;
    private byte[] stateBytes;
    /**
     * When true, paintAll scans every slot on each pass instead of only the visible run.
     */
    private boolean cyclic;

    /**
     * All per-slot arrays stay null until allocate is called.
     */
    public SpriteBank(boolean isCyclic) {
        headerBytes = new byte[6];
        stateBytes = new byte[12];
        cyclic = isCyclic;
        paintStart = 0;
    }

    public SpriteBank() {
        headerBytes = new byte[6];
        stateBytes = new byte[12];
        cyclic = false;
        paintStart = 0;
    }

    /**
     * Creates every per-slot array with the given length, marks all slots free and resets the
     * cursor; calling it again drops all existing sprites.
     */
    public final void allocate(int capacity) {
        frameLimit = new byte[capacity];
        moveX = new byte[capacity];
        moveY = new byte[capacity];
        frameTick = new byte[capacity];
        loopStart = new byte[capacity];
        loopEnd = new byte[capacity];
        originX = new byte[capacity];
        originY = new byte[capacity];
        sizeX = new byte[capacity];
        sizeY = new byte[capacity];
        bodyX = new byte[capacity];
        bodyY = new byte[capacity];
        bodyWidth = new byte[capacity];
        bodyHeight = new byte[capacity];
        frameIndex = new byte[capacity];
        velX = new byte[capacity];
        velY = new byte[capacity];
        variant = new byte[capacity];
        marginX = new byte[capacity];
        marginY = new byte[capacity];
        unit = new byte[capacity];
        sprite = new byte[capacity];
        priority = new byte[capacity];
        layer = new byte[capacity];
        loopThreshold = new short[capacity];
        cycleCount = new short[capacity];
        bodyCount = new short[capacity];
        groupA = new short[capacity];
        groupB = new short[capacity];
        packedRef = new short[capacity];
        spriteTypes = new short[capacity];
        properties = new short[capacity][];
        positionX = new int[capacity];
        positionY = new int[capacity];
        flipped = new boolean[capacity];
        chained = new boolean[capacity];
        reverseLoop = new boolean[capacity];
        visible = new boolean[capacity];
        free = new boolean[capacity];
        nextSlot = 0;
        for (int i = 0; i < spriteTypes.length; i++) {
            free[i] = true;
        }

    }

    /**
     * Writes into slot nextSlot with no bounds or free check, so calls must not exceed the
     * capacity; visible is not set here and is decided by updateVisibility on the next paint, and
     * flipped always starts true.
     */
    protected final void addSprite(byte sprite, int posX, int posY,
            short type, byte unit,
            short bodyGasAmount, short groupA, short groupB,
            byte marginX, byte marginY, byte variant,
            short properties[], byte priority, byte layer) {
        this.positionX[nextSlot] = posX;
        this.positionY[nextSlot] = posY;
        this.unit[nextSlot] = unit;
        this.bodyCount[nextSlot] = bodyGasAmount;
        this.groupA[nextSlot] = groupA;
        this.groupB[nextSlot] = groupB;
        this.marginX[nextSlot] = marginX;
        this.marginY[nextSlot] = marginY;
        this.sprite[nextSlot] = sprite;
        spriteTypes[nextSlot] = type;
        free[nextSlot] = false;
        flipped[nextSlot] = true;
        this.properties[nextSlot] = properties;
        this.priority[nextSlot] = priority;
        this.layer[nextSlot] = layer;


        // Runs after sprite is stored because initSprite reads sprite[nextSlot] to find the action
        // and frame records.
        initSprite(nextSlot, variant, 0);

        nextSlot++;
    }

    public final void setPosition(int xIdx, int posX, int posY) {
        positionX[xIdx] = posX;
        positionY[xIdx] = posY;
    }

    public final void setVelocity(int xIdx, byte velX, byte velY) {
        this.velX[xIdx] = velX;
        this.velY[xIdx] = velY;
    }

    public final void setFlipped(int xIdx, boolean value) {
        flipped[xIdx] = value;
    }

    public final void setBodyCount(int xIdx, byte value) {
        bodyCount[xIdx] = value;
    }

    public final void setVisible(int xIdx, boolean value) {
        visible[xIdx] = value;
    }

    public final void setFree(int xIdx, boolean value) {
        free[xIdx] = value;
    }

    /**
     * decodeHeader rewrites both chained and loopEnd, so this setting lasts only until the next
     * initSprite on this slot.
     */
    public final void setChainLoop(int xIdx, byte loopEndFrame) {
        chained[xIdx] = true;
        loopEnd[xIdx] = loopEndFrame;
    }

    public final short[] getProperties(int xIdx) {
        return properties[xIdx];
    }

    /**
     * Mirrors the draw box about the sprite's x when flipped: originX 2 and sizeX 10 span 2..12
     * unflipped and -12..-2 flipped; the result is cast to byte.
     */
    public final byte getOffsetX(int xIdx) {
        return flipped[xIdx] ? (byte) (-originX[xIdx] - sizeX[xIdx]) : originX[xIdx];
    }

    public final byte getOffsetY(int xIdx) {
        return originY[xIdx];
    }

    public final byte getSizeX(int xIdx) {
        return sizeX[xIdx];
    }

    public final byte getSizeY(int xIdx) {
        return sizeY[xIdx];
    }

    /**
     * Same mirroring as getOffsetX, applied to the body box.
     */
    public final byte getBodyX(int xIdx) {
        return flipped[xIdx] ? (byte) (-bodyX[xIdx] - bodyWidth[xIdx]) : bodyX[xIdx];
    }

    public final byte getBodyY(int xIdx) {
        return bodyY[xIdx];
    }

    public final byte getBodyWidth(int xIdx) {
        return bodyWidth[xIdx];
    }

    public final byte getBodyHeight(int xIdx) {
        return bodyHeight[xIdx];
    }

    public final int getVariant(int xIdx) {
        return variant[xIdx];
    }

    public final int getFrameIndex(int xIdx) {
        return frameIndex[xIdx];
    }

    public final int getX(int xIdx) {
        return positionX[xIdx];
    }

    public final int getY(int xIdx) {
        return positionY[xIdx];
    }

    public final int getVelX(int xIdx) {
        return velX[xIdx];
    }

    public final int getVelY(int xIdx) {
        return velY[xIdx];
    }

    public final boolean isFree(int xIdx) {
        return free[xIdx];
    }

    public final boolean isFlipped(int xIdx) {
        return flipped[xIdx];
    }

    public final boolean isChained(int xIdx) {
        return chained[xIdx];
    }

    public final byte getUnit(int xIdx) {
        return unit[xIdx];
    }

    public final short getBodyCount(int xIdx) {
        return bodyCount[xIdx];
    }

    public final short getSpriteTypeId(int xIdx) {
        return spriteTypes[xIdx];
    }

    public final boolean isVisible(int xIdx) {
        return visible[xIdx];
    }

    public final byte getLayer(int xIdx) {
        return layer[xIdx];
    }

    public final byte getPriority(int xIdx) {
        return priority[xIdx];
    }

    /**
     * The length passed to allocate; after release this throws NullPointerException.
     */
    public final int getCapacity() {
        return spriteTypes.length;
    }

    /**
     * Adds one step of velocity; paintAll and update never call this, so callers move sprites
     * themselves.
     */
    public final void move(int xIdx) {
        positionX[xIdx] += velX[xIdx];
        positionY[xIdx] += velY[xIdx];
    }

    /**
     * Starts action variant at frame off. decodeHeader must run before decodeFrame because the
     * frame lookup uses the packedRef it sets; decodeHeader also resets frameTick to 1.
     */
    public final void initSprite(int xIdx, int variant, int off) {
        cycleCount[xIdx] = (short) off;
        this.variant[xIdx] = (byte) variant;
        decodeHeader(xIdx);
        decodeFrame(xIdx);
    }

    /**
     * Header layout read here: bytes 0-1 a little-endian reference, 2 the reverse flag, 3 the
     * restart frame, 4 the chained action, 5 the chained flag, 7 the frame count.
     */
    private final void decodeHeader(int xIdx) {
        headerBytes = CharacterSprites.getActionRecord(sprite[xIdx], variant[xIdx]);

        // Masking the low byte stops its sign from filling the high byte: bytes 0x34 and 0x12 give
        // 0x1234.
        packedRef[xIdx] = (short) (headerBytes[1] << 8 | headerBytes[0] & 0xff);

        reverseLoop[xIdx] = headerBytes[2] != 0;

        loopStart[xIdx] = headerBytes[3];

        loopEnd[xIdx] = headerBytes[4];

        chained[xIdx] = headerBytes[5] != 0;

        loopThreshold[xIdx] = (short) headerBytes[7];

        frameTick[xIdx] = 1;
    }

    /**
     * Frame record layout: display frame, tick limit, per-tick movement x and y, draw box origin
     * and size, then body box origin and size.
     */
    private final void decodeFrame(int xIdx) {
        stateBytes = CharacterSprites.getFrameRecord(sprite[xIdx], cycleCount[xIdx],
                packedRef[xIdx]);

        frameIndex[xIdx] = stateBytes[0];

        frameLimit[xIdx] = stateBytes[1];

        moveX[xIdx] = stateBytes[2];

        moveY[xIdx] = stateBytes[3];

        originX[xIdx] = stateBytes[4];

        originY[xIdx] = stateBytes[5];

        sizeX[xIdx] = stateBytes[6];

        sizeY[xIdx] = stateBytes[7];

        bodyX[xIdx] = stateBytes[8];

        bodyY[xIdx] = stateBytes[9];

        bodyWidth[xIdx] = stateBytes[10];

        bodyHeight[xIdx] = stateBytes[11];
    }

    /**
     * With frameLimit 3 and frameTick 1, the first two calls raise the tick to 3 and the third
     * advances the frame, so each frame lasts three calls. decodeFrame runs after advanceLoop so a
     * wrapped cycleCount is what gets loaded.
     */
    public final void update(int xIdx) {
        if (frameTick[xIdx] >= frameLimit[xIdx]) {
            cycleCount[xIdx]++;
            frameTick[xIdx] = 1;
            advanceLoop(xIdx);
            decodeFrame(xIdx);
        } else {
            frameTick[xIdx]++;
            advanceLoop(xIdx);
        }

        // Velocity is rebuilt from the frame on every update, so values given to setVelocity last
        // only until the next update.
        velX[xIdx] = flipped[xIdx] ? (byte) -moveX[xIdx] : moveX[xIdx];
        velY[xIdx] = moveY[xIdx];
    }

    /**
     * At the threshold the frame either steps back one, holding the last frame, or jumps to
     * loopStart when reverseLoop is set: with threshold 6 and loopStart 2, cycleCount 6 becomes 5
     * or 2.
     */
    private final void advanceLoop(int xIdx) {
        if (chained[xIdx]) {
            if (cycleCount[xIdx] >= loopThreshold[xIdx]) {
                cycleCount[xIdx] = !reverseLoop[xIdx] ? (short) (cycleCount[xIdx] - 1) : (short) loopStart[xIdx];
                // initSprite then sets cycleCount to 0 for the new action.
                initSprite(xIdx, loopEnd[xIdx], 0);
            }
        } else if (cycleCount[xIdx] >= loopThreshold[xIdx]) {
            cycleCount[xIdx] = !reverseLoop[xIdx] ? (short) (cycleCount[xIdx] - 1) : (short) loopStart[xIdx];
            frameTick[xIdx] = 1;
        }
    }

    public final void drawSprite(Graphics g, int xIdx) {
        CharacterSprites.drawSprite(g, positionX[xIdx], positionY[xIdx],
                sprite[xIdx], frameIndex[xIdx], flipped[xIdx]);
    }

    /**
     * Hook for subclasses, called by paintAll after update and before the visibility test.
     */
    public void onUpdate(int xIdx) {
    }

    /**
     * A sprite counts as visible while its camera-relative position, widened by its margin, lies
     * inside the view: with marginX 16, screenX -10 gives 6 and stays visible, while -16 gives 0
     * and is hidden.
     */
    public final void updateVisibility(int xIdx) {
        short screenX = TileMap.relativeX(positionX[xIdx]);
        short screenY = TileMap.relativeY(positionY[xIdx]);
        if (visible[xIdx]) {
            if (screenX + marginX[xIdx] <= 0
                    || screenY + marginY[xIdx] <= 0
                    || screenX - marginX[xIdx] >= TileMap.getViewWidth()
                    || screenY - marginY[xIdx] >= TileMap.getViewHeight()) {
                visible[xIdx] = false;
            }
        } else if (screenX + marginX[xIdx] > 0
                && screenY + marginY[xIdx] > 0
                && screenX - marginX[xIdx] < TileMap.getViewWidth()
                && screenY - marginY[xIdx] < TileMap.getViewHeight()) {
            visible[xIdx] = true;
        } else {
            visible[xIdx] = false;
        }
    }

    /**
     * Entry bytes from findEntry supply the margins, the sprite, and the starting action in bytes
     * 0 to 3. Any exception is printed with the type id and the spawn is abandoned.
     */
    public final void spawnSprite(int x, int y, short spriteTypeId,
            byte unit, byte gas, boolean flip,
            byte groupValueA, byte groupValueB, byte priority,
            byte layer) {
        try {
            int slot = 0;
            boolean found = false;
            for (int i = nextSlot; i < spriteTypes.length; i++) {
                if (free[i]) {
                    slot = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // no free slot after the cursor: restart the search from the beginning; a full bank spawns nothing
                if (nextSlot == 0) {
                    // The full range was already searched from slot 0, so the recursion stops
                    // here.
                    return;
                }
                nextSlot = 0;
                spawnSprite(x, y, spriteTypeId, unit, gas, flip, groupValueA, groupValueB, priority, layer);
                return;
            }
            byte entry[] = CharacterSprites.findEntry(spriteTypeId, unit);
            nextSlot = (short) slot;
            positionX[slot] = x;
            positionY[slot] = y;
            this.unit[slot] = unit;
            bodyCount[slot] = gas;
            groupA[slot] = groupValueA;
            groupB[slot] = groupValueB;
            marginX[slot] = entry[0];
            marginY[slot] = entry[1];
            sprite[slot] = entry[2];
            spriteTypes[slot] = spriteTypeId;
            free[slot] = false;
            flipped[slot] = flip;
            // Unlike addSprite, a spawned sprite is visible at once and so is drawn on the next
            // paint.
            visible[slot] = true;
            this.priority[slot] = priority;
            this.layer[slot] = layer;
            initSprite(slot, entry[3], 0);
            short startProperties[] = CharacterSprites.getStartProperties();
            properties[slot] = startProperties;
            // Moves the cursor past the used slot so the next search begins after it.
            nextSlot++;
        } catch (Exception e) {
            System.out.println("ActiveSprite Err: " + e.toString() + " ,SpriteTypeId: "
                    + spriteTypeId);
        }
    }

    /**
     * When not cyclic, the pass starts at paintStart and assumes visible sprites sit in a
     * contiguous run of slots: after the first visible one, the first hidden one ends the pass, so
     * later slots are neither updated nor drawn.
     */
    public final void paintAll(Graphics g) {
        try {
            paintStart = cyclic ? 0 : paintStart;

            boolean foundVisible = false;

            for (int x = paintStart; x < spriteTypes.length; x++) {
                if (!free[x]) {

                    update(x);

                    onUpdate(x);

                    updateVisibility(x);

                    if (!foundVisible && visible[x]) {
                        // Keeps four slots of slack before the first visible sprite: a first
                        // visible slot 10 makes the next pass start at 6.
                        paintStart = ((x - 4) < 0 ? 0 : (x - 4));
                        foundVisible = true;
                    }
                    if (!cyclic) {
                        if (!visible[x] && foundVisible) {
                            return;
                        }
                    }

                    if (!visible[x]) {
                        continue;
                    }

                    drawSprite(g, x);
                }
            }

        } catch (Exception e) {
            System.out.println("Paint Expection " + e);
        }
    }

    /**
     * Nulls every per-slot array, so the bank is unusable until allocate runs again; an
     * interrupted sleep is ignored.
     */
    public final void release() {
        try {
            frameLimit = null;
            moveX = null;
            moveY = null;
            frameTick = null;
            loopStart = null;
            loopEnd = null;
            marginX = null;
            marginY = null;
            unit = null;
            priority = null;
            layer = null;
            originX = null;
            originY = null;
            sizeX = null;
            sizeY = null;
            bodyX = null;
            bodyY = null;
            bodyWidth = null;
            bodyHeight = null;
            frameIndex = null;
            velX = null;
            velY = null;
            variant = null;
            sprite = null;
            loopThreshold = null;
            cycleCount = null;
            bodyCount = null;
            groupA = null;
            groupB = null;
            packedRef = null;
            spriteTypes = null;
            nextSlot = 0;
            paintStart = 0;
            positionX = null;
            positionY = null;
            flipped = null;
            chained = null;
            reverseLoop = null;
            visible = null;
            free = null;
            System.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
        }
    }
}

package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite controller - character entity sprite management system
 */
public class CharacterSprites {
    /**
     * Module table for all sprite types
     * Contains source x, y, width and height of each module within the sprite sheet
     */
    private static short[][] moduleTable = null;
    
    /**
     * Stashed module table of the hero sprite
     */
    private static short[] heroModuleTable = null;
    
    /**
     * Width of each sprite image
     */
    private static short[] imageWidths = null;

    /**
     * Stashed image width of the hero sprite
     */
    private static short heroWidth = 0;

    /**
     * Frame data for each sprite type
     */
    private static byte[][] frameRecords = null;

    /**
     * Action data for each sprite type
     */
    private static byte[][] actionRecords = null;

    /**
     * Stashed frame data of the hero sprite
     */
    private static byte[] heroFrameRecords = null;

    /**
     * Stashed action data of the hero sprite; the hero fields carry slot 0 across one
     * stashHeroData and allocateSprites cycle.
     */
    private static byte[] heroActionRecords = null;
    /**
     * Shared result buffers: getActionRecord and getFrameRecord overwrite them on every call, so
     * callers must copy what they need before calling again.
     */
    private static byte[] actionBuffer = new byte[8];
    private static byte[] frameBuffer = new byte[12];
    /**
     * Set by every stashHeroData call; allocateSprites refills slot 0 from the hero fields only
     * while it is true.
     */
    private static boolean heroStashed = false;

    /**
     * Image of each sprite type
     */
    private static Image[] spriteImages = null;

    /**
     * Dedicated temporary storage for hero character sprite data
     */
    private static Image heroImage = null;
    /**
     * Base names given to loadCharacterSprite; findSpriteType matches entity names against them.
     */
    private static String[] spriteNames = null;

    /**
     * Sprite instance metadata and configuration arrays
     */
    private static short[] entrySpriteTypeIds;
    /**
     * Parallel arrays indexed by entry number, all sized by allocateEntries.
     */
    private static byte[] entryUnits;
    private static byte[] entryMarginsX;
    private static byte[] entryMarginsY;
    private static byte[] entrySprites;
    private static byte[] entryActions;
    private static byte[] entryExtents;
    
    /**
     * Currently active sprite entry identifier
     */
    private static int currentEntry;

    /**
     * Sprite extension properties table
     */
    protected static short[][] extentTable;

    /**
     * Allocate memory for sprite entry data structures
     */
    protected static void allocateEntries(int count) {
        // Replaces every entry array, dropping all earlier entries.
        entrySpriteTypeIds = new short[count];
        entryUnits = new byte[count];
        entryMarginsX = new byte[count];
        entryMarginsY = new byte[count];
        entrySprites = new byte[count];
        entryActions = new byte[count];
        entryExtents = new byte[count];
    }

    /**
     * Configure a sprite entry with all properties
     */
    protected static void setEntry(int index, short spriteTypeId, byte unit, byte marginX, byte marginY, byte firstAction, String name) {
        // Sprite type and extent row are resolved by lookup here, so the sprite tables and
        // extentTable must be loaded before entries are set.
        entrySpriteTypeIds[index] = spriteTypeId;
        entryUnits[index] = unit;
        entryMarginsX[index] = marginX;
        entryMarginsY[index] = marginY;
        entrySprites[index] = findSpriteType(name);
        entryActions[index] = firstAction;
        entryExtents[index] = findExtentIndex(spriteTypeId);
    }

    /**
     * Find and retrieve sprite entry data by sprite type id and unit
     */
    protected static byte[] findEntry(int spriteTypeId, int unit) {
        // A lookup with no match returns four zeros: both margins 0, sprite 0 and first action 0.
        // A non-zero id with no match leaves currentEntry as the previous lookup set it.
        byte[] entryData = new byte[4];
        
        if (spriteTypeId != 0) {
            for (int i = 0; i < entryActions.length; i++) {
                if (entrySpriteTypeIds[i] == spriteTypeId && entryUnits[i] == unit) {
                    entryData[0] = entryMarginsX[i];
                    entryData[1] = entryMarginsY[i];
                    entryData[2] = entrySprites[i];
                    entryData[3] = entryActions[i];
                    currentEntry = i;
                    return entryData;
                }
            }
        } else {
            // 999 makes getStartProperties use the extent row for type id 0.
            currentEntry = 999; // Special marker for default entry
        }
        
        return entryData;
    }

    /**
     * Get the start properties (hp, timer, velocity, feet y, counter) of a sprite entry
     */
    protected static final short[] getStartProperties() {
        // Column 0 of an extent row is the type id, so it is dropped: a row {7, 100, 30} yields
        // {100, 30}.
        short[] startProperties;
        
        if (currentEntry == 999) {
            startProperties = new short[extentTable[findExtentIndex(0)].length - 1];
            System.arraycopy(extentTable[findExtentIndex(0)], 1, startProperties, 0, 
                           startProperties.length);
        } else {
            startProperties = new short[extentTable[entryExtents[currentEntry]].length - 1];
            System.arraycopy(extentTable[entryExtents[currentEntry]], 1, startProperties, 0, 
                           startProperties.length);
        }
        
        return startProperties;
    }

    /**
     * Find extent table index for given sprite type id
     */
    private static final byte findExtentIndex(int spriteTypeId) {
        // Falls back to row 0 when no row's first column matches.
        byte index = 0;
        for (int i = 0; i < extentTable.length; i++) {
            if (spriteTypeId == extentTable[i][0]) {
                index = (byte) i;
                break;
            }
        }
        return index;
    }

    /**
     * Free all sprite entry data structures
     */
    private static void freeEntries() {
        // Only the references are dropped, so allocateEntries must run again before setEntry.
        try {
            entrySpriteTypeIds = null;
            entryUnits = null;
            entryMarginsX = null;
            entryMarginsY = null;
            entrySprites = null;
            entryActions = null;
            entryExtents = null;
            System.gc();
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    /**
     * Allocate arrays for sprite type management
     */
    public static void allocateSprites(int spriteCount) {
        // Replaces all per-type tables. When the hero was stashed, slot 0 is refilled from the
        // stash and named "Hero". The stash is then released, so slot 0 is its only holder.
        try {
            spriteImages = new Image[spriteCount];
            moduleTable = new short[spriteCount][];
            frameRecords = new byte[spriteCount][];
            actionRecords = new byte[spriteCount][];
            imageWidths = new short[spriteCount];
            spriteNames = new String[spriteCount];
            
            if (heroStashed) {
                spriteImages[0] = heroImage;
                moduleTable[0] = heroModuleTable;
                frameRecords[0] = heroFrameRecords;
                actionRecords[0] = heroActionRecords;
                imageWidths[0] = heroWidth;
                spriteNames[0] = "Hero";
                
                heroImage = null;
                heroModuleTable = null;
                heroFrameRecords = null;
                heroActionRecords = null;
                heroWidth = 0;
                
                System.gc();
                Thread.sleep(500);
            }
        } catch (Exception e) {
            System.out.println("NewSpriteTypeList Err: " + e.toString());
        }
    }

    /**
     * Transfer or restore hero character sprite data
     */
    public static void stashHeroData(boolean stashFlag) {
        // true keeps slot 0's data in the hero fields, and false drops any earlier stash. Either
        // way every sprite table and entry array is discarded, so allocateSprites must run before
        // any further load or draw.
        try {
            heroStashed = stashFlag;
            
            if (heroStashed == true) {
                heroImage = spriteImages[0];
                heroModuleTable = moduleTable[0];
                heroFrameRecords = frameRecords[0];
                heroActionRecords = actionRecords[0];
                heroWidth = imageWidths[0];
            } else if (heroImage != null) {
                heroImage = null;
                heroModuleTable = null;
                heroFrameRecords = null;
                heroActionRecords = null;
                heroWidth = 0;
            }

            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
                moduleTable[i] = null;
                frameRecords[i] = null;
                actionRecords[i] = null;
            }
            
            spriteImages = null;
            moduleTable = null;
            frameRecords = null;
            actionRecords = null;
            imageWidths = null;
            spriteNames = null;
            
            freeEntries();
            System.gc();
            Thread.sleep(500);
        } catch (Exception e) {
            System.out.println("DestoryCharacterData Err: " + e.toString());
        }
    }

    /**
     * Load character sprite data from resource files
     */
    public static void loadCharacterSprite(String baseName, int spriteIndex) {
        // A filled slot is never overwritten, which also keeps a restored hero in slot 0 from
        // being reloaded. A missing image makes getWidth throw, so the other tables for that slot
        // are not loaded.
        try {
            if (spriteImages[spriteIndex] != null) {
                System.out.println("LoadCharacterData Err: SpriteImg[" + spriteIndex + "] is not empty");
                return;
            }
            
            spriteImages[spriteIndex] = SpriteResources.loadImage(baseName + ".png");
            imageWidths[spriteIndex] = (short) spriteImages[spriteIndex].getWidth();
            moduleTable[spriteIndex] = SpriteResources.loadModule(baseName + ".cmu");
            frameRecords[spriteIndex] = SpriteResources.loadFrames(baseName + ".frm");
            actionRecords[spriteIndex] = SpriteResources.loadActions(baseName + ".act");
            spriteNames[spriteIndex] = baseName;
            
        } catch (Exception e) {
            System.out.println("LoadCharacterData Err" + e.toString() + "FileName: " + baseName);
        }
    }

    /**
     * Get action record for animation playback
     */
    protected static byte[] getActionRecord(int spriteType, int actionIndex) {
        // Read the 16-bit offset of this action's frame entries
        short sequenceId = (short) ((actionRecords[spriteType][actionIndex * 8 + 2] & 0xFF)
                | (actionRecords[spriteType][actionIndex * 8 + 3] << 8));
                
        // Position the offset in first two bytes of action buffer
        actionBuffer[0] = (byte) ((sequenceId << 8) >> 8 & 0xFF);
        actionBuffer[1] = (byte) ((sequenceId >> 8) & 0xFF);
        
        // Copy remaining 6 bytes of action data starting from position 4
        System.arraycopy(actionRecords[spriteType], actionIndex * 8 + 4, 
                        actionBuffer, 2, 6);
                        
        // Buffer layout: bytes 0-1 hold the little-endian byte offset of the action's frame
        // records, bytes 2-6 the five header bytes, and byte 7 the frame count. Action i sits at
        // 8*i+2 in the table, after its two count bytes.
        return actionBuffer;
    }

    /**
     * Get frame record for specific animation sequence and frame
     */
    protected static byte[] getFrameRecord(int spriteType, int actionIndex, short frameIndex) {
        // Frame records are 12 bytes each, so the sum is a byte position. frameIndex is the offset
        // from getActionRecord's buffer and actionIndex is the step within the action: offset 58
        // and step 2 give 82.
        short frameOffset = (short) (frameIndex + actionIndex * 12);
        System.arraycopy(actionRecords[spriteType], frameOffset, frameBuffer, 0, 12);
        return frameBuffer;
    }

    /**
     * Render sprite to graphics context with animation frame support
     */
    protected static void drawSprite(Graphics g, int x, int y, int spriteType, int sequenceIndex, boolean mirrorFlag) {
        // Convert world coordinates to screen relative positions
        short screenX = TileMap.relativeX(x);
        // Frame table layout: bytes 0-1 hold the group count. Three bytes per group follow at
        // 3*i+2 (little-endian offset, then layer count). Each layer then takes six bytes: module
        // id, x offset and y offset, each a signed 16-bit value, so offsets may be negative.
        short screenY = TileMap.relativeY(y);
        
        // Extract frame group offset from sequence record (16-bit value)
        short frameOffset = (short) ((frameRecords[spriteType][sequenceIndex * 3 + 2] & 0xFF)
                | (frameRecords[spriteType][sequenceIndex * 3 + 3] << 8));
                
        // Get number of layers in the frame group
        short layerCount = (short) (frameRecords[spriteType][sequenceIndex * 3 + 4]);
        
        // Iterate through each layer and draw sprite segments
        for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
            // Extract module ID (16-bit value)
            short segmentFrameId = (short) ((frameRecords[spriteType][frameOffset + layerIndex * 6]
                    & 0xFF) | (frameRecords[spriteType][frameOffset + layerIndex * 6 + 1] << 8));
                    
            // Extract offset information from segment and dimensions from the module table
            short xOffset = (short) ((frameRecords[spriteType][frameOffset + layerIndex * 6 + 2] & 0xFF) 
                    | (frameRecords[spriteType][frameOffset + layerIndex * 6 + 3] << 8));
            short yOffset = (short) ((frameRecords[spriteType][frameOffset + layerIndex * 6 + 4] & 0xFF) 
                    | (frameRecords[spriteType][frameOffset + layerIndex * 6 + 5] << 8));
            // Each module is four shorts in moduleTable: source x, source y, width and height.
            short srcX = moduleTable[spriteType][segmentFrameId * 4];
            short srcY = moduleTable[spriteType][segmentFrameId * 4 + 1];
            short width = moduleTable[spriteType][segmentFrameId * 4 + 2];
            short height = moduleTable[spriteType][segmentFrameId * 4 + 3];
            
            // Mirroring reflects the layer around the anchor x. At screenX 100 with xOffset 10 and
            // width 20, the layer spans 110-130 normally and 70-90 mirrored.
            if (mirrorFlag == true) {
                // Horizontal mirroring for flipped sprites
                short mirroredX = (short) (screenX - xOffset - width);
                // The clip is left at the last layer's rectangle when this returns, so later
                // drawing must set its own clip.
                g.setClip(mirroredX, screenY + yOffset, width, height);
                g.drawRegion(spriteImages[spriteType], srcX, srcY, width, height, 
                           Sprite.TRANS_MIRROR, mirroredX, screenY + yOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                // Normal rendering without mirroring
                g.setClip(screenX + xOffset, screenY + yOffset, width, height);
                // Draws the whole sheet shifted so the module's source corner lands at the
                // destination; the clip confines output to that module.
                g.drawImage(spriteImages[spriteType], screenX + xOffset - srcX, 
                           screenY + yOffset - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Get total number of sprite types
     */
    public static int getSpriteCount() {
        return spriteImages.length;
    }

    /**
     * Find the index of a sprite type by name
     */
    protected static byte findSpriteType(String typeName) {
        // Returns 0 when no name matches, the same result as a match in slot 0. Every slot checked
        // before a match must hold a name.
        byte typeIndex = 0;
        
        for (int i = 0; i < spriteNames.length; i++) {
            if (spriteNames[i].equals(typeName)) {
                typeIndex = (byte) i;
                break;
            }
        }
        
        return typeIndex;
    }
}

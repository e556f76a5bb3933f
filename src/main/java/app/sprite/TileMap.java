/*
 * Scrolls a layered tile map through a wrapping off-screen buffer slightly larger than the view,
 * and fills SpriteBanks from a sprite file. All state is static: the constructor sizes the buffer,
 * loadMap loads the map through SpriteResources and draws the buffer, applyPan moves the camera
 * inside the map bounds, and paint redraws only tiles that came into view before drawing the
 * buffer up to four times to join its wrapped pieces. The constructor must run before loadMap,
 * moveTo or setPixelPosition, since they use the buffer size. It also converts between pixels,
 * tiles and camera-relative coordinates for SpriteBank.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Map pixel shown at the view's top-left corner.
     */
    private static int cameraX;
    private static int cameraY;
    private static int panSpeedX;
    private static int panSpeedY;
    private static int tileSize;
    /**
     * Map tile row the buffer content is based on; paint compares it with the camera's tile to
     * detect scrolling.
     */
    private static int bufferRow;
    private static int bufferColumn;
    private static int mapRows;
    private static int mapColumns;
    private static int paintColumn;
    private static int paintRow;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int layerCount;
    private static short tileValue;
    private static Image tileImage;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Indexed by layer, row, then column; tile 0 draws nothing.
     */
    protected static byte[][][] layers;
    /**
     * Indexed by row then column; tileAt and tileValueAt look it up with pixel coordinates.
     */
    protected static byte[][] collisionGrid;
    /**
     * Per tile index, where that tile sits in tileImage; drawTiles shifts the sheet by the
     * negative of this.
     */
    protected static short[] tileOffsetX;
    protected static short[] tileOffsetY;
    protected static int mapStartRow;
    protected static int mapStartColumn;
    private static short viewWidth;
    private static short viewHeight;
    private static short bufferWidth;
    private static short bufferHeight;
    private static byte bufferRows;
    private static byte bufferColumns;

    /**
     * With 16-pixel tiles, a 208-pixel view gives 14 buffer rows and a 180-pixel view gives 13
     * columns: one spare tile when the view divides evenly, two otherwise, covering a view that
     * straddles tile edges.
     */
    public TileMap(int viewW, int viewH, int tilePixels) {
        panSpeedY = 0;
        panSpeedX = 0;
        cameraY = 0;
        cameraX = 0;
        viewWidth = (short) viewW;
        viewHeight = (short) viewH;
        tileSize = tilePixels;
        // the buffer holds one or two tiles more than the view in each direction
        bufferRows = viewH % tilePixels == 0 ? (byte) (viewH / tilePixels + 1) : (byte) (viewH / tilePixels + 2);
        bufferColumns = viewW % tilePixels == 0 ? (byte) (viewW / tilePixels + 1) : (byte) (viewW / tilePixels + 2);
        bufferWidth = (short) (bufferColumns * tilePixels);
        bufferHeight = (short) (bufferRows * tilePixels);
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Sets the camera to a pixel position and redraws the whole buffer from the tile under it.
     */
    public static final void setPixelPosition(int tpx, int tpy) {
        cameraX = tpx;
        cameraY = tpy;
        bufferRow = cameraY / tileSize;
        bufferColumn = cameraX / tileSize;
        drawTiles(bufferRow, bufferColumn, 0, bufferRows, 0, bufferColumns);
    }

    /**
     * Places the camera on a tile boundary and redraws the whole buffer.
     */
    public static final void moveTo(short row, short column) {
        bufferRow = row;
        bufferColumn = column;
        cameraX = tileSpanToPixels(column);
        cameraY = tilesToPixels(row);
        drawTiles(bufferRow, bufferColumn, 0, bufferRows, 0, bufferColumns);
    }

    /**
     * With both start values zero, a map larger than the buffer ends at moveTo(0, 0): with 14
     * buffer rows, startRow is 12 and 12 - 12 is 0, and the column works out to 2 - 2.
     */
    public static final void loadMap(String map) {
        mapStartColumn = 0;
        mapStartRow = 0;
        SpriteResources.loadMap(map);
        SpriteResources.loadTiles();
        tileImage = SpriteResources.getTileImage();
        System.gc();
        layerCount = layers.length;
        mapRows = layers[0].length;
        mapColumns = layers[0][0].length;
        int startColumn = (mapStartColumn - 2) < 0 ? 2 : mapStartColumn;
        int column = (mapStartColumn + bufferColumns) - 2 > layers[0][0].length
                ? (layers[0][0].length - bufferColumns) + 3 : startColumn;
        int startRow = (mapStartRow - bufferRows) + 2 < 0 ? bufferRows - 2 : mapStartRow;

        moveTo((short) (((mapStartRow + bufferRows) - 2 > layers[0].length ? layers[0].length - 1 : startRow)
                - (bufferRows - 2)), (short) (column - 2));
    }

    /**
     * Same placement as loadMap, but tileImage is not replaced, so drawing uses the image set by
     * loadTiles or an earlier loadMap.
     */
    public static final void loadMapLight(String map) {
        mapStartColumn = 0;
        mapStartRow = 0;
        SpriteResources.loadMap(map);
        SpriteResources.loadTiles();

        layerCount = layers.length;
        mapRows = layers[0].length;
        mapColumns = layers[0][0].length;
        int startColumn = (mapStartColumn - 2) < 0 ? 2 : mapStartColumn;
        int column = (mapStartColumn + bufferColumns) - 2 > layers[0][0].length
                ? (layers[0][0].length - bufferColumns) + 3 : startColumn;
        int startRow = (mapStartRow - bufferRows) + 2 < 0 ? bufferRows - 2 : mapStartRow;

        moveTo((short) (((mapStartRow + bufferRows) - 2 > layers[0].length ? layers[0].length - 1 : startRow)
                - (bufferRows - 2)), (short) (column - 2));

    }

    public static final void loadTiles(String tiles) {
        tileImage = SpriteResources.loadImage(tiles);
        System.gc();
    }

    /**
     * The header holds three little-endian counts, one per bank; every bank is allocated before
     * any record is read, and each record's byte 4 picks its bank. Records with any other group
     * value are skipped but still count toward the total.
     */
    public static final void loadSprites(String spritesFileName, SpriteBank group0,
            SpriteBank group1, SpriteBank group2) {
        SpriteResources.loadEntities(spritesFileName);

        byte sprHeader[] = SpriteResources.loadSpriteHeader();
        short group0Size = (short) (sprHeader[1] << 8 | sprHeader[0] & 0xff);
        short group1Size = (short) (sprHeader[3] << 8 | sprHeader[2] & 0xff);
        short group2Size = (short) (sprHeader[5] << 8 | sprHeader[4] & 0xff);


        group0.allocate(group0Size);
        group1.allocate(group1Size);
        group2.allocate(group2Size);


        for (int x = 0; x < group0Size + group1Size + group2Size; x++) {

            byte spriteInfo[] = SpriteResources.readSpriteInfo();

            short posX = (short) (spriteInfo[1] << 8 | spriteInfo[0] & 0xff);

            short posY = (short) (spriteInfo[3] << 8 | spriteInfo[2] & 0xff);
            byte groupIndex = spriteInfo[4];

            // Read as 16 bits but passed to addSprite as a byte.
            short unit
                    = (short) (spriteInfo[6] << 8 | spriteInfo[5] & 0xff);

            short score = (short) (spriteInfo[8] << 8 | spriteInfo[7] & 0xff);
            short requiredGas = (short) (spriteInfo[10] << 8 | spriteInfo[9] & 0xff);

            short requiredScore = (short) (spriteInfo[12] << 8 | spriteInfo[11] & 0xff);

            // The type id and the findEntry result choose the sprite, margins and starting action
            // for each record.
            short spriteTypeId = (short) (spriteInfo[34] << 8 | spriteInfo[33] & 0xff);
            byte priority = spriteInfo[0x2a];
            byte layer = spriteInfo[0x2b];

            byte spriteEntry[] = CharacterSprites.findEntry(spriteTypeId, unit);

            short startProperties[] = CharacterSprites.getStartProperties();
            switch (groupIndex) {
                case 0:
                    group0.addSprite(spriteEntry[2], posX, posY,
                            spriteTypeId, (byte) unit, score, requiredGas, requiredScore, spriteEntry[0],
                            spriteEntry[1], spriteEntry[3], startProperties, priority, layer);
                    break;

                case 1:
                    group1.addSprite(spriteEntry[2], posX, posY,
                            spriteTypeId, (byte) unit, score, requiredGas, requiredScore, spriteEntry[0],
                            spriteEntry[1], spriteEntry[3], startProperties, priority, layer);
                    break;

                case 2:
                    group2.addSprite(spriteEntry[2], posX, posY,
                            spriteTypeId, (byte) unit, score, requiredGas, requiredScore, spriteEntry[0],
                            spriteEntry[1], spriteEntry[3], startProperties, priority, layer);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Each byte becomes a char by sign extension, so bytes above 127 give chars from U+FF80 up;
     * trim drops leading and trailing control and space characters.
     */
    private static String readString(byte[] data, int start, int end) {
        StringBuffer result = new StringBuffer();
        for (int i = start; i < end; i++) {
            result.append((char) data[i]);
        }
        return result.toString().trim();
    }

    /**
     * Each moving axis is kept between 0 and map size minus view size: with a 960-pixel-wide map,
     * a 176 view, cameraX 790 and speed 8, the result is 784.
     */
    public static final void applyPan() {
        if (panSpeedX != 0) {
            cameraX = (cameraX + panSpeedX) <= 0 ? 0 : cameraX + panSpeedX;
            cameraX = (cameraX + viewWidth) > (mapColumns * tileSize)
                    ? (mapColumns * tileSize) - viewWidth : cameraX;

        }

        if (panSpeedY != 0) {
            cameraY = (cameraY + panSpeedY) <= 0 ? 0 : cameraY + panSpeedY;
            cameraY = (cameraY + viewHeight) > mapRows * tileSize
                    ? mapRows * tileSize - viewHeight : cameraY;

        }

    }

    /**
     * Masking tileSize - 1 gives the offset inside the tile only when tileSize is a power of two:
     * 16-pixel tiles with cameraX 37 give column 2 and offset 5.
     */
    public static final void paint(Graphics g) {
        try {
            paintColumn = pixelToTileIndex(cameraX);
            paintRow = pixelToTile(cameraY);
            paintRow = paintRow < 0 ? 0 : paintRow;
            paintColumn = paintColumn < 0 ? 0 : paintColumn;
            scrollOffsetX = cameraX & (tileSize - 1);
            scrollOffsetY = cameraY & (tileSize - 1);

            // Only the tiles that entered the view are redrawn, and only when the camera's tile
            // changed.
            if (paintRow != bufferRow || paintColumn != bufferColumn) {
                refreshEdges(paintRow, paintColumn, scrollOffsetX, scrollOffsetY);
            }

            // the buffer wraps around, so up to four pieces of it are drawn
            g.drawImage(bufferImage, -scrollOffsetX - paintColumn % bufferColumns * tileSize,
                    -scrollOffsetY - paintRow % bufferRows * tileSize, Graphics.TOP | Graphics.LEFT);

            // The copy to the right shows the buffer columns that wrapped around: 12 buffer
            // columns, paintColumn 14 and offset 5 put the first copy at -37 and this one at 155.
            if (paintColumn % bufferColumns != 0) {
                g.drawImage(bufferImage, -scrollOffsetX + (bufferWidth - paintColumn % bufferColumns * tileSize),
                        -scrollOffsetY - paintRow % bufferRows * tileSize, Graphics.TOP | Graphics.LEFT);
            }

            if (paintRow % bufferRows != 0) {
                g.drawImage(bufferImage, -scrollOffsetX - paintColumn % bufferColumns * tileSize,
                        -scrollOffsetY + (bufferHeight - paintRow % bufferRows * tileSize),
                        Graphics.TOP | Graphics.LEFT);
            }

            if (paintRow % bufferRows != 0
                    && paintColumn % bufferColumns != 0) {
                g.drawImage(bufferImage, -scrollOffsetX + (bufferWidth - paintColumn % bufferColumns * tileSize),
                        -scrollOffsetY + (bufferHeight - paintRow % bufferRows * tileSize),
                        Graphics.TOP | Graphics.LEFT);
            }

        } catch (Exception e) {
            System.out.println("PaintMap Error: " + e.toString());
        }

    }

    /**
     * Handles a move of one tile per axis, redrawing the row or column that came into view; moves
     * of more than one tile are not redrawn here, and setPixelPosition or moveTo redraw the whole
     * buffer.
     */
    private static final void refreshEdges(int row, int column, int offsetX, int offsetY) {
        switch (-(row - bufferRow)) {
            // The row grew by one, so the bottom buffer row gets map row row + bufferRows - 1.
            case -1:
                drawTiles(row, column, bufferRows - 1, bufferRows, 0, bufferColumns);
                break;
            case 1:
                drawTiles(row, column, 0, 1, 0, bufferColumns);
                break;
            default:
                break;
        }
        // Updated before the column step so the column redraw starts from the new row.
        bufferRow = row;
        switch (-(column - bufferColumn)) {
            case -1:
                drawTiles(row, column, 0, bufferRows, bufferColumns - 1, bufferColumns);
                break;
            case 1:
                drawTiles(row, column, 0, bufferRows, 0, 1);
                break;
            default:
                break;
        }
        bufferColumn = column;
    }

    /**
     * Map cell (baseRow + row, baseColumn + column) lands at that row and column modulo the buffer
     * size, which makes the buffer wrap; layers draw in order so later layers overlay earlier
     * ones, and cells past the map's far edges are skipped.
     */
    private static final void drawTiles(int baseRow, int baseColumn, int rowFrom, int rowTo, int columnFrom,
            int columnTo) {
        try {
            for (int layer = 0; layer < layerCount; layer++) {
                for (int row = rowFrom; row < rowTo; row++) {
                    for (int column = columnFrom; column < columnTo; column++) {
                        if (baseRow + row >= mapRows || baseColumn + column >= mapColumns) {
                            continue;
                        }
                        tileValue = (short) layers[layer][baseRow + row][baseColumn + column];
                        if (tileValue == 0) {
                            continue;
                        }
                        // tile indexes are stored as unsigned bytes
                        tileValue = tileValue < 0 ? (short) (tileValue + 256) : tileValue;
                        // Limits drawing to the one cell, so only the chosen tile of the shifted
                        // sheet appears.
                        bufferGraphics.setClip((baseColumn + column) % bufferColumns * tileSize,
                                (baseRow + row) % bufferRows * tileSize,
                                tileSize, tileSize);
                        bufferGraphics.drawImage(
                                tileImage,
                                (baseColumn + column) % bufferColumns * tileSize
                                + tileOffsetX[tileValue] * -1,
                                (baseRow + row) % bufferRows * tileSize
                                + tileOffsetY[tileValue] * -1,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("BufferMap Error: " + e.toString());
        }
    }

    public static final void setPanSpeedX(int speed) {
        panSpeedX = speed;
    }

    public static final void setPanSpeedY(int speed) {
        panSpeedY = speed;
    }

    public static final int getViewWidth() {
        return viewWidth;
    }

    public static final int getViewHeight() {
        return viewHeight;
    }

    public static final int getPixelX() {
        return cameraX;
    }

    public static final int getPixelY() {
        return cameraY;
    }

    /**
     * Same result as tileSpanToPixels.
     */
    public static final int tilesToPixels(short gridX) {
        return (gridX * tileSize);
    }

    public static final int tileSpanToPixels(short gx) {
        return (gx * tileSize);
    }

    /**
     * Java division truncates toward zero, so pixels -1 to -15 with 16-pixel tiles give tile 0;
     * pixelToTileIndex returns the same value.
     */
    public static final int pixelToTile(long pixelCoord) {
        return (int) (pixelCoord / tileSize);
    }

    public static final int pixelToTileIndex(long pixelCoord) {
        return (int) (pixelCoord / tileSize);
    }

    /**
     * Converts a map x to view space; the short cast wraps beyond the range -32768 to 32767.
     */
    public static final short relativeX(long pixelX) {
        return (short) (pixelX - cameraX);
    }

    public static final short relativeY(long pixelY) {
        return (short) (pixelY - cameraY);
    }

    /**
     * Row comes from py and column from px; coordinates outside the grid throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte tileAt(int px, int py) {
        return (collisionGrid[py / tileSize][px / tileSize]);
    }

    public static final byte tileValueAt(int xt, int ty) {
        return collisionGrid[ty / tileSize][xt / tileSize];
    }

    public static final int getMapWidth() {
        return mapColumns * tileSize;
    }

    public static final int getMapHeight() {
        return mapRows * tileSize;
    }

    /**
     * The buffer image is created only by the constructor, so after this a new TileMap and a map
     * load are needed before paint can draw again.
     */
    public static final void release() {
        tileImage = null;
        bufferImage = null;
        bufferGraphics = null;
        layers = null;
        collisionGrid = null;
        tileOffsetX = null;
        tileOffsetY = null;
        try {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        } catch (Exception e) {
        }
    }
}

/*
 * Loads one packed resource archive into memory and decodes map, tile, entity, sprite and property
 * entries from it for TileMap and CharacterSprites. loadArchive must run first: it reads the
 * name/offset/size index, then the whole archive, into fileData. Each loader then calls seekEntry,
 * which moves the shared cursor readPos to an entry's start and records its size, and advances
 * readPos field by field; multi-byte fields are little-endian. loadMap stores the names that
 * loadTiles and loadSpriteHeader seek, and readSpriteInfo continues from where loadSpriteHeader
 * stopped, so those calls depend on that order.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteResources {
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static int[] resourceSizes;
	/**
	 * Holds the archive from its first byte, so index offsets address it directly, including the
	 * index bytes at its start.
	 */
	private static byte[] fileData;
	private static String tileImageName;
	private static String mapName;
	private static String dataName;
	private static byte mapVersion = 0;
	private static int fileLength;
	private static Object loaderLock = new Object();
	private static InputStream resourceStream;
	/**
	 * Shared read cursor that every loader repositions through seekEntry, so interleaving two
	 * loaders would make one read from the other's position.
	 */
	private static int readPos = 0;
	/**
	 * Size of the entry last found by seekEntry; loadImage uses it as the image byte count, though
	 * it is set for every entry type.
	 */
	private static int imageLength = 0;

	public static void loadArchive(String s) {
		try {
			loadResourceIndex("/" + s);
			// Bytes to read are the end of the last index entry, e.g. offset 5000 plus size 300
			// gives 5300, so that entry must lie furthest into the file.
			fileLength = resourceOffsets[resourceNames.length - 1] + resourceSizes[resourceNames.length - 1];
			// The archive is reopened from its start because reading the index consumed the first
			// stream; the leading slash makes the path absolute.
			resourceStream = loaderLock.getClass().getResourceAsStream("/" + s);
			fileData = new byte[fileLength];
			// readFully blocks until all fileLength bytes arrive or throws, unlike a single read
			// that may return fewer.
			new DataInputStream(resourceStream).readFully(fileData, 0, fileLength);
			resourceStream.close();
			resourceStream = null;
		} catch (Exception ex) {
			System.out.println("res init err: "+ex.toString());
		}
	}

	protected static void loadMap(String fileName) {
		byte[] nameBuf = new byte[20];
		int numLayers = 0;
		int mapRows = 0;
		int mapCols = 0;
		try {			
			if (seekEntry(fileName)) {
				// Two bytes are skipped before the one-byte version.
				readPos += 2;
				mapVersion = fileData[readPos];
				readPos++;
				
				System.arraycopy(fileData, readPos, nameBuf, 0, 20);
				mapName = bytesToString(nameBuf);
				readPos += 20;
				
				System.arraycopy(fileData, readPos, nameBuf, 0, 20);
				dataName = bytesToString(nameBuf);
				readPos += 20;
				
				numLayers = (short) fileData[readPos];
				readPos++;
				
				// Little-endian signed 16-bit: & binds tighter than |, so the low byte is masked
				// and the high byte keeps its sign; bytes 0x20,0x01 give 0x0120 = 288.
				mapRows = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				mapCols = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				// Start row and column are single signed bytes, so they range from -128 to 127.
				TileMap.mapStartRow = fileData[readPos];
				readPos++;
				
				TileMap.mapStartColumn = fileData[readPos];
				readPos++;
				
				TileMap.layers = new byte[numLayers][mapRows][mapCols];
				TileMap.collisionGrid = new byte[mapRows][mapCols];
				
				// Tile bytes run through all rows of layer 0, then layer 1 and so on, each row
				// column by column; the collision grid follows the last layer with the same row
				// and column count.
				for (int layer = 0; layer < TileMap.layers.length; layer++) {
					for (int row = 0; row < TileMap.layers[0].length; row++) {
						for (int col = 0; col < TileMap.layers[0][0].length; col++) {
							TileMap.layers[layer][row][col] = fileData[readPos];
							readPos++;
						}
					}
				}
				
				for (int row = 0; row < TileMap.layers[0].length; row++) {
					for (int col = 0; col < TileMap.layers[0][0].length; col++) {
						TileMap.collisionGrid[row][col] = fileData[readPos];
						readPos++;
					}
				}
			}
			nameBuf = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println("Load map err: " + ex.toString() + " MapName:" + fileName);
		}
	}

	protected static void loadTiles() {
		byte[] tempBuf = new byte[20];
		try {
			if (seekEntry(mapName)) {
				System.arraycopy(fileData, readPos, tempBuf, 0, 20);
				tileImageName = bytesToString(tempBuf);
				// The last four characters are replaced, so a name like "grass.xyz" becomes
				// "grass.png"; a name shorter than four characters throws and is caught below.
				tileImageName = tileImageName.substring(0, tileImageName.length() - 4) + ".png";
				readPos += 20;
				
				short tileCount = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				// One extra slot lets tile numbers index these arrays from 1; slot 0 stays 0.
				TileMap.tileOffsetX = new short[tileCount+1];
				TileMap.tileOffsetY = new short[tileCount+1];

				// Each tile record is 9 bytes: one skipped, x and y offsets of two bytes each, and
				// four more skipped.
				for (int i = 1; i < tileCount + 1; i++) {
					readPos++; 
					TileMap.tileOffsetX[i] = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
					readPos += 2;
					TileMap.tileOffsetY[i] = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
					readPos += 2;
					// Skip the remaining 4 bytes of the tile record
					readPos += 4;
				}
			}
			tempBuf = null;
		} catch (Exception ex) {
			System.out.println("Load Tile Err:" + ex.toString());
		}
	}

	protected static Image getTileImage() {
		return loadImage(tileImageName);
	}

	protected static final void loadEntities(String fileName) {
		byte[] nameBuf = new byte[20];
		try {
			if (seekEntry(fileName)) {
				int entityCount = fileData[readPos] & 0xFF;
				readPos++;
				// Entity records are 27 bytes: type id and unit (2 each, unit then truncated to a
				// byte), X and Y margins, a 20-byte sprite name and the first action.
				CharacterSprites.allocateEntries(entityCount);
				for (int i = 0; i < entityCount; i++) {
					
					short spriteTypeId = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
					readPos += 2;
					short unit = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
					readPos += 2;
					byte marginX = fileData[readPos];
					readPos++;
					byte marginY = fileData[readPos];
					readPos++;
					
					System.arraycopy(fileData, readPos, nameBuf, 0, 20);
					String entityName = bytesToString(nameBuf);
					readPos += 20;
					
					byte firstAction = fileData[readPos];
					readPos++;
					
					// setEntry looks the name up among loaded sprite names and the type id in
					// extentTable, so sprites and loadSpriteExtensions must be loaded first; an
					// unmatched name or id maps to index 0.
					CharacterSprites.setEntry(i, spriteTypeId, (byte) unit, marginX, marginY, firstAction, entityName);
				}
			}
		} catch (Exception ex) {
			System.out.println("load LoadOblFile error" + ex.toString());
		}
	}

	protected static final byte[] loadSpriteHeader() {
		byte[] headerData = new byte[6];
		try {
			// dataName is set by loadMap, so that must run first; on a failed seek six zero bytes
			// are returned.
			if (seekEntry(dataName)) {
				readPos += 2;
				System.arraycopy(fileData, readPos, headerData, 0, 6);
				// readPos is left just after the header so readSpriteInfo can read the records
				// that follow.
				readPos += 6;
			}
		} catch (Exception ex) {
			System.out.println("LoadSpriteInMap error" + ex.toString());
		}
		return headerData;
	}

	protected static final byte[] readSpriteInfo() {
		byte[] spriteInfo = new byte[44];
		try {
			// Copies the 44-byte record at the cursor and advances past it, so repeated calls walk
			// successive records only while no other loader moves readPos.
			System.arraycopy(fileData, readPos, spriteInfo, 0, 44);
			readPos += 44;
		} catch (Exception ex) {
			System.out.println("Get_NextSprite error" + ex.toString());
		}
		return spriteInfo;
	}

	public static Image loadImage(String fileName) {
		Image loadedImage = null;
		if (seekEntry(fileName)) {
			// createImage decodes the entry's bytes in place; a missing entry returns null, and
			// invalid data throws since this method has no catch.
			loadedImage = Image.createImage(fileData, readPos, imageLength);
		}
		return loadedImage;
	}

	protected static short[] loadModule(String fileName) {
		short[] moduleData = null;
		try {
			if (seekEntry(fileName)) {
				// After a 20-byte header come a count and four shorts per module, which drawSprite
				// reads as source x, y, width and height; 3 modules give 12 shorts from 24 bytes.
				readPos += 20;
				
				short elementCount = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				moduleData = new short[elementCount * 4];
				for (int i = 0; i < elementCount * 4; i++) {
					moduleData[i] = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
					readPos += 2;
				}
			}
		} catch (Exception ex) {
			System.out.println("LoadModule Err: " + ex.toString() + fileName);
		}
		return moduleData;
	}

	protected static byte[] loadFrames(String fileName) {
		byte[] frameData = null;
		try {
			if (seekEntry(fileName)) {
				/* Get total frame record count */
				readPos += 20;
				
				short totalFrameGroups = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				// The first pass sizes the output: 2 count bytes, 3 index bytes per group and 6
				// bytes per strip; groups of 1 and 3 strips give 2+6+24 = 32.
				short totalStrips = (short) (totalFrameGroups * 3 + 2);
				for (int i = 0; i < totalFrameGroups; i++) {
					short stripCount = (short) fileData[readPos];
					readPos++;
					
					totalStrips += stripCount * 6;
					readPos += stripCount * 6;
				}
				
				/* Reseek*/
				seekEntry(fileName);
				
				/* Load frame record table*/
				frameData = new byte[totalStrips];

				readPos += 20;
				
				totalFrameGroups = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);				
				// The group count is kept in output bytes 0 and 1.
				frameData[0] = fileData[readPos];
				frameData[1] = fileData[readPos + 1];
				readPos += 2;
				
				// Strip data starts right after the index; in the 1-and-3 example group 0's strips
				// start at 8 and group 1's at 14.
				short stripOffset = (short) (totalFrameGroups * 3 + 2);				
				for (int i = 0; i < totalFrameGroups; i++) {
					short frameCount = (short) fileData[readPos];
					readPos++;
					
					// Each index slot holds the strip offset, low byte first, then the strip
					// count, which drawSprite reads at sequenceIndex*3+2 to +4.
					frameData[i * 3 + 2] = (byte) ((stripOffset << 8) >> 8 & 0xFF);
					frameData[i * 3 + 3] = (byte) ((stripOffset >> 8) & 0xFF);
					frameData[i * 3 + 4] = (byte) frameCount;
					
					System.arraycopy(fileData, readPos, frameData, stripOffset, frameCount * 6);
					readPos += frameCount * 6;
					
					stripOffset += frameCount * 6;
				}
			}
		} catch (Exception ex) {
			System.out.println("LoadFrames Err: " + ex.toString() + fileName);
		}
		return frameData;
	}

	protected static byte[] loadActions(String fileName) {
		byte[] actionData = null;
		try {
			if (seekEntry(fileName)) {
				/* Get action group count */
				readPos += 20;
				
				short totalActionGroups = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				// First pass: each output group takes 8 index bytes and each frame 12, while each
				// source group spans 20 skipped bytes, a count, 5 property bytes and 22 bytes per
				// frame.
				short totalActionEntries = (short) (totalActionGroups * 8 + 2);
				for (int i = 0; i < totalActionGroups; i++) {
					readPos += 20;
					
					short entryCount = (short) fileData[readPos];
					readPos++;
					
					totalActionEntries += entryCount * 12;
					readPos += entryCount * 22 + 5;
				}
				
				/* Reseek*/
				seekEntry(fileName);
				
				/* Load action table*/
				actionData = new byte[totalActionEntries];

				readPos += 20;
				
				totalActionGroups = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				actionData[0] = fileData[readPos];
				actionData[1] = fileData[readPos + 1];
				readPos += 2;
				
				// Frame data follows the index; groups of 3 and 1 frames need 2+16 = 18 index
				// bytes, so group 0's frames start at 18 and group 1's at 54, 66 bytes in all.
				short actionOffset = (short) (totalActionGroups * 8 + 2);
				for (int i = 0; i < totalActionGroups; i++) {
					readPos += 20;
					
					short frameCount = (short) fileData[readPos];
					readPos++;

					// Index slot layout: offset at i*8+2 and +3, five property bytes at +4 to +8,
					// frame count at +9; getActionRecord returns the offset plus the six bytes
					// from +4.
					actionData[i * 8 + 2] = (byte) ((actionOffset << 8) >> 8 & 0xFF);
					actionData[i * 8 + 3] = (byte) ((actionOffset >> 8) & 0xFF);
					
					System.arraycopy(fileData, readPos, actionData, i * 8 + 4, 5);
					readPos += 5;
					
					actionData[i * 8 + 9] = (byte) frameCount;
					
					for (int j = 0; j < frameCount; j++) {
						// Each 22-byte source frame becomes 12 bytes: the first two bytes as they
						// are, then only the first byte of each of ten two-byte fields.
						actionData[actionOffset + j * 12] = fileData[readPos];
						readPos++;
						
						actionData[actionOffset + j * 12 + 1] = fileData[readPos];
						readPos++;
						
						actionData[actionOffset + j * 12 + 2] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 3] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 4] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 5] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 6] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 7] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 8] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 9] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 10] = fileData[readPos];
						readPos += 2;
						
						actionData[actionOffset + j * 12 + 11] = fileData[readPos];
						readPos += 2;
					}
					actionOffset += frameCount * 12;
				}
			}
		} catch (Exception ex) {
			System.out.println("LoadAction Err: " + ex.toString() + fileName);
		}
		return actionData;
	}

	public static final void loadSpriteExtensions(String fileName) {
		int groupCount = 0;
		int dataLength = 0;
		
		// seekEntry sits outside the try, so calling this before loadArchive or after
		// freeResources throws to the caller.
		if (seekEntry(fileName)) {
			try {
				readPos += 20;
				
				// The table is groupCount rows of dataLength shorts; column 0 is the sprite type
				// id that findExtentIndex matches, and the rest are what getStartProperties
				// copies.
				groupCount = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;

				dataLength = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
				readPos += 2;
				
				CharacterSprites.extentTable = null;
				CharacterSprites.extentTable = new short[groupCount][dataLength];
				
				for (int i = 0; i < groupCount; i++) {
					for (int j = 0; j < dataLength; j++) {
						CharacterSprites.extentTable[i][j] = (short) ((fileData[readPos + 1] << 8) | fileData[readPos] & 0xFF);
						readPos += 2;
					}
				}
			} catch (Exception ex) {
				System.out.println("LoadSpriteExtentionProperties: " + ex.toString());
			}
		}
	}

	private static final boolean seekEntry(String entryName) {
		boolean entryFound = false;
		
		// Linear search by exact name where the first match wins; a miss leaves readPos and
		// imageLength unchanged.
		for (int i = 0; i < resourceNames.length; i++) {
			if (resourceNames[i].equals(entryName)) {
				readPos = resourceOffsets[i];
				imageLength = resourceSizes[i];
				entryFound = true;
				break;
			}
		}
		
		if (entryFound == false) {
			System.out.println("Get File Error: " + entryName + " Not Found.");
		}
		return entryFound;
	}

	private static final void loadResourceIndex(String indexFileName) {
		try {
			InputStream indexStream = new Object().getClass().getResourceAsStream(indexFileName);
			// The first byte is the entry count, so the index holds at most 255 entries; each
			// entry is a 20-byte name, then offset and size as little-endian 32-bit ints.
			int entryCount = indexStream.read();
			resourceNames = new String[entryCount];
			resourceOffsets = new int[entryCount];
			resourceSizes = new int[entryCount];
			
			for (int i = 0; i < entryCount; i++) {
				resourceNames[i] = readFixedString(indexStream, (byte) 20);
				resourceOffsets[i] = readInt(indexStream);
				resourceSizes[i] = readInt(indexStream);
			}
			indexStream.close();
			indexStream = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println("LoadResFile: " + ex.toString() + indexFileName);
		}
	}

	protected static byte getMapVersion() {
		return mapVersion;
	}

	private static String readFixedString(InputStream input, byte fieldLength) throws IOException {
		byte[] fixedBuffer = new byte[fieldLength];
		StringBuffer resultBuffer = new StringBuffer();
		
		new DataInputStream(input).readFully(fixedBuffer);
		for (int i = 0; i < fieldLength; i++) {
			// Each byte becomes one char, and trim then strips zero padding and spaces at both
			// ends.
			resultBuffer.append((char) fixedBuffer[i]);
		}
		return resultBuffer.toString().trim();
	}

	private static int readInt(InputStream input) throws IOException {
		byte[] intBuffer = new byte[4];
		new DataInputStream(input).readFully(intBuffer);
		// Little-endian: bytes 0x10,0x27,0x00,0x00 give 0x2710 = 10000.
		return (intBuffer[3] & 0xFF) << 24 | (intBuffer[2] & 0xFF) << 16 | (intBuffer[1] & 0xFF) << 8 | intBuffer[0] & 0xFF;
	}

	private static String bytesToString(byte[] byteData) {
		StringBuffer stringBuilder = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			stringBuilder.append((char) byteData[i]);
		}
		return stringBuilder.toString().trim();
	}

	/**
	 * Once the index is null, seekEntry throws in every loader until loadArchive runs again.
	 */
	public static void freeResources() {
		resourceNames = null;
		resourceOffsets = null;
		resourceSizes = null;
		tileImageName = null;
		mapName = null;
		dataName = null;
		fileData = null;
		try {
			System.gc();
			Thread.yield();
			Thread.sleep(500);
		} catch (Exception ex) {
			System.out.println("FreeRes Err: " + ex.toString());
		}
	}
}

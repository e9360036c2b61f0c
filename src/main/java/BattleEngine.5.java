import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class BattleEngine {
	
	public static Display display;
	public static int frameSamples;
	public static int accumTicks;
	public static int averageFps;
	public static int dropTimer;
	public static long bestStamp = -1L;
	public static boolean autoScroll = false;
	public static boolean demoEnabled;
	public static int screenWidth;
	public static int screenHeight;
	public static int clipWidth;
	public static int anchorX;
	public static int anchorY;
	public static int anchorZ;
	public static int camX;
	public static int camY;
	
	
	public static boolean autoPlay = true;
	public static boolean paused2 = false;
	
	public static final int[][] directionTable = {{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, { 1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 } }; 
	
	public static BattleEngine levelData;
	
	public static int flashTimer;
	
	public static int flagCount;
	
	public static int burstCount;
	
	public static int codeStep;
	
	public static short[] frameSeqA;
	public static short[] extraIndex;
	public static short[] frameSeqK;
	public static short[] frameSeqJ;
	
	public static int cursorX;
	public static int cursorX2;
	
	public static int hudGap;
	public static int hudCols;
	
	public static int lastKey = -1;
	public static char[] charBuffer;
	
	public static String currentLocale = null;
	
	public static boolean menuVisible = true;
	public static int[] indexTable;
	
	public static int baseX = 0;
	public static int baseY = 0;
	public static int cursor;
	public static int scrollY = 0;
	public static int scrollX2;
	private static boolean[] dirtyFlags = new boolean[5];
	
	public static boolean fastDrop;
	public static DataInputStream dataStream;
	
	
	private static byte[] copyBuffer = new byte[128];
	
	public static Hashtable registry = new Hashtable();
	public static int[] indexTable2;
	
	public static BattleEngine[] subBoards;
	public static int animationStep;
	public static int anchorX2;
	public static int anchorZ2;
	public static int focusIndex3 = -1;
	public static int[] entryIds;
	public static int[] entryOffsets;
	
	private static int[] screenHistory = new int[3]; 
	
	public static BattleEngine[] blocks;
	public static boolean dirty2;
	public static short[] resourceShorts;
	public static byte[] bytesA;
	public static short[] glyphRows;
	
	public static int areaHeight;
	
	public static boolean clipFlag;
	
	public static Graphics activeGraphics;
	
	public static Hashtable cache;
	
	public static boolean bonusActive;
	public static String[] menuLabels;
	public static String[] labelNames;
	public static byte[][] chunks;
	public static short[] blockSizes;
	public static short[] resourceShorts2;
	public static byte[] bytesF; 
	
	public static byte[] audioBuffer;
	public static int[] intsA;
	public static short[] glyphCols;
	public static short[] coords;
	public static byte[] byteTableK;
	public static short[] glyphHeights;
	public static short[][] groupPrimary;
	public static short[][] groupSecondary;
	public static boolean[] flags;
	public static short[] glyphOffsets2;
	public static short[][] layerPages;
	public static int[][][] intCubeA;
	public static short[][][] levelTiles;
	public static short[] glyphSources;
	public static byte[][] blockData;
	public static short[][][] blockLayers;
	public static int[][][] blockDepths;
	public static short[] glyphClips;
	public static short[][] blockPalette;
	public static short[][][] cellLayers;
	public static int[][][] cellDepths;
	public static byte[] bytesE;
	public static boolean[][] boolGrid;
	public static int[][][] cellIndex;
	public static byte[][] byteGridB;
	
	private static long lastTime;
	public static String statusText;
	public static boolean cheatsEnabled;
	public static boolean suspended;
	public static boolean showResourceIds;
	
	public static boolean gameOverFlag = false;
	
	/**
	 * Rebuilds a PNG for a new size. It assumes the pixel data sits in one IDAT chunk holding a
	 * zlib stream with a single stored deflate block. The new scanlines are left zeroed, and
	 * offsets[0] receives the IDAT start for writeChecksum.
	 */
	private static byte[] resizeImage(byte[] src, int newWidth, int newHeight, int[] offsets) {
        readHeader(src);
        // Raw size is the packed pixel bytes plus one filter byte per row, taking
        // screenHistory[0], [1] and [2] as width, height and bits per pixel. Example: width 10 at
        // 4 bits gives (40+7)>>>3 = 5, plus 1 = 6 per row, so 3 rows give 18.
        int oldChunkSize = (((screenHistory[0] * screenHistory[2] + 7) >>> 3) + 1) * screenHistory[1];
        int newChunkSize = (((newWidth * screenHistory[2] + 7) >>> 3) + 1) * newHeight;
        
        byte[] dst = new byte[src.length - oldChunkSize + newChunkSize];
        // 33 bytes cover the 8-byte signature and the whole IHDR chunk (4 length, 4 type, 13 data,
        // 4 CRC).
        System.arraycopy(src, 0, dst, 0, 33);
        writeInt32(dst, 16, newWidth);
        writeInt32(dst, 20, newHeight);
        // The IHDR CRC covers type and data, 17 bytes from offset 12, so it must follow the size
        // patch.
        writeInt32(dst, 29, crc32(dst, 12, 17, 0));
        
        for (int srcPos = 33, dstPos = srcPos; srcPos < src.length;)
        {
            int chunkLen = readInt32(src, srcPos) + 12;
            switch (readInt32(src, srcPos + 4))
            {
                case 1229209940: // IDAT
                {
                    offsets[0] = dstPos;
                    System.arraycopy(src, srcPos, dst, dstPos, 4 + 4 + 1 + 2);
                    // Skips the whole old chunk: 8 for length and type, 3 header bytes, 4
                    // LEN/NLEN, the data, 4 Adler-32 and 4 CRC, which is oldChunkSize + 23.
                    srcPos += oldChunkSize + 23;
                    // Chunk data is 2 zlib header + 1 block header + 4 LEN/NLEN + data + 4
                    // Adler-32, so newChunkSize + 11.
                    writeInt32(dst, dstPos, newChunkSize + 11);
                    dstPos += 4 + 4 + 1 + 2;
                    // Deflate stores LEN little-endian and only the low 16 bits survive, so
                    // newChunkSize must stay under 65536. Example: 0x0123 becomes 0x2301.
                    int swapped = (newChunkSize << 8 & 0xFF00) | (newChunkSize >>> 8); // swap byte order
                    writeInt32(dst, dstPos, (swapped << 16) | (0xFFFF & ~swapped));
                    // Leaves room for the scanlines, Adler-32 and CRC, which are filled in later.
                    dstPos += newChunkSize + 12;
                    break;
                }
                default:
                {
                    System.arraycopy(src, srcPos, dst, dstPos, chunkLen);
                    srcPos += chunkLen;
                    dstPos += chunkLen;
                    break;
                }
            }
        }
        
        return dst;
    }
	
	/**
	 * off is the IDAT start from resizeImage and len the raw scanline size. Data begins 15 bytes
	 * in, after length, type, zlib header, block header and LEN/NLEN.
	 */
	private static void writeChecksum(byte[] data, int off, int len) {
        int start = off + 3 + 4 + 8;
        // Adler-32 must be written before the CRC, because the CRC span includes it.
        writeInt32(data, start + len, adler32(data, start, len));
        // The CRC runs from the type field over type, the 11 header and trailer bytes and the
        // data: 4 + 8 + len + 3.
        writeInt32(data, start + len + 4, crc32(data, off + 3 + 1, 4 + 8 + len + 3, 0));
    }
	
	private static void resetState(int mode) {
		frameSamples = 0;
		accumTicks = 0;
		averageFps = 67;
		menuVisible = false;
		stopSound();
		updateSoftKeyIndexes(0);
		// Only mode 100 recreates the cache and restarts a level: burstCount when bonusActive,
		// else 0.
		if (mode != 100) {
			return;
		}
		cache = new Hashtable();
		if (bonusActive) {
			startLevel(burstCount);
		} else {
			startLevel(0);
		}
	}
	
	private static int advanceFrame(int elapsed) {
		// While bit 21 is set or the game is over, only pushState runs and 32 is returned. With
		// autoScroll the game-over flag is instead cleared once and 0 returned.
		boolean freeze = hasFlags(1 << 21);
		if (freeze || gameOverFlag) {
			if (gameOverFlag && autoScroll) {
				gameOverFlag = false;
				return 0;
			}
			pushState();
			return 1 << 5;
		}
		
		if (suspended) {
			return 0;
		}
		autoPlay = false;
		accumTicks += elapsed;
		++frameSamples;
		// average the frame time over 16 frames
		if (frameSamples >= 16) {
			averageFps = accumTicks >> 4;
			accumTicks = 0;
			frameSamples = 0;
			if (averageFps > 67) {
				averageFps = 67;
			}
		}
		int dropStep;
		if (suspended || !cheatsEnabled) {
			dropStep = 0;
		} else {
			dropStep = dropTimer & 2048;
		}
		if (dropStep != 0) {
			startTransition(hudGap + 1);
			startLevel(hudGap + 1);
			clearReleasedKeyFlags();
		}
		applyLowFlags(cursor);
		setMode(dropTimer);
		// Zeroed so the result is whatever refreshAll leaves in baseX.
		baseX = 0;
		refreshAll(averageFps);
		int elapsed2 = baseX;
		autoPlay = true;
		return elapsed2;
	}
	
	private static void paintFrame(Graphics g) {
		autoPlay = false;
		if(paused2)
		{
			g.setColor(anchorX);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		drawBuffer(g);
		if (areaHeight < screenHeight) {
			g.setColor(0);
			g.fillRect(0, areaHeight, screenWidth, screenHeight - areaHeight);
		}
		if (hudCols != 1) {
			if (screenHeight - areaHeight >= 20 && paused2) {
				if (levelData == null) {
					try {
						byte[] data = loadResourceBytes(33554812);
						levelData= new BattleEngine(data);
					} catch (Exception ignored) {
					}
				}
				// Centre of the strip below the play area. Example: height 320 and areaHeight 280
				// give 300.
				int centerY = screenHeight - (screenHeight - areaHeight) / 2;
				levelData.drawFrameFlags(g, screenWidth / 2, centerY, 3);
			}
		}
		drawRange(g, 4, 100);
		drawRange(g, 0, 3);
		autoPlay = true;
	
	}
	
	private static void loadIndex() {
		try {
			DataInputStream menuData = openResource(538116471);
			indexTable2 = new int[menuData.readInt()];
			for (int i = 0; i < indexTable2.length; i++) {
				indexTable2[i] = menuData.readInt();
			}
			menuLabels = new String[menuData.readUnsignedByte()];
			labelNames = new String[menuLabels.length];
			indexTable = new int[menuLabels.length];
			for (int i = 0; i < menuLabels.length; i++) {
				menuLabels[i] = menuData.readUTF();
				labelNames[i] = menuData.readUTF();
				indexTable[i] = menuData.readInt();
			}
			closeStream();
		} catch (IOException ignored) {
		}
	}
	
	private static void selectResource(String name) {
		anchorZ = 0;
		// "multi" gives -1; an unknown name falls back to 0.
		if (!"multi".equals(name)) {
			for (int i = 0; i < menuLabels.length; i++) {
				if (menuLabels[i].equals(name)) {
					anchorZ = i;
					break;
				}
			}
		} else {
			anchorZ = -1;
		}
		// Entries may have been resolved through the old selection's pack 255, so the cache is
		// cleared.
		registry.clear();
	}
	
	//加载字节流
	private static byte[] loadResourceBytes(int resource) {
		// When bits 24-28 equal 6 the id is indirect: the low 15 bits index indexTable2.
		if ((resource & 0x1F000000) == 0x06000000) {
			resource = indexTable2[resource & 0x7FFF];
		}

		byte[] bytes = null;
		Integer key = new Integer(resource);
		Object obj;
		if ((obj = registry.get(key)) instanceof byte[]) {
			bytes = (byte[]) registry.get(key);
		}
		DataInputStream stream;

		if (bytes == null && (stream = openResource(resource)) != null) {
			try {
				// focusIndex3 holds the entry length set by openResource. A value of -1 means a
				// whole file, read to end of stream.
				if (focusIndex3 >= 0) {
					bytes = readBytes(stream, focusIndex3);
				} else {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int n;
					while ((n = stream.read(copyBuffer)) != -1) {
						outputStream.write(copyBuffer, 0, n);
					}
					bytes = outputStream.toByteArray();
					outputStream.close();
					closeStream();
				}
				// While dirty2 is set nothing is cached, and an old entry for the id is dropped.
				if (bytes != null && !dirty2) {
					registry.put(key, bytes);
				}
			} catch (IOException ignored) {
			}
		}
		if (dirty2) {
			registry.remove(key);
		}
		return bytes;
	}
	
	public static DataInputStream openResource(int resource) {
		try {
			if ((resource & 0x1F000000) == 0x06000000) {
				resource = indexTable2[resource & 0x7FFF];
			}
			focusIndex3 = -1;
			// Bit 29 marks an entry inside a pack. Bits 16-23 give the pack number and the low 15
			// bits the entry id.
			if ((resource & 0x20000000) != 0) {
				int n2 = (resource & 0xFF0000) >>> 16;
				int n3 = resource & 0x7FFF;
				// Pack 255 means the pack of the current selection, indexTable[anchorZ].
				if (n2 == 255) {
					n2 = indexTable[anchorZ] & 0x7FFF;
				}
				if (n2 != anchorX2) {
					openPack(n2, true);
				}
				int n5 = 0;
				while (n5 < entryIds.length && (entryIds[n5] & 0x7FFF) != n3) {
					++n5;
				}
				// Offsets are absolute in the file, and the next offset bounds the entry, hence
				// the extra slot in entryOffsets.
				int n6 = entryOffsets[n5];
				int n7 = entryOffsets[n5 + 1] - n6;
				// anchorY tracks the stream position. A stream cannot seek back, so an earlier
				// entry forces a reopen.
				if (n6 < anchorY) {
					openPack(n2, true);
				}
				int n8;
				if ((n8 = n6 - anchorY) > 0) {
					dataStream.skip(n8);
				}
				// This assumes the caller reads exactly the n7 entry bytes before the next call.
				anchorY += n8 + n7;
				focusIndex3 = n7;
			} else {
				openPack(resource & 0x7FFF, false);
			}
		} catch (IOException ignored) {
		}
		return dataStream;
	}
	
	private static void openPack(int pack, boolean subresource) {
		try {
			anchorX2 = pack;
			// The name is the lowercase hex pack number, e.g. pack 26 opens "/1a".
			String filename = "/" + Integer.toHexString(pack & 0x7FFF);
			dataStream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			if (subresource) {
				int flags = dataStream.readUnsignedShort();
				boolean sequentialIds = (flags & 0x8000) != 0;
				boolean wideOffsets = (flags & 0x4000) != 0;
				entryIds = new int[dataStream.readUnsignedShort()];
				entryOffsets = new int[entryIds.length + 1];
				// anchorY starts at the header length: 2 flags + 2 count + 2 per short offset + 4
				// end offset. Wide offsets and stored ids add their bytes below.
				anchorY = 4 + entryIds.length * 2 + 4;
				if (wideOffsets) {
					anchorY += entryIds.length * 2;
				}
				int baseId = 0;
				if (sequentialIds) {
					baseId = dataStream.readUnsignedShort();
					anchorY += 2;
				}
				for (int i = 0; i < entryIds.length; i++) {
					if (sequentialIds) {
						entryIds[i] = (baseId + i);
					} else {
						entryIds[i] = dataStream.readUnsignedShort();
						anchorY += 2;
					}
					// Stored ids carry the pack number and bit 29, so they can be passed straight
					// back to openResource.
					entryIds[i] |= (anchorX2 << 16) | 0x20000000;
					entryOffsets[i] = wideOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
				}
				entryOffsets[entryIds.length] = dataStream.readInt();
			}
		} catch (IOException ignored) {
		}
	}
	
	//关闭资源
	private static void closeStream() {
		try {
			if (dataStream != null) dataStream.close();
		} catch (IOException ignored) {
		}
		dataStream = null;
		anchorX2 = 0;
		anchorY = 0; //指针位置
	}
	
	//加载文字资源
	public static String getString(int resource) {
		if (showResourceIds && (resource & 0x20000000) != 0 && (resource & 0xFF0000) >> 16 == 0xFF) {
			return String.valueOf(resource);
		} else if (resource == 0 || resource == 32767) {
			return null;
		}

		try {
			byte[] bytes = null;
			
			Object obj;
			Integer key = new Integer(resource);
			
			if ((obj = registry.get(key)) instanceof String) {
				return (String) obj;
			} else if ((bytes = (byte[]) registry.get(key)) == null) {
				bytes = loadResourceBytes(resource);
			}

			String result = new String(bytes, "UTF-8");
			if (dirty2) {
				registry.remove(key);
			} else {
				// The decoded String replaces the cached bytes, so later lookups skip decoding.
				registry.put(key, result);
			}
			return result;
		} catch (Exception ignored) {
		}
		return null;
	}
	
	private static int[] loadIntArray(int resource) {
		if ((resource & 0x1F000000) == 0x05000000) {
			try {
				DataInputStream dis = openResource(resource);
				int[] result = new int[dis.readUnsignedShort()];
				for (int i = 0; i < result.length; i++) {
					result[i] = dis.readInt();
				}
				closeStream();
				return result;
			} catch (IOException ignored) {
			}
		}
		if ((resource & 0x1F000000) == 0x08000000) {
			openPack(resource, true);
			int[] ret = new int[entryIds.length];
			System.arraycopy(entryIds, 0, ret, 0, entryIds.length);
			closeStream();
			return ret;
		}
		return new int[]{ resource };
	}
	
	private static byte[][] loadResources(int[] resources) {
		byte[][] bytes = new byte[resources.length][];
		for (animationStep = 0; animationStep < resources.length; animationStep++) {
			while (clipFlag) {
				sleep(100L);
			}
			bytes[animationStep] = loadResourceBytes(resources[animationStep]);
		}
		return bytes;
	}
	private static void evictResource(int resource) {
		registry.remove(new Integer(resource));
	}
	
	public static int[][] createState() {
		int[][] state = new int[2][];
		state[0] = new int[12];
		return state;
	}
	
	/**
	 * frames must not be empty. p[11] becomes the total duration; position p[4] runs between 0 and
	 * p[11], and the current frame spans p[5] to p[6]. Example: frames {3,5,2} total 10, and frame
	 * 1 spans 3 to 8 going forward.
	 */
	public static int[][] initSequence(int[][] state, int[] frames, int loopStart, int direction, boolean restart) {
		int[] params = state[0];
		state[1] = frames;
		params[7] = state[1].length;
		params[11] = 0;
		for (int i = 0; i < params[7]; i++) {
			int[] array = params;
			int n = 11;
			array[n] += state[1][i];
		}
		params[1] = (restart ? 1 : 0);
		params[0] = loopStart;
		params[2] = 0;
		setupSequence(state, direction);
		return state;
	}
	
	private static int[][] setupSequence(int[][] state, int direction) {
		int[] array = state[0];
		resetPosition(state, direction);
		array[4] = array[5];
		array[3] = direction;
		updateCurrent(state);
		return state;
	}
	
	public static int[][] seekSequence(int[][] state, int targetFrame) {
		int[] params;
		int direction = (params = state[0])[3];
		int loop = params[2];
		// p[2] is zeroed during the replay and restored afterwards.
		params[2] = 0;
		setupSequence(state, direction);
		
		int positionOffset = 0;
		// Sums the durations passed before targetFrame from the starting end. Example: for
		// {3,5,2}, forward to frame 2 gives 3+5 = 8, and backward to frame 0 gives 2+5 = 7.
		int startIndex = (direction > 0) ? 0 : (params[7] - 1);
		int remaining = direction * (targetFrame - startIndex);
		for (int step = 0; step < remaining; step++) {
			int index = direction * (step - startIndex);
			positionOffset += state[1][index];
		}
		// advanceSequence scales this by direction and p[0], so the seek lands on targetFrame's
		// start when p[0] is 1.
		advanceSequence(state, positionOffset);
		params[2] = loop;
		return state;
	}
	
	/**
	 * Never true while p[1] is 1 (looping); a finished sequence ignores further advances.
	 */
	public static boolean isFinished(int[][] state) {
		int[] p = state[0];
		if (p[1] == 0) {
			int direction = p[3];
			int targetIndex = (direction > 0) ? (p[7] - 1) : 0;
			if (p[8] == targetIndex && p[4] == p[6]) {
				return true;
			}
		}
		return false;
	}
	
	public static void advanceSequence(int[][] state, int delta) {
		if (isFinished(state)) {
			return;
		}
		
		int[] p = state[0];
		int direction = p[3];
		// A zero step leaves the state untouched, derived fields included.
		delta *= (direction * p[0]);
		if (delta == 0) {
			return;
		}
		
		p[4] += delta;
		// A large delta can cross several frames in one call.
		while ((direction > 0) ? (p[4] >= p[6]) : (p[4] <= p[6])) {
			int targetIndex = (direction > 0) ? (p[7] - 1) : 0;
			boolean atBoundary = (p[8] == targetIndex);
			
			if (!atBoundary) {
				int newIndex = p[8] + direction;
				p[8] = newIndex;
				p[5] = p[6];
				p[6] += direction * state[1][newIndex];
				continue;
			}
			
			if (p[1] != 1) {
				// Clamping makes p[4] equal p[6] on the final frame, so isFinished becomes true.
				p[4] = (direction > 0) ? p[11] : 0;
				break;
			}
			// looping: wrap around and keep advancing
			p[4] -= direction * p[11];
			resetPosition(state, direction);
		}
		updateCurrent(state);
	}
	
	private static void resetPosition(int[][] state, int direction) {
		int[] p = state[0];
		if (direction == 1) {
			p[8] = 0;
			// Going backward the position counts down from the total.
			p[5] = 0;
			p[6] = state[1][0];
		} else {
			int lastIndex = p[7] - 1;
			p[8] = lastIndex;
			p[5] = p[11];
			p[6] = p[11] - state[1][lastIndex];
		}
	}
	
	private static void updateCurrent(int[][] state) {
		int[] p = state[0];
		int direction = p[3];
		// p[9] is the distance from the frame's lower edge: the elapsed part going forward, the
		// remaining part going backward.
		p[9] = (direction > 0) ? (p[4] - p[5]) : (p[4] - p[6]);
		p[10] = state[1][p[8]];
	}
	
	private static boolean isLoaded() {
		return flags != null;
	}
	
	private static void loadTables() {
		// flags is assigned only after every table is read, so a failed load is retried on the
		// next call.
		if (isLoaded()) return;
		try {
			DataInputStream dis = new DataInputStream(openResource(50332053));
			chunks = new byte[11][];
			for (int i = 0; i < 11; i++) {
				chunks[i] = new byte[dis.readShort()];
				dis.read(chunks[i]);
			}

			blockSizes = new short[8];
			for (int i = 0; i < 8; i++) {
				blockSizes[i] = dis.readShort();
			}
			
			resourceShorts2 = new short[305];
			bytesF = new byte[305];
			blocks = new BattleEngine[305];
			for (int i = 0; i < 305; i++) {
				resourceShorts2[i] = dis.readShort();
				bytesF[i] = dis.readByte();
			}
			
			resourceShorts = new short[630];
			bytesA= new byte[630];
			audioBuffer = new byte[630];
			for (int i = 0; i < 630; i++) {
				resourceShorts[i] = dis.readShort();
				bytesA[i] = dis.readByte();
				audioBuffer[i] = dis.readByte();
			}

			intsA = new int[59];
			glyphRows = new short[59];
			glyphCols = new short[59];
			byteTableK = new byte[59];
			for (int i = 0; i < 59; i++) {
				intsA[i] = dis.readInt();
				glyphRows[i] = dis.readShort();
				glyphCols[i] = dis.readShort();
				byteTableK[i] = dis.readByte();
			}

			glyphHeights = new short[4];
			groupPrimary = new short[4][];
			groupSecondary = new short[4][];
			for (short i = 0; i < glyphHeights.length; i++) {
				glyphHeights[i] = dis.readShort();
				groupPrimary[i] = new short[glyphHeights[i]];
				groupSecondary[i] = new short[glyphHeights[i]];
				for (int j = 0; j < glyphHeights[i]; j++) {
					groupPrimary[i][j] = dis.readShort();
					groupSecondary[i][j] = dis.readShort();
				}
			}
			flags = new boolean[21];
			glyphOffsets2 = new short[21];
			layerPages = new short[21][];
			levelTiles = new short[21][][];
			intCubeA = new int[21][][];
			glyphSources = new short[21];
			blockData = new byte[21][];
			blockLayers = new short[21][][];
			blockDepths = new int[21][][];
			glyphClips = new short[21];
			blockPalette = new short[21][];
			cellLayers = new short[21][][];
			cellDepths = new int[21][][];
			bytesE = new byte[21];
			boolGrid = new boolean[21][];
			cellIndex = new int[21][][];
			byteGridB = new byte[21][];
			dis.close();
		} catch (Exception ignored) {
		}
	}
	private static void ensureLoaded(int speakerIndex, int n2) {
		loadGroup(speakerIndex);
		decodePage(speakerIndex, n2);
	}
	
	private static void tryUnload(int speakerIndex, int n2) {
		if (!flags[speakerIndex] || !releasePage(speakerIndex, n2)) {
			return;
		}
		boolean needUnload = false;
		// clearPage runs only when no boolGrid slot of the group is still set.
		for (int i = 0; i < bytesE[speakerIndex]; i++) {
			if (boolGrid[speakerIndex][i]) {
				needUnload = true;
				break;
			}
		}
		if (!needUnload) {
			clearPage(speakerIndex);
		}
	}
	
	private static void loadGroup(int speakerIndex) {
		try {
			if (flags[speakerIndex]) {
				return;
			}
			// Set before reading, so a failed read is not retried and leaves the slot partly
			// filled.
			flags[speakerIndex] = true;
			// Group ids follow the tables resource 50332053 one per slot.
			DataInputStream dis = new DataInputStream(openResource(50332054 + speakerIndex));
			
			try {
				short count1 = dis.readShort();
				glyphOffsets2[speakerIndex] = count1;
				layerPages[speakerIndex] = new short[count1];
				levelTiles[speakerIndex] = new short[count1][];
				intCubeA[speakerIndex] = new int[count1][];
				for (int i = 0; i < count1; i++) {
					int n5 = dis.readUnsignedByte();
					layerPages[speakerIndex][i] = (short) n5;
					levelTiles[speakerIndex][i] = new short[n5];
					intCubeA[speakerIndex][i] = new int[n5];
					
					for (int j = 0; j < n5; j++) {
						levelTiles[speakerIndex][i][j] = dis.readShort();
						// First short is the high half, second the low half unsigned. Example: 1
						// and -1 give 0x0001FFFF.
						intCubeA[speakerIndex][i][j] = (dis.readShort() << 16) | (0xFFFF & dis.readShort());
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			short count3 = dis.readShort();
			glyphSources[speakerIndex] = count3;
			blockData[speakerIndex] = new byte[count3];
			blockLayers[speakerIndex] = new short[count3][];
			blockDepths[speakerIndex] = new int[count3][];
			for (int i = 0; i < count3; i++) {
				// Counts here are signed bytes, so more than 127 entries throws and ends the load.
				byte n6 = dis.readByte();
				blockData[speakerIndex][i] = n6;
				blockLayers[speakerIndex][i] = new short[n6];
				blockDepths[speakerIndex][i] = new int[n6];
				for (int j = 0; j < n6; j++) {
					blockLayers[speakerIndex][i][j] = dis.readShort();
					blockDepths[speakerIndex][i][j] = (dis.readShort() << 16) | (0xFFFF & dis.readShort());
				}
			}
			
			short count5 = dis.readShort();
			glyphClips[speakerIndex] = count5;
			blockPalette[speakerIndex] = new short[count5];
			cellLayers[speakerIndex] = new short[count5][];
			cellDepths[speakerIndex] = new int[count5][];
			for (int i = 0; i < count5; i++) {
				byte n7 = dis.readByte();
				blockPalette[speakerIndex][i] = n7;
				cellLayers[speakerIndex][i] = new short[n7];
				cellDepths[speakerIndex][i] = new int[n7];
				for (int j = 0; j < n7; j++) {
					cellLayers[speakerIndex][i][j] = dis.readShort();
					cellDepths[speakerIndex][i][j] = dis.readShort() * 10;
				}
			}
			
			byte n8 = dis.readByte();
			bytesE[speakerIndex] = n8;
			boolGrid[speakerIndex] = new boolean[n8];
			cellIndex[speakerIndex] = new int[n8][];
			byteGridB[speakerIndex] = new byte[n8];
			for (int i = 0; i < n8; i++) {
				int[] createBitmask = createBitmask(630);
				// 20 ints give 640 bits, enough for 630.
				for (int k = 0; k < 20; k++) {
					createBitmask[k] = dis.readInt();
				}
				cellIndex[speakerIndex][i] = createBitmask;
				byteGridB[speakerIndex][i] = dis.readByte();
			}
			dis.close();

			
		} catch (Exception ignored) {
		}
	}
	
}

/*
 * Loads three little-endian binary resources into parallel public arrays: animations (a frame list
 * of sprite indices and a loop flag), sprites (duration, end offset, and parts with flip flags and
 * offsets), and regions (an image type and a source rectangle per part). Coordinates are scaled by
 * 128/176 as they are read. After all three loads, resolveSlots maps each part an animation uses
 * to a slot in a small image cache, loading PNGs named by resourcePrefix and image type. Drawing
 * code then reads these arrays directly.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Manages sprite sheet resources for the game.
 */
public final class SpriteSheet {

	public int spriteCount;
	public int partTypeCount;
	public int animCount;
	public int[] animFrameCount;
	public byte[] animLoop;
	public short[] partCounts;
	public short[] frameDuration;
	public int[] offsetX;
	public int[] offsetY;
	public int[] partTypeSlot;
	public int[] partImageType;
	public short[] partSrcX;
	public short[] partSrcY;
	public short[] partWidth;
	public short[] partHeight;
	public int[][] partIndices;
	public byte[][] partFlipFlags;
	public short[][] partOffsetX;
	public short[][] partOffsetY;
	public int[][] animFrames;
	public Image[] imageCache;
	public int[] cacheSlotAge;
	public int[] cacheSlotType;
	public int cacheSize;
	public String resourcePrefix;
	/**
	 * Static, so all sheets share it; each load resets it to 0, and each read adds the number of
	 * bytes it consumed.
	 */
	public static int byteCounter = 0;

	/**
	 * cacheSlots sets how many images can be held at once.
	 */
	public SpriteSheet(int cacheSlots, String path) {
		cacheSize = cacheSlots;
		imageCache = new Image[cacheSize];
		// Every slot starts with the -1 marker that cacheImage treats as an empty slot.
		cacheSlotType = new int[cacheSize];
		cacheSlotAge = new int[cacheSize];
		// Must run after the arrays exist, since it writes -1 into every slot.
		releaseAll();
		resourcePrefix = path;
	}

	public SpriteSheet() {
		cacheSize = 5;
		imageCache = new Image[cacheSize];
		cacheSlotType = new int[cacheSize];
		cacheSlotAge = new int[cacheSize];
		releaseAll();
		resourcePrefix = "/";
	}

	/**
	 * Releases all cached images except those of image type 3.
	 */
	public final void releaseUnlocked() {
		// Slots holding image type 3 keep their image, age and type, so cacheImage still finds
		// them by type afterwards.
		for (int slot = 0; slot < cacheSize; slot++) {
			// Slots holding image type 3 are kept in cache
			if (cacheSlotType[slot] != 3) {
				imageCache[slot] = null;
				cacheSlotAge[slot] = -1;
				cacheSlotType[slot] = -1;
			}
		}
		// Dropping the references alone does not free the images; this asks the VM to collect them
		// now.
		System.gc();
	}

	/**
	 * Releases all cached images.
	 */
	public final void releaseAll() {
		for (int slot = 0; slot < cacheSize; slot++) {
			imageCache[slot] = null;
			cacheSlotAge[slot] = -1;
			cacheSlotType[slot] = -1;
		}
	}

	public final void loadAnimations(String path) {
		try {
			InputStream stream = null;
			try {
				stream = getClass().getResourceAsStream(path);
			} catch (Exception e) {
				return;
			}
			
			byteCounter = 0;
			// Layout: a short count, then for each animation a short frame count, a loop byte and
			// one short sprite index per frame.
			animCount = readShort(stream);
			animFrameCount = new int[animCount];
			animLoop = new byte[animCount];
			animFrames = new int[animCount][];
			
			for (int anim = 0; anim < animCount; anim++) {
				animFrameCount[anim] = readShort(stream);
				// AnimationPlayer stops on the last frame when this is 0 and wraps to frame 0
				// otherwise.
				animLoop[anim] = readByte(stream);
				animFrames[anim] = new int[animFrameCount[anim]];
				for (int frame = 0; frame < animFrameCount[anim]; frame++) {
					animFrames[anim][frame] = readShort(stream);
				}
			}
			stream.close();
		} catch (Exception e2) {
			return;
		}
	}

	public final void loadParts(String path) {
		try {
			InputStream stream = null;
			try {
				stream = getClass().getResourceAsStream(path);
			} catch (Exception e) {
				return;
			}
			
			byteCounter = 0;
			// Each sprite record holds signed bytes for duration, end offset x and y, and part
			// count, then per part a short region index, a flag byte and two short offsets.
			spriteCount = readShort(stream);
			frameDuration = new short[spriteCount];
			offsetX = new int[spriteCount];
			offsetY = new int[spriteCount];
			partCounts = new short[spriteCount];
			partFlipFlags = new byte[spriteCount][];
			partIndices = new int[spriteCount][];
			partOffsetX = new short[spriteCount][];
			partOffsetY = new short[spriteCount][];
			
			for (int sprite = 0; sprite < spriteCount; sprite++) {
				// AnimationPlayer advances only once frameTicks exceeds this, so a duration of 2
				// shows the frame for 3 ticks.
				frameDuration[sprite] = readByte(stream);
				// Convert from 176-scale to 128-scale
				offsetX[sprite] = readByte(stream) * 128 / 176;
				offsetY[sprite] = readByte(stream) * 128 / 176;
				partCounts[sprite] = readByte(stream);
				partIndices[sprite] = new int[partCounts[sprite]];
				partFlipFlags[sprite] = new byte[partCounts[sprite]];
				partOffsetX[sprite] = new short[partCounts[sprite]];
				partOffsetY[sprite] = new short[partCounts[sprite]];
				
				for (int part = 0; part < partCounts[sprite]; part++) {
					partIndices[sprite][part] = readShort(stream);
					partFlipFlags[sprite][part] = readByte(stream);
					// The inner cast makes the unsigned short signed before scaling, so 0xFFD0
					// reads as -48 and becomes -6144/176 = -34.
					partOffsetX[sprite][part] = (short) ((short) readShort(stream) * 128 / 176);
					partOffsetY[sprite][part] = (short) ((short) readShort(stream) * 128 / 176);
				}
			}
			stream.close();
		} catch (Exception e2) {
			return;
		}
	}

	public final void loadRegions(String path) {
		try {
			InputStream stream = null;
			try {
				stream = getClass().getResourceAsStream(path);
			} catch (Exception e) {
				return;
			}
			
			byteCounter = 0;
			// Each region record holds a short image type, then unsigned bytes for source x, y,
			// width and height; 176 scales to 128 and 255 to 185.
			partTypeCount = readShort(stream);
			partImageType = new int[partTypeCount];
			partTypeSlot = new int[partTypeCount];
			partSrcX = new short[partTypeCount];
			partSrcY = new short[partTypeCount];
			partWidth = new short[partTypeCount];
			partHeight = new short[partTypeCount];
			
			for (int part = 0; part < partTypeCount; part++) {
				partImageType[part] = readShort(stream);
				partSrcX[part] = (short) (readUnsignedByte(stream) * 128 / 176);
				partSrcY[part] = (short) (readUnsignedByte(stream) * 128 / 176);
				partWidth[part] = (short) (readUnsignedByte(stream) * 128 / 176);
				partHeight[part] = (short) (readUnsignedByte(stream) * 128 / 176);
				
				// Region corrections for "x.ref"
				if ("x.ref".equals(path)) {
					switch (partImageType[part]) {
						case 47: partHeight[part] = 128; break;
						case 25:
							partSrcY[156] = 33;
							partHeight[156] = 26;
							partSrcX[150] = 30;
							partSrcY[150] = 35;
							partHeight[150] = 12;
							partSrcX[152] = 30;
							partWidth[152] = 13;
							partSrcX[154] = 44;
							break;
						case 12:
							partWidth[73] = 23;
							partHeight[73] = 18;
							partSrcX[85] = 8;
							partSrcY[85] = 44;
							partWidth[85] = 7;
							partHeight[85] = 6;
							break;
						case 2: partHeight[part] = 16; break;
						case 5: partHeight[42] = 19; break;
						case 13: partWidth[99] = 19; break;
						case 16:
							partSrcY[108] = 36;
							partWidth[108] = 20;
							partHeight[108] = 19;
							partSrcX[109] = 65;
							partWidth[109] = 22;
							break;
						case 50: partHeight[part] = 12; break;
					}
				} else {
					// Region corrections for all other files
					switch (partImageType[part]) {
						case 1: partWidth[33] = 17; break;
						case 0: partWidth[7] = 19; break;
						case 6:
							partWidth[123] = 11;
							partHeight[123] = 9;
							partSrcX[120] = 11;
							partWidth[120] = 9;
							break;
						case 3:
							partHeight[82] = 27;
							partHeight[108] = 27;
							partSrcX[114] = 19;
							partHeight[114] = 6;
							partSrcY[95] = 59;
							partSrcX[116] = 19;
							partHeight[116] = 6;
							partSrcX[111] = 21;
							partHeight[111] = 6;
							partSrcY[84] = 27;
							partWidth[84] = 7;
							break;
						case 2:
							partWidth[59] = 17;
							partSrcX[72] = 22;
							partWidth[72] = 19;
							partSrcY[73] = 25;
							partWidth[73] = 11;
							partHeight[73] = 8;
							partHeight[67] = 7;
							partSrcX[74] = 27;
							partWidth[74] = 14;
							partHeight[74] = 26;
							partWidth[75] = 14;
							partHeight[75] = 26;
							break;
					}
				}
			}
			stream.close();
		} catch (Exception e2) {
			return;
		}
	}

	/**
	 * Resolves sprite slot indices for all frames of an animation.
	 * This maps each sprite part to its cached image slot.
	 */
	public final void resolveSlots(int animIndex) {
		// Needs loadAnimations, loadParts and loadRegions done first, because it indexes into all
		// of their arrays.
		for (int frame = 0; frame < animFrameCount[animIndex]; frame++) {
			for (int part = 0; part < partCounts[animFrames[animIndex][frame]]; part++) {
				int spriteIdx = partIndices[animFrames[animIndex][frame]][part];
				int imageType = partImageType[spriteIdx];
				// Slots are claimed as parts are met. If one animation uses more distinct image
				// types than cacheSize, a later type can evict a slot that an earlier part was
				// mapped to.
				partTypeSlot[spriteIdx] = cacheImage(imageType);
			}
		}
	}

	/**
	 * Returns the cache slot holding the given image type, loading it if needed.
	 * Returns -1 if loading fails.
	 */
	private int cacheImage(int imageType) {
		int oldestSlot = -1;
		// Starts below the empty marker -1, so any stored age replaces it.
		int oldestAge = -100;
		int foundSlot = -1;
		
		// Check if image is already in cache
		for (int slot = 0; slot < cacheSize; slot++) {
			if (cacheSlotType[slot] == imageType) {
				// A hit resets the slot's age to 0.
				cacheSlotAge[slot] = 0;
				return slot;
			}
		}
		
		// Find a slot to use - prefer empty slots, then oldest
		for (int slot = 0; slot < cacheSize; slot++) {
			// An empty slot is taken at once.
			if (cacheSlotAge[slot] == -1) {
				oldestSlot = slot;
				break;
			}
			// Otherwise the largest age wins, and ties keep the lowest slot since the test is
			// strict. This class only ever sets ages to 0 or -1.
			if (cacheSlotAge[slot] > oldestAge) {
				oldestAge = cacheSlotAge[slot];
				oldestSlot = slot;
			}
		}
		
		// Load the image
		try {
			// Image type 5 under "chars/" is not loaded here, and its slot holds no image
			if (!("chars/".equals(resourcePrefix) && imageType == 5)) {
				// With prefix "chars/" and type 7 the path is "/chars/7.png".
				imageCache[oldestSlot] = Image.createImage("/" + resourcePrefix + imageType + ".png");
			} else {
				// The slot is still claimed for type 5, so later lookups find it and need no load.
				imageCache[oldestSlot] = null;
			}
			foundSlot = oldestSlot;
			cacheSlotAge[foundSlot] = 0;
			cacheSlotType[foundSlot] = imageType;
		} catch(Exception e) {
			System.err.println("precache failed:\n" + e);
			// The chosen slot keeps its old image, age and type; the caller stores -1 as the slot.
			foundSlot = -1;
		}
		return foundSlot;
	}

	/**
	 * Reads one signed byte.
	 */
	private static byte readByte(InputStream stream) {
		byte[] buffer = new byte[1];
		try {
			// A single read may return no byte. In that case the buffer stays 0, yet the counter
			// still advances.
			stream.read(buffer);
		} catch (Exception e) {}
		byteCounter++;
		return buffer[0];
	}

	// Reads an unsigned little-endian 16-bit value.
	private static int readShort(InputStream stream) {
		byte[] buffer = new byte[2];
		try {
			// readFully goes on until both bytes are in, since one read may return fewer.
			new DataInputStream(stream).readFully(buffer);
		} catch (Exception e) {}
		// The low byte comes first: bytes 0x34, 0x12 give 0x1234 = 4660.
		int value = (buffer[0] & 255) + ((buffer[1] & 255) << 8);
		byteCounter += 2;
		return value;
	}

	// Reads a byte but treats it as unsigned (0-255).
	private static short readUnsignedByte(InputStream stream) {
		byte[] buffer = new byte[1];
		try {
			stream.read(buffer);
		} catch (Exception e) {}
		byteCounter++;
		short value = buffer[0];
		if (value < 0) {
			// A stored byte of -1 becomes 255.
			value = (short) (value + 256);
		}
		return value;
	}
}

/*
 * Constant sprite tables: a single frame set of twelve rows and four regions of four values each.
 */
package unnamed;

public final class SpriteData {

	/**
	 * Every row in the frame set has three values except the last, which has two.
	 */
	public static final short[][][] spriteFrames = new short[][][] {
			new short[][] {
				new short[] { 1, 35, 92 },
				new short[] { 2, 86, 91 },
				new short[] { 3, 241, 93 },
				new short[] { 2, 62, 91 },
				new short[] { 2, 110, 91 },
				new short[] { 2, 134, 91 },
				new short[] { 2, 158, 91 },
				new short[] { 2, 182, 91 },
				new short[] { 2, 206, 91 },
				new short[] { 2, 217, 91 },
				new short[] { 0, 36, 40 },
				new short[] { 35, 106 },
			},
	};
	
	public static final short[][] spriteRegions = new short[][] {
				new short[] { 0, 0, 233, 64 },
				new short[] { 233, 0, 27, 14 },
				new short[] { 235, 16, 24, 16 },
				new short[] { 233, 37, 27, 14 },
	};
}

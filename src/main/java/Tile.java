/**
 * One tile record of a map: which image, which 32-px cell of it, its transform and its
 * collision bits.
 */
public final class Tile {
	public byte image;
	/**
	 * A short, so one image may hold more than 127 cells.
	 */
	public short cell;
	public byte transform;
	public byte flags;
}

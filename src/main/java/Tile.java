/**
 * One tile record of a map: which image, which 32-px cell of it, its transform and its
 * collision bits.
 */
public final class Tile {
	public byte tid;
	public short pid;
	public byte change;
	public byte cp;
}

/**
 * One composite of a map: length tiles, each with its id and its position.
 */
public final class Zone {
	/**
	 * tileIds and tilePositions are read in step, length entries of each.
	 */
	public short length;
	public short[] tileIds;
	public short[] tilePositions;
}

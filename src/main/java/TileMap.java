import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads one map from a resource that starts with an entry index, slices tile images into cells and
 * draws the visible cells of every layer. Cell ids in the map are 1-based: 0 is empty,
 * 1..tileCount are plain tiles, above tileCount are zones.
 */
public final class TileMap {
	private String path;

	// 格子宽高和列数行数
	private byte cellHeight;
	private byte cellWidth;
	private short columns;
	private short rows;
	private Tile[] tiles; // 瓦片-Tile-对象集
	private Zone[] zones; // 拼接图-Zone-对象集
	private Image[][] cellImages; // 瓦片图片集
	private String[] imagePaths; // 瓦片图路径

	private short[][][] map; // 地图数据
	private byte[][] flags; // 碰撞数据
	private short tileCount; // 一般瓦片数量
	private short zoneCount; // 拼接瓦片数量
	private byte layerCount; // 地图层数
	private byte imageCount; // 瓦片图数量

	private int leftTopX; // 左上角坐标X
	private int leftTopY; // 左上角坐标Y

	private int screenWidth; // 屏幕宽度
	private int screenHeight; // 屏幕高度

	// 地图渲染范围
	// 可见区域的起止格子索引
	private int startColumn;
	private int startRow;
	private int endColumn;
	private int endRow;
	// 屏幕宽高不能被格子整除时多渲染一格
	private int extraColumn = 0;
	private int extraRow = 0;

	private boolean loaded = false;
	private boolean hasBackground = false;
	private int backgroundColor;
	
	// Map entry management
	private String[] entryNames;
	private long[] entrySizes;
	private long[] entryOffsets;
	private byte mapCount;
	private byte mapIndex; // 当前地图编号

	/**
	 * The id argument is unused and map 0 is always loaded. loaded is set true only when the map was
	 * read, so render draws nothing after a failed read.
	 */
	public TileMap(String path, byte id) {
		this.path = path;
		try {
			readHeader(path);
			try {
				mapIndex = 0;
				loadMap(path, mapIndex);
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the entry table and derives each entry's byte offset from the header size. Example:
	 * one entry named "ab" gives 4 + 1 + (2 + 2 + 8) = 17 as its offset.
	 */
	private void readHeader(String path) throws IOException {
		InputStream stream = this.getClass().getResourceAsStream(path);
		DataInputStream in = new DataInputStream(stream);
		
		int magic = in.readInt();
		// Without this magic value the method returns with entryOffsets still null, so the
		// following loadMap fails when it reads entryOffsets.
		if (magic != 0x53434546) {
			// Not an index file
			in.close();
			return;
		}
		
		mapCount = in.readByte();
		entryNames = new String[mapCount];
		entrySizes = new long[mapCount];
		entryOffsets = new long[mapCount];
		
		for (int i = 0; i < mapCount; i++) {
			entryNames[i] = in.readUTF();
			entrySizes[i] = in.readLong();
		}
		
		long currentOffset = 4 + 1;
		for (int i = 0; i < mapCount; i++) {
			// Counts 2 bytes for the readUTF length prefix plus length() bytes. This equals the
			// stored size only while every name character encodes as one byte.
			currentOffset += 2 + entryNames[i].length() + 8;
		}
		
		for (int i = 0; i < mapCount; i++) {
			entryOffsets[i] = currentOffset;
			currentOffset += entrySizes[i];
		}
		
		in.close();
	}
	
	/**
	 * The field order read here is the entry's file layout; changing any read shifts every later
	 * field.
	 */
	private void loadMap(String mapFile, byte index) throws IOException {
		if(index < 0){
			System.out.println("未找到地图");
			return;
		}
		
		// Reset data if reloading
		if (this.tiles != null) {
			for (int i = 0; i < this.tiles.length; i++) this.tiles[i] = null;
			this.tiles = null;
		}
		if (this.zones != null) {
			for (int i = 0; i < this.zones.length; i++) this.zones[i] = null;
			this.zones = null;
		}
		if (this.cellImages != null) {
			for (int i = 0; i < this.cellImages.length; i++) this.cellImages[i] = null;
			this.cellImages = null;
		}
		
		InputStream stream = this.getClass().getResourceAsStream(mapFile);
		DataInputStream in = new DataInputStream(stream);
		
		// The offset is counted from the start of the resource, so the stream must be freshly
		// opened here and not reused.
		in.skip(entryOffsets[index]);
		
		// 区块宽高2byte、地图列数行数2byte、背景4byte、瓦片图数量1byte
		byte cellWidth = in.readByte(); // 区块宽度
		byte cellHeight = in.readByte(); // 区块高度

		short columns = in.readShort(); // 地图列数
		short rows = in.readShort(); // 地图行数
		int background = in.readInt(); // 地图背景-若无-0xFFFFFFFF

		imageCount = in.readByte(); // 瓦片图种类数
		imagePaths = new String[imageCount]; // 图片路径
		for (int i = 0; i < imageCount; i++) {
			imagePaths[i] = in.readUTF();
		}

		layerCount = in.readByte(); // 地图层数
		short[][][] map = new short[layerCount][rows][columns];
		for (int k = 0; k < layerCount; k++) {
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < columns; i++) {
					map[k][j][i] = in.readShort();
				}
			}
		}
		byte[][] flags = new byte[rows][columns];
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				flags[j][i] = in.readByte(); // 碰撞数据
			}
		}

		// 一般瓦片 1byte+2byte+4byte+4byte+1byte+1byte+1byte
		tileCount = in.readShort(); // 一般瓦片数量
		Tile[] tiles = new Tile[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tiles[i] = new Tile();
			tiles[i].image = in.readByte(); // 取第几张图片
			tiles[i].cell = in.readShort(); // 切片索引
			// These two ints and the trailing byte are part of each 14-byte tile record, but their
			// values are discarded.
			in.readInt();
			in.readInt();
			tiles[i].transform = in.readByte(); // 旋转状态
			tiles[i].flags = in.readByte(); // 碰撞状态
			in.readByte();
		}

		// 拼接瓦片
		zoneCount = in.readShort(); // 拼接瓦片数量
		Zone[] zone = new Zone[zoneCount];
		for (int i = 0; i < zoneCount; i++) {
			zone[i] = new Zone();
			zone[i].length = in.readShort(); // 小图片数量
			zone[i].tileIds = new short[zone[i].length]; // 小图片ID
			zone[i].tilePositions = new short[zone[i].length];
			for (int j = 0; j < zone[i].length; j++) {
				zone[i].tileIds[j] = in.readShort(); // 小图片ID数组
				zone[i].tilePositions[j] = in.readShort(); // 小图片位置信息数组
			}
		}

		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.columns = columns;
		this.rows = rows;
		//拷贝绘制数据
		copyMap(map);
		// 把数据返回
		this.flags = flags;
		this.tiles = tiles;
		this.zones = zone;
		// All-ones marks "no background"; any other value is filled before the tiles each frame.
		if (background == 0xFFFFFFFF) {
			this.hasBackground = false;
		} else {
			this.hasBackground = true;
			this.backgroundColor = background;
		}
		in.close();
	}
	
	/**
	 * Each layer gets a new row array but the rows themselves are shared with the input. An empty
	 * layer (row 0) throws on map[i][0].
	 */
	private void copyMap(short[][][] map) {
		short[][][] tmap = new short[map.length][][];
		for (int i = 0; i < map.length; i++) {
			tmap[i] = new short[map[i].length][map[i][0].length];
			System.arraycopy(map[i], 0, tmap[i], 0, map[i].length);
		}
		this.map = tmap;
	}

	/**
	 * Each image becomes cells numbered row by row, left to right, and the index matches Tile.cell.
	 * Example: a 64x32 image with 16-pixel cells gives 4 * 2 = 8 cells, 0..7.
	 */
	public final void sliceTileImages(Image images[]) {
		this.imageCount = (byte) images.length;
		this.cellImages = new Image[imageCount][];
		// 把图片切好
		int h = 0, w = 0;
		int cellY = 0, cellX = 0;

		// 循环拿出图片1/2/3...
		for (int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
			w = images[imageIndex].getWidth();
			h = images[imageIndex].getHeight();
			int cellIndex = 0;
			int cellsAcross = w / cellWidth;
			int cellsDown = h / cellHeight;
			this.cellImages[imageIndex] = new Image[cellsAcross * cellsDown];
			// 切割1/2/3......的图片
			for (cellY = 0; cellY < h; cellY += cellHeight) {
				for (cellX = 0; cellX < w; cellX += cellWidth) {
					this.cellImages[imageIndex][cellIndex] = Image.createImage(images[imageIndex], cellX, cellY, cellWidth, cellHeight, 0);
					cellIndex++;
				}
			}
		}
	}

	public final void setFlag(int x, int y, int flag) {
		this.flags[y][x] = (byte) flag;
	}

	public final int getPixelWidth() {
		return columns * cellWidth; // 计算地图宽度
	}

	public final int getPixelHeight() {
		return rows * cellHeight; // 计算地图高度
	}

	public final short getColumns() {
		return columns;
	}

	public final short getRows() {
		return rows;
	}

	public final byte getLayerCount() {
		return layerCount;
	}

	public final short getLayerTile(int layer, int x, int y) {
		return map[layer][y][x];
	}

	public final byte getFlag(int x, int y) {
		return flags[y][x];
	}

	/**
	 * id is 1-based, so id == tiles.length is the last valid tile. An id of 0 or below throws.
	 */
	public final boolean hasTileFlag(int id, byte mask) {
		if (id > tiles.length) {
			return false;
		}

		Tile t = tiles[id - 1];
		byte state = (byte) (t.flags & mask);
		if (state == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Finds the first cell under the view and the end index (exclusive). One extra cell is added
	 * when the origin is not on a cell edge, so a partly shown cell at the far side is still
	 * drawn.
	 */
	private void updateBounds() {
		boolean alignedX = false;
		boolean alignedY = false;
		if ((this.leftTopX % this.cellWidth) == 0) {
			alignedX = true;
		}
		if ((this.leftTopY % this.cellHeight) == 0) {
			alignedY = true;
		}

		this.startColumn = (this.leftTopX / this.cellWidth);
		this.startRow = (this.leftTopY / this.cellHeight);
		this.endColumn = (this.startColumn + ((screenWidth / this.cellWidth) + this.extraColumn)) + (alignedX ? 0 : 1);
		this.endRow = (this.startRow + ((screenHeight / this.cellHeight) + this.extraRow)) + (alignedY ? 0 : 1);
	}

	public final void setView(int originX, int originY) {
		this.leftTopX = originX;
		this.leftTopY = originY;
		updateBounds();
	}

	/**
	 * Must be called after the map loads, because the modulo and division use the cell size.
	 * extraColumn and extraRow are only ever set to 1, never cleared.
	 */
	public final void setScreenSize(int width, int height) {
		// The screen size is fixed; the parameters are ignored
		this.screenWidth = 240;
		this.screenHeight = 320;
		if ((this.screenWidth % this.cellWidth) != 0) {
			this.extraColumn = 1;
		}
		if ((this.screenHeight % this.cellHeight) != 0) {
			this.extraRow = 1;
		}
		updateBounds();
	}

	private final void drawTile(Graphics g, int x, int y, int number) {
		// Map codes 5 and 7 are swapped before drawing, so the stored codes differ from
		// mapRotation's numbering for those two.
		byte transform = tiles[number - 1].transform;
		if (transform == 5)
			transform = 7;
		else if (transform == 7)
			transform = 5;
		Draw.drawTransformedImage(
				g,
				cellImages[tiles[number - 1].image][tiles[number - 1].cell],
				x,
				y,
				transform,
				20);
	}

	/**
	 * Only the first piece of the zone is drawn, using that piece's tile record, at the cell
	 * origin. tileIds indexes tiles directly with no 1-based shift.
	 */
	private final void drawZone(Graphics g, int x, int y, int number) {
		// 用来存放临时tile小图元素变量
		byte imageIndex;
		short cellIndex;
		byte transform = 0;

		// 取第几个拼接图
		int zoneIndex = number - tileCount - 1;
		// 取第几张图片
		imageIndex = tiles[zones[zoneIndex].tileIds[0]].image;
		// 取切片索引
		cellIndex = tiles[zones[zoneIndex].tileIds[0]].cell;
		// 旋转状态
		transform = tiles[zones[zoneIndex].tileIds[0]].transform;
		if (transform == 5)
			transform = 7;
		else if (transform == 7)
			transform = 5;
		// 显示坐标
		Draw.drawTransformedImage(g, cellImages[imageIndex][cellIndex], x, y, transform, 20);
	}

	public final void render(Graphics g) {
		if (loaded == false) {
			return;
		}
		// 先刷背景
		if (hasBackground == true) {
			Draw.fillRect(g, 0, 0, screenWidth, screenHeight, backgroundColor);
		}
		// 用来存放tile元素
		short number = 0;

		for (int layer = 0; layer < map.length; layer++) {
			for (int row = startRow; row < endRow; row++) {
				for (int column = startColumn; column < endColumn; column++) {
					// The bounds may extend past the map or go negative, so each cell is checked
					// before indexing.
					if (row >= 0 && column >= 0 && row < rows && column < columns) {
						number = map[layer][row][column];
						if (number > 0 && number <= tileCount) {
							drawTile(g, (column * cellWidth) - leftTopX, (row * cellHeight)
									- this.leftTopY, number);
						}
						if (number > tileCount) {
							drawZone(g, (column * cellWidth) - leftTopX, (row * cellHeight)
									- this.leftTopY, number);
						}
					}
				}
			}
		}
	}
}

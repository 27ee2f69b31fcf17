import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads one map from a resource that starts with an entry index, slices tile images into cells and
 * draws the visible cells of every layer. Cell ids in the map are 1-based: 0 is empty, 1..tN are
 * plain tiles, above tN are zones.
 */
public final class TileMap {
	private String path;

	// 格子宽高和列数行数
	private byte tid;
	private byte tth;
	private short col;
	private short row;
	private Tile[] tile; // 瓦片-Tile-对象集
	private Zone[] ze; // 拼接图-Zone-对象集
	private Image[][] ti; // 瓦片图片集
	private String[] image; // 瓦片图路径

	private short[][][] map; // 地图数据
	private byte[][] cp; // 碰撞数据
	private short tN; // 一般瓦片数量
	private short ZN; // 拼接瓦片数量
	private byte lN; // 地图层数
	private byte iamX; // 瓦片图数量

	private int leftTopX; // 左上角坐标X
	private int leftTopY; // 左上角坐标Y

	private int sw; // 屏幕宽度
	private int sh; // 屏幕高度

	// 地图渲染范围
	// 可见区域的起止格子索引
	private int tsta;
	private int tstb;
	private int tendA;
	private int tendB;
	// 屏幕宽高不能被格子整除时多渲染一格
	private int addA = 0;
	private int addB = 0;

	private boolean lo = false;
	private boolean add = false;
	private int bjColor;
	
	// Map entry management
	private String[] entryNames;
	private long[] entrySizes;
	private long[] entryOffsets;
	private byte mapCount;
	private byte mapIndex; // 当前地图编号

	/**
	 * The id argument is unused and map 0 is always loaded. lo is set true only when the map was
	 * read, so render draws nothing after a failed read.
	 */
	public TileMap(String p, byte id) {
		this.path = p;
		try {
			readHeader(path);
			try {
				mapIndex = (byte) 0;
				loadMap(path, mapIndex);
				lo = true;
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
		InputStream InputS = this.getClass().getResourceAsStream(path);
		DataInputStream realIn = new DataInputStream(InputS);
		
		int magic = realIn.readInt();
		// Without this magic value the method returns with entryOffsets still null, so the
		// following loadMap fails when it reads entryOffsets.
		if (magic != 0x53434546) {
			// Not an index file
			realIn.close();
			return;
		}
		
		mapCount = realIn.readByte();
		entryNames = new String[mapCount];
		entrySizes = new long[mapCount];
		entryOffsets = new long[mapCount];
		
		for (int i = 0; i < mapCount; i++) {
			entryNames[i] = realIn.readUTF();
			entrySizes[i] = realIn.readLong();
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
		
		realIn.close();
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
		if (this.tile != null) {
			for (int i = 0; i < this.tile.length; i++) this.tile[i] = null;
			this.tile = null;
		}
		if (this.ze != null) {
			for (int i = 0; i < this.ze.length; i++) this.ze[i] = null;
			this.ze = null;
		}
		if (this.ti != null) {
			for (int i = 0; i < this.ti.length; i++) this.ti[i] = null;
			this.ti = null;
		}
		
		InputStream InputS = this.getClass().getResourceAsStream(mapFile);
		DataInputStream realIn = new DataInputStream(InputS);
		
		// The offset is counted from the start of the resource, so the stream must be freshly
		// opened here and not reused.
		realIn.skip(entryOffsets[index]);
		
		// 区块宽高2byte、地图列数行数2byte、背景4byte、瓦片图数量1byte
		byte cellWidth = realIn.readByte(); // 区块宽度
		byte cellHeight = realIn.readByte(); // 区块高度

		short col = realIn.readShort(); // 地图列数
		short row = realIn.readShort(); // 地图行数
		int bjc = realIn.readInt(); // 地图背景-若无-0xFFFFFFFF

		iamX = realIn.readByte(); // 瓦片图种类数
		image = new String[iamX]; // 图片路径
		for (int i = 0; i < iamX; i++) {
			image[i] = realIn.readUTF();
		}

		lN = realIn.readByte(); // 地图层数
		short[][][] map = new short[lN][row][col];
		for (int k = 0; k < lN; k++) {
			for (int j = 0; j < row; j++) {
				for (int i = 0; i < col; i++) {
					map[k][j][i] = realIn.readShort();
				}
			}
		}
		byte[][] cp = new byte[row][col];
		for (int j = 0; j < row; j++) {
			for (int i = 0; i < col; i++) {
				cp[j][i] = realIn.readByte(); // 碰撞数据
			}
		}

		// 一般瓦片 1byte+2byte+4byte+4byte+1byte+1byte+1byte
		tN = realIn.readShort(); // 一般瓦片数量
		Tile[] tile = new Tile[tN];
		for (int i = 0; i < tN; i++) {
			tile[i] = new Tile();
			tile[i].tid = realIn.readByte(); // 取第几张图片
			tile[i].pid = realIn.readShort(); // 切片索引
			// These two ints and the trailing byte are part of each 14-byte tile record, but their
			// values are discarded.
			realIn.readInt();
			realIn.readInt();
			tile[i].change = realIn.readByte(); // 旋转状态
			tile[i].cp = realIn.readByte(); // 碰撞状态
			realIn.readByte();
		}

		// 拼接瓦片
		ZN = realIn.readShort(); // 拼接瓦片数量
		Zone[] zone = new Zone[ZN];
		for (int i = 0; i < ZN; i++) {
			zone[i] = new Zone();
			zone[i].length = realIn.readShort(); // 小图片数量
			zone[i].tile_iD = new short[zone[i].length]; // 小图片ID
			zone[i].tilePoint = new short[zone[i].length];
			for (int j = 0; j < zone[i].length; j++) {
				zone[i].tile_iD[j] = realIn.readShort(); // 小图片ID数组
				zone[i].tilePoint[j] = realIn.readShort(); // 小图片位置信息数组
			}
		}

		// Width goes to tth and height to tid. The rest of the class uses tth for x and tid for y,
		// so these two assignments must stay paired.
		this.tth = cellWidth;
		this.tid = cellHeight;
		this.col = col;
		this.row = row;
		//拷贝绘制数据
		copyMap(map);
		// 把数据返回
		this.cp = cp;
		this.tile = tile;
		this.ze = zone;
		// All-ones marks "no background"; any other value is filled before the tiles each frame.
		if (bjc == 0xFFFFFFFF) {
			this.add = false;
		} else {
			this.add = true;
			this.bjColor = bjc;
		}
		realIn.close();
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
	 * Each image becomes cells numbered row by row, left to right, and the index matches Tile.pid.
	 * Example: a 64x32 image with 16-pixel cells gives 4 * 2 = 8 cells, 0..7.
	 */
	public final void sliceTileImages(Image images[]) {
		this.iamX = (byte) images.length;
		this.ti = new Image[iamX][];
		// 把图片切好
		int h = 0, w = 0;
		int koux = 0, kouy = 0;

		// 循环拿出图片1/2/3...
		for (int p = 0; p < iamX; p++) {
			w = images[p].getWidth();
			h = images[p].getHeight();
			int indexM = 0;
			int wpm = w / tth;
			int hpm = h / tid;
			this.ti[p] = new Image[wpm * hpm];
			// 切割1/2/3......的图片
			for (koux = 0; koux < h; koux += tid) {
				for (kouy = 0; kouy < w; kouy += tth) {
					this.ti[p][indexM] = Image.createImage(images[p], kouy, koux, tth, tid, 0);
					indexM++;
				}
			}
		}
	}

	public final void setFlag(int x, int y, int cp) {
		this.cp[y][x] = (byte) cp;
	}

	public final int getPixelWidth() {
		return col * tth; // 计算地图宽度
	}

	public final int getPixelHeight() {
		return row * tid; // 计算地图高度
	}

	public final short getColumns() {
		return col;
	}

	public final short getRows() {
		return row;
	}

	public final byte getLayerCount() {
		return lN;
	}

	public final short getLayerTile(int layer, int x, int y) {
		return map[layer][y][x];
	}

	public final byte getFlag(int x, int y) {
		return cp[y][x];
	}

	/**
	 * id is 1-based, so id == tile.length is the last valid tile. An id of 0 or below throws.
	 */
	public final boolean hasTileFlag(int id, byte mask) {
		if (id > tile.length) {
			return false;
		}

		Tile t = tile[id - 1];
		byte state = (byte) (t.cp & mask);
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
		boolean incA = false;
		boolean incB = false;
		if ((this.leftTopX % this.tth) == 0) {
			incA = true;
		}
		if ((this.leftTopY % this.tid) == 0) {
			incB = true;
		}

		this.tsta = (this.leftTopX / this.tth);
		this.tstb = (this.leftTopY / this.tid);
		this.tendA = (this.tsta + ((sw / this.tth) + this.addA)) + (incA ? 0 : 1);
		this.tendB = (this.tstb + ((sh / this.tid) + this.addB)) + (incB ? 0 : 1);
	}

	public final void setView(int originX, int originY) {
		this.leftTopX = originX;
		this.leftTopY = originY;
		updateBounds();
	}

	/**
	 * Must be called after the map loads, because the modulo and division use the cell size. addA
	 * and addB are only ever set to 1, never cleared.
	 */
	public final void setScreenSize(int width, int height) {
		// The screen size is fixed; the parameters are ignored
		this.sw = 240;
		this.sh = 320;
		if ((this.sw % this.tth) != 0) {
			this.addA = 1;
		}
		if ((this.sh % this.tid) != 0) {
			this.addB = 1;
		}
		updateBounds();
	}

	private final void drawTile(Graphics g, int x, int y, int number) {
		// Map codes 5 and 7 are swapped before drawing, so the stored codes differ from
		// mapRotation's numbering for those two.
		byte change = tile[number - 1].change;
		if (change == 5)
			change = 7;
		else if (change == 7)
			change = 5;
		Draw.drawTransformedImage(
				g,
				ti[tile[number - 1].tid][tile[number - 1].pid],
				x,
				y,
				change,
				20);
	}

	/**
	 * Only the first piece of the zone is drawn, using that piece's tile record, at the cell
	 * origin. tile_iD indexes tile directly with no 1-based shift.
	 */
	private final void drawZone(Graphics g, int x, int y, int number) {
		// 用来存放临时tile小图元素变量
		byte tid;
		short pid;
		byte cha = 0;

		// 取第几个拼接图
		int regioN = number - tN - 1;
		// 取第几张图片
		tid = tile[ze[regioN].tile_iD[0]].tid;
		// 取切片索引
		pid = tile[ze[regioN].tile_iD[0]].pid;
		// 旋转状态
		cha = tile[ze[regioN].tile_iD[0]].change;
		if (cha == 5)
			cha = 7;
		else if (cha == 7)
			cha = 5;
		// 显示坐标
		Draw.drawTransformedImage(g, ti[tid][pid], x, y, cha, 20);
	}

	public final void render(Graphics g) {
		if (lo == false) {
			return;
		}
		// 先刷背景
		if (add == true) {
			Draw.fillRect(g, 0, 0, sw, sh, bjColor);
		}
		// 用来存放tile元素
		short number = 0;
		short[][][] tmp = map;

		for (int a = 0; a < tmp.length; a++) {
			for (int b = tstb; b < tendB; b++) {
				for (int c = tsta; c < tendA; c++) {
					// The bounds may extend past the map or go negative, so each cell is checked
					// before indexing.
					if (b >= 0 && c >= 0 && b < row && c < col) {
						number = tmp[a][b][c];
						if (number > 0 && number <= tN) {
							drawTile(g, (c * tth) - leftTopX, (b * tid)
									- this.leftTopY, number);
						}
						if (number > tN) {
							drawZone(g, (c * tth) - leftTopX, (b * tid)
									- this.leftTopY, number);
						}
					}
				}
			}
		}
	}
}

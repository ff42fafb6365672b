/*
 * Keeps a row-major grid of tile indices cut from one tileset image, plus decor sprites drawn over
 * the tiles. init must run before setTile or draw, because it allocates the grid and sets the tile
 * size. draw shows only the part under the view rectangle, shifted by viewX and viewY. release
 * drops the image, grid and decor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The level's map: a grid of tiles from one tileset image with decor sprites on top, seen through a view. */
public final class TileMap {

	public int viewX;
	public int viewY;
	private final int viewWidth;
	private final int viewHeight;
	private int columns;
	private int rows;
	private int tileWidth;
	private int tileHeight;
	private Image tileset;
	private int[] tiles;
	private final Vector decor = new Vector();

	private TileMap(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public static TileMap create(int viewWidth, int viewHeight) {
		return new TileMap(viewWidth, viewHeight);
	}

	public void init(int columns, int rows, Image tileset, int tileWidth, int tileHeight) {
		this.columns = columns;
		this.rows = rows;
		this.tileset = tileset;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		tiles = new int[columns * rows];
	}

	public void setTile(int x, int y, int tile) {
		// Row-major indexing; an x at or beyond columns lands in the next row instead of failing.
		tiles[y * columns + x] = tile;
	}

	// every layer is drawn straight from its tiles and sprites, so caching is only a hint
	public void setLayerCached(int layer, boolean cached) {
	}

	public void addSprite(Sprite sprite, int x, int y, int layer) {
		decor.addElement(new Object[] {sprite, new int[] {x, y}});
	}

	public void setView(int x, int y) {
		viewX = x;
		viewY = y;
	}

	public void draw(Graphics g) {
		g.clipRect(0, 0, viewWidth, viewHeight);
		// A tile index counts across the sheet: with a 64-pixel-wide sheet and 16-pixel tiles,
		// perRow is 4, so tile 6 is read from (32, 16).
		int perRow = tileset.getWidth() / tileWidth;
		// Starts at the first row the view touches, clamped to 0 for a negative viewY, and stops
		// at the first row starting below the view.
		for (int row = Math.max(0, viewY / tileHeight); row < rows && row * tileHeight < viewY + viewHeight; row++) {
			for (int column = Math.max(0, viewX / tileWidth); column < columns && column * tileWidth < viewX + viewWidth; column++) {
				int tile = tiles[row * columns + column];
				g.drawRegion(tileset, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0,
						column * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Decor comes after the tiles so it appears over them, in the order it was added.
		for (int i = 0; i < decor.size(); i++) {
			Object[] item = (Object[]) decor.elementAt(i);
			int[] at = (int[]) item[1];
			((Sprite) item[0]).draw(g, at[0] - viewX, at[1] - viewY, 0);
		}
	}

	public void release() {
		tileset = null;
		tiles = null;
		decor.removeAllElements();
	}
}

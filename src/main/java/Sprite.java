import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* A piece of a sheet image, drawn with its top left corner at the pivot offset from the given point. */
public final class Sprite {

	public short width;
	public short height;
	public int pivotX;
	public int pivotY;
	private final Image image;
	private final int sourceX;
	private final int sourceY;

	public Sprite(Image image, int x, int y, int width, int height, int pivotX, int pivotY) {
		this.image = image;
		this.sourceX = x;
		this.sourceY = y;
		this.width = (short) width;
		this.height = (short) height;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public void draw(Graphics g, int x, int y, int transform) {
		g.drawRegion(image, sourceX, sourceY, width, height, transform, x + pivotX, y + pivotY, Graphics.TOP | Graphics.LEFT);
	}
}

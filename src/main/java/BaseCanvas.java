import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/* BaseCanvas: the game engine. Runs the frame loop, latches keys, loads resources from /res in the jar
   (id.png images, id.spr sprite sheets, id.ani animation sets, id.str string tables, id.lvl levels, id.bin raw data),
   plays animations, draws bitmap fonts and keeps records in the record store. */
public abstract class BaseCanvas extends Canvas implements Runnable {

	public int screenWidth = 240;
	public int screenHeight = 300;
	public int tickDelta;
	public int minTickDelta = 25;
	public int maxTickDelta = 160;
	public boolean fullRepaint = true;
	// movement in pixels produced by the last updateAnimation call
	public int animOffsetX;
	public int animOffsetY;

	public static byte[] readBuffer;
	public static int readPos;
	public static byte[] writeBuffer;
	public static int writePos;

	private final MIDlet application;
	private boolean running = true;
	private long lastTime;
	private Image screen;

	private int keysHeld;
	private int keysPressed;
	private int keysReleased;
	private int keysDown;
	private int pendingPressed;
	private int pendingReleased;
	private final boolean[] codesDown = new boolean[256];

	private final Hashtable animationSets = new Hashtable();
	private final int[] instanceAnim = new int[402];
	private final int[] instanceTime = new int[402];
	private final short[][] instanceData = new short[402][];

	private Sprite[] font;
	private Font systemFont = Font.getDefaultFont();
	private String[] strings = new String[0];

	private byte[] levelData;
	private int bitPos;

	public BaseCanvas(MIDlet m) {
		application = m;
		setFullScreenMode(true);
	}

	public abstract void tick();

	public abstract void render(Graphics g);

	public abstract void onLevelHeader();

	public abstract void onTileset(int typeCount, int tilesetId, int width, int height);

	public abstract void onTileType(int oid);

	public abstract void onMapSize(int x, int y);

	public abstract void onTile(int x, int y, int tile);

	public abstract void onLayer(int oid, int layer);

	public abstract void onObject(int code, int x, int y);

	// 0 start, 1 interrupted, 2 back from an interruption, 3 exit, 5 shown again
	public void handleEvent(int event) {
		if (event == 3)
			running = false;
	}

	public final void run() {
		resetTimer();
		while (running) {
			long now = System.currentTimeMillis();
			tickDelta = (int) Math.min(maxTickDelta, Math.max(minTickDelta, now - lastTime));
			lastTime = now;
			synchronized (this) {
				tick();
			}
			repaint();
			serviceRepaints();
			long rest = minTickDelta - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected final void paint(Graphics g) {
		if (screen == null)
			screen = Image.createImage(screenWidth, screenHeight);
		synchronized (this) {
			render(screen.getGraphics());
			fullRepaint = false;
		}
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final synchronized void showNotify() {
		handleEvent(2);
		handleEvent(5);
	}

	protected final synchronized void hideNotify() {
		handleEvent(1);
	}

	public final void invalidate() {
		fullRepaint = true;
		repaint();
	}

	public final void resetTimer() {
		lastTime = System.currentTimeMillis();
	}

	public final void quit(int event) {
		handleEvent(event);
		application.notifyDestroyed();
	}

	public final void openUrl(String url) {
		try {
			application.platformRequest(url);
		} catch (Exception e) {
			System.out.println("cannot open " + url);
		}
	}

	// commands to the phone: 1 vibrates and 2 flashes the backlight, each for value ms
	public final void applyCommand(int command, int value) {
		Display display = Display.getDisplay(application);
		if (command == 1)
			display.vibrate(value);
		else if (command == 2)
			display.flashBacklight(value);
	}

	// keys: arrows and fire by game action (bits 1, 2, 5, 6, 8), digits on bits 16 to 25,
	// # bit 3, clear bit 4, * bit 10, back bit 15, left soft key bit 27, right soft key bit 29
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (16 + keyCode - KEY_NUM0);
		switch (keyCode) {
		case KEY_POUND:
			return 1 << 3;
		case KEY_STAR:
			return 1 << 10;
		case -6:
			return 1 << 27;
		case -7:
			return 1 << 29;
		case -8:
			return 1 << 4;
		case -11:
			return 1 << 15;
		default:
			break;
		}
		try {
			return 1 << getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected final synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keysDown |= bit;
		pendingPressed |= bit;
		codesDown[keyCode & 255] = true;
	}

	protected final synchronized void keyRepeated(int keyCode) {
		pendingPressed |= keyBit(keyCode);
	}

	protected final synchronized void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		keysDown &= ~bit;
		pendingReleased |= bit;
		codesDown[keyCode & 255] = false;
	}

	// latches the keys of this frame; a key pressed and released between two frames still counts as held once
	public final synchronized void updateKeys() {
		keysPressed = pendingPressed;
		keysReleased = pendingReleased;
		keysHeld = keysDown | pendingPressed;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	public final synchronized void clearKeys() {
		keysHeld = keysPressed = keysReleased = keysDown = pendingPressed = pendingReleased = 0;
		for (int i = 0; i < 256; i++)
			codesDown[i] = false;
	}

	public final int getKeysHeld() {
		return keysHeld;
	}

	public final int getKeysPressed() {
		return keysPressed;
	}

	public final int getKeysReleased() {
		return keysReleased;
	}

	public final boolean isKeyDown(byte keyCode) {
		return codesDown[keyCode & 255];
	}

	// resources
	private static byte[] readResource(String name) {
		try {
			InputStream in = BaseCanvas.class.getResourceAsStream("/res/" + name);
			if (in == null)
				return null;
			byte[] data = readAll(in);
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// the text of a resource split into words, with # comments left out
	private static Vector words(String name) {
		Vector words = new Vector();
		byte[] data = readResource(name);
		StringBuffer word = new StringBuffer();
		for (int i = 0; data != null && i <= data.length; i++) {
			char c = i < data.length ? (char) data[i] : '\n';
			if (c == '#') {
				while (i + 1 < data.length && data[i + 1] != '\n')
					i++;
			} else if (c > ' ') {
				word.append(c);
			} else if (word.length() > 0) {
				words.addElement(word.toString());
				word.setLength(0);
			}
		}
		return words;
	}

	private static int number(Vector words, int index) {
		return Integer.parseInt((String) words.elementAt(index));
	}

	public final byte[] read(int id) {
		return readResource(id + ".bin");
	}

	public final Image loadImage(int id) {
		try {
			return Image.createImage("/res/" + id + ".png");
		} catch (Exception e) {
			throw new RuntimeException("image " + id + " is missing");
		}
	}

	// a sheet is id.png with id.spr listing each sprite as x y width height pivotX pivotY
	public final Sprite[] loadSprites(int id) {
		Image image = loadImage(id);
		Vector words = words(id + ".spr");
		Sprite[] sprites = new Sprite[words.size() / 6];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(image, number(words, 6 * i), number(words, 6 * i + 1), number(words, 6 * i + 2),
					number(words, 6 * i + 3), number(words, 6 * i + 4), number(words, 6 * i + 5));
		}
		return sprites;
	}

	// one line a string, the line number is its id; \n stands for a line break
	public final void loadStrings(int id) {
		try {
			String text = new String(readResource(id + ".str"), "UTF-8");
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
					line.append('\n');
					i++;
				} else if (c != '\r') {
					line.append(c);
				}
			}
			lines.addElement(line.toString());
			strings = new String[lines.size()];
			lines.copyInto(strings);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final String getString(int id) {
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	// animations. An animation set is read from id.ani:
	//   a <index> [loop]           starts an animation
	//   f <ms> <moveX> <moveY>     starts a frame that lasts ms and moves its piece by the given pixels
	//   s <sprite> <x> <y>         draws a sprite of the sheet in the frame
	//   r <x> <y> <w> <h> <extra>  a rectangle the game reads from the frame
	// Each animation is kept as: loop, frame count, then for each frame ms, moveX, moveY, the sprite count,
	// sprite x y for each, the rectangle count and x y w h extra for each.
	public final void loadAnimations(int set) {
		Vector words = words(set + ".ani");
		Vector anims = new Vector();
		short[] data = new short[words.size() + 2];
		int length = 0;
		int frame = 0;
		for (int i = 0; i < words.size();) {
			String tag = (String) words.elementAt(i++);
			if (tag.equals("a")) {
				int index = number(words, i++);
				if (length > 0)
					anims.addElement(trim(data, length));
				while (anims.size() < index)
					anims.addElement(null);
				boolean loop = i < words.size() && words.elementAt(i).equals("loop");
				if (loop)
					i++;
				data = new short[words.size() + 2];
				data[0] = (short) (loop ? 1 : 0);
				length = 2;
			} else if (tag.equals("f")) {
				data[1]++;
				frame = length;
				for (int k = 0; k < 3; k++)
					data[length++] = (short) number(words, i++);
				data[length++] = 0;
				data[length++] = 0;
			} else if (tag.equals("s")) {
				// sprites come before the rectangles: the rectangle count moves behind the new sprite
				data[frame + 3]++;
				length--;
				for (int k = 0; k < 3; k++)
					data[length++] = (short) number(words, i++);
				data[length++] = 0;
			} else {
				data[rectsOf(data, frame)]++;
				for (int k = 0; k < 5; k++)
					data[length++] = (short) number(words, i++);
			}
		}
		if (length > 0)
			anims.addElement(trim(data, length));
		short[][] table = new short[anims.size()][];
		anims.copyInto(table);
		animationSets.put(new Integer(set), table);
	}

	private static short[] trim(short[] data, int length) {
		short[] result = new short[length];
		System.arraycopy(data, 0, result, 0, length);
		return result;
	}

	// every set stays loaded once read, so each one is resident
	public final void setResident(int set, boolean resident) {
	}

	private short[] animation(int set, int anim) {
		short[][] table = (short[][]) animationSets.get(new Integer(set));
		return table != null && anim >= 0 && anim < table.length ? table[anim] : null;
	}

	public final void setAnimation(int inst, int set, int anim) {
		instanceAnim[inst] = anim;
		instanceTime[inst] = 0;
		instanceData[inst] = animation(set, anim);
	}

	public final int getAnimation(int inst) {
		return instanceAnim[inst];
	}

	// where a frame's rectangle count is kept
	private static int rectsOf(short[] data, int frame) {
		return frame + 4 + 3 * data[frame + 3];
	}

	private static int skipFrame(short[] data, int frame) {
		int rects = rectsOf(data, frame);
		return rects + 1 + 5 * data[rects];
	}

	private static int duration(short[] data) {
		int total = 0;
		for (int i = 0, frame = 2; i < data[1]; i++, frame = skipFrame(data, frame))
			total += data[frame];
		return total;
	}

	// the frame shown at time t: the last one once a plain animation has ended
	private static int frameAt(short[] data, int t) {
		int total = duration(data);
		if (data[0] == 1 && total > 0)
			t %= total;
		int frame = 2;
		for (int i = 1; i < data[1] && t >= data[frame]; i++) {
			t -= data[frame];
			frame = skipFrame(data, frame);
		}
		return frame;
	}

	// pixels moved from the start of the animation, which lasts total ms, to time t; axis 1 for x and 2 for y
	private static int movedBy(short[] data, int total, int t, int axis) {
		int moved = 0;
		int move = 0;
		for (int i = 0, frame = 2; i < data[1]; i++, frame = skipFrame(data, frame))
			move += data[frame + axis];
		if (total == 0)
			return 0;
		if (data[0] == 1) {
			moved = t / total * move;
			t %= total;
		} else if (t >= total) {
			return move;
		}
		for (int i = 0, frame = 2; i < data[1] && t > 0; i++, frame = skipFrame(data, frame)) {
			int step = Math.min(t, data[frame]);
			moved += data[frame + axis] * step / Math.max(1, (int) data[frame]);
			t -= step;
		}
		return moved;
	}

	// advances an animation; true while it plays, false once it has ended (it then stays on its last frame)
	public final boolean updateAnimation(int inst, int delta) {
		short[] data = instanceData[inst];
		animOffsetX = 0;
		animOffsetY = 0;
		if (data == null || data[1] == 0)
			return false;
		int total = duration(data);
		int t = instanceTime[inst];
		if (data[0] == 0 && t >= total)
			return false;
		animOffsetX = movedBy(data, total, t + delta, 1) - movedBy(data, total, t, 1);
		animOffsetY = movedBy(data, total, t + delta, 2) - movedBy(data, total, t, 2);
		t += delta;
		if (data[0] == 1) {
			instanceTime[inst] = total > 0 ? t % total : 0;
			return true;
		}
		instanceTime[inst] = Math.min(t, total);
		return t < total;
	}

	private int copyRects(short[] data, int t, short[] out) {
		if (data == null || data[1] == 0)
			return 0;
		int rects = rectsOf(data, frameAt(data, t));
		int count = data[rects];
		for (int i = 0; i < 5 * count && i < out.length; i++)
			out[i] = data[rects + 1 + i];
		return count;
	}

	public final int getFrameRects(short[] out, int inst, int unused) {
		return copyRects(instanceData[inst], instanceTime[inst], out);
	}

	private void bounds(short[] data, int t, Sprite[] sprites, int x, int y, int[] out) {
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		if (data != null && data[1] > 0) {
			int frame = frameAt(data, t);
			int parts = data[frame + 3];
			int rects = rectsOf(data, frame);
			for (int i = 0; i < parts + data[rects]; i++) {
				int l, tp, w, h;
				if (i < parts) {
					int p = frame + 4 + 3 * i;
					if (sprites == null)
						continue;
					Sprite s = sprites[data[p]];
					l = data[p + 1] + s.pivotX;
					tp = data[p + 2] + s.pivotY;
					w = s.width;
					h = s.height;
				} else {
					int r = rects + 1 + 5 * (i - parts);
					l = data[r];
					tp = data[r + 1];
					w = data[r + 2];
					h = data[r + 3];
				}
				left = Math.min(left, l);
				top = Math.min(top, tp);
				right = Math.max(right, l + w);
				bottom = Math.max(bottom, tp + h);
			}
		}
		if (left > right) {
			out[0] = x;
			out[1] = y;
			out[2] = out[3] = 0;
			return;
		}
		out[0] = x + left;
		out[1] = y + top;
		out[2] = right - left;
		out[3] = bottom - top;
	}

	public final void getAnimationBounds(Sprite[] sprites, int inst, int x, int y, int flags, int[] out) {
		bounds(instanceData[inst], instanceTime[inst], sprites, x, y, out);
	}

	public final void getSetAnimationBounds(Sprite[] sprites, int set, int anim, int flags, int[] out) {
		bounds(animation(set, anim), 0, sprites, 0, 0, out);
	}

	private static void drawFrame(Graphics g, short[] data, int t, Sprite[] sprites, int x, int y, int flags) {
		if (data == null || data[1] == 0)
			return;
		int frame = frameAt(data, t);
		for (int i = 0; i < data[frame + 3]; i++) {
			int p = frame + 4 + 3 * i;
			sprites[data[p]].draw(g, x + data[p + 1], y + data[p + 2], flags);
		}
	}

	public final void drawAnimation(Graphics g, Sprite[] sprites, int inst, int x, int y, int flags) {
		drawFrame(g, instanceData[inst], instanceTime[inst], sprites, x, y, flags);
	}

	public final void drawSetAnimation(Graphics g, Sprite[] sprites, int set, int anim, int x, int y, int flags) {
		drawFrame(g, animation(set, anim), 0, sprites, x, y, flags);
	}

	// text: a bitmap font holds the glyphs of the characters 32 to 255 in order
	public final void setFont(Sprite[] glyphs) {
		font = glyphs;
	}

	public final void useSystemFont(int style) {
		font = null;
		systemFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
	}

	private Sprite glyph(char c) {
		return c - 32 < font.length ? font[c - 32] : font['?' - 32];
	}

	public final int getFontHeight() {
		return font != null ? font[0].height : systemFont.getHeight();
	}

	public final int charWidth(char c) {
		if (font == null)
			return systemFont.charWidth(c);
		return c < ' ' ? 0 : glyph(c).width;
	}

	public final int charsWidth(char[] chars, int offset, int length) {
		int width = 0;
		for (int i = offset; i < offset + length; i++)
			width += charWidth(chars[i]);
		return width;
	}

	public final int stringWidth(String s) {
		return charsWidth(s.toCharArray(), 0, s.length());
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawSubstring(g, s, 0, s.length(), x, y, anchor);
	}

	public final void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
		if (font == null) {
			g.setFont(systemFont);
			g.drawSubstring(s, offset, length, x, y, anchor);
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0)
			x -= charsWidth(s.toCharArray(), offset, length) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= charsWidth(s.toCharArray(), offset, length);
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= getFontHeight();
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= getFontHeight() >> 1;
		for (int i = offset; i < offset + length; i++) {
			char c = s.charAt(i);
			if (c >= ' ') {
				Sprite glyph = glyph(c);
				glyph.draw(g, x, y, 0);
				x += glyph.width;
			}
		}
	}

	public final void paintPanel(Graphics g, int x, int y, int width, int height, int innerColor, int outerColor) {
		g.setColor(outerColor);
		g.fillRect(x, y, width, height);
		g.setColor(innerColor);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	public static void drawImageRegion(Image image, int sx, int sy, int width, int height, Graphics g, int x, int y) {
		g.drawRegion(image, sx, sy, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// records: record id is kept in the record store of that number
	public static byte[] readRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(String.valueOf(id), false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean writeRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(String.valueOf(id), true);
			try {
				if (store.getNumRecords() > 0)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static byte readByte() {
		return readBuffer[readPos++];
	}

	public static short readShort() {
		return (short) ((readBuffer[readPos++] << 8) | (readBuffer[readPos++] & 255));
	}

	public static void writeByte(byte b) {
		writeBuffer[writePos++] = b;
	}

	public static void writeShort(short s) {
		writeBuffer[writePos++] = (byte) (s >> 8);
		writeBuffer[writePos++] = (byte) s;
	}

	// levels: the stream is read bit by bit, most significant bit first
	public final void loadLevelResource(int id) {
		levelData = readResource(id + ".lvl");
	}

	public final int readBits(int n) {
		int value = 0;
		for (int i = 0; i < n; i++, bitPos++)
			value = (value << 1) | ((levelData[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
		return value;
	}

	// reads the pending level (or the given stream) and hands each part to the on* callbacks:
	// the header, the tileset (8 bits type count, 16 bits image, 8 bits tile width and height), each type,
	// the map size (8 bits columns and rows), 8 bits for each tile, then the layers (8 bits count),
	// each with 8 bits object code and count, and 16 bits x and y for each object followed by its own fields
	public final void loadLevel(DataInputStream in) {
		try {
			if (in != null)
				levelData = readAll(in);
		} catch (java.io.IOException e) {
			levelData = null;
		}
		if (levelData == null)
			return;
		bitPos = 0;
		onLevelHeader();
		int types = readBits(8);
		onTileset(types, readBits(16), readBits(8), readBits(8));
		for (int i = 1; i <= types; i++)
			onTileType(i);
		int columns = readBits(8);
		int rows = readBits(8);
		onMapSize(columns, rows);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < columns; x++)
				onTile(x, y, readBits(8));
		int layers = readBits(8);
		for (int layer = 0; layer < layers; layer++) {
			int code = readBits(8);
			int count = readBits(8);
			onLayer(code, layer);
			for (int i = 0; i < count; i++)
				onObject(code, readBits(16), readBits(16));
		}
		levelData = null;
	}
}

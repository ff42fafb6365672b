import java.io.File;
import java.io.FileOutputStream;

/* Writes a small stage for a test, drawn as text, in the game's level format (see BaseCanvas.loadLevel), and has
   the game's first stage load it. Tiles: # wall, . floor, , mud, ~ water, o pit. Pieces stand on floor:
   P player, E exit, L locked exit, K key, G gem, B block, O boulder, ^ v > < arrows, R rotator, S switch,
   T hidden trap, g guard, h ghost, s sentry, t statue, b bumper, 1 and 2 portals. The directions of R, E, L, g,
   h, s, t and b are given as digits, one for each in reading order. */
final class TestStage {

	/**
	 * A tile's code is its index here plus 1: '.' 1, '#' 2, ',' 3, '~' 4, 'o' 5.
	 */
	private static final String TILES = ".#,~o";
	private final StringBuffer bits = new StringBuffer();

	/**
	 * Appends the low n bits of value, highest first; higher bits are dropped. put(3, 5) appends
	 * "101".
	 */
	private void put(int n, int value) {
		for (int i = n - 1; i >= 0; i--)
			bits.append((value >> i) & 1);
	}

	/**
	 * -1 for tiles; E, L, g, h, s, t, b and any other character give 4.
	 */
	private static int code(char c) {
		if (TILES.indexOf(c) >= 0)
			return -1;
		switch (c) {
		case 'P':
			return 16;
		case 'K':
			return 9;
		case 'G':
			return 10;
		case 'B':
			return 1;
		case 'O':
			return 3;
		case 'R':
			return 0;
		case 'S':
			return 8;
		case 'T':
			return 6;
		case '1':
		case '2':
			return 17;
		case '^':
		case 'v':
		case '>':
		case '<':
			return 5;
		default:
			return 4;
		}
	}

	private void payload(char c, int v) {
		switch (code(c)) {
		case 4:
			// A 4-bit kind from its place in the string (t 0, E 4, h 5, b 6, g 7, L 8, s 9), then
			// a 2-bit direction: E facing 0 gives 0100 00.
			put(4, "t   EhbgLs".indexOf(c));
			put(2, v);
			break;
		case 9:
		case 6:
			// 2 bits: 3 for a hidden trap, 0 for a key.
			put(2, c == 'T' ? 3 : 0);
			break;
		case 10:
		case 1:
			put(5, 0);
			break;
		case 3:
		case 8:
			put(3, 0);
			break;
		case 0:
			// A rotator keeps 5 bits of direction, then 2 zero bits.
			put(5, v);
			put(2, 0);
			break;
		case 17:
			// The portal's digit, 1 or 2, in 4 bits.
			put(4, c - '0');
			break;
		case 5:
			put(4, "^v><".indexOf(c));
			break;
		default:
			break;
		}
	}

	// tools: primary, its cost, secondary, its cost
	static void use(int[] tools, String directions, String... rows) throws Exception {
		TestStage s = new TestStage();
		// The header is fixed apart from the four tool fields; tools must hold at least four
		// values.
		s.put(16, 1);
		for (int i = 0; i < 4; i++)
			s.put(16, tools[i]);
		s.put(8, 5);
		s.put(16, 3072);
		s.put(8, 20);
		s.put(8, 20);
		int[] types = {0, 1, 2, 3, 4};
		for (int i = 0; i < 5; i++)
			s.put(3, types[i]);
		// Width comes from the first row, so every row must be as long.
		s.put(8, rows[0].length());
		s.put(8, rows.length);
		for (String row : rows)
			for (char c : row.toCharArray())
				s.put(8, TILES.indexOf(c) + 1 > 0 ? TILES.indexOf(c) + 1 : 1);
		// Groups are written in this order, each as an 8-bit code, an 8-bit count, then per piece
		// x and y in 16 bits and its payload.
		int[] order = {0, 5, 6, 8, 9, 10, 17, 4, 1, 3, 16};
		int[] used = new int[order.length];
		TestStage[] layers = new TestStage[order.length];
		int next = 0;
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				char c = rows[y].charAt(x);
				for (int k = 0; k < order.length; k++)
					if (code(c) == order[k]) {
						if (layers[k] == null)
							layers[k] = new TestStage();
						// The middle of a 20-unit tile: x 3 gives 70.
						layers[k].put(16, 20 * x + 10);
						layers[k].put(16, 20 * y + 10);
						// Each R, E, L, g, h, s, t or b takes the next digit of directions in
						// reading order; with too few digits charAt throws.
						layers[k].payload(c, "RELghstb".indexOf(c) >= 0 ? directions.charAt(next++) - '0' : 0);
						used[k]++;
					}
			}
		int count = 0;
		for (int k = 0; k < order.length; k++)
			count += used[k] > 0 ? 1 : 0;
		// The number of groups that have pieces.
		s.put(8, count);
		for (int k = 0; k < order.length; k++)
			if (used[k] > 0) {
				s.put(8, order[k]);
				s.put(8, used[k]);
				s.bits.append(layers[k].bits);
			}
		// Zero bits up to a whole byte.
		while (s.bits.length() % 8 != 0)
			s.bits.append('0');
		byte[] data = new byte[s.bits.length() / 8];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(s.bits.substring(8 * i, 8 * i + 8), 2);
		// res under the test classes' root, which must be a folder on the class path.
		File dir = new File(new File(TestStage.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "res");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "9001.lvl"));
		out.write(data);
		out.close();
		// Only the first stage is changed; set after the file exists.
		GameCanvas.levelResources[0] = 9001;
	}
}

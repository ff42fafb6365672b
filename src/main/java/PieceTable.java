/* PieceTable: the pieces of a level and the rules they follow. A piece value is its animation slot plus one,
   so 0 stays an empty cell; its fields live in the tables below, indexed by slot. Positions are anchors in
   half tiles: a piece covers the 2x2 half cells from its anchor.
   Types: 0 rotator, 1 block, 2 plank, 3 boulder, 5 arrow, 6 trap, 8 switch, 9 key, 10 gem, 16 player, 17 portal,
   19 thrown stone, 20 impact, 22 guard, 23 ghost, 24 bumper, 25 sentry, 26 statue, 27 exit, 28 locked exit.
   Cells: 1, 6 and 7 are solid, 2 is slow ground, 3 water and 4 a pit: those can be crossed on a plank or once a
   block or boulder has sunk into them. */
public final class PieceTable {

	/**
	 * At most 100 pieces live at once. The pieces list and every per-slot table share this size.
	 */
	private static final int SLOTS = 100;

	public static int[] pieces = new int[SLOTS];
	public static int count;

	private static int[] type = new int[SLOTS];
	private static int[] state = new int[SLOTS];
	private static int[] x = new int[SLOTS];
	private static int[] y = new int[SLOTS];
	private static int[] offsetX = new int[SLOTS];
	private static int[] offsetY = new int[SLOTS];
	private static boolean[] changed = new boolean[SLOTS];
	private static boolean[] used = new boolean[SLOTS];
	private static boolean[] dead = new boolean[SLOTS];
	// direction a boulder rolls in, -1 at rest
	private static int[] rolling = new int[SLOTS];
	// an enemy hit on its way between two tiles freezes once it reaches the next one
	private static boolean[] freezing = new boolean[SLOTS];

	public boolean collided;
	private boolean started;

	/**
	 * The tables are static, so a new table empties the one before: count drops to 0 and every
	 * slot is freed.
	 */
	public PieceTable() {
		count = 0;
		for (int i = 0; i < SLOTS; i++)
			used[i] = false;
	}

	public static int typeOf(int v) {
		// Any value up to 0 gives -1, so both an empty cell and the -999 shared-cell mark read as
		// no kind.
		return v > 0 ? type[v - 1] : -1;
	}

	public static int stateOf(int v) {
		return v > 0 ? state[v - 1] : 0;
	}

	public static int xOf(int v) {
		return v > 0 ? x[v - 1] : 0;
	}

	public static int yOf(int v) {
		return v > 0 ? y[v - 1] : 0;
	}

	public static int instanceOf(int v) {
		// This also gives 0 for an empty cell, the same as the first slot's index.
		return v > 0 ? v - 1 : 0;
	}

	public static int offsetXOf(int v) {
		return v > 0 ? offsetX[v - 1] : 0;
	}

	public static int offsetYOf(int v) {
		return v > 0 ? offsetY[v - 1] : 0;
	}

	public static void setOffsetX(int v, int px) {
		offsetX[v - 1] = px;
	}

	public static void setOffsetY(int v, int px) {
		offsetY[v - 1] = px;
	}

	public static boolean isChanged(int v) {
		return v > 0 && changed[v - 1];
	}

	public static int spriteSetOf(int v) {
		switch (typeOf(v)) {
		case 0:
			return 6144;
		case 1:
			return 6145;
		case 2:
			return 6147;
		case 3:
			return 6148;
		case 5:
			return 6150;
		case 6:
			return 6151;
		case 8:
			return 6152;
		case 9:
			return 6153;
		case 10:
			return 6156;
		case 17:
			return 6160;
		case 19:
		case 21:
			return 6159;
		case 20:
			return 1024;
		case 22:
			return 6157;
		case 23:
			return 6146;
		case 24:
			return 6155;
		case 25:
			return 6149;
		case 26:
			return 6154;
		case 27:
		case 28:
			return 6161;
		default:
			return 6158;
		}
	}

	public static int indexOfInstance(int slot) {
		// This returns 0 both for the first position and when the slot is not listed.
		for (int i = 0; i < count; i++)
			if (pieces[i] == slot + 1)
				return i;
		return 0;
	}

	public static int indexOfType(int kind) {
		// As above, 0 means either the first position or no piece of that kind.
		for (int i = 0; i < count; i++)
			if (type[pieces[i] - 1] == kind)
				return i;
		return 0;
	}

	public static int pieceOf(int slot) {
		return slot + 1;
	}

	public int create(int column, int row, int kind, int plane) {
		// This takes the lowest free slot; with slots 0 and 1 in use, it takes slot 2 and returns
		// 3. Released slots free up only in refresh.
		int slot = 0;
		while (used[slot])
			slot++;
		used[slot] = true;
		dead[slot] = false;
		changed[slot] = false;
		type[slot] = kind;
		state[slot] = plane;
		x[slot] = column;
		y[slot] = row;
		offsetX[slot] = offsetY[slot] = 0;
		rolling[slot] = -1;
		freezing[slot] = false;
		pieces[count++] = slot + 1;
		return slot + 1;
	}

	public int setState(int v, int plane) {
		// Every state change marks the piece changed. A boulder given a direction 0 to 3 starts
		// rolling that way, while states 4 and up leave rolling as it is.
		state[v - 1] = plane;
		changed[v - 1] = true;
		if (type[v - 1] == 3 && plane < 4)
			rolling[v - 1] = plane;
		return v;
	}

	public void setChanged(int v, boolean on) {
		if (v > 0)
			changed[v - 1] = on;
	}

	public void release(int v) {
		// This only marks the piece. It stays listed and keeps its slot until refresh, but pieceIn
		// and onTile already skip it.
		dead[v - 1] = true;
	}

	// drops released pieces and rebuilds the grid of anchors; -999 marks a cell shared by several pieces
	public static void refresh() {
		int kept = 0;
		// This compacts the list in place and keeps the order of the survivors.
		for (int i = 0; i < count; i++) {
			int slot = pieces[i] - 1;
			if (dead[slot])
				used[slot] = false;
			else
				pieces[kept++] = pieces[i];
		}
		count = kept;
		int[][] grid = GameCanvas.pieceGrid;
		for (int i = 0; i < grid.length; i++)
			for (int j = 0; j < grid[i].length; j++)
				grid[i][j] = 0;
		for (int i = 0; i < count; i++) {
			int v = pieces[i];
			grid[xOf(v)][yOf(v)] = grid[xOf(v)][yOf(v)] == 0 ? v : -999;
		}
	}

	private static int cell(int hx, int hy) {
		int[][] cells = GameCanvas.cellTypes;
		// Half-cell coordinates halve to tiles, so (5,3) reads tile (2,1). Anything outside the
		// map reads as 6, which is solid.
		if (hx < 0 || hy < 0 || hx >> 1 >= cells.length || hy >> 1 >= cells[0].length)
			return 6;
		return cells[hx >> 1][hy >> 1];
	}

	// whether the ground at a half cell stops a piece of this kind
	private static boolean groundBlocks(int kind, int hx, int hy) {
		int c = cell(hx, hy);
		if (c == 1 || c >= 6)
			return true;
		// Water or a pit under a plank on the same tile lets every kind pass. Without one, only
		// blocks, boulders, thrown stones and ghosts may enter.
		if (c != 3 && c != 4 || onTile(2, hx, hy) != 0)
			return false;
		return kind != 1 && kind != 3 && kind != 19 && kind != 23;
	}

	// whether a piece stands in the way of others; the hidden boulder in slot 0 never does
	private static boolean solid(int v) {
		int s = stateOf(v);
		switch (typeOf(v)) {
		case 1:
			// A block in state 18 (sunk), 19 or 21 (broken by a stone) lets others through.
			return s != 18 && s != 19 && s != 21;
		case 3:
			// Value 1 is slot 0; a boulder in state 18 has sunk.
			return v != 1 && s != 18;
		case 16:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			return true;
		default:
			return false;
		}
	}

	private static boolean overlaps(int v, int ax, int ay) {
		// Anchors less than 2 half cells apart on both axes share a half cell: (4,4) overlaps
		// (5,3) but not (6,4).
		return Math.abs(xOf(v) - ax) < 2 && Math.abs(yOf(v) - ay) < 2;
	}

	// the solid piece other than the mover covering any half cell of the footprint at (ax, ay), or 0
	private static int pieceIn(int mover, int ax, int ay) {
		for (int i = 0; i < count; i++) {
			int v = pieces[i];
			if (v != mover && !dead[v - 1] && solid(v) && overlaps(v, ax, ay))
				return v;
		}
		return 0;
	}

	private static boolean blocked(int v, int ax, int ay) {
		int kind = typeOf(v);
		// This checks all four half cells of the 2x2 footprint. With v -1, no piece is exempt and
		// kind -1 makes water and pits block.
		return groundBlocks(kind, ax, ay) || groundBlocks(kind, ax + 1, ay) || groundBlocks(kind, ax, ay + 1)
				|| groundBlocks(kind, ax + 1, ay + 1) || pieceIn(v, ax, ay) != 0;
	}

	// true when the piece placed with its anchor at (ax, ay) would be blocked
	public boolean canMove(int v, int dir, int ax, int ay) {
		// a pushed piece that shares its cell (a block on a switch) comes as -999: GameCanvas then finds it itself
		if (v == -999)
			return false;
		return blocked(v, ax, ay);
	}

	public boolean blocks(int mover, int other, int dir) {
		// The direction plays no part.
		return solid(other) && other != mover;
	}

	// whether a piece of a kind has its anchor exactly at (ax, ay)
	private static boolean anchoredAt(int kind, int ax, int ay) {
		for (int i = 0; i < count; i++)
			if (type[pieces[i] - 1] == kind && xOf(pieces[i]) == ax && yOf(pieces[i]) == ay)
				return true;
		return false;
	}

	public static boolean isOpenAt(int ax, int ay) {
		// The spot is open when no trap is anchored exactly there and ground and pieces leave
		// room; a plankless pit or water counts as blocked.
		return !anchoredAt(6, ax, ay) && !blocked(-1, ax, ay);
	}

	public static boolean hasTurnableAt(int ax, int ay) {
		return anchoredAt(0, ax, ay);
	}

	/**
	 * Directions are 0 up, 1 down, 2 right and 3 left, with y growing downward.
	 */
	private static int stepX(int dir) {
		return dir == 2 ? 1 : dir == 3 ? -1 : 0;
	}

	private static int stepY(int dir) {
		return dir == 1 ? 1 : dir == 0 ? -1 : 0;
	}

	private static boolean sameTile(int v, int ax, int ay) {
		// Anchors (4,5) and (5,4) are both on tile (2,2).
		return xOf(v) >> 1 == ax >> 1 && yOf(v) >> 1 == ay >> 1;
	}

	// the first piece of a kind anchored on the same tile as (ax, ay), or 0
	private static int onTile(int kind, int ax, int ay) {
		for (int i = 0; i < count; i++) {
			int v = pieces[i];
			if (type[v - 1] == kind && !dead[v - 1] && sameTile(v, ax, ay))
				return v;
		}
		return 0;
	}

	// the rotator, or else the arrow, on the tile of (ax, ay): it turns boulders and stones; 0 when none
	private static int turnerAt(int ax, int ay) {
		int rotator = onTile(0, ax, ay);
		return rotator != 0 ? rotator : onTile(5, ax, ay);
	}

	public void moveTo(int v, int dir, int ax, int ay, int index) {
		int slot = v - 1;
		int kind = type[slot];
		// The player is never stopped here. Others that are blocked stay put and set collided.
		if (kind != 16 && blocked(v, ax, ay)) {
			collided = true;
			if (kind == 19)
				hit(v, dir, pieceIn(v, ax, ay));
			return;
		}
		x[slot] = ax;
		y[slot] = ay;
		pieces[index] = v;
		if (kind == 16) {
			GameCanvas.playerX = ax;
			GameCanvas.playerY = ay;
			// Arrivals, turns and traps happen only with both anchor coordinates even, that is, on
			// a whole tile.
			if ((ax & 1) == 0 && (ay & 1) == 0)
				arrive(v, dir);
		} else if ((ax & 1) == 0 && (ay & 1) == 0) {
			int turn = turnerAt(ax, ay);
			int trap = onTile(6, ax, ay);
			// The low two bits of the turner's state give the direction. setState runs only on a
			// difference so the stone is not marked changed every frame.
			if (kind == 19 && turn != 0 && (state[turn - 1] & 3) != state[slot])
				setState(v, state[turn - 1] & 3);
			// Trap state 3 is hidden and state 1 is sprung.
			if ((kind == 22 || kind == 23) && trap != 0 && state[trap - 1] == 3)
				setState(trap, 1);
		}
	}

	// a thrown stone hits: guards and sentries freeze, ghosts and statues raise their shield, blocks break
	private void hit(int stone, int dir, int target) {
		int kind = typeOf(target);
		int s = stateOf(target);
		// A piece already in states 12 to 16 is not frozen again.
		if ((kind == 22 || kind == 25) && (s < 12 || s > 16))
			freeze(target);
		else if (kind == 23 || kind == 26)
			GameCanvas.activateShield();
		else if (kind == 1 && s == 12)
			setState(target, 21);
		dead[stone - 1] = true;
		// The impact appears where the stone stands, since a blocked stone never moved.
		GameCanvas.spawnEffect(dir, xOf(stone), yOf(stone));
		GameCanvas.sendCommand(1, 150);
	}

	// the player has reached a whole tile: picks up keys and gems, steps on traps, takes portals, leaves at exits
	private void arrive(int player, int dir) {
		int ax = xOf(player);
		int ay = yOf(player);
		int v;
		if ((v = onTile(9, ax, ay)) != 0) {
			dead[v - 1] = true;
			GameCanvas.itemsLeft--;
			GameCanvas.keysLeft--;
			counted();
		}
		if ((v = onTile(10, ax, ay)) != 0) {
			dead[v - 1] = true;
			GameCanvas.itemsLeft--;
			GameCanvas.stonesLeft++;
			counted();
		}
		if ((v = onTile(6, ax, ay)) != 0 && state[v - 1] == 3)
			setState(v, 1);
		if ((v = onTile(17, ax, ay)) != 0) {
			for (int i = 0; i < count; i++) {
				int other = pieces[i];
				// Portals pair by equal state. The player lands on the first free partner; with
				// none free, the player stays. Landing calls no arrive, so portals do not chain.
				if (other != v && type[other - 1] == 17 && state[other - 1] == state[v - 1]
						&& !blocked(player, xOf(other), yOf(other))) {
					x[player - 1] = GameCanvas.playerX = xOf(other);
					y[player - 1] = GameCanvas.playerY = yOf(other);
					break;
				}
			}
		}
		// && binds before ||: the plain exit always finishes the level, while the locked one
		// finishes it only in state 4 or up (open).
		if ((v = onTile(27, ax, ay)) != 0 || (v = onTile(28, ax, ay)) != 0 && state[v - 1] >= 4)
			GameCanvas.finishLevel();
	}

	private static void counted() {
		GameCanvas.updateToolIcons();
		GameCanvas.hudDirty = true;
	}

	// a trap snaps: every guard, ghost, sentry or statue near it freezes, and the trap is spent
	public void triggerAt(int ax, int ay) {
		for (int i = 0; i < count; i++) {
			int v = pieces[i];
			int kind = type[v - 1];
			// Only the trap anchored exactly here is spent (state 2). Enemies within 3 half cells
			// on each axis freeze.
			if (kind == 6 && xOf(v) == ax && yOf(v) == ay)
				setState(v, 2);
			else if ((kind == 22 || kind == 23 || kind == 25 || kind == 26) && Math.abs(xOf(v) - ax) < 4
					&& Math.abs(yOf(v) - ay) < 4 && (state[v - 1] < 12 || state[v - 1] > 16))
				freeze(v);
		}
	}

	private void freeze(int v) {
		// A piece at rest on a whole tile freezes at once. Otherwise the flag waits for its next
		// dir-4 call.
		if (((xOf(v) | yOf(v)) & 1) == 0 && offsetX[v - 1] == 0 && offsetY[v - 1] == 0)
			setState(v, 12);
		else
			freezing[v - 1] = true;
	}

	// a piece stopped (dir 0 to 3, it could not go on) or is free to decide what to do next (dir 4)
	public void setPosition(int v, int dir, int ax, int ay) {
		int slot = v - 1;
		int kind = type[slot];
		int s = state[slot];
		// On a stop, a boulder ends its roll and rests in state 4, while a walking guard or ghost
		// turns back.
		if (dir != 4) {
			if (kind == 3) {
				rolling[slot] = -1;
				setState(v, 4);
			} else if ((kind == 22 || kind == 23) && s < 8) {
				setState(v, walk(kind, reverse(s & 3)));
			}
			return;
		}
		// Nothing is decided while the piece's animation runs.
		if (GameCanvas.isPieceAnimating(v))
			return;
		if (freezing[slot]) {
			freezing[slot] = false;
			setState(v, 12);
		} else if (kind != 3 && s >= 13 && s <= 16) {
			// A pushed frozen piece comes to rest frozen (12), or a block sinks (18).
			setState(v, kind == 1 && sinks(v) ? 18 : 12);
		} else if (kind == 3 && rolling[slot] >= 0) {
			if (sinks(v)) {
				rolling[slot] = -1;
				setState(v, 18);
				return;
			}
			int turn = turnerAt(ax, ay);
			// A rotator wins over an arrow on the same tile.
			int way = turn != 0 ? state[turn - 1] & 3 : rolling[slot];
			// The boulder rolls on only if both the next half step and the full tile ahead are
			// clear.
			if (blocked(v, ax + stepX(way), ay + stepY(way)) || blocked(v, ax + 2 * stepX(way), ay + 2 * stepY(way))) {
				rolling[slot] = -1;
			} else {
				setState(v, way);
				GameCanvas.pendingType = v;
			}
		} else if ((kind == 22 || kind == 23) && s < 8) {
			int way = s & 3;
			// A guard looks one whole tile ahead and turns back without checking the way back.
			if (blocked(v, ax + 2 * stepX(way), ay + 2 * stepY(way)))
				way = reverse(way);
			setState(v, walk(kind, way));
		}
	}

	private static int reverse(int dir) {
		return dir ^ 1;
	}

	// guards walk with states 0 to 3, ghosts with 4 to 7
	private static int walk(int kind, int dir) {
		// For example, a ghost walking right (2) gets state 6.
		return kind == 23 ? 4 + dir : dir;
	}

	// a block or boulder resting on water or a pit sinks and fills it
	private static boolean sinks(int v) {
		int c = cell(xOf(v), yOf(v));
		// This sinks only on a whole tile, on water or a pit with no plank.
		if ((c != 3 && c != 4) || onTile(2, xOf(v), yOf(v)) != 0 || (xOf(v) & 1) != 0 || (yOf(v) & 1) != 0)
			return false;
		// This changes the map as well as testing it: the tile becomes plain ground, so others
		// cross where the piece sank.
		GameCanvas.cellTypes[xOf(v) >> 1][yOf(v) >> 1] = 0;
		return true;
	}

	// once a frame: ends the start mark once the player moves, keeps a held walk going, lets guards and sentries catch the player, presses switches,
	// opens locked exits and clears finished stones and impacts
	public void update() {
		GameCanvas game = GameCanvas.instance;
		int player = pieces[indexOfType(16)];
		int action = GameCanvas.playerAction;
		// On the first frame, the tool icons and the HUD are refreshed once.
		if (!started) {
			started = true;
			counted();
		}
		if (GameCanvas.startOverlay && game.playerMoved)
			GameCanvas.hideStartOverlay();
		// A walk or push still held once its animation ends is started again.
		if (action == game.lastPlayerAction && (action >= 4 && action <= 7 || action >= 12 && action <= 15)
				&& !GameCanvas.isPieceAnimating(player))
			setState(player, action);
		boolean allPressed = true;
		boolean caught = GameCanvas.playerCaught;
		for (int i = 0; i < count; i++) {
			int v = pieces[i];
			int kind = type[v - 1];
			int s = state[v - 1];
			int dx = xOf(player) - xOf(v);
			int dy = yOf(player) - yOf(v);
			// Distance is in half cells, so 2 means an adjacent tile. With dx 2 and dy 0 the guard
			// takes state 10, facing right.
			if ((kind == 22 || kind == 23) && s < 8 && !caught && !freezing[v - 1] && Math.abs(dx) + Math.abs(dy) <= 2) {
				setState(v, 8 + toward(dx, dy));
			} else if (kind == 25 && s < 4 && !caught && sees(v, s, dx, dy)) {
				GameCanvas.catchPlayer();
			} else if (kind == 8) {
				boolean pressed = false;
				for (int k = 0; k < count; k++) {
					int other = pieces[k];
					int what = type[other - 1];
					// && binds inside the boulder term, so only the hidden boulder in value 1 is
					// excluded. The player or a guard presses a switch too.
					if ((what == 1 || what == 3 && other != 1 || what == 16 || what == 22) && sameTile(other, xOf(v), yOf(v)))
						pressed = true;
				}
				// setState runs only on a change, since every setState marks the piece changed.
				if (pressed != (s == 1))
					setState(v, pressed ? 1 : 0);
				// With no switches at all, allPressed stays true.
				allPressed &= pressed;
			} else if ((kind == 19 || kind == 20) && !GameCanvas.isPieceAnimating(v)) {
				dead[v - 1] = true;
			}
		}
		// This is a second pass, because allPressed is known only after every switch has been
		// seen.
		for (int i = 0; i < count; i++) {
			int v = pieces[i];
			if (type[v - 1] == 28 && state[v - 1] < 4 && allPressed && GameCanvas.keysLeft == 0)
				setState(v, 4);
		}
	}

	private static int toward(int dx, int dy) {
		// Ties go horizontal: dx -2 and dy 2 give 3 (left).
		if (Math.abs(dx) >= Math.abs(dy))
			return dx > 0 ? 2 : 3;
		return dy > 0 ? 1 : 0;
	}

	// a sentry sees the player straight ahead within five tiles when nothing solid stands between
	private static boolean sees(int sentry, int dir, int dx, int dy) {
		// along is the distance ahead and across the sideways offset, in half cells. Facing right
		// with dx 6 and dy 1 gives along 6 and across 1, which is in range.
		int along = dx * stepX(dir) + dy * stepY(dir);
		int across = dir < 2 ? dx : dy;
		if (Math.abs(across) > 1 || along <= 0 || along > 10)
			return false;
		// This checks anchors 1 to along-2 ahead, and only two diagonal half cells of ground each.
		// The player never blocks the view.
		for (int d = 1; d < along - 1; d++) {
			int ax = xOf(sentry) + d * stepX(dir);
			int ay = yOf(sentry) + d * stepY(dir);
			int between = pieceIn(sentry, ax, ay);
			if (groundBlocks(22, ax, ay) || groundBlocks(22, ax + 1, ay + 1) || between != 0 && typeOf(between) != 16)
				return false;
		}
		return true;
	}
}

/*
 * Runs the game's main canvas. handleEvent reacts to start, pause, resume and sound events, tick
 * reads the keys and advances whatever the current state needs, and render draws the matching
 * screen. Much of the state is static and shared with GameScreen and PieceTable, so a state value
 * chosen in one tick decides which update and draw run next. A level is built through
 * onLevelHeader, onTileset, onMapSize, onTile and onObject, which fill the tile map, the half-tile
 * pieceGrid and cellTypes. Each play tick then moves the camera, animates pieces, applies input
 * and flushes queued placements, while progress lives in a 62-byte record.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas {

	/**
	 * Top-level mode read by tick and render: 0 loading, 1 menu, 2 play, 3 message text, 4 sliding
	 * message box, 6 ending, 7 paused by event 1, 8 splash, and 9 exit splash followed by
	 * quitting. A change is noticed at the start of the next tick, which marks the footer and HUD
	 * dirty and invalidates the screen.
	 */
	public static int state;
	/**
	 * Sub-step for the play and ending paths. 0 makes updatePlay hand over to state 6 and makes
	 * updateEnding choose between the ending and more play. 1 is the running ending text. -1 means
	 * nothing is pending.
	 */
	public static int subState = 0;
	/**
	 * Set by catchPlayer. Once it is set, handleMovement ignores input, updatePieces forces the
	 * caught action every tick, and the end of that animation leaves for the menu.
	 */
	public static boolean playerCaught = false;
	public static boolean showHints = true;
	public static boolean movementLocked = false;
	public static boolean tutorialMode = false;
	public static boolean abortFlag = false;
	/**
	 * itemCount counts the type 9 and 10 objects placed by the level, itemsLeft those not yet
	 * collected, and keysLeft the type 9 ones among them. Tool costs are compared with itemCount -
	 * itemsLeft.
	 */
	public static int itemsLeft = 0;
	public static int keysLeft = 0;
	public static int itemCount = 0;
	public static int level = 1;
	public static boolean introPending = false;
	public static boolean levelRunning = false;
	/**
	 * Holds a piece value, passed to PieceTable.typeOf and setState, for the piece the player
	 * pushes. -999 copied from a shared half cell makes handleMovement search the target cell for
	 * it.
	 */
	public static int pendingType = 0;
	/**
	 * Tools of the current level read from the level header: 0 is none and 1 to 3 are applied by
	 * useTool. Each slot is emptied after one use.
	 */
	public static int primaryTool = 0;
	public static int secondaryTool = 0;
	public static int primaryToolCost = 0;
	public static int secondaryToolCost = 0;
	/**
	 * Stones the player can still throw; flushSpawn takes one per throw and marks the HUD dirty.
	 */
	public static int stonesLeft = 0;
	// cell coordinates of the player, in half tiles
	public static int playerX;
	public static int playerY;
	public static boolean startOverlay = false;
	public static int startOverlayX = 0;
	public static int startOverlayY = 0;
	public static boolean exitKeyPressed = false;
	/**
	 * Animation instance of the player piece. placePiece overwrites it with the instance created
	 * for the type 16 object, and updatePieces finds the player in PieceTable through it.
	 */
	public static int playerInstance = 144;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapColumns;
	public static int mapRows;
	public TileMap tileMap;
	/**
	 * Per-tile kind, indexed [column][row] and copied from tileTypeTable by onTile. Code working
	 * in half-tile coordinates shifts them right by one first, so half cells 6 and 7 both read
	 * tile 3.
	 */
	public static int[][] cellTypes;
	/**
	 * Half-tile occupancy grid, twice as wide and tall as the map. 0 is empty, -999 marks a half
	 * cell holding several pieces, and any other value is the single piece placed there by
	 * placePiece.
	 */
	public static int[][] pieceGrid;
	public Sprite[] primaryToolSprites;
	public Sprite[] secondaryToolSprites;
	public Sprite[] rotatorSprites;
	public Sprite[] blockSprites;
	public Sprite[] ghostSprites;
	public Sprite[] wallSprites;
	public Sprite[] spawnSprites;
	public Sprite[] boulderSprites;
	public Sprite[] sentrySprites;
	public Sprite[] messageSprites;
	public Sprite[] spareSprites;
	public Sprite[] effectSprites;
	public Sprite[] arrowSprites;
	public Sprite[] trapSprites;
	public Sprite[] worldIcons;
	public Sprite[] switchSprites;
	public Sprite[] keySprites;
	public Sprite[] bridgeSprites;
	public Sprite[] beltSprites;
	public Sprite[] gemSprites;
	public Sprite[] guardSprites;
	public Sprite[] defaultSprites;
	public Sprite[] portalSprites;
	public Sprite[] exitSprites;
	public Sprite[] uiSprites;
	public Sprite[] buttonSprites;
	public Sprite[] overlaySprites;
	public Sprite[] mainFont;
	public Sprite[] textFont;
	public Sprite[] endingSprites;
	public int moveDirection = 0;
	public static int playerAction = 0;
	public int lastPlayerAction = 0;
	public int frameDelta;
	public static PieceTable pieceTable;
	public static GameScreen menuScreen;
	public static GameCanvas instance;
	/**
	 * Fraction bits for the fixed-point maths in drawLoading and scroll: a value shifted left by 8
	 * has 256 steps per unit.
	 */
	public static int fixedShift = 8;
	// the menu script keeps each line's target in bits 8 to 15
	public static final int targetShift = 8;
	/**
	 * Best clear time per level in seconds, indexed level - 1. 19999 means no time is recorded,
	 * and readSaveData counts a level as cleared when its entry is positive and not 19999.
	 */
	public short[] bestTimes = new short[30];
	public int elapsedMs = 0;
	public int elapsedSeconds = 0;
	public static int unlockedLevels = 1;
	public static boolean showResults = false;
	public static MIDlet midlet;
	/**
	 * State interrupted by a pause, kept through the menu so render can draw it underneath; -1
	 * when there is none.
	 */
	public static int previousState = -1;
	/**
	 * Set when a pause interrupted state 3; drawWorld keeps drawing the level while it is set,
	 * even when levelRunning is false.
	 */
	public static boolean returnToGame = false;
	public static boolean soundPaused = false;
	public int pauseCount = 0;
	public static boolean cheatEnabled = false;
	public static boolean newRecord = false;
	public static int worldIndex;
	public static int stageInWorld;
	/**
	 * Progress of prepareLevel: 0 means nothing is loaded, 50 means the first pass is done, and
	 * 100 means ready.
	 */
	public static int loadStep = 0;
	/**
	 * Level data resource for each of the 30 levels, picked by prepareLevel as
	 * levelResources[level - 1] after level is clamped to 1..30.
	 */
	public static int[] levelResources = {21504, 21505, 21506, 21507, 21508, 22528, 22529, 22530, 22531, 22532, 23552, 23553, 23554,
			23555, 23556, 24576, 24577, 24578, 24579, 24580, 25600, 25601, 25602, 25603, 25604, 26624, 26625, 26626,
			26627, 26628};
	/**
	 * Set in updatePieces when the player changed half cell this tick. Resting pieces that are
	 * still animating are re-placed only while it is set.
	 */
	public boolean playerMoved = false;
	public boolean shieldActive = false;
	public short[] playerFrameRects = new short[5];
	public int spawnDir = 0;
	public int spawnX = 0;
	public int spawnY = 0;
	public boolean spawnQueued = false;
	public int lastState = -1;
	/**
	 * Action codes that readInput derives from this tick's key masks. handleMovement reads 4, 8,
	 * 10 and 6 as up, down, left and right, and 3 as the action key; 1 and 2 open the menu.
	 */
	public static int pressedKey = 0;
	public static int heldKey = 0;
	public static int releasedKey = 0;
	// how long a direction key has been held on a scrolling page, in ms
	public static int holdTime = 0;
	/**
	 * Set while a move, push, bump or tool action is committed. handleMovement returns early while
	 * it is set and playerAction is above 3. updatePieces clears it when the player lands on an
	 * even coordinate along its axis of travel, or when an action animation below 28 ends.
	 */
	public static boolean actionBlocked = false;
	public static boolean actionPressed = false;
	/**
	 * Last direction moved in: 0 up, 1 down, 2 right, 3 left. The moveDirection value 4, meaning
	 * no move, is never copied here.
	 */
	public static int facing = 0;
	public boolean actionQueued = false;
	public boolean queuedFlipped = false;
	public int queuedPieceX = 0;
	public int queuedPieceY = 0;
	public int queuedPieceType = 0;
	/**
	 * Cleared by checkActions when a throw starts and set again by updatePieces once that throw
	 * has queued its stone, so one throw yields one stone.
	 */
	public static boolean spawnReady = true;
	public static boolean checkCurrentCell = false;
	/**
	 * Wall-clock time of the previous play tick, used by updatePlay to add real elapsed time to
	 * elapsedMs.
	 */
	public static long lastTickMs = 0L;
	/**
	 * -1 until layoutHud measures the header panel. layoutHud does its work only while this is
	 * negative, so it runs once.
	 */
	public int headerHeight = -1;
	public int leftPanelWidth;
	public int rightPanelWidth;
	public int centerPanelWidth;
	public int leftFillStart;
	public int rightFillStart;
	public int leftFillLength;
	public int rightFillLength;
	public int fillerWidth;
	public int primaryToolX = 0;
	public int primaryToolY = 0;
	public int secondaryToolX = 0;
	public int secondaryToolY = 0;
	public int stoneCountX = 0;
	public int stoneCountY = 0;
	public int stageLabelX = 0;
	public int stageLabelY = 0;
	public int worldIconX = 10;
	public int worldIconY = 6;
	/**
	 * drawHud repaints the top bar only on a full repaint or when this is set; code that changes
	 * stones or tools sets it.
	 */
	public static boolean hudDirty = true;
	/**
	 * Typing state for message text. textTimer collects milliseconds and every 10 ms adds one
	 * character to textLength. textShown counts the characters already drawn in the current paint
	 * and is reset to 0 at the start of drawMessage and drawEnding.
	 */
	public static int textTimer = 0;
	public static int textShown = 0;
	public static int textLength = 0;
	/**
	 * Doubles the speed at which slideOffset grows in updateMessageBox.
	 */
	public static boolean fastText = false;
	public int[] textBoxRect = new int[4];
	public int lineHeight = -1;
	public boolean saveFailed = false;
	public static String moreGamesUrl;
	public boolean stringsLoaded = false;
	public boolean cameraLocked = false;
	public int cameraX;
	public int cameraY;
	/**
	 * Camera position in 8-bit fixed point, which lets scrollCamera move by fractions of a pixel
	 * per tick; cameraX and cameraY are these values shifted right by 8.
	 */
	public int cameraFineX;
	public int cameraFineY;
	public static boolean exitRequested = false;
	public static boolean repaintAll = false;
	public static short[] messageRects = new short[5];
	public static int[] messageBounds = new int[4];
	/**
	 * Progress of the message box slide, from 0 to 256. updateMessageBox treats 256 as finished
	 * and jumps to it when a confirm key is held.
	 */
	public static int slideOffset = 0;
	/**
	 * Step of the message box: 0 is sliding in, 1 is waiting before the text, and 6 and 7 are
	 * sliding out after the intro message. updateMessageBox and drawMessageBox both switch on it.
	 */
	public static int animState = 0;
	public static String messageText;
	public static String headerText;
	/**
	 * Text left over by the last wrapText call, empty when the whole message fit. The update
	 * methods copy it into messageText to show the next page.
	 */
	public static String remainingText;
	public int textX = 0;
	public int textOffsetX = 0;
	public int textY = 0;
	public int textRight = 0;
	public int textBottom = 0;
	private static boolean splashDone;
	/**
	 * Step of the start-up sequence, advanced by updateLoading and drawn by drawLoading.
	 */
	public static int loadPhase = 0;
	private Image splashImage;
	private int loadTimer;
	private int loadProgress;
	private boolean splashDirty;
	private Sprite[] logoSprites;
	private boolean firstLoadFrame;
	private Sprite[] loadingSprites;
	private boolean logoFinished;
	private int splashWidth;
	private int splashHeight;
	private int splashX;
	private int splashY;
	private int[] loadingRect = new int[4];
	private short[] loadingRects = new short[10];
	/**
	 * 100 in 8-bit fixed point, that is 25600. Dividing a shifted percentage by it gives a 0..256
	 * fraction.
	 */
	public static final int fixedTimeUnit = 100 << fixedShift;
	private boolean overlayDrawn = false;
	public boolean hasOverlay = false;
	/**
	 * Queue of up to 8 effect pieces. spawnEffect fills it and flushEffects empties it at the end
	 * of each play tick.
	 */
	public int[] effectXs = new int[8];
	public int[] effectYs = new int[8];
	public int[] effectDirs = new int[8];
	public int effectCount = 0;
	public int tilesetId;
	/**
	 * Maps a tile index to its cell kind. onTileset builds it, onTileType fills it, and
	 * prepareLevel drops it once the level is ready.
	 */
	public int[] tileTypeTable;
	/**
	 * Size in pixels of the visible map area; onMapSize caps it at the map's own pixel size.
	 */
	public static int viewHeight;
	public static int viewWidth;
	public Sprite[] decorSprites;
	public static int[] overlayRect = new int[4];
	private int scrollContent;
	private int scrollView;
	public boolean scrollActive;
	private int scrollBarAnim;
	private int scrollThumbAnim;
	public int scrollThumbOffset;
	public int[] scrollBarRect = new int[4];
	public short[] scrollTrackRects = new short[5];
	public int[] scrollThumbRect = new int[5];
	public short[] scrollArea;
	public int scrollPosition;
	private int[] clipRect = new int[4];
	/**
	 * Footer slide state. footerMode 0 hides the bar and 1 shows it. Mode 3 slides it up into
	 * place and then becomes 1, while mode 2 slides it down and then becomes 0. During a slide
	 * footerTick runs from 0 to footerPeriod.
	 */
	public static int footerTick = 0;
	public static int footerSpeed = 40;
	public static int footerPeriod = 256;
	public static int footerMode = 1;
	public static int footerOffset = 0;
	public static int footerStartX = 0;
	public static int footerRightPad = 0;
	public static int footerCenterWidth = 0;
	public static int footerStep = 0;
	public int[] tutorialButtonRect = new int[4];
	public boolean rightButtonShown = false;
	public boolean leftButtonShown = true;
	public static boolean footerDirty = true;
	/**
	 * 40 in 8-bit fixed point, that is 10240. scroll divides the shifted frameDelta by it, so a 40
	 * ms tick counts as exactly 1.0.
	 */
	public static final int scrollTimeUnit = 40 << fixedShift;
	public static SoundPlayer soundPlayer;
	public static boolean soundReady = false;
	public static boolean musicPlaying = false;
	/**
	 * Id of the sound last started or recorded, or -1.
	 */
	public static int currentSound = -1;
	/**
	 * Music id to restart after a pause or on resumeGame.
	 */
	public static int resumeSound = -1;
	/**
	 * 0 silent, 1 sound effects only, 2 music only. It is read from the save record and forced
	 * into 0..2.
	 */
	public static int soundMode;
	/**
	 * Logical channels compared by playSound and stopSound. The two values differ, so a call is
	 * handled as music or as effect, never both.
	 */
	public static int musicChannel = 0;
	public static int effectChannel = 1;
	/**
	 * Milliseconds since playSound was called while paused, or -1 when no delay runs. tick adds
	 * frameDelta to it, and playSound drops requests until it reaches 3000.
	 */
	public static int soundDelay = -1;
	/**
	 * Up to ten prerendered panel images. panelCacheKeys holds the width, height and both colours
	 * of each, and drawPanel looks them up.
	 */
	public static Image[] panelCache = new Image[10];
	public static int panelCacheCount = 0;
	public static int[][] panelCacheKeys = new int[10][4];

	/**
	 * Keeps the MIDlet so later code can read its application properties.
	 */
	public GameCanvas(MIDlet m) {
		super(m);
		System.out.println("GET_MORE_GAMES_ADDRESS:" + m.getAppProperty("GET_MORE_GAMES_ADDRESS"));
		midlet = m;
	}

	/**
	 * Handles life-cycle events before passing each one to the base class. 0 starts up, 1 pauses,
	 * 2 resumes, 5 refreshes the screen and sound, and 3 closes the sound player. 4 goes straight
	 * to the base class.
	 */
	public final void handleEvent(int event) {
		if (event == 0) {
			state = 0;
			pieceTable = new PieceTable();
			instance = this;
			maxTickDelta = 160;
			minTickDelta = 25;
		} else if (event != 4) {
			if (event == 1) {
				invalidate();
				// Only the first of nested pause events does the work. pauseCount counts them, and
				// event 2 resets it to 0.
				if (++pauseCount > 1) {
					super.handleEvent(event);
					return;
				}
				// A current sound id in 0..3 becomes resumeSound so that event 5 or resumeGame can
				// restart it.
				if (currentSound < 4 && currentSound >= 0) {
					resumeSound = currentSound;
				}
				if (state != 0) {
					musicPlaying = false;
					currentSound = -1;
				}
				// A repeated pause must not record 7 as the state to return to.
				if (state != 7) {
					previousState = state;
				}
				state = 7;
				soundPaused = true;
				if (menuScreen != null) {
					menuScreen.forceRedraw = true;
					menuScreen.repaintPanel = true;
					menuScreen.showScrollButton = true;
					invalidate();
				}
			} else if (event == 2) {
				invalidate();
				// Without a pause to undo there is nothing to restore.
				if (pauseCount == 0) {
					super.handleEvent(event);
					return;
				}
				pauseCount = 0;
				state = previousState;
				// Returning to a running level always lands in state 1. From play or a message,
				// the menu script is reloaded and jumpToMenu runs, with is_menu true only for
				// play. From the menu, it is only redrawn. previousState keeps the interrupted
				// state, which render draws behind the menu. Example: paused in state 2, the
				// resume leaves state 1, previousState 2 and is_menu true.
				if (state != 0 && levelRunning) {
					if (state != 1) {
						menuScreen.loadScript(7174);
						GameScreen.jumpToMenu();
						if (state == 2) {
							if (!levelRunning) {
								loadStep = 0;
							}
							menuScreen.is_menu = true;
						} else {
							menuScreen.is_menu = false;
						}
					} else {
						menuScreen.repaintPanel = true;
						menuScreen.forceRedraw = true;
						if (!returnToGame) {
							previousState = -1;
						} else {
							previousState = 3;
						}
					}
					if (state == 3) {
						returnToGame = true;
					}
					state = 1;
				} else {
					// Outside a running level the state saved at the pause comes back unchanged.
					previousState = -1;
				}
				if (menuScreen != null) {
					menuScreen.forceRedraw = true;
					menuScreen.repaintPanel = true;
					menuScreen.showScrollButton = true;
				}
				invalidate();
			} else if (event == 5) {
				if (menuScreen != null) {
					menuScreen.forceRedraw = true;
					menuScreen.repaintPanel = true;
					menuScreen.showScrollButton = true;
				}
				invalidate();
				if (state == 7) {
					super.handleEvent(event);
					return;
				}
				if (state != 0) {
					if (!soundReady) {
						startSound(this);
						registerSounds();
					} else {
						soundPaused = false;
					}
				}
				if (state == 1 && menuScreen != null && !menuScreen.is_menu && !returnToGame || state == 3 || state == 4
						|| state == 6 || state == 2) {
					musicPlaying = false;
					if (resumeSound > -1) {
						playSound(musicChannel, resumeSound);
					} else if (currentSound > -1) {
						playSound(musicChannel, currentSound);
					}
				}
			} else if (event == 3) {
				closeSound();
			}
		}
		super.handleEvent(event);
	}

	// Steps the piece's animation by zero time and keeps the shared movement offsets untouched.
	public static boolean isPieceAnimating(int piece) {
		// updatePieces calls this for a piece after consuming its movement but before storing
		// animOffsetX and animOffsetY back into PieceTable. Restoring them keeps the stored values
		// from picking up this extra update.
		int offsetX = instance.animOffsetX;
		int offsetY = instance.animOffsetY;
		boolean animating = instance.updateAnimation(PieceTable.instanceOf(piece), 0);
		instance.animOffsetX = offsetX;
		instance.animOffsetY = offsetY;
		return animating;
	}

	/**
	 * Loads settings and best times from record 130 and derives unlockedLevels and the world flags
	 * from them. A missing record, or one that is not 62 bytes (two setting bytes and 30 shorts),
	 * is replaced in memory by defaults.
	 */
	private void readSaveData() {
		byte[] loadedData;
		if ((loadedData = BaseCanvas.readRecord(130)) == null || loadedData.length != 62) {
			// Default record: style byte -1 (none chosen), sound mode 0 and every time 19999.
			BaseCanvas.writeBuffer = loadedData = new byte[62];
			BaseCanvas.writePos = 0;
			BaseCanvas.writeByte((byte) -1);
			BaseCanvas.writeByte((byte) 0);
			for (int ii = 0; ii < 30; ii++)
				BaseCanvas.writeShort((short) 19999);
		}

		BaseCanvas.readBuffer = loadedData;
		BaseCanvas.readPos = 0;

		// A level with a recorded time unlocks the one after it. Entry i sets unlockedLevels to i
		// + 2, so times stored for levels 1 to 3 give 4.
		unlockedLevels = 0;
		GameScreen.styleIndex = BaseCanvas.readByte();
		soundMode = BaseCanvas.readByte();
		if (soundMode != 2 && soundMode != 1)
			soundMode = 0;
		// Any out-of-range style becomes -1, which makes loadLanguage load the default strings.
		if (GameScreen.styleIndex < 0 || GameScreen.styleIndex >= 6)
			GameScreen.styleIndex = -1;

		for (int i = 0; i < 30; i++) {
			bestTimes[i] = BaseCanvas.readShort();
			if (bestTimes[i] != 19999 && bestTimes[i] > 0)
				unlockedLevels = i + 2;
		}
		// When the CHEAT_CODE application property equals the fixed value and readInput has
		// already set cheatEnabled, all 30 levels open.
		if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")) && cheatEnabled) {
			unlockedLevels = 30;
		}
		if (unlockedLevels == 0)
			unlockedLevels = 1;

		// Sets one world flag per full five unlocked levels beyond the first world, which is
		// always open. unlockedLevels 12 gives worldNumber 2 and flags 0 to 2.
		int worldNumber = unlockedLevels / 5;

		GameScreen.stateFlags[0] = true;
		for (int i = 0; i < worldNumber; i++)
			GameScreen.stateFlags[i + 1] = true;

	}

	/**
	 * Writes the same 62-byte layout readSaveData expects and returns whether writeRecord
	 * succeeded. Start-up turns a false result into saveFailed.
	 */
	public final boolean saveProgress() {
		byte[] savedata;
		BaseCanvas.writeBuffer = savedata = new byte[62];
		BaseCanvas.writePos = 0;
		BaseCanvas.writeByte((byte) GameScreen.styleIndex);
		BaseCanvas.writeByte((byte) soundMode);

		for (int i = 0; i < 30; i++)
			BaseCanvas.writeShort(bestTimes[i]);
		return BaseCanvas.writeRecord(130, savedata);
	}

	/**
	 * Turns seconds into minutes and zero-padded seconds: 125 gives 2:05 and 59 gives 0:59.
	 */
	public static String formatTime(int elapsedTime) {
		int minutesElapsedTime = elapsedTime / 60;
		int secondsElapsedTime = elapsedTime - (elapsedTime / 60) * 60;

		return minutesElapsedTime + ((secondsElapsedTime < 10) ? (":0" + secondsElapsedTime) : ":"
				+ secondsElapsedTime);
	}

	/**
	 * Ends the current level. It shows the result box (state 4), advances and unlocks level, and
	 * records the time. level is incremented before the time check, so the finished level's slot
	 * is level - 2: finishing level 3 leaves level 4 and updates bestTimes[2]. A time is stored
	 * only when it is over one second and beats the saved one; newRecord is set when the slot held
	 * 19999.
	 */
	public static void finishLevel() {
		state = 4;
		instance.setAnimation(157, 7172, 22);
		animState = 0;
		headerText = instance.getString(175);
		messageText = instance.getString(133 + level - 1);
		level++;
		repaintAll = true;
		if (unlockedLevels < level)
			unlockedLevels = level;
		instance.elapsedSeconds = instance.elapsedMs / 1000;
		showResults = true;
		loadStep = 0;
		levelRunning = false;

		// stageInWorld still belongs to the finished level. 1 makes the next updatePlay switch to
		// state 6 through subState 0.
		if (stageInWorld == 1)
			subState = 0;
		else
			subState = -1;

		int oldTime;
		if ((oldTime = level - 2) >= 0 && instance.elapsedMs > 1000
				&& instance.elapsedMs / 1000 < instance.bestTimes[oldTime]) {

			if (instance.bestTimes[oldTime] == 19999)
				newRecord = true;

			instance.bestTimes[oldTime] = (short) (instance.elapsedMs / 1000);
			instance.saveProgress();
		}
	}

	/**
	 * Maps a level to the index of its world icon. Levels 6-10 give 1, 11-15 give 2, 16-20 give 3
	 * and 21-25 give 0. Every other level, 1-5 included, gives 4.
	 */
	private static int worldOf(int levelNumber) {
		if (levelNumber <= 25 && levelNumber > 5) {
			if (levelNumber <= 10) {
				return 1;
			}
			if (levelNumber <= 15) {
				return 2;
			}
			if (levelNumber <= 20) {
				return 3;
			}
			return 0;
		}
		return 4;
	}

	// Loads the level in two passes so that the frame timer can be reset in between.
	private void prepareLevel() {
		// First pass: resets timing, pushing state and the piece table, clamps level into 1..30,
		// frees the previous level and loads the new level's resource.
		if (loadStep < 50) {
			newRecord = false;
			actionBlocked = false;
			elapsedMs = 0;
			pieceTable = new PieceTable();
			if (level < 1)
				level = 1;
			if (level > 30)
				level = 30;
			releaseLevel();
			decorSprites = loadSprites(3077);
			loadLevelResource(levelResources[level - 1]);
			loadLevel(null);
			loadStep = 50;
			resetTimer();
			return;
		}
		// Second pass: with frameDelta 0, the piece update, movement and spawn flush run once
		// without advancing time. Every piece thus takes the animation of its state before the
		// first frame is drawn, and then the camera jumps to the player.
		tileTypeTable = null;
		introPending = true;
		frameDelta = 0;
		PieceTable.refresh();
		updatePieces();
		handleMovement();
		flushSpawn();
		centerCamera();
		// Position within the world, 1 to 5: level 10 gives 5 and level 11 gives 1.
		stageInWorld = level % 5;
		if (stageInWorld == 0)
			stageInWorld = 5;
		worldIndex = worldOf(level);
		// 100 tells updatePlay that loading is done.
		loadStep = 100;
		resetTimer();
	}

	/**
	 * Fills the sprite arrays that spritesForType hands to drawPiece, so it has to run before any
	 * level is drawn.
	 */
	private void loadPieceSprites() {
		rotatorSprites = loadSprites(1025);
		blockSprites = loadSprites(1026);
		ghostSprites = loadSprites(1027);
		wallSprites = loadSprites(1028);
		spawnSprites = loadSprites(32771);
		boulderSprites = loadSprites(1029);
		sentrySprites = loadSprites(1030);
		beltSprites = loadSprites(1037);
		arrowSprites = loadSprites(1032);
		trapSprites = loadSprites(1033);
		effectSprites = loadSprites(1031);
		switchSprites = loadSprites(1034);
		keySprites = loadSprites(1035);
		bridgeSprites = loadSprites(1036);
		gemSprites = loadSprites(32768);
		guardSprites = loadSprites(32769);
		defaultSprites = loadSprites(32770);
		portalSprites = loadSprites(32772);
		exitSprites = loadSprites(32773);
		overlaySprites = loadSprites(32774);
	}

	/**
	 * Loads the UI animation sets, then binds the fixed HUD, message, footer and overlay instances
	 * to animations in them.
	 */
	private void loadUiAnimations() {
		loadAnimations(13312);
		loadAnimations(7170);
		loadAnimations(7172);
		loadAnimations(7171);
		loadAnimations(7168);
		setAnimation(157, 7172, 23);
		setAnimation(147, 7172, 28);
		setAnimation(162, 6156, 0);
		setAnimation(161, 6162, 0);
		setAnimation(150, 7172, 32);
		setAnimation(166, 7170, 3);
		setAnimation(167, 7172, 33);
	}

	/**
	 * Loads every animation set that placePiece picks from for the piece types.
	 */
	private void loadPieceAnimations() {
		loadAnimations(6144);
		loadAnimations(6145);
		loadAnimations(6146);
		loadAnimations(6147);
		loadAnimations(1024);
		loadAnimations(6159);
		loadAnimations(6148);
		loadAnimations(6149);
		loadAnimations(6155);
		loadAnimations(6150);
		loadAnimations(6151);
		loadAnimations(6152);
		loadAnimations(6153);
		loadAnimations(6154);
		loadAnimations(6156);
		loadAnimations(6157);
		loadAnimations(6158);
		loadAnimations(6160);
		loadAnimations(6161);
		loadAnimations(6162);
	}

	/**
	 * Binds instance 163, the icon drawFooter shows beside keysLeft, to its first frame.
	 */
	private void initCounterIcon() {
		setAnimation(163, 6153, 0);
	}

	// Advances every piece's animation and turns the accumulated pixel offsets into cell moves.
	private void updatePieces() {
		int playerIndex = PieceTable.indexOfInstance(playerInstance);

		// The player is swapped into the last slot so it updates after every other piece this
		// tick. It is swapped back after the loop using the same playerIndex.
		int swap = PieceTable.pieces[PieceTable.count - 1];
		PieceTable.pieces[PieceTable.count - 1] = PieceTable.pieces[playerIndex];
		PieceTable.pieces[playerIndex] = swap;

		for (int i = 0; i < PieceTable.count; i++) {
			int anim = PieceTable.instanceOf(PieceTable.pieces[i]);
			int type = PieceTable.typeOf(PieceTable.pieces[i]);
			int plane = PieceTable.stateOf(PieceTable.pieces[i]);
			// Animation of the piece the player is pushing; a type 3 piece moves only when it is
			// that piece.
			int targetAnim = PieceTable.instanceOf(pendingType);
			boolean occupied;
			// A changed piece restarts the animation of its state with no time elapsed. A type 1
			// piece showing animation 15 or 16 is the exception: in state 18 it switches to
			// animation 19, otherwise it switches to 20 with its state forced to 12.
			if (PieceTable.isChanged(PieceTable.pieces[i])) {
				pieceTable.setChanged(PieceTable.pieces[i], false);

				if (type == 1 && (getAnimation(anim) == 16 || getAnimation(anim) == 15)) {
					if (plane == 18) {
						setAnimation(anim, PieceTable.spriteSetOf(PieceTable.pieces[i]), 19);
					} else {
						setAnimation(anim, PieceTable.spriteSetOf(PieceTable.pieces[i]), 20);
						pieceTable.setState(PieceTable.pieces[i], 12);
						pieceTable.setChanged(PieceTable.pieces[i], false);
					}
				} else {
					setAnimation(anim, PieceTable.spriteSetOf(PieceTable.pieces[i]), PieceTable.stateOf(PieceTable.pieces[i]));
				}
				// The boolean result, called occupied here, is the same one isPieceAnimating
				// reports.
				occupied = updateAnimation(anim, 0);
			} else if (type != 16 && type != 1 && type != 3
					|| cellTypes[PieceTable.xOf(PieceTable.pieces[i]) >> 1][PieceTable.yOf(PieceTable.pieces[i]) >> 1] != 2) {
				occupied = updateAnimation(anim, frameDelta);
			} else {
				// Types 16, 1 and 3 standing on a tile of kind 2 animate at half speed, so a 40 ms
				// tick advances them by 20 ms.
				occupied = updateAnimation(anim, frameDelta >> 1);
			}

			// Types 17, 10, 9, 2, 0 and 5, and any type 3 other than the pushed one, skip the
			// movement code. Every other piece adds its stored sub-cell offset to the running
			// animOffsetX and animOffsetY, which updateAnimation also changes.
			if (type != 17 && type != 10 && type != 9 && type != 2 && type != 0 && type != 5
					&& (type != 3 || anim == targetAnim)) {
				int dx = PieceTable.offsetXOf(PieceTable.pieces[i]);
				int dy = PieceTable.offsetYOf(PieceTable.pieces[i]);
				animOffsetX += dx;
				animOffsetY += dy;
				switch (type) {
				// State 0 advances to 1 when its animation ends. In state 1 it triggers its own
				// cell and catches the player when both half-cell distances are under 4.
				case 6:
					pieceTable.collided = false;
					if (PieceTable.stateOf(PieceTable.pieces[i]) == 0 && !occupied) {
						pieceTable.setState(PieceTable.pieces[i], 1);
						break;
					}
					if (PieceTable.stateOf(PieceTable.pieces[i]) == 1 && !occupied) {
						pieceTable.triggerAt(PieceTable.xOf(PieceTable.pieces[i]), PieceTable.yOf(PieceTable.pieces[i]));
						if (Math.abs(playerX - PieceTable.xOf(PieceTable.pieces[i])) < 4
								&& Math.abs(playerY - PieceTable.yOf(PieceTable.pieces[i])) < 4) {
							catchPlayer();
						}
					}
					break;
				case 16: {
					pieceTable.collided = false;
					playerMoved = false;

					// A new action restarts the player animation from set 6158, using the action
					// number as the animation, and discards leftover movement. occupied is forced
					// true so this tick does not treat the new animation as finished.
					if (playerAction != lastPlayerAction) {
						setAnimation(playerInstance, 6158, playerAction);
						lastPlayerAction = playerAction;
						animOffsetX = 0;
						animOffsetY = 0;
						occupied = true;
					}
					int px = PieceTable.xOf(PieceTable.pieces[i]);
					int py = PieceTable.yOf(PieceTable.pieces[i]);
					int current = getAnimation(anim);
					int original = current;
					// The low two bits of the animation give its direction (0 up, 1 down, 2 right,
					// 3 left), so animation 26 gives 2.
					int test = current - (current >> 2 << 2);

					// Throw animations 20-23 queue one stone once the first rect of the player's
					// current frame has a non-zero x. spawnReady then blocks a second stone in the
					// same throw.
					if (original <= 23 && original >= 20) {
						getFrameRects(playerFrameRects, playerInstance, 0);
						if (!spawnReady && playerFrameRects[0] != 0) {
							queueSpawn(test, px, py);
							spawnReady = true;
						}
					}
					// When a tool animation 24-27 ends, the tool is applied in its direction.
					if (!occupied && original <= 27 && original >= 24) {
						useTool(test, px, py);
					}
					// Any finished animation below 28 returns the player to idle, facing its
					// direction. When the caught animation ends, the menu script is loaded at a
					// fixed cp and the piece update stops for this tick.
					if (!occupied && original < 28) {
						test = original - (original >> 2 << 2);
						playerAction = test;
						actionBlocked = false;
					} else if (!occupied && playerCaught) {
						menuScreen.loadScript(7174);
						GameScreen.cp = 35;
						menuScreen.skipped = true;
						menuScreen.is_menu = true;
						state = 1;
						clearKeys();
						return;
					}

					playerX = px;
					playerY = py;
					int move = 0;
					// Each half tile of accumulated pixel offset moves the player one half cell.
					// With tileWidth 16, an offset of 19 moves right one half cell and leaves 11
					// for later. test becomes the direction of the last step.
					while (animOffsetX >= tileWidth >> 1) {
						animOffsetX -= tileWidth >> 1;
						px++;
						move = 1;
						test = 2;
					}
					while (animOffsetX <= -(tileWidth >> 1)) {
						animOffsetX += tileWidth >> 1;
						px--;
						move = 1;
						test = 3;
					}
					while (animOffsetY >= tileHeight >> 1) {
						animOffsetY -= tileHeight >> 1;
						py++;
						move = 1;
						test = 1;
					}
					while (animOffsetY <= -(tileHeight >> 1)) {
						animOffsetY += tileHeight >> 1;
						py--;
						move = 1;
						test = 0;
					}
					if (move != 0) {
						playerMoved = true;
						pieceTable.moveTo(PieceTable.pieces[i], test, px, py, i);
						// Landing on an even coordinate along the axis of travel means the player
						// is aligned to a whole tile again, so a new action may start.
						if ((py & 1) == 0 && (test == 0 || test == 1)
								|| (px & 1) == 0 && (test == 3 || test == 2)) {
							actionBlocked = false;
						}
					}
					break;
				}
				default: {
					int px = PieceTable.xOf(PieceTable.pieces[i]);
					int py = PieceTable.yOf(PieceTable.pieces[i]);
					int dir = 4;
					int move = 0;

					// Types 22 and 23 in states 8-11 catch the player when their animation ends.
					if ((type == 22 || type == 23) && plane >= 8 && plane <= 11 && !occupied) {
						catchPlayer();
					}
					// collided starts false for each piece. Once moveTo sets it, the remaining
					// half steps of this tick only change px and py without moving the piece in
					// the table.
					pieceTable.collided = false;
					while (animOffsetX >= tileWidth >> 1) {
						animOffsetX -= tileWidth >> 1;
						px++;
						move = 1;
						dir = 2;
						if (!pieceTable.collided) {
							pieceTable.moveTo(PieceTable.pieces[i], 2, px, py, i);
						}
					}
					while (animOffsetX <= -(tileWidth >> 1)) {
						animOffsetX += tileWidth >> 1;
						px--;
						move = 1;
						dir = 3;
						if (!pieceTable.collided) {
							pieceTable.moveTo(PieceTable.pieces[i], 3, px, py, i);
						}
					}
					while (animOffsetY >= tileHeight >> 1) {
						animOffsetY -= tileHeight >> 1;
						py++;
						move = 1;
						dir = 1;
						if (!pieceTable.collided) {
							pieceTable.moveTo(PieceTable.pieces[i], 1, px, py, i);
						}
					}
					while (animOffsetY <= -(tileHeight >> 1)) {
						animOffsetY += tileHeight >> 1;
						py--;
						move = 1;
						dir = 0;
						if (!pieceTable.collided) {
							pieceTable.moveTo(PieceTable.pieces[i], 0, px, py, i);
						}
					}
					// A type 1 piece that has finished animating is released from states 21 and
					// 22, and settles into state 12 from any state up to 4. A finished type 3
					// settles into state 4 below.
					if (type == 1 && !isPieceAnimating(PieceTable.pieces[i])) {
						if (plane != 21 && plane != 22) {
							if (plane <= 4) {
								PieceTable.pieces[i] = pieceTable.setState(PieceTable.pieces[i], 12);
							}
						} else {
							pieceTable.release(PieceTable.pieces[i]);
						}
					}

					if (type == 3 && !isPieceAnimating(PieceTable.pieces[i]) && plane <= 4) {
						PieceTable.pieces[i] = pieceTable.setState(PieceTable.pieces[i], 4);
					}

					// After a move, the piece is placed again at the coordinates PieceTable holds,
					// with the last direction, unless they already equal px, py. Without a move, a
					// piece still animating keeps its place unless the player moved; otherwise it
					// is set at px, py with direction 4.
					if (move != 0) {
						if (type == 16) {
							playerX = px;
							playerY = py;
						}
						if (px == PieceTable.xOf(PieceTable.pieces[i]) && py == PieceTable.yOf(PieceTable.pieces[i])) {
							break;
						}
						pieceTable.setPosition(PieceTable.pieces[i], dir, PieceTable.xOf(PieceTable.pieces[i]),
								PieceTable.yOf(PieceTable.pieces[i]));
						break;
					}
					if (occupied && !playerMoved) {
						break;
					}
					pieceTable.setPosition(PieceTable.pieces[i], dir, px, py);
					break;
				}
				}
				// Whatever offset remains is stored back on the piece for the next tick.
				PieceTable.setOffsetX(PieceTable.pieces[i], animOffsetX);
				PieceTable.setOffsetY(PieceTable.pieces[i], animOffsetY);
			}
		}
		// Instance 161 is the overlay at the player's start position; startOverlay is dropped once
		// that animation ends.
		boolean markRunning = updateAnimation(161, frameDelta);

		int swapBack = PieceTable.pieces[PieceTable.count - 1];
		PieceTable.pieces[PieceTable.count - 1] = PieceTable.pieces[playerIndex];
		PieceTable.pieces[playerIndex] = swapBack;

		if (startOverlay && !markRunning)
			startOverlay = false;

		// The shield stays active only while animation 164 still runs.
		if (shieldActive)
			shieldActive = updateAnimation(164, frameDelta);

		// A caught player keeps the caught action every tick, whatever input set.
		if (playerCaught)
			playerAction = 30 + facing;
	}

	/**
	 * Holds the throw until flushSpawn runs after the piece loop, so the new piece is not created
	 * while updatePieces walks PieceTable.pieces.
	 */
	private void queueSpawn(int dir, int x, int y) {
		this.spawnDir = dir;
		this.spawnX = x;
		this.spawnY = y;
		spawnQueued = true;
	}

	/**
	 * Creates the queued stone one whole tile (two half cells) ahead in spawnDir, giving
	 * placePiece the pixel centre of that spot. Example: spawnDir 2 from half cell 4,6 with
	 * 16-pixel tiles gives pixel 56,56, which placePiece turns back into half cell 6,6. The last
	 * table entry is then started moving in the throw direction.
	 */
	private void flushSpawn() {
		if (spawnQueued) {
			spawnQueued = false;
			int cx = this.spawnX;
			int cy = this.spawnY;
			int px;
			int py;
			if (spawnDir == 0) {
				px = (cx + 1) * tileWidth >> 1;
				py = (cy - 1) * tileHeight >> 1;
			} else if (spawnDir == 1) {
				px = (1 + cx) * tileWidth >> 1;
				py = (cy + 3) * tileHeight >> 1;
			} else if (spawnDir == 2) {
				px = (cx + 3) * tileWidth >> 1;
				py = (cy + 1) * tileHeight >> 1;
			} else {
				px = (cx - 1) * tileWidth >> 1;
				py = (cy + 1) * tileHeight >> 1;
			}
			stonesLeft--;
			hudDirty = true;
			placePiece(px, py, 19, spawnDir);
			pieceTable.moveTo(PieceTable.pieces[PieceTable.count - 1], spawnDir,
					PieceTable.xOf(PieceTable.pieces[PieceTable.count - 1]),
					PieceTable.yOf(PieceTable.pieces[PieceTable.count - 1]), PieceTable.count - 1);
		}
	}

	/**
	 * Runs one frame. It refreshes key state, maps it to action codes, advances whatever the
	 * current state needs, and finally advances the footer.
	 */
	public final void tick() {
		updateKeys();
		readInput();

		frameDelta = tickDelta;
		// The post-pause sound delay only counts while it is running.
		if (soundDelay >= 0)
			soundDelay += frameDelta;

		// A state change repaints the whole screen, HUD and footer included.
		if (state != lastState) {
			footerDirty = true;
			hudDirty = true;
			invalidate();
		}
		lastState = state;

		switch (state) {
		case 0:
			updateLoading(frameDelta);
			break;
		case 1:
			menuScreen.update(frameDelta);
			break;
		case 2:
			updatePlay();
			break;
		case 3:
			updateMessage();
			break;
		case 4:
			updateMessageBox();
			break;
		case 6:
			updateEnding();
			break;
		case 7:
			if (menuScreen != null) {
				menuScreen.forceRedraw = true;
				menuScreen.repaintPanel = true;
				menuScreen.showScrollButton = true;
			}
			break;
		// State 9 quits only after render has drawn the exit splash, which is what sets
		// exitRequested.
		case 9:
			updateKeys();
			clearKeys();
			if (exitRequested)
				quit(3);
			break;
		default:
			break;
		}

		updateFooter();
	}

	/**
	 * Ticks the footer's own animations and its slide. At 40 ms per tick and footerSpeed 40,
	 * footerTick grows by 6 per tick and reaches footerPeriod 256 after 43 ticks. A slide up (mode
	 * 3) then leaves the bar shown, and a slide down (mode 2) hides it.
	 */
	private void updateFooter() {
		// Instance 158 is drawn in tutorial levels with hints; instances 162 and 163 are the
		// footer icons that placePiece sets for types 10 and 9 in normal levels.
		if (state == 2 && showHints && tutorialMode) {
			updateAnimation(158, frameDelta);
			footerDirty = true;
		}
		if (!tutorialMode && state == 2 && levelRunning) {
			updateAnimation(163, frameDelta);
			updateAnimation(162, frameDelta);
			footerDirty = true;
		}
		if (footerMode == 3 || footerMode == 2) {
			footerTick += frameDelta * footerSpeed >> 8;
			if (footerTick >= footerPeriod) {
				footerTick = 0;
				if (footerMode == 3) {
					footerMode = 1;
					return;
				}
				footerMode = 0;
			}
		}
	}

	// Maps held, pressed and released key masks to action codes.
	private void readInput() {
		int keys = getKeysHeld();
		int keypress = getKeysPressed();
		int keyreleases = getKeysReleased();

		if (keys != 0) {
			// When the CHEAT_CODE property equals the fixed value, the key with mask 0x800000 sets
			// cheatEnabled and rereads the save when GameScreen.cp is 16. When cp is 18, it opens
			// level 16.
			if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE"))) {
				if (GameScreen.cp == 16 && (keys & 0x800000) != 0) {
					cheatEnabled = true;
					instance.readSaveData();
				} else if (GameScreen.cp == 18 && (keys & 0x800000) != 0) {
					instance.readSaveData();
					unlockedLevels = 16;
					level = 16;
				}
			}

			// Direction masks win over everything else, in the order right, left, up, down, giving
			// codes 6, 10, 4 and 8. Masks 0x200100 or key 107 give 3. The remaining keys give 13,
			// 12, 1 or 0.
			if ((keys & 0x400020) != 0)
				heldKey = 6;
			else if ((keys & 0x100004) != 0)
				heldKey = 10;
			else if ((keys & 0x40002) != 0)
				heldKey = 4;
			else if ((keys & 0x1000040) != 0)
				heldKey = 8;
			else if ((keys & 0x200100) == 0 && !isKeyDown((byte) 107)) {
				if ((keys & 0x400) != 0)
					heldKey = 13;
				else if ((keys & 8) != 0)
					heldKey = 12;
				else if ((keys & 0x8000000) != 0)
					heldKey = 1;
				else
					heldKey = 0;
			} else
				heldKey = 3;
			// Masks 0x4008010 and 0x20000000 override with code 2. exitKeyPressed follows bits
			// 0x10 and 0x8000 only; updateLoading uses it to leave during the splash phases.
			if ((keys & 0x4008010) != 0) {
				heldKey = 2;
				if ((keys & 0x10) == 0 && (keys & 0x8000) == 0)
					exitKeyPressed = false;
				else
					exitKeyPressed = true;
			} else
				exitKeyPressed = false;
			if ((keys & 0x20000000) != 0)
				heldKey = 2;
		} else
			heldKey = 0;

		// Codes 1 and 2 are swapped after mapping, here and for pressedKey below but not for
		// releasedKey. A held 0x8000000 key therefore reads as 2, and the keys mapped to 2 read as
		// 1.
		if (heldKey == 2)
			heldKey = 1;
		else if (heldKey == 1)
			heldKey = 2;

		if (keypress != 0) {
			if ((keypress & 0x400020) != 0)
				pressedKey = 6;
			else if ((keypress & 0x100004) != 0)
				pressedKey = 10;
			else if ((keypress & 0x40002) != 0)
				pressedKey = 4;
			else if ((keypress & 0x1000040) != 0)
				pressedKey = 8;
			else if ((keypress & 0x200100) == 0 && !isKeyDown((byte) 107)) {
				if ((keypress & 0x8000000) != 0)
					pressedKey = 1;
				else if ((keypress & 0x20000000) != 0)
					pressedKey = 2;
				else if ((keypress & 0x8010) != 0)
					pressedKey = 2;
				else
					pressedKey = 0;
			} else
				pressedKey = 3;
		} else
			pressedKey = 0;

		if (keyreleases != 0) {
			if ((keyreleases & 0x400020) != 0)
				releasedKey = 6;
			else if ((keyreleases & 0x100004) != 0)
				releasedKey = 10;
			else if ((keyreleases & 0x40002) != 0)
				releasedKey = 4;
			else if ((keyreleases & 0x1000040) != 0)
				releasedKey = 8;
			else if ((keyreleases & 0x200100) == 0 && !isKeyDown((byte) 107)) {
				if ((keyreleases & 0x8000000) != 0)
					releasedKey = 1;
				else if ((keyreleases & 0x20000000) != 0)
					releasedKey = 2;
				else if ((keyreleases & 0x8010) != 0)
					releasedKey = 2;
				else
					releasedKey = 0;
			} else
				releasedKey = 3;
		} else
			releasedKey = 0;

		// The early return keeps a 2 that was just turned into 1 from being turned back into 2 by
		// the next test.
		if (pressedKey == 2) {
			pressedKey = 1;
			return;
		}
		if (pressedKey == 1)
			pressedKey = 2;
	}

	/**
	 * Marks the player caught and locks movement. The sound stop and the catch sound happen only
	 * on the first call; later calls only refresh the caught action.
	 */
	public static void catchPlayer() {
		if (!playerCaught) {
			stopSound(-1);
			playSound(effectChannel, 14);
		}
		playerAction = 30 + facing;
		playerCaught = true;
		movementLocked = true;
	}

	/**
	 * Places the piece that useTool queued: type 6 in state 0, or type 2 in state 2 when flipped
	 * (horizontal directions) and state 0 otherwise.
	 */
	private void flushQueuedAction() {
		if (actionQueued) {
			actionQueued = false;
			if (queuedPieceType == 6) {
				placePiece(queuedPieceX, queuedPieceY, 6, 0);
			}
			if (queuedPieceType == 2 && queuedFlipped) {
				placePiece(queuedPieceX, queuedPieceY, 2, 2);
				return;
			}
			if (queuedPieceType == 2) {
				placePiece(queuedPieceX, queuedPieceY, 2, 0);
			}
		}
	}

	private void queueAction(int x, int y, int type, boolean flipped) {
		actionQueued = true;
		this.queuedPieceX = x;
		this.queuedPieceY = y;
		this.queuedPieceType = type;
		this.queuedFlipped = flipped;
	}

	/**
	 * Applies the affordable tool to the half cell two steps ahead in dir, using facing when dir
	 * is 4. A tool is affordable when its cost is no more than the items collected, itemCount -
	 * itemsLeft. The primary tool is tried first, only one tool is used per call, and that slot is
	 * then emptied.
	 */
	private void useTool(int dir, int x, int y) {
		if (dir == 4)
			dir = facing;
		if (dir == 0) {
			y -= 2;
		} else if (dir == 1) {
			y += 2;
		} else if (dir == 2) {
			x += 2;
		} else if (dir == 3) {
			x -= 2;
		}
		// Pixel centre of the target: half cell 6 with 16-pixel tiles gives (6 + 1) * 16 >> 1 =
		// 56.
		int px = (x + 1) * tileWidth >> 1;
		int py = (y + 1) * tileHeight >> 1;

		if (primaryTool != 0 && primaryToolCost <= itemCount - itemsLeft) {
			if (primaryTool == 1) {
				queueAction(px, py, 2, dir >> 1 == 1);
			}
			if (primaryTool == 2) {
				queueAction(px, py, 6, true);
			}
			if (primaryTool == 3) {
				rotatePieces(x, y);
			}
			primaryTool = 0;
			hudDirty = true;
			return;
		}
		if (secondaryTool != 0 && secondaryToolCost <= itemCount - itemsLeft) {
			if (secondaryTool == 1) {
				queueAction(px, py, 2, dir >> 1 == 1);
			}
			if (secondaryTool == 2) {
				queueAction(px, py, 6, true);
			}
			if (secondaryTool == 3) {
				rotatePieces(x, y);
			}
			secondaryTool = 0;
			hudDirty = true;
		}
	}

	/**
	 * Turns every type 0 piece on the half cell by changing only the low two bits of its state,
	 * along the cycle 0, 2, 1, 3, 0. State 5 (low bits 1) becomes 7.
	 */
	private static void rotatePieces(int x, int y) {
		for (int i = 0; i < PieceTable.count; i++) {
			if (PieceTable.typeOf(PieceTable.pieces[i]) == 0 && PieceTable.xOf(PieceTable.pieces[i]) == x
					&& PieceTable.yOf(PieceTable.pieces[i]) == y) {
				int plane = PieceTable.stateOf(PieceTable.pieces[i]);
				int next = plane;
				if (plane - (plane >> 2 << 2) == 0) {
					next += 2;
				} else if (next - (next >> 2 << 2) == 1) {
					next += 2;
				} else if (next - (next >> 2 << 2) == 2) {
					next--;
				} else if (next - (next >> 2 << 2) == 3) {
					next -= 3;
				}
				pieceTable.setState(PieceTable.pieces[i], next);
			}
		}
	}

	/**
	 * Starts the tool action when the half cell two steps ahead suits the tool. Tool 1 needs tile
	 * kind 3 or 4, tool 2 needs isOpenAt and tool 3 needs hasTurnableAt. Action 24 + direction is
	 * the range that updatePieces watches to call useTool when the animation ends.
	 */
	private void checkToolTarget(boolean primary) {
		int ex = playerX;
		int ey = playerY;
		int effectDir;
		if ((effectDir = this.moveDirection) == 4)
			effectDir = facing;
		if (effectDir == 0) {
			ey -= 2;
		} else if (effectDir == 1) {
			ey += 2;
		} else if (effectDir == 2) {
			ex += 2;
		} else if (effectDir == 3) {
			ex -= 2;
		}
		if (primary && primaryTool == 1 && (cellTypes[ex >> 1][ey >> 1] == 4 || cellTypes[ex >> 1][ey >> 1] == 3)
				|| primary && primaryTool == 2 && PieceTable.isOpenAt(ex, ey)
				|| primary && primaryTool == 3 && PieceTable.hasTurnableAt(ex, ey)
				|| !primary && secondaryTool == 1 && (cellTypes[ex >> 1][ey >> 1] == 4 || cellTypes[ex >> 1][ey >> 1] == 3)
				|| !primary && secondaryTool == 2 && PieceTable.isOpenAt(ex, ey)
				|| !primary && secondaryTool == 3 && PieceTable.hasTurnableAt(ex, ey)) {
			playerAction = 24 + effectDir;
			actionBlocked = true;
		}
	}

	/**
	 * Runs for the action key only while the player is idle or walking (actions 0-3). A usable
	 * tool takes priority, and once it has started an action no stone is thrown. Otherwise a throw
	 * (20 + facing) starts when spawnReady is set, stones remain and the player animation is below
	 * 4.
	 */
	private void checkActions() {
		if (playerAction > 3)
			return;
		if (primaryTool != 0 && primaryToolCost <= itemCount - itemsLeft) {
			checkToolTarget(true);
		} else if (secondaryTool != 0 && secondaryToolCost <= itemCount - itemsLeft) {
			checkToolTarget(false);
		}
		if (playerAction >= 24 && playerAction <= 27)
			return;
		if (spawnReady && stonesLeft > 0 && getAnimation(playerInstance) <= 3) {
			playerAction = 20 + facing;
			actionBlocked = true;
			spawnReady = false;
			playSound(effectChannel, 12);
		}
	}

	/**
	 * Turns this tick's keys into playerAction, the code updatePieces uses to pick the player
	 * animation. 0-3 are walk or idle, 4-7 bump, 12-15 push, 20-23 throw and 24-27 tool; 34 and 35
	 * come from type 24 pieces. It also leaves play for the menu on codes 1 and 2.
	 */
	private void handleMovement() {
		int x = playerX;
		int y = playerY;

		// facing takes the previous tick's move before new input is read, and skips the value 4.
		if (moveDirection != 4)
			facing = moveDirection;
		// Only a fresh press moves, and nothing moves while movement is locked.
		if (!movementLocked && pressedKey == 4) {
			moveDirection = 0;
			y--;
		} else if (!movementLocked && pressedKey == 8) {
			moveDirection = 1;
			y++;
		} else if (!movementLocked && pressedKey == 10) {
			moveDirection = 3;
			x--;
		} else if (!movementLocked && pressedKey == 6) {
			moveDirection = 2;
			x++;
		} else
			moveDirection = 4;

		// Code 1 opens the menu over the game. Code 2 stops the sound, keeps it as resumeSound and
		// opens the menu at a fixed cp.
		if (heldKey == 1 && state == 2) {
			menuScreen.loadScript(7174);
			GameScreen.jumpToMenu();
			menuScreen.is_menu = true;
			state = 1;
			clearKeys();
		} else if (heldKey == 2 && state == 2) {
			resumeSound = currentSound;
			stopSound(-1);
			menuScreen.loadScript(7174);
			GameScreen.cp = 61;
			menuScreen.skipped = true;
			menuScreen.is_menu = true;
			state = 1;
			clearKeys();
		} else {
			// A caught player ignores the action key and every check below.
			if (playerCaught) {
				return;
			}
			actionPressed = !movementLocked && heldKey == 3;
		}

		// type 24 pieces next to the player force it along
		if (playerY > 2 && (PieceTable.typeOf(pieceGrid[playerX][playerY - 1]) == 24
				|| PieceTable.typeOf(pieceGrid[playerX][playerY]) == 24 && checkCurrentCell
				|| PieceTable.typeOf(pieceGrid[playerX][playerY - 2]) == 24)) {
			// With a type 24 piece on or just above the player, a player unable to move two half
			// cells down is held in action 35. Otherwise an upward move becomes a plain walk at
			// once.
			if (!pieceTable.canMove(PieceTable.pieces[PieceTable.indexOfType(16)], 1, playerX, playerY + 2)) {
				playerAction = 35;
				actionBlocked = true;
			} else if (moveDirection == 0) {
				playerAction = 0;
				actionBlocked = false;
				return;
			}
		}
		if (playerY < 2 * mapRows - 3 && (PieceTable.typeOf(pieceGrid[playerX][playerY + 1]) == 24
				|| PieceTable.typeOf(pieceGrid[playerX][playerY]) == 24
				|| PieceTable.typeOf(pieceGrid[playerX][playerY + 2]) == 24)) {
			// Same rule for a type 24 piece on or below the player, with action 34 and a downward
			// walk.
			if (!pieceTable.canMove(PieceTable.pieces[PieceTable.indexOfType(16)], 0, playerX, playerY - 2)) {
				playerAction = 34;
				actionBlocked = true;
			} else if (moveDirection == 1) {
				playerAction = 1;
				actionBlocked = false;
				return;
			}
		}

		if (actionPressed) {
			checkActions();
		}
		// A committed action beyond walking runs to its end.
		if (actionBlocked && playerAction > 3)
			return;
		// No direction pressed means idle, facing the last direction.
		if (moveDirection == 4) {
			actionBlocked = false;
			playerAction = facing;
			return;
		}
		// A blocked move plays the bump animation 4 + direction and holds the player.
		if (!pieceTable.canMove(PieceTable.pieceOf(playerInstance), moveDirection, x, y)) {
			actionBlocked = true;
			playerAction = 4 + moveDirection;
			return;
		}

		// canStep finds a pushable piece ahead. canPass then asks whether that piece can move on:
		// if it can, the player simply walks; if not, canPass stores the piece in pendingType and
		// the player pushes.
		if (canStep(moveDirection, x, y)) {
			if (canPass(moveDirection, x, y)) {
				actionBlocked = false;
				playerAction = moveDirection;
				return;
			}

			// -999 comes from a shared half cell. The pushed piece is then found by scanning every
			// piece on the target, and the last pushable one found wins.
			if (pendingType == -999) {
				int cx = x;
				int cy = y;
				if (moveDirection == 0) {
					cy--;
				} else if (moveDirection == 1) {
					cy++;
				}
				if (moveDirection == 2) {
					cx++;
				}
				if (moveDirection == 3) {
					cx--;
				}
				for (int ii = 0; ii < PieceTable.count; ii++) {
					if (PieceTable.xOf(PieceTable.pieces[ii]) == cx && PieceTable.yOf(PieceTable.pieces[ii]) == cy
							&& isPushable(PieceTable.pieces[ii])) {
						pendingType = PieceTable.pieces[ii];
					}
				}
			}
			actionBlocked = true;
			playerAction = 12 + moveDirection;
			// The pushed piece gets the state for the push direction: a type 3 piece only when its
			// state is above 3, and any other piece 13 + direction unless it is already in 13..16.
			// Each such change is flagged so updatePieces restarts its animation.
			if (PieceTable.typeOf(pendingType) == 3) {
				if (PieceTable.stateOf(pendingType) > 3) {
					pieceTable.setState(pendingType, moveDirection);
					pieceTable.setChanged(pendingType, true);
				}
			} else if (PieceTable.stateOf(pendingType) > 16 || PieceTable.stateOf(pendingType) < 13) {
				pieceTable.setState(pendingType, 13 + moveDirection);
				pieceTable.setChanged(pendingType, true);
			}

			int pushedType;
			if ((pushedType = PieceTable.typeOf(pendingType)) == 3) {
				playSound(effectChannel, 11);
				return;
			}
			if (pushedType == 1) {
				playSound(effectChannel, 7);
			}
			return;
		}
		// Free cell: walk, committed until the player is aligned to a tile again.
		actionBlocked = true;
		playerAction = moveDirection;
	}

	/**
	 * One play tick. Before the level runs, it calls prepareLevel until loadStep reaches 100,
	 * which takes two ticks. It then marks the level running and shows the intro message once
	 * through state 4. After that, it measures time and runs the frame steps.
	 */
	private void updatePlay() {
		if (subState == 0) {
			state = 6;
			return;
		}
		if (!levelRunning) {
			// Keys pressed during loading are dropped.
			pressedKey = 0;
			heldKey = 0;
			releasedKey = 0;
			if (loadStep < 100) {
				prepareLevel();
				return;
			}
			levelRunning = true;
			invalidate();
			return;
		}
		if (introPending) {
			introPending = false;
			state = 4;
			setAnimation(157, 7172, 22);
			animState = 0;
			// World name and stage number: level 7 gives world string 15 and stage 2.
			headerText = instance.getString(14 + (level - 1) / 5) + " " + (level - (level - 1) / 5 * 5);
			messageText = instance.getString(103 + level - 1);
			showResults = false;
			return;
		}
		long now;
		// Real time counts only when the gap since the last tick is positive and under five
		// seconds. After a ten-second pause, for example, only frameDelta is added.
		if ((now = System.currentTimeMillis()) - lastTickMs > 0L && now - lastTickMs < 5000L) {
			elapsedMs = (int) (elapsedMs + (now - lastTickMs));
		} else {
			elapsedMs += frameDelta;
		}
		lastTickMs = now;

		// Pieces queued by tools, effects and throws are created only after the table update and
		// refresh, outside the loops over PieceTable.pieces.
		scrollCamera();
		updatePieces();
		handleMovement();
		pieceTable.update();
		PieceTable.refresh();
		flushQueuedAction();
		flushEffects();
		flushSpawn();
	}

	/**
	 * True when the half cell one step ahead lies inside the map's outer ring of half cells and
	 * holds something the player can push. A single occupant decides through isPushable. In a
	 * shared half cell (-999), any pushable piece counts unless another piece there blocks the
	 * player in that direction.
	 */
	private static boolean canStep(int dir, int x, int y) {
		if (dir == 0) {
			y--;
		} else if (dir == 1) {
			y++;
		}
		if (dir == 2) {
			x++;
		}
		if (dir == 3) {
			x--;
		}
		if (x > 0 && x < 2 * mapColumns - 1 && y > 0 && y < 2 * mapRows - 1) {
			int worker;
			if ((worker = pieceGrid[x][y]) != -999) {
				return isPushable(worker);
			}
			// several pieces share this cell, so check them one by one
			boolean hit = false;
			for (int i = 0; i < PieceTable.count; i++) {
				if (PieceTable.xOf(PieceTable.pieces[i]) == x && PieceTable.yOf(PieceTable.pieces[i]) == y) {
					if (isPushable(PieceTable.pieces[i])) {
						hit = true;
					} else if (pieceTable.blocks(PieceTable.pieceOf(playerInstance), PieceTable.pieces[i], dir)) {
						return false;
					}
				}
			}
			return hit;
		}
		return false;
	}

	/**
	 * Pushable pieces are any type 3, a type 1 in state 20, and types 1, 22, 23, 25 and 26 in
	 * states 12 to 16.
	 */
	private static boolean isPushable(int piece) {
		int did = PieceTable.typeOf(piece);
		int plane = PieceTable.stateOf(piece);
		if (did != 3 && (did != 1 || plane != 20)
				&& (did != 1 && did != 26 && did != 22 && did != 23 && did != 25 || plane < 12 || plane > 16)) {
			return false;
		}
		return true;
	}

	/**
	 * Looks one half cell ahead and then one more. It returns true when the piece found first can
	 * move to the second, or when either half cell lies outside the inner map. Otherwise it stores
	 * that piece in pendingType and returns false.
	 */
	private static boolean canPass(int dir, int x, int y) {
		if (dir == 0) {
			y--;
		} else if (dir == 1) {
			y++;
		}
		if (dir == 2) {
			x++;
		}
		if (dir == 3) {
			x--;
		}
		if (x > 0 && x < 2 * mapColumns - 1 && y > 0 && y < 2 * mapRows - 1) {
			int worker = pieceGrid[x][y];
			if (dir == 0) {
				y--;
			} else if (dir == 1) {
				y++;
			}
			if (dir == 2) {
				x++;
			}
			if (dir == 3) {
				x--;
			}
			if (x > 0 && x < 2 * mapColumns - 1 && y > 0 && y < 2 * mapRows - 1) {
				if (pieceTable.canMove(worker, dir, x, y)) {
					return true;
				}
				pendingType = worker;
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Measures the top bar once. The left and right panels sit at the screen edges, the centre
	 * panel is centred on x 120, and filler tiles the gaps. With a 40-pixel left panel and a
	 * 60-pixel centre panel the left gap is 120 - (40 + 30) = 50 pixels. Frame rects come as five
	 * shorts each, and icon anchors are taken from rect centres.
	 */
	private void layoutHud() {
		if (headerHeight < 0) {
			int[] worker = new int[4];
			setAnimation(152, 7172, 3);
			setAnimation(153, 7172, 4);
			setAnimation(154, 7172, 5);
			setAnimation(158, 7172, 29);
			getAnimationBounds(uiSprites, 152, 0, 300, 0, worker);
			leftPanelWidth = worker[2];
			leftFillStart = leftPanelWidth;
			headerHeight = worker[3];
			getAnimationBounds(uiSprites, 153, 0, 300, 0, worker);
			rightPanelWidth = worker[2];
			getAnimationBounds(uiSprites, 154, 0, 300, 0, worker);
			centerPanelWidth = worker[2];
			getAnimationBounds(uiSprites, 154, 0, 300, 0, worker);
			centerPanelWidth = worker[2];
			setAnimation(155, 7172, 6);
			getAnimationBounds(uiSprites, 155, 0, 300, 0, worker);
			fillerWidth = worker[2];
			rightFillStart = 120 + (centerPanelWidth >> 1);
			leftFillLength = (240 >> 1) - (leftPanelWidth + (centerPanelWidth >> 1));
			rightFillLength = 120 - (rightPanelWidth + (centerPanelWidth >> 1));
			short[] splitData = new short[10];
			getFrameRects(splitData, 154, 0);
			primaryToolX = splitData[0] + (splitData[2] >> 1);
			primaryToolY = splitData[1] + (splitData[3] >> 1);
			secondaryToolX = splitData[5] + (splitData[7] >> 1);
			secondaryToolY = splitData[6] + (splitData[8] >> 1);
			getFrameRects(splitData, 152, 0);
			stageLabelX = splitData[0] + (splitData[2] >> 1);
			stageLabelY = splitData[1] + splitData[3];
			getFrameRects(splitData, 153, 0);
			stoneCountX = splitData[0] + (splitData[2] >> 1);
			stoneCountY = splitData[1] + splitData[3];
		}
	}

	/**
	 * Shows each tool icon in one look (frames 16, 2 or 4) when collected items, itemCount -
	 * itemsLeft, cover its cost, and in the other look (17, 3 or 5) otherwise. Any tool other than
	 * 2 or 3 uses the frames of tool 1.
	 */
	public static void updateToolIcons() {
		if (primaryToolCost <= itemCount - itemsLeft) {
			if (primaryTool == 3) {
				instance.setAnimation(159, 6144, 16);
			} else if (primaryTool == 2) {
				instance.setAnimation(159, 6151, 2);
			} else {
				instance.setAnimation(159, 6147, 4);
			}
		} else if (primaryTool == 3) {
			instance.setAnimation(159, 6144, 17);
		} else if (primaryTool == 2) {
			instance.setAnimation(159, 6151, 3);
		} else {
			instance.setAnimation(159, 6147, 5);
		}
		if (secondaryToolCost <= itemCount - itemsLeft) {
			if (secondaryTool == 3) {
				instance.setAnimation(160, 6144, 16);
				return;
			}
			if (secondaryTool == 2) {
				instance.setAnimation(160, 6151, 2);
				return;
			}
			instance.setAnimation(160, 6147, 4);
			return;
		}
		if (secondaryTool == 3) {
			instance.setAnimation(160, 6144, 17);
			return;
		}
		if (secondaryTool == 2) {
			instance.setAnimation(160, 6151, 3);
			return;
		}
		instance.setAnimation(160, 6147, 5);
	}

	/**
	 * Runs once per level, since onLevelHeader clears primaryToolSprites. It picks the sprite
	 * arrays for both tools and starts their icons on frames 17, 3 or 5.
	 */
	private void initToolSprites() {
		if (primaryToolSprites == null) {
			if (primaryTool == 3) {
				setAnimation(159, 6144, 17);
				primaryToolSprites = rotatorSprites;
			} else if (primaryTool == 2) {
				setAnimation(159, 6151, 3);
				primaryToolSprites = trapSprites;
			} else {
				setAnimation(159, 6147, 5);
				primaryToolSprites = wallSprites;
			}
			if (secondaryTool == 3) {
				setAnimation(160, 6144, 17);
				secondaryToolSprites = rotatorSprites;
				return;
			}
			if (secondaryTool == 2) {
				setAnimation(160, 6151, 3);
				secondaryToolSprites = trapSprites;
				return;
			}
			setAnimation(160, 6147, 5);
			secondaryToolSprites = wallSprites;
		}
	}

	private void drawTools(Graphics g, int x, int y) {
		initToolSprites();
		if (primaryTool != 0)
			drawAnimation(g, primaryToolSprites, 159, x + primaryToolX, y + primaryToolY, 0);
		if (secondaryTool != 0)
			drawAnimation(g, secondaryToolSprites, 160, x + secondaryToolX, y + secondaryToolY, 0);
	}

	// The bar at the top of the playing screen.
	private void drawHud(Graphics g) {
		layoutHud();

		if (!fullRepaint && !hudDirty) {
			return;
		}
		setFont(mainFont);
		// Filler tiles go down first under the left half; the panels and the right-hand filler
		// follow.
		for (int i = 0; i < 120; i += fillerWidth) {
			drawAnimation(g, uiSprites, 155, i, 0, 0);
		}
		drawAnimation(g, uiSprites, 152, 0, 0, 0);
		worldIcons[worldIndex].draw(g, worldIconX, worldIconY, 0);
		drawString(g, String.valueOf(stageInWorld), stageLabelX, stageLabelY, 33);
		for (int i = 0; i < rightFillLength; i += fillerWidth) {
			drawAnimation(g, uiSprites, 155, rightFillStart + i, 0, 0);
		}
		for (int i = 0; i < leftFillLength; i += fillerWidth) {
			drawAnimation(g, uiSprites, 155, leftFillStart + i, 0, 0);
		}
		drawAnimation(g, uiSprites, 154, 120, 0, 0);
		drawTools(g, 120, 0);
		drawAnimation(g, uiSprites, 153, 240, 0, 0);
		drawString(g, String.valueOf(stonesLeft), stoneCountX + 240, stoneCountY, 33);
		hudDirty = false;
	}

	/**
	 * At subState 0 it checks whether all 30 levels are done (level above 30). If so, it frees the
	 * map, loads the ending and moves to subState 1; otherwise play resumes. In subState 1 it
	 * types the text out and pages through it on confirm keys. After the last page it loads the
	 * menu script, and the state = 1 at the end overwrites the state 2 set there.
	 */
	private void updateEnding() {
		switch (subState) {
		case 0:
			if (level > 30) {
				messageText = getString(169);
				textTimer = 0;
				textShown = 0;
				textLength = 0;

				tileMap.release();
				tileMap = null;

				endingSprites = loadSprites(13313);
				levelRunning = false;
				loadStep = 0;
				new StringBuffer(String.valueOf(getString(32))).append(getString(41)).toString();
				setAnimation(149, 13312, 0);
				setAnimation(156, 7172, 26);

				subState = 1;
				return;
			}
			subState = -1;
			state = 2;
			return;
		case 1: {
			updateAnimation(156, frameDelta);
			updateAnimation(149, frameDelta);
			textTimer += frameDelta;
			// Characters appear as textTimer passes 10 ms steps. From 0, a 40 ms tick adds three
			// and keeps 10 ms for the next tick.
			while (textTimer > 10) {
				textTimer -= 10;
				textLength++;
			}
			// Code 1 while pages remain skips the rest: the text is emptied and the key is
			// rewritten to 3, so the confirm path below finishes at once.
			if (heldKey == 1 && !remainingText.equals("")) {
				textLength = 1;
				messageText = "";
				remainingText = "";
				heldKey = 3;
			}

			// Continues only on 3, on 8 or 1 while pages remain, or on 2 on the last page.
			if (heldKey != 3 && (heldKey != 8 || remainingText.equals(""))
					&& (heldKey != 2 || !remainingText.equals(""))
					&& (heldKey != 1 || remainingText.equals(""))) {
				return;
			}
			// The first confirm shows the whole page at once; the next one turns the page.
			if (textLength < messageText.length() - remainingText.length()) {
				textLength = messageText.length() - remainingText.length();
				return;
			}
			if (remainingText.equals("")) {
				state = 2;
				animState = 6;
				endingSprites = null;
				menuScreen.loadScript(7174);
				GameScreen.cp = 64;
				menuScreen.is_menu = false;
				subState = -1;
				break;
			}
			messageText = remainingText;
			textTimer = 0;
			textShown = 0;
			textLength = 0;
			return;
		}
		default:
			break;
		}
		state = 1;
	}

	public static void resetTimers() {
		textTimer = 0;
		textShown = 0;
		textLength = 0;
	}

	// Reveals the message text over time and moves on once the player confirms.
	private void updateMessage() {
		updateAnimation(156, frameDelta);
		textTimer += frameDelta;
		while (textTimer > 10) {
			textTimer -= 10;
			textLength++;
		}

		// With a message of at most one character, code 2 is treated like 1.
		if (messageText.length() <= 1 && heldKey == 2) {
			textTimer = 0;
			textShown = 1;
			textLength = 1;
			messageText = " ";
			remainingText = "";
			heldKey = 1;
		}

		// Code 1 on a longer message skips the text by replacing it with a single space.
		if (messageText.length() > 1 && heldKey == 1) {
			textTimer = 0;
			textShown = 1;
			textLength = 1;
			messageText = " ";
			remainingText = "";
		}
		// Confirm is a one-character message with code 1, code 3, or code 8 while pages remain.
		if (messageText.length() == 1 && heldKey == 1 || heldKey == 3
				|| heldKey == 8 && !remainingText.equals("")) {
			if (textLength < messageText.length() - remainingText.length()) {
				textLength = messageText.length() - remainingText.length();
				return;
			}
			if (remainingText.equals("") || remainingText.equals(" ")) {
				// level has already moved past the finished one, so level % 5 == 1 means the fifth
				// stage of a world was cleared (finishing level 5 leaves level 6). That path opens
				// the next chapter in the menu, or from level 30 on leaves state 6 and subState 0
				// for updateEnding. Other finished levels return to play, and a running level's
				// intro message slides out through state 4.
				if (!levelRunning && level % 5 == 1) {
					state = 6;
					subState = 0;
					GameScreen.stageId = 0;
					GameScreen.chapterIndex++;

					menuScreen.loadScript(7174);
					if (level < 30) {
						GameScreen.cp = 64;
						menuScreen.is_menu = false;
						state = 1;
						clearKeys();
					}
				} else if (!levelRunning) {
					state = 2;
				} else {
					state = 4;
					animState = 6;
					setAnimation(157, 7172, 23);
				}

				int oldTime = level - 2;
				if (!levelRunning && oldTime >= 0 && instance.elapsedMs > 1000
						&& instance.elapsedMs / 1000 < instance.bestTimes[oldTime]) {
					instance.bestTimes[oldTime] = (short) (instance.elapsedMs / 1000);
					instance.saveProgress();
				}
				showResults = false;
				return;
			}
			messageText = remainingText;
			textTimer = 0;
			textShown = 0;
			textLength = 0;
		}
	}

	// Slides the message box in and out.
	private void updateMessageBox() {
		getAnimationBounds(uiSprites, 157, 0, 0, 0, textBoxRect);

		switch (animState) {
		// Sliding in: a confirm key jumps slideOffset to 256. When animation 157 ends, the box
		// rests on frame 23.
		case 0:
			if (heldKey == 3 || heldKey == 8 || heldKey == 2) {
				slideOffset = 256;
			}
			if (!updateAnimation(157, frameDelta)) {
				setAnimation(157, 7172, 23);
				animState = 1;
				slideOffset = 0;
				return;
			}
			break;
		case 1:
			// Pause before the text. slideOffset grows by frameDelta * 10 / 32, which is 12 per 40
			// ms tick, so 256 is reached after 22 ticks, about 0.9 s; fastText halves that. A
			// confirm key or missing messageSprites ends it at once, and the text starts in state
			// 3.
			if (!fastText) {
				slideOffset += frameDelta * 10 >> 5;
			} else {
				slideOffset += 2 * (frameDelta * 10 >> 5);
			}
			if (heldKey != 3 && heldKey != 8 && heldKey != 2 && slideOffset < 256 && messageSprites != null) {
				break;
			}
			slideOffset = 0;
			textTimer = 0;
			textShown = 0;
			textLength = 0;
			setAnimation(156, 7172, 26);
			state = 3;
			return;
		case 2:
			return;
		case 3:
			return;
		case 4:
			return;
		case 5:
			return;
		// Slide out after the intro message: the same timer runs, then frame 24 plays in state 7
		// until it ends, and play resumes in state 2.
		case 6:
			if (heldKey == 3 || heldKey == 8 || heldKey == 2) {
				slideOffset = 256;
				animState = 7;
			}
			if (!fastText) {
				slideOffset += frameDelta * 10 >> 5;
			} else {
				slideOffset += 2 * (frameDelta * 10 >> 5);
			}
			if (slideOffset < 256 && messageSprites != null) {
				break;
			}
			setAnimation(157, 7172, 24);
			animState = 7;
			slideOffset = 0;
			return;
		case 7:
			if (updateAnimation(157, frameDelta) && slideOffset < 256) {
				break;
			}
			state = 2;
			animState = 1;
			slideOffset = 0;
			return;
		default:
			// Any other step only waits for the timer before starting the text.
			if (!fastText) {
				slideOffset += frameDelta * 10 >> 5;
			} else {
				slideOffset += 2 * (frameDelta * 10 >> 5);
			}
			if (slideOffset >= 256) {
				slideOffset = 0;
				textTimer = 0;
				textShown = 0;
				textLength = 0;
				setAnimation(156, 7172, 26);
				state = 3;
			}
			break;
		}
	}

	/**
	 * Reads the save record first because the chosen style index is stored there. -1 means none
	 * has been chosen and loads the default string set.
	 */
	private void loadLanguage() {
		readSaveData();
		if (GameScreen.styleIndex == -1) {
			loadStrings(8192);
		} else {
			loadStrings(GameScreen.styleIds[GameScreen.styleIndex]);
		}
		stringsLoaded = true;
	}

	/**
	 * Runs the start-up sequence one step per tick. Phase 0 loads the splash, phase 1 shows it for
	 * just over 3 s while the strings load, and phases 15 and 2 play two animations. Phases 3 to
	 * 13 load fonts, menu, sound, sprites and animations while loadProgress climbs. Phase 14 plays
	 * a final animation and phase 17 hands updates to the menu screen.
	 */
	private void updateLoading(int delta) {
		// An exit key during phases 1, 15 and 19 goes straight to the exit state.
		if (exitKeyPressed && (loadPhase == 15 || loadPhase == 1 || loadPhase == 19)) {
			state = 9;
			return;
		}
		switch (loadPhase) {
		case 0:
			splashImage = loadImage(5120);
			logoSprites = loadSprites(2052);
			splashDirty = true;
			loadingSprites = loadSprites(2049);
			loadAnimations(7169);
			setResident(7169, true);
			setAnimation(165, 7169, 3);
			readSaveData();
			loadPhase = 1;
			return;
		case 1:
			if (!stringsLoaded) {
				loadLanguage();
			}
			if (loadTimer > 3000) {
				loadPhase = 15;
				loadTimer = 0;
				loadAnimations(7173);
				setAnimation(100, 7173, 0);
				return;
			}
			loadTimer += delta;
			return;
		case 2:
			if (logoFinished) {
				loadPhase = 3;
				firstLoadFrame = true;
				splashImage = null;
				logoSprites = null;
				textFont = loadSprites(4096);
				mainFont = loadSprites(4097);
				setFont(textFont);
				lineHeight = getFontHeight();
				setFont(mainFont);
				setAnimation(100, 7169, 1);
			}
			// logoFinished is read before it is updated, so phase 3 starts one tick after the
			// animation ends.
			logoFinished = !updateAnimation(100, delta);
			return;
		case 3:
			uiSprites = loadSprites(2051);
			buttonSprites = loadSprites(2050);
			mainFont = loadSprites(4097);
			// loadProgress adds up to 88 over phases 3 to 12 (8, 8, 40, 10, 2, 5, 5 and 10), and
			// drawLoading shows it as a bar.
			loadProgress += 8;
			loadPhase = 4;
			return;
		case 4:
			moreGamesUrl = midlet.getAppProperty("GET_MORE_GAMES_ADDRESS");
			System.out.println("get more games " + midlet.getAppProperty("GET_MORE_GAMES_ADDRESS"));
			System.out.println("cheat code" + midlet.getAppProperty("CHEAT_CODE"));
			new Random();
			loadPhase = 5;
			return;
		case 5:
			menuScreen = new GameScreen(this);
			loadProgress += 8;
			loadPhase = 6;
			return;
		case 6:
			loadProgress += 40;
			loadPhase = 7;
			return;
		case 7:
			startSound(this);
			registerSounds();
			loadProgress += 10;
			loadPhase = 8;
			return;
		case 8:
			loadPieceSprites();
			loadProgress += 2;
			loadPhase = 9;
			return;
		case 9:
			loadHudSprites();
			loadPhase = 10;
			return;
		case 10:
			loadPieceAnimations();
			loadProgress += 5;
			loadPhase = 11;
			return;
		case 11:
			loadUiAnimations();
			loadProgress += 5;
			loadPhase = 12;
			return;
		case 12:
			initCounterIcon();
			menuScreen.loadScript(7174);
			tileTypeTable = null;
			saveFailed = !saveProgress();
			loadProgress += 10;
			loadPhase = 13;
			return;
		case 13:
			loadLevel(null);
			loadPhase = 14;
			setAnimation(100, 7169, 2);
			return;
		case 14:
			// The first tick of this phase passes zero time, so the animation starts on its first
			// frame.
			if (firstLoadFrame) {
				firstLoadFrame = false;
				delta = 0;
			}
			// When the animation ends the menu takes over. Its first step depends on whether the
			// save failed and on whether a style has been chosen.
			if (!updateAnimation(100, delta)) {
				loadPhase = 17;
				if (saveFailed) {
					GameScreen.cp = 83;
					loadPhase = 17;
					return;
				}
				if (GameScreen.styleIndex == -1) {
					GameScreen.setStartPosition();
					return;
				}
				GameScreen.advance();
				return;
			}
			break;
		case 15:
			if (!updateAnimation(100, delta)) {
				if (loadTimer > 3000) {
					loadPhase = 2;
					setAnimation(100, 7169, 0);
					return;
				}
				loadTimer += delta;
				return;
			}
			loadTimer += delta;
			return;
		case 16:
			splashImage = null;
			logoSprites = null;
			// A value with no case, so later calls take the default branch and do nothing.
			loadPhase = 0xDEADBEEF;
			state = 1;
			GameScreen.resetPosition();
			break;
		case 17:
			menuScreen.update(delta);
			return;
		case 19:
			// Waits for the action key, then shows the splash again.
			if (heldKey != 3 && pressedKey != 3) {
				break;
			}
			loadPhase = 1;
			return;
		case 20:
			// splashDone is set by drawLoading once it has drawn phase 20.
			if (splashDone) {
				loadPhase = 0;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Places the camera on the player at once when prepareLevel finishes. The target centres the
	 * player's half cell, shifted a tile right, two tiles left or a tile up depending on facing,
	 * and is clamped to the map. playerX 20 with 16-pixel tiles, a 240-pixel view and facing right
	 * gives 160 - 112 + 16 = 64. The fixed-point copy is reset so scrollCamera continues from
	 * here.
	 */
	private void centerCamera() {
		boolean facingRight = facing == 2;
		boolean facingLeft = facing == 3;
		boolean facingUp = facing == 0;

		int tempX = playerX * (tileWidth >> 1) - (viewWidth - tileWidth >> 1)
				+ (facingRight ? tileWidth : 0) - (facingLeft ? tileWidth << 1 : 0);
		int tempY = playerY * (tileHeight >> 1) - (viewHeight - tileHeight >> 1)
				+ (facingUp ? -tileHeight : 0);

		cameraX = tempX;
		cameraY = tempY;

		if (cameraX > tileWidth * mapColumns - viewWidth) {
			cameraX = tileWidth * mapColumns - viewWidth;
		}
		if (cameraY > tileHeight * mapRows - viewHeight) {
			cameraY = tileHeight * mapRows - viewHeight;
		}
		if (cameraY < 0)
			cameraY = 0;
		if (cameraX < 0)
			cameraX = 0;
		cameraFineX = cameraX << 8;
		cameraFineY = cameraY << 8;

		invalidate();
		tileMap.setView(cameraX, cameraY);
	}

	// Eases the camera towards the player using 8-bit fixed point positions.
	private void scrollCamera() {
		boolean facingRight = facing == 2;
		boolean facingLeft = facing == 3;
		boolean facingUp = facing == 0;

		int tempX = playerX * (tileWidth >> 1) - (viewWidth - tileWidth >> 1)
				+ (facingRight ? tileWidth : 0) - (facingLeft ? tileWidth << 1 : 0);
		int tempY = playerY * (tileHeight >> 1) - (viewHeight - tileHeight >> 1)
				+ (facingUp ? -tileHeight : 0);

		int dx = tempX;
		int dy = tempY;

		// Each tick closes the gap by gap * frameDelta / 256 pixels. 64 pixels away with a 40 ms
		// tick moves 10 pixels, so the camera slows as it nears the target.
		int distanceX = (tempX - cameraX) * frameDelta;
		int distanceY = (tempY - cameraY) * frameDelta;
		cameraFineX += distanceX;
		cameraFineY += distanceY;
		cameraX = cameraFineX >> 8;
		cameraY = cameraFineY >> 8;

		// Clamping counts as arriving: dx and dy take the camera's value, so that axis asks for no
		// repaint.
		if (cameraX < 0) {
			cameraFineX = 0;
			cameraX = 0;
			dx = cameraX;
		} else if (cameraX > tileWidth * mapColumns - viewWidth) {
			cameraX = tileWidth * mapColumns - viewWidth;
			cameraFineX = cameraX << 8;
			dx = cameraX;
		}

		if (cameraY < 0) {
			cameraFineY = 0;
			cameraY = 0;
			dy = cameraY;
		} else if (cameraY > tileHeight * mapRows - viewHeight) {
			cameraY = tileHeight * mapRows - viewHeight;
			cameraFineY = cameraY << 8;
			dy = cameraY;
		}
		if (cameraLocked && dx == cameraX && dy == cameraY) {
			cameraLocked = false;
		}
		// Repaints while the camera is still short of its target.
		if (dx != cameraX || dy != cameraY) {
			invalidate();
		}
		if (cameraX < 0)
			cameraX = 0;
		if (cameraY < 0)
			cameraY = 0;

		tileMap.setView(cameraX, cameraY);
	}

	/**
	 * Draws the screen for the current state; menus and messages draw the game world under them
	 * when it is visible.
	 */
	public final void render(Graphics g) {
		switch (state) {
		case 0:
			drawLoading(g);
			return;
		case 1:
			if (fullRepaint) {
				menuScreen.forceRedraw = true;
				menuScreen.repaintPanel = true;
			}
			if (previousState != -1) {
				// draw the paused screen underneath the menu
				state = previousState;
				// drawWorld decides from state what to draw, which is why state holds
				// previousState only during this drawing and goes back to 1 straight after.
				if (previousState == 2 || menuScreen.is_menu) {
					if (menuScreen.forceRedraw) {
						drawWorld(g);
					}
					footerDirty = true;
				}
				state = 1;
			} else if (menuScreen.is_menu) {
				if (menuScreen.forceRedraw || fullRepaint) {
					invalidate();
					drawWorld(g);
				}
				footerDirty = true;
			}
			menuScreen.paint(g);
			return;
		case 2:
			System.out.println("canvas full repaint" + fullRepaint);
			System.out.println("startOverlay" + startOverlay);
			drawWorld(g);
			footerDirty = true;
			// The footer is drawn here only when no splash text was drawn, and either a full
			// repaint is asked for or a level runs unpaused.
			if (!fullRepaint && (!levelRunning || previousState != -1) || overlayDrawn) {
				break;
			}
			drawFooter(g, -1, -1);
			return;
		case 3:
			if (fullRepaint || repaintAll) {
				// The results screen draws on black instead of the world.
				if (showResults) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 300);
				} else {
					drawWorld(g);
					drawFooter(g, -1, -1);
				}
				repaintAll = false;
			}
			drawMessage(g);
			return;
		case 4:
			footerDirty = true;
			if (fullRepaint || repaintAll) {
				repaintAll = false;
			}
			drawMessageBox(g);
			return;
		case 6:
			drawEnding(g);
			return;
		case 8:
			if (!stringsLoaded) {
				loadLanguage();
			}
			drawSplash(g, getString(176));
			return;
		case 9:
			if (stringsLoaded)
				drawSplash(g, getString(178));
			else
				drawSplash(g, "Exiting...");
			// Tells tick to quit now that the exit splash is drawn.
			exitRequested = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the message box while it slides in (animState 0) or out (7). The world and footer are
	 * drawn clipped to the 62-pixel band at y 300, then the box and its panel clipped to the band
	 * at y 238. When the box shrinks between frames, the rows it covered before are painted black
	 * first.
	 */
	private void drawMessageBox(Graphics g) {
		short[] soffsets = new short[5];

		switch (animState) {
		case 0:
			saveClip(g);
			g.setClip(0, 300, 240, 62);
			drawWorld(g);
			footerDirty = true;
			drawFooter(g, -1, -1);
			g.setClip(0 + GameScreen.shiftX, 238, 240, 62);

			if (messageText.length() > 1) {
				drawAnimation(g, uiSprites, 157, 0 + GameScreen.shiftX, 300, 0);
				getFrameRects(soffsets, 157, 0);
				drawPanel(g, soffsets[0] + 0 + GameScreen.shiftX, soffsets[1] + 300, soffsets[2], soffsets[3], 7721, 14154);
			}

			restoreClip(g);
			return;
		case 7: {
			saveClip(g);
			getFrameRects(soffsets, 157, 0);
			getFrameRects(messageRects, 157, 0);
			int[] previous = new int[4];
			previous[0] = messageBounds[0];
			previous[1] = messageBounds[1];
			previous[2] = messageBounds[2];
			previous[3] = messageBounds[3];

			getAnimationBounds(uiSprites, 157, 0, 0, 0, messageBounds);

			if (previous[3] > messageBounds[3]) {
				g.setColor(0);
				g.fillRect(0, 300 + previous[1], 240, previous[3]);
			} else if (previous[2] > messageBounds[2]) {
				g.setColor(0);
				g.fillRect(0, 300 + previous[1], 240, messageBounds[3]);
			}
			g.setClip(0 + GameScreen.shiftX, 300, 240, 62);
			invalidate();
			drawWorld(g);
			footerDirty = true;
			drawFooter(g, -1, -1);
			g.setClip(0 + GameScreen.shiftX, 238, 240, 62);

			drawAnimation(g, uiSprites, 157, 0 + GameScreen.shiftX, 300, 0);
			drawPanel(g, soffsets[0] + 0 + GameScreen.shiftX, soffsets[1] + 300, soffsets[2], soffsets[3], 7721, 14154);

			restoreClip(g);
			break;
		}
		default:
			break;
		}
	}

	// Draws part of a line, limited to the characters revealed so far while text is typing out.
	private void drawTextPart(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
		if (state != 6 && state != 3) {
			drawSubstring(g, text, offset, length, x, y, anchor);
			return;
		}
		// textShown counts the characters drawn by earlier calls in this paint. With textLength 25
		// and 10-character lines, the first two lines draw in full, the third draws 5 characters,
		// and later lines draw nothing.
		if (textLength <= textShown) {
			return;
		}
		if (textLength > textShown + length) {
			textShown += length;
			drawSubstring(g, text, offset, length, x, y, anchor);
			return;
		}
		drawSubstring(g, text, offset, textLength - textShown, x, y, anchor);
		textShown = textLength;
	}

	// Wraps text to a width and returns the part that did not fit above the bottom line.
	private String wrapText(String string, Graphics gfx, int x, int y, int xoff, int bottom, int anchor) {
		int newl = 0;
		int testX = 0;
		int testSpace = 0;
		int spc = 0;
		int lineStart = 0;
		int length = string.length();

		// Scans until the line's pixel width reaches xoff, skipping spaces and newlines at the
		// start of the line. It remembers the last space or hyphen as the break point, and a
		// newline breaks at once.
		for (; testX < xoff && spc < length; spc++) {
			if (testX <= 0 && (string.charAt(spc) == '\n' || string.charAt(spc) == ' ')) {
				lineStart++;
			} else {
				char c = string.charAt(spc);
				// keep trailing punctuation on the same line
				if (((testX += charWidth(c)) >= xoff || c == ' ') && spc + 1 < length
						&& (string.charAt(spc + 1) == '!' || string.charAt(spc + 1) == ':'
								|| string.charAt(spc + 1) == ';' || string.charAt(spc + 1) == '?')) {
					spc++;
				}
				if (string.charAt(spc) == '\n') {
					testSpace = spc;
					newl = 0;
					break;
				}
				if (string.charAt(spc) == ' ') {
					testSpace = spc;
					newl = 0;
				} else if (string.charAt(spc) == '-') {
					testSpace = spc;
					newl = 1;
				}
			}
		}

		// Below the bottom limit nothing is drawn and the whole rest is returned, so the caller
		// can show it as the next page.
		if (y >= bottom)
			return string;

		if (spc >= length) {
			drawTextPart(gfx, string, lineStart, spc - lineStart, x, y, anchor);
			return "";
		}

		// A hyphen stays on the line it ends, while a space is dropped. The rest after the break
		// is wrapped one font height lower by recursion.
		if (newl != 0)
			drawTextPart(gfx, string, lineStart, testSpace + 1, x, y, anchor);
		else
			drawTextPart(gfx, string, lineStart, testSpace, x, y, anchor);
		return wrapText(string.substring(testSpace + 1, string.length()), gfx, x, y + getFontHeight(), xoff, bottom,
				anchor);
	}

	/**
	 * Draws the ending page over black. The ending picture is centred when narrower than the
	 * 240-pixel screen (a 200-pixel picture moves 20 pixels right), and the text is wrapped inside
	 * the picture's frame rect. The more-text marker appears once more than the page has been
	 * revealed, and the corner icon depends on whether pages remain.
	 */
	private void drawEnding(Graphics g) {
		short[] data = new short[5];
		int[] trect = new int[5];
		textShown = 0;

		setFont(textFont);

		g.setClip(0, 0, 240, 300);
		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		g.setColor(16777215);

		if (subState != 0 && subState != -1) {
			if (subState == 1) {
				getFrameRects(data, 149, 0);

				int[] lightRect = new int[4];
				getAnimationBounds(endingSprites, 149, 0, 0, 0, lightRect);

				int adjustLight = 0;
				// center the picture when it is narrower than the screen
				if (lightRect[2] < 240 && lightRect[2] > 0)
					adjustLight = 240 - lightRect[2] >> 1;

				if (data[2] != 0) {
					textX = data[0];
					textOffsetX = 0;
					textX += textOffsetX + adjustLight;
					textY = data[1];

					getSetAnimationBounds(uiSprites, 7172, 141, 0, trect);
					textRight = 240 - trect[2];
					// The text must end at least one line plus 2 pixels above the screen bottom.
					textBottom = Math.min(300 - (2 + getFontHeight()), data[1] + data[3]);
				}

				setFont(textFont);

				drawAnimation(g, endingSprites, 149, textOffsetX + adjustLight, 0, 0);
				remainingText = wrapText(messageText, g, textX, textY, textRight - textX + textOffsetX, textBottom, 20);
				if (!remainingText.equals("") && messageText.length() - remainingText.length() < textLength) {
					drawAnimation(g, uiSprites, 156, textRight + textX >> 1,
							Math.min(297, textBottom + getFontHeight() - 3), 0);
				}
				if (!remainingText.equals("")) {
					drawSetAnimation(g, uiSprites, 7172, 142, 240, 300, 0);
					return;
				}
				drawSetAnimation(g, buttonSprites, 7170, 4, 0, 300, 0);
			}
		}
	}

	// The text box at the bottom of the screen, with the level result panel when a level ends.
	private void drawMessage(Graphics g) {
		short[] data = new short[15];

		textShown = 0;
		if (messageText.length() > 1) {
			getAnimationBounds(uiSprites, 157, 0, 0, 0, textBoxRect);
			getFrameRects(data, 157, 0);

			setFont(mainFont);
			drawAnimation(g, uiSprites, 157, 0 + GameScreen.shiftX, 300, 0);
			drawString(g, headerText, data[10] + (data[12] >> 1) + 0 + GameScreen.shiftX, data[11] + data[13] + 300, 33);

			setFont(textFont);
			drawPanel(g, data[0] + 0 + GameScreen.shiftX, data[1] + 300, data[2], data[3], 7721, 14154);
		}

		int[] worker = new int[4];

		// The text area comes from the second frame rect of the box, and its width leaves room for
		// the corner icon drawn after it.
		int textLeft = data[5] + 0 + GameScreen.shiftX;
		int textTop = 300 - data[8] - getFontHeight();
		short boxWidth = data[7];
		int hb = 300 - getFontHeight();
		int textWidth;

		if (messageText.length() > 1) {
			getSetAnimationBounds(uiSprites, 7172, 142, 0, worker);
			textWidth = boxWidth - worker[2];
		} else {
			getSetAnimationBounds(buttonSprites, 7170, 4, 0, worker);
			textWidth = boxWidth - worker[2];
		}
		getSetAnimationBounds(uiSprites, 7172, 92, 0, worker);
		int bt = hb - 2 * worker[3];

		remainingText = wrapText(messageText, g, textLeft, textTop, textWidth, bt, 20);

		if (!remainingText.equals("") && messageText.length() - remainingText.length() < textLength) {
			drawAnimation(g, uiSprites, 156, 120, 293, 0);
		}
		if (messageText.length() > 1) {
			drawSetAnimation(g, uiSprites, 7172, 142, 240 - GameScreen.shiftX, 300, 0);
		} else {
			drawSetAnimation(g, buttonSprites, 7170, 4, 0, 300, 0);
		}

		g.setClip(0, 0, 240, 300);

		if (showResults) {
			int[] trect = new int[4];
			int[] trectstart = new int[4];

			getSetAnimationBounds(uiSprites, 7172, 133, 0, trect);
			getAnimationBounds(uiSprites, 157, 0, 0, 0, trectstart);

			// The results panel is centred on x 120, and vertically in the area above the box, or
			// in the full 300 pixels when no box is shown.
			int areaHeight = messageText.length() > 1 ? 300 - trectstart[3] : 300;

			int startX = 120 - (trect[2] >> 1);
			int yTrans = (areaHeight >> 1) - (trect[3] >> 1);

			drawSetAnimation(g, uiSprites, 7172, 133, startX, yTrans, 0);

			getFrameRects(data, 150, 0);
			setFont(textFont);

			drawPanel(g, startX + data[0], data[1] + yTrans, data[2], data[3], 7721, 14154);

			setFont(mainFont);
			String pTime;
			// level has already moved past the finished level, so its best time is bestTimes[level
			// - 2]. The old best is shown unless this run beat it or set the first record.
			if (elapsedSeconds >= bestTimes[level - 2] && !newRecord)
				pTime = getString(170) + "    " + formatTime(bestTimes[level - 2]);
			else
				pTime = getString(171);
			String cTime = getString(172) + "    " + formatTime(elapsedSeconds);

			// A time line too wide for the panel is split over two lines centred on the same
			// point.
			if (stringWidth(cTime) > data[5]) {
				drawString(g, getString(172), 120, data[6] + yTrans - (getFontHeight() >> 1), 17);
				drawString(g, formatTime(elapsedSeconds), 120, data[6] + yTrans + (getFontHeight() >> 1), 17);
			} else
				drawString(g, cTime, 120, data[6] + yTrans, 17);

			drawString(g, pTime, 120, data[6] + data[8] + yTrans, 33);
		}
	}

	/**
	 * Draws the start-up phase that updateLoading is in; phases 3 to 13 share one screen with the
	 * progress bar.
	 */
	private void drawLoading(Graphics g) {
		if (fullRepaint) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
		}
		switch (loadPhase) {
		case 1:
			if (!splashDirty && !fullRepaint) {
				break;
			}
			// Centres the splash image, drawn only when marked dirty or on a full repaint.
			splashWidth = splashImage.getWidth();
			splashHeight = splashImage.getHeight();
			splashX = 120 - (splashWidth >> 1);
			splashY = 150 - (splashHeight >> 1);
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			BaseCanvas.drawImageRegion(splashImage, 0, 0, splashWidth, splashHeight, g, splashX, splashY);
			splashDirty = false;
			return;
		case 2: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			getAnimationBounds(loadingSprites, 100, 0, 0, 0, loadingRect);
			getFrameRects(loadingRects, 100, 0);
			drawPanel(g, loadingRects[0] + 120, loadingRects[1] + 300, loadingRects[2], loadingRects[3], 9007, 15698);
			drawAnimation(g, loadingSprites, 100, 120, 300, 0);
			return;
		}
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			drawPanel(g, loadingRects[0] + 120, loadingRects[1] + 300, loadingRects[2], loadingRects[3], 9007, 15698);
			drawAnimation(g, loadingSprites, 100, 120, 300, 0);
			int textTop = loadingRects[6] + 300;
			drawString(g, getString(92), 120, textTop, 17);
			short[] barRects = new short[5];
			getFrameRects(barRects, 165, 0);
			drawSetAnimation(g, loadingSprites, 7169, 0, 120, 300, 0);
			// progress as a fixed point fraction of 100
			int progress;
			// Zero progress skips the division. loadProgress 56 becomes (56 << 16) / 25600 = 143
			// of 256, so a 102-pixel bar fills (102 - 2) * 143 >> 8 = 55 pixels.
			if ((progress = loadProgress << fixedShift) != 0) {
				progress = (progress << fixedShift) / fixedTimeUnit;
			}
			int barWidth = (barRects[2] - 2) * progress >> fixedShift;
			// The bar sprite is tiled across the full width, and the clip cuts it down to the
			// filled part.
			saveClip(g);
			g.setClip(120 + barRects[0], 300 + barRects[1], barWidth, barRects[3]);
			short step = loadingSprites[1].width;
			for (int i = 0; i < barRects[2]; i += step) {
				int barX = 1 + i + 120 - (barRects[2] >> 1);
				loadingSprites[1].draw(g, barX, barRects[1] + 300 + 1, 0);
			}
			restoreClip(g);
			return;
		}
		case 14:
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			getAnimationBounds(loadingSprites, 100, 0, 0, 0, loadingRect);
			if (getFrameRects(loadingRects, 100, 0) > 0) {
				drawPanel(g, 120 + loadingRects[0], loadingRects[1] + 300, loadingRects[2], loadingRects[3], 9007, 15698);
			}
			drawAnimation(g, loadingSprites, 100, 120, 300, 0);
			return;
		case 15:
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			drawAnimation(g, logoSprites, 100, 120, 150, 0);
			return;
		case 17:
			if (fullRepaint) {
				menuScreen.forceRedraw = true;
				menuScreen.repaintPanel = true;
			}
			menuScreen.paint(g);
			break;
		case 20:
			drawSplash(g, "");
			splashDone = true;
			return;
		default:
			break;
		}
	}

	public static void repaintCanvas() {
		instance.invalidate();
	}

	/**
	 * Draws map, pieces and HUD. When no level runs and none is being returned to, it shows black
	 * in state 4, nothing in state 3, and splash text otherwise. The map is centred in the space
	 * below the header minus 14 pixels (17 - 3) for the footer. With headerHeight 30 and
	 * viewHeight 200, that space is 256 pixels and the map starts at y 58.
	 */
	private void drawWorld(Graphics g) {
		if (!levelRunning && !returnToGame) {
			if (!levelRunning && state != 3) {
				if (state == 4) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 300);
					return;
				}
				drawSplash(g, getString(92));
				overlayDrawn = true;
			}
			return;
		}
		overlayDrawn = false;

		int offsetX;
		if (240 > viewWidth) {
			offsetX = 240 - viewWidth >> 1;
		} else {
			offsetX = 0;
		}

		int offsetY;
		if (300 - (headerHeight + 17 - 3) > viewHeight) {
			offsetY = headerHeight + (300 - (headerHeight + 17 - 3 + viewHeight) >> 1);
		} else {
			offsetY = headerHeight;
		}

		g.translate(offsetX, offsetY);

		if ((fullRepaint || showHints) && 300 - (headerHeight + 17 - 3) > viewHeight) {
			g.setColor(0);
			g.fillRect(-(240 - viewWidth >> 1), viewHeight, 240, 300 - (headerHeight + 17 - 3 + viewHeight) >> 1);
			g.fillRect(-(240 - viewWidth >> 1), -(300 - (headerHeight + 17 - 3 + viewHeight) >> 1), 240,
					300 - (headerHeight + 17 - 3 + viewHeight) >> 1);
		}
		if (fullRepaint && 240 > viewWidth) {
			g.setColor(0);
			g.fillRect(-(240 - viewWidth >> 1), 0, 240 - viewWidth >> 1, 300 - (headerHeight + 17 - 3));
			g.fillRect(viewWidth, 0, 240 - viewWidth >> 1, 300 - (headerHeight + 17 - 3));

			// The start overlay is drawn again when it reaches past the right edge of the view
			// into the margin.
			if (startOverlay) {
				int dispX = startOverlayX - tileMap.viewX;
				int dispY = startOverlayY - tileMap.viewY;

				int[] orect = new int[4];

				getAnimationBounds(overlaySprites, 161, 0, 0, 0, orect);

				if ((orect[2] >> 1) + dispX > viewWidth) {
					drawAnimation(g, overlaySprites, 161, dispX, dispY, 0);
				}
			}
			footerDirty = true;
		}
		g.setClip(-offsetX, -offsetY, 240, 300);
		tileMap.draw(g);
		drawPieces(g);

		g.translate(-offsetX, -offsetY);
		g.setClip(0, 0, 240, 300);

		drawHud(g);
	}

	/**
	 * Clears the screen and draws text at its centre; before mainFont exists it falls back to a
	 * system font in white.
	 */
	public final void drawSplash(Graphics g, String text) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 1;

		if (mainFont != null) {
			setFont(mainFont);
		} else {
			useSystemFont(1);
			g.setColor(16777215);
		}
		drawString(g, text, centerX, centerY, 65);
	}

	/**
	 * Two passes, so the pieces isBackgroundPiece selects always lie under the rest; the second
	 * pass skips animation instance 0. The clip keeps pieces inside the view and above the footer.
	 */
	private void drawPieces(Graphics gfx) {
		int index;

		saveClip(gfx);
		gfx.setClip(0, 0, Math.min(240, viewWidth), Math.min(viewHeight, 303 - (headerHeight + 17)));
		for (index = 0; index < PieceTable.count; index++) {
			if (isBackgroundPiece(PieceTable.pieces[index])) {
				drawPiece(gfx, PieceTable.pieces[index]);
			}
		}
		for (index = 0; index < PieceTable.count; index++) {
			int anim = PieceTable.instanceOf(PieceTable.pieces[index]);
			if (!isBackgroundPiece(PieceTable.pieces[index]) && anim != 0) {
				drawPiece(gfx, PieceTable.pieces[index]);
			}
		}
		restoreClip(gfx);
	}

	/**
	 * Sprite array that drawPiece uses for each type; 19 and 21 share one, as do 27 and 28, and
	 * unlisted types use defaultSprites.
	 */
	private Sprite[] spritesForType(int type) {
		Sprite[] pieceSprites;
		switch (type) {
		case 0:
			pieceSprites = rotatorSprites;
			break;
		case 1:
			pieceSprites = blockSprites;
			break;
		case 2:
			pieceSprites = wallSprites;
			break;
		case 3:
			pieceSprites = boulderSprites;
			break;
		case 4:
			pieceSprites = spareSprites;
			break;
		case 5:
			pieceSprites = arrowSprites;
			break;
		case 6:
			pieceSprites = trapSprites;
			break;
		case 8:
			pieceSprites = switchSprites;
			break;
		case 9:
			pieceSprites = keySprites;
			break;
		case 10:
			pieceSprites = gemSprites;
			break;
		case 17:
			pieceSprites = portalSprites;
			break;
		case 19:
		case 21:
			pieceSprites = spawnSprites;
			break;
		case 20:
			pieceSprites = effectSprites;
			break;
		case 22:
			pieceSprites = guardSprites;
			break;
		case 23:
			pieceSprites = ghostSprites;
			break;
		case 24:
			pieceSprites = beltSprites;
			break;
		case 25:
			pieceSprites = sentrySprites;
			break;
		case 26:
			pieceSprites = bridgeSprites;
			break;
		case 27:
			pieceSprites = exitSprites;
			break;
		case 28:
			pieceSprites = exitSprites;
			break;
		default:
			pieceSprites = defaultSprites;
			break;
		}
		return pieceSprites;
	}

	/**
	 * Draws a piece at the pixel centre of its half cell plus its movement offset, relative to the
	 * map view; half cell 4 with 16-pixel tiles is at x 40 before the view shift. The player also
	 * draws the start overlay, blacking the right margin when the overlay reaches past it. Types
	 * 22, 23, 25 and 26 in states 12-16 get overlay 161, and types 23 and 26 get the shield
	 * outside states 17 and 18.
	 */
	private void drawPiece(Graphics g, int piece) {
		int type = PieceTable.typeOf(piece);
		int x = PieceTable.offsetXOf(piece) + (PieceTable.xOf(piece) + 1) * (tileWidth >> 1) - tileMap.viewX;
		int y = PieceTable.offsetYOf(piece) + (PieceTable.yOf(piece) + 1) * (tileHeight >> 1) - tileMap.viewY;
		int anim = PieceTable.instanceOf(piece);
		Sprite[] pieceSprites = spritesForType(type);

		if (type == 16 && startOverlay) {
			int sides = 240 - viewWidth >> 1;
			int offsetX = startOverlayX - tileMap.viewX;
			int offsetY = startOverlayY - tileMap.viewY;
			int posX = offsetX + (overlayRect[2] >> 2) * 3;
			int screenSegmentEnd = sides + viewWidth;

			hasOverlay = false;
			getAnimationBounds(overlaySprites, 161, 0, 0, 0, overlayRect);
			if (posX > screenSegmentEnd) {
				hasOverlay = true;
			}
			if (hasOverlay) {
				g.setClip(0, 0, 240, 300);
				g.translate(-16, 0);
				g.setColor(0);
				g.fillRect(sides + viewWidth, 0, sides, 300);
				g.translate(16, 0);
			}
			drawAnimation(g, overlaySprites, 161, offsetX, offsetY, 0);
		}
		if ((type == 22 || type == 23 || type == 26 || type == 25) && PieceTable.stateOf(piece) >= 12
				&& PieceTable.stateOf(piece) <= 16) {
			drawAnimation(g, overlaySprites, 161, x, y, 0);
		}
		if ((type == 23 || type == 26) && shieldActive && PieceTable.stateOf(piece) != 18 && PieceTable.stateOf(piece) != 17) {
			drawAnimation(g, overlaySprites, 164, x, y, 0);
		}
		drawAnimation(g, pieceSprites, anim, x, y, 0);
	}

	/**
	 * True for types 0, 2 and 5; type 8 except in states 0 and 4; type 1 in states 18 and 19; type
	 * 9 in state 0; type 10 in any state other than 12, 13, 18, 20, 21, 22 and 23; and any
	 * non-player piece in state 18.
	 */
	private static boolean isBackgroundPiece(int cid) {
		int did = PieceTable.typeOf(cid);
		int plane = PieceTable.stateOf(cid);
		if (did != 0 && did != 2 && (did != 8 || plane == 0 || plane == 4) && did != 5
				&& (did != 1 || plane != 18 && plane != 19)
				&& (plane != 0 || did != 9)
				&& (did != 10 || plane == 12 || plane == 13 || plane == 18 || plane == 20 || plane == 21 || plane == 22
						|| plane == 23)
				&& (did == 16 || plane != 18)) {
			return false;
		}
		return true;
	}

	/**
	 * Converts a half cell to the pixel point on its top, bottom, right or left edge for dir 0 to
	 * 3 and queues an effect piece there; any other dir passes x and y through unchanged. Half
	 * cell 4,6 with 16-pixel tiles and dir 0 gives 40,48.
	 */
	public static void spawnEffect(int dir, int x, int y) {
		switch (dir) {
		case 0:
			x = (x + 1) * tileWidth >> 1;
			y = y * tileHeight >> 1;
			break;
		case 1:
			x = (x + 1) * tileWidth >> 1;
			y = (y + 2) * tileHeight >> 1;
			break;
		case 2:
			x = (x + 2) * tileWidth >> 1;
			y = (y + 1) * tileHeight >> 1;
			break;
		case 3:
			x = x * tileWidth >> 1;
			y = (y + 1) * tileHeight >> 1;
			break;
		default:
			break;
		}
		instance.enqueueEffect(x, y, dir);
	}

	/**
	 * Effects beyond eight in one tick are dropped.
	 */
	private void enqueueEffect(int x, int y, int dir) {
		if (effectCount < 8) {
			effectXs[effectCount] = x;
			effectYs[effectCount] = y;
			effectDirs[effectCount] = dir;
			effectCount++;
		}
	}

	private void flushEffects() {
		for (int i = 0; i < effectCount; i++) {
			instance.placePiece(effectXs[i], effectYs[i], 20, effectDirs[i]);
		}
		effectCount = 0;
	}

	public static void sendCommand(int code1, int code2) {
		instance.applyCommand(code1, code2);
	}

	/**
	 * Creates a piece in the half cell containing pixel x, y and starts its animation from the set
	 * for its type. The column is (2x - 3) / tileWidth, so x 56 with 16-pixel tiles gives half
	 * cell 6. Types 9 and 10 also reset the footer icons 163 and 162, and type 16 makes the new
	 * piece the player and clears the keys.
	 */
	private void placePiece(int x, int y, int type, int plane) {
		int column = (2 * x - 3) / tileWidth;
		int row = (2 * y - 3) / tileHeight;
		int cid;
		int anim = PieceTable.instanceOf(cid = pieceTable.create(column, row, type, plane));
		// a cell holding more than one piece is marked with -999
		if (pieceGrid[column][row] == 0) {
			pieceGrid[column][row] = cid;
		} else {
			pieceGrid[column][row] = -999;
		}

		switch (type) {
		case 0:
			setAnimation(anim, 6144, plane);
			return;
		case 1:
			setAnimation(anim, 6145, plane);
			return;
		case 2:
			setAnimation(anim, 6147, plane);
			return;
		case 3:
			setAnimation(anim, 6148, plane);
			return;
		case 4:
			return;
		case 5:
			setAnimation(anim, 6150, plane);
			return;
		case 6:
			setAnimation(anim, 6151, plane);
			return;
		case 8:
			setAnimation(anim, 6152, plane);
			return;
		case 9:
			setAnimation(anim, 6153, plane);
			setAnimation(163, 6153, plane);
			return;
		case 10:
			setAnimation(162, 6156, plane);
			setAnimation(anim, 6156, plane);
			return;
		case 16:
			playerInstance = anim;
			setAnimation(anim, 6158, 0);
			pressedKey = 0;
			heldKey = 0;
			return;
		case 17:
			setAnimation(anim, 6160, plane);
			return;
		case 19:
		case 21:
			setAnimation(anim, 6159, plane);
			return;
		case 20:
			setAnimation(anim, 1024, plane);
			return;
		case 22:
			setAnimation(anim, 6157, plane);
			return;
		case 23:
			setAnimation(anim, 6146, plane);
			return;
		case 24:
			setAnimation(anim, 6155, plane);
			return;
		case 25:
			setAnimation(anim, 6149, plane);
			return;
		case 26:
			setAnimation(anim, 6154, plane);
			return;
		case 27:
			setAnimation(anim, 6161, plane);
			break;
		case 28:
			setAnimation(anim, 6161, plane);
			return;
		default:
			break;
		}
	}

	private void loadHudSprites() {
		worldIcons = loadSprites(2048);
		uiSprites = loadSprites(2051);
		buttonSprites = loadSprites(2050);
	}

	/**
	 * Drops every per-level table and the tile map before a new level is loaded.
	 */
	public final void releaseLevel() {
		tileTypeTable = null;
		cellTypes = null;
		pieceGrid = null;
		if (tileMap != null) {
			tileMap.release();
			tileMap = null;
		}
		loadLevel(null);
	}

	/**
	 * Reads the level header as five 16-bit values: decoration set, primary tool and its cost,
	 * secondary tool and its cost. It then resets the per-level counters and flags. Set 1 loads
	 * sprite resource 3077, set 2 loads 3078, and so on.
	 */
	public final void onLevelHeader() {
		int decorSet = readBits(16);
		primaryTool = readBits(16);
		primaryToolCost = readBits(16);
		secondaryTool = readBits(16);
		secondaryToolCost = readBits(16);

		decorSprites = loadSprites(3077 + (decorSet - 1));
		tutorialMode = false;
		abortFlag = false;
		playerCaught = false;
		showHints = false;
		movementLocked = false;
		shieldActive = false;
		itemsLeft = 0;
		keysLeft = 0;
		itemCount = 0;
		stonesLeft = 0;
		primaryToolSprites = null;
		secondaryToolSprites = null;
		spawnReady = true;
		if (decorSet != 3 && decorSet != 5) {
			if (decorSet == 2) {
				return;
			}
			return;
		}
	}

	/**
	 * Starts a tileset whose tile indexes run from 0 to typeCount. Index 0 is given kind 6, and
	 * onTileType reads the others.
	 */
	public final void onTileset(int typeCount, int tilesetId, int width, int height) {
		tileTypeTable = new int[typeCount + 1];
		tileTypeTable[0] = 6;
		this.tilesetId = tilesetId;
		tileWidth = width;
		tileHeight = height;
	}

	/**
	 * Each tile kind is a 3-bit value, 0 to 7.
	 */
	public final void onTileType(int oid) {
		tileTypeTable[oid] = readBits(3);
	}

	/**
	 * Sizes the map for x columns and y rows. layoutHud runs first because the view height depends
	 * on headerHeight. The view is capped at the map's pixel size, and pieceGrid gets two half
	 * cells per tile each way. The first piece, a type 3 in state 4 at pixel 0,0, lands in half
	 * cell 0,0 because (0 - 3) / tileWidth truncates to 0.
	 */
	public final void onMapSize(int x, int y) {
		mapColumns = x;
		mapRows = y;
		layoutHud();
		viewWidth = 240;
		viewHeight = 300 - (headerHeight + 17 - 3);
		viewWidth = Math.min(viewWidth, tileWidth * x);
		viewHeight = Math.min(viewHeight, tileHeight * y);
		if (tileMap != null) {
			tileMap.release();
			tileMap = null;
		}
		tileMap = TileMap.create(viewWidth, viewHeight);
		tileMap.init(x, y, loadImage(tilesetId), tileWidth, tileHeight);
		tileMap.setLayerCached(0, false);
		cellTypes = new int[x][];
		pieceGrid = new int[2 * x][];
		for (int ii = 0; ii < x; ii++) {
			cellTypes[ii] = new int[y];
			pieceGrid[2 * ii] = new int[2 * y];
			pieceGrid[1 + 2 * ii] = new int[2 * y];
		}
		placePiece(0, 0, 3, 4);
	}

	/**
	 * Stores a tile and its kind and empties the four half cells it covers. placePiece treats a
	 * non-zero half cell as taken, so a tile read after objects placed on it would erase their
	 * grid entries.
	 */
	public final void onTile(int x, int y, int tile) {
		tileMap.setTile(x, y, tile);
		cellTypes[x][y] = tileTypeTable[tile];

		pieceGrid[2 * x][2 * y] = 0;
		pieceGrid[1 + 2 * x][2 * y] = 0;
		pieceGrid[2 * x][1 + 2 * y] = 0;
		pieceGrid[1 + 2 * x][1 + 2 * y] = 0;
	}

	/**
	 * Layers of object codes 11-15, which add sprites rather than pieces, are marked not cached.
	 */
	public final void onLayer(int oid, int layer) {
		switch (oid) {
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			tileMap.setLayerCached(layer, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads one map object's extra bits and places it; the number of bits read differs by code.
	 * Code 4 picks one of several piece types by a 4-bit number. Codes 9 and 10 count items to
	 * collect, and 9 also counts keys. Codes 11-15 add a decoration sprite to the map instead of a
	 * piece.
	 */
	public final void onObject(int code, int hackX, int hackY) {
		switch (code) {
		case 0: {
			// A 5-bit state, followed by 2 bits that are read and not used.
			int plane = readBits(5);
			readBits(2);
			placePiece(hackX, hackY, code, plane);
			return;
		}
		case 1: {
			readBits(5);
			placePiece(hackX, hackY, code, 4);
			return;
		}
		case 2: {
			readBits(3);
			placePiece(hackX, hackY, code, readBits(2));
			return;
		}
		case 3: {
			readBits(3);
			placePiece(hackX, hackY, code, 4);
			return;
		}
		case 4: {
			int tilenumber = readBits(4);
			int variant = readBits(2);

			switch (tilenumber) {
			case 0:
			case 1:
			case 2:
			case 3:
				placePiece(hackX, hackY, 26, 4 + variant);
				return;
			case 4:
				placePiece(hackX, hackY, 27, 4 + variant);
				return;
			case 5:
				showHints = true;
				placePiece(hackX, hackY, 23, 4 + variant);
				return;
			case 6:
				placePiece(hackX, hackY, 24, variant);
				return;
			case 7:
				placePiece(hackX, hackY, 22, variant);
				return;
			case 8:
				placePiece(hackX, hackY, 28, variant);
				return;
			case 9:
				placePiece(hackX, hackY, 25, variant);
				break;
			default:
				break;
			}
			return;
		}
		case 5:
			placePiece(hackX, hackY, code, readBits(4));
			return;
		case 6:
			placePiece(hackX, hackY, code, readBits(2));
			return;
		case 8:
			placePiece(hackX, hackY, code, readBits(3));
			return;
		case 9:
			placePiece(hackX, hackY, code, readBits(2));
			itemsLeft++;
			keysLeft++;
			itemCount++;
			return;
		case 10:
			placePiece(hackX, hackY, code, readBits(5));
			itemsLeft++;
			itemCount++;
			return;
		case 11: {
			Sprite d = decorSprites[readBits(4)];
			tileMap.addSprite(d, hackX, hackY, 0);
			return;
		}
		case 12: {
			Sprite d = decorSprites[readBits(3)];
			tileMap.addSprite(d, hackX, hackY, 0);
			return;
		}
		case 13: {
			Sprite d = decorSprites[readBits(4)];
			tileMap.addSprite(d, hackX, hackY, 0);
			return;
		}
		case 14: {
			Sprite d = decorSprites[readBits(5)];
			tileMap.addSprite(d, hackX, hackY, 0);
			return;
		}
		case 15: {
			Sprite d = decorSprites[readBits(5)];
			tileMap.addSprite(d, hackX, hackY, 0);
			return;
		}
		case 16:
			// player start position
			playerX = 2 * hackX / tileWidth;
			playerY = 2 * hackY / tileHeight;
			placePiece(hackX, hackY, code, 0);
			startOverlayX = hackX;
			startOverlayY = hackY;
			startOverlay = true;
			// Shows the start overlay; drawPiece uses its bounds to decide whether it spills past
			// the view.
			setAnimation(161, 6162, 1);
			getAnimationBounds(overlaySprites, 161, 0, 0, 0, overlayRect);
			break;
		case 17:
			placePiece(hackX, hackY, code, readBits(4));
			return;
		default:
			break;
		}
	}

	/**
	 * Prepares the scroll bar for content of height start in a view of height end; scrolling is
	 * active only when the content is taller. The thumb is the first of animations 97..highlight
	 * taller than end * end / start (content 400 in a view of 200 asks for more than 100), or
	 * highlight when none is. Otherwise the bar uses animation index + 1.
	 */
	public final void setupScroll(int start, int end, int index, int highlight, short[] location) {
		resetScroll();
		scrollThumbOffset = 0;
		this.scrollArea = location;
		if (start > end) {
			scrollActive = true;
			this.scrollBarAnim = index;
			getSetAnimationBounds(uiSprites, 7172, this.scrollBarAnim, 0, scrollBarRect);
			getFrameRects(scrollTrackRects, 167, 0);
			this.scrollContent = start;
			this.scrollView = end;
			int thumbSize = end * end / start;
			int[] space = new int[4];
			int j;
			for (j = 97; j <= highlight; j++) {
				getSetAnimationBounds(uiSprites, 7172, j, 0, space);
				if (space[3] > thumbSize) {
					break;
				}
			}
			int thumbAnim = j > highlight ? highlight : j;
			getSetAnimationBounds(uiSprites, 7172, thumbAnim, 0, scrollThumbRect);
			scrollThumbAnim = thumbAnim;
			scrollThumbRect = space;
			return;
		}
		this.scrollBarAnim = index + 1;
		scrollActive = false;
	}

	public static void hideStartOverlay() {
		instance.setAnimation(161, 6162, 0);
	}

	public static void activateShield() {
		instance.setAnimation(164, 6162, 2);
		instance.shieldActive = true;
	}

	public final void resetScroll() {
		scrollContent = 0;
		scrollView = 0;
		scrollActive = false;
		scrollBarAnim = 0;
		scrollThumbAnim = 0;
		scrollThumbOffset = 0;
		scrollBarRect = new int[4];
		scrollTrackRects = new short[5];
		scrollThumbRect = new int[4];
		scrollArea = new short[5];
		scrollPosition = 0;
	}

	/**
	 * saveClip and restoreClip share one stored rectangle, so they cannot be nested.
	 */
	public final void saveClip(Graphics g) {
		clipRect[0] = g.getClipX();
		clipRect[1] = g.getClipY();
		clipRect[2] = g.getClipWidth();
		clipRect[3] = g.getClipHeight();
	}

	public final void restoreClip(Graphics g) {
		g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
	}

	// Draws the soft key bar at the bottom; -1 hides a button.
	public final void drawFooter(Graphics g, int rightIcon, int leftIcon) {
		int[] lights = new int[4];
		if (!fullRepaint && !footerDirty) {
			return;
		}
		getAnimationBounds(uiSprites, 146, 0, 300, 0, lights);
		g.setColor(0);
		setFont(mainFont);

		// Mode 0 means the bar is hidden; it has still been measured above.
		if (footerMode == 0) {
			return;
		}
		int diff;
		// During a slide, the bar's top moves between 317 and 300: mode 3 goes from 317 up to 300,
		// and mode 2 from 300 down to 317.
		if (footerMode == 3) {
			diff = 317 - (17 * footerTick >> 8);
		} else if (footerMode == 2) {
			diff = 300 + (17 * footerTick >> 8);
		} else {
			diff = 300;
		}

		for (int ii = lights[2]; ii < 240 - lights[2]; ii += buttonSprites[4].width) {
			buttonSprites[4].draw(g, ii, diff, 0);
		}
		g.setColor(0);
		drawAnimation(g, buttonSprites, 146, 0, diff, 0);
		// Outside the menu and loading the icons are fixed: 3 and 2 during play and messages, 0
		// and 1 elsewhere.
		if (state != 1 && state != 0) {
			if (state != 2 && state != 3 && state != 4) {
				rightIcon = 0;
				leftIcon = 1;
			} else {
				rightIcon = 3;
				leftIcon = 2;
			}
		}
		int hidL = leftIcon;
		int hidR = rightIcon;
		if (state != 2 && state != 3 && state != 4) {
			for (int ii = footerStartX; ii < 240 - footerRightPad; ii += footerStep) {
				drawAnimation(g, buttonSprites, 148, ii, diff, 0);
			}
		} else {
			int[] gl = new int[4];
			getSetAnimationBounds(buttonSprites, 7170, 3, 0, gl);
			footerCenterWidth = gl[2];
			for (int glx = footerStartX; glx < 120 - (footerCenterWidth >> 1); glx += footerStep) {
				drawAnimation(g, buttonSprites, 148, glx, diff, 0);
			}
			drawSetAnimation(g, buttonSprites, 7170, 3, 120, diff, 0);
			for (int ii = 120 + (footerCenterWidth >> 1); ii < 240 + footerRightPad; ii += footerStep) {
				drawAnimation(g, buttonSprites, 148, ii, diff, 0);
			}
			// In normal running levels the centre shows item and key icons, with a count only when
			// it is above one.
			if (!tutorialMode && levelRunning) {
				short[] eds = new short[20];
				setFont(mainFont);
				getFrameRects(eds, 166, 0);
				if (itemsLeft - keysLeft > 1) {
					drawString(g, String.valueOf(itemsLeft - keysLeft), 120 + eds[15] + (eds[17] >> 1),
							diff + eds[16] + (eds[18] >> 1), 17);
				}
				if (itemsLeft - keysLeft > 0) {
					drawAnimation(g, gemSprites, 162, 120 + eds[10] + (eds[12] >> 1), diff + eds[11] + (eds[13] >> 1), 0);
				}
				if (keysLeft > 0) {
					drawAnimation(g, keySprites, 163, 120 + eds[0] + (eds[2] >> 1), diff + eds[1] + (eds[3] >> 1), 0);
				}
				if (keysLeft > 1) {
					drawString(g, String.valueOf(keysLeft), 120 + eds[5] + (eds[7] >> 1), diff + eds[6] + (eds[8] >> 1), 17);
				}
			}
		}

		drawAnimation(g, buttonSprites, 147, 240, diff, 0);

		if (state == 2 && showHints && tutorialMode) {
			drawAnimation(g, uiSprites, 158, 120, diff - 25, 0);
			getAnimationBounds(uiSprites, 158, 120, diff - 25, 0, tutorialButtonRect);
		}
		rightButtonShown = false;
		leftButtonShown = false;
		// The soft buttons are hidden during messages and while the intro message is pending.
		if (state == 2 && introPending || state == 3 || state == 4) {
			hidL = -1;
			hidR = -1;
		}
		if (hidL != -1) {
			leftButtonShown = true;
			buttonSprites[hidL].draw(g, 0, diff, 0);
		}
		if (hidR != -1) {
			rightButtonShown = true;
			// The right button is aligned to the right edge using its pivot and width.
			buttonSprites[hidR].draw(g, 240 - (buttonSprites[hidR].pivotX << 1) - buttonSprites[hidR].width, diff, 0);
		}
		footerDirty = false;
	}

	public final void drawScrollBar(Graphics g) {
		if (scrollActive) {
			drawSetAnimation(g, uiSprites, 7172, scrollBarAnim, 0, GameScreen.panel[1] - scrollTrackRects[1] + 3, 0);
			drawSetAnimation(g, uiSprites, 7172, scrollThumbAnim, scrollTrackRects[0],
					scrollThumbOffset + scrollArea[1] + 3, 0);
		}
	}

	/**
	 * Moves the scroll position, by three quarters of the view per call in mode 1 and smoothly in
	 * mode 2. It then clamps the position to 0..content - view and places the thumb in proportion
	 * along the track. Mode 2 moves about 0.6 line heights per 40 ms tick: lineHeight 12 gives
	 * 1836 in fixed point, 7 pixels.
	 */
	public final void scroll(boolean up, int mode) {
		if (scrollActive) {
			int range = scrollContent - scrollView;
			int was = this.scrollPosition;
			int dt = (frameDelta << fixedShift << fixedShift) / scrollTimeUnit;
			switch (mode) {
			case 1: {
				int jumpdist = (scrollView >> 2) * 3;
				this.scrollPosition += up ? -jumpdist : jumpdist;
				break;
			}
			case 2: {
				int maxSpeed = ((lineHeight << fixedShift) * ((60 << fixedShift << fixedShift) / fixedTimeUnit) >> fixedShift)
						* dt >> fixedShift;
				int pps = maxSpeed >> fixedShift;
				this.scrollPosition += up ? -pps : pps;
				break;
			}
			default:
				break;
			}
			if (this.scrollPosition < 0) {
				this.scrollPosition = 0;
			} else if (this.scrollPosition > range) {
				this.scrollPosition = range;
			}
			if (this.scrollPosition != was) {
				menuScreen.repaintPanel = true;
			}
			// fallpercent is the position as a 0..256 fraction; halfway gives 128 and puts the
			// thumb halfway along the free track.
			int scaledRange = range << fixedShift;
			int fallpercent = (this.scrollPosition << fixedShift << fixedShift) / scaledRange;
			scrollThumbOffset = (scrollTrackRects[3] - scrollThumbRect[3] << fixedShift) * fallpercent >> fixedShift >> fixedShift;
		}
	}

	/**
	 * Registers the sound resources when the player exists, and lifts the pause either way.
	 */
	private static void registerSounds() {
		if (soundReady) {
			soundPlayer.register(4, 10240, 1, 0);
			soundPlayer.register(5, 10241, 1, 0);
			soundPlayer.register(7, 27649, 1, 0);
			soundPlayer.register(9, 28672, 1, 0);
			soundPlayer.register(8, 28673, 1, 0);
			soundPlayer.register(10, 28674, 1, 0);
			soundPlayer.register(11, 29696, 1, 0);
			soundPlayer.register(12, 31744, 1, 0);
			soundPlayer.register(13, 30720, 1, 0);
			soundPlayer.register(14, 31745, 1, 0);
			soundPlayer.register(15, 29698, 1, 0);
		}
		soundPaused = false;
	}

	/**
	 * Plays a sound on a logical channel according to soundMode. Mode 1 plays effect-channel
	 * sounds; mode 2 plays music-channel sounds after stopping the previous music. While paused, a
	 * request only starts the 3-second soundDelay, and requests inside that delay (75 ticks of 40
	 * ms) are dropped. In mode 0 or with sound -1, ids below 4 are still recorded as currentSound.
	 */
	public static void playSound(int channel, int sound) {
		if (soundPaused) {
			soundDelay = 0;
			return;
		}
		if (soundDelay >= 0 && soundDelay < 3000) {
			return;
		}
		if (soundMode != 0 && sound != -1) {
			if (channel == effectChannel && soundMode == 1) {
				soundPlayer.play(sound);
				currentSound = sound;
			}
			if (channel == musicChannel && soundMode == 2) {
				if (musicPlaying) {
					stopSound(musicChannel);
				}
				soundPlayer.play(sound);
				musicPlaying = true;
				currentSound = sound;
				resumeSound = sound;
				return;
			}
		} else if (sound < 4) {
			currentSound = sound;
		}
	}

	// back in play after the pause menu: the sound picks up where it was
	public static void resumeGame() {
		soundPaused = false;
		if (resumeSound > -1)
			playSound(musicChannel, resumeSound);
	}

	/**
	 * Stops the player when the channel matches the active mode, and always for channel -1; the
	 * music flag drops only when music was stopped.
	 */
	public static void stopSound(int channel) {
		if (soundReady) {
			if (channel == effectChannel && soundMode == 1) {
				soundPlayer.stop();
				return;
			}
			if (channel == musicChannel && soundMode == 2) {
				soundPlayer.stop();
				musicPlaying = false;
				return;
			}
			if (channel == -1) {
				soundPlayer.stop();
				musicPlaying = false;
			}
		}
	}

	/**
	 * Creates the sound player once; soundReady blocks a second one until closeSound clears it.
	 */
	private static void startSound(BaseCanvas canvas) {
		if (!soundReady) {
			soundPlayer = new SoundPlayer(canvas, 19);
			soundPlayer.setEnabled(true);
			soundReady = true;
		}
	}

	private static void closeSound() {
		if (soundReady) {
			soundPlayer.close();
			soundReady = false;
		}
	}

	// Draws a panel, caching up to ten rendered panels by size and colours.
	public final void drawPanel(Graphics g, int x, int y, int width, int height, int innerColor, int outerColor) {
		// Zero-sized panels draw nothing. A cache hit draws the stored image with anchor 20, which
		// is TOP | LEFT in MIDP. A miss with room left renders into a new image and keeps it. Once
		// all ten slots are used, other sizes are painted straight to the screen on every call.
		if (width != 0 && height != 0) {
			for (int i = 0; i < panelCacheCount; i++) {
				if (panelCacheKeys[i][0] == width && panelCacheKeys[i][1] == height && panelCacheKeys[i][2] == innerColor
						&& panelCacheKeys[i][3] == outerColor) {
					g.drawImage(panelCache[i], x, y, 20);
					return;
				}
			}
			if (panelCacheCount < 10) {
				if (width > 0 && height > 0) {
					panelCacheKeys[panelCacheCount][0] = width;
					panelCacheKeys[panelCacheCount][1] = height;
					panelCacheKeys[panelCacheCount][2] = innerColor;
					panelCacheKeys[panelCacheCount][3] = outerColor;
					panelCache[panelCacheCount] = Image.createImage(width, height);
					paintPanel(panelCache[panelCacheCount].getGraphics(), 0, 0, width, height, innerColor, outerColor);
					g.drawImage(panelCache[panelCacheCount], x, y, 20);
					panelCacheCount++;
					return;
				}
			} else {
				paintPanel(g, x, y, width, height, innerColor, outerColor);
			}
			return;
		}
	}
}

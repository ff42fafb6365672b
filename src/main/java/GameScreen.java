/*
 * Runs a menu system driven by a packed int script. loadScript decodes the script once and resets
 * the cursor. Each frame, update reads the keys and either moves the cursor index cp or queues a
 * page change through setPending. paint draws the page that holds cp. Page changes happen in two
 * phases: setPending starts the panel animation and clears panelShown and panelReady, then
 * processCommand steps that animation until it ends and acts on pendingLoad and pendingBranch.
 * Cursor moves work the same way: scheduleState starts the cursor animation, and stepState later
 * calls applyTarget to move cp onto PW.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* GameScreen: menu screens driven by a packed script array. Each entry holds a text id in the low byte,
   a jump target selected by GameCanvas.targetShift, its line type in the top six bits and flags in bits 22..25
   (bit 22 ends a page, bit 23 starts one, bit 24 marks a shown line, bit 25 a selectable one).
   Handles slide animations, scrolling text, transitions and menu navigation. */
public final class GameScreen 
{
	/**
	 * Each constructor call sets this shared reference. The static helpers (jumpToMenu,
	 * drawWrappedText, wrapText) use it, so a GameScreen must be constructed before any of them
	 * run.
	 */
	public static GameCanvas host;
    
	/**
	 * loadScript decodes this once, and later code edits it in place. setFlags and the chapter and
	 * stage unlock loops set or clear flag bits, so those changes last as long as the array does.
	 */
	public static int[] script;
	/**
	 * Index into script of the line under the cursor. update, paint, applyTarget and stepState all
	 * read it, and PW names where it should go next.
	 */
	public static int cp = 0;
	private Sprite[] bgSprites;
	private String pageText;
	private int textWidth = 0;
	public boolean is_menu = false;
	/**
	 * Holds the page index remembered when back is pressed on page 83, 50, 57 or 58. Back on page
	 * 27 returns there and resets this to -1.
	 */
	public int pendingCommand = -1;
	public static boolean moreGames = false;
	public boolean forceRedraw = true;
	public boolean repaintPanel = true;
	public boolean showScrollButton = true;
	/**
	 * lastRightIcon and lastLeftIcon hold the footer icons drawn last. paint redraws the footer
	 * only when a new choice differs or repaintPanel is set. loadScript puts -1 here to force that
	 * redraw.
	 */
	private int lastRightIcon = -1;
	private int lastLeftIcon = -1;
	/**
	 * loadScript fills this with the bounds of a UI animation frame.
	 */
	public int[] margins = new int[4];
	public boolean cursorIdle = true;
	/**
	 * chapterIndex and stageId combine into a level number as chapterIndex * 5 + stageId.
	 * forceReset adds 1 to make it 1-based.
	 */
	public static int chapterIndex = -1;
	public static int stageId = -1;
	/**
	 * Holds the line type whose text has already been built and wrapped. While the current type
	 * matches it, update scrolls instead of rebuilding the text. -1 forces a rebuild.
	 */
	public int shownTextType = -1;
	/**
	 * Set once the scroll area for the text-id-31 page has been set up. The back key clears it so
	 * the setup runs again on the next visit.
	 */
	public boolean startedMainMenu = false;
	public boolean skipped = false;
	/**
	 * paint sets this to the script index of the first shown line of the drawn page. update and
	 * drawOverlay compare it against fixed page indices.
	 */
	private int page;
	/**
	 * Index into styleIds. The chosen id is passed to host.loadStrings whenever the style changes.
	 */
	public static int styleIndex = 0;
	public static int[] styleIds = {8192, 14336, 16384, 18432, 15360, 17408};
	public static int shiftX;
	public static int shiftY;
	/**
	 * Content height from the previous paint. A shrink from an overflowing page still triggers the
	 * full background repaint.
	 */
	public int lastContentHeight = -1;
	private int fontHeight = 0;
	public int maxLineWidth;
	public int textX;
	public int textY;
	public static boolean[] stateFlags = new boolean[7];
	public boolean panelReady;
	private boolean panelShown;
	/**
	 * bounds holds the panel animation's bounds as x, y, width, height, and processCommand
	 * refreshes it on every step. lastBounds copies it at the start of input handling.
	 */
	public static int[] bounds = new int[4];
	public static int[] lastBounds = new int[4];
	/**
	 * Frame rectangles of the panel animation. Entries 0..3 act as the panel x, y, width and
	 * height. Entries 5..8 give a second rectangle in which type-4 titles are centered.
	 */
	public static short[] panel = new short[10];
	private Image menuSceneImg;
	private int menuSceneImg_w;
	private int menuSceneImg_h;
	/**
	 * pendingLoad is the panel animation id passed to setPending. pendingBranch selects what
	 * processCommand does once that animation ends.
	 */
	public int pendingLoad;
	public int pendingBranch;
	public static boolean forceReset = false;
	/**
	 * The bounds of the best-time strip, filled lazily on first use and then shared.
	 */
	public static int[] bestTimeRect = null;
	/**
	 * Holds bounds from the previous animation step, so drawOverlay can cover edges a wider
	 * earlier frame left behind.
	 */
	private int[] oldBounds;
	/**
	 * The cursor animation stepState must finish: 20 after down, 21 after up, -1 for none.
	 */
	private int pendingState;
	/**
	 * The script index the cursor or page should move to. applyTarget copies it into cp, snapping
	 * to a selectable line.
	 */
	private int PW;
	/**
	 * stepState sets this from the negated result of updateAnimation for the cursor animation.
	 * scheduleState clears it to start stepping. While it is set, stepState handles pendingState
	 * instead.
	 */
	private static boolean waiting = false;
	/**
	 * cursorSec holds the cursor frame rectangles. body holds the cursor bounds, whose height
	 * centers the cursor on a line. cursorClip holds the last drawn cursor area, restored before
	 * the next draw.
	 */
	private short[] cursorSec;
	private int[] body;
	private int[] cursorClip;
	/**
	 * Pixel height of the text last wrapped by wrapText. Callers read it right after the call to
	 * size scroll areas and center text.
	 */
	public static int wrapHeight;

	/**
	 * Allocates the per-instance layout arrays and publishes canvas as the shared host.
	 */
	public GameScreen(GameCanvas canvas)
	{
		oldBounds = new int[4];
		cursorSec = new short[5];
		body = new int[4];
		cursorClip = new int[4];
		host = canvas;
	}

    /**
     * Only the first call reads and decodes fileId. Later calls, including loadScript(-1), skip to
     * resetting the cursor, the panel animation and the layout measurements.
     */
    public final void loadScript(int fileId)
	{
		if(script == null)
		{
			byte[] data = host.read(fileId);

			// Each entry takes four bytes, so any trailing bytes beyond a multiple of four are
			// ignored.
			script = new int[data.length / 4];

			int pos = 0;

			for (int i = script.length - 1; i >= 0; i--) 
			{
				pos = (i << 2);

				// Big-endian packing: the bytes 0x01 0x02 0x03 0x04 give 0x01020304. The loop runs
				// backward, but each entry depends only on its own four bytes, so the order does
				// not change the result.
				script[i] = ((0xFF & data[pos]) << 24) + ((0xFF & data[pos + 1]) << 16) + ((0xFF & data[pos + 2]) << 8) + (0xFF & data[pos + 3]);
			}
            
            // Each setFlags call with both flags false clears the shown and selectable bits on
            // every entry with that text id. Entries with id 94 are hidden only when there is no
            // more-games URL.
            setFlags(98, false, false);

			if (GameCanvas.moreGamesUrl == null) setFlags(94, false, false);

			host.getSetAnimationBounds(host.uiSprites, 7172, 67, 0, margins);

			setFlags(101, false, false);
		}

		// Starts panel animation 400. update stays in processCommand until it ends and panelShown
		// turns true.
		host.setAnimation(400, 7172, 8);

		int[] bbox = new int[4];

		// Mark screen not ready and not loaded, wait for the cursor animation.
		panelReady = false;
		panelShown = false;
		waiting = true;
		pendingLoad = -1;
		cp = 0;
		shownTextType = -1;
		host.resetScroll();
		forceRedraw = true;
		repaintPanel = true;
		lastRightIcon = -1;
		lastLeftIcon = -1;

		// When entry 0 is not selectable, the cursor starts on entry 1, the same rule
		// resetPosition uses.
		if ((script[cp] & 33554432) == 0) cp++;

		// Picks the cursor animation. 31 applies when both neighbours are unselectable, giving a
		// lone option. 17 applies when cp does not start a page and the entry before is absent or
		// selectable. 19 applies otherwise.
		if (((cp - 1) >= 0) && (((script[cp - 1]) & 33554432) == 0) && ((cp + 1) < script.length) && (((script[cp + 1]) & 33554432) == 0)) host.setAnimation(401, 7172, 31);
		else if (((script[cp] & 8388608) == 0) && ((cp - 1) < 0 || (script[cp - 1] & 33554432) != 0)) host.setAnimation(401, 7172, 17);
		else host.setAnimation(401, 7172, 19);

		host.getFrameRects(cursorSec, 401, 0);

		// Read frame info (bounding box) for id 401.
		host.getAnimationBounds(host.uiSprites, 401, 0, 0, 0, body);

		// Measures three footer button animations into bbox and stores each width, bbox[2], as a
		// footer layout value. The same buffer is reused for all three.
		host.setAnimation(146, 7170, 1);
		host.getAnimationBounds(host.buttonSprites, 146, 0, 300, 0, bbox);
		GameCanvas.footerStartX = bbox[2];
		host.setAnimation(147, 7170, 0);
		host.getAnimationBounds(host.buttonSprites, 147, 0, 300, 0, bbox);
		GameCanvas.footerRightPad = bbox[2];
		host.setAnimation(148, 7170, 2);
		host.getAnimationBounds(host.buttonSprites, 148, 0, 300, 0, bbox);
		GameCanvas.footerStep = bbox[2];

		page = 0;
		pendingState = 0;

		// Background sprites load only outside menu mode. In menu mode any earlier set is kept.
		if (!is_menu)
		{
			bgSprites = host.loadSprites(19456);
		}

		// The scene image loads once and its size is cached. drawOverlay and drawTitle clip it to
		// the panel with these sizes.
		if (menuSceneImg == null)
		{
			menuSceneImg = host.loadImage(19459);
			menuSceneImg_w = menuSceneImg.getWidth();
			menuSceneImg_h = menuSceneImg.getHeight();
		}
	}

	/**
	 * Puts the cursor on entry 0, or on entry 1 when entry 0 is not selectable, matching
	 * loadScript.
	 */
	public static void resetPosition() 
	{
		cp = 0;
		if ((script[cp] & 33554432) == 0) {
			cp = 1;
		}
	}

	public static void jumpToMenu() 
	{
		// Jumps to the fixed entry 29. The playing sound is remembered in resumeSound before all
		// sounds stop, and panel animation 10 starts.
		cp = 29;
		GameCanvas.resumeSound = GameCanvas.currentSound;
		GameCanvas.stopSound(-1);
		host.setAnimation(400, 7172, 10);
	}

    public static void advance() 
	{
		// cp ends at 58. The page 83 handler in update picks the same index when styleIndex is not
		// -1.
		cp = 57;
		cp++;
	}

    public static void setStartPosition() 
	{
		// The page 83 handler in update picks this same index 50 when styleIndex is -1.
		cp = 50;
	}

	/**
	 * Scans forward from idx for the next entry with any mask bit set, stopping at the page-end
	 * bit 22. If nothing matches first, or idx itself ends a page, it returns idx. The page-end
	 * entry is tested against mask before the stop check, so a matching last entry is returned.
	 * Example: idx 3, entry 4 without flags, entry 5 selectable, mask 1 << 25 returns 5.
	 */
	private static int findNextMarker(int idx, int mask)
	{
		int orig = idx;
		while ((idx < script.length) && (((script[idx]) & 4194304) == 0)) 
		{
			idx++;

			if ((script[idx] & mask) != 0) return idx;
			if ((script[idx] & 4194304) != 0) return orig;
		}
		return orig;
	}

	/**
	 * Walks backward from idx without crossing the entry that starts the page (bit 23). Each pass
	 * steps back one entry unless the current one starts the page, and records it if it matches
	 * mask. Example: idx 5, entry 4 unflagged, entry 3 a page start without the bit: the walk ends
	 * on 3 and returns 5. With entry 4 selectable it returns 4.
	 */
	private static int findPrevMarker(int idx, int mask) 
	{
		int result = idx;
		do
		{
			if ((script[idx] & 8388608) == 0) if ((script[--idx] & mask) != 0)
			{
				result = idx;
			}
			if (((script[idx] & 8388608) != 0) &&
				(script[idx] & mask) == 0) {
				return result;
			}
		} while ((script[idx] & mask) == 0);
		return result;
	}

	// updates menu state and reacts to keys
	public final void update(int i) 
	{
		// leave the menu and start the chosen level
		if (forceReset) 
		{
			// processCommand sets forceReset for branch 3, so this runs one update after the panel
			// closes. Chapter 2, stage 3 gives level 2 * 5 + 3 + 1 = 14. In the more-games case
			// the level becomes unlockedLevels instead.
			GameCanvas.level = chapterIndex * 5 + stageId + 1;
			if (moreGames) 
			{
				GameCanvas.level = GameCanvas.unlockedLevels;
				moreGames = false;
			}
			GameCanvas.levelRunning = false;
			GameCanvas.loadStep = 0;
			// State 2 hands control back to the canvas. paint skips the page and draws the splash
			// while forceReset is still set.
			GameCanvas.state = 2;
			forceRedraw = true;
			repaintPanel = true;
			forceReset = false;
			return;
		}

		// The cursor animation advances before any other check, so it keeps moving even while a
		// panel transition is running.
		stepState(i);
		// While a panel animation runs, processCommand steps it and keys are ignored.
		if (!panelReady) 
		{
			processCommand(i);
			return;
		}

		lastBounds[0] = bounds[0];
		lastBounds[1] = bounds[1];
		lastBounds[2] = bounds[2];
		lastBounds[3] = bounds[3];
		// Check input/state: act on key presses and state transitions.
		if (cursorIdle == true && panelShown) 
		{
			int vfileIdx = cp;
			int entry = script[cp];
			// The top six bits give the line type. The flag bits 22..25 fall below the shift, so
			// they never leak into the type.
			int type = entry >> 26;
			// The jump target is one byte at GameCanvas.targetShift. A zero target in menu mode
			// with no level running becomes entry 29.
			int target = 255 & entry >> GameCanvas.targetShift;
			if (target == 0 && is_menu && !GameCanvas.levelRunning) target = 29;

            int kd = GameCanvas.pressedKey;
			// Key 1 counts only while the right footer button is shown, and key 2 only while the
			// left one is. A hidden button's key is dropped here.
			if (kd == 1 && !host.rightButtonShown) kd = 0;
            if (kd == 2 && !host.leftButtonShown) kd = 0;

            switch (type) 
			{
                case 0:
                case 17:
                case 23:
                // Plain menu lines carry no wrapped text, so the scroll text from the previous
                // page is dropped.
                pageText = null;
                if (kd == 3 || kd == 2) 
				{
                    if(target == 37)
					{
						// With one level unlocked, the chapter list is skipped. A nonempty string
						// 163 first sends the cursor to entry 62. Otherwise branch 3 makes
						// processCommand set forceReset, starting the level at once.
						if(GameCanvas.unlockedLevels == 1)
						{
							if(!host.getString(163).equals(""))
							{
								PW = 62;
								applyTarget();

								setPending(14, 3);
								return;
							}
							else
							{
								setPending(16, 3);
								return;
							}

						}

						// choose level
						for(int a = 0; a < 6; a++)
						{
							// Chapter a becomes selectable once unlockedLevels >= a * 5 + 1. For
							// example, 6 unlocked levels enable chapters 0 and 1 at entries 37 and
							// 38.
							if((GameCanvas.unlockedLevels) >= ((a * 5) + 1)) script[37 + a] = script[37 + a] | 0x02000000;
							else script[37 + a] = script[37 + a] & 0xFDFFFFFF; // clears the selectable bit
						}

					}
					
					if(type == 23)
					{
						moreGames = false;
						// The chapter comes from the text id: id 15 gives chapter 1.
						chapterIndex = (entry & 255) - 14;

						int liCount = 0;

						for(int a = 0; a < 5; a++)
						{
							// Stage a of the chapter is selectable while unlockedLevels >
							// chapterIndex * 5 + a. Chapter 1 with 7 unlocked enables stages 0 and
							// 1, since 5 < 7 and 6 < 7.
							if((GameCanvas.unlockedLevels) > ((chapterIndex * 5) + a)) 
							{
                                script[44 + a] = script[44 + a] | 0x02000000;
								liCount++;
							}
							else script[44 + a] = script[44 + a] & 0xFDFFFFFF; // clears the selectable bit
						}

						// A lone selectable stage gets cursor animation 31, the same single-option
						// choice loadScript makes.
						if(liCount == 1)
						{
							host.setAnimation(401, 7172, 31);
							host.getFrameRects(cursorSec, 401, 0);
						}

					}
						
					// PW - page we want to come
					PW = target;
					applyTarget();
					// Branch -1 matches none of processCommand's special cases, so after the panel
					// animation it only refits the cursor and resets scrolling.
					setPending(14, -1);
				}
                	break;
                case 1:
                    if (kd == 3 || kd == 2) 
					{
                        repaintPanel = true;

						// toggle sound
                        switch (GameCanvas.soundMode) 
						{
							// on
							case 0:
									GameCanvas.soundMode = 1;
									GameCanvas.stopSound(-1);
									break;
							// off
							case 1:
									GameCanvas.soundMode = 0;
									GameCanvas.stopSound(-1);
									break;
						}

                        GameCanvas.musicPlaying = false;
                        GameCanvas.currentSound = -1;
                    }
                	break;
            case 3:
				if (kd == 2 || kd == 3) 
				{
                    // The stage comes from the text id minus 21. The level stays 0-based here, and
                    // forceReset adds 1 later.
                    stageId = (entry & 255) - 21;
                    GameCanvas.level = chapterIndex * 5 + stageId;
					
                    // The first stage of a chapter whose chapter string is nonempty moves to the
                    // target page before the level starts. Any other stage starts directly through
                    // branch 3.
                    if((entry & 255) == 21 && !host.getString(163 + chapterIndex).equals(""))
                    {
						PW = target;
						applyTarget();
						setPending(14, 3);
                    }
					else
                    {
						setPending(16, 3);
                    }
                	
                }
            	break;
            case 4:
                if ((entry & 255) == 31) 
				{
                	// The text-id-31 page sets up its scroll area once per visit with a fixed
                	// content height of 90. The back key clears startedMainMenu so the setup runs
                	// again.
                	if (!startedMainMenu) 
					{
						host.setupScroll(90, panel[3] - 20, 93, 111, panel);
                        startedMainMenu = true;

                        host.setFont(host.mainFont);
					}

                    // A release after less than 300 of accumulated holdTime (in frameDelta units)
                    // scrolls one step. Holding past 300 scrolls two steps every frame. Releasing
                    // resets the counter either way.
                    if (GameCanvas.releasedKey == 4) 
					{
                        if (GameCanvas.holdTime < 300) {
                            host.scroll(true, 1);
                            GameCanvas.releasedKey = 0;
                        }
                        GameCanvas.holdTime = 0;
                        break;
                    }
                    if (GameCanvas.releasedKey == 8) 
					{
                        if (GameCanvas.holdTime < 300) 
						{
                            host.scroll(false, 1);
                            GameCanvas.releasedKey = 0;
                        }
                        GameCanvas.holdTime = 0;
                        break;
                    }
                    if (GameCanvas.heldKey == 4) 
					{
                        GameCanvas.holdTime += host.frameDelta;
                        if (GameCanvas.holdTime >= 300) 
						{
                            host.scroll(true, 2);
                            break;
                        }
                        break;
                    }
                    if (GameCanvas.heldKey != 8) 
					{
                        break;
                    }
                    GameCanvas.holdTime += host.frameDelta;
                    if (GameCanvas.holdTime >= 300) 
					{
                        host.scroll(false, 2);
                        break;
                    }
                    break;
                }
            	break;
            case 5:
            case 6:
            case 24:
            case 25:
            case 26:
            case 27:
				// The text is built and wrapped only when the line type changes. Later frames of
				// the same page fall through to scrolling and selection below.
				if (shownTextType != type) 
				{
					String text;
					if (type == 5) 
					{
						if (GameCanvas.midlet.getAppProperty("GAME_VERSION") != null) 
						{
							text = new StringBuffer(String.valueOf(host.getString(91))).append(host.getString(89)).append(GameCanvas.midlet.getAppProperty("GAME_VERSION")).append(" ").toString();
						} 
						else 
						{
							System.out.println("jad property not found");
							text = new StringBuffer(String.valueOf(host.getString(91))).append(host.getString(89)).append("0.6.86").append(" ").toString();
						}
					} 
					else if (type == 24) 
					{
						// The chapter of the current level is level / 5. Level 12 reads string 163
						// + 2 = 165.
						text = host.getString(163 + (GameCanvas.level / 5));
					} 
					else if (type == 25) 
					{
						text = new StringBuffer(String.valueOf(host.getString(32))).append("\n\n\n").append(host.getString(35 + GameCanvas.level / 5)).toString();
					} 
					else if (type == 26) 
					{
						StringBuffer buffer = new StringBuffer();
						buffer.append(host.getString(33));
						buffer.append("\n\n");
						if (styleIds[styleIndex] == 14336) {
							buffer.append(new StringBuffer(String.valueOf(host.getString(34))).append(" : ").toString());
						} 
						else 
						{
							buffer.append(new StringBuffer(String.valueOf(host.getString(34))).append(": ").toString());
						}
						buffer.append(host.getString(35));

						// Chapter i2's entry is revealed once unlockedLevels >= (i2 + 1) * 5 + 1.
						// For example, 11 unlocked levels reveal chapters 0 and 1, and the rest
						// show XXXXX.
						for (int i2 = 0; i2 < 6; i2++) {
							buffer.append('\n');
							if (styleIds[styleIndex] == 14336) {
								buffer.append(new StringBuffer(String.valueOf(host.getString(14 + i2))).append(" : ").toString());
							} else {
								buffer.append(new StringBuffer(String.valueOf(host.getString(14 + i2))).append(": ").toString());
							}
							if((GameCanvas.unlockedLevels) >= ((((i2 + 1) * 5)) + 1))
							{
								buffer.append(host.getString(36 + i2));
							}
							else
							{
								buffer.append("XXXXX");
							}
							
						}
						text = buffer.toString();
					} 
					else 
					{
						text = host.getString(script[cp] & 255);
					}
					// The scroll bar width is measured lazily, once, the first time it is still 0.
					if (host.scrollBarRect[2] == 0) host.getSetAnimationBounds(host.uiSprites, 7172, 93, 0, host.scrollBarRect);
					// The text is first wrapped to the panel width minus 16 of margin. If it is
					// taller than the visible area, it is rewrapped narrower to leave room for the
					// scroll bar, and scrolling is set up with the new height.
					pageText = wrapText(text, panel[2] + -16);
					if (wrapHeight > panel[3] - 20) 
					{
						pageText = wrapText(text, (panel[2] + -16) - host.scrollBarRect[2]);

						// keep "E-mail" together when it was split after the hyphen
						int epos;
						if(page == 81 && (epos = pageText.indexOf("E-\nmail")) != -1)
						{
							int length = pageText.length();
							// Moves the break to before the hyphenated word and drops the newline
							// after the hyphen. For example, "see E-\nmail" becomes "see
							// \nE-mail".
							pageText = new StringBuffer(String.valueOf(pageText.substring(0, epos))).append("\n").append(pageText.substring(epos, epos + 2)).append(pageText.substring(epos + 3, length)).toString();
						}

						host.setupScroll(wrapHeight, panel[3] - 20, 93, 111, panel);
					}
				} 
				else if (GameCanvas.releasedKey == 4) 
				{
					if (GameCanvas.holdTime < 300) {
						host.scroll(true, 1);
						GameCanvas.releasedKey = 0;
					}
					GameCanvas.holdTime = 0;
				} 
				else if (GameCanvas.releasedKey == 8) 
				{
					if (GameCanvas.holdTime < 300) 
					{
						host.scroll(false, 1);
						GameCanvas.releasedKey = 0;
					}
					GameCanvas.holdTime = 0;
				} 
				else if (GameCanvas.heldKey == 4) 
				{
					GameCanvas.holdTime += host.frameDelta;
					if (GameCanvas.holdTime >= 300) 
					{
						host.scroll(true, 2);
					}
				} 
				else if (GameCanvas.heldKey == 8) 
				{
					GameCanvas.holdTime += host.frameDelta;
					if (GameCanvas.holdTime >= 300) 
					{
						host.scroll(false, 2);
					}
				}

				else if (type == 25 && (kd == 2 || kd == 3)) 
				{
					// From level 30 on, the target becomes entry 0 and moreGames makes forceReset
					// start unlockedLevels. Below that, the jump target is followed.
					if (GameCanvas.level >= 30) 
					{
						PW = 0;
						moreGames = true;
					} 
					else 
					{
						PW = target;
					}
					stageId = 0;
					chapterIndex = GameCanvas.level / 5;
					applyTarget();
					// With an empty string 163 and a real target page, the level starts right
					// away. Otherwise the panel only moves to the page.
					if ((host.getString(163).equals("")) && (PW != 0)) 
					{
						setPending(16, 3);
					} 
					else 
					{
						setPending(14, -1);
					}
				}
                else if(type == 24 && (kd == 2 || kd == 3))
                {
                    stageId = 0;
					chapterIndex = GameCanvas.level / 5;
                    setPending(16, 3);
                }
                
                // Recording the type here stops the text from being rebuilt on the next frame.
                shownTextType = type;
            	break;
            case 11:
            case 13:
                if(kd == 3 || kd == 2)
                {
                    // Branch 11 sends processCommand back to the previous canvas state. Clearing
                    // returnToGame first means the paused game is not resumed.
                    setPending(16, 11);
					GameCanvas.returnToGame = false;
                }
            	break;
            
            case 12:
                if(kd == 3 || kd == 2)
                {
                    PW = target;
                    applyTarget();
                    setPending(14, -1);
                }
            	break;
            case 14:
                if(page == 61 || page == 35)
                {
                    if(kd == 3 || kd == 2)
                    {
                        setPending(16, 22);
                    }
                }
                else if(page == 83)
                {
                    if(kd == 3 || kd == 2)
                    {
                        // A styleIndex of -1 sends the cursor to entry 50, and any other value to
                        // entry 58. This matches setStartPosition and advance.
                        if(styleIndex == -1)
                        {
                            PW = 50;
                        }
                        else
                        {
                            PW = 57;
                            PW++;
                        }
                        
                        applyTarget();
                        setPending(14, -1);
                    }
                }
                else if(page == 66)
                {
                    if(kd == 3 || kd == 2)
                    {
						GameCanvas.returnToGame = false;
                        setPending(16, 12);
                    }
                }
                else if(page == 85)
                {
					if(kd == 3 || kd == 2)
					{
						setPending(16, 28);
					}
                }
                else if(page == 27)
                {
                    if(kd == 3 || kd == 2)
                    {
						setPending(16, -559042549);
                    }
                }				
                break;

            case 16:
                if(kd == 3 || kd == 2)
                {
                    repaintPanel = true;

					// cycle the menu style
                    styleIndex++;

					// The style index cycles through the six styleIds. Progress is saved before
					// the new strings load.
					if(styleIndex >= 6) styleIndex = 0;

					host.saveProgress();

					host.loadStrings(styleIds[styleIndex]);
                }
            	break;
            case 18:
				if(kd == 3 || kd == 2)
				{
                    // The style comes from the text id: id 6 picks style 0.
                    styleIndex = (entry & 255) - 6;

					host.saveProgress();

					host.loadStrings(styleIds[styleIndex]);

					// PW - page we want to come
					PW = target;
					
					applyTarget();
					setPending(14, -1);
				}
				break;
            case 19:
                if(kd == 3 || kd == 2)
                {
                    // Cases 19 to 21 pick sound mode 2, 1 or 0. requestMode queues the reload
                    // branch, and the cursor returns to the first selectable entry.
                    requestMode(2);
					resetPosition();
					applyTarget();
                }
            	break;
            case 20:
                if(kd == 3 || kd == 2)
                {
                    requestMode(1);
					resetPosition();
					applyTarget();
                } 
            	break;
            case 21:
                if(kd == 3 || kd == 2)
                {
                    requestMode(0);
					resetPosition();
					applyTarget();
                }
            	break;
			}

			// back key
			if(kd == 1)
			{
				// Clearing the text and scroll state makes the next page rebuild its text and
				// scroll area.
				shownTextType = -1;
				startedMainMenu = false;
				host.resetScroll();
				
				if(page == 1)
				{
					// PW - page we want to come
                    PW = 27;
                    
                    applyTarget();
                    setPending(14, -1);
				}
				else if(page == 64 || page == 62)
				{
					// Level 1 returns to entry 0. Otherwise the cursor goes to the stage list at
					// 44. The branch carries 2004287488 plus the page in its low 16 bits, and
					// processCommand tests for that tag to rebuild the chapter and stage flags.
					if(GameCanvas.level == 1)
					{
						PW = 0;
						applyTarget();
						setPending(14, -1);
					}
					else if(GameCanvas.level >= 29)
					{
						PW = 44;
						applyTarget();
						setPending(14, (2004287488 + page));
					}
					else
					{
						PW = 44;
						applyTarget();
						setPending(14, (2004287488 + page));
					}
				}
				else if(page == 27)
				{
					// Back on page 27 returns to the page that led there, if one was remembered,
					// and then forgets it.
					if(pendingCommand != -1)
					{
						// go back to the remembered page
						PW = pendingCommand;
						applyTarget();
						setPending(14, -1);
						pendingCommand = -1;
					}
					else
					{
						PW = target;
						applyTarget();
						setPending(14, -1);
					}
				}
				else if(page == 83 || page == 50 || page == 57 || page == 58)
				{
					pendingCommand = page;

					PW = 27;
					applyTarget();
					setPending(14, -1);
				}
				else if(page == 37)
				{
					// choosing subchapter
					PW = 0;
					applyTarget();
					setPending(14, -1);
				}
				else if(page == 44)
				{
					// choosing stages
					PW = 37;
					applyTarget();
					setPending(14, -1);
				}
				else if(page == 0 || page == 29 || (((entry & 255) == 28 && skipped == true)))
				{
					setPending(16, 11);
					skipped = false;
				}
				else
				{
					if(page == 35)
					{
	                    is_menu = false;
						GameCanvas.stopSound(-1);
					}
					else if(page == 13 || page == 61 || page == 18 || page == 66)
					{				
						// Pages 13, 61, 18 and 66 return to entry 29 when the menu was entered
						// from state 3 or 4, or from state 1 in menu mode or with returnToGame
						// set. Otherwise they return to entry 0.
						if(GameCanvas.previousState != 3 && GameCanvas.previousState != 4 && (GameCanvas.state != 1 || !is_menu && !GameCanvas.returnToGame))
						{
							target = 0;
						}
						else
						{
							target = 29;
						}
					}
					
					// PW - page we want to come
					PW = target;
					applyTarget();
                    
					int pr = -1;
					// Page 35 passes branch 35, which makes processCommand reset the cursor
					// animation to 19.
					if(page == 35) pr = 35;
					setPending(14, pr);
				}

			}

			// up
			if(kd == 4)
			{
				int curPos = vfileIdx;
				// Finds the previous selectable entry on the page. The move happens only if cp
				// does not start the page, the entry before cp is not type 14, and a different
				// entry was found. Otherwise PW keeps its old value.
				PW = findPrevMarker(vfileIdx, 1 << 25);

				int beforeBefore = cp - 1 < 0 ? -1 : script[cp - 1] >> 26;

				if((entry & 8388608) == 0 && beforeBefore != 14 && PW != vfileIdx)
				{
					cursorIdle = false;
					
					// Only the cursor animation starts here. stepState moves cp onto PW once it
					// ends.
					scheduleState(21);

					showScrollButton = true;
				}
				else
				{
					PW = curPos;
				}
				
			}

			// down
			if(kd == 8)
			{
				int curPos = vfileIdx;

				// Finds the next selectable entry. The move is refused when that entry is a
				// type-14 or type-4 line, or when nothing new was found.
				PW = findNextMarker(vfileIdx, 1 << 25);

				int nextEnd = script[PW] >> 26;
				
				if(nextEnd != 14 && nextEnd != 4 && PW != vfileIdx)
				{
					cursorIdle = false;
					
					scheduleState(20);

					showScrollButton = true;
					return;
				}
				PW = curPos;
			}

			return;
		}
	}

    private void requestMode(int mode)
	{
		// Sets the sound mode and clears the playing markers. Branch -559038801 later makes
		// processCommand call loadScript(7174).
		GameCanvas.soundMode = mode;
		GameCanvas.musicPlaying = false;
		GameCanvas.currentSound = -1;
		setPending(16, -559038801);
	}

    /**
     * Sets or clears the shown bit 24 and the selectable bit 25 on every entry whose text id
     * equals key, including duplicates. -16777217 is ~(1 << 24) and -33554433 is ~(1 << 25).
     */
    private static void setFlags(int key, boolean setFirst, boolean setSecond) {
        for (int i = 0; i < script.length; i++) {
			
            if ((script[i] & 255) == key) {
                if (setFirst) {
                    script[i] = script[i] | 16777216;
                } else {
                    script[i] = script[i] & -16777217;
                }
                if (setSecond) {
                    script[i] = script[i] | 33554432;
                } else {
                    script[i] = script[i] & -33554433;
                }
            }
        }
    }

	public final void paint(Graphics g) 
	{
		// initialize buffers if absent
		if(bounds == null) bounds = new int[4];
		if(oldBounds == null) oldBounds = new int[4];
		if(panel == null) panel = new short[10];

		// Render the current script page to the Graphics context.
		if (!forceReset) 
		{
			// shiftX is reset to 0 on every paint, so only shiftY moves the page.
			shiftX = 0;

			g.translate(shiftX, shiftY);

			// Count shown and plain lines before the cursor on this page
			int tmp = cp;
			// Walks back from cp to the page start. classCount counts the shown entries before cp.
			// skipToNextMarker counts the hidden type-0 and type-23 entries, which take no row.
			int classCount = 0;
			int skipToNextMarker = 0;
			while (tmp == 1 || (tmp > 1 && ((script[tmp] & 8388608) == 0))) 
			{
				if ((script[--tmp] & 16777216) != 0) {
					++classCount;
				} else if (((script[tmp] >> 26) == 0) || ((script[tmp] >> 26) == 23)) {
					++skipToNextMarker;
				}
			}
			// From cp up to, but not including, the page-end entry, counts hidden type-0 and
			// type-23 entries. These also take no row.
			int specCount = 0;
			int cutoutBound = cp;
			while ((cutoutBound < script.length) && (((script[cutoutBound]) & 4194304) == 0)) {
				if (((script[cutoutBound]) & 16777216) == 0 && (((script[cutoutBound] >> 26) == 0) || ((script[cutoutBound] >> 26) == 23))) {
					specCount++;
				}
				cutoutBound++;
			}

			fontHeight = host.getFontHeight();

			// Line pitch is the font height plus 2 pixels. maxHeight is the panel height minus 20
			// of margins.
			int availableHeight = fontHeight + 2;

			int maxHeight = panel[3] - 20;

			int currentClass = 0;

			int breakClass = 0;

			int firstClassLocation = cp;

			// Steps back one shown entry per counted line to reach the first shown line of the
			// page.
			for(int k = 0; k < classCount; k++)
			{
				firstClassLocation = findPrevMarker(firstClassLocation, 1 << 24);
			}

			int scan = firstClassLocation;
			int maxClass = firstClassLocation;

			// Scans from the first shown line to the page end. currentClass counts the shown lines
			// that take a row, meaning types other than 4 and 14. breakClass marks the last row
			// that fits: with pitch 14 and maxHeight 100, the ninth row reaches 126 > 120, so
			// breakClass is 8.
			while(true)
			{
				if(((script[scan]) & 16777216) != 0 && script[scan] >> 26 != 4 && (script[scan] >> 26) != 14)
				{
					currentClass++;

					if((availableHeight * currentClass) > maxHeight + 20 && breakClass == 0)
					{
						breakClass = currentClass - 1;
					}
				}
					
				if(((script[scan]) & 16777216) != 0) maxClass = scan;

				if((script[scan] & 4194304) != 0) 
				{
					boolean adjacent = breakClass - 1 == (cp - (page + skipToNextMarker + specCount)) && (breakClass != 0);

					int contentHeight = (availableHeight * (classCount + 1)) + 10;


					// When content overflows the panel, or overflowed last frame, or the cursor
					// sits at the break row, the background, footer and overlay are redrawn before
					// the lines so stale text is covered. repaintPanel is restored afterwards.
					if ((panel[3] > 0) && (maxHeight > 0) && (panelReady) && (contentHeight > maxHeight || lastContentHeight > maxHeight || adjacent))
					{
						boolean repaintBefore = repaintPanel;
						repaintPanel = true;

						g.translate(-shiftX, -shiftY);

						g.setClip(0, host.headerHeight, 240, 300 - host.headerHeight);
						g.setColor(0);
						g.fillRect(0, 0, shiftX, 300);
						g.fillRect(240 - shiftX, host.headerHeight, shiftX, 300 - host.headerHeight);

						if (!is_menu) 
						{
							drawBackground(g);
						}
					
						host.drawFooter(g, lastRightIcon, lastLeftIcon);

						g.translate(shiftX, shiftY);

						drawOverlay(g);

						repaintPanel = repaintBefore;
					}

					lastContentHeight = contentHeight;

                    page = firstClassLocation;

					int pageStart = firstClassLocation;

					maxLineWidth = 0;

					int pos2 = firstClassLocation;

					// Measures the width of the page's title entry (type 4). The loop ends right
					// after the first type-4 entry. Text id 12 stands for the current chapter's
					// name.
					do 
					{
						if ((script[pos2] >> 26) == 4) 
						{
							int textId;
							String text;
							if ((textId = (script[pos2] & 255)) == 12) 
							{
								text = host.getString(14 + (GameCanvas.level / 5));
							} 
							else 
							{
								text = host.getString(textId);
							}
							textWidth = host.stringWidth(text);
						}
						pos2++;
					} while (pos2 < script.length && script[pos2 - 1] >> 26 != 4);

					drawOverlay(g);

					int footerA = -1;
					int footerB = -1;
					
					// footerA is the right icon and footerB the left one, and -1 hides an icon.
					// Pages in the first case show only the right icon, and page 64 from level 31
					// on shows only the left one.
					if (panelReady) 
					{
						switch(pageStart)
						{
							case 11:
							case 16:
							case 67: // level names
							case 69:
							case 71:
							case 73:
							case 75:
							case 77:
							case 79:
							case 81:
							case 87:
									footerA = 0;
								break;

							case 64:
									if (GameCanvas.level < 31) 
									{
										footerB = 1;
										footerA = 0;
										break;
									}
									footerB = 1;
								break;

							case 85: // tests
									footerB = 1;
									footerA = 0;
								break;

							default:
								footerB = 1;
								footerA = 0;
								break;
						}
					}

					// The footer is redrawn only when an icon changes or a full repaint is due,
					// with the clip widened to the whole screen and then restored.
					if (lastRightIcon != footerA || lastLeftIcon != footerB || repaintPanel) 
					{
						g.translate(-shiftX, -shiftY);

						host.saveClip(g);
						g.setClip(0, 0, 240, 300);

						host.drawFooter(g, footerA, footerB);

						host.restoreClip(g);
						g.translate(shiftX, shiftY);
					}
					lastRightIcon = footerA;
					lastLeftIcon = footerB;

					// Until the panel animation has ended, only the panel and footer are drawn.
					if(panelReady == false) return;

					maxLineWidth = (240 < maxLineWidth ? 240 : maxLineWidth);

					// Lines start near the top when the rows up to the break overflow. Otherwise
					// they are centered: panel height 120 with 5 rows of 14 gives (120 - 70) >> 1
					// = 25 below panel[1], plus 1.
					if (breakClass * availableHeight > maxHeight) 
					{
						textY = (maxHeight + 20 - breakClass * availableHeight >> 1) + panel[1];
					} 
					else 
					{
						textY = (panel[3] - (currentClass * availableHeight) >> 1) + panel[1];
						if(textY >= panel[1] + 1) textY += 1;
					}
	
					g.setColor(0, 0, 255);

					// skip lines that would fall below the panel
					int lvl = pageStart;
					// Counts how many rows the target (PW when moving forward, cp otherwise) sits
					// below the visible area. lvl advances one shown line per row, so the first
					// drawn line scrolls the target into view.
					int ll = PW;
					if (PW >= cp) 
					{
						while ((availableHeight * ((ll - pageStart) - (skipToNextMarker + specCount))) + (textY - panel[1]) >= maxHeight) {
							ll--;
							lvl++;
						}
					} 
					else 
					{
						int l2 = cp;
						while ((availableHeight * ((l2 - pageStart) - (skipToNextMarker + specCount))) + (textY - panel[1]) >= maxHeight) {
							l2--;
							lvl++;
						}
					}

					g.setClip(0, 0, 240, 300);

					int startPosition = lvl;

					// Scrolling text pages draw pageText clipped inside the panel margins, shifted
					// up by scrollPosition. Page 11 is centered and the others are left-aligned.
					switch (pageStart) 
					{
						// scrolling text pages
						case 11:
						case 16:
						case 62:
						case 64:
						case 67:
						case 69:
						case 71:
						case 73:
						case 75:
						case 77:
						case 79:
						case 81:
						case 87:
							if (pageText != null) 
							{
								host.saveClip(g);

								g.setClip(panel[0] + 8, panel[1] + 10, (panel[2] - 8 - 4) - host.scrollTrackRects[2], panel[3] - 20);
								if(page != 11)
								{
									drawWrappedText(g, pageText, 2, panel[0] + 8, (panel[1] - host.scrollPosition) + 10, (panel[2] - 16) - host.scrollTrackRects[2], host.textFont, false);
								}
								else
								{
									drawWrappedText(g, pageText, 2, panel[0] + 8, (panel[1] - host.scrollPosition) + 10, (panel[2] - 16) - host.scrollTrackRects[2], host.textFont, true);	
								}

								host.restoreClip(g);

								g.translate(0, -shiftY);
								// The clip is widened to the full screen height so the scroll bar
								// can draw past the text margins.
								g.setClip(g.getClipX(), 0, g.getClipWidth(), 300);
								g.translate(0, shiftY);

								host.drawScrollBar(g);

								host.restoreClip(g);
							}
							break;

						case 27: // main menu
							if (pageText != null) 
							{
								// The main menu text is centered vertically in the panel using the
								// wrapped height.
								int top = (panel[3] - 20 >> 1) - (wrapHeight >> 1);
								g.setClip(panel[0] + 8, panel[1] + top, panel[2] - 16, panel[3]);

								drawWrappedText(g, pageText, 2, panel[0] + 8, panel[1] + top, panel[2] - 16, host.textFont, true);

							}
							break;
							default:
							break;
					}

					// draw the cursor on the selected line
					boolean more;
					// First pass: walks the shown lines from startPosition, advancing textY one
					// row per shown line. The cursor is drawn under cp when it is selectable,
					// before the text so the text stays on top.
					do
					{
						if(((script[lvl]) & 16777216) != 0)
						{
							if (currentClass > 0 && lvl == cp && ((script[cp]) & 33554432) != 0 && showScrollButton)
							{
								g.setClip(0, -shiftY, 240, 300);
								drawTitle(g, textY);
							}

							textY += availableHeight;
						}

						more = lvl < maxClass;
						if(more)
						{
							lvl = findNextMarker(lvl, 1 << 24);
						}
					} while(more);

					int index = startPosition;

					// textY is recomputed with the same formula so the text pass lines up with the
					// cursor pass.
					if(breakClass * availableHeight > maxHeight)
					{
						textY = (maxHeight + 20 - breakClass * availableHeight >> 1) + panel[1];
					}
					else
					{
						textY = (panel[3] - (currentClass * availableHeight) >> 1) + panel[1];
						if(textY >= panel[1] + 1) textY += 1;
					}

					// Loop through the page lines and render text with spacing.
					boolean hasNext;
					do 
					{
						int line = script[index];
						int lineType = line >> 26;

						// Shown lines are drawn while they stay inside the panel. A title (type 4)
						// is drawn whatever its position.
						if ((line & 16777216) != 0 && textY < panel[1] + maxHeight + 10 || lineType == 4)
						{
							int b = line & 255;
							String text3 = host.getString(b);
							if (b == 12) 
							{
								// next subchapter title
								text3 = host.getString(14 + (GameCanvas.level / 5));
							} 

							switch (lineType) 
							{
								case 0:
								case 3:
	                            case 11:
	                            case 12:
	                            case 13:
	                            case 17:
								case 18:
	                            case 19:
	                            case 20:
	                            case 21:
								case 23:
								{
									// centered line
									int textW = host.charsWidth(text3.toCharArray(), 0, text3.length());

									// Centered in bounds: bounds[0] = 10, width 200 and text 60
									// wide give x = 100 - 30 + 10 = 80.
									textX = (bounds[2] >> 1) - (textW >> 1) + bounds[0];

									host.saveClip(g);

									g.setClip(panel[0], panel[1], panel[2], panel[3]);

									// When scrolling is active, the line shifts left by the scroll
									// bar width.
									if(host.scrollActive) textX -= host.scrollBarRect[2];
									
									host.drawString(g, text3, textX, textY, 20);

									textY += availableHeight;

									host.restoreClip(g);

									// locked entries get a marker
									if((lineType != 3 && lineType != 23) || (line & 33554432) != 0)
									{
										break;
									}

									int[] opX = new int[4];

									host.getSetAnimationBounds(host.uiSprites, 7172, 134, 0, opX);

									host.drawSetAnimation(g, host.uiSprites, 7172, 134, textX - (opX[2] >> 1), textY, 0);

									break;
								}
								case 1:
								{
									// sound option
									String separator = host.getString(46).indexOf("\u00c0") >= 0 ? " : " : ": ";

									switch(GameCanvas.soundMode)
									{
										case 0:
										{
											text3 += separator + host.getString(96);
											break;
										}
										case 1:
										{
											text3 += separator + host.getString(97);
											break;
										}
										case 2:
										{
											text3 += separator + host.getString(98);
											break;
										}
									}

									int textW = host.charsWidth(text3.toCharArray(), 0, text3.length());
									
									textX = (bounds[2] >> 1) - (textW >> 1) + bounds[0];

									host.drawString(g, text3, textX, textY, 20);
									break;
								}
								case 4:
								{
									host.setFont(host.mainFont);
									// The title is centered in the rectangle at panel[5..8] and
									// clipped to exactly its own width and row height.
									int centerX = panel[5] + (panel[7] >> 1);
									int topY = panel[6] + (panel[8] >> 1) - (availableHeight >> 1);
									textWidth = host.stringWidth(text3);
									g.setClip(centerX - (textWidth >> 1), topY, textWidth, availableHeight);
									host.drawString(g, text3, centerX, topY, 17);

									break;
								}
								case 14:
								{
									// A type-14 line is wrapped and centered vertically in the
									// panel. Pages 35 and 61 widen the clip by 8 on each side.
									String wrapped = wrapText(text3, panel[2] + -16 - host.scrollBarRect[2]);
									int left = panel[0] + 8;
									int top = panel[1] + 10 + (panel[3] - 20 >> 1) - (wrapHeight >> 1);
									int width = panel[2] + -16;
									int height = panel[3] + -20;
									host.saveClip(g);
									if(page != 35 && page != 61) g.setClip(left, top, width, height);
									else g.setClip(left - 8, top, width + 16, height);

									textY = textY + drawWrappedText(g, wrapped, 2, left, top, width, host.textFont, true);

									host.restoreClip(g);

									break;
								}
								case 16:
								{
									// The style name is the string at the line's id plus
									// styleIndex, drawn one row lower.
									String styleName = host.getString(b + styleIndex);

									int m = host.charsWidth(styleName.toCharArray(), 0, styleName.length());
									textX = (bounds[2] >> 1) - (m >> 1) + bounds[0];

									host.drawString(g, styleName, textX, textY + availableHeight, 20);
									break;
								}

								default:
								break;
							}
						}

						hasNext = index < maxClass;
						if(hasNext)
						{
							index = findNextMarker(index, 1 << 24);
						}
					} while(hasNext);
					g.translate(-shiftX, -shiftY);

					// After a full draw, later frames redraw only the changed parts until
					// something sets repaintPanel again.
					repaintPanel = false;
					return;
				}

				scan++;
			}

		}

		// Reached only while a level start is pending. The page is replaced by the splash.
		host.drawSplash(g, host.getString(92));
	}
    
    private void setPending(int state, int branch) 
	{
		// Clearing both flags routes update into processCommand until animation `state` ends. The
		// same id becomes pendingLoad, which decides how the branch is read.
		panelShown = false;
		panelReady = false;
		pendingLoad = state;
		pendingBranch = branch;
		host.setAnimation(400, 7172, state);
    }
	
	private void processCommand(int i)
	{
		// The second phase runs once the panel animation has ended. It marks the panel ready and
		// then carries out the branch queued by setPending.
		if (panelShown == true)
		{
			// On page 44 the panel height shrinks by the best-time strip. panel was refreshed on
			// every animation step, so the strip height comes off a fresh rectangle.
			if(page == 44 && panelReady != true)
			{
				if(bestTimeRect == null)
				{
					bestTimeRect = new int[4];
					host.getSetAnimationBounds(host.uiSprites, 7172, 144, 0, bestTimeRect);
				}
                panel[3] -= bestTimeRect[3];
			}

			panelReady = true;

			// An empty pageText stops the scrolling pages from drawing the old text until update
			// builds the new one.
			pageText = "";

			GameCanvas.repaintAll = true;	

			if (pendingLoad == 16 || pendingLoad == 15) 
			{
				if (pendingBranch == 3) 
				{
					// start the chosen level on the next update
					forceReset = true;
				}
				else if (pendingBranch == 11) 
				{
					// Branch 11 leaves the menu. It resumes the game when returnToGame is set,
					// then restores the previous state, falling back to state 2 when that is -1 or
					// 1.
					host.clearKeys();

					if(GameCanvas.returnToGame)
					{
						GameCanvas.resumeGame();
					}
					
					GameCanvas.returnToGame = false;

					if(
						GameCanvas.previousState != -1 &&
						GameCanvas.previousState != 1
					)
					{
						GameCanvas.state = GameCanvas.previousState;
						GameCanvas.previousState = -1;
					}
					else
					{
						GameCanvas.state = 2;
						GameCanvas.previousState = -1;
					}

					forceRedraw = true;
					repaintPanel = true;
				}
				else if (pendingBranch == 12) 
				{
					// Branch 12 releases the level and resets the script page state. Because
					// script is already decoded, loadScript does not read -1.
					is_menu = false;
					GameCanvas.previousState = -1;
					host.releaseLevel();
					loadScript(-1);

					forceRedraw = true;
					repaintPanel = true;
				}
				else if (pendingBranch == -559038801) 
				{
					// If script is still set, loadScript only resets the page state here rather
					// than reading 7174 again.
					GameCanvas.loadPhase = 16;
					loadScript(7174);
					forceRedraw = true;
					repaintPanel = true;
				}
				else if (pendingBranch == 22) 
				{
					GameCanvas.loadStep = 0;
					GameCanvas.levelRunning = false;

					GameCanvas.previousState = -1;

					GameCanvas.state = 2;

					host.clearKeys();
				
					forceRedraw = true;
					repaintPanel = true;

					GameCanvas.returnToGame = false;	
				}
				else if (pendingBranch == -559042549) 
				{
					GameCanvas.state = 9;
					forceRedraw = true;
					repaintPanel = true;
				} 
				else if (pendingBranch == 28) 
				{
					// Opens the address from the app property and then quits with code 3.
					host.openUrl(GameCanvas.midlet.getAppProperty("GET_MORE_GAMES_ADDRESS"));
					host.quit(3);
				}
			} 
			else if (pendingLoad == 13 || pendingLoad == 14) 
			{
                // A tagged branch rebuilds the chapter and stage flags for the current level.
                // Level 12 gives chapter 2, and stage n is enabled while unlockedLevels > 10 + n.
                if((pendingBranch & ~0xffff) == 2004287488)
				{
					for(int a = 0; a < 6; a++)
					{
						if((GameCanvas.unlockedLevels) >= ((a * 5) + 1)) script[37 + a] = script[37 + a] | 0x02000000;
						else script[37 + a] = script[37 + a] & 0xFDFFFFFF; // clears the selectable bit
					}
                    
					int chapter;
					chapterIndex = chapter = GameCanvas.level / 5;
                    stageId = 0;

					int laCount = 0;

					for (int n = 0; n < 5; n++) 
					{
						if ((GameCanvas.unlockedLevels) > (5 * chapter) + n) 
						{
                            script[44 + n] = script[44 + n] | 0x02000000;
							laCount++;
						} 
						else 
						{
                            script[44 + n] = script[44 + n] & 0xFDFFFFFF;
						}
					}

					if(laCount == 1)
					{
						host.setAnimation(401, 7172, 31);
						host.getFrameRects(cursorSec, 401, 0);
					}

					forceRedraw = true;
					repaintPanel = true;
				} 
				else if(pendingBranch == 35)
				{
					host.setAnimation(401, 7172, 19);
					host.getFrameRects(cursorSec, 401, 0);
						
					forceRedraw = true;
					repaintPanel = true;
				}
				else 
				{
					// Refits the cursor animation for the new cp. 31 applies when the next entry
					// is unselectable and no later one is, or on the chapter list. 19 applies at a
					// page start or after an unselectable entry.
					int next = findNextMarker(cp, 1 << 25);

					if((cp + 1 < script.length && (0x02000000 & script[cp + 1]) == 0 && next == cp) || (page == 37 && cp + 1 < script.length && ((0x02000000 & script[cp + 1]) == 0)))
					{
						host.setAnimation(401, 7172, 31);
						host.getFrameRects(cursorSec, 401, 0);
					}
					else if((script[cp] & 8388608) != 0 || ((cp - 1) >= 0 && (script[cp - 1] & 33554432) == 0))
					{
						host.setAnimation(401, 7172, 19);
						host.getFrameRects(cursorSec, 401, 0);
					}
					
					host.resetScroll();
				}
			}

			// PW is cleared so a stale target does not carry into the new page.
			PW = 0;
		} 
		else 
		{
			// First phase: steps the panel and two footer button animations. panelShown turns true
			// once updateAnimation for the panel returns false.
			panelShown = !host.updateAnimation(400, i);
			host.updateAnimation(146, i);
            host.updateAnimation(147, i);

			// If the frame has no rectangles, a zeroed panel replaces the old one, so paint's size
			// checks fail and no text is drawn.
			if(host.getFrameRects(panel, 400, 0) < 1)
			{
				panel = new short[10];
			}

			// The previous bounds are kept so drawOverlay can cover the bands a wider earlier
			// frame left.
			oldBounds[0] = bounds[0];oldBounds[1] = bounds[1];
                oldBounds[2] = bounds[2];oldBounds[3] = bounds[3];
                
                host.getAnimationBounds(host.uiSprites, 400, 0, 0, 0, bounds);

			repaintPanel = true;
			forceRedraw = true;
		}
	}
	
	private void drawBackground(Graphics g)
	{
		// Fills black from the panel's bottom down to the strip's top. Then it tiles sprite frame
		// 2 every 27 pixels across the 240-wide bottom edge.
		int offsetY = bounds[1] + bounds[3] + shiftY;

		int[] heightBox = new int[4];
		host.getSetAnimationBounds(bgSprites, 7171, 2, 0, heightBox);

		int startY = 300 - heightBox[1] - offsetY;
		if(startY > 0)
		{
			g.setColor(0);
			g.fillRect(0, offsetY, 240, startY);
		}

		for(int location = 0; location < 240; location += 27)
		{
			host.drawSetAnimation(g, bgSprites, 7171, 2, location, 300, 0);
		}
	}

    private void drawOverlay(Graphics g)
    {
        g.setColor(0);

		if(is_menu)
		{
			// In menu mode a forced redraw clears only the panel, clipped to the animation bounds.
			// Outside menu mode the whole screen is cleared.
			if(forceRedraw == true)
			{
				g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
				g.fillRect(panel[0], panel[1], panel[2], panel[3]);
			}
		}
		else
		{
			if(forceRedraw == true) 
			{
				g.fillRect(0, -shiftY, 240, 300 - shiftY);
				GameCanvas.footerDirty = true;
			}
			GameCanvas.footerDirty = true;
		}

		// Make sides black when forcing redraw outside of menu
		if (forceRedraw == true && !is_menu) 
		{
			// Outside menu mode, a forced redraw blackens the shiftX-wide side bands and repaints
			// the background strip.
			g.translate(-shiftX, -shiftY);
			
			g.setClip(0, 0, 240, 300);
			g.setColor(0);
			g.fillRect(0, 0, shiftX, 300);
			g.fillRect(240 - shiftX, 0, shiftX, 300);

			drawBackground(g);

			g.translate(shiftX, shiftY);
		}

		// Cover the edges left by a larger previous menu frame
		if ((is_menu == true) && (repaintPanel == true) && (bounds[2] > GameCanvas.viewWidth || oldBounds[2] > GameCanvas.viewWidth)) 
		{
			if (oldBounds[2] > bounds[2] || oldBounds[3] > bounds[3]) 
			{
				// Each band is half of the width outside viewWidth. viewWidth 176 gives (240 -
				// 176) >> 1 = 32 pixels per side.
				int diff = (240 - GameCanvas.viewWidth >> 1);
				host.saveClip(g);

				g.setClip(0 - shiftX, oldBounds[1], diff, oldBounds[3]);
				g.fillRect(0 - shiftX, oldBounds[1], diff, oldBounds[3]);
				g.setClip(240 - diff - shiftX, oldBounds[1], diff, oldBounds[3]);
				g.fillRect(240 - diff - shiftX, oldBounds[1], diff, oldBounds[3]);

				host.restoreClip(g);
			}
		}

		if(repaintPanel == true)
		{
			// The panel frame comes first. Then a line along its top edge and the scene image,
			// clipped to the panel size.
			host.drawAnimation(g, host.uiSprites, 400, 0, 0, 0);

			g.setColor(0);

			g.drawLine(panel[0], panel[1], panel[0] + panel[2], panel[1]);

			int fw = panel[2] > menuSceneImg_w ? menuSceneImg_w : panel[2];
			int fh = panel[3] > menuSceneImg_h ? menuSceneImg_h : panel[3];

			if(fw > 0 && fh > 0)
			{
				BaseCanvas.drawImageRegion(menuSceneImg, 0, 0, fw, fh, g, panel[0], panel[1] + 1);
			}

		}

		if (panelReady == true && !is_menu && repaintPanel == true)
		{
			host.drawSetAnimation(g, bgSprites, 7171, 0, 0, 0, 0);
		}
		// forceRedraw lasts one frame. It is cleared here whether or not a full clear ran.
		forceRedraw = false;

		// best time
		if(panelReady == true && (script[cp] & 255) >= 21 && (script[cp] & 255) <= 25)
		{
			int[] coords = new int[4];

			host.getSetAnimationBounds(host.uiSprites, 7172, 144, 0, coords);

			host.drawSetAnimation(g, host.uiSprites, 7172, 144, bounds[0], panel[1] + panel[3] + coords[3], 0);
			
			int bestTime = -1;
			if((bestTime = chapterIndex * 5 + ((script[cp] & 255) - 21)) >= 0 && host.bestTimes[bestTime] != 19999)
			{
				String timeStr = host.getString(170);
				timeStr = timeStr + "    " + GameCanvas.formatTime(host.bestTimes[bestTime]);

				int timex = bounds[0] + coords[0] + (coords[2] >> 1);
				int timey = panel[1] + panel[3] + coords[3] - (coords[3] >> 1) - (host.getFontHeight() >> 1);
				host.drawString(g, timeStr, timex, timey, 17);
			}
		}
    }

	// Moves the cursor to PW, snapping to the nearest selectable line.
	private void applyTarget() {
		// If PW lands on a line that is not both shown and selectable, the search moves forward
		// when heading forward or at 0, and backward otherwise. When no line is found, cp stays at
		// PW.
		if (cp != PW) 
		{
			boolean forward = PW > cp;

            cp = PW;
			
			if (((script[cp] & 33554432) == 0) || ((script[cp] & 16777216) == 0)) 
			{
				if (forward || cp == 0) 
				{
					cp = findNextMarker(PW, 1 << 25);
				} 
				else 
				{
					cp = findPrevMarker(PW, 1 << 25);
				}
			}
		}
	}

	/**
	 * Starts the cursor animation for a move. Clearing waiting makes stepState step it each frame
	 * until it ends.
	 */
	private void scheduleState(int state) 
	{
		waiting = false;
		pendingState = state;

		showScrollButton = true;
        
		host.setAnimation(401, 7172, state);
		host.getFrameRects(cursorSec, 401, 0);
	}

	/**
	 * While waiting is set, a finished up (21) or down (20) move is applied through applyTarget.
	 * Then the resting cursor animation is picked and pendingState goes back to -1. Otherwise the
	 * cursor animation keeps stepping and its rectangles are refreshed.
	 */
	private void stepState(int delta) 
	{
		if (waiting) 
		{
			cursorIdle = true;
			if (pendingState == 21) 
			{
				applyTarget();

				waiting = true;
				int beforeBefore = findPrevMarker(cp, 1 << 25);
				
				// 17 applies when cp is not a page start and a selectable line exists above it,
				// and 19 otherwise.
				if(((script[cp]) & 8388608) == 0 && (beforeBefore != cp))
				{
					host.setAnimation(401, 7172, 17);
				}
				else
				{
					host.setAnimation(401, 7172, 19);
				}
				
				host.getFrameRects(cursorSec, 401, 0);
				host.getAnimationBounds(host.uiSprites, 401, 0, 0, 0, body);
                	
				pendingState = -1;
				showScrollButton = true;
			} 
			else if (pendingState == 20) 
			{
				applyTarget();

				waiting = true;

				int forwardEnd = findNextMarker(cp, 1 << 25);
				
				// 18 applies when cp ends the page, the next entry is a title, or nothing
				// selectable follows. On the chapter list at entries 37..43, a locked next chapter
				// also gives 18.
				if ((((script[cp]) & 4194304) != 0) || cp + 1 < script.length && script[cp + 1] >>> 26 == 4 || forwardEnd == cp) 
				{
					host.setAnimation(401, 7172, 18);
				} 
				else 
				{
					if(cp >= 37 && cp < 44)
					{
						if(cp + 1 < script.length && (0x02000000 & script[cp + 1]) == 0)
						{
							host.setAnimation(401, 7172, 18);
						}
						else host.setAnimation(401, 7172, 17);
					}
					else host.setAnimation(401, 7172, 17);
					
				}
				
				host.getFrameRects(cursorSec, 401, 0);
				host.getAnimationBounds(host.uiSprites, 401, 0, 0, 0, body);
				pendingState = -1;
				showScrollButton = true;

			} 
			else if (pendingState == 17 || pendingState == 31) 
			{
				// Animations 17 and 31 are applied as they are, and waiting is cleared so
				// stepState steps them.
				host.setAnimation(401, 7172, pendingState);
				waiting = false;
				pendingState = -1;
				showScrollButton = true;
			}
		} 
		else 
		{
			waiting = !host.updateAnimation(401, delta);
			host.getFrameRects(cursorSec, 401, 0);
			host.getAnimationBounds(host.uiSprites, 401, 0, 0, 0, body);
		}
	}

	// Draws the selection cursor at the given line position.
	private void drawTitle(Graphics g, int lineY)
	{
		int fh = host.getFontHeight();
		// Centers the cursor body on the text row. A body 20 high with a 12-pixel font starts 4
		// pixels above the line.
		int y = lineY - (body[3] - fh >> 1);

		if (!repaintPanel)
		{
			// restore the area under the previous cursor
			host.saveClip(g);
			// When no full repaint is happening, the area under the previous cursor is restored
			// from the scene image before the new cursor is drawn.
			g.setClip(cursorClip[0], cursorClip[1] - 1, cursorClip[2] + 1, cursorClip[3] + 1);
			BaseCanvas.drawImageRegion(menuSceneImg, 0, 0, panel[2] > menuSceneImg_w ? menuSceneImg_w : panel[2], panel[3] > menuSceneImg_h ? menuSceneImg_h : panel[3], g, panel[0], panel[1] + 1);
			host.restoreClip(g);
		}

		host.drawPanel(g, cursorSec[0] - 1, y + cursorSec[1], cursorSec[2] + 1, cursorSec[3], 12606, 1072987);
		host.drawAnimation(g, host.uiSprites, 401, -1, y, 0);
		// The bounds of this cursor are stored so the next call can erase it.
		host.getAnimationBounds(host.uiSprites, 401, -1, y, 0, cursorClip);
	}

	/**
	 * Draws text split on '\n'. The final line includes the last character, and each line can be
	 * centered within maxWidth. The font is set to sheet and restored to mainFont afterwards.
	 * Returns the total height: "ab\ncd" with spacing 2 gives 2 * (fontHeight + 2).
	 */
	private static int drawWrappedText(Graphics g, String text, int spacing, int x, int baseY, int maxWidth, Sprite[] sheet, boolean align)
    {
        host.setFont(sheet);

		int lineStart = 0;

		int totalLength = text.length();

        int wrappedLineHeight = host.getFontHeight() + spacing;

        int segmentOffset = 0;

        for (int index = 0; index < totalLength; index++)
        {
            if (text.charAt(index) == '\n' || index == totalLength - 1)
            {
                int adjust = index == totalLength - 1 ? 1 : 0; // for last char
                int xOffset = 0;

                if (align)
                {
                	char[] chars = text.substring(lineStart, index + adjust).toCharArray();
                	xOffset = (maxWidth >> 1) - (host.charsWidth(chars, 0, chars.length) >> 1);
                }

                host.drawSubstring(g, text, lineStart, index + adjust - lineStart, x + xOffset, baseY + segmentOffset, 20);

                lineStart = index + 1;
				segmentOffset += wrappedLineHeight;
            }
        }

		host.setFont(host.mainFont);

		return segmentOffset;
    }

	/**
	 * Breaks text greedily at targetWidth using textFont and returns it with '\n' line breaks.
	 * Each appended line ending in '\n' adds fontHeight + 2 to wrapHeight, and the end adds
	 * fontHeight, so three lines give 2 * (h + 2) + h.
	 */
	private static String wrapText(String text, int targetWidth)
	{
		StringBuffer sb = new StringBuffer();

		int length = text.length();

		int i = 0;
		int currentWidth = 0;
		int spaceIdx = 0;
		int separatorIdx = 0;
		int segmentStart = 0;

		wrapHeight = 0;

		host.setFont(host.textFont);

		while(i < length)
		{
			char c = text.charAt(i);

			// A space at the start of a line is skipped by moving segmentStart past it.
			if(!(currentWidth == 0 && c == ' ')) // if !line start
			{
				// indexOf returns 1 only for a space, so only spaces are recorded as break points
				// here. Newlines are handled below.
				if("\n ".indexOf(c) > 0)
				{
					// whitespace
					spaceIdx = i;
				}
				if(c == '.' || c == '@' || c == '\\' || c == '/' || c == '-')
				{
					if(!((i + 2) < length && c == '.' && text.charAt(i + 1) == '.' && text.charAt(i + 2) == '.'))
					{
						separatorIdx = i;
					}
					else
					{
						// ellipsis counts as one break point
						separatorIdx = i + 2;
						i = separatorIdx;
						currentWidth += 2 * host.charWidth('.');
					}
				}

				char nextChar = (i + 1) >= length ? '\0' : text.charAt(i + 1);

				// a space before punctuation takes no width
				if(!(c == '\n' || c == ' ' && (nextChar == ';' || nextChar == ':' || nextChar == '!' || nextChar == '?'))) currentWidth += host.charWidth(c);

				// A line breaks once it reaches targetWidth, unless the current character is : ; !
				// or ?, which stay on the line. A newline always breaks.
				if(currentWidth >= targetWidth && !(c == ':' || c == ';' || c == '!' || c == '?') || c == '\n')
				{
					boolean adjustI = false;

					// With no space since the line start, the break goes right after the last
					// separator, or at the newline itself.
					if(segmentStart > spaceIdx || c == '\n')
					{
						// no space on this line: break after the last separator
						if(c != '\n')
						{
							adjustI = true;
							spaceIdx = separatorIdx != 0 ? separatorIdx + 1 : spaceIdx;
						}
						else
						{
							spaceIdx = i;
						}
					}

					// A separator later than the last space wins, so the break goes just after it.
					if(separatorIdx > spaceIdx && (spaceIdx = separatorIdx + 1) < length && text.charAt(spaceIdx) != '\n')
					{
						adjustI = true;
					}

					if(spaceIdx < segmentStart)
					{
						spaceIdx = i + 1;
					}

					if(text.charAt(segmentStart) == ' ') segmentStart++;

					// The segment is copied and '\n' is added unless it already ends in one. The
					// scan then resumes at the break.
					sb.append(text.substring(segmentStart, spaceIdx));

					if(!(spaceIdx > segmentStart && text.charAt(spaceIdx - 1) == '\n'))
					{
						sb.append('\n');
					}

					if (sb.charAt(sb.length() - 1) == '\n') wrapHeight += host.getFontHeight() + 2;

					segmentStart = spaceIdx + 1;
					i = spaceIdx;

					if(adjustI) segmentStart = spaceIdx;

					currentWidth = 0;
				}
			}
			else
			{
				segmentStart = i + 1;
			}
			i++;
		}

		// Any text after the last break becomes the final line.
		if(length > segmentStart)
		{
			sb.append(text.substring(segmentStart, length));
		}

		wrapHeight += host.getFontHeight();

		host.setFont(host.mainFont);

		return sb.toString();
	}

}

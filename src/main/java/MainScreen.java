/*
 * Runs the game's whole front end on a 176 x 220 canvas: the constructor's thread loops in run at
 * no more than one frame per 60 ms, and updateFrame and paint both switch on the shared static
 * state to step and draw the startup, splash, title, menus, message panels, car selection screen
 * and race. Menus are string arrays compared by reference, and selectedIndex, a four-deep index
 * stack, savedMenu and returnMenu record where dismissing a panel or pressing cancel leads.
 * Settings, unlocked cars, names and both score tables are static fields that loadRecordStore and
 * saveRecordStore copy to and from one record of the WACKY record store, while sprites come from
 * an indexed resource archive. An online score request is built in a buffer and sent by a second
 * thread on this same Runnable, which finds running already true and posts instead of looping.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the canvas, the frame loop and the listener of the name-entry form; all screens share
 * its fields, so a method that changes state usually also sets up the fields the next screen's
 * update and paint methods read.
 */
public final class MainScreen extends GameScreen implements Runnable, CommandListener {
	/**
	 * Bit n set means car n of the 11 cars (0..10) is unlocked; the start value 7 unlocks cars 0
	 * to 2, startNewGame sets the lowest clear bit after each win, and the mask is kept in the
	 * record store.
	 */
	private static int unlockMask = 7;
	/**
	 * Bit n set makes slot n (0..5) appear in the list built by buildSelectedLabels; the start
	 * value 1 lists slot 0 only, and loadRecordStore may replace it.
	 */
	public static int selectedMask = 1;

	public static Display display;

	private static MainMidlet midlet;

	/**
	 * keyState holds the masks of keys currently held and is handed to the race each frame;
	 * pressedKeys latches presses until consumeKey or consumeAnyKey clears all of its bits at
	 * once.
	 */
	private static int keyState, pressedKeys;

	private SpriteImage currentImage;

	/**
	 * Screen code read by updateFrame and paint; 9999, used while the name form is shown, matches
	 * no case, so the canvas neither updates nor draws meanwhile.
	 */
	public static short state;

	private static Random random = new Random();

	public boolean running;

	/**
	 * exitRequested is set by any press of key mask 128 and cleared when the race is resumed or
	 * restarted from the pause menu; suspended makes run skip refresh; paused stays true until
	 * resumeMusic reports success.
	 */
	public static boolean exitRequested, paused, suspended;

	private SpriteImage[] sideArrows, verticalArrows, tooltipIcons;
	private SpriteImage logoSprite;
	/**
	 * logoX and logoPos are the width and height handed to rescale, logoScale is a percentage for
	 * setScale, and pulseDir drives the idle pulse; startSplash reuses the first three for the
	 * splash image.
	 */
	private int logoX, logoPos, logoScale, pulseDir;

	/**
	 * menuItems is the list on screen and is compared by reference throughout; savedMenu is where
	 * goBack returns after a message panel, returnMenu where the cancel soft key leads, and null
	 * means cancel is not offered.
	 */
	private String[] menuItems, savedMenu, returnMenu;

	/**
	 * Built from the string table entries themselves, so label checks in activateItem can use ==
	 * against the same MainMidlet.strings elements.
	 */
	private final String[] mainMenu = { MainMidlet.strings[0], MainMidlet.strings[1], MainMidlet.strings[2],
			MainMidlet.strings[3], MainMidlet.strings[4], MainMidlet.strings[5], MainMidlet.strings[6] },
			modeMenu = { MainMidlet.strings[7], MainMidlet.strings[8], MainMidlet.strings[9] };
	private String[] optionMenu, pauseMenu, carSelectMenu, highscoreMenu;
	/**
	 * menuIndexStack holds up to 4 saved selectedIndex values, pushed by showList(-1),
	 * showPagedMenu and openGarage and popped on the way back; highlightShade and highlightStep
	 * pulse the selected row, visibleItems is the number of rows shown (at most 4), scrollOffset
	 * the first shown item, flashTimer the frames the chosen row stays white and focusIndex the
	 * row being animated.
	 */
	private int selectedIndex, menuIndexStack[] = new int[4], menuStackDepth,
			highlightShade, highlightStep, visibleItems, scrollOffset, flashTimer,
			focusIndex;

	private TextField nameField;
	private Command okCommand;
	public static int frameCounter;

	/**
	 * Step counter shared by the logo, the splash and startup, where it briefly holds a
	 * millisecond timestamp; initLogo and startSplash reset it, so only one of these animations
	 * runs at a time.
	 */
	private int phase;
	private String[] titleItems;
	/**
	 * Pre-wrapped text per page, or per car on the car screen, indexed by pageIndex or
	 * RaceScene.carType; on a page, selectedIndex holds the first visible line.
	 */
	private String[][] wrappedLines;
	private SpriteImage[] itemIcons;
	/**
	 * panelHeight is 94 for a single page and 82 for several, which leaves room for 7 or 6 text
	 * lines; rowHeight is the title box height.
	 */
	private int pageIndex, panelHeight, pageCount, rowHeight;

	private SpriteImage speedIcon, accIcon;

	/**
	 * Labels for the three slot groups; slot n is shown as slotPrefixes[n % 3] followed by n / 3 +
	 * 1.
	 */
	public static final String[] slotPrefixes = {
			MainMidlet.strings[67],
			MainMidlet.strings[68],
			MainMidlet.strings[69]
	};

	private RaceScene raceScene;

	private static DataInputStream resourceStream;
	private static String resourcePath = "";
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	/**
	 * Byte position of resourceStream inside the archive, so readResource knows whether it can
	 * skip forward.
	 */
	private static int resourcePos;

	/**
	 * highScores keeps 10 entries in descending order, so index 9 is the entry a new score must
	 * beat; bestTimes holds one value per slot 0..5.
	 */
	private static int[] highScores, bestTimes;

	private static String[] highScoreNames;

	private static String[] bestTimeNames;

	/**
	 * playerName pre-fills the name form; lastPlayerName and lastScore remember the highest score
	 * entered so far for the online submit.
	 */
	private static String playerName = MainMidlet.strings[57], lastPlayerName = "";
	private static int lastScore;

	private boolean uploadEnabled, scoresLoaded;

	/**
	 * False while a score from the name form is waiting to be submitted online; the submit item of
	 * the score menu only sends a request while it is false.
	 */
	public static boolean nameAllowed = true;

	private String highscoreUrl, gameCode, portalCode, scoreList;

	private ByteArrayOutputStream requestBuffer;

	private DataOutputStream requestStream;

	/**
	 * Number of leading request bytes (mode, portal and game codes) that submitScores sends
	 * unmasked.
	 */
	private int headerLength;

	private boolean useSoftKeyA;
	/**
	 * slideOffset is negative while a panel slides in and 0 once it is in place;
	 * transitionProgress is 0 when idle and grows as the panel drops off the bottom; tileSize is
	 * the current checker tile edge in pixels.
	 */
	private int slideOffset, transitionProgress, tileSize;
	/**
	 * Set when a screen is left through the cancel soft key, so the end of the leave animation
	 * goes back instead of acting on the selection.
	 */
	private boolean cancelPending;

	/**
	 * State of the animated checker background: tileTarget is the resting tile size, tileTimer
	 * counts frames to the next animation, tileLane is the row or column moved, tileOffset how far
	 * it moved and tileDirection the kind of animation, -1 for none.
	 */
	private int tileTarget, tileTimer, tileLane, tileOffset, tileDirection;
	private boolean tileGrowing;

	/**
	 * State 20 makes the first frames load resources; the thread started here sees running still
	 * false, so it becomes the frame loop.
	 */
	public MainScreen(MainMidlet midletParam) {
		midlet = midletParam;
		state = 20;
		display = Display.getDisplay(midletParam);
		display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Each sheet is built only if its field is null, so a call after a race reloads only what was
	 * dropped (leaveGarage nulls logoSprite); openResources does nothing when the same archive is
	 * already open.
	 */
	private final void loadSprites() {
		openResources("/res_0.bin");
		if (sideArrows == null)
			sideArrows = new SpriteImage("arrows1.png", false).split(13, 22);

		if (verticalArrows == null)
			verticalArrows = new SpriteImage("arrows2.png", false).split(22, 13);

		if (logoSprite == null)
			initLogo();

		if (RaceScene.hudIcons == null)
			RaceScene.hudIcons = new SpriteImage("pu_icons.png", false).split(18,
					21);

		if (tooltipIcons == null)
			tooltipIcons = new SpriteImage("tooltips.png", false).split(14, 11);
	}

	private final void reloadAssets() {
		loadSprites();
		resetBackground();
	}

	/**
	 * Sets the logo to zero height so updateLogo can unroll it from phase 0, and clears latched
	 * keys so a press meant for the previous screen is not acted on.
	 */
	private final void initLogo() {
		logoSprite = new SpriteImage("logo.png", true);
		logoX = logoSprite.width;
		logoPos = 0;
		logoScale = 100;
		pulseDir = -1;
		logoSprite.rescale(logoX, logoPos);
		phase = 0;
		pressedKeys = 0;
	}

	/**
	 * The y term keeps the scaled logo centred on the middle of its unscaled box at y 5, so the
	 * pulse grows and shrinks around that point; 176 - w >> 1 parses as (176 - w) >> 1.
	 */
	private final void drawLogo(Graphics graphics) {
		logoSprite.drawScaled(graphics, 176 - logoSprite.scaledWidth >> 1,
				5 + (logoSprite.height >> 1)
						- (logoSprite.scaledHeight >> 1));
	}

	/**
	 * Phase 0 grows the visible height one pixel per frame to the full height; phase 1 pulses,
	 * with pulseDir 1 adding 2% per frame up to 120, 0 taking 2% per frame back to 100, and
	 * negative values counting from -1 down to -50, about 49 idle frames, before the next pulse.
	 */
	private final void updateLogo() {
		if (phase == 0) {
			logoPos++;

			if (logoPos > logoSprite.height) {
				phase = 1;
				logoPos = logoSprite.height;
			}
			logoSprite.rescale(logoX, logoPos);
		} else if (phase == 1)

			if (pulseDir == 1) {
				logoScale += 2;
				if (logoScale > 120) {
					logoScale = 120;
					pulseDir = 0;
				}
				logoSprite.setScale(logoScale);
			} else if (pulseDir == 0) {
				logoScale -= 2;
				if (logoScale < 100) {
					logoScale = 100;
					pulseDir = -1;
				}
				logoSprite.setScale(logoScale);
			} else if (--pulseDir == -50)
				pulseDir = 1;
	}

	/**
	 * Single-page case of showPagedMenu, so the taller 94-pixel panel is used and no page arrows
	 * appear.
	 */
	private final void showMessage(String title, String text, boolean useSoftKeyA) {
		showPagedMenu(new String[] { title }, new String[] { text }, null, useSoftKeyA);
	}

	/**
	 * Pushes the current selectedIndex so goBack can restore the list position, starts the panel
	 * off-screen at -166 and picks state 16 when opened over the pause menu (state 11), otherwise
	 * 15; subtitles needs one entry per title, and icons, when not null, one per page.
	 */
	private final void showPagedMenu(String[] titles, String[] subtitles,
			SpriteImage[] icons, boolean useSoftKeyA) {
		this.titleItems = titles;
		this.itemIcons = icons;
		wrappedLines = new String[titles.length][];
		pageCount = titles.length;
		panelHeight = (pageCount == 1) ? 94 : 82;
		rowHeight = 24;
		for (int i = 0; i < pageCount; i++)
			wrappedLines[i] = wrapText(subtitles[i], 146,
					GameScreen.smallFont);

		menuIndexStack[menuStackDepth++] = selectedIndex;
		selectedIndex = 0;
		pageIndex = 0;
		focusIndex = visibleItems - 1;
		transitionProgress = 0;
		slideOffset = -166;
		this.useSoftKeyA = useSoftKeyA;
		state = state != 11 ? (short) 15 : (short) 16;
	}

	/**
	 * With savedMenu set it pops the list position and returns to the menu under the panel, state
	 * 15 to 10 and 16 to 11; with no savedMenu, as after startNewGame, a score that beats the 10th
	 * entry opens the name form, otherwise the main menu is rebuilt from an empty stack.
	 */
	private final void goBack() {
		if (savedMenu != null) {
			showList(savedMenu, menuIndexStack[--menuStackDepth]);
			savedMenu = null;
			titleItems = null;
			itemIcons = null;
			wrappedLines = null;
			state = state == 15 ? (short) 10 : (short) 11;
		} else if (qualifiesForHighScore(RaceScene.score)) {
			showNameInput(MainMidlet.strings[54], playerName);
		} else {
			showList(mainMenu, -2);
			state = 10;
		}
	}

	/**
	 * Slides the panel in 20 pixels per frame, 9 frames from -166, and once leaving drops it 30
	 * pixels per frame until it passes 220 (1, 31, ... 211, 241) before calling goBack.
	 */
	private final void updatePagedMenu() {
		if (slideOffset != 0) {
			slideOffset += 20;
			if (slideOffset >= 0)
				slideOffset = 0;
		}

		if (transitionProgress != 0) {
			transitionProgress += 30;
			if (transitionProgress > 220) {
				goBack();
				return;
			}
		}

		// Page keys wrap: with 5 pages, forward from page 4 gives 0 and back from 0 gives 4; the
		// new page starts scrolled to its top.
		if (consumeKey(16) && pageCount > 1) {
			selectedIndex = 0;
			pageIndex++;
			if (pageIndex == pageCount)
				pageIndex = 0;
			return;
		}

		if (consumeKey(8) && pageCount > 1) {
			selectedIndex = 0;
			pageIndex--;
			if (pageIndex == -1)
				pageIndex = pageCount - 1;
			return;
		}

		if (consumeKey(4)) {
			if (transitionProgress != 0) {
				goBack();
				return;
			}
			if (slideOffset != 0) {
				slideOffset = 0;
				return;
			}
			if (selectedIndex < wrappedLines[pageIndex].length
					- (pageCount > 1 ? 6 : 7))
				selectedIndex++;
			return;
		}

		if (consumeKey(2)) {
			if (transitionProgress != 0) {
				goBack();
				return;
			}
			if (slideOffset != 0) {
				slideOffset = 0;
				return;
			}
			if (selectedIndex > 0)
				selectedIndex--;
			return;
		}

		// Select, or the soft key chosen by useSoftKeyA (128 or 256), starts the drop-away; goBack
		// runs when it ends.
		if (consumeKey(64) || consumeKey(useSoftKeyA ? 128 : 256)) {
			if (transitionProgress != 0) {
				goBack();
				return;
			}
			if (slideOffset != 0) {
				slideOffset = 0;
				return;
			}
			transitionProgress = 1;
			return;
		}
	}

	/**
	 * The body box is anchored above the bottom edge and pushed down by transitionProgress, the
	 * title box sits one row above it, and the two slide in from opposite sides because
	 * slideOffset is added to one and subtracted from the other; several pages make the title box
	 * 26 pixels narrower.
	 */
	private final void drawPagedMenu(Graphics graphics) {
		int boxY = 220 - panelHeight - 13
				- 5 + transitionProgress;
		int boxW = 156 - (pageCount > 1 ? 26 : 0);
		int boxX = 176 - boxW >> 1;
		int titleY = boxY - rowHeight - 13
				- 5;

		graphics.setColor(0);
		graphics.fillRoundRect(10 + 3 + slideOffset, boxY + 3, 156, panelHeight,
				12, 12);
		graphics.setColor(0x7fb27b);
		graphics.fillRoundRect(10 + slideOffset, boxY, 156, panelHeight, 12, 12);
		graphics.setColor(0);
		graphics.fillRoundRect(boxX + 3 - slideOffset, titleY + 3, boxW,
				rowHeight, 12, 12);
		graphics.setColor(0x7fb27b);
		graphics.fillRoundRect(boxX - slideOffset, titleY, boxW, rowHeight, 12, 12);
		drawSmallText(graphics, titleItems[pageIndex], 88 - slideOffset, titleY
				+ (rowHeight - 12 >> 1), Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xffffff);
		int selected = selectedIndex;
		for (int lineY = 0; lineY < panelHeight - 10 - 12 + 1; lineY += 12) {
			graphics
					.drawString(wrappedLines[pageIndex][selected], 88 + slideOffset,
							boxY + lineY + 5, Graphics.HCENTER | Graphics.TOP);
			selected++;
			if (selected == wrappedLines[pageIndex].length)
				break;
		}
		// Arrows and soft keys appear only once the panel is in place; frameCounter >> 1 & 1 bobs
		// the arrows one pixel every two frames.
		if (slideOffset == 0) {
			if (selectedIndex > 0)
				verticalArrows[0].drawAt(graphics, 77, boxY - 13 - 1
						- (frameCounter >> 1 & 1));

			if (selected < wrappedLines[pageIndex].length)
				verticalArrows[1].drawAt(graphics, 77, boxY + panelHeight + 1
						+ (frameCounter >> 1 & 1));

			if (pageCount > 1) {
				sideArrows[0].drawAt(graphics, 10 - (frameCounter >> 1 & 1),
						titleY + 12 - 11);
				sideArrows[1].drawAt(graphics, boxX + slideOffset + boxW
						+ (frameCounter >> 1 & 1), titleY + 12 - 11);
			}
			if (transitionProgress == 0)
				drawSoftKeys(graphics, useSoftKeyA ? 1 : 2);
		}
		if (itemIcons != null)
			itemIcons[pageIndex].drawAt(graphics, boxX - slideOffset + 8, titleY
					+ 12
					- (itemIcons[pageIndex].width >> 1) - 1);
	}

	/**
	 * index -1 pushes the current position and starts a submenu at the top, -2 clears the stack
	 * for a top-level list, and any other value restores a saved position; scrollOffset keeps that
	 * row visible, e.g. 5 items, index 4 and 4 visible rows give scrollOffset 1. The rows then
	 * slide in one by one from -115, starting with row 0.
	 */
	private final void showList(String[] items, int index) {
		menuItems = items;
		flashTimer = 0;
		if (index == -1) {
			menuIndexStack[menuStackDepth++] = selectedIndex;
			selectedIndex = 0;
		} else if (index == -2) {
			menuStackDepth = 0;
			selectedIndex = 0;
		} else
			selectedIndex = index;

		highlightStep = 12;
		highlightShade = 128;
		visibleItems = Math.min(menuItems.length, 4);
		scrollOffset = selectedIndex < visibleItems ? 0 : selectedIndex + 1
				- visibleItems;
		focusIndex = 0;
		slideOffset = -115;
		transitionProgress = 0;
	}

	private final void drawList(Graphics graphics) {
		// horizontal shift between consecutive rows
		final int step = 41 / Math.max(1, visibleItems - 1);

		// Rows form a staircase, each 34 pixels lower and step pixels further right (4 rows: 41 /
		// 3 = 13); during the slide-in only rows up to focusIndex are drawn, and only the row at
		// focusIndex takes the slide or drop offset.
		final int count = Math.min(visibleItems, focusIndex + 1);

		int x = 10;
		int y = 68;
		int t = scrollOffset;

		graphics.setFont(GameScreen.smallFont);

		for (int i = 0; i < count; i++) {
			int xShift = (t == focusIndex + scrollOffset) ? slideOffset : 0;
			int yShift = (i == focusIndex) ? transitionProgress : 0;

			graphics.setColor(0);
			graphics.fillRoundRect(x + 2 + xShift, y + 2 + yShift, 115, 24, 12, 12);

			// The selected row pulses between grey levels 128 and 200 with green 30 higher, and
			// turns white for the frames counted by flashTimer after a selection.
			if (t == selectedIndex) {
				if (flashTimer == 0) {
					graphics.setColor(
						(highlightShade << 16) |
						((highlightShade + 30) << 8) |
						highlightShade
					);
				} else {
					graphics.setColor(0xffffff);
				}
			} else {
				graphics.setColor(0x7fb27b);
			}
			graphics.fillRoundRect(x + xShift, y + yShift, 115, 24, 12, 12);
			graphics.setColor(t == selectedIndex ? 0 : 0xffffff);
			graphics.drawString(menuItems[t],
					x + 57 + xShift,
					y + yShift + 6 - 1,
					Graphics.HCENTER | Graphics.TOP);

			x += step;
			y += 34;
			t++;
		}

		// Arrows show only when there is more in that direction; the hint drawn for bit 1 is added
		// only when cancel leads somewhere, the same condition updateList checks before accepting
		// key mask 128.
		if (slideOffset == 0 && transitionProgress == 0) {
			if (selectedIndex > 0)
				verticalArrows[0].drawAt(graphics, 56, 54 - (frameCounter >> 1 & 1));
			if (selectedIndex < menuItems.length - 1) {
				verticalArrows[1].drawAt(graphics, 10 + step * (visibleItems - 1) + 46,
				y - 10 + 1 + (frameCounter >> 1 & 1)
				);
			}

			drawSoftKeys(graphics, returnMenu == null && menuItems != pauseMenu ? 2
					: 3);
		}
	}

	/**
	 * The leave animation drops the row at focusIndex 30 pixels per frame until its top (68 + 34 *
	 * focusIndex) passes the bottom, then restarts the row above from 1, and after row 0 calls
	 * activateItem. The slide-in moves 15 pixels per frame and starts each next row further left
	 * by its staircase offset, e.g. row 2 of 4 at -(115 + 26) = -141.
	 */
	private final void updateList() {
		if (transitionProgress > 0) {
			if (transitionProgress > 220 - (68 + focusIndex * 34)) {
				focusIndex--;
				if (focusIndex < 0)
					activateItem();
				else
					transitionProgress = 1;
			} else
				transitionProgress += 30;
		} else if (slideOffset < 0) {
			slideOffset += 15;
			if (slideOffset >= 0)
				if (focusIndex < visibleItems - 1) {
					focusIndex++;
					int step = 41 / (visibleItems - 1);
					slideOffset = -(115 + focusIndex * step);
				} else
					slideOffset = 0;
		}

		// The shade bounces between 128 and 200 in steps of 12, reversing at each end.
		highlightShade += highlightStep;
		if (highlightShade > 200) {
			highlightShade = 200;
			highlightStep = -highlightStep;
		} else if (highlightShade < 128) {
			highlightShade = 128;
			highlightStep = -highlightStep;
		}

		if (flashTimer > 0)
			flashTimer--;

		// Any key during the slide-in snaps every row into place, as focusIndex = visibleItems
		// lets drawList draw them all; any key during the leave animation acts at once. Otherwise
		// up and down move the selection and shift scrollOffset just enough to keep it in the
		// window.
		if (consumeKey(2)) {
			if (slideOffset != 0) {
				slideOffset = 0;
				focusIndex = visibleItems;
				return;
			}
			if (transitionProgress != 0) {
				activateItem();
				return;
			}
			if (selectedIndex > 0)
				selectedIndex--;

			if (selectedIndex < scrollOffset)
				scrollOffset--;
		} else if (consumeKey(4)) {
			if (slideOffset != 0) {
				slideOffset = 0;
				focusIndex = visibleItems;
				return;
			}
			if (transitionProgress != 0) {
				activateItem();
				return;
			}
			if (selectedIndex < menuItems.length - 1)
				selectedIndex++;

			if (selectedIndex - scrollOffset >= visibleItems)
				scrollOffset++;
		} else if (consumeKey(64) || consumeKey(256)) {
			if (slideOffset != 0) {
				slideOffset = 0;
				focusIndex = visibleItems;
				return;
			}
			if (transitionProgress != 0) {
				activateItem();
				return;
			}
			// Keeps the chosen row white for three frames.
			flashTimer = 3;
			String label = menuItems[selectedIndex];
			// toggles apply at once, other items play the leave animation first
			if (label == MainMidlet.strings[26] || label == MainMidlet.strings[27]
					|| label == MainMidlet.strings[28] || label == MainMidlet.strings[29])
				activateItem();
			else {
				focusIndex = visibleItems - 1;
				transitionProgress = 1;
				slideOffset = 0;
			}
		} else if (consumeKey(128) && slideOffset == 0
				&& transitionProgress == 0
				&& (returnMenu != null || menuItems == pauseMenu)) {
			// Cancel is only taken on a fully shown list that has somewhere to go back to;
			// activateItem sees cancelPending once the rows have dropped away.
			cancelPending = true;
			focusIndex = visibleItems - 1;
			transitionProgress = 1;
			slideOffset = 0;
		}
	}

	/**
	 * Runs after the leave animation, or at once for the toggles. A pending cancel either resumes
	 * the race from the pause menu or restores returnMenu with its saved position; otherwise the
	 * chosen label, compared by reference, decides the next screen, and each submenu sets
	 * returnMenu after showList so cancel can come back.
	 */
	private final void activateItem() {
		if (cancelPending) {
			cancelPending = false;
			if (menuItems == pauseMenu) {
				state = 0;
				exitRequested = false;
			} else
				showList(returnMenu, menuIndexStack[--menuStackDepth]);

			returnMenu = null;
			return;
		}

		String label = menuItems[selectedIndex];
		if (menuItems == mainMenu) {
			// Mode 0 always starts at level 0; showLoading paints the loading screen before
			// openGarage loads the car images.
			if (label == MainMidlet.strings[0]) {
				showLoading();
				RaceScene.mode = 0;
				RaceScene.level = 0;
				returnMenu = mainMenu;
				openGarage();
				return;
			}
			if (label == MainMidlet.strings[1]) {
				buildSelectedLabels();
				RaceScene.mode = 1;
				showList(carSelectMenu, -1);
				returnMenu = mainMenu;
				return;
			}
			if (label == MainMidlet.strings[3]) {
				showList(highscoreMenu, -1);
				returnMenu = mainMenu;
				return;
			}
			if (label == MainMidlet.strings[4]) {
				buildOptionLabels();
				showList(optionMenu, -1);
				returnMenu = mainMenu;
				return;
			}
			if (label == MainMidlet.strings[2]) {
				showList(modeMenu, -1);
				returnMenu = mainMenu;
				return;
			}
			if (label == MainMidlet.strings[5]) {
				savedMenu = mainMenu;
				showMessage(MainMidlet.strings[5], MainMidlet.strings[70], true);
				return;
			}
			if (label == MainMidlet.strings[6]) {
				stopRunning();
				return;
			}
		} else if (menuItems == modeMenu) {
			if (label == MainMidlet.strings[7]) {
				savedMenu = modeMenu;
				showMessage(MainMidlet.strings[7], MainMidlet.formatString(10, GameScreen.keyDigits), true);
				return;
			}
			if (label == MainMidlet.strings[8]) {
				savedMenu = modeMenu;
				showMessage(MainMidlet.strings[8], MainMidlet.strings[11], true);
				return;
			}
			if (label == MainMidlet.strings[9]) {
				savedMenu = modeMenu;
				showPagedMenu(new String[] { MainMidlet.strings[16], MainMidlet.strings[17], MainMidlet.strings[18],
						MainMidlet.strings[19], MainMidlet.strings[20] }, new String[] {
						MainMidlet.strings[21], MainMidlet.strings[22], MainMidlet.strings[23],
						MainMidlet.strings[24], MainMidlet.strings[25] }, RaceScene.hudIcons, true);
				return;
			}
		} else if (menuItems == optionMenu || menuItems == pauseMenu) {
			// The toggle labels are swapped in the shown array itself, so the row reflects the new
			// setting without rebuilding the menu; turning sound on calls playTrack(0, true) in
			// state 10 and the race's playTrackMusic otherwise.
			if (label == MainMidlet.strings[26]) {
				menuItems[selectedIndex] = MainMidlet.strings[27];
				GameScreen.soundEnabled = false;
				GameScreen.stopMusic();
			} else if (label == MainMidlet.strings[27]) {
				menuItems[selectedIndex] = MainMidlet.strings[26];
				GameScreen.soundEnabled = true;
				if (state == 10)
					GameScreen.playTrack(0, true);
				else
					raceScene.playTrackMusic();
			} else if (label == MainMidlet.strings[29]) {
				menuItems[selectedIndex] = MainMidlet.strings[28];
				GameScreen.vibrationEnabled = true;
				GameScreen.vibrate(100);
			} else if (label == MainMidlet.strings[28]) {
				menuItems[selectedIndex] = MainMidlet.strings[29];
				GameScreen.vibrationEnabled = false;
			} else if (label == MainMidlet.strings[2]) {
				showList(modeMenu, -1);
				returnMenu = pauseMenu;
			} else if (label == MainMidlet.strings[30])
				state = 31;
			else if (label == MainMidlet.strings[31]) {
				state = 0;
				exitRequested = false;
				raceScene.resetRace();
			}
		} else if (menuItems == carSelectMenu) {
			// Maps the row index to the n-th set bit of selectedMask, in the order
			// buildSelectedLabels used: with mask 0b101, row 1 picks slot 2.
			showLoading();
			int index = 0;
			for (int slot = 0; slot < 6; slot++)
				if ((selectedMask & 1 << slot) != 0
						&& index++ == selectedIndex) {
					RaceScene.level = slot;
					break;
				}
			returnMenu = carSelectMenu;
			openGarage();
		} else if (menuItems == highscoreMenu) {
			if (label == MainMidlet.strings[0]) {
				savedMenu = highscoreMenu;
				showMessage(MainMidlet.strings[0], formatScores(highScoreNames,
						highScores, false), true);
			} else if (label == MainMidlet.strings[1]) {
				savedMenu = highscoreMenu;
				showMessage(MainMidlet.strings[1], formatScores(bestTimeNames,
						bestTimes, true), true);
			} else if (label == MainMidlet.strings[52]) {
				// The online list is fetched only until one fetch succeeds; after that
				// scoresLoaded shows the stored text. State 36 shows the waiting screen while the
				// request thread runs.
				savedMenu = highscoreMenu;
				if (scoresLoaded)
					showMessage(MainMidlet.strings[52], scoreList, true);
				else {
					state = 36;
					uploadScore(2, gameCode, portalCode, "", "");
				}
			} else if (label == MainMidlet.strings[53]) {
				// Submits the remembered score only while it is still pending (nameAllowed false);
				// otherwise a message panel is shown instead.
				savedMenu = highscoreMenu;
				if (!nameAllowed) {
					state = 36;
					uploadScore(1, gameCode, portalCode, lastPlayerName, String
							.valueOf(lastScore));
				} else
					showMessage(MainMidlet.strings[52], MainMidlet.strings[55],
							true);
			}
		}
	}

	/**
	 * Reached in state 34; unlocks at most one car per call, the lowest locked of the 11, and
	 * saves at once so the unlock persists. savedMenu is cleared so dismissing the message goes
	 * through goBack's high-score check.
	 */
	private final void startNewGame() {
		raceScene = null;
		System.gc();
		reloadAssets();
		String unlockText = "";
		for (int car = 0; car < 11; car++)
			if ((unlockMask & 1 << car) == 0) {
				unlockMask |= 1 << car;
				unlockText = MainMidlet.strings[34]
						+ MainMidlet.strings[35 + car];
				saveRecordStore("WACKY");
				break;
			}

		savedMenu = null;
		showMessage(MainMidlet.strings[0], MainMidlet.strings[33] + unlockText, false);
	}

	/**
	 * Reached in state 32. In mode 1 a bonus higher than the slot's stored value earns a name
	 * entry; in mode 0 the score must beat the 10th high score.
	 */
	private final void showResult() {
		raceScene = null;
		System.gc();
		reloadAssets();
		if (RaceScene.mode == 1) {
			if (RaceScene.bonus > bestTimes[RaceScene.level])
				showNameInput(MainMidlet.strings[54], playerName);

			else {
				showList(mainMenu, -2);
				state = 10;
			}
		} else if (RaceScene.mode == 0) {
			if (qualifiesForHighScore(RaceScene.score))
				showNameInput(MainMidlet.strings[54], playerName);
			else {
				showList(mainMenu, -2);
				state = 10;
			}
		}
	}

	/**
	 * Counts the set bits first so the array is exactly sized; slot 4, for instance, is labelled
	 * slotPrefixes[1] followed by 2.
	 */
	private final void buildSelectedLabels() {
		int count = 0;
		for (int slot = 0; slot < 6; slot++)
			if ((selectedMask & 1 << slot) != 0)
				count++;

		carSelectMenu = new String[count];
		int index = 0;
		for (int slot = 0; slot < 6; slot++)
			if ((selectedMask & 1 << slot) != 0)
				carSelectMenu[index++] = slotPrefixes[slot % 3]
						+ (slot / 3 + 1);
	}

	private final void buildOptionLabels() {
		optionMenu = new String[2];
		optionMenu[0] = GameScreen.soundEnabled ? MainMidlet.strings[26]
				: MainMidlet.strings[27];
		optionMenu[1] = GameScreen.vibrationEnabled ? MainMidlet.strings[28]
				: MainMidlet.strings[29];
	}

	/**
	 * Builds a fresh array each time because the toggle rows are edited in place; returnMenu null
	 * together with menuItems == pauseMenu makes cancel resume the race, and clearing pressedKeys
	 * keeps the opening key from acting on the menu.
	 */
	public final void showPauseMenu() {
		pauseMenu = new String[5];
		pauseMenu[0] = MainMidlet.strings[30];
		pauseMenu[1] = MainMidlet.strings[31];
		pauseMenu[2] = MainMidlet.strings[2];
		pauseMenu[3] = GameScreen.soundEnabled ? MainMidlet.strings[26]
				: MainMidlet.strings[27];
		pauseMenu[4] = GameScreen.vibrationEnabled ? MainMidlet.strings[28]
				: MainMidlet.strings[29];
		showList(pauseMenu, -2);
		returnMenu = null;
		pressedKeys = 0;
		state = 11;
	}

	/**
	 * The first animation starts after 20 frames, with 16-pixel tiles.
	 */
	private final void resetBackground() {
		tileTarget = 16;
		tileSize = tileTarget;
		tileGrowing = true;
		tileTimer = 20;
		tileDirection = -1;
		tileOffset = 0;
	}

	/**
	 * When the countdown reaches 0 one of five animations is picked; tileTimer then keeps counting
	 * below zero until the animation ends and sets it to 1, so the next one starts on the
	 * following frame. Lanes are chosen from the current tile size, e.g. 16-pixel tiles give rows
	 * 0..11 (220 / 16 - 1 = 12 choices) and columns 0..9.
	 */
	private final void updateBackground() {
		if (--tileTimer == 0) {
			// 0-1 shift a row, 2-3 shift a column, 4 zoom the tiles
			tileDirection = randomBelow(5);
			tileOffset = 0;
			if (tileDirection < 2)
				tileLane = randomBelow(220 / tileTarget - 1);
			else if (tileDirection < 4)
				tileLane = randomBelow(176 / tileTarget - 1);
			else
				tileTarget = 12 + randomBelow(25);
		}
		// Zoom grows the tiles one pixel per frame to 64, then shrinks them to the new tileTarget
		// of 12..36 and ends.
		if (tileDirection == 4) {
			if (tileGrowing) {
				if (tileSize < 64) {
					tileSize++;
					if (tileSize >= 64) {
						tileSize = 64;
						tileGrowing = false;
					}
				}
			} else if (tileSize > tileTarget) {
				tileSize--;
				if (tileSize <= tileTarget) {
					tileDirection = -1;
					tileTimer = 1;
					tileSize = tileTarget;
					tileGrowing = true;
				}
			}
		} else if (tileDirection != -1) {
			if (tileOffset >= tileSize << 1) {
				tileDirection = -1;
				tileTimer = 1;
				tileOffset = 0;
			}
			if (tileOffset < tileSize << 1) {
				tileOffset += 2;
				if (tileOffset > tileSize << 1)
					tileOffset = tileSize << 1;
			}
		}
	}

	/**
	 * Tiles are laid out from one centred on the screen, and the start is stepped back past a
	 * two-tile margin so shifted lanes never uncover the white fill; each step back flips the
	 * starting parity so the colours stay in step with the centre. Row and column numbers count
	 * from the centre divided by tileTarget, the same ranges updateBackground picks lanes from.
	 */
	private final void drawBackground(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 220);
		boolean rowParity = true;
		int startX = 88 - (tileSize >> 1);
		int startY = 110 - (tileSize >> 1);
		int firstColumn = 88 / tileTarget;
		int firstRow = 110 / tileTarget;

		while (startX > -(tileSize << 1)) {
			rowParity = !rowParity;
			startX -= tileSize;
			firstColumn--;
		}
		while (startY > -(tileSize << 1)) {
			rowParity = !rowParity;
			startY -= tileSize;
			firstRow--;
		}

		int row = firstRow;
		for (int y = startY; y < 220 + (tileSize << 1); y += tileSize) {
			boolean cellParity = !rowParity;
			int column = firstColumn;
			for (int x = startX; x < 176 + (tileSize << 1); x += tileSize) {
				graphics.setColor(cellParity ? 0x6356 : 0x7052);

				if (tileDirection == -1)
					graphics.fillRect(x, y, tileSize, tileSize);
				else if (tileDirection == 0 && row == tileLane)
					graphics.fillRect(x + tileOffset, y, tileSize, tileSize);
				else if (tileDirection == 1 && row == tileLane)
					graphics.fillRect(x - tileOffset, y, tileSize, tileSize);
				else if (tileDirection == 2 && column == tileLane)
					graphics.fillRect(x, y + tileOffset, tileSize, tileSize);
				else if (tileDirection == 3 && column == tileLane)
					graphics.fillRect(x, y - tileOffset, tileSize, tileSize);
				else
					graphics.fillRect(x, y, tileSize, tileSize);

				cellParity = !cellParity;
				column++;
			}
			rowParity = !rowParity;
			row++;
		}
	}

	/**
	 * Bit 1 draws the hint at the right corner, bit 2 at the left.
	 */
	private final void drawSoftKeys(Graphics graphics, int keys) {
		if ((keys & 1) != 0) {
			tooltipIcons[1].drawAt(graphics, 162, 209);
		}
		if ((keys & 2) != 0) {
			tooltipIcons[0].drawAt(graphics, 0, 209);
		}
	}

	/**
	 * Forces an immediate repaint in the loading state so the loading text is on screen before the
	 * caller starts slow loading; callers set the next state afterwards.
	 */
	private final void showLoading() {
		state = 30;
		repaint();
		serviceRepaints();
	}

	/**
	 * The splash starts at scale 0, with its full size stored for the later rescale steps.
	 */
	private final void startSplash() {
		currentImage = new SpriteImage("ms.png", true);
		phase = 0;
		logoScale = 0;
		logoX = currentImage.width;
		logoPos = currentImage.height;
		state = 21;
	}

	/**
	 * Phase 0 zooms 10% per frame to exactly 100 (10 frames), phases 1..14 hold the image, phase
	 * 15 narrows it 4 pixels per frame down to zero width, and phase 16 switches to the title
	 * screen and calls playTrack.
	 */
	private final void updateSplash() {
		if (phase == 0) {
			logoScale += 10;
			currentImage.setScale(logoScale);
			if (logoScale == 100)
				phase = 1;
			return;
		}
		if (phase < 15) {
			phase++;
			return;
		}
		if (phase == 15) {
			logoX -= 4;
			if (logoX < 0) {
				logoX = 0;
				phase = 16;
			} else
				currentImage.rescale(logoX, logoPos);
			return;
		}
		if (phase == 16) {
			initLogo();
			state = 22;
			currentImage = new SpriteImage("splash.png", false);
			GameScreen.playTrack(0, true);
		}
	}

	/**
	 * Nothing is drawn once the width has shrunk to 0.
	 */
	private final void drawSplash(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 220);
		if (logoX > 0 && logoScale > 0)
			currentImage.drawScaled(graphics, 176 - currentImage.scaledWidth >> 1,
					220 - currentImage.scaledHeight >> 1);
	}

	/**
	 * The prompt blinks on bit 1 of frameCounter: two frames shown, two hidden.
	 */
	private final void drawStartScreen(Graphics graphics) {
		currentImage.drawImage(graphics, 176 - currentImage.width >> 1,
				220 - currentImage.height >> 1);
		if ((frameCounter & 2) != 0)
			drawSmallText(graphics, MainMidlet.strings[64], 88, 196,
					Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The title image is dropped before the menu sprites are loaded.
	 */
	private final void leaveStartScreen() {
		if (consumeAnyKey()) {
			showLoading();
			currentImage = null;
			reloadAssets();
			showList(mainMenu, -2);
			state = 10;
		}
	}

	/**
	 * Reuses the paged-panel fields: itemIcons holds 11 car images, with one shared lock image for
	 * locked cars, wrappedLines the 11 wrapped descriptions, and menuItems the 11 per-car labels
	 * drawn below the stat bars; the pushed selectedIndex is popped by leaveGarage on cancel.
	 */
	private final void openGarage() {
		menuIndexStack[menuStackDepth++] = selectedIndex;
		transitionProgress = 0;
		slideOffset = -166;
		itemIcons = new SpriteImage[11];
		accIcon = new SpriteImage("cs_acc.png", false);
		SpriteImage lockedIcon = new SpriteImage("cs_l.png", false);
		speedIcon = new SpriteImage("cs_speed.png", false);
		for (int car = 0; car < 11; car++)
			if ((unlockMask & 1 << car) != 0)
				itemIcons[car] = new SpriteImage("d" + car + ".png", false);
			else
				itemIcons[car] = lockedIcon;

		wrappedLines = new String[11][];
		for (int car = 0; car < 11; car++)
			wrappedLines[car] = wrapText(MainMidlet.strings[35 + car],
					146, GameScreen.smallFont);

		menuItems = new String[] { MainMidlet.strings[47], MainMidlet.strings[46], MainMidlet.strings[48],
				MainMidlet.strings[46], MainMidlet.strings[49], MainMidlet.strings[49],
				MainMidlet.strings[48], MainMidlet.strings[49], MainMidlet.strings[47],
				MainMidlet.strings[50], MainMidlet.strings[50] };
		state = 25;
	}

	/**
	 * Same slide and drop as the message panel, but dropping 20 pixels per frame. Left and right
	 * cycle carType through 0..10 with wrap-around only while idle; select acts only on an
	 * unlocked car, and cancel (mask 128) sets cancelPending before the drop so leaveGarage goes
	 * back.
	 */
	private final void updateGarage() {
		if (slideOffset != 0) {
			slideOffset += 20;
			if (slideOffset >= 0)
				slideOffset = 0;
		}
		if (transitionProgress != 0) {
			transitionProgress += 20;
			if (transitionProgress > 220) {
				leaveGarage();
				return;
			}
		}
		if (consumeKey(8)) {
			if (slideOffset == 0 && transitionProgress == 0) {
				RaceScene.carType--;
				if (RaceScene.carType < 0)
					RaceScene.carType = 10;
			}
			return;
		}
		if (consumeKey(16)) {
			if (slideOffset == 0 && transitionProgress == 0) {
				RaceScene.carType++;
				if (RaceScene.carType == 11)
					RaceScene.carType = 0;
			}
			return;
		}
		if (consumeKey(64) || consumeKey(256)) {
			if ((unlockMask & 1 << RaceScene.carType) != 0) {
				if (transitionProgress != 0) {
					leaveGarage();
					return;
				} else if (slideOffset != 0)
					slideOffset = 0;
				else
					transitionProgress = 1;
			}
			return;
		}
		if (consumeKey(128)) {
			cancelPending = true;
			if (transitionProgress != 0) {
				leaveGarage();
				return;
			} else if (slideOffset != 0)
				slideOffset = 0;
			else
				transitionProgress = 1;
		}
	}

	/**
	 * Frees the car images first. On cancel it restores returnMenu; coming from the slot list the
	 * next cancel then leads to the main menu, and from the main menu no further cancel exists.
	 * Otherwise the logo is dropped to free memory and a new RaceScene is built before switching
	 * to state 0.
	 */
	private final void leaveGarage() {
		wrappedLines = null;
		itemIcons = null;
		accIcon = null;
		speedIcon = null;
		if (cancelPending) {
			cancelPending = false;
			showList(returnMenu, menuIndexStack[--menuStackDepth]);
			if (returnMenu == carSelectMenu)
				returnMenu = mainMenu;
			else
				returnMenu = null;
			state = 10;
			return;
		}
		exitRequested = false;
		showLoading();
		logoSprite = null;
		System.gc();
		RaceScene.finishPlace = 2;
		raceScene = new RaceScene(this, true);
		state = 0;
	}

	private final void drawGarage(Graphics graphics) {
		int panelX = 10 + slideOffset;
		int panelY = 55 + transitionProgress;
		int textY = panelY + 37 + 4;

		// Maps car stats to bar levels: baseAccel 230 gives (230 - 200) / 5 = 6, dragCoef 54 gives
		// 7 - 2 = 5; bars whose index is <= the level are lit, so level 0 still lights one of the
		// 8.
		int speedLevel = (RaceScene.baseAccel[RaceScene.carType] - 200) / 5;
		int accLevel = 7 - (RaceScene.dragCoef[RaceScene.carType] - 50) / 2;
		int statsY = textY + 24 + 10;
		SpriteImage specialIcon = RaceScene.hudIcons[4];

		graphics.setColor(0);
		graphics.fillRoundRect(panelX + 3, panelY + 3, 156, 146, 12, 12);
		graphics.setColor(0x7fb27b);
		graphics.fillRoundRect(panelX, panelY, 156, 146, 12, 12);

		boolean unlocked = (unlockMask & 1 << RaceScene.carType) != 0;

		// An unlocked car sits 2 pixels lower than the lock image, and a locked car shows a
		// blinking lock label instead of its own label.
		SpriteImage carIcon = itemIcons[RaceScene.carType];
		carIcon.drawImage(graphics, (176 - carIcon.width >> 1) + slideOffset, panelY
				- carIcon.height + 37 + (unlocked ? 2 : 0));
		for (int line = 0; line < wrappedLines[RaceScene.carType].length; line++)
			drawSmallText(graphics, wrappedLines[RaceScene.carType][line], 88 + slideOffset, textY + 12 * line,
					Graphics.HCENTER | Graphics.TOP);

		int iconX = (176 - (40 + speedIcon.width + 5) >> 1)
				+ slideOffset;
		speedIcon.drawImage(graphics, iconX, statsY);
		int barX = iconX + speedIcon.width + 5;
		int barY = statsY + (speedIcon.height - 8 >> 1);
		for (int bar = 0; bar < 8; bar++) {
			graphics.setColor((bar <= speedLevel) ? 0xe5301c : 0x24211f);
			graphics.fillRect(barX, barY, 3, 8);
			barX += 5;
		}

		int accY = statsY + (speedIcon.height + 2);

		accIcon.drawImage(graphics, iconX, accY);
		barX = iconX + speedIcon.width + 5;
		barY = accY + (accIcon.height - 8 >> 1);
		for (int bar = 0; bar < 8; bar++) {
			graphics.setColor((bar <= accLevel) ? 0xe5301c : 0x24211f);
			graphics.fillRect(barX, barY, 3, 8);
			barX += 5;
		}

		int labelY = accY + (accIcon.height + 6);

		graphics.setColor(0xffffff);
		if (unlocked || (frameCounter & 2) != 0)
			graphics
					.drawString(unlocked ? menuItems[RaceScene.carType] : MainMidlet.strings[51], iconX
							+ speedIcon.width + 5, labelY + 4, Graphics.TOP
							| Graphics.LEFT);

		specialIcon.drawAt(graphics, iconX + accIcon.width - specialIcon.width, labelY);

		int arrowY = panelY + 37 - 22 + 2;
		sideArrows[0].drawAt(graphics, panelX + 78 - 41 - 13
				- (frameCounter >> 1 & 1) - 2, arrowY);
		sideArrows[1].drawAt(graphics, panelX + 78 + 41
				+ (frameCounter >> 1 & 1) + 2, arrowY);
		if (slideOffset == 0 && transitionProgress == 0)
			drawSoftKeys(graphics, 3);
	}

	/**
	 * Hands the display to a form with a text field of at most 15 characters and no input
	 * constraint; state 9999 idles the canvas until commandAction returns to it.
	 */
	private final void showNameInput(String title, String name) {
		state = 9999;
		Form form = new Form(title);
		nameField = new TextField(null, name, 15, 0);
		form.append(nameField);
		okCommand = new Command(MainMidlet.strings[65],
				Command.OK, 1);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * On OK the name is trimmed, the list stack is cleared because the panel that follows returns
	 * to the main menu, and a score at least as high as the remembered one becomes the pending
	 * online submission; state 35 then stores the name on the next frame.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			playerName = nameField.getString().trim();
			savedMenu = mainMenu;
			int i = menuIndexStack.length;
			while (i-- != 0)
				menuIndexStack[i] = 0;
			menuStackDepth = 0;
			selectedIndex = 0;
			if (RaceScene.score >= lastScore) {
				nameAllowed = false;
				lastScore = RaceScene.score;
				lastPlayerName = nameField.getString().trim();
			}
			okCommand = null;
			nameField = null;
			pressedKeys = 0;
			state = 35;
			display.setCurrent(this);
			return;
		}
	}

	/**
	 * Draws a one-pixel black shadow down and right, then white text over it; the font and colour
	 * stay set afterwards.
	 */
	public static final void drawSmallText(Graphics graphics, String text, int x,
			int y, int anchor) {
		graphics.setFont(GameScreen.smallFont);
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, anchor);
	}

	public static final void drawLargeText(Graphics graphics, String text, int x,
			int y, int anchor) {
		graphics.setFont(GameScreen.largeFont);
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * The score must be strictly above the 10th entry; equal does not qualify.
	 */
	private final boolean qualifiesForHighScore(int score) {
		if (score > highScores[9])
			return true;
		return false;
	}

	/**
	 * Entries from slot to 8 move down one place and the old 10th entry is dropped.
	 */
	private final void insertHighScore(int score, String name) {
		int slot = findScoreSlot(score);
		for (int i = 9; i > slot; i--) {
			highScores[i] = highScores[i - 1];
			highScoreNames[i] = highScoreNames[i - 1];
		}
		highScores[slot] = score;
		highScoreNames[slot] = name;
	}

	/**
	 * Scans upward from the bottom for the first gap where score is above entry i and at most
	 * entry i - 1: with 1000, 900, ... 100, a score of 450 goes to index 6, a tie with 500 also
	 * goes to 6, below the existing entry, and anything above the top entry gets 0.
	 */
	private final int findScoreSlot(int score) {
		for (int i = 9; i > 0; i--)
			if (score > highScores[i] && score <= highScores[i - 1])
				return i;

		return 0;
	}

	/**
	 * Timed tables print each slot label, then name and value, separated by blank lines; plain
	 * tables number rows from 1; trim drops the trailing newlines.
	 */
	private final String formatScores(String[] names, int[] values,
			boolean timed) {
		String text = "";
		for (int i = 0; i < values.length; i++)
			if (timed) {
				String prefix = slotPrefixes[i % 3]
						+ (i / 3 + 1);
				text = text + prefix + "\n" + names[i] + " - " + values[i]
						+ "\n\n";
			} else
				text = text + (i + 1) + ". " + names[i] + " - " + values[i]
						+ "\n";

		return text.trim();
	}

	/**
	 * Fills default tables, 1000 down to 100 and 600 down to 100 with names cycling through three
	 * strings, which loadRecordStore may overwrite, so this must run first. Upload is on only when
	 * the ms-highscoreUpload application property trims to "1", and only then does the score menu
	 * get the two online items.
	 */
	private final void loadScoreConfig() {
		highScores = new int[10];
		highScoreNames = new String[10];
		for (int i = 0; i < 10; i++) {
			highScores[i] = (10 - i) * 100;
			highScoreNames[i] = MainMidlet.strings[58 + i % 3];
		}
		bestTimes = new int[6];
		bestTimeNames = new String[6];
		for (int i = 0; i < 6; i++) {
			bestTimes[i] = (6 - i) * 100;
			bestTimeNames[i] = MainMidlet.strings[58 + i % 3];
		}
		String appProperty;
		if ((appProperty = midlet.getAppProperty("ms-highscoreUpload")) != null)
			uploadEnabled = appProperty.trim().equals("1");

		if (uploadEnabled) {
			if ((appProperty = midlet.getAppProperty("ProvisionX-Highscore-Url")) != null)
				highscoreUrl = appProperty.trim();

			if ((appProperty = midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null)
				gameCode = appProperty.trim();

			if ((appProperty = midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null)
				portalCode = appProperty.trim();

			highscoreMenu = new String[] { MainMidlet.strings[0], MainMidlet.strings[1],
					MainMidlet.strings[52], MainMidlet.strings[53] };
		} else
			highscoreMenu = new String[] { MainMidlet.strings[0], MainMidlet.strings[1] };
	}

	private static final String encryptKey = "SCORE_KEY_PLACEHOLDER";

	/**
	 * Builds the request as an int mode, the portal and game codes, then name and score fields as
	 * UTF pairs; mode 2 fetches the list with empty values and mode 1 submits. The buffer stays in
	 * fields for submitScores on the new thread.
	 */
	private final void uploadScore(int mode, String gameName, String portal,
			String tag, String value) {
		try {
			requestBuffer = new ByteArrayOutputStream();
			requestStream = new DataOutputStream(requestBuffer);
			requestStream.writeInt(mode);
			requestStream.writeUTF(portal);
			requestStream.writeUTF(gameName);
			headerLength = requestBuffer.size();
			requestStream.writeUTF("playerName");
			requestStream.writeUTF(tag);
			requestStream.writeUTF("score");
			requestStream.writeUTF(value);
			// Mode 1 submits the last score. nameAllowed true marks it as sent; a failure, in the
			// catch below or in submitScores, sets it back to false so the menu offers the upload
			// again. It is set before the thread starts, so a quick failure is not overwritten.
			if (mode == 1)
				nameAllowed = true;
			// the running flag makes run() send the request on this new thread
			new Thread(this).start();
		} catch (Exception e) {
			savedMenu = highscoreMenu;
			showMessage(MainMidlet.strings[52], MainMidlet.strings[56],
					true);
			if (mode == 1)
				nameAllowed = false;
		}
	}

	/**
	 * Runs on the upload thread: masks the body, posts it with an explicit Content-Length and
	 * reads the whole reply into memory before parsing it.
	 */
	private final void submitScores() {
		HttpConnection connection = null;
		DataInputStream responseStream = null;
		try {
			byte buffer[] = requestBuffer.toByteArray();
			// everything after the header is XOR-masked with the key
			if (encryptKey.length() > 0) {
				// Each body byte is XORed with the key byte at its absolute position modulo the
				// key length, so the header length also sets where the key sequence starts.
				byte key[] = encryptKey.getBytes();
				for (int i = headerLength; i < buffer.length; i++)
					buffer[i] ^= key[i % key.length];

			}
			requestBuffer.close();
			requestStream.close();
			connection = (HttpConnection) Connector.open(highscoreUrl);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer
					.toString(buffer.length));
			connection.setRequestProperty("Connection", "close");
			OutputStream stream = connection.openOutputStream();
			stream.write(buffer);
			stream.flush();
			stream.close();
			responseStream = connection.openDataInputStream();
			if (connection.getResponseCode() == 200) {
				ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
				int read;
				while ((read = responseStream.read()) != -1)
					responseBuffer.write(read);

				byte response[] = responseBuffer.toByteArray();
				responseBuffer.close();
				responseStream.close();
				DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(response));
				// Reply layout: a skipped long, an int status where 1 means success, the player's
				// rank or -1, a skipped string, an entry count capped at 10, then name and score
				// strings per entry; any other status or HTTP code reaches the error message
				// through the catch.
				dataInput.readLong();
				int status = dataInput.readInt();
				if (status == 1) {
					int playerRank = dataInput.readInt();
					dataInput.readUTF();
					int entryCount = dataInput.readInt();
					if (entryCount > 10)
						entryCount = 10;

					if (playerRank != -1)
						scoreList = MainMidlet.strings[61] + playerRank
								+ "\n\n";
					else
						scoreList = "";

					for (int rank = 0; rank < entryCount; rank++)
						scoreList = scoreList + (rank + 1) + ". "
								+ dataInput.readUTF() + " " + dataInput.readUTF()
								+ "\n";

					scoresLoaded = true;
					savedMenu = highscoreMenu;
					showMessage(MainMidlet.strings[52], scoreList, true);
				} else
					throw new IOException();
			} else
				throw new IOException();
			if (connection != null)
				connection.close();
			return;
		}

		catch (Exception e) {
			// Errors while closing are ignored so the error panel is still shown.
			try {
				if (responseStream != null)
					responseStream.close();
				if (connection != null)
					connection.close();
			} catch (Exception closeError) {
			}
			// The request's first int is its mode; a submit that failed is still to be sent.
			if (requestBuffer.toByteArray()[3] == 1)
				nameAllowed = false;
			savedMenu = highscoreMenu;
			showMessage(MainMidlet.strings[52], MainMidlet.strings[56],
					true);
			return;
		}
	}

	/**
	 * Archive layout: short header size, short entry count, then per entry a UTF name, an int
	 * offset counted from the end of the header and a short size; offsets are stored as absolute
	 * positions, and resourcePos starts at headerSize, where the index ends. Opening the path
	 * already open returns at once, and errors are ignored.
	 */
	public static final void openResources(String path) {
		try {
			if (resourcePath.equals(path))
				return;
			closeResources(true);
			resourcePath = path;
			resourceStream = new DataInputStream(midlet.getClass()
					.getResourceAsStream(resourcePath));
			short headerSize = resourceStream.readShort();
			resourceNames = new String[resourceStream.readShort()];
			resourceOffsets = new int[resourceNames.length];
			resourceSizes = new short[resourceNames.length];
			for (int i = 0; i < resourceNames.length; i++) {
				resourceNames[i] = resourceStream.readUTF();
				resourceOffsets[i] = resourceStream.readInt() + headerSize;
				resourceSizes[i] = resourceStream.readShort();
			}
			resourcePos = headerSize;
		} catch (Exception e) {
		}
	}

	/**
	 * Looks the name up linearly; an entry at or after the current position is reached by
	 * skipping, an earlier one by reopening the archive, since closeResources(false) keeps the
	 * index. Returns null when the name is unknown or reading fails.
	 */
	public static final byte[] readResource(String name) {
		try {
			for (int i = 0; i < resourceNames.length; i++)
				if (name.equals(resourceNames[i])) {
					// skip forward when possible, otherwise reopen the archive
					if (resourceStream != null
							&& resourcePos <= resourceOffsets[i]) {
						// skipBytes goes on until the whole gap is skipped; skip may stop at the end of a
						// buffer.
						if (resourcePos <= resourceOffsets[i])
							resourceStream.skipBytes(resourceOffsets[i] - resourcePos);

					} else {
						closeResources(false);
						resourceStream = new DataInputStream(midlet.getClass()
								.getResourceAsStream(resourcePath));
						resourceStream.skipBytes(resourceOffsets[i]);
					}
					byte[] data = new byte[resourceSizes[i]];
					resourceStream.readFully(data);
					// Records the new position so the next read can skip forward from here.
					resourcePos = resourceOffsets[i] + resourceSizes[i];
					return data;
				}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With reset false the index and path are kept so readResource can reopen the same archive;
	 * with true the next openResources reads the index again.
	 */
	public static final void closeResources(boolean reset) {
		if (resourceStream != null) {
			if (reset) {
				resourcePath = "";
				resourceNames = null;
				resourceOffsets = null;
				resourceSizes = null;
			}
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * Reads record 1 in the exact order saveRecordStore writes it, tables from the last index
	 * down; the score arrays must already exist from loadScoreConfig. Any error is swallowed,
	 * leaving the fields read so far, and false means the defaults were not replaced from a
	 * record.
	 */
	public final boolean loadRecordStore(String name) {
		boolean loaded = false;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream dataInput = new DataInputStream(stream);
				GameScreen.soundEnabled = dataInput.readBoolean();
				GameScreen.vibrationEnabled = dataInput.readBoolean();
				unlockMask = dataInput.readInt();
				selectedMask = dataInput.readInt();
				nameAllowed = dataInput.readBoolean();
				lastScore = dataInput.readInt();
				lastPlayerName = dataInput.readUTF();
				playerName = dataInput.readUTF();
				for (int i = 10; i-- != 0;) {
					highScoreNames[i] = dataInput.readUTF();
					highScores[i] = dataInput.readInt();
				}
				for (int i = 6; i-- != 0;) {
					bestTimeNames[i] = dataInput.readUTF();
					bestTimes[i] = dataInput.readInt();
				}
				dataInput.close();
				stream.close();
				loaded = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return loaded;
	}

	/**
	 * A new store gets its first record added, which the record store numbers 1, and later saves
	 * overwrite record 1.
	 */
	public static final boolean saveRecordStore(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(stream);
			dataOutput.writeBoolean(GameScreen.soundEnabled);
			dataOutput.writeBoolean(GameScreen.vibrationEnabled);
			dataOutput.writeInt(unlockMask);
			dataOutput.writeInt(selectedMask);
			dataOutput.writeBoolean(nameAllowed);
			dataOutput.writeInt(lastScore);
			dataOutput.writeUTF(lastPlayerName);
			dataOutput.writeUTF(playerName);
			for (int i = 10; i-- != 0;) {
				dataOutput.writeUTF(highScoreNames[i]);
				dataOutput.writeInt(highScores[i]);
			}
			for (int i = 6; i-- != 0;) {
				dataOutput.writeUTF(bestTimeNames[i]);
				dataOutput.writeInt(bestTimes[i]);
			}
			byte[] data = stream.toByteArray();
			dataOutput.close();
			stream.close();
			if (store.getNumRecords() <= 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);

			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Greedy wrap: extends the line one break at a time until it no longer fits width pixels, then
	 * falls back to the previous break; a newline forces a break and is skipped, a single word
	 * wider than the line is cut at its longest fitting prefix, and lines are trimmed so spaces at
	 * breaks vanish.
	 */
	private static final String[] wrapText(String text, int width,
			Font font) {
		Vector vector = new Vector();
		int lineStart = 0;
		int length = text.length();
		String line = null;
		int pos;
		do {
			pos = lineStart;
			int newLinePos = text.indexOf('\n', pos);
			do {
				int prevPos = pos;
				String prevLine = line;
				pos = findBreak(text, pos);
				if (newLinePos > -1 && newLinePos < pos)
					pos = newLinePos;
				line = text.substring(lineStart, pos).trim();
				if (font.stringWidth(line) > width) {
					if (prevPos == lineStart) {
						// a single word is too wide: cut it where it still fits
						for (int cut = line.length() - 1; cut > 0; cut--) {
							String part = line.substring(0, cut);
							if (font.stringWidth(part) <= width) {
								pos = prevPos + cut;
								line = part;
								break;
							}
						}
						break;
					}
					pos = prevPos;
					line = prevLine;
					break;
				}
				if (pos == newLinePos) {
					pos++;
					break;
				}
			} while (pos < length);
			vector.addElement(line);
			lineStart = pos;
		} while (pos < length);
		String[] strings = new String[vector.size()];
		vector.copyInto(strings);
		return strings;
	}

	/**
	 * Returns where the next candidate break ends: just after the next space, before the next wide
	 * character, just after a wide character at start, or at the end of the text.
	 */
	private static final int findBreak(String text, int start) {
		if (start < text.length() && isWideChar(text.charAt(start)))
			return start + 1;
		int spacePos;
		for (; (spacePos = text.indexOf(' ', start)) == 0; start++)
			;

		int end = spacePos;
		if (spacePos == -1)
			end = text.length();
		else
			end++;
		for (int i = start + 1; i < end; i++)
			if (isWideChar(text.charAt(i)))
				return i;

		return end;
	}

	// CJK and full-width characters may break a line anywhere
	private static final boolean isWideChar(int c) {
		if (c >= 11904 && c < 44032 || c >= 63744 && c < 64256
				|| c >= 65280 && c < 65504)
			return true;
		return false;
	}

	/**
	 * A match clears every latched press, so one press triggers at most one action and the order
	 * of checks in a caller decides which action wins.
	 */
	public static final boolean consumeKey(int mask) {
		if ((pressedKeys & mask) != 0) {
			pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static final boolean consumeAnyKey() {
		if (pressedKeys != 0) {
			pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static final void resetInput() {
		pressedKeys = 0;
		keyState = 0;
	}

	/**
	 * New presses are ignored while any key is held, so only one key is tracked at a time; mask
	 * 128 also sets exitRequested.
	 */
	public final void keyPressed(int keyCode) {
		if (keyState != 0)
			return;
		int mask;
		if ((mask = keyToMask(keyCode)) == 128)
			exitRequested = true;
		keyState |= mask;
		pressedKeys |= mask;
	}

	public final void keyReleased(int keyCode) {
		keyState &= ~keyToMask(keyCode);
	}

	/**
	 * Advances one frame of whichever screen state selects; several states are one-shot steps that
	 * set up the next screen and change state themselves, and frameCounter drives blinking and
	 * arrow bobbing.
	 */
	public final void updateFrame() {
		if (paused) {
			paused = !resumeMusic();
		}
		switch (state) {
			case 0: // in game
				raceScene.update(keyState);
				break;
			case 10: // main menu
				updateBackground();
				updateLogo();
				updateList();
				break;
			case 11: // pause menu
				updateList();
				break;
			case 15: // message over the menu
				updateBackground();
				updateLogo();
				updatePagedMenu();
				break;
			case 16: // message over the game
				updatePagedMenu();
				break;
			case 20: // startup
				// Startup takes three steps: the first frame loads and shows the first image, the
				// second stores the time and loads score settings, music and saved data, and later
				// frames wait until 750 ms have passed or a key is held.
				if (currentImage == null) {
					openResources("/res_0.bin");
					currentImage = new SpriteImage("cn.png", false);
					phase = -1;
					break;
				}
				if (phase == -1) {
					phase = (int) System.currentTimeMillis();
					loadScoreConfig();
					loadMidi();
					loadRecordStore("WACKY");
					break;
				}
				// Both times are truncated to int, and int subtraction wraps the same way, so the
				// difference stays correct for short waits.
				if ((int) System.currentTimeMillis() - phase <= 750
						&& keyState == 0)
					break;
				startSplash();
				break;
			case 21: // splash
				updateSplash();
				break;
			case 22: // title screen
				leaveStartScreen();
				updateLogo();
				break;
			case 25: // garage
				updateBackground();
				updateLogo();
				updateGarage();
				break;
			case 31: // back to the main menu
				raceScene = null;
				System.gc();
				reloadAssets();
				showList(mainMenu, -2);
				state = 10;
				GameScreen.playTrack(0, true);
				break;
			case 32: // race result
				showResult();
				GameScreen.playTrack(0, true);
				break;
			case 33: // back to the game
				raceScene.reloadAssets();
				state = 0;
				break;
			case 34: // race won
				startNewGame();
				GameScreen.playTrack(0, true);
				break;
			case 35: // store the entered name
				// Mode 1 replaces the slot's entry outright while mode 0 inserts into the sorted
				// table; either way the tables are saved, and returnMenu null leaves the list
				// shown after the panel with no cancel target.
				if (RaceScene.mode == 1) {
					bestTimeNames[RaceScene.level] = playerName;
					bestTimes[RaceScene.level] = RaceScene.bonus;
					showMessage(MainMidlet.strings[1], formatScores(
							bestTimeNames, bestTimes, true), false);
				} else if (RaceScene.mode == 0) {
					insertHighScore(RaceScene.score, playerName);
					showMessage(MainMidlet.strings[0], formatScores(
							highScoreNames, highScores, false), false);
				}
				saveRecordStore("WACKY");
				returnMenu = null;
				break;
			default:
				break;
		}
		frameCounter++;
	}

	/**
	 * Overlay states 11 and 16 draw the race first and then reset the clip to the full screen so
	 * the menu is drawn across all of it; states 30 to 40 share one waiting screen whose text
	 * differs only for 36.
	 */
	public final void paint(Graphics graphics) {
		switch (state) {
			case 0:
				raceScene.paint(graphics);
				drawSoftKeys(graphics, 1);
				return;
			case 10:
				drawBackground(graphics);
				drawLogo(graphics);
				drawList(graphics);
				return;
			case 11:
				raceScene.paint(graphics);
				graphics.setClip(0, 0, 176, 220);
				drawList(graphics);
				return;
			case 15:
				drawBackground(graphics);
				drawLogo(graphics);
				drawPagedMenu(graphics);
				return;
			case 16:
				raceScene.paint(graphics);
				graphics.setClip(0, 0, 176, 220);
				drawPagedMenu(graphics);
				return;
			case 20:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 176, 220);
				if (currentImage != null) {
					currentImage.drawAt(graphics, 176 - currentImage.width >> 1,
							220 - currentImage.height >> 1);
					return;
				}
				break;
			case 21:
				drawSplash(graphics);
				return;
			case 22:
				drawStartScreen(graphics);
				drawLogo(graphics);
				return;
			case 25:
				drawBackground(graphics);
				drawLogo(graphics);
				drawGarage(graphics);
				return;
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 40:
				graphics.setColor(0x6356);
				graphics.fillRect(0, 0, 176, 220);
				drawSmallText(graphics, state == 36 ? MainMidlet.strings[63]
						: MainMidlet.strings[62], 88, 104,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				break;
		}
	}

	/**
	 * The same Runnable serves two threads: the first sets running and loops, and any thread
	 * started while running is true only sends the score request. Each frame is padded to at least
	 * 60 ms, exceptions inside a frame are ignored so the loop keeps going, and once stopRunning
	 * clears the flag the loop ends and the midlet is destroyed.
	 */
	public final void run() {
		if (running) {
			submitScores();
			return;
		}

		running = true;
		while (running) {
			long startTime = System.currentTimeMillis();
			try {
				if (!suspended)
					refresh(this);
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - startTime) < 60L)
					Thread.sleep(60L - elapsed);
			} catch (Exception e) {
			}
		}
		GameScreen.stopMusic();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public final void stopRunning() {
		running = false;
	}

	/**
	 * The result lies between -(bound - 1) and bound - 1 and takes the sign of the random int.
	 */
	public static final int randomSigned(int bound) {
		return random.nextInt() % bound;
	}

	/**
	 * The remainder's magnitude is below bound, so abs gives 0..bound - 1 and cannot overflow;
	 * bound must be positive.
	 */
	public static final int randomBelow(int bound) {
		return Math.abs(random.nextInt() % bound);
	}
}

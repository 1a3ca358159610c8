/*
 * Runs a memory card game on a full-screen MIDP canvas, together with its start-up pages, menus,
 * help and about pages, a timed bonus game and score entry. A private thread repeatedly calls
 * runLoop, which advances the page chosen by screen and then asks for a repaint. On the game page,
 * state selects the phase, and updateGame advances that phase. paint draws whatever those two
 * numbers select. Key presses and most pointer taps go through handleKey, which moves cursors and
 * switches screen and state, while key releases clear held-key bits, skip logo pages and handle a
 * back key. The constructor loads images and glyph offsets, but the CardBoard, the bitmap font and
 * the language list only exist after the first paint, and many static fields are shared with
 * SoftKeyBar, MusicPlayer, SaveData and MainMidlet.
 */
import com.lannonia.droidbridge.app.MIDLetManager;
import com.lannonia.droidbridge.crashreporter.CrashReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main game canvas: menus, the memory card game and the bonus rounds.
 * "screen" selects the page that is shown, "state" the phase of the game page.
 */
final class CardMatchCanvas extends GameCanvas implements Runnable {

	/**
	 * Half the width and the full height of the two-frame vertical arrow strip, set in the
	 * constructor. The help, about, warning and link pages use them to place the scroll arrows and
	 * to size their text panels.
	 */
	public static int vArrowWidth;
	public static int vArrowHeight;
	/**
	 * Line height of bitmapFont, set on the first paint. Menus subtract it from buttonHeight and
	 * halve the rest to centre a label inside its button.
	 */
	public static int fontHeight;
	/**
	 * Size of one frame of the two-frame soft key strip. Taps in the bottom corners are tested
	 * against these values.
	 */
	public static int yesNoHeight;
	public static int yesNoWidth;
	/**
	 * When 1, a picked card first flies to a side of the screen in state 14 and is then shown big.
	 * Any other value skips the flight and goes straight to state 15. loadLanguage sets it to 1.
	 */
	public static int cardFlyMode;
	/**
	 * Time the last frame finished. runLoop runs the next frame only once SoftKeyBar.frameDelay ms
	 * have passed since then.
	 */
	public static long lastFrameTime;
	private static String midletVersion;
	/**
	 * Wheel position that the five wheelCards were last filled for, so state 11 refills them only
	 * after the cursor has moved.
	 */
	private static int lastCursorCol;
	/**
	 * Number of smallFont lines that fit between the scroll arrows and the back button. One up or
	 * down key scrolls the help or about page by this many lines.
	 */
	private static int linesPerPage;
	/**
	 * First line shown on the help or about page. It is reset to 0 whenever such a page is opened
	 * or left.
	 */
	private static int scrollOffset;
	/**
	 * Width of one of the six frames of the table strip. tableHeight is six frame heights, because
	 * drawTable stacks all six frames.
	 */
	private static int tableFrameWidth;
	private static int tableRowHeight;
	private static int tableHeight;
	private static int tableY;
	private static int checkHeight;
	private static int crossHeight;
	/**
	 * Start x of each glyph in the font strip, which is the running sum of the widths of the
	 * glyphs before it. It is passed to BitmapFont on the first paint.
	 */
	private static short[] glyphOffsets;
	/**
	 * Top y of each menu, worked out so that its buttons sit centred. loadLanguage sets the
	 * settings and pause tops, and runLoop sets the others on every frame.
	 */
	private static int settingsMenuY;
	private static int languageMenuY;
	private static int modeMenuY;
	private static int pauseMenuY;
	private static int mainMenuY;
	private static int pauseButtonHeight;
	private static int pauseButtonWidth;
	/**
	 * Glyph widths plus two pixels, except for the last glyph, together with their running
	 * offsets. They are built beside glyphOffsets in the constructor.
	 */
	private static byte[] paddedWidths;
	private static short[] paddedOffsets;
	private static int glyphOffsetSum;
	private static int paddedOffsetSum;
	private static String quitLabel;
	/**
	 * Copy of languageIndex, taken by loadLanguage just before store A is saved.
	 */
	public static int selectedLanguage;
	/**
	 * Value text shown after each settings label, such as onLabel or offLabel. Index i belongs to
	 * settingsLabels[i], and pause item i + 1 also shows menuValues[i].
	 */
	public static String[] menuValues;
	static BitmapFont bitmapFont;
	/**
	 * Link property from the application descriptor. The text FALSE removes the link entry from
	 * the main menu. The text NO makes the left soft key on the link page do nothing.
	 */
	public static String wapLink;
	public static int turnHeight;
	public static int buttonHeight;
	public static int buttonWidth;
	public static int knobHeight;
	public static int knobWidth;
	public static int arrowWidth;
	public static int arrowHeight;
	/**
	 * Step passed to board.moveToward. Dealt and flying cards move at three times this value, and
	 * the hint card moves at the value itself.
	 */
	public static int moveSpeed = 2;
	/**
	 * Holds the whole file read by loadText, decoded, for the log line at the end of that method.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Set just before the application exits from the link page.
	 */
	public static boolean sendRequested;
	/**
	 * True while the canvas is wider than it is tall. runLoop then runs no frames, and paint shows
	 * only the hint to turn the device.
	 */
	private static boolean pausedByLayout;
	/**
	 * Lets showNotify reset warnDelay and musicPending only once after each hideNotify.
	 */
	private static boolean showHandled;
	/**
	 * Set by hideNotify and cleared by showNotify, so hideNotify pauses the game only once per
	 * hide.
	 */
	public static boolean hidden;
	/**
	 * Number of frames to wait after the canvas is shown before music may start. runLoop counts it
	 * down from 10.
	 */
	public static int warnDelay;
	/**
	 * True until the first paint has created the board, the bitmap font and the list of languages.
	 */
	private static boolean firstPaint;
	private static MusicPlayer musicPlayer;
	/**
	 * Shared TextLayout that wraps and draws the help, about, warning and link texts. Each user
	 * clears it and sets its font before wrapping.
	 */
	public static TextLayout textWrapper;
	public static boolean powEnabled;
	private static boolean warningEnabled;
	public static int soundLevel;
	/**
	 * Number of matches in a row. Each match adds pairScore times this count, and a mismatch sets
	 * it back to 0. Hard mode holds it at 1, so pairs there are always worth pairScore.
	 */
	private static int comboCount;
	/**
	 * High-score table for the finished game: 0 and 1 for the two normal modes and 2 for hard
	 * mode. The bonus game uses table 3 directly. This value also picks the saved-game slot that
	 * is copied or reset.
	 */
	public static int saveSlot;
	/**
	 * Frames spent in the life-lost state 17. drawLives switches the life sprite frame when this
	 * value ends in 1 or 6.
	 */
	private static int shakeTicks;
	static Vector helpLines;
	private static Vector aboutLines;
	private static Vector warningLines;
	public static Vector linkLines;
	/**
	 * When comboCount has reached this value at the end of a zoom, the streak starts again from 0.
	 */
	private static int maxCombo;
	/**
	 * Checked on screen 15 on every frame; while it is true, the sound question stays up.
	 */
	private static boolean warningPending;
	/**
	 * Records whether the help page was opened from the pause menu, so that its back key returns
	 * there instead of to the info menu.
	 */
	private static boolean helpFromPause;
	/**
	 * Steps of the result table. 0 means the table is shown, and 1 counts time and moves off the
	 * score on each frame. At 2 the rest is taken off at once, and 3 closes the table and resets
	 * this value to 0.
	 */
	private static int bonusStage;
	/**
	 * Index of the last main menu item: 7 with the link entry and 6 without it. Items are drawn
	 * from 2 up to this index.
	 */
	private static int lastMenuItem;
	public static int optionCount;
	/**
	 * Number of language files listed in CONFIG.txt, as counted by loadText.
	 */
	private static int languageCount;
	/**
	 * Language cursor. -9999 means no language has been chosen yet, which sends start-up to the
	 * language list when more than one language exists.
	 */
	public static int languageIndex;
	public static int pauseIndex;
	private static int infoIndex;
	/**
	 * Index of the last settings item, which loadLanguage sets to 2.
	 */
	private static int settingsLast;
	/**
	 * Index of the last pause item, which quits. The item before it opens help. loadLanguage sets
	 * this value to 3.
	 */
	private static int pauseLast;
	/**
	 * Large faces of the 32 card values, loaded as b0.png to b31.png from resourceDir.
	 */
	public static Image[] cardImages;
	/**
	 * Card values shown on the bonus wheel from left to right, where index 2 is the big middle
	 * card. The starting values are the ones a cursor at 0 would produce.
	 */
	private static int[] wheelCards;
	/**
	 * Maps each main menu item to the screen or action it opens. Drawing and tapping use items 2
	 * and above only.
	 */
	private static int[] menuModes;
	/**
	 * Lines of the last text file read by loadText. loadLanguage reads its labels from fixed
	 * indices, and the first paint copies the CONFIG.txt lines into languageFiles.
	 */
	private static String[] textTable;
	private static String[] infoLabels;
	/**
	 * Language file names without the .txt ending, taken from CONFIG.txt. At most ten fit.
	 */
	private static String[] languageFiles;
	/**
	 * Action code of each settings item. Codes 2 and 3 go to CardBoard.runMenuAction, and code 4
	 * opens the language settings. Pause item i + 1 runs settingsActions[i].
	 */
	private static int[] settingsActions;
	/**
	 * Wraps within 0 to 13 as the up and down keys are released.
	 */
	private static int cycleIndex;
	/**
	 * Asks runLoop to start the music once warnDelay reaches 0; it is cleared when runLoop does
	 * so.
	 */
	public static boolean musicPending;
	/**
	 * Game action of the last key, or 9999 when there is none. Soft keys never get one, so they
	 * are matched by key code alone.
	 */
	private static int gameAction;
	/**
	 * Bits of held directions and keys: 2 up, 4 left, 0x20 right, 0x40 down, 0x100 fire, 0x200 and
	 * 0x400 the soft keys. Diagonal keys set two bits and clear the opposite ones, and keyReleased
	 * clears them again.
	 */
	private static int keyState;
	private static int lastKeyCode;
	/**
	 * Key codes that handleKey treats as the left and right soft keys.
	 */
	private static int leftSoftKey;
	private static int rightSoftKey;
	/**
	 * Loaded on the first landscape paint and kept from then on.
	 */
	Image landscapeImage;
	/**
	 * Texts from the language file. They stay null until loadLanguage has run.
	 */
	public String onLabel;
	public String offLabel;
	public String linkText;
	/**
	 * A leading 0 for seconds under ten, so that 65 seconds show as 1:05.
	 */
	private String secondsPad;
	/**
	 * Flip of the last guessed bonus slot. It is set to 2 on a guess, raised by 2 on each frame,
	 * and returns to 0 at 14.
	 */
	private int wheelFlipFrame;
	/**
	 * Board cursor; column and row each run 0 to 7 on the 8 by 8 board. On the bonus wheel
	 * cursorCol runs 0 to 31, and a guess compares cursorCol - 1 with the next slot.
	 */
	public int cursorCol;
	public int cursorRow;
	/**
	 * Turns taken. Each compared pair counts as one turn, whether it matched or not.
	 */
	public int moves;
	/**
	 * Failed pairs. In hard mode the third mismatch costs a life and resets the count. In the
	 * bonus game it counts wrong guesses in the current row.
	 */
	public int mismatches;
	/**
	 * Start of the round in ms. Pauses move it forward by their length, and a resumed save sets it
	 * back by savedElapsed, so now minus roundStart is always the play time.
	 */
	private long roundStart;
	private long pauseStart;
	/**
	 * Time read during play. Game over and leaving through the pause menu use it to work out the
	 * elapsed time.
	 */
	private long nowTime;
	/**
	 * Seconds the round took, set when the last pair is shown. The result table counts it down
	 * into the score.
	 */
	private long bonusTime;
	private Image splashImage;
	private Image publisherImage;
	/**
	 * Position of the second card back during the hint in state 8. Each frame it is moved by the
	 * negated step that board.moveToward gave the first back.
	 */
	private int flyX;
	private int flyY;
	/**
	 * Matches counted once round is above 3 in hard mode. After more than one such match, with
	 * over two cards revealed, a hint pair is moved in state 8.
	 */
	private int pairStreak;
	/**
	 * Frame counter used in several ways: the mismatch wait, the zoom hold and the offset of the
	 * bonus scroll. Most state changes reset it to 0.
	 */
	private int pendingTicks;
	/**
	 * Next bonus slot to guess; once it passes pairCount, the row is done.
	 */
	private int revealIndex;
	private long bonusMinutes;
	private long bonusSeconds;
	/**
	 * Bitmap digit font used by drawDigits: the strip image, the characters in strip order, the
	 * columns per row and the size of one cell. drawGame sets them just before each use.
	 */
	private Image digitFontImage;
	private String digitChars;
	private int digitColumns;
	private int digitHeight;
	private int digitX;
	private int digitWidth;
	/**
	 * Frames spent on the logo, publisher or splash page. Each of these pages moves on once the
	 * count passes 50.
	 */
	private int logoTicks;
	private String gameOverText;
	private String scoreLabel;
	private String bonusTitle;
	private String movesLabel;
	private String timeLabel;
	private String roundLabel;
	private String soundQuestion;
	private String exitLabel;
	private String continueQuestion;
	private String pausedText;
	private String languageLabel;
	private String warningText;
	private String helpText;
	private String aboutText;
	/**
	 * Board row being dealt in state 1. column holds the matching column and also serves as a loop
	 * index inside loadLanguage.
	 */
	private int dealRow;
	public CardBoard board;
	/**
	 * Play time in ms carried to and from the saved game.
	 */
	public long savedElapsed;
	/**
	 * Zeros placed before moves so that the count shows four digits.
	 */
	private String movesPad = "000";
	/**
	 * Whether the zoom scales the large card image rather than the small one.
	 */
	private boolean zoomLargeCards = true;
	private int finalScore = 0;
	/**
	 * Hard mode adds each round's score to this total. Screen 9 sends it to the high-score menu
	 * instead of score when saveSlot is 2.
	 */
	private int totalScore = 0;
	/**
	 * Base points for a pair, multiplied by comboCount.
	 */
	private int pairScore = 60;
	/**
	 * Whether quitting from the pause menu saves the game. It is true only when the pause started
	 * during state 5.
	 */
	private boolean resumable = true;
	private int frameCounter = 0;
	/**
	 * Page shown: 0 logo, 1 main menu, 2 game, 4 help, 6 exit question, 7 game over, 8 paused, 9
	 * result table, 10 pause menu, 11 continue question, 12 settings, 14 high-score menu, 15 sound
	 * question, 16 link text, 17 and 18 language lists, 19 publisher, 20 splash, 21 warning, 23
	 * info menu, 24 about.
	 */
	public int screen = 0;
	/**
	 * Phase of the game page: 0 mode menu, 1 dealing, 2 and 3 pair order, 5 play, 6 round table, 8
	 * hint, 9 bonus scroll, 11 bonus wheel, 12 bonus over, 13 flip, 14 fly, 15 zoom, 16 last pair,
	 * 17 life lost.
	 */
	public int state = 0;
	public String[] optionTexts = new String[13];
	/**
	 * Cursor of the main menu, running 2 to lastMenuItem. Reset to 0, it also serves as the cursor
	 * of the settings menu.
	 */
	public int menuCursor = 2;
	private int optionCursor = 0;
	/**
	 * Cell of the newest pick, or -9999 when there is none. The older pick of a pair sits in
	 * secondCardX and secondCardY.
	 */
	public int firstCardX = -9999;
	public int secondCardX = -9999;
	public int firstCardY = -9999;
	public int secondCardY = -9999;
	/**
	 * Hard-mode round, which starts at 1 and is -9999 until hard mode is chosen. The round table
	 * shows round - 1.
	 */
	private int round = -9999;
	/**
	 * Seconds allowed in the bonus game.
	 */
	private int roundTimeLimit = 120;
	/**
	 * A bonus row holds pairCount + 1 cards, and a row guessed with no mistake adds one card.
	 */
	public int pairCount = 1;
	/**
	 * Side the next picked card flies to in state 14: 0 for left and 1 for right. It alternates
	 * between the two picks of a pair, and a mismatch sets it back to 0.
	 */
	public int flipSide = 0;
	/**
	 * Pixels added to the card width during the zoom. The zoom is over once this exceeds
	 * bigCardSize - cardWidth.
	 */
	private int zoomSize = 0;
	/**
	 * Cell of the last pair shown in state 16, otherwise -9999.
	 */
	private int lastCell = -9999;
	/**
	 * Set once state 2 or 3 has shuffled its pair order.
	 */
	private boolean stateInit = false;
	/**
	 * Frames the pair score has risen; it is drawn two pixels higher for each frame.
	 */
	private int riseOffset = 0;
	public int flipTicks = 0;
	private int hideTicks = 0;
	/**
	 * Wheel position of a guess waiting for updateGame, or -9999 when there is none.
	 */
	private int pendingReveal = -9999;
	public int score = 0;
	/**
	 * Set by mode option 2. It brings lives, rounds, hints and a fixed combo of 1.
	 */
	boolean hardMode = false;
	public int lives = 3;
	/**
	 * Pause after a bonus row: it counts 1 to 20 and back to 0 before the next row. Guesses are
	 * taken only while it is 0.
	 */
	private int bonusPhase = 0;
	private String keyName = "";
	private String[] menuTexts;
	public String[] modeLabels;
	private String[] settingsLabels;
	private String[] pauseLabels;
	private Thread thread;
	private SaveData storage;
	private int column;
	public String resourceDir;
	private Image numberPanelImage;
	private Image buttonsImage;
	Sprite buttonSprite;
	private Image pauseImage;
	private Sprite pauseSprite;
	private Image cardBackImage;
	private Image turnAnimImage;
	private Image turnImage;
	private Image clockImage;
	private Image knobImage;
	private Image arrowsVerticalImage;
	public Image menuBackground;
	private Image checkImage;
	private Image crossImage;
	Image backImage;
	private Image tableImage;
	private Image yesNoImage;
	private Image smallCheckImage;
	private Image smallCrossImage;
	Image lifeImage;
	private Image arrowsImage;
	private Image bonusDigitsImage;
	private Image scoreImage;
	private Image fontImage;
	private Image logoImage;
	private Sprite turnSprite;
	private Sprite checkSprite;
	private Sprite crossSprite;
	private Sprite tableSprite;
	private Sprite yesNoSprite;
	Sprite arrowsSprite;
	Sprite knobSprite;
	Sprite arrowsVerticalSprite;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		sendRequested = false;
		pausedByLayout = false;
		showHandled = false;
		hidden = false;
		warnDelay = 10;
		firstPaint = true;
		musicPlayer = new MusicPlayer();
		textWrapper = new TextLayout();
		// Both flags need the POW and WARNING properties in the application descriptor, and only
		// the exact texts TRUE and YES enable them.
		powEnabled = MainMidlet.instance.getAppProperty("POW").equals("TRUE");
		warningEnabled = MainMidlet.instance.getAppProperty("WARNING").equals("YES");
		soundLevel = 0;
		comboCount = 0;
		saveSlot = 0;
		shakeTicks = 0;
		helpLines = new Vector<>();
		aboutLines = new Vector<>();
		warningLines = new Vector<>();
		linkLines = new Vector<>();
		maxCombo = 9;
		warningPending = true;
		helpFromPause = false;
		bonusStage = 0;
		lastMenuItem = 7;
		optionCount = 4;
		languageCount = 0;
		languageIndex = -9999;
		pauseIndex = 0;
		infoIndex = 0;
		settingsLast = 4;
		pauseLast = 0;
		cardImages = new Image[32];
		wheelCards = new int[5];
		menuModes = new int[lastMenuItem + 1];
		textTable = new String[51];
		infoLabels = new String[2];
		languageFiles = new String[10];
		settingsActions = new int[5];
		cycleIndex = 0;
		musicPending = true;
		gameAction = 9999;
		keyState = 0;
		lastKeyCode = 0;
		leftSoftKey = -6;
		rightSoftKey = -7;
	}

	/**
	 * Reads the link and version properties and fills the main menu map, then starts the loop
	 * thread and reads store A. After that it loads every image for the screen width and builds
	 * the glyph offset tables. Sprites hold their images, so most Image fields are dropped
	 * afterwards and only their frame sizes are kept.
	 */
	public CardMatchCanvas() {
		super(false);
		setFullScreenMode(true);
		lastFrameTime = System.currentTimeMillis();
		try {
			wapLink = MainMidlet.instance.getAppProperty("WAP-LINK");
			midletVersion = MainMidlet.instance.getAppProperty("MIDlet-Version");
			// An empty or blank link property counts as no link.
			if (wapLink.equals(" ")) {
				wapLink = "FALSE";
			}
			if (wapLink.equals("")) {
				wapLink = "FALSE";
			}
			if (wapLink == null) {
				wapLink = "FALSE";
			}
		} catch (Exception e) {
			wapLink = "FALSE";
		}
		// Without a link the main menu ends at item 6. With one, item 7 is added.
		if (wapLink.equals("FALSE")) {
			lastMenuItem = 6;
		} else {
			lastMenuItem = 7;
		}
		menuTexts = new String[lastMenuItem + 1];
		this.modeLabels = new String[10];
		settingsLabels = new String[5];
		pauseLabels = new String[10];
		menuValues = new String[5];
		System.out.println("1");
		// Items 1 to 5 map to the numbers of the same value, which FIRE on the main menu treats as
		// screens. The exceptions are 3, 4 and 5, which open settings (12), info (23) and the
		// high-score menu (14).
		menuModes[1] = 1;
		menuModes[2] = 2;
		menuModes[3] = 3;
		menuModes[4] = 4;
		menuModes[5] = 5;
		// Without a link, item 6 is the exit question. With one, item 6 opens the link page
		// through mode 16, and item 7 is the exit question.
		if (wapLink.equals("FALSE")) {
			menuModes[6] = 6;
		} else {
			menuModes[6] = 16;
			menuModes[7] = 6;
		}
		System.out.println("2");
		// The wheel starts as it would for cursorCol 0: values 29, 30 and 31, then 0 and 1.
		wheelCards[0] = 29;
		wheelCards[1] = 30;
		wheelCards[2] = 31;
		wheelCards[3] = 0;
		wheelCards[4] = 1;
		System.out.println("3");
		thread = new Thread(this);
		storage = new SaveData();
		// The loop thread starts here, before the images load. runLoop runs frames only once this
		// canvas is the current display.
		thread.start();
		if (SaveData.canLoadGame("A")) {
			storage.loadGame("A");
			if (cardFlyMode != 1) {
				menuValues[1] = offLabel;
			}
		}
		SoftKeyBar.screenWidth = getWidth();
		SoftKeyBar.screenHeight = getHeight();
		// The image folder is chosen by exact screen width.
		if (SoftKeyBar.screenWidth == 240) {
			resourceDir = "/big";
		} else if (SoftKeyBar.screenWidth == 320) {
			resourceDir = "/big320x480";
		} else if (SoftKeyBar.screenWidth == 360) {
			resourceDir = "/big360x640";
		} else if (SoftKeyBar.screenWidth == 480) {
			resourceDir = "/big480x800";
		}
		try {
			System.out.println(resourceDir);
			System.out.println("AND LOAD 1");
			numberPanelImage = Image.createImage(resourceDir + "/na_cisla.png");
			System.out.println("AND LOAD 2");
			buttonsImage = Image.createImage(resourceDir + "/buttons.png");
			System.out.println("AND LOAD 3");
			// Menu buttons are a two-frame strip: frame 0 plain and frame 1 for the item under the
			// cursor.
			buttonSprite = new Sprite(buttonsImage, buttonsImage.getWidth() / 2, buttonsImage.getHeight());
			System.out.println("AND LOAD 4");
			buttonHeight = buttonsImage.getHeight();
			buttonWidth = buttonsImage.getWidth() >> 1;
			// The Sprite keeps its own reference to the image, so the field can be dropped once
			// the frame size has been read.
			buttonsImage = null;
			System.gc();
			System.out.println("AND LOAD 5");
			// Large card faces b0 to b31, one per card value.
			for (int index = 0; index <= 31; index++) {
				cardImages[index] = Image.createImage(resourceDir + "/b" + index + ".png");
			}
			System.out.println("AND LOAD 6");
			pauseImage = Image.createImage(resourceDir + "/menu_pause.png");
			System.out.println("AND LOAD 7");
			pauseSprite = new Sprite(pauseImage, pauseImage.getWidth() / 2, pauseImage.getHeight());
			pauseButtonHeight = pauseImage.getHeight();
			pauseButtonWidth = pauseImage.getWidth() >> 1;
			pauseImage = null;
			System.gc();
			System.out.println("AND LOAD 8");
			cardBackImage = Image.createImage(resourceDir + "/karticka.png");
			System.out.println("AND LOAD 9");
			turnAnimImage = Image.createImage(resourceDir + "/otocenie_sprite.png");
			System.out.println("AND LOAD 10");
			turnImage = Image.createImage(resourceDir + "/turn.png");
			System.out.println("AND LOAD 11");
			turnHeight = turnImage.getHeight();
			System.out.println("AND LOAD 12");
			clockImage = Image.createImage(resourceDir + "/hodinky.png");
			System.out.println("AND LOAD 13");
			knobImage = Image.createImage(resourceDir + "/gombik.png");
			System.out.println("AND LOAD 14");
			knobHeight = knobImage.getHeight();
			knobWidth = knobImage.getWidth() >> 1;
			arrowsVerticalImage = Image.createImage(resourceDir + "/sipky_vertik.png");
			vArrowWidth = arrowsVerticalImage.getWidth() >> 1;
			vArrowHeight = arrowsVerticalImage.getHeight();
			System.out.println("AND LOAD 15");
			// The menu background comes from the root folder and is named by the full screen size,
			// such as /menu240x320.png.
			menuBackground = Image.createImage("/menu" + SoftKeyBar.screenWidth + "x" + SoftKeyBar.screenHeight + ".png");
			System.out.println("AND LOAD 16");
			checkImage = Image.createImage(resourceDir + "/fajka.png");
			System.out.println("AND LOAD 17");
			checkHeight = checkImage.getHeight();
			crossImage = Image.createImage(resourceDir + "/krizik.png");
			System.out.println("AND LOAD 18");
			crossHeight = crossImage.getHeight();
			backImage = Image.createImage(resourceDir + "/back.png");
			System.out.println("AND LOAD 19");
			tableImage = Image.createImage(resourceDir + "/tabulka.png");
			System.out.println("AND LOAD 20");
			// tableRowHeight is the height of one frame, and the table is six frames tall.
			tableHeight = (tableRowHeight = tableImage.getHeight()) * 6;
			tableFrameWidth = tableImage.getWidth() / 6;
			yesNoImage = Image.createImage(resourceDir + "/yes_no.png");
			System.out.println("AND LOAD 21");
			yesNoHeight = yesNoImage.getHeight();
			yesNoWidth = yesNoImage.getWidth() >> 1;
			smallCheckImage = Image.createImage(resourceDir + "/fajocka_mala.png");
			System.out.println("AND LOAD 22");
			smallCrossImage = Image.createImage(resourceDir + "/krizik_maly.png");
			System.out.println("AND LOAD 23");
			lifeImage = Image.createImage(resourceDir + "/zivot.png");
			System.out.println("AND LOAD 24");
			arrowsImage = Image.createImage(resourceDir + "/sipky.png");
			System.out.println("AND LOAD 25");
			arrowWidth = arrowsImage.getWidth() >> 1;
			arrowHeight = arrowsImage.getHeight();
			bonusDigitsImage = Image.createImage(resourceDir + "/cisla_bonusy.png");
			System.out.println("AND LOAD 26");
			scoreImage = Image.createImage(resourceDir + "/score.png");
			System.out.println("AND LOAD 27");
			fontImage = Image.createImage(resourceDir + "/font.png");
			System.out.println("AND LOAD 28");
			logoImage = Image.createImage(resourceDir + "/l.png");
			System.out.println("AND LOAD 29");
			// Frame counts come from dividing each strip's width: three turn frames, four check
			// and four cross frames, six table rows and two frames for each of the rest.
			turnSprite = new Sprite(turnAnimImage, turnAnimImage.getWidth() / 3, turnAnimImage.getHeight());
			checkSprite = new Sprite(checkImage, checkImage.getWidth() / 4, checkImage.getHeight());
			crossSprite = new Sprite(crossImage, crossImage.getWidth() / 4, crossImage.getHeight());
			tableSprite = new Sprite(tableImage, tableImage.getWidth() / 6, tableImage.getHeight());
			yesNoSprite = new Sprite(yesNoImage, yesNoImage.getWidth() / 2, yesNoImage.getHeight());
			arrowsSprite = new Sprite(arrowsImage, arrowsImage.getWidth() / 2, arrowsImage.getHeight());
			knobSprite = new Sprite(knobImage, knobImage.getWidth() / 3, knobImage.getHeight());
			arrowsVerticalSprite = new Sprite(arrowsVerticalImage, arrowsVerticalImage.getWidth() >> 1,
					arrowsVerticalImage.getHeight());
		} catch (IOException e) {
			System.out.println("nastala chyba pri vytvarani obrazku: " + e);
		}
		// Only the sprites still need these images.
		checkImage = null;
		crossImage = null;
		turnAnimImage = null;
		tableImage = null;
		yesNoImage = null;
		arrowsImage = null;
		knobImage = null;
		arrowsVerticalImage = null;
		System.gc();
		// glyph offsets into the font strip, with a padded variant two pixels wider per glyph
		if (SoftKeyBar.screenWidth <= 240) {
			// Screens up to 240 wide use the small glyph widths and wider screens the large ones.
			// Example widths 5, 6, 4 give offsets 0, 5, 11, padded widths 7, 8, 4 and padded
			// offsets 0, 7, 15.
			glyphOffsets = new short[GlyphTables.smallWidths.length];
			paddedWidths = new byte[GlyphTables.smallWidths.length];
			paddedOffsets = new short[GlyphTables.smallWidths.length];
			for (int index = 0; index < GlyphTables.smallWidths.length; index++) {
				if (index != GlyphTables.smallWidths.length - 1) {
					paddedWidths[index] = (byte) (GlyphTables.smallWidths[index] + 2);
				} else {
					paddedWidths[index] = GlyphTables.smallWidths[index];
				}
				glyphOffsets[index] = (short) glyphOffsetSum;
				paddedOffsets[index] = (short) paddedOffsetSum;
				glyphOffsetSum += GlyphTables.smallWidths[index];
				paddedOffsetSum += paddedWidths[index];
			}
		} else {
			glyphOffsets = new short[GlyphTables.largeWidths.length];
			paddedWidths = new byte[GlyphTables.largeWidths.length];
			paddedOffsets = new short[GlyphTables.largeWidths.length];
			for (int index = 0; index < GlyphTables.largeWidths.length; index++) {
				if (index != GlyphTables.largeWidths.length - 1) {
					paddedWidths[index] = (byte) (GlyphTables.largeWidths[index] + 2);
				} else {
					paddedWidths[index] = GlyphTables.largeWidths[index];
				}
				glyphOffsets[index] = (short) glyphOffsetSum;
				paddedOffsets[index] = (short) paddedOffsetSum;
				glyphOffsetSum += GlyphTables.largeWidths[index];
				paddedOffsetSum += paddedWidths[index];
			}
		}
	}

	/** Decodes UTF-8 bytes, dropping the byte order mark. */
	private static String decodeUtf8(byte[] bytes) {
		int length = bytes.length;
		char[] chars = new char[length];
		int count = 0;
		for (int index = 0; index < length; index++) {
			int value = bytes[index] & 0xff;
			// Lead bytes below 224 start a two-byte sequence and the others a three-byte one, and
			// each continuation byte adds its low six bits. Example: 0xC3 0xA1 gives (3 << 6) |
			// 0x21 = 225.
			if (value >= 128) {
				if (value < 224) {
					index++;
					value = (value & 0x1f) << 6 | bytes[index] & 0x3f;
				} else {
					index++;
					int high = (value & 0xf) << 12 | (bytes[index] & 0x3f) << 6;
					index++;
					value = high | bytes[index] & 0x3f;
					if (value == 65279) {
						continue;
					}
				}
			}
			// Bytes below 128 pass through unchanged. A sequence cut off by the end of the array
			// throws ArrayIndexOutOfBoundsException.
			chars[count] = (char) value;
			count++;
		}
		// Only the chars written are kept, so the result is never longer than the byte count.
		return new String(chars, 0, count);
	}

	/**
	 * Advances one frame of the game page according to state; runLoop calls it only while screen
	 * is 2. Key and tap handlers set the picks, the cursor and the board flags that it reads on
	 * the next call, and several phases hand over to one another by setting state.
	 */
	private void updateGame() {
		// selectFrame toggles between 0 and 1 every fifth call.
		board.animTick++;
		if (board.animTick == 5) {
			board.animTick = 0;
			if (board.selectFrame == 0) {
				board.selectFrame = 1;
			} else {
				board.selectFrame = 0;
			}
		}
		switch (state) {
		case 0:
			// The mode cursor wraps over the four modes.
			if (optionCursor < 0) {
				optionCursor = 3;
			}
			if (optionCursor > 3) {
				optionCursor = 0;
			}
			break;
		case 1:
			// deal the cards one by one onto the board
			board.moveToward(column * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
					dealRow * (CardBoard.cardWidth + CardBoard.cardGap) + 2, moveSpeed * 3);
			// Once board.curX and curY equal the cell's corner, that cell is marked 1 and the back
			// starts again from the bottom left for the next cell. Cells are numbered column + row
			// * 8.
			if (column * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX == board.curX
					&& dealRow * (CardBoard.cardWidth + CardBoard.cardGap) + 2 == board.curY) {
				board.curX = 0;
				board.curY = SoftKeyBar.screenHeight;
				board.cardStates[column + (dealRow << 3)] = 1;
				column++;
				// After cell 63 the board is shuffled and set all to 1, and play starts in state 5
				// with the clock reset.
				if (column == 8) {
					if (dealRow == 7 && column == 8) {
						column = 0;
						dealRow = 0;
						roundStart = System.currentTimeMillis();
						board.shuffleCards();
						board.fillStates(1);
						screen = 2;
						state = 5;
					}
					dealRow++;
					column = 0;
				}
			}
			break;
		case 2:
			// State 2 passes 32 to board.updateTurn and state 3 passes round + 1. When
			// board.pairFound is set, play starts in state 5 with a fresh clock.
			if (!stateInit) {
				board.shuffleOrder();
				board.step = 0;
				stateInit = true;
			}
			board.updateTurn(32);
			// board.finished is cleared on every frame, and waitTicks is reset when finished was
			// set. FIRE in these states sets waitTicks to a quarter of the screen width.
			if (board.finished) {
				board.waitTicks = 0;
			}
			board.finished = false;
			if (board.pairFound) {
				roundStart = System.currentTimeMillis();
				state = 5;
			}
			break;
		case 3:
			if (!stateInit) {
				board.shuffleOrder();
				stateInit = true;
				board.step = 0;
				System.out.println("Nulujem game.i :" + board.step);
			}
			board.updateTurn(round + 1);
			if (board.finished) {
				board.waitTicks = 0;
			}
			board.finished = false;
			if (board.pairFound) {
				roundStart = System.currentTimeMillis();
				stateInit = false;
				state = 5;
			}
			break;
		case 4:
			screen = 2;
			break;
		case 5:
			nowTime = System.currentTimeMillis();
			// Diagonal keys and taps change the cursor without wrapping, so it is wrapped back
			// onto the board here.
			if (cursorCol < 0) {
				cursorCol = 7;
			}
			if (cursorCol > 7) {
				cursorCol = 0;
			}
			if (cursorRow < 0) {
				cursorRow = 7;
			}
			if (cursorRow > 7) {
				cursorRow = 0;
			}
			// the first picked card becomes the second slot so a new pick can be compared to it
			if (firstCardX != -9999 && firstCardY != -9999 && firstCardX != secondCardX && firstCardY != secondCardY
					&& secondCardX == -9999 && secondCardY == -9999) {
				secondCardX = firstCardX;
				secondCardY = firstCardY;
				firstCardX = -9999;
				firstCardY = -9999;
			}
			// Once both picks are shown, they are compared. A match raises comboCount and then
			// adds pairScore * comboCount, so three matches in a row in normal mode give 60, 120
			// and 180. Both cells become 2 and the pair counts one move.
			if (firstCardX != -9999 && firstCardY != -9999) {
				if (board.cardValues[firstCardX + (firstCardY << 3)] == board.cardValues[secondCardX
						+ (secondCardY << 3)]) {
					flipTicks++;
					if (flipTicks > 0) {
						if (!hardMode) {
							comboCount++;
						} else {
							comboCount = 1;
						}
						score += pairScore * comboCount;
						pendingTicks++;
						board.countRevealed();
						// In hard mode, after more than one match past round 3 with more than two
						// cards revealed, board picks a hint pair. State 8 then flies the card at
						// firstCol, firstRow onto secondCol, secondRow and swaps their values.
						if (pairStreak > 1 && hardMode && board.revealedCount > 2) {
							board.hintA = -9999;
							board.hintB = -9999;
							board.pickHintPair();
							board.curX = board.firstCol * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX;
							board.curY = board.firstRow * (CardBoard.cardWidth + CardBoard.cardGap) + 2;
							flyX = board.secondCol * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX;
							flyY = board.secondRow * (CardBoard.cardWidth + CardBoard.cardGap) + 2;
							pairStreak = 0;
							state = 8;
						}
						if (pendingTicks > 0) {
							board.lastCol2 = -9999;
							board.lastRow2 = -9999;
							board.lastCol1 = -9999;
							board.lastRow1 = -9999;
							board.checkLastPair();
							board.cardStates[firstCardX + (firstCardY << 3)] = 2;
							board.cardStates[secondCardX + (secondCardY << 3)] = 2;
							moves++;
							// movesPad keeps the count four digits wide: 7 shows as 0007, 42 as
							// 0042 and 1234 as 1234.
							if (moves > 9) {
								movesPad = "00";
							}
							if (moves > 99) {
								movesPad = "0";
							}
							if (moves > 999) {
								movesPad = "";
							}
							if (round > 3) {
								pairStreak++;
							}
							System.gc();
							secondCardX = -9999;
							secondCardY = -9999;
							firstCardX = -9999;
							firstCardY = -9999;
							flipTicks = 0;
							pendingTicks = 0;
							riseOffset = 0;
						}
					}
				} else if (board.cardValues[firstCardX + (firstCardY << 3)] != board.cardValues[secondCardX
						+ (secondCardY << 3)] && firstCardX != -9999) {
					comboCount = 0;
					pendingTicks++;
					if (pendingTicks > 60) {
						board.cardStates[firstCardX + (firstCardY << 3)] = 1;
						board.cardStates[secondCardX + (secondCardY << 3)] = 1;
						mismatches++;
						flipSide = 0;
						if (mismatches == 3 && hardMode) {
							state = 17;
						}
						moves++;
						if (moves > 9) {
							movesPad = "00";
						}
						if (moves > 99) {
							movesPad = "0";
						}
						if (moves > 999) {
							movesPad = "";
						}
						secondCardX = -9999;
						secondCardY = -9999;
						firstCardX = -9999;
						firstCardY = -9999;
						flipTicks = 0;
						pendingTicks = 0;
					}
				}
			}
			// board.active is set when the last-pair state 16 ends. In hard mode the round number
			// goes up and the picks, cursor and board counters are cleared. The board is reset and
			// shuffled, and state 6 shows the round table.
			if (board.active && hardMode) {
				round++;
				state = 6;
				flipTicks = 0;
				board.active = false;
				board.pairFound = false;
				board.fillStates(2);
				board.shuffleCards();
				secondCardX = -9999;
				secondCardY = -9999;
				firstCardX = -9999;
				firstCardY = -9999;
				cursorCol = 0;
				cursorRow = 0;
				board.step = 0;
				board.scanIndex = 0;
				pendingTicks = 0;
				board.firstPick = -9999;
				board.secondPick = -9999;
				board.firstCol = -9999;
				board.firstRow = -9999;
				board.secondCol = -9999;
				board.secondRow = -9999;
				board.curX = 0;
				board.curY = SoftKeyBar.screenHeight;
			}
			// && binds tighter than ||, so the game ends on needsShuffle with pendingTicks at 10,
			// on round 0, or on no lives left. The score loses one point per second and per move
			// but never drops below 0: 500 points after 40 seconds and 20 moves end as 440.
			if (board.needsShuffle && pendingTicks == 10 || round == 0 || lives == 0) {
				score = (int) (score - ((nowTime - roundStart) / 1000L + moves));
				if (score < 0) {
					score = 0;
				}
				screen = 7;
				board.needsShuffle = false;
				board.active = false;
				board.resultPending = false;
				lives = 3;
				state = 0;
			}
			// Outside hard mode, the last pair opens the result table on screen 9.
			if (board.resultPending && !hardMode) {
				screen = 9;
				state = 0;
			}
			break;
		case 6:
			// Splits bonusTime into minutes and seconds for the table. From bonusStage 1, each
			// frame takes one point off the score and up to four seconds off bonusTime, then moves
			// in the same way. Example: 10 seconds and 3 moves from 100 points step through 6, 2,
			// 1, 0 seconds and 2, 1, 0 moves, ending at 93.
			bonusMinutes = bonusTime / 60L;
			bonusSeconds = bonusTime % 60L;
			if (bonusSeconds < 10L) {
				secondsPad = "0";
			} else {
				secondsPad = "";
			}
			if (bonusStage == 1) {
				if (bonusTime > 0L) {
					score--;
					if (bonusTime > 4L) {
						bonusTime -= 4L;
					} else {
						bonusTime -= 1L;
					}
					// A score that would drop below 0 is held at 0, and the rest of the countdown
					// is dropped.
					if (score < 0) {
						score = 0;
						bonusTime = 0L;
					}
				} else if (moves > 0) {
					score--;
					if (moves > 4) {
						moves -= 4;
					} else {
						moves--;
					}
					if (score < 0) {
						score = 0;
						moves = 0;
					}
				}
			}
			break;
		case 8:
			// a hinted card flies onto its pair
			if (board.hintA == -9999 || board.hintB == -9999) {
				state = 5;
				pairStreak = 0;
			}
			// waitTicks at 60 makes drawGame show the first back while it moves. Both cells stay
			// at 2 during the flight.
			board.waitTicks = 60;
			board.cardStates[board.firstCol + (board.firstRow << 3)] = 2;
			board.cardStates[board.secondCol + (board.secondRow << 3)] = 2;
			// On arrival both cells return to 1, their card values are swapped, and play goes on.
			if (board.curX == board.secondCol * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX
					&& board.curY == board.secondRow * (CardBoard.cardWidth + CardBoard.cardGap) + 2) {
				board.cardStates[board.firstCol + (board.firstRow << 3)] = 1;
				board.cardStates[board.secondCol + (board.secondRow << 3)] = 1;
				CardBoard.swap(board.cardValues, board.firstCol + (board.firstRow << 3),
						board.secondCol + (board.secondRow << 3));
				state = 5;
			}
			board.moveToward(board.secondCol * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
					board.secondRow * (CardBoard.cardWidth + CardBoard.cardGap) + 2, moveSpeed);
			flyX -= board.stepX;
			flyY -= board.stepY;
			break;
		case 9:
			// The row of pairCount + 1 cards slides left five pixels per frame until it has passed
			// the left edge, and then the wheel of state 11 opens. Example: 2 cards of 80 pixels
			// on a 240 screen need pendingTicks above 400, which takes 81 frames.
			pendingTicks += 5;
			if (pendingTicks > (pairCount + 1) * CardBoard.bigCardSize + SoftKeyBar.screenWidth) {
				pendingTicks = 0;
				state = 11;
				revealIndex = 0;
			}
			// Running out of roundTimeLimit seconds ends the bonus game in state 12.
			if (roundTimeLimit - (System.currentTimeMillis() - roundStart) / 1000L <= 0L) {
				state = 12;
				pendingTicks = 0;
				revealIndex = 0;
			}
			break;
		case 11:
			// refill the wheel of five cards around the cursor
			if (lastCursorCol != cursorCol) {
				// Offsets -3 to 1 give positions wrapped into 0 to 31. With cursorCol 1 the wheel
				// holds 30, 31, 0, 1, 2, and 0 is the big middle card.
				for (int offset = -3; offset <= 1; offset++) {
					if (cursorCol + offset < 0) {
						wheelCards[offset + 3] = cursorCol + 32 + offset;
					} else if (cursorCol + offset > 31) {
						// Above 31 the position wraps to the start: 32 gives 0 and 33 gives 1.
						wheelCards[offset + 3] = Math.abs(31 - (cursorCol + offset)) - 1;
					} else {
						wheelCards[offset + 3] = cursorCol + offset;
					}
				}
				System.gc();
				lastCursorCol = cursorCol;
			}
			if (wheelFlipFrame > 0) {
				wheelFlipFrame += 2;
			}
			// A guess runs the flip through 4, 6, 8, 10 and 12, and the value 14 resets it to 0.
			if (wheelFlipFrame == 14) {
				wheelFlipFrame = 0;
			}
			// Left and right keys change cursorCol without wrapping, so it is wrapped here, after
			// the wheel has been filled for this frame.
			if (cursorCol < 0) {
				cursorCol = 31;
			} else if (cursorCol > 31) {
				cursorCol = 0;
			}
			// A pending guess compares cursorCol - 1 with the value of the next slot. A right
			// guess marks the slot 1 and adds 100. A wrong one marks it 2, counts a mismatch and
			// takes 50 while the score is above 0.
			if (pendingReveal != -9999) {
				if (cursorCol - 1 == board.uniqueSlots[revealIndex]) {
					board.scratch[revealIndex] = 1;
					score += 100;
				} else {
					board.scratch[revealIndex] = 2;
					mismatches++;
					if (score > 0) {
						score -= 50;
					}
				}
				revealIndex++;
			}
			pendingReveal = -9999;
			// After the last slot, bonusPhase waits 21 frames. A row with no mistakes then adds a
			// card, and a new row of values scrolls in on state 9.
			if (revealIndex > pairCount) {
				bonusPhase++;
				if (bonusPhase > 20) {
					bonusPhase = 0;
				}
				if (bonusPhase == 0) {
					if (mismatches == 0) {
						pairCount++;
					}
					state = 9;
					mismatches = 0;
					board.pickUniqueSlots();
					board.clearScratch();
				}
			}
			if ((System.currentTimeMillis() - roundStart) / 1000L > roundTimeLimit) {
				state = 12;
			}
			break;
		case 13:
			// The picked card flips over eight frames using frame flipTicks / 4. The card then
			// starts its move from the cell, and the cell is set to 0, which blocks picking it.
			flipTicks++;
			turnSprite.setFrame(flipTicks / 4);
			if (flipTicks >= 8) {
				board.curX = cursorCol * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX;
				board.curY = cursorRow * (CardBoard.cardWidth + CardBoard.cardGap) + 10;
				flipTicks = 0;
				turnSprite.setFrame(0);
				board.cardStates[cursorCol + (cursorRow << 3)] = 0;
				if (cardFlyMode == 1) {
					state = 14;
					break;
				}
				pendingTicks = 0;
				// 1000 starts beyond the zoom threshold whenever bigCardSize - cardWidth is below
				// that, so without the flight the card shows at full size at once.
				zoomSize = 1000;
				state = 15;
			}
			break;
		case 14:
			nowTime = System.currentTimeMillis();
			// The first pick of a pair flies to the bottom left and the second to the bottom
			// right. Each target centres the small card on where the big card will be drawn, above
			// the status bar.
			if (flipSide == 0) {
				board.moveToward((CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1),
						SoftKeyBar.screenHeight - (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1) - turnHeight, moveSpeed * 3);
				if (board.curX == (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1)
						&& board.curY == SoftKeyBar.screenHeight - (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1) - turnHeight) {
					flipSide = 1;
					state = 15;
					pendingTicks = 0;
				}
				break;
			}
			board.moveToward(SoftKeyBar.screenWidth - (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1),
					SoftKeyBar.screenHeight - (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1) - turnHeight, moveSpeed * 3);
			if (board.curX == SoftKeyBar.screenWidth - (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1)
					&& board.curY == SoftKeyBar.screenHeight - (CardBoard.bigCardSize >> 1) - (CardBoard.cardWidth >> 1) - turnHeight) {
				flipSide = 0;
				state = 15;
				pendingTicks = 0;
			}
			break;
		case 15:
			nowTime = System.currentTimeMillis();
			// The card grows by six pixels per frame. At full size it is held for 60 frames while
			// riseOffset lifts the pair score, and a key or tap can cut the hold short.
			zoomSize += 6;
			if (zoomSize > CardBoard.bigCardSize - CardBoard.cardWidth) {
				pendingTicks++;
				riseOffset++;
				if (pendingTicks > 59) {
					state = 5;
					riseOffset = 0;
					zoomSize = 0;
					// A streak that has reached maxCombo starts again from 0 here.
					if (comboCount == maxCombo) {
						comboCount = 0;
					}
				}
			}
			break;
		case 16:
			// Both cells of the last pair flip over eight frames using frame flipTicks / 3, and
			// then both faces show for 60 frames before the round-end flags are set.
			flipTicks++;
			if (flipTicks < 8) {
				turnSprite.setFrame(flipTicks / 3);
				break;
			}
			hideTicks++;
			if (hideTicks > 59) {
				hideTicks = 0;
				state = 5;
				flipSide = 0;
				// lastCell keeps the cell of the last pair for the screens that end the round.
				lastCell = board.lastCol1 + (board.lastRow1 << 3);
				firstCardX = -9999;
				firstCardY = -9999;
				secondCardX = -9999;
				secondCardY = -9999;
				board.lastCol1 = -9999;
				board.lastRow1 = -9999;
				board.lastCol2 = -9999;
				board.lastRow2 = -9999;
				flipSide = 0;
				// State 5 reads these flags on the next call. active with hardMode starts the next
				// round, and resultPending without hardMode opens the result page. bonusTime holds the
				// whole round time in seconds.
				board.needsShuffle = true;
				board.active = true;
				board.resultPending = true;
				bonusTime = (System.currentTimeMillis() - roundStart) / 1000L;
			}
			break;
		case 17:
			// CardBoard.yShift stays 0 throughout; the life is taken after 61 calls.
			shakeTicks++;
			CardBoard.yShift = 0;
			if (shakeTicks > 60) {
				shakeTicks = 0;
				state = 5;
				mismatches = 0;
				CardBoard.yShift = 0;
				lives--;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Applies one key press to the page shown. Direction keys move that page's cursor, FIRE
	 * confirms, and the soft keys go back, answer a question or open the pause menu. Pointer taps
	 * and hideNotify also call it with key codes, and on several pages the right soft key calls it
	 * again with KEY_NUM5. gameAction must already hold the action of the same key, as keyPressed
	 * sets it.
	 */
	private void handleKey(int key) {
		// Diagonal keys move the board cursor only during play, and updateGame wraps the result.
		if (key == KEY_NUM9) {
			keyState = (keyState | 0x40 | 0x20) & ~6;
			if (state == 5) {
				cursorCol++;
				cursorRow++;
			}
		} else if (key == KEY_NUM3) {
			keyState = (keyState | 2 | 0x20) & ~0x44;
			if (state == 5) {
				cursorCol++;
				cursorRow--;
			}
		} else if (key == KEY_NUM7) {
			keyState = (keyState | 0x40 | 4) & ~0x22;
			if (state == 5) {
				cursorCol--;
				cursorRow++;
			}
		} else if (key == KEY_NUM1) {
			keyState = (keyState | 2 | 4) & ~0x60;
			if (state == 5) {
				cursorCol--;
				cursorRow--;
			}
		} else if (key == KEY_NUM8 || gameAction == DOWN) {
			keyState |= 0x40;
			switch (screen) {
			case 1:
				if (menuCursor == lastMenuItem) {
					menuCursor = 2;
					break;
				}
				menuCursor++;
				break;
			case 2:
				switch (state) {
				case 0:
					if (optionCursor == optionCount - 1) {
						optionCursor = 0;
						break;
					}
					optionCursor++;
					break;
				case 5:
					if (cursorRow == 7) {
						cursorRow = 0;
						break;
					}
					cursorRow++;
					break;
				default:
					break;
				}
				break;
			case 4:
				// Help scrolls one page at a time and stops near the end. With 30 lines and 10 per
				// page the offsets are 0, 10 and 20.
				if (scrollOffset + linesPerPage < helpLines.size() - 2) {
					scrollOffset += linesPerPage;
				}
				break;
			case 10:
				if (pauseIndex == pauseLast) {
					pauseIndex = 0;
				} else {
					pauseIndex++;
				}
				break;
			case 12:
				if (menuCursor == settingsLast) {
					menuCursor = 0;
					break;
				}
				menuCursor++;
				break;
			case 17:
				if (languageIndex == languageCount - 1) {
					languageIndex = 0;
				} else {
					languageIndex++;
				}
				break;
			case 18:
				if (languageIndex == languageCount - 1) {
					languageIndex = 0;
				} else {
					languageIndex++;
				}
				break;
			case 23:
				infoIndex = infoIndex == 0 ? 1 : 0;
				break;
			case 24:
				if (scrollOffset + linesPerPage < aboutLines.size() - 2) {
					scrollOffset += linesPerPage;
				}
				break;
			default:
				break;
			}
		} else if (key == KEY_NUM2 || gameAction == UP) {
			keyState |= 2;
			switch (screen) {
			case 1:
				if (menuCursor == 2) {
					menuCursor = lastMenuItem;
					break;
				}
				menuCursor--;
				break;
			case 2:
				switch (state) {
				case 0:
					if (optionCursor == 0) {
						optionCursor = optionCount - 1;
						break;
					}
					optionCursor--;
					break;
				case 5:
					if (cursorRow == 0) {
						cursorRow = 7;
						break;
					}
					cursorRow--;
					break;
				default:
					break;
				}
				break;
			case 4:
				if (scrollOffset - linesPerPage >= 0) {
					scrollOffset -= linesPerPage;
				}
				break;
			case 10:
				if (pauseIndex == 0) {
					pauseIndex = pauseLast;
				} else {
					pauseIndex--;
				}
				break;
			case 12:
				if (menuCursor == 0) {
					menuCursor = settingsLast;
					break;
				}
				menuCursor--;
				break;
			case 17:
				if (languageIndex == 0) {
					languageIndex = languageCount - 1;
				} else {
					languageIndex--;
				}
				break;
			case 18:
				if (languageIndex == 0) {
					languageIndex = languageCount - 1;
				} else {
					languageIndex--;
				}
				break;
			case 23:
				infoIndex = infoIndex == 0 ? 1 : 0;
				break;
			case 24:
				if (scrollOffset - linesPerPage >= 0) {
					scrollOffset -= linesPerPage;
				}
				break;
			default:
				break;
			}
		} else if (key == KEY_NUM4 || gameAction == LEFT) {
			keyState = (keyState | 4) & ~0x20;
			if (screen == 2) {
				switch (state) {
				case 5:
					if (cursorCol == 0) {
						cursorCol = 7;
						break;
					}
					cursorCol--;
					break;
				case 11:
					cursorCol--;
					break;
				default:
					break;
				}
			}
		} else if (key == KEY_NUM6 || gameAction == RIGHT) {
			keyState = (keyState | 0x20) & ~4;
			if (screen == 2) {
				switch (state) {
				case 5:
					if (cursorCol == 7) {
						cursorCol = 0;
						break;
					}
					cursorCol++;
					break;
				case 11:
					cursorCol++;
					break;
				default:
					break;
				}
			}
		} else if (key == KEY_NUM5 || key == -23 || gameAction == FIRE) {
			keyState += 256;
			switch (screen) {
			// On the main menu, FIRE opens the page of the item under the cursor. Mode 2 opens the
			// game page after clearing the picks, the cursor, the board and the move count.
			case 1:
				if (menuModes[menuCursor] == 4) {
					screen = 23;
					break;
				}
				if (menuModes[menuCursor] == 3) {
					screen = 12;
					menuCursor = 0;
					break;
				}
				if (menuModes[menuCursor] == 5) {
					screen = 14;
					break;
				}
				// The link text is wrapped to the usable width just before its page opens.
				if (menuModes[menuCursor] == 16) {
					textWrapper.clear();
					textWrapper.setFont(menuFont);
					linkLines = textWrapper.wrap(MainMidlet.canvas.linkText, CardBoard.usableWidth);
					screen = 16;
					break;
				}
				if (menuModes[menuCursor] == 6) {
					screen = 6;
					break;
				}
				screen = menuModes[menuCursor];
				secondCardX = -9999;
				secondCardY = -9999;
				firstCardX = -9999;
				firstCardY = -9999;
				cursorCol = 0;
				cursorRow = 0;
				board.fillStates(2);
				column = 0;
				dealRow = 0;
				moves = 0;
				movesPad = "000";
				flipTicks = 0;
				pendingTicks = 0;
				break;
			case 2:
				switch (state) {
				case 0:
					// start the game mode chosen in the mode menu
					board.needsShuffle = false;
					board.active = false;
					board.resultPending = false;
					comboCount = 0;
					score = 0;
					mismatches = 0;
					flipSide = 0;
					// state becomes option + 1. Option 0 deals cards (state 1), option 1 shows the
					// pair order (state 2), option 2 is hard mode (state 3), and option 3 is the
					// bonus game, which switches to state 9 just below.
					state = optionCursor + 1;
					if (optionCursor == 2) {
						lives = 3;
						round = 1;
						hardMode = true;
						saveSlot = 2;
						totalScore = 0;
					}
					if (optionCursor == 3) {
						roundStart = System.currentTimeMillis();
						board.pickUniqueSlots();
						board.clearScratch();
						pairCount = 1;
						score = 0;
						cursorCol = 0;
						state = 9;
					}
					// The two normal modes first read store B. When SaveData reports a save for
					// the mode, the continue question on screen 11 comes first.
					if (optionCursor == 0) {
						hardMode = false;
						saveSlot = 0;
						storage.loadGame("B");
						if (SaveData.hasSaveA) {
							System.out.println("SSAVNUTE");
							screen = 11;
						} else {
							System.out.println("NESAVNUTE");
						}
					}
					if (optionCursor == 1) {
						hardMode = false;
						saveSlot = 1;
						try {
							storage.loadGame("B");
						} catch (Exception e) {
						}
						if (SaveData.hasSaveB) {
							System.out.println("SSAVNUTE");
							screen = 11;
						}
					}
					// These board resets run for every mode, including the bonus game.
					board.pairFound = false;
					board.step = 0;
					board.scanIndex = 0;
					board.firstCol = -9999;
					board.shuffleCards();
					break;
				case 1:
					// FIRE during dealing skips the rest of the deal and starts play at once.
					roundStart = System.currentTimeMillis();
					board.shuffleCards();
					board.fillStates(1);
					screen = 2;
					state = 5;
					break;
				case 2:
					// FIRE sets waitTicks to a quarter of the screen width, which is the value
					// drawDealing tests before drawing the moving back.
					board.waitTicks = SoftKeyBar.screenWidth / 4;
					break;
				case 3:
					board.waitTicks = SoftKeyBar.screenWidth / 4;
					break;
				case 5:
					// A pick is taken only while no newer pick is waiting and the cell holds 1.
					// The cell is marked 2 at once, so it cannot be picked twice, and the flip of
					// state 13 starts.
					if (firstCardX == -9999 && firstCardY == -9999 && board.cardStates[cursorCol + (cursorRow << 3)] != 2
							&& board.cardStates[cursorCol + (cursorRow << 3)] != 0) {
						firstCardX = cursorCol;
						firstCardY = cursorRow;
						state = 13;
						flipTicks = 0;
						board.finished = true;
						board.cardStates[cursorCol + (cursorRow << 3)] = 2;
					}
					break;
				case 6:
					// The first FIRE starts the countdown, the second takes the rest off at once
					// as score minus seconds and moves, and the third moves on. If nothing is left
					// to count at the second press, it skips straight to the third step.
					if (++bonusStage == 2 && moves == 0 && bonusTime == 0L) {
						bonusStage++;
					}
					if (bonusStage == 2) {
						score = (int) (score - (bonusTime + moves));
						if (score < 0) {
							score = 0;
						}
						bonusTime = 0L;
						moves = 0;
						break;
					}
					// For the next round, this round's score is added to totalScore and a life is
					// given back. The pair order for round + 1 is then shown in state 3.
					if (bonusStage == 3) {
						finalScore = score;
						if (lastCell != -9999) {
							lastCell = -9999;
						}
						state = 3;
						board.waitTicks = 0;
						moves = 0;
						totalScore += finalScore;
						mismatches = 0;
						lives++;
						bonusStage = 0;
					}
					break;
				case 11:
					// Guesses are taken only between rows. The flip starts here, and updateGame
					// scores the guess on its next call.
					if (bonusPhase == 0) {
						wheelFlipFrame = 2;
						pendingReveal = cursorCol;
					}
					break;
				case 12:
					MainMidlet.instance.showMenu(false);
					// The bonus game uses score slot 3, while the other modes use saveSlot 0 to 2.
					// Score entry is offered only if MainMidlet.menu accepts the score; otherwise the main
					// menu follows.
					MainMidlet.menu.selectedSlot = 3;
					if (MainMidlet.menu.canAddScore(score)) {
						MainMidlet.menu.beginAddScore(score);
						MainMidlet.instance.showMenu(true);
						screen = 14;
						state = 0;
						optionCursor = 0;
						break;
					}
					screen = 1;
					state = 0;
					optionCursor = 0;
					break;
				case 16:
					// 60 makes updateGame end the last-pair display on its next call once the flip
					// is over.
					hideTicks = 60;
					break;
				default:
					break;
				}
				break;
			// Game over works like the end of the bonus game, but uses the score table of
			// saveSlot.
			case 7:
				if (lastCell != -9999) {
					lastCell = -9999;
				}
				MainMidlet.instance.showMenu(false);
				MainMidlet.menu.selectedSlot = saveSlot;
				finalScore = score;
				if (MainMidlet.menu.canAddScore(finalScore)) {
					MainMidlet.menu.beginAddScore(finalScore);
					MainMidlet.instance.showMenu(true);
					screen = 14;
					state = 0;
					optionCursor = 0;
					break;
				}
				screen = 1;
				state = 0;
				optionCursor = 0;
				break;
			case 8:
				// Resume adds the time spent paused to roundStart, so the clock skips it. A 10 s
				// pause moves roundStart 10000 ms later.
				roundStart += System.currentTimeMillis() - pauseStart;
				screen = 2;
				state = 5;
				break;
			case 10:
				if (pauseIndex == pauseLast) {
					// leave the game, saving it when it can be resumed
					savedElapsed = nowTime - roundStart;
					if (resumable && !hardMode) {
						SaveData.copyFromGame(saveSlot);
						storage.saveGame("B");
					}
					savedElapsed = 0L;
					board.waitTicks = 0;
					flipSide = 0;
					board.clearScratch();
					board.fillStates(2);
					moves = 0;
					flipTicks = 0;
					pendingTicks = 0;
					screen = 1;
					state = 0;
					column = 0;
					board.step = 0;
					board.scanIndex = 0;
					board.startY = SoftKeyBar.screenHeight;
					board.firstPick = -9999;
					board.secondPick = -9999;
					board.firstCol = -9999;
					board.firstRow = -9999;
					board.secondCol = -9999;
					board.secondRow = -9999;
					board.finished = true;
					board.pairFound = false;
					board.curX = 0;
					board.curY = SoftKeyBar.screenHeight;
					dealRow = 0;
					pauseIndex = 0;
					break;
				}
				// Item 0 resumes without changing state.
				if (pauseIndex == 0) {
					roundStart += System.currentTimeMillis() - pauseStart;
					screen = 2;
					pauseIndex = 0;
					break;
				}
				// The item before quit opens help, and back from help returns to the pause menu.
				// linesPerPage is the room between the arrows and the back button divided by the
				// line height.
				if (pauseIndex == pauseLast - 1) {
					helpFromPause = true;
					linesPerPage = (SoftKeyBar.screenHeight - backImage.getHeight() - (vArrowHeight << 1)) / smallFont.getHeight();
					scrollOffset = 0;
					textWrapper.clear();
					textWrapper.setFont(smallFont);
					textWrapper.rightAligned = false;
					String text = TextLayout.replaceWithNewline(helpText, "\\n", '\n');
					try {
						helpLines = textWrapper.wrap(text, CardBoard.usableWidth);
					} catch (Exception e) {
						helpText = "" + e;
					}
					helpLines = textWrapper.justify(helpLines, CardBoard.usableWidth);
					screen = 4;
					break;
				}
				// The other pause items run the action of settings item pauseIndex - 1.
				CardBoard.runMenuAction(settingsActions[pauseIndex - 1]);
				break;
			case 12:
				// Action 4 opens the language settings; other actions go to CardBoard.runMenuAction.
				if (settingsActions[menuCursor] == 4) {
					screen = 18;
					break;
				}
				CardBoard.runMenuAction(settingsActions[menuCursor]);
				break;
			case 17:
				// Language chosen at start-up: it is loaded, and then the warning page or the
				// sound question follows.
				loadLanguage(languageFiles[languageIndex] + ".txt");
				if (!warningEnabled) {
					screen = 15;
					break;
				}
				screen = 21;
				break;
			case 18:
				// Language chosen from settings: it is loaded, and the settings page shows again.
				loadLanguage(languageFiles[languageIndex] + ".txt");
				screen = 12;
				break;
			case 23:
				// Info item 0 opens the help text and item 1 the about text. Both are wrapped and
				// justified when opened, with rightAligned set only for the about text.
				if (infoIndex == 0) {
					helpFromPause = false;
					linesPerPage = (SoftKeyBar.screenHeight - backImage.getHeight() - (vArrowHeight << 1)) / smallFont.getHeight();
					scrollOffset = 0;
					textWrapper.clear();
					textWrapper.setFont(smallFont);
					textWrapper.rightAligned = false;
					String text = TextLayout.replaceWithNewline(helpText, "\\n", '\n');
					try {
						helpLines = textWrapper.wrap(text, CardBoard.usableWidth);
					} catch (Exception e) {
						helpText = "" + e;
					}
					helpLines = textWrapper.justify(helpLines, CardBoard.usableWidth);
					screen = 4;
					break;
				}
				helpFromPause = false;
				linesPerPage = (SoftKeyBar.screenHeight - backImage.getHeight() - (vArrowHeight << 1)) / smallFont.getHeight();
				scrollOffset = 0;
				textWrapper.clear();
				textWrapper.setFont(smallFont);
				textWrapper.rightAligned = true;
				String text = TextLayout.replaceWithNewline(aboutText, "\\n", '\n');
				try {
					aboutLines = textWrapper.wrap(text, CardBoard.usableWidth);
				} catch (Exception e) {
					aboutText = "" + e;
				}
				aboutLines = textWrapper.justify(aboutLines, CardBoard.usableWidth);
				screen = 24;
				break;
			default:
				break;
			}
		} else if (key == leftSoftKey) {
			keyState |= 0x200;
			switch (screen) {
			case 2:
				if (state == 0) {
					screen = 1;
				}
				break;
			case 4:
				if (!helpFromPause) {
					screen = 23;
				} else {
					screen = 10;
				}
				scrollOffset = 0;
				break;
			case 6:
				MainMidlet.exit();
				break;
			case 8:
				roundStart += System.currentTimeMillis() - pauseStart;
				screen = 2;
				state = 5;
				break;
			case 11:
				// start a new game instead of the saved one
				screen = 2;
				// SaveData.resetState clears this slot and store B is written again, then the
				// chosen mode starts from its first state.
				if (SaveData.canLoadGame("B")) {
					SaveData.resetState(saveSlot);
					storage.saveGame("B");
				}
				screen = 2;
				state = optionCursor + 1;
				secondCardX = -9999;
				secondCardY = -9999;
				firstCardX = -9999;
				firstCardY = -9999;
				cursorCol = 0;
				cursorRow = 0;
				board.fillStates(2);
				column = 0;
				dealRow = 0;
				moves = 0;
				flipTicks = 0;
				pendingTicks = 0;
				break;
			case 12:
				storage.saveGame("A");
				menuCursor = 2;
				screen = 1;
				break;
			case 15:
				// sound on
				menuValues[0] = onLabel;
				if (!musicPending) {
					musicPending = true;
				}
				// Sets the volume to 25 and shows the settings item whose action is 2 as on.
				// Screen 20 then shows the splash before the main menu.
				soundLevel = 25;
				MusicPlayer.volume = 25;
				MusicPlayer.setFullVolume();
				soundLevel = 25;
				MusicPlayer.setFullVolume();
				screen = 20;
				if (settingsActions[0] == 1) {
					menuValues[0] = onLabel;
				} else if (settingsActions[1] == 1) {
					menuValues[1] = onLabel;
				} else if (settingsActions[2] == 1) {
					menuValues[2] = onLabel;
				}
				if (settingsActions[0] == 2) {
					menuValues[0] = onLabel;
				} else if (settingsActions[1] == 2) {
					menuValues[1] = onLabel;
				} else if (settingsActions[2] == 2) {
					menuValues[2] = onLabel;
				} else if (settingsActions[3] == 2) {
					menuValues[3] = onLabel;
				}
				musicPending = true;
				break;
			case 16:
				// Any link setting other than NO ends the application from here, with
				// sendRequested set.
				if (!wapLink.equals("NO")) {
					try {
						sendRequested = true;
						MusicPlayer.stopPlayer();
						MainMidlet.exit();
					} catch (Exception e) {
					}
				}
				break;
			case 18:
				screen = 12;
				break;
			case 21:
				screen = 15;
				break;
			case 23:
				screen = 1;
				break;
			case 24:
				screen = 23;
				scrollOffset = 0;
				break;
			default:
				break;
			}
		} else if (key == rightSoftKey) {
			keyState |= 0x400;
			switch (screen) {
			case 1:
				handleKey(KEY_NUM5);
				break;
			case 2:
				if (state == 0) {
					handleKey(KEY_NUM5);
					break;
				}
				// States 6 and 12 have their own confirm step, so FIRE is used there. Every other
				// state pauses, and resumable is true only in state 5.
				if (state != 12 && state != 6) {
					pauseStart = System.currentTimeMillis();
					if (state != 5) {
						resumable = false;
					} else if (state == 5) {
						resumable = true;
					}
					screen = 10;
					break;
				}
				handleKey(KEY_NUM5);
				break;
			case 6:
				screen = 1;
				break;
			case 7:
				handleKey(KEY_NUM5);
				break;
			// The same table steps as state 6, but the third step closes a normal game. The slot's
			// save is cleared, and the score, or totalScore for slot 2, goes to the high-score
			// menu when it qualifies.
			case 9:
				if (++bonusStage == 2 && moves == 0 && bonusTime == 0L) {
					bonusStage++;
				}
				if (bonusStage == 2) {
					score = (int) (score - (bonusTime + moves));
					if (score < 0) {
						score = 0;
					}
					bonusTime = 0L;
					moves = 0;
					break;
				}
				if (bonusStage == 3) {
					if (lastCell != -9999) {
						lastCell = -9999;
					}
					if (SaveData.canLoadGame("B")) {
						SaveData.resetState(saveSlot);
						storage.saveGame("B");
					}
					MainMidlet.instance.showMenu(false);
					MainMidlet.menu.selectedSlot = saveSlot;
					if (saveSlot == 2) {
						finalScore = totalScore;
					} else {
						finalScore = score;
					}
					if (MainMidlet.menu.canAddScore(finalScore)) {
						MainMidlet.menu.beginAddScore(finalScore);
						MainMidlet.instance.showMenu(true);
						screen = 14;
						state = 0;
						optionCursor = 0;
						bonusStage = 0;
						break;
					}
					screen = 1;
					state = 0;
					optionCursor = 0;
					bonusStage = 0;
				}
				break;
			case 10:
				handleKey(KEY_NUM5);
				break;
			case 11:
				// continue the saved game
				SaveData.copyToGame(saveSlot);
				for (int cell = 0; cell < 64; cell++) {
					System.out.println("KARTYCHECK : i : " + board.cardStates[cell]);
				}
				screen = 2;
				state = 5;
				hardMode = false;
				board.needsShuffle = false;
				board.active = false;
				board.resultPending = false;
				roundStart = System.currentTimeMillis() - savedElapsed;
				hardMode = false;
				board.pairFound = false;
				board.step = 0;
				board.scanIndex = 0;
				break;
			case 12:
				handleKey(KEY_NUM5);
				break;
			case 15:
				// sound off
				menuValues[0] = onLabel;
				// Mirrors the sound-on branch with volume 0 and offLabel.
				soundLevel = 0;
				MusicPlayer.volume = 0;
				MusicPlayer.setFullVolume();
				screen = 20;
				if (settingsActions[0] == 1) {
					menuValues[0] = offLabel;
				} else if (settingsActions[1] == 1) {
					menuValues[1] = offLabel;
				} else if (settingsActions[2] == 1) {
					menuValues[2] = offLabel;
				}
				if (settingsActions[0] == 2) {
					menuValues[0] = offLabel;
					break;
				}
				if (settingsActions[1] == 2) {
					menuValues[1] = offLabel;
					break;
				}
				if (settingsActions[2] == 2) {
					menuValues[2] = offLabel;
					break;
				}
				if (settingsActions[3] == 2) {
					menuValues[2] = offLabel;
				}
				break;
			// Reloads the menu background and returns to the main menu.
			case 16:
				try {
					System.gc();
					menuBackground = Image.createImage("/menu" + SoftKeyBar.screenWidth + "x" + SoftKeyBar.screenHeight + ".png");
				} catch (IOException e) {
					System.out.println("nastala chyba pri vytvarani obrazku: " + e);
				}
				screen = 1;
				System.gc();
				break;
			case 17:
				handleKey(KEY_NUM5);
				break;
			case 18:
				handleKey(KEY_NUM5);
				break;
			case 21:
				MainMidlet.exit();
				break;
			case 23:
				handleKey(KEY_NUM5);
				break;
			default:
				break;
			}
		}
		// Any key during the flight of state 14 lands the card at once and switches flipSide as
		// arrival would. During the zoom of state 15 it ends the hold on the next update.
		switch (state) {
		case 14:
			if (flipSide == 0) {
				flipSide = 1;
			} else {
				flipSide = 0;
			}
			state = 15;
			pendingTicks = 0;
			zoomSize = 1000;
			break;
		case 15:
			pendingTicks = 60;
			break;
		default:
			break;
		}
	}

	/** Draws text with the bitmap digit font set up in the digit fields. */
	private void drawDigits(int x, int y, String text, int unused, Graphics graphics) {
		int length = text.length();
		int step = this.digitWidth;
		digitX = 0;
		for (int index = 0; index < length; index++) {
			char ch = text.charAt(index);
			// A char's index in digitChars gives its cell: column index % digitColumns and row
			// index / digitColumns. With 11 columns, ':' at index 11 sits at column 0 of row 1.
			// The clip shows one cell, and the strip is shifted so that this cell lands at x.
			int glyph = digitChars.indexOf(ch);
			int glyphColumn = glyph % digitColumns;
			int glyphRow = glyph / digitColumns;
			graphics.setClip(x, y, this.digitWidth, digitHeight);
			graphics.drawImage(digitFontImage, x - glyphColumn * this.digitWidth, y - glyphRow * digitHeight, Graphics.TOP | Graphics.LEFT);
			x += step;
		}
		graphics.setClip(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
	}

	/**
	 * Stacks the six frames of the table strip from top downwards, centred across the screen.
	 */
	private void drawTable(int top, Graphics graphics) {
		for (int row = 0; row < 6; row++) {
			tableSprite.setFrame(row);
			tableSprite.setPosition(SoftKeyBar.screenWidth - tableFrameWidth >> 1, tableRowHeight * row + top);
			tableSprite.paint(graphics);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}

	/**
	 * Draws a plain button in the middle of the screen with text centred on it. Shifts bind weaker
	 * than minus, so screenWidth - buttonWidth >> 1 is half the spare width: 240 - 160 gives 40.
	 */
	private void drawMessage(String text, Graphics graphics) {
		buttonSprite.setFrame(0);
		buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, SoftKeyBar.screenHeight - buttonHeight >> 1);
		buttonSprite.paint(graphics);
		graphics.setFont(menuFont);
		graphics.setColor(0);
		bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(text) >> 1,
				SoftKeyBar.screenHeight - fontHeight >> 1, text);
	}

	/**
	 * Optional full-screen image, a centred message button and, when asked for, both soft key
	 * buttons.
	 */
	private void drawDialog(Image image, String text, boolean withButtons, Graphics graphics) {
		if (image != null) {
			graphics.drawImage(image, 0, 0, 0);
		}
		drawMessage(text, graphics);
		if (withButtons) {
			drawSoftkeys(graphics);
		}
	}

	/**
	 * 9999 means no key and no game action. Focus changes and taps call this so that an earlier
	 * action cannot steer handleKey.
	 */
	private static void clearKeys() {
		lastKeyCode = 9999;
		gameAction = 9999;
	}

	/** Reads a text resource into textTable, one entry per line. */
	private boolean loadText(String name) {
		textBuffer.setLength(0);
		int line = 0;
		boolean loaded = false;
		try {
			InputStream stream = MIDLetManager.getResourceAsStream(getClass(), name);
			InputStreamReader reader = new InputStreamReader(stream);
			int read = reader.read();
			textTable[0] = "";
			line = 0;
			for (; read != -1; read = reader.read()) {
				textBuffer.append((char) read);
				// CR ends a line and LF is skipped, so lines may end with CR LF or with CR alone.
				// A file that uses only LF is read as one line.
				if (read != 13 && read != 10) {
					textTable[line] = textTable[line] + (char) read;
				}
				if (read == 13) {
					// Each finished line is turned back into bytes with the default encoding and
					// decoded as UTF-8.
					textTable[line] = decodeUtf8(textTable[line].getBytes());
					line++;
					textTable[line] = "";
				}
			}
			reader.close();
			loaded = true;
			System.gc();
			loaded = true;
		} catch (Exception e) {
			System.out.println("CHYBYYYYYY :" + e);
		}
		String decoded = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(decoded);
		System.gc();
		// For CONFIG.txt the last line, which has no CR, is counted as well: A, CR LF, B gives 2
		// languages. A trailing CR adds one more, empty, entry.
		if (name.equals("CONFIG.txt")) {
			line++;
			languageCount = line;
			System.out.println("JAZYKOV : " + languageCount);
		}
		System.out.println("vypis : " + textBuffer.toString());
		return loaded;
	}

	/**
	 * Saves the choice to store A, reads the language file into textTable and copies fixed lines
	 * into every label. It then rebuilds the settings and pause menus and their positions. Texts
	 * are read by index, so each language file must keep the same line order.
	 */
	private void loadLanguage(String file) {
		// The chosen language is stored to store A before its texts are applied.
		selectedLanguage = languageIndex;
		storage.saveGame("A");
		settingsLast = 4;
		// For the file named RUSSIA.txt the table is not reloaded, so the labels below come from
		// whatever textTable already holds.
		if (!file.equals("RUSSIA.txt")) {
			System.out.println("LOADYJEM JAZYK");
			loadText(file);
		}
		helpText = "";
		System.out.println("AZ TU SOM 1");
		onLabel = textTable[0];
		offLabel = textTable[1];
		scoreLabel = textTable[2];
		gameOverText = textTable[3];
		bonusTitle = textTable[4];
		movesLabel = textTable[5];
		timeLabel = textTable[6];
		roundLabel = textTable[7];
		soundQuestion = textTable[8];
		exitLabel = textTable[11];
		continueQuestion = textTable[12];
		pausedText = textTable[13];
		menuTexts[1] = textTable[14];
		menuTexts[2] = textTable[15];
		menuTexts[3] = textTable[16];
		menuTexts[4] = textTable[49];
		menuTexts[5] = textTable[18];
		System.out.println("AZ TU SOM 2");
		helpText = textTable[28];
		helpText = helpText + textTable[29];
		helpText = helpText + textTable[30];
		languageLabel = textTable[44];
		quitLabel = textTable[45];
		warningText = textTable[46];
		linkText = textTable[47];
		if (wapLink.equals("FALSE")) {
			menuTexts[6] = exitLabel;
		} else {
			System.out.println("AZ TU SOM 3");
			menuTexts[6] = textTable[19];
			menuTexts[7] = exitLabel;
		}
		System.out.println("AZ TU SOM 4");
		modeLabels[0] = textTable[20];
		modeLabels[1] = textTable[21];
		modeLabels[2] = textTable[22];
		modeLabels[3] = textTable[23];
		column = 0;
		System.out.println("AZ TU SOM 5");
		// settingsLast ends at 2. Item 0 is sound (action 2), item 1 is always shown as on (action
		// 3), and item 2 is language (action 4).
		settingsLast -= 2;
		settingsLabels[column] = textTable[26];
		pauseLabels[column + 1] = textTable[26];
		if (soundLevel == 0) {
			menuValues[column] = offLabel;
		} else {
			menuValues[column] = onLabel;
		}
		settingsActions[column] = 2;
		column++;
		System.out.println("AZ TU SOM 6");
		// Pause menu: item 0 resume, item 1 sound, item 2 help, item 3 quit, so pauseLast is 3.
		pauseLabels[column + 1] = textTable[17];
		pauseLabels[0] = textTable[14];
		pauseLabels[column + 2] = quitLabel;
		pauseLast = column + 2;
		cardFlyMode = 1;
		settingsLabels[column] = textTable[27];
		menuValues[column] = onLabel;
		settingsActions[column] = 3;
		column++;
		settingsLabels[column] = languageLabel;
		menuValues[column] = "";
		settingsActions[column] = 4;
		column = 0;
		System.out.println("AZ TU SOM 7");
		textWrapper.clear();
		textWrapper.setFont(smallFont);
		warningLines = textWrapper.wrap(warningText, CardBoard.usableWidth);
		optionTexts[0] = textTable[31];
		optionTexts[1] = textTable[32];
		optionTexts[2] = textTable[33];
		optionTexts[3] = textTable[34];
		optionTexts[4] = textTable[35];
		optionTexts[5] = textTable[36];
		optionTexts[6] = textTable[37];
		optionTexts[7] = textTable[38];
		optionTexts[8] = textTable[39];
		optionTexts[9] = textTable[40];
		optionTexts[10] = textTable[41];
		optionTexts[11] = textTable[42];
		optionTexts[12] = textTable[43];
		infoLabels[0] = textTable[17];
		infoLabels[1] = textTable[50];
		aboutText = textTable[48] + "v." + midletVersion;
		// The settings top is centred for settingsLast + 3 buttons, because item 0 is drawn one
		// button below it. With a height of 320 and buttons of 40 this gives (320 - 200) / 2 = 60.
		// Screens 480 tall centre pauseLast + 1 pause buttons, and others centre pauseLast.
		settingsMenuY = SoftKeyBar.screenHeight - (settingsLast + 3) * buttonHeight >> 1;
		if (SoftKeyBar.screenHeight == 480) {
			pauseMenuY = SoftKeyBar.screenHeight - (pauseLast + 1) * buttonHeight >> 1;
		} else {
			pauseMenuY = SoftKeyBar.screenHeight - pauseLast * buttonHeight >> 1;
		}
	}

	/**
	 * The bottom bar shows moves (four digits) and score, all raised by CardBoard.yShift.
	 */
	private void drawStatusBar(Graphics graphics) {
		graphics.drawImage(turnImage, 0, SoftKeyBar.screenHeight - turnImage.getHeight() - CardBoard.yShift, 0);
		graphics.drawImage(numberPanelImage, turnImage.getWidth(), SoftKeyBar.screenHeight - turnImage.getHeight() - CardBoard.yShift, 0);
		graphics.drawImage(scoreImage, SoftKeyBar.screenWidth >> 1, SoftKeyBar.screenHeight - scoreImage.getHeight() - CardBoard.yShift, 0);
		graphics.drawImage(numberPanelImage, (SoftKeyBar.screenWidth >> 1) + scoreImage.getWidth(),
				SoftKeyBar.screenHeight - turnImage.getHeight() - CardBoard.yShift, 0);
		// The text y centres one font line on the score image: screenHeight - (scoreHeight +
		// fontHeight) / 2.
		bitmapFont.drawString(graphics, turnImage.getWidth() + 5,
				SoftKeyBar.screenHeight - (scoreImage.getHeight() + fontHeight >> 1) - CardBoard.yShift, "" + movesPad + moves);
		bitmapFont.drawString(graphics, (SoftKeyBar.screenWidth >> 1) + scoreImage.getWidth() + 5,
				SoftKeyBar.screenHeight - (scoreImage.getHeight() + fontHeight >> 1) - CardBoard.yShift, score + "");
		pauseSprite.setFrame(0);
		pauseSprite.setPosition(SoftKeyBar.screenWidth - pauseButtonWidth, SoftKeyBar.screenHeight - pauseButtonHeight);
		pauseSprite.paint(graphics);
	}

	/**
	 * Draws three lives leftwards from the right edge, spaced half the width of board.crossImage.
	 * The sprite uses frame 0 when shakeTicks ends in 1 and frame 1 when it ends in 6.
	 */
	private void drawLives(Graphics graphics) {
		for (int life = 1; life < 4; life++) {
			if (shakeTicks % 10 == 1) {
				board.lifeSprite.setFrame(0);
			}
			if (shakeTicks % 10 == 6) {
				board.lifeSprite.setFrame(1);
			}
			board.lifeSprite.setPosition(SoftKeyBar.screenWidth - board.crossImage.getWidth() / 2 * life, CardBoard.yShift);
			board.lifeSprite.paint(graphics);
		}
	}

	/**
	 * Bonus bar: the score on the left and, on the right, the seconds left of roundTimeLimit,
	 * worked out from roundStart at each draw.
	 */
	private void drawBonusBar(Graphics graphics) {
		graphics.drawImage(scoreImage, 0, SoftKeyBar.screenHeight - scoreImage.getHeight(), 0);
		graphics.drawImage(numberPanelImage, scoreImage.getWidth(), SoftKeyBar.screenHeight - turnImage.getHeight(), 0);
		graphics.drawImage(clockImage, SoftKeyBar.screenWidth >> 1, SoftKeyBar.screenHeight - clockImage.getHeight(), 0);
		graphics.drawImage(numberPanelImage, (SoftKeyBar.screenWidth >> 1) + clockImage.getWidth(),
				SoftKeyBar.screenHeight - turnImage.getHeight(), 0);
		bitmapFont.drawString(graphics, turnImage.getWidth() + 5,
				SoftKeyBar.screenHeight - (scoreImage.getHeight() + fontHeight >> 1), "" + score);
		bitmapFont.drawString(graphics, (SoftKeyBar.screenWidth >> 1) + scoreImage.getWidth() + 5,
				SoftKeyBar.screenHeight - (scoreImage.getHeight() + fontHeight >> 1),
				"" + (roundTimeLimit - (System.currentTimeMillis() - roundStart) / 1000L));
		pauseSprite.setFrame(0);
		pauseSprite.setPosition(SoftKeyBar.screenWidth - pauseButtonWidth, SoftKeyBar.screenHeight - pauseButtonHeight);
		pauseSprite.paint(graphics);
	}

	/**
	 * Start-up language list on black, with each button labelled by its file name. languageMenuY
	 * centres languageCount buttons.
	 */
	private void drawLanguageMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
		for (int item = 0; item < languageCount; item++) {
			buttonSprite.setFrame(languageIndex == item ? 1 : 0);
			buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, languageMenuY + buttonHeight * item);
			buttonSprite.paint(graphics);
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(languageFiles[item]) >> 1,
					languageMenuY + buttonHeight * item + (buttonHeight - fontHeight >> 1), languageFiles[item]);
		}
		drawRightSoftkey(graphics);
	}

	/**
	 * Same list as at start-up, drawn over the menu background with a back button.
	 */
	private void drawLanguageSettings(Graphics graphics) {
		drawBackground(graphics);
		for (int item = 0; item < languageCount; item++) {
			buttonSprite.setFrame(languageIndex == item ? 1 : 0);
			buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, languageMenuY + buttonHeight * item);
			buttonSprite.paint(graphics);
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(languageFiles[item]) >> 1,
					languageMenuY + buttonHeight * item + (buttonHeight - fontHeight >> 1), languageFiles[item]);
		}
		drawBackButton(graphics);
		drawRightSoftkey(graphics);
	}

	private void drawBackground(Graphics graphics) {
		graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws items 2 to lastMenuItem. Item i sits one button lower than item i - 1, so the first
	 * item appears one button below mainMenuY.
	 */
	private void drawMainMenu(Graphics graphics) {
		drawBackground(graphics);
		for (int item = 2; item <= lastMenuItem; item++) {
			buttonSprite.setFrame(menuCursor == item ? 1 : 0);
			buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, buttonHeight * (item - 1) + mainMenuY);
			buttonSprite.paint(graphics);
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(menuTexts[item]) >> 1,
					buttonHeight * (item - 1) + (buttonHeight - fontHeight >> 1) + mainMenuY, menuTexts[item]);
		}
		drawRightSoftkey(graphics);
	}

	/**
	 * Each settings button shows its label and its value, with item 0 one button below
	 * settingsMenuY.
	 */
	private void drawSettingsMenu(Graphics graphics) {
		drawBackground(graphics);
		for (int item = 0; item <= settingsLast; item++) {
			buttonSprite.setFrame(menuCursor == item ? 1 : 0);
			buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, settingsMenuY + buttonHeight * (item + 1));
			buttonSprite.paint(graphics);
			String label = settingsLabels[item] + " " + menuValues[item];
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(label) >> 1,
					settingsMenuY + buttonHeight * (item + 1) + (buttonHeight - fontHeight >> 1), label);
		}
		drawBackButton(graphics);
		drawRightSoftkey(graphics);
	}

	/**
	 * Draws the game page for the current state, matching the phases of updateGame. The play
	 * phases add the status bar below the board.
	 */
	private void drawGame(Graphics graphics) {
		switch (state) {
		case 0:
			graphics.setFont(menuFont);
			drawBackground(graphics);
			for (int item = 0; item < optionCount; item++) {
				buttonSprite.setFrame(optionCursor == item ? 1 : 0);
				buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, buttonHeight * item + modeMenuY);
				buttonSprite.paint(graphics);
				graphics.setColor(0);
				bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(this.modeLabels[item]) >> 1,
						buttonHeight * item + (buttonHeight - fontHeight >> 1) + modeMenuY, this.modeLabels[item]);
			}
			drawBackButton(graphics);
			drawRightSoftkey(graphics);
			break;
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
			board.draw(graphics, 0, 0);
			// The card back being dealt is drawn at board.curX and curY.
			graphics.drawImage(cardBackImage, board.curX, board.curY, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			drawDealing(graphics);
			break;
		case 3:
			drawDealing(graphics);
			break;
		case 5:
			board.draw(graphics, cursorCol, cursorRow);
			drawStatusBar(graphics);
			break;
		case 6: {
			board.draw(graphics, cursorCol, cursorRow);
			drawTable(tableY, graphics);
			// The round table shows round - 1, because state 5 has already raised round. Its lines
			// sit at fifths of the table height.
			String roundText = roundLabel + (round - 1);
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(roundText) >> 1,
					tableY + tableHeight / 5 - (fontHeight >> 1), roundText);
			String movesText = movesLabel + moves;
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(movesText) >> 1,
					tableY + (tableHeight / 5 << 1) - (fontHeight >> 1), movesText);
			String scoreText = scoreLabel + score;
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(scoreText) >> 1,
					tableY + tableHeight / 5 * 3 - (fontHeight >> 1), scoreText);
			String timeText = timeLabel + " " + bonusMinutes + ":" + secondsPad + bonusSeconds;
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(timeText) >> 1,
					tableY + (tableHeight / 5 << 2) - (fontHeight >> 1), timeText);
			drawRightSoftkey(graphics);
			break;
		}
		case 8:
			graphics.setColor(0);
			graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
			board.draw(graphics, 0, 0);
			// During the hint, both moving backs are drawn over the board.
			if (board.waitTicks == 60 && board.waitTicks != 0) {
				graphics.drawImage(cardBackImage, board.curX, board.curY, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(cardBackImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
			break;
		case 9:
			drawBonusScroll(graphics);
			break;
		case 11:
			drawBonusWheel(graphics);
			break;
		case 12: {
			graphics.drawImage(menuBackground, 0, 0, 0);
			drawTable(tableY, graphics);
			graphics.setColor(13733901);
			graphics.setFont(smallFont);
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(gameOverText) >> 1,
					tableY + (tableHeight / 5 << 1) - (fontHeight >> 1), gameOverText);
			String scoreText = scoreLabel + score;
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(scoreText) >> 1,
					tableY + tableHeight / 5 * 3 - (fontHeight >> 1), scoreText);
			drawRightSoftkey(graphics);
			break;
		}
		case 13:
			nowTime = System.currentTimeMillis();
			graphics.setFont(smallFont);
			board.draw(graphics, cursorCol, cursorRow);
			// The flip is drawn over the cell under the cursor.
			turnSprite.setPosition(cursorCol * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
					cursorRow * (CardBoard.cardWidth + CardBoard.cardGap) + CardBoard.boardTop);
			turnSprite.paint(graphics);
			drawStatusBar(graphics);
			break;
		case 14:
			board.draw(graphics, cursorCol, cursorRow);
			graphics.setColor(16777215);
			graphics.drawImage(CardBoard.smallCardImages[board.cardValues[cursorCol + (cursorRow << 3)]], board.curX,
					board.curY, Graphics.TOP | Graphics.LEFT);
			drawStatusBar(graphics);
			break;
		case 15:
			// the picked card grows to full size, then both picks are compared
			board.draw(graphics, cursorCol, cursorRow);
			graphics.setColor(16777215);
			// Until the threshold, the face is scaled to zoomSize + cardWidth and moved up and
			// left by half the growth, so it stays centred on board.curX and curY.
			if (zoomSize < CardBoard.bigCardSize - CardBoard.cardWidth) {
				if (zoomLargeCards) {
					graphics.drawImage(ImageScaler.scale(cardImages[board.cardValues[cursorCol + (cursorRow << 3)]],
							zoomSize + CardBoard.cardWidth, zoomSize + CardBoard.cardWidth), board.curX - zoomSize / 2,
							board.curY - zoomSize / 2, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(ImageScaler.scale(CardBoard.smallCardImages[board.cardValues[cursorCol + (cursorRow << 3)]],
							zoomSize + CardBoard.cardWidth, zoomSize + CardBoard.cardWidth), board.curX - zoomSize / 2,
							board.curY - zoomSize / 2, Graphics.TOP | Graphics.LEFT);
				}
			} else if (secondCardX == -9999) {
				graphics.drawImage(cardImages[board.cardValues[firstCardX + (firstCardY << 3)]], 0,
						SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				// Outside hard mode a matching pair shows its points: plain pairScore at the start
				// of a streak, otherwise (comboCount + 1) x pairScore, which is what state 5 will
				// add. After two matches in a row it shows 3x60 and adds 180.
				if (board.cardValues[firstCardX + (firstCardY << 3)] == board.cardValues[secondCardX + (secondCardY << 3)]
						&& !hardMode) {
					digitFontImage = bonusDigitsImage;
					digitChars = "123456789x0:";
					digitColumns = 11;
					digitWidth = digitFontImage.getWidth() / digitColumns;
					digitHeight = digitFontImage.getHeight();
					if (comboCount == 0) {
						drawDigits((SoftKeyBar.screenWidth >> 1) - 18,
								SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight - (riseOffset << 1), "" + pairScore, 0,
								graphics);
					} else {
						drawDigits((SoftKeyBar.screenWidth >> 1) - 36,
								SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight - (riseOffset << 1),
								(comboCount + 1) + "x" + pairScore, 0, graphics);
					}
				}
				graphics.drawImage(cardImages[board.cardValues[secondCardX + (secondCardY << 3)]], 0,
						SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight, 0);
				if (secondCardX != -9999) {
					graphics.drawImage(cardImages[board.cardValues[firstCardX + (firstCardY << 3)]],
							SoftKeyBar.screenWidth - CardBoard.bigCardSize, SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight, 0);
				}
				graphics.setColor(16777215);
				if (board.cardValues[firstCardX + (firstCardY << 3)] == board.cardValues[secondCardX + (secondCardY << 3)]) {
					// The check or cross animates over its first four frames, at one frame per
					// three ticks, and then stays on the last frame.
					if (pendingTicks < 12) {
						checkSprite.setFrame(pendingTicks / 3);
					}
					checkSprite.setPosition((SoftKeyBar.screenWidth >> 1) - CardBoard.checkOffsetX,
							SoftKeyBar.screenHeight - (CardBoard.bigCardSize + checkHeight >> 1) - turnHeight);
					checkSprite.paint(graphics);
				} else {
					if (pendingTicks < 12) {
						crossSprite.setFrame(pendingTicks / 3);
					}
					crossSprite.setPosition((SoftKeyBar.screenWidth >> 1) - CardBoard.crossOffsetX,
							SoftKeyBar.screenHeight - (CardBoard.bigCardSize + crossHeight >> 1) - turnHeight);
					crossSprite.paint(graphics);
				}
			}
			drawStatusBar(graphics);
			break;
		case 16:
			board.draw(graphics, cursorCol, cursorRow);
			// During the first eight ticks both cells of the last pair show the flip. After that
			// their faces show on the board and big at both bottom corners.
			if (flipTicks < 8) {
				turnSprite.setPosition(board.lastCol1 * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
						board.lastRow1 * (CardBoard.cardWidth + CardBoard.cardGap) + CardBoard.boardTop);
				turnSprite.paint(graphics);
				turnSprite.setPosition(board.lastCol2 * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
						board.lastRow2 * (CardBoard.cardWidth + CardBoard.cardGap) + CardBoard.boardTop);
				turnSprite.paint(graphics);
			} else {
				graphics.drawImage(CardBoard.smallCardImages[board.cardValues[board.lastCol1 + (board.lastRow1 << 3)]],
						board.lastCol1 * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
						board.lastRow1 * (CardBoard.cardWidth + CardBoard.cardGap) + CardBoard.boardTop, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(CardBoard.smallCardImages[board.cardValues[board.lastCol1 + (board.lastRow1 << 3)]],
						board.lastCol2 * (CardBoard.cardWidth + CardBoard.cardGap) + 2 + CardBoard.boardOffsetX,
						board.lastRow2 * (CardBoard.cardWidth + CardBoard.cardGap) + CardBoard.boardTop, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(cardImages[board.cardValues[board.lastCol1 + (board.lastRow1 << 3)]], 0,
						SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(cardImages[board.cardValues[board.lastCol1 + (board.lastRow1 << 3)]],
						SoftKeyBar.screenWidth - CardBoard.bigCardSize, SoftKeyBar.screenHeight - CardBoard.bigCardSize - turnHeight, Graphics.TOP | Graphics.LEFT);
			}
			drawStatusBar(graphics);
			break;
		case 17:
			drawLives(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the board, the moving card back and the face of the current pair-order step during
	 * states 2 and 3.
	 */
	private void drawDealing(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
		board.draw(graphics, 0, 0);
		// The shown face is anchored TOP|RIGHT, so its right edge sits at waitTicks * 6.
		if (board.waitTicks == SoftKeyBar.screenWidth / 4 && board.waitTicks != 0) {
			graphics.drawImage(cardBackImage, board.curX + CardBoard.boardOffsetX, board.curY, Graphics.TOP | Graphics.LEFT);
		}
		// The face is drawn only while board.step is below 32, the number of card values.
		if (board.step < 32 && cardImages[board.pairOrder[board.step]] != null) {
			graphics.drawImage(cardImages[board.pairOrder[board.step]], board.waitTicks * 6, SoftKeyBar.screenHeight / 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Row slot i starts at screenWidth + i * bigCardSize and moves left by pendingTicks, two card
	 * heights above the bottom. The pause menu draws this page without the bottom bar.
	 */
	private void drawBonusScroll(Graphics graphics) {
		graphics.drawImage(menuBackground, 0, 0, 0);
		if (screen != 10) {
			drawBonusBar(graphics);
		}
		for (int slot = 0; slot <= pairCount; slot++) {
			graphics.drawImage(cardImages[board.uniqueSlots[slot]], SoftKeyBar.screenWidth + CardBoard.bigCardSize * slot - pendingTicks,
					SoftKeyBar.screenHeight - CardBoard.bigCardSize * 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Top row: one slot per card to guess. Each slot shows a back until guessed, the flip while
	 * wheelFlipFrame runs, and then the face with a check or cross from board.scratch. Below the
	 * row sit the five wheelCards, with arrows beside the big one.
	 */
	private void drawBonusWheel(Graphics graphics) {
		graphics.drawImage(menuBackground, 0, 0, 0);
		for (int slot = 0; slot < pairCount + 1; slot++) {
			// Slots are spaced one card back width plus 2 apart, starting half the row's width
			// left of centre.
			int slotX = (SoftKeyBar.screenWidth >> 1) - ((pairCount + 1) * CardBoard.cardWidth + CardBoard.cardGap >> 1)
					+ (cardBackImage.getWidth() + 2) * slot;
			// slot + 1 > revealIndex means the slot is not guessed yet, and slot revealIndex - 1
			// is the one just guessed.
			if (slot + 1 > revealIndex) {
				graphics.drawImage(cardBackImage, slotX, smallCrossImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
			} else if (slot + 1 == revealIndex && wheelFlipFrame != 0) {
				turnSprite.setFrame(wheelFlipFrame / 5);
				turnSprite.setPosition(slotX, smallCrossImage.getHeight() + 2);
				turnSprite.paint(graphics);
			} else {
				graphics.drawImage(CardBoard.smallCardImages[board.uniqueSlots[slot]], slotX, smallCrossImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
				if (board.scratch[slot] == 1) {
					graphics.drawImage(smallCheckImage,
							slotX + (cardBackImage.getWidth() >> 1) - (smallCrossImage.getWidth() >> 1), 2, Graphics.TOP | Graphics.LEFT);
				}
				if (board.scratch[slot] == 2) {
					graphics.drawImage(smallCrossImage,
							slotX + (cardBackImage.getWidth() >> 1) - (smallCrossImage.getWidth() >> 1), 2, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Two small cards sit on each side of the big middle card.
		graphics.drawImage(CardBoard.smallCardImages[wheelCards[0]], CardBoard.boardOffsetX + 2,
				(SoftKeyBar.screenHeight >> 1) - (cardBackImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(CardBoard.smallCardImages[wheelCards[1]], CardBoard.cardWidth + CardBoard.cardGap + CardBoard.boardOffsetX,
				(SoftKeyBar.screenHeight >> 1) - (cardBackImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(cardImages[wheelCards[2]], SoftKeyBar.screenWidth / 2, (SoftKeyBar.screenHeight >> 1) - (CardBoard.bigCardSize >> 1),
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(CardBoard.smallCardImages[wheelCards[3]],
				(CardBoard.cardWidth + CardBoard.cardGap) * 2 + CardBoard.bigCardSize + CardBoard.boardOffsetX + CardBoard.cardGap,
				(SoftKeyBar.screenHeight >> 1) - (cardBackImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(CardBoard.smallCardImages[wheelCards[4]],
				(CardBoard.cardWidth + CardBoard.cardGap) * 3 + CardBoard.bigCardSize + CardBoard.boardOffsetX + CardBoard.cardGap,
				(SoftKeyBar.screenHeight >> 1) - (cardBackImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		arrowsSprite.setFrame(0);
		// The arrows sit 2 pixels outside the big card, 22 pixels below the middle of the screen.
		arrowsSprite.setPosition((SoftKeyBar.screenWidth - CardBoard.bigCardSize >> 1) - 2 - arrowWidth, (SoftKeyBar.screenHeight >> 1) + 22);
		arrowsSprite.paint(graphics);
		arrowsSprite.setFrame(1);
		arrowsSprite.setPosition((SoftKeyBar.screenWidth + CardBoard.bigCardSize >> 1) + 2, (SoftKeyBar.screenHeight >> 1) + 22);
		arrowsSprite.paint(graphics);
		if (screen != 10) {
			drawBonusBar(graphics);
		}
	}

	private void drawBackButton(Graphics graphics) {
		graphics.drawImage(backImage, 0, SoftKeyBar.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Two buttons, help and about, centred around the screen height minus two knob heights.
	 * pointerPressed uses the same positions.
	 */
	private void drawInfoMenu(Graphics graphics) {
		drawBackground(graphics);
		for (int item = 0; item < 2; item++) {
			buttonSprite.setFrame(infoIndex == item ? 1 : 0);
			buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1,
					buttonHeight * (item - 1) + (SoftKeyBar.screenHeight - (knobHeight << 1) >> 1));
			buttonSprite.paint(graphics);
			bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(infoLabels[item]) >> 1,
					buttonHeight * (item - 1) + (buttonHeight - fontHeight >> 1) + (SoftKeyBar.screenHeight - (knobHeight << 1) >> 1),
					infoLabels[item]);
		}
		drawBackButton(graphics);
		drawRightSoftkey(graphics);
	}

	/**
	 * Main loop on the canvas thread. It wakes every 50 ms and runs a frame only when this canvas
	 * is current, SoftKeyBar.frameDelay ms have passed, and the screen is portrait. It ends once
	 * thread no longer refers to the running thread.
	 */
	public final void runLoop() {
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
			// frameCounter runs from 1 to 301.
			if (frameCounter > 300) {
				frameCounter = 0;
			}
			frameCounter++;
			Thread.yield();
			long currentTimeMillis = System.currentTimeMillis();
			if (Display.getDisplay(MainMidlet.instance).getCurrent() == this
					&& currentTimeMillis - lastFrameTime >= SoftKeyBar.frameDelay && !pausedByLayout) {
				// Layout positions are worked out again on every frame, because the screen size
				// can change on rotation.
				tableY = SoftKeyBar.screenHeight - tableRowHeight * 6 >> 1;
				languageMenuY = SoftKeyBar.screenHeight - languageCount * buttonHeight >> 1;
				modeMenuY = SoftKeyBar.screenHeight - buttonHeight * 4 >> 1;
				// mainMenuY depends on the screen height. For a 320-pixel-tall screen with 6 items
				// of 40 pixels it is (320 - 240) / 2 = 40.
				if (SoftKeyBar.screenHeight == 128) {
					mainMenuY = SoftKeyBar.screenHeight - (lastMenuItem + 1) * buttonHeight - 2 >> 1;
				} else if (SoftKeyBar.screenHeight == 260) {
					mainMenuY = SoftKeyBar.screenHeight - (lastMenuItem + 1) * buttonHeight >> 1;
				} else if (SoftKeyBar.screenHeight == 480) {
					mainMenuY = (SoftKeyBar.screenHeight - (lastMenuItem + 2) * buttonHeight >> 1) + 20;
				} else {
					mainMenuY = SoftKeyBar.screenHeight - lastMenuItem * buttonHeight >> 1;
				}
				// While the high-score menu is up, its landscape flag follows its own size and it
				// is repainted.
				if (screen == 14 && MainMidlet.menu != null) {
					if (MainMidlet.menu.getWidth() > MainMidlet.menu.getHeight()) {
						HighScoreCanvas.isLandscape = true;
						MainMidlet.menu.serviceRepaints();
					} else {
						HighScoreCanvas.isLandscape = false;
						MainMidlet.menu.serviceRepaints();
					}
				}
				if (!pausedByLayout) {
					if (warnDelay > 0) {
						warnDelay--;
					}
					// start the music a little while after the canvas is shown
					if (soundLevel > 0 && musicPending && warnDelay == 0) {
						// Music starts at the chosen soundLevel only when no player exists or the
						// volume is 0.
						if (MusicPlayer.volume == 0 || MusicPlayer.player == null) {
							MusicPlayer.volume = soundLevel;
							musicPlayer.playMusic();
						}
						musicPending = false;
					}
					switch (screen) {
					case 0: {
						// Logo page: after 51 frames, or two frames after a FIRE release, either
						// the publisher page follows (powEnabled) or the start-up questions do.
						logoTicks++;
						System.out.println("logo c : " + logoTicks);
						if (logoTicks > 50) {
							if (!powEnabled) {
								logoTicks = 0;
								try {
									splashImage = Image.createImage("/splash" + SoftKeyBar.screenWidth + "x" + SoftKeyBar.screenHeight + ".png");
								} catch (IOException e) {
									System.out.println("nastala chyba pri vytvarani obrazku splash.png: " + e);
								}
								// If languageIndex is still -9999 after store A is read and there
								// is more than one language, the language list opens first.
								// Otherwise the saved language is loaded.
								if (SaveData.canLoadGame("A")) {
									storage.loadGame("A");
								}
								if (languageIndex == -9999 && languageCount != 1) {
									languageIndex = 0;
									screen = 17;
									break;
								}
								loadLanguage(languageFiles[languageIndex] + ".txt");
								if (!warningEnabled) {
									screen = 15;
									break;
								}
								screen = 21;
								break;
							}
							try {
								publisherImage = Image.createImage(resourceDir + "/p.png");
							} catch (IOException e) {
								System.out.println("nastala chyba pri vytvarani obrazku: " + e);
							}
							logoImage = null;
							System.gc();
							logoTicks = 0;
							screen = 19;
						}
						break;
					}
					// On the main menu, the fly and zoom counters and the card back position are
					// reset on every frame, and menuCursor is kept within 2 to lastMenuItem.
					case 1:
						flipSide = 0;
						pendingTicks = 0;
						board.curX = 0;
						board.curY = SoftKeyBar.screenHeight;
						if (menuCursor < 2) {
							menuCursor = lastMenuItem;
						}
						if (menuCursor > lastMenuItem) {
							menuCursor = 2;
						}
						break;
					case 2:
						updateGame();
						break;
					// The same countdown as state 6 in updateGame, used for the normal-mode result
					// table.
					case 9:
						bonusMinutes = bonusTime / 60L;
						bonusSeconds = bonusTime % 60L;
						if (bonusSeconds < 10L) {
							secondsPad = "0";
						} else {
							secondsPad = "";
						}
						if (bonusStage == 1) {
							if (bonusTime > 0L) {
								score--;
								if (bonusTime > 4L) {
									bonusTime -= 4L;
								} else {
									bonusTime -= 1L;
								}
								if (score < 0) {
									score = 0;
									bonusTime = 0L;
								}
							} else if (moves > 0) {
								score--;
								if (moves > 4) {
									moves -= 4;
								} else {
									moves--;
								}
								if (score < 0) {
									score = 0;
									moves = 0;
								}
							}
						}
						break;
					// Keeps the high-score menu shown while this page is selected.
					case 14:
						MainMidlet.instance.showMenu(true);
						break;
					case 15:
						if (!warningPending) {
							screen = 0;
						}
						break;
					// Publisher page: after 51 frames the same start-up steps run as on the logo
					// page.
					case 19:
						logoTicks++;
						if (logoTicks > 50) {
							try {
								splashImage = Image.createImage("/splash" + SoftKeyBar.screenWidth + "x" + SoftKeyBar.screenHeight + ".png");
							} catch (IOException e) {
								System.out.println("nastala chyba pri vytvarani obrazku: splash.png" + e);
							}
							logoImage = null;
							System.gc();
							logoTicks = 0;
							if (SaveData.canLoadGame("A")) {
								storage.loadGame("A");
							}
							if (languageIndex == -9999 && languageCount != 1) {
								languageIndex = 0;
								screen = 17;
								break;
							}
							loadLanguage(languageFiles[languageIndex] + ".txt");
							if (!warningEnabled) {
								screen = 15;
								break;
							}
							screen = 21;
						}
						break;
					// Splash page: after 51 frames it drops the splash image and opens the main
					// menu.
					case 20:
						logoTicks++;
						if (logoTicks > 50) {
							try {
								publisherImage = Image.createImage(resourceDir + "/p.png");
							} catch (IOException e) {
								System.out.println("nastala chyba pri vytvarani obrazku: " + e);
							}
							splashImage = null;
							System.gc();
							logoTicks = 0;
							screen = 1;
						}
						break;
					default:
						break;
					}
					if (!pausedByLayout) {
						repaint();
					}
					lastFrameTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Draws frame 1 of the soft key strip at the bottom left and frame 0 at the bottom right.
	 */
	public final void drawSoftkeys(Graphics graphics) {
		yesNoSprite.setFrame(1);
		yesNoSprite.setPosition(0, SoftKeyBar.screenHeight - yesNoHeight);
		yesNoSprite.paint(graphics);
		yesNoSprite.setFrame(0);
		yesNoSprite.setPosition(SoftKeyBar.screenWidth - yesNoWidth, SoftKeyBar.screenHeight - yesNoHeight);
		yesNoSprite.paint(graphics);
	}

	/**
	 * Draws only frame 1, at the bottom right.
	 */
	public final void drawRightSoftkey(Graphics graphics) {
		yesNoSprite.setFrame(1);
		yesNoSprite.setPosition(SoftKeyBar.screenWidth - yesNoWidth, SoftKeyBar.screenHeight - yesNoHeight);
		yesNoSprite.paint(graphics);
	}

	/**
	 * Runs when the canvas loses the screen. It stops the music, arms the music start for the next
	 * show and pauses what is running so that time does not count. The high-score menu on screen
	 * 14 is left alone. The method acts once until showNotify clears hidden.
	 */
	@Override
	protected final void hideNotify() {
		clearKeys();
		if (!hidden) {
			if (screen != 14) {
				warnDelay = 10;
				MusicPlayer.stopPlayer();
				clearKeys();
				if (screen != 10) {
					// Play and zoom open the pause menu directly. The pair-order and bonus states
					// go through the right soft key, which on the game page pauses them with
					// resumable false.
					if (state == 5 || state == 15) {
						if (state != 12 && state != 6) {
							pauseStart = System.currentTimeMillis();
							if (state != 5) {
								resumable = false;
							} else if (state == 5) {
								resumable = true;
							}
							screen = 10;
						}
					} else if (state == 3 || state == 2) {
						handleKey(rightSoftKey);
					} else if (state == 9 || state == 11) {
						handleKey(rightSoftKey);
					}
				}
			}
			hidden = true;
			showHandled = false;
		}
		clearKeys();
	}

	@Override
	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		gameAction = 9999;
		if (lastKeyCode != leftSoftKey && lastKeyCode != rightSoftKey) {
			gameAction = getGameAction(lastKeyCode);
		}
		handleKey(lastKeyCode);
	}

	@Override
	protected final void keyReleased(int keyCode) {
		keyName = getKeyName(keyCode);
		boolean backKey = keyName.equals("XXX");
		try {
			// a key named "XXX" is handled as a back key
			if (backKey) {
				keyCode = -8652;
			}
			gameAction = 9999;
			if (leftSoftKey != keyCode && rightSoftKey != keyCode) {
				gameAction = getGameAction(keyCode);
			}
			if (keyCode == KEY_NUM9) {
				keyState &= ~0x60;
			} else if (keyCode == KEY_NUM3) {
				keyState &= ~0x22;
			} else if (keyCode == KEY_NUM7) {
				keyState &= ~0x44;
			} else if (keyCode == KEY_NUM1) {
				keyState &= ~6;
			} else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
				keyState &= ~0x40;
				if (cycleIndex < 13) {
					cycleIndex++;
				} else {
					cycleIndex = 0;
				}
			} else if (keyCode == KEY_NUM2 || gameAction == UP) {
				keyState &= ~2;
				if (cycleIndex > 0) {
					cycleIndex--;
				} else {
					cycleIndex = 13;
				}
			} else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
				keyState &= ~4;
			} else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
				keyState &= ~0x20;
			} else if (keyCode != KEY_NUM0) {
				// FIRE release sets logoTicks to 49, so the logo, publisher or splash page moves
				// on two frames later.
				if (keyCode == KEY_NUM5 || keyCode == -23 || gameAction == FIRE) {
					keyState &= ~0x100;
					switch (screen) {
					case 0:
						logoTicks = 49;
						break;
					case 19:
						logoTicks = 49;
						break;
					case 20:
						logoTicks = 49;
						break;
					default:
						break;
					}
				} else if (keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != leftSoftKey && keyCode != rightSoftKey
						&& keyCode == -8652) {
					// Back during play opens the pause menu. Help and the mode menu return to the
					// main menu, settings are saved first, and the main menu asks whether to exit.
					if (state == 5) {
						screen = 10;
					} else if (screen == 4) {
						screen = 1;
						scrollOffset = 0;
					} else if (screen == 12) {
						storage.saveGame("A");
						menuCursor = 2;
						screen = 1;
					} else if (state == 0 && screen == 2) {
						menuCursor = 2;
						screen = 1;
					} else if (screen == 1) {
						screen = 6;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("keys released error: " + e);
		}
	}

	@Override
	public final void paint(Graphics graphics) {
		if (firstPaint) {
			SoftKeyBar.screenWidth = getWidth();
			SoftKeyBar.screenHeight = getHeight();
			// Starting in landscape keeps the loop paused from the first frame.
			if (SoftKeyBar.screenWidth > SoftKeyBar.screenHeight) {
				pausedByLayout = true;
			}
			board = new CardBoard();
			firstPaint = false;
			// Screens wider than 240 use the large glyph tables with -2 passed to BitmapFont, and
			// others use the small ones with 0.
			if (SoftKeyBar.screenWidth > 240) {
				bitmapFont = new BitmapFont(fontImage, GlyphTables.largeCodes, glyphOffsets, GlyphTables.largeWidths, -2, false);
			} else {
				bitmapFont = new BitmapFont(fontImage, GlyphTables.smallCodes, glyphOffsets, GlyphTables.smallWidths, 0, false);
			}
			fontHeight = bitmapFont.getLineHeight();
			// CONFIG.txt lists one language file name per line. They are copied out before
			// loadLanguage reuses textTable.
			loadText("CONFIG.txt");
			for (int index = 0; index < languageCount; index++) {
				languageFiles[index] = textTable[index];
				System.out.println("L: " + languageFiles[index]);
			}
		}
		// Turning to landscape calls hideNotify once to pause the game, and turning back calls
		// showNotify.
		if (getWidth() > getHeight()) {
			if (!pausedByLayout) {
				hideNotify();
			}
			pausedByLayout = true;
		} else {
			if (pausedByLayout) {
				showNotify();
				// back in portrait, the layout takes the portrait size again
				SoftKeyBar.screenWidth = getWidth();
				SoftKeyBar.screenHeight = getHeight();
			}
			pausedByLayout = false;
		}
		if (!pausedByLayout) {
			switch (screen) {
			case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
				if (logoImage != null) {
					graphics.drawImage(logoImage, SoftKeyBar.screenWidth / 2, SoftKeyBar.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 1:
				drawMainMenu(graphics);
				break;
			case 2:
				drawGame(graphics);
				break;
			// Help page: a framed panel between the arrows and the back button holds lines from
			// scrollOffset on. An arrow shows only when there is more to scroll in its direction.
			case 4:
				drawBackground(graphics);
				graphics.setColor(MainMidlet.instance.bgColor);
				graphics.fillRect(CardBoard.borderMargin - 6, vArrowHeight >> 1, SoftKeyBar.screenWidth - (CardBoard.borderMargin - 6 << 1),
						SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight);
				graphics.setColor(MainMidlet.instance.lineColor);
				graphics.drawRect(CardBoard.borderMargin - 4, (vArrowHeight >> 1) + 2,
						SoftKeyBar.screenWidth - (CardBoard.borderMargin - 6 << 1) - 4,
						SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight - 5);
				graphics.setColor(MainMidlet.instance.fontColor);
				graphics.setFont(smallFont);
				textWrapper.drawPage(helpLines, scrollOffset, CardBoard.borderMargin, vArrowHeight, CardBoard.usableWidth,
						SoftKeyBar.screenHeight - backImage.getHeight() - (vArrowHeight << 1), graphics);
				if (scrollOffset > 0) {
					arrowsVerticalSprite.setFrame(1);
					arrowsVerticalSprite.setPosition(SoftKeyBar.screenWidth - vArrowWidth >> 1, 0);
					arrowsVerticalSprite.paint(graphics);
				}
				if (scrollOffset + linesPerPage < helpLines.size() - 2) {
					arrowsVerticalSprite.setFrame(0);
					arrowsVerticalSprite.setPosition(SoftKeyBar.screenWidth - vArrowWidth >> 1,
							SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight);
					arrowsVerticalSprite.paint(graphics);
				}
				drawBackButton(graphics);
				break;
			case 6:
				drawDialog(menuBackground, exitLabel + " ?", true, graphics);
				break;
			case 7: {
				board.draw(graphics, cursorCol, cursorRow);
				drawTable(tableY, graphics);
				graphics.setColor(13733901);
				graphics.setFont(smallFont);
				bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(gameOverText) >> 1,
						tableY + (tableHeight / 5 << 1) - (fontHeight >> 1), gameOverText);
				// A totalScore below 0 shows 0; otherwise score is shown.
				if (totalScore < 0) {
					String scoreText = scoreLabel + " 0";
					bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(scoreText) >> 1,
							tableY + tableHeight / 5 * 3 - (fontHeight >> 1), scoreText);
				} else {
					String scoreText = scoreLabel + score;
					bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(scoreText) >> 1,
							tableY + tableHeight / 5 * 3 - (fontHeight >> 1), scoreText);
				}
				drawRightSoftkey(graphics);
				break;
			}
			case 8:
				drawDialog(null, pausedText, false, graphics);
				break;
			case 9: {
				board.draw(graphics, cursorCol, cursorRow);
				drawTable(tableY, graphics);
				graphics.setColor(13733901);
				graphics.setFont(smallFont);
				bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(bonusTitle) >> 1,
						tableY + tableHeight / 5 - (fontHeight >> 1), bonusTitle);
				String movesText = movesLabel + moves;
				bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(movesText) >> 1,
						tableY + (tableHeight / 5 << 1) - (fontHeight >> 1), movesText);
				String scoreText = scoreLabel + score;
				bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(scoreText) >> 1,
						tableY + tableHeight / 5 * 3 - (fontHeight >> 1), scoreText);
				String timeText = timeLabel + " " + bonusMinutes + ":" + secondsPad + bonusSeconds;
				bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(timeText) >> 1,
						tableY + (tableHeight / 5 << 2) - (fontHeight >> 1), timeText);
				drawRightSoftkey(graphics);
				break;
			}
			// Pause menu over the running page: the board, or the bonus scroll or wheel in the
			// bonus states. Items between the first and the help item show their label together
			// with menuValues[item - 1].
			case 10:
				if (state != 9 && state != 11) {
					board.draw(graphics, cursorCol, cursorRow);
				} else if (state == 9) {
					drawBonusScroll(graphics);
				} else if (state == 11) {
					drawBonusWheel(graphics);
				}
				for (int item = 0; item <= pauseLast; item++) {
					buttonSprite.setFrame(pauseIndex == item ? 1 : 0);
					buttonSprite.setPosition(SoftKeyBar.screenWidth - buttonWidth >> 1, buttonHeight * item + pauseMenuY);
					buttonSprite.paint(graphics);
					if (item < pauseLast - 1 && item > 0) {
						String label = pauseLabels[item] + " " + menuValues[item - 1];
						bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(label) >> 1,
								buttonHeight * item + (buttonHeight - fontHeight >> 1) + pauseMenuY, label);
					} else {
						bitmapFont.drawString(graphics, SoftKeyBar.screenWidth - bitmapFont.stringWidth(pauseLabels[item]) >> 1,
								buttonHeight * item + (buttonHeight - fontHeight >> 1) + pauseMenuY, pauseLabels[item]);
					}
				}
				drawRightSoftkey(graphics);
				break;
			case 11:
				drawDialog(menuBackground, continueQuestion, true, graphics);
				break;
			case 12:
				drawSettingsMenu(graphics);
				break;
			case 15:
				graphics.setColor(0);
				graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
				drawMessage(soundQuestion, graphics);
				drawSoftkeys(graphics);
				break;
			case 16:
				drawBackground(graphics);
				textWrapper.rightAligned = true;
				textWrapper.setFont(smallFont);
				graphics.setColor(MainMidlet.instance.bgColor);
				// The link panel is sized for linkLines.size() - 2 lines of menuFont and centred
				// vertically.
				graphics.fillRect(2, SoftKeyBar.screenHeight - (linkLines.size() - 2) * menuFont.getHeight() - vArrowHeight >> 1,
						SoftKeyBar.screenWidth - 4, (linkLines.size() - 2) * menuFont.getHeight() + vArrowHeight);
				graphics.setColor(MainMidlet.instance.lineColor);
				graphics.drawRect(5,
						(SoftKeyBar.screenHeight - (linkLines.size() - 2) * menuFont.getHeight() - vArrowHeight >> 1) + 2,
						SoftKeyBar.screenWidth - 10, (linkLines.size() - 2) * menuFont.getHeight() - 5 + vArrowHeight);
				graphics.setColor(MainMidlet.instance.fontColor);
				graphics.setFont(smallFont);
				textWrapper.drawPage(linkLines, 0, CardBoard.borderMargin,
						SoftKeyBar.screenHeight - (linkLines.size() - 2) * menuFont.getHeight() >> 1, CardBoard.usableWidth,
						SoftKeyBar.screenHeight - MainMidlet.canvas.backImage.getHeight() - (vArrowHeight << 1), graphics);
				MainMidlet.canvas.drawSoftkeys(graphics);
				break;
			case 17:
				drawLanguageMenu(graphics);
				break;
			case 18:
				drawLanguageSettings(graphics);
				break;
			case 19:
				graphics.setColor(0);
				graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
				if (publisherImage != null) {
					graphics.drawImage(publisherImage, SoftKeyBar.screenWidth / 2, SoftKeyBar.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 20:
				graphics.setColor(0);
				graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
				if (splashImage != null) {
					graphics.drawImage(splashImage, SoftKeyBar.screenWidth / 2, SoftKeyBar.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 21:
				textWrapper.rightAligned = true;
				graphics.setColor(0);
				graphics.fillRect(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
				graphics.setColor(MainMidlet.instance.bgColor);
				// The warning panel is sized and centred like the link panel, from warningLines.
				graphics.fillRect(CardBoard.borderMargin - 6,
						SoftKeyBar.screenHeight - (warningLines.size() - 2) * menuFont.getHeight() - vArrowHeight >> 1,
						SoftKeyBar.screenWidth - (CardBoard.borderMargin - 6 << 1),
						(warningLines.size() - 2) * menuFont.getHeight() + vArrowHeight);
				graphics.setColor(MainMidlet.instance.lineColor);
				graphics.drawRect(CardBoard.borderMargin - 4,
						(SoftKeyBar.screenHeight - (warningLines.size() - 2) * menuFont.getHeight() - vArrowHeight >> 1) + 2,
						SoftKeyBar.screenWidth - (CardBoard.borderMargin - 6 << 1) - 4,
						(warningLines.size() - 2) * menuFont.getHeight() - 5 + vArrowHeight);
				graphics.setColor(MainMidlet.instance.fontColor);
				graphics.setFont(smallFont);
				textWrapper.drawPage(warningLines, scrollOffset, CardBoard.borderMargin,
						SoftKeyBar.screenHeight - (warningLines.size() - 2) * menuFont.getHeight() >> 1, CardBoard.usableWidth,
						SoftKeyBar.screenHeight - backImage.getHeight() - (vArrowHeight << 1), graphics);
				drawSoftkeys(graphics);
				break;
			case 23:
				drawInfoMenu(graphics);
				break;
			case 24:
				drawBackground(graphics);
				graphics.setColor(MainMidlet.instance.bgColor);
				graphics.fillRect(CardBoard.borderMargin - 6, vArrowHeight >> 1, SoftKeyBar.screenWidth - (CardBoard.borderMargin - 6 << 1),
						SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight);
				graphics.setColor(MainMidlet.instance.lineColor);
				graphics.drawRect(CardBoard.borderMargin - 4, (vArrowHeight >> 1) + 2,
						SoftKeyBar.screenWidth - (CardBoard.borderMargin - 6 << 1) - 4,
						SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight - 5);
				graphics.setColor(MainMidlet.instance.fontColor);
				graphics.setFont(smallFont);
				textWrapper.drawPage(aboutLines, scrollOffset, CardBoard.borderMargin, vArrowHeight, CardBoard.usableWidth,
						SoftKeyBar.screenHeight - backImage.getHeight() - (vArrowHeight << 1), graphics);
				if (scrollOffset > 0) {
					arrowsVerticalSprite.setFrame(1);
					arrowsVerticalSprite.setPosition(SoftKeyBar.screenWidth - vArrowWidth >> 1, 0);
					arrowsVerticalSprite.paint(graphics);
				}
				if (scrollOffset + linesPerPage < aboutLines.size() - 2) {
					arrowsVerticalSprite.setFrame(0);
					arrowsVerticalSprite.setPosition(SoftKeyBar.screenWidth - vArrowWidth >> 1,
							SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight);
					arrowsVerticalSprite.paint(graphics);
				}
				drawBackButton(graphics);
				break;
			default:
				break;
			}
		} else {
			// landscape is not supported: show a hint to turn the device
			if (landscapeImage == null) {
				try {
					landscapeImage = Image.createImage("/warning_landscape.png");
				} catch (IOException e) {
					System.out.println("Exception :" + e);
				}
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (landscapeImage != null) {
				graphics.drawImage(landscapeImage, getWidth() - landscapeImage.getWidth() >> 1,
						getHeight() - landscapeImage.getHeight() >> 1, 0);
			}
			// The size is read again, and once the canvas is taller than wide the loop runs again.
			SoftKeyBar.screenWidth = getWidth();
			SoftKeyBar.screenHeight = getHeight();
			if (SoftKeyBar.screenWidth < SoftKeyBar.screenHeight) {
				pausedByLayout = false;
			}
		}
	}

	@Override
	protected final void pointerPressed(int x, int y) {
		clearKeys();
		switch (screen) {
		case 0:
			keyReleased(KEY_NUM5);
			break;
		case 1:
			// A tap in the bottom right corner acts as the right soft key, except on the exit
			// item, which opens the exit question at once.
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				if (menuModes[menuCursor] == 6) {
					screen = 6;
					break;
				}
				handleKey(rightSoftKey);
				break;
			}
			// Button column test: x lies between the centred button's left edge, (screenWidth -
			// buttonWidth) / 2, and its mirror on the right.
			if (x > SoftKeyBar.screenWidth - buttonWidth >> 1 && x < SoftKeyBar.screenWidth - (SoftKeyBar.screenWidth - buttonWidth >> 1)) {
				for (int item = 2; item <= lastMenuItem; item++) {
					if (y > buttonHeight * (item - 1) + mainMenuY && y < buttonHeight * item + mainMenuY) {
						if (menuCursor == item) {
							System.out.println(" " + menuTexts[item]);
							if (menuModes[item] == 6) {
								screen = 6;
							} else {
								handleKey(KEY_NUM5);
							}
						} else {
							System.out.println(" " + menuTexts[item]);
							System.out.println("menu mode " + menuModes[item]);
							menuCursor = item;
						}
					}
				}
			}
			break;
		case 2:
			switch (state) {
			case 0:
				if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
					handleKey(rightSoftKey);
					break;
				}
				if (y > SoftKeyBar.screenHeight - backImage.getHeight() && x < backImage.getWidth()) {
					handleKey(leftSoftKey);
				}
				if (x > SoftKeyBar.screenWidth - buttonWidth >> 1 && x < SoftKeyBar.screenWidth - (SoftKeyBar.screenWidth - buttonWidth >> 1)) {
					for (int item = 0; item < 4; item++) {
						if (y > buttonHeight * item + modeMenuY && y < buttonHeight * (item + 1) + modeMenuY) {
							if (optionCursor == item) {
								handleKey(KEY_NUM5);
							} else {
								optionCursor = item;
							}
						}
					}
				}
				break;
			case 1:
				handleKey(KEY_NUM5);
				break;
			case 2:
				// A tap in the bottom eighth is passed on as the left soft key, and any other tap
				// as FIRE.
				if (y > SoftKeyBar.screenHeight - SoftKeyBar.screenHeight / 8) {
					handleKey(leftSoftKey);
					break;
				}
				handleKey(KEY_NUM5);
				break;
			case 3:
				handleKey(KEY_NUM5);
				break;
			case 5:
				if (y < (CardBoard.cardWidth + CardBoard.cardGap) * 8 + CardBoard.boardTop) {
					// Column ignores boardOffsetX, while row subtracts boardTop. Example: a
					// cell step of 30 and boardTop 10 turn a tap at (95, 75) into column 3,
					// row 2, cell 19. Columns past 7 wrap in updateGame.
					cursorCol = x / (CardBoard.cardWidth + CardBoard.cardGap);
					cursorRow = (y - CardBoard.boardTop) / (CardBoard.cardWidth + CardBoard.cardGap);
					handleKey(KEY_NUM5);
					System.out.println("tu som");
				}
				// Taps on the bottom bar go to the soft keys: the left half to the left key and
				// the right half to the right key.
				if (y > SoftKeyBar.screenHeight - scoreImage.getHeight() && x < SoftKeyBar.screenWidth >> 1) {
					handleKey(leftSoftKey);
				}
				if (y > SoftKeyBar.screenHeight - scoreImage.getHeight() && x > SoftKeyBar.screenWidth >> 1) {
					handleKey(rightSoftKey);
				}
				break;
			case 6:
				if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
					handleKey(KEY_NUM5);
				}
				break;
			case 11:
				if (y > SoftKeyBar.screenHeight - scoreImage.getHeight() && x > SoftKeyBar.screenWidth - scoreImage.getWidth()) {
					handleKey(rightSoftKey);
					break;
				}
				// Tapping the big middle card guesses. Tapping beside it, within the small cards'
				// height plus the arrows, turns the wheel.
				if (x > SoftKeyBar.screenWidth - CardBoard.bigCardSize >> 1 && x < SoftKeyBar.screenWidth + CardBoard.bigCardSize >> 1
						&& y > SoftKeyBar.screenHeight - CardBoard.bigCardSize >> 1 && y < SoftKeyBar.screenHeight + CardBoard.bigCardSize >> 1) {
					handleKey(KEY_NUM5);
					break;
				}
				if (x < SoftKeyBar.screenWidth - CardBoard.bigCardSize >> 1 && y > SoftKeyBar.screenHeight - cardBackImage.getHeight() >> 1
						&& y < (SoftKeyBar.screenHeight + cardBackImage.getHeight() >> 1) + arrowHeight) {
					handleKey(KEY_NUM4);
					break;
				}
				if (x > SoftKeyBar.screenWidth + CardBoard.bigCardSize >> 1 && y > SoftKeyBar.screenHeight - cardBackImage.getHeight() >> 1
						&& y < (SoftKeyBar.screenHeight + cardBackImage.getHeight() >> 1) + arrowHeight) {
					handleKey(KEY_NUM6);
				}
				break;
			case 12:
				if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
					handleKey(KEY_NUM5);
				}
				break;
			case 14:
				handleKey(KEY_NUM5);
				break;
			case 15:
				// The first tap finishes the zoom, and a tap after that ends the hold.
				if (zoomSize >= CardBoard.bigCardSize - CardBoard.cardWidth) {
					pendingTicks = 60;
					break;
				}
				zoomSize = CardBoard.bigCardSize - CardBoard.cardWidth;
				break;
			case 16:
				handleKey(KEY_NUM5);
				break;
			default:
				break;
			}
			break;
		case 4:
			// Taps near the centre column scroll up when they hit the top arrow area and down when
			// they hit the bottom one.
			if (x > (SoftKeyBar.screenWidth >> 1) - vArrowWidth && x < (SoftKeyBar.screenWidth >> 1) + vArrowWidth) {
				if (y < vArrowHeight << 1) {
					handleKey(KEY_NUM2);
				} else if (y > SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight
						&& y < SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight + (vArrowHeight << 1)) {
					handleKey(KEY_NUM8);
				}
			}
			if (y > SoftKeyBar.screenHeight - backImage.getHeight() && x < backImage.getWidth()) {
				handleKey(leftSoftKey);
			}
			break;
		case 6:
			if (x < yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(leftSoftKey);
			}
			if (x > SoftKeyBar.screenWidth - yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(rightSoftKey);
			}
			break;
		case 7:
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				handleKey(KEY_NUM5);
			}
			break;
		case 8:
			handleKey(KEY_NUM5);
			break;
		case 9:
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				handleKey(rightSoftKey);
			}
			break;
		case 10:
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				handleKey(rightSoftKey);
				break;
			}
			if (x > SoftKeyBar.screenWidth - buttonWidth >> 1 && x < SoftKeyBar.screenWidth - (SoftKeyBar.screenWidth - buttonWidth >> 1)) {
				for (int item = 0; item <= pauseLast; item++) {
					if (y > buttonHeight * item + pauseMenuY && y < buttonHeight * (item + 1) + pauseMenuY) {
						if (pauseIndex == item) {
							handleKey(KEY_NUM5);
						} else {
							pauseIndex = item;
						}
					}
				}
			}
			break;
		case 11:
			if (x < yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(leftSoftKey);
			}
			if (x > SoftKeyBar.screenWidth - yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(rightSoftKey);
			}
			break;
		case 12:
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				handleKey(rightSoftKey);
				break;
			}
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x < yesNoWidth) {
				handleKey(leftSoftKey);
				break;
			}
			if (x > SoftKeyBar.screenWidth - buttonWidth >> 1 && x < SoftKeyBar.screenWidth - (SoftKeyBar.screenWidth - buttonWidth >> 1)) {
				for (int item = 0; item <= settingsLast; item++) {
					if (y > settingsMenuY + buttonHeight * (item + 1) && y < settingsMenuY + buttonHeight * (item + 2)) {
						if (menuCursor == item) {
							handleKey(KEY_NUM5);
						} else {
							menuCursor = item;
						}
					}
				}
			}
			break;
		case 15:
			if (x < yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(leftSoftKey);
			}
			if (x > SoftKeyBar.screenWidth - yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(rightSoftKey);
			}
			break;
		case 16:
			if (x < yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(leftSoftKey);
			}
			if (x > SoftKeyBar.screenWidth - yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(rightSoftKey);
			}
			break;
		case 17:
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				handleKey(rightSoftKey);
				break;
			}
			for (int item = 0; item < languageCount; item++) {
				if (y > languageMenuY + buttonHeight * item && y < languageMenuY + buttonHeight * (item + 1)) {
					if (languageIndex == item) {
						handleKey(KEY_NUM5);
					} else {
						languageIndex = item;
					}
				}
			}
			break;
		case 18:
			if (y > SoftKeyBar.screenHeight - yesNoHeight && x > SoftKeyBar.screenWidth - yesNoWidth) {
				handleKey(rightSoftKey);
				break;
			}
			// A tap on the back image corner returns to settings directly.
			if (y > SoftKeyBar.screenHeight - backImage.getHeight() && x < backImage.getWidth()) {
				screen = 12;
				break;
			}
			if (x > SoftKeyBar.screenWidth - buttonWidth >> 1 && x < SoftKeyBar.screenWidth - (SoftKeyBar.screenWidth - buttonWidth >> 1)) {
				for (int item = 0; item < languageCount; item++) {
					if (y > languageMenuY + buttonHeight * item && y < languageMenuY + buttonHeight * (item + 1)) {
						if (languageIndex == item) {
							handleKey(KEY_NUM5);
						} else {
							languageIndex = item;
						}
					}
				}
			}
			break;
		case 19:
			// Taps on the logo pages act like a FIRE release.
			keyReleased(KEY_NUM5);
			break;
		case 20:
			keyReleased(KEY_NUM5);
			break;
		case 21:
			if (x < yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(leftSoftKey);
			}
			if (x > SoftKeyBar.screenWidth - yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(rightSoftKey);
			}
			break;
		case 23:
			if (x > SoftKeyBar.screenWidth - buttonWidth >> 1 && x < SoftKeyBar.screenWidth - (SoftKeyBar.screenWidth - buttonWidth >> 1)) {
				for (int item = 0; item < 2; item++) {
					if (y > buttonHeight * (item - 1) + (SoftKeyBar.screenHeight - (knobHeight << 1) >> 1)
							&& y < buttonHeight * item + (SoftKeyBar.screenHeight - (knobHeight << 1) >> 1)) {
						if (infoIndex == item) {
							handleKey(KEY_NUM5);
						} else {
							infoIndex = item;
						}
					}
				}
			}
			if (x < yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(leftSoftKey);
			}
			if (x > SoftKeyBar.screenWidth - yesNoWidth && y > SoftKeyBar.screenHeight - yesNoHeight) {
				handleKey(rightSoftKey);
			}
			break;
		case 24:
			if (x > (SoftKeyBar.screenWidth >> 1) - vArrowWidth && x < (SoftKeyBar.screenWidth >> 1) + vArrowWidth) {
				if (y < vArrowHeight << 1) {
					handleKey(KEY_NUM2);
				} else if (y > SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight
						&& y < SoftKeyBar.screenHeight - backImage.getHeight() - vArrowHeight + (vArrowHeight << 1)) {
					handleKey(KEY_NUM8);
				}
			}
			if (y > SoftKeyBar.screenHeight - backImage.getHeight() && x < backImage.getWidth()) {
				handleKey(leftSoftKey);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Drops any key or game action left over from the tap.
	 */
	@Override
	protected final void pointerReleased(int x, int y) {
		clearKeys();
	}

	@Override
	public final void run() {
		try {
			runLoop();
		} catch (Throwable e) {
			CrashReporter.crashReport(e);
		}
	}

	@Override
	protected final void showNotify() {
		if (!showHandled) {
			if (screen != 14) {
				warnDelay = 10;
				musicPending = true;
			}
			showHandled = true;
		}
		hidden = false;
		clearKeys();
	}
}

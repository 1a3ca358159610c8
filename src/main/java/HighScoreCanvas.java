/*
 * Keeps a table of nine score rows for each of several slots, stores each slot in its own record
 * store, lets the player type a name and a nick, and exchanges entries with an HTTP score service.
 * The constructor sizes the per-slot arrays and loads every slot. After that, keyPressed and
 * pointerPressed drive a small state machine held in state, and setState picks the message text
 * for a state and may start a thread whose runLoop keeps calling render. Every per-slot array is
 * indexed by selectedSlot, so loadScores, saveScores, insertScore and the network helpers act on
 * whichever slot is selected when they run. Requests go out through httpGet after scrambleChars
 * and toHexString encode them, and replies are checked against two five-character status prefixes.
 */
import com.lannonia.droidbridge.crashreporter.CrashReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends GameCanvas implements Runnable {
    /**
     * Set by render from the canvas proportions. The first frame of a change in either direction
     * calls hideNotify or showNotify once, so the loop thread can stop while the landscape warning
     * is shown and start again when portrait returns.
     */
    public static boolean isLandscape = false;

    /**
     * Name offered for the next new entry. It is written after the nine rows of every slot record
     * and read back by loadScores, so the last slot loaded in the constructor decides its starting
     * value.
     */
    private static String lastPlayerName = "";

    /**
     * Indices into MainMidlet.canvas.optionTexts for labels, soft keys and messages; render uses
     * index 0 directly as the first field's label.
     */
    private static int secondInputLabelIndex = 1;
    private static int leftSoftKeyIndex = 2;
    private static int rightSoftKeyIndex = 3;
    private static int sendLabelIndex = 4;
    private static int infoNickRequiredIndex = 5;
    private static int infoCheckingIndex = 6;
    private static int errorConnectionIndex = 7;
    private static int errorInvalidIndex = 8;
    private static int infoSaveInProgressIndex = 9;
    private static int backLabelIndex = 10;
    private static int onlineLabelIndex = 11;
    private static int infoForwardIndex = 12;

    /**
     * Base address of the score service; each request appends the "0x"-prefixed hex form of a
     * scrambled command to it.
     */
    private static String scoreServiceUrl = "http://scores.example/scoreservice.php?a=";
    /**
     * Both prefixes are five characters long, which matches the five characters httpGet keeps when
     * asked for a short reply.
     */
    private static String responseOkPrefix = "ss:OK";
    private static String responseErrPrefix = "ss:ER";

    /**
     * Keyboard row under the last touch, counted in key heights from the top of the on-screen
     * keyboard.
     */
    private int keyboardRow;
    private Graphics screenGraphics = null;
    private Thread gameThread = null;
    private Font font = null;
    /**
     * Message lines for states 3 to 8, built by setState and centred by drawMessageLines.
     */
    private Vector wrappedLines = null;
    private Paintable menuPainter = null;
    private StringBuffer firstInput = new StringBuffer();
    private StringBuffer secondInput = new StringBuffer();
    /**
     * Toggled every 500 ms by runLoop in states 0 and 1 to blink the text cursor.
     */
    private boolean cursorOn = false;
    /**
     * Characters cycled by repeated presses of the last keypad key. It is empty after a non-text
     * key and holds a single keyboard label after a touch.
     */
    private String pressedChars = null;
    /**
     * Prefix of the name sent to the score service; see storeName.
     */
    private String storePrefix = null;
    /**
     * 0 edits firstInput, which is stored as the row's name, and 1 edits secondInput, the nick.
     * Only state 1 lets the player move to field 1.
     */
    private int activeField = 0;
    public int selectedSlot = 0;
    /**
     * Count of characters typed in the active field. typeChar stops appending at 8 and overwrites
     * the last character instead.
     */
    private int caretPos = 0;
    /**
     * Highlighted row of the table, 0 to 8; insertScore moves it to a new entry.
     */
    public int selectedRow = 0;
    private int charIndex = 0;
    private int slotCount = 0;
    private int selectKey = 0;
    private int backKey = 0;
    private int rowHeight = 0;
    public int firstLabelY = 0;
    public int firstBoxY = 0;
    private int firstLabelX = 0;
    private int firstBoxX = 0;
    private int firstBoxWidth = 0;
    private int secondLabelY = 0;
    private int secondLabelX = 0;
    public int firstTextColor = 0;
    private int secondBoxY = 0;
    private int secondBoxX = 0;
    private int secondBoxWidth = 0;
    public int secondTextColor = 0;
    /**
     * 0 is name entry, 1 is name and nick entry, 2 is the score table, 3 to 8 are message screens
     * (3, 5 and 8 animated), and 9 is the wrapped link page. keyPressed briefly sets -1, which
     * matches no case in any switch here.
     */
    public int state = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Step of the moving strip in states 3, 5 and 8; runLoop wraps it at twice cellSize, the
     * period of the alternating pattern.
     */
    private int animOffset = 0;
    private int gridLeft = 0;
    private int gridTop = 0;
    private int gridWidth = 0;
    private int cursorColor = 16777215;
    /**
     * Rounded down to a multiple of 5: a width of 240 gives 240 / 50 = 4, times 5 = 20.
     */
    private int cellSize = 0;
    private int offsetBase = 0;
    private int listOffsetY = 0;
    private int listWidth = 0;
    private int listHeight = 0;
    private int softKeyIndex = 0;
    /**
     * 27 labels in keyboard order: 10 for the top row, 9 for the second, 7 for the third and a
     * space for the bar. A key index from pointerPressed is therefore also its index here.
     */
    private String[] keyLabels = {
            "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P",
            "A", "S", "D", "F", "G", "H", "J", "K", "L",
            "Z", "X", "C", "V", "B", "N", "M", " "
    };
    /**
     * Key index under a touch, or -99 when none is pending.
     */
    private int selectedKey = -99;
    /**
     * Time of the last key press. A repeat of the same key within 500 ms of it cycles characters
     * instead of adding one.
     */
    private long lastKeyTime = 0;
    /**
     * Per-slot rows, sized [slotCount][9] and kept in score order. Row i of each of the seven
     * arrays describes the same entry, so every shift moves all seven together.
     */
    private int[][] serverIds = null;
    /**
     * Displayed position. -1 leaves the rank column blank and can trigger the ellipsis row in
     * render.
     */
    private int[][] ranks = null;
    /**
     * True for entries added through beginAddScore, false for those taken from syncScores.
     */
    private boolean[][] confirmed = null;
    private boolean[][] editable = null;
    private String[][] playerNames = null;
    private String[][] playerNicks = null;
    private int[][] scores = null;
    /**
     * Record id of each slot's record, -1 until saveScores first adds it.
     */
    private int[] recordIds = null;
    /**
     * Side of one on-screen key; ten keys plus 20 pixels of margin fill the width.
     */
    private int keyCell;
    /**
     * Six key heights are reserved, though the drawn keys fill four rows from keyboardTop.
     */
    private int keyboardHeight;
    private int keyboardLeft;
    private int keyboardTop;

    /**
     * Sets up the layout and loads every slot. The sizes passed in describe the list area and the
     * screen, and slotCount fixes the first dimension of all per-slot arrays.
     */
    public HighScoreCanvas(String storePrefix, Paintable menuPainter, Font font, int selectKey, int backKey, int slotCount, int listOffsetY, int listWidth, int listHeight, int screenWidth, int screenHeight) {
        // Passing false leaves key events delivered to keyPressed instead of suppressing them.
        super(false);
        setFullScreenMode(true);
        // The descriptor's SCORE-SERVICE-URL, when present, takes the place of the built-in address.
        String serviceSetting = MainMidlet.instance.getAppProperty("SCORE-SERVICE-URL");
        if (serviceSetting != null) {
            scoreServiceUrl = serviceSetting;
        }

        try {
            this.storePrefix = storePrefix;
            this.menuPainter = menuPainter;
            this.font = font;
            // Starts on the score table.
            this.state = 2;
            this.slotCount = slotCount;
            this.offsetBase = 0;
            this.listOffsetY = listOffsetY;
            this.listWidth = listWidth;
            this.listHeight = listHeight;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            // With a 240-pixel screen keyCell is 22, and keyboardLeft is (240 - 220) >> 1 = 10,
            // because subtraction binds tighter than the shift.
            this.keyCell = (screenWidth - 20) / 10;
            this.keyboardHeight = this.keyCell * 6;
            this.keyboardLeft = screenWidth - (this.keyCell * 10) >> 1;
            // Anchored to SoftKeyBar.screenHeight, the same height pointerPressed uses for its
            // keyboard hit test.
            this.keyboardTop = SoftKeyBar.screenHeight - this.keyboardHeight;
            this.softKeyIndex = backLabelIndex;
            // Stored as absolute values because every comparison with a key code here uses
            // Math.abs.
            this.selectKey = Math.abs(selectKey);
            this.backKey = Math.abs(backKey);
            this.pressedChars = "";
            this.cellSize = (getWidth() / 50) * 5;
            this.recordIds = new int[slotCount];
            // Nine rows per slot; every loop over a table uses the same length.
            this.serverIds = new int[slotCount][9];
            this.ranks = new int[slotCount][9];
            this.confirmed = new boolean[slotCount][9];
            this.editable = new boolean[slotCount][9];
            this.playerNames = new String[slotCount][9];
            this.playerNicks = new String[slotCount][9];
            this.scores = new int[slotCount][9];
            // Defaults: no server id, ranks 1 to 9, a blank name, score 0, not confirmed and
            // editable.
            for (int i = 0; i < slotCount; i++) {
                this.recordIds[i] = -1;
                for (int j = 0; j < 9; j++) {
                    this.serverIds[i][j] = -1;
                    this.ranks[i][j] = j + 1;
                    this.playerNames[i][j] = " ";
                    this.playerNicks[i][j] = "";
                    this.scores[i][j] = 0;
                    this.confirmed[i][j] = false;
                    this.editable[i][j] = true;
                }
            }
            // loadScores reads selectedSlot, so each slot is selected in turn before loading, and
            // slot 0 is selected again at the end.
            loadScores();
            for (int s = 1; s < slotCount; s++) {
                this.selectedSlot = s;
                loadScores();
            }
            this.selectedSlot = 0;
            // Box height: font height plus 3 pixels of padding above and below, matching the +3
            // text offsets in render.
            this.rowHeight = font.getHeight() + 6;
            setFirstBoxX(10);
            setFirstLabelY(0);
            setSecondBoxX(10);
            // The second label starts right under the first box.
            setSecondLabelY(this.firstBoxY + this.rowHeight);
            int totalHeight = this.secondBoxY + this.rowHeight;
            // When both fields fit with room to spare, the free height is shared out so each label
            // moves down. With a bottom of 300, font height 20 and rowHeight 26, the stacked
            // fields end at 92 and slack is (300 - 92) / 3 = 69. The first label then moves to 69
            // and the second to 69 + 69 + 26 + 20 = 184.
            if (totalHeight < listOffsetY + listHeight) {
                int slack = ((listOffsetY + listHeight) - totalHeight) / 3;
                setFirstLabelY(slack);
                setSecondLabelY(slack + slack + this.rowHeight + font.getHeight());
            }
            this.firstTextColor = 16777215;
            this.firstBoxWidth = screenWidth - 20;
            this.secondTextColor = 16777215;
            this.secondBoxWidth = screenWidth - 20;
            // The moving strip of states 3, 5 and 8 is one cell high and inset by a cell plus 2
            // pixels at the sides. Its bottom edge sits cellSize + 2 pixels above the screen
            // bottom.
            this.gridLeft = this.cellSize + 2;
            this.gridTop = (screenHeight - (this.cellSize << 1)) - 2;
            this.gridWidth = (screenWidth - (this.cellSize << 1)) - 4;
        } catch (Exception exc) {
            // a failed setup leaves the remaining fields at their defaults
        }
    }

    /**
     * Fetches the selected slot's entries from the service and merges them, then asks for
     * positions of rows that lack a rank. Returns -1 only when the first request gets no reply.
     * Any other outcome, including a reply without the OK prefix, returns 1.
     */
    static int syncScores(HighScoreCanvas highScoreCanvas) {
        String serviceUrl = scoreServiceUrl;
        // The command is "synchronize,,," followed by the slot's name, scrambled and hex-encoded
        // before it is appended to the address.
        String encoded = toHexString(scrambleChars((("synchronize,,," + highScoreCanvas.storeName()).toCharArray())));
        String response = httpGet(serviceUrl + encoded, true);
        if (response == null) {
            return -1;
        }
        if (response.startsWith(responseOkPrefix)) {
            // The rest of the reply is a '|'-separated list of "id,name,score" entries. An empty
            // rest yields an empty list, because splitString adds no empty trailing part.
            String entries = response.substring(responseOkPrefix.length());
            Vector vector = splitString(entries, '|');
            if (vector.size() == 0) {
                return 1;
            }
            int confirmedNum = highScoreCanvas.countConfirmed();
            // Only as many server entries are kept as there are unconfirmed rows: with 3 confirmed
            // rows at most 6 survive, and the extras are dropped from the end of the list.
            while (vector.size() > (9 - confirmedNum)) {
                vector.removeElementAt(vector.size() - 1);
            }
            for (int i = 0; i < vector.size(); i++) {
                Vector fields = splitString((String) vector.elementAt(i), ',');
                int serverId = Integer.parseInt((String) fields.elementAt(0));
                String name = (String) fields.elementAt(1);
                int score = Integer.parseInt((String) fields.elementAt(2));
                // Rows that already carry this server id are skipped, so a repeated sync adds
                // nothing twice. New entries go in unconfirmed and editable.
                if (highScoreCanvas.findIndexByServerId(serverId) == -1) {
                    highScoreCanvas.insertScore(serverId, name, "", score, false, true);
                }
            }
            boolean hasUnranked = false;
            String query = "getpos";
            Vector unrankedRows = new Vector();
            // Collects rows that hold a server id but no rank, from the bottom up, into both the
            // getpos command and unrankedRows. The i-th value in the reply therefore belongs to
            // the i-th collected row.
            for (int row = 8; row >= 0; row--) {
                if (highScoreCanvas.ranks[highScoreCanvas.selectedSlot][row] == -1 && highScoreCanvas.serverIds[highScoreCanvas.selectedSlot][row] != -1) {
                    query = query + "," + highScoreCanvas.serverIds[highScoreCanvas.selectedSlot][row];
                    unrankedRows.addElement(new Integer(row));
                    hasUnranked = true;
                }
            }
            if (!hasUnranked) {
                return 1;
            }
            String positions = httpGet(serviceUrl + toHexString(scrambleChars(query.toCharArray())), true);
            // A failed position query still counts as a finished sync.
            if (positions == null || !positions.startsWith(responseOkPrefix)) {
                return 1;
            }
            Vector rankValues = splitString(positions.substring(responseOkPrefix.length()), ',');
            // The double bound tolerates a reply with more or fewer values than rows. A rank of 0
            // or less leaves the row's -1 in place.
            for (int i = 0; i < rankValues.size() && i < unrankedRows.size(); i++) {
                int rank = Integer.parseInt((String) rankValues.elementAt(i));
                if (rank > 0) {
                    highScoreCanvas.ranks[highScoreCanvas.selectedSlot][((Integer) unrankedRows.elementAt(i)).intValue()] = rank;
                }
            }
        }
        return 1;
    }

    /**
     * Asks the service whether a name and nick pair is accepted: -1 when there is no reply, 0 when
     * the reply equals the OK prefix, 1 for anything else. Passing false to httpGet trims the
     * reply to five characters, so any reply that starts with the OK prefix compares equal.
     */
    static int validateEntry(HighScoreCanvas highScoreCanvas, String playerName, String playerNick) {
        String response = httpGet(scoreServiceUrl + toHexString(scrambleChars(("valid," + playerName + "," + playerNick).toCharArray())), false);
        if (response == null) {
            return -1;
        }
        if (response.equals(responseOkPrefix)) {
            return 0;
        }
        return 1;
    }

    /**
     * Performs a GET and returns the body, or null when opening or reading fails. With
     * defaultReplyed false only the first five bytes are kept, though the stream is still read to
     * its end. Stream and connection are closed in finally whether or not reading succeeded.
     */
    private static String httpGet(String serviceUrl, boolean defaultReplyed) {
        StringBuffer response = new StringBuffer();
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        String result = null;
        try {
            httpConnection = (HttpConnection) Connector.open(serviceUrl);
            httpConnection.setRequestMethod("GET");
            inputStream = httpConnection.openInputStream();
            // Each byte becomes one char in the range 0 to 255, with no character-set decoding.
            int readByte = inputStream.read();
            while (readByte != -1) {
                // without defaultReplyed only the 5-character status prefix is kept
                if (response.length() < 5 || defaultReplyed) {
                    response.append((char) readByte);
                }
                readByte = inputStream.read();
            }
            Thread.yield();
            result = response.toString();
        } catch (Exception e) {
            // a failed request yields null
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Splits on a single character and keeps empty parts between adjacent separators, but not
     * after a trailing one. "a,,b" gives "a", "", "b"; "a," gives only "a"; and "" gives an empty
     * vector.
     */
    private static Vector splitString(String str, char splitWhere) {
        Vector vector = new Vector();
        char[] charArray = str.toCharArray();
        int start = 0;
        for (int i = 0; i < charArray.length; i++) {
            if (charArray[i] == splitWhere) {
                String part = new String(charArray, start, i - start);
                start = i + 1;
                vector.addElement(part);
            }
        }
        if (start < charArray.length) {
            vector.addElement(new String(charArray, start, charArray.length - start));
        }
        return vector;
    }

    /**
     * Greedy word wrap at spaces and newlines. lastBreak remembers the last space that still
     * fitted, and when the text up to the current separator is at least widthLimit wide, the line
     * is cut there and the next one starts after it. With one unit per character and a limit of 6,
     * "aa bb cc" fits up to the second space (width 5). At the end the tail is too wide, so the
     * result is "aa bb" and "cc".
     */
    private static Vector wrapText(char[] chars, Font font, int widthLimit) {
        Vector vector = new Vector();
        int length = chars.length;
        int lineStart = 0;
        int lastBreak = 0;
        for (int pos = 0; pos < length; pos++) {
            if (chars[pos] == ' ' || chars[pos] == '\n') {
                if (font.charsWidth(chars, lineStart, pos - lineStart) < widthLimit) {
                    // A newline that fits ends the line at once and moves both markers past it.
                    if (chars[pos] == '\n') {
                        vector.addElement(new String(chars, lineStart, pos - lineStart));
                        lineStart = pos + 1;
                        lastBreak = lineStart;
                    } else {
                        lastBreak = pos;
                    }
                } else {
                    // Too wide: emit the line up to the last fitting space and start the next line
                    // just after it.
                    vector.addElement(new String(chars, lineStart, lastBreak - lineStart));
                    lastBreak++;
                    if (chars[pos] == '\n') {
                        lineStart = lastBreak;
                        lastBreak = pos;
                        // pos-- revisits this newline so it is measured again against the new,
                        // shorter line.
                        pos--;
                    } else {
                        lineStart = lastBreak;
                        lastBreak = pos;
                    }
                }
            }
        }
        // Nothing is left after a trailing newline.
        if (lineStart >= length) {
            return vector;
        }
        // The tail either fits whole or is split once at the last fitting space.
        if (font.charsWidth(chars, lineStart, chars.length - lineStart) < widthLimit) {
            vector.addElement(new String(chars, lineStart, length - lineStart));
        } else {
            vector.addElement(new String(chars, lineStart, lastBreak - lineStart));
            vector.addElement(new String(chars, lastBreak + 1, (chars.length - lastBreak) - 1));
        }
        return vector;
    }

    /**
     * Inserts an entry into the selected slot in score order. While the slot has few confirmed
     * rows, the lowest unconfirmed row is removed first to make room. Then the rows from the
     * insertion point down shift by one, row 8 falls off, and the ranks are renumbered.
     */
    private void insertScore(int serverId, String playerName, String playerNick, int score, boolean isConfirmed, boolean isEditable) {
        int index = findInsertIndex(score);
        int countNum = countConfirmed();
        // Makes room when adding a confirmed entry with fewer than three confirmed rows, or an
        // unconfirmed one with at most three. Either way at least six rows are unconfirmed, so the
        // search below stops on a valid row.
        if ((isConfirmed && countNum < 3) || (!isConfirmed && countNum <= 3)) {
            int i = 8;
            // Finds the lowest unconfirmed row, then pulls every row under it up by one and clears
            // their ranks to -1.
            while (this.confirmed[this.selectedSlot][i]) {
                i--;
            }
            while (i < 8) {
                this.serverIds[this.selectedSlot][i] = this.serverIds[this.selectedSlot][i + 1];
                this.ranks[this.selectedSlot][i] = -1;
                this.playerNames[this.selectedSlot][i] = this.playerNames[this.selectedSlot][i + 1];
                this.playerNicks[this.selectedSlot][i] = this.playerNicks[this.selectedSlot][i + 1];
                this.scores[this.selectedSlot][i] = this.scores[this.selectedSlot][i + 1];
                this.confirmed[this.selectedSlot][i] = this.confirmed[this.selectedSlot][i + 1];
                this.editable[this.selectedSlot][i] = this.editable[this.selectedSlot][i + 1];
                i++;
            }
            // The emptied bottom row gets score 0, so any positive score can take it. The index is
            // found again because rows moved.
            this.scores[this.selectedSlot][8] = 0;
            index = findInsertIndex(score);
        }
        // -1 means the score beats no row, and nothing is inserted.
        if (index != -1) {
            // Shifts rows index to 7 down to index + 1 to 8, overwriting row 8.
            for (int i = 7; i >= index; i--) {
                this.serverIds[this.selectedSlot][i + 1] = this.serverIds[this.selectedSlot][i];
                this.ranks[this.selectedSlot][i + 1] = this.ranks[this.selectedSlot][i];
                this.playerNames[this.selectedSlot][i + 1] = this.playerNames[this.selectedSlot][i];
                this.playerNicks[this.selectedSlot][i + 1] = this.playerNicks[this.selectedSlot][i];
                this.scores[this.selectedSlot][i + 1] = this.scores[this.selectedSlot][i];
                this.confirmed[this.selectedSlot][i + 1] = this.confirmed[this.selectedSlot][i];
                this.editable[this.selectedSlot][i + 1] = this.editable[this.selectedSlot][i];
            }
            // The new row gets the rank of its position and becomes selectedRow, the row
            // beginAddScore then edits.
            this.serverIds[this.selectedSlot][index] = serverId;
            this.ranks[this.selectedSlot][index] = index + 1;
            this.playerNames[this.selectedSlot][index] = playerName;
            this.playerNicks[this.selectedSlot][index] = playerNick;
            this.scores[this.selectedSlot][index] = score;
            this.confirmed[this.selectedSlot][index] = isConfirmed;
            this.editable[this.selectedSlot][index] = isEditable;
            this.selectedRow = index;
            // Renumbers from the bottom. Confirmed rows at indices 6 to 8 that sit below every
            // unconfirmed row get rank -1, and every other row gets its position. With rows 7 and
            // 8 confirmed and row 6 unconfirmed, the ranks end 7, -1, -1.
            boolean unconfirmedFound = false;
            for (int i = 8; i >= 0; i--) {
                if (i >= 6 && !unconfirmedFound && this.confirmed[this.selectedSlot][i]) {
                    this.ranks[this.selectedSlot][i] = -1;
                } else {
                    this.ranks[this.selectedSlot][i] = i + 1;
                }
                if (!this.confirmed[this.selectedSlot][i]) {
                    unconfirmedFound = true;
                }
            }
        }
    }

    /**
     * Types the current character of pressedChars into a field. A first press appends a new
     * character while fewer than 8 are present. A repeat, or a first press on a full field,
     * overwrites the character before the caret, so with 8 characters typed a fresh press of the 2
     * key replaces the eighth with 'A'.
     */
    private void typeChar(int field, boolean firstKeyPress) {
        boolean firstKeyPressed = firstKeyPress;
        if (firstKeyPressed && this.caretPos < 8) {
            this.caretPos++;
            this.charIndex = 0;
        } else {
            firstKeyPressed = false;
        }
        switch (field) {
            case 0:
                if (firstKeyPressed) {
                    this.firstInput.append(this.pressedChars.charAt(this.charIndex));
                    return;
                }
                // With caretPos 0 there is no character to overwrite; the exception is caught here
                // and only logged.
                try {
                    this.firstInput.setCharAt(this.caretPos - 1, this.pressedChars.charAt(this.charIndex));
                    return;
                } catch (Exception e) {
                    System.out.println("prepisujeme znak");
                    System.out.println("activeCharIndex: " + this.caretPos);
                    System.out.println("charOffsetIndex: " + this.charIndex);
                    return;
                }
            case 1:
                if (firstKeyPressed) {
                    this.secondInput.append(this.pressedChars.charAt(this.charIndex));
                    return;
                } else {
                    // Unlike field 0, an exception from this overwrite propagates to the caller.
                    this.secondInput.setCharAt(this.caretPos - 1, this.pressedChars.charAt(this.charIndex));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Static bridge to the private setState for other classes in the package.
     */
    static void applyState(HighScoreCanvas canvas, int newState) {
        canvas.setState(newState);
    }

    /**
     * Replaces both buffers with copies of the given values and puts the caret at the end of the
     * active field. It also restarts the multi-tap index.
     */
    private void startEditing(String firstValue, String secondValue, int field) {
        this.firstInput = new StringBuffer(firstValue);
        this.secondInput = new StringBuffer(secondValue);
        this.activeField = field;
        this.charIndex = 0;
        if (this.activeField == 0) {
            this.caretPos = this.firstInput.length();
        } else {
            this.caretPos = this.secondInput.length();
        }
    }

    /**
     * Draws the on-screen keyboard in four staggered rows from keyboardTop. The rows hold 10 keys;
     * then 9 keys shifted half a key right; then 7 keys shifted one and a half keys; then a space
     * bar five keys wide shifted two and a half keys. The key whose index equals selectedKey is
     * filled in the highlight colour, and a 3-pixel bar is drawn under each key.
     */
    private void drawKeyboard(Graphics graphics) {
        // Offsets that centre one character in a key cell, measured with "X".
        int paddingY = (this.keyCell - this.font.getHeight()) >> 1;
        int paddingX = (this.keyCell - this.font.stringWidth("X")) >> 1;
        for (int i = 0; i < 10; i++) {
            if (i != this.selectedKey) {
                graphics.setColor(0);
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect(this.keyCell * i + this.keyboardLeft, this.keyboardTop, this.keyCell, this.keyCell);
            graphics.setColor(MainMidlet.instance.lineColor);
            graphics.drawRect(this.keyCell * i + this.keyboardLeft, this.keyboardTop, this.keyCell, this.keyCell);
            graphics.fillRect(this.keyCell * i + this.keyboardLeft, this.keyboardTop + this.keyCell, this.keyCell, 3);
            graphics.drawString(this.keyLabels[i], this.keyCell * i + this.keyboardLeft + paddingX, this.keyboardTop + paddingY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 9; i++) {
            if (i + 10 != this.selectedKey) {
                graphics.setColor(0);
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect((this.keyCell >> 1) + (this.keyCell * i) + this.keyboardLeft, this.keyboardTop + this.keyCell, this.keyCell, this.keyCell);
            graphics.setColor(MainMidlet.instance.lineColor);
            graphics.drawRect((this.keyCell >> 1) + (this.keyCell * i) + this.keyboardLeft, this.keyboardTop + this.keyCell, this.keyCell, this.keyCell);
            graphics.fillRect((this.keyCell >> 1) + (this.keyCell * i) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 1), this.keyCell, 3);
            graphics.drawString(this.keyLabels[i + 10], (this.keyCell >> 1) + (this.keyCell * i) + this.keyboardLeft + paddingX, this.keyboardTop + this.keyCell + paddingY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 7; i++) {
            if (i + 19 != this.selectedKey) {
                graphics.setColor(0);
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect((this.keyCell >> 1) + this.keyCell + (this.keyCell * i) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 1), this.keyCell, this.keyCell);
            graphics.setColor(MainMidlet.instance.fontColor);
            graphics.drawRect((this.keyCell >> 1) + this.keyCell + (this.keyCell * i) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 1), this.keyCell, this.keyCell);
            graphics.fillRect((this.keyCell >> 1) + this.keyCell + (this.keyCell * i) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 1) + this.keyCell, this.keyCell, 3);
            graphics.drawString(this.keyLabels[i + 19], (this.keyCell >> 1) + this.keyCell + (this.keyCell * i) + this.keyboardLeft + paddingX, this.keyboardTop + (this.keyCell << 1) + paddingY, Graphics.TOP | Graphics.LEFT);
        }
        // Index 26 is the space bar, drawn without a label.
        if (26 != this.selectedKey) {
            graphics.setColor(0);
        } else {
            graphics.setColor(5570560);
        }
        graphics.fillRect((this.keyCell >> 1) + (this.keyCell << 1) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 1) + this.keyCell, this.keyCell * 5, this.keyCell);
        graphics.setColor(MainMidlet.instance.lineColor);
        graphics.drawRect((this.keyCell >> 1) + (this.keyCell << 1) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 1) + this.keyCell, this.keyCell * 5, this.keyCell);
        graphics.fillRect((this.keyCell >> 1) + (this.keyCell << 1) + this.keyboardLeft, this.keyboardTop + (this.keyCell << 2), this.keyCell * 5, 3);
    }

    /**
     * Scrambles in place and returns the same array. Each char is XORed with the original char
     * before it, and the first char with the array length. "ab" (97, 98) becomes 97 ^ 2 = 99 and
     * 98 ^ 97 = 3.
     */
    private static char[] scrambleChars(char[] chars) {
        char current = (char) chars.length;
        for (int i = 0; i < chars.length; i++) {
            char next = chars[i];
            chars[i] = (char) (current ^ next);
            current = next;
        }
        return chars;
    }

    static int submitScore(HighScoreCanvas canvas, int row) {
        return canvas.uploadScore(row);
    }

    /**
     * Prefixes "0x" and writes two uppercase hex digits per char, from its low 8 bits only. The
     * scrambled "ab" above, 99 and 3, becomes "0x6303".
     */
    private static String toHexString(char[] chars) {
        String result = "0x";
        for (int i = 0; i < chars.length; i++) {
            int highNibble = (chars[i] >> 4) & 15;
            if (highNibble < 10) {
                result = result + ((char) (highNibble + 48));
            } else {
                result = result + ((char) ((highNibble - 10) + 65));
            }
            int lowNibble = chars[i] & 15;
            if (lowNibble < 10) {
                result = result + ((char) (lowNibble + 48));
            } else {
                result = result + ((char) ((lowNibble - 10) + 65));
            }
        }
        return result;
    }

    /**
     * Returns the live buffer rather than a copy, so callers see and can change the text being
     * edited.
     */
    static StringBuffer getFirstInput(HighScoreCanvas canvas) {
        return canvas.firstInput;
    }

    /**
     * Centres the wrapped message vertically: with 3 lines of height 20 on a 320-pixel screen, the
     * first line starts at 160 - 30 = 130.
     */
    private void drawMessageLines(Graphics graphics) {
        System.out.println(",pppsls" + this.state);
        int top = (this.screenHeight >> 1) - ((this.wrappedLines.size() * this.font.getHeight()) >> 1);
        graphics.setFont(this.font);
        for (int i = 0; i < this.wrappedLines.size(); i++) {
            graphics.drawString((String) this.wrappedLines.elementAt(i), this.screenWidth >> 1, top, Graphics.HCENTER | Graphics.TOP);
            top += this.font.getHeight();
        }
    }

    /**
     * Counts confirmed rows of the selected slot only.
     */
    private int countConfirmed() {
        int confirmedCount = 0;
        for (int i = 8; i >= 0; i--) {
            if (this.confirmed[this.selectedSlot][i]) {
                confirmedCount++;
            }
        }
        return confirmedCount;
    }

    static StringBuffer getSecondInput(HighScoreCanvas canvas) {
        return canvas.secondInput;
    }

    /**
     * Starts a CheckMatchThread on this canvas and returns at once.
     */
    private void startSync() {
        new CheckMatchThread(this).start();
    }

    static String[][] getPlayerNames(HighScoreCanvas canvas) {
        return canvas.playerNames;
    }

    /**
     * Name of the selected slot for the service: slot 0 is the prefix alone, slot 1 appends "2",
     * and slot 2 appends "3".
     */
    private String storeName() {
        return this.storePrefix + (this.selectedSlot > 0 ? String.valueOf(this.selectedSlot + 1) : "");
    }

    static String[][] getPlayerNicks(HighScoreCanvas canvas) {
        return canvas.playerNicks;
    }

    /**
     * Reads the selected slot's record from store "HS" followed by the slot number, without
     * creating the store. The layout must match saveScores field for field: for each row two ints,
     * two UTF strings, an int and two booleans, then lastPlayerName.
     */
    private void loadScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("HS" + this.selectedSlot, false);
            RecordEnumeration enu = rs.enumerateRecords(null, null, false);
            // The first record found is the slot's record. Its id is kept so saveScores overwrites
            // it instead of adding another.
            this.recordIds[this.selectedSlot] = enu.nextRecordId();
            byte[] b = rs.getRecord(this.recordIds[this.selectedSlot]);
            DataInputStream s = new DataInputStream(new ByteArrayInputStream(b));
            for (int i = 0; i < 9; i++) {
                this.serverIds[this.selectedSlot][i] = s.readInt();
                this.ranks[this.selectedSlot][i] = s.readInt();
                this.playerNames[this.selectedSlot][i] = s.readUTF();
                this.playerNicks[this.selectedSlot][i] = s.readUTF();
                this.scores[this.selectedSlot][i] = s.readInt();
                this.confirmed[this.selectedSlot][i] = s.readBoolean();
                this.editable[this.selectedSlot][i] = s.readBoolean();
            }
            lastPlayerName = s.readUTF();
            rs.closeRecordStore();
        } catch (Exception e) {
            // missing or unreadable store: write the defaults
            saveScores();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable th) {
                // the store may already be closed or was never opened
            }
        }
    }

    static boolean[][] getEditable(HighScoreCanvas canvas) {
        return canvas.editable;
    }

    /**
     * Switches state and sets up what the new state needs. States 0, 1, 3, 5 and 8 start a new
     * loop thread, and assigning gameThread makes any older loop exit at its next check, since
     * runLoop runs only while gameThread is its own thread. All other states clear gameThread,
     * stopping the loop, and states 4, 6 and 7 only prepare their message.
     */
    private void setState(int newState) {
        this.state = newState;
        switch (this.state) {
            case 0:
            case 1:
                this.gameThread = new Thread(this);
                this.gameThread.start();
                return;
            case 3:
                // Messages are wrapped to the screen width less 20 pixels, the same margin as the
                // input boxes.
                this.wrappedLines = wrapText(MainMidlet.canvas.optionTexts[infoCheckingIndex].toCharArray(), this.font, this.screenWidth - 20);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                return;
            case 4:
                this.wrappedLines = wrapText(MainMidlet.canvas.optionTexts[infoNickRequiredIndex].toCharArray(), this.font, this.screenWidth - 20);
                break;
            case 5:
                this.wrappedLines = wrapText(MainMidlet.canvas.optionTexts[infoSaveInProgressIndex].toCharArray(), this.font, this.screenWidth - 20);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                return;
            case 6:
                this.wrappedLines = wrapText(MainMidlet.canvas.optionTexts[errorConnectionIndex].toCharArray(), this.font, this.screenWidth - 20);
                break;
            case 7:
                this.wrappedLines = wrapText(MainMidlet.canvas.optionTexts[errorInvalidIndex].toCharArray(), this.font, this.screenWidth - 20);
                break;
            // The forward message is shown as one line, without wrapping.
            case 8:
                this.wrappedLines = new Vector();
                this.wrappedLines.addElement(MainMidlet.canvas.optionTexts[infoForwardIndex]);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                return;
            case 9:
                this.gameThread = null;
                return;
            default:
                break;
        }
        this.gameThread = null;
    }

    /**
     * Sends "add,name,nick,store,score" for a row. Returns -1 when there is no reply or it starts
     * with the error prefix, 0 when it starts with the OK prefix, and 1 for any other reply. The
     * id after the OK prefix is stored for the row at selectedRow; a non-numeric id is ignored and
     * the result is still 0.
     */
    private int uploadScore(int row) {
        int result = 0;
        String response = httpGet(scoreServiceUrl + toHexString(scrambleChars(("add," + this.playerNames[this.selectedSlot][row] + "," + this.playerNicks[this.selectedSlot][row] + "," + storeName() + "," + String.valueOf(this.scores[this.selectedSlot][row])).toCharArray())), true);
        if (response == null || response.startsWith(responseErrPrefix)) {
            result = -1;
        } else if (response.startsWith(responseOkPrefix)) {
            try {
                this.serverIds[this.selectedSlot][this.selectedRow] = Integer.parseInt(response.substring(responseOkPrefix.length()));
            } catch (Exception e) {
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Rows without a server id hold -1, so a search for -1 returns the first such row.
     */
    private int findIndexByServerId(int serverId) {
        for (int i = 0; i < 9; i++) {
            if (this.serverIds[this.selectedSlot][i] == serverId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first row whose score is strictly lower, so an equal score goes below the
     * existing ones: with scores 50, 40, 30 a score of 40 returns 2. Returns -1 when the score
     * beats no row, including row 8.
     */
    private int findInsertIndex(int score) {
        for (int i = 0; i < 9; i++) {
            if (score > this.scores[this.selectedSlot][i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the thread started by setState until gameThread points elsewhere. Each pass renders,
     * then waits. It waits 500 ms while toggling the cursor in states 0 and 1, or 100 ms while
     * moving the strip in states 3, 5 and 8. In any other state it renders again without waiting.
     */
    public final void runLoop() {
        while (this.gameThread == Thread.currentThread()) {
            Thread.yield();
            render();
            switch (this.state) {
                case 0:
                case 1:
                    this.cursorOn = !this.cursorOn;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    break;
                case 3:
                case 5:
                case 8:
                    this.animOffset++;
                    if (this.animOffset == this.cellSize << 1) {
                        this.animOffset = 0;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Redraws the whole canvas for the current state into the GameCanvas buffer and flushes it at
     * the end. In landscape only a warning image is drawn.
     */
    public final void render() {
        this.screenGraphics = getGraphics();
        Graphics g = this.screenGraphics;
        // Wider than tall counts as landscape; on the first frame of each change the matching
        // notify method runs.
        if (getWidth() > getHeight()) {
            if (!isLandscape) {
                hideNotify();
            }
            isLandscape = true;
        } else {
            if (isLandscape) {
                showNotify();
            }
            isLandscape = false;
        }
        if (!isLandscape) {
            switch (this.state) {
                case 0:
                case 1:
                    // State 0 shows only the first field; state 1 adds the second.
                    if (this.state == 0) {
                        drawKeyboard(g);
                    }
                    this.menuPainter.paint(g);
                    g.setFont(this.font);
                    boolean firstActive = this.activeField == 0;
                    g.setColor(this.firstTextColor);
                    g.drawString(MainMidlet.canvas.optionTexts[0], this.firstLabelX, this.firstLabelY, Graphics.TOP | Graphics.LEFT);
                    this.menuPainter.paintRegion(g, this.firstBoxX, this.firstBoxY, this.firstBoxWidth, this.rowHeight);
                    g.drawString(this.firstInput.toString(), this.firstBoxX + 3, this.firstBoxY + 3, Graphics.TOP | Graphics.LEFT);
                    if (firstActive && this.cursorOn) {
                        // The cursor is drawn after the full text, not at caretPos.
                        int cursorX = this.firstBoxX + 3 + this.font.stringWidth(this.firstInput.toString());
                        g.drawLine(cursorX, this.firstBoxY + 3, cursorX, this.firstBoxY + 3 + this.font.getHeight());
                    }
                    if (this.state == 1) {
                        g.setFont(this.font);
                        boolean secondActive = this.activeField == 1;
                        g.setColor(this.secondTextColor);
                        g.drawString(MainMidlet.canvas.optionTexts[secondInputLabelIndex], this.secondLabelX, this.secondLabelY, Graphics.TOP | Graphics.LEFT);
                        this.menuPainter.paintRegion(g, this.secondBoxX, this.secondBoxY, this.secondBoxWidth, this.rowHeight);
                        g.drawString(this.secondInput.toString(), this.secondBoxX + 3, this.secondBoxY + 3, Graphics.TOP | Graphics.LEFT);
                        if (secondActive && this.cursorOn) {
                            int secondCursorX = this.secondBoxX + 3 + this.font.stringWidth(this.secondInput.toString());
                            g.drawLine(secondCursorX, this.secondBoxY + 3, secondCursorX, this.secondBoxY + 3 + this.font.getHeight());
                        }
                    }
                    drawKeyboard(g);
                    this.menuPainter.paintLabel(g, MainMidlet.canvas.optionTexts[leftSoftKeyIndex]);
                    // With nothing typed the label shows the back text, matching keyPressed, where
                    // the back key then leaves editing instead of deleting.
                    this.menuPainter.paintTitle(g, MainMidlet.canvas.optionTexts[this.caretPos == 0 ? backLabelIndex : rightSoftKeyIndex]);
                    break;
                case 2:
                    this.menuPainter.paint(g);
                    int itemWidth = this.listWidth;
                    // Same row height as the input boxes.
                    int itemHeight = this.font.getHeight() + 6;
                    // The rank column is wide enough for "999" plus 3 pixels on each side.
                    int rankWidth = this.font.stringWidth("999") + 3 + 3;
                    // Scrolls only when the selected row would pass the list bottom. With
                    // itemHeight 26, listHeight 200 and row 8 selected, 9 * 26 = 234 exceeds 200,
                    // so the list shifts up by 34 and the selected row ends flush with the bottom.
                    int scrollOffset = (this.selectedRow + 1) * itemHeight > this.listHeight ? this.listHeight - ((this.selectedRow + 1) * itemHeight) : 0;
                    if (scrollOffset > 0) {
                        System.out.println("sipkaaa");
                    }
                    // After the translation, the clip at -scrollOffset keeps the visible window at
                    // the same place on screen.
                    g.translate(0, this.listOffsetY + scrollOffset);
                    g.setFont(this.font);
                    g.setClip(0, -scrollOffset, this.listWidth, this.listHeight);
                    // Scores are right-aligned 6 pixels inside the list's right edge.
                    int scoreLeft = this.listWidth - 3 - 3;
                    boolean ellipsisDrawn = false;
                    boolean selectedEllipsis = false;
                    for (int i = 0; i < 9; i++) {
                        int top = itemHeight * i;
                        // Row i is drawn normally unless it is the first row whose next row has
                        // rank -1, or a rank more than one above its own; that row is replaced by
                        // "...". With ranks 5, 6, 42 in rows 4 to 6, row 5 shows "..." and row 6
                        // shows 42.
                        if (ellipsisDrawn || i >= 8 || !(this.ranks[this.selectedSlot][i + 1] == -1 || this.ranks[this.selectedSlot][i + 1] > this.ranks[this.selectedSlot][i] + 1)) {
                            this.menuPainter.paintSelected(g, top, itemWidth, itemHeight, i == this.selectedRow);
                            String scoreStr = String.valueOf(this.scores[this.selectedSlot][i]);
                            int scoreWidth = this.font.stringWidth(scoreStr);
                            if (this.ranks[this.selectedSlot][i] != -1) {
                                g.drawString(String.valueOf(this.ranks[this.selectedSlot][i]), rankWidth - 3, top + 3, Graphics.TOP | Graphics.RIGHT);
                            }
                            // The name may use the width between the rank column and the
                            // right-aligned score.
                            String displayName = this.playerNames[this.selectedSlot][i];
                            int maxNameWidth = scoreLeft - scoreWidth;
                            int maxNameX = maxNameWidth - rankWidth;
                            int nameLength = displayName.length();
                            int cutChars = 0;
                            String candidate;
                            // shorten the name with "..." until it fits before the score
                            while (true) {
                                if (cutChars >= nameLength) {
                                    // If even one character plus "..." does not fit, up to three
                                    // characters are shown without the ellipsis.
                                    candidate = displayName.substring(0, nameLength >= 3 ? 3 : nameLength);
                                    break;
                                }
                                candidate = displayName.substring(0, nameLength - cutChars);
                                if (cutChars > 0) {
                                    candidate = candidate.concat("...");
                                }
                                if (this.font.stringWidth(candidate) < maxNameX) {
                                    break;
                                }
                                cutChars++;
                            }
                            g.drawString(candidate, rankWidth, top + 3, Graphics.TOP | Graphics.LEFT);
                            g.drawString(scoreStr, scoreLeft, top + 3, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            this.menuPainter.paintSelected(g, top, itemWidth, itemHeight, i == this.selectedRow);
                            g.drawString("...", rankWidth, top + 3, Graphics.TOP | Graphics.LEFT);
                            selectedEllipsis = i == this.selectedRow;
                            ellipsisDrawn = true;
                        }
                    }
                    // Undoes the translation and clip before the soft keys are drawn in screen
                    // coordinates.
                    g.translate(0, -this.listOffsetY - scrollOffset);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.menuPainter.paintLabel(g, MainMidlet.canvas.optionTexts[softKeyIndex]);
                    // The right label depends on the selected row only when powEnabled is set.
                    if (CardMatchCanvas.powEnabled) {
                        this.menuPainter.paintTitle(g, MainMidlet.canvas.optionTexts[(this.editable[this.selectedSlot][this.selectedRow] || selectedEllipsis) ? onlineLabelIndex : sendLabelIndex]);
                        break;
                    }
                    break;
                case 3:
                case 5:
                case 8:
                    this.menuPainter.paint(g);
                    drawMessageLines(g);
                    // Alternate cells of the strip are filled, starting with the first, and all
                    // are shifted right by animOffset. Because the offset wraps at two cells, the
                    // pattern loops without a jump.
                    g.setClip(this.gridLeft, this.gridTop, this.gridWidth, this.cellSize);
                    g.setColor(this.cursorColor);
                    boolean filled = true;
                    for (int col = 0; col <= this.screenWidth / this.cellSize; col++) {
                        if (filled) {
                            g.fillRect((this.cellSize * col) + this.animOffset, this.gridTop, this.cellSize, this.cellSize);
                        }
                        filled = !filled;
                    }
                    break;
                // State 4 draws the keyboard and then falls through to the message drawing shared
                // with states 6 and 7.
                case 4:
                    drawKeyboard(g);
                case 6:
                case 7:
                    this.menuPainter.paint(g);
                    drawMessageLines(g);
                    break;
                case 9:
                    this.menuPainter.paint(g);
                    CardMatchCanvas.textWrapper.rightAligned = true;
                    CardMatchCanvas.textWrapper.setFont(CardMatchCanvas.smallFont);
                    g.setColor(MainMidlet.instance.bgColor);
                    // The box height is the wrapped help text less two lines, in menu-font height,
                    // plus one arrow height, and the box is centred vertically. The outline is
                    // drawn just inside the fill.
                    g.fillRect(2, (((SoftKeyBar.screenHeight - ((CardMatchCanvas.helpLines.size() - 2) * CardMatchCanvas.menuFont.getHeight())) - CardMatchCanvas.arrowHeight) >> 1), SoftKeyBar.screenWidth - 4, ((CardMatchCanvas.helpLines.size() - 2) * CardMatchCanvas.menuFont.getHeight()) + CardMatchCanvas.arrowHeight);
                    g.setColor(MainMidlet.instance.lineColor);
                    g.drawRect(5, (((SoftKeyBar.screenHeight - ((CardMatchCanvas.helpLines.size() - 2) * CardMatchCanvas.menuFont.getHeight())) - CardMatchCanvas.arrowHeight) >> 1) + 2, SoftKeyBar.screenWidth - 10, (((CardMatchCanvas.helpLines.size() - 2) * CardMatchCanvas.menuFont.getHeight()) - 5) + CardMatchCanvas.arrowHeight);
                    g.setColor(MainMidlet.instance.fontColor);
                    g.setFont(CardMatchCanvas.smallFont);
                    CardMatchCanvas.textWrapper.drawPage(CardMatchCanvas.helpLines, 0, CardBoard.borderMargin, (SoftKeyBar.screenHeight - (CardMatchCanvas.helpLines.size() - 2) * CardMatchCanvas.menuFont.getHeight()) >> 1, CardBoard.usableWidth, SoftKeyBar.screenHeight - MainMidlet.canvas.backImage.getHeight() - (CardMatchCanvas.arrowHeight << 1), g);
                    MainMidlet.canvas.drawSoftkeys(g);
                    break;
                default:
                    break;
            }
        } else {
            // The warning image is loaded once into a shared field and reused. If loading fails
            // only black is drawn, and the next frame tries again.
            if (MainMidlet.canvas.landscapeImage == null) {
                try {
                    MainMidlet.canvas.landscapeImage = Image.createImage("/warning_landscape.png");
                } catch (IOException e) {
                    CardMatchCanvas.log("Exception :" + e);
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (MainMidlet.canvas.landscapeImage != null) {
                g.drawImage(MainMidlet.canvas.landscapeImage, (getWidth() - MainMidlet.canvas.landscapeImage.getWidth()) >> 1, (getHeight() - MainMidlet.canvas.landscapeImage.getHeight()) >> 1, 0);
            }
        }
        // Copies the off-screen buffer to the display; nothing drawn above is visible before this
        // call.
        flushGraphics();
    }

    /**
     * A positive score qualifies when it beats row 8 or fewer than three rows are confirmed. With
     * row 8 at 120 and three confirmed rows, 121 qualifies and 120 does not.
     */
    public final boolean canAddScore(int score) {
        return (this.scores[this.selectedSlot][8] < score || countConfirmed() < 3) && score > 0;
    }

    /**
     * Writes the selected slot in the layout loadScores reads, creating store "HS" plus the slot
     * number when needed. The first save adds a record and keeps its id in recordIds; later saves
     * overwrite that record instead of adding one.
     */
    public final void saveScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("HS" + this.selectedSlot, true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(b);
            for (int i = 0; i < 9; i++) {
                s.writeInt(this.serverIds[this.selectedSlot][i]);
                s.writeInt(this.ranks[this.selectedSlot][i]);
                s.writeUTF(this.playerNames[this.selectedSlot][i]);
                s.writeUTF(this.playerNicks[this.selectedSlot][i]);
                s.writeInt(this.scores[this.selectedSlot][i]);
                s.writeBoolean(this.confirmed[this.selectedSlot][i]);
                s.writeBoolean(this.editable[this.selectedSlot][i]);
            }
            s.writeUTF(lastPlayerName);
            if (this.recordIds[this.selectedSlot] == -1) {
                this.recordIds[this.selectedSlot] = rs.addRecord(b.toByteArray(), 0, b.toByteArray().length);
            } else {
                rs.setRecord(this.recordIds[this.selectedSlot], b.toByteArray(), 0, b.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // scores stay unsaved
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable th) {
                // the store may already be closed or was never opened
            }
        }
    }

    /**
     * Adds a qualifying score as a confirmed, non-editable row named lastPlayerName, then opens
     * editing on the row insertScore selected. setState(0) runs first, so the blinking loop is
     * already going when editing begins.
     */
    public final void beginAddScore(int score) {
        if (canAddScore(score)) {
            setState(0);
            insertScore(-1, lastPlayerName, "", score, true, false);
            startEditing(this.playerNames[this.selectedSlot][this.selectedRow], this.playerNicks[this.selectedSlot][this.selectedRow], 0);
            // When the table is shown again, its left label uses leftSoftKeyIndex instead of
            // backLabelIndex.
            this.softKeyIndex = leftSoftKeyIndex;
        }
    }

    /**
     * Moving a label also moves its box to one font height below it; setFirstBoxX and
     * setSecondBoxX likewise keep the label 3 pixels right of its box.
     */
    public final void setFirstLabelY(int y) {
        this.firstLabelY = y;
        this.firstBoxY = this.firstLabelY + this.font.getHeight();
    }

    public final void setFirstBoxX(int x) {
        this.firstBoxX = x;
        this.firstLabelX = this.firstBoxX + 3;
    }

    public final void setSecondLabelY(int y) {
        this.secondLabelY = y;
        this.secondBoxY = this.secondLabelY + this.font.getHeight();
    }

    public final void setSecondBoxX(int x) {
        this.secondBoxX = x;
        this.secondLabelX = this.secondBoxX + 3;
    }

    /**
     * Runs when the canvas is hidden, and also from render on a switch to landscape. Unless
     * leavingMenu is set, the music stops and CardMatchCanvas flags are set, and leavingMenu is
     * reset in every case. The loop thread stops except in state 3.
     */
    @Override
    protected final void hideNotify() {
        if (!MainMidlet.leavingMenu) {
            CardMatchCanvas.warnDelay = 10;
            MusicPlayer.stopPlayer();
            CardMatchCanvas.musicPending = true;
        }
        MainMidlet.leavingMenu = false;
        if (this.state != 3) {
            this.gameThread = null;
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        switch (this.state) {
            case 0:
            case 1:
                // Kept to tell a repeat of the same key from a new one.
                String oldPressedChars = this.pressedChars;
                boolean textInputKey = true;
                switch (keyCode) {
                    case KEY_NUM0:
                        this.pressedChars = "0000";
                        break;
                    case KEY_NUM1:
                        this.pressedChars = "1111";
                        break;
                    case KEY_NUM2:
                        this.pressedChars = "ABC22";
                        break;
                    case KEY_NUM3:
                        this.pressedChars = "DEF33";
                        break;
                    case KEY_NUM4:
                        this.pressedChars = "GHI44";
                        break;
                    case KEY_NUM5:
                        this.pressedChars = "JKL55";
                        break;
                    case KEY_NUM6:
                        this.pressedChars = "MNO66";
                        break;
                    case KEY_NUM7:
                        this.pressedChars = "PQRS7";
                        break;
                    case KEY_NUM8:
                        this.pressedChars = "TUV88";
                        break;
                    case KEY_NUM9:
                        this.pressedChars = "WXYZ9";
                        break;
                    default:
                        textInputKey = false;
                        // Non-text keys clear the repeat state, so they are never taken as a
                        // repeat.
                        this.pressedChars = "";
                        this.lastKeyTime = 0;
                        break;
                }
                // A different key counts as a fresh press even within 500 ms.
                if (!oldPressedChars.equals(this.pressedChars)) {
                    this.lastKeyTime = 0;
                }
                // a repeated key within 500 ms cycles through the key's characters
                if (this.lastKeyTime + 500 < System.currentTimeMillis()) {
                    if (textInputKey) {
                        typeChar(this.activeField, true);
                    } else {
                        // 9999 marks no game action. Select and back are not mapped, so neither
                        // can also act as a direction.
                        int gameAction = 9999;
                        if (!(Math.abs(keyCode) == this.selectKey || Math.abs(keyCode) == this.backKey)) {
                            gameAction = getGameAction(keyCode);
                        }
                        // Back with an empty field returns to the table without saving.
                        if (this.caretPos == 0 && Math.abs(keyCode) == this.backKey) {
                            setState(2);
                            render();
                        } else if ((this.caretPos != 0 || gameAction != LEFT) && Math.abs(keyCode) != this.backKey) {
                            if (gameAction == DOWN) {
                                if (this.state == 1 && this.activeField == 0) {
                                    startEditing(this.firstInput.toString(), this.secondInput.toString(), 1);
                                }
                            } else if (gameAction == UP) {
                                if (this.state == 1 && this.activeField == 1) {
                                    startEditing(this.firstInput.toString(), this.secondInput.toString(), 0);
                                }
                            } else if (Math.abs(keyCode) == this.selectKey) {
                                // In state 1 the row's name becomes lastPlayerName and startSync
                                // runs. In state 0 the typed name is stored in the row and saved
                                // locally.
                                if (this.state == 1) {
                                    System.out.println("tralala");
                                    lastPlayerName = this.playerNames[this.selectedSlot][this.selectedRow];
                                    startSync();
                                } else {
                                    // -1 matches no case in render or runLoop, so the editing
                                    // screen is not redrawn while the slot is saved.
                                    this.state = -1;
                                    this.playerNames[this.selectedSlot][this.selectedRow] = this.firstInput.toString();
                                    lastPlayerName = this.playerNames[this.selectedSlot][this.selectedRow];
                                    saveScores();
                                    setState(2);
                                    render();
                                }
                            }
                        } else {
                            // Reached by back with text present: the character before the caret is
                            // removed, so "ANNA" with the caret at 4 becomes "ANN".
                            switch (this.activeField) {
                                case 0:
                                    if (this.caretPos > 0) {
                                        this.caretPos--;
                                        this.firstInput.deleteCharAt(this.caretPos);
                                        break;
                                    }
                                    break;
                                case 1:
                                    if (this.caretPos > 0) {
                                        this.caretPos--;
                                        this.secondInput.deleteCharAt(this.caretPos);
                                        break;
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    try {
                        // Repeat press: step to the next character of the key, wrapping at the
                        // end, and overwrite the last typed character. Pressing 2 three times
                        // quickly gives A, then B, then C in the same place.
                        this.charIndex++;
                        if (this.charIndex == this.pressedChars.length()) {
                            this.charIndex = 0;
                        }
                        typeChar(this.activeField, false);
                    } catch (Exception e) {
                        System.out.println("chyba else");
                    }
                }
                render();
                // Stamped after every key, so the 500 ms window counts from the last press.
                this.lastKeyTime = System.currentTimeMillis();
                return;
            case 2:
                int action = 9999;
                if (!(Math.abs(keyCode) == this.selectKey || Math.abs(keyCode) == this.backKey)) {
                    action = getGameAction(keyCode);
                }
                if (Math.abs(keyCode) == this.backKey) {
                    if (CardMatchCanvas.powEnabled) {
                        // lastSynced is true when the row is above row 8, has a rank, and the row
                        // under it has none.
                        boolean lastSynced = !(this.selectedRow >= 8 || this.ranks[this.selectedSlot][this.selectedRow] == -1 || this.ranks[this.selectedSlot][this.selectedRow + 1] != -1);
                        if (!this.editable[this.selectedSlot][this.selectedRow] && !lastSynced) {
                            // A row that is neither editable nor lastSynced is sent. A missing
                            // nick is first borrowed from other confirmed rows with the same name.
                            if (this.playerNicks[this.selectedSlot][this.selectedRow].equals("")) {
                                // take the nick only if all confirmed entries with this name agree on it
                                String nick = null;
                                String name = this.playerNames[this.selectedSlot][this.selectedRow];
                                int i = 0;
                                while (i < 9) {
                                    if (!this.confirmed[this.selectedSlot][i] || !this.playerNames[this.selectedSlot][i].equals(name) || this.playerNicks[this.selectedSlot][i].equals("")) {
                                        i++;
                                        continue;
                                    }
                                    if (nick != null && !nick.equals(this.playerNicks[this.selectedSlot][i])) {
                                        nick = null;
                                        break;
                                    }
                                    nick = this.playerNicks[this.selectedSlot][i];
                                    i++;
                                }
                                // With no usable nick, the nick-required message is shown instead.
                                if (nick == null || nick.equals("")) {
                                    setState(4);
                                    render();
                                    return;
                                }
                                this.playerNicks[this.selectedSlot][this.selectedRow] = nick;
                            }
                            // The row's name and nick are copied into the input buffers before the
                            // sync starts.
                            this.firstInput = new StringBuffer(this.playerNames[this.selectedSlot][this.selectedRow]);
                            this.secondInput = new StringBuffer(this.playerNicks[this.selectedSlot][this.selectedRow]);
                            startSync();
                            return;
                        }
                        // Otherwise the link text is wrapped for the help page of state 9.
                        CardMatchCanvas.textWrapper.clear();
                        CardMatchCanvas.textWrapper.setFont(CardMatchCanvas.menuFont);
                        CardMatchCanvas.helpLines = CardMatchCanvas.textWrapper.wrap(MainMidlet.canvas.linkText, CardBoard.usableWidth);
                        setState(9);
                        render();
                    }
                    return;
                }
                if (Math.abs(keyCode) == this.selectKey) {
                    System.out.println("BEHEHEHEHEHEHEHE");
                    // Marks the exit so hideNotify skips its music handling.
                    MainMidlet.leavingMenu = true;
                    this.menuPainter.reset();
                    return;
                } else if (action == DOWN || keyCode == KEY_NUM8) {
                    if (this.selectedRow < 8) {
                        this.selectedRow++;
                        render();
                    }
                    return;
                } else if (action == UP || keyCode == KEY_NUM2) {
                    if (this.selectedRow > 0) {
                        this.selectedRow--;
                        render();
                    }
                    return;
                } else if (action == LEFT) {
                    if (this.selectedSlot > 0) {
                        this.selectedSlot--;
                        render();
                    }
                    return;
                } else if (action == RIGHT && this.selectedSlot < this.slotCount - 1) {
                    this.selectedSlot++;
                    render();
                }
                return;
            case 4:
                // From the nick-required message, back opens editing on the nick field of the
                // selected row.
                if (Math.abs(keyCode) == this.backKey) {
                    setState(1);
                    startEditing(this.playerNames[this.selectedSlot][this.selectedRow], this.playerNicks[this.selectedSlot][this.selectedRow], 1);
                    render();
                    return;
                }
                return;
            case 6:
                if (Math.abs(keyCode) == this.backKey) {
                    setState(2);
                    render();
                }
                return;
            case 7:
                // Back from the invalid-entry message returns to the nick-required one.
                if (Math.abs(keyCode) == this.backKey) {
                    setState(4);
                    render();
                }
                return;
            case 9:
                if (Math.abs(keyCode) == this.backKey) {
                    setState(2);
                    render();
                    return;
                } else if (Math.abs(keyCode) == this.selectKey) {
                    // Select on the link page shows the forward message and starts a
                    // HideCardsThread on this canvas.
                    setState(8);
                    new HideCardsThread(this).start();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        if (y > SoftKeyBar.screenHeight - CardMatchCanvas.knobHeight) {
            if (x < SoftKeyBar.leftBarEnd) {
                keyPressed(MainMidlet.leftSoftKey);
            }
            if (x > SoftKeyBar.rightBarStart) {
                keyPressed(MainMidlet.rightSoftKey);
            }
        }
        switch (this.state) {
            case 0:
            case 1:
                // The row is counted in key heights from keyboardTop. Bounds are strict, so a tap
                // on a key's outer edge selects nothing. With keyCell 22 and keyboardLeft 10, a
                // top-row tap at x = 60 gives (60 - 10) / 22 = 2, the "E" key.
                if (y > SoftKeyBar.screenHeight - this.keyboardHeight && y < SoftKeyBar.screenHeight - this.keyCell) {
                    this.keyboardRow = (y - (SoftKeyBar.screenHeight - this.keyboardHeight)) / this.keyCell;
                    if (this.keyboardRow == 0 && x > this.keyboardLeft && x < this.keyboardLeft + (this.keyCell * 10)) {
                        this.selectedKey = (x - this.keyboardLeft) / this.keyCell;
                    }
                    // The second and third rows subtract their half-key and one-and-a-half-key
                    // offsets, then add 10 and 19 to reach their labels.
                    if (this.keyboardRow == 1 && x > (this.keyCell >> 1) + this.keyboardLeft && x < this.keyboardLeft + (this.keyCell >> 1) + (this.keyCell * 9)) {
                        this.selectedKey = ((x - (this.keyboardLeft + (this.keyCell >> 1))) / this.keyCell) + 10;
                    }
                    if (this.keyboardRow == 2 && x > this.keyboardLeft + this.keyCell + (this.keyCell >> 1) && x < this.keyboardLeft + this.keyCell + (this.keyCell >> 1) + (this.keyCell * 7)) {
                        this.selectedKey = (x - this.keyboardLeft - this.keyCell - (this.keyCell >> 1)) / this.keyCell + 19;
                    }
                    // A tap anywhere on the space bar selects index 26.
                    if (this.keyboardRow == 3 && x > this.keyboardLeft + (this.keyCell << 1) + (this.keyCell >> 1) && x < this.keyboardLeft + (this.keyCell << 1) + (this.keyCell >> 1) + (this.keyCell * 7)) {
                        this.selectedKey = 26;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // In the table, taps in the centre column act as up near the top and as down near
                // the bottom. Taps in the top strip on the left or right arrow change the slot.
                if (y < SoftKeyBar.screenHeight - CardMatchCanvas.menuFont.getHeight() && y > CardMatchCanvas.knobHeight - 3) {
                    if (x > (SoftKeyBar.screenWidth >> 1) - CardMatchCanvas.yesNoWidth && x < (SoftKeyBar.screenWidth >> 1) + CardMatchCanvas.yesNoWidth) {
                        if (y > CardMatchCanvas.knobHeight - 3 && y < (CardMatchCanvas.knobHeight - 3) + CardMatchCanvas.yesNoHeight) {
                            keyPressed(KEY_NUM2);
                        }
                        if (y > (SoftKeyBar.screenHeight - CardMatchCanvas.knobHeight) - CardMatchCanvas.arrowHeight && y < ((SoftKeyBar.screenHeight - CardMatchCanvas.knobHeight) - CardMatchCanvas.arrowHeight) + CardMatchCanvas.yesNoHeight) {
                            keyPressed(KEY_NUM8);
                            return;
                        }
                        return;
                    }
                    return;
                } else if (y >= CardMatchCanvas.knobHeight) {
                    return;
                } else {
                    if (x < (CardMatchCanvas.arrowWidth << 1) && this.selectedSlot > 0) {
                        this.selectedSlot--;
                        render();
                    }
                    if (x > SoftKeyBar.screenWidth - (CardMatchCanvas.arrowWidth << 1) && this.selectedSlot < this.slotCount - 1) {
                        this.selectedSlot++;
                        render();
                        return;
                    }
                    return;
                }
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                return;
            case 4:
                // The same keyboard hit test as in states 0 and 1, since state 4 draws the
                // keyboard too.
                if (y > SoftKeyBar.screenHeight - this.keyboardHeight && y < SoftKeyBar.screenHeight - this.keyCell) {
                    this.keyboardRow = (y - (SoftKeyBar.screenHeight - this.keyboardHeight)) / this.keyCell;
                    if (this.keyboardRow == 0 && x > this.keyboardLeft && x < this.keyboardLeft + (this.keyCell * 10)) {
                        this.selectedKey = (x - this.keyboardLeft) / this.keyCell;
                    }
                    if (this.keyboardRow == 1 && x > (this.keyCell >> 1) + this.keyboardLeft && x < this.keyboardLeft + (this.keyCell >> 1) + (this.keyCell * 9)) {
                        this.selectedKey = ((x - (this.keyboardLeft + (this.keyCell >> 1))) / this.keyCell) + 10;
                    }
                    if (this.keyboardRow == 2 && x > this.keyboardLeft + this.keyCell + (this.keyCell >> 1) && x < this.keyboardLeft + this.keyCell + (this.keyCell >> 1) + (this.keyCell * 7)) {
                        this.selectedKey = (x - this.keyboardLeft - this.keyCell - (this.keyCell >> 1)) / this.keyCell + 19;
                    }
                    if (this.keyboardRow == 3 && x > this.keyboardLeft + (this.keyCell << 1) + (this.keyCell >> 1) && x < this.keyboardLeft + (this.keyCell << 1) + (this.keyCell >> 1) + (this.keyCell * 7)) {
                        this.selectedKey = 26;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        if (this.selectedKey != -99) {
            this.pressedChars = this.keyLabels[this.selectedKey];
            this.charIndex = 0;
            typeChar(this.activeField, true);
            this.selectedKey = -99;
        }
    }

    @Override
    public final void run() {
        try {
            runLoop();
        } catch (Throwable th) {
            CrashReporter.crashReport(th);
        }
    }

    @Override
    protected final void showNotify() {
        CardMatchCanvas.hidden = false;
        if (this.state != 3) {
            setState(this.state);
        }
    }

    @Override
    protected final void sizeChanged(int w, int h) {
        render();
    }
}

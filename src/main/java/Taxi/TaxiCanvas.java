/*
 * Runs a full-screen quiz game on a MIDP canvas. It has a title menu, an intro text, a list of
 * question sets, the question screen with four answers and two one-time helpers, a pause dialog,
 * win and game-over panels, a score table and a help page. A game thread repeats handleInput,
 * updateClock and updateTimers, then asks for a repaint and waits for paint to draw the frame, so
 * logic and drawing take turns. Screens change through setScreenState, and animations are eased
 * from gameTime minus stored timestamps, where -1 means no timestamp.
 */
package Taxi;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDletStateChangeException;

public final class TaxiCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    /**
     * Thread that executes run; created and started in start.
     */
    public volatile Thread gameThread = null;
    /**
     * Loop condition of run; once it is false the loop ends and the MIDlet is destroyed.
     */
    public boolean running;
    /**
     * Current screen, as dispatched by paint and handleInput: 0 title menu, 1 intro text, 2
     * question-set list, 3 play, 4 pause dialog, 5 game over, 6 win, 7 score table, 8 help.
     */
    int screenState = 0;
    private boolean paused = false;
    /**
     * Drives the hint, the double helper and buildStageOrder; reseeded from the wall clock in
     * loadResources.
     */
    public Random rng = new Random();
    static String charset;
    /**
     * Game clock in ms; updateClock adds elapsed wall time only while paused is false, and every
     * animation timestamp is compared against it.
     */
    public static long gameTime = 0L;
    static int lineHeight;
    /**
     * Wall-clock ms at start; lastTick holds the ms since startTime at the previous clock update,
     * so only the difference is added to gameTime.
     */
    public static long startTime;
    private Random random;
    /**
     * Regions of the sprite sheet by index; frames, arrows, digits, icons and font glyphs all
     * refer to this array.
     */
    static ClipRect[] sprites;
    public Hashtable imageCache;
    /**
     * Maps an image path to a table of integer key to ClipRect; filled by loadPageTables.
     */
    public static Hashtable pageTables;
    /**
     * Pre-rendered text pages keyed by text id; cacheTextPage stores them, getPageImage reads
     * them, and building a page again under the same id replaces the old one.
     */
    public Hashtable textImages;
    /**
     * Set by run before repaint and cleared by paint; run waits while it is true, so the next
     * logic step starts only after a paint has finished.
     */
    private boolean frameReady;
    private static Player music;
    static long lastTick;
    /**
     * Logical screen size used for all layout; paint copies screenHeightDefault into screenHeight
     * at the start of every frame.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int screenHeightDefault = 208;

    /**
     * One pending key: 1 up, 2 down, 4 left, 8 right, 16 select, 32 star, 64 pound, 0 none.
     * keyPressed records a key only while this is 0, and handleInput clears it, so a second press
     * before the next step is dropped.
     */
    private byte keyFlags = 0;
    /**
     * Texts of the four answers of the current question, filled by setMenuLabels.
     */
    private String[] menuLabels = { "", "", "", "" };
    /**
     * pendingId is the text id of the current question page (-1 when none), selectedIndex the
     * highlighted answer 0..3, correctIndex the right answer.
     */
    private int pendingId = -1, selectedIndex = 0, correctIndex = 0;
    /**
     * Durations are in ms and the rest are pixel offsets; timeLimit0, timeLimit1 and timeLimit2
     * are the answer time for difficulty 0, 1 and 2.
     */
    int slideDuration = 300, exitDuration = 1000, enterDuration = 1000,
            fadeDuration = 1000, bannerDuration = 1000, scrollDuration = 300,
            choiceDelay = 2000, resultDelay = 2000, flashDuration = 600,
            timeLimit0 = 15000, timeLimit1 = 13000, timeLimit2 = 10000,
            scrollCycle = 9000, marginPad = 15, smallPad = 2, rowGap = 4,
            margin = 4, leftMargin = 2, spacing = 2, sidePad = 4, innerPad = 4,
            scrollStep = 30, dragStep = 11, itemGap = 6, cellPad = 5,
            labelGap = 3, stageCountX = 23, stageCountY = 9, fillX = 57,
            fillY = 7, gaugeHeight = 12, gaugeWidth = 5, resultX = 9, resultY = 9,
            livesX = 66, livesY = 9, vgap = 5, hgap = 2, boxPad = 8,
            panelMargin = 10, lineGap = 6, textInset = 6, tinyGap = 2,
            panelPad = 8;

    private boolean optionOn = false;
    boolean animate = true;
    /**
     * Interface texts, each read from the string table by loadTexts.
     */
    String startLabel, optionOnLabel, optionOffLabel, scoresLabel, helpLabel,
            exitLabel, introText, headerTop, headerBottom,
            winPrefix, winMiddle, winSuffix, footerText, winTitle,
            gameOverTitle, gameOverBody, scoreHeader, helpText;
    /**
     * Focus areas of the play screen that cursor selects: 0 hint icon, 1 double icon, 2 question
     * text, 3 answer list; cursor starts on 3.
     */
    static final int[] rowKinds = { 0, 1, 2, 3 };
    int cursor = 3;
    /**
     * Sprite indices of the animated arrow; pickFrame over 1000 ms shows each entry for 250 ms, so
     * 38 appears between 37 and 39 and back.
     */
    static final int[] animFrames = { 37, 38, 39, 38 };
    Image backImage = null;
    static int fontIndex = 0;
    /**
     * Text ids of the title rows from top to bottom; handleInput maps 2 to the intro, 4 to scores,
     * 5 to help, 6 to exit and 3 to the option toggle.
     */
    private final int[] menuIds = { 2, 4, 5, 6 };
    /**
     * Current and previous title row, so the arrow pair can slide from one to the other for
     * slideDuration after lastSelectTime.
     */
    private int menuCursor = 0, lastMenuCursor = 1;
    /**
     * scrollStartTime is the start of the title exit animation, -1 while the menu accepts input.
     */
    private long lastSelectTime = -1L, scrollStartTime = -1L;
    /**
     * Confirms the name text box; commandAction compares commands against it by identity.
     */
    private static final Command okCommand = new Command("Ok", Command.OK, 0);

    /**
     * Screen to enter after the title exit animation, or after the pause dialog closes (3 resume,
     * 0 title).
     */
    private int pendingScreen = -1;
    /**
     * gameTime when the current screen was entered; entry animations and the one-second input
     * guards count from it.
     */
    private long stateStart = -1L;
    /**
     * Intro page scrolling: sliderPos is the offset, sliderTrack the visible height and sliderMax
     * the page height (both measured in the last paint), sliderTarget the end of a running scroll
     * animation or -1.
     */
    private int sliderPos = 0, sliderTrack = -1, sliderMax = -1,
            sliderTarget = -1;
    private long sliderTime = -1L;
    /**
     * Help page scrolling, with the same meaning as the slider fields: offset, visible height,
     * page height, target, start offset and start time.
     */
    private int sliderFrom = -1, listScroll = 0;
    private int listViewHeight = -1, listContentHeight = -1, listTarget = -1;
    private long listTargetTime = -1L;
    /**
     * stageRowsHeight is the visible height of the question-set list, measured in paint;
     * stageScroll is its offset and the other fields drive its scroll animation.
     */
    private int listStart = -1, stageRowsHeight = -1, stageScroll = -1;
    private int stageScrollTarget = -1, stageScrollFrom = -1;
    private long stageScrollTime = -1L;
    /**
     * Question text scrolling on the play screen, with visible and content heights measured during
     * paint.
     */
    private int textScroll = 0, textVisibleHeight = -1, textContentHeight = -1,
            textScrollTarget = -1, textScrollFrom = -1;
    /**
     * gameTime of the confirming key on the current screen; close animations run from it and
     * updateTimers changes screen when they end; -1 when nothing was pressed.
     */
    private long textScrollTime = -1L, pressTime = -1L;
    /**
     * gameTime and stateStart saved while the pause dialog shows and restored on resume.
     */
    private long savedGameTime = -1L, savedStateStart = -1L;
    /**
     * fireTime marks an answer or a timeout, recoilTime the start of the next question's
     * reopening, aimTime the start of the answer clock; each is -1 while inactive.
     */
    private long fireTime = -1L, recoilTime = -1L, aimTime = -1L;
    /**
     * hintTime is when the hint started showing, hintChoice the answer row it points at; hintUsed
     * allows one hint per game.
     */
    private long hintTime = -1L;
    private int hintChoice = -1;
    private boolean hintUsed = false;
    /**
     * doubleChoice and doubleAnswer are the two rows the double helper leaves visible; doubleUsed
     * allows it once per game.
     */
    private long doubleTime = -1L;
    private int doubleChoice = -1, doubleAnswer = -1;
    private boolean doubleUsed = false;
    /**
     * selectedSide is the pause dialog row (0 resume, 1 title); topCenterY and bottomCenterY are
     * that dialog's row centres, written by drawHeader and read by handleInput for the arrow
     * slide.
     */
    private int lives = 2, score = 0, selectedSide = 0, slideFrom = 0,
            slideTo = 0, topCenterY = -1, bottomCenterY = -1;
    private long slideTime = -1L;
    /**
     * Score table loaded on entering state 7: names at even positions and Integer scores at odd
     * ones.
     */
    private Vector resultPairs = null;
    /**
     * Column indices into menuTable. Row 0 is a header using selectedRow, heightSlot, widthSlot
     * and chosenSlot; the other rows use iconSlot to stageSlot, so heightSlot and textSlot share
     * index 1 in different rows.
     */
    private int selectedRow = 0, heightSlot = 1, widthSlot = 2,
            chosenSlot = 3, iconSlot = 0, textSlot = 1, imageSlot = 2,
            alignSlot = 3, iconXSlot = 4, iconYSlot = 5, textXSlot = 6,
            rowYSlot = 7, rowHeightSlot = 8, stageSlot = 9,
            alignLeft = 0, alignCenter = 1;
    /**
     * Question-set list. The header holds selected row 0, content height 0 until layout, row width
     * 160 until onStateEnter(2) and chosen row -1. Each set row holds an icon sprite, no text
     * label (-1), a description text id, left alignment, layout fields filled by layoutStageList,
     * and the question count, such as 15 for the first.
     */
    int[][] menuTable = { { 0, 0, 160, -1 }, { 161, -1, 10, alignLeft, 0, 0, 0, 0, 0, 15 },
        { 162, -1, 11, alignLeft, 0, 0, 0, 0, 0, 20 }, { 163, -1, 12, alignLeft, 0, 0, 0, 0, 0, 30 },
        { 164, -1, 13, alignLeft, 0, 0, 0, 0, 0, 10 }, { 165, -1, 14, alignLeft, 0, 0, 0, 0, 0, 10 },
        { 166, -1, 15, alignLeft, 0, 0, 0, 0, 0, 20 }, { 167, -1, 16, alignLeft, 0, 0, 0, 0, 0, 10 },
        { 168, -1, 17, alignLeft, 0, 0, 0, 0, 0, 15 }, { 169, -1, 18, alignLeft, 0, 0, 0, 0, 0, 25 },
        { 170, -1, 19, alignLeft, 0, 0, 0, 0, 0, 15 } };
    /**
     * Columns of stageTable: question text id, difficulty and index of the right answer.
     */
    int idColumn = 0, answerColumn = 2, typeColumn = 1;
    /**
     * Question bank. Answer texts use ids id+1000 to id+4000, so {1001, 0, 3} is an easy question
     * with answers 2001, 3001, 4001 and 5001, of which the fourth (index 3) is right.
     */
    int[][] stageTable = { { 1001, 0, 3 }, { 1002, 0, 0 }, { 1003, 0, 2 }, { 1004, 0, 1 },
        { 1005, 0, 2 }, { 1006, 0, 3 }, { 1007, 0, 1 }, { 1008, 0, 0 },
        { 1009, 0, 3 }, { 1010, 0, 1 }, { 1011, 0, 0 }, { 1012, 0, 2 },
        { 1013, 0, 3 }, { 1014, 0, 0 }, { 1015, 0, 2 }, { 1016, 0, 1 },
        { 1017, 0, 3 }, { 1018, 0, 1 }, { 1019, 0, 0 }, { 1020, 0, 2 },
        { 1021, 0, 1 }, { 1022, 0, 2 }, { 1023, 0, 0 }, { 1024, 0, 1 },
        { 1025, 0, 3 }, { 1026, 0, 1 }, { 1027, 0, 2 }, { 1028, 0, 2 },
        { 1029, 0, 0 }, { 1030, 0, 1 }, { 1031, 0, 3 }, { 1032, 0, 1 },
        { 1033, 0, 0 }, { 1034, 0, 2 }, { 1035, 0, 3 }, { 1036, 0, 3 },
        { 1037, 0, 2 }, { 1038, 0, 0 }, { 1039, 0, 2 }, { 1040, 0, 3 },
        { 1041, 0, 2 }, { 1042, 0, 0 }, { 1043, 0, 2 }, { 1044, 0, 3 },
        { 1045, 0, 1 }, { 1046, 0, 2 }, { 1047, 0, 0 }, { 1048, 0, 2 },
        { 1049, 0, 1 }, { 1050, 0, 0 }, { 1051, 0, 3 }, { 1052, 0, 2 },
        { 1053, 0, 1 }, { 1054, 0, 2 }, { 1055, 0, 3 }, { 1056, 0, 0 },
        { 1057, 0, 2 }, { 1058, 0, 0 }, { 1059, 0, 1 }, { 1060, 0, 3 },
        { 1061, 0, 2 }, { 1062, 0, 0 }, { 1063, 0, 1 }, { 1064, 0, 2 },
        { 1065, 0, 3 }, { 1066, 0, 0 }, { 1067, 0, 1 }, { 1068, 0, 2 },
        { 1069, 0, 3 }, { 1070, 0, 0 }, { 1071, 0, 1 }, { 1072, 0, 2 },
        { 1073, 0, 3 }, { 1074, 0, 0 }, { 1075, 0, 1 }, { 1100, 1, 2 },
        { 1103, 1, 2 }, { 1105, 1, 3 }, { 1106, 1, 0 }, { 1108, 1, 1 },
        { 1109, 1, 3 }, { 1110, 1, 0 }, { 1111, 1, 1 }, { 1112, 1, 3 },
        { 1113, 1, 0 }, { 1114, 1, 1 }, { 1115, 1, 2 }, { 1116, 1, 0 },
        { 1117, 1, 1 }, { 1118, 1, 2 }, { 1119, 1, 3 }, { 1120, 1, 0 },
        { 1121, 1, 1 }, { 1122, 1, 2 }, { 1123, 1, 3 }, { 1124, 1, 0 },
        { 1125, 1, 1 }, { 1126, 1, 2 }, { 1127, 1, 3 }, { 1128, 1, 0 },
        { 1129, 1, 2 }, { 1130, 1, 2 }, { 1131, 1, 3 }, { 1132, 1, 0 },
        { 1133, 1, 1 }, { 1134, 1, 2 }, { 1135, 1, 3 }, { 1136, 1, 0 },
        { 1137, 1, 1 }, { 1138, 1, 2 }, { 1139, 1, 3 }, { 1140, 1, 0 },
        { 1141, 1, 1 }, { 1142, 1, 2 }, { 1143, 1, 3 }, { 1201, 2, 0 },
        { 1202, 2, 1 }, { 1203, 2, 2 }, { 1204, 2, 3 }, { 1205, 2, 0 },
        { 1206, 2, 1 }, { 1207, 2, 2 }, { 1208, 2, 3 }, { 1209, 2, 0 },
        { 1210, 2, 1 }, { 1211, 2, 2 }, { 1212, 2, 3 }, { 1213, 2, 0 },
        { 1214, 2, 1 }, { 1215, 2, 0 }, { 1216, 2, 1 }, { 1217, 2, 2 },
        { 1218, 2, 3 }, { 1219, 2, 0 }, { 1220, 2, 1 }, { 1221, 2, 2 },
        { 1222, 2, 3 }, { 1223, 2, 1 }, { 1224, 2, 1 }, { 1225, 2, 2 },
        { 1226, 2, 3 } };
    /**
     * Indices into stageTable for the current game in play order; stageIndex is the position of
     * the question on screen.
     */
    int[] stageOrder = null;
    /**
     * Wrap widths for the question text, with and without room for the scroll track; both are set
     * in loadResources.
     */
    int stageIndex = 0, widthA = -1, widthB = -1;
    /**
     * Does all sprite, image and text drawing here and reads resource data; its clip rectangle
     * limits what drawFrame paints.
     */
    BitmapFont resourceLoader = new BitmapFont();

    public TaxiCanvas() {
        // Full-screen mode lets the canvas cover the whole display, matching the fixed layout
        // size.
        setFullScreenMode(true);
    }

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Stops the music player when it exists and is not closed; any exception ends the call
     * quietly, so pausing cannot fail because of the player.
     */
    private final void stopMusic() {
        try {
            if (music != null && music.getState() != Player.CLOSED)
                music.stop();
        } catch (Exception _ex) {
            return;
        }
    }

    final void resetScreen() {
        setDefaultSize();
    }

    /**
     * Texts must load first because the font charset comes from them and setCharset needs it; the
     * sprite sheet must exist before any width below is computed.
     */
    public final void loadResources() {
        loadTexts("/ingame.txt");
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        BitmapFont.canvas = this;
        imageCache = new Hashtable();
        pageTables = new Hashtable();
        textImages = new Hashtable();
        loadPageTables("/gfx.obj");
        sprites = resourceLoader.loadGlyphs("/ingame.png");
        resourceLoader.init();
        resourceLoader.setCharset(charset, sprites);
        // One intro scroll step moves three text lines.
        scrollStep = lineHeight * 3;
        backImage = loadImage("/back.png");
        resourceLoader.clip.set(0, 0, screenWidth, screenHeight);
        // Screen width minus both side pads, the two frame borders, the inner pads and the track
        // width; with 176 px, 4 px pads and 6 px borders and track, that is 176 - 8 - 12 - 8 - 6 =
        // 142.
        widthA = screenWidth - 2 * sidePad - sprites[5].width * 2 - innerPad * 2
                - sprites[11].width;
        widthB = screenWidth - 2 * sidePad - sprites[5].width * 2 - innerPad * 2;
        // A placeholder order until buildStageOrder makes one for the chosen set.
        stageOrder = new int[] { 0, 1, 2, 3 };
        stageIndex = 0;
        rng.setSeed(System.currentTimeMillis());
    }

    /**
     * Adds only the wall time since the previous update. With startTime 1000, lastTick 450 and now
     * 1500, delta is 50, gameTime grows by 50 and lastTick becomes 500; while paused, lastTick
     * still moves, so the paused span is never added later.
     */
    private final void updateClock() {
        long now = System.currentTimeMillis();
        if (lastTick != now - startTime) {
            if (!paused) {
                long delta = (now - startTime) - lastTick;
                gameTime += delta;
            }
            lastTick = now - startTime;
        }
    }

    public final void run() {
        // One logic step per frame: input, then the clock, then timers, so timers see the clock
        // updated after input was handled.
        while (running) {
            handleInput();
            updateClock();
            tick();
            frameReady = true;
            repaint();
            // wait releases the canvas monitor, which the synchronized paint needs; paint clears
            // frameReady and calls notifyAll to wake this loop.
            synchronized (this) {
                try {
                    while (frameReady)
                        wait();
                } catch (Throwable _ex) {
                }
            }
        }
        // Leaving the loop destroys the MIDlet; any exception from that is ignored.
        try {
            Taxi_2.getInstance().destroyApp(false);
        } catch (Exception _ex) {
        }
    }

    /**
     * Runs under the same monitor as handleInput and setScreenState, so drawing never overlaps
     * them. Each screen first draws the scrolling background and then its own content.
     */
    public final synchronized void paint(Graphics graphics) {
        screenHeight = screenHeightDefault;
        if (screenState == 0) {
            drawBackground(graphics);
            drawTitle(graphics);
        }
        if (screenState == 7) {
            drawBackground(graphics);
            drawScores(graphics);
        }
        if (screenState == 1) {
            drawBackground(graphics);
            drawIntroScreen(graphics);
        }
        if (screenState == 3) {
            drawBackground(graphics);
            drawPlay(graphics);
        }
        if (screenState == 2) {
            drawBackground(graphics);
            drawLevelScreen(graphics);
        }
        if (screenState == 8) {
            drawBackground(graphics);
            drawHelpScreen(graphics);
        }
        if (screenState == 4) {
            drawBackground(graphics);
            drawHeader(graphics);
        }
        if (screenState == 6) {
            drawBackground(graphics);
            drawWinScreen(graphics);
        }
        if (screenState == 5) {
            drawBackground(graphics);
            drawGameOverScreen(graphics);
        }
        // Releases the game thread waiting in run for this frame.
        frameReady = false;
        notifyAll();
    }

    /**
     * Pause dialog: an outer box grows during the first half of bannerDuration, the two option
     * rows grow during the second half, and after that the texts and arrows appear. After the
     * select key, the rows shrink during the first half and the box during the second; with
     * bannerDuration 1000 each phase lasts 500 ms.
     */
    private final void drawHeader(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        int headerWidthTop = resourceLoader.measureWidth(headerTop);
        int headerWidthBottom = resourceLoader.measureWidth(headerBottom);
        int headerWidth = headerWidthTop;
        if (headerWidthTop < headerWidthBottom)
            headerWidth = headerWidthBottom;
        ClipRect frame = sprites[pickFrame(animFrames, 1000, (int) gameTime)];
        // Centres a box wide enough for the longer text plus padding and arrows; boxY centres a
        // height of two lines with gaps.
        int boxX = (screenWidth - 6 * hgap - 2 * frame.width - boxPad * 2 - headerWidth) / 2;
        int boxY = (screenHeight - vgap * 5 - 2 * lineHeight - smallPad * 4) / 2;
        int boxW = screenWidth - 2 * boxX;
        int boxH = screenHeight - 2 * boxY;
        // During the entry, box width and height grow from twice the corner sprite size to full
        // size around the box centre.
        if (elapsed < bannerDuration / 2) {
            int cx = boxX + boxW / 2;
            int cy = boxY + boxH / 2;
            boxW = easeValue(sprites[0].width * 2, boxW, bannerDuration / 2, elapsed, 20L);
            boxH = easeValue(sprites[0].height * 2, boxH, bannerDuration / 2, elapsed, 20L);
            boxX = cx - boxW / 2;
            boxY = cy - boxH / 2;
        }
        // After the key press, the box shrinks once the rows have finished shrinking, in the
        // second half of bannerDuration.
        if (gameTime - pressTime > bannerDuration / 2 && pressTime != -1L) {
            int cx = boxX + boxW / 2;
            int cy = boxY + boxH / 2;
            boxW = easeValue(boxW, sprites[0].width * 2, bannerDuration / 2, gameTime - pressTime - bannerDuration / 2, 20L);
            boxH = easeValue(boxH, sprites[0].height * 2, bannerDuration / 2, gameTime - pressTime - bannerDuration / 2, 20L);
            boxX = cx - boxW / 2;
            boxY = cy - boxH / 2;
        }
        drawFrame(graphics, boxX, boxY, boxW, boxH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        int labelX = boxX + 3 * hgap + frame.width;
        int labelY = boxY + vgap * 2;
        int labelW = headerWidth + boxPad * 2;
        int labelH = lineHeight + smallPad * 2;
        int row2Y = boxY + vgap * 2 + labelH + vgap;
        // In the second half of the entry, both rows grow from corner size around their own
        // centres.
        if (elapsed > bannerDuration / 2 && elapsed < bannerDuration) {
            int cx = labelX + labelW / 2;
            int cy = labelY + labelH / 2;
            int cy2 = row2Y + labelH / 2;
            labelW = easeValue(sprites[0].width * 2, labelW, bannerDuration / 2, elapsed - bannerDuration / 2, 20L);
            labelH = easeValue(sprites[0].height * 2, labelH, bannerDuration / 2, elapsed - bannerDuration / 2, 20L);
            labelX = cx - labelW / 2;
            labelY = cy - labelH / 2;
            row2Y = cy2 - labelH / 2;
        }
        // In the first half after the key press, both rows shrink back to corner size.
        if (gameTime - pressTime < bannerDuration / 2 && pressTime != -1L) {
            int cx = labelX + labelW / 2;
            int cy = labelY + labelH / 2;
            int cy2 = row2Y + labelH / 2;
            labelW = easeValue(labelW, sprites[0].width * 2, bannerDuration / 2, gameTime - pressTime, 20L);
            labelH = easeValue(labelH, sprites[0].height * 2, bannerDuration / 2, gameTime - pressTime, 20L);
            labelX = cx - labelW / 2;
            labelY = cy - labelH / 2;
            row2Y = cy2 - labelH / 2;
        }
        // Row centres are stored for handleInput, which starts the arrow slide from one to the
        // other.
        topCenterY = labelY + labelH / 2;
        bottomCenterY = row2Y + labelH / 2;
        if (elapsed > bannerDuration / 2 && pressTime == -1L) {
            drawFrame(graphics, labelX, labelY, labelW, labelH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
            drawFrame(graphics, labelX, row2Y, labelW, labelH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        }
        if (gameTime - pressTime < bannerDuration / 2 && pressTime != -1L) {
            drawFrame(graphics, labelX, labelY, labelW, labelH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
            drawFrame(graphics, labelX, row2Y, labelW, labelH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        }
        if (elapsed > bannerDuration && pressTime == -1L) {
            resourceLoader.drawText(graphics, labelX + (labelW - headerWidthTop) / 2, labelY + smallPad, sprites, headerTop, true);
            resourceLoader.drawText(graphics, labelX + (labelW - headerWidthBottom) / 2, row2Y + smallPad, sprites, headerBottom, true);
        }
        int arrowLX = labelX - frame.width - hgap;
        int arrowRX = labelX + labelW + hgap;
        int arrowY;
        if (selectedSide == 0)
            arrowY = topCenterY - frame.height / 2;
        else
            arrowY = bottomCenterY - frame.height / 2;
        // While a slide runs, the arrow eases between the stored centres; once slideDuration is
        // over slideTime returns to -1, which handleInput requires before the next slide.
        if (gameTime - slideTime < slideDuration && slideTime != -1L)
            arrowY = easeValue(slideFrom, slideTo, slideDuration, gameTime - slideTime, 20L)
                    - frame.height / 2;
        if (gameTime - slideTime > slideDuration && slideTime != -1L)
            slideTime = -1L;
        if (elapsed > bannerDuration && pressTime == -1L) {
            resourceLoader.drawRegion(graphics, resourceLoader.image, arrowLX, arrowY, frame.x, frame.y, frame.width, frame.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, arrowRX, arrowY, frame.x, frame.y, frame.width, frame.height);
        }
    }

    private final void updateTimers() {
        // The intro, win and game-over screens close with an animation that lasts enterDuration
        // after the key press. The state changes only when it has finished.
        if (screenState == 1 && pressTime != -1L && gameTime - pressTime > enterDuration) {
            pressTime = -1L;
            setScreenState(2);
        }
        if (screenState == 6 && pressTime != -1L && gameTime - pressTime > enterDuration) {
            // The name prompt is raised before returning to the title. The win panel's page is
            // then dropped so it is rebuilt with the new score next time.
            showNameInput();
            pressTime = -1L;
            setScreenState(0);
            clearPageImage(23);
        }
        if (screenState == 5 && pressTime != -1L
                && gameTime - pressTime > enterDuration) {
            pressTime = -1L;
            setScreenState(0);
            clearPageImage(27);
        }
        // After a choice on the stage list, the chosen row blinks. At two thirds of choiceDelay the
        // blink stops and the list fades. After the full choiceDelay a new game starts with 3 lives
        // and both helpers unused.
        if (screenState == 2 && pressTime != -1L) {
            long sinceChoice = gameTime - pressTime;
            if (sinceChoice > choiceDelay) {
                // The question count comes from the chosen row's stageSlot, so choosing the first
                // row builds a game of 15 questions.
                buildStageOrder(menuTable[menuTable[0][selectedRow] + 1][stageSlot]);
                stageIndex = 0;
                lives = 3;
                score = 0;
                aimTime = -1L;
                recoilTime = -1L;
                doubleUsed = false;
                hintUsed = false;
                pressTime = -1L;
                setScreenState(3);
            }
            if (sinceChoice > choiceDelay * 2 / 3)
                menuTable[0][chosenSlot] = -1;
        }
        // Resuming restores the saved clock, so the time spent in the dialog does not count
        // against the question; setting screenState directly skips onStateEnter, so the question
        // is not rebuilt and the entry animation does not replay.
        if (screenState == 4 && gameTime - pressTime > bannerDuration
                && pressTime != -1L) {
            pressTime = -1L;
            if (pendingScreen == 3) {
                gameTime = savedGameTime;
                stateStart = savedStateStart;
                screenState = 3;
            } else {
                setScreenState(0);
            }
        }
        if (screenState == 3) {
            // The result blinks for resultDelay, the panels close during the next third, and then,
            // at 4/3 of resultDelay (2666 ms by default), the game moves on. A game with no lives
            // left ends in game over even on the last question.
            if (fireTime != -1L && gameTime - fireTime > 4 * resultDelay / 3) {
                fireTime = -1L;
                if (isLastStage()) {
                    if (lives <= 0) {
                        showGameOver();
                        return;
                    }
                    showWin();
                } else {
                    if (lives <= 0) {
                        showGameOver();
                        return;
                    }
                    nextStage();
                    updateClock();
                }
                // The next question's panels reopen from now for flashDuration, with the question
                // text scrolled to the top and focus and highlight reset.
                recoilTime = gameTime;
                textScroll = 0;
                cursor = 3;
                selectedIndex = 0;
                return;
            }
            // When the reopening ends, the answer clock of the new question starts.
            if (recoilTime != -1L && gameTime - recoilTime > flashDuration) {
                recoilTime = -1L;
                aimTime = gameTime;
            }
            // The first question has no reopening, so its clock starts once the play screen's
            // fade-in is over.
            if (aimTime == -1L && gameTime - stateStart > fadeDuration
                    && stageIndex == 0)
                aimTime = gameTime;
            if (hintTime != -1L && gameTime - hintTime > resultDelay) {
                hintTime = -1L;
                cursor = 3;
            }
            if (doubleTime != -1L && gameTime - doubleTime > resultDelay) {
                doubleTime = -1L;
                cursor = 3;
            }
            // The clock is checked only after its first second. The limit depends on difficulty
            // (15000, 13000 or 10000 ms; other types keep 15000). A timeout counts as a wrong
            // answer and highlights the right one, so the result blink shows it.
            if (aimTime != -1L && fireTime == -1L && recoilTime == -1L
                    && gameTime - aimTime > 1000L) {
                long elapsed = gameTime - aimTime;
                int type = stageTable[stageOrder[stageIndex]][typeColumn];
                int limit = 15000;
                if (type == 0)
                    limit = timeLimit0;
                if (type == 1)
                    limit = timeLimit1;
                if (type == 2)
                    limit = timeLimit2;
                if (elapsed > limit) {
                    fireTime = gameTime;
                    selectedIndex = correctIndex;
                    lives--;
                    aimTime = -1L;
                }
            }
        }
    }

    /**
     * Drops the last question page before the game-over screen.
     */
    final void showGameOver() {
        clearPageImage(pendingId);
        pendingId = -1;
        setScreenState(5);
    }

    /**
     * Drops the last question page before the win screen.
     */
    final void showWin() {
        clearPageImage(pendingId);
        pendingId = -1;
        setScreenState(6);
    }

    /**
     * Moves to the next question: frees the old page, renders the new question and loads its
     * answers. stageIndex must be below the last index when called, which updateTimers ensures
     * with isLastStage.
     */
    final void nextStage() {
        clearPageImage(pendingId);
        stageIndex++;
        int i = stageTable[stageOrder[stageIndex]][idColumn];
        setMenuLabels(i, i + 1000, i + 2000, i + 3000, i + 4000, widthA, widthB);
        correctIndex = stageTable[stageOrder[stageIndex]][answerColumn];
    }

    /**
     * True when stageIndex points at the last entry of stageOrder.
     */
    final boolean isLastStage() {
        if (stageIndex == stageOrder.length - 1)
            return true;
        else
            return false;
    }

    /**
     * Per-frame game logic; at present only the timers.
     */
    private final void tick() {
        updateTimers();
    }

    /**
     * Scroll bar: a top cap, a bottom cap and the middle piece tiled between them, then a thumb
     * placed at scroll * travel / max. With h 100, caps 5 and thumb 10, travel is 80, so scroll 50
     * of max 100 puts the thumb 40 px below the top cap.
     */
    final void drawVerticalTrack(int x, int y, int h, int scroll, int max, Graphics graphics) {
        ClipRect top = sprites[9];
        ClipRect bottom = sprites[10];
        ClipRect middle = sprites[11];
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y, top.x, top.y, top.width, top.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y + h - bottom.height, bottom.x, bottom.y, bottom.width, bottom.height);
        int midH = h - top.height - bottom.height;
        int k;
        // Draws whole middle pieces, then one more piece that is cut short when a full piece would
        // run past the space left for it.
        for (k = 0; k != midH / middle.height; k++)
            resourceLoader.drawRegion(graphics, resourceLoader.image, x, y + top.height + k * middle.height, middle.x, middle.y, middle.width, middle.height);
        int lastH = middle.height;
        if (top.height + k * middle.height + lastH > midH - bottom.height)
            lastH = midH - (top.height + k * middle.height) + bottom.height;
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y + top.height + k * middle.height, middle.x, middle.y, middle.width, lastH);
        ClipRect thumb = sprites[8];
        int thumbX = x + (bottom.width - thumb.width) / 2;
        int travel = h - top.height - bottom.height - thumb.height;
        int thumbY = y + top.height + scroll * travel / max;
        resourceLoader.drawRegion(graphics, resourceLoader.image, thumbX, thumbY, thumb.x, thumb.y, thumb.width, thumb.height);
    }

    /**
     * Draws value with the digit sprites 78 to 87, padded on the left with zero sprites to digits
     * characters, each followed by one pixel of space; 42 with digits 5 draws 0, 0, 0, 4, 2.
     */
    private final void drawNumber(Graphics graphics, int value, int x, int y, int digits) {
        int drawX = x;
        byte[] bytes = Integer.toString(value).getBytes();
        int padding = digits - bytes.length;
        ClipRect digit = new ClipRect();
        if (padding > 0) {
            digit = sprites[78];
            for (int k = 0; k != padding; k++) {
                resourceLoader.drawRegion(graphics, resourceLoader.image, drawX, y, digit.x, digit.y, digit.width, digit.height);
                drawX += digit.width + 1;
            }
        }
        for (int k = 0; k != bytes.length; k++) {
            // ASCII codes 48 to 57 are the characters 0 to 9 and map to consecutive digit sprites.
            switch (bytes[k]) {
                case 48:
                    digit = sprites[78];
                    break;
                case 49:
                    digit = sprites[79];
                    break;
                case 50:
                    digit = sprites[80];
                    break;
                case 51:
                    digit = sprites[81];
                    break;
                case 52:
                    digit = sprites[82];
                    break;
                case 53:
                    digit = sprites[83];
                    break;
                case 54:
                    digit = sprites[84];
                    break;
                case 55:
                    digit = sprites[85];
                    break;
                case 56:
                    digit = sprites[86];
                    break;
                case 57:
                    digit = sprites[87];
                    break;
                default:
                    break;
            }
            resourceLoader.drawRegion(graphics, resourceLoader.image, drawX, y, digit.x, digit.y, digit.width, digit.height);
            drawX += digit.width + 1;
        }
    }

    /**
     * Draws questions left, score and lives into the status bar, plus the time gauge while the
     * answer clock runs.
     */
    final void drawStats(Graphics graphics, int leftX, int rightX, int y) {
        drawNumber(graphics, stageOrder.length - stageIndex, leftX + stageCountX, y + stageCountY, 2);
        drawNumber(graphics, score, rightX + resultX, y + resultY, 5);
        drawNumber(graphics, lives, rightX + livesX, y + livesY, 1);
        if (aimTime != -1L) {
            long elapsed = gameTime - aimTime;
            int type = stageTable[stageOrder[stageIndex]][typeColumn];
            int limit = 15000;
            if (type == 0)
                limit = timeLimit0;
            if (type == 1)
                limit = timeLimit1;
            if (type == 2)
                limit = timeLimit2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 250, 0);
            // The filled part starts level pixels down and shrinks as time passes; with limit
            // 10000 and 5000 ms gone, level is 6 of 12, so a 6 px bar remains.
            int gaugeLevel = (int) elapsed * gaugeHeight / limit;
            int level = resourceLoader.clamp(gaugeLevel, 0, gaugeHeight);
            boolean blink = true;
            // the gauge blinks once more than three fifths of the time is gone
            if (level > gaugeHeight * 3 / 5 && elapsed % 400L > 200L)
                blink = false;
            if (blink)
                graphics.fillRect(leftX + fillX, fillY + y + level, gaugeWidth, gaugeHeight - level);
        }
    }

    /**
     * Play screen. For fadeDuration after entry, the title drops in, the helper icons slide in
     * from the sides, the status bar rises and both panels grow. Content is hidden while the
     * panels close after a result and while they reopen for the next question.
     */
    final void drawPlay(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        boolean showContent = true;
        if (fireTime != -1L && gameTime - fireTime > resultDelay)
            showContent = false;
        if (recoilTime != -1L && gameTime - recoilTime < flashDuration)
            showContent = false;
        // Top edge is just below the scrolling border strip; the icons share the title row.
        int titleY = sprites[40].height + spacing;
        int titleX = (screenWidth - sprites[12].width) / 2;
        int hintY = sprites[40].height + spacing;
        int hintX = sidePad;
        int doubleY = sprites[40].height + spacing;
        int doubleX = screenWidth - sprites[156].width - sidePad;
        int barY = screenHeight - sprites[40].height - sprites[152].height;
        int barX = sidePad;
        int barW = screenWidth - 2 * sidePad;
        if (elapsed < fadeDuration) {
            titleY = easeValue(-screenHeight / 3, titleY, fadeDuration, elapsed, 20L);
            hintX = easeValue(-screenWidth / 3, hintX, fadeDuration, elapsed, 20L);
            doubleX = easeValue(screenWidth * 4 / 3, doubleX, fadeDuration, elapsed, 20L);
            barY = easeValue(screenHeight * 4 / 3, barY, fadeDuration, elapsed, 20L);
        }
        ClipRect title = sprites[12];
        ClipRect hintIcon = sprites[155];
        ClipRect doubleIcon = sprites[156];
        // The focused helper icon is drawn with its highlighted sprite.
        if (rowKinds[cursor] == 0)
            hintIcon = sprites[157];
        if (rowKinds[cursor] == 1)
            doubleIcon = sprites[158];
        resourceLoader.drawRegion(graphics, resourceLoader.image, titleX, titleY, title.x, title.y, title.width, title.height);
        if (!hintUsed)
            resourceLoader.drawRegion(graphics, resourceLoader.image, hintX, hintY, hintIcon.x, hintIcon.y, hintIcon.width, hintIcon.height);
        if (!doubleUsed)
            resourceLoader.drawRegion(graphics, resourceLoader.image, doubleX, doubleY, doubleIcon.x, doubleIcon.y, doubleIcon.width, doubleIcon.height);
        ClipRect barLeft = sprites[152];
        ClipRect barRight = sprites[154];
        ClipRect barMid = sprites[153];
        resourceLoader.drawRegion(graphics, resourceLoader.image, barX, barY, barLeft.x, barLeft.y, barLeft.width, barLeft.height);
        // One extra middle piece overfills the bar; the right cap drawn afterwards covers the
        // overhang.
        int midCount = (barW - barLeft.width - barRight.width) / barMid.width + 1;
        int midX = barX + barLeft.width;
        for (int k = 0; k != midCount; k++) {
            resourceLoader.drawRegion(graphics, resourceLoader.image, midX, barY, barMid.x, barMid.y, barMid.width, barMid.height);
            midX += barMid.width;
        }
        resourceLoader.drawRegion(graphics, resourceLoader.image, barX + barW - barRight.width, barY, barRight.x, barRight.y, barRight.width, barRight.height);
        drawStats(graphics, barX, barX + barW - barRight.width, barY);
        // Room for four answer bars with five inner gaps.
        int answersH = 4 * sprites[29].height + 5 * innerPad;
        int answersW = screenWidth - 2 * sidePad;
        int answersX = sidePad;
        int answersY = barY - spacing - answersH;
        if (elapsed < fadeDuration) {
            int cx = answersX + answersW / 2;
            int cy = answersY + answersH / 2;
            answersH = easeValue(10L, answersH, fadeDuration, elapsed, 20L);
            answersW = easeValue(10L, answersW, fadeDuration, elapsed, 20L);
            answersX = cx - answersW / 2;
            answersY = cy - answersH / 2;
        }
        // After the result has blinked for resultDelay, the answer panel shrinks to nothing over a
        // third of resultDelay.
        if (fireTime != -1L && gameTime - fireTime > resultDelay) {
            int cx = answersX + answersW / 2;
            int cy = answersY + answersH / 2;
            answersH = easeValue(answersH, 0L, resultDelay / 3, gameTime - fireTime - resultDelay, 20L);
            answersW = easeValue(answersW, 0L, resultDelay / 3, gameTime - fireTime - resultDelay, 20L);
            answersX = cx - answersW / 2;
            answersY = cy - answersH / 2;
        }
        // While the next question reopens, the answer panel grows from nothing over flashDuration.
        if (recoilTime != -1L && gameTime - recoilTime < flashDuration) {
            int cx = answersX + answersW / 2;
            int cy = answersY + answersH / 2;
            answersH = easeValue(0L, answersH, flashDuration, gameTime - recoilTime, 20L);
            answersW = easeValue(0L, answersW, flashDuration, gameTime - recoilTime, 20L);
            answersX = cx - answersW / 2;
            answersY = cy - answersH / 2;
        }
        drawFrame(graphics, answersX, answersY, answersW, answersH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        if (elapsed > fadeDuration && showContent) {
            int itemW = answersW - 2 * innerPad;
            int itemY = answersY + innerPad;
            String prefix = "";
            // Style 1 marks the highlighted answer and 0 the others; the result, hint and double
            // helper override both.
            for (int k = 0; k != 4; k++) {
                boolean visible = true;
                if (k == 0)
                    prefix = "\u0430.";
                if (k == 1)
                    prefix = "\u0431.";
                if (k == 2)
                    prefix = "\u0432.";
                if (k == 3)
                    prefix = "\u0433.";
                int style = 0;
                if (k == selectedIndex)
                    style = 1;
                // After an answer, only the chosen and the right rows show, blinking on 300 ms and
                // off 300 ms; the right one uses style 3 and a wrong choice style 2.
                if (fireTime != -1L) {
                    int sinceFire = (int) (gameTime - fireTime);
                    visible = false;
                    if (sinceFire % 600 > 300)
                        visible = true;
                    if (selectedIndex != k && correctIndex != k)
                        visible = false;
                    else if (correctIndex == k)
                        style = 3;
                    else
                        style = 2;
                }
                // While the hint shows, only the hinted row is drawn, in style 3, blinking in the
                // opposite phase to the result blink.
                if (hintTime != -1L) {
                    int sinceHint = (int) (gameTime - hintTime);
                    style = 3;
                    if (hintChoice != k)
                        visible = false;
                    if (sinceHint % 600 > 300 && hintChoice == k)
                        visible = false;
                }
                // While the double helper shows, only its two rows are drawn, blinking the same
                // way.
                if (doubleTime != -1L) {
                    int sinceDouble = (int) (gameTime - doubleTime);
                    style = 3;
                    visible = false;
                    if (doubleChoice == k || doubleAnswer == k)
                        visible = true;
                    if (sinceDouble % 600 > 300 && (doubleChoice == k || doubleAnswer == k))
                        visible = false;
                }
                if (visible)
                    drawMenuItem(graphics, style, answersX + innerPad, itemY, itemW, 100, menuLabels[k], prefix);
                itemY += sprites[30].height + innerPad;
            }
        }
        // Animated corner brackets mark the answer panel when it has focus.
        if (rowKinds[cursor] == 3 && showContent)
            drawAnimatedFrame(answersX + sprites[5].width, answersY + sprites[5].width,
                    answersW - 2 * sprites[5].width, answersH - 2 * sprites[5].width, graphics);
        int textX = sidePad;
        int textY = sprites[40].height + spacing + sprites[12].height + spacing;
        int textW = screenWidth - 2 * sidePad - sprites[11].width - 2;
        int textH = answersY - textY - 2 * spacing;
        if (elapsed < fadeDuration) {
            int cx = textX + textW / 2;
            int cy = textY + textH / 2;
            textH = easeValue(10L, textH, fadeDuration, elapsed, 20L);
            textW = easeValue(10L, textW, fadeDuration, elapsed, 20L);
            textX = cx - textW / 2;
            textY = cy - textH / 2;
        }
        if (fireTime != -1L && gameTime - fireTime > resultDelay) {
            int cx = textX + textW / 2;
            int cy = textY + textH / 2;
            textH = easeValue(textH, 0L, resultDelay / 3, gameTime - fireTime - resultDelay, 20L);
            textW = easeValue(textW, 0L, resultDelay / 3, gameTime - fireTime - resultDelay, 20L);
            textX = cx - textW / 2;
            textY = cy - textH / 2;
        }
        if (recoilTime != -1L && gameTime - recoilTime < flashDuration) {
            int cx = textX + textW / 2;
            int cy = textY + textH / 2;
            textH = easeValue(10L, textH, flashDuration, gameTime - recoilTime, 20L);
            textW = easeValue(10L, textW, flashDuration, gameTime - recoilTime, 20L);
            textX = cx - textW / 2;
            textY = cy - textH / 2;
        }
        drawFrame(graphics, textX, textY, textW, textH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        if (elapsed > fadeDuration && showContent) {
            // The question page is drawn from textScroll down, cut to the panel's inner height;
            // the visible and full heights are stored for the scroll limits in handleInput.
            Image image = getPageImage(pendingId);
            ClipRect region = new ClipRect();
            if (image != null) {
                region.x = 0;
                region.y = textScroll;
                region.width = image.getWidth();
                region.height = textH - 2 * sprites[0].height;
                textVisibleHeight = region.height;
                textContentHeight = image.getHeight();
                // Near the end of the page, the region is cut so it never reads past the image.
                if (textScroll + region.height > image.getHeight())
                    region.height = image.getHeight() - textScroll;
                resourceLoader.drawRegion(graphics, image, textX + sprites[0].width, textY + sprites[0].height,
                        region.x, region.y, region.width, region.height);
            }
            drawVerticalTrack(textX + textW + 2, textY, textH, textScroll, textContentHeight - textVisibleHeight, graphics);
            if (rowKinds[cursor] == 2 && showContent)
                drawAnimatedFrame(textX + sprites[5].width, textY + sprites[5].width,
                        textW - 2 * sprites[5].width, textH - 2 * sprites[5].width, graphics);
            // The scroll animation advances here, in paint, and ends after scrollDuration by
            // setting the target back to -1, which lets the next scroll key through.
            if (textScrollTarget != -1) {
                textScroll = easeValue(textScrollFrom, textScrollTarget, scrollDuration, gameTime - textScrollTime, 20L);
                if (gameTime - textScrollTime > scrollDuration)
                    textScrollTarget = -1;
            }
        }
    }

    /**
     * Renders the question into a page image under its id at the given width, loads the four
     * answer texts and records the id in pendingId, so drawPlay finds the page and the next stage
     * frees it. altWidth is not read here.
     */
    final void setMenuLabels(int id, int answer0, int answer1, int answer2, int answer3,
                             int width, int altWidth) {
        String question;
        // questions without text fall back to the first one
        if ((question = BitmapFont.getText(id, false)) == null) {
            question = BitmapFont.getText(1001, false);
            answer1 = 2001;
            answer2 = 3001;
            answer3 = 4001;
        }
        cacheTextPage(id, width, question);
        menuLabels[0] = BitmapFont.getText(answer0, false);
        menuLabels[1] = BitmapFont.getText(answer1, false);
        menuLabels[2] = BitmapFont.getText(answer2, false);
        menuLabels[3] = BitmapFont.getText(answer3, false);
        pendingId = id;
    }

    /**
     * Answer bar made of a left cap, a tiled middle and a right cap. Style 0 is normal, 1
     * highlighted, 2 a wrong choice and 3 a right or helper-marked row; any other style keeps the
     * highlighted pieces.
     */
    final void drawMenuItem(Graphics graphics, int style, int x, int y,
                            int w, int i4, String label, String prefix) {
        ClipRect left = sprites[29];
        ClipRect right = sprites[31];
        ClipRect middle = sprites[30];
        if (style == 0) {
            left = sprites[32];
            right = sprites[34];
            middle = sprites[33];
        }
        if (style == 2) {
            left = sprites[173];
            right = sprites[175];
            middle = sprites[174];
        }
        if (style == 3) {
            left = sprites[176];
            right = sprites[178];
            middle = sprites[177];
        }
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y, left.x, left.y, left.width, left.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - right.width, y, right.x, right.y, right.width, right.height);
        int midW = w - left.width - right.width;
        int k1;
        // Tiles whole middle pieces, then cuts the last one: with w 100, caps 5 and middle 8, 11
        // pieces cover 88 px and the last one is cut to 2 px.
        for (k1 = 0; k1 != midW / middle.width; k1++)
            resourceLoader.drawRegion(graphics, resourceLoader.image, x + left.width + k1 * middle.width, y, middle.x, middle.y, middle.width, middle.height);
        int lastW = middle.width;
        if (left.width + k1 * middle.width + lastW > w - right.width)
            lastW = w - (left.width + k1 * middle.width) - right.width;
        resourceLoader.drawRegion(graphics, resourceLoader.image, x + left.width + k1 * middle.width, y, middle.x, middle.y, lastW, middle.height);
        int prefixX = x + innerPad * 2;
        // Answer text starts after a prefix column whose width is that of a fixed two-character
        // string, so all answers line up.
        int labelX = prefixX + resourceLoader.measureWidth("\u0428\u0428");
        int textY = y + (middle.height - lineHeight) / 2;
        resourceLoader.drawText(graphics, prefixX, textY, sprites, prefix, true);
        resourceLoader.drawText(graphics, labelX, textY, sprites, label, true);
    }

    /**
     * Question-set list. The title drops in over enterDuration. After a choice it slides up over a
     * third of enterDuration, starting at two thirds of choiceDelay.
     */
    final void drawLevelScreen(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        int y = sprites[40].height + margin;
        int x = (screenWidth - sprites[12].width) / 2;
        if (elapsed < enterDuration)
            y = easeValue(-screenHeight / 3, y, enterDuration, elapsed, 20L);
        // Once a row is chosen, the title slides out during the last third of choiceDelay, together
        // with the list fade.
        if (pressTime != -1L
                && gameTime - pressTime > choiceDelay * 2 / 3)
            y = easeValue(y, -screenHeight / 3, enterDuration / 3, gameTime
                    - pressTime - choiceDelay * 2 / 3, 20L);
        ClipRect title = sprites[12];
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y, title.x, title.y, title.width, title.height);
        ClipRect track = sprites[9];
        int listX = leftMargin;
        int listY = sprites[40].height + margin + title.height + margin;
        int listH = screenHeight - listY - sprites[40].height - margin;
        stageRowsHeight = listH;
        // Thumb range is the laid-out content height minus the visible list height.
        drawVerticalTrack(screenWidth - leftMargin - track.width, listY, listH, stageScroll,
                menuTable[0][heightSlot] - stageRowsHeight, graphics);
        if (stageScrollTarget != -1) {
            stageScroll = easeValue(stageScrollFrom, stageScrollTarget,
                    scrollDuration, gameTime - stageScrollTime, 20L);
            if (gameTime - stageScrollTime > scrollDuration)
                stageScrollTarget = -1;
        }
        // Narrows the drawing clip to the list area so drawFrame cuts off rows partly scrolled
        // out; the full screen clip is restored after the list.
        resourceLoader.clip.set(listX, listY, screenWidth, listH);
        // Percent scale for every row: it grows from 10 to 100 on entry and shrinks back to 10 in
        // the last third of choiceDelay after a choice.
        int alpha = 100;
        if (elapsed < enterDuration)
            alpha = easeValue(10L, 100L, enterDuration, elapsed, 20L);
        if (pressTime != -1L
                && gameTime - pressTime > choiceDelay * 2 / 3)
            alpha = easeValue(100L, 10L, choiceDelay / 3, gameTime
                    - pressTime - choiceDelay * 2 / 3, 20L);
        drawStageList(listX, listY, listH, stageScroll, menuTable, graphics, alpha);
        resourceLoader.clip.set(0, 0, screenWidth, screenHeight);
    }

    /**
     * Game-over panel around page 27; nothing is drawn until onStateEnter has built that page.
     */
    final void drawGameOverScreen(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        Image image;
        if ((image = getPageImage(27)) == null)
            return;
        int left = panelMargin;
        int boxW = screenWidth - panelMargin * 2;
        // Height holds a title line, the page, a framed footer line and the gaps between them.
        int boxH = lineGap * 5 + smallPad * 2 + image.getHeight() + 2 * lineHeight;
        int boxY = (screenHeight - boxH) / 2;
        int cx = left + boxW / 2;
        int cy = boxY + boxH / 2;
        int halfW = boxW / 2;
        int halfH = boxH / 2;
        // The panel grows from twice the corner sprite size on entry and shrinks back after the
        // select key, each over enterDuration.
        if (elapsed < enterDuration) {
            halfW = easeValue(sprites[0].width * 2, boxW / 2, enterDuration, elapsed, 20L);
            halfH = easeValue(sprites[0].height * 2, boxH / 2, enterDuration, elapsed, 20L);
        }
        if (pressTime != -1L) {
            halfW = easeValue(boxW / 2, sprites[0].width * 2, enterDuration, gameTime - pressTime, 20L);
            halfH = easeValue(boxH / 2, sprites[0].height * 2, enterDuration, gameTime - pressTime, 20L);
        }
        // At the minimum size the frame is skipped, so a fully closed panel disappears.
        if (halfW != sprites[0].width * 2)
            drawFrame(graphics, cx - halfW, cy - halfH, halfW * 2, halfH * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        // Title, page and footer are drawn only while the panel is fully open and no key has been
        // pressed.
        if (elapsed > enterDuration && pressTime == -1L) {
            int imageY = boxY + 2 * lineGap + lineHeight;
            int imageX = left + textInset;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(image, imageX, imageY, 0);
            int titleW = resourceLoader.measureWidth(gameOverTitle);
            int titleY = boxY + lineGap;
            resourceLoader.drawText(graphics, (screenWidth - titleW) / 2, titleY, sprites, gameOverTitle, true);
            int buttonY = boxY + 4 * lineGap + image.getHeight() + lineHeight;
            drawFrame(graphics, imageX, buttonY, image.getWidth(), lineHeight + smallPad * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
            int footerW = resourceLoader.measureWidth(footerText);
            resourceLoader.drawText(graphics, (screenWidth - footerW) / 2, buttonY + smallPad, sprites, footerText, true);
        }
    }

    /**
     * Win panel, laid out like the game-over one, around page 23, whose text includes the score.
     */
    final void drawWinScreen(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        Image image;
        if ((image = getPageImage(23)) == null)
            return;
        int left = panelMargin;
        int boxW = screenWidth - panelMargin * 2;
        int boxH = lineGap * 5 + smallPad * 2 + image.getHeight() + 2 * lineHeight;
        int boxY = (screenHeight - boxH) / 2;
        int cx = left + boxW / 2;
        int cy = boxY + boxH / 2;
        int halfW = boxW / 2;
        int halfH = boxH / 2;
        if (elapsed < enterDuration) {
            halfW = easeValue(sprites[0].width * 2, boxW / 2, enterDuration, elapsed, 20L);
            halfH = easeValue(sprites[0].height * 2, boxH / 2, enterDuration, elapsed, 20L);
        }
        if (pressTime != -1L) {
            halfW = easeValue(boxW / 2, sprites[0].width * 2, enterDuration, gameTime - pressTime, 20L);
            halfH = easeValue(boxH / 2, sprites[0].height * 2, enterDuration, gameTime - pressTime, 20L);
        }
        if (halfW != sprites[0].width * 2)
            drawFrame(graphics, cx - halfW, cy - halfH, halfW * 2, halfH * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        if (elapsed > enterDuration && pressTime == -1L) {
            int imageY = boxY + 2 * lineGap + lineHeight;
            int imageX = left + textInset;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(image, imageX, imageY, 0);
            int titleW = resourceLoader.measureWidth(winTitle);
            int titleY = boxY + lineGap;
            resourceLoader.drawText(graphics, (screenWidth - titleW) / 2, titleY, sprites, winTitle, true);
            int buttonY = boxY + 4 * lineGap + image.getHeight() + lineHeight;
            drawFrame(graphics, imageX, buttonY, image.getWidth(), lineHeight + smallPad * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
            int footerW = resourceLoader.measureWidth(footerText);
            resourceLoader.drawText(graphics, (screenWidth - footerW) / 2, buttonY + smallPad, sprites, footerText, true);
        }
    }

    /**
     * Score table panel, growing and shrinking like the other panels.
     */
    final void drawScores(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        int left = panelPad;
        int boxW = screenWidth - panelPad * 2;
        // Height holds the header and eight rows of lineHeight, plus fourteen small gaps.
        int boxH = tinyGap * 8 + 6 * tinyGap + lineHeight * 8 + lineHeight;
        int boxY = (screenHeight - boxH) / 2;
        int cx = left + boxW / 2;
        int cy = boxY + boxH / 2;
        int halfW = boxW / 2;
        int halfH = boxH / 2;
        if (elapsed < enterDuration) {
            halfW = easeValue(sprites[0].width * 2, boxW / 2, enterDuration, elapsed, 20L);
            halfH = easeValue(sprites[0].height * 2, boxH / 2, enterDuration, elapsed, 20L);
        }
        if (pressTime != -1L) {
            halfW = easeValue(boxW / 2, sprites[0].width * 2, enterDuration, gameTime - pressTime, 20L);
            halfH = easeValue(boxH / 2, sprites[0].height * 2, enterDuration, gameTime - pressTime, 20L);
        }
        if (halfW != sprites[0].width * 2)
            drawFrame(graphics, cx - halfW, cy - halfH, halfW * 2, halfH * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        if (elapsed > enterDuration && pressTime == -1L) {
            int titleW = resourceLoader.measureWidth(scoreHeader);
            int titleY = boxY + 2 * tinyGap;
            int titleX = left + (boxW - titleW) / 2;
            resourceLoader.drawText(graphics, titleX, titleY, sprites, scoreHeader, true);
            int rowY = titleY + lineHeight + 2 * tinyGap;
            int x = left + panelPad / 2;
            // the list holds name and score in turn
            for (int row = 0; row != resultPairs.size() / 2; row++) {
                String name = (String) resultPairs.elementAt(row * 2);
                String value = ((Integer) resultPairs.elementAt(row * 2 + 1)).toString();
                int valueW = resourceLoader.measureWidth(value);
                resourceLoader.drawText(graphics, x, rowY + row * (lineHeight + tinyGap), sprites, name, true);
                resourceLoader.drawText(
                        graphics,
                        x + boxW - panelPad - valueW,
                        rowY + row * (lineHeight + tinyGap), sprites, value, true);
            }
        }
    }

    /**
     * Help panel three quarters of the screen high and as wide as the page sprite, growing over a
     * third of enterDuration.
     */
    final void drawHelpScreen(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        int boxH = screenHeight * 3 / 4;
        int boxY = (screenHeight - boxH) / 2;
        int pageW = sprites[160].width;
        int boxX = (screenWidth - pageW - smallPad * 2) / 2;
        int cx = boxX + pageW / 2;
        int cy = boxY + boxH / 2;
        int halfW = pageW / 2;
        int halfH = boxH / 2;
        if (elapsed < enterDuration) {
            halfW = easeValue(sprites[0].width * 2, pageW / 2, enterDuration / 3, elapsed, 20L);
            halfH = easeValue(sprites[0].height * 2, boxH / 2, enterDuration / 3, elapsed, 20L);
        }
        if (halfW != sprites[0].width * 2)
            drawFrame(graphics, cx - halfW, cy - halfH, halfW * 2, halfH * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        // Once the panel is open, page 30 is drawn from listScroll down; its visible and full
        // heights are stored for the scroll limits in handleInput.
        if (elapsed > enterDuration / 3) {
            Image image = getPageImage(30);
            ClipRect region = new ClipRect();
            if (image != null) {
                region.x = 0;
                region.y = listScroll;
                region.width = image.getWidth();
                region.height = boxH - 2 * sprites[0].height;
                listViewHeight = region.height;
                listContentHeight = image.getHeight();
                if (listScroll + region.height > image.getHeight())
                    region.height = image.getHeight() - listScroll;
                resourceLoader.drawRegion(graphics, image, boxX + sprites[0].width, boxY + sprites[0].height,
                        region.x, region.y, region.width, region.height);
            }
            ClipRect track = sprites[9];
            drawVerticalTrack(boxX + pageW - track.width, boxY, boxH, listScroll, listContentHeight - listViewHeight, graphics);
            if (listTarget != -1) {
                listScroll = easeValue(listStart, listTarget, scrollDuration, gameTime - listTargetTime, 20L);
                if (gameTime - listTargetTime > scrollDuration)
                    listTarget = -1;
            }
        }
    }

    /**
     * Intro screen. The title drops in, the page sprite slides in from the right, the arrow comes
     * from the left, and the text panel grows over a third of enterDuration. After the key press
     * all of them leave the same way.
     */
    final void drawIntroScreen(Graphics graphics) {
        long elapsed = gameTime - stateStart;
        int titleY = sprites[40].height + margin;
        int pageY = titleY + sprites[12].height + margin;
        int textY = pageY + sprites[160].height + margin;
        int arrowY = screenHeight - sprites[40].height - margin - sprites[35].height;
        int textH = screenHeight - sprites[40].height - margin * 2 - sprites[35].height - textY;
        int titleX = (screenWidth - sprites[12].width) / 2;
        int pageX = (screenWidth - sprites[160].width) / 2;
        int pageDrawX = pageX;
        int textX = pageX;
        int arrowX = pageX + sprites[160].width - sprites[35].width;
        int pageW = sprites[160].width;
        int cx = textX + pageW / 2;
        int cy = textY + textH / 2;
        int halfW = pageW / 2;
        int halfH = textH / 2;
        if (elapsed < enterDuration) {
            titleY = easeValue(-screenHeight / 3, titleY, enterDuration, elapsed, 20L);
            pageDrawX = easeValue(screenWidth * 3 / 2, pageDrawX, enterDuration, elapsed, 20L);
            arrowX = easeValue(-screenWidth / 3, arrowX, enterDuration, elapsed, 20L);
            halfW = easeValue(sprites[0].width * 2, pageW / 2, enterDuration / 3, elapsed, 20L);
            halfH = easeValue(sprites[0].height * 2, textH / 2, enterDuration / 3, elapsed, 20L);
        }
        if (pressTime != -1L) {
            long sinceClose = gameTime - pressTime;
            titleY = easeValue(titleY, -screenHeight / 3, enterDuration, sinceClose, 20L);
            pageDrawX = easeValue(pageDrawX, screenWidth * 3 / 2, enterDuration, sinceClose, 20L);
            arrowX = easeValue(arrowX, -screenWidth / 3, enterDuration, sinceClose, 20L);
            halfW = easeValue(pageW / 2, sprites[0].width * 2, enterDuration / 2, sinceClose, 20L);
            halfH = easeValue(textH / 2, sprites[0].height * 2, enterDuration / 2, sinceClose, 20L);
        }
        ClipRect title = sprites[12];
        ClipRect page = sprites[160];
        ClipRect arrow = sprites[35];
        resourceLoader.drawRegion(graphics, resourceLoader.image, pageDrawX, pageY, page.x, page.y, page.width, page.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, titleX, titleY, title.x, title.y, title.width, title.height);
        int bounce;
        // A triangle wave over each second: gameTime 1300 gives 30 and an offset of 1 px, gameTime
        // 1500 gives 50 and the full 3 px, after which it falls back, so the arrow sways by up to
        // 3 px.
        if ((bounce = (int) gameTime % 1000 / 10) > 50)
            bounce = 100 - bounce;
        int offset = bounce * 3 / 50;
        resourceLoader.drawRegion(graphics, resourceLoader.image, arrowX + offset, arrowY, arrow.x, arrow.y, arrow.width, arrow.height);
        if (halfW != sprites[0].width * 2)
            drawFrame(graphics, cx - halfW, cy - halfH, halfW * 2, halfH * 2, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
        if (elapsed > enterDuration / 3 && pressTime == -1L) {
            Image image = getPageImage(7);
            ClipRect region = new ClipRect();
            if (image != null) {
                region.x = 0;
                region.y = sliderPos;
                region.width = image.getWidth();
                region.height = textH - 2 * sprites[0].height;
                sliderTrack = region.height;
                sliderMax = image.getHeight();
                if (sliderPos + region.height > image.getHeight())
                    region.height = image.getHeight() - sliderPos;
                resourceLoader.drawRegion(graphics, image, textX + sprites[0].width, textY + sprites[0].height,
                        region.x, region.y, region.width, region.height);
            }
            ClipRect top = sprites[9];
            ClipRect bottom = sprites[10];
            ClipRect middle = sprites[11];
            // Scroll bar drawn inline, with the same pieces as drawVerticalTrack, against the
            // right edge of the text panel.
            resourceLoader.drawRegion(graphics, resourceLoader.image, textX + pageW - top.width, textY, top.x, top.y, top.width, top.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, textX + pageW - bottom.width, textY + halfH * 2 - bottom.height,
                    bottom.x, bottom.y, bottom.width, bottom.height);
            int midH = textH - top.height - bottom.height;
            int k;
            for (k = 0; k != midH / middle.height; k++)
                resourceLoader.drawRegion(graphics, resourceLoader.image, textX + pageW - middle.width, textY + top.height + k * middle.height,
                        middle.x, middle.y, middle.width, middle.height);
            int lastH = middle.height;
            if (top.height + k * middle.height + lastH > midH - bottom.height)
                lastH = midH - (top.height + k * middle.height) + bottom.height;
            resourceLoader.drawRegion(graphics, resourceLoader.image, textX + pageW - middle.width, textY + top.height + k * middle.height,
                    middle.x, middle.y, middle.width, lastH);
            ClipRect thumb = sprites[8];
            int thumbX = textX + pageW - bottom.width + (bottom.width - thumb.width) / 2;
            int travel = halfH * 2 - top.height - bottom.height - thumb.height;
            int range = sliderMax - sliderTrack;
            // Thumb position scales sliderPos over the scrollable range sliderMax - sliderTrack.
            int thumbY = textY + top.height + sliderPos * travel / range;
            resourceLoader.drawRegion(graphics, resourceLoader.image, thumbX, thumbY, thumb.x, thumb.y, thumb.width, thumb.height);
            // The intro scroll animation advances during paint and clears its target when done.
            if (sliderTarget != -1) {
                sliderPos = easeValue(sliderFrom, sliderTarget, scrollDuration, gameTime - sliderTime, 20L);
                if (gameTime - sliderTime > scrollDuration)
                    sliderTarget = -1;
            }
        }
    }

    /**
     * Title menu: one framed label per menuIds entry, stacked and centred, with a pair of animated
     * arrows around the current row. After select, rows fly out to alternating sides over
     * exitDuration, and then the pending screen is entered.
     */
    final void drawTitle(Graphics graphics) {
        int[] rowCenters = new int[menuIds.length];
        // With lineHeight 12, smallPad 2 and rowGap 4 each row takes 20 px, so four rows span 76
        // px, top is (208 - 76) / 2 = 66 and the row centres are 8, 28, 48 and 68 below it.
        int totalH = rowCenters.length * (lineHeight + smallPad * 2 + rowGap) - rowGap;
        int top = (screenHeight - totalH) / 2;
        for (int k = 0; k != rowCenters.length; k++)
            rowCenters[k] = smallPad + lineHeight / 2 + k * (lineHeight + smallPad * 2 + rowGap);
        String label = "";
        int[] labelWidths = new int[menuIds.length];
        for (int k = 0; k != menuIds.length; k++) {
            switch (menuIds[k]) {
                case 2:
                    label = startLabel;
                    break;
                case 3:
                    label = optionOnLabel;
                    break;
                case 4:
                    label = scoresLabel;
                    break;
                case 5:
                    label = helpLabel;
                    break;
                case 6:
                    label = exitLabel;
                    break;
                default:
                    break;
            }
            if (menuIds[k] == 3 && !optionOn)
                label = optionOffLabel;
            int labelW = resourceLoader.measureWidth(label);
            labelWidths[k] = labelW;
            int labelX = (screenWidth - labelW) / 2;
            int labelY = top + rowCenters[k] - lineHeight / 2;
            // Even rows leave to the right and odd rows to the left, each fully off screen.
            if (scrollStartTime != -1L) {
                // rows leave the screen to alternating sides
                int targetX = screenWidth * 3 / 2;
                if (k % 2 == 1)
                    targetX = -screenWidth / 2 - (labelW + marginPad);
                labelX = easeValue(labelX, targetX, exitDuration, gameTime - scrollStartTime, 20L);
            }
            drawFrame(graphics, labelX - marginPad, labelY - smallPad, labelW + 2 * marginPad, lineHeight + 2 * smallPad,
                    0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
            resourceLoader.drawText(graphics, labelX, labelY, sprites, label, true);
        }
        ClipRect arrow = sprites[pickFrame(animFrames, 1000, (int) gameTime)];
        int cursorY = top + rowCenters[menuCursor] - arrow.height / 2;
        // The arrows ease from the previous row to the current one. lastSelectTime starts at -1,
        // which makes the elapsed time large, so on first display they already rest on the current
        // row.
        int arrowY = easeValue(top + rowCenters[lastMenuCursor] - arrow.height / 2, cursorY, slideDuration,
                gameTime - lastSelectTime, 20L);
        if (scrollStartTime != -1L)
            arrowY = easeValue(arrowY, -screenWidth, exitDuration, gameTime - scrollStartTime, 20L);
        int cursorW = labelWidths[menuCursor];
        // The gap between the arrows also eases from the old label width to the new one.
        int arrowW = easeValue(labelWidths[lastMenuCursor], cursorW, slideDuration, gameTime - lastSelectTime, 20L);
        int labelLeft;
        int leftX = (labelLeft = (screenWidth - arrowW) / 2) - marginPad - arrow.width * 2;
        int rightX = labelLeft + arrowW + marginPad + arrow.width;
        resourceLoader.drawRegion(graphics, resourceLoader.image, leftX, arrowY, arrow.x, arrow.y, arrow.width, arrow.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, rightX, arrowY, arrow.x, arrow.y, arrow.width, arrow.height);
        // The screen changes here, during paint, once the exit animation has ended.
        if (scrollStartTime != -1L && gameTime - scrollStartTime > exitDuration) {
            scrollStartTime = -1L;
            setScreenState(pendingScreen);
        }
    }

    /**
     * Tiles the background image shifted diagonally by a fraction of scrollCycle, then runs the
     * border strip along the top and bottom edges. With animate false both stay at time 0.
     */
    final void drawBackground(Graphics graphics) {
        long time = gameTime;
        if (!animate)
            time = 0L;
        // With a 32 px wide image and time % 9000 equal to 4500, offsetX is 16, so the first
        // column shows the right half of the image.
        int offsetX = (int) (backImage.getWidth() * (time % scrollCycle)) / scrollCycle;
        int offsetY = (int) (backImage.getHeight() * (time % scrollCycle)) / scrollCycle;
        // Two extra columns and rows cover the shift and the partial first tiles.
        int cols = screenWidth / backImage.getWidth() + 2;
        int rows = screenHeight / backImage.getHeight() + 2;
        int drawX = 0;
        int drawY = 0;
        int tileH = 0;
        for (int row = 0; row != rows; row++) {
            for (int col = 0; col != cols; col++) {
                int srcY;
                if (row == 0) {
                    srcY = offsetY;
                    tileH = backImage.getHeight() - offsetY;
                } else {
                    srcY = 0;
                    tileH = backImage.getHeight();
                }
                int srcX;
                int tileW;
                if (col == 0) {
                    srcX = offsetX;
                    tileW = backImage.getWidth() - offsetX;
                } else {
                    srcX = 0;
                    tileW = backImage.getWidth();
                }
                resourceLoader.drawRegion(graphics, backImage, drawX, drawY, srcX, srcY, tileW, tileH);
                drawX += tileW;
            }
            drawY += tileH;
            drawX = 0;
        }
        ClipRect border = sprites[40];
        int count = screenWidth / border.width + 2;
        // The strip moves one sprite width every 1200 ms; with width 20 and time % 1200 at 300,
        // shift is 15 and the first piece is the last 5 px of the sprite.
        int shift = border.width - (int) (border.width * (time % 1200)) / 1200;
        int borderX = 0;
        for (int k = 0; k != count; k++) {
            int srcX;
            int w;
            if (k == 0) {
                srcX = border.x + shift;
                w = border.width - shift;
            } else {
                srcX = border.x;
                w = border.width;
            }
            resourceLoader.drawRegion(graphics, resourceLoader.image, borderX, 0, srcX, border.y, w, border.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, borderX, screenHeight - border.height, srcX, border.y, w, border.height);
            borderX += w;
        }
    }

    /**
     * Draws a filled box with sprite corners and tiled edges; the eight indices pick the corner
     * and edge sprites, and the RGB values give the fill colour.
     */
    final void drawFrame(Graphics graphics, int x, int y, int w, int h,
                         int topLeft, int topEdge, int topRight, int rightEdge, int bottomRight, int bottomEdge,
                         int bottomLeft, int leftEdge, int red, int green, int blue) {
        ClipRect tl = sprites[topLeft];
        ClipRect top = sprites[topEdge];
        ClipRect tr = sprites[topRight];
        ClipRect right = sprites[rightEdge];
        ClipRect br = sprites[bottomRight];
        ClipRect bottom = sprites[bottomEdge];
        ClipRect bl = sprites[bottomLeft];
        ClipRect left = sprites[leftEdge];
        // A box narrower or lower than its two corners is not drawn at all; eased panels rely on
        // this at their smallest sizes.
        if (tl.width + tr.width > w)
            return;
        if (tl.height + bl.height > h)
            return;
        graphics.setColor(red, green, blue);
        // Drawing is limited to resourceLoader.clip, so callers such as the set list can confine
        // frames to an area.
        graphics.setClip(resourceLoader.clip.x, resourceLoader.clip.y, resourceLoader.clip.width, resourceLoader.clip.height);
        // The fill is inset by 2 px so the transparent corners of the border sprites do not show
        // the fill outside the frame.
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y, tl.x, tl.y, tl.width, tl.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - tr.width, y, tr.x, tr.y, tr.width, tr.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - br.width, y + h - br.height, br.x, br.y, br.width, br.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, y + h - bl.height, bl.x, bl.y, bl.width, bl.height);
        // Top and bottom edges use whole pieces and then one shorter piece for the rest; the side
        // edges are done the same way.
        int hCount = (w - (tl.width + tr.width)) / top.width;
        int vCount = (h - (tl.width + bl.width)) / top.width;
        int edgeX = x + tl.width;
        for (int k = 0; k != hCount; k++) {
            resourceLoader.drawRegion(graphics, resourceLoader.image, edgeX, y, top.x, top.y, top.width, top.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, edgeX, y + h - bottom.height, bottom.x, bottom.y, bottom.width, bottom.height);
            edgeX += top.width;
        }
        resourceLoader.drawRegion(graphics, resourceLoader.image, edgeX, y, top.x, top.y,
                w - (tl.width + tr.width) - hCount * top.width, top.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, edgeX, y + h - bottom.height, bottom.x, bottom.y,
                w - (tl.width + tr.width) - hCount * top.width, bottom.height);
        int edgeY = y + tl.height;
        for (int k = 0; k != vCount; k++) {
            resourceLoader.drawRegion(graphics, resourceLoader.image, x, edgeY, left.x, left.y, left.width, left.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - right.width, edgeY, right.x, right.y, right.width, right.height);
            edgeY += left.height;
        }
        resourceLoader.drawRegion(graphics, resourceLoader.image, x, edgeY, left.x, left.y, left.width,
                h - (tl.width + bl.width) - vCount * left.height);
        resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - right.width, edgeY, right.x, right.y, right.width,
                h - (tl.width + bl.width) - vCount * left.height);
    }

    /**
     * Four corner brackets that pulse through six frames per second, in the order 13, 17, 21, 25,
     * 21, 17 for the top left, each frame shown for about 166 ms.
     */
    final void drawAnimatedFrame(int x, int y, int w, int h, Graphics graphics) {
        int[] topLeftFrames = { 13, 17, 21, 25, 21, 17 };
        int[] topRightFrames = { 14, 18, 22, 26, 22, 18 };
        int[] bottomRightFrames = { 16, 20, 24, 28, 24, 20 };
        int[] bottomLeftFrames = { 15, 19, 23, 27, 23, 19 };
        ClipRect topLeft = sprites[pickFrame(topLeftFrames, 1000, (int) gameTime)];
        ClipRect topRight = sprites[pickFrame(topRightFrames, 1000, (int) gameTime)];
        ClipRect bottomRight = sprites[pickFrame(bottomRightFrames, 1000, (int) gameTime)];
        ClipRect bottomLeft = sprites[pickFrame(bottomLeftFrames, 1000, (int) gameTime)];
        if (topLeft != null && topRight != null && bottomRight != null && bottomLeft != null) {
            resourceLoader.drawRegion(graphics, resourceLoader.image, x, y, topLeft.x, topLeft.y, topLeft.width, topLeft.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - topRight.width, y, topRight.x, topRight.y, topRight.width, topRight.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, x + w - topRight.width, y + h - bottomRight.height, bottomRight.x, bottomRight.y, bottomRight.width, bottomRight.height);
            resourceLoader.drawRegion(graphics, resourceLoader.image, x, y + h - bottomLeft.height, bottomLeft.x, bottomLeft.y, bottomLeft.width, bottomLeft.height);
        }
    }

    /**
     * Draws the set rows from their layout, offset by scroll and scaled by scale percent around
     * each row's centre. A chosen row blinks, and the selected row gets animated corner brackets.
     */
    final void drawStageList(int x, int y, int h, int scroll, int[][] rows,
                             Graphics graphics, int scale) {
        int selected = rows[0][selectedRow];
        for (int k = 0; k != rows.length - 1; k++) {
            // the chosen row blinks
            if (rows[0][chosenSlot] != k || gameTime % 400L <= 200L) {
                // A scale below 10 percent draws nothing.
                if (scale < 10)
                    return;
                int rowX = x;
                int rowY;
                // Rows are laid out top to bottom, so the first row starting below the visible
                // area ends the whole loop.
                if ((rowY = y - scroll + rows[k + 1][rowYSlot] - cellPad) > y + h)
                    return;
                // Rows ending above the visible area are skipped.
                if (rowY + (rows[k + 1][rowHeightSlot] + 2 * cellPad) >= y) {
                    int rowW = rows[0][widthSlot];
                    int rowH = rows[k + 1][rowHeightSlot] + 2 * cellPad;
                    int cx = rowX + rowW / 2;
                    int cy = rowY + rowH / 2;
                    // With scale 50, a 160 x 40 row is drawn as 80 x 20 around the same centre.
                    int scaledW = rowW * scale / 100;
                    int scaledH = rowH * scale / 100;
                    drawFrame(graphics, cx - scaledW / 2, cy - scaledH / 2, scaledW, scaledH, 0, 6, 1, 5, 3, 7, 2, 4, 255, 255, 255);
                    int left = cx - scaledW / 2;
                    int topY = cy - scaledH / 2;
                    // The page, icon, label and brackets appear only at full scale, so the entry
                    // and exit show empty frames.
                    if (scale == 100) {
                        Image image;
                        if ((image = getPageImage(rows[k + 1][imageSlot])) != null)
                            resourceLoader.drawRegion(graphics, image, rows[k + 1][textXSlot] + left, topY + cellPad, 0, 0,
                                    image.getWidth(), image.getHeight());
                        int iconId;
                        ClipRect icon;
                        if ((iconId = rows[k + 1][iconSlot]) != -1 && (icon = sprites[iconId]) != null)
                            resourceLoader.drawRegion(graphics, resourceLoader.image, rows[k + 1][iconXSlot] + x,
                                    rows[k + 1][iconYSlot] + y - scroll, icon.x, icon.y, icon.width, icon.height);
                        int textId;
                        if ((textId = rows[k + 1][textSlot]) != -1) {
                            String label = BitmapFont.getText(textId, false);
                            resourceLoader.drawText(graphics, rows[k + 1][iconXSlot] + x, rows[k + 1][iconYSlot] + y - scroll,
                                    sprites, label, true);
                        }
                        if (selected == k) {
                            int[] topLeftFrames = { 13, 17, 21, 25, 21, 17 };
                            int[] topRightFrames = { 14, 18, 22, 26, 22, 18 };
                            int[] bottomRightFrames = { 16, 20, 24, 28, 24, 20 };
                            int[] bottomLeftFrames = { 15, 19, 23, 27, 23, 19 };
                            ClipRect topLeft = sprites[pickFrame(topLeftFrames, 1000, (int) gameTime)];
                            ClipRect topRight = sprites[pickFrame(topRightFrames, 1000, (int) gameTime)];
                            ClipRect bottomRight = sprites[pickFrame(bottomRightFrames, 1000, (int) gameTime)];
                            ClipRect bottomLeft = sprites[pickFrame(bottomLeftFrames, 1000, (int) gameTime)];
                            int inset = sprites[5].width;
                            if (topLeft != null && topRight != null && bottomRight != null && bottomLeft != null) {
                                resourceLoader.drawRegion(graphics, resourceLoader.image, left + inset, topY + inset,
                                        topLeft.x, topLeft.y, topLeft.width, topLeft.height);
                                resourceLoader.drawRegion(graphics, resourceLoader.image, left + scaledW - inset - topRight.width,
                                        topY + inset, topRight.x, topRight.y, topRight.width, topRight.height);
                                resourceLoader.drawRegion(graphics, resourceLoader.image, left + scaledW - inset - topRight.width,
                                        topY + scaledH - inset - bottomRight.height, bottomRight.x, bottomRight.y, bottomRight.width, bottomRight.height);
                                resourceLoader.drawRegion(graphics, resourceLoader.image, left + inset,
                                        topY + scaledH - inset - bottomLeft.height, bottomLeft.x, bottomLeft.y, bottomLeft.width, bottomLeft.height);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays out the set rows inside rows. It measures the widest icon or label, renders each
     * description as a page that sets the row height, then places icon or label, text and row top.
     * Finally it stores the total content height in the header.
     */
    final void layoutStageList(int[][] rows) {
        int labelW = 0;
        for (int k = 0; k != rows.length - 1; k++) {
            int iconId;
            ClipRect icon;
            if ((iconId = rows[k + 1][iconSlot]) != -1 && (icon = sprites[iconId]) != null && icon.width > labelW)
                labelW = icon.width;
            int textId;
            if ((textId = rows[k + 1][textSlot]) != -1) {
                String label = BitmapFont.getText(textId, false);
                int w;
                if ((w = resourceLoader.measureWidth(label)) > labelW)
                    labelW = w;
            }
        }
        int rowY = 0;
        // The description wraps in what is left of the row after the label column, two cell pads
        // and the label gap.
        int textW = rows[0][widthSlot] - labelW - cellPad * 2 - labelGap;
        for (int k = 0; k != rows.length - 1; k++) {
            int imageId;
            String text = BitmapFont.getText(imageId = rows[k + 1][imageSlot], false);
            cacheTextPage(imageId, textW, text);
            Image image = getPageImage(imageId);
            // The row height follows the rendered description page, so longer descriptions make
            // taller rows.
            rows[k + 1][rowHeightSlot] = image.getHeight();
            int iconId;
            ClipRect icon;
            if ((iconId = rows[k + 1][iconSlot]) != -1 && (icon = sprites[iconId]) != null) {
                if (rows[k + 1][alignSlot] == alignLeft) {
                    rows[k + 1][iconXSlot] = cellPad;
                    rows[k + 1][iconYSlot] = cellPad + rowY;
                }
                // Centred alignment puts the icon in the middle of the label column and of the row
                // height.
                if (rows[k + 1][alignSlot] == alignCenter) {
                    rows[k + 1][iconXSlot] = (labelW - icon.width) / 2 + cellPad;
                    rows[k + 1][iconYSlot] = (rows[k + 1][rowHeightSlot] - icon.height) / 2 + cellPad + rowY;
                }
            }
            int textId;
            // Labels share the icon's position fields, so a row with both keeps the label's
            // position.
            if ((textId = rows[k + 1][textSlot]) != -1) {
                String label = BitmapFont.getText(textId, false);
                int w = resourceLoader.measureWidth(label);
                if (rows[k + 1][alignSlot] == alignLeft) {
                    rows[k + 1][iconXSlot] = cellPad;
                    rows[k + 1][iconYSlot] = cellPad + rowY;
                }
                if (rows[k + 1][alignSlot] == alignCenter) {
                    rows[k + 1][iconXSlot] = (labelW - w) / 2 + cellPad;
                    rows[k + 1][iconYSlot] = (rows[k + 1][rowHeightSlot] - lineHeight) / 2 + cellPad + rowY;
                }
            }
            rows[k + 1][textXSlot] = labelW + cellPad + labelGap;
            rows[k + 1][rowYSlot] = rowY + cellPad;
            // Rows 24 and 36 px high with cellPad 5 and itemGap 6 get rowYSlot 5 and 45, and the
            // header height becomes 92 - 6 = 86.
            rowY = rowY + rows[k + 1][rowHeightSlot] + 2 * cellPad + itemGap;
        }
        rows[0][heightSlot] = rowY - itemGap;
    }

    /**
     * Resources are loaded before the game thread starts, because the first step already uses
     * sprites and texts.
     */
    final synchronized void start() {
        loadResources();
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        startTime = System.currentTimeMillis();
        gameTime = 0L;
        lastTick = 0L;
    }

    /**
     * Caches each image by path, so repeated requests return the same instance and read the
     * resource once.
     */
    final Image loadImage(String path) {
        Image image;
        if ((image = (Image) imageCache.get(path)) == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                System.err.println("GetImageFromMgr( name:" + path + ") " + e.toString());
            }
            imageCache.put(path, image);
            return image;
        }
        return image;
    }

    /**
     * Wraps text to width and draws the lines into a new image of width + 1 by lines × lineHeight
     * pixels, stored under id; three lines of 12 px give a 36 px high page.
     */
    final void cacheTextPage(int id, int width, String text) {
        String[] lines = resourceLoader.wrapText(text, width);
        Image image = Image.createImage(width + 1, lineHeight * lines.length);
        // The clip is widened to 10000 px high so lines below the screen height still draw into
        // the image; the screen clip is restored afterwards.
        resourceLoader.clip.set(0, 0, screenWidth, 10000);
        Graphics graphics = image.getGraphics();
        for (int k = 0; k != lines.length; k++)
            resourceLoader.drawText(graphics, 0, k * lineHeight, sprites, lines[k], true);
        textImages.put(new Integer(id), image);
        resourceLoader.clip.set(0, 0, screenWidth, screenHeight);
    }

    final Image getPageImage(int id) {
        return (Image) textImages.get(new Integer(id));
    }

    final void clearPageImage(int id) {
        textImages.remove(new Integer(id));
    }

    /**
     * Reads the region tables. The data is a header string, a page count, and for each page a
     * name, a region count and five ints per region (key, x, y, width, height). An IOException is
     * logged and the tables read so far are kept.
     */
    public final void loadPageTables(String resource) {
        try {
            pageTables.clear();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
            resourceLoader.readString(stream);
            int pageCount = resourceLoader.readInt(stream);
            for (int k = 0; k != pageCount; k++) {
                Hashtable regions = new Hashtable();
                String name = resourceLoader.readString(stream);
                int count = resourceLoader.readInt(stream);
                for (int j = 0; j != count; j++) {
                    int key = resourceLoader.readInt(stream);
                    int x = resourceLoader.readInt(stream);
                    int y = resourceLoader.readInt(stream);
                    int width = resourceLoader.readInt(stream);
                    int height = resourceLoader.readInt(stream);
                    regions.put(new Integer(key), new ClipRect(x, y, width, height));
                }
                // Each table is filed under the page name with its last four characters replaced
                // by .png and a leading slash.
                String path = "/" + name.substring(0, name.length() - 4) + ".png";
                pageTables.put(path, regions);
            }
            stream.close();
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    // eases from one value to another: accelerate, cruise, then slow down
    public final int easeValue(long from, long to, long duration, long elapsed, long sharpness) {
        // Values are scaled by 170000 so the integer arithmetic below keeps fractions of a pixel.
        int scale = 170000;
        long start = from * scale;
        long end = to * scale;
        // Once duration has passed the exact target is returned, so every animation ends on its
        // final value.
        if (elapsed >= duration)
            return (int) (end / scale);
        // With sharpness 20, accelTime is half the duration, rampEnd a quarter and cruiseEnd three
        // quarters. The value speeds up during the first quarter, runs at constant speed until
        // three quarters and slows to a stop in the last quarter.
        long accelTime = duration * sharpness / (20L + sharpness);
        long accel;
        // Acceleration is chosen so the three phases cover exactly to - from: a sixth while
        // speeding up, two thirds at full speed and a sixth while slowing.
        long decel = -(accel = (end - start) * sharpness * sharpness
                / (accelTime * accelTime * 100L + accelTime * accelTime * 10L * sharpness));
        long speed = accel * accelTime * 10L / sharpness;
        long rampEnd = accelTime * 10L / sharpness;
        long cruiseEnd = accelTime + rampEnd;
        long value;
        if (elapsed > rampEnd)
            value = start + accel * rampEnd * rampEnd / 2L;
        else
            value = start + accel * elapsed * elapsed / 2L;
        if (elapsed > rampEnd && elapsed <= cruiseEnd)
            value += speed * (elapsed - rampEnd);
        if (elapsed > rampEnd && elapsed > cruiseEnd)
            value += speed * (cruiseEnd - rampEnd);
        if (elapsed > cruiseEnd)
            value += speed * (elapsed - cruiseEnd) + decel * (elapsed - cruiseEnd) * (elapsed - cruiseEnd) / 2L;
        // From 0 to 100 over 1000 ms at sharpness 20: 16 at 250 ms, 50 at 500 ms, 83 at 750 ms and
        // 100 from 1000 ms on.
        return (int) value / scale;
    }

    /**
     * Maps time onto a repeating cycle of period ms split evenly among the frames; with four
     * frames and period 1000, time 1600 gives 600 and index 2.
     */
    public final int pickFrame(int[] frames, int period, int time) {
        int abs = Math.abs(time);
        return frames[frames.length * (abs % period) / period];
    }

    /**
     * Releases are ignored; each press counts once through keyFlags.
     */
    protected final void keyReleased(int keyCode) {
    }

    /**
     * Records a press only when no earlier key is still pending. The game action mapping comes
     * first, and the digit keys and extra key codes then set the same flags directly.
     */
    protected final void keyPressed(int keyCode) {
        if (keyFlags == 0) {
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                System.err.println(e.toString());
            }
            if (action == UP)
                keyFlags = 1;
            else if (action == DOWN)
                keyFlags = 2;
            else if (action == LEFT)
                keyFlags = 4;
            else if (action == RIGHT)
                keyFlags = 8;
            else if (action == FIRE)
                keyFlags = 16;
            // The digit keys 2, 8, 4 and 6 are up, down, left and right, and 5 is select.
            if (keyCode == KEY_NUM2) {
                keyFlags = 1;
                return;
            }
            if (keyCode == KEY_NUM8) {
                keyFlags = 2;
                return;
            }
            if (keyCode == KEY_NUM4) {
                keyFlags = 4;
                return;
            }
            if (keyCode == KEY_NUM6) {
                keyFlags = 8;
                return;
            }
            if (keyCode == KEY_NUM5 || keyCode == 20) {
                keyFlags = 16;
                return;
            }
            if (keyCode == KEY_STAR || keyCode == 21) {
                keyFlags = 32;
                return;
            }
            if (keyCode == KEY_POUND || keyCode == 22)
                keyFlags = 64;
        }
    }

    /**
     * Stops the music whenever the canvas is hidden.
     */
    final void pauseGame() {
        stopMusic();
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        pauseGame();
    }

    /**
     * Runs under the canvas monitor, so it never overlaps paint. For the current screen it turns
     * the pending key into state changes and clears keyFlags afterwards.
     */
    private final synchronized void handleInput() {
        if (screenState == 0) {
            // Up and down move the title cursor only after the previous arrow slide has finished
            // and while no exit animation runs.
            if (keyFlags == 1 && gameTime - lastSelectTime > slideDuration && scrollStartTime == -1L) {
                lastMenuCursor = menuCursor;
                lastSelectTime = gameTime;
                menuCursor--;
                keyFlags = 0;
            }
            if (keyFlags == 2 && gameTime - lastSelectTime > slideDuration && scrollStartTime == -1L) {
                lastMenuCursor = menuCursor;
                lastSelectTime = gameTime;
                menuCursor++;
                keyFlags = 0;
            }
            // Choosing a row starts the exit animation and records the screen to open when it
            // ends.
            if (keyFlags == 16 && scrollStartTime == -1L) {
                if (menuIds[menuCursor] == 2) {
                    scrollStartTime = gameTime;
                    pendingScreen = 1;
                }
                if (menuIds[menuCursor] == 4) {
                    scrollStartTime = gameTime;
                    pendingScreen = 7;
                }
                if (menuIds[menuCursor] == 5) {
                    scrollStartTime = gameTime;
                    pendingScreen = 8;
                }
                // The exit row ends the MIDlet at once, without animation.
                if (menuIds[menuCursor] == 6) {
                    try {
                        Taxi_2.getInstance().destroyApp(false);
                        Taxi_2.getInstance().notifyDestroyed();
                    } catch (MIDletStateChangeException e) {
                    }
                }
                if (menuIds[menuCursor] == 3) {
                    if (optionOn)
                        optionOn = false;
                    else
                        optionOn = true;
                }
            }
            keyFlags = 0;
            // Clamping after the move keeps the cursor on the first or last row; pressing up on
            // the top row leaves it there.
            menuCursor = resourceLoader.clamp(menuCursor, 0, menuIds.length - 1);
        }
        if (screenState == 7) {
            if (keyFlags == 16 && gameTime - stateStart > 1000L)
                setScreenState(0);
            keyFlags = 0;
        }
        if (screenState == 4) {
            // Up and down move between the two rows only from the other row and only when no slide
            // runs; slideTime is -1 between slides.
            if (keyFlags == 1 && gameTime - slideTime > slideDuration && slideTime == -1L && selectedSide == 1) {
                slideTime = gameTime;
                slideFrom = bottomCenterY;
                slideTo = topCenterY;
                selectedSide = 0;
            }
            if (keyFlags == 2 && gameTime - slideTime > slideDuration && slideTime == -1L && selectedSide == 0) {
                slideTime = gameTime;
                slideFrom = topCenterY;
                slideTo = bottomCenterY;
                selectedSide = 1;
            }
            // Select records the press and the target screen; updateTimers changes screen after
            // bannerDuration.
            if (keyFlags == 16 && pressTime == -1L) {
                pressTime = gameTime;
                if (selectedSide == 0)
                    pendingScreen = 3;
                if (selectedSide == 1)
                    pendingScreen = 0;
            }
            keyFlags = 0;
            menuCursor = resourceLoader.clamp(menuCursor, 0, menuIds.length - 1);
        }
        if (screenState == 1) {
            // Scrolls the intro by scrollStep, clamped to 0 .. sliderMax - sliderTrack as measured
            // in the last paint; a new scroll waits until the running one has finished.
            if (keyFlags == 1 && sliderTarget == -1) {
                sliderFrom = sliderPos;
                sliderTarget = sliderPos - scrollStep;
                sliderTarget = resourceLoader.clamp(sliderTarget, 0, sliderMax - sliderTrack);
                sliderTime = gameTime;
            }
            if (keyFlags == 2 && sliderTarget == -1) {
                sliderFrom = sliderPos;
                sliderTarget = sliderPos + scrollStep;
                sliderTarget = resourceLoader.clamp(sliderTarget, 0, sliderMax - sliderTrack);
                sliderTime = gameTime;
            }
            // On the intro, the pound key starts the close animation, but not during its first
            // second.
            if (keyFlags == 64 && gameTime - stateStart > 1000L && pressTime == -1L)
                pressTime = gameTime;
            keyFlags = 0;
        }
        // Returning here leaves the other screen checks unread for this step.
        if (screenState == 6) {
            if (keyFlags == 16 && gameTime - stateStart > 1000L && pressTime == -1L)
                pressTime = gameTime;
            keyFlags = 0;
            return;
        }
        if (screenState == 5) {
            if (keyFlags == 16 && gameTime - stateStart > 1000L && pressTime == -1L)
                pressTime = gameTime;
            keyFlags = 0;
            return;
        }
        if (screenState == 2) {
            int row = menuTable[0][selectedRow];
            boolean moved = false;
            if (keyFlags == 1 && pressTime == -1L) {
                row--;
                moved = true;
            }
            if (keyFlags == 2 && pressTime == -1L) {
                row++;
                moved = true;
            }
            if (moved) {
                // The header row is not selectable, so the index runs from 0 to the number of set
                // rows minus one.
                int clamped = resourceLoader.clamp(row, 0, menuTable.length - 2);
                menuTable[0][selectedRow] = clamped;
                int scroll = stageScroll;
                int rowTop;
                // keep the selected row inside the visible area
                if ((rowTop = menuTable[clamped + 1][rowYSlot] - cellPad) < scroll) {
                    stageScrollTarget = rowTop;
                    stageScrollFrom = scroll;
                    stageScrollTime = gameTime;
                }
                // If the row's bottom lies below the visible part, the list scrolls just far
                // enough to show it: a row at 200 px, 40 px high with cellPad 5, in a 150 px view,
                // gives target 200 + 40 + 10 - 150 = 100.
                if (rowTop + menuTable[clamped + 1][rowHeightSlot] + 2 * cellPad - scroll > stageRowsHeight) {
                    stageScrollTarget = rowTop + menuTable[clamped + 1][rowHeightSlot] + 2 * cellPad - stageRowsHeight;
                    stageScrollFrom = scroll;
                    stageScrollTime = gameTime;
                }
            }
            // Select marks the row as chosen, which starts its blink; updateTimers starts the game
            // after choiceDelay.
            if (keyFlags == 16 && gameTime - stateStart > 1000L && pressTime == -1L) {
                menuTable[0][chosenSlot] = menuTable[0][selectedRow];
                pressTime = gameTime;
            }
            keyFlags = 0;
        }
        // Help scrolls by dragStep and select returns to the title, not during the first second.
        if (screenState == 8) {
            if (keyFlags == 1 && listTarget == -1) {
                listStart = listScroll;
                listTarget = listScroll - dragStep;
                listTarget = resourceLoader.clamp(listTarget, 0, listContentHeight - listViewHeight);
                listTargetTime = gameTime;
            }
            if (keyFlags == 2 && listTarget == -1) {
                listStart = listScroll;
                listTarget = listScroll + dragStep;
                listTarget = resourceLoader.clamp(listTarget, 0, listContentHeight - listViewHeight);
                listTargetTime = gameTime;
            }
            if (keyFlags == 16 && gameTime - stateStart > 1000L)
                setScreenState(0);
            keyFlags = 0;
        }
        if (screenState == 3) {
            // Left and right move the focus around the four areas and wrap around; areas of
            // helpers already used are skipped.
            if (keyFlags == 4 && pressTime == -1L) {
                cursor--;
                if (cursor < 0)
                    cursor = rowKinds.length - 1;
                if (cursor == 1 && doubleUsed)
                    cursor--;
                if (cursor == 0 && hintUsed)
                    cursor = rowKinds.length - 1;
            }
            if (keyFlags == 8 && pressTime == -1L) {
                cursor++;
                if (cursor == rowKinds.length)
                    cursor = 0;
                if (cursor == 0 && hintUsed)
                    cursor++;
                if (cursor == 1 && doubleUsed)
                    cursor = 2;
            }
            // Pound opens the pause dialog, saving the clock for the resume, but not during the
            // first two seconds, a result or the double helper.
            if (keyFlags == 64 && pressTime == -1L && gameTime - stateStart > 2000L && fireTime == -1L
                    && doubleTime == -1L) {
                savedGameTime = gameTime;
                savedStateStart = stateStart;
                setScreenState(4);
            }
            // The hint points at the right answer unless the random roll below changes it.
            if (rowKinds[cursor] == 0 && !hintUsed && keyFlags == 16 && gameTime - stateStart > 1000L
                    && fireTime == -1L) {
                hintTime = gameTime;
                hintUsed = true;
                hintChoice = correctIndex;
                // the hint is sometimes wrong
                if (Math.abs(rng.nextInt() % 100) > 60) {
                    // Rolls from 61 to 99 out of 0 to 99, about 39 percent, pick a random row,
                    // which can still be the right one.
                    hintChoice = Math.abs(rng.nextInt() % 4);
                    hintChoice = resourceLoader.clamp(hintChoice, 0, 3);
                }
            }
            if (rowKinds[cursor] == 1 && !doubleUsed && keyFlags == 16 && gameTime - stateStart > 1000L
                    && fireTime == -1L) {
                // The double helper shows the right answer plus a different random row.
                doubleTime = gameTime;
                doubleUsed = true;
                doubleChoice = correctIndex;
                doubleAnswer = Math.abs(rng.nextInt() % 4);
                // Redraws until the second row differs from the right one, so two distinct rows
                // are shown.
                while (doubleAnswer == doubleChoice)
                    doubleAnswer = Math.abs(rng.nextInt() % 4);
                doubleAnswer = resourceLoader.clamp(doubleAnswer, 0, 3);
            }
            if (rowKinds[cursor] == 2) {
                if (keyFlags == 1 && textScrollTarget == -1) {
                    textScrollFrom = textScroll;
                    textScrollTarget = textScroll - dragStep;
                    textScrollTarget = resourceLoader.clamp(textScrollTarget, 0, textContentHeight - textVisibleHeight);
                    textScrollTime = gameTime;
                }
                if (keyFlags == 2 && textScrollTarget == -1) {
                    textScrollFrom = textScroll;
                    textScrollTarget = textScroll + dragStep;
                    textScrollTarget = resourceLoader.clamp(textScrollTarget, 0, textContentHeight - textVisibleHeight);
                    textScrollTime = gameTime;
                }
            }
            if (rowKinds[cursor] == 3) {
                if (keyFlags == 1 && fireTime == -1L)
                    selectedIndex--;
                if (keyFlags == 2 && fireTime == -1L)
                    selectedIndex++;
                // An answer counts only after the first second on screen, with no result or hint
                // showing, and at least 1000 ms after the question's clock started.
                if (keyFlags == 16 && gameTime - stateStart > 1000L && fireTime == -1L && hintTime == -1L
                        && aimTime != -1L && recoilTime == -1L && gameTime - aimTime > 1000L) {
                    fireTime = gameTime;
                    // A wrong answer costs a life; a right one scores by difficulty: 100 for type
                    // 0, 250 for type 1, 1000 for any other.
                    if (selectedIndex != correctIndex)
                        lives--;
                    else if (stageTable[stageOrder[stageIndex]][typeColumn] == 0)
                        score += 100;
                    else if (stageTable[stageOrder[stageIndex]][typeColumn] == 1)
                        score += 250;
                    else
                        score += 1000;
                }
                // Keeps the highlight on one of the four answers.
                selectedIndex = resourceLoader.clamp(selectedIndex, 0, 3);
            }
            keyFlags = 0;
        }
    }

    /**
     * Per-screen setup, run by setScreenState before stateStart is set. It loads the score table,
     * builds the intro and help pages once, lays out the set list, loads the question, and builds
     * the win or game-over page.
     */
    final void onStateEnter(int state) {
        if (state == 7)
            resultPairs = ScoreStore.load();
        if (state == 1 && getPageImage(7) == null)
            cacheTextPage(7, pageWidth(), introText);
        if (state == 8 && getPageImage(30) == null)
            cacheTextPage(30, pageWidth(), helpText);
        if (state == 2) {
            ClipRect track = sprites[9];
            // The set rows fill the width left of the scroll track; with leftMargin 2, leftMargin
            // / 3 is 0 in integer division.
            int rowW = screenWidth - 2 * leftMargin - track.width - leftMargin / 3;
            menuTable[0][widthSlot] = rowW;
            layoutStageList(menuTable);
        }
        if (state == 3) {
            // nextStage increases stageIndex first, so decreasing it here loads the question at
            // the current index; a new game with index 0 loads its first question.
            stageIndex--;
            nextStage();
        }
        // The win text joins the fixed texts with the question count and the score, such as 15
        // questions and 2000 points.
        if (state == 6)
            cacheTextPage(23, screenWidth - 2 * panelMargin - 2 * textInset,
                    winPrefix + stageOrder.length + winMiddle + score + winSuffix);
        if (state == 5)
            cacheTextPage(27, screenWidth - 2 * panelMargin - 2 * textInset, gameOverBody);
    }

    /**
     * Text width inside the page sprite after the scroll track and one frame corner.
     */
    final int pageWidth() {
        return sprites[160].width - sprites[11].width - sprites[0].width;
    }

    /**
     * onStateEnter can render several text pages; the clock is updated after it, so stateStart
     * starts the entry animations from the current time.
     */
    final synchronized void setScreenState(int state) {
        onStateEnter(state);
        updateClock();
        stateStart = gameTime;
        screenState = state;
    }

    /**
     * Layout size used after resetScreen: 176 by 204.
     */
    private final void setDefaultSize() {
        screenWidth = 176;
        screenHeight = 204;
        screenHeightDefault = screenHeight;
    }

    /**
     * Loads the string table and reads the interface texts by fixed ids.
     */
    private final void loadTexts(String path) {
        BitmapFont.loadStrings(path);
        // Text 0 holds the characters of the bitmap font, passed to setCharset in loadResources.
        charset = BitmapFont.getText(fontIndex, false);
        startLabel = BitmapFont.getText(2, false);
        optionOnLabel = BitmapFont.getText(3, false);
        optionOffLabel = BitmapFont.getText(31, false);
        scoresLabel = BitmapFont.getText(4, false);
        helpLabel = BitmapFont.getText(5, false);
        exitLabel = BitmapFont.getText(6, false);
        introText = BitmapFont.getText(7, false);
        headerTop = BitmapFont.getText(20, false);
        headerBottom = BitmapFont.getText(21, false);
        winPrefix = BitmapFont.getText(23, false);
        winMiddle = BitmapFont.getText(24, false);
        winSuffix = BitmapFont.getText(25, false);
        footerText = BitmapFont.getText(26, false);
        winTitle = BitmapFont.getText(22, false);
        gameOverTitle = BitmapFont.getText(27, false);
        gameOverBody = BitmapFont.getText(28, false);
        scoreHeader = BitmapFont.getText(29, false);
        helpText = BitmapFont.getText(30, false);
    }

    /**
     * Draws count distinct random questions from stageTable by difficulty and puts them in easy,
     * medium, hard order, so each game gets harder. Each loop repeats until it has enough unused
     * entries of its type, so the bank must hold that many.
     */
    private final void buildStageOrder(int count) {
        // half easy, a quarter medium, the rest hard
        int easyCount = count * 2 / 4;
        int mediumCount = count * 1 / 4;
        // A set of 15 gives 7 easy, 3 medium and 5 hard questions.
        int hardCount = count - easyCount - mediumCount;
        Vector all = new Vector();
        Vector easy = new Vector();
        Vector medium = new Vector();
        Vector hard = new Vector();
        while (easy.size() != easyCount) {
            int index = Math.abs(rng.nextInt()) % (stageTable.length - 1);
            if (stageTable[index][typeColumn] == 0 && all.indexOf(new Integer(index)) == -1) {
                all.addElement(new Integer(index));
                easy.addElement(new Integer(index));
            }
        }
        while (medium.size() != mediumCount) {
            int index = Math.abs(rng.nextInt()) % (stageTable.length - 1);
            if (stageTable[index][typeColumn] == 1 && all.indexOf(new Integer(index)) == -1) {
                all.addElement(new Integer(index));
                medium.addElement(new Integer(index));
            }
        }
        while (hard.size() != hardCount) {
            int index = Math.abs(rng.nextInt()) % (stageTable.length - 1);
            if (stageTable[index][typeColumn] == 2 && all.indexOf(new Integer(index)) == -1) {
                all.addElement(new Integer(index));
                hard.addElement(new Integer(index));
            }
        }
        // The combined vector lists the easy picks first, then medium, then hard, and that order
        // is copied into stageOrder.
        stageOrder = new int[count];
        for (int k = 0; k != count; k++)
            stageOrder[k] = ((Integer) all.elementAt(k)).intValue();
    }

    /**
     * Loads the score table and, when the current score is above a stored score, shows a text box
     * of up to 8 characters with the OK command, whose answer commandAction handles.
     */
    private final void showNameInput() {
        Vector scores = ScoreStore.load();
        for (int k = 0; k != scores.size() / 2; k++) {
            if (((Integer) scores.elementAt(k * 2 + 1)).intValue() < score) {
                Displayable displayable = new TextBox("\u0412\u0430\u0448\u0435 \u0438\u043c\u044f?(\u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u043e\u043c \u044f\u0437\u044b\u043a\u0435)",
                        "", 8, TextField.ANY);
                Display display = Display.getDisplay(Taxi_2.getInstance());
                displayable.addCommand(okCommand);
                displayable.setCommandListener(this);
                display.setCurrent(displayable);
            }
        }
    }

    /**
     * On OK, returns the display to the canvas and inserts the name and score before the first
     * lower stored score, then saves the table.
     */
    public final synchronized void commandAction(Command command,
                                                 Displayable displayable) {
        if (command == okCommand) {
            String name = ((TextBox) displayable).getString();
            // An empty name is replaced by a fixed default string.
            if (name.length() == 0)
                name = "\u0431\u0435\u0437 \u0438\u043c\u0435\u043d\u0438";
            Display.getDisplay(Taxi_2.getInstance()).setCurrent(this);
            Vector vector = ScoreStore.load();
            // Inserting the score and then the name at the same index leaves the name first: [A,
            // 500, B, 200] with 300 becomes [A, 500, name, 300, B, 200].
            for (int k = 0; k != vector.size() / 2; k++) {
                if (((Integer) vector.elementAt(k * 2 + 1)).intValue() < score) {
                    vector.insertElementAt(new Integer(score), k * 2);
                    vector.insertElementAt(name, k * 2);
                    break;
                }
            }
            ScoreStore.save(vector);
        }
    }
}

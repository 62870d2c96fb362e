/*
 * Runs a three-column word game with a climbing display. Each player has 18 static cells: rows 0-2
 * hold incoming letters drawn from a weighted, shuffled queue of 100, and rows 3-5 form the
 * playable board. A word is picked cell by cell, up to 7 letters, checked by WordChecker and
 * scored from scoreTable. Its cells are then emptied, the cells above get fall counts, and after
 * an 800 ms drop timer they fall and settle while rows 0-2 refill from the queue. Points become
 * pendingShift, which updateShift() works off to scroll the tower and level marker until 100
 * points arms a final climb. The integer screen picks what update(), paintGame() and keyAction()
 * do, and code that needs a new RecordStorage state stores it in pendingState for processPending()
 * to open as a scene or dialog.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameDefinition through getLevels() and formatValue(). The protected and public hooks
 * below are what this class supplies to its GameMIDlet base. Most game methods read the static
 * currentPlayer, so they act on whichever player it names when they run; resetGame() leans on this
 * by changing currentPlayer to fill both boards.
 */
public class Spelltris extends GameMIDlet implements GameDefinition {
    /**
     * Returned unchanged by getLevels(); two entries of two values each, not read anywhere else in
     * this class.
     */
    static final int[][] levels = {{19, 30}, {18, 30}};
    /**
     * Splash progress: -1 when not running or finished, 0 while the splash image shows, 1 while
     * the loading image shows, 2 while resources load one batch per update. keyAction() only sets
     * skipRequested while this is not -1.
     */
    private int splashPhase = -1;
    /**
     * Absolute time, in the same units as updateSplash()'s time argument, at which the current
     * splash phase ends: 2000 after phase 0 starts, 5000 after phase 1 starts.
     */
    private int phaseDeadline = -1;
    private boolean skipRequested = false;
    private Image splashImage = null;
    private Image loadingImage = null;
    private boolean needsRedraw = false;
    /**
     * Read and reset to 0 by processPending(): 1 opens menu 1, 2 opens menu 2. onHide(),
     * commandAction() and the screen-0 message timer set it.
     */
    private int menuState = 0;
    private Command menuCommand = null;
    private Command quitCommand = null;
    private Image softkeyLeftIcon = null;
    private Image softkeyRightIcon = null;
    private boolean soundOn = true;
    /**
     * Screen selector shared by update(), paintGame() and keyAction(): 0 message or results page,
     * 1 intro climb, 2 normal play, 3 to 8 tutorial steps, 10 dialog over the game. It starts at
     * -1, which none of those switches handle.
     */
    private int screen = -1;
    private boolean firstGame = true;
    private boolean gameSaved = false;
    private boolean scoreSaved = false;
    /**
     * Public statics, so other classes can read them without a reference to this object.
     * setShaking() starts a 250 ms shake, updateShake() ends it, and drawBoard() writes the two
     * offsets each frame, zero unless shaking.
     */
    public static boolean shaking = false;
    public static int shakeTime = 0;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    /**
     * Set when a shake ends. settleCells() clears it and uses it to run the no-vowel check once
     * after the board has landed.
     */
    private boolean shakePending = false;
    private boolean flashOn = false;
    /**
     * Per-player timers with two uses. During play a timer counts down and toggles timerVisible
     * every 750 ms once 15999 ms or less are left. On tutorial screens 3-8 it counts up and
     * toggles flashOn every 750 ms.
     */
    private int[] blinkTimers = {-1, -1};
    /**
     * Per-player countdown that flips the highlight of the nine board cells every 500 ms while the
     * wipe is armed; -1 means stopped.
     */
    private int[] highlightTimers = {-1, -1};
    private int demoTimer = -1;
    private int demoSteps = 0;
    private int warnBlinkTimer = -1;
    private int warnDuration;
    private boolean timerVisible = true;
    private boolean remainingVisible = true;
    /**
     * True while the board slides into place after startPlay(). scrollY is the remaining offset in
     * pixels, reduced by one pixel per 8 ms accumulated in scrollAccum.
     */
    private boolean dropping = false;
    private int scrollY = 0;
    private int scrollAccum = 0;
    private int tutorialTimer = 0;
    private boolean loadingComplete = false;
    private String statusText;
    /**
     * Y of the top of the 25-pixel floor strip that drawFloor() fills. Ground, bar and board
     * positions are all measured up from here.
     */
    private int boardBottom;
    /**
     * Shared by all instances: cells[player][row * 3 + col] for 6 rows of 3 columns, so index 14
     * is row 4, column 2. Rows 0-2 are incoming letters drawn above the screen; rows 3-5 are the
     * board.
     */
    private static Cell[][] cells = new Cell[2][18];
    /**
     * Two 100-letter queues. queueIndex[player] picks the one in use and queuePos[player] the next
     * letter to hand out.
     */
    private char[][] letterQueues = new char[2][100];
    /**
     * Single-player count of letters not yet used, starting at 100. commitRows() takes one off per
     * removed cell and ends the game at 0.
     */
    private int[] letterSupply = new int[2];
    /**
     * Figure shown in the single-player HUD: letters still in the queue plus letters on the grid.
     */
    private int lettersRemaining;
    /**
     * Marks a player who can no longer play, through a timeout, 20 failed words or spent turns.
     * The cursor is hidden for that player.
     */
    private boolean[] playerDone = new boolean[2];
    /**
     * Next position to read in the active queue. 100 means the queue is spent, except in
     * two-player mode, where refillBoard() switches to the other queue and reshuffles.
     */
    private int[] queuePos = new int[2];
    private int[] queueIndex = new int[2];
    /**
     * Set once the final climb animation and burst have finished for that player; then
     * submitWord() extends the burst instead of adding to pendingShift.
     */
    private boolean[] goalReached = new boolean[2];
    /**
     * Single-player flag set by settleCells() when queue, reserve rows and letter supply have all
     * run out. It stops the wipe penalty and further end checks.
     */
    private boolean endedRound;
    private boolean stageComplete;
    private boolean twoPlayer;
    /**
     * Set in two-player mode when both players finish with equal scores, so both climbers rise and
     * play the finish animation together.
     */
    private boolean tiedFinish;
    /**
     * True while the wipe button is armed. The next confirm on the wipe button performs the wipe;
     * most other keys disarm it.
     */
    private boolean wipeArmed = false;
    /**
     * Two-player turn budget per player, 5 * turnsPerRound = 20 at the start. commitSelection()
     * takes one off per committed word or wipe.
     */
    private int[] turnsLeft = new int[2];
    private boolean timed;
    /**
     * Set when the final climb may start: 100 points in single player, or both players done in
     * two-player mode. It also stops the play timer.
     */
    private boolean readyToLift = false;
    private int playerCount;
    /**
     * Words per two-player turn (4). turnMovesLeft counts down the current turn and starts at 2
     * for the first turn of a game.
     */
    private int turnsPerRound;
    private int turnMovesLeft = 0;
    /**
     * Static because hasFallingCell() is static and cellAt() indexes cells with it. Anything that
     * changes it changes which board every grid method works on.
     */
    private static int currentPlayer;
    /**
     * The other player in two-player mode. Their climber is drawn at otherY, and their playerDone
     * flag decides whether turns alternate.
     */
    private int previousPlayer;
    private boolean turnOver = false;
    /**
     * Rejected words per player. At 20, submitWord() marks the player done and queues state 46
     * instead of the retry dialog.
     */
    private int[] wordFails = new int[2];
    /**
     * Remaining play time in milliseconds, 210999 at the start of a timed game. -1 marks an
     * untimed game or a player whose time ran out.
     */
    private int[] timeLeft = new int[2];
    /**
     * Per-stage names and score thresholds for the results page, refilled by onStateChanged().
     * stageScores runs 0, 100, 150, 200, 250, 300.
     */
    private String[] stageNames = new String[6];
    private int[] stageScores = new int[6];
    /**
     * Six stage icons plus a seventh, at index 6, drawn for stages beyond the one reached.
     */
    private Image[] stageIcons = new Image[7];
    /**
     * Results page: reachedStage is derived from the score, stageIndex is the stage on show, and
     * stageTimer steps stageIndex up once per second until it reaches reachedStage.
     */
    private int reachedStage;
    private int stageIndex;
    private int stageTimer;
    private WordChecker wordChecker;
    private Command[] dialogCommands = new Command[2];
    private Command[] levelCommands = new Command[2];
    private Command[] resultCommands = new Command[2];
    /**
     * State requested by game code, or -1. processPending() turns it into a dialog (states 19, 24,
     * 43, 44, 45) or a scene load and resets it to -1.
     */
    private int pendingState = -1;
    /**
     * Tutorial branch memory (37, 40 or 41) that decides how states 40 and 41 rebuild the board
     * and which tutorial step resumes after the game is left. -1 when not in the tutorial.
     */
    private int lastFlow = -1;
    /**
     * Set by commitSelection() and cleared at the end of settleCells(), so key 0 cannot shuffle
     * between a commit and the board settling.
     */
    boolean shuffleLocked = false;
    private boolean paused = false;
    /**
     * Dual use: barValues[0] is the loading percentage stepped by updateLoading(); on the results
     * page all six entries hold tick positions (0, 19, 38, 57, 76, 99) on the 99-pixel bar.
     */
    public int[] barValues = new int[6];
    public boolean loadingDone;
    private int loadingTimer;
    private StringBuffer textBuffer;
    private int barStep;
    /**
     * Set by checkWord() when a q tile was read as "qu". addWordScore() then counts one extra
     * letter and clears it.
     */
    private boolean quAdjusted;
    /**
     * Guards the saved screen and state, so only the first of nested dialogs records them and only
     * one restore happens.
     */
    private boolean dialogOpen = false;
    private int savedScreen = -1;
    private int savedState = -1;
    /**
     * Set when a scene load or dialog has been started. It blocks processPending() until
     * onStateChanged() or closeDialog() clears it, so a request is not sent twice.
     */
    private boolean transitionPending = false;
    private int lastSeen = 0;
    private int letterCount;
    private char[] letters;
    private int[] letterWeights;
    /**
     * Cursor row 0-3 and column 0-2. Rows 0-2 address board rows 3-5; row 3 is the button bar with
     * wipe, shuffle and submit in columns 0, 1 and 2.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Grid row and column of each picked letter in order, used by undoLastLetter() to put the
     * cursor back on the previous pick.
     */
    private int[] selectedRows = new int[7];
    private int[] selectedCols = new int[7];
    /**
     * Letters picked so far, 0-7. prevSelectionLength keeps the last committed word's length,
     * which sets the shake amplitude in drawBoard().
     */
    private int selectionLength;
    private int prevSelectionLength;
    public Image letterImage;
    private Image logoImage;
    private Image timerDigits;
    private Image scoreDigits;
    private AnimationPlayer levelMarker;
    private int markerY;
    private int markerNextY;
    private int markerPrevY;
    public int letterWidth;
    private Image cloudImage;
    private Image skyTile;
    private Image groundTile;
    private Image groundLeft;
    private Image groundRight;
    private Image baseBar;
    private Image wipeHintIcon;
    private Image submitHintIcon;
    private boolean inputBusy = false;
    private AnimationPlayer cursorAnim;
    public Image cellImage;
    public Image highlightImage;
    private AnimationPlayer selectorAnim;
    private Image backgroundTile;
    private Image towerTopImage;
    private Image towerImage;
    private Image[] playerPortraits = new Image[2];
    private Image ropeTile;
    private Image waterTop;
    private Image lineImage;
    /**
     * Width in pixels of cellImage, set during loading at 65%. Every board position, fall distance
     * and the horizontal bounce speed derive from it.
     */
    public static int cellSize;
    /**
     * Top of the button bar, where board row 3 is drawn. Set at 90% of loading, after the ground
     * and bar images exist.
     */
    private int barY;
    /**
     * Pixels the scene still has to scroll. Positive moves the climber up and negative down;
     * updateShift() spends it at one pixel per 20 ms. shiftPerPoint (9) converts points to pixels.
     */
    private int pendingShift;
    private int shiftRemainder;
    private int shiftPerPoint;
    private int scrollRemainder;
    /**
     * Intro climb values: riseTarget is how far the climbers rise (twice boardBottom), riseAccum
     * how far they have risen, and riseLimit the y where the rope ends and the waterTop image is
     * drawn.
     */
    private int riseLimit;
    private int riseAccum;
    private int riseTarget;
    /**
     * Set when a climb animation phase is running: the intro rise in screen 1, and the final
     * top-of-tower animation in screen 2.
     */
    private boolean climbActive;
    /**
     * While true keyAction() ignores every key. It is set during the 5-second end celebration and
     * cleared when the end state is queued.
     */
    private boolean inputLocked = false;
    public int letterOffsetY;
    /**
     * Milliseconds before processPending() may load the next scene; update() counts it down. The
     * tutorial sets 3000 so a key press is not skipped past a step.
     */
    private int inputDelay;
    private Random random;
    /**
     * Flat cell indexes (row * 3 + col) of the picked letters in order, -1 in unused slots.
     * pushSelection() fills it from the front, so the first -1 ends the word.
     */
    private int[] selectedCells = new int[7];
    /**
     * Countdown from 800 ms after a word or wipe. When it expires, prepareDrop() starts the falls.
     * A positive value blocks picks, the wipe and shuffles.
     */
    private int dropTimer = -1;
    /**
     * Countdown that ends a message: on screen 0 it opens menu 1, on screen 10 it closes the
     * dialog. handleMessageKey() sets it to 1 to end the message on the next update.
     */
    private int messageTimer = -1;
    /**
     * 30-second reminder after the no-vowel dialog (43): if it runs out before a word or wipe
     * resets it, the dialog is queued again.
     */
    private int warnTimer = -1;
    /**
     * Floating score effect. bounceAccum gathers elapsed ms, bounceX and bounceY give the
     * position, bounceDir flips the horizontal drift, and only the sign of bounceTimer is read;
     * the float stops when bounceY reaches 0.
     */
    private int bounceAccum = -1;
    private int bounceY = -1;
    private int bounceX = -1;
    private int bounceDir = 1;
    private int bounceTimer = -1;
    /**
     * Fixed point with 10 fraction bits, screenHeight pixels per 2500 ms. With a height of 320
     * this gives 131, so 8 ms move 8 * 131 >> 10 = 1 pixel. It needs GameMIDlet.screenHeight set
     * before this object is built.
     */
    private int bounceSpeedY = (GameMIDlet.screenHeight << 10) / 2500;
    private int bounceSpeedX;
    private int bounceValue = 0;
    /**
     * Rows each cell must fall, as fallCounts[col][row]. commitRows() fills it, prepareDrop()
     * turns it into fall distances, and settleCells() moves landed letters by it and resets it.
     */
    private int[][] fallCounts = new int[3][6];
    /**
     * Per-player totals: scoreGain is the last change shown by the float, clearedCounts the cells
     * removed by wipes, wipeCounts the wipes used, bestWords the longest accepted word.
     */
    private int[] scores = new int[2];
    private int[] scoreGain = new int[2];
    private int[] bonusTotals = new int[2];
    private int[] clearedCounts = new int[2];
    private int[] wipeCounts = new int[2];
    private String[] bestWords = new String[2];
    /**
     * Accepted words per length, as lengthCounts[length - 1][player], with a q tile counting as
     * "qu". Shown on the statistics pages.
     */
    private int[][] lengthCounts = new int[7][2];
    /**
     * Points per word length from 1 to 7 letters: a 4-letter word is worth 5, a 7-letter word 40.
     * submitWord() also uses it to scale the climb and the burst time.
     */
    private static final int[] scoreTable = {1, 2, 3, 5, 8, 20, 40};
    private AnimationPlayer[] playerAnims;
    private AnimationPlayer burstAnim;
    private AnimationPlayer comboAnim;
    private AnimationPlayer bubbleAnim;
    private AnimationPlayer sparkleB;
    private AnimationPlayer sparkleA;
    private AnimationPlayer sparkleC;
    /**
     * Countdown of the 5-second end celebration. It locks input and, when it expires, queues state
     * 13.
     */
    private int endTimer = -1;
    private int comboIdle;
    /**
     * Time left for the burst drawn at the climber; 400 ms times a scoreTable entry, so 1200 ms at
     * its first use.
     */
    private int burstTimer = -1;
    private int[] playerX = new int[2];
    private int[] playerY = new int[2];
    /**
     * Y of each player's climber as seen from the other player's view. settleCells() and
     * updateShift() move it by the shift so the waiting climber appears above or below.
     */
    private int[] otherY = new int[2];
    public AnimationPlayer bonusAnim;
    public int bonusState;
    private AnimationPlayer hintAnim;
    private boolean hintShown = false;
    private boolean hintFlash = false;
    private AnimationPlayer effectAnim;
    private boolean effectActive = false;
    public boolean hasExtraLetters = false;
    public Image extraLetterImage;
    private int towerOffset = 0;
    private int skyOffset = 0;
    private int ropeOffset;
    /**
     * Time of the last accepted key or command, in System.currentTimeMillis() units, used by
     * isInputThrottled() for its 350 ms window.
     */
    long lastInputTime = System.currentTimeMillis();

    /**
     * Builds only what the splash needs. Everything else is loaded by updateLoading() in steps,
     * and the random source is shared by the queue shuffle, shuffles and shake.
     */
    public Spelltris() {
        softkeyRightIcon = null;
        softkeyLeftIcon = null;
        backgroundTile = Resources.getImage(-2147483629);
        // Keeps a 25-pixel strip at the bottom of the screen, which drawFloor() paints in a flat
        // colour.
        boardBottom = GameMIDlet.screenHeight - 25;
        random = new Random();
    }

    protected final void onStart() {
        enableMenuKeys();
    }

    protected final void onShow() {
        // Only clears the flag; music resumes later through releaseSplashImages(),
        // onSoundToggled() or a BACK command.
        paused = false;
    }

    protected final void onHide() {
        // Closing the dialog first restores the saved screen, so the check below sees the game
        // screen rather than 10.
        paused = true;
        closeDialog();
        // Leaving during play, the intro or a dialog sets menuState 2, so the next
        // processPending() opens menu 2 instead of resuming straight into the game.
        if (screen == 10 || screen == 2 || screen == 1) {
            menuState = 2;
        }
        sound.stop();
    }

    protected final void loadData() {
        try {
            // loadState() writes a default record when none exists, so later loads find one.
            // Errors are caught and only formatted into a discarded string.
            loadState("s");
        } catch (Exception e1) {
            new StringBuffer().append("Problem getting data from recordStore: ").append(e1).toString();
        }
        if (firstGame) {
            // Flag 20 stays 1 until the tutorial finishes; state 39 clears it and saves.
            RecordStorage.setFlag(20, 1);
        }
    }

    protected final void saveData() {
        try {
            saveState("s");
            return;
        } catch (Exception e1) {
            new StringBuffer().append("Problem storing data: ").append(e1).toString();
            return;
        }
    }

    public final void initLoading() {
        // loadLetters() must run before the first updateLoading() step, because loadLetterImages()
        // at 0% divides the strip width by letterCount.
        loadLetters();
        barValues[0] = 0;
        loadingDone = false;
        loadingTimer = 0;
    }

    // Loads one batch of resources per 5% step of the progress bar.
    private final synchronized void updateLoading(int elapsed) {
        // One call does one step. Once loadingDone is set, later calls only count time, so the
        // finished bar stays on screen for more than a second.
        if (!loadingDone) {
            if (barValues[0] > 99) {
                barValues[0] = 99;
            }
            // Steps run in increasing order and later ones read earlier results: 65 needs
            // cellImage from 60, 70 needs letterImage from 0 and cellSize from 65, and 90 needs
            // groundTile from 25 and baseBar from 50.
            switch (barValues[0]) {
                case 0:
                    loadLetterImages();
                    break;
                case 5:
                    playerAnims = new AnimationPlayer[2];
                    playerAnims[0] = new AnimationPlayer(-2147483625);
                    playerAnims[1] = new AnimationPlayer(-2147483626);
                    break;
                case 10:
                    sparkleB = new AnimationPlayer(-2147483601);
                    sparkleA = new AnimationPlayer(-2147483600);
                    sparkleC = new AnimationPlayer(-2147483599);
                    sparkleA.currentFrame = sparkleA.getFrameCount(0) - 1;
                    sparkleB.currentFrame = sparkleB.getFrameCount(0) - 1;
                    sparkleC.currentFrame = sparkleC.getFrameCount(0) - 1;
                    break;
                case 15:
                    bonusAnim = new AnimationPlayer(-2147483605);
                    hintAnim = new AnimationPlayer(-2147483604);
                    effectAnim = new AnimationPlayer(-2147483603);
                    break;
                case 20:
                    for (int i = 0; i < 6; i++) {
                        stageIcons[i] = Resources.getImage(-2147483613 + i);
                    }
                    stageIcons[6] = Resources.getImage(-2147483607);
                    break;
                case 25:
                    groundLeft = Resources.getImage(-2147483616);
                    groundRight = Resources.getImage(-2147483614);
                    groundTile = Resources.getImage(-2147483615);
                    break;
                case 30:
                    burstAnim = new AnimationPlayer(-2147483624);
                    towerTopImage = Resources.getImage(-2147483628);
                    lineImage = Resources.getImage(-2147483621);
                    waterTop = Resources.getImage(-2147483622);
                    break;
                case 35:
                    towerImage = Resources.getImage(-2147483627);
                    ropeTile = Resources.getImage(-2147483623);
                    skyTile = Resources.getImage(-2147483617);
                    cloudImage = Resources.getImage(-2147483632);
                    bubbleAnim = new AnimationPlayer(-2147483602);
                    bubbleAnim.setFrame(0, 0);
                    break;
                case 40:
                    comboAnim = new AnimationPlayer(-2147483606);
                    comboAnim.setFrame(0, 0);
                    comboIdle = 0;
                    break;
                case 45:
                    selectorAnim = new AnimationPlayer(-2147483619);
                    break;
                case 50:
                    baseBar = Resources.getImage(-2147483618);
                    wipeHintIcon = Resources.getImage(-2147483635);
                    submitHintIcon = Resources.getImage(-2147483634);
                    cursorAnim = new AnimationPlayer(-2147483633);
                    break;
                case 55:
                    highlightImage = Resources.getImage(-2147483631);
                    break;
                case 60:
                    cellImage = Resources.getImage(-2147483630);
                    break;
                case 65:
                    cellSize = cellImage.getWidth();
                    // One cell width per 300 ms in the same 10-bit fixed point as bounceSpeedY;
                    // with a 24-pixel cell this is 24576 / 300 = 81.
                    bounceSpeedX = (cellSize << 10) / 300;
                    break;
                case 70:
                    // The minus binds before the shift, so this is (cellSize - letter height) / 2,
                    // the margin that centres a glyph in a cell. A 24-pixel cell and 16-pixel
                    // glyphs give 4.
                    letterOffsetY = cellSize - letterImage.getHeight() >> 1;
                    break;
                case 75:
                    timerDigits = Resources.getImage(-2147483640);
                    scoreDigits = Resources.getImage(-2147483639);
                    levelMarker = new AnimationPlayer(-2147483638);
                    break;
                case 80:
                    {
                        Resources.getImage(-1);
                        playerPortraits[0] = Resources.getImage(-2147483637);
                        playerPortraits[1] = Resources.getImage(-2147483636);
                        break;
                    }
                case 85:
                    logoImage = Resources.getImage(-2147483647);
                    break;
                case 90:
                    // Top of the button bar: above the ground strip and the bar image. Grid rows
                    // start here; drawCursor() and prepareDrop() use it.
                    barY = boardBottom - groundTile.getHeight() - baseBar.getHeight();
                    break;
                case 95:
                    {
                        String[] localeNames;
                        // Picks the word list stream from the selected language name. English
                        // variants and any unmatched name use stream 61; each language is tested
                        // only when its index is inside the name list.
                        if ((localeNames = Resources.getLocaleNames()).length > RecordStorage.getSetting(2)
                                && localeNames[RecordStorage.getSetting(2)].startsWith("United-States")) {
                            wordChecker = new WordChecker(this, Resources.getStream(61));
                            break;
                        }
                        if (localeNames.length > RecordStorage.getSetting(2)
                                && localeNames[RecordStorage.getSetting(2)].startsWith("English")) {
                            wordChecker = new WordChecker(this, Resources.getStream(61));
                            break;
                        }
                        if (localeNames.length > RecordStorage.getSetting(2)
                                && localeNames[RecordStorage.getSetting(2)].startsWith("Deutsch")) {
                            wordChecker = new WordChecker(this, Resources.getStream(62));
                            break;
                        }
                        if (localeNames.length > RecordStorage.getSetting(2)
                                && localeNames[RecordStorage.getSetting(2)].startsWith("Fran\u00e7ais")) {
                            wordChecker = new WordChecker(this, Resources.getStream(63));
                            break;
                        }
                        if (localeNames.length > RecordStorage.getSetting(2)
                                && localeNames[RecordStorage.getSetting(2)].startsWith("Espa\u00f1ol")) {
                            wordChecker = new WordChecker(this, Resources.getStream(64));
                            break;
                        }
                        if (localeNames.length > RecordStorage.getSetting(2)
                                && localeNames[RecordStorage.getSetting(2)].startsWith("Italiano")) {
                            wordChecker = new WordChecker(this, Resources.getStream(65));
                            break;
                        }
                        wordChecker = new WordChecker(this, Resources.getStream(61));
                        break;
                    }
                // Reached through the clamp above: after step 95 the value is 100, and the next
                // call clamps it to 99 and marks loading done.
                case 99:
                    loadingDone = true;
                    break;
                default:
                    break;
            }
            // Done after the switch, so the value names the next step. Values from 100 on are
            // clamped back to 99 at the next call.
            barValues[0] += 5;
        } else {
            loadingTimer += elapsed;
            // Keeps the full bar visible for more than one second after the last step before
            // updateSplash() leaves the splash.
            if (loadingTimer > 1000) {
                loadingComplete = true;
            }
        }
        // paintSplash() draws only when this is set, so each step or timer tick forces one
        // repaint.
        needsRedraw = true;
    }

    public final void paintLoading(Graphics graphics) {
        int percent;
        // Caps the shown value at 99, so the text never reads 100% even after the last step.
        if ((percent = barValues[0]) > 99) {
            percent = 99;
        }
        drawBackground(graphics);
        textBuffer.setLength(0);
        statusText = Resources.getString(4);
        textBuffer.append(statusText);
        textBuffer.append(String.valueOf(percent));
        textBuffer.append("%");
        int lineHeight = graphics.getFont().getHeight() + 4;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int barHeight = lineHeight - 3;
        if (loadingImage != null) {
            graphics.drawImage(loadingImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        int barX;
        // The bar's left edge is centred for a 99-pixel width and then moved 50 pixels left for
        // the 200-pixel frame. The fill width is percent + 100, so 99% fills the 199-pixel
        // interior.
        if ((barX = GameMIDlet.screenWidth - 99 >> 1) < 0) {
            barX = 0;
        }
        graphics.setColor(0);
        graphics.drawRect(barX - 1 - 50, GameMIDlet.screenHeight - barHeight - 2, 200, barHeight + 1);
        graphics.setColor(1118481);
        graphics.fillRect(barX - 50, GameMIDlet.screenHeight - barHeight - 1, 199, barHeight);
        graphics.setColor(12911229);
        graphics.fillRect(barX - 50, GameMIDlet.screenHeight - barHeight - 1, percent + 100, barHeight);
        graphics.setColor(-1);
        graphics.drawString(textBuffer.toString(), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - barHeight + 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected final void loadSplashImages() {
        splashImage = Resources.getImage(-2147483643);
        loadingImage = Resources.getImage(-2147483642);
        textBuffer = new StringBuffer(32);
        barStep = (GameMIDlet.screenWidth - (GameMIDlet.screenWidth << 2) << 5) / 99;
    }

    protected final void releaseSplashImages() {
        splashImage = null;
        loadingImage = null;
        // Starts sound 52 when setting 3 is 0 and the game is not paused; onSoundToggled() treats
        // setting 3 as 0 for sound on.
        if (RecordStorage.getSetting(3) == 0 && !paused) {
            sound.play(52, -1);
        }
    }

    /**
     * Returns true while the splash or loading is still running. It moves through phases 0, 1 and
     * 2 and resets splashPhase to -1 when loading is complete.
     */
    protected final boolean updateSplash(int elapsed, int time) {
        boolean running = true;
        // The first call starts phase 0 with a 2-second deadline measured from this call's time.
        if (splashPhase == -1) {
            phaseDeadline = time + 2000;
            splashPhase = 0;
            needsRedraw = true;
        }
        if (splashPhase == 0) {
            // A key press ends the phase early. skipRequested is cleared so the same press does
            // not also skip phase 1.
            if (phaseDeadline < time || skipRequested) {
                phaseDeadline = time + 5000;
                splashPhase = 1;
                skipRequested = false;
                if (RecordStorage.getSetting(3) == 0 && !paused) {
                    sound.play(52, -1);
                }
            }
            needsRedraw = true;
        }
        // Phase 1 lasts 5 seconds or until a key; initLoading() resets the bar before the first
        // loading step runs.
        if (splashPhase == 1 && (phaseDeadline < time || skipRequested)) {
            splashPhase = 2;
            initLoading();
            needsRedraw = true;
        }
        if (splashPhase == 2) {
            updateLoading(elapsed);
            if (loadingComplete) {
                splashPhase = -1;
                running = false;
                skipRequested = false;
            }
        }
        return running;
    }

    protected final void paintSplash(Graphics graphics) {
        // Painting is skipped unless updateSplash() or updateLoading() asked for it, so unchanged
        // frames are not redrawn.
        if (needsRedraw) {
            if (splashPhase == 0) {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(-1);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (splashPhase == 1) {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                drawBackground(graphics);
                if (loadingImage != null) {
                    graphics.drawImage(loadingImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (splashPhase == 2) {
                // The clip stops the loading page at boardBottom, leaving the floor strip alone.
                graphics.setClip(0, 0, GameMIDlet.screenWidth, boardBottom);
                paintLoading(graphics);
            }
            needsRedraw = false;
        }
    }

    public final void update(int elapsed, int time) {
        // Counted on every screen so the tutorial's input delay runs out even while a message is
        // showing.
        if (inputDelay > 0) {
            inputDelay -= elapsed;
        }
        switch (screen) {
            // Screen 0 is the message/menu screen; state 18 is the results screen that steps
            // stageIndex up once per second until it reaches reachedStage.
            case 0:
                // Dialog code can turn the background off for one frame; back on screen 0 it is
                // re-enabled every update.
                RecordStorage.backgroundEnabled = true;
                menu.update(elapsed, time);
                // Once a message has been dismissed, which sets messageTimer to 1, this opens menu
                // 1 on the next processPending().
                if (messageTimer > 0) {
                    messageTimer -= elapsed;
                    if (messageTimer <= 0) {
                        menuState = 1;
                    }
                }
                if (RecordStorage.getState() == 18 && stageTimer > 0) {
                    stageTimer -= elapsed;
                    if (stageTimer <= 0) {
                        if (stageIndex != reachedStage) {
                            stageTimer = 1000;
                            stageIndex++;
                            return;
                        }
                        stageComplete = true;
                        return;
                    }
                }
                break;
            // No break: the intro screen also runs all of the screen-2 logic below, including the
            // climb animations and timers.
            case 1:
                updateIntro(elapsed);
            case 2:
                // The screen-0 message countdown must not carry into play, where messageTimer has
                // no other use.
                messageTimer = 0;
                // Board slide-in: one pixel per 8 ms. For example 20 ms of elapsed time moves 2
                // pixels and keeps 4 ms in scrollAccum. At 0 the board shakes and the rest of this
                // update is skipped.
                if (dropping) {
                    scrollAccum += elapsed;
                    int step;
                    if ((step = scrollAccum / 8) > 0) {
                        scrollAccum %= 8;
                        scrollY -= step;
                        if (scrollY <= 0) {
                            scrollY = 0;
                            dropping = false;
                            setShaking(true);
                            return;
                        }
                    }
                } else {
                    updateShift(elapsed);
                    // Intro: at the last frame of animation 1 the game switches to play through
                    // startPlay(), and frame 8 starts the burst for 400 * 3 = 1200 ms.
                    if (screen == 1 && climbActive) {
                        for (int i = 0; i < 2; i++) {
                            playerAnims[i].update(elapsed);
                            if (playerAnims[currentPlayer].currentFrame == playerAnims[currentPlayer].getFrameCount(1) - 1) {
                                startPlay();
                            } else if (playerAnims[currentPlayer].currentFrame == 8) {
                                burstTimer = 400 * scoreTable[2];
                                burstAnim.setFrame(0, 0);
                            }
                        }
                        if (burstTimer > 0) {
                            burstAnim.update(elapsed);
                            burstTimer -= elapsed;
                        }
                    } else if (screen == 2 && climbActive) {
                        if (screen == 2 && pendingShift != 0) {
                            playerAnims[currentPlayer].update(elapsed);
                            if (tiedFinish) {
                                playerAnims[previousPlayer].update(elapsed);
                            }
                        } else if (playerAnims[currentPlayer].currentAnimation == 2
                                && playerAnims[currentPlayer].currentFrame != playerAnims[currentPlayer].getFrameCount(2) - 1) {
                            playerAnims[currentPlayer].update(elapsed);
                            if (tiedFinish) {
                                playerAnims[previousPlayer].update(elapsed);
                            }
                        } else if (playerAnims[currentPlayer].currentAnimation == 2
                                && playerAnims[currentPlayer].currentFrame == playerAnims[currentPlayer].getFrameCount(2) - 1) {
                            if (tiedFinish) {
                                playerAnims[previousPlayer].currentFrame = playerAnims[previousPlayer].getFrameCount(2) - 1;
                            }
                            burstAnim.setFrame(0, 0);
                            burstTimer = 400 * scoreTable[2];
                            climbActive = false;
                        }
                    } else if (burstTimer > 0) {
                        burstAnim.update(elapsed);
                        burstTimer -= elapsed;
                        if (burstTimer <= 0 && playerAnims[currentPlayer].currentFrame == playerAnims[currentPlayer].getFrameCount(2) - 1) {
                            burstAnim.setFrame(0, 0);
                            readyToLift = false;
                            if (!goalReached[currentPlayer]) {
                                if (twoPlayer) {
                                    goalReached[currentPlayer] = true;
                                    pendingState = 20;
                                } else {
                                    goalReached[currentPlayer] = true;
                                    pendingState = 19;
                                    comboIdle = 3;
                                    comboAnim.setAnimation(comboIdle);
                                }
                            }
                        }
                    }
                    // The bonus animation plays once: a drop in the frame index after update()
                    // means it wrapped, so it is reset and turned off.
                    if (bonusState != -1) {
                        int frame = bonusAnim.currentFrame;
                        bonusAnim.update(elapsed);
                        if (frame > bonusAnim.currentFrame) {
                            bonusAnim.currentFrame = 0;
                            bonusState = -1;
                        }
                    }
                    if (wipeArmed) {
                        cursorAnim.update(elapsed);
                    }
                    if (comboAnim != null) {
                        comboAnim.update(elapsed);
                    }
                    if (bubbleAnim != null) {
                        bubbleAnim.update(elapsed);
                    }
                    if (levelMarker != null) {
                        levelMarker.update(elapsed);
                    }
                    if (endTimer > 0) {
                        endTimer -= elapsed;
                        inputLocked = true;
                        if (endTimer <= 0) {
                            pendingState = 13;
                            inputLocked = false;
                        }
                    }
                    // The three sparkles run together until sparkleA reaches its last frame.
                    // During the end celebration they restart, so they loop for the whole 5
                    // seconds; otherwise only sparkleB may keep running.
                    if (sparkleA.currentFrame != sparkleA.getFrameCount(0) - 1) {
                        sparkleA.update(elapsed);
                        sparkleB.update(elapsed);
                        sparkleC.update(elapsed);
                        if (sparkleA.currentFrame == sparkleA.getFrameCount(0) - 1 && endTimer > 0) {
                            sparkleA.currentFrame = 0;
                            sparkleB.currentFrame = 0;
                            sparkleC.currentFrame = 0;
                        }
                    } else if (sparkleB.currentFrame != sparkleB.getFrameCount(0) - 1) {
                        sparkleB.update(elapsed);
                    }
                    // The hint plays one cycle of frame set 0 and then stops; hintFlash is set
                    // after each drop.
                    if (hintShown || hintFlash) {
                        hintAnim.update(elapsed);
                        if (hintAnim.currentFrame == hintAnim.getFrameCount(0) - 1) {
                            hintAnim.setFrame(0, 0);
                            hintShown = false;
                            hintFlash = false;
                        }
                    }
                    if (effectActive) {
                        effectAnim.update(elapsed);
                        if (effectAnim.currentFrame == effectAnim.getFrameCount(0) - 1) {
                            effectActive = false;
                        }
                    }
                    selectorAnim.update(elapsed);
                    updateCells(elapsed);
                    // With 15999 ms or less left, the timer digits blink, toggling every 750 ms;
                    // the countdown itself is started in the timer block further down.
                    if (blinkTimers[currentPlayer] > 0 && timeLeft[currentPlayer] <= 15999) {
                        blinkTimers[currentPlayer] -= elapsed;
                        if (blinkTimers[currentPlayer] <= 0) {
                            timerVisible = !timerVisible;
                            blinkTimers[currentPlayer] = 750;
                        }
                    }
                    // The letters-left figure blinks for 10 seconds after supply drops to 20 or
                    // below, and is left visible when the period ends.
                    if (warnDuration > 0) {
                        warnBlinkTimer -= elapsed;
                        if (warnBlinkTimer <= 0) {
                            remainingVisible = !remainingVisible;
                            warnBlinkTimer = 750;
                        }
                        warnDuration -= elapsed;
                        if (warnDuration <= 0) {
                            remainingVisible = true;
                        }
                    }
                    if (demoTimer > 0 && demoSteps < 2) {
                        demoTimer -= elapsed;
                        if (demoTimer <= 0) {
                            demoTimer = 750;
                            if (selectionLength > 0) {
                                while (selectionLength > 0) {
                                    undoLastLetter();
                                }
                            } else {
                                addFillerLetters();
                                demoSteps++;
                            }
                        }
                    }
                    // While the wipe is armed, the nine board cells flash together every 500 ms;
                    // toggleWipe() starts the timer at 1 so the first flip comes on the next
                    // update.
                    if (wipeArmed) {
                        highlightTimers[currentPlayer] -= elapsed;
                        if (highlightTimers[currentPlayer] <= 0) {
                            for (int col = 0; col < 3; col++) {
                                for (int row = 3; row < 6; row++) {
                                    Cell cell = cellAt(row, col);
                                    cell.highlighted = !cell.highlighted;
                                }
                            }
                            highlightTimers[currentPlayer] = 500;
                        }
                    }
                    // If the player has not reacted to the no-vowel warning within 30 seconds, the
                    // warning dialog is queued again.
                    if (warnTimer > 0) {
                        warnTimer -= elapsed;
                        if (warnTimer <= 0) {
                            pendingState = 43;
                        }
                    }
                    updateShake(elapsed);
                    // When the 800 ms pause after a word ends, the falls start and the remaining
                    // count is refreshed. settleCells() runs right away, but returns at once while
                    // any cell is falling.
                    if (dropTimer > 0) {
                        dropTimer -= elapsed;
                        if (dropTimer <= 0) {
                            prepareDrop();
                            hintFlash = true;
                            // Letters not yet drawn plus letters on the grid: with queuePos 30 and
                            // 18 filled cells this shows 100 - 30 + 18 = 88.
                            lettersRemaining = 100 - queuePos[currentPlayer] + countFilled();
                            // In the wipe tutorial (state 41) the drop moves on to the closing
                            // tutorial message.
                            if (RecordStorage.getState() == 41) {
                                pendingState = 39;
                            }
                            settleCells();
                            for (int col = 0; col < 3; col++) {
                                for (int row = 3; row < 6; row++) {
                                    Cell cell;
                                    // Emptied board cells lose their letter so hasNoVowel(), which
                                    // reads letters whatever the state, does not count a removed
                                    // letter.
                                    if ((cell = cellAt(row, col)).state == 4) {
                                        cell.letter = ' ';
                                    }
                                }
                            }
                        }
                    }
                    // Moves the floating score upward by bounceSpeedY and sideways by
                    // bounceSpeedX. Time only leaves bounceAccum once a whole pixel of rise is
                    // due, so the sideways step uses the same time span.
                    if (bounceTimer > 0) {
                        bounceAccum += elapsed;
                        int dy = bounceAccum * bounceSpeedY >> 10;
                        int dx = bounceAccum * bounceSpeedX >> 10;
                        if (dy != 0) {
                            bounceAccum = 0;
                            bounceY -= dy;
                            // The sideways drift reverses once it passes half a cell either side
                            // of its start, so the value wobbles as it rises.
                            if (bounceX + timerDigits.getWidth() / 12 > cellSize >> 1 || bounceX < -(cellSize >> 1)) {
                                bounceDir = -bounceDir;
                            }
                            bounceX += dx * bounceDir;
                            if (bounceY <= 0) {
                                bounceY = 0;
                                bounceTimer = -1;
                            }
                        }
                    }
                    // The clock does not run on the intro or once the final climb is armed. It
                    // stops at -1 so the fallback check below does not repeat the end.
                    if (screen != 1 && timed && !readyToLift && timeLeft[currentPlayer] > 0) {
                        timeLeft[currentPlayer] -= elapsed;
                        if (timeLeft[currentPlayer] <= 0) {
                            timeLeft[currentPlayer] = -1;
                            playerDone[currentPlayer] = true;
                            RecordStorage.setSetting(9, 0);
                            if (twoPlayer) {
                                turnOver = true;
                            } else if (scores[currentPlayer] >= 100) {
                                inputLocked = true;
                                endTimer = 5000;
                                sparkleB.currentFrame = 0;
                                sparkleA.currentFrame = 0;
                                sparkleC.currentFrame = 0;
                                comboAnim.setAnimation(4);
                                comboAnim.setFollowAnimation(4);
                            } else {
                                pendingState = 14;
                            }
                        } else if (blinkTimers[currentPlayer] <= 0 && timeLeft[currentPlayer] <= 15999) {
                            blinkTimers[currentPlayer] = 750;
                        }
                    }
                    // Catches players whose time is already 0 or less without the countdown above
                    // having handled it, provided nothing else is pending or celebrating.
                    // Two-player games end only when both players are done.
                    if (timed && timeLeft[currentPlayer] <= 0 && !turnOver && pendingState == -1 && endTimer <= 0) {
                        timeLeft[currentPlayer] = -1;
                        playerDone[currentPlayer] = true;
                        RecordStorage.setSetting(9, 0);
                        if (twoPlayer) {
                            if (playerDone[currentPlayer] && playerDone[previousPlayer]) {
                                pendingState = 20;
                                return;
                            }
                        } else {
                            if (scores[currentPlayer] >= 100) {
                                pendingState = 13;
                                return;
                            }
                            pendingState = 14;
                        }
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // State 33 is left 50 ms after it starts by queueing state 35; a key press does
                // the same in keyAction().
                if (RecordStorage.getState() == 33) {
                    tutorialTimer += elapsed;
                    if (tutorialTimer >= 50) {
                        pendingState = 35;
                    }
                }
                // On tutorial screens the blink timer counts up and toggles flashOn, which
                // drawBoard() and drawButtonBar() use to flash the target cell or button.
                blinkTimers[currentPlayer] += elapsed;
                if (blinkTimers[currentPlayer] > 750) {
                    blinkTimers[currentPlayer] = 0;
                    flashOn = !flashOn;
                }
                if (effectActive) {
                    effectAnim.update(elapsed);
                    if (effectAnim.currentFrame == effectAnim.getFrameCount(0) - 1) {
                        effectActive = false;
                        if (RecordStorage.getState() == 41) {
                            pendingState = 39;
                        }
                    }
                }
                if (selectorAnim != null) {
                    selectorAnim.update(elapsed);
                }
                if (screen == 7) {
                    cursorAnim.update(elapsed);
                }
                // Same 500 ms board flash as the armed wipe in play, started in the tutorial by
                // pressing star on screen 8.
                if (highlightTimers[currentPlayer] > 0) {
                    highlightTimers[currentPlayer] -= elapsed;
                    if (highlightTimers[currentPlayer] <= 0) {
                        for (int col = 0; col < 3; col++) {
                            for (int row = 3; row < 6; row++) {
                                Cell cell = cellAt(row, col);
                                cell.highlighted = !cell.highlighted;
                            }
                        }
                        highlightTimers[currentPlayer] = 500;
                        return;
                    }
                }
                break;
            case 10:
                // Dialog timers: when messageTimer ends, the dialog closes and the saved screen
                // and state come back.
                if (messageTimer > 0) {
                    messageTimer -= elapsed;
                    if (messageTimer <= 0) {
                        closeDialog();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    protected final void onSoundToggled() {
        // Setting 3 equal to 0 means sound on. Switching it on restarts sound 52 unless the game
        // is paused.
        boolean wasOn = soundOn;
        if (RecordStorage.getSetting(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
            paused = false;
        }
        sound.setEnabled(soundOn);
        if (!wasOn && soundOn && !paused) {
            sound.play(52, -1);
        }
    }

    /**
     * Starts play from the intro or a fresh state: resetGame() may instead queue the tutorial
     * (state 34). The BACK softkey opens the in-game menu and the OK softkey is handled in
     * commandAction().
     */
    public final void startNewGame() {
        screen = 2;
        resetGame();
        menuState = 0;
        // commandAction() maps BACK to the in-game menu and OK to the other softkey.
        menuCommand = new Command(Resources.getString(74), Command.BACK, 1);
        canvas.addSoftkey(menuCommand, softkeyLeftIcon);
        quitCommand = new Command(Resources.getString(42), Command.OK, 1);
        canvas.addSoftkey(quitCommand, softkeyRightIcon);
        enableGameKeys();
        sound.stop();
    }

    public final void onStateChanged() {
        // Strings are fetched from Resources on every state change. Stage thresholds become 50 *
        // (i + 1) with stage 0 at 0: 0, 100, 150, 200, 250, 300.
        for (int i = 0; i < 6; i++) {
            stageNames[i] = Resources.getString(62 + i);
            stageScores[i] = 50 * (i + 1);
        }
        stageScores[0] = 0;
        dialogCommands[0] = new Command(Resources.getString(68), Command.SCREEN, 1);
        dialogCommands[1] = new Command(Resources.getString(73), Command.OK, 1);
        levelCommands[0] = new Command(Resources.getString(75), Command.BACK, 1);
        levelCommands[1] = new Command(Resources.getString(68), Command.SCREEN, 1);
        resultCommands[0] = new Command(Resources.getString(75), Command.BACK, 1);
        resultCommands[1] = new Command(Resources.getString(73), Command.OK, 1);
        transitionPending = false;
        int state = RecordStorage.getState();
        // A state change while the intro is showing, except 16, skips straight into a new game.
        if (screen == 1 && state != 16) {
            startNewGame();
            return;
        }
        // If a dialog was open, its saved screen and state have been restored and nothing else
        // happens for this change.
        if (closeDialog()) {
            return;
        }
        switch (state) {
            case 13:
            case 14:
            case 46:
                screen = 0;
                showMessageScreen(state);
                return;
            case 16:
                enableMenuKeys();
                menuState = 1;
                return;
            case 17:
                // With sound on, the results state plays sound 58 when the goal was reached and
                // sound 59 otherwise. Either way the stage animation restarts from stage 0.
                if (soundOn) {
                    if (goalReached[currentPlayer]) {
                        sound.play(58, 1);
                        stageComplete = false;
                        stageTimer = 1000;
                        stageIndex = 0;
                        break;
                    }
                    sound.play(59, 1);
                }
                stageComplete = false;
                stageTimer = 1000;
                stageIndex = 0;
                break;
            case 18:
                stageComplete = false;
                stageTimer = 1000;
                stageIndex = 0;
                break;
            case 19:
            case 47:
                screen = 0;
                RecordStorage.setSetting(9, 1);
                showMessageScreen(state);
                return;
            // Two-player hand-over: the other player takes over. If they are already done both are
            // finished, their flags reset and the final result (21) is queued; otherwise the
            // previous player is marked done and gets the "player N" dialog (24).
            case 20:
                if (playerCount > 1) {
                    previousPlayer = currentPlayer;
                    currentPlayer++;
                    if (currentPlayer >= playerCount) {
                        currentPlayer = 0;
                    }
                    remainingVisible = true;
                    timerVisible = true;
                    if (playerDone[currentPlayer]) {
                        RecordStorage.setSetting(9, 0);
                        for (int i = 0; i < 2; i++) {
                            playerDone[i] = false;
                        }
                        if (soundOn) {
                            sound.play(58, 1);
                        }
                        pendingState = 21;
                        return;
                    }
                    RecordStorage.setSetting(9, 1);
                    playerDone[previousPlayer] = true;
                    turnMovesLeft = turnsPerRound;
                    pendingState = 24;
                    while (selectionLength > 0) {
                        undoLastLetter();
                    }
                    return;
                }
                pendingState = 17;
                return;
            case 21:
            case 22:
            case 23:
                break;
            // No break: the intro tutorial state also resets the timer, then builds its board like
            // state 40.
            case 33:
                tutorialTimer = 0;
            case 40:
                resetCells();
                fillBoard();
                commitSelection();
                // Coming from state 37, the tutorial instead shows the three bottom cells already
                // picked, with the cursor ending on column 2, so the next step is to submit.
                if (lastFlow != 37) {
                    screen = 3;
                    cursorCol = 0;
                    cursorRow = 2;
                } else {
                    screen = 6;
                    for (int col = 0; col < 3; col++) {
                        Cell cell = cellAt(5, col);
                        if (pushSelection(5, col)) {
                            cell.state = 1;
                            selectedRows[selectionLength - 1] = 5;
                            selectedCols[selectionLength - 1] = col;
                        }
                        cursorCol = col;
                        cursorRow = 5;
                    }
                }
                lastFlow = 40;
                flashOn = true;
                return;
            // No breaks: 37 records the branch, 34, 35 and 37 switch to menu keys, and all five
            // states show their message page.
            case 37:
                lastFlow = 37;
            case 34:
            case 35:
                enableMenuKeys();
            case 36:
            case 38:
                screen = 0;
                showMessageScreen(state);
                return;
            case 39:
                // The tutorial is finished: the first-game flag is cleared in memory, in flag 20
                // and in the saved record.
                firstGame = false;
                RecordStorage.setFlag(20, 0);
                lastFlow = -1;
                try {
                    saveState("s");
                } catch (Exception e1) {
                    new StringBuffer().append("Problem storing data: ").append(e1).toString();
                }
                screen = 0;
                showMessageScreen(state);
                RecordStorage.setSetting(9, 0);
                return;
            case 41:
                // Wipe tutorial: the board is filled from string 14 and the cursor goes to the
                // wipe button.
                bonusState = -1;
                lastFlow = 41;
                fillBoard();
                commitSelection();
                screen = 8;
                cursorRow = 3;
                cursorCol = 0;
                return;
            case 43:
            case 44:
            case 45:
                RecordStorage.setSetting(9, 1);
                showMessageScreen(state);
                return;
            default:
                screen = 2;
                // Setting 9 equal to 1 means a game was left in progress. The last message box is
                // restored and an unfinished tutorial step is queued again; otherwise a new game
                // starts.
                if (RecordStorage.getSetting(9) == 1) {
                    // restore the message box that was open before the game was left
                    if (ScreenRenderer.hasSaved) {
                        ScreenRenderer.setBounds(ScreenRenderer.savedX, ScreenRenderer.savedY, ScreenRenderer.savedWidth,
                                ScreenRenderer.savedHeight, ScreenRenderer.savedColor, ScreenRenderer.savedStyle,
                                ScreenRenderer.savedExtra);
                        ScreenRenderer.setTitle(ScreenRenderer.savedText);
                    }
                    if ((lastFlow == 40 || lastFlow == 41) && firstGame) {
                        pendingState = lastFlow;
                    }
                } else {
                    resetGame();
                }
                menuState = 0;
                menuCommand = new Command(Resources.getString(74), Command.BACK, 1);
                canvas.addSoftkey(menuCommand, softkeyLeftIcon);
                quitCommand = new Command(Resources.getString(42), Command.OK, 1);
                canvas.addSoftkey(quitCommand, softkeyRightIcon);
                enableGameKeys();
                sound.stop();
                return;
        }
        // Reached by the results and statistics states (17, 18, 21, 22, 23) after their own setup.
        screen = 0;
        showMessageScreen(state);
        enableMenuKeys();
    }

    private final void addWordScore() {
        scoreGain[currentPlayer] = 0;
        // A q tile makes the word one letter longer for scoring; the flag is cleared so it affects
        // only this word.
        int length = selectionLength;
        if (quAdjusted) {
            length++;
        }
        quAdjusted = false;
        // Untimed games always score; timed games only while time is left.
        if (length > 0 && (!timed || timed && timeLeft[currentPlayer] > 0)) {
            lengthCounts[length - 1][currentPlayer]++;
            // Single player past 100 points scores double: a 4-letter word gives 10 instead of 5.
            if (scores[currentPlayer] >= 100 && !twoPlayer) {
                scoreGain[currentPlayer] += scoreTable[length - 1] << 1;
            } else {
                scoreGain[currentPlayer] += scoreTable[length - 1];
            }
        }
        scores[currentPlayer] += scoreGain[currentPlayer];
        // Reaching 100 points in single player, with the tower top not yet in view, arms the final
        // climb.
        if (scores[currentPlayer] >= 100 && skyOffset == 0 && !twoPlayer) {
            readyToLift = true;
        }
    }

    private final void submitHighScore() {
        // Submits once per game, to slot 0 for untimed and slot 1 for timed; resetGame() clears
        // scoreSaved for single player.
        if (!twoPlayer && !scoreSaved) {
            scoreSaved = true;
            if (!timed) {
                hallOfFame.submit(0, new int[]{scores[currentPlayer]}, null);
                return;
            }
            hallOfFame.submit(1, new int[]{scores[currentPlayer]}, null);
        }
    }

    /**
     * Returns true when a dialog is already open, so the caller adds nothing and the saved screen
     * and state stay those from before the first dialog.
     */
    private final boolean beginDialog() {
        if (dialogOpen) {
            return true;
        }
        dialogOpen = true;
        savedScreen = screen;
        savedState = RecordStorage.getState();
        return false;
    }

    /**
     * Returns false when no dialog is open. Otherwise it restores the screen and state saved by
     * beginDialog().
     */
    private final boolean endDialog() {
        if (!dialogOpen) {
            return false;
        }
        dialogOpen = false;
        screen = savedScreen;
        RecordStorage.setState(savedState);
        return true;
    }

    /**
     * Shows one of the in-game dialogs over the game on screen 10. States 45 and 43 also start
     * their timers (10 s auto-close, 30 s repeat warning), and style 1 is used for those that set
     * setting 9.
     */
    private final void showDialog(int state) {
        if (beginDialog()) {
            return;
        }
        canvas.removeSoftkey(menuCommand);
        canvas.removeSoftkey(quitCommand);
        int style = 0;
        String text = "";
        screen = 10;
        RecordStorage.setState(state);
        Command[] commands = this.dialogCommands;
        if (state == 45) {
            RecordStorage.setSetting(9, 1);
            text = Resources.getString(21);
            messageTimer = 10000;
            style = 1;
        } else if (state == 43) {
            RecordStorage.setSetting(9, 1);
            text = Resources.getString(16);
            warnTimer = 30000;
            style = 1;
        } else if (state == 44) {
            RecordStorage.setSetting(9, 1);
            text = Resources.getString(17);
            style = 1;
        } else if (state == 19) {
            text = Resources.getString(49);
        } else if (state == 24) {
            RecordStorage.setSetting(9, 1);
            text = Resources.getString(23 + currentPlayer);
            style = 1;
        }
        canvas.addSoftkey(commands[0], null);
        canvas.addSoftkey(commands[1], null);
        ScreenRenderer.setBounds(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 80, 255, style, null);
        ScreenRenderer.setTitle(text);
    }

    /**
     * Returns true only if a dialog was closed. Its commands are removed and new menu and quit
     * softkeys replace the ones showDialog() removed.
     */
    private final boolean closeDialog() {
        if (!endDialog()) {
            return false;
        }
        transitionPending = false;
        canvas.removeCommand(dialogCommands[0]);
        canvas.removeCommand(dialogCommands[1]);
        menuCommand = new Command(Resources.getString(74), Command.BACK, 1);
        canvas.addSoftkey(menuCommand, softkeyLeftIcon);
        quitCommand = new Command(Resources.getString(42), Command.OK, 1);
        canvas.addSoftkey(quitCommand, softkeyRightIcon);
        return true;
    }

    /**
     * Sets up a full-screen message for a state: a title id, a text id, optional format arguments
     * and a command pair. Cases with withTitle false draw in a box instead of under a banner.
     */
    private final void showMessageScreen(int state) {
        int titleId = 5;
        int style = 0;
        boolean withTitle = true;
        String[] args = null;
        Command[] commands;
        int textId;
        switch (state) {
            case 13:
                withTitle = false;
                titleId = 43;
                textId = 44;
                commands = this.dialogCommands;
                break;
            case 14:
                withTitle = false;
                titleId = 43;
                textId = 50;
                commands = this.dialogCommands;
                break;
            case 17:
                titleId = 46;
                textId = 47;
                commands = this.dialogCommands;
                submitHighScore();
                // Statistics for player 0: score, best word in capitals, then how many words of
                // each length from 1 to 7 were accepted.
                args = new String[]{String.valueOf(scores[0]), bestWords[0].toUpperCase(), String.valueOf(lengthCounts[0][0]),
                        String.valueOf(lengthCounts[1][0]), String.valueOf(lengthCounts[2][0]), String.valueOf(lengthCounts[3][0]),
                        String.valueOf(lengthCounts[4][0]), String.valueOf(lengthCounts[5][0]), String.valueOf(lengthCounts[6][0])};
                break;
            case 18:
                titleId = 58;
                textId = 59;
                commands = resultCommands;
                // Stage from score: 160 gives (160 - 51) / 50 = 2. Java division truncates toward
                // zero, so any score up to 100 gives 0, and the clamp caps the stage at 5.
                reachedStage = (scores[currentPlayer] - 51) / 50;
                if (reachedStage >= 6) {
                    reachedStage = 5;
                } else if (reachedStage < 0) {
                    reachedStage = 0;
                }
                // Tick positions for the stage bar: 0, 19, 38, 57, 76 and 99 pixels.
                for (int i = 0; i < 6; i++) {
                    barValues[i] = i * 19;
                }
                barValues[5] = 99;
                break;
            case 19:
                withTitle = false;
                titleId = 20;
                textId = 49;
                commands = this.dialogCommands;
                break;
            case 21:
                {
                    titleId = 46;
                    textId = 48;
                    commands = this.dialogCommands;
                    int verdictId;
                    // Verdict string: 51 if player 1 leads, 52 if player 2 leads, 55 on a tie.
                    if (scores[0] > scores[1]) {
                        verdictId = 51;
                    } else if (scores[0] < scores[1]) {
                        verdictId = 52;
                    } else {
                        verdictId = 55;
                    }
                    args = new String[]{String.valueOf(scores[0]), String.valueOf(scores[1]), Resources.getString(verdictId)};
                    break;
                }
            case 22:
            case 23:
                {
                    int player;
                    if (state == 22) {
                        titleId = 53;
                        player = 0;
                    } else {
                        titleId = 54;
                        player = 1;
                    }
                    textId = 47;
                    commands = this.dialogCommands;
                    args = new String[]{String.valueOf(scores[player]), bestWords[player].toUpperCase(), String.valueOf(lengthCounts[0][player]),
                            String.valueOf(lengthCounts[1][player]), String.valueOf(lengthCounts[2][player]), String.valueOf(lengthCounts[3][player]),
                            String.valueOf(lengthCounts[4][player]), String.valueOf(lengthCounts[5][player]), String.valueOf(lengthCounts[6][player])};
                    break;
                }
            case 34:
                commands = resultCommands;
                titleId = 5;
                // Tutorial texts follow the state number: 34 gives text 6, 35 gives 7, and so on
                // to 39, which gives 11.
                textId = 6 + (state - 34);
                RecordStorage.setSetting(9, 1);
                break;
            case 35:
            case 37:
                withTitle = false;
                titleId = 5;
                textId = 6 + (state - 34);
                commands = resultCommands;
                break;
            case 36:
                RecordStorage.setSetting(9, 1);
                withTitle = false;
                titleId = 5;
                textId = 6 + (state - 34);
                commands = this.dialogCommands;
                break;
            case 38:
                withTitle = false;
                titleId = 12;
                textId = 6 + (state - 34);
                commands = resultCommands;
                break;
            case 39:
                withTitle = false;
                titleId = 5;
                textId = 6 + (state - 34);
                commands = this.dialogCommands;
                break;
            case 43:
                warnTimer = 30000;
                withTitle = false;
                titleId = 16;
                textId = 16;
                style = 1;
                commands = this.dialogCommands;
                break;
            case 44:
                withTitle = false;
                titleId = 17;
                textId = 17;
                style = 1;
                commands = this.dialogCommands;
                break;
            case 45:
                messageTimer = 10000;
                withTitle = false;
                titleId = 21;
                textId = 21;
                style = 1;
                commands = this.dialogCommands;
                break;
            case 46:
                withTitle = false;
                titleId = 43;
                textId = 45;
                commands = this.dialogCommands;
                break;
            case 47:
                withTitle = false;
                textId = 34;
                commands = this.dialogCommands;
                break;
            default:
                titleId = 58;
                textId = 59;
                commands = this.dialogCommands;
                break;
        }
        // The results page (18) gets neither a banner nor a box, because paintGame() draws it with
        // drawResults().
        if (withTitle) {
            ScreenRenderer.showBanner(null, Resources.getString(titleId), style, 0, 0, -1, -1, null);
        } else if (state != 18) {
            ScreenRenderer.setBounds(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 80, 255, style,
                    null);
        }
        if (args != null) {
            ScreenRenderer.setTitle(Resources.getFormattedString(textId, args));
        } else {
            ScreenRenderer.setTitle(Resources.getString(textId));
        }
        menu.showCommands(1, 1, commands);
    }

    private final void handleMessageKey(int key) {
        // On the results screen left (LEFT or key 4) and right (RIGHT or key 6) browse the
        // stages, clamped to 0..5.
        if (RecordStorage.getState() == 18 && stageComplete) {
            switch (key) {
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    stageIndex--;
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    stageIndex++;
                    break;
                default:
                    break;
            }
            if (stageIndex <= 0) {
                stageIndex = 0;
            } else if (stageIndex >= 5) {
                stageIndex = 5;
            }
        }
        switch (key) {
            case Canvas.UP:
                ScreenRenderer.scroll(-1);
                return;
            case Canvas.DOWN:
                // On the last page of a dialog, DOWN ends the message through messageTimer instead
                // of scrolling.
                if (isDialogState() && ScreenRenderer.isLastPage()) {
                    messageTimer = 1;
                    RecordStorage.backgroundEnabled = true;
                    return;
                }
                ScreenRenderer.scroll(1);
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                if (ScreenRenderer.isLastPage()) {
                    messageTimer = 1;
                    RecordStorage.backgroundEnabled = true;
                    return;
                }
                ScreenRenderer.scroll(1);
                return;
            default:
                break;
        }
    }

    /**
     * True for the states shown as dialog boxes over the game; drawBackground() then paints only
     * the floor strip and commandAction() keeps the box visible.
     */
    private final boolean isDialogState() {
        boolean dialog;
        switch (RecordStorage.getState()) {
            case 13:
            case 14:
            case 19:
            case 24:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                dialog = true;
                break;
            default:
                dialog = false;
                break;
        }
        return dialog;
    }

    /**
     * Carries out a requested state once per call. Dialog states open over the game; others wait
     * for inputDelay and start a scene load. When nothing is pending, a requested menu opens.
     */
    public final void processPending() {
        if (transitionPending) {
            return;
        }
        if (pendingState != 45 && pendingState != 43 && pendingState != 44 && pendingState != 19 && pendingState != 24) {
            // transitionPending stays set until onStateChanged() or closeDialog() clears it, so
            // the same request is not sent again while the scene loads.
            if (pendingState != -1 && inputDelay <= 0) {
                transitionPending = true;
                canvas.removeSoftkey(menuCommand);
                canvas.removeSoftkey(quitCommand);
                ScreenRenderer.hide();
                RecordStorage.setTransition(0);
                menu.loadScene(pendingState);
                pendingState = -1;
                return;
            }
            switch (menuState) {
                case 1:
                    canvas.removeSoftkey(menuCommand);
                    canvas.removeSoftkey(quitCommand);
                    menu.showMenu(1);
                    break;
                case 2:
                    transitionPending = false;
                    canvas.removeSoftkey(menuCommand);
                    canvas.removeSoftkey(quitCommand);
                    menu.showMenu(2);
                    break;
                default:
                    break;
            }
            menuState = 0;
            return;
        }
        // Dialog states skip inputDelay and are shown at once.
        transitionPending = true;
        showDialog(pendingState);
        pendingState = -1;
    }

    /**
     * Draws the top-left icon (hint animation or cell in single player, portrait or "P1"/"P2" in
     * two-player), then the letters-left or turns-left count, then the score left of the button
     * bar.
     */
    private final void drawHud(Graphics graphics) {
        int x = 2;
        if (!twoPlayer) {
            if (!hintShown) {
                hintAnim.draw(graphics, 2, 0, 0);
            } else {
                graphics.drawImage(cellImage, 2, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (playerPortraits[currentPlayer] != null) {
            graphics.drawImage(playerPortraits[currentPlayer], 2, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(16448250);
            textBuffer.setLength(0);
            textBuffer.append("P");
            textBuffer.append(currentPlayer + 1);
            graphics.drawString(textBuffer.toString(), 2, 0, Graphics.TOP | Graphics.LEFT);
            x += 2;
        }
        // The count is drawn one cell width plus a pixel right of the icon, and two pixels further
        // when the text label was used.
        int countX = x + (cellImage.getWidth() + 1);
        if (!twoPlayer && remainingVisible) {
            drawTimerNumber(graphics, lettersRemaining, countX, 2);
        } else if (twoPlayer) {
            drawTimerNumber(graphics, turnsLeft[currentPlayer], countX, 2);
        }
        int scoreY = boardBottom - groundTile.getHeight() - baseBar.getHeight();
        // The score's left edge moves with its digit count: three digit widths left of the bar for
        // 100 and up, two and a half for 10-99, two below 10.
        if (scores[currentPlayer] >= 100) {
            int scoreX = (GameMIDlet.screenWidth >> 1) - (baseBar.getWidth() >> 1) - scoreDigits.getWidth() / 13 * 3;
            drawScoreNumber(graphics, scores[currentPlayer], scoreX, scoreY);
            return;
        }
        if (scores[currentPlayer] >= 10) {
            int scoreX = (GameMIDlet.screenWidth >> 1) - (baseBar.getWidth() >> 1) - (scoreDigits.getWidth() / 13 << 1)
                    - (scoreDigits.getWidth() / 13 >> 1);
            drawScoreNumber(graphics, scores[currentPlayer], scoreX, scoreY);
            return;
        }
        int scoreX = (GameMIDlet.screenWidth >> 1) - (baseBar.getWidth() >> 1) - (scoreDigits.getWidth() / 13 << 1);
        drawScoreNumber(graphics, scores[currentPlayer], scoreX, scoreY);
    }

    /**
     * Game screens paint back to front: sky, tower, rope, climbers and effects, combo, ground,
     * button bar, word bar, board, cursor, HUD with timer and floating score, then the floor
     * strip.
     */
    public final void paintGame(Graphics graphics, boolean full) {
        switch (screen) {
            case 0:
                drawBackground(graphics);
                if (RecordStorage.getState() == 39) {
                    drawHud(graphics);
                }
                if (RecordStorage.getState() != 18) {
                    ScreenRenderer.paint(graphics);
                    break;
                }
                drawResults(graphics);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Nothing is painted while state 16 is current or the tutorial start (34) is
                // pending.
                if (RecordStorage.getState() != 16 && pendingState != 34) {
                    drawSky(graphics);
                    drawTower(graphics);
                    // Tutorial states 33, 40 and 41 show only the board area, without rope,
                    // climbers or effects.
                    if (RecordStorage.getState() != 40 && RecordStorage.getState() != 33 && RecordStorage.getState() != 41) {
                        if (playerAnims[currentPlayer].currentAnimation != 2
                                || playerAnims[currentPlayer].currentFrame != playerAnims[currentPlayer].getFrameCount(2) - 1) {
                            drawRope(graphics);
                        }
                        drawPlayers(graphics);
                        drawBurst(graphics);
                        drawSparkles(graphics);
                    }
                    drawCombo(graphics);
                    drawGround(graphics);
                    drawButtonBar(graphics);
                    drawWordBar(graphics);
                    drawBoard(graphics);
                    // The cursor is hidden while anything moves (drop pause, falling cells,
                    // slide-in), on the intro, and for a player who is done.
                    if (screen != 1 && dropTimer <= 0 && !hasFallingCell() && !dropping && !playerDone[currentPlayer]) {
                        drawCursor(graphics);
                    }
                    if (RecordStorage.getState() != 40 && RecordStorage.getState() != 33 && RecordStorage.getState() != 41
                            && !dropping && screen != 1) {
                        drawHud(graphics);
                        int scoreY = boardBottom - groundTile.getHeight() - baseBar.getHeight();
                        if (timed && timerVisible) {
                            // 210999 ms shows as 3 and 30: minutes = 210999 / 60000 = 3, seconds =
                            // (210999 - 180000) / 1000 = 30.
                            int minutes = timeLeft[currentPlayer] / 60000;
                            int seconds = (timeLeft[currentPlayer] - minutes * 60000) / 1000;
                            int x = ((GameMIDlet.screenWidth >> 1) - (baseBar.getWidth() >> 1) >> 1)
                                    - (timerDigits.getWidth() / 12 << 1) + 3;
                            int y = scoreY + (scoreDigits.getHeight() + 2);
                            drawTimerNumber(graphics, minutes, x, y);
                            // Glyph -1 is the separator; the 2-pixel overlap on each side keeps it
                            // close to the digits.
                            int colonX = x + (timerDigits.getWidth() / 12 - 2);
                            drawTimerNumber(graphics, -1, colonX, y);
                            int secondsX = colonX + (timerDigits.getWidth() / 12 - 2);
                            // Seconds below 10 get a leading 0 so the timer keeps its m:ss width.
                            if (seconds < 10) {
                                drawTimerNumber(graphics, 0, secondsX, y);
                                secondsX += timerDigits.getWidth() / 12;
                            }
                            drawTimerNumber(graphics, seconds, secondsX, y);
                        }
                        if (bounceTimer > 0) {
                            // The floating gain is drawn with the plus glyph (-1) in front; zero and
                            // the -5 penalty are drawn without it.
                            if (bounceValue >= 10) {
                                int x = (GameMIDlet.screenWidth >> 1) - (baseBar.getWidth() >> 1) - scoreDigits.getWidth() / 13 * 3
                                        + bounceX;
                                drawScoreNumber(graphics, -1, x, bounceY);
                                int valueX = x + (scoreDigits.getWidth() / 13 - 2);
                                drawScoreNumber(graphics, bounceValue, valueX, bounceY);
                            } else {
                                int x = (GameMIDlet.screenWidth >> 1) - (baseBar.getWidth() >> 1)
                                        - (scoreDigits.getWidth() / 13 << 1) - (scoreDigits.getWidth() / 13 >> 1) + bounceX;
                                if (bounceValue > 0) {
                                    drawScoreNumber(graphics, -1, x, bounceY);
                                    x += scoreDigits.getWidth() / 13 - 2;
                                }
                                drawScoreNumber(graphics, bounceValue, x, bounceY);
                            }
                        }
                    }
                    drawFloor(graphics);
                }
                break;
            case 10:
                drawFloor(graphics);
                ScreenRenderer.paint(graphics);
                break;
            default:
                break;
        }
        // Clears the one-key-per-frame guard that keyAction() sets, so keys are taken again after
        // each paint.
        inputBusy = false;
    }

    private final void drawFloor(Graphics graphics) {
        // Nothing to fill when no strip is reserved below the game area.
        if (boardBottom == GameMIDlet.screenHeight) {
            return;
        }
        graphics.setColor(991547);
        graphics.fillRect(0, boardBottom, GameMIDlet.screenWidth, GameMIDlet.screenHeight - boardBottom);
    }

    /**
     * Intro setup: both climbers start riseTarget - 80 pixels below the ground line and rise in
     * updateIntro(). The tower top starts in view and the first-game flag is cleared.
     */
    private final void startIntro() {
        screen = 1;
        riseTarget = boardBottom * 2;
        skyOffset = towerTopImage.getHeight();
        markerY = GameMIDlet.screenHeight;
        markerNextY = markerY;
        for (int i = 0; i < 2; i++) {
            playerY[i] = boardBottom - groundTile.getHeight() + riseTarget - 80;
            otherY[i] = playerY[i];
        }
        playerAnims[0].setFrame(1, 0);
        playerAnims[1].setFrame(1, 0);
        climbActive = false;
        firstGame = false;
    }

    /**
     * Switches to play: climbers go to mid-height, the level marker is placed 25 * 9 = 225 pixels
     * above the climber, every blink and warn timer stops, and the board starts its slide-in.
     */
    private final void startPlay() {
        screen = 2;
        for (int i = 0; i < 2; i++) {
            playerY[i] = boardBottom >> 1;
            otherY[i] = playerY[i];
        }
        playerAnims[0].setFrame(0, 0);
        playerAnims[1].setFrame(0, 0);
        levelMarker.setAnimation(0);
        markerY = -(25 * shiftPerPoint - playerY[currentPlayer]);
        markerPrevY = -(25 * shiftPerPoint - playerY[currentPlayer]);
        markerNextY = -(25 * shiftPerPoint - playerY[currentPlayer]);
        burstAnim.setFrame(0, 0);
        climbActive = true;
        skyOffset = 0;
        towerOffset = 0;
        timerVisible = true;
        remainingVisible = true;
        readyToLift = false;
        warnBlinkTimer = -1;
        warnTimer = -1;
        for (int i = 0; i < 2; i++) {
            blinkTimers[i] = -1;
            highlightTimers[i] = -1;
        }
        warnDuration = -1;
        burstTimer = -1;
        dropping = true;
    }

    /**
     * Handles one key per painted frame. During the splash any key only requests a skip; in play
     * and tutorial screens the key becomes a move, a pick, a button or a tutorial step.
     */
    public final void keyAction(int keyCode, int gameAction) {
        if (inputLocked) {
            return;
        }
        // Set here and cleared at the end of paintGame(), so a second key before the next paint is
        // dropped.
        if (inputBusy) {
            return;
        }
        inputBusy = true;
        if (splashPhase == -1) {
            int action = keyToAction(keyCode, gameAction);
            // Any key leaves tutorial state 33 immediately.
            if (RecordStorage.getState() == 33) {
                pendingState = 35;
                return;
            }
            // Keys are dropped while the board slides in or the drop pause runs, so no pick can
            // hit a cell about to move.
            if (screen == 2 && (dropping || dropTimer > 0)) {
                return;
            }
            int pickRow = -1;
            int pickCol = -1;
            switch (screen) {
                case 0:
                case 10:
                    handleMessageKey(action);
                    break;
                case 1:
                    startPlay();
                    break;
                case 2:
                    // While the wipe is armed, any key except star, a direction, or a confirm on
                    // the wipe button disarms it and stops the flashing. Confirm means FIRE, or 5
                    // when setting 15 is 1.
                    if (wipeArmed && action != Canvas.KEY_STAR && (action != Canvas.FIRE && (RecordStorage.getSetting(15) != 1 || action != Canvas.KEY_NUM5)
                            || cursorCol != 0 || cursorRow < 3) && action != Canvas.UP && action != Canvas.DOWN && action != Canvas.LEFT && action != Canvas.RIGHT) {
                        wipeArmed = false;
                        cursorAnim.setAnimation(0);
                        for (int col = 0; col < 3; col++) {
                            for (int row = 3; row < 6; row++) {
                                cellAt(row, col).highlighted = false;
                            }
                        }
                        highlightTimers[currentPlayer] = -1;
                    } else if (demoTimer > 0) {
                        while (selectionLength > 0) {
                            undoLastLetter();
                        }
                        demoSteps = 0;
                        demoTimer = -1;
                    }
                    switch (action) {
                        case Canvas.UP:
                            cursorRow--;
                            break;
                        case Canvas.LEFT:
                            cursorCol--;
                            break;
                        case Canvas.RIGHT:
                            cursorCol++;
                            break;
                        case Canvas.DOWN:
                            cursorRow++;
                            break;
                        case Canvas.FIRE:
                            pickCol = cursorCol;
                            pickRow = cursorRow;
                            break;
                        // Pound submits the word, but not in the first game, where the tutorial
                        // drives submission.
                        case Canvas.KEY_POUND:
                            if (selectionLength > 0 && !firstGame) {
                                submitWord();
                            }
                            break;
                        case Canvas.KEY_STAR:
                            if (dropTimer <= 0 && !hasFallingCell() && RecordStorage.getState() != 33
                                    && RecordStorage.getState() != 40) {
                                toggleWipe();
                            }
                            break;
                        // Key 0 shuffles, unless a word was just committed and the board has not
                        // settled.
                        case Canvas.KEY_NUM0:
                            if (!shuffleLocked) {
                                shuffleColumns();
                            }
                            break;
                        case Canvas.KEY_NUM1:
                            // Setting 15 equal to 0 maps keys 1-9 directly to board cells in
                            // keypad order (key 6 picks cursor row 1, column 2). Otherwise the
                            // digits move the cursor like a keypad, with 5 picking.
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 0;
                                cursorCol = 0;
                                pickRow = 0;
                                cursorRow = 0;
                                break;
                            }
                            cursorCol--;
                            cursorRow--;
                            break;
                        case Canvas.KEY_NUM2:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 1;
                                cursorCol = 1;
                                pickRow = 0;
                                cursorRow = 0;
                                break;
                            }
                            cursorRow--;
                            break;
                        case Canvas.KEY_NUM3:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 2;
                                cursorCol = 2;
                                pickRow = 0;
                                cursorRow = 0;
                                break;
                            }
                            cursorCol++;
                            cursorRow--;
                            break;
                        case Canvas.KEY_NUM4:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 0;
                                cursorCol = 0;
                                pickRow = 1;
                                cursorRow = 1;
                                break;
                            }
                            cursorCol--;
                            break;
                        case Canvas.KEY_NUM5:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 1;
                                cursorCol = 1;
                                pickRow = 1;
                                cursorRow = 1;
                                break;
                            }
                            pickCol = cursorCol;
                            pickRow = cursorRow;
                            break;
                        case Canvas.KEY_NUM6:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 2;
                                cursorCol = 2;
                                pickRow = 1;
                                cursorRow = 1;
                                break;
                            }
                            cursorCol++;
                            break;
                        case Canvas.KEY_NUM7:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 0;
                                cursorCol = 0;
                                pickRow = 2;
                                cursorRow = 2;
                                break;
                            }
                            cursorCol--;
                            cursorRow++;
                            break;
                        case Canvas.KEY_NUM8:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 1;
                                cursorCol = 1;
                                pickRow = 2;
                                cursorRow = 2;
                                break;
                            }
                            cursorRow++;
                            break;
                        case Canvas.KEY_NUM9:
                            if (RecordStorage.getSetting(15) == 0) {
                                pickCol = 2;
                                cursorCol = 2;
                                pickRow = 2;
                                cursorRow = 2;
                                break;
                            }
                            cursorCol++;
                            cursorRow++;
                            break;
                        default:
                            break;
                    }
                    // The cursor wraps: above row 0 goes to the button row 3, past column 2 back
                    // to column 0.
                    if (cursorRow < 0) {
                        cursorRow = 3;
                    }
                    if (cursorRow > 3) {
                        cursorRow = 0;
                    }
                    if (cursorCol < 0) {
                        cursorCol = 2;
                    }
                    if (cursorCol > 2) {
                        cursorCol = 0;
                    }
                    if (pickCol != -1 && pickRow != -1) {
                        // row 3 of the cursor is the button bar under the board
                        if (pickRow >= 3) {
                            // Buttons work only when nothing is pending or falling and not in
                            // tutorial states 33 or 40: column 0 wipes, 1 shuffles, 2 submits.
                            if (dropTimer <= 0 && !hasFallingCell() && RecordStorage.getState() != 33
                                    && RecordStorage.getState() != 40) {
                                switch (pickCol) {
                                    case 0:
                                        toggleWipe();
                                        break;
                                    case 1:
                                        shuffleColumns();
                                        break;
                                    case 2:
                                        if (selectionLength > 0 && !firstGame) {
                                            submitWord();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (dropTimer <= 0 && !hasFallingCell()) {
                            // Cursor rows 0-2 address grid rows 3-5. Picking a cell already in the
                            // word submits the word; picking a free cell adds it to the end if
                            // fewer than 7 letters are picked.
                            pickRow += 3;
                            Cell cell = cellAt(pickRow, pickCol);
                            if (selectionLength > 0 && cell.state == 1) {
                                submitWord();
                                break;
                            }
                            if (cell.state == 0 && pushSelection(pickRow, pickCol)) {
                                cell.state = 1;
                                selectedRows[selectionLength - 1] = pickRow;
                                selectedCols[selectionLength - 1] = pickCol;
                            }
                        }
                    }
                    break;
                case 3:
                    {
                        // Tutorial steps 3, 4 and 5 accept only keys 7, 8 and 9 in turn, each
                        // picking the next bottom-row cell and moving the cursor right.
                        int row = cursorRow + 3;
                        int col = cursorCol;
                        if (action == Canvas.KEY_NUM7) {
                            Cell cell = cellAt(row, col);
                            if (pushSelection(row, cursorCol)) {
                                cell.state = 1;
                                selectedRows[selectionLength - 1] = row;
                                selectedCols[selectionLength - 1] = col;
                            }
                            screen = 4;
                            cursorCol++;
                        }
                        break;
                    }
                case 4:
                    {
                        int row = cursorRow + 3;
                        int col = cursorCol;
                        if (action == Canvas.KEY_NUM8) {
                            Cell cell = cellAt(row, col);
                            if (pushSelection(row, cursorCol)) {
                                cell.state = 1;
                                selectedRows[selectionLength - 1] = row;
                                selectedCols[selectionLength - 1] = col;
                            }
                            screen = 5;
                            cursorCol++;
                        }
                        break;
                    }
                case 5:
                    {
                        int row = cursorRow + 3;
                        int col = cursorCol;
                        // The last step also sets a 3-second delay before the next scene can load.
                        if (action == Canvas.KEY_NUM9 && inputDelay <= 0) {
                            Cell cell = cellAt(row, col);
                            if (pushSelection(row, cursorCol)) {
                                cell.state = 1;
                                selectedRows[selectionLength - 1] = row;
                                selectedCols[selectionLength - 1] = col;
                            }
                            inputDelay = 3000;
                            pendingState = 37;
                        }
                        break;
                    }
                case 6:
                    // The submit step takes pound or 9 once the delay from the previous step has
                    // run out.
                    if (action != Canvas.KEY_POUND && action != Canvas.KEY_NUM9 || inputDelay > 0) {
                        break;
                    }
                    pendingState = 38;
                    break;
                case 7:
                    if (action == Canvas.KEY_STAR) {
                        toggleWipe();
                    }
                    break;
                case 8:
                    // In the wipe tutorial, star on screen 8 arms the wipe and starts the
                    // flashing; a second star on screen 7 performs it.
                    if (action == Canvas.KEY_STAR) {
                        screen = 7;
                        wipeArmed = true;
                        highlightTimers[currentPlayer] = 500;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Any key during the splash requests a skip of the current phase.
        skipRequested = true;
    }

    /**
     * Toggles the wipe. The first call arms it and drops the current word; the second clears all
     * nine board cells at a cost of 5 points and starts the normal drop.
     */
    private final void toggleWipe() {
        if (wipeArmed) {
            effectActive = true;
            effectAnim.setFrame(0, 0);
            if (!firstGame && scores[currentPlayer] < 100) {
                comboAnim.setAnimation(5);
                comboAnim.setFollowAnimation(comboIdle);
            }
            if (warnTimer > 0) {
                warnTimer = -1;
            }
            // The 5-point cost applies in two-player games, or in single player while below 100
            // points, before the goal and before the round ended.
            if (!goalReached[currentPlayer] && scores[currentPlayer] < 100 && !endedRound || twoPlayer) {
                int oldScore = scores[currentPlayer];
                scores[currentPlayer] -= 5;
                // The score never goes below 0, and the climb is reversed by the points actually
                // lost: 3 points drop to 0 and pull back 27 pixels; 12 drop to 7 and pull back 45.
                if (scores[currentPlayer] <= 0 && oldScore == 0) {
                    scores[currentPlayer] = 0;
                    scoreGain[currentPlayer] = 0;
                } else if (scores[currentPlayer] <= 0 && oldScore > 0) {
                    scores[currentPlayer] = 0;
                    scoreGain[currentPlayer] = 0;
                    pendingShift -= oldScore * shiftPerPoint;
                } else {
                    scoreGain[currentPlayer] = 5;
                    pendingShift -= 5 * shiftPerPoint;
                }
                // The float starts just above the combo figure and shows -5. Only the sign of
                // bounceTimer matters, so any positive distance starts it.
                bounceY = boardBottom - groundTile.getHeight() - comboAnim.getFrameMetric(0, 0, 5) - timerDigits.getHeight();
                bounceX = 0;
                bounceDir = 1;
                bounceTimer = GameMIDlet.screenHeight - bounceY - timerDigits.getHeight();
                bounceValue = -5;
            }
            effectActive = true;
            effectAnim.setFrame(0, 0);
            cursorAnim.setAnimation(0);
            wipeArmed = false;
            highlightTimers[currentPlayer] = -1;
            // Every board cell still holding a letter is marked as picked and counted, so
            // commitRows() removes the whole board in one pass.
            for (int col = 0; col < 3; col++) {
                for (int row = 3; row < 6; row++) {
                    Cell cell = cellAt(row, col);
                    cell.highlighted = false;
                    if (cell.state == 0) {
                        clearedCounts[currentPlayer]++;
                        cell.state = 1;
                    } else if (cell.state == 1) {
                        clearedCounts[currentPlayer]++;
                    }
                }
            }
            wipeCounts[currentPlayer]++;
            commitRows();
            // The tutorial handles its own drop, so no drop timer starts in the first game.
            if (!firstGame) {
                dropTimer = 800;
            }
            if (soundOn) {
                sound.play(60, 1);
                return;
            }
        } else {
            wipeArmed = true;
            while (selectionLength > 0) {
                undoLastLetter();
            }
            // Starting at 1 ms makes the first highlight flip happen on the next update.
            highlightTimers[currentPlayer] = 1;
        }
    }

    /**
     * Switches the RecordStorage key flags to the in-game set; enableMenuKeys() writes the
     * opposite value to each of the same flags.
     */
    private final void enableGameKeys() {
        RecordStorage.setFlag(11, 1);
        RecordStorage.setFlag(10, 1);
        RecordStorage.setFlag(8, 0);
        RecordStorage.setFlag(9, 0);
        RecordStorage.setFlag(17, 1);
        RecordStorage.setFlag(5, 1);
        RecordStorage.setFlag(13, 0);
        RecordStorage.setFlag(12, 1);
        RecordStorage.actionStates[4] = 0;
    }

    private final void enableMenuKeys() {
        RecordStorage.setFlag(11, 0);
        RecordStorage.setFlag(10, 0);
        RecordStorage.setFlag(8, 1);
        RecordStorage.setFlag(9, 1);
        RecordStorage.setFlag(17, 0);
        RecordStorage.setFlag(5, 0);
        RecordStorage.setFlag(13, 1);
        RecordStorage.setFlag(12, 0);
        RecordStorage.actionStates[4] = 0;
    }

    /**
     * Checks the picked word. On success it removes the cells, scores, starts the 800 ms drop
     * pause and plays effects by word length; on failure it drops the word and counts a failure.
     */
    private final void submitWord() {
        if (checkWord()) {
            // commitRows() must come before addWordScore(): a single player's letter supply can
            // end the game inside commitRows(). selectionLength is still valid here because
            // commitSelection() only clears it when the drop starts.
            commitRows();
            addWordScore();
            dropTimer = 800;
            if (warnTimer > 0) {
                warnTimer = -1;
            }
            bounceY = boardBottom - groundTile.getHeight() - comboAnim.getFrameMetric(0, 0, 5) - timerDigits.getHeight();
            bounceX = 0;
            bounceDir = 1;
            // The gain bounces only when the cursor cell's fall count is not zero; only the sign
            // of bounceTimer is read.
            bounceTimer = fallCounts[cursorCol][cursorRow] * cellSize;
            bounceValue = scoreGain[currentPlayer];
            // In the tutorial a correct word moves straight to the next step instead of climbing.
            if (firstGame) {
                pendingState = 38;
            } else if (!goalReached[currentPlayer]) {
                pendingShift += shiftPerPoint * scoreTable[selectionLength - 1];
            } else {
                burstTimer += 400 * scoreTable[selectionLength - 1];
            }
            // Longer words get bigger effects: animation 6 with sound 53 or 54 up to 5 letters,
            // animation 2 with sparkles and sound 55 or 56 for 6 or 7.
            switch (selectionLength) {
                case 1:
                case 2:
                case 3:
                    if (soundOn) {
                        sound.play(53, 1);
                    }
                    comboAnim.setAnimation(6);
                    comboAnim.setFollowAnimation(comboIdle);
                    break;
                case 4:
                case 5:
                    comboAnim.setAnimation(6);
                    comboAnim.setFollowAnimation(comboIdle);
                    if (soundOn) {
                        sound.play(54, 1);
                    }
                    break;
                case 6:
                    comboAnim.setAnimation(2);
                    comboAnim.setFollowAnimation(comboIdle);
                    sparkleB.currentFrame = 0;
                    if (soundOn) {
                        sound.play(55, 1);
                    }
                    break;
                case 7:
                    comboAnim.setAnimation(2);
                    comboAnim.setFollowAnimation(comboIdle);
                    sparkleB.currentFrame = 0;
                    sparkleA.currentFrame = 0;
                    sparkleC.currentFrame = 0;
                    if (soundOn) {
                        sound.play(56, 1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        comboAnim.setAnimation(1);
        comboAnim.setFollowAnimation(comboIdle);
        wordFails[currentPlayer]++;
        while (selectionLength > 0) {
            undoLastLetter();
        }
        if (soundOn) {
            sound.play(57, 1);
        }
        // Up to 19 failures each get the retry dialog (45); the 20th marks the player done and
        // queues state 46.
        if (wordFails[currentPlayer] < 20) {
            canvas.removeSoftkey(menuCommand);
            canvas.removeSoftkey(quitCommand);
            pendingState = 45;
            return;
        }
        playerDone[currentPlayer] = true;
        RecordStorage.setSetting(9, 0);
        pendingState = 46;
    }

    /**
     * Commands other than SCREEN hide the current message unless it is a dialog box. BACK opens
     * menu 2, and OK closes a dialog, opens menu 1, or undoes a letter in states 40-42.
     */
    public final void commandAction(Command command) {
        lastInputTime = System.currentTimeMillis();
        // Commands other than SCREEN hide the open message unless the current state is a dialog.
        if (command.getCommandType() != Command.SCREEN && !isDialogState()) {
            ScreenRenderer.hide();
        }
        switch (command.getCommandType()) {
            case Command.BACK:
                // BACK on the intro skips straight into play before the menu opens.
                if (screen == 1) {
                    startPlay();
                }
                menuState = 2;
                // The menu music starts only outside the tutorial, results and state 42, and only
                // with sound on and the game not paused.
                if (soundOn && !paused && RecordStorage.getState() != 33 && RecordStorage.getState() != 35
                        && RecordStorage.getState() != 36 && RecordStorage.getState() != 37 && RecordStorage.getState() != 38
                        && RecordStorage.getState() != 39 && RecordStorage.getState() != 40 && RecordStorage.getState() != 41
                        && RecordStorage.getState() != 18 && RecordStorage.getState() != 42) {
                    sound.play(52, -1);
                    return;
                }
                break;
            case Command.OK:
                if (RecordStorage.getState() != 42 && RecordStorage.getState() != 40 && RecordStorage.getState() != 41) {
                    if (!closeDialog()) {
                        menuState = 1;
                    }
                    sound.stop();
                    break;
                }
                // In states 40, 41 and 42 OK removes the last picked letter and leaves the menu
                // alone.
                undoLastLetter();
                return;
            default:
                break;
        }
    }

    public final int[][] getLevels() {
        return levels;
    }

    /**
     * Every value is shown as a plain decimal; id and kind are ignored.
     */
    public final String formatValue(int id, int kind, int value) {
        return String.valueOf(value);
    }

    /**
     * Digit, star and pound key codes pass through unchanged. Other keys map to the MIDP game
     * actions UP, LEFT, RIGHT, DOWN and FIRE. Anything else gives -1.
     */
    private int keyToAction(int keyCode, int gameAction) {
        int action = -1;
        switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                action = keyCode;
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                    case Canvas.FIRE:
                        action = gameAction;
                        return action;
                    default:
                        return action;
                }
        }
        return action;
    }

    protected final void syncLastKey(int keyCode, int gameAction) {
        // Keeps only the last key code seen in RecordStorage; nothing in this class reads
        // lastSeen.
        if (RecordStorage.lastKey != lastSeen) {
            lastSeen = RecordStorage.lastKey;
        }
    }

    protected final void drawBackground(Graphics graphics) {
        // A disabled background skips one paint and is re-enabled, so the previous frame stays for
        // that paint.
        if (!RecordStorage.backgroundEnabled) {
            RecordStorage.backgroundEnabled = true;
            return;
        }
        // Dialog states paint only the floor strip, leaving the game frame visible under the box.
        if (isDialogState()) {
            drawFloor(graphics);
            return;
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // Two extra columns and one extra row of tiles cover screens that are not a whole number
        // of tiles wide or high.
        for (int i = 0; i < GameMIDlet.screenWidth / backgroundTile.getWidth() + 2; i++) {
            for (int j = 0; j < GameMIDlet.screenHeight / backgroundTile.getHeight() + 1; j++) {
                graphics.drawImage(backgroundTile, i * backgroundTile.getWidth(), j * backgroundTile.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the stage page: logo or title, the "reached" label on the earned stage, the stage icon
     * and name, a 99-pixel bar filled to the stage's tick, tick marks, and the stage's score
     * threshold below the fill end.
     */
    protected final void drawResults(Graphics graphics) {
        int centerX = GameMIDlet.screenWidth >> 1;
        int y;
        if (logoImage != null) {
            graphics.drawImage(logoImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
            y = logoImage.getHeight() + 2;
        } else {
            graphics.drawString(Resources.getString(58), centerX, 0, Graphics.TOP | Graphics.HCENTER);
            y = graphics.getFont().getHeight() << 1;
        }
        if (stageIndex == reachedStage) {
            graphics.drawString(Resources.getString(61), centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
        int iconY = y + (graphics.getFont().getHeight() + 2);
        // Stages above the one earned show icon 6 instead of their own.
        if (stageIndex > reachedStage) {
            graphics.drawImage(stageIcons[6], centerX, iconY, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(stageIcons[stageIndex], centerX, iconY, Graphics.TOP | Graphics.HCENTER);
        }
        int nameY = iconY + (stageIcons[stageIndex].getHeight() + 1);
        graphics.drawString(stageNames[stageIndex], centerX, nameY, Graphics.TOP | Graphics.HCENTER);
        int barTop = nameY + (graphics.getFont().getHeight() + 2);
        int fill;
        if ((fill = barValues[stageIndex]) > 99) {
            fill = 99;
        }
        int labelX = GameMIDlet.screenWidth >> 2;
        int barHeight = graphics.getFont().getHeight() + 4;
        int barX;
        if ((barX = GameMIDlet.screenWidth - 99 >> 1) < 0) {
            barX = 0;
        }
        graphics.setColor(0);
        graphics.drawRect(barX - 1, barTop - 1, 100, barHeight + 1);
        graphics.fillRect(barX, barTop, 99, barHeight);
        // Stages up to the one earned fill in one colour and later ones in another.
        if (stageIndex <= reachedStage) {
            graphics.setColor(16776507);
        } else {
            graphics.setColor(12911229);
        }
        // Each tick is drawn at the previous entry's position, and the last line at barValues[5] =
        // 99, so lines fall at 0, 0, 19, 38, 57, 76 and 99.
        int tickX = barX;
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(tickX, barTop - 1, tickX, barTop + barHeight - 1);
            tickX = barX + barValues[i];
        }
        graphics.drawLine(tickX, barTop - 1, tickX, barTop + barHeight - 1);
        graphics.fillRect(barX, barTop, fill, barHeight);
        int labelY = barTop + barHeight;
        graphics.setColor(-1);
        if (stageIndex < 5) {
            graphics.drawString(Integer.toString(stageScores[stageIndex]), labelX + fill - 5, labelY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The last stage's threshold gets a "+", since it covers every higher score.
        if (stageIndex == 5) {
            graphics.drawString(stageScores[stageIndex] + "+",
                    labelX + fill - 6, labelY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Resets both players for a new game. A first game not yet started from a save, or setting 14
     * equal to 4, queues the tutorial (34) instead of the intro. The mode comes from setting 12
     * and the timer from setting 13.
     */
    private final void resetGame() {
        if (firstGame && !gameSaved || RecordStorage.getSetting(14) == 4) {
            if (RecordStorage.getSetting(14) == 4) {
                RecordStorage.setSetting(7, 1);
                if (!firstGame) {
                    gameSaved = true;
                }
            } else {
                RecordStorage.setSetting(7, 0);
            }
            firstGame = true;
            RecordStorage.setSetting(14, 0);
            pendingState = 34;
            tutorialTimer = 0;
        } else {
            startIntro();
        }
        for (int i = 0; i < 7; i++) {
            selectedCells[i] = -1;
            for (int j = 0; j < 2; j++) {
                lengthCounts[i][j] = 0;
            }
        }
        for (int i = 0; i < 2; i++) {
            queueIndex[i] = 0;
        }
        fillQueue();
        resetCells();
        // Setting 12 equal to 1 selects single player; any other value selects two players with 4
        // words per turn and a 2-word first turn.
        if (RecordStorage.getSetting(12) == 1) {
            twoPlayer = false;
            scoreSaved = false;
            playerCount = 1;
        } else {
            twoPlayer = true;
            tiedFinish = false;
            playerCount = 2;
            turnsPerRound = 4;
            turnMovesLeft = turnsPerRound >> 1;
        }
        for (int i = 0; i < 2; i++) {
            letterSupply[i] = 100;
            queuePos[i] = 0;
            clearedCounts[i] = 0;
            wipeCounts[i] = 0;
            scores[i] = 0;
            scoreGain[i] = 0;
            bonusTotals[i] = 0;
            bestWords[i] = "";
            goalReached[i] = false;
            turnsLeft[i] = 5 * turnsPerRound;
            playerDone[i] = false;
            wordFails[i] = 0;
        }
        lettersRemaining = 100;
        if (!twoPlayer) {
            endedRound = false;
        }
        // Setting 13 equal to 1 turns on the 210999 ms clock for both players; otherwise timeLeft
        // is -1.
        if (RecordStorage.getSetting(13) != 1 && RecordStorage.getSetting(13) != 1) {
            timed = false;
            timeLeft[currentPlayer] = -1;
        } else {
            timed = true;
            for (int i = 0; i < 2; i++) {
                timeLeft[i] = 210999;
            }
        }
        cursorRow = 1;
        cursorCol = 1;
        currentPlayer = 0;
        previousPlayer = 0;
        towerOffset = 0;
        ropeOffset = 0;
        pendingShift = 0;
        shiftRemainder = 0;
        bounceTimer = -1;
        wipeArmed = false;
        demoSteps = 0;
        demoTimer = -1;
        cursorAnim.setAnimation(0);
        scrollRemainder = 0;
        riseLimit = towerTopImage.getHeight();
        riseAccum = 0;
        burstTimer = -1;
        endTimer = -1;
        comboAnim.setFrame(0, 0);
        comboIdle = 0;
        // 9 pixels of climb per point, so 25 points are 225 pixels, the gap between level markers.
        shiftPerPoint = 9;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                fallCounts[col][row] = 0;
            }
        }
        selectionLength = 0;
        prevSelectionLength = 0;
        // fillBoard() works through cellAt(), which reads the static currentPlayer, so the loop
        // sets it to each player in turn and restores 0 afterwards.
        for (int i = 0; i < 2; i++) {
            currentPlayer = i;
            fillBoard();
            playerX[i] = GameMIDlet.screenWidth - (towerImage.getWidth() >> 1) - 10;
        }
        currentPlayer = 0;
        if (twoPlayer) {
            previousPlayer = 1;
        }
        // The board starts this many pixels above its place and slides down after startPlay():
        // with a 24-pixel cell, 24 * 6 + 135 = 279 pixels, about 2.2 seconds at 8 ms per pixel.
        scrollY = cellSize * 6 + 135;
        inputLocked = false;
    }

    /**
     * Splits on commas: "a,b,,c" gives "a", "b", "" and "c". A trailing comma adds no empty last
     * entry, because the loop stops when the start passes the end.
     */
    private final Vector splitList(String text) {
        Vector vector = new Vector();
        int comma;
        for (int start = 0; start < text.length(); start = comma + 1) {
            comma = text.indexOf(',', start);
            if (comma == -1) {
                vector.addElement(text.substring(start));
                break;
            }
            vector.addElement(text.substring(start, comma));
        }
        return vector;
    }

    /**
     * Reads the letter set from string 2 and the matching weights from string 3. letterCount is
     * the shorter of the two lists; any failure is printed and leaves the old arrays in place.
     */
    private final void loadLetters() {
        try {
            Vector letterList = splitList(Resources.getString(2).toLowerCase());
            letters = new char[letterList.size()];
            for (int i = 0; i < letters.length; i++) {
                letters[i] = ((String) letterList.elementAt(i)).charAt(0);
                // lower-case accented capitals that toLowerCase() left alone
                if (letters[i] >= '\u00c0' && letters[i] <= '\u00df') {
                    letters[i] += 32;
                }
            }
            Vector weightList = splitList(Resources.getString(3));
            letterWeights = new int[weightList.size()];
            for (int i = 0; i < letterWeights.length; i++) {
                letterWeights[i] = Integer.parseInt((String) weightList.elementAt(i));
            }
            letterCount = Math.min(letters.length, letterWeights.length);
            System.out.println("Initialized " + letterCount + " letters");
            return;
        } catch (Throwable e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Writes each letter as many times as its weight, in letter order, stopping at 100 slots.
     * Weights 9 and 2 write nine of the first letter, then two of the second. The queue is then
     * shuffled.
     */
    private final void fillQueue() {
        int pos = 0;
        for (int i = 0; i < letterCount && pos < 100; i++) {
            for (int j = 0; j < letterWeights[i]; j++) {
                letterQueues[queueIndex[currentPlayer]][pos] = letterAt(i);
                if (++pos >= 100) {
                    break;
                }
            }
        }
        shuffleQueue();
    }

    /**
     * Gives each slot a random key from 0 to 399 and exchange-sorts by key in descending order,
     * moving each letter with its key, which leaves the letters in random order.
     */
    private final void shuffleQueue() {
        int[] keys = new int[100];
        for (int i = 0; i < 100; i++) {
            keys[i] = randomInt(400);
        }
        for (int i = 1; i < 100; i++) {
            for (int j = 0; j < i; j++) {
                if (keys[j] < keys[i]) {
                    int key = keys[j];
                    keys[j] = keys[i];
                    keys[i] = key;
                    char letter = letterQueues[queueIndex[currentPlayer]][j];
                    letterQueues[queueIndex[currentPlayer]][j] = letterQueues[queueIndex[currentPlayer]][i];
                    letterQueues[queueIndex[currentPlayer]][i] = letter;
                }
            }
        }
    }

    /**
     * Creates the 36 cells on first use; later calls empty every cell to state 4 with a blank
     * letter.
     */
    private final void resetCells() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 18; j++) {
                if (cells[i][j] == null) {
                    cells[i][j] = new Cell(this, ' ');
                    cells[i][j].highlighted = false;
                } else {
                    cells[i][j].letter = ' ';
                    cells[i][j].state = 4;
                    cells[i][j].highlighted = false;
                }
            }
        }
    }

    /**
     * Draws the grid centred across the screen. In play, rows 0-2 are drawn above the board so
     * falling letters enter from the top, and rows 3-5 start at the top of the button bar. The
     * first game draws only the board with keypad numbers.
     */
    private final void drawBoard(Graphics graphics) {
        graphics.translate(GameMIDlet.screenWidth - cellSize * 3 >> 1, 0);
        if (!firstGame) {
            if (scrollY > 0) {
                graphics.translate(0, -scrollY);
            }
            // Shifting up two cells puts rows 0 and 1 above the screen and row 2 at the top edge.
            graphics.translate(0, -(cellSize << 1));
            shakeOffsetY = 0;
            shakeOffsetX = 0;
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                    cellAt(row, col).draw(graphics);
                    graphics.translate(0, cellSize);
                }
                graphics.translate(cellSize, -(cellSize * 3));
            }
            graphics.translate(-(cellSize * 3), -graphics.getTranslateY());
            if (scrollY > 0) {
                graphics.translate(0, -scrollY);
            }
            graphics.translate(0, boardBottom - groundTile.getHeight() - baseBar.getHeight());
            if (shaking) {
                // The shake grows with the last word: 5 letters give a vertical offset from -5 to
                // 4, with the horizontal offset from -1 to 1.
                shakeOffsetX = randomInt(3) - 1;
                shakeOffsetY = randomInt(prevSelectionLength << 1) - prevSelectionLength;
            }
            for (int col = 0; col < 3; col++) {
                for (int row = 3; row < 6; row++) {
                    cellAt(row, col).draw(graphics);
                    if (hintShown && hintAnim != null && cellAt(row, col).state != 4) {
                        hintAnim.draw(graphics, 0, 0, 0);
                    }
                    if (effectActive && effectAnim != null && cellAt(row, col).state == 4 && cellAt(row, col).letter != ' ') {
                        effectAnim.draw(graphics, 0, 0, 0);
                    }
                    graphics.translate(0, cellSize);
                }
                graphics.translate(cellSize, -(cellSize * 3));
            }
        } else {
            graphics.translate(0, boardBottom - groundTile.getHeight() - baseBar.getHeight());
            for (int col = 0; col < 3; col++) {
                for (int row = 3; row < 6; row++) {
                    if (!dropping && RecordStorage.getState() != 41) {
                        // Labels each board cell with its keypad digit: row 4, column 2 gives 3 *
                        // 1 + 2 + 1 = 6.
                        drawScoreNumber(graphics, 3 * (row - 3) + col + 1, 0, 1);
                    }
                    if (RecordStorage.getState() != 33) {
                        // On tutorial steps 3-5 the other bottom cells draw steadily while the
                        // step's target cell flashes with flashOn.
                        if (screen == 3 && col != 0 && row == 5) {
                            cellAt(row, col).draw(graphics);
                        } else if (screen == 4 && col != 1 && row == 5) {
                            cellAt(row, col).draw(graphics);
                        } else if (screen == 5 && col != 2 && row == 5) {
                            cellAt(row, col).draw(graphics);
                        } else if (RecordStorage.getState() == 41 || screen == 6) {
                            cellAt(row, col).draw(graphics);
                        }
                    }
                    if (RecordStorage.getState() != 33 && flashOn) {
                        if (screen == 3 && col == 0 && row == 5) {
                            cellAt(row, col).draw(graphics);
                        } else if (screen == 4 && col == 1 && row == 5) {
                            cellAt(row, col).draw(graphics);
                        } else if (screen == 5 && col == 2 && row == 5) {
                            cellAt(row, col).draw(graphics);
                        } else if (RecordStorage.getState() == 41 || screen == 6) {
                            cellAt(row, col).draw(graphics);
                        }
                    }
                    if (RecordStorage.getState() == 41 && effectActive && effectAnim != null && cellAt(row, col).state == 4) {
                        effectAnim.draw(graphics, 0, 0, 0);
                    }
                    graphics.translate(0, cellSize);
                }
                graphics.translate(cellSize, -(cellSize * 3));
            }
        }
        // Undoes all translation so later drawing starts from the screen origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Cursor rows 0-2 sit on board cells from barY down; row 3 sits on the button bar one cell
     * above the ground line.
     */
    private final void drawCursor(Graphics graphics) {
        if (cursorRow >= 3) {
            int x = (GameMIDlet.screenWidth - cellSize * 3 >> 1) + cursorCol * cellSize;
            int y = boardBottom - groundTile.getHeight();
            selectorAnim.draw(graphics, x, y - cellSize, 0);
            if (screen == 7) {
                return;
            }
        } else {
            int x = (GameMIDlet.screenWidth - cellSize * 3 >> 1) + cursorCol * cellSize;
            int y = barY + cursorRow * cellSize;
            selectorAnim.draw(graphics, x, y, 0);
        }
    }

    // Digits strip: 0-9, then the separator (-1) and the minus sign used for -5.
    private final void drawTimerNumber(Graphics graphics, int value, int x, int y) {
        // The clip is saved and restored because each glyph is drawn by clipping to one cell of
        // the strip and shifting the image left.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int digitWidth = timerDigits.getWidth() / 12;
        int height = timerDigits.getHeight();
        if (value == -1) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(timerDigits, x - 10 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        } else if (value == -5) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(timerDigits, x - 11 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            int nextX = x + timerDigits.getWidth() / 12;
            graphics.setClip(nextX, y, digitWidth, height);
            graphics.drawImage(timerDigits, nextX - -value * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int hundreds;
            // Digits are drawn left to right without leading zeros: 125 gives 1, 2, 5; 105 keeps
            // its 0 because a hundreds digit exists; 7 draws only the ones glyph.
            if ((hundreds = value / 100) > 0) {
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(timerDigits, x - hundreds * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                x += timerDigits.getWidth() / 12;
            }
            int tens;
            if ((tens = (value - hundreds * 100) / 10) > 0 || hundreds > 0) {
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(timerDigits, x - tens * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                x += timerDigits.getWidth() / 12;
                if (tens == 10) {
                    tens = 0;
                }
            }
            int ones = value - tens * 10 - hundreds * 100;
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(timerDigits, x - ones * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Same layout as drawTimerNumber() over a 13-glyph strip, with digits 2 pixels closer
     * together. -1 draws glyph 10, and -5 draws glyphs 11 and 12.
     */
    private final void drawScoreNumber(Graphics graphics, int value, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int digitWidth = scoreDigits.getWidth() / 13;
        int height = scoreDigits.getHeight();
        if (value == -1) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(scoreDigits, x - 10 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        } else if (value == -5) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(scoreDigits, x - 11 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            int nextX = x + scoreDigits.getWidth() / 13;
            graphics.setClip(nextX, y, digitWidth, height);
            graphics.drawImage(scoreDigits, nextX - 12 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int hundreds;
            if ((hundreds = value / 100) > 0) {
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(scoreDigits, x - hundreds * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                x += scoreDigits.getWidth() / 13 - 2;
            }
            int tens;
            if ((tens = (value - hundreds * 100) / 10) > 0 || hundreds > 0) {
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(scoreDigits, x - tens * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                x += scoreDigits.getWidth() / 13 - 2;
                if (tens == 10) {
                    tens = 0;
                }
            }
            int ones = value - tens * 10 - hundreds * 100;
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(scoreDigits, x - ones * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Advances every cell of the current player, then settles any that have landed.
     */
    private final void updateCells(int elapsed) {
        for (int i = 0; i < 18; i++) {
            cells[currentPlayer][i].update(elapsed);
        }
        settleCells();
    }

    private final void updateShake(int elapsed) {
        // A shake lasts 250 ms; its end sets shakePending so settleCells() runs the vowel check
        // once.
        if (shaking) {
            shakeTime += elapsed;
            if (shakeTime >= 250) {
                shaking = false;
                shakePending = true;
            }
        }
    }

    /**
     * Static so other classes can call it. A shake starts only when no cell is falling; otherwise
     * it is stopped with its time at the 250 ms end.
     */
    public static final void setShaking(boolean enabled) {
        if (enabled && !hasFallingCell()) {
            shaking = true;
            shakeTime = 0;
            return;
        }
        shaking = false;
        shakeTime = 250;
    }

    /**
     * Row-major index into the current player's cells: row 4, column 2 is index 14.
     */
    private final Cell cellAt(int row, int col) {
        return cells[currentPlayer][row * 3 + col];
    }

    private static final boolean hasFallingCell() {
        for (int i = 0; i < 18; i++) {
            if (cells[currentPlayer][i].state == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes a drop once no cell is in state 2: moves letters by their fall counts, refills rows
     * 0-2, then handles the two-player turn end, the single-player end of letters, or the no-vowel
     * check.
     */
    private final void settleCells() {
        if (hasFallingCell()) {
            return;
        }
        // Scanning from row 5 upward moves lower letters first, so a target cell is already
        // vacated when a letter from higher up lands in it.
        for (int col = 0; col < 3; col++) {
            for (int row = 5; row >= 0; row--) {
                Cell cell;
                if ((cell = cellAt(row, col)).state == 5) {
                    char letter = cell.letter;
                    cell.clear();
                    Cell target = cellAt(row + fallCounts[col][row], col);
                    target.state = 0;
                    target.letter = letter;
                    fallCounts[col][row] = 0;
                }
            }
        }
        refillBoard();
        // End of a two-player turn: the shift is handed to the climbers' relative heights, the
        // turn passes, and the next turn's word count is the smaller of 4 and the turns left.
        if (twoPlayer && turnOver && !firstGame) {
            turnOver = false;
            wipeArmed = false;
            if (turnsLeft[currentPlayer] == 0) {
                playerDone[currentPlayer] = true;
            }
            otherY[previousPlayer] += pendingShift;
            otherY[currentPlayer] -= pendingShift;
            pendingShift = 0;
            previousPlayer = currentPlayer;
            currentPlayer++;
            if (currentPlayer >= playerCount) {
                currentPlayer = 0;
            }
            if (timeLeft[currentPlayer] > 15999) {
                blinkTimers[currentPlayer] = -1;
            }
            if (turnsLeft[currentPlayer] < turnsPerRound) {
                turnMovesLeft = turnsLeft[currentPlayer];
            } else {
                turnMovesLeft = turnsPerRound;
            }
            bounceTimer = -1;
            remainingVisible = true;
            timerVisible = true;
            // A player who is done is skipped by swapping back, so the other keeps playing.
            if (playerDone[currentPlayer] && !playerDone[previousPlayer]) {
                int player = currentPlayer;
                currentPlayer = previousPlayer;
                previousPlayer = player;
            } else if (playerDone[currentPlayer] && playerDone[previousPlayer]) {
                inputLocked = true;
                endTimer = 5000;
                sparkleB.currentFrame = 0;
                sparkleA.currentFrame = 0;
                sparkleC.currentFrame = 0;
                comboAnim.setAnimation(4);
                comboAnim.setFollowAnimation(4);
                if (scores[currentPlayer] < scores[previousPlayer]) {
                    previousPlayer = currentPlayer;
                    currentPlayer++;
                    if (currentPlayer >= playerCount) {
                        currentPlayer = 0;
                    }
                }
                if (scores[currentPlayer] == scores[previousPlayer]) {
                    readyToLift = true;
                    tiedFinish = true;
                    pendingShift = 1;
                } else {
                    readyToLift = true;
                    pendingShift = 1;
                }
            } else {
                RecordStorage.setSetting(9, 1);
                pendingState = 24;
                while (selectionLength > 0) {
                    undoLastLetter();
                }
            }
        } else if (queuePos[currentPlayer] == 100 && !twoPlayer && isReserveEmpty() && !endedRound) {
            endedRound = true;
            RecordStorage.setSetting(9, 0);
            if (!playerDone[currentPlayer] && countFilled() > 0) {
                pendingState = 44;
            }
        } else if (!firstGame && shakePending && warnTimer <= 0 && dropTimer <= 0 && !endedRound && !playerDone[currentPlayer]) {
            shakePending = false;
            if (hasNoVowel()) {
                pendingState = 43;
            }
        }
        shuffleLocked = false;
    }

    /**
     * Returns true only when no grid cell holds a vowel, any character from string 15, and then
     * also sets warnTimer to 0. Blank cells never match.
     */
    public final boolean hasNoVowel() {
        String vowels = Resources.getString(15);
        for (int col = 0; col < 3; col++) {
            for (int row = 3; row < 6; row++) {
                Cell cell = cellAt(row, col);
                for (int i = 0; i < vowels.length(); i++) {
                    if (cell.letter != ' ' && cell.letter == vowels.charAt(i)) {
                        return false;
                    }
                }
            }
        }
        warnTimer = 0;
        return true;
    }

    /**
     * Starts the falls counted by commitRows(). The selection is cleared first because its cells
     * are now empty.
     */
    private final void prepareDrop() {
        commitSelection();
        for (int col = 0; col < 3; col++) {
            for (int row = 5; row >= 0; row--) {
                if (fallCounts[col][row] > 0) {
                    int distance = fallCounts[col][row] * cellSize;
                    // A letter that ends on the board crosses the gap between row 2 at the screen
                    // top and row 3 at barY. Row 2 falling 1 travels 24 + barY - 24 = barY with a
                    // 24-pixel cell.
                    if (row == 2 || row == 1 && fallCounts[col][row] > 1 || row == 0 && fallCounts[col][row] > 2) {
                        distance += barY - cellSize;
                    }
                    cellAt(row, col).startFall(distance);
                    cellAt(row, col).state = 2;
                }
            }
        }
    }

    /**
     * Removes the picked board cells, scanning each column from row 5 up. Each filled cell above a
     * removed one gets one more row to fall: removing row 4 gives rows 0-3 a fall of 1 each.
     */
    private final void commitRows() {
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                fallCounts[col][row] = 0;
            }
        }
        for (int col = 0; col < 3; col++) {
            for (int row = 5; row >= 3; row--) {
                Cell cell;
                if ((cell = cellAt(row, col)).state == 1) {
                    if (!twoPlayer) {
                        letterSupply[currentPlayer]--;
                        // Supply of 20 or less starts the 10-second blink of the letters-left
                        // count.
                        if (warnBlinkTimer <= 0 && letterSupply[currentPlayer] <= 20) {
                            warnBlinkTimer = 750;
                            warnDuration = 10000;
                        }
                    }
                    cell.state = 4;
                    for (int above = 0; above < row; above++) {
                        if (cellAt(above, col).state == 0) {
                            fallCounts[col][above]++;
                        }
                    }
                    bonusState = 0;
                }
                // At zero supply the game ends: a celebration at 100 points or more, otherwise
                // game over (14).
                if (letterSupply[currentPlayer] <= 0) {
                    letterSupply[currentPlayer] = 0;
                    RecordStorage.setSetting(9, 0);
                    if (scores[currentPlayer] >= 100) {
                        endTimer = 5000;
                        sparkleB.currentFrame = 0;
                        sparkleA.currentFrame = 0;
                        sparkleC.currentFrame = 0;
                        comboAnim.setAnimation(4);
                        comboAnim.setFollowAnimation(4);
                    } else {
                        pendingState = 14;
                    }
                }
            }
        }
    }

    /**
     * Picks the letter strip for the language, plus the optional second strip. letterWidth is the
     * combined width divided by letterCount, so loadLetters() must have run first.
     */
    private final void loadLetterImages() {
        String[] localeNames;
        if ((localeNames = Resources.getLocaleNames()).length > RecordStorage.getSetting(2)
                && localeNames[RecordStorage.getSetting(2)].startsWith("Deutsch")) {
            letterImage = Resources.getImage(-2147483598);
            extraLetterImage = Resources.getImage(-1);
        } else if (localeNames.length > RecordStorage.getSetting(2)
                && localeNames[RecordStorage.getSetting(2)].startsWith("Espa\u00f1ol")) {
            letterImage = Resources.getImage(-2147483597);
            extraLetterImage = Resources.getImage(-1);
        } else {
            letterImage = Resources.getImage(-2147483641);
            extraLetterImage = Resources.getImage(-1);
        }
        if (extraLetterImage == null) {
            letterWidth = letterImage.getWidth() / letterCount;
            return;
        }
        letterWidth = (letterImage.getWidth() + extraLetterImage.getWidth()) / letterCount;
        hasExtraLetters = true;
    }

    /**
     * Rotates letters within each column: with one filled cell above the bottom, rows 4 and 5
     * swap; with two, the three rows rotate in a random direction. It is refused while a selection
     * exists or cells are pending a fall.
     */
    private final void shuffleColumns() {
        if (dropTimer > 0) {
            return;
        }
        // Refuses while a word is being picked, since moving letters would change what the picks
        // spell.
        if (selectedCells[0] != -1) {
            return;
        }
        for (int col = 0; col < 3; col++) {
            int filled = 0;
            // Only rows 3 and 4 are counted; row 5 is taken as filled whenever the column has any
            // letter above it.
            for (int row = 3; row < 5; row++) {
                Cell cell;
                if ((cell = cellAt(row, col)).state != 4 && cell.state != 3) {
                    filled++;
                }
            }
            if (filled == 1) {
                char letter = cellAt(5, col).letter;
                cellAt(5, col).letter = cellAt(4, col).letter;
                cellAt(4, col).letter = letter;
            } else if (filled == 2) {
                // With three letters A, B, C in rows 3-5: case 0 gives C, A, B (each moves down
                // one, the bottom wraps to the top); case 1 gives B, C, A.
                switch (randomInt(2)) {
                    case 0:
                        {
                            char letter = cellAt(3, col).letter;
                            cellAt(3, col).letter = cellAt(5, col).letter;
                            cellAt(5, col).letter = cellAt(4, col).letter;
                            cellAt(4, col).letter = letter;
                            break;
                        }
                    case 1:
                        {
                            char letter = cellAt(3, col).letter;
                            cellAt(3, col).letter = cellAt(4, col).letter;
                            cellAt(4, col).letter = cellAt(5, col).letter;
                            cellAt(5, col).letter = letter;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills empty cells from the current player's queue. In the first game every cell is hidden
     * (state 3) and the board is filled from fixed strings instead: string 14 for the wipe
     * tutorial, otherwise string 13 on the bottom row.
     */
    private final void fillBoard() {
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                Cell cell = cellAt(row, col);
                if (firstGame) {
                    cell.state = 3;
                } else if (cell.state == 4) {
                    // Once the queue is spent the cell becomes available with whatever letter it
                    // already held.
                    if (queuePos[currentPlayer] < 100) {
                        cell.letter = letterQueues[queueIndex[currentPlayer]][queuePos[currentPlayer]];
                        queuePos[currentPlayer]++;
                    }
                    cell.state = 0;
                }
            }
        }
        if (firstGame) {
            if (RecordStorage.getState() == 41) {
                String text = Resources.getString(14);
                int pos = 0;
                for (int col = 0; col < 3; col++) {
                    for (int row = 3; row < 6; row++) {
                        Cell cell = cellAt(row, col);
                        // When the text runs out, its last character repeats in the remaining
                        // cells.
                        if (pos < text.length()) {
                            cell.letter = text.charAt(pos);
                            pos++;
                        } else {
                            cell.letter = text.charAt(pos - 1);
                        }
                        cell.state = 0;
                    }
                }
            } else {
                String text = Resources.getString(13);
                int pos = 0;
                for (int col = 0; col < 3; col++) {
                    for (int row = 5; row < 6; row++) {
                        Cell cell = cellAt(row, col);
                        if (pos < text.length()) {
                            cell.letter = text.charAt(pos);
                            pos++;
                        } else {
                            cell.letter = text.charAt(pos - 1);
                        }
                        cell.state = 0;
                    }
                }
            }
        }
    }

    /**
     * Refills empty cells in rows 0-2 from the queue. In two-player mode a spent queue switches to
     * the other queue and reshuffles, so letters never run out; in single player the cell keeps a
     * blank letter.
     */
    private final void refillBoard() {
        for (int col = 0; col < 3; col++) {
            for (int row = 2; row >= 0; row--) {
                Cell cell;
                if ((cell = cellAt(row, col)).state == 4) {
                    if (queuePos[currentPlayer] < 100) {
                        cell.letter = letterQueues[queueIndex[currentPlayer]][queuePos[currentPlayer]];
                        cell.state = 0;
                        queuePos[currentPlayer]++;
                        if (queuePos[currentPlayer] == 100 && twoPlayer) {
                            queueIndex[currentPlayer]++;
                            if (queueIndex[currentPlayer] == 2) {
                                queueIndex[currentPlayer] = 0;
                            }
                            fillQueue();
                            queuePos[currentPlayer] = 0;
                        }
                    } else {
                        cell.letter = ' ';
                    }
                }
            }
        }
    }

    /**
     * Counts cells holding a letter in play: available (0), picked (1), falling (2) or landed (5).
     * Empty (4) and hidden (3) cells are left out.
     */
    private final int countFilled() {
        int count = 0;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 6; row++) {
                Cell cell;
                if ((cell = cellAt(row, col)).state == 1 || cell.state == 2 || cell.state == 5 || cell.state == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when none of rows 0-2 holds an available letter.
     */
    private final boolean isReserveEmpty() {
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                if (cellAt(row, col).state == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Records a pick as row * 3 + col; returns false and records nothing once 7 letters are
     * picked. Callers mark the cell and store its row and column only on true.
     */
    private final boolean pushSelection(int row, int col) {
        if (selectionLength >= 7) {
            return false;
        }
        selectedCells[selectionLength] = row * 3 + col;
        selectionLength++;
        return true;
    }

    /**
     * Clears the word after a commit. Its length is kept for the shake, shuffles are locked until
     * settleCells(), and in two-player mode a move is spent: with 1 move left the turn ends here.
     */
    private final void commitSelection() {
        for (int i = 0; i < 7; i++) {
            selectedCells[i] = -1;
            selectedCols[i] = -1;
            selectedRows[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            selectedCols[i] = -1;
            selectedRows[i] = -1;
        }
        prevSelectionLength = selectionLength;
        selectionLength = 0;
        shuffleLocked = true;
        if (twoPlayer && turnsPerRound != -1 && !firstGame) {
            turnMovesLeft--;
            turnsLeft[currentPlayer]--;
            if (turnMovesLeft <= 0 || turnsLeft[currentPlayer] <= 0) {
                turnOver = true;
            }
        }
    }

    /**
     * Pushes the middle cell of row 1 once per character of string 20, up to the 7-letter limit.
     */
    private final void addFillerLetters() {
        String text = Resources.getString(20);
        for (int i = 0; i < text.length(); i++) {
            pushSelection(1, 1);
        }
    }

    /**
     * Returns the last picked cell to available and moves the cursor to the pick before it,
     * converting grid rows 3-5 back to cursor rows 0-2.
     */
    private final void undoLastLetter() {
        if (selectionLength > 0) {
            cells[currentPlayer][selectedCells[selectionLength - 1]].state = 0;
            selectedCells[selectionLength - 1] = -1;
            selectionLength--;
            if (selectionLength - 1 >= 0) {
                cursorRow = selectedRows[selectionLength - 1] - 3;
                cursorCol = selectedCols[selectionLength - 1];
            }
        }
    }

    /**
     * Builds the word from the picked cells in pick order and asks WordChecker. An accepted word
     * may replace the player's best word, and a q inside it is stored as "qu".
     */
    private final boolean checkWord() {
        textBuffer.setLength(0);
        for (int i = 0; i < 7; i++) {
            if (selectedCells[i] != -1) {
                textBuffer.append(cells[currentPlayer][selectedCells[i]].letter);
            }
        }
        String word = textBuffer.toString();
        if (wordChecker.isWord(word)) {
            // a "q" tile counts as "qu"
            if (word.toLowerCase().indexOf("q") != -1) {
                // A 7-tile word with a q would count as 8 letters, beyond the seven entries of
                // scoreTable and lengthCounts, so it is rejected.
                if (word.length() == 7) {
                    return false;
                }
                word = word.substring(0, word.toLowerCase().indexOf("q")) + "qu"
                        + word.substring(word.toLowerCase().indexOf("q") + 1);
                textBuffer.setLength(0);
                textBuffer.append(word);
                quAdjusted = true;
            }
            // Only a strictly longer word replaces the best one, so the first of equal-length
            // words stays.
            if (word.length() > bestWords[currentPlayer].length()) {
                bestWords[currentPlayer] = word;
            }
            return true;
        }
        return false;
    }

    /**
     * Tiles the ground along boardBottom with one extra tile past the edge, then caps both ends.
     */
    private final void drawGround(Graphics graphics) {
        for (int x = 0; x < GameMIDlet.screenWidth + groundTile.getWidth(); x += groundTile.getWidth()) {
            graphics.drawImage(groundTile, x, boardBottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
        graphics.drawImage(groundLeft, 0, boardBottom, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(groundRight, GameMIDlet.screenWidth, boardBottom, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Sky gradient over the top half, sky tiles along the ground line, the cloud beside the tower,
     * and the bubble animation placed relative to the cloud and the button bar.
     */
    private final void drawSky(Graphics graphics) {
        drawGradient(graphics, 0, 6267135, -1, 0, boardBottom >> 1);
        for (int x = 0; x < GameMIDlet.screenWidth; x += skyTile.getWidth()) {
            graphics.drawImage(skyTile, x, boardBottom - groundTile.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
        int towerX = GameMIDlet.screenWidth - towerImage.getWidth();
        int towerY = boardBottom - groundTile.getHeight();
        graphics.drawImage(cloudImage, towerX, towerY, Graphics.BOTTOM | Graphics.RIGHT);
        int barTop = boardBottom - groundTile.getHeight() - baseBar.getHeight();
        bubbleAnim.draw(graphics, towerX + 20 - (cloudImage.getWidth() >> 1) + cellSize + (cellSize >> 2) - 1, barTop - 70 - cellSize, 0);
    }

    /**
     * Fills 4-pixel bands from color toward endColor, horizontal bands for direction 0 and
     * vertical bands otherwise. Each channel's step is its difference divided by the band count
     * length / 4, masked to that channel.
     */
    public final void drawGradient(Graphics graphics, int direction, int color, int endColor, int offset, int length) {
        if (direction == 0) {
            int step = ((endColor & 0xff0000) - (color & 0xff0000)) / (length / 4) & 0xff0000
                    | ((endColor & 0xff00) - (color & 0xff00)) / (length / 4) & 0xff00
                    | ((endColor & 0xff) - (color & 0xff)) / (length / 4) & 0xff;
            for (int i = 0; i < length; i += 4) {
                graphics.setColor(color);
                graphics.fillRect(0, offset + i, GameMIDlet.screenWidth, 4);
                color += step;
            }
        } else {
            int step = ((endColor & 0xff0000) - (color & 0xff0000)) / (length / 4) & 0xff0000
                    | ((endColor & 0xff00) - (color & 0xff00)) / (length / 4) & 0xff00
                    | ((endColor & 0xff) - (color & 0xff)) / (length / 4) & 0xff;
            for (int i = 0; i < length; i += 4) {
                graphics.setColor(color);
                graphics.fillRect(offset + i, 0, 4, GameMIDlet.screenHeight);
                color += step;
            }
        }
    }

    /**
     * Tiles the tower up the right edge, shifted by towerOffset for scrolling. When skyOffset is
     * positive, the top image ends at skyOffset and tiles above it are skipped, plus a line image
     * until the finish animation ends.
     */
    private final void drawTower(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, boardBottom);
        int bottom = boardBottom + towerImage.getHeight();
        for (int y = 0; y <= bottom; y += towerImage.getHeight()) {
            if (skyOffset == 0 || y > skyOffset) {
                graphics.drawImage(towerImage, GameMIDlet.screenWidth, y - towerOffset, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (skyOffset > 0) {
            graphics.drawImage(towerTopImage, GameMIDlet.screenWidth, skyOffset, Graphics.BOTTOM | Graphics.RIGHT);
            if (playerAnims[currentPlayer].currentAnimation != 2
                    || playerAnims[currentPlayer].currentFrame != playerAnims[currentPlayer].getFrameCount(2) - 1) {
                graphics.drawImage(lineImage, GameMIDlet.screenWidth - towerTopImage.getWidth() + 25, skyOffset - 40, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Intro rise at one pixel per 10 ms: the climbers rise to the ground line, the rope end grows
     * to near the ground, then the tower scrolls and the tower top moves off the top until
     * riseTarget pixels have passed.
     */
    private final void updateIntro(int elapsed) {
        scrollRemainder += elapsed;
        int step;
        if ((step = scrollRemainder / 10) > 0) {
            scrollRemainder %= 10;
            if (riseAccum < riseTarget) {
                riseAccum += step;
                for (int i = 0; i < 2; i++) {
                    playerY[i] -= step;
                    if (playerY[i] < boardBottom - groundTile.getHeight() - playerAnims[currentPlayer].getFrameMetric(0, 0, 5)) {
                        playerY[i] = boardBottom - groundTile.getHeight() - playerAnims[currentPlayer].getFrameMetric(0, 0, 5);
                    }
                }
                if (riseAccum >= riseTarget) {
                    climbActive = true;
                }
                // The rope end moves first; tower and sky start scrolling only once it is past
                // half the waterTop image above the ground.
                if (riseLimit <= boardBottom - groundTile.getHeight() - (waterTop.getHeight() >> 1)) {
                    riseLimit += step;
                    return;
                }
                towerOffset += step;
                if (towerOffset > towerImage.getHeight()) {
                    towerOffset -= towerImage.getHeight();
                }
                if (skyOffset >= -towerTopImage.getHeight()) {
                    skyOffset -= step;
                    if (skyOffset < -towerTopImage.getHeight()) {
                        skyOffset = -towerTopImage.getHeight();
                        return;
                    }
                }
            } else {
                // After the rise the rope end is fixed at the waterTop image's height above
                // boardBottom.
                riseLimit = boardBottom - waterTop.getHeight();
            }
        }
    }

    /**
     * On the intro the rope ends at riseLimit with the waterTop image; in play it runs from the
     * tower top to boardBottom.
     */
    private final void drawRope(Graphics graphics) {
        if (screen == 1) {
            for (int y = this.skyOffset; y <= riseLimit; y += ropeTile.getHeight()) {
                graphics.drawImage(ropeTile, GameMIDlet.screenWidth - (towerImage.getWidth() >> 1), y - ropeOffset, Graphics.BOTTOM | Graphics.HCENTER);
            }
            graphics.drawImage(waterTop, GameMIDlet.screenWidth - (towerImage.getWidth() >> 1), riseLimit, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        for (int y = this.skyOffset; y <= boardBottom; y += ropeTile.getHeight()) {
            graphics.drawImage(ropeTile, GameMIDlet.screenWidth - (towerImage.getWidth() >> 1), y - ropeOffset, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Works off pendingShift at one unit per 20 ms in either direction. The level marker and sky
     * scroll as it runs; when it reaches 0 with the goal armed, a final climb of the climber's
     * y position plus 10 is queued.
     */
    private final void updateShift(int elapsed) {
        if (pendingShift != 0) {
            shiftRemainder += elapsed;
            int step;
            if ((step = shiftRemainder / 20) != 0) {
                shiftRemainder %= 20;
                // Single-player level marker: it moves with the shift, and when it leaves the
                // bottom it switches to the next stage animation and jumps to the position set for
                // it.
                if (!twoPlayer) {
                    if (pendingShift > 0) {
                        if (markerY < playerY[currentPlayer]) {
                            markerY += step;
                            markerNextY += step;
                            markerPrevY += step;
                            if (markerY >= playerY[currentPlayer]) {
                                // The next marker is placed 25 * 9 = 225 pixels above the climber,
                                // one marker per 25 points.
                                markerNextY = -(25 * shiftPerPoint - playerY[currentPlayer]);
                            }
                        } else {
                            markerY += step;
                            markerNextY += step;
                            markerPrevY += step;
                        }
                        int next;
                        if (markerY > boardBottom && (next = levelMarker.currentAnimation + 1) < levelMarker.getAnimationCount()) {
                            levelMarker.setAnimation(next);
                            markerPrevY = markerY;
                            markerY = markerNextY;
                        }
                    } else if (pendingShift < 0) {
                        if (markerY > playerY[currentPlayer]) {
                            markerY -= step;
                            markerNextY -= step;
                            markerPrevY -= step;
                            if (markerY >= playerY[currentPlayer]) {
                                markerPrevY = 25 * shiftPerPoint - (boardBottom - playerY[currentPlayer]);
                            }
                        } else {
                            markerY -= step;
                            markerNextY -= step;
                            markerPrevY -= step;
                        }
                        int previous;
                        // Moving down, the marker steps back to the previous animation once the
                        // previous position passes the bottom.
                        if (markerPrevY > boardBottom && (previous = levelMarker.currentAnimation - 1) >= 0) {
                            levelMarker.setAnimation(previous);
                            markerNextY = markerY;
                            markerY = markerPrevY;
                        }
                    }
                }
                // While the tower top is coming into view, skyOffset grows one pixel per step
                // until the top image is fully shown.
                if (skyOffset < towerTopImage.getHeight() && skyOffset != 0) {
                    towerOffset = pendingShift % towerImage.getHeight();
                    skyOffset += step;
                    ropeOffset = pendingShift % ropeTile.getHeight();
                    if (skyOffset >= towerTopImage.getHeight()) {
                        skyOffset = towerTopImage.getHeight();
                    }
                } else if (twoPlayer && tiedFinish) {
                    if (playerY[currentPlayer] > towerTopImage.getHeight()) {
                        playerY[currentPlayer] -= step;
                        otherY[previousPlayer] -= step;
                    }
                    if (playerY[currentPlayer] <= towerTopImage.getHeight() && climbActive
                            && playerY[currentPlayer] < towerTopImage.getHeight() + 2) {
                        playerY[currentPlayer] = towerTopImage.getHeight();
                        playerAnims[currentPlayer].setFrame(2, 0);
                        otherY[previousPlayer] = towerTopImage.getHeight();
                        playerAnims[previousPlayer].setFrame(2, 0);
                    }
                } else if (skyOffset == towerTopImage.getHeight()) {
                    if (playerY[currentPlayer] > towerTopImage.getHeight()) {
                        playerY[currentPlayer] -= step;
                    }
                    if (playerY[currentPlayer] <= towerTopImage.getHeight() && climbActive
                            && playerY[currentPlayer] < towerTopImage.getHeight() + 2) {
                        playerY[currentPlayer] = towerTopImage.getHeight();
                        playerAnims[currentPlayer].setFrame(2, 0);
                    }
                } else {
                    towerOffset = pendingShift % towerImage.getHeight();
                    ropeOffset = pendingShift % ropeTile.getHeight();
                }
                // The waiting climber moves the opposite way, so a gain for one player lowers the
                // other on screen.
                if (twoPlayer && !tiedFinish) {
                    if (pendingShift < 0) {
                        otherY[previousPlayer] -= step;
                        otherY[currentPlayer] += step;
                    } else {
                        otherY[previousPlayer] += step;
                        otherY[currentPlayer] -= step;
                    }
                }
                // The shift moves toward 0 and never passes it, even if one step is larger than
                // what is left.
                if (pendingShift < 0) {
                    pendingShift += step;
                    if (pendingShift > 0) {
                        pendingShift = 0;
                    }
                } else {
                    pendingShift -= step;
                    if (pendingShift < 0) {
                        pendingShift = 0;
                    }
                }
                if (pendingShift == 0) {
                    pendingShift = 0;
                    shiftRemainder = 0;
                    ropeOffset = 0;
                    towerOffset = 0;
                    if (readyToLift && skyOffset == 0 && (!twoPlayer && scores[currentPlayer] >= 100 || twoPlayer)) {
                        skyOffset = 1;
                        pendingShift = playerY[currentPlayer];
                        pendingShift += 10;
                    }
                }
            }
        }
    }

    /**
     * Intro: one climber in single player, both in two-player mode. In play: the level marker in
     * single player, the current climber, and the other climber or an arrow when they are off
     * screen.
     */
    private final void drawPlayers(Graphics graphics) {
        if (screen == 1) {
            for (int i = 0; i < 2; i++) {
                playerAnims[i].draw(graphics, playerX[i], playerY[i], 0);
                if (!twoPlayer) {
                    break;
                }
            }
        } else {
            if (!twoPlayer) {
                levelMarker.draw(graphics, playerX[currentPlayer], markerY, 0);
            }
            playerAnims[currentPlayer].draw(graphics, playerX[currentPlayer], playerY[currentPlayer], 0);
            if (twoPlayer) {
                // The other climber below the ground line gets a down arrow at the bottom; above
                // the top edge it gets an up arrow instead of being drawn.
                if (otherY[previousPlayer] > boardBottom - groundTile.getHeight()) {
                    ScreenRenderer.drawDownArrow(graphics, playerX[previousPlayer], boardBottom - groundTile.getHeight() - cellSize, false);
                }
                if (otherY[previousPlayer] < -playerAnims[previousPlayer].getFrameMetric(playerAnims[previousPlayer].currentAnimation,
                        playerAnims[previousPlayer].currentFrame, 5)) {
                    ScreenRenderer.drawUpArrow(graphics, playerX[previousPlayer], cellSize, true);
                } else {
                    playerAnims[previousPlayer].draw(graphics, playerX[previousPlayer], otherY[previousPlayer], 0);
                }
            }
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * During the celebration six sparkles are drawn over the scene. Otherwise all three are drawn
     * in a row while sparkleA runs, or sparkleB alone while only it runs.
     */
    private final void drawSparkles(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (endTimer > 0) {
            int x = sparkleA.getFrameMetric(0, 6, 4) >> 2;
            int y = sparkleA.getFrameMetric(0, 6, 5) >> 1;
            sparkleA.draw(graphics, x, y, 0);
            x += 10;
            y += 10;
            sparkleB.draw(graphics, x, y, 0);
            int midX = sparkleA.getFrameMetric(0, 6, 4) >> 1;
            int midY = boardBottom >> 1;
            sparkleC.draw(graphics, midX, midY, 0);
            int centerX = GameMIDlet.screenWidth >> 1;
            int centerY = GameMIDlet.screenHeight >> 1;
            sparkleB.draw(graphics, centerX, centerY, 0);
            int rightX = GameMIDlet.screenWidth - (towerTopImage.getWidth() >> 2);
            sparkleA.draw(graphics, rightX, 10, 0);
            int nextX = rightX - (towerTopImage.getWidth() >> 1);
            sparkleC.draw(graphics, nextX, 10, 0);
            return;
        }
        if (sparkleA.currentFrame != sparkleA.getFrameCount(0) - 1) {
            int x = sparkleA.getFrameMetric(0, 6, 4) >> 2;
            int y = sparkleA.getFrameMetric(0, 6, 5) >> 1;
            sparkleA.draw(graphics, x, y, 0);
            x += 10;
            y += 10;
            sparkleC.draw(graphics, x, y, 0);
            x += 10;
            y += 10;
            sparkleB.draw(graphics, x, y, 0);
            return;
        }
        if (sparkleB.currentFrame != sparkleB.getFrameCount(0) - 1) {
            int x = sparkleB.getFrameMetric(0, 6, 4) >> 2;
            int y = sparkleB.getFrameMetric(0, 6, 5) >> 1;
            sparkleB.draw(graphics, x, y, 0);
        }
    }

    /**
     * On the intro the burst is drawn at the climber (twice in two-player mode); in play it is
     * drawn at a quarter of skyOffset, near the tower top.
     */
    private final void drawBurst(Graphics graphics) {
        if (burstTimer > 0) {
            if (screen == 1) {
                burstAnim.draw(graphics, playerX[currentPlayer], playerY[currentPlayer] - playerAnims[currentPlayer].getFrameMetric(0, 0, 5) + 50, 0);
                if (twoPlayer) {
                    burstAnim.draw(graphics, playerX[currentPlayer] - 10, playerY[currentPlayer] - playerAnims[currentPlayer].getFrameMetric(0, 0, 5), 0);
                }
            } else {
                burstAnim.draw(graphics, playerX[currentPlayer], skyOffset >> 2, 0);
            }
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    private final void drawCombo(Graphics graphics) {
        comboAnim.draw(graphics, comboAnim.getFrameMetric(0, 0, 4) >> 1, boardBottom - groundTile.getHeight() - 80, 0);
    }

    /**
     * Draws the button bar and, on tutorial screens 6-8, flashes the submit or wipe hint. The
     * armed wipe shows the cursor animation over the wipe button.
     */
    private final void drawButtonBar(Graphics graphics) {
        if (baseBar != null) {
            int centerX = GameMIDlet.screenWidth >> 1;
            int y = boardBottom - groundTile.getHeight();
            graphics.drawImage(baseBar, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
            if (screen == 8 && !flashOn) {
                graphics.drawImage(wipeHintIcon, centerX - cellSize, y - (cellSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (screen == 7 && !flashOn || wipeArmed) {
                cursorAnim.draw(graphics, centerX - cellSize - (cellSize >> 1) + 4, y - cellSize + 1, 0);
                return;
            }
            if (screen == 6 && !flashOn) {
                graphics.drawImage(submitHintIcon, centerX + cellSize, y - (cellSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Seven empty slots under the board, then one glyph per picked letter. Each glyph is cut from
     * the letter strip by clipping, or from the second strip when its offset passes the first
     * strip's width.
     */
    private final void drawWordBar(Graphics graphics) {
        int x = (GameMIDlet.screenWidth >> 1) - 3 * cellSize;
        int y = boardBottom - (groundTile.getHeight() >> 1);
        for (int i = 0; i < 7; i++) {
            graphics.drawImage(cellImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            x += cellSize;
        }
        int letterX = (GameMIDlet.screenWidth >> 1) - 3 * cellSize - (letterWidth >> 1);
        for (int i = 0; i < 7 && selectedCells[i] != -1; i++) {
            graphics.setClip(letterX, y - (letterWidth >> 1), letterWidth, letterWidth);
            if (!hasExtraLetters) {
                graphics.drawImage(letterImage, letterX - indexOfLetter(cells[currentPlayer][selectedCells[i]].letter) * letterWidth, y, Graphics.VCENTER | Graphics.LEFT);
            } else {
                int offset;
                // With 12-pixel letters and a 312-pixel main strip, index 30 gives offset 360,
                // which is drawn from the second strip at offset 48.
                if ((offset = indexOfLetter(cells[currentPlayer][selectedCells[i]].letter) * letterWidth) < letterImage.getWidth()) {
                    graphics.drawImage(letterImage, letterX - offset, y, Graphics.VCENTER | Graphics.LEFT);
                } else {
                    int extraOffset = offset - letterImage.getWidth();
                    graphics.drawImage(extraLetterImage, letterX - extraOffset, y, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            letterX += cellSize;
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Linear search in the letter set; a character not in it, such as a blank, gives index 0.
     */
    public final int indexOfLetter(char letter) {
        for (int i = 0; i < letterCount; i++) {
            if (letters[i] == letter) {
                return i;
            }
        }
        return 0;
    }

    public final char letterAt(int index) {
        // Out-of-range indexes give the character 0.
        if (index >= 0 && index < letterCount) {
            return letters[index];
        }
        return '\0';
    }

    /**
     * Returns 0 to bound - 1, or 0 for a bound of 0 or less; drawBoard() relies on the latter when
     * the last word had no letters.
     */
    public final int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Record layout read by loadState(): first-game flag, then settings 13 and 15 as ints, in that
     * order.
     */
    public final void saveState(String name) throws Exception {
        DataOutputStream stream = RecordStorage.openOutput(name);
        stream.writeBoolean(firstGame);
        stream.writeInt(RecordStorage.getSetting(13));
        stream.writeInt(RecordStorage.getSetting(15));
        RecordStorage.closeStore();
    }

    /**
     * Reads the three values in the order saveState() wrote them; without a record, writes one
     * from the current values instead.
     */
    public final void loadState(String name) throws Exception {
        DataInputStream stream;
        if ((stream = RecordStorage.openInput(name)) != null) {
            firstGame = stream.readBoolean();
            RecordStorage.setSetting(13, stream.readInt());
            RecordStorage.setSetting(15, stream.readInt());
            RecordStorage.closeStore();
            return;
        }
        saveState(name);
    }

    /**
     * Passes keys to the base class. In tutorial and end-message states FIRE and 5 become DOWN,
     * which handleMessageKey() treats as advancing the message.
     */
    public final void onKey(int keyCode) {
        if (isInputThrottled()) {
            return;
        }
        int key = keyCode;
        if ((isTutorialState(RecordStorage.getState()) || isEndMessageState(RecordStorage.getState())) && isSelectKey(keyCode)) {
            key = Canvas.DOWN;
        }
        boolean wasLocked = inputLocked;
        boolean restoreLock = false;
        // Player statistics pages (22, 23) must take keys even during the end lock, so the lock is
        // lifted only for this call.
        if (RecordStorage.getState() == 22 || RecordStorage.getState() == 23) {
            inputLocked = false;
            restoreLock = true;
        }
        forwardKey(key);
        if (restoreLock) {
            inputLocked = wasLocked;
        }
    }

    /**
     * Keys within 350 ms of the last one are dropped on end-message states and on screen 0 in menu
     * mode 1; any key that passes resets the window.
     */
    private boolean isInputThrottled() {
        if (System.currentTimeMillis() - lastInputTime <= 350L && (isEndMessageState(RecordStorage.getState()) || isEndMessageState(pendingState))) {
            return true;
        }
        if (System.currentTimeMillis() - lastInputTime <= 350L && screen == 0 && RecordStorage.getMenuMode() == 1) {
            return true;
        }
        lastInputTime = System.currentTimeMillis();
        return false;
    }

    private boolean isSelectKey(int keyCode) {
        if (keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.FIRE) {
            return false;
        }
        return true;
    }

    /**
     * States 33-41 make up the tutorial.
     */
    final boolean isTutorialState(int state) {
        switch (state) {
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                return true;
            default:
                return false;
        }
    }

    /**
     * States 13, 14, 17, 20 and 21 end a game or a turn; keys right after them are throttled.
     */
    final boolean isEndMessageState(int state) {
        switch (state) {
            case 13:
            case 14:
            case 17:
            case 20:
            case 21:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends the key, possibly remapped by onKey(), to the base class handler.
     */
    private void forwardKey(int key) {
        super.onKey(key);
    }
}

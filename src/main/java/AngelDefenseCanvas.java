/*
 * Runs a tile-based puzzle game on a MIDP Canvas: the player steers a fairy sprite and changes its
 * form to guide a walking egg (the ball) from its start point to an exit gate, and the class also
 * drives the menu, help, rank, save and score-upload screens around the game. A background thread
 * calls repaint about every 100 ms, and paint both advances and draws whatever screenState
 * selects, so each paint is one frame. keyPressed, keyReleased and commandAction only set fields
 * that the next paint acts on. On each playing frame the level's tile, prop and enemy maps are
 * loaded once, the fairy moves by the held input, the ball steps through its own state machine
 * against the tile map, and then pickups, exits, the level timer and the score bar are handled.
 * List and Form screens hand control back through commandAction; the reached level is kept in a
 * record store and high scores go through ScoreStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class AngelDefenseCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Each STATE_ byte is a value of screenState that paint and keyPressed switch on; the codes
     * only need to be distinct, and a new screen needs its own code plus a case in paint.
     */
    final byte STATE_ABOUT = 8;
    final byte STATE_NO_RECORD = 31;
    final byte STATE_LOGO = 2;
    public final int ZERO_VALUE;
    final byte STATE_PAUSE = 22;
    /**
     * Half the canvas size, computed once in the constructor; the pause and time-up boxes, the
     * level digits and several messages are centred on these.
     */
    public int centerX;
    public int centerY;
    public final int COLOR_BACKGROUND = 5526612;
    final byte STATE_RANK_NAME = 99;
    final byte STATE_UPLOAD_FAILED = 26;
    /**
     * Height of the default font, measured on the first intro frame; the pause and time-up boxes
     * take their height from it.
     */
    int fontHeight;
    /**
     * Counts intro and playing frames from 1 to 2000 and then wraps to 0 (see tickFrame); the
     * level timer, the fairy's bobbing and the intro's first two frames read it by modulo or exact
     * value.
     */
    int frameCounter;
    int eventTimer;
    final byte STATE_TRANSFORM_MENU = 6;
    int pendingLevel;
    final byte STATE_HELP = 9;
    int speedLevel;
    final byte STATE_NAME_INPUT = 30;
    final byte STATE_UPLOAD_ASK = 29;
    final int KEY_DOWN = -2;
    final int KEY_LEFT = -3;
    final int KEY_SOFT_MENU = -6;
    final int KEY_DIGIT_0 = 48;
    final int KEY_DIGIT_1 = 49;
    final int KEY_DIGIT_2 = 50;
    final int KEY_DIGIT_3 = 51;
    final int KEY_DIGIT_4 = 52;
    final int KEY_DIGIT_5 = 53;
    final int KEY_DIGIT_6 = 54;
    final int KEY_DIGIT_7 = 55;
    final int KEY_DIGIT_8 = 56;
    final int KEY_DIGIT_9 = 57;
    final int KEY_RIGHT = -4;
    final int KEY_SOFT_PAUSE = -7;
    final int KEY_UP = -1;
    final byte STATE_GAME_CLEAR = 88;
    final byte STATE_LEVEL_INTRO = 10;
    public final int COLOR_GREEN_TINT = 11250603;
    final byte STATE_LOADING = 17;
    /**
     * Six slots, of which selectMainMenu keeps the last main-menu index in slot 0 and resetGame
     * clears the first five.
     */
    int[] menuChoice;
    final byte CODE_19 = 19;
    final byte STATE_TITLE_MENU = 7;
    final byte STATE_GAME_OVER = 16;
    final byte STATE_GAME_MENU = 5;
    final byte STATE_SPLASH = 1;
    final byte STATE_RESULT = 25;
    final byte STATE_RANK = 21;
    final byte STATE_MAIN_MENU = 4;
    final byte STATE_PLAYING = 11;
    final byte STATE_SETTINGS_MENU = 13;
    private static final Command MENU_COMMAND = new Command("MENU", Command.SCREEN, 1);
    private static final Command PAUSE_COMMAND = new Command("PAUSE", Command.SCREEN, 1);
    final byte STATE_OPTIONS = 3;
    final byte STATE_TIME_UP = 23;
    final byte STATE_INTRO = 15;
    final byte STATE_ROUND_END = 12;
    /**
     * Counts STATE_INTRO paints; it is never reset, so the intro ends once on the paint that finds
     * it at 8.
     */
    int introStep;
    final byte STATE_UPLOADING = 27;
    final byte STATE_UPLOAD_RESULT = 28;
    public final int COLOR_WHITE = 16777215;
    Image imageAhead;
    Ball ball;
    Image imageApple;
    Image imageBackground;
    Image imageBbmfLogo;
    Image imageBee;
    Image imageBine;
    boolean splashDone;
    /**
     * Set once the loading state has dropped the title and company-logo images, so that release
     * happens only on the first loading frame.
     */
    boolean logoReleased;
    Image imageBlock;
    Image imageBomb;
    /**
     * False by default, so sound stays off until Sound On is chosen in Setup; every playSound call
     * site checks it first.
     */
    boolean soundEnabled;
    Image imageCannonBlock;
    /**
     * Frames the ball has spent hesitating at a ledge in ball state 4; on the sixth it starts
     * falling.
     */
    int fallFrames;
    int clearFrames;
    Image imageCloud;
    Command aboutBackCommand;
    Command cancelCommand;
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command rankBackCommand;
    Command okCommand;
    Command menuBackCommand;
    /**
     * Index 0 or 1 into eggFrames; the walking and climbing states flip it on even frames.
     */
    int animFrame;
    int idleTicks;
    /**
     * Index 0 or 1 into chickFrames or chickWalkFrames, flipped on every ledge frame.
     */
    int wingFrame;
    int audioErrors;
    ScoreStore scoreStore;
    /**
     * Chooses the ledge sprite and the way a nudge turns the ball in state 4: 1 when the ball
     * reached the ledge walking left (state 0), 0 when it was walking right (state 1).
     */
    int dropFlag = 0;
    int uploadFrames;
    private Display display;
    /**
     * Source rectangles {x, y, width, height} of two frames in the egg image, used at a ledge
     * reached while walking left; chickWalkFrames does the same in the walk image for a ledge
     * reached while walking right.
     */
    int[][] chickFrames;
    int[][] chickWalkFrames;
    /**
     * Two walking frames in the egg image, picked by animFrame in the walking, climbing, launch
     * and slide states.
     */
    int[][] eggFrames;
    Image imageEgg;
    Image imageEggWalk;
    int uploadFailFrames;
    Image imageFigures;
    int[][] emptyGrid;
    Image imageFlap;
    Image imageFlapFlying;
    /**
     * Toggles 0 and 1 to animate the sparks and the gun; it selects a 15- or 16-pixel-wide cell in
     * their sheets.
     */
    int bobFrame = 0;
    Form aboutForm;
    Form helpForm;
    Form rankForm;
    int level;
    /**
     * Current screen. Input handlers and paint itself write it, and paint reads it once at the
     * start of its switch, so a change made during a frame shows from the next frame.
     */
    byte screenState;
    /**
     * Last fairy command from keyPressed: 0 left, 1 right, 2 up, 3 down, 4 act, 5 transform. The
     * four directions stay set and move the fairy only while moveHeld is true; 4 and 5 run once,
     * after which paint sets the value to 0, which means left but does nothing without a held key.
     */
    int heroAction;
    /**
     * Transform picked in the transform menu, 1 to 7 for fairy forms 1 to 7, or 0 for none; the
     * next transform-menu paint applies it and clears it.
     */
    int pendingAction = 0;
    Image imageGhost;
    Image imageGhostAlt;
    Image imageGun;
    Graphics graphics;
    public static final String HELP_TEXT;
    Image imageHold;
    Image imageAppleSmall;
    /**
     * Name from the input form, or "___" after Cancel; the rank table and the upload query both
     * use it.
     */
    String playerName = "";
    boolean downBlocked;
    /**
     * Lets STATE_UPLOADING start its request only once per visit. It is cleared when the upload
     * thread starts and set again when the reply is handled or when the player agrees to upload.
     */
    public boolean canUpload;
    boolean leftBlocked;
    /**
     * False makes the next playing frame reload the backdrop for the current level; resetGame
     * clears it, and so does the intro of levels 9 and 16, where a new backdrop range begins.
     */
    boolean levelTilesLoaded;
    boolean rightBlocked;
    boolean imagesReleased;
    boolean upBlocked;
    /**
     * Set together while the main menu is shown and cleared on every playing frame, so Help and
     * Setup return to the main menu when opened from it and to the game menu when opened during
     * play.
     */
    boolean menuReady;
    boolean mainMenuReady;
    boolean paused;
    boolean trapTriggered;
    int bonusPoints;
    Image imageLevelDigits;
    /**
     * Number of tile columns drawn: 8 on single-screen maps of up to 8 rows, 12 on larger ones.
     */
    int visibleColumns = 0;
    List gameMenu;
    List mainMenu;
    List settingsMenu;
    Image imageLogo;
    /**
     * Indices into sounds set by the constructor: cannon 0, death 1, soundIdE 2, level start 3,
     * fall 4. Each picks one of the five MIDI players.
     */
    byte soundDeath;
    byte soundFall;
    byte soundCannon;
    byte soundLevelStart;
    byte soundIdE;
    /**
     * The player-controlled sprite. Its form selects how it draws and acts: 0 plain (ghost
     * images), 1 plank, 2 hold, 3 gun, 4 sinker, 5 sparks, 6 flap, 7 cloud and 8 carrying the
     * ball, named here after the images each form draws.
     */
    Sprite fairy;
    /**
     * Camera offset in map pixels, subtracted from every map coordinate when drawing. It stays 0
     * on single-screen maps and moves between 0 and 64 on larger ones, following the ball, or a
     * carried ball, near the view edges.
     */
    int scrollX;
    int scrollY;
    /**
     * Tile codes per [row][column], each tile 16 pixels square. Codes 0 and 5 are open, 2 can be
     * climbed, 3 and 8 can be smashed into 5, and the walking checks treat 1, 3, 4, 6 and 8 as
     * walls.
     */
    byte[][] levelMap;
    /**
     * One row per enemy: columns 0 to 3, 5 and 6 go to the Enemy constructor, and column 6 is the
     * kind, 4 or 5. Rows of any other kind create no enemy.
     */
    int[][] ogreMap;
    /**
     * One row per prop: x, y, width, height, a hidden flag in column 4 (0 means shown) and the
     * type in column 5, which is 1 bomb, 2 apple, 3 exit gate or 4 nail.
     */
    int[][] propMap;
    Image imageMenu;
    int bonusTimer;
    int phase;
    static final String[] MAIN_MENU_ITEMS;
    public static final String[] SOUND_OPTIONS;
    static final String[] GAME_MENU_ITEMS;
    /**
     * Highlighted cell of the seven-cell transform menu, 0 to 6; it keeps its value between
     * openings of the menu.
     */
    int selectedMenuItem;
    public AngelMid midlet;
    Image imageTitle;
    Image imageNail;
    String rankPlayer;
    int resultCode;
    Image imagePass;
    Image imagePass1;
    /**
     * Loading progress: each loading paint increments it, steps 1 to 4 load one image batch each,
     * and step 6 ends loading.
     */
    int loadStep;
    Image imagePlank;
    Player[] sounds;
    Image imageSparks;
    List rankList;
    boolean uploadPending;
    boolean moveHeld;
    /**
     * Server reply text, "ERROR!" after a failed request, or null while a request is outstanding;
     * the upload thread writes it and paint reads it.
     */
    public String uploadResponse;
    /**
     * True once record 1 of the progress store is known to exist, so saveProgress overwrites that
     * record instead of adding another.
     */
    boolean progressRecordExists = false;
    /**
     * Points of the current run, 50 for each apple; the score bar shows it as four digits.
     */
    int score;
    Image imageTimeBar;
    Image imageScrap0;
    Image imageScrap1;
    Image imageScrapB01;
    Image imageScrapAlt;
    Image imageScrapB11;
    Image imageScrapB12;
    int menuTick;
    Image imageSinker;
    public static final String ABOUT_TEXT = "(c)GameStudio 2004\n\nSupport and Information\nwww.gamestudio.example";
    /**
     * Index of the last game-menu choice, used to preselect it when the menu is rebuilt.
     */
    private int lastGameMenuIndex;
    public int screenHeight;
    public int screenWidth = getWidth();
    /**
     * Runs run(); the frame loop goes on while this field is non-null.
     */
    public Thread gameThread;
    int splashTicks;
    int unusedAb;
    int animTicks;
    int propIndex;
    int unusedCounter;
    /**
     * Walking direction the ball takes when a cannon launch lands: 0 (walk left) if it entered the
     * gun walking left, 1 (walk right) if walking right. The falling state copies it into
     * ball.state on landing.
     */
    int trapSide;
    /**
     * False makes the next playing frame reload the tile, prop and enemy maps and place both
     * actors again; it is cleared on a new game, after a lost life and at each exit.
     */
    boolean levelBuilt;
    int timeUpFrames;
    long startTime;
    long frameTimeA;
    long frameTimeB;
    long frameTimeC;
    long frameTimeD;
    long frameTimeE;
    int gameIntroFrames;
    /**
     * Flips between 0 and 1 each playing frame. Enemy movement, arrow blinking and walk-frame
     * changes run only on 0, so they run at half the frame rate.
     */
    int animParity;
    int gameStep;
    Image imageLevelBackdrop;
    Image imageScoreBar;
    /**
     * Remaining time units, 24 at the start of a level. One is lost every 50 frames, about five
     * seconds at 100 ms per frame, and the time bar is twice this value wide.
     */
    int levelTimeLeft;
    /**
     * Frame counter of the no-record screen.
     */
    int gameOverFrames;
    int startWaitFrames;
    /**
     * Top-left of the bomb that became the gun; the gun is drawn there and the launch zone is
     * tested around it.
     */
    int propX;
    int propY;
    int unusedAd;
    int unusedZ;
    Form inputForm;
    TextField nameField;
    int launchFrames;
    Image imageUrchin;
    String scoreUploadUrl;
    /**
     * Enemy objects of the current level, created from ogreMap when the level is built and emptied
     * on every restart, exit and end of game.
     */
    Vector enemies = new Vector();
    Image imageXBlock;
    boolean fieldReady;

    /**
     * Sets every field, builds the menus, creates the sound players and loads the start-up images.
     * The frame thread starts last because run begins repainting at once and paint reads the
     * fields set here.
     */
    public AngelDefenseCanvas(AngelMid parent) {
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        clearFrames = 0;
        heroAction = 0;
        timeUpFrames = 0;
        startWaitFrames = 0;
        uploadFailFrames = 0;
        uploadFrames = 0;
        ZERO_VALUE = 0;
        canUpload = true;
        uploadResponse = null;
        trapSide = 0;
        gameOverFrames = 0;
        phase = 0;
        pendingLevel = 0;
        introStep = 0;
        frameCounter = 0;
        speedLevel = 0;
        bonusPoints = 0;
        emptyGrid = new int[0][];
        // This start value does not reach play: New Game sets level 1 in resetGame, and Resume
        // replaces that with the saved level.
        level = 18;
        gameStep = 0;
        levelTimeLeft = 0;
        propX = 0;
        propY = 0;
        selectedMenuItem = 0;
        menuChoice = new int[6];
        // Start camera for a large map; a level build sets the camera again before anything is
        // drawn.
        scrollX = 64;
        scrollY = 64;
        gameIntroFrames = 0;
        loadStep = 0;
        bonusTimer = 0;
        resultCode = 0;
        fontHeight = 0;
        animFrame = 0;
        idleTicks = 0;
        eventTimer = 0;
        menuTick = 0;
        unusedAd = 0;
        unusedZ = 0;
        rankPlayer = "";
        eggFrames = new int[][]{{0, 0, 18, 20}, {55, 0, 18, 20}};
        chickFrames = new int[][]{{17, 0, 18, 20}, {35, 0, 19, 20}};
        chickWalkFrames = new int[][]{{56, 0, 20, 20}, {36, 0, 20, 20}};
        splashTicks = 0;
        unusedAb = 0;
        wingFrame = 0;
        fallFrames = 0;
        launchFrames = 0;
        inputForm = null;
        rankForm = null;
        nameField = null;
        okCommand = null;
        cancelCommand = null;
        // Both lists are built once and reused; the game menu is rebuilt on every visit.
        mainMenu = new List("Main Menu", List.IMPLICIT, MAIN_MENU_ITEMS, null);
        settingsMenu = new List("Setting", List.IMPLICIT, SOUND_OPTIONS, null);
        menuBackCommand = new Command("Back", Command.BACK, 1);
        lastGameMenuIndex = 0;
        sounds = new Player[5];
        audioErrors = 0;
        soundCannon = 0;
        soundDeath = 1;
        soundIdE = 2;
        soundLevelStart = 3;
        soundFall = 4;
        scoreUploadUrl = "http://www.gamestudio.example/gamescore/addscore.asp?";
        // A Score-Upload-URL application property replaces the built-in upload address. The query
        // is appended to it as is, so the value must end where parameters can follow, as the
        // built-in address does with its question mark.
        if (parent.getAppProperty("Score-Upload-URL") != null) {
            scoreUploadUrl = parent.getAppProperty("Score-Upload-URL");
        }
        animTicks = 0;
        this.midlet = parent;
        this.gameThread = new Thread(this);
        // Starts on the logo screen, which paint shows for 31 frames before loading.
        screenState = STATE_LOGO;
        fairy = new Sprite(174, 149);
        display = Display.getDisplay(parent);
        scoreStore = new ScoreStore();
        loadScores();
        ball = new Ball(161, 157, 14, 20);
        // Creates one MIDI player for each /sounds/N.mid with N from 0 to 4. A failure is printed
        // and leaves that slot null, so playSound for it throws and catches.
        for (int i = 0; i < sounds.length; i++) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream("/sounds/" + i + ".mid");
                sounds[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
            } catch (Exception e1) {
                System.out.println("E!" + e1);
            }
        }
        // Only the images for the first screens and a few shared ones load here. These calls share
        // one try, so a failure leaves that image and every later one in the block null.
        try {
            imageBbmfLogo = Image.createImage("/image/bbmf.png");
            imageAhead = Image.createImage("/image/ahead.png");
            imageBlock = Image.createImage("/image/block.png");
            imageBine = Image.createImage("/image/bine.png");
            imageBomb = Image.createImage("/image/bomb.png");
            imageLogo = Image.createImage("/image/logo.png");
        } catch (Exception e1) {
        }
        // speedLevel comes from the screen height: above 140 gives 7, above 85 gives 6, otherwise
        // 5; a 128-pixel-high screen gets 6.
        if (screenHeight > 140) {
            speedLevel = 7;
        } else if (screenHeight > 120) {
            speedLevel = 6;
        } else if (screenHeight > 85) {
            speedLevel = 6;
        } else {
            speedLevel = 5;
        }
        // Started after all fields are set, so run's first repaint finds a fully built canvas.
        gameThread.start();
    }

    static {
        HELP_TEXT = "Help the forest fairy guide the blind chick out of the enchanted woods. Steer clear of traps and obstacles by transforming the fairy into different tools (Key 1). Before the chick walks across a spiky road, change the fairy into a skateboard so that the chick can safely pass. If the lost chick gets close to a bomb, morph the fairy into a cannon so that the chick can be rocketed out of harm's way. Small monsters also abound in the game. Kill them by transforming the fairy into a broom or a flyswatter. Don\u2019t forget to nudge the egg if it goes into the wrong direction (Key 5).\nGame Controls\nDirection Keys: Movement\nKey 1: Transform\nKey 5: Nudge egg";
        // Item order must match the index switches: 0 New Game to 6 Quit in selectMainMenu and
        // commandAction, 0 Resume Game to 4 Quit for the game menu, and 0 Sound On, 1 Sound Off
        // for Setup.
        MAIN_MENU_ITEMS = new String[]{"New Game", "Resume Game", "Setup", "Game Help", "Rank", "About", "Quit"};
        SOUND_OPTIONS = new String[]{"Sound On", "Sound Off"};
        GAME_MENU_ITEMS = new String[]{"Resume Game", "Setup", "Game Help", "Main Menu", "Quit"};
    }

    /**
     * Used by the intro, on its second frame only, and by the game-clear screen.
     */
    public void drawLogo(Graphics g) {
        g.drawImage(imageLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Keeps frameCounter small so the modulo checks stay cheap; values run from 1 to 2000, then 0.
     */
    public void tickFrame() {
        frameCounter++;
        if (frameCounter > 2000) {
            frameCounter = 0;
        }
    }

    /**
     * Prepares a fresh run: three lives, score 0, level 1 with a full timer, the ball waiting at
     * its start (state 12) and the fairy in form 0. Both load flags are cleared, so the next
     * playing frame reloads the maps, the backdrop and the actor positions.
     */
    public void resetGame() {
        for (int i = 0; i < 5; i++) {
            menuChoice[i] = 0;
        }
        enemies.removeAllElements();
        levelMap = null;
        ogreMap = null;
        ball.state = 12;
        fairy.form = 0;
        ball.lives = 3;
        levelBuilt = false;
        score = 0;
        ball.alive = true;
        level = 1;
        levelTimeLeft = 24;
        eventTimer = 0;
        levelTilesLoaded = false;
    }

    /**
     * Copies as many entries as HighScores holds from the freshly loaded ScoreStore, so the
     * store's arrays must be at least that long.
     */
    public void loadScores() {
        scoreStore.load();
        int length = HighScores.scores.length;
        for (int i = 0; i < length; i++) {
            HighScores.scores[i] = scoreStore.scores[i];
            HighScores.names[i] = scoreStore.names[i];
        }
    }

    // Reads the saved level from the record store.
    public void loadProgress() {
        // Opening with create set to false throws when no save exists. The empty catch then leaves
        // level and progressRecordExists as they were, and selectMainMenu shows the no-record
        // screen for level 1.
        try {
            RecordStore store = RecordStore.openRecordStore("mpp", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream input = new DataInputStream(stream);
            progressRecordExists = true;
            // The record's first byte is the level as saveProgress wrote it; readByte returns it
            // as a signed value from -128 to 127.
            level = input.readByte();
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    /**
     * Applies a main-menu index: 0 starts at level 1, 1 resumes the saved level, 2 to 5 open
     * Setup, Help, Rank and About, and 6 saves and exits. commandAction calls it only for New Game
     * and Resume and handles the other items itself.
     */
    public void selectMainMenu(int index) {
        menuChoice[0] = index;
        switch (menuChoice[0]) {
            case 0:
                menuChoice[0] = 0;
                resetGame();
                screenState = STATE_LEVEL_INTRO;
                break;
            case 1:
                menuChoice[0] = 0;
                resetGame();
                // Resume runs resetGame first so lives, score and timer start fresh, then
                // loadProgress replaces level 1 with the saved level. A saved level of 1, or no
                // save, leads to STATE_NO_RECORD.
                loadProgress();
                if (level > 1) {
                    screenState = STATE_LEVEL_INTRO;
                    break;
                }
                screenState = STATE_NO_RECORD;
                break;
            case 2:
                screenState = STATE_SETTINGS_MENU;
                break;
            case 3:
                screenState = STATE_HELP;
                break;
            case 4:
                screenState = STATE_RANK;
                break;
            case 5:
                screenState = STATE_ABOUT;
                break;
            case 6:
                // Stores the current level before notifyDestroyed ends the MIDlet.
                saveProgress();
                midlet.notifyDestroyed();
                break;
            default:
                break;
        }
    }

    /**
     * Inserts the current score into HighScores, then copies the whole table into scoreStore and
     * saves it; playerName must already hold the name.
     */
    public void saveScores() {
        insertHighScore();
        for (int i = 0; i < scoreStore.scores.length; i++) {
            scoreStore.scores[i] = HighScores.scores[i];
            scoreStore.names[i] = HighScores.names[i];
        }
        scoreStore.save();
    }

    /**
     * Dispatches soft commands and LCDUI screen selections. The canvas's MENU and PAUSE commands
     * become the soft-key codes so keyPressed treats them like the keys. Every other branch sets
     * screenState and makes the canvas current again, so paint shows the new screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == MENU_COMMAND) {
            keyPressed(KEY_SOFT_MENU);
        }
        if (command == PAUSE_COMMAND) {
            keyPressed(KEY_SOFT_PAUSE);
        }
        if (displayable == mainMenu && command == List.SELECT_COMMAND) {
            switch (mainMenu.getSelectedIndex()) {
                case 0:
                    // Attaches MENU and PAUSE to the canvas before play starts; addCommand has no
                    // effect for a command the canvas already holds, so choosing New Game again
                    // adds nothing.
                    addCommand(MENU_COMMAND);
                    addCommand(PAUSE_COMMAND);
                    setCommandListener(this);
                    selectMainMenu(0);
                    display.setCurrent(this);
                    repaint();
                    break;
                case 1:
                    selectMainMenu(1);
                    display.setCurrent(this);
                    repaint();
                    break;
                case 2:
                    screenState = STATE_SETTINGS_MENU;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 3:
                    screenState = STATE_HELP;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 4:
                    screenState = STATE_RANK;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 5:
                    screenState = STATE_ABOUT;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 6:
                    midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        } else if (displayable == rankForm && command == rankBackCommand) {
            screenState = STATE_MAIN_MENU;
            display.setCurrent(this);
            repaint();
        } else if (displayable == helpForm && command == backCommand) {
            // menuReady is true only when the main menu has been shown since the last playing
            // frame, so Back from Help returns to the screen Help was opened from.
            if (!menuReady) {
                screenState = STATE_GAME_MENU;
            } else {
                screenState = STATE_MAIN_MENU;
            }
            display.setCurrent(this);
            repaint();
        } else if (displayable == settingsMenu && command == List.SELECT_COMMAND) {
            // Index 0 is Sound On and 1 Sound Off. The choice applies at once, because every sound
            // call site checks soundEnabled.
            if (settingsMenu.getSelectedIndex() == 0) {
                soundEnabled = true;
            } else if (settingsMenu.getSelectedIndex() == 1) {
                soundEnabled = false;
            }
            if (!mainMenuReady) {
                screenState = STATE_GAME_MENU;
            } else {
                screenState = STATE_MAIN_MENU;
            }
            display.setCurrent(this);
            repaint();
        } else if (displayable == settingsMenu && command == backCommand) {
            if (!mainMenuReady) {
                screenState = STATE_GAME_MENU;
            } else {
                screenState = STATE_MAIN_MENU;
            }
            display.setCurrent(this);
            repaint();
        } else if (displayable == aboutForm && command == aboutBackCommand) {
            screenState = STATE_MAIN_MENU;
            display.setCurrent(this);
            repaint();
        } else if (displayable == gameMenu && command == List.SELECT_COMMAND) {
            // Saved so the rebuilt game menu opens on the same item.
            lastGameMenuIndex = gameMenu.getSelectedIndex();
            switch (gameMenu.getSelectedIndex()) {
                case 0:
                    screenState = STATE_PLAYING;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 1:
                    screenState = STATE_SETTINGS_MENU;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 2:
                    screenState = STATE_HELP;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 3:
                    screenState = STATE_MAIN_MENU;
                    display.setCurrent(this);
                    repaint();
                    break;
                case 4:
                    midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        } else if (displayable == gameMenu && command == backCommand) {
            screenState = STATE_PLAYING;
            display.setCurrent(this);
            repaint();
        }
        // One input form serves both the rank entry (STATE_RANK_NAME) and the upload entry
        // (STATE_NAME_INPUT); screenState tells them apart.
        if (displayable == inputForm) {
            if (screenState == STATE_NAME_INPUT) {
                if (command == okCommand) {
                    playerName = ((TextField) inputForm.get(0)).getString();
                    // The field holds at most three characters, so a name is accepted only with
                    // three characters and no leading or trailing blanks; otherwise the form stays
                    // on screen.
                    if (playerName.trim().length() > 2) {
                        screenState = STATE_UPLOADING;
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                } else if (command == cancelCommand) {
                    // Cancel stores the placeholder name and returns to the main menu with no
                    // score saved.
                    playerName = "___";
                    screenState = STATE_MAIN_MENU;
                    Display.getDisplay(midlet).setCurrent(this);
                }
            } else if (screenState == STATE_RANK_NAME) {
                if (command == okCommand) {
                    playerName = ((TextField) inputForm.get(0)).getString();
                    if (playerName.trim().length() > 2) {
                        screenState = STATE_UPLOAD_ASK;
                        // The score goes into the rank table before the upload question appears.
                        saveScores();
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                } else if (command == cancelCommand) {
                    playerName = "___";
                    screenState = STATE_MAIN_MENU;
                    Display.getDisplay(midlet).setCurrent(this);
                }
            }
        }
    }

    // Reads a little-endian integer of the given byte count.
    private int readLittleEndianInt(byte[] data, int offset, int count) {
        // Starts at the last, most significant byte and works down, adding each byte and shifting
        // 8 bits before the next. {0x01, 0x02} with count 2 gives 0x0201 = 513. With count 4, a
        // last byte of 0x80 or more gives a negative result.
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value += data[offset + i] & 0xff;
            if (i > 0) {
                value <<= 8;
            }
        }
        return value;
    }

    /**
     * The frame delay of run; an interruption is printed and ends the sleep early.
     */
    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e1) {
            System.out.println(e1.getMessage());
        }
    }

    // Draws a region of the image; mode 1 mirrors it horizontally, mode 2 vertically.
    void drawRegionFlipped(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height, int mode) {
        // Mode 0 clips to the destination and shifts the image so the source point (srcX, srcY)
        // lands on (x, y).
        if (mode == 0) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, getWidth(), getHeight());
        } else if (mode == 1) {
            // Mirroring works one pixel column at a time: destination column x+i is clipped and
            // the image shifted so source column srcX+width-1-i shows there, so with width 4
            // column 0 shows srcX+3. This costs one drawImage per column.
            for (int i = 0; i < width; i++) {
                g.setClip(x + i, y, 1, height);
                g.drawImage(image, x + i - srcX - width + i + 1, y - srcY, 0);
            }
        } else if (mode == 2) {
            // The vertical flip works the same way per row: destination row y+i shows source row
            // srcY+height-1-i.
            for (int i = 0; i < height; i++) {
                g.setClip(x, y + i, width, 1);
                g.drawImage(image, x - srcX, y + i * 2 - srcY - height + 1, 0);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // Draws the whole image; mode 1 mirrors it horizontally, mode 2 vertically.
    public void drawImageMirrored(Graphics g, int x, int y, Image image, int mode) {
        // The clip size is saved for the end of the method, which restores it with its origin at
        // 0,0.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int width = image.getWidth();
        int height = image.getHeight();
        if (mode == 0) {
            g.drawImage(image, x, y, 0);
        }
        if (mode == 1) {
            // Column i of the destination gets image column width-1-i; a 20-pixel-wide image takes
            // 20 drawImage calls.
            for (int i = 0; i < width; i++) {
                g.setClip(x + i, y, 1, height);
                g.drawImage(image, x - width + i * 2 + 1, y, 0);
            }
        } else if (mode == 2) {
            // Row i of the destination gets image row height-1-i.
            for (int i = 0; i < height; i++) {
                g.setClip(x, y + i, width, 1);
                g.drawImage(image, x, y - height + i * 2 + 1, 0);
            }
        }
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws the width-by-height region at (srcX, srcY) of a sprite sheet at (x, y) by clipping and
     * shifting, using the Graphics saved by the current paint, so it may only run inside paint.
     * Anchor 20 is Graphics.TOP | Graphics.LEFT. The clip then goes back to the whole screen.
     */
    public void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Digits 1 to 9 sit at x = 8*(digit-1) in the level-digit strip and 0 sits at x = 72, each 8
     * by 15 pixels; values outside 0 to 9 draw nothing.
     */
    public void drawLevelDigit(int digit, int x, int y) {
        switch (digit) {
            case 0:
                drawClipped(imageLevelDigits, x, y, 72, 0, 8, 15, 20);
                break;
            case 1:
                drawClipped(imageLevelDigits, x, y, 0, 0, 8, 15, 20);
                break;
            case 2:
                drawClipped(imageLevelDigits, x, y, 8, 0, 8, 15, 20);
                break;
            case 3:
                drawClipped(imageLevelDigits, x, y, 16, 0, 8, 15, 20);
                break;
            case 4:
                drawClipped(imageLevelDigits, x, y, 24, 0, 8, 15, 20);
                break;
            case 5:
                drawClipped(imageLevelDigits, x, y, 32, 0, 8, 15, 20);
                break;
            case 6:
                drawClipped(imageLevelDigits, x, y, 40, 0, 8, 15, 20);
                break;
            case 7:
                drawClipped(imageLevelDigits, x, y, 48, 0, 8, 15, 20);
                break;
            case 8:
                drawClipped(imageLevelDigits, x, y, 56, 0, 8, 15, 20);
                break;
            case 9:
                drawClipped(imageLevelDigits, x, y, 64, 0, 8, 15, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the canvas and draws a darker line every 4 pixels from y 2 to y 126, each line from x
     * 0 to x 127.
     */
    public void drawStripedBackground(Graphics g) {
        g.setColor(85, 97, 116);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(53, 66, 88);
        for (int i = 2; i < 128; i += 4) {
            g.drawLine(0, i, 127, i);
        }
    }

    /**
     * Digit d is the 7-by-7 cell at x = 7*d in the figures strip. Values outside 0 to 9 draw
     * nothing, so a thousands value of 10 or more leaves that cell blank.
     */
    public void drawScoreDigit(int digit, int x, int y) {
        switch (digit) {
            case 0:
                drawClipped(imageFigures, x, y, 0, 0, 7, 7, 0);
                break;
            case 1:
                drawClipped(imageFigures, x, y, 7, 0, 7, 7, 0);
                break;
            case 2:
                drawClipped(imageFigures, x, y, 14, 0, 7, 7, 0);
                break;
            case 3:
                drawClipped(imageFigures, x, y, 21, 0, 7, 7, 0);
                break;
            case 4:
                drawClipped(imageFigures, x, y, 28, 0, 7, 7, 0);
                break;
            case 5:
                drawClipped(imageFigures, x, y, 35, 0, 7, 7, 0);
                break;
            case 6:
                drawClipped(imageFigures, x, y, 42, 0, 7, 7, 0);
                break;
            case 7:
                drawClipped(imageFigures, x, y, 49, 0, 7, 7, 0);
                break;
            case 8:
                drawClipped(imageFigures, x, y, 56, 0, 7, 7, 0);
                break;
            case 9:
                drawClipped(imageFigures, x, y, 63, 0, 7, 7, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Key handling only records intent in screenState, selectedMenuItem, pendingAction, heroAction
     * or moveHeld, and paint acts on it in the next frame. States without a case ignore keys; List
     * and Form screens deliver their input through commandAction.
     */
    public void keyPressed(int keyCode) {
        switch (screenState) {
            // Any key skips the splash and the logo. From the logo it goes straight to loading,
            // the same state the 31-frame logo timeout leads to.
            case STATE_SPLASH:
                screenState = STATE_LOGO;
                break;
            case STATE_LOGO:
                screenState = STATE_LOADING;
                break;
            case STATE_TRANSFORM_MENU:
                switch (keyCode) {
                    case KEY_SOFT_MENU:
                    // The soft menu key or key 5 confirms the highlighted cell: cells 0 to 6
                    // become pendingAction 1 to 7, which paint turns into the fairy form of the
                    // same number.
                    case KEY_DIGIT_5:
                        switch (selectedMenuItem) {
                            case 0:
                                pendingAction = 1;
                                break;
                            case 1:
                                pendingAction = 2;
                                break;
                            case 2:
                                pendingAction = 3;
                                break;
                            case 3:
                                pendingAction = 4;
                                break;
                            case 4:
                                pendingAction = 5;
                                break;
                            case 5:
                                pendingAction = 6;
                                break;
                            case 6:
                                pendingAction = 7;
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_RIGHT:
                        // Right and left wrap around the seven cells. Adding 6 modulo 7 steps back
                        // without going negative, so left from cell 0 gives 6.
                        selectedMenuItem = (selectedMenuItem + 1) % 7;
                        break;
                    case KEY_LEFT:
                        selectedMenuItem = (selectedMenuItem + 6) % 7;
                        break;
                    // Key 1 closes the menu with no change.
                    case KEY_DIGIT_1:
                        screenState = STATE_PLAYING;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_PLAYING:
                switch (keyCode) {
                    case KEY_SOFT_PAUSE:
                        screenState = STATE_PAUSE;
                        break;
                    case KEY_SOFT_MENU:
                        screenState = STATE_GAME_MENU;
                        break;
                    case KEY_RIGHT:
                    case KEY_DIGIT_6:
                        // Direction keys set the direction and moveHeld; keyReleased clears
                        // moveHeld, so the fairy moves on every frame between press and release.
                        heroAction = 1;
                        moveHeld = true;
                        break;
                    case KEY_LEFT:
                    case KEY_DIGIT_4:
                        heroAction = 0;
                        moveHeld = true;
                        break;
                    case KEY_DOWN:
                    case KEY_DIGIT_8:
                        heroAction = 3;
                        moveHeld = true;
                        break;
                    case KEY_UP:
                    case KEY_DIGIT_2:
                        heroAction = 2;
                        moveHeld = true;
                        break;
                    // Key 1 requests transform or revert (5) and key 5 requests act or nudge (4);
                    // both are one-shot, and paint sets heroAction back after handling them.
                    case KEY_DIGIT_1:
                        heroAction = 5;
                        break;
                    case KEY_DIGIT_5:
                        heroAction = 4;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_PAUSE:
                switch (keyCode) {
                    case KEY_SOFT_PAUSE:
                        screenState = STATE_PLAYING;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_UPLOAD_ASK:
                switch (keyCode) {
                    // Yes sets canUpload again and opens the name form; No returns to the main
                    // menu.
                    case KEY_DIGIT_1:
                        canUpload = true;
                        screenState = STATE_NAME_INPUT;
                        break;
                    case KEY_DIGIT_2:
                        screenState = STATE_MAIN_MENU;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releasing a direction key stops movement in any state; heroAction keeps its last direction,
     * which does nothing without moveHeld.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_RIGHT:
            case KEY_LEFT:
            case KEY_DOWN:
            case KEY_UP:
            case KEY_DIGIT_2:
            case KEY_DIGIT_4:
            case KEY_DIGIT_6:
            case KEY_DIGIT_8:
                moveHeld = false;
                break;
            default:
                break;
        }
    }

    // Level files start with two-digit width and height, followed by one text row per line.
    public void loadLevelMap(int levelNumber) {
        byte[] header = new byte[4];
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/maps/level" + levelNumber + ".txt"));
            stream.read(header);
            // Each header pair is two ASCII digits, so a header of "1208" gives 12 columns and 8
            // rows.
            int columns = (header[0] - 48) * 10 + (header[1] - 48);
            int rows = (header[2] - 48) * 10 + (header[3] - 48);
            byte[] row = new byte[columns];
            // The old map is dropped and a collection requested before the new array is made, so
            // both maps need not fit in memory together.
            System.gc();
            levelMap = null;
            levelMap = new byte[rows][columns];
            for (int i = 0; i < rows; i++) {
                // Skips the two bytes before each row, which assumes the line ending after the
                // previous line is exactly two bytes long.
                stream.read();
                stream.read();
                stream.read(row);
                for (int j = 0; j < columns; j++) {
                    // Each character '0' to '9' becomes tile code 0 to 9.
                    levelMap[i][j] = (byte) (row[j] - 48);
                }
            }
            stream.close();
        } catch (Exception e1) {
            // A failure is printed and the method returns; once the array exists, rows not yet
            // read stay 0, which is an open tile.
            e1.printStackTrace();
        }
    }

    /**
     * The ogre map is binary: a 4-byte little-endian row count, a 4-byte column count, then rows
     * times columns 4-byte little-endian values in row order. Failures are swallowed, and if the
     * resource cannot be opened ogreMap keeps its previous value.
     */
    public void loadOgreMap(int levelNumber) {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/maps/ogre" + levelNumber + ".map"));
            byte[] rowBytes = new byte[4];
            stream.read(rowBytes, 0, 4);
            int rows = readLittleEndianInt(rowBytes, 0, 4);
            byte[] columnBytes = new byte[4];
            stream.read(columnBytes, 0, 4);
            int columns = readLittleEndianInt(columnBytes, 0, 4);
            ogreMap = new int[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    byte[] valueBytes = new byte[4];
                    stream.read(valueBytes, 0, 4);
                    ogreMap[i][j] = readLittleEndianInt(valueBytes, 0, 4);
                }
            }
            stream.close();
        } catch (Exception e1) {
        }
    }

    /**
     * Same binary layout as the ogre map, with the columns described at propMap. The tile and prop
     * maps reload on every level rebuild, so smashed scrap and collected apples come back after a
     * lost life.
     */
    public void loadPropMap(int levelNumber) {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/maps/prop" + levelNumber + ".map"));
            byte[] rowBytes = new byte[4];
            stream.read(rowBytes, 0, 4);
            int rows = readLittleEndianInt(rowBytes, 0, 4);
            byte[] columnBytes = new byte[4];
            stream.read(columnBytes, 0, 4);
            int columns = readLittleEndianInt(columnBytes, 0, 4);
            propMap = new int[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    byte[] valueBytes = new byte[4];
                    stream.read(valueBytes, 0, 4);
                    propMap[i][j] = readLittleEndianInt(valueBytes, 0, 4);
                }
            }
            stream.close();
        } catch (Exception e1) {
        }
    }

    // Loads one batch of images per loading step.
    public void loadImages() {
        // Steps 1 to 4 each load one batch, spreading the work over several loading frames so the
        // percentage can change between them; step 5 loads nothing. A failing image ends its batch
        // and leaves the later fields of that batch null.
        try {
            switch (loadStep) {
                case 1:
                    imageApple = Image.createImage("/image/apple.png");
                    imagePass = Image.createImage("/image/pass.png");
                    imagePass1 = Image.createImage("/image/pass1.png");
                    imageEgg = Image.createImage("/image/egg.png");
                    imageEggWalk = Image.createImage("/image/egg1.png");
                    imageGhost = Image.createImage("/image/ghost.png");
                    imageGhostAlt = Image.createImage("/image/ghost1.png");
                    imageAppleSmall = Image.createImage("/image/apple.png");
                    imageMenu = Image.createImage("/image/menu.png");
                    break;
                case 2:
                    imageGun = Image.createImage("/image/gun.png");
                    imageHold = Image.createImage("/image/hold.png");
                    imageSinker = Image.createImage("/image/sinker.png");
                    imageFlap = Image.createImage("/image/flap.png");
                    imageLevelDigits = Image.createImage("/image/level.png");
                    imageScoreBar = Image.createImage("/image/scoretime.png");
                    imageFigures = Image.createImage("/image/fig.png");
                    break;
                case 3:
                    imageTimeBar = Image.createImage("/image/scoretime1.png");
                    imageSparks = Image.createImage("/image/qint.png");
                    imageCloud = Image.createImage("/image/cloud.png");
                    imageXBlock = Image.createImage("/image/xblock.png");
                    imageScrap1 = Image.createImage("/image/scrap1.png");
                    imageScrapB11 = Image.createImage("/image/scrapb11.png");
                    imageScrapB12 = Image.createImage("/image/scrapb12.png");
                    imageUrchin = Image.createImage("/image/urchin.png");
                    break;
                case 4:
                    imageBee = Image.createImage("/image/bee.png");
                    imageFlapFlying = Image.createImage("/image/flap1.png");
                    imageNail = Image.createImage("/image/nail.png");
                    imagePlank = Image.createImage("/image/plank.png");
                    imageCannonBlock = Image.createImage("/image/cblock.png");
                    imageScrap0 = Image.createImage("/image/scrap0.png");
                    imageScrapB01 = Image.createImage("/image/scrapb01.png");
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Levels 1 to 8, 9 to 15 and 16 to 20 each share one backdrop; other numbers keep the current
     * image. Clearing the field before createImage lets the old backdrop be reclaimed while the
     * new one loads.
     */
    public void loadBackground(int levelNumber) {
        try {
            switch (levelNumber) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    imageBackground = null;
                    imageBackground = Image.createImage("/image/back1.png");
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    imageBackground = null;
                    imageBackground = Image.createImage("/image/back2.png");
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    imageBackground = null;
                    imageBackground = Image.createImage("/image/back3.png");
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Each call is one frame: it runs the logic of the current screenState and draws it, and a
     * state change made here takes effect on the next call. paint does not clear the canvas
     * itself. States that show a List or Form only switch the display, after which the hidden
     * canvas gets no paint calls until it is made current again.
     */
    public void paint(Graphics g) {
        // The Graphics of this paint call is kept for drawClipped and for states 22, 23 and 29. It
        // is valid only during this call, so it is taken again on every paint.
        graphics = g;
        // The label lets every transform-menu branch leave the outer switch directly instead of
        // falling through into STATE_ABOUT.
        stateSwitch:
        switch (screenState) {
            case STATE_LOGO:
                g.drawImage(imageBbmfLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The logo stays for 31 frames, about three seconds, and then loading starts.
                splashTicks++;
                if (splashTicks > 30) {
                    screenState = STATE_LOADING;
                    splashTicks = 0;
                    break;
                }
                screenState = STATE_LOGO;
                break;
            case STATE_MAIN_MENU:
                // Making the List current hides the canvas, so this runs once per visit; the two
                // ready flags send Help and Setup back here.
                mainMenu.setCommandListener(this);
                display.setCurrent(mainMenu);
                mainMenuReady = true;
                menuReady = true;
                break;
            case STATE_GAME_MENU:
                // A new List is built on each visit, with the last chosen item preselected and
                // Back leading back to play.
                gameMenu = new List("Game Menu", List.IMPLICIT, GAME_MENU_ITEMS, null);
                gameMenu.setSelectedIndex(lastGameMenuIndex, true);
                gameMenu.addCommand(backCommand);
                gameMenu.setCommandListener(this);
                display.setCurrent(gameMenu);
                break;
            case STATE_TRANSFORM_MENU:
                // While the menu is open no game logic runs and only this strip is drawn over the
                // bottom 21 pixels. Each of the seven cells is 18 pixels wide, and the highlight
                // is drawn twice for a 2-pixel frame, e.g. cell 3 starts at x 54.
                g.drawImage(imageMenu, 0, screenHeight - 21, 0);
                g.setColor(16711680);
                g.drawRect(18 * selectedMenuItem, screenHeight - 20, 18, 19);
                g.drawRect(18 * selectedMenuItem + 1, screenHeight - 20 + 1, 16, 17);
                // A transform picked on the previous frame is applied here and play resumes. Forms
                // that need a place check for it first, and when the check fails play resumes in
                // the current form.
                switch (pendingAction) {
                    case 1:
                        // The plank (form 1) needs the fairy over a nail prop (type 4); it snaps
                        // onto the first such nail, 8 pixels above its top.
                        for (int i = 0; i < propMap.length; i++) {
                            if (propMap[i][5] == 4 && (fairy.x <= propMap[i][0] + propMap[i][2]
                                    && fairy.x >= propMap[i][0] - fairy.width / 2
                                    && fairy.y >= propMap[i][1] - fairy.height && fairy.y <= propMap[i][1] + propMap[i][3])) {
                                fairy.form = 1;
                                fairy.x = propMap[i][0];
                                fairy.y = propMap[i][1] - 8;
                                break;
                            }
                        }
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    case 2:
                        fairy.form = 2;
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    case 3:
                        // The gun (form 3) needs a bomb prop (type 1) near the fairy. The bomb is
                        // hidden (column 4 set to 1), and its position and index are kept so that
                        // reverting can show it again. Every matching bomb is visited, so the last
                        // one in propMap is used.
                        for (int i = 0; i < propMap.length; i++) {
                            if (propMap[i][5] == 1 && (fairy.x >= propMap[i][0] - fairy.width
                                    && fairy.x <= propMap[i][0] + propMap[i][2]
                                    && fairy.y <= propMap[i][1] + propMap[i][3] && fairy.y >= propMap[i][1] - fairy.height)) {
                                fairy.form = 3;
                                propMap[i][4] = 1;
                                propX = propMap[i][0];
                                propY = propMap[i][1];
                                propIndex = i;
                            }
                        }
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    case 4:
                        fairy.form = 4;
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    case 5:
                        System.out.println();
                        // The sparks (form 5) need the fairy more than 16 pixels below the map
                        // top, and both the tile under its lower right and the tile at its upper
                        // left must be open (0 or 5).
                        if (fairy.y > 16 && ((levelMap[(fairy.y + fairy.height - 2) / 16][(fairy.x + fairy.width - 6) / 16] == 0
                                || levelMap[(fairy.y + fairy.height - 2) / 16][(fairy.x + fairy.width - 6) / 16] == 5)
                                && (levelMap[fairy.y / 16][(fairy.x + 3) / 16] == 0
                                || levelMap[fairy.y / 16][(fairy.x + 3) / 16] == 5))) {
                            fairy.form = 5;
                        }
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    case 6:
                        fairy.form = 6;
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    case 7:
                        // The cloud (form 7) needs a code-5 tile at the fairy's middle row near
                        // its right side; the fairy then snaps to that tile's corner, e.g. a
                        // middle y of 72 and a sampled x of 40 give (32, 64).
                        if (levelMap[(fairy.y + fairy.height / 2) / 16][(fairy.x + fairy.width - 10) / 16] == 5) {
                            fairy.form = 7;
                            fairy.y = (fairy.y + fairy.height / 2) / 16 * 16;
                            fairy.x = (fairy.x + fairy.width - 10) / 16 * 16;
                        }
                        screenState = STATE_PLAYING;
                        pendingAction = 0;
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
            case STATE_ABOUT:
                // About and Help are built anew on each visit and hand control back through
                // commandAction.
                aboutForm = new Form("About");
                aboutForm.append(ABOUT_TEXT);
                aboutBackCommand = new Command("Back", Command.BACK, 1);
                aboutForm.addCommand(aboutBackCommand);
                aboutForm.setCommandListener(this);
                display.setCurrent(aboutForm);
                break;
            case STATE_HELP:
                helpForm = new Form("Help");
                helpForm.append(HELP_TEXT);
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(this);
                display.setCurrent(helpForm);
                break;
            case STATE_LEVEL_INTRO:
                // A level number above 20 means the last exit was taken, so the game-clear screen
                // follows.
                if (level <= 20) {
                    g.setColor(13092807);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The level shows as two digits on either side of the centre, e.g. level 7 as
                    // 0 and 7.
                    drawLevelDigit(level / 10, centerX - 5, centerY - 10);
                    drawLevelDigit(level % 10, centerX + 5, centerY - 10);
                    // After 16 frames play starts with a full timer.
                    gameIntroFrames++;
                    if (gameIntroFrames > 15) {
                        if (level <= 20) {
                            screenState = STATE_PLAYING;
                        } else {
                            screenState = STATE_GAME_CLEAR;
                        }
                        gameIntroFrames = 0;
                        if (level == 9 || level == 16) {
                            levelTilesLoaded = false;
                        }
                        levelTimeLeft = 24;
                    }
                } else {
                    screenState = STATE_GAME_CLEAR;
                }
                // The level-start sound and saveProgress run on every intro frame, so the reached
                // level is stored before play begins.
                if (level != 1 && soundEnabled) {
                    playSound(3, soundLevelStart, 1);
                }
                saveProgress();
                break;
            case STATE_PLAYING: {
                tickFrame();
                // Clearing the ready flags marks the player as in a game, so Help and Setup then
                // return to the game menu.
                mainMenuReady = false;
                menuReady = false;
                // Title and logo images are dropped on the first playing frame to free memory; the
                // game-clear screen loads the logo again when it needs it.
                if (!imagesReleased) {
                    imageTitle = null;
                    imageBbmfLogo = null;
                    imageLogo = null;
                    imagesReleased = true;
                }
                if (!levelTilesLoaded) {
                    loadBackground(level);
                    levelTilesLoaded = true;
                }
                // A level build runs once per level attempt: load the tile and prop maps, and the
                // ogre map from level 4 on, pick the camera, place the ball and the fairy, then
                // create the enemies.
                if (!levelBuilt) {
                    loadLevelMap(level);
                    loadPropMap(level);
                    if (level > 3) {
                        loadOgreMap(level);
                    }
                    // Maps of up to 8 rows fit on screen without scrolling and draw 8 columns.
                    // Larger maps start with the camera at (64, 64) and draw 12 columns, and
                    // levels 13 to 20 set their own start camera below.
                    if (levelMap.length <= 8) {
                        scrollX = 0;
                        scrollY = 0;
                        visibleColumns = 8;
                    } else {
                        scrollX = 64;
                        scrollY = 64;
                        visibleColumns = 12;
                    }
                    // placeActors takes ball x and y, then fairy x and y, in map pixels; levels 4
                    // and 5 share the start position in the final else.
                    if (level == 1) {
                        placeActors(80, 94, 48, 81);
                    } else if (level == 2) {
                        placeActors(102, 95, 102, 76);
                    } else if (level == 3) {
                        placeActors(86, 93, 70, 81);
                    } else if (level != 4 && level != 5) {
                        if (level == 6) {
                            placeActors(100, 0, 70, 81);
                        } else if (level == 7) {
                            placeActors(111, 95, 70, 81);
                        } else if (level == 8) {
                            placeActors(111, 0, 70, 0);
                        } else if (level == 9) {
                            placeActors(82, 95, 70, 0);
                        } else if (level == 10) {
                            placeActors(14, 78, 40, 74);
                        } else if (level == 11) {
                            placeActors(160, 156, 133, 143);
                        } else if (level == 12) {
                            placeActors(160, 156, 133, 143);
                        } else if (level == 13) {
                            placeActors(78, 0, 122, 0);
                            scrollX = 64;
                            scrollY = 0;
                            visibleColumns = 12;
                        } else if (level == 14) {
                            placeActors(1, 160, 5, 150);
                            scrollX = 0;
                            scrollY = 64;
                            visibleColumns = 12;
                        } else if (level == 15) {
                            placeActors(1, 28, 5, 35);
                            scrollX = 0;
                            scrollY = 0;
                            visibleColumns = 12;
                        } else if (level == 16) {
                            placeActors(17, 160, 20, 145);
                            scrollX = 0;
                            scrollY = 64;
                            visibleColumns = 12;
                        } else if (level == 17) {
                            placeActors(47, 144, 81, 133);
                            scrollX = 0;
                            scrollY = 64;
                            visibleColumns = 12;
                        } else if (level == 18) {
                            placeActors(159, 158, 172, 145);
                            scrollX = 64;
                            scrollY = 64;
                            visibleColumns = 12;
                        } else if (level == 19) {
                            placeActors(172, 160, 172, 145);
                            scrollX = 64;
                            scrollY = 64;
                            visibleColumns = 12;
                        } else if (level == 20) {
                            placeActors(172, 160, 172, 145);
                            scrollX = 64;
                            scrollY = 64;
                            visibleColumns = 12;
                        }
                    } else {
                        placeActors(80, 95, 70, 81);
                    }
                    // Only ogre rows of kind 4 or 5 become enemies.
                    if (ogreMap != null) {
                        for (int i = 0; i < ogreMap.length; i++) {
                            if (ogreMap[i][6] == 4) {
                                enemies.addElement(new Enemy(ogreMap[i][0], ogreMap[i][1], ogreMap[i][2], ogreMap[i][3], ogreMap[i][5], ogreMap[i][6]));
                            }
                            if (ogreMap[i][6] == 5) {
                                enemies.addElement(new Enemy(ogreMap[i][0], ogreMap[i][1], ogreMap[i][2], ogreMap[i][3], ogreMap[i][5], ogreMap[i][6]));
                            }
                        }
                    }
                    levelBuilt = true;
                }
                // The backdrop moves at half the map speed; a camera at x 64 shifts it 32 pixels
                // left.
                g.drawImage(imageBackground, 0 - scrollX / 2, 0 - scrollY / 2, 0);
                // Exit gates face toward the middle of the map.
                for (int i = 0; i < propMap.length; i++) {
                    if (propMap[i][4] == 0 && propMap[i][5] == 3) {
                        // Single-screen maps compare the gate's x with half the screen width,
                        // larger maps with half of the row count times 16 (96 for 12 rows); gates
                        // to the right of that point use imagePass and the others imagePass1.
                        if (levelMap.length <= 8) {
                            if (propMap[i][0] > screenWidth / 2) {
                                g.drawImage(imagePass, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                            } else {
                                g.drawImage(imagePass1, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                            }
                        } else if (propMap[i][0] > levelMap.length * 16 / 2) {
                            g.drawImage(imagePass, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                        } else {
                            g.drawImage(imagePass1, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                        }
                    }
                }
                // Each tile is drawn at 16 pixels per cell minus the camera. Codes 0, 4 and 5 draw
                // nothing and let the backdrop show, and code 6 uses the plain block image on
                // level 12 only.
                for (int i = 0; i < levelMap.length; i++) {
                    for (int j = 0; j < visibleColumns; j++) {
                        if (levelMap[i][j] == 1) {
                            g.drawImage(imageXBlock, 16 * j - scrollX, 16 * i - scrollY, 0);
                        }
                        if (levelMap[i][j] == 2) {
                            g.drawImage(imageBine, 16 * j - scrollX, 16 * i - scrollY, 0);
                        }
                        if (levelMap[i][j] == 3) {
                            g.drawImage(imageScrap1, 16 * j - scrollX, 16 * i - scrollY, 0);
                        }
                        if (levelMap[i][j] == 6) {
                            if (level == 12) {
                                g.drawImage(imageBlock, 16 * j - scrollX, 16 * i - scrollY, 0);
                            } else {
                                g.drawImage(imageCannonBlock, 16 * j - scrollX, 16 * i - scrollY, 0);
                            }
                        }
                        if (levelMap[i][j] == 8) {
                            g.drawImage(imageScrap0, 16 * j - scrollX, 16 * i - scrollY, 0);
                        }
                    }
                }
                // Only shown props (column 4 = 0) are drawn; gates were already drawn before the
                // tiles.
                for (int i = 0; i < propMap.length; i++) {
                    if (propMap[i][4] == 0) {
                        if (propMap[i][5] == 1) {
                            g.drawImage(imageBomb, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                        }
                        if (propMap[i][5] == 2) {
                            g.drawImage(imageApple, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                        }
                        if (propMap[i][5] == 4) {
                            g.drawImage(imageNail, propMap[i][0] - scrollX, propMap[i][1] - scrollY, 0);
                        }
                    }
                }
                // Each enemy moves on even frames only, by patrol or patrolReverse according to
                // its mode, and is then tested against the ball and against the fairy's attack box
                // before it is drawn.
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    if (enemy.mode == 0) {
                        if (animParity == 0) {
                            enemy.patrol();
                        }
                        // Touching an enemy that is not knocked out kills a live ball unless the
                        // ball is invincible; the death runs through ball state 6.
                        if (enemy.intersects(ball.x, ball.y, ball.width, ball.height) && ball.alive && !ball.invincible
                                && !enemy.hit) {
                            ball.state = 6;
                        }
                        // While swinging, the hold form (2) knocks out kind 4 inside a 16-by-13
                        // box below and to the left of the fairy, where its swing sprite is drawn
                        // 15 pixels to the left. The flap form (6) knocks out kind 5 in a 20-by-20
                        // box below the fairy, the spot where its lowered sprite is drawn.
                        if (enemy.intersects(fairy.x - 15, fairy.y + 24, 16, 13) && fairy.form == 2 && fairy.acting
                                && enemy.kind == 4) {
                            enemy.hit = true;
                        }
                        if (enemy.intersects(fairy.x, fairy.y + 20, 20, 20) && fairy.form == 6 && fairy.acting
                                && enemy.kind == 5) {
                            enemy.hit = true;
                        }
                    } else {
                        if (animParity == 0) {
                            enemy.patrolReverse();
                        }
                        if (enemy.intersects(ball.x, ball.y, ball.width, ball.height) && ball.alive && !ball.invincible
                                && !enemy.hit) {
                            ball.state = 6;
                        }
                        if (enemy.intersects(fairy.x - 15, fairy.y + 24, 16, 13) && fairy.form == 2 && fairy.acting
                                && enemy.kind == 4) {
                            enemy.hit = true;
                        }
                        if (enemy.intersects(fairy.x, fairy.y + 20, 20, 20) && fairy.form == 6 && fairy.acting
                                && enemy.kind == 5) {
                            enemy.hit = true;
                        }
                    }
                    // Kind 5 alternates two 12-pixel frames with animParity; kind 4 is mirrored
                    // when its direction is not 0.
                    if (enemy.kind == 5) {
                        drawClipped(imageBee, enemy.x - scrollX, enemy.y - scrollY, 12 * animParity, 0, 12, 14, 20);
                    }
                    if (enemy.kind == 4) {
                        if (enemy.direction == 0) {
                            g.drawImage(imageUrchin, enemy.x - scrollX, enemy.y - scrollY, 0);
                        } else {
                            drawImageMirrored(g, enemy.x - scrollX, enemy.y - scrollY, imageUrchin, 1);
                        }
                    }
                }
                // Knocked-out enemies fly off screen and are removed.
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    // Knocked-out kind 4 slides 10 pixels left per frame and kind 5 drops 10. The
                    // loop breaks after a removal so shifting indices never skip an entry, which
                    // allows one removal per frame.
                    if (enemy.hit && enemy.kind == 4) {
                        enemy.x = enemy.x - 10;
                        if (enemy.x - scrollX < 0) {
                            enemies.removeElementAt(i);
                            break;
                        }
                    }
                    if (enemy.hit && enemy.kind == 5) {
                        enemy.y = enemy.y + 10;
                        if (enemy.y + scrollY > screenHeight) {
                            enemies.removeElementAt(i);
                            break;
                        }
                    }
                }
                // Arrow pointing at the fairy while it is off screen.
                if (fairy.x - scrollX < 0 && fairy.y - scrollY < 0) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, 4, 4, 0, 0, 11, 11, 20);
                    }
                } else if (fairy.x - scrollX > 0 && fairy.x - scrollX < screenWidth - fairy.width
                        && fairy.y - scrollY < -fairy.height) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, fairy.x - scrollX, 3, 11, 0, 13, 12, 20);
                    }
                } else if (fairy.x - scrollX > screenWidth && fairy.y - scrollY < 0) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, screenWidth - 13, 4, 25, 0, 11, 11, 20);
                    }
                } else if (fairy.x - scrollX > screenWidth && fairy.y - scrollY > 0
                        && fairy.y - scrollY < screenHeight - fairy.height) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, screenWidth - 13, fairy.y - scrollY, 38, 0, 11, 11, 20);
                    }
                } else if (fairy.x - scrollX > screenWidth && fairy.y - scrollY > screenHeight) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, screenWidth - 15, screenHeight - 15, 25, 13, 11, 11, 20);
                    }
                } else if (fairy.x - scrollX < screenWidth - fairy.width && fairy.x - scrollX > 0
                        && fairy.y - scrollY > screenHeight) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, fairy.x - scrollX, screenHeight - 15, 11, 13, 13, 13, 20);
                    }
                } else if (fairy.x - scrollX < 0 && fairy.y - scrollY > screenHeight) {
                    if (animParity == 0) {
                        drawClipped(imageAhead, 6, screenHeight - 16, 11, 13, 13, 13, 20);
                    }
                } else if (fairy.x - scrollX < -fairy.width && fairy.y - scrollY > 0
                        && fairy.y - scrollY < screenHeight - fairy.height && animParity == 0) {
                    drawClipped(imageAhead, 6, fairy.y - scrollY, 38, 12, 12, 13, 20);
                }
                // Fairy input runs only while the ball is alive. Forms 0, 2, 4 and 6 move 8 pixels
                // per frame inside the view, forms 1, 5 and 7 have their own tile-checked
                // movement, and forms 3 and 8 do not move.
                if (ball.alive) {
                    switch (heroAction) {
                        case 0:
                            if (moveHeld) {
                                if (fairy.form != 0 && fairy.form != 2 && fairy.form != 4 && fairy.form != 6) {
                                    if (fairy.form == 5) {
                                        // The sparks move 8 pixels left only into an open (0) tile
                                        // and while more than 3 pixels from the left edge of the
                                        // view.
                                        if (levelMap[fairy.y / 16][fairy.x / 16] == 0 && fairy.x - scrollX > 3) {
                                            fairy.x -= 8;
                                        }
                                        break;
                                    }
                                    // The plank moves 2 pixels per frame while the tile ahead at
                                    // its top is open. When carrying the ball (state 9) it drags
                                    // the ball along and scrolls the camera with it while scrollX
                                    // is above 0. A blocked plank drops a carried ball into state
                                    // 11, 18 pixels above its tile row, e.g. fairy.y 70 gives
                                    // 74/16*16 - 18 = 46.
                                    if (fairy.form == 1) {
                                        if (levelMap[(fairy.y + 4) / 16][fairy.x / 16] == 0 && fairy.x > 0) {
                                            if (fairy.x - scrollX < screenWidth - 10) {
                                                if (scrollX > 0) {
                                                    fairy.x -= 2;
                                                    if (ball.state == 9) {
                                                        scrollX -= 2;
                                                        ball.x -= 2;
                                                    }
                                                    break;
                                                }
                                                fairy.x -= 2;
                                                if (ball.state == 9) {
                                                    ball.x -= 2;
                                                }
                                            }
                                            break;
                                        }
                                        if (ball.state == 9) {
                                            ball.state = 11;
                                            ball.y = (fairy.y + 4) / 16 * 16 - 18;
                                        }
                                        break;
                                    }
                                    // The cloud moves left only through tiles 0 or 5. On any other
                                    // tile a carried ball is released into state 11, and on
                                    // single-screen maps the cloud moves without the view checks.
                                    if (fairy.form == 7 && fairy.x > 2) {
                                        if (levelMap[fairy.y / 16][fairy.x / 16] != 0 && levelMap[fairy.y / 16][fairy.x / 16] != 5) {
                                            if (ball.state == 9) {
                                                ball.state = 11;
                                            }
                                            break;
                                        }
                                        if (levelMap.length <= 8) {
                                            fairy.x -= 2;
                                            if (ball.state == 9) {
                                                ball.x -= 2;
                                            }
                                            break;
                                        }
                                        if (fairy.x - scrollX < screenWidth - 10) {
                                            if (scrollX > 0) {
                                                fairy.x -= 2;
                                                if (ball.state == 9) {
                                                    scrollX -= 2;
                                                    ball.x -= 2;
                                                }
                                                break;
                                            }
                                            fairy.x -= 2;
                                            if (ball.state == 9) {
                                                ball.x -= 2;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // The 3-pixel margin keeps the plain forms inside the left edge of
                                // the view.
                                if (!leftBlocked && fairy.x - scrollX > 3) {
                                    fairy.x -= 8;
                                }
                            }
                            break;
                        case 1:
                            if (moveHeld) {
                                if (fairy.form != 0 && fairy.form != 2 && fairy.form != 4 && fairy.form != 6) {
                                    if (fairy.form == 5) {
                                        // The sparks move right 8 pixels only into an open tile (0
                                        // or 5) 15 pixels ahead, and only while at least 16 pixels
                                        // from the right edge.
                                        if (fairy.x - scrollX < screenWidth - 16 && (levelMap[fairy.y / 16][(fairy.x + 15) / 16] == 0
                                                || levelMap[fairy.y / 16][(fairy.x + 15) / 16] == 5)) {
                                            fairy.x += 8;
                                        }
                                        break;
                                    }
                                    // Moving right, the plank checks the tile 20 pixels ahead. On
                                    // larger maps it scrolls with a carried ball once it is within
                                    // 60 pixels of the right edge and scrollX is below 64. A
                                    // blocked plank drops the ball into state 10, 15 pixels above
                                    // its tile row.
                                    if (fairy.form == 1) {
                                        if (levelMap[(fairy.y + 4) / 16][(fairy.x + 20) / 16] == 0) {
                                            if (levelMap.length <= 8) {
                                                fairy.x += 2;
                                                if (ball.state == 9) {
                                                    ball.x += 2;
                                                }
                                                break;
                                            }
                                            if (fairy.x - scrollX > screenWidth - 60) {
                                                if (scrollX < 64) {
                                                    fairy.x += 2;
                                                    if (ball.state == 9) {
                                                        scrollX += 2;
                                                        ball.x += 2;
                                                    }
                                                    break;
                                                }
                                                fairy.x += 2;
                                                if (ball.state == 9) {
                                                    ball.x += 2;
                                                }
                                                break;
                                            }
                                            fairy.x += 2;
                                            if (ball.state == 9) {
                                                ball.x += 2;
                                            }
                                            break;
                                        }
                                        if (ball.state == 9) {
                                            ball.y = (fairy.y + 4) / 16 * 16 - 15;
                                            ball.state = 10;
                                        }
                                        break;
                                    }
                                    // Moving right, the cloud checks the tile 16 pixels ahead. It
                                    // stops 18 pixels short of the edge on single-screen maps, and
                                    // on larger maps 20 pixels short once the camera has reached
                                    // 64.
                                    if (fairy.form == 7) {
                                        if (levelMap[(fairy.y + 4) / 16][(fairy.x + 16) / 16] != 0
                                                && levelMap[(fairy.y + 4) / 16][(fairy.x + 16) / 16] != 5) {
                                            if (ball.state == 9) {
                                                ball.state = 10;
                                            }
                                            break;
                                        }
                                        if (levelMap.length <= 8) {
                                            if (fairy.x < screenWidth - 18) {
                                                fairy.x += 2;
                                                if (ball.state == 9) {
                                                    ball.x += 2;
                                                }
                                            }
                                            break;
                                        }
                                        if (fairy.x - scrollX >= screenWidth - 70) {
                                            if (scrollX < 64) {
                                                fairy.x += 2;
                                                if (ball.state == 9) {
                                                    scrollX += 2;
                                                    ball.x += 2;
                                                }
                                                break;
                                            }
                                            if (fairy.x - scrollX < screenWidth - 20) {
                                                fairy.x += 2;
                                                if (ball.state == 9) {
                                                    ball.x += 2;
                                                }
                                            }
                                            break;
                                        }
                                        fairy.x += 2;
                                        if (ball.state == 9) {
                                            ball.x += 2;
                                        }
                                    }
                                    break;
                                }
                                if (!rightBlocked && fairy.x - scrollX < screenWidth - 16) {
                                    fairy.x += 8;
                                }
                            }
                            break;
                        case 2:
                            if (moveHeld) {
                                if (fairy.form != 0 && fairy.form != 2 && fairy.form != 4 && fairy.form != 6) {
                                    // Vertically the sparks move 5 pixels, into open tiles only
                                    // and inside the view; the plain forms move 8 pixels, with a
                                    // 20-pixel margin at the bottom.
                                    if (fairy.form == 5 && ((levelMap[(fairy.y - 6) / 16][(fairy.x + 5) / 16] == 0
                                            || levelMap[(fairy.y - 6) / 16][(fairy.x + 5) / 16] == 5) && fairy.y - scrollY > 0)) {
                                        fairy.y -= 5;
                                    }
                                    break;
                                }
                                if (!upBlocked && fairy.y - scrollY > 0) {
                                    fairy.y -= 8;
                                }
                            }
                            break;
                        case 3:
                            if (moveHeld) {
                                if (fairy.form != 0 && fairy.form != 2 && fairy.form != 4 && fairy.form != 6) {
                                    if (fairy.form == 5 && ((levelMap[(fairy.y + 10) / 16][(fairy.x + 5) / 16] == 0
                                            || levelMap[(fairy.y + 10) / 16][(fairy.x + 5) / 16] == 5)
                                            && fairy.y - scrollY < screenHeight - 15)) {
                                        fairy.y += 5;
                                    }
                                    break;
                                }
                                if (!downBlocked && fairy.y - scrollY < screenHeight - 20) {
                                    fairy.y += 8;
                                }
                            }
                            break;
                        // Act: form 0 sets pushing for a nudge that the ball states test below,
                        // and forms 2, 4 and 6 start their swing animation.
                        case 4:
                            if (fairy.form == 0) {
                                fairy.pushing = true;
                            }
                            if (fairy.form == 4 || fairy.form == 6 || fairy.form == 2) {
                                fairy.acting = true;
                            }
                            heroAction = 0;
                            break;
                        // Key 1: form 0 opens the transform menu and every other form reverts to
                        // 0. Reverting the gun shows its bomb again, the cloud and plank drop a
                        // carried ball into a fall (state 5), and form 8 drops the lifted ball and
                        // moves the fairy to it.
                        case 5:
                            if (fairy.form == 0) {
                                screenState = STATE_TRANSFORM_MENU;
                            } else if (fairy.form == 3) {
                                fairy.form = 0;
                                propMap[propIndex][4] = 0;
                            } else if (fairy.form == 7) {
                                fairy.form = 0;
                                if (ball.state == 9) {
                                    ball.state = 5;
                                }
                            } else if (fairy.form != 4 && fairy.form != 2 && fairy.form != 5 && fairy.form != 6) {
                                if (fairy.form == 8) {
                                    fairy.form = 0;
                                    ball.state = 5;
                                    fairy.y = ball.y;
                                    fairy.x = ball.x;
                                } else if (fairy.form == 1) {
                                    fairy.form = 0;
                                    if (ball.state == 9) {
                                        ball.state = 5;
                                    }
                                }
                            } else {
                                fairy.form = 0;
                            }
                            heroAction = 0;
                            break;
                        default:
                            break;
                    }
                }
                // The parity flips before the ball logic, so the enemy loop above and the ball
                // states below see different values within the same frame.
                animParity = (animParity + 1) % 2;
                // Ball states: 0 walk left, 1 walk right, 2 climb, 3 cannon launch, 4 hesitate at
                // a ledge, 5 fall, 6 die, 7 restart the level, 8 rise with the sparks, 9 ride the
                // plank or cloud, 10 and 11 slide right and left off it, 12 wait at the start.
                // Each case moves the ball, checks the tiles around it and may choose the state
                // for the next frame.
                switch (ball.state) {
                    case 0:
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, eggFrames[animFrame][0], eggFrames[animFrame][1], eggFrames[animFrame][2], eggFrames[animFrame][3], 20);
                        // Walking left, a ball on a single-screen map turns at x 0. On larger maps
                        // the camera scrolls left with the ball while it is within 50 pixels of
                        // the left edge; once scrollX is 0 the ball walks to x 0 and turns.
                        if (levelMap.length <= 8) {
                            if (ball.x > 0) {
                                ball.x -= 2;
                                if (animParity == 0) {
                                    animFrame = (animFrame + 1) % 2;
                                }
                            } else {
                                ball.state = 1;
                            }
                        } else if (ball.x - scrollX <= 50) {
                            if (scrollX > 0) {
                                ball.x -= 2;
                                scrollX -= 2;
                                if (animParity == 0) {
                                    animFrame = (animFrame + 1) % 2;
                                }
                            }
                            if (scrollX == 0) {
                                if (ball.x > 0) {
                                    ball.x -= 2;
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                } else {
                                    ball.state = 1;
                                }
                            }
                        } else {
                            ball.x -= 2;
                            if (animParity == 0) {
                                animFrame = (animFrame + 1) % 2;
                            }
                        }
                        // Both floor samples open (both 0 or both 5) send the ball to the ledge
                        // state with dropFlag 1.
                        if (levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 0
                                && levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 0
                                || levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 5
                                && levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 5) {
                            ball.state = 4;
                            dropFlag = 1;
                        }
                        // A wall code in the tile at the ball's top-left turns it to walk right.
                        if (levelMap[ball.y / 16][ball.x / 16] == 6 || levelMap[ball.y / 16][ball.x / 16] == 1
                                || levelMap[ball.y / 16][ball.x / 16] == 3 || levelMap[ball.y / 16][ball.x / 16] == 4
                                || levelMap[ball.y / 16][ball.x / 16] == 8) {
                            ball.state = 1;
                        }
                        // A nudge from the fairy on either side turns the ball, and the break
                        // skips the remaining checks for this frame.
                        if (fairy.pushing && fairy.facing == 1 && (ball.x <= fairy.x + 27 && ball.x >= fairy.x + 27 - 18
                                && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                            ball.state = 1;
                            break;
                        }
                        if (fairy.pushing && fairy.facing == 0 && (fairy.x <= ball.x + ball.width + 9 && fairy.x >= ball.x - 9
                                && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                            ball.state = 1;
                            break;
                        }
                        // A vine tile (2) near the ball's centre starts a climb that resumes
                        // walking left, with x snapped to the tile column.
                        if (levelMap[(ball.y + ball.width / 2) / 16][(ball.x + ball.height / 2 + 4) / 16] == 2) {
                            ball.state = 2;
                            ball.resumeState = 0;
                            ball.x = (ball.x + ball.height / 2) / 16 * 16;
                        }
                        // Meeting the plank puts the ball on it (state 9), positioned on the
                        // plank's top.
                        if (fairy.form == 1 && (ball.x >= fairy.x + 5 - ball.width && ball.x <= fairy.x + 5 + 17
                                && ball.y >= fairy.y + 3 - ball.height && ball.y <= fairy.y + 3 + 8)) {
                            ball.state = 9;
                            ball.x = fairy.x + 5;
                            ball.y = fairy.y - ball.height + 3;
                        }
                        // The gun's catch zone for a ball walking left is just left of the bomb;
                        // trapSide 0 makes the ball walk left again after landing.
                        if (fairy.form == 3 && (ball.x <= propX && ball.x >= propX - ball.width && ball.y >= propY - 5 - ball.height
                                && ball.y <= propY - 5 + 17)) {
                            ball.x = propX;
                            trapSide = 0;
                            ball.state = 3;
                        }
                        // Meeting the cloud puts the ball on it (state 9), lined up with the
                        // cloud's x.
                        if (fairy.form == 7 && (ball.x >= fairy.x - ball.width && ball.x <= fairy.x + 16
                                && ball.y >= fairy.y - ball.height && ball.y <= fairy.y + 3 + 8)) {
                            ball.state = 9;
                            ball.x = fairy.x;
                        }
                        break;
                    case 1:
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, eggFrames[animFrame][0], eggFrames[animFrame][1], eggFrames[animFrame][2], eggFrames[animFrame][3], 20);
                        // Walking right on a single-screen map turns the ball at x 112, or earlier
                        // on a wall code just past its right side.
                        if (levelMap.length <= 8) {
                            if (ball.x < 112) {
                                ball.x += 2;
                                if (animParity == 0) {
                                    animFrame = (animFrame + 1) % 2;
                                }
                                try {
                                    if (levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 1
                                            || levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 8
                                            || levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 3
                                            || levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 4
                                            || levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 6) {
                                        ball.state = 0;
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                ball.state = 0;
                            }
                        } else {
                            // On larger maps the camera scrolls right with the ball while it is
                            // within 60 pixels of the right edge and scrollX is below 64. From
                            // scrollX 64 on, the ball walks to within its width plus 3 pixels of
                            // the edge and then turns.
                            if (scrollX < 64) {
                                if (ball.x - scrollX >= screenWidth - 60) {
                                    ball.x += 2;
                                    scrollX += 2;
                                    if (levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 1
                                            || levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 3) {
                                        ball.state = 0;
                                    }
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                } else {
                                    ball.x += 2;
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                    if (levelMap[(ball.y + ball.height / 2) / 16][(ball.x + ball.width) / 16] == 1
                                            || levelMap[(ball.y + ball.height / 2) / 16][(ball.x + ball.width) / 16] == 8
                                            || levelMap[(ball.y + ball.height / 2) / 16][(ball.x + ball.width) / 16] == 3
                                            || levelMap[(ball.y + ball.height / 2) / 16][(ball.x + ball.width) / 16] == 4
                                            || levelMap[(ball.y + ball.height / 2) / 16][(ball.x + ball.width) / 16] == 6) {
                                        ball.state = 0;
                                    }
                                }
                            }
                            if (scrollX == 64) {
                                if (ball.x - scrollX < screenWidth - ball.width - 3) {
                                    ball.x += 2;
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                    if (levelMap[ball.y / 16][(ball.x + ball.width) / 16] == 1) {
                                        ball.state = 0;
                                    }
                                } else {
                                    ball.state = 0;
                                }
                            }
                        }
                        if (fairy.form == 1 && (ball.x >= fairy.x + 5 - ball.width && ball.x <= fairy.x + 5 + 17
                                && ball.y >= fairy.y + 3 - ball.height && ball.y <= fairy.y + 3 + 8)) {
                            ball.state = 9;
                            ball.x = fairy.x + 5;
                            ball.y = fairy.y - ball.height + 3;
                        }
                        if (fairy.pushing && fairy.facing == 1 && (ball.x <= fairy.x + 27 && ball.x >= fairy.x + 27 - 18
                                && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                            ball.state = 0;
                            break;
                        }
                        if (fairy.pushing && fairy.facing == 0 && (fairy.x <= ball.x + ball.width && fairy.x >= ball.x - 9
                                && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                            ball.state = 0;
                            break;
                        }
                        // Open floor under both sample points sends the ball to the ledge state
                        // with dropFlag 0 and x snapped to the tile boundary ahead.
                        if (levelMap[(ball.y + ball.height) / 16][(ball.x + 3) / 16] == 0
                                && levelMap[(ball.y + ball.height) / 16][(ball.x + fairy.width) / 16] == 0) {
                            ball.state = 4;
                            ball.x = (ball.x + ball.width) / 16 * 16;
                            dropFlag = 0;
                        }
                        if (levelMap[(ball.y + ball.height) / 16][(ball.x + 3) / 16] == 5
                                && levelMap[(ball.y + ball.height) / 16][(ball.x + fairy.width) / 16] == 5) {
                            ball.state = 4;
                            ball.x = (ball.x + ball.width) / 16 * 16;
                            dropFlag = 0;
                        }
                        // The gun's catch zone for a ball walking right sits 15 to 25 pixels right
                        // of the bomb; trapSide 1 makes the ball walk right after landing.
                        if (fairy.form == 3 && (ball.x <= propX + 15 + 10 && ball.x >= propX - ball.width + 15
                                && ball.y >= propY - 5 - ball.height && ball.y <= propY - 5 + 17)) {
                            trapSide = 1;
                            ball.state = 3;
                            ball.x = propX;
                        }
                        // A vine tile under the ball's front starts a climb that resumes walking
                        // right.
                        if (levelMap[ball.y / 16][(ball.x + 5) / 16] == 2) {
                            ball.state = 2;
                            ball.resumeState = 1;
                        }
                        break;
                    case 2:
                        // Climbing rises 3 pixels on even frames on single-screen maps and 2
                        // pixels per frame on larger maps, scrolling up within 45 pixels of the
                        // top. It goes on while the tile just below the ball's centre is not open
                        // and returns to the saved direction once that tile is open.
                        if (levelMap.length <= 8) {
                            if (animParity == 0) {
                                ball.y -= 3;
                                animFrame = (animFrame + 1) % 2;
                            }
                        } else if (ball.y - scrollY <= 45) {
                            if (scrollY > 0) {
                                ball.y -= 2;
                                scrollY -= 2;
                                if (animParity == 0) {
                                    animFrame = (animFrame + 1) % 2;
                                }
                            }
                            if (scrollY == 0) {
                                if (ball.y > 0) {
                                    ball.y -= 2;
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                } else {
                                    ball.state = 1;
                                }
                            }
                        } else {
                            ball.y -= 2;
                            if (animParity == 0) {
                                animFrame = (animFrame + 1) % 2;
                            }
                        }
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, eggFrames[animFrame][0], eggFrames[animFrame][1], eggFrames[animFrame][2], eggFrames[animFrame][3], 20);
                        if (levelMap[(ball.y + ball.width / 2 + 8) / 16][(ball.x + ball.height / 2) / 16] != 0
                                && levelMap[(ball.y + ball.width / 2 + 8) / 16][(ball.x + ball.height / 2) / 16] != 5) {
                            break;
                        }
                        ball.state = ball.resumeState;
                        break;
                    case 3:
                        // A launch rises 4 pixels per frame, with the camera following at 2 near
                        // the top. After 13 frames, 52 pixels unless stopped at the top, the ball
                        // starts falling.
                        if (levelMap.length <= 8) {
                            ball.y -= 4;
                            if (animParity == 0) {
                                animFrame = (animFrame + 1) % 2;
                            }
                        } else if (ball.y - scrollY <= 45) {
                            if (scrollY > 0) {
                                ball.y -= 4;
                                scrollY -= 2;
                                if (animParity == 0) {
                                    animFrame = (animFrame + 1) % 2;
                                }
                            }
                            if (scrollY == 0) {
                                if (ball.y > 0) {
                                    ball.y -= 4;
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                } else {
                                    ball.state = 1;
                                }
                            }
                        } else {
                            ball.y -= 4;
                            if (animParity == 0) {
                                animFrame = (animFrame + 1) % 2;
                            }
                        }
                        launchFrames++;
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, eggFrames[animFrame][0], eggFrames[animFrame][1], eggFrames[animFrame][2], eggFrames[animFrame][3], 20);
                        if (launchFrames > 12) {
                            ball.state = 5;
                            launchFrames = 0;
                        }
                        break;
                    case 4:
                        // At a ledge the ball waits six frames, drawn from the walk sheet
                        // (dropFlag 0) or the chick frames (dropFlag 1). A nudge in that time
                        // sends it walking back the way it came; without one it falls.
                        if (dropFlag == 0) {
                            drawClipped(imageEggWalk, ball.x - scrollX, ball.y - scrollY, chickWalkFrames[wingFrame][0], chickWalkFrames[wingFrame][1], chickWalkFrames[wingFrame][2], chickWalkFrames[wingFrame][3], 20);
                            if (fairy.pushing && fairy.facing == 1 && (ball.x <= fairy.x + 27 && ball.x >= fairy.x + 27 - 18
                                    && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                                ball.state = 0;
                                break;
                            }
                            if (fairy.pushing && fairy.facing == 0 && (fairy.x <= ball.x + ball.width && fairy.x >= ball.x - 9
                                    && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                                ball.state = 0;
                                break;
                            }
                        } else {
                            drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, chickFrames[wingFrame][0], chickFrames[wingFrame][1], chickFrames[wingFrame][2], chickFrames[wingFrame][3], 20);
                            if (fairy.pushing && fairy.facing == 1 && (ball.x <= fairy.x + 27 && ball.x >= fairy.x + 27 - 18
                                    && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                                ball.state = 1;
                                break;
                            }
                            if (fairy.pushing && fairy.facing == 0 && (fairy.x <= ball.x + ball.width + 9 && fairy.x >= ball.x - 9
                                    && ball.y <= fairy.y + 9 && ball.y >= fairy.y - ball.height)) {
                                ball.state = 1;
                                break;
                            }
                        }
                        wingFrame = (wingFrame + 1) % 2;
                        fallFrames++;
                        if (fallFrames > 5) {
                            ball.state = 5;
                            fallFrames = 0;
                        }
                        break;
                    case 5:
                        // Falling plays the fall sound on every frame while sound is on. The fall
                        // ends on a wall, vine or support code under the ball, and the ball then
                        // walks in the direction held in trapSide; the 4-pixel drop still applies
                        // in the frame the landing is found.
                        if (soundEnabled) {
                            playSound(4, soundFall, 1);
                        }
                        if (levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 1
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 6
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 3
                                || levelMap[(ball.y + ball.height + 3) / 16][(ball.x + ball.width) / 16] == 1
                                || levelMap[(ball.y + ball.height + 3) / 16][(ball.x + ball.width) / 16] == 6
                                || levelMap[(ball.y + ball.height + 3) / 16][(ball.x + ball.width) / 16] == 8
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 8
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 2) {
                            ball.state = trapSide;
                        }
                        if (levelMap.length <= 8) {
                            ball.y += 4;
                        } else if (scrollY < 64) {
                            if (ball.y - scrollY >= screenHeight - 50) {
                                scrollY += 4;
                                ball.y += 4;
                            } else {
                                ball.y += 4;
                            }
                        } else {
                            ball.y += 4;
                        }
                        // A plank or cloud below catches the ball into state 9.
                        if (fairy.form == 1 && (ball.x >= fairy.x + 5 - ball.width && ball.x <= fairy.x + 5 + 17
                                && ball.y >= fairy.y + 3 - ball.height && ball.y <= fairy.y + 3 + 8)) {
                            ball.state = 9;
                            ball.y = fairy.y - ball.height + 3;
                        }
                        if (fairy.form == 7 && (ball.x >= fairy.x - ball.width && ball.x <= fairy.x + 16
                                && ball.y >= fairy.y - ball.height && ball.y <= fairy.y + 3 + 8)) {
                            ball.state = 9;
                            ball.x = fairy.x;
                            ball.y = fairy.y - ball.height + 1;
                        }
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, 72, 0, 19, 20, 20);
                        break;
                    case 6:
                        // Dying plays the death sound, sinks the ball 3 pixels per frame and sets
                        // alive to false, which stops fairy input, pickups and exits. Once the
                        // ball is 20 pixels below the view a life is lost; with none left the game
                        // is over, otherwise state 7 restarts the level.
                        if (soundEnabled) {
                            playSound(1, soundDeath, 1);
                        }
                        ball.y += 3;
                        ball.alive = false;
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, 72, 0, 19, 20, 20);
                        if (ball.y - scrollY > screenHeight + 20) {
                            ball.lives--;
                            if (ball.lives <= 0) {
                                screenState = STATE_GAME_OVER;
                                break;
                            }
                            ball.state = 7;
                        }
                        break;
                    case 7:
                        // A restart rebuilds the level, which restores its tile map, props and
                        // enemies, and the ball waits again in state 12; the score and the
                        // remaining lives carry over.
                        levelBuilt = false;
                        ball.state = 12;
                        fairy.form = 0;
                        levelTimeLeft = 24;
                        ball.alive = true;
                        enemies.removeAllElements();
                        break;
                    case 8:
                        // The sparks lift the ball and the fairy together by 2 pixels while the
                        // tile above is open and the ball is more than 10 pixels below the top of
                        // the view; on single-screen maps this happens only on even frames.
                        if (ball.y - scrollY > 10 && (levelMap[(ball.y - 8) / 16][(ball.x + 10) / 16] == 0
                                || levelMap[(ball.y - 8) / 16][(ball.x + 10) / 16] == 5)) {
                            if (levelMap.length <= 8) {
                                if (animParity == 0) {
                                    ball.y -= 2;
                                    fairy.y -= 2;
                                    animFrame = (animFrame + 1) % 2;
                                }
                            } else if (ball.y - scrollY <= 45) {
                                if (scrollY > 0) {
                                    ball.y -= 2;
                                    fairy.y -= 2;
                                    scrollY -= 2;
                                    if (animParity == 0) {
                                        animFrame = (animFrame + 1) % 2;
                                    }
                                }
                                if (scrollY == 0) {
                                    if (ball.y > 0) {
                                        ball.y -= 2;
                                        fairy.y -= 2;
                                        if (animParity == 0) {
                                            animFrame = (animFrame + 1) % 2;
                                        }
                                    } else {
                                        ball.state = 1;
                                    }
                                }
                            } else {
                                ball.y -= 2;
                                fairy.y -= 2;
                                if (animParity == 0) {
                                    animFrame = (animFrame + 1) % 2;
                                }
                            }
                        }
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, 72, 0, 19, 20, 20);
                        drawClipped(imageSparks, ball.x - scrollX + 4, ball.y - scrollY - 8, 15 * bobFrame, 0, 15, 10, 20);
                        bobFrame = (bobFrame + 1) % 2;
                        break;
                    case 9:
                        // While riding, the ball is drawn 15 pixels above the fairy's y and ball.y
                        // is not read; the fairy movement code moves ball.x.
                        drawClipped(imageEgg, ball.x - scrollX, fairy.y - scrollY - 15, 72, 0, 19, 20, 20);
                        break;
                    case 10:
                        // Sliding right off a plank or cloud keeps the same height, moving 2
                        // pixels per frame, until the tile under the ball's left foot is 1, 3, 4,
                        // 6 or 8; the ball then walks right.
                        ball.x += 2;
                        if (levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 1
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 3
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 4
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 6
                                || levelMap[(ball.y + ball.height) / 16][ball.x / 16] == 8) {
                            ball.state = 1;
                        }
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, eggFrames[animFrame][0], eggFrames[animFrame][1], eggFrames[animFrame][2], eggFrames[animFrame][3], 20);
                        if (animParity == 0) {
                            animFrame = (animFrame + 1) % 2;
                        }
                        break;
                    case 11:
                        ball.x -= 2;
                        // Sliding left ends on the same codes under the ball's right foot, and the
                        // ball then walks left.
                        if (levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 1
                                || levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 3
                                || levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 4
                                || levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 6
                                || levelMap[(ball.y + ball.height) / 16][(ball.x + ball.width) / 16] == 8) {
                            ball.state = 0;
                        }
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, eggFrames[animFrame][0], eggFrames[animFrame][1], eggFrames[animFrame][2], eggFrames[animFrame][3], 20);
                        if (animParity == 0) {
                            animFrame = (animFrame + 1) % 2;
                        }
                        break;
                    case 12:
                        // The ball waits 31 frames, about three seconds, before it starts walking
                        // left.
                        startWaitFrames++;
                        if (startWaitFrames > 30) {
                            ball.state = 0;
                            startWaitFrames = 0;
                        }
                        drawClipped(imageEgg, ball.x - scrollX, ball.y - scrollY, 56, 0, 16, 20, 20);
                        break;
                    default:
                        break;
                }
                // Touching a nail kills the chick.
                for (int i = 0; i < propMap.length; i++) {
                    // Column 4 is not read here, and the test box sits 4 pixels below the nail's
                    // top.
                    if (propMap[i][5] == 4 && ball.x >= propMap[i][0] - ball.width && ball.x <= propMap[i][0] + propMap[i][2]
                            && ball.y >= propMap[i][1] + 4 - ball.height && ball.y <= propMap[i][1] + 4 + propMap[i][3]) {
                        ball.state = 6;
                        break;
                    }
                }
                // The fairy is drawn by form, and some forms end their action or trigger effects
                // here, after the ball logic. A nudge therefore lasts one frame: input sets
                // pushing, the ball states test it, and the form 0 branch clears it after drawing
                // the wide pose.
                switch (fairy.form) {
                    case 0:
                        // Form 0 turns toward the ball once the ball is wholly past its other
                        // side, and bobs one pixel up on two of every three frames.
                        if (fairy.facing == 0) {
                            if (ball.x > fairy.x + fairy.width) {
                                fairy.facing = 1;
                            }
                        } else if (fairy.x > ball.x + ball.width) {
                            fairy.facing = 0;
                        }
                        if (fairy.facing == 0) {
                            if (!fairy.pushing) {
                                if (frameCounter % 3 == 0) {
                                    drawClipped(imageGhost, fairy.x - scrollX, fairy.y - scrollY, 28, 0, 19, 17, 20);
                                    break;
                                }
                                drawClipped(imageGhost, fairy.x - scrollX, fairy.y - scrollY - 1, 28, 0, 19, 17, 20);
                                break;
                            }
                            drawClipped(imageGhost, fairy.x - 9 - scrollX, fairy.y - 1 - scrollY, 0, 0, 28, 17, 20);
                            fairy.pushing = false;
                            break;
                        }
                        if (!fairy.pushing) {
                            if (frameCounter % 3 == 0) {
                                drawClipped(imageGhostAlt, fairy.x - scrollX, fairy.y - scrollY, 0, 0, 19, 17, 20);
                                break;
                            }
                            drawClipped(imageGhostAlt, fairy.x - scrollX, fairy.y - scrollY - 1, 0, 0, 19, 17, 20);
                            break;
                        }
                        drawClipped(imageGhostAlt, fairy.x - scrollX, fairy.y - 1 - scrollY, 19, 0, 28, 17, 20);
                        fairy.pushing = false;
                        break;
                    case 1:
                        g.drawImage(imagePlank, fairy.x - scrollX, fairy.y - scrollY, 0);
                        break;
                    case 2:
                        // Forms 2, 4 and 6 share animTicks; the swing lasts 4 frames for form 2, 3
                        // frames for form 4 and 2 frames for form 6.
                        if (!fairy.acting) {
                            drawClipped(imageHold, fairy.x - scrollX, fairy.y - scrollY, 22, 0, 11, 35, 0);
                        }
                        if (fairy.acting) {
                            drawClipped(imageHold, fairy.x - 15 - scrollX, fairy.y - scrollY, 0, 0, 22, 35, 0);
                            animTicks++;
                            if (animTicks > 3) {
                                fairy.acting = false;
                                animTicks = 0;
                            }
                        }
                        break;
                    case 3:
                        // The gun is drawn at the saved bomb position; while a live ball is in its
                        // mouth it alternates frames and plays the cannon sound.
                        drawClipped(imageGun, propX - scrollX, propY - 5 - scrollY, 16, 0, 16, 20, 0);
                        if (ball.x <= propX + 10 && ball.x >= propX - ball.width + 15 && ball.y >= propY - 5 - ball.height
                                && ball.y <= propY - 5 + 17 && ball.alive) {
                            drawClipped(imageGun, propX - scrollX, propY - 5 - scrollY, 16 * bobFrame, 0, 16, 20, 0);
                            if (soundEnabled) {
                                playSound(0, soundCannon, 1);
                            }
                        }
                        bobFrame = (bobFrame + 1) % 2;
                        break;
                    case 4:
                        if (!fairy.acting) {
                            drawClipped(imageSinker, fairy.x - scrollX, fairy.y - scrollY, 0, 0, 21, 21, 0);
                            break;
                        }
                        drawClipped(imageSinker, fairy.x - scrollX, fairy.y + 8 - scrollY, 21, 0, 25, 21, 0);
                        animTicks++;
                        if (animTicks > 2) {
                            fairy.acting = false;
                            animTicks = 0;
                        }
                        // Smashing breaks scrap tiles below into passable ones.
                        if ((fairy.y + 8 + 16) / 16 < levelMap.length) {
                            if (levelMap[(fairy.y + 8 + 16) / 16][fairy.x / 16] == 3) {
                                g.drawImage(imageScrapB11, fairy.x / 16 * 16 - scrollX, (fairy.y + 8 + 16) / 16 * 16 - scrollY, Graphics.LEFT | Graphics.TOP);
                                levelMap[(fairy.y + 8 + 16) / 16][fairy.x / 16] = 5;
                            }
                            if (levelMap[(fairy.y + 8 + 16) / 16][(fairy.x + 9) / 16] == 3) {
                                g.drawImage(imageScrapB11, (fairy.x + 9) / 16 * 16 - scrollX, (fairy.y + 8 + 16) / 16 * 16 - scrollY,
                                        Graphics.LEFT | Graphics.TOP);
                                levelMap[(fairy.y + 8 + 16) / 16][(fairy.x + 9) / 16] = 5;
                            }
                            if (levelMap[(fairy.y + 8 + 16) / 16][fairy.x / 16] == 8) {
                                g.drawImage(imageScrapB01, fairy.x / 16 * 16 - scrollX, (fairy.y + 8 + 16) / 16 * 16 - scrollY, Graphics.LEFT | Graphics.TOP);
                                levelMap[(fairy.y + 8 + 16) / 16][fairy.x / 16] = 5;
                            }
                            if (levelMap[(fairy.y + 8 + 16) / 16][(fairy.x + 9) / 16] == 8) {
                                g.drawImage(imageScrapB01, (fairy.x + 9) / 16 * 16 - scrollX, (fairy.y + 8 + 16) / 16 * 16 - scrollY,
                                        Graphics.LEFT | Graphics.TOP);
                                levelMap[(fairy.y + 8 + 16) / 16][(fairy.x + 9) / 16] = 5;
                            }
                        }
                        break;
                    case 5:
                        drawClipped(imageSparks, fairy.x - scrollX, fairy.y - scrollY, 15 * bobFrame, 0, 15, 10, 0);
                        bobFrame = (bobFrame + 1) % 2;
                        // A live ball under the sparks switches the fairy to form 8 and the ball
                        // to state 8, so the two rise together.
                        if (ball.alive && (ball.x >= fairy.x - ball.width + 10 && ball.x <= fairy.x + 14
                                && ball.y >= fairy.y - ball.height && ball.y <= fairy.y + 10)) {
                            fairy.form = 8;
                            ball.state = 8;
                        }
                        break;
                    case 6:
                        if (!fairy.acting) {
                            drawClipped(imageFlap, fairy.x - scrollX, fairy.y - scrollY, 0, 0, 20, 20, 0);
                            break;
                        }
                        drawClipped(imageFlapFlying, fairy.x - scrollX, fairy.y + 20 - scrollY, 0, 0, 20, 20, 0);
                        animTicks++;
                        if (animTicks >= 2) {
                            fairy.acting = false;
                            animTicks = 0;
                        }
                        break;
                    case 7:
                        g.drawImage(imageCloud, fairy.x - scrollX, fairy.y - scrollY, 0);
                        break;
                    default:
                        break;
                }
                // Pickups and exits count only for a live ball. An apple adds 50 and is hidden, at
                // most one per frame. An exit gate clears the enemies, advances the level and
                // shows the level intro, which then saves progress.
                if (ball.alive) {
                    for (int i = 0; i < propMap.length; i++) {
                        if (propMap[i][5] == 2) {
                            if (propMap[i][4] == 0 && (ball.x <= propMap[i][0] + propMap[i][2] && ball.x >= propMap[i][0] - ball.width
                                    && ball.y <= propMap[i][1] + propMap[i][3] && ball.y >= propMap[i][1] - ball.height)) {
                                propMap[i][4] = 1;
                                score += 50;
                                break;
                            }
                        } else if (propMap[i][5] == 3 && (ball.x <= propMap[i][0] + propMap[i][2] - 5
                                && ball.x >= propMap[i][0] - ball.width && ball.y <= propMap[i][1] + propMap[i][3]
                                && ball.y >= propMap[i][1] - ball.height)) {
                            enemies.removeAllElements();
                            levelBuilt = false;
                            screenState = STATE_LEVEL_INTRO;
                            fairy.form = 0;
                            ball.state = 12;
                            level++;
                        }
                    }
                }
                // The timer loses one unit whenever frameCounter is a multiple of 50, and at zero
                // the time-up screen follows.
                if (frameCounter % 50 == 0) {
                    levelTimeLeft--;
                }
                if (levelTimeLeft <= 0) {
                    screenState = STATE_TIME_UP;
                }
                // Score bar: the frame, one 6-pixel life icon per life spaced 8 pixels apart from
                // centerX - 3, a label, four score digits 9 pixels apart, and the time bar at 2
                // pixels per remaining unit, so 10 units draw 20 pixels.
                drawClipped(imageScoreBar, 1, 0, 0, 0, 58, 10, 0);
                if (ball.lives == 1) {
                    drawClipped(imageScoreBar, centerX - 3, 0, 59, 0, 6, 10, 0);
                }
                if (ball.lives == 2) {
                    drawClipped(imageScoreBar, centerX - 3, 0, 59, 0, 6, 10, 0);
                    drawClipped(imageScoreBar, centerX + 5, 0, 59, 0, 6, 10, 0);
                }
                if (ball.lives == 3) {
                    drawClipped(imageScoreBar, centerX - 3, 0, 59, 0, 6, 10, 0);
                    drawClipped(imageScoreBar, centerX + 5, 0, 59, 0, 6, 10, 0);
                    drawClipped(imageScoreBar, centerX + 13, 0, 59, 0, 6, 10, 0);
                }
                drawClipped(imageScoreBar, centerX + 23 - 3, 0, 86, 0, 9, 10, 0);
                drawScoreDigit(score / 1000, centerX + 33 - 3, 1);
                drawScoreDigit(score % 1000 / 100, centerX + 42 - 3, 1);
                drawScoreDigit(score % 100 / 10, centerX + 51 - 3, 1);
                drawScoreDigit(score % 10, centerX + 60 - 3, 1);
                drawClipped(imageTimeBar, 10, 3, 0, 0, 48 - 2 * (24 - levelTimeLeft), 3, 0);
                break;
            }
            case STATE_SETTINGS_MENU:
                // The current sound choice is preselected. addCommand has no effect for a command
                // the list already holds, so repeated visits leave a single Back.
                settingsMenu.addCommand(backCommand);
                settingsMenu.setCommandListener(this);
                if (soundEnabled) {
                    settingsMenu.setSelectedIndex(0, true);
                } else {
                    settingsMenu.setSelectedIndex(1, true);
                }
                display.setCurrent(settingsMenu);
                break;
            case STATE_INTRO:
                tickFrame();
                // The font height is read on the first intro frame and the logo drawn on the
                // second. The paint that finds introStep at 8, the ninth, opens the main menu and
                // resets frameCounter for play.
                if (frameCounter == 1) {
                    fontHeight = g.getFont().getHeight();
                } else if (frameCounter == 2) {
                    drawLogo(g);
                }
                if (introStep == 8) {
                    screenState = STATE_MAIN_MENU;
                    frameCounter = 0;
                    break;
                }
                introStep++;
                break;
            case STATE_GAME_OVER:
                // Game over sends a score above the tenth table entry to the name prompt, which
                // later offers the upload. Otherwise a score above 50 goes to the upload question
                // and a lower one to the main menu, and on both of those paths the reached level
                // is saved.
                if (score > HighScores.scores[9]) {
                    screenState = STATE_RANK_NAME;
                    break;
                }
                enemies.removeAllElements();
                if (score > 50) {
                    screenState = STATE_UPLOAD_ASK;
                } else {
                    screenState = STATE_MAIN_MENU;
                }
                saveProgress();
                break;
            case STATE_LOADING:
                // Loading moves one step per frame: steps 1 to 5 show 20% to 100% and load the
                // image batches, and step 6 moves on to the intro.
                loadStep++;
                if (!logoReleased) {
                    imageTitle = null;
                    imageBbmfLogo = null;
                    logoReleased = true;
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(COLOR_WHITE);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                if (loadStep < 6) {
                    g.drawString("Loading....." + loadStep * 20 + "%",
                            getWidth() / 2, getHeight() / 2 + 18 + 20, Graphics.HCENTER | Graphics.TOP);
                    loadImages();
                    break;
                }
                screenState = STATE_INTRO;
                break;
            case STATE_RANK:
                // The Rank form lists the top five table entries, name then score.
                rankForm = new Form("Rank");
                rankForm.append(HighScores.names[0] + "   " + HighScores.scores[0] + "score\n");
                rankForm.append(HighScores.names[1] + "   " + HighScores.scores[1] + "score\n");
                rankForm.append(HighScores.names[2] + "   " + HighScores.scores[2] + "score\n");
                rankForm.append(HighScores.names[3] + "   " + HighScores.scores[3] + "score\n");
                rankForm.append(HighScores.names[4] + "   " + HighScores.scores[4] + "score\n");
                rankBackCommand = new Command("Back", Command.BACK, 1);
                rankForm.addCommand(rankBackCommand);
                rankForm.setCommandListener(this);
                display.setCurrent(rankForm);
                break;
            case STATE_PAUSE:
                // Pause draws only a framed label at the centre, with the box height set by
                // fontHeight; no game logic runs until the pause key resumes.
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setColor(COLOR_WHITE);
                graphics.fillRect(centerX - 40, centerY - 2 - fontHeight / 2, 80, fontHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(centerX - 40, centerY - 2 - fontHeight / 2, 79, fontHeight + 3);
                graphics.drawString("PAUSE", centerX, centerY - fontHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                break;
            case STATE_TIME_UP:
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setColor(COLOR_WHITE);
                graphics.fillRect(centerX - 40, centerY - 2 - fontHeight / 2, 80, fontHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(centerX - 40, centerY - 2 - fontHeight / 2, 79, fontHeight + 3);
                graphics.drawString("Time is up \uff01", centerX + 2, centerY - fontHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                // After 31 frames a score above 50 goes through game over, which may ask for a
                // name or an upload; otherwise enemies are cleared and the main menu returns.
                timeUpFrames++;
                if (timeUpFrames > 30) {
                    timeUpFrames = 0;
                    if (score > 50) {
                        screenState = STATE_GAME_OVER;
                        break;
                    }
                    enemies.removeAllElements();
                    screenState = STATE_MAIN_MENU;
                }
                break;
            case STATE_UPLOAD_FAILED:
                g.setColor(COLOR_WHITE);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);
                g.drawString("\u4e0a\u4f20\u5931\u8d25!", 64, 64, Graphics.TOP | Graphics.HCENTER);
                // The message stays for 16 frames, and then the main menu returns.
                uploadFailFrames++;
                if (uploadFailFrames > 15) {
                    uploadFailFrames = 0;
                    screenState = STATE_MAIN_MENU;
                }
                break;
            case STATE_UPLOADING:
                g.setColor(COLOR_WHITE);
                // Fills a fixed 128-by-128 area and centres the text at x 64.
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                g.drawString("\u4e0a\u4f20\u4e2d...", 64, 64, Graphics.TOP | Graphics.HCENTER);
                // canUpload limits this to one upload per visit, even though paint runs every
                // frame. The upload runs on its own thread, so paint goes on while it waits.
                if (canUpload) {
                    // The query carries the game name, the URL-encoded player name, the score and
                    // kind 0; it is final so the anonymous thread can read it.
                    final String query = "GameName=angeldefending&PlayerName=" + urlEncode(playerName) + "&Score="
                            + score + "&Kind=" + 0;
                    uploadResponse = null;
                    new Thread() {
                        public void run() {
                            uploadScore(query);
                        }
                    }.start();
                    canUpload = false;
                }
                uploadFrames++;
                // The state waits for about 100 frames, or roughly ten seconds at 100 ms per
                // frame, and until the reply has come, before it reads the reply.
                if (uploadFrames > 100 && uploadResponse != null) {
                    uploadFrames = 0;
                    canUpload = true;
                    screenState = STATE_UPLOAD_RESULT;
                }
                break;
            case STATE_UPLOAD_RESULT:
                g.setColor(COLOR_WHITE);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);
                g.drawString("\u4e0a\u4f20\u4e2d...", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                System.out.println("resMessage : " + uploadResponse.toString());
                // Only the exact reply "OK" counts as success; any other text, including "ERROR!"
                // from a failed request, leads to the failure screen.
                if (uploadResponse.equals("OK")) {
                    screenState = STATE_MAIN_MENU;
                    break;
                }
                screenState = STATE_UPLOAD_FAILED;
                break;
            case STATE_UPLOAD_ASK:
                // The question is answered with keys 1 and 2, which keyPressed handles.
                drawStripedBackground(g);
                graphics.setColor(0);
                graphics.drawString("\u8981\u4e0a\u4f20", centerX, centerY - 30, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u5206\u6570\u5417?", centerX, centerY - 14, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("1.\u662f / 2.\u4e0d\u662f", centerX, centerY + 2, Graphics.HCENTER | Graphics.TOP);
                break;
            case STATE_NAME_INPUT:
                // Building the form makes it current and hides the canvas, so the form is built
                // once per visit.
                showNameInput();
                break;
            case STATE_NO_RECORD:
                // Shown when Resume finds no saved level above 1; it returns to the main menu
                // after 16 frames.
                g.setColor(COLOR_WHITE);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString("No Record\uff0c", centerX, centerY - 30, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Read Failed\uff01", centerX, centerY - 14, Graphics.HCENTER | Graphics.TOP);
                gameOverFrames++;
                if (gameOverFrames > 15) {
                    screenState = STATE_MAIN_MENU;
                    gameOverFrames = 0;
                }
                break;
            case STATE_GAME_CLEAR:
                // Game clear checks for a rank entry first. Otherwise it shows the logo, loading
                // it again on each frame, for 20 frames, then stores level 20 as progress and
                // returns to the main menu.
                if (score > HighScores.scores[9]) {
                    screenState = STATE_RANK_NAME;
                    break;
                }
                imageBackground = null;
                try {
                    imageLogo = Image.createImage("/image/logo.png");
                } catch (Exception e1) {
                }
                drawLogo(g);
                clearFrames++;
                if (clearFrames >= 20) {
                    screenState = STATE_MAIN_MENU;
                    imageLogo = null;
                    level = 20;
                    saveProgress();
                    clearFrames = 0;
                }
                break;
            case STATE_RANK_NAME:
                showNameInput();
                break;
            default:
                break;
        }
    }

    void playSound(int soundIndex, byte playerIndex, int loops) {
        try {
            // Starts the player at playerIndex. Any exception, including one from a null slot left
            // by a failed load, is printed and dropped, so a missing sound does not stop the
            // frame.
            sounds[playerIndex].start();
        } catch (Exception e1) {
            System.out.println("e=" + e1);
            audioErrors = 0;
        }
    }

    // Percent-encodes a value for use in a query string.
    private static String urlEncode(String text) {
        byte[] bytes;
        try {
            // UTF-8 is used where the platform supports it, otherwise the default encoding.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            bytes = text.getBytes();
        }
        String hexDigits = "0123456789ABCDEF";
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            // Only ASCII letters and digits pass through unchanged; every other byte becomes %XX
            // in uppercase hex, so "a b" gives "a%20b" and "é" in UTF-8 gives "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                encoded.append((char) c);
            } else {
                encoded.append('%');
                encoded.append(hexDigits.charAt(c >> 4));
                encoded.append(hexDigits.charAt(c & 15));
            }
        }
        return encoded.toString();
    }

    // Sends the score query to the ranking server and stores the reply.
    public void uploadScore(String query) {
        String url = scoreUploadUrl + query;
        HttpConnection connection = null;
        DataInputStream stream = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // Opens the full URL, with the query appended, as one HTTP request and reads the reply
            // body.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            stream = new DataInputStream(connection.openDataInputStream());
            long length = connection.getLength();
            // When the server sends a length, that many reads are made; otherwise the body is read
            // to end of stream. Each byte becomes one char, so only single-byte text comes through
            // unchanged.
            if (length != -1L) {
                for (int i = 0; i < length; i++) {
                    int read;
                    if ((read = stream.read()) != -1) {
                        buffer.append((char) read);
                    }
                }
            } else {
                int read;
                while ((read = stream.read()) != -1) {
                    buffer.append((char) read);
                }
            }
            System.out.println("result : " + buffer.toString());
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            // Any failure replaces the reply with "ERROR!", which state 28 treats as a failed
            // upload.
            buffer = new StringBuffer("ERROR!");
        } finally {
            // Closing in finally also covers the error path; exceptions while closing are ignored
            // or printed.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e2) {
                System.out.println(e2.toString());
            }
        }
        // The reply is only set once the request has finished. State 27 waits for it, as state 28
        // dereferences it.
        uploadResponse = buffer.toString();
    }

    public void run() {
        // Frame loop: sleep about 100 ms, collect garbage, then request a full repaint. repaint
        // only queues the paint, so a frame takes the sleep plus however long paint runs.
        while (gameThread != null) {
            sleepMillis(100);
            System.gc();
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Builds a new name form on each call, titled by screenState for ranking or upload, with a
     * three-character field and Cancel and OK commands, and makes it current. commandAction reads
     * the form's first item back as the TextField.
     */
    public void showNameInput() {
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 2);
        if (screenState == STATE_RANK_NAME) {
            inputForm = new Form("Input in the rank");
        } else {
            inputForm = new Form("Input and upload");
        }
        nameField = new TextField("Enter name\uff1a", null, 3, TextField.EMAILADDR);
        inputForm.append(nameField);
        inputForm.addCommand(cancelCommand);
        inputForm.addCommand(okCommand);
        inputForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(inputForm);
    }

    // Stores the current level in the record store.
    public void saveProgress() {
        // Creates the store on first use. level is written as a single byte, its low 8 bits, which
        // loadProgress reads back with readByte.
        try {
            RecordStore store = RecordStore.openRecordStore("mpp", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).write(level);
            byte[] data = stream.toByteArray();
            // The first save with no known record adds one, which in a new store gets id 1, the
            // record loadProgress reads; later saves overwrite that record.
            if (progressRecordExists) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            progressRecordExists = true;
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    /**
     * Sets start positions in map pixels: ball x and y, then fairy x and y.
     */
    public void placeActors(int ballX, int ballY, int fairyX, int fairyY) {
        ball.setX(ballX);
        ball.setY(ballY);
        fairy.setX(fairyX);
        fairy.setY(fairyY);
    }

    // Inserts the current score into the sorted high-score table.
    public void insertHighScore() {
        // The scan stops at the first entry not above the score, so a new score that ties an older
        // one is placed above it; e.g. {500, 300, 100, ...} with a score of 300 gives i = 1.
        int i;
        for (i = 0; i < HighScores.scores.length && HighScores.scores[i] > score; i++) {
        }
        // i equals the table length when every entry is higher, and for a ten-entry table the
        // check against 10 then skips the insert. Otherwise the entries from i onward move down
        // one place and the last one drops off.
        if (i < 10) {
            for (int j = HighScores.scores.length - 1; j > i; j--) {
                HighScores.scores[j] = HighScores.scores[j - 1];
                HighScores.names[j] = HighScores.names[j - 1];
            }
            HighScores.scores[i] = score;
            HighScores.names[i] = playerName;
        }
    }
}

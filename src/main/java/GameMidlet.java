/*
 * Runs a small tile-based platform game on a MIDP phone. The MIDlet lifecycle, the game state,
 * resource loading, text drawing, menus, dialogs, saving and the level's actor lists all live here
 * as static members, driven by GameCanvas. GameCanvas calls paint, updateFrame, onKeyPressed and
 * onSoftKey. These dispatch on screenId (1 loading, 2 menu scene, 3 level), except that while a
 * message box is open (pendingAction non-zero) input and ticking go to the message and the box is
 * drawn on top. Every screen change goes through enterMode, which shows a loading screen and runs
 * one numbered loading step per frame before switching. Resources are numeric ids into
 * resourcePaths; each kind subtracts its own base id to find a slot in its arrays and is loaded
 * lazily on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the lone instance mainly exists so the platform has a MIDlet to
 * start; the constructor stores it in app for calls such as quit and vibrate.
 */
public final class GameMidlet extends MIDlet
{
    /**
     * Shared source for randomInt, randomBoolean and randomChance.
     */
    private static Random random = new Random();

    public static GameMidlet app;
    public static GameCanvas canvas;
    /**
     * Which screen paint, updateFrame and the key handlers dispatch to: 1 is the loading screen, 2
     * the menu scene on the menu map, 3 a level.
     */
    private static int screenId;
    public static int stage;
    /**
     * Set only by the first win, so continueAfterGame shows the bonus text once, after the win
     * message, instead of going back to the title.
     */
    private static boolean endingPending;
    /**
     * Non-zero while a message box is open. 1 is the end-of-game message, 2 the nickname entry, 3
     * a plain dialog; handlePendingAction reads it when the box is dismissed.
     */
    private static int pendingAction;
    private static boolean musicEnabled;
    /**
     * One flag per music slot, slot = resource id - 49; ensureMusicLoaded builds a player only
     * when the flag is 0.
     */
    private static final int[] midiLoaded = new int[15];
    private static Player[] midiPlayers = new Player[15];
    /**
     * Slot of the track started last, or -1 after it was stopped; playMusic uses it to stop the
     * old track before starting another.
     */
    private static int currentMusic;
    /**
     * Three rows of nine: [0..8] the first four bytes of the image resource (0 when unloaded),
     * [9..17] widths, [18..26] heights. Image ids 0..8 are their own slots.
     */
    private static int[] imageInfo = new int[27];
    private static Image[] images = new Image[9];
    /**
     * Five rows of six, one column per font slot (font id - 36): [0..5] type (-1 system font, -3
     * bitmap font, 0 not loaded), [6..11] spacing between glyphs, [12..17] baseline or line
     * spacing, [18..23] colour, [24..29] glyph sprite sheet slot.
     */
    private static int[] fontInfo = new int[30];
    private static final byte[][] fontWidths = new byte[6][];
    private static final byte[][] fontCharMaps = new byte[6][];
    private static final Font[] fonts = new Font[6];
    /**
     * Indexed by resource id. A path "/x:n" is entry n of the packed file "/x"; other paths are
     * whole files. Ids 0..8 are images (7 is also the tile sheet), 8..22 sprite sheets, 23..35
     * animations, 36..41 fonts, 42..48 maps, 49..63 music, 64 and 65 glyph tables.
     */
    private static final String[] resourcePaths = new String[] { "/a:3", "/a:2", "/a:1", "/b:6",
        "/c:2", "/d:2", "/e:2", "/f", "/b:2", "/b:3", "/b:4", "/g:10", "/g:8", "/g:12", "/g:0", "/g:16", "/g:2",
        "/g:14", "/g:4", "/g:18", "/g:22", "/g:6", "/g:20", "/b:5", "/g:11",
        "/g:9", "/g:13", "/g:1", "/g:17", "/g:3", "/g:15", "/g:5", "/g:19",
        "/g:23", "/g:7", "/g:21", "", "", "", "", "", "", "/a:0", "/c:0", "/c:1",
        "/d:0", "/d:1", "/e:0", "/e:1", "/g:37", "/g:24", "/g:38", "/g:25",
        "/g:26", "/g:27", "/g:28", "/g:29", "/g:30", "/g:31", "/g:32", "/g:33",
        "/g:34", "/g:35", "/g:36", "/b:0", "/b:1" };
    /**
     * With tileColumns, the grid that tile slot 0 cuts its image into: 1 column of 76 tiles, each
     * as wide as the image and a 76th of its height.
     */
    public static final int[] tileRows = new int[] { 76 };
    public static final int[] tileColumns = new int[] { 1 };
    /**
     * Loaded once by loadGlyphTables and shared by both bitmap fonts.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphMap;
    /**
     * Persisted in SettingsStore as three bytes, in the order musicOn, vibrationOn, endingSeen.
     */
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean endingSeen;
    /**
     * For each animation slot (id - 23), two shorts per frame: the frame's time and its start
     * offset into animData.
     */
    private static final short[][] animOffsets = new short[13][];
    private static final byte[][] animData = new byte[13][];
    /**
     * Three rows of fifteen, one column per sheet slot (id - 8): [0..14] the header read from the
     * resource (0 when unloaded), [15..29] the sheet's cell width, [30..44] its cell height.
     */
    private static final int[] sheetInfo = new int[45];
    /**
     * Four shorts per frame: width, height, then the hotspot x and y that drawSpriteFrame
     * subtracts from the draw position.
     */
    private static final short[][] frameBounds = new short[15][];
    /**
     * One int per frame chunk, read ahead of the chunk's frames in readImageSet.
     */
    private static final int[][] frameOffsets = new int[15][];
    private static final Image[][] frameImages = new Image[15][];
    /**
     * A single tile slot: [0] signature (0 when unloaded), [1] columns, [2] rows, [3] tile width,
     * [4] tile height, [5] image slot.
     */
    private static final int[] tileLayout = new int[6];
    private static boolean vibrationAllowed;
    /**
     * Camera slot used by the scroll and tracking arrays: 0 for the menu map, 1 for a level.
     */
    private static int playerSlot;
    /**
     * Camera positions per slot, in 8.8 fixed point tile units; stepScroll eases scrollX and
     * scrollY toward the targets.
     */
    private static int[] scrollY = new int[2];
    private static int[] scrollX = new int[2];
    private static int[] targetScrollX = new int[2];
    private static int[] targetScrollY = new int[2];
    /**
     * Per camera slot, a sprite that getTrackedX and getTrackedY limit the view around; null means
     * no limit.
     */
    private static Actor[] trackedSprites = new Actor[2];
    /**
     * Key sequences watched by updateCheatCodes; codes 0 and 1 toggle cheatEnabled, code 2 is a
     * one-shot action.
     */
    private static final int[][] cheatCodes = new int[][] { { 52, 54, 51, 54, 54, 51,
        51 }, { 53, 51, 56, 51, 53, 55 }, { 50, 52, 52, 57, 52, 54 } };
    private static final String[] cheatNames = new String[] { "God Mode", "All Levels",
        "Win Level" };
    private static final boolean[] cheatEnabled = new boolean[2];
    /**
     * How many keys of each code have matched so far.
     */
    private static final int[] cheatProgress = new int[3];
    /**
     * Which cheat name drawCheatMessage shows, and for how many more frames.
     */
    private static int cheatFlashIndex = -1;
    private static int cheatFlashTimer;
    /**
     * Sub-mode of the menu scene: 1 title, 2 menu, 3 start a new game, 4 continue, 5 exit, 6
     * about, 7 info text, 8 scores.
     */
    private static int gameMode;
    /**
     * The figure that walks on the menu map behind the menus.
     */
    public static Actor player;
    /**
     * Fixed point x the menu figure heads for; isTransitioning holds the current mode's drawing
     * and actions back until the figure is within two tiles of it.
     */
    public static int focusX;
    /**
     * 1 while a level is loaded and playable, 0 otherwise; isGameRunning reads it to offer
     * Continue.
     */
    public static int gameState;
    /**
     * Within a level: 0 playing, 1 level-complete counters, 2 shop.
     */
    public static int subState;
    public static int levelIndex;
    /**
     * Highest level index loaded so far; the only value saved in SaveGameStore, and it limits the
     * level list.
     */
    private static int bestLevel;
    public static Actor hero;
    /**
     * Indexed by item id - 6 for ids 6..11: tokenCounts holds how many are still to collect,
     * tokenTotals how many the map placed.
     */
    public static int[] tokenCounts;
    public static int[] tokenTotals;
    public static int lives;
    public static int snailAmmo;
    public static int coins;
    public static int score;
    public static final int[] defaultScores = new int[] { 5000, 2500, 1000 };
    public static final String[] defaultNames = new String[] { "Jinn", "Cienky", "Lama" };
    /**
     * Kept sorted from best to worst; parallel to highScoreNames.
     */
    private static final int[] highScores = new int[3];
    private static final String[] highScoreNames = new String[3];
    /**
     * Loading screen state: which step table runs, the step number, its total, the screen to show
     * afterwards, and whether the screen has been painted yet.
     */
    private static int loadingType;
    private static int loadingStep;
    private static int loadingTotal;
    private static int nextScreen;
    private static boolean loadingDrawn;
    /**
     * Parallel to menuIds; refreshMenu copies the visible subset into menuLabels and menuValues.
     */
    private static final String[] menuItems = new String[] { "Continue", "New Game",
        "Bonus", "Scores", "Options", "Help", "About", "Exit" };
    private static final byte[] menuIds = new byte[] { 0, 1, 2, 3, 4,
        5, 6, 7 };
    private static final String[] levelNames = new String[] { "Level 1", "Level 2",
        "Level 3", "Level 4", "Level 5", "Level 6" };
    /**
     * Every level entry has action 10; activateMenuItem takes the level from the cursor position
     * instead.
     */
    private static final byte[] levelIds = new byte[] { 10, 10,
        10, 10, 10, 10 };
    public static int menuType;
    private static String[] menuLabels;
    private static byte[] menuValues;
    /**
     * menuCursor can run past either end; readers wrap it with wrapIndex. menuScroll is the
     * displayed position in 8.8 fixed point and animates toward menuCursor << 8.
     */
    public static int menuCursor;
    public static int menuScroll;
    public static final String[] tipTexts = new String[] {
        "This is a coin. Collect any coins you see so that you can spend them at the store later. Gold coins are worth much more, but are hard to find.",
        "The beetle rules the grasses. Jump on him twice to get rid of him for good.",
        "This flashing star is a token. You will need to collect 5 tokens on order to move on to the next level.",
        "These killer snails are your secret weapon. Use the 5 key to throw them at your enemies.",
        "This is a trampoline. You can you use it to get to places not reachable by any other means.",
        "These pesky birds will try to drop eggs on your head. To eliminate them jump on their back or throw a snail at them.",
        "You are entering the mean hedgehog territory. Jumping on him won't do any good, so you must use other means to eliminate him.",
        "Here is the store where you can spend the coins you have collected. Use the # to enter the store.",
        "Here the spider is master. You never know when and where he will descend down his web. Snails are your only line of defense.",
        "These round colorful balls are a reward for your hard work. You will find the ones worth most in the hardest to reach places.",
        "The strawberry is a life giving fruit. When battles with enemies have taken a toll on you, a strawberry will replenish your health.",
        "This is Jump Potion. Drink it and you will jump like never before. There are many places which you can not get to without it.",
        "This is a Power Potion. Ones you consume it, you will have the ability to rollover your enemies. Use the * to toggle the ability on/off.",
        "This is where the level ends. If you have collected all the Tokens you may go on. If not, you must go back and find the rest.",
        "Small creatures such as you most definitely don't swim.",
        "If you think there are places you can not get to, think again. Find a way, and you will be rewarded.",
        "Here is a little something green which will give you great speed. Unfortunately it works only for a limited time.",
        "If you eat this red piece of trash you'll be slower then a turtle. Thankfully it passes.",
        "You haven't been here yet. The creatures here are quite different so expect the unexpected.",
        "I know, you're probably sick and tired of walking around this swamp. By the way, does it realy look like a swamp?",
        "You're probably thinking why such a small creature is jumping and running around jungles, swamps and cliffs. Simple - for glory, beer and the girls.",
        "It's stupid, but you must enter the store while jumping." };
    /**
     * Two map slots: 0 is the menu map, 1 the current level.
     */
    public static int currentMapIndex;
    private static int[] mapWidths = new int[2];
    private static int[] mapHeights = new int[2];
    public static int[] mapResourceIds = new int[2];
    private static byte[][] mapAttributes = new byte[2][];
    private static byte[][] mapTiles = new byte[2][];
    /**
     * Letters each digit key cycles through in multi-tap entry, indexed by digit.
     */
    private static final String[] letterKeys = new String[] { " 0", ".,1",
        "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    /**
     * Nickname entry state: length limit, the text, the cursor, ticks since the last key and a
     * free-running blink counter.
     */
    private static int maxNameLength;
    private static StringBuffer nameBuffer;
    private static int nameCursor;
    private static int cursorBlinkTicks;
    private static int blinkTick;
    /**
     * Renderer copy of the active map: tile slot, size, tile bytes and the attribute records they
     * index.
     */
    private static int tilesetIndex;
    private static int mapCols;
    private static int mapRows;
    private static byte[] mapTileIds;
    private static byte[] mapTileAttrs;
    /**
     * About-screen scrolling: line height, fixed point step per frame, the first line drawn, its
     * scroll offset and a tick delay.
     */
    private static int lineHeight;
    private static int scrollStep;
    private static String[] aboutLines;
    private static int aboutLineIndex;
    private static int aboutScrollPos;
    private static int aboutTicks;
    /**
     * Message box: mode (0 plain, 2 paged, 4 nickname entry), title, font, lines shown, pages
     * still to show and the soft key labels.
     */
    private static int messageMode;
    private static String messageTitle;
    private static int messageFont;
    private static String[] messageLines;
    private static String[] pendingPages;
    private static String leftSoftKey;
    private static String rightSoftKey;
    private static int scoresLineHeight;
    private static int scoresMode;
    private static final String[] shopItemNames = new String[] { "Food", "Power",
        "Speed", "Life", "Jump", "Snail" };
    /**
     * Read by buyShopItem; only entries holding 0 can be bought.
     */
    private static final byte[] shopOwned = new byte[] { 0, 0, 0, 0, 0,
        0 };
    private static final byte[] shopIds = new byte[] { 0, 1, 2, 3, 4,
        5 };
    /**
     * Shop cursor and its animated position, with the same scheme as menuCursor and menuScroll.
     */
    public static int shopCursor;
    public static int shopScroll;
    /**
     * Info text (help, bonus): line height, fixed point scroll step, title, wrapped lines and
     * scroll position in 8.8 fixed point.
     */
    private static int infoLineHeight;
    private static int infoScrollStep;
    private static String infoTitle;
    private static String[] infoLines;
    private static int infoScroll;
    /**
     * Up to eight floating labels stored in parallel arrays; the first floatTextCount entries are
     * live.
     */
    private static String[] floatTexts;
    private static int floatTextCount;
    private static int[] floatTimers;
    private static int[] floatYs;
    private static int[] floatXs;
    /**
     * Level actors. effects is a preallocated pool; objects and collidables grow on demand. The
     * nearby lists hold the subset close to the hero and are rebuilt each frame.
     */
    private static Actor[] effects;
    private static int effectCount;
    private static Actor[] objects;
    private static int objectCount;
    private static Actor[] nearbyObjects;
    private static int nearbyObjectCount;
    private static Actor[] collidables;
    private static int collidableCount;
    private static Actor[] nearbyCollidables;
    private static int nearbyCollidableCount;

    public GameMidlet()
    {
        app = this;
    }

    public final void startApp()
    {
        // canvas is null only on the first start; later calls come after pauseApp and just resume
        // the loop.
        if ( canvas == null )
        {
            // Settings load first so the music and vibration flags hold before anything plays.
            // loadGame restores bestLevel, which the level list needs.
            loadSettings();
            loadHighScores();
            loadGame();
            // gameState is still 0 here, so the cursor lands on New Game; the menu is built before
            // any drawing needs it.
            setMenuType( 0 );
            setMenuValue( isGameRunning() ? 0 : 1 );
            // Starts the loading screen with the startup steps; when they finish, the screen
            // switches to the menu scene.
            enterMode( 2, 0 );
            canvas = new GameCanvas();
            Display.getDisplay( this ).setCurrent( canvas );
            canvas.startLoop();
        }
        else
        {
            Display.getDisplay( this ).setCurrent( canvas );
            canvas.resumeLoop();
        }
    }

    public final void pauseApp()
    {
        if ( canvas != null )
        {
            canvas.pauseLoop();
        }
    }

    public static final void quit()
    {
        // destroyApp stops the loop and saves before the platform is told the MIDlet is gone.
        app.destroyApp( false );
        app.notifyDestroyed();
    }

    public final void destroyApp( boolean force )
    {
        if ( canvas != null )
        {
            canvas.stopLoop();
        }
        // Saves bestLevel on every destroy, whatever the force flag.
        saveGame();
    }

    public static final int randomInt( int min, int max )
    {
        // Result lies in [min, max); max must be larger than min or the % divides by zero. For
        // randomInt(0, 100), nextInt() % 100 is in -99..99 and its absolute value in 0..99.
        return min + Math.abs( random.nextInt() % ( max - min ) );
    }

    public static final boolean randomBoolean()
    {
        if ( ( random.nextInt() & 1 ) == 1 )
        {
            return true;
        }
        return false;
    }

    public static final boolean randomChance( int percent )
    {
        // randomInt(0, 100) is 0..99, so percent 0 never passes and 100 always does.
        if ( randomInt( 0, 100 ) < percent )
        {
            return true;
        }
        return false;
    }

    public static final int getScreen()
    {
        return screenId;
    }

    public static final void setScreen( int screen )
    {
        screenId = screen;
    }

    private static final void setPendingAction( int action )
    {
        pendingAction = action;
    }

    private static final void clearPendingAction()
    {
        pendingAction = 0;
    }

    public static final void handlePendingAction( int choice )
    {
        // Case 1: the end-of-game message was dismissed.
        if ( pendingAction == 1 )
        {
            // The points are captured into a local here.
            int points;
            // The score is captured before showMenuScene so the ranking uses the points of the
            // finished game. A rank of -1 means it did not beat any stored entry.
            int rank = findScorePosition( points = score );
            // Switches to the menu map behind whatever follows, so the name dialog and the title
            // have a scene to sit on.
            showMenuScene( 0 );
            clearPendingAction();
            if ( rank >= 0 )
            {
                recordScore( points );
            }
            else
            {
                continueAfterGame();
            }
        }
        else if ( pendingAction == 2 )
        {
            // Case 2: the nickname was confirmed. submitHighScore finds the rank again, and scores
            // mode 1 leads on to continueAfterGame.
            submitHighScore( score, getNameText() );
            clearPendingAction();
            showScores( 1 );
        }
        else if ( pendingAction == 3 )
        {
            // Case 3: a plain dialog only needs to close.
            clearPendingAction();
        }
    }

    public static final void showDialog( String title, String text, int font )
    {
        // The text is paginated first; pending action 3 then only closes the box after the last
        // page.
        showPagedMessage( title, text );
        setPendingAction( 3 );
    }

    public static final void pauseToMenu()
    {
        // Loading type 3 unloads the level, loads the menu assets and opens the main menu; the
        // level state stays in memory for Continue.
        enterMode( 2, 3 );
    }

    public static final void startLevel( int stageIndex )
    {
        // The chosen level waits in stage until getNewGameSteps runs beginNewGame( stage ).
        stage = stageIndex;
        enterNewGameMode();
    }

    public static final void loadNewGame()
    {
        // Loading type 1: menu assets out, level assets in, then a fresh game; the loading screen
        // then switches to the level screen.
        enterMode( 3, 1 );
    }

    public static final void openNextLevel()
    {
        // Loading type 4 swaps the level assets and loads the next level.
        enterMode( 3, 4 );
    }

    public static final void retryLevel()
    {
        // Loading type 5 only restarts the current level, so it needs no asset swap.
        enterMode( 3, 5 );
    }

    public static final void continueFromMenu()
    {
        enterContinueMode();
    }

    public static final void loadRunningGame()
    {
        // Loading type 2 reloads the level assets and returns to the level still held in memory.
        enterMode( 3, 2 );
    }

    public static final void exitFromMenu()
    {
        enterExitMode();
    }

    public static final void gameOver()
    {
        // Assets go first; clearLevel afterwards sets gameState to 0, which removes Continue from
        // the menu.
        unloadLevelAssets();
        endingPending = false;
        setMessage( "The End", "Sorry, try again." );
        setPendingAction( 1 );
        clearLevel();
    }

    public static final void gameWon()
    {
        unloadLevelAssets();
        // The first win is stored in the settings right away so the Bonus menu entry stays
        // available after a restart. endingPending sends continueAfterGame to the bonus text once.
        if ( !endingSeen )
        {
            endingSeen = true;
            endingPending = true;
            saveSettings();
        }
        // Each '@' in the text becomes a separate page of the message.
        showPagedMessage(
                "The End",
                "Schizoo!@I\'m here babe.@I was so lonely...@I fought like a lion!@My hero!@Yes, it is me...@And they lived happy ever after..." );
        setPendingAction( 1 );
        clearLevel();
    }

    public static final void openMainMenu()
    {
        openMenu( 0 );
    }

    public static final void openLevelList()
    {
        openMenu( 2 );
    }

    public static final void showTitle()
    {
        // The menu scene is started only if not already showing; the title mode then frees the
        // panel image, and the title tune (id 49) plays once.
        showMenuScene( 1 );
        enterTitleMode();
        playMusicOnce( ensureMusicLoaded( 49 ) );
    }

    public static final void showHelpText()
    {
        showHelpTextAndEnter();
    }

    public static final void showBonusText()
    {
        showBonusTextAndEnter();
    }

    public static final void showAboutText()
    {
        showAboutTextAndEnter();
    }

    public static final void showScores( int result )
    {
        // Makes sure the menu map is up before the scores panel is drawn over it.
        showMenuScene( 8 );
        showScoresAndEnter( result );
    }

    public static final void continueAfterGame()
    {
        // After the first win the bonus text comes once, otherwise the title.
        if ( endingPending )
        {
            endingPending = false;
            showBonusText();
        }
        else
        {
            showTitle();
        }
    }

    public static final void showMenuScene( int mode )
    {
        // The session is started only when arriving from another screen, so moving between menu
        // pages keeps the walking figure where it is.
        if ( getScreen() != 2 )
        {
            startSession( mode );
            setScreen( 2 );
        }
    }

    public static final void recordScore( int points )
    {
        promptHighScore( points );
    }

    public static final void promptHighScore( int points )
    {
        // Nicknames are limited to 6 characters; pending action 2 submits the score when the box
        // closes.
        showInputDialog( "Bravo!",
                formatString( "Points: %1\nEnter nickname:",
                        new String[] { Integer.toString( points ) } ), 6 );
        setPendingAction( 2 );
    }

    public static final void drawScreen( Graphics graphics, int screen )
    {
        switch ( screen )
        {
        case 1:
            drawLoading( graphics );
            return;
        case 2:
            drawMenuScene( graphics );
            return;
        case 3:
            drawLevel( graphics );
            return;
        default:
            return;
        }
    }

    public static final void paint( Graphics graphics )
    {
        drawScreen( graphics, getScreen() );
        // The open message box is drawn over the current screen, which keeps drawing beneath it.
        if ( pendingAction != 0 )
        {
            drawMessage( graphics );
        }
        // The cheat banner is drawn last and covers the whole screen while its timer runs.
        drawCheatMessage( graphics );
    }

    public static final void onKeyPressed( int key )
    {
        // Cheat codes see every key, even while a message box is open.
        updateCheatCodes( key );
        if ( pendingAction != 0 )
        {
            onMessageKey( key );
            return;
        }
        switch ( getScreen() )
        {
        case 2:
            onMenuSceneKey( key );
            return;
        case 3:
            onLevelKey( key );
            return;
        default:
            return;
        }
    }

    public static final void updateFrame()
    {
        // While a message is open the game and the menus are frozen; only the nickname cursor
        // keeps blinking.
        if ( pendingAction != 0 )
        {
            tickNameInput();
            return;
        }
        switch ( getScreen() )
        {
        case 1:
            updateLoading();
            return;
        case 2:
            updateMenuScene();
            return;
        case 3:
            updateLevel();
            return;
        default:
            return;
        }
    }

    public static final void onSoftKey( int key )
    {
        if ( pendingAction != 0 )
        {
            onMessageSoftKey( key );
            return;
        }
        switch ( getScreen() )
        {
        case 2:
            onMenuSceneSoftKey( key );
            return;
        case 3:
            onLevelSoftKey( key );
            return;
        default:
            return;
        }
    }

    /**
     * The whole store is deleted and made again, so the single record always gets id 1, the id
     * loadGame reads. Every failure is swallowed.
     */
    public static final void saveGame()
    {
        try
        {
            RecordStore store = null;
            try
            {
                ( store = RecordStore.openRecordStore( "SaveGameStore", false ) )
                        .deleteRecord( 1 );
                store.closeRecordStore();
            }
            catch ( Exception e )
            {
                try
                {
                    store.closeRecordStore();
                }
                catch ( Exception ignored )
                {
                }
            }
            // Deleting the store after its record means the new store numbers its records from 1
            // again.
            RecordStore.deleteRecordStore( "SaveGameStore" );
        }
        catch ( Exception e )
        {
        }
        RecordStore store = null;
        try
        {
            // The payload comes from writeSave; only bestLevel is written.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data;
            writeSave( data = new DataOutputStream( stream ) );
            data.close();
            byte[] bytes = stream.toByteArray();
            ( store = RecordStore.openRecordStore( "SaveGameStore", true ) )
                    .addRecord( bytes, 0, bytes.length );
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    private static final void loadGame()
    {
        // When the store does not exist, opening it throws and bestLevel keeps its value of 0.
        RecordStore store = null;
        try
        {
            byte[] record = ( store = RecordStore.openRecordStore(
                    "SaveGameStore", false ) ).getRecord( 1 );
            DataInputStream stream;
            readSave( stream = new DataInputStream( new ByteArrayInputStream(
                    record ) ) );
            stream.close();
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    /**
     * The replaced player is closed only after the new one has been built, so a failure leaves the
     * old player in place.
     */
    private static final void createPlayer( int index, int resourceId )
    {
        try
        {
            Player player = Manager.createPlayer( openResourceStream( resourceId ),
                    "audio/midi" );
            // The player that this one replaces is closed, so that its resources are freed.
            if ( midiPlayers[index] != null )
            {
                midiPlayers[index].close();
            }
            midiPlayers[index] = player;
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * The slot is marked loaded after createPlayer, which handles its own failures.
     */
    public static final void loadMusic( int index, int resourceId )
    {
        try
        {
            createPlayer( index, resourceId );
            midiLoaded[0 + index] = 1;
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Only the flag is cleared; the player stays, and the next ensureMusicLoaded builds a fresh
     * one, closing this one in createPlayer.
     */
    public static final void unloadMusic( int index )
    {
        midiLoaded[0 + index] = 0;
    }

    public static final void playMusic( int index, int loopCount )
    {
        // With music off nothing plays and a running track is left alone.
        if ( musicEnabled )
        {
            try
            {
                // Only one track plays at a time: the current one is stopped before the next
                // starts. A player that the host closed at the end of its tune is made again
                // from its resource instead, so that it can start the next time it is asked for.
                // Any other failure is swallowed, and the sound is skipped.
                if ( currentMusic >= 0 )
                {
                    if ( midiPlayers[currentMusic].getState() == Player.CLOSED )
                    {
                        // Slot and resource id differ by 49, so currentMusic + 49 is the track's
                        // own resource.
                        createPlayer( currentMusic, currentMusic + 49 );
                    }
                    else
                    {
                        midiPlayers[currentMusic].stop();
                    }
                    currentMusic = -1;
                }
                // A loop count of 1 plays the tune once; playMusicOnce passes exactly that.
                midiPlayers[index].setLoopCount( loopCount );
                midiPlayers[index].start();
                currentMusic = index;
            }
            catch ( Exception e )
            {
            }
        }
    }

    public static final void playMusicOnce( int index )
    {
        playMusic( index, 1 );
    }

    public static final void setMusicEnabled( boolean enabled )
    {
        musicEnabled = enabled;
    }

    public static final int ensureMusicLoaded( int id )
    {
        // For example id 51 gives slot 2; the slot is loaded only on first use and returned so
        // callers can pass it to playMusic.
        int index = id - 49;
        if ( midiLoaded[0 + index] == 0 )
        {
            loadMusic( index, id );
        }
        return index;
    }

    public static final void releaseMusic( int id )
    {
        unloadMusic( id - 49 );
    }

    private static final void loadImageFromBytes( int index, byte[] bytes,
            int offset, int length )
    {
        // The size is stored next to the image so getImageWidth and getImageHeight need no Image
        // calls.
        images[index] = createImage( bytes, offset, length );
        imageInfo[9 + index] = images[index].getWidth();
        imageInfo[18 + index] = images[index].getHeight();
    }

    private static final void loadImageResource( int index, int resourceId )
    {
        try
        {
            InputStream stream = openResourceStream( resourceId );
            // The first four bytes, read big-endian, are kept as the slot's type; getImageId
            // treats any non-zero value as loaded.
            imageInfo[0 + index] = readInt32( stream );
            // PNG or JPEG signature
            if ( ( imageInfo[0 + index] == -1991225785 || imageInfo[0 + index] == -2555936 ) )
            {
                stream.close();
                // The signature bytes have been consumed, so the stream is closed and the whole
                // resource is read again as one array for decoding.
                byte[] bytes = readResourceBytes( resourceId );
                loadImageFromBytes( index, bytes, 0, bytes.length );
            }
        }
        catch ( Exception e )
        {
        }
    }

    public static final int loadImage( int id )
    {
        int imageId;
        // Always reloads, unlike getImageId; image ids are their own slots.
        loadImageResource( imageId = id - 0, id );
        return imageId;
    }

    public static final void unloadImage( int index )
    {
        // -1 is accepted and ignored.
        if ( index != -1 )
        {
            imageInfo[0 + index] = 0;
            images[index] = null;
        }
    }

    public static final int getImageWidth( int index )
    {
        return imageInfo[9 + index];
    }

    public static final int getImageHeight( int index )
    {
        return imageInfo[18 + index];
    }

    public static final Image getImage( int index )
    {
        return images[index];
    }

    public static final void drawImage( int index, Graphics graphics, int x, int y,
            int anchor )
    {
        graphics.drawImage( getImage( index ), x, y, anchor );
    }

    public static final void drawImageRegion( int index, Graphics graphics, int srcX,
            int srcY, int width, int height, int transform, int x, int y, int anchor )
    {
        // The shift uses the full image size, not the region size.
        if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            x -= imageInfo[9 + index];
        }
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            x -= imageInfo[9 + index] >> 1;
        }
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            y -= imageInfo[18 + index];
        }
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            y -= imageInfo[18 + index] >> 1;
        }
        // Nothing is drawn unless the slot holds a decoded image.
        if ( imageInfo[0 + index] == -1
                || imageInfo[0 + index] == -1991225785 || imageInfo[0 + index] == -2555936 )
        {
            drawClippedImage( graphics, getImage( index ), srcX, srcY, width,
                    height, x, y );
        }
    }

    public static final int getImageId( int id )
    {
        int index = id - 0;
        // Loads the image only when its slot is empty, then returns the slot.
        if ( imageInfo[0 + index] == 0 )
        {
            loadImageResource( index, id );
        }
        return index;
    }

    public static final void unloadImageId( int id )
    {
        unloadImage( id - 0 );
    }

    public static final void drawClippedImage( Graphics graphics, Image image,
            int offsetX, int offsetY, int width, int height, int destX, int destY )
    {
        // The clip is saved, narrowed to the target rectangle for the draw, then put back. With a
        // 16x16 region at (32, 48) drawn at (100, 50), the whole image is placed at (68, 2), so
        // only the region appears inside the clip from (100, 50).
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect( destX, destY, width, height );
        graphics.drawImage( image, destX - offsetX, destY - offsetY, 20 );
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    public static final void fillRectColor( Graphics graphics, int x, int y,
            int width, int height, int color )
    {
        graphics.setColor( color );
        graphics.fillRect( x, y, width, height );
    }

    /**
     * Colours are 0xRRGGBB values; 16777215 is white and 0 is black.
     */
    public static final void setFont( int index, int face, int style, int size,
            int color )
    {
        // System font slot: type -1, the colour drawString sets before drawing, and the font's
        // baseline for getFontBaseline.
        fonts[index] = Font.getFont( face, style, size );
        fontInfo[18 + index] = color;
        fontInfo[0 + index] = -1;
        fontInfo[12 + index] = fonts[index].getBaselinePosition();
    }

    /**
     * Bitmap font slot: type -3, glyph spacing, a line spacing stored where getFontBaseline reads,
     * the width and character tables, and the glyph sheet loaded from spriteId.
     */
    public static final void setBitmapFont( int index, int spriteId,
            int charSpacing, int lineSpacing, byte[] charWidths, byte[] charMap )
    {
        fontInfo[6 + index] = charSpacing;
        fontInfo[12 + index] = lineSpacing;
        fontWidths[index] = charWidths;
        fontCharMaps[index] = charMap;
        fontInfo[24 + index] = loadSprite( spriteId );
        fontInfo[0 + index] = -3;
    }

    private static final void ensureFontLoaded( int index, int resourceId )
    {
        // The font is built in code by loadFontByCode only when the id yields no stream; a stream
        // that opens is closed again.
        try
        {
            InputStream stream;
            if ( ( stream = openResourceStream( resourceId ) ) != null )
            {
                stream.close();
            }
            else
            {
                loadFontByCode( index, resourceId );
            }
        }
        catch ( Exception e )
        {
        }
    }

    private static final int getFontCharWidthDefault( int index )
    {
        // Fonts without a width table use the glyph sheet's cell width for every character; their
        // line height is the sheet's cell height.
        return getSheetWidth( fontInfo[24 + index] );
    }

    private static final int getFontHeight( int index )
    {
        return getSheetHeight( fontInfo[24 + index] );
    }

    public static final int getStringWidth( int index, String text )
    {
        // System fonts measure themselves. Bitmap fonts add one gap between each pair of
        // characters: for "AB" with spacing 1 and glyph widths 5 and 6, the width is 1 + 5 + 6 =
        // 12.
        if ( fontInfo[0 + index] == -1 )
        {
            return fonts[index].stringWidth( text );
        }
        if ( fontWidths[index] == null )
        {
            return text.length() * getFontCharWidthDefault( index );
        }
        int width = ( text.length() - 1 ) * fontInfo[6 + index];
        int length = text.length();
        while ( --length >= 0 )
        {
            width += getCharWidth( index, text.charAt( length ) );
        }
        return width;
    }

    public static final int getCharWidth( int index, char c )
    {
        if ( fontInfo[0 + index] == -1 )
        {
            return fonts[index].charWidth( c );
        }
        if ( fontWidths[index] == null )
        {
            return getFontCharWidthDefault( index );
        }
        int glyph;
        // Characters outside the glyph table are 0 wide.
        if ( ( glyph = getGlyphIndex( index, c ) ) != -1 )
        {
            return fontWidths[index][glyph];
        }
        return 0;
    }

    public static final int getFontLineHeight( int index )
    {
        if ( fontInfo[0 + index] == -1 )
        {
            return fonts[index].getHeight();
        }
        return getFontHeight( index );
    }

    public static final int getFontBaseline( int index )
    {
        // Holds the system font's baseline, or the bitmap font's line spacing as given to
        // setBitmapFont.
        return fontInfo[12 + index];
    }

    private static final int getGlyphIndex( int index, char c )
    {
        // Glyphs start at the space character. Without a map the glyph number is the code itself;
        // with a map, codes outside the table give -1. For 'A' the code is 33, looked up in the
        // map when there is one.
        int code = c - 32;
        if ( fontCharMaps[index] != null )
        {
            if ( code >= 0 && code < fontCharMaps[index].length )
            {
                return fontCharMaps[index][code];
            }
            return -1;
        }
        if ( code >= 0 )
        {
            return code;
        }
        return -1;
    }

    public static final void drawString( int index, Graphics graphics, String text,
            int x, int y, int anchor )
    {
        if ( fontInfo[0 + index] == -1 )
        {
            // Graphics.drawString does not accept VCENTER, so a centred anchor is turned into TOP
            // after moving y up by half the line height.
            if ( ( anchor & Graphics.VCENTER ) != 0 )
            {
                y -= getFontLineHeight( index ) >> 1;
                anchor = ( anchor & ~Graphics.VCENTER | Graphics.TOP );
            }
            graphics.setFont( fonts[index] );
            graphics.setColor( fontInfo[18 + index] );
            graphics.drawString( text, x, y, anchor );
            return;
        }
        // Bitmap text is drawn glyph by glyph from a top-left start, so the anchor is resolved
        // here into a shift of x and y.
        if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            x -= getStringWidth( index, text );
        }
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            x -= getStringWidth( index, text ) >> 1;
        }
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            y -= getFontLineHeight( index );
        }
        else if ( ( anchor & Graphics.BASELINE ) != 0 )
        {
            y -= getFontBaseline( index );
        }
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            y -= getFontLineHeight( index ) >> 1;
        }
        int length = text.length();
        for ( int i = 0; i < length; i++ )
        {
            int glyph;
            // A character without a glyph is skipped and does not move x.
            if ( ( glyph = getGlyphIndex( index, text.charAt( i ) ) ) != -1 )
            {
                drawSpriteFrame( fontInfo[24 + index], graphics, glyph, x, y );
                // Every drawn glyph advances by its width plus the spacing, the last one included.
                int advance = x + fontInfo[6 + index];
                if ( fontWidths[index] == null )
                {
                    x = advance + getFontCharWidthDefault( index );
                }
                else
                {
                    x = advance + fontWidths[index][glyph];
                }
            }
        }
    }

    public static final int ensureFontId( int id )
    {
        // For example id 38 gives font slot 2.
        int index = id - 36;
        if ( fontInfo[0 + index] == 0 )
        {
            ensureFontLoaded( index, id );
        }
        return index;
    }

    public static final int readInt32( InputStream stream )
    {
        try
        {
            // Big-endian: the first byte read becomes the top eight bits.
            return ( stream.read() & 255 ) << 24 | ( stream.read() & 255 ) << 16
                    | ( stream.read() & 255 ) << 8 | stream.read() & 255;
        }
        catch ( Throwable t )
        {
            // sneakyThrow rethrows the checked IOException unchanged from a method that declares
            // none; the throw keyword marks this path as ending.
            throw GameMidlet.sneakyThrow(t);
        }
    }

    public static final Image createImage( byte[] bytes, int offset, int length )
    {
        return Image.createImage( bytes, offset, length );
    }

    public static final int alignDown256( int value )
    {
        // Clears the low eight bits, rounding down to a multiple of 256: 300 gives 256 and -1
        // gives -256. Menu and shop drawing use it on 8.8 fixed point positions.
        return value & ~255;
    }

    private static final InputStream getResourceStream( String path )
    {
        // Any class's getResourceAsStream resolves an absolute path from the application's
        // resources; this returns null when the path is not found.
        return resourcePaths.getClass().getResourceAsStream( path );
    }

    // Packed file: a table of (offset, length) pairs followed by the entries
    private static final byte[] readResourceChunk( String path, int index )
            throws IOException
    {
        // The table holds one pair of unsigned shorts per entry, and offsets count from the start
        // of the file. For index 2 the first skip passes 8 bytes, the two reads end at byte 12,
        // and the second skip moves to the entry.
        DataInputStream stream;
        ( stream = new DataInputStream( getResourceStream( path ) ) ).skip( index << 2 );
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        // index * 4 + 4 bytes have been read already, so the skip subtracts them to reach the
        // offset.
        stream.skip( offset - ( index << 2 ) - 4 );
        byte[] bytes = new byte[length];
        stream.readFully( bytes );
        stream.close();
        return bytes;
    }

    // A path of the form "/file:entry" names an entry inside a packed file
    public static final InputStream openResourceStream( int id )
    {
        String spec;
        // A packed entry is read fully into memory; a plain path is streamed straight from the
        // resource.
        if ( ( spec = resourcePaths[id] ).indexOf( ':' ) != -1 )
        {
            return new ByteArrayInputStream( readResourceBytes( id ) );
        }
        return getResourceStream( spec );
    }

    public static final byte[] readResourceBytes( int id )
    {
        try
        {
            String spec;
            if ( ( spec = resourcePaths[id] ).indexOf( ':' ) != -1 )
            {
                // "/g:10" becomes entry 10 of the file "/g".
                return readResourceChunk( spec.substring( 0, spec.indexOf( ':' ) ),
                        Integer.parseInt( spec.substring( spec.indexOf( ':' ) + 1 ) ) );
            }
            InputStream stream = openResourceStream( id );
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            // Copies in 256-byte blocks until read returns 0 or -1; any failure makes the method
            // return null.
            while ( ( read = stream.read( buffer, 0, buffer.length ) ) > 0 )
            {
                output.write( buffer, 0, read );
            }
            stream.close();
            return output.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    private static final void loadGlyphTables()
    {
        // Both bitmap fonts share these two tables, so they are read only once.
        if ( glyphWidths == null )
        {
            glyphWidths = readResourceBytes( 65 );
            glyphMap = readResourceBytes( 64 );
        }
    }

    public static final void loadFontByCode( int index, int code )
    {
        // Ids 36 and 37 are bitmap fonts on glyph sheets 8 and 9 (sheet slots 0 and 1) with
        // spacing 1 and line spacing 11; ids 38 to 41 are small proportional system fonts that
        // differ only in colour.
        if ( code == 36 )
        {
            loadGlyphTables();
            setBitmapFont( index, 8, 1, 11, glyphWidths, glyphMap );
        }
        else if ( code == 37 )
        {
            loadGlyphTables();
            setBitmapFont( index, 9, 1, 11, glyphWidths, glyphMap );
        }
        else if ( code == 39 )
        {
            setFont( index, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 16777215 );
        }
        else if ( code == 38 )
        {
            setFont( index, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0 );
        }
        else if ( code == 40 )
        {
            setFont( index, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 13250560 );
        }
        else if ( code == 41 )
        {
            setFont( index, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 30464 );
        }
    }

    public static final void toggleMusic()
    {
        // The flag is pushed into musicEnabled; saveSettings is called separately when leaving the
        // Options menu.
        musicOn = !musicOn;
        setMusicEnabled( musicOn );
    }

    public static final void toggleVibration()
    {
        vibrationOn = !vibrationOn;
        setVibrationAllowed( vibrationOn );
    }

    public static final void loadSettings()
    {
        // Defaults hold when the store is missing or unreadable.
        musicOn = true;
        vibrationOn = true;
        endingSeen = false;
        RecordStore store = null;
        try
        {
            byte[] record = ( store = RecordStore.openRecordStore(
                    "SettingsStore", false ) ).getRecord( 1 );
            store.closeRecordStore();
            musicOn = record[0] != 0;
            vibrationOn = record[1] != 0;
            endingSeen = record[2] != 0;
        }
        catch ( Exception e )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
        }
        // Applied after loading so the sound and vibration gates match the stored choice.
        setMusicEnabled( musicOn );
        setVibrationAllowed( vibrationOn );
    }

    public static final void saveSettings()
    {
        RecordStore store = null;
        try
        {
            byte[] bytes = new byte[] { (byte) ( musicOn ? 1 : 0 ),
                (byte) ( vibrationOn ? 1 : 0 ), (byte) ( endingSeen ? 1 : 0 )};
            // Record 1 is overwritten once it exists, otherwise the first record is added, which
            // gets id 1.
            if ( ( store = RecordStore.openRecordStore( "SettingsStore", true ) )
                    .getNumRecords() >= 1 )
            {
                store.setRecord( 1, bytes, 0, bytes.length );
            }
            else
            {
                store.addRecord( bytes, 0, bytes.length );
            }
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    private static final void readAnimationFrames( int index, InputStream stream )
            throws IOException
    {
        DataInputStream data = new DataInputStream( stream );
        // The first unsigned short is the frame count, stored as two shorts per frame; the second
        // is the data length in bytes.
        animOffsets[index] = new short[data.readUnsignedShort() << 1];
        animData[index] = new byte[data.readUnsignedShort()];
        for ( int i = 0; i < animOffsets[index].length; i++ )
        {
            animOffsets[index][i] = (short) data.readUnsignedShort();
        }
        data.readFully( animData[index] );
    }

    private static final void loadAnimation( int index, int resourceId )
    {
        try
        {
            InputStream stream = openResourceStream( resourceId );
            readAnimationFrames( index, stream );
            stream.close();
        }
        catch ( Exception e )
        {
        }
    }

    public static final void unloadAnimation( int index )
    {
        animOffsets[index] = null;
        animData[index] = null;
    }

    public static final int getAnimFrameTime( int index, int frame )
    {
        // The first short of the frame's pair.
        return animOffsets[index][frame << 1];
    }

    public static final int getAnimFrameData( int index, int frame, int offset )
    {
        // The second short of the pair is where the frame starts in animData; offset then picks a
        // byte inside the frame.
        return animData[index][animOffsets[index][( frame << 1 ) + 1] + offset];
    }

    public static final int ensureAnimLoaded( int id )
    {
        // For example id 23 gives slot 0; loaded only when its tables are null.
        int index = id - 23;
        if ( animOffsets[index] == null )
        {
            loadAnimation( index, id );
        }
        return index;
    }

    public static final void unloadAnimationId( int id )
    {
        unloadAnimation( id - 23 );
    }

    private static final void readImageSet( int index, DataInputStream stream,
            int framesPerChunk )
    {
        try
        {
            // Each call appends one chunk of framesPerChunk frames, growing the three arrays by
            // copying; frame f's bounds sit at f * 4.
            int oldCount = frameImages[index] != null ? frameImages[index].length : 0;
            int oldBounds = frameBounds[index] != null ? frameBounds[index].length : 0;
            int oldOffsets = frameOffsets[index] != null ? frameOffsets[index].length : 0;
            if ( frameImages[index] == null )
            {
                frameImages[index] = new Image[framesPerChunk];
                frameBounds[index] = new short[framesPerChunk << 2];
                frameOffsets[index] = new int[1];
            }
            else
            {
                Image[] newImages = new Image[oldCount + framesPerChunk];
                System.arraycopy( frameImages[index], 0, newImages, 0, oldCount );
                frameImages[index] = newImages;
                short[] newBounds = new short[oldBounds + ( framesPerChunk << 2 )];
                System.arraycopy( frameBounds[index], 0, newBounds, 0, oldBounds );
                frameBounds[index] = newBounds;
                int[] newOffsets = new int[oldOffsets + 1];
                System.arraycopy( frameOffsets[index], 0, newOffsets, 0, oldOffsets );
                frameOffsets[index] = newOffsets;
            }
            frameOffsets[index][oldOffsets] = stream.readInt();
            for ( int i = 0; i < framesPerChunk; i++ )
            {
                // The hotspot comes as signed bytes; width and height come from the decoded image.
                frameBounds[index][oldBounds + ( i << 2 ) + 2] = stream.readByte();
                frameBounds[index][oldBounds + ( i << 2 ) + 3] = stream.readByte();
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully( bytes );
                frameImages[index][oldCount + i] = createImage( bytes, 0,
                        bytes.length );
                frameBounds[index][oldBounds + ( i << 2 ) + 0] = (short) frameImages[index][oldCount + i]
                        .getWidth();
                frameBounds[index][oldBounds + ( i << 2 ) + 1] = (short) frameImages[index][oldCount + i]
                        .getHeight();
            }
        }
        catch ( Throwable t )
        {
            throw GameMidlet.sneakyThrow(t);
        }
    }

    private static final void readImageSheet( int index, InputStream stream )
            throws IOException
    {
        DataInputStream data;
        // Header: frames per chunk, then the cell width and height that getSheetWidth and
        // getSheetHeight return.
        int framesPerChunk = ( data = new DataInputStream( stream ) ).readUnsignedShort();
        sheetInfo[15 + index] = data.readUnsignedShort();
        sheetInfo[30 + index] = data.readUnsignedShort();
        // one frame data chunk after another
        while ( data.readInt() == 1178878292 )
        {
            // When the stream ends, readInt throws and loadImageSheet swallows the exception, so
            // the frames read so far stay.
            readImageSet( index, data, framesPerChunk );
        }
    }

    private static final void loadImageSheet( int index, int resourceId )
    {
        try
        {
            InputStream stream = openResourceStream( resourceId );
            // The first four bytes decide whether the resource is read as a sheet at all; the
            // value also marks the slot as loaded.
            sheetInfo[0 + index] = readInt32( stream );
            // sprite sheet header
            if ( sheetInfo[0 + index] == 1397772851 )
            {
                readImageSheet( index, stream );
                stream.close();
            }
        }
        catch ( Exception e )
        {
        }
    }

    public static final int loadSprite( int id )
    {
        int index = id - 8;
        // Requests a garbage collection before decoding a whole sheet; unlike ensureSheetLoaded,
        // this loads without checking the slot.
        System.gc();
        loadImageSheet( index, id );
        return index;
    }

    public static final void unloadSprite( int index )
    {
        // Clearing the header marks the slot empty, so ensureSheetLoaded reloads it.
        sheetInfo[0 + index] = 0;
        frameBounds[index] = null;
        frameImages[index] = null;
        frameOffsets[index] = null;
    }

    public static final void drawSpriteFrame( int index, Graphics graphics, int frame,
            int x, int y )
    {
        // The hotspot is subtracted so (x, y) marks the hotspot, not the corner: a frame with
        // hotspot (4, 10) drawn at (50, 60) has its top-left at (46, 50). Anchor 20 is TOP | LEFT.
        int drawX = x - frameBounds[index][( frame << 2 ) + 2];
        int drawY = y - frameBounds[index][( frame << 2 ) + 3];
        graphics.drawImage( frameImages[index][frame], drawX, drawY, 20 );
    }

    public static final void drawSpriteRegion( int index, Graphics graphics, int frame,
            int x, int y, int transform )
    {
        // The hotspot is applied to the untransformed frame, and the transform then acts on the
        // whole frame image.
        int drawX = x - frameBounds[index][( frame << 2 ) + 2];
        int drawY = y - frameBounds[index][( frame << 2 ) + 3];
        graphics.drawRegion( frameImages[index][frame], 0, 0,
                frameImages[index][frame].getWidth(),
                frameImages[index][frame].getHeight(), transform, drawX, drawY,
                20 );
    }

    public static final int getSpriteWidth( int index, int frame )
    {
        return frameBounds[index][( frame << 2 ) + 0];
    }

    public static final int getSpriteHeight( int index, int frame )
    {
        return frameBounds[index][( frame << 2 ) + 1];
    }

    public static final int getSpriteOffsetX( int index, int frame )
    {
        return frameBounds[index][( frame << 2 ) + 2];
    }

    public static final int getSpriteOffsetY( int index, int frame )
    {
        return frameBounds[index][( frame << 2 ) + 3];
    }

    public static final int getSheetWidth( int index )
    {
        return sheetInfo[15 + index];
    }

    public static final int getSheetHeight( int index )
    {
        return sheetInfo[30 + index];
    }

    public static final int ensureSheetLoaded( int id )
    {
        int index = id - 8;
        if ( sheetInfo[0 + index] == 0 )
        {
            loadImageSheet( index, id );
        }
        return index;
    }

    public static final void unloadSheet( int id )
    {
        unloadSprite( id - 8 );
    }

    private static final void setTileSheetLayout( int index, int resourceId,
            int tileColumns, int tileRows )
    {
        tileLayout[5 + index] = resourceId;
        tileLayout[1 + index] = tileColumns;
        tileLayout[2 + index] = tileRows;
        // Tile size is the image size divided by the grid, so the image must divide evenly into
        // the grid.
        tileLayout[3 + index] = getImageWidth( resourceId ) / tileColumns;
        tileLayout[4 + index] = getImageHeight( resourceId ) / tileRows;
    }

    private static final void loadTileMetrics( int index, int resourceId )
    {
        try
        {
            InputStream stream = openResourceStream( resourceId );
            // The signature marks the slot loaded; loadImage then decodes the same resource as the
            // tile image.
            tileLayout[0 + index] = readInt32( stream );
            stream.close();
            setTileSheetLayout( index, loadImage( resourceId ),
                    tileColumns[index], tileRows[index] );
        }
        catch ( Exception e )
        {
        }
    }

    public static final int getTileWidth( int index )
    {
        return tileLayout[3 + index];
    }

    public static final int getTileHeight( int index )
    {
        return tileLayout[4 + index];
    }

    public static final void drawTile( int index, Graphics graphics, int tile, int x,
            int y )
    {
        // Tiles count left to right, then down. With 1 column and 16-pixel tiles, tile 5 comes
        // from (0, 80).
        int srcX = tile % tileLayout[1 + index] * tileLayout[3 + index];
        int srcY = tile / tileLayout[1 + index] * tileLayout[4 + index];
        drawImageRegion( tileLayout[5 + index], graphics, srcX, srcY,
                tileLayout[3 + index], tileLayout[4 + index], 0, x, y, 0 );
    }

    public static final int ensureTileLoaded( int id )
    {
        // Tile ids start at 7, so the tile sheet id 7 is slot 0.
        int index = id - 7;
        if ( tileLayout[0 + index] == 0 )
        {
            loadTileMetrics( index, id );
        }
        return index;
    }

    public static final int wrapIndex( int value, int min, int max )
    {
        int wrapped;
        // Maps value into [min, max) and also handles negatives: wrapIndex(-1, 0, 5) gives -1 % 5
        // = -1, which is below 0, so 5 is added to give 4; wrapIndex(6, 0, 5) gives 1.
        if ( ( wrapped = min + ( value - min ) % ( max - min ) ) >= min )
        {
            return wrapped;
        }
        return wrapped + ( max - min );
    }

    public static final int clampValue( int value, int min, int max )
    {
        if ( value < min )
        {
            return min;
        }
        if ( value > max )
        {
            return max;
        }
        return value;
    }

    public static final String[] splitString( String text, char separator )
    {
        // The result has one more entry than there are separators. A trailing separator leaves the
        // last entry null: "a\n" gives { "a", null }, and "a\n\nb" gives { "a", "", "b" }.
        int parts = 1;
        int length = text.length();
        while ( --length >= 0 )
        {
            if ( text.charAt( length ) == separator )
            {
                ++parts;
            }
        }
        String[] result = new String[parts];
        int start = 0;
        int partIndex = 0;
        while ( start < text.length() )
        {
            int end;
            if ( ( end = text.indexOf( separator, start ) ) == -1 )
            {
                result[partIndex] = text.substring( start );
                break;
            }
            result[partIndex] = text.substring( start, end );
            start = end + 1;
            ++partIndex;
        }
        return result;
    }

    private static final String wrapLine( String text, int font, int width )
    {
        StringBuffer buffer = new StringBuffer( text.length() );
        // This is the font's spacing between glyphs: two spaces measured together, less two space
        // widths.
        int spaceWidth = getStringWidth( font, "  " ) - 2
                * getCharWidth( font, ' ' );
        int lineWidth = 0;
        int end;
        for ( int start = 0; start <= text.length(); start = end + 1 )
        {
            if ( ( end = indexOfAny( text, " \t", start ) ) == -1 )
            {
                end = text.length();
            }
            String word = text.substring( start, end );
            int wordWidth = getStringWidth( font, word );
            // The gap before a word is one space character plus spacing on both sides; the first
            // word on a line has none.
            int gap = lineWidth > 0 ? getCharWidth( font, ' ' ) + 2 * spaceWidth
                    : 0;
            // When the next word would pass the width, a line break goes in before it and the
            // count restarts.
            if ( lineWidth + gap + wordWidth > width )
            {
                buffer.append( '\n' );
                lineWidth = 0;
            }
            if ( lineWidth > 0 )
            {
                buffer.append( ' ' );
                lineWidth += gap;
            }
            buffer.append( word );
            lineWidth += wordWidth;
        }
        return buffer.toString();
    }

    public static final String wrapText( String text, int font, int width )
    {
        StringBuffer buffer = new StringBuffer( text.length() );
        int end;
        for ( int start = 0; start <= text.length(); start = end + 1 )
        {
            // Text is cut at every '\n' and '@'; each piece is wrapped on its own and the
            // separator is kept, so page marks survive wrapping.
            if ( ( end = indexOfAny( text, "\n@", start ) ) == -1 )
            {
                end = text.length();
            }
            buffer.append( wrapLine( text.substring( start, end ), font, width ) );
            if ( end < text.length() )
            {
                buffer.append( text.charAt( end ) );
            }
        }
        return buffer.toString();
    }

    // '@' marks a page break
    public static final String paginateText( String text, int font, int width,
            int height )
    {
        // Lines are counted in multiples of the font's line height. When one more line would pass
        // the height, the separator after the current line becomes '@', starting a new page; an
        // '@' already in the text restarts the count. With height 60 and line height 12, each page
        // gets five lines.
        StringBuffer buffer = new StringBuffer( wrapText( text, font, width ) );
        int lineH;
        int pageHeight = lineH = getFontLineHeight( font );
        int end;
        for ( int start = 0; start <= buffer.capacity(); start = end + 1 )
        {
            if ( ( end = indexOfAny( buffer.toString(), "\n@", start ) ) == -1 )
            {
                end = buffer.capacity();
            }
            if ( pageHeight + lineH > height )
            {
                if ( end != buffer.capacity() && buffer.charAt( end ) != '@' )
                {
                    buffer.setCharAt( end, '@' );
                }
                pageHeight = lineH;
            }
            else
            {
                if ( end != buffer.capacity() && buffer.charAt( end ) == '@' )
                {
                    pageHeight = 0;
                }
                pageHeight += lineH;
            }
        }
        return buffer.toString();
    }

    public static final int indexOfAny( String text, String chars, int from )
    {
        // Returns the smallest index at or after from where any of the given characters occurs, or
        // -1 when none does.
        int length = text.length();
        int i = chars.length();
        while ( --i >= 0 )
        {
            int found;
            if ( ( found = text.indexOf( chars.charAt( i ), from ) ) >= 0 )
            {
                length = Math.min( found, length );
            }
        }
        if ( length < text.length() )
        {
            return length;
        }
        return -1;
    }

    public static final String replaceAll( String text, String target, String replacement )
    {
        int found;
        // Replaces every occurrence by recursing on the rest after each match; the replacement
        // itself is never searched again.
        if ( ( found = text.indexOf( target ) ) < 0 )
        {
            return text;
        }
        return new StringBuffer().append( text.substring( 0, found ) )
                .append( replacement )
                .append(
                        replaceAll( text.substring( found + target.length() ), target,
                                replacement ) )
                .toString();
    }

    public static final boolean rangeOverlap( int a1, int b1, int a2, int b2 )
    {
        // Both ends are inclusive, so ranges that only touch count as overlapping: 0..10 and
        // 10..20 overlap.
        if ( ( a2 >= a1 && a2 <= b1 ) || ( a1 >= a2 && a1 <= b2 ) )
        {
            return true;
        }
        return false;
    }

    public static final boolean rectOverlap( int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2 )
    {
        // True when the rectangles overlap on both axes with inclusive edges.
        if ( rangeOverlap( x1, x1 + w1, x2, x2 + w2 )
                && rangeOverlap( y1, y1 + h1, y2, y2 + h2 ) )
        {
            return true;
        }
        return false;
    }

    public static final boolean inRange( int value, int min, int max )
    {
        if ( value >= min && value <= max )
        {
            return true;
        }
        return false;
    }

    public static final String padLeft( String text, int width, char pad )
    {
        StringBuffer buffer = new StringBuffer( width );
        // A text longer than the width comes back unchanged; padLeft("7", 3, '0') gives "007".
        int count = width - text.length();
        while ( --count >= 0 )
        {
            buffer.append( pad );
        }
        return buffer.append( text ).toString();
    }

    // Replaces %1, %2, ... with the arguments and %% with %
    public static final String formatString( String text, String[] args )
    {
        // "%%" is replaced first, then the highest number first so %1 does not eat the start of
        // %10. "Loading: %1%%" with "50" becomes "Loading: %1%", then "Loading: 50%".
        String result = replaceAll( text, "%%", "%" );
        int length = args.length;
        while ( --length >= 0 )
        {
            result = replaceAll( result,
                    new StringBuffer().append( "%" )
                            .append( Integer.toString( length + 1 ) ).toString(),
                    args[length] );
        }
        return result;
    }

    public static final void vibrate( int duration )
    {
        // Does nothing when vibration is switched off in the options.
        if ( vibrationAllowed )
        {
            Display.getDisplay( app ).vibrate( duration );
        }
    }

    public static final void setVibrationAllowed( boolean allowed )
    {
        vibrationAllowed = allowed;
    }

    public static final void setPlayerSlot( int slot )
    {
        playerSlot = slot;
    }

    public static final void setTrackedSprite( Actor sprite )
    {
        trackedSprites[playerSlot] = sprite;
    }

    public static final int getTrackedX()
    {
        // Camera left edge in pixels: the scroll position converted from fixed point, less 66,
        // half the 132-pixel screen width. With a tracked sprite, it is held between the sprite's
        // right edge minus 115 and its left edge plus 115, then kept inside the map, whose right
        // limit is the map width times 16 less 132.
        int trackedX = pixelsFromTilesX( scrollX[playerSlot] ) - 66;
        if ( trackedSprites[playerSlot] != null )
        {
            trackedX = clampValue(
                    trackedX,
                    pixelsFromTilesX( trackedSprites[playerSlot].posX
                            + trackedSprites[playerSlot].width ) - 115,
                    pixelsFromTilesX( trackedSprites[playerSlot].posX ) + 115 );
        }
        return clampValue( trackedX, 0, getMapWidth() * 16 - 132 );
    }

    public static final int getTrackedY()
    {
        // The same as getTrackedX on the vertical axis, with half the 176-pixel screen height and
        // a limit of 154.
        int trackedY = pixelsFromTilesY( scrollY[playerSlot] ) - 88;
        if ( trackedSprites[playerSlot] != null )
        {
            trackedY = clampValue(
                    trackedY,
                    pixelsFromTilesY( trackedSprites[playerSlot].posY
                            + trackedSprites[playerSlot].height ) - 154,
                    pixelsFromTilesY( trackedSprites[playerSlot].posY ) + 154 );
        }
        return clampValue( trackedY, 0, getMapHeight() * 16 - 176 );
    }

    public static final void setTargetScroll( int x, int y )
    {
        targetScrollX[playerSlot] = x;
        targetScrollY[playerSlot] = y;
    }

    public static final void setScroll( int x, int y )
    {
        scrollX[playerSlot] = x;
        scrollY[playerSlot] = y;
    }

    public static final void stepScroll()
    {
        // Eases a sixth of the remaining distance per call: from 0 toward 600 the steps are 100,
        // then 83. Integer division stops the motion once the gap is below 6.
        scrollX[playerSlot] += ( targetScrollX[playerSlot] - scrollX[playerSlot] )
                / 6;
        scrollY[playerSlot] += ( targetScrollY[playerSlot] - scrollY[playerSlot] )
                / 6;
    }

    public static final void updateCheatCodes( int key )
    {
        int i = 3;
        while ( --i >= 0 )
        {
            // A wrong key resets that code's progress; the wrong key is not tried again as the
            // code's first key.
            if ( cheatCodes[i][cheatProgress[i]] == key )
            {
                if ( ++cheatProgress[i] == cheatCodes[i].length )
                {
                    cheatProgress[i] = 0;
                    // Codes 0 and 1 toggle a flag; code 2 runs handleCheatAction.
                    if ( i < 2 )
                    {
                        toggleCheat( i );
                    }
                    else if ( !handleCheatAction( i ) )
                    {
                        // When the action was refused, the banner is not shown.
                        continue;
                    }
                    cheatFlashIndex = i;
                    // The banner stays for 12 painted frames; drawCheatMessage counts them down.
                    cheatFlashTimer = 12;
                }
            }
            else
            {
                cheatProgress[i] = 0;
            }
        }
    }

    public static final void drawCheatMessage( Graphics graphics )
    {
        if ( cheatFlashTimer > 0 )
        {
            --cheatFlashTimer;
            // Fills the whole 132 by 176 screen in black, then centres the name on the baseline
            // (anchor 65 is HCENTER | BASELINE).
            fillRectColor( graphics, 0, 0, 132, 176, 0 );
            StringBuffer buffer = new StringBuffer(
                    cheatNames[cheatFlashIndex] );
            if ( cheatFlashIndex < 2 )
            {
                buffer.append( ' ' ).append(
                        cheatEnabled[cheatFlashIndex] ? "On" : "Off" );
            }
            drawString( ensureFontId( 39 ), graphics, buffer.toString(), 66, 88, 65 );
        }
    }

    public static final boolean isCheatEnabled( int index )
    {
        return cheatEnabled[index];
    }

    private static final boolean handleCheatAction( int index )
    {
        // Finishing a level only works on the level screen.
        if ( index == 2 && getScreen() == 3 )
        {
            completeLevel();
            return true;
        }
        return false;
    }

    private static final void toggleCheat( int index )
    {
        cheatEnabled[index] = !cheatEnabled[index];
    }

    public static final void startSession( int type )
    {
        // Map slot 0 and camera slot 0 are the menu map's; the level background image is dropped
        // before the menu map (id 42) loads.
        setMapIndex( 0 );
        setPlayerSlot( 0 );
        unloadImageId( mapResourceIds[1] );
        loadMap( 42, 0 );
        GameMidlet.player = new Actor();
        // Type 1 puts the figure at tile 7, which is focusX 1792 (7 << 8), for the title; other
        // types put it at tile 17, which is 4352, for the menus.
        if ( type == 1 )
        {
            focusX = 1792;
            GameMidlet.player.placeAt( 7, 8 );
        }
        else
        {
            focusX = 4352;
            GameMidlet.player.placeAt( 17, 9 );
        }
        setGameMode( type );
    }

    public static final void unloadMenuMap()
    {
        setMapIndex( 0 );
        unloadMap();
    }

    private static final void setGameMode( int mode )
    {
        // The title image is freed when leaving the title; entering the title frees the panel
        // image instead, so the two are not both held.
        leaveGameMode();
        gameMode = mode;
        if ( mode == 1 )
        {
            freePanelImage();
        }
    }

    private static final boolean isTransitioning()
    {
        // 512 is two tiles in 8.8 fixed point. While the figure is further than that from focusX,
        // menu drawing, actions and keys are held back.
        if ( Math.abs( GameMidlet.player.posX - focusX ) > 512 )
        {
            return true;
        }
        return false;
    }

    public static final void drawMenuScene( Graphics graphics )
    {
        // The menu map is drawn first as the backdrop, with the camera following the walking
        // figure.
        drawWorld( graphics, getTrackedX(), getTrackedY() );
        if ( !isTransitioning() )
        {
            switch ( gameMode )
            {
            case 1:
                drawTitle( graphics );
                return;
            case 2:
                drawMenu( graphics );
                return;
            case 6:
                drawAbout( graphics );
                return;
            case 7:
                drawInfo( graphics );
                return;
            case 8:
                drawScores( graphics );
                return;
            }
        }
    }

    public static final void updateMenuScene()
    {
        // The camera targets the figure on the menu map; updateDemo moves the figure.
        setTargetScroll( GameMidlet.player.getCenterX(), GameMidlet.player.posY );
        stepScroll();
        GameMidlet.player.updateDemo();
        if ( !isTransitioning() )
        {
            switch ( gameMode )
            {
            case 2:
                updateMenu();
                return;
            // Modes 3, 4 and 5 act once the figure has reached focusX, running the mode's step
            // each frame that this holds.
            case 3:
                loadNewGame();
                return;
            case 4:
                loadRunningGame();
                return;
            case 5:
                quit();
                return;
            case 6:
                tickAbout();
                return;
            case 7:
                scrollInfo();
                return;
            }
        }
    }

    public static final void onMenuSceneKey( int key )
    {
        if ( !isTransitioning() )
        {
            switch ( gameMode )
            {
            case 1:
                onTitleKey( key );
                return;
            case 2:
                onMenuKey( key );
                return;
            }
        }
    }

    public static final void onMenuSceneSoftKey( int key )
    {
        if ( !isTransitioning() )
        {
            switch ( gameMode )
            {
            case 1:
                onTitleSoftKey( key );
                return;
            case 2:
                onMenuSoftKey( key );
                return;
            case 6:
                onAboutSoftKey( key );
                return;
            case 7:
                onInfoSoftKey( key );
                return;
            case 8:
                onScoresSoftKey( key );
                return;
            }
        }
    }

    private static final void leaveGameMode()
    {
        switch ( gameMode )
        {
        case 1:
            freeTitleImage();
            return;
        }
    }

    public static final void enterTitleMode()
    {
        focusX = 1792;
        setGameMode( 1 );
    }

    public static final void openMenu( int type )
    {
        focusX = 4352;
        setMenuType( type );
        setGameMode( 2 );
    }

    public static final void enterNewGameMode()
    {
        // Parsed as (width - 1) << 8, the rightmost tile column. enterExitMode uses column 0
        // instead.
        focusX = getMapWidth() - 1 << 8;
        // Mode 3 starts a new game once the figure reaches the right edge.
        setGameMode( 3 );
    }

    public static final void enterContinueMode()
    {
        // Same as enterNewGameMode but continues the running game.
        focusX = getMapWidth() - 1 << 8;
        setGameMode( 4 );
    }

    public static final void enterExitMode()
    {
        // The exit runs once the figure reaches column 0.
        focusX = 0;
        setGameMode( 5 );
    }

    public static final void showHelpTextAndEnter()
    {
        focusX = 4352;
        // Help and bonus text share mode 7 and are scrolled by scrollInfo.
        setInfoText(
                "Help",
                "You must conquer the jungle, swamps and cliffs to save your one and only. Good Luck!\nCharacter controls:\n2 (up) - jump;\n1, 3 - diagonal jump left, right;\n8 (down) - jump down;\n4 (left), 6 (right) - move left, right;\n5 (action) - throw snail;\n* - roll (toggle);\n\nInfo, store:\n# - enter store;\n2 (up), 8 (down) - browse items;\n5 (action) - select item;" );
        setGameMode( 7 );
    }

    public static final void showBonusTextAndEnter()
    {
        focusX = 4352;
        setInfoText(
                "Bonus",
                "Congratulations! You have finished Mr. Schizoo.\nNow you can download free ringtone and wallpaper with Mr. Schizoo. Connect with the URL below using WAP browser in phone:\n\nWallpaper:\nwww.publisher.example/ bonus/ wallpaper6.gif\n\nRingtone:\nwww.publisher.example/ bonus/ ringtone.mid" );
        setGameMode( 7 );
    }

    public static final void showAboutTextAndEnter()
    {
        focusX = 4352;
        loadAbout();
        setGameMode( 6 );
    }

    public static final void showScoresAndEnter( int result )
    {
        focusX = 4352;
        // Mode 0 returns to the menu on Back; mode 1 goes on to continueAfterGame.
        setScoresMode( result );
        setGameMode( 8 );
    }

    public static final int getLevelCount()
    {
        // The level cheat shows all six levels; otherwise every level up to the best one reached.
        if ( isCheatEnabled( 1 ) )
        {
            return 6;
        }
        return bestLevel + 1;
    }

    public static final void addLife()
    {
        // Lives stop at 9, snail ammo at 99 and coins at 999; spendCoins refuses without changing
        // coins when they are short.
        lives = Math.min( lives + 1, 9 );
    }

    public static final void removeLife()
    {
        // With 3 lives, the first three losses restart the level through retryLevel, and the fourth
        // ends the game.
        if ( --lives >= 0 )
        {
            retryLevel();
        }
        else
        {
            gameOver();
        }
    }

    public static final void addSnailAmmo( int amount )
    {
        snailAmmo = Math.min( snailAmmo + amount, 99 );
    }

    public static final void useSnailAmmo()
    {
        snailAmmo = Math.max( snailAmmo - 1, 0 );
    }

    public static final void addCoins( int amount )
    {
        coins = Math.min( coins + amount, 999 );
    }

    public static final boolean spendCoins( int amount )
    {
        if ( coins < amount )
        {
            return false;
        }
        coins -= amount;
        return true;
    }

    public static final void addScore( int amount )
    {
        score += amount;
    }

    public static final boolean isGameRunning()
    {
        if ( gameState == 1 )
        {
            return true;
        }
        return false;
    }

    private static final void setGameState( int state )
    {
        gameState = state;
    }

    public static final void setSubState( int state )
    {
        subState = state;
    }

    public static final void beginNewGame( int level )
    {
        // A new game resets score, lives, ammo and coins; restartLevel keeps score and lives.
        clearLevel();
        score = 0;
        lives = 3;
        snailAmmo = 0;
        coins = 0;
        loadLevel( level );
    }

    public static final void restartLevel()
    {
        clearLevel();
        snailAmmo = 0;
        coins = 0;
        loadLevel( levelIndex );
    }

    private static final void loadLevel( int level )
    {
        levelIndex = level;
        // Reaching a level also unlocks it in the level list and is saved with the game.
        if ( level > bestLevel )
        {
            bestLevel = level;
        }
        setMapIndex( 1 );
        setPlayerSlot( 1 );
        // Levels are maps 43 to 48; each pair of levels shares one background: levels 0 and 1 use
        // image 4, 2 and 3 image 5, 4 and 5 image 6.
        loadMap( 43 + level, level >> 1 );
        // The camera jumps to the hero rather than easing in from elsewhere.
        setScroll( GameMidlet.hero.getCenterX(), GameMidlet.hero.getCenterY() );
        playMusicOnce( ensureMusicLoaded( 59 ) );
        GameMidlet.hero.resetState( 5 );
        setSubState( 0 );
        setGameState( 1 );
    }

    public static final void loadNextLevel()
    {
        clearLevel();
        loadLevel( levelIndex + 1 );
    }

    public static final void clearLevel()
    {
        setGameState( 0 );
        tokenCounts = null;
        tokenTotals = null;
    }

    public static final void updateLevelEntities()
    {
        // Only while playing: the nearby lists are rebuilt before anything moves, so collision
        // checks during the hero's update use this frame's lists.
        if ( subState == 0 )
        {
            collectNearbyObjects();
            collectNearbyCollidables();
            updateNearbyCollidables();
            updateNearbyObjects();
            updateFloatingText();
            GameMidlet.hero.updateHero();
            updateEffects();
        }
    }

    public static final void writeSave( DataOutputStream stream )
    {
        try
        {
            // The save holds one int; readSave reads the same.
            stream.writeInt( bestLevel );
        }
        catch ( Throwable t )
        {
            throw GameMidlet.sneakyThrow(t);
        }
    }

    public static final void readSave( DataInputStream stream )
    {
        try
        {
            bestLevel = stream.readInt();
        }
        catch ( Throwable t )
        {
            throw GameMidlet.sneakyThrow(t);
        }
    }

    public static final void onPlayKey( int key )
    {
        // While playing, keys go to the hero as direction and action bits.
        if ( subState == 0 )
        {
            GameMidlet.hero.handleKey( GameCanvas.getKeyBits( key ) );
            return;
        }
        if ( subState == 1 )
        {
            // On the counters screen, select opens the next level.
            if ( GameCanvas.getKeyBits( key ) == GameCanvas.BIT_SELECT )
            {
                openNextLevel();
                return;
            }
        }
        else if ( subState == 2 )
        {
            onShopKey( key );
        }
    }

    public static final void onPlaySoftKey( int key )
    {
        // Left soft key buys and right leaves the shop; on the counters screen only key 1
        // continues; while playing, either soft key pauses to the menu.
        if ( subState == 2 )
        {
            onShopSoftKey( key );
            return;
        }
        if ( subState == 1 )
        {
            if ( key == 1 )
            {
                openNextLevel();
                return;
            }
        }
        else
        {
            pauseToMenu();
        }
    }

    public static final void completeLevel()
    {
        playMusicOnce( ensureMusicLoaded( 62 ) );
        // Levels 0 to 4 show the counters first; finishing level 5 wins the game.
        if ( levelIndex + 1 < 6 )
        {
            setSubState( 1 );
        }
        else
        {
            gameWon();
        }
    }

    public static final void openShop()
    {
        resetShopScroll();
        setSubState( 2 );
    }

    public static final void closeShop()
    {
        setSubState( 0 );
    }

    public static final void decrementToken( int id )
    {
        // Token ids start at 6, so id 6 is entry 0.
        tokenCounts[id - 6]--;
    }

    public static final void countToken( int id )
    {
        tokenCounts[id - 6]++;
        tokenTotals[id - 6]++;
    }

    public static final int getTokenCount( int id )
    {
        return tokenCounts[id - 6];
    }

    public static final int getTokenTotal( int id )
    {
        return tokenTotals[id - 6];
    }

    public static final int getHighScore( int index )
    {
        return highScores[index];
    }

    public static final String getHighScoreName( int index )
    {
        return highScoreNames[index];
    }

    public static final int findScorePosition( int points )
    {
        // Scores must beat an entry strictly. With 5000, 2500 and 1000 stored, 2500 ranks 2 and
        // 1000 gives -1.
        for ( int i = 0; i < 3; ++i )
        {
            if ( points > highScores[i] )
            {
                return i;
            }
        }
        return -1;
    }

    private static final void insertHighScore( int points, String name, int position )
    {
        int i = 3;
        // Entries below the position move down one; the last one drops off. Inserting at 0 moves 1
        // to 2 and 0 to 1.
        while ( --i > position )
        {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
        highScoreNames[position] = name;
        highScores[position] = points;
        saveHighScores();
    }

    public static final void submitHighScore( int points, String name )
    {
        int position;
        if ( ( position = findScorePosition( points ) ) != -1 )
        {
            insertHighScore( points, name, position );
        }
    }

    public static final void loadHighScores()
    {
        int loaded = 0;
        RecordStore store = null;
        try
        {
            byte[] record = ( store = RecordStore.openRecordStore(
                    "HighScoresStore", false ) ).getRecord( 1 );
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream( record, 0, record.length ) );
            // Three entries of a UTF name followed by an int score, the layout saveHighScores
            // writes.
            for ( int i = 0; i < 3; ++i )
            {
                highScoreNames[i] = stream.readUTF();
                highScores[i] = stream.readInt();
            }
            stream.close();
            store.closeRecordStore();
            loaded = 1;
        }
        catch ( Exception e )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
        }
        // Any failure, even after some entries were read, puts all three defaults back.
        if ( loaded == 0 )
        {
            System.arraycopy( defaultScores, 0, highScores, 0, 3 );
            System.arraycopy( defaultNames, 0, highScoreNames, 0, 3 );
        }
    }

    public static final void saveHighScores()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore( "HighScoresStore", true );
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream( stream );
            for ( int i = 0; i < 3; ++i )
            {
                data.writeUTF( highScoreNames[i] );
                data.writeInt( highScores[i] );
            }
            data.close();
            byte[] bytes = stream.toByteArray();
            // Record 1 is overwritten once it exists, otherwise added.
            if ( store.getNumRecords() >= 1 )
            {
                store.setRecord( 1, bytes, 0, bytes.length );
            }
            else
            {
                store.addRecord( bytes, 0, bytes.length );
            }
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
            // After a failed write the whole store is deleted, so loadHighScores falls back to the
            // defaults.
            try
            {
                RecordStore.deleteRecordStore( "HighScoresStore" );
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    public static final void enterMode( int next, int type )
    {
        loadingType = type;
        // Step -1 only asks for the step count: advanceLoading reads the total and moves to step 0
        // without doing work.
        loadingStep = -1;
        nextScreen = next;
        loadingDrawn = false;
        setScreen( 1 );
        advanceLoading();
    }

    private static final void advanceLoading()
    {
        // Runs the work for the current step and then increments. The table returns its total
        // every time, and the screen switches once every step is done.
        loadingTotal = getLoadingSteps( loadingStep++ );
        if ( loadingStep >= loadingTotal )
        {
            setScreen( nextScreen );
        }
    }

    public static final void drawLoading( Graphics graphics )
    {
        fillRectColor( graphics, 0, 0, 132, 176, 0 );
        // For example step 4 of 8 shows 50%.
        int percent = loadingTotal > 0 ? loadingStep * 100 / loadingTotal : 0;
        drawString( ensureFontId( 39 ), graphics,
                formatString( "Loading: %1%%",
                        new String[] { Integer.toString( percent ) } ), 66, 88, 65 );
        // Marks that the loading screen has been painted once.
        loadingDrawn = true;
    }

    public static final void updateLoading()
    {
        // The first step waits until the loading screen has been painted once, so the text appears
        // before any slow work starts; after that one step runs per frame.
        if ( loadingDrawn )
        {
            advanceLoading();
        }
    }

    private static final int getLoadingSteps( int step )
    {
        if ( loadingType == 0 )
        {
            return getStartupSteps( step );
        }
        if ( loadingType == 1 )
        {
            return getNewGameSteps( step );
        }
        if ( loadingType == 2 )
        {
            return getContinueSteps( step );
        }
        if ( loadingType == 3 )
        {
            return getPauseSteps( step );
        }
        if ( loadingType == 4 )
        {
            return getNextLevelSteps( step );
        }
        if ( loadingType == 5 )
        {
            return getRetrySteps( step );
        }
        return 0;
    }

    private static final int getStartupSteps( int step )
    {
        // Step 0 does nothing. Each table returns its total on every call, so the last number it
        // handles is total - 1; here step 7 shows the title and 8 ends the loading.
        if ( step == 1 )
        {
            ensureTileLoaded( 7 );
        }
        else if ( step == 2 )
        {
            ensureFontId( 38 );
            ensureFontId( 39 );
            ensureFontId( 40 );
            ensureFontId( 41 );
            ensureFontId( 36 );
        }
        else if ( step == 3 )
        {
            ensureFontId( 37 );
        }
        else if ( step == 4 )
        {
            ensureMusicLoaded( 50 );
            ensureMusicLoaded( 51 );
            ensureSheetLoaded( 10 );
            ensureAnimLoaded( 23 );
        }
        else if ( step == 5 )
        {
            getImageId( 3 );
        }
        else if ( step == 6 )
        {
            loadMenuAssets();
        }
        else if ( step == 7 )
        {
            showTitle();
        }
        return 8;
    }

    private static final int getNewGameSteps( int step )
    {
        if ( step == 1 )
        {
            unloadMenuAssets();
        }
        else if ( step == 2 )
        {
            loadLevelAssets();
        }
        else if ( step == 3 )
        {
            // Uses the level stored by startLevel.
            beginNewGame( stage );
        }
        return 4;
    }

    private static final int getNextLevelSteps( int step )
    {
        if ( step == 1 )
        {
            unloadLevelAssets();
        }
        else if ( step == 2 )
        {
            loadLevelAssets();
        }
        else if ( step == 3 )
        {
            loadNextLevel();
        }
        return 4;
    }

    private static final int getRetrySteps( int step )
    {
        if ( step == 1 )
        {
            // Only the level itself is reloaded; the assets stay.
            restartLevel();
        }
        return 2;
    }

    private static final int getContinueSteps( int step )
    {
        if ( step == 1 )
        {
            unloadMenuAssets();
        }
        else if ( step == 2 )
        {
            // No level setup follows, since the running level is still in memory.
            loadLevelAssets();
        }
        return 3;
    }

    private static final int getPauseSteps( int step )
    {
        if ( step == 1 )
        {
            unloadLevelAssets();
        }
        else if ( step == 2 )
        {
            loadMenuAssets();
        }
        else if ( step == 3 )
        {
            // The menu scene restarts on the menu map with the main menu opened on Continue,
            // because gameState is still 1.
            startSession( 2 );
            setMenuType( 0 );
            setMenuValue( isGameRunning() ? 0 : 1 );
            openMenu( 0 );
        }
        return 4;
    }

    private static final void loadLevelAssets()
    {
        setMapIndex( 1 );
        setPlayerSlot( 1 );
        // Music slots 3 to 14, animations 33 to 35 and sheets 20 to 22 are loaded; map and camera
        // slot 1 are selected first.
        for ( int i = 52; i <= 63; ++i )
        {
            ensureMusicLoaded( i );
        }
        for ( int i = 33; i <= 35; ++i )
        {
            ensureAnimLoaded( i );
        }
        for ( int i = 20; i <= 22; ++i )
        {
            ensureSheetLoaded( i );
        }
    }

    public static final void unloadLevelAssets()
    {
        // The three level backgrounds, all level music and a wider range of animations and sheets
        // are released.
        unloadImageId( 4 );
        unloadImageId( 5 );
        unloadImageId( 6 );
        for ( int i = 52; i <= 63; ++i )
        {
            releaseMusic( i );
        }
        for ( int i = 24; i <= 35; ++i )
        {
            unloadAnimationId( i );
        }
        for ( int i = 11; i <= 22; ++i )
        {
            unloadSheet( i );
        }
    }

    private static final void loadMenuAssets()
    {
        getImageId( 1 );
        getImageId( 2 );
        // The title tune is made ready so showTitle can play it at once.
        ensureMusicLoaded( 49 );
        getImageId( 4 );
    }

    private static final void unloadMenuAssets()
    {
        // The text arrays of the info and about screens go along with the menu images, the title
        // tune and the menu map.
        unloadInfo();
        unloadAboutText();
        unloadImageId( 0 );
        unloadImageId( 1 );
        unloadImageId( 2 );
        releaseMusic( 49 );
        unloadMenuMap();
    }

    private static final String formatToggle( String text, boolean on )
    {
        StringBuffer buffer;
        ( buffer = new StringBuffer( text ) ).append( ' ' ).append(
                on ? "On" : "Off" );
        return buffer.toString();
    }

    private static final void refreshMenu()
    {
        // The value under the cursor is read before the lists are rebuilt, so the cursor can be
        // put back on the same entry afterwards.
        int value = getMenuValue( menuCursor );
        if ( menuType == 0 )
        {
            int length = menuItems.length;
            // The array is shortened by one for each entry left out below, so it matches what the
            // loop copies.
            if ( !isGameRunning() )
            {
                --length;
            }
            if ( !endingSeen )
            {
                --length;
            }
            menuLabels = new String[length];
            menuValues = new byte[length];
            int index = 0;
            for ( int i = 0; i < menuItems.length; ++i )
            {
                // Continue is shown only with a running game and Bonus only after a win; every
                // other entry always.
                if ( menuIds[i] == 0 ? isGameRunning()
                        : ( menuIds[i] != 2 || endingSeen ) )
                {
                    menuLabels[index] = menuItems[i];
                    menuValues[index] = menuIds[i];
                    ++index;
                }
            }
        }
        else if ( menuType == 1 )
        {
            menuLabels = new String[] {
                    formatToggle( "Sound", musicOn ),
                    formatToggle( "Vibra", vibrationOn ) };
            // Values 8 and 9 lead activateMenuItem to the sound and vibration toggles.
            menuValues = new byte[] { 8, 9 };
        }
        else if ( menuType == 2 )
        {
            menuLabels = new String[getLevelCount()];
            System.arraycopy( levelNames, 0, menuLabels, 0, menuLabels.length );
            menuValues = levelIds;
        }
        setMenuValue( value );
    }

    public static final void setMenuType( int type )
    {
        // The cursor goes back to the top only when the menu type changes.
        if ( menuType != type )
        {
            setMenuCursor( 0 );
            menuType = type;
        }
        refreshMenu();
    }

    public static final int getMenuScrollDirection()
    {
        int diff;
        // 1 while the display is still above the cursor (moving down), -1 while below it, 0 when
        // at rest.
        if ( ( diff = menuScroll - ( menuCursor << 8 ) ) < 0 )
        {
            return 1;
        }
        if ( diff > 0 )
        {
            return -1;
        }
        return 0;
    }

    public static final int getMenuCount()
    {
        return menuLabels.length;
    }

    public static final String getMenuLabel( int index )
    {
        if ( menuLabels != null )
        {
            // The cursor may be any integer; it is wrapped into the list here.
            return menuLabels[wrapIndex( index, 0, getMenuCount() )];
        }
        return null;
    }

    private static final int getMenuValue( int index )
    {
        if ( menuValues != null )
        {
            return menuValues[wrapIndex( index, 0, getMenuCount() )];
        }
        return -1;
    }

    private static final void setMenuCursor( int cursor )
    {
        menuCursor = cursor;
        menuScroll = menuCursor << 8;
    }

    public static final void setMenuValue( int value )
    {
        int length = menuValues.length;
        // Index 0 is not compared, but the fallback below puts the cursor there anyway, so a match
        // on the first entry gives the same result.
        while ( --length > 0 )
        {
            if ( menuValues[length] == value )
            {
                setMenuCursor( length );
                return;
            }
        }
        setMenuCursor( 0 );
    }

    public static final void moveMenuDown()
    {
        if ( getMenuCount() > 1 )
        {
            // The click plays only when the list is at rest, so fast presses during a scroll are
            // silent, but the cursor still moves each time.
            if ( getMenuScrollDirection() == 0 )
            {
                playMusicOnce( ensureMusicLoaded( 51 ) );
            }
            ++menuCursor;
        }
    }

    public static final void moveMenuUp()
    {
        if ( getMenuCount() > 1 )
        {
            if ( getMenuScrollDirection() == 0 )
            {
                playMusicOnce( ensureMusicLoaded( 51 ) );
            }
            --menuCursor;
        }
    }

    public static final void activateMenuItem()
    {
        // The action comes from the value under the wrapped cursor, so the same code works for all
        // three menu types.
        switch ( getMenuValue( menuCursor ) )
        {
        case 0:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            continueFromMenu();
            return;
        case 1:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            setMenuType( 2 );
            return;
        case 2:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            showBonusText();
            return;
        case 3:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            showScores( 0 );
            return;
        case 4:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            setMenuType( 1 );
            return;
        case 5:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            showHelpText();
            return;
        case 6:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            showAboutText();
            return;
        case 7:
            exitFromMenu();
            return;
        case 8:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            // The click before the toggle sounds only if music was on, the one after only if it is
            // on now, so exactly one is heard.
            toggleMusic();
            refreshMenu();
            playMusicOnce( ensureMusicLoaded( 50 ) );
            return;
        case 9:
            toggleVibration();
            refreshMenu();
            // Vibrates only when vibration was just turned on.
            vibrate( 50 );
            break;
        case 10:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            // The level comes from the cursor position, since every level entry has value 10.
            startLevel( wrapIndex( menuCursor, 0, getMenuCount() ) );
            return;
        default:
            break;
        }
    }

    public static final void scrollMenu()
    {
        if ( getMenuScrollDirection() != 0 )
        {
            boolean done = false;
            if ( getMenuScrollDirection() == 1 )
            {
                // Moves 42 fixed point units per frame and snaps once within one step of the
                // target. From 0 toward 256 the values are 42, 84, ..., 252, then 294, which lies
                // within 256..298 and snaps to 256 on the seventh frame.
                done = inRange( menuScroll += 42, menuCursor << 8,
                        ( menuCursor << 8 ) + 42 );
            }
            else if ( getMenuScrollDirection() == -1 )
            {
                done = inRange( menuScroll -= 42, ( menuCursor << 8 ) - 42,
                        menuCursor << 8 );
            }
            if ( done )
            {
                menuScroll = menuCursor << 8;
            }
        }
    }

    public static final boolean checkExit( int col, int row, boolean onExit )
    {
        int tile;
        // A tile of type 0 clears the flag, so the exit reacts again after the hero steps off and
        // back on.
        if ( ( tile = getTileType( col, row ) ) != 0 )
        {
            // Only the first frame on such a tile acts; the flag is returned so the caller passes
            // it back in on the next call.
            if ( !onExit )
            {
                onExit = true;
                if ( tile == 128 )
                {
                    // With no tokens left the level ends; otherwise the clue box shows how many
                    // remain.
                    if ( getTokenCount( Actor.STAR ) == 0 )
                    {
                        completeLevel();
                    }
                    else
                    {
                        showClue( formatString( "You need %1 Token(s)!",
                                new String[] { Integer.toString( getTokenCount( Actor.STAR ) )} ) );
                    }
                }
                else
                {
                    onExit = false;
                }
            }
        }
        else
        {
            onExit = false;
        }
        return onExit;
    }

    public static final void showClue( String text )
    {
        showDialog( "Clue", text, ensureFontId( 38 ) );
    }

    public static final void setMapIndex( int index )
    {
        currentMapIndex = index;
        // A slot that holds a map is handed to the renderer right away, so switching slots also
        // switches what drawMapBackground draws.
        if ( mapAttributes[currentMapIndex] != null )
        {
            setMapBounds( mapWidths[currentMapIndex],
                    mapHeights[currentMapIndex], 7,
                    mapTiles[currentMapIndex], mapAttributes[currentMapIndex],
                    132, 176 );
        }
    }

    public static final void loadMap( int mapId, int resourceOffset )
    {
        unloadMap();
        // Background images start at id 4, offset by the level pair.
        mapResourceIds[currentMapIndex] = 4 + resourceOffset;
        getImageId( mapResourceIds[currentMapIndex] );
        readMapResource( mapId );
        setMapBounds( mapWidths[currentMapIndex], mapHeights[currentMapIndex], 7,
                mapTiles[currentMapIndex], mapAttributes[currentMapIndex], 132, 176 );
        // Only the level slot gets actor lists; tokens are counted while the map's objects spawn,
        // and the nearby lists are filled before the first frame.
        if ( currentMapIndex == 1 )
        {
            initEffectPool();
            initObjectList();
            initFloatingText();
            initCollidables();
            tokenCounts = new int[6];
            tokenTotals = new int[6];
            spawnMapObjects();
            collectNearbyObjects();
            collectNearbyCollidables();
        }
    }

    public static final void unloadMap()
    {
        // Only the level slot owns actor lists, so only it releases them.
        clearTileMap();
        unloadImageId( mapResourceIds[currentMapIndex] );
        mapAttributes[currentMapIndex] = null;
        mapTiles[currentMapIndex] = null;
        if ( currentMapIndex == 1 )
        {
            releaseEffects();
            releaseObjects();
            releaseFloatingText();
            releaseCollidables();
        }
    }

    private static final void readMapResource( int id )
    {
        try
        {
            DataInputStream stream = new DataInputStream( openResourceStream( id ) );
            // Layout: width and height as unsigned shorts, one tile byte per cell row by row, then
            // a count of 4-byte attribute records.
            mapWidths[currentMapIndex] = stream.readUnsignedShort();
            mapHeights[currentMapIndex] = stream.readUnsignedShort();
            stream.readFully( mapTiles[currentMapIndex] = new byte[mapWidths[currentMapIndex]
                    * mapHeights[currentMapIndex]] );
            int attrCount = stream.readUnsignedShort();
            stream.readFully( mapAttributes[currentMapIndex] = new byte[4 * attrCount] );
            stream.close();
        }
        catch ( Exception e )
        {
        }
    }

    private static final void spawnMapObjects()
    {
        for ( int row = 0; row < getMapHeight(); ++row )
        {
            for ( int col = 0; col < getMapWidth(); ++col )
            {
                int tileValue;
                // Each tile's type and extra value come from its attribute record; a type of 0
                // means the cell spawns nothing.
                int attr = ( tileValue = getTileType( col, row ) ) != 0 ? getTileAttr( col,
                        row ) : 0;
                // Type 255 is the hero's start, 254 a platform added as a collidable, 253 an
                // object whose extra value is its item id, 129 a clue object carrying the extra
                // value, and 128 the exit, placed one row up.
                if ( tileValue == 255 )
                {
                    GameMidlet.hero = new Actor();
                    GameMidlet.hero.placeAt( col, row );
                }
                else if ( tileValue == 254 )
                {
                    Actor actor;
                    ( actor = new Actor() ).initPlatform( col, row, (byte) attr );
                    addCollidable( actor );
                }
                else if ( tileValue == 253 )
                {
                    Actor actor;
                    ( actor = new Actor() ).initObject( col, row, (byte) attr, 0 );
                    addObject( actor );
                    // Items in the counted range are added to both tokenCounts and tokenTotals.
                    if ( attr >= Actor.COIN && attr <= Actor.STAR )
                    {
                        countToken( attr );
                    }
                }
                else if ( tileValue == 129 )
                {
                    Actor actor;
                    ( actor = new Actor() ).initObject( col, row, (byte) Actor.CLUE, attr );
                    addObject( actor );
                }
                else if ( tileValue == 128 )
                {
                    Actor actor;
                    ( actor = new Actor() ).initObject( col, row - 1, (byte) Actor.EXIT, 0 );
                    addObject( actor );
                }
            }
        }
    }

    private static final void drawBackground( Graphics graphics )
    {
        int background = getImageId( mapResourceIds[currentMapIndex] );
        // The background is tiled across the 132-pixel screen without scrolling.
        for ( int i = 0; i < 132; i += getImageWidth( background ) )
        {
            drawImage( background, graphics, i, 0, 20 );
        }
    }

    public static final void drawWorld( Graphics graphics, int x, int y )
    {
        drawBackground( graphics );
        // After the translate, world pixel coordinates map to the screen, so the clip rectangle
        // that drawMapBackground reads is the visible part of the world.
        graphics.translate( -x, -y );
        drawMapBackground( graphics );
        // The level draws platforms, objects, labels, the hero and effects in that order, later
        // ones on top; the menu map draws only the walking figure.
        if ( currentMapIndex == 1 )
        {
            drawNearbyCollidables( graphics );
            drawNearbyObjects( graphics );
            drawFloatingText( graphics );
            if ( GameMidlet.hero != null )
            {
                GameMidlet.hero.paintHero( graphics );
            }
            drawEffects( graphics );
        }
        else if ( currentMapIndex == 0 )
        {
            GameMidlet.player.paintHero( graphics );
        }
        graphics.translate( x, y );
    }

    public static final int getTileCollision( int col, int row )
    {
        // A tile byte n selects the record at n * 4: [0] graphic tile + 1 (0 for none), [1]
        // collision, [2] type, [3] extra value. Tile byte 3 reads bytes 12 to 15.
        return mapAttributes[currentMapIndex][( ( mapTiles[currentMapIndex][mapWidths[currentMapIndex]
                * row + col] & 255 ) << 2 ) + 1] & 255;
    }

    public static final int getTileType( int col, int row )
    {
        return mapAttributes[currentMapIndex][( ( mapTiles[currentMapIndex][mapWidths[currentMapIndex]
                * row + col] & 255 ) << 2 ) + 2] & 255;
    }

    public static final int getTileAttr( int col, int row )
    {
        return mapAttributes[currentMapIndex][( ( mapTiles[currentMapIndex][mapWidths[currentMapIndex]
                * row + col] & 255 ) << 2 ) + 3] & 255;
    }

    public static final int getMapWidth()
    {
        return mapWidths[currentMapIndex];
    }

    public static final int getMapHeight()
    {
        return mapHeights[currentMapIndex];
    }

    // Positions are 8.8 fixed point in tile units; a tile is 16 pixels
    public static final int toFixedPoint( int pixels )
    {
        // 33 pixels give 33 * 256 / 16 = 528.
        return ( pixels << 8 ) / 16;
    }

    public static final int pixelsFromTilesX( int tiles )
    {
        // 256 units, one tile, give 16 pixels.
        return tiles * 16 >> 8;
    }

    public static final int pixelsFromTilesY( int tiles )
    {
        return tiles * 16 >> 8;
    }

    public static final void startTextInput( int maxLength )
    {
        maxNameLength = maxLength;
        nameBuffer = new StringBuffer();
        nameCursor = 0;
        cursorBlinkTicks = 0;
    }

    public static final StringBuffer getNameBuffer()
    {
        return nameBuffer;
    }

    public static final int getNameCursor()
    {
        return nameCursor;
    }

    // Multi-tap text entry: repeated presses cycle through the key's letters
    private static final void insertNameChar( int key )
    {
        // Trace: pressing 2 on an empty buffer appends 'A' with the cursor left on it. Pressing 2
        // again finds 'A' in "ABC2" and makes it 'B'. Pressing 3 next finds no match, appends 'D'
        // and moves the cursor onto it; the cursor also moves after 12 ticks without a key.
        int digit = key - 48;
        if ( nameCursor >= nameBuffer.length() )
        {
            if ( nameBuffer.length() < maxNameLength )
            {
                nameBuffer.append( letterKeys[digit].charAt( 0 ) );
            }
        }
        else
        {
            int i = 0;
            while ( i < letterKeys[digit].length() )
            {
                if ( letterKeys[digit].charAt( i ) == nameBuffer.charAt( nameCursor ) )
                {
                    // The next letter wraps around, so after the digit comes the first letter
                    // again.
                    nameBuffer.setCharAt(
                            nameCursor,
                            letterKeys[digit].charAt( wrapIndex( i + 1, 0,
                                    letterKeys[digit].length() ) ) );
                    return;
                }
                ++i;
            }
            if ( nameBuffer.length() < maxNameLength )
            {
                nameBuffer.append( letterKeys[digit].charAt( 0 ) );
            }
            advanceNameCursor();
        }
    }

    public static final void deleteNameChar()
    {
        // With the cursor past the end it steps back one first, so "AB" with the cursor at 2
        // becomes "A". With the cursor still on the letter being cycled, that letter is removed.
        if ( nameCursor >= nameBuffer.length() )
        {
            nameCursor = Math.max( nameCursor - 1, 0 );
        }
        nameBuffer.setLength( nameCursor );
    }

    public static final void onDigitKey( int key )
    {
        // Only the digit keys 0 to 9, whose key codes equal the characters '0' to '9', edit the
        // name.
        if ( key >= 48 && key <= 57 )
        {
            insertNameChar( key );
            cursorBlinkTicks = 0;
        }
    }

    public static final void tickCursorBlink()
    {
        ++blinkTick;
        // After 12 ticks without a key the cursor moves on, fixing the letter being cycled.
        if ( ++cursorBlinkTicks > 12 )
        {
            advanceNameCursor();
        }
    }

    private static final void advanceNameCursor()
    {
        if ( nameCursor < nameBuffer.length() )
        {
            ++nameCursor;
        }
    }

    public static final boolean isCursorVisible()
    {
        // Bit 2 of the tick counter switches every 4 ticks, so the cursor shows for 4 ticks and
        // hides for 4.
        if ( ( blinkTick >> 2 & 1 ) != 0 )
        {
            return true;
        }
        return false;
    }

    public static final void setMapBounds( int cols, int rows, int tileset,
            byte[] tileIds, byte[] tileAttrs, int unusedW, int unusedH )
    {
        mapCols = cols;
        mapRows = rows;
        // Map slots always use tile sheet 7; the renderer keeps the map's arrays without copying
        // them.
        tilesetIndex = ensureTileLoaded( tileset );
        mapTileIds = tileIds;
        mapTileAttrs = tileAttrs;
    }

    public static final void clearTileMap()
    {
        mapTileIds = null;
        mapTileAttrs = null;
    }

    private static final void drawVisibleMap( Graphics graphics, int x, int y,
            int viewX, int viewY, int viewW, int viewH )
    {
        int tileW = getTileWidth( tilesetIndex );
        int tileH = getTileHeight( tilesetIndex );
        // Only the tiles the view covers are visited, clamped to the map; the first row and column
        // can start partly off the view.
        int firstCol = Math.max( viewX / tileW, 0 );
        int lastCol = Math.min( ( viewX + viewW - 1 ) / tileW, mapCols - 1 );
        int firstRow = Math.max( viewY / tileH, 0 );
        int lastRow = Math.min( ( viewY + viewH - 1 ) / tileH, mapRows - 1 );
        int drawY = y + ( firstRow * tileH - viewY );
        int row = firstRow;
        while ( row <= lastRow )
        {
            int drawX = x + ( firstCol * tileW - viewX );
            int index = row * mapCols + firstCol;
            int col = firstCol;
            while ( col <= lastCol )
            {
                int tileValue;
                // The record's first byte is the graphic tile plus one, so 0 draws nothing and 1
                // draws tile 0.
                if ( ( tileValue = mapTileAttrs[( mapTileIds[index] & 255 ) << 2] & 255 ) != 0 )
                {
                    drawTile( tilesetIndex, graphics, tileValue - 1, drawX, drawY );
                }
                ++index;
                ++col;
                drawX += tileW;
            }
            ++row;
            drawY += tileH;
        }
    }

    public static final void drawMapBackground( Graphics graphics )
    {
        // The clip of the translated Graphics serves as both the drawing origin and the view, so
        // only tiles in view are drawn.
        drawVisibleMap( graphics, graphics.getClipX(), graphics.getClipY(),
                graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight() );
    }

    private static final int getPanelX()
    {
        return ( 132 - getPanelWidth() ) / 2;
    }

    private static final int getPanelY()
    {
        // Centres the panel vertically, leaving room for the title line below it.
        return ( 176 - getPanelHeight() - 1 - getTitleHeight() ) / 2;
    }

    public static final void drawPanel( Graphics graphics, String title )
    {
        // Leaves the Graphics translated to the panel's content area and clipped to 80 by 60;
        // callers draw there and must call restoreClip afterwards.
        graphics.translate( getPanelX(), getPanelY() );
        int panelImage;
        drawImage( panelImage = getImageId( 3 ), graphics, 0, 0, 20 );
        drawString( ensureFontId( 36 ), graphics, title,
                getImageWidth( panelImage ) / 2, 22, 65 );
        graphics.translate( getPanelInsetX(), getPanelInsetY() );
        graphics.setClip( 0, 0, getPanelContentWidth(), getPanelContentHeight() );
    }

    public static final void restoreClip( Graphics graphics )
    {
        // Undoes both translations of drawPanel and opens the clip to the full screen for the soft
        // keys.
        graphics.translate( -getPanelX(), -getPanelY() );
        graphics.translate( -getPanelInsetX(), -getPanelInsetY() );
        graphics.setClip( 0, 0, 132, 176 );
    }

    public static final int getPanelWidth()
    {
        return getImageWidth( getImageId( 3 ) );
    }

    public static final int getPanelHeight()
    {
        return getImageHeight( getImageId( 3 ) );
    }

    public static final int getPanelInsetX()
    {
        return 16;
    }

    public static final int getPanelInsetY()
    {
        return 32;
    }

    public static final int getPanelContentWidth()
    {
        return 80;
    }

    public static final int getPanelContentHeight()
    {
        return 60;
    }

    public static final int getTitleHeight()
    {
        return getFontLineHeight( ensureFontId( 36 ) ) + 2;
    }

    private static final void drawSoftKeyLabel( Graphics graphics, String text, int x,
            int y, int anchor )
    {
        int font;
        // The label box is two pixels wider than the text and sits two pixels in from the screen
        // edge.
        int textW = getStringWidth( font = ensureFontId( 36 ), text ) + 2;
        if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            x -= 2 + textW;
        }
        else
        {
            x += 2;
        }
        int height = getTitleHeight();
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            y -= 1 + height;
        }
        graphics.setColor( 16772608 );
        graphics.fillRoundRect( x, y, textW, height, 2, 2 );
        // x + x + textW >> 1 is the box centre, since + binds tighter than >>; anchor 3 is HCENTER
        // | VCENTER. For x 2 and textW 30 it gives 17.
        drawString( font, graphics, text, x + x + textW >> 1, y + y + height >> 1, 3 );
    }

    public static final void drawSoftKey( Graphics graphics, String label, int position )
    {
        // Position 8 (Graphics.RIGHT) is the bottom-right key, 4 (Graphics.LEFT) the bottom-left
        // key; other values draw nothing.
        if ( position == 8 )
        {
            drawSoftKeyLabel( graphics, label, 132, 176, 40 );
        }
        else if ( position == 4 )
        {
            drawSoftKeyLabel( graphics, label, 0, 176, 36 );
        }
    }

    public static final void loadAbout()
    {
        // The text ends in a line break, so the last entry of aboutLines is null, which drawAbout
        // skips as a blank line.
        aboutLines = splitString(
                wrapText(
                        "Mr. Schizoo\n1.2.4\n\nLicense:\n\n<%mee%>\n\nDistributor:\n\n<%jabler%>\n\nDevelopment:\n\nSample Studio\n\nGame Engine:\n\nGEM Sapphire\nSample Studio\n\nGame Design:\nAdam Brook\n\nCharacter:\nLeo Marsh\nOscar Fields\n\nTechnology:\nVictor Hale\n\nGame Programming:\nHenry Stone\n\nGraphics:\nFelix Grant\n\nSound:\nNoel Rivers\n\nTesting:\nIvan Cole\nEric Lund\n\nExtra Help:\nSimon Ward\n",
                        ensureFontId( 38 ), getPanelContentWidth() ), '\n' );
        aboutScrollPos = 0;
        aboutLineIndex = 0;
        aboutTicks = 0;
        lineHeight = getFontLineHeight( ensureFontId( 38 ) );
        // Fixed point pixels per frame: with a line height of 12 it is 12 * 256 * 83 / 600 = 424,
        // about 1.66 pixels.
        scrollStep = lineHeight * 256 * 83 / 600;
    }

    public static final void tickAbout()
    {
        // The text rests for 24 frames before it starts moving.
        if ( ++aboutTicks > 24 )
        {
            aboutScrollPos += scrollStep;
        }
    }

    public static final void onAboutSoftKey( int key )
    {
        if ( key == 1 )
        {
            openMainMenu();
        }
    }

    public static final void drawAbout( Graphics graphics )
    {
        drawPanel( graphics, "About" );
        // Drawing starts at the line in aboutLineIndex, shifted up by the scroll offset in pixels.
        int y = -( aboutScrollPos >> 8 );
        int lineIndex = aboutLineIndex;
        while ( y < getPanelContentHeight() )
        {
            // The index wraps around the list, so the credits repeat endlessly.
            String line = aboutLines[lineIndex % aboutLines.length];
            int lineStep = lineHeight;
            if ( line != null )
            {
                if ( !line.equals( "<%jabler%>" ) && !line.equals( "<%mee%>" ) )
                {
                    drawString( ensureFontId( 38 ), graphics, line,
                            getPanelContentWidth() / 2, y, 17 );
                }
                else
                {
                    // logo placeholders are drawn as images
                    int logo;
                    drawImage(
                            logo = getImageId( line.equals( "<%jabler%>" ) ? 2 : 1 ),
                            graphics, getPanelContentWidth() / 2, y, 17 );
                    // The logo takes its own image height instead of a text line.
                    lineStep = getImageHeight( logo );
                }
            }
            // Once a line has passed fully above the panel, the start index moves on and its
            // height leaves the offset, so the offset stays small.
            if ( ( y += lineStep ) < 0 )
            {
                ++aboutLineIndex;
                aboutScrollPos -= lineStep << 8;
            }
            ++lineIndex;
        }
        restoreClip( graphics );
        drawSoftKey( graphics, "Back", 8 );
    }

    public static final void unloadAboutText()
    {
        aboutLines = null;
    }

    public static final void setMessage( String title, String text )
    {
        // The plain box has only the right key, labelled Ok, which closes it through
        // handlePendingAction.
        messageMode = 0;
        messageFont = ensureFontId( 38 );
        messageTitle = title;
        messageLines = splitString( wrapText( text, messageFont,
                getPanelContentWidth() ), '\n' );
        leftSoftKey = null;
        rightSoftKey = "Ok";
    }

    public static final void showPagedMessage( String title, String text )
    {
        messageFont = ensureFontId( 38 );
        // The text is split into pages at '@'; the first page is shown at once and popped, so
        // pendingPages then holds only the pages still to come.
        pendingPages = splitString( paginateText( text, messageFont,
                getPanelContentWidth(), getPanelContentHeight() ), '@' );
        setMessage( title, peekPage() );
        messageMode = 2;
        rightSoftKey = "Next";
        popPage();
    }

    public static final void showInputDialog( String title, String text, int maxLength )
    {
        setMessage( title, text );
        messageMode = 4;
        // Mode 4 shows the typed text below the prompt; Delete erases and Save confirms.
        startTextInput( maxLength );
        leftSoftKey = "Delete";
        rightSoftKey = "Save";
    }

    public static final void drawMessage( Graphics graphics )
    {
        drawPanel( graphics, messageTitle );
        int y = 0;
        int i = 0;
        while ( i < messageLines.length )
        {
            drawString( messageFont, graphics, messageLines[i],
                    getPanelContentWidth() / 2, y, 17 );
            ++i;
            y += getFontLineHeight( messageFont );
        }
        if ( messageMode == 4 )
        {
            String text = getNameBuffer().toString();
            int textW = getStringWidth( messageFont, text );
            // The name is centred, and the cursor box covers the character at the cursor, or a
            // space past the end.
            int x = ( getPanelContentWidth() - textW ) / 2;
            drawString( messageFont, graphics, text, x, y, 20 );
            int cursor = getNameCursor();
            int cursorW = getCharWidth( messageFont,
                    cursor < text.length() ? text.charAt( cursor ) : ' ' ) + 1;
            int cursorX = x
                    + getStringWidth( messageFont, text.substring( 0, cursor ) );
            if ( isCursorVisible() )
            {
                fillRectColor( graphics, cursorX, y, cursorW,
                        getFontLineHeight( messageFont ), 11534365 );
            }
        }
        restoreClip( graphics );
        if ( leftSoftKey != null )
        {
            drawSoftKey( graphics, leftSoftKey, 4 );
        }
        if ( rightSoftKey != null )
        {
            drawSoftKey( graphics, rightSoftKey, 8 );
        }
    }

    public static final void tickNameInput()
    {
        if ( messageMode == 4 )
        {
            tickCursorBlink();
        }
    }

    public static final String getNameText()
    {
        return getNameBuffer().toString();
    }

    public static final void onMessageKey( int key )
    {
        if ( messageMode == 4 )
        {
            onDigitKey( key );
        }
        else if ( GameCanvas.getKeyBits( key ) == GameCanvas.BIT_SELECT )
        {
            onMessageSelect();
        }
    }

    private static final void onMessageSelect()
    {
        if ( messageMode == 4 )
        {
            handlePendingAction( 0 );
        }
        else if ( messageMode == 0 )
        {
            handlePendingAction( 0 );
        }
        else if ( messageMode == 2 )
        {
            // With no page left the box closes; otherwise the next page replaces the lines.
            if ( peekPage() == null )
            {
                handlePendingAction( 0 );
            }
            else
            {
                messageLines = splitString( peekPage(), '\n' );
                popPage();
            }
        }
    }

    public static final void onMessageSoftKey( int key )
    {
        // Key 0, the left soft key, deletes in entry mode; other keys act as select, so they
        // confirm Ok, Next or Save.
        if ( key == 0 )
        {
            if ( messageMode == 4 )
            {
                deleteNameChar();
            }
            else if ( messageMode == 3 )
            {
                handlePendingAction( 0 );
            }
        }
        else if ( messageMode == 3 )
        {
            handlePendingAction( 1 );
        }
        else
        {
            onMessageSelect();
        }
    }

    private static final String peekPage()
    {
        if ( pendingPages != null && pendingPages.length > 0 )
        {
            return pendingPages[0];
        }
        return null;
    }

    public static final void popPage()
    {
        if ( pendingPages != null )
        {
            // The last page sets the list to null, which peekPage reports as no further page.
            if ( pendingPages.length <= 1 )
            {
                pendingPages = null;
            }
            else
            {
                String[] rest = new String[pendingPages.length - 1];
                System.arraycopy( pendingPages, 1, rest, 0, rest.length );
                pendingPages = rest;
            }
        }
    }

    private static final void drawHud( Graphics graphics )
    {
        int font = ensureFontId( 37 );
        int iconSheet;
        // Lives and tokens left sit top-left; snail ammo as two digits and the score as five
        // digits sit on the right.
        drawSpriteFrame( iconSheet = ensureSheetLoaded( 20 ), graphics,
                Actor.iconFrames[Actor.LIFE], 5, 5 );
        drawString( font, graphics, Integer.toString( lives ), 21, 5, 20 );
        drawSpriteFrame( iconSheet, graphics,
                Actor.iconFrames[Actor.STAR], 5, 21 );
        drawString( font, graphics, Integer.toString( getTokenCount( Actor.STAR ) ), 21, 21,
                20 );
        int textW = getStringWidth( font, "00" );
        drawString( font, graphics, padLeft( Integer.toString( snailAmmo ), 2, '0' ),
                127 - textW, 21, 20 );
        drawSpriteFrame( iconSheet, graphics,
                Actor.iconFrames[Actor.SNAIL], 127 - textW - getSheetWidth( iconSheet ), 21 );
        drawString( font, graphics, padLeft( Integer.toString( score ), 5, '0' ),
                127, 5, 24 );
    }

    public static final void drawLevel( Graphics graphics )
    {
        // Nothing is drawn unless a level is running; the shop replaces the world on screen.
        if ( gameState == 1 )
        {
            if ( subState == 0 )
            {
                drawWorld( graphics, getTrackedX(), getTrackedY() );
                drawHud( graphics );
            }
            else if ( subState == 1 )
            {
                drawWorld( graphics, getTrackedX(), getTrackedY() );
                drawCounters( graphics );
            }
            else if ( subState == 2 )
            {
                drawShop( graphics );
            }
        }
    }

    public static final void updateCameraFollow()
    {
        int centerX = GameMidlet.hero.getCenterX();
        int targetX;
        if ( GameMidlet.hero.facingLeft )
        {
            // The camera leads 33 pixels (528 fixed point units) ahead of the direction the hero
            // faces, and the hero becomes the tracked sprite.
            targetX = centerX - toFixedPoint( 33 );
        }
        else
        {
            targetX = centerX + toFixedPoint( 33 );
        }
        setTargetScroll( targetX, GameMidlet.hero.posY );
        setTrackedSprite( GameMidlet.hero );
        stepScroll();
    }

    public static final void updateLevel()
    {
        if ( gameState == 1 )
        {
            // The camera moves before the entities update; the counters screen changes nothing per
            // frame.
            if ( subState == 0 )
            {
                updateCameraFollow();
                updateLevelEntities();
            }
            else if ( subState == 2 )
            {
                scrollShop();
            }
        }
    }

    public static final void onLevelKey( int key )
    {
        if ( gameState == 1 )
        {
            onPlayKey( key );
        }
    }

    public static final void onLevelSoftKey( int key )
    {
        if ( gameState == 1 )
        {
            onPlaySoftKey( key );
        }
    }

    private static void drawCounters( Graphics graphics )
    {
        int font = ensureFontId( 36 );
        int iconSheet = ensureSheetLoaded( 20 );
        int row = -1;
        // Draws items 6 to 11 in two columns of three rows, each with "OK!" when none remain or
        // "remaining:total".
        while ( ++row <= 5 )
        {
            int itemId = 6 + row;
            drawSpriteFrame( iconSheet, graphics,
                    Actor.iconFrames[itemId], ( row & 1 ) * 66 + 8,
                    32 + ( row >> 1 ) * ( getSheetHeight( iconSheet ) + 2 ) );
            drawString( font, graphics, getTokenCount( itemId ) == 0 ? "OK!"
                    : formatString( "%1:%2", new String[] {
                            Integer.toString( getTokenCount( itemId ) ),
                            Integer.toString( getTokenTotal( itemId ) ) } ), ( row & 1 )
                    * 66 + 8 + getSheetWidth( iconSheet ) + 2, 32 + ( row >> 1 )
                    * ( getSheetHeight( iconSheet ) + 2 ) + ( getSheetHeight( iconSheet ) >> 1 ),
                    2 );
        }
        drawSoftKey( graphics, "Next", 8 );
    }

    public static final void setScoresMode( int mode )
    {
        scoresMode = mode;
        // The line height is taken once when the screen opens.
        scoresLineHeight = getFontLineHeight( ensureFontId( 38 ) );
    }

    /**
     * Mode 0, opened from the Scores entry, returns to the menu. Mode 1, after a new score, goes
     * on through continueAfterGame.
     */
    public static final void onScoresSoftKey( int key )
    {
        if ( key != 0 )
        {
            if ( scoresMode == 0 )
            {
                openMainMenu();
                return;
            }
            continueAfterGame();
        }
    }

    public static final void drawScores( Graphics graphics )
    {
        drawPanel( graphics, "Scores" );
        int font = ensureFontId( 38 );
        // Rank numbers end right-aligned where names begin, at the width of "8. ".
        int nameX = getStringWidth( font, "8. " );
        int y = 0;
        for ( int i = 0; i < 3; ++i )
        {
            String name = getHighScoreName( i );
            StringBuffer rankText;
            ( rankText = new StringBuffer() ).append( i + 1 ).append( ". " );
            drawString( font, graphics, rankText.toString(), nameX, y, 24 );
            drawString( font, graphics, name, nameX, y, 20 );
            int nameW = getStringWidth( font, name );
            int dotsW = getPanelContentWidth() - nameX - nameW;
            StringBuffer scoreText;
            ( scoreText = new StringBuffer() ).append( "  " ).append(
                    Integer.toString( getHighScore( i ) ) );
            // Dots go in after the first space until the score text reaches the free width, so the
            // score sits right-aligned after a dotted leader.
            while ( getStringWidth( font, scoreText.toString() ) < dotsW )
            {
                scoreText.insert( 1, '.' );
            }
            drawString( font, graphics, scoreText.toString(),
                    getPanelContentWidth(), y, 24 );
            y += scoresLineHeight;
        }
        restoreClip( graphics );
        drawSoftKey( graphics, "Back", 8 );
    }

    private static final void drawSplitText( Graphics graphics, boolean selected, int y,
            int split, String leftText, String rightText )
    {
        // The selected row uses font 36 and the others font 37.
        int font = ensureFontId( selected ? 36 : 37 );
        if ( split > 0 )
        {
            // The left part of the row, up to split, shows the item being left and the rest shows
            // the item arriving; both are centred, so moving split wipes one label into the other.
            graphics.setClip( 0, 0, split, 176 );
            drawString( font, graphics, leftText, getPanelContentWidth() / 2, y, 3 );
        }
        graphics.setClip( split, 0, getPanelContentWidth() - split, 176 );
        drawString( font, graphics, rightText, getPanelContentWidth() / 2, y, 3 );
    }

    public static final void drawMenu( Graphics graphics )
    {
        if ( menuType == 2 )
        {
            drawPanel( graphics, "Level" );
        }
        else if ( menuType == 0 )
        {
            drawPanel( graphics, "Menu" );
        }
        else if ( menuType == 1 )
        {
            drawPanel( graphics, "Options" );
        }
        int arriving;
        int leaving;
        int offset;
        // While scrolling, leaving is the item the cursor leaves and arriving the item it moves to.
        // offset is how far the move has gone, from 0 to 256.
        switch ( getMenuScrollDirection() )
        {
        case -1:
            // menuScroll - 1 >> 8 is (menuScroll - 1) >> 8, since - binds tighter than >>.
            leaving = ( arriving = menuScroll - 1 >> 8 ) + 1;
            offset = menuScroll - alignDown256( menuScroll - 1 );
            break;
        case 1:
            arriving = ( leaving = menuScroll >> 8 ) + 1;
            // Moving down from 0, with menuScroll at 84 this gives 256 - 84 = 172, so splitX is 80
            // * 172 >> 8 = 53.
            offset = alignDown256( menuScroll + 256 + 1 ) - menuScroll;
            break;
        case 0:
        default:
            leaving = arriving = menuScroll >> 8;
            offset = 0;
            break;
        }
        int splitX = getPanelContentWidth() * offset >> 8;
        int midY = getPanelContentHeight() / 2;
        // The rows above and below use splits shifted 14 pixels, which slants the wipe; they are
        // left out when there is only one entry.
        if ( getMenuCount() > 1 )
        {
            drawSplitText( graphics, false, midY - 14, splitX + 14,
                    getMenuLabel( leaving - 1 ), getMenuLabel( arriving - 1 ) );
        }
        drawSplitText( graphics, true, midY, splitX, getMenuLabel( leaving ),
                getMenuLabel( arriving ) );
        if ( getMenuCount() > 1 )
        {
            drawSplitText( graphics, false, midY + 14, splitX - 14,
                    getMenuLabel( leaving + 1 ), getMenuLabel( arriving + 1 ) );
        }
        restoreClip( graphics );
        drawSoftKey( graphics, "Select", 4 );
        drawSoftKey( graphics, "Back", 8 );
    }

    public static final void updateMenu()
    {
        scrollMenu();
    }

    public static final void onMenuSoftKey( int key )
    {
        if ( getMenuScrollDirection() == 0 )
        {
            // Key 0 is Select. Back leads from the main menu to the title, from Options to the
            // main menu on Options after saving the settings, and from the level list to the main
            // menu on New Game.
            if ( key == 0 )
            {
                activateMenuItem();
            }
            else if ( menuType == 0 )
            {
                showTitle();
            }
            else if ( menuType == 1 )
            {
                saveSettings();
                setMenuType( 0 );
                setMenuValue( 4 );
            }
            else if ( menuType == 2 )
            {
                setMenuType( 0 );
                setMenuValue( 1 );
            }
        }
    }

    public static final void onMenuKey( int key )
    {
        int action;
        if ( ( ( action = GameCanvas.getKeyBits( key ) ) & GameCanvas.BIT_SELECT ) != 0
                && getMenuScrollDirection() == 0 )
        {
            // Select is ignored while the list is moving; movement keys are not.
            activateMenuItem();
        }
        // Up and left move up the list, down and right move down it.
        if ( ( action & ( GameCanvas.BIT_UP | GameCanvas.BIT_LEFT ) ) != 0 )
        {
            moveMenuUp();
        }
        if ( ( action & ( GameCanvas.BIT_DOWN | GameCanvas.BIT_RIGHT ) ) != 0 )
        {
            moveMenuDown();
        }
    }

    public static final int getShopDirection()
    {
        int diff;
        // The same direction scheme as getMenuScrollDirection, for the shop list.
        if ( ( diff = shopScroll - ( shopCursor << 8 ) ) < 0 )
        {
            return 1;
        }
        if ( diff > 0 )
        {
            return -1;
        }
        return 0;
    }

    public static final int getShopCount()
    {
        return shopItemNames.length;
    }

    public static final int getShopIcon( int index )
    {
        // Shop items use the same icons as the items in the level.
        return Actor.iconFrames[getShopIdAt( index )];
    }

    private static final byte getShopIdAt( int index )
    {
        return shopIds[wrapIndex( index, 0, getShopCount() )];
    }

    public static final String getShopPriceText( int index )
    {
        return Integer.toString( Actor.getPrice( getShopIdAt( index ) ) );
    }

    public static final String getShopItemName( int index )
    {
        if ( shopItemNames != null )
        {
            return shopItemNames[wrapIndex( index, 0, getShopCount() )];
        }
        return null;
    }

    private static final int getShopOwnedCount( int index )
    {
        if ( shopOwned != null )
        {
            return shopOwned[wrapIndex( index, 0, getShopCount() )];
        }
        return -1;
    }

    private static final void setShopCursor( int cursor )
    {
        shopCursor = cursor;
        shopScroll = shopCursor << 8;
    }

    public static final void moveShopDown()
    {
        if ( getShopCount() > 1 )
        {
            if ( getShopDirection() == 0 )
            {
                playMusicOnce( ensureMusicLoaded( 51 ) );
            }
            ++shopCursor;
        }
    }

    public static final void moveShopUp()
    {
        if ( getShopCount() > 1 )
        {
            if ( getShopDirection() == 0 )
            {
                playMusicOnce( ensureMusicLoaded( 51 ) );
            }
            --shopCursor;
        }
    }

    public static final void buyShopItem()
    {
        // Only items whose owned count is 0 can be bought.
        switch ( getShopOwnedCount( shopCursor ) )
        {
        case 0:
            playMusicOnce( ensureMusicLoaded( 50 ) );
            byte id;
            // A paid item is built as an object and given to the hero; without enough coins, the
            // sound for id 57 plays instead.
            if ( spendCoins( Actor.getPrice( id = getShopIdAt( shopCursor ) ) ) )
            {
                Actor actor;
                ( actor = new Actor() ).initObject( 0, 0, id, 0 );
                GameMidlet.hero.receiveItem( actor );
            }
            else
            {
                playMusicOnce( ensureMusicLoaded( 57 ) );
            }
            break;
        }
    }

    public static final void scrollShop()
    {
        if ( getShopDirection() != 0 )
        {
            boolean done = false;
            if ( getShopDirection() == 1 )
            {
                // The same 42-unit easing and snap as scrollMenu.
                done = inRange( shopScroll += 42, shopCursor << 8,
                        ( shopCursor << 8 ) + 42 );
            }
            else if ( getShopDirection() == -1 )
            {
                done = inRange( shopScroll -= 42, ( shopCursor << 8 ) - 42,
                        shopCursor << 8 );
            }
            if ( done )
            {
                shopScroll = shopCursor << 8;
            }
        }
    }

    private static final void drawShopRow( Graphics graphics, boolean selected, int y,
            int split, int leftIcon, String leftName, String leftPrice, int rightIcon,
            String rightName, String rightPrice )
    {
        int font = ensureFontId( selected ? 41 : 40 );
        int iconSheet = ensureSheetLoaded( 20 );
        if ( split > 0 )
        {
            // The same split wipe as drawSplitText, with the icon on the left, the name after it
            // and the price right-aligned; anchors 6 and 10 are LEFT and RIGHT with VCENTER.
            graphics.setClip( 0, 0, split, 176 );
            drawSpriteFrame( iconSheet, graphics, leftIcon, 0,
                    y - ( getSheetHeight( iconSheet ) >> 1 ) );
            drawString( font, graphics, leftName, getSheetWidth( iconSheet ) + 2, y, 6 );
            drawString( font, graphics, leftPrice, getPanelContentWidth(), y, 10 );
        }
        graphics.setClip( split, 0, getPanelContentWidth() - split, 176 );
        drawSpriteFrame( iconSheet, graphics, rightIcon, 0,
                y - ( getSheetHeight( iconSheet ) >> 1 ) );
        drawString( font, graphics, rightName, getSheetWidth( iconSheet ) + 2, y, 6 );
        drawString( font, graphics, rightPrice, getPanelContentWidth(), y, 10 );
    }

    public static final void drawShop( Graphics graphics )
    {
        // The title shows the coins as three digits.
        drawPanel( graphics, formatString( "Coins: %1",
                new String[] { padLeft( Integer.toString( coins ), 3, '0' ) } ) );
        int arriving;
        int leaving;
        int offset;
        switch ( getShopDirection() )
        {
        case -1:
            leaving = ( arriving = shopScroll - 1 >> 8 ) + 1;
            offset = shopScroll - alignDown256( shopScroll - 1 );
            break;
        case 1:
            arriving = ( leaving = shopScroll >> 8 ) + 1;
            offset = alignDown256( shopScroll + 256 + 1 ) - shopScroll;
            break;
        case 0:
        default:
            leaving = arriving = shopScroll >> 8;
            offset = 0;
            break;
        }
        int splitX = getPanelContentWidth() * offset >> 8;
        int midY = getPanelContentHeight() / 2;
        if ( getShopCount() > 1 )
        {
            drawShopRow( graphics, false, midY - 14, splitX + 14,
                    getShopIcon( leaving - 1 ), getShopItemName( leaving - 1 ),
                    getShopPriceText( leaving - 1 ), getShopIcon( arriving - 1 ),
                    getShopItemName( arriving - 1 ), getShopPriceText( arriving - 1 ) );
        }
        drawShopRow( graphics, true, midY, splitX + 14, getShopIcon( leaving ),
                getShopItemName( leaving ), getShopPriceText( leaving ),
                getShopIcon( arriving ), getShopItemName( arriving ),
                getShopPriceText( arriving ) );
        if ( getShopCount() > 1 )
        {
            drawShopRow( graphics, false, midY + 14, splitX + 14,
                    getShopIcon( leaving + 1 ), getShopItemName( leaving + 1 ),
                    getShopPriceText( leaving + 1 ), getShopIcon( arriving + 1 ),
                    getShopItemName( arriving + 1 ), getShopPriceText( arriving + 1 ) );
        }
        restoreClip( graphics );
        drawSoftKey( graphics, "Buy", 4 );
        drawSoftKey( graphics, "Back", 8 );
    }

    public static final void onShopSoftKey( int key )
    {
        if ( getShopDirection() == 0 )
        {
            if ( key == 0 )
            {
                buyShopItem();
            }
            else
            {
                closeShop();
            }
        }
    }

    public static final void onShopKey( int key )
    {
        int action;
        if ( ( ( action = GameCanvas.getKeyBits( key ) ) & GameCanvas.BIT_SELECT ) != 0
                && getShopDirection() == 0 )
        {
            buyShopItem();
        }
        if ( ( action & ( GameCanvas.BIT_UP | GameCanvas.BIT_LEFT ) ) != 0 )
        {
            moveShopUp();
        }
        if ( ( action & ( GameCanvas.BIT_DOWN | GameCanvas.BIT_RIGHT ) ) != 0 )
        {
            moveShopDown();
        }
    }

    public static final void resetShopScroll()
    {
        setShopCursor( 0 );
    }

    public static final void setInfoText( String title, String text )
    {
        infoTitle = title;
        // Text is wrapped to the 80-pixel panel width, and the scroll restarts at the top.
        infoLines = splitString( wrapText( text, ensureFontId( 38 ),
                getPanelContentWidth() ), '\n' );
        infoScroll = 0;
        infoLineHeight = getFontLineHeight( ensureFontId( 38 ) );
        infoScrollStep = infoLineHeight * 256 * 83 / 600;
    }

    public static final void scrollInfo()
    {
        // Held keys scroll smoothly every frame rather than once per press.
        if ( ( GameCanvas.keysHeld & GameCanvas.BIT_DOWN ) != 0 )
        {
            scrollInfoBy( infoScrollStep );
        }
        if ( ( GameCanvas.keysHeld & GameCanvas.BIT_UP ) != 0 )
        {
            scrollInfoBy( -infoScrollStep );
        }
    }

    public static final void onInfoSoftKey( int key )
    {
        if ( key == 0 )
        {
            // Next pages down by one panel height until the end is in view; after that it returns
            // to the main menu, like Back.
            if ( infoScroll < getInfoHeight() - ( getPanelContentHeight() << 8 ) )
            {
                scrollInfoBy( getPanelContentHeight() << 8 );
                return;
            }
            openMainMenu();
        }
        else
        {
            openMainMenu();
        }
    }

    public static final void drawInfo( Graphics graphics )
    {
        drawPanel( graphics, infoTitle );
        int firstLine = infoScroll / infoLineHeight >> 8;
        int y = -( infoScroll >> 8 ) + firstLine * infoLineHeight;
        for ( int i = firstLine; i < infoLines.length && y < getPanelContentHeight(); ++i, y += infoLineHeight )
        {
            drawString( ensureFontId( 38 ), graphics, infoLines[i], 0, y, 20 );
        }
        restoreClip( graphics );
        // The Next key is shown only when the text is taller than the panel.
        if ( getInfoHeight() > getPanelContentHeight() << 8 )
        {
            drawSoftKey( graphics, "Next", 4 );
        }
        drawSoftKey( graphics, "Back", 8 );
    }

    private static final void scrollInfoBy( int delta )
    {
        // The scroll stops at the top and where the last line meets the panel bottom.
        infoScroll = clampValue( infoScroll + delta, 0, getInfoHeight()
                - ( getPanelContentHeight() << 8 ) );
    }

    private static final int getInfoHeight()
    {
        // Total text height in 8.8 fixed point.
        return infoLines.length * infoLineHeight << 8;
    }

    public static final void unloadInfo()
    {
        infoTitle = null;
        infoLines = null;
    }

    /**
     * Key 0 calls continueFromMenu while a game is running and otherwise opens the level list. Any
     * other key shows the main menu.
     */
    public static final void onTitleSoftKey( int key )
    {
        if ( key == 0 )
        {
            if ( isGameRunning() )
            {
                continueFromMenu();
            }
            else
            {
                openLevelList();
            }
        }
        else
        {
            openMainMenu();
        }
    }

    public static final void drawTitle( Graphics graphics )
    {
        // Anchor 3 centres the title image at (66, 58); the left key reads Next while a game is
        // running.
        drawImage( getImageId( 0 ), graphics, 66, 58, 3 );
        drawSoftKey( graphics, isGameRunning() ? "Next" : "Start", 4 );
        drawSoftKey( graphics, "Menu", 8 );
    }

    /**
     * Turns the key into 0 when it selects and 1 otherwise, the values onTitleSoftKey expects.
     */
    public static final void onTitleKey( int key )
    {
        onTitleSoftKey( ( GameCanvas.getKeyBits( key ) & GameCanvas.BIT_SELECT ) != 0 ? 0 : 1 );
    }

    public static final void freePanelImage()
    {
        unloadImageId( 3 );
    }

    public static final void freeTitleImage()
    {
        unloadImageId( 0 );
    }

    public static final void initFloatingText()
    {
        floatTexts = new String[8];
        floatTextCount = 0;
        floatTimers = new int[8];
        floatYs = new int[8];
        floatXs = new int[8];
    }

    public static final void releaseFloatingText()
    {
        floatTexts = null;
        floatTimers = null;
        floatYs = null;
        floatXs = null;
    }

    public static final void addFloatingText( int x, int y, String text )
    {
        // Labels beyond the eighth are dropped.
        if ( floatTextCount < floatTexts.length )
        {
            floatTexts[floatTextCount] = text;
            floatTimers[floatTextCount] = 6;
            floatXs[floatTextCount] = x;
            floatYs[floatTextCount] = y;
            ++floatTextCount;
        }
    }

    public static final void drawFloatingText( Graphics graphics )
    {
        int font = ensureFontId( 37 );
        int count = floatTextCount;
        while ( --count >= 0 )
        {
            // Each label is centred one line above its fixed point position.
            drawString( font, graphics, floatTexts[count],
                    pixelsFromTilesX( floatXs[count] ),
                    pixelsFromTilesY( floatYs[count] ) - getFontLineHeight( font ), 3 );
        }
    }

    public static final void updateFloatingText()
    {
        int count = floatTextCount;
        while ( --count >= 0 )
        {
            // Each label lives 6 frames. The list is walked from the end, so the entry moved into
            // a freed slot has already been counted down this frame.
            if ( --floatTimers[count] == 0 )
            {
                floatTexts[count] = floatTexts[--floatTextCount];
                floatTimers[count] = floatTimers[floatTextCount];
                floatXs[count] = floatXs[floatTextCount];
                floatYs[count] = floatYs[floatTextCount];
                floatTexts[floatTextCount] = null;
            }
        }
    }

    public static final void initEffectPool()
    {
        // All 16 effects are made once here and reused.
        effects = new Actor[16];
        effectCount = 0;
        int length = effects.length;
        while ( --length >= 0 )
        {
            effects[length] = new Actor();
        }
    }

    public static final void releaseEffects()
    {
        effects = null;
    }

    public static final void spawnEffect( int x, int y, byte start, int lifetime, int rise )
    {
        if ( effectCount < effects.length )
        {
            // The next free pool entry is set up; requests beyond 16 are dropped.
            effects[effectCount++].initEffect( x, y, start, lifetime, rise );
        }
    }

    public static final void removeEffect( Actor effect )
    {
        int count = effectCount;
        while ( --count >= 0 )
        {
            if ( effects[count] == effect )
            {
                // The last live effect moves into the freed slot, and the freed object goes just
                // past the live ones, so the pool keeps all its objects.
                effects[count] = effects[--effectCount];
                // keep the freed object in the pool
                effects[effectCount] = effect;
                break;
            }
        }
    }

    public static final void drawEffects( Graphics graphics )
    {
        int count = effectCount;
        while ( --count >= 0 )
        {
            Actor effect;
            // Only active effects are drawn.
            if ( ( effect = effects[count] ).isActive() )
            {
                effect.paint( graphics );
            }
        }
    }

    public static final void updateEffects()
    {
        int count = effectCount;
        while ( --count >= 0 )
        {
            effects[count].updateEffect();
        }
    }

    public static final void initObjectList()
    {
        objects = new Actor[64];
        objectCount = 0;
    }

    public static final void releaseObjects()
    {
        objects = null;
        nearbyObjects = null;
    }

    public static final void addObject( Actor object )
    {
        // Doubles the array when full, so a map with more than 64 objects still fits.
        if ( objectCount == objects.length )
        {
            Actor[] grown = new Actor[objects.length << 1];
            System.arraycopy( objects, 0, grown, 0, objects.length );
            objects = grown;
        }
        objects[objectCount++] = object;
    }

    public static final void disposeObject( Actor object )
    {
        // Clues leave the list; other objects are handed to destroy.
        if ( object.typeId == Actor.CLUE )
        {
            removeObject( object );
        }
        else
        {
            object.destroy();
        }
    }

    public static final void removeObject( Actor object )
    {
        int count = objectCount;
        while ( --count >= 0 )
        {
            if ( objects[count] == object )
            {
                // The last object fills the gap, so the order of the list changes.
                objects[count] = objects[--objectCount];
                objects[objectCount] = null;
                break;
            }
        }
    }

    public static final void removeExitObject()
    {
        int count = objectCount;
        while ( --count >= 0 )
        {
            // Only the first exit found from the end is removed.
            if ( objects[count].typeId == Actor.EXIT )
            {
                objects[count] = objects[--objectCount];
                objects[objectCount] = null;
                break;
            }
        }
    }

    public static final void collectNearbyObjects()
    {
        // A new array is made only when the object count differs from the array's length.
        if ( nearbyObjects == null || nearbyObjects.length != objectCount )
        {
            nearbyObjects = new Actor[objectCount];
        }
        int centerX = GameMidlet.hero.getCenterX();
        int centerY = GameMidlet.hero.getCenterY();
        nearbyObjectCount = 0;
        int count = objectCount;
        while ( --count >= 0 )
        {
            Actor object = objects[count];
            // Near means the object's centre is within 2048 fixed point units (8 tiles, 128
            // pixels) across and 2816 (11 tiles, 176 pixels) up or down of the hero's centre.
            if ( Math.abs( centerX
                    - ( object.posX + ( object.width >> 1 ) ) ) <= 2048
                    && Math.abs( centerY - ( object.posY + ( object.height >> 1 ) ) ) <= 2816 )
            {
                nearbyObjects[nearbyObjectCount++] = object;
            }
        }
    }

    public static final void drawNearbyObjects( Graphics graphics )
    {
        int count = nearbyObjectCount;
        while ( --count >= 0 )
        {
            nearbyObjects[count].paint( graphics );
        }
    }

    public static final void updateNearbyObjects()
    {
        int count = nearbyObjectCount;
        while ( --count >= 0 )
        {
            nearbyObjects[count].updateObject();
        }
    }

    public static final void checkObjectCollisions( Actor actor )
    {
        int count = nearbyObjectCount;
        while ( --count >= 0 )
        {
            // The given actor reacts to every nearby object it overlaps, in list order.
            if ( actor.intersects( nearbyObjects[count] ) )
            {
                actor.touchObject( nearbyObjects[count] );
            }
        }
    }

    public static final void initCollidables()
    {
        collidables = new Actor[64];
        collidableCount = 0;
    }

    public static final void releaseCollidables()
    {
        collidables = null;
        nearbyCollidables = null;
    }

    public static final void addCollidable( Actor collidable )
    {
        if ( collidableCount == collidables.length )
        {
            Actor[] grown = new Actor[collidables.length << 1];
            System.arraycopy( collidables, 0, grown, 0, collidables.length );
            collidables = grown;
        }
        collidables[collidableCount++] = collidable;
    }

    public static final void collectNearbyCollidables()
    {
        if ( nearbyCollidables == null || nearbyCollidables.length != collidableCount )
        {
            nearbyCollidables = new Actor[collidableCount];
        }
        int centerX = GameMidlet.hero.getCenterX();
        int centerY = GameMidlet.hero.getCenterY();
        nearbyCollidableCount = 0;
        int count = collidableCount;
        while ( --count >= 0 )
        {
            // Collidables decide for themselves whether they are near the hero's centre.
            if ( collidables[count].isNear( centerX, centerY ) )
            {
                nearbyCollidables[nearbyCollidableCount++] = collidables[count];
            }
        }
    }

    public static final void drawNearbyCollidables( Graphics graphics )
    {
        int count = nearbyCollidableCount;
        while ( --count >= 0 )
        {
            nearbyCollidables[count].paintStatic( graphics );
        }
    }

    public static final void updateNearbyCollidables()
    {
        int count = nearbyCollidableCount;
        while ( --count >= 0 )
        {
            nearbyCollidables[count].updatePlatform();
        }
    }

    public static final void checkCollidableCollisions( Actor actor )
    {
        int count = nearbyCollidableCount;
        while ( --count >= 0 )
        {
            Actor other;
            // The actor reacts to every nearby platform that overlaps it.
            if ( ( other = nearbyCollidables[count] ).intersects( actor ) )
            {
                actor.touchPlatform( other );
            }
        }
    }

    public static final boolean checkPlatformContacts( Actor actor, int tolerance )
    {
        boolean hit = false;
        int bottom = actor.posY + actor.height;
        int count = nearbyCollidableCount;
        while ( --count >= 0 )
        {
            Actor other;
            // Only collidables whose kind is not 12 and that have flag 1 and overlap the actor
            // count.
            if ( ( other = nearbyCollidables[count] ).kind != 12 && ( other.flags & 1 ) != 0
                    && actor.intersects( other ) )
            {
                if ( actor.kind == Actor.KIND_HERO )
                {
                    // The hero lands on a platform with flag 4 whose top is no higher than
                    // tolerance above its feet. With feet at 1000, tolerance 64 and a top at 980,
                    // 980 >= 936 holds and landingOffset is -20.
                    if ( other.getTop() >= bottom - tolerance && ( other.flags & 4 ) != 0 )
                    {
                        Actor.landingOffset = other.getTop() - bottom;
                        hit = true;
                        other.onLanded();
                    }
                }
                else if ( actor.kind == Actor.KIND_SNAIL )
                {
                    // A snail hits platforms with flag 8; any other kind takes the platform's
                    // contact value.
                    if ( ( other.flags & 8 ) != 0 )
                    {
                        other.onHit();
                    }
                }
                else
                {
                    actor.applyContact( other.getContactValue() );
                }
            }
        }
        // True when the hero landed on at least one platform this call.
        return hit;
    }

    /**
     * The unchecked cast rethrows any Throwable, checked ones included, without wrapping it;
     * callers write throw sneakyThrow(t) so the path visibly ends there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

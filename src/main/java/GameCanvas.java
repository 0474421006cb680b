import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main Canvas of the game.
 * Handles rendering, input, the menu system, the message queue and save/load.
 */
public final class GameCanvas extends Canvas implements IKeyHandler, Runnable, CommandListener, Instruments {

    /** Debug switch. */
    public static boolean debugMode = false;

    /** Singleton instance of the game canvas. */
    public static GameCanvas instance = null;

    /** Off-screen double buffer image for flicker-free rendering. */
    private static Image backBuffer;

    /** Graphics context for the off-screen double buffer. */
    private static Graphics backBufferGraphics;

    /** Font used for menu titles. */
    private static BitmapFont titleFont = null;

    /** Font used for song text. */
    private static BitmapFont songFont = null;

    /** Font used for menu items. */
    private static BitmapFont menuFont = null;

    /** Font used during gameplay. */
    private static BitmapFont gameFont = null;

    /** Font currently selected for the main text area. */
    private BitmapFont currentFont = null;

    /** Line height of the menu font in pixels. */
    private static int lineHeight = 0;

    /** Horizontal margin for text layout. */
    private final int margin;

    /** Reference back to the MIDlet. */
    private final Realio midlet;

    /** Thread for the 20ms canvas heartbeat loop. */
    private final Thread heartbeatThread = new Thread(this);

    /** Thread for the 5ms clock heartbeat loop. */
    private final Thread secondaryThread = new Thread(this);

    /** The off-screen buffer (shared with Assets). */
    public final DrawContext offscreen;

    /** Clock ticked by the secondary thread. */
    private final Clock heartbeat = new Clock();

    /** Soft key mapping input handler. */
    private final Input softKeys;

    /** Save game state holder. */
    private final SaveData saveState = new SaveData();

    /** Background ids shown during the splash sequence. */
    private final int[] splashScreenIds = {3, 4, 5};

    /** Background colors for each splash screen phase. */
    private final int[] splashColors = {0x000000, 0xFFFFFF, 0xFFFFFF};

    /** Sprite sheet for instrument/pick icons in menus. */
    private SpriteSheet picksImage = null;

    /** Sprite sheet for soft key label images. */
    private SpriteSheet softkeysImage = null;

    /** Sprite sheet for unfilled star icons. */
    private SpriteSheet staroffImage = null;

    /** Sprite sheet for filled star icons. */
    private SpriteSheet staronImage = null;

    /** Soft key label sprite. */
    private Sprite softkeysSprite = null;

    /** Spinning indicator sprite shown during loading. */
    private static Sprite waitSprite = null;

    /** Second spinning indicator sprite. */
    private static Sprite waitSpriteAlt = null;

    /** Array of instrument pick icon sprites. */
    private Sprite[] pickSprites = null;

    /** Sprite/image/sound resource manager. */
    public final AssetCache resources;

    /** Input state passed to game scenes. */
    private final InputState inputState;

    /** Whether to show the debug text line. */
    public static boolean showDebugText = false;

    /** Debug text string displayed when showDebugText is true. */
    public static String debugText = null;

    /** Set once the main menu has been built. */
    private static boolean mainMenuBuilt = false;

    /** Whether a game scene is being loaded. */
    public static boolean busy = false;

    /** Whether a screen is being built. */
    public static boolean building = false;

    /** Whether the splash screen sequence is completing. */
    public static boolean splashDone = false;

    /** Whether the running song should be left without storing its result. */
    public boolean exitRequested = false;

    /** Whether to show the spinning wait sprite. */
    private static boolean showWaitSprite = false;

    /** Whether to show the second wait sprite. */
    private static boolean waitAltVisible = false;

    // -- Performance profiling counters --
    /** Set to true to enable frame timing profiler. */
    private static boolean profiling = false;

    private int frameCount;
    private int messageCount;
    private int profileSamples;
    private long profileTimeMs;
    private int profileGen;
    // -- End profiling --

    /** Counter incremented each tick. */
    private int tickCounter;

    /** Counter incremented each paint call. */
    private int paintCounter;

    /** Modulus counter for periodic tick actions. */
    private int tickMod;

    /**
     * Sets whether to show the spinning wait sprite.
     */
    public static void setShowWaitSprite(boolean show) {
        // Without a loaded sprite the flag stays false.
        if (waitSprite != null) {
            showWaitSprite = show;
            return;
        }
        showWaitSprite = false;
    }

    /**
     * Sets whether to show the second wait sprite.
     */
    public static void setShowOverlay(boolean show) {
        if (waitSpriteAlt != null) {
            waitAltVisible = show;
            return;
        }
        waitAltVisible = false;
    }

    /** Current menu/screen being displayed. */
    private Menu currentScreen;

    /** Selection applied to the main menu when it is created. */
    private int mainMenuSelection;

    /** Whether the screen stack must be rebuilt after the next screen change. */
    private boolean screenChanged;

    // -- Message queue --

    /** Lock held while painting. */
    private final Object paintLock;

    /** Synchronization lock for message queue access. */
    private final Object queueLock;

    /** Head of the pending message queue. */
    private Action messageQueueHead;

    /** Tail of the pending message queue. */
    private Action messageQueueTail;

    /** Head of the deferred message queue. */
    private Action deferredQueue;

    /** Additional message list shown in the debug overlay. */
    private Action pendingMessage;

    // -- End message queue --

    /** MIME type to file extension mapping. */
    private static final Hashtable mimeExtensions = new Hashtable();

    /** Supported content types from the platform. */
    private static final String[] supportedTypes;

    /** Audio MIME types in priority order. */
    private static final String[] audioMimeTypes;

    /** Record store for game persistence. */
    private final RecordStore recordStore;

    /** Time after which garbage is collected again while painting. */
    private long nextCollectTime;

    /** StringBuffer for building debug overlay text. */
    private final StringBuffer debugBuffer;

    /** Counter shown as "lfb" in the debug overlay. */
    private int lfbCounter;

    /** Key code produced by the last in-game touch. */
    public int lastKeyCode;

    /** Whether cheat keys are active (dev mode). */
    private boolean cheatMode;

    /** Set by the cheat key sequence; NoteState then awards five stars. */
    public static boolean cheatEnabled = false;

    /** Key codes typed so far towards the cheat sequence, and the length of the next prefix. */
    private String cheatInput = "";
    private int cheatIndex = 1;

    /** Whether HTTP asset downloads are enabled. */
    private boolean httpAssetDownloads;

    // -- Save/Resume state --
    /** Last selected chart section index. */
    private int selectedSection;

    /** Last selected song index. */
    private int selectedItem;

    /** Saved note data buffer for resume. */
    public byte[] saveBuffer;

    /** Offset into saveBuffer. */
    public int saveOffset;

    /** Length of saved note data. */
    public int saveLength;

    /** Saved audio data for resume. */
    public byte[] resumeBuffer;

    /** Offset into resumeBuffer. */
    public int resumeOffset;

    /** Length of saved audio data. */
    public int resumeLength;

    /** MIME type of the saved audio stream. */
    public String resumeContentType;

    /** Saved chart for resume. */
    public TrackList resumeChart;

    /** Saved section index for resume. */
    public int resumeSection;

    /** Saved song index for resume. */
    public int resumeSong;

    /** Chart of the song left through the pause menu. */
    public TrackList savedChart;

    /** Section index of the song left through the pause menu. */
    public int savedSection;

    /** Song index of the song left through the pause menu. */
    public int savedSong;

    // -- End save/resume state --

    /** Warning text displayed when the screen orientation mismatches. */
    public static String sizeWarning;

    /** Whether the size warning is currently displayed. */
    public static boolean sizeWarningShown;

    /** Small font used for size warning text. */
    public static final Font smallFont;

    /** The buy button label text. */
    public static String buyLabel;

    /** Whether the buy option is offered on exit. */
    public static boolean hasExitItem;

    /** Whether the buy option is offered in the menu. */
    public static boolean hasMenuItem;

    /** Index of current language in {@link Instruments#languages}. -1 until set. */
    private static int languageIndex;

    /** Raw babble data loaded from language files. */
    public static byte[] babbleData;

    /** Index of the loaded language. */
    public static byte loadedLanguage;

    /** Data input stream wrapping babble data. */
    public static DataInputStream babbleStream;

    static {
        mimeExtensions.put("audio/x-wav", ".wav");
        mimeExtensions.put("audio/amr", ".amr");
        mimeExtensions.put("audio/qcelp", ".qcp");
        mimeExtensions.put("audio/pmd", ".pmd");
        mimeExtensions.put("audio/midi", ".mid");
        mimeExtensions.put("audio/mpeg", ".mp3");
        // A null protocol asks for the content types of every protocol.
        supportedTypes = Manager.getSupportedContentTypes(null);
        // Order of preference when choosing the audio file of a song.
        audioMimeTypes = new String[]{"audio/x-wav", "audio/mpeg", "audio/amr", "audio/qcelp", "audio/pmd", "audio/midi"};
        sizeWarning = null;
        sizeWarningShown = false;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        buyLabel = "";
        hasExitItem = false;
        hasMenuItem = false;
        // -1 makes the first setLanguage call load the babble data.
        languageIndex = -1;
        loadedLanguage = 0;
    }

    /**
     * Runs the heartbeat thread loop.
     *
     * <p>The secondary thread ticks the clock every 5ms, the other thread
     * processes the canvas every 20ms.</p>
     */
    public final void run() {
        // Both threads run this same Runnable; the identity of the current thread decides which
        // loop body it executes.
        boolean isSecondary = secondaryThread == Thread.currentThread();
        while (true) {
            try {
                long frameStart = System.currentTimeMillis();
                long targetMs;
                if (isSecondary) {
                    try {
                        // Exceptions from one tick are printed and dropped, so a single failure
                        // does not stop the clock.
                        heartbeat.tick(frameStart);
                    } catch (Exception e) {
                        new StringBuffer().append("tl.heartbeatTick() EXCEPTION: ").append(e).toString();
                        e.printStackTrace();
                    }
                    // The secondary thread aims at one tick per 5 ms and the canvas thread at one
                    // per 20 ms, measured from the start of each tick.
                    targetMs = 5L;
                } else {
                    try {
                        tick(frameStart);
                    } catch (Exception e) {
                        new StringBuffer().append("heartbeatTick() EXCEPTION: ").append(e).toString();
                        e.printStackTrace();
                    }
                    targetMs = 20L;
                }

                // if frame took longer than budget, sleep at least 1ms
                long frameDuration = System.currentTimeMillis() - frameStart;
                long sleepTime;
                // A 3 ms tick on the 20 ms thread sleeps 17 ms. A tick that overruns its budget
                // still sleeps 1 ms, so other threads get the CPU.
                if (frameDuration < targetMs) {
                    sleepTime = targetMs - frameDuration;
                } else {
                    sleepTime = 1L;
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends this thread's loop. Other exceptions are
                    // printed and the loop goes on.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Periodic tick handler called every 20ms from run(). Processes the
     * message queue, handles timers and triggers repaints.
     *
     * @param now the current timestamp in milliseconds
     */
    private void tick(long now) {
        tickCounter++;
        if (profiling) {
            frameCount++;
            // Profiling counters start over every 33 ticks, about 660 ms at 20 ms per tick.
            if (frameCount > 32) {
                frameCount = 0;
                profileTimeMs = 0L;
                profileSamples = 0;
                profileGen++;
            }
        }

        // Process pending message queue
        processMessages();

        // Nothing below applies until the first screen exists.
        if (null == currentScreen) {
            return;
        }

        // Check screen timer expiration
        if (-1L != currentScreen.timerEnd && now > currentScreen.timerEnd) {
            // The timer is cleared before its action is queued, so each timer fires once. The
            // queue is drained at once, so the timed action does not wait for the next tick.
            currentScreen.setTimer(-1L);
            enqueueMessage(currentScreen.defaultAction);
            processMessages();
        }

        // Tick the active gameplay overlay
        if (currentScreen.mode == 1) {
            // Mode 1 is gameplay. The scene updates every tick with the soft key state and may
            // hand back an action; the screen repaints every tick.
            GameScene overlay = Menu.overlay;
            if (null != overlay) {
                Action updateAction = overlay.update(softKeys);
                if (updateAction != null) {
                    enqueueMessage(updateAction);
                }
            }
            repaint();
            return;
        }

        if (0 == currentScreen.mode) {
            // Screens with flag 1 set move their overlay sprites and repaint on every tick.
            if (currentScreen.hasFlag(1)) {
                currentScreen.moveOverlaySprites(resources);

                // Fire the pending transition once its sprite reaches the expected frame
                Action timerAction = currentScreen.pendingTransition;
                // Kind 16 carries the expected value in arg, the sprite id in extra 8 and the
                // action to fire in extra 21, as built by buildSoundToggle.
                if (null != timerAction && 16 == timerAction.kind) {
                    int expectedStatus = timerAction.arg;
                    Integer spriteId = (Integer) timerAction.getExtra(8);
                    Action nextAction = (Action) timerAction.getExtra(21);
                    Sprite currentSprite = resources.getSprite(spriteId);
                    if (null != currentSprite && currentSprite.hasStatus(expectedStatus)) {
                        enqueueMessage(nextAction);
                    }
                }
                repaint();
                tickMod %= 10;
            }

            // A timed screen repaints on every tick while its timer runs.
            if (currentScreen.timerEnd != -1L && currentScreen.timed) {
                repaint();
            }
        }
    }

    /**
     * Enqueues a message to the pending message queue, followed by its
     * chain of child actions.
     *
     * <p>A push of screen 243 is dropped while a push of screen 148 is queued.</p>
     *
     * @param action the action to enqueue
     */
    private void enqueueMessage(Action action) {
        if (null == action) {
            return;
        }
        synchronized (queueLock) {
            // A push or replace of screen 243 is dropped while a replace (kind 5) of screen 148 is
            // already queued. hasQueued runs here under queueLock.
            boolean drop = (action.kind == 3 || action.kind == 5)
                    && action.arg == 243
                    && hasQueued(5, 148);
            if (drop) {
                return;
            }

            // In an empty queue the tail is null, and the new action becomes both head and tail.
            if (null == messageQueueTail) {
                messageQueueHead = action;
            } else {
                messageQueueTail.next = action;
            }
            messageQueueTail = action;

            // Append the child chain
            Action chain = messageQueueTail;
            // Children are linked through next, so a parent and its whole child chain run as
            // consecutive queue entries. A chain A→B→C is queued as A, B, C, and the tail moves to
            // C. The child links stay as they are.
            while (null != chain.child) {
                chain.next = chain.child;
                chain = chain.child;
            }
            messageQueueTail = chain;
        }
    }

    /**
     * Checks if a message with the given kind and argument is already queued.
     *
     * @param kind the message kind to check
     * @param arg  the message argument to check
     * @return {@code true} if a match is found
     */
    private boolean hasQueued(int kind, int arg) {
        // Walks the queue without locking; callers must already hold queueLock.
        Action node = messageQueueHead;
        while (null != node) {
            if (node.kind == kind && node.arg == arg) {
                return true;
            }
            node = node.next;
        }
        return false;
    }

    /**
     * Dequeues the next pending message.
     *
     * @return the next Action, or null if queue is empty
     */
    private Action dequeueMessage() {
        synchronized (queueLock) {
            if (null == messageQueueHead) {
                return null;
            }
            Action action = messageQueueHead;
            messageQueueHead = messageQueueHead.next;
            // Emptying the queue also resets the tail, so the next enqueue starts a new list.
            if (null == messageQueueHead) {
                messageQueueTail = null;
            }
            // Clearing next stops a dequeued action from still pointing into the queue if the same
            // object is queued again later.
            action.next = null;
            return action;
        }
    }

    /**
     * Dequeues the next deferred message.
     *
     * @return the next deferred Action, or null
     */
    private Action dequeueDeferred() {
        synchronized (queueLock) {
            if (null == deferredQueue) {
                return null;
            }
            Action action = deferredQueue;
            deferredQueue = deferredQueue.next;
            return action;
        }
    }

    /**
     * Constructs the game canvas and initializes all systems.
     *
     * @param midlet the parent MIDlet
     * @param width  initial canvas width (0 to auto-detect)
     * @param height initial canvas height (0 to auto-detect)
     */
    public GameCanvas(Realio midlet, int width, int height) {
        this.frameCount = 0;
        this.messageCount = 0;
        this.profileSamples = 0;
        this.profileTimeMs = 0L;
        this.profileGen = 0;
        this.tickCounter = 0;
        this.paintCounter = 0;
        this.tickMod = 0;
        this.currentScreen = null;
        this.mainMenuSelection = 0;
        this.screenChanged = false;
        this.paintLock = new Object();
        this.queueLock = new Object();
        this.messageQueueHead = null;
        this.messageQueueTail = null;
        this.deferredQueue = null;
        this.pendingMessage = null;
        this.nextCollectTime = 0L;
        this.debugBuffer = new StringBuffer();
        this.lfbCounter = 0;
        this.lastKeyCode = -1;
        this.cheatMode = false;
        this.httpAssetDownloads = true;
        this.selectedSection = -1;
        this.selectedItem = -1;
        this.saveBuffer = null;
        this.saveOffset = 0;
        this.saveLength = 0;
        this.resumeBuffer = null;
        this.resumeOffset = 0;
        this.resumeLength = 0;
        this.resumeContentType = null;
        this.resumeChart = null;
        this.resumeSection = -1;
        this.resumeSong = -1;
        this.savedChart = null;
        this.savedSection = -1;
        this.savedSong = -1;

        this.midlet = midlet;
        // The instance and the static back-references below are set before the helpers are
        // initialised, so those helpers can reach the canvas.
        instance = this;

        // Static back-references to this canvas
        Platform.engine = this;
        BitmapFont.activeLoader = this;
        GameScene.app = this;

        Platform.init(midlet);

        // Phrases must be loaded before any screen text is built. restoreGame may switch the
        // language again.
        setLanguage(0);

        // Key codes come from application properties, each with a default: -7 and -6 for the soft
        // keys, -8 for back, -5 for fire, and the platform codes of the LEFT and RIGHT game
        // actions.
        softKeys = new Input(
                Platform.getInt("HO-LSK", -7),
                Platform.getInt("HO-RSK", -6),
                Platform.getInt("HO-BACK", -8),
                Platform.getInt("HO-FIRE", -5),
                Platform.getInt("HO-LEFT", getKeyCode(LEFT)),
                Platform.getInt("HO-RIGHT", getKeyCode(RIGHT)));

        // Flags 2 and 4 are page numbers that are unboxed without null checks, so they start at 0
        // before any restore or save.
        Flags.set(2, new Integer(0));
        Flags.set(4, new Integer(0));

        try {
            // Without the record store the game cannot start, so the failure becomes an Error.
            recordStore = RecordStore.openRecordStore("GH4", true);
        } catch (Exception exc) {
            throw new Error();
        }

        // A missing, unreadable or other-version record is replaced at once with the current
        // state.
        if (!restoreGame()) {
            saveGame();
        }

        // Full-screen mode is set first, so the size read below is taken in full-screen mode.
        setFullScreenMode(true);

        // Use JAD dimensions if width/height not provided
        int canvasWidth = width;
        // A width or height of 0 or less takes the DIMW or DIMH application property, falling back
        // to the current canvas size.
        if (width <= 0) {
            canvasWidth = Platform.getInt("DIMW", getWidth());
        }
        int canvasHeight = height;
        if (height <= 0) {
            canvasHeight = Platform.getInt("DIMH", getHeight());
        }

        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        backBufferGraphics = backBuffer.getGraphics();
        offscreen = new DrawContext(canvasWidth, canvasHeight);

        Assets.init(midlet, offscreen);
        loadFonts();
        Menu.setFonts(titleFont, menuFont, songFont);

        setCommandListener(this);

        resources = new AssetCache(offscreen);
        inputState = new InputState();
        // The text margin is 4 pixels plus the wider of the "<" and ">" glyphs. With glyphs 5 and
        // 6 pixels wide it is 10.
        margin = 4 + Math.max(
                offscreen.measureWidth(offscreen.encodeText("<")),
                offscreen.measureWidth(offscreen.encodeText(">")));

        Platform.finishInit();

        // Uses the language set above or by restoreGame. An absent property leaves the MIXT item
        // out of the menus.
        Assets.mixtUrl = Platform.getProperty("MIXT-URL-" + languages[languageIndex]);

        // Start both heartbeat threads
        heartbeatThread.start();
        secondaryThread.start();

        // With both threads running, the first action pushes the splash screen (type 1).
        enqueueMessage(new Action(3, 1));
        loadWaitSprites();
        setShowWaitSprite(false);
        setShowOverlay(false);

        // The property is negated: "Suppress-HTTP-Asset-Downloads" set to true switches downloads
        // off.
        httpAssetDownloads = !Platform.getBoolean("Suppress-HTTP-Asset-Downloads", false);

        new CanvasMonitor(this);
    }

    /** Returns the singleton GameCanvas instance. */
    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Loads a local chart from the /local.txt resource file.
     *
     * @return the parsed Chart, or null when the resource is missing
     */
    private TrackList loadLocalChart() {
        TrackList chart = new TrackList();
        // The wait sprite shows while /local.txt is parsed.
        setShowWaitSprite(true);
        InputStream resourceStream = Platform.openResource("/local.txt");
        if (null == resourceStream) {
            return null;
        }

        chart.load(resourceStream, saveState);

        try {
            // Close errors are ignored because the chart has already been read.
            resourceStream.close();
            Platform.collectGarbage();
        } catch (Exception e) {
            // ignore close errors
        }

        setShowWaitSprite(false);
        return chart;
    }

    /**
     * Creates a GameScene for the given song, opening its chart and audio resources.
     *
     * @param canvas     the offscreen buffer
     * @param source     the chart
     * @param sectionIdx the section index
     * @param itemIdx    the song index
     * @param allLayers  passed through to the scene
     * @param inputState the input state
     * @param clock      the game clock
     * @return the created GameScene, or null on failure
     */
    private GameScene createScene(DrawContext canvas, TrackList source, int sectionIdx, int itemIdx, boolean allLayers, InputState inputState, Clock clock) {
        try {
            // Flag 0 selects the layer and flag 1 the difficulty; an unset flag counts as 0.
            Integer layerFlag = (Integer) Flags.get(0);
            int layerVal;
            if (null == layerFlag) {
                layerVal = 0;
            } else {
                layerVal = layerFlag.intValue();
            }

            Integer diffFlag = (Integer) Flags.get(1);
            int diffVal;
            if (null == diffFlag) {
                diffVal = 0;
            } else {
                diffVal = diffFlag.intValue();
            }

            // The chart name is the song file name, "_", a layer letter and a difficulty letter.
            // Song "abc" with layer 0 and difficulty 1 opens "abc_gm.dat".
            String songFile = source.songFileName(sectionIdx, itemIdx);

            // Layer character
            String prefix = songFile + "_";
            String layerPrefix;
            // Every layer other than 0 uses 'd'.
            switch (layerVal) {
                case 0:
                    layerPrefix = prefix + 'g';
                    break;
                default:
                    layerPrefix = prefix + 'd';
                    break;
            }

            // Difficulty character
            String chartName;
            // Every difficulty above 1 uses 'h'.
            switch (diffVal) {
                case 0:
                    chartName = layerPrefix + 'e';
                    break;
                case 1:
                    chartName = layerPrefix + 'm';
                    break;
                default:
                    chartName = layerPrefix + 'h';
                    break;
            }

            String resourcePath = chartName + ".dat";
            InputStream chartStream = Platform.openResource(resourcePath);
            // A missing chart file gives null without showing the error screen.
            if (null == chartStream) {
                return null;
            }

            InputStream audioStream = null;
            String contentType = null;

            // Find the first supported audio format that has a resource
            if (Assets.soundEnabled) {
                // Formats are tried in audioMimeTypes order, and only if the platform lists them
                // as supported. The first one with an existing resource wins.
                for (int i = 0; i < audioMimeTypes.length; i++) {
                    String mimeType = audioMimeTypes[i];

                    boolean supported = false;
                    for (int j = 0; j < supportedTypes.length; j++) {
                        if (supportedTypes[j].equals(mimeType)) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        continue;
                    }

                    // Audio sits beside the chart under the song file name plus the extension,
                    // e.g. "abc.mp3".
                    String audioPath = songFile + mimeExtensions.get(mimeType);
                    // When a stream opens, this holds its matching type.
                    contentType = mimeType;

                    // When flag 10 is set, only QCP audio is used
                    if (!Flags.isSet(10) || mimeExtensions.get(mimeType).equals(".qcp")) {
                        audioStream = Platform.openResource(audioPath);
                    }

                    if (null != audioStream) {
                        break;
                    }
                }
                // With sound on, a song without playable audio is not started.
                if (null == audioStream) {
                    chartStream.close();
                    return null;
                }
            }

            return createSceneFromStreams(canvas, source, sectionIdx, itemIdx, allLayers,
                    new DataInputStream(chartStream),
                    new DataInputStream(audioStream),
                    contentType, inputState, clock);
        } catch (Throwable t) {
            // Any throwable, including running out of memory, shows the error screen and gives
            // null.
            showError();
            return null;
        }
    }

    /**
     * Creates a GameScene from pre-opened data and audio streams.
     */
    private GameScene createSceneFromStreams(DrawContext canvas, TrackList source, int section, int item, boolean allLayers, DataInputStream dataIn, DataInputStream audioIn, String contentType, InputState inputState, Clock clock) {
        try {
            Integer layerFlag = (Integer) Flags.get(0);
            int layerVal;
            if (null == layerFlag) {
                layerVal = 0;
            } else {
                layerVal = layerFlag.intValue();
            }

            Integer diffFlag = (Integer) Flags.get(1);
            int diffVal;
            if (null == diffFlag) {
                diffVal = 0;
            } else {
                diffVal = diffFlag.intValue();
            }

            gameFont.charWidth(0);

            return new GameScene(canvas, gameFont, source, dataIn, audioIn, contentType, allLayers,
                    layerVal,
                    (Integer) Flags.get(4),
                    (Integer) Flags.get(2),
                    section, item,
                    diffVal,
                    inputState, clock);
        } catch (Throwable t) {
            showError();
            return null;
        }
    }

    /**
     * Called when the canvas is hidden. Pauses the game.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Called when the canvas is shown again. Resumes the game.
     */
    public final void showNotify() {
        resumeGame();
    }

    /**
     * Pauses the game: stops and releases all audio players, pauses the active
     * game scene and, while a song is running, queues leaving it.
     */
    public final void pauseGame() {
        // Sound effect players are stopped and then released while the canvas is hidden;
        // resumeGame prepares them again.
        stopPlayers();
        releasePlayers();

        if (currentScreen != null && null != Menu.overlay) {
            Menu.overlay.pause();

            // Screens 163 and 148 are running songs. Pausing one queues leaving it (kind 68), once
            // until exitRequested is cleared.
            if ((currentScreen.type == 163 || currentScreen.type == 148)
                    && !exitRequested) {
                exitRequested = true;
                enqueueMessage(new Action(68));
            }
        }
    }

    /**
     * Leaves the running song for the menu (kind 68).
     */
    public final void exitToMenu() {
        enqueueMessage(new Action(68));
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * Resumes the game: prepares the audio players and repaints.
     */
    public final void resumeGame() {
        preparePlayers();
        repaint();
    }

    /**
     * Clears all save/resume state buffers and references.
     */
    private void clearSaveBuffers() {
        this.saveBuffer = null;
        this.saveOffset = 0;
        this.saveLength = 0;
        this.resumeBuffer = null;
        this.resumeOffset = 0;
        this.resumeLength = 0;
        this.resumeContentType = null;
        this.resumeChart = null;
        this.resumeSection = -1;
        this.resumeSong = 1;
        Platform.collectGarbage();
    }

    /**
     * Canvas paint callback: renders the current frame.
     *
     * <p>Handles size warning display, double-buffering to the back buffer,
     * the debug overlays and screen rendering.</p>
     *
     * @param graphics the screen graphics context
     */
    public final void paint(Graphics graphics) {
        try {
            // paintLock is also handed to resources.lock and Menu.releaseOverlay.
            synchronized (this.paintLock) {
                // While the orientation is wrong, only the warning is drawn.
                if (sizeWarningShown) {
                    drawSizeWarning(graphics);
                    return;
                }

                if (null != this.currentScreen) {
                    // Reaching screen 5, 6 or 8 ends the loading display left on after the splash
                    // sequence.
                    if (splashDone
                            && (this.currentScreen.type == 5
                            || this.currentScreen.type == 8
                            || this.currentScreen.type == 6)) {
                        splashDone = false;
                    }
                    // Once a game scene exists, loading is over.
                    if (Menu.overlay != null) {
                        busy = false;
                    }
                }

                // While AssetCache is busy, only the loading overlay is drawn. Another repaint is
                // requested at once to keep it moving.
                if (AssetCache.isBusy()) {
                    paintOverlay(graphics);
                    repaint();
                    return;
                }

                this.paintCounter++;
                long paintStart = profiling
                        ? System.currentTimeMillis()
                        : 0L;

                try {
                    long now = System.currentTimeMillis();
                    // A non-zero Assets.cleanupThreshold collects garbage during painting at most once
                    // per that many milliseconds. The first paint normally only starts the timer.
                    if (Assets.cleanupThreshold != 0) {
                        if (this.nextCollectTime == 0L) {
                            this.nextCollectTime = System.currentTimeMillis();
                        }

                        if (this.nextCollectTime < now) {
                            Platform.collectGarbage();
                            this.nextCollectTime = now + Assets.cleanupThreshold;
                        }
                    }

                    // Render to off-screen buffer
                    this.offscreen.graphics = backBufferGraphics;

                    // The screen is not rendered while a scene is loading; paintOverlay draws the
                    // loading text instead.
                    if (null != this.currentScreen && !busy) {
                        this.currentScreen.render(this.offscreen, this.heartbeat, this.margin, this.resources);
                    }

                    // Diagnostic indicators
                    int overlayY = 0;

                    // Dev mode stacks 15-pixel indicators of nested black and coloured squares
                    // down the left edge: cyan for cheat mode, magenta for flag 6. Each row is
                    // reserved even when its square is hidden.
                    if (Assets.devMode) {
                        if (cheatMode) {
                            this.offscreen.setClip(0, 0, 15, 15);
                            this.offscreen.fillRect(0, 0, 0, 15, 15);
                            this.offscreen.fillRect(65535, 1, 1, 13, 13);
                            this.offscreen.fillRect(0, 2, 2, 11, 11);
                            this.offscreen.fillRect(65535, 3, 3, 9, 9);
                        }
                        overlayY += 15;
                    }

                    if (Assets.devMode) {
                        if (Flags.isSet(6)) {
                            this.offscreen.setClip(0, overlayY, 15, 15);
                            this.offscreen.fillRect(0, 0, overlayY + 0, 15, 15);
                            this.offscreen.fillRect(16711935, 1, overlayY + 1, 13, 13);
                            this.offscreen.fillRect(0, 2, overlayY + 2, 11, 11);
                            this.offscreen.fillRect(16711935, 3, overlayY + 3, 9, 9);
                        }
                        overlayY += 15;
                    }

                    if (Assets.devMode) {
                        String spriteIndexStr = "a_s_o:" + Assets.debugOffset;
                        this.offscreen.resetClip();
                        this.offscreen.drawString(spriteIndexStr, 0, overlayY, Graphics.TOP | Graphics.LEFT);
                    }
                } finally {
                    // paintOverlay runs in finally, so the back buffer reaches the screen even
                    // when rendering throws.
                    paintOverlay(graphics);

                    if (profiling) {
                        this.profileTimeMs += System.currentTimeMillis() - paintStart;
                        this.profileSamples++;
                    }
                }

                int debugLineY = 0;

                // Debug text overlay
                if (Flags.isSet(12) && showDebugText) {
                    graphics.setColor(0);
                    graphics.fillRect(0,
                            this.offscreen.height / 2 - Font.getDefaultFont().getHeight(),
                            this.offscreen.width,
                            Font.getDefaultFont().getHeight());
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.setColor(16776960);
                    // With the BOTTOM|LEFT anchor the yellow line sits on the black bar just
                    // above the vertical centre.
                    graphics.drawString(debugText, 0, this.offscreen.height / 2, Graphics.BOTTOM | Graphics.LEFT);
                }

                // Debug stats overlay
                if (Flags.isSet(9)) {
                    // The stats are drawn straight onto the screen after the blit. Row one shows
                    // free memory, the lengths of the main queue, the pending list and the
                    // deferred queue, and the screen stack depth. Row two shows the lfb counter.
                    int statsWidth = getWidth();
                    Font debugFont = Font.getDefaultFont();
                    int rowHeight = debugFont.getHeight();
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.setColor(0);
                    graphics.fillRect(2, 0, statsWidth, rowHeight);
                    graphics.setFont(debugFont);
                    graphics.setColor(16777215);

                    long freeMemory = Runtime.getRuntime().freeMemory();
                    this.debugBuffer.setLength(0);
                    this.debugBuffer.append("Mem: ");
                    this.debugBuffer.append(freeMemory);
                    this.debugBuffer.append(" ");
                    this.debugBuffer.append(countActions(this.messageQueueHead));
                    this.debugBuffer.append(" ");
                    this.debugBuffer.append(countActions(this.pendingMessage));
                    this.debugBuffer.append(" ");
                    this.debugBuffer.append(countActions(this.deferredQueue));
                    this.debugBuffer.append(" - ");
                    this.debugBuffer.append(countScreens(this.currentScreen));
                    graphics.drawString(this.debugBuffer.toString(), 2, 0, Graphics.TOP | Graphics.LEFT);

                    debugLineY += rowHeight;
                    graphics.setColor(8421504);
                    graphics.fillRect(2, debugLineY, statsWidth, rowHeight);
                    graphics.setFont(debugFont);
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.drawString("lfb: " + this.lfbCounter, 2, debugLineY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts actions in a linked list.
     */
    private static int countActions(Action action) {
        int count = 0;
        while (null != action) {
            count++;
            action = action.next;
        }
        return count;
    }

    /**
     * Counts screens in the parent chain.
     */
    private static int countScreens(Menu screen) {
        int count = 0;
        while (null != screen) {
            count++;
            screen = screen.parent;
        }
        return count;
    }

    /**
     * Draws the loading screen and wait sprites, then blits the back buffer.
     */
    private void paintOverlay(Graphics graphics) {
        // During loading, building or splash completion, the back buffer is cleared to black with
        // a centred message.
        if (busy || building || splashDone) {
            Graphics bufGfx;
            (bufGfx = backBuffer.getGraphics()).setColor(0);
            bufGfx.fillRect(0,
                    0,
                    this.offscreen.width, this.offscreen.height);

            bufGfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            bufGfx.setColor(16777215);

            // Phrase 90 shows while only a screen is being built. Phrase 138 shows while a scene
            // loads or the splash ends.
            if (!busy && !splashDone) {
                bufGfx.drawString(phrase(90),
                        this.offscreen.width / 2, this.offscreen.height / 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                bufGfx.drawString(phrase(138),
                        this.offscreen.width / 2, this.offscreen.height / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // Draw wait sprites on top
        Graphics savedGraphics = this.offscreen.graphics;
        // The off-screen graphics is swapped to the back buffer for the sprites and restored in
        // finally, so a failing draw cannot leave it pointing elsewhere.
        try {
            this.offscreen.graphics = backBuffer.getGraphics();
            // The first wait sprite also shows throughout scene loading, whatever showWaitSprite
            // says.
            if ((showWaitSprite || busy) && null != waitSprite) {
                this.offscreen.resetClip();
                waitSprite.draw(this.offscreen);
            }
            if (waitAltVisible && null != waitSpriteAlt) {
                this.offscreen.resetClip();
                waitSpriteAlt.draw(this.offscreen);
            }
        } finally {
            this.offscreen.graphics = savedGraphics;
        }

        // Blit back buffer to screen
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles a tap on the current screen: queues a click sound, a
     * selection reset and the tapped action.
     */
    private void handleTap(int screenX, int screenY) {
        Action action;

        if ((action = currentScreen.findActionAt(screenX, screenY)) != null) {
            // Items with col 1 and the left/right page arrows make no click. Otherwise a screen
            // with hasMenuCommand set plays sound 4 once, and sound 3 after that.
            if (action.col != 1
                    && action != currentScreen.leftAction
                    && action != currentScreen.rightAction) {
                if (currentScreen.hasMenuCommand) {
                    enqueueMessage(new Action(77, 4));
                    currentScreen.hasMenuCommand = false;
                } else {
                    enqueueMessage(new Action(77, 3));
                }
            }
            // Order matters: first the click, then the delayed selection reset (kind 79), then the
            // item's own action.
            enqueueMessage(new Action(79));
            enqueueMessage(action);
        }
    }

    /**
     * Handles a pointer press in gameplay mode.
     */
    private void handleOverlayPointer(int screenX, int screenY) {
        GameScene overlay = Menu.overlay;
        if (null != overlay) {
            Integer layer = (Integer) Flags.get(0);
            // The scene turns the touch into a key code. 0 means no key, so no game action is
            // looked up.
            int keyCode = overlay.handleTouch(screenX, screenY);
            int keyAction = 0;
            try {
                System.out.println("keyCode: " + keyCode);
                if (keyCode != 0) {
                    keyAction = getGameAction(keyCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Remembered so that the release is sent for the same key.
            this.lastKeyCode = keyCode;
            layer.intValue();
            // true marks a press; handleOverlayRelease sends the same key with false.
            this.softKeys.handle(keyCode, keyAction, heartbeat.elapsed, true);
        }
    }

    /**
     * Handles a pointer press.
     */
    public final void pointerPressed(int x, int y) {
        repaint();
        // Taps select items in modes 0 and 2, and mode 1 sends touches to the game. Other modes
        // ignore them. currentScreen must be set.
        if (currentScreen.mode != 0 && currentScreen.mode != 2) {
            if (currentScreen.mode == 1) {
                handleOverlayPointer(x, y);
            }
            return;
        }
        handleTap(x, y);
    }

    /**
     * Handles a pointer drag during menu scrolling.
     */
    public final void pointerDragged(int x, int y) {
        repaint();
        // Only mode 0 screens scroll by dragging.
        if (currentScreen.mode != 0) {
            return;
        }
        currentScreen.updateDrag(y);
    }

    /**
     * Releases the pointer on the current scrolling screen.
     */
    private void releasePointer() {
        currentScreen.endDrag();
    }

    /**
     * Handles pointer release in gameplay mode.
     */
    private void handleOverlayRelease() {
        GameScene overlay = Menu.overlay;
        // -1 means no in-game touch has been recorded.
        if (null != overlay && this.lastKeyCode != -1) {
            Integer layer = (Integer) Flags.get(0);
            int keyAction = 0;
            try {
                System.out.println("lastInGameKeyCode: " + this.lastKeyCode);
                if (this.lastKeyCode != 0) {
                    keyAction = getGameAction(this.lastKeyCode);
                }
            } catch (Exception e) {
            }
            layer.intValue();
            this.softKeys.handle(this.lastKeyCode, keyAction, heartbeat.elapsed, false);
            overlay.release();
        }
    }

    /**
     * Handles pointer release event.
     */
    public final void pointerReleased(int x, int y) {
        // Mode 0 ends a drag; mode 1 releases the touched game key.
        if (currentScreen.mode == 0) {
            releasePointer();
            return;
        }
        if (currentScreen.mode == 1) {
            handleOverlayRelease();
        }
    }

    /**
     * Key down callback: handles key input during menus and gameplay.
     */
    public final void keyPressed(int keyCode) {
        // The cheat is a sequence of key codes, two digits per key. The input is compared with a
        // growing prefix of the sequence and starts over on any mismatch.
        if (!cheatEnabled) {
            cheatInput += keyCode;
            if (cheatInput.equals("54515349575455".substring(0, 2 * cheatIndex++))) {
                if (cheatIndex > "54515349575455".length() / 2) {
                    cheatEnabled = true;
                }
            } else {
                cheatIndex = 1;
                cheatInput = "";
            }
        }

        repaint();
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        // Soft keys are mapped to the configured fire and back keys
        if (keyCode == -6) {
            gameAction = FIRE;
            keyCode = this.softKeys.fireKey;
        } else if (keyCode == -7) {
            keyCode = this.softKeys.backKey;
        }

        if (null == currentScreen) {
            return;
        }

        // Dev-mode cheat keys
        if (Assets.devMode) {
            // '#' toggles cheat mode. The other cheat keys act only while it is on, and they
            // consume the key.
            switch (keyCode) {
                case KEY_POUND:
                    cheatMode = !cheatMode;
                    break;
                case KEY_STAR:
                    if (cheatMode) {
                        if (Flags.isSet(6)) {
                            Flags.unset(6);
                            return;
                        }
                        Flags.enable(6);
                        return;
                    }
                    break;
                case KEY_NUM0:
                    if (cheatMode) {
                        return;
                    }
                    break;
                case KEY_NUM1:
                    if (cheatMode) {
                        Assets.debugGrid = !Assets.debugGrid;
                        return;
                    }
                    break;
                case KEY_NUM2:
                    if (cheatMode) {
                        Assets.highlightFlag = !Assets.highlightFlag;
                        return;
                    }
                    break;
                case KEY_NUM3:
                    if (cheatMode) {
                        System.gc();
                        return;
                    }
                    break;
                case KEY_NUM9: // score cheat
                    if (cheatMode && null != currentScreen && null != Menu.overlay) {
                        // Sets a winning result, then ends the song through kind 17, which stores
                        // it unless the song is being left.
                        NoteState state = Menu.overlay.notes;
                        state.score = 234567;
                        state.locked = true;
                        state.maxStreak = 350;
                        enqueueMessage(new Action(17));
                        return;
                    }
                    break;
                default:
                    // Direction keys adjust the debug offset
                    if (cheatMode) {
                        // UP and DOWN change the offset by 100, LEFT and RIGHT by 10.
                        switch (gameAction) {
                            case UP:
                                Assets.debugOffset += 100;
                                return;
                            case LEFT:
                                Assets.debugOffset -= 10;
                                return;
                            case RIGHT:
                                Assets.debugOffset += 10;
                                return;
                            case DOWN:
                                Assets.debugOffset -= 100;
                                return;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }

        // Block input when cheat mode active
        if (cheatMode) {
            return;
        }

        // Keys are ignored while a scene loads, a screen is built or the splash finishes.
        if (!busy && !building && !splashDone) {
            // The screen handles the key first. Only keys it does not handle reach the soft key
            // and navigation logic below.
            if (currentScreen.handleInput(keyCode, this.softKeys)) {
                repaint();
                return;
            }

            // Left soft key
            if (this.softKeys.leftSoftKey == keyCode) {
                // On song screens the left soft key leaves through kind 71 (148) or kind 68 (163).
                // It does nothing without a scene.
                if (currentScreen.type == 148) {
                    if (Menu.overlay == null) {
                        return;
                    }
                    enqueueMessage(new Action(71));
                    return;
                }
                if (currentScreen.type == 163) {
                    if (Menu.overlay == null) {
                        return;
                    }
                    enqueueMessage(new Action(68));
                    return;
                }
                // A no-op back action is passed over in favour of fallbackAction. If neither
                // applies, one screen is popped once the main menu has been built. A click plays
                // only for actions that are not no-ops.
                if (currentScreen.hasTopSprite() || currentScreen.topText != null) {
                    if (currentScreen.backAction != null && currentScreen.backAction.kind != 0) {
                        if (currentScreen.backAction.kind != 0) {
                            enqueueMessage(new Action(77, 4));
                        }
                        enqueueMessage(currentScreen.backAction);
                        return;
                    }
                    if (currentScreen.fallbackAction != null) {
                        if (currentScreen.fallbackAction.kind != 0) {
                            enqueueMessage(new Action(77, 4));
                        }
                        enqueueMessage(currentScreen.fallbackAction);
                        return;
                    }
                    if (mainMenuBuilt) {
                        enqueueMessage(new Action(77, 4));
                        enqueueMessage(new Action(6));
                    }
                }
                return;
            }

            // Right soft key
            if (this.softKeys.rightSoftKey == keyCode) {
                // Without a right action, the right soft key selects the current item (kind 10).
                if (currentScreen.bottomAction == null) {
                    enqueueMessage(new Action(10));
                    return;
                }
                enqueueMessage(currentScreen.bottomAction);
                // On this path the click is queued after the action.
                if (currentScreen.bottomAction.kind != 0) {
                    enqueueMessage(new Action(77, 3));
                }
                return;
            }

            // Back key
            if (this.softKeys.backKey == keyCode) {
                // Assets.ignoreBackKey disables only the back key.
                if (Assets.ignoreBackKey) {
                    return;
                }
                if (currentScreen.type == 148) {
                    if (Menu.overlay == null) {
                        return;
                    }
                    enqueueMessage(new Action(71));
                    return;
                }
                if (currentScreen.type == 163) {
                    if (Menu.overlay == null) {
                        return;
                    }
                    enqueueMessage(new Action(68));
                    return;
                }
                if (currentScreen.hasTopSprite() || currentScreen.topText != null) {
                    // A no-op back action is still queued here and ends the search.
                    if (null != currentScreen && null != currentScreen.backAction) {
                        if (currentScreen.backAction.kind != 0) {
                            enqueueMessage(new Action(77, 4));
                        }
                        enqueueMessage(currentScreen.backAction);
                        return;
                    }
                    if (mainMenuBuilt) {
                        enqueueMessage(new Action(77, 4));
                        enqueueMessage(new Action(6));
                    }
                }
                return;
            }

            // Arrow keys and fire on menu screens
            if (1 != currentScreen.mode && !currentScreen.paused) {
                // UP and DOWN queue kinds 7 and 8. LEFT and RIGHT run the page arrow actions when
                // they exist.
                switch (gameAction) {
                    case UP:
                        enqueueMessage(new Action(7));
                        return;
                    case LEFT:
                        if (null != currentScreen.leftAction) {
                            enqueueMessage(currentScreen.leftAction);
                        }
                        return;
                    case RIGHT:
                        if (null != currentScreen.rightAction) {
                            enqueueMessage(currentScreen.rightAction);
                        }
                        return;
                    case DOWN:
                        enqueueMessage(new Action(8));
                        return;
                    default:
                        // Fire prefers the right action over the default action. A screen with
                        // neither selects the current item (kind 10).
                        if (this.softKeys.fireKey == keyCode) {
                            Action action = new Action(10);
                            if (currentScreen.bottomAction != null) {
                                action = currentScreen.bottomAction;
                            } else if (currentScreen.defaultAction != null) {
                                action = currentScreen.defaultAction;
                            }
                            enqueueMessage(new Action(77, 3));
                            enqueueMessage(action);
                            return;
                        }
                        break;
                }
            }

            // Dispatch to the gameplay input handler
            switch (currentScreen.mode) {
                // In gameplay the key goes to the soft key input as a press at the current clock
                // time. On other screens the input state is cleared.
                case 1: {
                    Integer layer = (Integer) Flags.get(0);
                    layer.intValue();
                    this.softKeys.handle(keyCode, gameAction, heartbeat.elapsed, true);
                    return;
                }
                default:
                    this.softKeys.reset();
                    return;
            }
        }
    }

    /**
     * Key up callback: handles key release during gameplay.
     */
    public final void keyReleased(int keyCode) {
        if (null == currentScreen) {
            return;
        }

        int gameAction = getGameAction(keyCode);

        // Releases of menu navigation keys are ignored
        if (1 != currentScreen.mode && !currentScreen.paused) {
            // Releases of UP, DOWN and fire on menu screens end here, so they do not clear the
            // input state.
            switch (gameAction) {
                case UP:
                    return;
                case DOWN:
                    return;
                default:
                    if (this.softKeys.fireKey == keyCode) {
                        return;
                    }
                    break;
            }
        }

        // Gameplay receives the release with false; elsewhere the input state is cleared.
        switch (currentScreen.mode) {
            case 1: {
                Integer layer = (Integer) Flags.get(0);
                layer.intValue();
                this.softKeys.handle(keyCode, gameAction, heartbeat.elapsed, false);
                return;
            }
            default:
                this.softKeys.reset();
                return;
        }
    }

    /**
     * Builds the main menu screen.
     *
     * @param screen the screen to build
     */
    private void buildMainMenu(Menu screen) {
        if (!mainMenuBuilt) {
            mainMenuBuilt = true;
        }

        // A stack mask of -1 has every bit set, so any kind 4 jump stops at the main menu.
        screen.stackMask = -1;
        screen.processDeferred = true;
        screen.background = 1;
        screen.setLayout(1, 1, 2, 2, 1, 2);
        screen.addOverlaySprite(0);
        if (Assets.richText) {
            screen.addHeading(phrase(161));
        } else {
            screen.addBlank();
        }
        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addFlag(1);

        int logoHeight = resources.getSpriteImage(14).getHeight();
        // The items sit between the logo height at the top and a limit derived from the footer
        // sprite's top plus 35.
        int bottomY = this.offscreen.height - logoHeight;
        int spriteTopY;

        Sprite footerSprite;
        if ((footerSprite = resources.getSprite(15)) != null) {
            // Half the footer frame plus 2 pixels above the area left under the logo. With a
            // screen 320 high, logo 40 and frame 30, spriteTopY is 320 − 40 − 17 = 263.
            spriteTopY = bottomY - (footerSprite.animation.getFrameHeight(0, 0) / 2 + 2);
        } else {
            spriteTopY = bottomY - Assets.getBottomSpace();
        }

        screen.setPadding(0, logoHeight, 0, spriteTopY + 35);

        Sprite iconSprite;
        if ((iconSprite = resources.getSprite(17)) != null) {
            // The icon column sits half a frame left of sprite 17's x when that sprite exists,
            // else at 7/8 or 3/4 of the screen width.
            screen.setIconIds(6, 7, 0, 0, iconSprite.posX - iconSprite.animation.getFrameWidth(0, 0) / 2);
        } else if (Assets.deviceType == Assets.SSC_SUBQCIF) {
            screen.setIconIds(6, 7, 0, 0, this.offscreen.width * 7 / 8);
        } else {
            screen.setIconIds(6, 7, 0, 0, this.offscreen.width * 3 / 4);
        }

        // "Play" item: opens track select or difficulty select and sets flags 11 and 14
        Action playAction;
        // With flag 5 set, Play goes straight to difficulty select (160); otherwise screen 87
        // comes first.
        if (null != Flags.get(5)) {
            playAction = new Action(3, 160);
        } else {
            playAction = new Action(3, 87);
        }
        // The children run right after the push: flag 11 is set to OFF and flag 14 to ON.
        playAction.child = new Action(13, 11);
        playAction.child.setExtra(2, Flags.OFF);
        playAction.child.child = new Action(13, 14);
        playAction.child.child.setExtra(2, Flags.ON);
        screen.addItem(phrase(3), playAction);
        screen.addSpace(this.offscreen.getLineHeight());

        Action richAction = null;
        if (Assets.richText) {
            // With rich text, several items share this one action, which pushes screen 98 with col
            // 1.
            richAction = new Action(3, 98, 1);
        }
        if ((Assets.hasPromo() || Assets.hasOffer()) && Assets.richText) {
            screen.addItem(phrase(4), richAction);
        }

        if (Assets.mixtUrl != null && Assets.mixtUrl.length() > 0) {
            screen.addItem(phrase(28), Assets.richText ? richAction : new Action(3, 97));
            screen.addSpace(this.offscreen.getLineHeight());
        }

        screen.addItem(phrase(57), Assets.richText ? richAction : new Action(3, 67));
        screen.addSpace(this.offscreen.getLineHeight());

        screen.addItem(phrase(6), new Action(3, 80));
        screen.addSpace(this.offscreen.getLineHeight());

        screen.addItem(phrase(84), new Action(3, 121));
        screen.addSpace(this.offscreen.getLineHeight());

        screen.addItem(phrase(18), buildAboutAction());
        screen.addSpace(this.offscreen.getLineHeight());

        if (hasMenuItem) {
            screen.addItem(buyLabel, new Action(3, 96));
            screen.addSpace(this.offscreen.getLineHeight());
        }

        screen.addItem(phrase(2), new Action(3, 4));

        // No-op back and fallback actions keep the soft keys and BACK command from leaving the
        // main menu.
        screen.backAction = new Action(0);
        screen.fallbackAction = new Action(0);
        screen.bottomIconIndex = 1;
    }

    /**
     * Builds a message screen with title and text.
     *
     * @param screen the screen to build
     * @param action the action containing title and text
     */
    private void buildMessageScreen(Menu screen, Action action) {
        // Any running scene is paused and stopped before the message shows.
        if (currentScreen != null && Menu.overlay != null) {
            Menu.overlay.pause();
            Menu.overlay.setStopped(true);
        }

        String title = (String) action.getExtra(4);
        String text = (String) action.getExtra(18);

        screen.backgroundColor = 0;
        screen.background = 0;
        screen.iconBank = 0;
        screen.setLayout(0, 2, 2, 4, 0, 4);
        screen.addTitle(title, Assets.titleSpacerHeight());
        screen.addPlainText(" ");
        screen.addParagraph(text, 3);
        screen.addPlainText(" ");

        // col 0 returns to the previous screen, else jumps back to screen col
        int column = action.col;
        if (0 == column) {
            screen.defaultAction = new Action(6);
        } else {
            // Kind 4 treats col as a bit mask against each screen's stackMask, not as a screen
            // type.
            screen.defaultAction = new Action(4, column);
        }
        screen.backAction = new Action(0);
        screen.setButton(1, screen.defaultAction);
    }

    /**
     * Builds an info screen with title and body text.
     *
     * @param screen the screen to build
     * @param action the action containing title, text and display flags
     */
    private void buildInfoMenu(Menu screen, Action action) {
        screen.setLayout(0, 2, 2, 0, 0, 0);
        String title = (String) action.getExtra(4);
        String bodyText = (String) action.getExtra(18);
        // Extras 28 and 38 count as set only when they hold the Flags.ON object itself.
        boolean fromMenu = action.getExtra(28) == Flags.ON;
        boolean wrapBody = action.getExtra(38) == Flags.ON;
        boolean noScrollSpace = action.col == 1;

        // A missing title shows as "_".
        screen.addTitle(null != title ? title : "_", Assets.titleSpacerHeight());

        if (null != bodyText) {
            screen.addPlainText(" ");
            if (wrapBody) { // wrap text to screen width
                screen.addPlainText(wrapToWidth(bodyText,
                        Assets.screenWidth() - Assets.sideKeyMargin, gameFont));
            } else {
                screen.addPlainText(bodyText);
            }
            screen.addPlainText(" ");
        }

        // Screens opened from a menu get the top icon and no default or back action of their own.
        if (fromMenu) {
            screen.topIconIndex = 4;
            return;
        }

        screen.backAction = new Action(0);
        screen.defaultAction = new Action(6);
        screen.bottomIconIndex = 1;
        // col 1 stops the default action from always showing.
        screen.alwaysShowDefault = !noScrollSpace;
    }

    /**
     * Builds the screen that opens the MIXT URL.
     */
    private static void buildMusicScreen(Menu screen) {
        screen.addTitle(phrase(28), Assets.titleSpacerHeight());
        screen.addPlainText(" ");
        screen.addParagraph(phrase(36), 2);
        screen.addPlainText(" ");
        // Selecting sets Assets.exitUrl to the MIXT URL and exits (kind 67).
        screen.defaultAction = new Action(67).setExtra(31, Assets.mixtUrl);
        screen.backAction = new Action(6);
        screen.topIconIndex = 5;
        screen.bottomIconIndex = 2;
    }

    /**
     * Builds the buy offer screen.
     */
    private static void buildFullVersionScreen(Menu screen, Action action) {
        screen.addTitle(phrase(158), Assets.titleSpacerHeight());

        // col 1 adds an extra paragraph, as the rich text items of the main menu request.
        if (action.col == 1) {
            screen.addParagraph(phrase(162), 1);
            screen.addSpace(screen.getSlotHeight(1));
        }

        // With no buy option configured, only a notice shows, and selecting returns to the main
        // menu.
        if (!hasExitItem && !hasMenuItem) {
            if (Assets.deviceType == Assets.SSC_SUBQCIF) {
                screen.addPlainText(" ");
            }
            screen.addParagraph(phrase(168), 1);
            if (Assets.deviceType == Assets.SSC_SUBQCIF) {
                screen.addPlainText(" ");
            }
            screen.defaultAction = new Action(2, 3);
            screen.bottomIconIndex = 1;
            return;
        }

        screen.addParagraph(phrase(159), 1);
        screen.addPlainText(" ");
        screen.addParagraph(phrase(163), 1);
        screen.addPlainText(" ");

        Action buyAction;
        (buyAction = new Action(67)).setExtra(31, Assets.buyUrl);

        screen.backAction = new Action(2, 3);
        screen.defaultAction = buyAction;
        screen.topIconIndex = 5;
        screen.bottomIconIndex = 2;
    }

    /**
     * Builds the buy screen opened from the main menu.
     */
    private static void buildBuyScreen(Menu screen) {
        screen.addTitle(buyLabel, Assets.titleSpacerHeight());
        screen.addParagraph(phrase(35), 1);
        screen.addSpace(screen.getSlotHeight(1));

        Action storeAction;
        (storeAction = new Action(67)).setExtra(31, Assets.buyUrl);
        screen.defaultAction = storeAction;
        screen.backAction = new Action(6);
        screen.topIconIndex = 5;
        screen.bottomIconIndex = 2;
    }

    /**
     * Builds the sound on/off settings screen.
     *
     * @param screen the screen to build
     * @param action the action with the selected option
     */
    private void buildSoundSettings(Menu screen, Action action) {
        screen.addTitle(phrase(83), Assets.titleSpacerHeight());

        // col 1 turns sound off, and col 2 turns it on with a click. Other values only show the
        // current state.
        if (action.col == 1) {
            Assets.soundEnabled = false;
        } else if (action.col == 2) {
            Assets.soundEnabled = true;
            enqueueMessage(new Action(77, 3));
        }

        // Both items replace this screen (kind 5, same parent) with the new choice in col, so
        // toggling never stacks screens.
        Action onAction = new Action(5, 82, 2);
        screen.addSpace(this.offscreen.getLineHeight());
        // Style 4096 marks the item that matches the current setting.
        screen.addItemWithStyle(phrase(52), onAction, Assets.soundEnabled ? 4096 : 0);
        screen.addSpace(this.offscreen.getLineHeight());
        screen.addItemWithStyle(phrase(53), new Action(5, 82, 1), Assets.soundEnabled ? 0 : 4096);
        screen.addParagraph("\n" + phrase(107)
                + " " + (Assets.soundEnabled ? phrase(52) : phrase(53)), 1);

        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
    }

    /**
     * Builds the pick unlocked screen.
     *
     * @param screen the screen to build
     * @param action the action with the pick index
     */
    private void buildNewPickScreen(Menu screen, Action action) {
        screen.backgroundColor = splashColors[0];

        screen.addTitle(phrase(139), Assets.titleSpacerHeight());
        // col is the pick index. It selects both the sprite and phrase 58 + col.
        int pick = action.col;

        screen.addPlainText(phrase(140));

        // Pick image between spacers
        if (pickSprites[pick] != null) {
            // Spacers of 2 pixels, or 2 plus half the sprite height outside SSC_QCIF_WIDE, give
            // equal room above and below the pick.
            int spacerHeight = 2;
            if (Assets.deviceType != Assets.SSC_QCIF_WIDE) {
                spacerHeight = 2 + pickSprites[pick].getHeight() / 2;
            }
            screen.addSpace(spacerHeight);
            screen.addImage(new Chooser(pickSprites[pick], 10, 0), 67);
            screen.addSpace(spacerHeight);
        }

        screen.addPlainText(phrase(141) + phrase(58 + action.col) + phrase(142));

        screen.backAction = new Action(0);
        screen.defaultAction = new Action(6);
        screen.bottomIconIndex = 1;
    }

    /**
     * Builds the song results screen.
     *
     * @param screen the screen to build
     */
    private void buildScoreScreen(Menu screen) {
        GameScene scene;
        // Needs the scene that just ended; the overlay is released further down.
        NoteState state = (scene = Menu.overlay).notes;
        String songTitle = scene.chartSource.songTitle(scene.level, scene.variant);

        boolean horizontalLayout = Assets.deviceType == Assets.SSC_SUBQCIF;

        screen.addTitle(phrase(54) + " " + phrase(41), Assets.titleSpacerHeight());
        screen.addPlainText(songTitle);

        if (Assets.deviceType != Assets.SSC_QCIF_WIDE) {
            screen.addSpace(screen.getSlotHeight(1));
        }

        if (horizontalLayout) {
            screen.addParagraph(phrase(42) + ":", 1);
            screen.addParagraph("" + state.score, 1);
        } else {
            screen.addPlainText(phrase(42) + ": " + state.score);
        }

        if (horizontalLayout) {
            screen.addParagraph(phrase(43) + ":", 1);
            screen.addParagraph(state.percent() + "%", 1);
        } else {
            screen.addPlainText(phrase(43) + ": " + state.percent() + "%");
        }

        if (horizontalLayout) {
            screen.addParagraph(phrase(95) + ":", 1);
            screen.addParagraph("" + state.maxStreak, 1);
        } else {
            screen.addPlainText(phrase(95) + ": " + state.maxStreak);
        }

        int stars;
        // Three or more stars show the star images; fewer show phrase 145.
        if ((stars = state.starCount()) >= 3) {
            if (staronImage != null) {
                if (Assets.deviceType == Assets.SSC_QVGA || Assets.deviceType == Assets.SSC_INSTINCT) {
                    screen.addSpace(lineHeight);
                }
                screen.addImage(new Chooser(staronImage, staronImage, stars, stars, 0, 0,
                        staronImage.getHeight() / 2), 0x42 | (horizontalLayout ? 1 : 0));
            }
        } else {
            screen.addParagraph(phrase(145), 1);
        }

        if (horizontalLayout) {
            screen.addPlainText(" ");
        }

        // building stays set across the overlay release, so paint shows the loading text
        // meanwhile.
        building = true;
        Menu.releaseOverlay(paintLock);

        // With rich text, confirming replaces the stack with the main menu and then screen 98.
        // Otherwise screens are dropped down to 160 and the song list for the local chart replaces
        // this one.
        if (Assets.richText) {
            screen.defaultAction = new Action(2, 3);
        } else {
            screen.defaultAction = new Action(100, 160);
        }

        if (Assets.richText) {
            screen.defaultAction.child = new Action(5, 98);
        } else {
            screen.defaultAction.child = new Action(5, 161).setExtra(5, loadLocalChart());
        }

        screen.bottomIconIndex = 1;
        screen.backAction = new Action(0);
        building = false;
    }

    /**
     * Loads the game scene for the selected song.
     *
     * @param screen the current screen
     * @param action the action with section/song info
     */
    private void loadGame(Menu screen, Action action) {
        // busy hides the screen behind the loading text until paint sees the new scene.
        busy = true;
        screen.mode = 1;

        this.offscreen.font = gameFont;
        this.offscreen.alternateFont = gameFont;

        resources.lock(paintLock);
        Platform.collectGarbage();

        // Resume needs both saved buffers. It reuses the saved chart, positions and content type
        // and skips the audio format search.
        if (null != this.saveBuffer && null != this.resumeBuffer) {
            // Resume mode: recreate from saved streams
            ByteArrayInputStream dataIn = new ByteArrayInputStream(this.saveBuffer,
                    this.saveOffset, this.saveLength);
            ByteArrayInputStream audioIn = new ByteArrayInputStream(this.resumeBuffer,
                    this.resumeOffset, this.resumeLength);
            Menu.overlay = createSceneFromStreams(this.offscreen, this.resumeChart,
                    this.resumeSection, this.resumeSong, false,
                    new DataInputStream(dataIn),
                    new DataInputStream(audioIn),
                    this.resumeContentType, this.inputState, this.heartbeat);
            return;
        }

        // Fresh mode: create from chart
        this.selectedSection = action.col;
        this.selectedItem = action.row;
        TrackList source = (TrackList) action.getExtra(5);
        // A failed load leaves Menu.overlay null. createScene may already have queued the error
        // screen.
        Menu.overlay = createScene(this.offscreen, source,
                this.selectedSection, this.selectedItem, false,
                this.inputState, this.heartbeat);
    }

    /**
     * Builds the pause menu.
     */
    private void buildPauseMenu(Menu screen) {
        building = true;
        // building stays set while the overlay is released, so paint shows the loading text.
        Menu.releaseOverlay(paintLock);
        screen.background = 2;
        screen.addTitle(phrase(135), Assets.titleSpacerHeight());
        Action restartAction;
        (restartAction = new Action(100, 3)).child = new Action(69);
        // This item drops every screen down to the main menu, then starts the song again through
        // kind 69.
        screen.addItem(phrase(136), restartAction);
        screen.addSpace(this.offscreen.getLineHeight());
        // This item replaces the whole stack with the main menu.
        screen.addItem(phrase(19), new Action(2, 3));
        screen.addSpace(this.offscreen.getLineHeight());
        screen.addItem(phrase(83), new Action(3, 82));
        screen.addSpace(this.offscreen.getLineHeight());
        Action helpAction;
        (helpAction = new Action(3, 86)).setExtra(4, phrase(87));
        helpAction.setExtra(18, phrase(108));
        helpAction.setExtra(28, Flags.ON);
        screen.addItem(phrase(87), helpAction);
        screen.backAction = new Action(0);
        screen.bottomIconIndex = 1;
        building = false;
    }

    /**
     * Builds the song list with scores for the selected difficulty.
     *
     * @param screen the screen to build
     * @param action the action holding the chart
     */
    private void buildSongList(Menu screen, Action action) {
        screen.setLayout(0, 2, 2, 0, 0, 3);
        screen.addTitle(phrase(47), Assets.titleSpacerHeight());
        screen.addFlag(1);

        TrackList source = (TrackList) action.getExtra(5);

        screen.addParagraph(phrase(24) + ": " + saveState.bonusTotal, 1);
        int totalSections = source.groupCount();

        StringBuffer buf = new StringBuffer();

        Integer difficultyFlag = (Integer) Flags.get(1);
        int difficulty;
        if (null == difficultyFlag) {
            difficulty = 0;
        } else {
            difficulty = difficultyFlag.intValue();
        }

        int labelY = Assets.titleSpacerHeight() + Assets.topMargin;
        screen.setFooterText(difficultyText(difficulty), this.offscreen.width - 50, labelY);

        // Section headers cycle through these four images, so section index 4 reuses the image of
        // section 0.
        Image[] sectionImages = {resources.getSpriteImage(11), resources.getSpriteImage(13), resources.getSpriteImage(12), resources.getSpriteImage(33)};

        for (int level = 0; level < totalSections; level++) {
            if (saveState.isUnlocked(source, difficulty, level)) {
                // A completed section lists every song; otherwise locked songs are left out.
                boolean allowAll = saveState.isComplete(source, difficulty, level);
                int sectionSize = source.countEntries(level);

                if (level > 0) {
                    screen.addParagraph("\n", 1);
                    screen.addSpace(this.offscreen.getLineHeight());
                }

                // Section header, with image when available
                if (sectionImages[level % sectionImages.length] != null && sectionSize > 0) {
                    screen.addParagraph(source.sectionName(level), 8197);
                    screen.addImage(new Chooser(sectionImages[level % sectionImages.length], 0, 0), 37);
                } else if (sectionSize > 0) {
                    screen.addParagraph(source.sectionName(level), 1);
                }
                screen.addSpace(screen.getSlotHeight(1));

                for (int item = 0; item < sectionSize; item++) {
                    MenuEntry song = source.getEntry(level, item);

                    if (allowAll || !song.locked) {
                        String itemName = source.songTitle(level, item);
                        buf.setLength(0);
                        if (song.indented) {
                            int spaceWidth = songFont.charWidth(' ');
                            int imageWidth = resources.getSpriteImage(0).getWidth();
                            // Indented songs get enough leading spaces to cover twice the marker
                            // image width. A 12-pixel image and 3-pixel spaces give 8 spaces.
                            for (int ii = 0; ii < imageWidth / spaceWidth * 2; ii++) {
                                buf.append(" ");
                            }
                        }
                        buf.append(itemName);
                        screen.addParagraph(buf.toString(), 5);
                        if (song.indented) {
                            screen.addImage(new Chooser(resources.getSpriteImage(0), -15, 0), 33);
                        }

                        // One score row for each of the two layers
                        for (int layer = 0; layer < 2; layer++) {
                            screen.addSpace(this.offscreen.getLineHeight());

                            // Choosing a layer sets flag 0 to the layer and drops screens down to
                            // the main menu. It then replaces this screen with the song (screen
                            // 163) at this section and song.
                            Action layerAction;
                            (layerAction = new Action(13, 0).setExtra(2, new Integer(layer))).child = new Action(100, 3);
                            layerAction.child.child = new Action(2, 163, level, item).setExtra(5, source);

                            int focusFlag = 0;
                            // Only the layer 0 row of the song last played gets the focus style.
                            if (layer == 0 && level == selectedSection && item == selectedItem) {
                                focusFlag = 4096;
                            }

                            int score = saveState.getValue(song, difficulty, layer);

                            buf.setLength(0);
                            buf.append("     ");
                            buf.append(Assets.levelName(layer));
                            buf.append("    ");
                            if (Assets.deviceType == Assets.SSC_SUBQCIF) {
                                buf.append("\n     ");
                            }
                            buf.append("" + score);
                            screen.addItemWithStyle(buf.toString(), layerAction, 4 | focusFlag);

                            int stars;
                            if ((stars = saveState.stars(song, difficulty, layer)) > 0) {
                                screen.addImage(new Chooser(staronImage, staroffImage, stars, stars, 0, 0, 0), 2065);
                            }
                        }
                        Platform.collectGarbage();
                        screen.addSpace(this.offscreen.getLineHeight());
                    }
                }
            }
        }

        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
    }

    /**
     * Builds the difficulty selection screen.
     *
     * @param screen the screen to build
     * @param action the triggering action
     */
    private void buildDifficultyMenu(Menu screen, Action action) {
        screen.processDeferred = true;
        screen.background = 2;
        screen.setLayout(0, 1, 2, 0, 0, 3);
        screen.addTitle(phrase(12), Assets.titleSpacerHeight());
        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addOverlaySprite(15);
        screen.addFlag(1);

        TrackList localChart = loadLocalChart();

        // With Assets.twoDifficulties, difficulties 0 and 1 are offered; otherwise 0, 1 and 2.
        int lastDifficulty = Assets.twoDifficulties ? 1 : 2;

        for (int difficulty = 0; difficulty <= lastDifficulty; difficulty++) {
            // Each item stores its difficulty in flag 1, then pushes the song list for the local
            // chart loaded above.
            Action difficultyAction;
            (difficultyAction = new Action(13, 1).setExtra(2, new Integer(difficulty))).child
                    = new Action(3, 161).setExtra(5, localChart);
            screen.addItem(difficultyText(difficulty), difficultyAction);
            screen.addSpace(this.offscreen.getLineHeight());
        }

        screen.backAction = new Action(2, 3);
        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
    }

    /**
     * Returns the display text for a difficulty index.
     */
    private static String difficultyText(int difficulty) {
        int phraseId;
        if (difficulty == 0) {
            phraseId = 13;
        } else if (difficulty == 1) {
            // With Assets.twoDifficulties, index 1 takes phrase 15, the label that index 2 gets
            // otherwise.
            phraseId = Assets.twoDifficulties ? 15 : 14;
        } else if (difficulty == 2) {
            phraseId = 15;
        } else {
            phraseId = 16;
        }
        return phrase(phraseId);
    }

    /**
     * Builds the page selection screen (flag 2) with left/right arrows.
     *
     * @param screen the screen to build
     * @param action the triggering action
     * @return false when the screen is skipped
     */
    private boolean buildGuitarMenu(Menu screen, Action action) {
        // Screen 89 is shown only until flag 3 is set. After that it forwards straight to
        // difficulty select and returns false, so nothing is pushed.
        if (89 == screen.type) {
            Action difficultySelect = new Action(3, 160);
            if (Flags.get(3) != null) {
                // Already seen: go straight on
                enqueueMessage(difficultySelect);
                return false;
            }
            screen.defaultAction = difficultySelect;
            screen.backAction = new Action(2, 3);
        } else {
            screen.defaultAction = new Action(6, 80);
            screen.backAction = new Action(6);
            screen.backAction.child = new Action(13, 3).setExtra(2, Flags.ON);
        }

        // Leaving by the default action sets flag 3.
        screen.defaultAction.child = new Action(13, 3).setExtra(2, Flags.ON);

        screen.background = 2;
        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addFlag(1);
        screen.addHeading(phrase(94));
        screen.addPlainText("");

        Integer pageFlag = (Integer) Flags.get(2);
        int page;
        if (null == pageFlag) {
            page = 0;
        } else {
            page = pageFlag.intValue();
        }

        // Left/right navigation arrows
        if (page > 0) {
            // The arrows store the new page in flag 2 and replace this screen with a fresh one of
            // the same type. Paging therefore does not grow the stack.
            screen.leftAction = new Action(13, 2);
            screen.leftAction.setExtra(2, new Integer(page - 1));
            screen.leftAction.child = new Action(5, screen.type);
        }
        if (page < 3) {
            screen.rightAction = new Action(13, 2);
            screen.rightAction.setExtra(2, new Integer(page + 1));
            screen.rightAction.child = new Action(5, screen.type);
        }

        // page must stay within 0 to 3 for this index.
        screen.addOverlaySprite((new int[]{11, 12, 13, 14})[page]);
        screen.addOverlaySprite(15);
        screen.addOverlaySprite(8);

        if (page > 0) {
            screen.setIconAction(9, screen.leftAction);
            screen.addOverlaySprite(9);
        }
        if (page < 3) {
            screen.setIconAction(10, screen.rightAction);
            screen.addOverlaySprite(10);
        }

        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
        screen.bottomSeen = true;
        return true;
    }

    /**
     * Builds the two-page selection screen (flag 4).
     *
     * @return false when the screen is skipped
     */
    private boolean buildRockerMenu(Menu screen) {
        // Screen 87 forwards to 89 once flag 5 is set, and is then skipped.
        if (87 == screen.type) {
            Action selectAction = new Action(3, 89);
            if (null != Flags.get(5)) {
                enqueueMessage(selectAction);
                return false;
            }
            screen.defaultAction = selectAction;
        } else {
            screen.defaultAction = new Action(3, 90);
        }

        // Flag 5 is set when the pages are left by the default action.
        screen.defaultAction.child = new Action(13, 5).setExtra(2, Flags.ON);

        int[] titleIds = {21, 22};
        screen.background = 2;
        // Flag 4 must hold an Integer, and its page must be 0 or 1 to index titleIds.
        int page = ((Integer) Flags.get(4)).intValue();
        screen.setLayout(0, 1, 2, 0, 3, 3);

        Action backAction = new Action(6);
        if (screen.type == 88) {
            backAction.child = new Action(13, 5).setExtra(2, Flags.ON);
        }

        screen.addTitle(phrase(92), Assets.titleSpacerHeight());

        int labelY = Assets.topMargin + screen.getSlotHeight(0) + screen.getSlotHeight(0);

        int edgeOffset = 20;
        if (Assets.deviceType == Assets.SSC_QVGA_WIDE) {
            edgeOffset = 80;
        }

        // Page 0's label starts half a frame right of the left arrow's x. Later pages end half a
        // frame left of the right arrow. When an arrow is missing, 20 pixels (80 on SSC_QVGA_WIDE)
        // from the edge are used instead.
        Sprite leftArrow;
        int labelX;
        if ((leftArrow = resources.getSprite(16)) != null) {
            labelX = leftArrow.posX + leftArrow.animation.getFrameWidth(0, 0) / 2;
        } else {
            labelX = edgeOffset;
        }

        Sprite rightArrow = resources.getSprite(17);
        if (page > 0) {
            if (rightArrow != null) {
                labelX = rightArrow.posX - rightArrow.animation.getFrameWidth(0, 0) / 2
                        - menuFont.measureWidth(menuFont.encodeText(phrase(titleIds[page])));
            } else {
                labelX = this.offscreen.width - edgeOffset
                        - menuFont.measureWidth(menuFont.encodeText(phrase(titleIds[page])));
            }
        }

        screen.setFooterText(phrase(titleIds[page]), labelX, labelY);

        int pageImage = page == 0 ? 4 : 5;
        // While flag 7 is set, the page's own overlay sprite (4 or 5) is left off.
        if (!Flags.isSet(7)) {
            screen.addOverlaySprite(pageImage);
        }

        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addOverlaySprite(15);
        screen.addFlag(1);
        screen.addOverlaySprite(8);

        if (page > 0) {
            screen.leftAction = new Action(13, 4);
            screen.leftAction.setExtra(2, new Integer(page - 1));
            screen.leftAction.child = new Action(5, screen.type);
        }

        if (page < 1) {
            screen.rightAction = new Action(13, 4);
            screen.rightAction.setExtra(2, new Integer(page + 1));
            screen.rightAction.child = new Action(5, screen.type);
        }

        if (page > 0) {
            screen.setIconAction(9, screen.leftAction);
            screen.addOverlaySprite(9);
        }

        if (page < 1) {
            screen.setIconAction(10, screen.rightAction);
            screen.addOverlaySprite(10);
        }

        screen.backAction = backAction;
        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
        screen.bottomSeen = true;
        return true;
    }

    /**
     * Builds the detail screen for one pick.
     *
     * @param screen the screen to build
     * @param action the action with the pick index
     */
    private void buildPickScreen(Menu screen, Action action) {
        screen.addTitle(phrase(57), Assets.titleSpacerHeight());
        screen.addParagraph(phrase(58 + action.col), 3);
        int selectedPick = action.col;

        // Locked picks use image 12
        if (!saveState.hasPick(selectedPick)) {
            selectedPick = 12;
        }

        if (pickSprites[selectedPick] != null) {
            int pickSpacerHeight = 2;
            if (Assets.deviceType != Assets.SSC_QCIF_WIDE) {
                pickSpacerHeight = 2 + pickSprites[selectedPick].getHeight() / 2;
            }
            screen.addSpace(pickSpacerHeight);
            screen.addImage(new Chooser(pickSprites[selectedPick], 10, 0), 67);
        }
        screen.addSpace(2);

        screen.addParagraph(phrase(70 + action.col), 3);
        if (saveState.hasPick(action.col)) {
            screen.addParagraph(phrase(153), 3);
        }

        screen.topIconIndex = 4;
    }

    /**
     * Builds the pick list screen.
     *
     * @param screen the screen to build
     */
    private void buildPicksMenu(Menu screen) {
        screen.background = 2;
        screen.addTitle(phrase(57), Assets.titleSpacerHeight());
        screen.addParagraph(" ", 1);

        if (Assets.deviceType != Assets.SSC_SUBQCIF && Assets.deviceType != Assets.SSC_QCIF_WIDE) {
            screen.setIconIds(6, 7, this.offscreen.height / 2, 0, this.offscreen.width * 7 / 9);
        }

        // Eight picks, each pushing its detail screen (68) with the pick index in col.
        for (int i = 0; i < 8; i++) {
            screen.addItem(phrase(58 + i), new Action(3, 68, i));

            int pickIndex = i;
            if (!saveState.hasPick(i)) {
                pickIndex = 12;
            }

            // Frame 13 is drawn with every pick, and only when that frame exists.
            if (pickSprites[13] != null) {
                if (Assets.deviceType == Assets.SSC_QVGA_WIDE) {
                    screen.addImage(new Chooser(pickSprites[pickIndex], pickSprites[13],
                            -pickSprites[13].getWidth() / 6, pickSprites[13].getHeight() / 2), 545);
                } else {
                    screen.addImage(new Chooser(pickSprites[pickIndex], pickSprites[13],
                            -pickSprites[13].getWidth() / 13, 0), 545);
                }
            }
            screen.addSpace(15);
        }

        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
    }

    /**
     * Builds the exit screen.
     *
     * @param screen the screen to build
     */
    private void buildExitScreen(Menu screen) {
        screen.setLayout(1, 1, 2, 0, 0, 0);
        // Mode 2 takes taps but not drag scrolling. After 3 seconds the default action exits the
        // game.
        screen.mode = 2;
        screen.setOrigin(0, this.offscreen.height / 20);
        screen.addHeading(phrase(144));
        screen.background = 3;
        screen.backgroundColor = splashColors[0];
        screen.defaultAction = new Action(15);
        // With a buy option on exit or with rich text, both the buy button and the back action
        // open the store URL on exit.
        if (hasExitItem || Assets.richText) {
            Action storeAction;
            (storeAction = new Action(67)).setExtra(31, Assets.buyUrl);
            screen.addButton(buyLabel, storeAction);
            screen.backAction = storeAction;
        }
        screen.addFooterButton(phrase(2), screen.defaultAction);
        screen.setTimer(3000L);

        screen.gap = this.offscreen.getLineHeight();
        if (Assets.richText && !hasExitItem && !hasMenuItem) {
            screen.addAnchoredText(phrase(169), this.offscreen.width / 2,
                    this.offscreen.height - screen.gap, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            screen.addAnchoredText(phrase(143), this.offscreen.width / 2,
                    this.offscreen.height - screen.gap, Graphics.HCENTER | Graphics.BOTTOM);
        }
        screen.setFooter("");
    }

    /**
     * Builds the exit confirmation screen.
     *
     * @param screen the screen to build
     */
    private static void buildConfirmMenu(Menu screen) {
        screen.addTitle(phrase(2), Assets.titleSpacerHeight());
        screen.backAction = new Action(6);
        // Confirming replaces this screen with the exit screen (type 2), keeping its parent.
        Action confirmAction = new Action(5, 2);
        screen.addParagraph(phrase(124), 1);
        screen.setSoftButton(5, screen.backAction);
        screen.setButton(2, confirmAction);
    }

    /**
     * Applies the sound choice and shows the transition to the main menu.
     *
     * @param screen the screen to build
     * @param action the action with the sound choice
     */
    private void buildSoundToggle(Menu screen, Action action) {
        // Only col 2 turns sound on; any other value turns it off.
        if (action.col == 2) {
            Assets.soundEnabled = true;
        } else {
            Assets.soundEnabled = false;
        }

        screen.background = 1;
        screen.addOverlaySprite(0);

        Sprite onSprite;
        if ((onSprite = resources.getSprite(2)) != null) {
            onSprite.setOffset(-4, 0);
        }

        Sprite offSprite;
        if ((offSprite = resources.getSprite(3)) != null) {
            offSprite.setOffset(4, 0);
        }

        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addOverlaySprite(2);
        screen.addOverlaySprite(3);
        screen.addFlag(1);
        screen.setOrigin(0, resources.getSpriteImage(14).getHeight() + 2);

        Action nextAction = new Action(2, 3);
        // With sprite 3 present, the main menu follows once sprite 2 matches value 1, as checked
        // in tick. Without it, the main menu follows at once.
        if (offSprite != null) {
            screen.pendingTransition = new Action(16, 1).setExtra(8, new Integer(2)).setExtra(21, nextAction);
            return;
        }
        enqueueMessage(nextAction);
    }

    /**
     * Builds the sound question screen.
     *
     * @param screen the screen to build
     */
    private void buildSoundQuestion(Menu screen) {
        screen.background = -1;
        screen.addOverlaySprite(0);
        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addOverlaySprite(2);
        screen.addOverlaySprite(3);
        screen.addFlag(1);
        screen.setOrigin(0, resources.getSpriteImage(14).getHeight() + 2);
        screen.bottomIconIndex = 1;

        screen.addHeading(phrase(7));

        // The answer replaces this screen with screen 7, carrying col 2 for on or 1 for off.
        Action sfxAction = new Action(5, 7, 2);
        // With Enable-SFX on (the default), choosing sound on also plays sound 0.
        if (Platform.getBoolean("Enable-SFX", true)) {
            sfxAction.child = new Action(77, 0);
        }

        screen.addSpace(this.offscreen.getLineHeight());
        screen.addItem(phrase(10), sfxAction);
        screen.addSpace(this.offscreen.getLineHeight());
        screen.addItem(phrase(11), new Action(5, 7, 1));
        screen.setLayout(1, 1, 2, 1, 1, 2);
        setShowWaitSprite(false);
    }

    /**
     * Steps through the splash sequence.
     *
     * @param screen the screen to build
     * @param action the action with the step number
     * @return true if the screen is ready to display, false to skip it
     */
    private boolean advanceSplash(Menu screen, Action action) {
        int step = action.col;
        setShowWaitSprite(true);

        // Steps 0 to 2 each show one background; any other step ends the sequence.
        if (step >= 0 && step < splashScreenIds.length && step < splashColors.length) {
            screen.mode = 2;
            screen.backgroundColor = splashColors[step];
            screen.background = splashScreenIds[step];

            // Show the step only if its background exists
            if (resources.getBackground(screen.background) != null
                    && (5 != screen.background || Assets.hasPromo())) {
                // A step shows only if its background exists, and background 5 also needs
                // Assets.hasPromo. After 3 seconds the screen replaces itself with the next step.
                screen.defaultAction = new Action(5, 1, step + 1);
                screen.setTimer(3000L);
                screen.setLayout(1, 1, 2, 0, 0, 0);

                // This property preloads graphics of later screens during the first two steps.
                if (Platform.getBoolean("MAM-Preload-GFX-During-Splash", false)) {
                    switch (step) {
                        case 0:
                            resources.getSpriteImage(15);
                            resources.getBackground(1);
                            break;
                        case 1:
                            resources.getSprite(2);
                            resources.getSprite(3);
                            resources.getSprite(15);
                            resources.getSprite(16);
                            resources.getSprite(17);
                            resources.getBackground(0);
                            resources.getSpriteImage(14);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }

            // Skip to next step if the background is missing
            enqueueMessage(new Action(5, 1, step + 1));
            return false;
        }

        // splashDone keeps the loading text on screen until screen 5, 6 or 8 becomes current.
        splashDone = true;
        repaint();

        if (httpAssetDownloads) {
            resources.lock(paintLock);
            AssetCache.clearCache();
        }
        // The sequence continues with the language screen (6).
        enqueueMessage(new Action(5, 6));
        return false;
    }

    /**
     * Builds the language selection screen.
     *
     * @param screen the screen to build
     * @return false when the language is chosen without the screen
     */
    private boolean buildLanguageMenu(Menu screen) {
        // Downloaded assets are cleared under the paint lock before the menu sprites load.
        if (httpAssetDownloads) {
            resources.lock(paintLock);
            AssetCache.clearCache();
        }

        // Menu sprites and sound players are loaded here, after the splash, not in the
        // constructor.
        loadSprites();
        preparePlayers();
        screen.sprite = softkeysSprite;

        Action nextAction = new Action(5, 5);
        if (languages.length == 1) {
            // Only one language available, skip selection
            setLanguage(0);
            enqueueMessage(nextAction);
            return false;
        }

        screen.background = -1;
        screen.addOverlaySprite(16);
        screen.addOverlaySprite(17);
        screen.addFlag(1);
        screen.setOrigin(0, this.offscreen.height / 4);

        // An HO-LangList equal to one code selects it with no screen. Otherwise the list shows
        // only the codes contained in the property text, or all codes when the property is absent.
        String langList = Platform.getProperty("HO-LangList");
        for (int i = 0; i < languages.length; i++) {
            if (langList != null && languages[i].equals(langList)) {
                setLanguage(i);
                enqueueMessage(nextAction);
                return false;
            }

            if (langList == null || langList.indexOf(languages[i]) != -1) {
                Action menuAction;
                (menuAction = new Action(80, i)).child = nextAction;
                // Choosing sets the language (kind 80) and then moves on to the sound question
                // (screen 5).
                screen.addItem(phrases[0][i], menuAction);
                screen.addSpace(this.offscreen.getLineHeight() - 3);
            }
        }

        screen.setLayout(1, 1, 2, 1, 1, 2);
        setShowWaitSprite(false);
        screen.bottomIconIndex = 1;
        return true;
    }

    /**
     * Builds the help menu.
     */
    private void buildHelpMenu(Menu screen) {
        // Stack mask bit 29, so kind 4 jumps with that bit stop at this screen.
        screen.stackMask = 536870912;

        screen.addTitle(phrase(84), Assets.titleSpacerHeight());

        Action howToPlayAction;
        (howToPlayAction = new Action(3, 86)).setExtra(4, phrase(87));
        howToPlayAction.setExtra(18, phrase(108));
        howToPlayAction.setExtra(28, Flags.ON);
        screen.addItem(phrase(87), howToPlayAction);
        screen.addSpace(this.offscreen.getLineHeight());

        if (Assets.richText && (Assets.hasPromo() || Assets.hasOffer())) {
            Action promoAction;
            (promoAction = new Action(3, 86)).setExtra(4, phrase(4));
            promoAction.setExtra(18, phrase(109) + 15 + phrase(110));
            promoAction.setExtra(28, Flags.ON);
            screen.addItem(phrase(4), promoAction);
            screen.addSpace(this.offscreen.getLineHeight());
        }

        String picksTitle = phrase(57);
        screen.addItem(picksTitle, new Action(3, 86).setExtra(4, picksTitle)
                .setExtra(18, phrase(111) + 8 + phrase(112)).setExtra(28, Flags.ON));
        screen.addSpace(this.offscreen.getLineHeight());

        StringBuffer helpText = new StringBuffer();
        helpText.append(phrase(113));

        if (Assets.richText && (Assets.hasPromo() || Assets.hasOffer())) {
            helpText.append(phrase(115));
        }

        if (Assets.mixtUrl != null && Assets.mixtUrl.length() > 0) {
            helpText.append(phrase(116));
        }

        helpText.append(phrase(118));
        helpText.append(phrase(119));

        if (hasMenuItem) {
            if (Assets.richText) {
                // The buy label is split into runs of about 10 characters so it fits in the help
                // text.
                helpText.append(insertLineBreaks(buyLabel, 10) + phrase(164));
            } else {
                helpText.append(insertLineBreaks(buyLabel, 10) + phrase(120));
            }
        }

        Action helpAction;
        (helpAction = new Action(3, 86)).setExtra(4, phrase(89));
        helpAction.setExtra(18, helpText.toString());
        helpAction.setExtra(28, Flags.ON);
        screen.addItem(phrase(89), helpAction);
        screen.addSpace(this.offscreen.getLineHeight());

        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
    }

    /**
     * Builds the options screen.
     *
     * @param screen the screen to build
     */
    private void buildOptionsMenu(Menu screen) {
        screen.processDeferred = true;
        // Stack mask bit 28, so kind 4 jumps with that bit stop at this screen.
        screen.stackMask = 268435456;
        screen.addTitle(phrase(6), Assets.titleSpacerHeight());
        screen.addItem(phrase(83), new Action(3, 82));
        screen.addSpace(this.offscreen.getLineHeight());
        screen.addItem(phrase(82), new Action(3, 88));
        screen.addSpace(this.offscreen.getLineHeight());
        screen.topIconIndex = 4;
        screen.bottomIconIndex = 1;
    }

    /**
     * Dispatches MIDP command actions to the message queue.
     *
     * @param command the MIDP command
     * @param displayable the displayable
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case Command.BACK:
                // BACK uses the screen's back action, else pops one screen once the main menu
                // exists.
                if (null != currentScreen && null != currentScreen.backAction) {
                    enqueueMessage(currentScreen.backAction);
                    return;
                }
                if (mainMenuBuilt) {
                    enqueueMessage(new Action(6));
                    return;
                }
                break;
            // OK and ITEM select the current item.
            case Command.OK:
            case Command.ITEM:
                enqueueMessage(new Action(10));
                break;
            case Command.EXIT:
                enqueueMessage(new Action(15));
                return;
            default:
                break;
        }
    }

    /**
     * Handles a queued action: screen creation, navigation, game control.
     *
     * @param action the action to process
     */
    private synchronized void handleAction(Action action)
            throws IOException, RecordStoreException {
        // Runs on the 20 ms heartbeat thread from processMessages. A throw here ends the current
        // batch and leaves the remaining actions queued.
        if (null == action) {
            return;
        }

        if (profiling) {
            this.messageCount++;
        }

        GameScene scene = Menu.overlay;

        switch (action.kind) {
            case 0: // no-op
                return;

            case 1: { // error
                // Kind 1 turns a queued error into a thrown one: the stored Error if there is one,
                // else a new one with the stored message.
                Error error = (Error) action.getExtra(15);
                String message = (String) action.getExtra(3);
                if (null != error) {
                    throw error;
                }
                if (null != message) {
                    throw new Error(message);
                }
                throw new Error();
            }

            case 2: // replace current screen
            case 3: // push screen
            case 5: { // replace screen keeping its parent
                // A null screen means its builder skipped it, possibly after queuing another
                // action; the stack stays unchanged.
                Menu newMenu = createScreen(action);
                if (null != newMenu) {
                    // Kind 3 stacks the new screen on the current one. Kind 5 puts it in place of
                    // the current one under the same parent, stopping a running song first. Kind 2
                    // starts a new stack with no parent.
                    if (3 == action.kind) {
                        if (null != currentScreen) {
                            newMenu.parent = currentScreen;
                        }
                    } else if (5 == action.kind) {
                        if (null != currentScreen) {
                            if (null != Menu.overlay
                                    && (currentScreen.type == 163 || currentScreen.type == 148)) {
                                Menu.overlay.pause();
                                Menu.overlay.setStopped(true);
                            }
                            newMenu.parent = currentScreen.parent;
                        }
                    } else if (2 == action.kind) {
                        currentScreen = newMenu;
                    }

                    // layoutItems runs after the parent is set and before the screen becomes current.
                    newMenu.layoutItems(this.offscreen, this.margin, this.resources);

                    // The main menu always opens with no selection.
                    if (newMenu.type == 3) {
                        mainMenuSelection = -1;
                        newMenu.setSelection(mainMenuSelection);
                    }

                    currentScreen = newMenu;

                    // After a song ends, the stack is rebuilt once the next screen is in place.
                    // This drops gameplay screens and puts the main menu back at the bottom.
                    if (screenChanged) {
                        rebuildScreenStack();
                        screenChanged = false;
                    }
                    break;
                }
                return;
            }

            case 4: { // back to the first screen matching the mask
                // Kind 4 walks up to the first screen whose stackMask shares a bit with arg. If
                // none does, the stack is rebuilt from a new main menu.
                int screenMask = action.arg;
                if (null != currentScreen && null != Menu.overlay) {
                    Menu.overlay.pause();
                    Menu.overlay.setStopped(true);
                }

                while (null != currentScreen) {
                    if (0 != (screenMask & currentScreen.stackMask)) {
                        break;
                    }
                    currentScreen = currentScreen.parent;
                }
                if (null == currentScreen) {
                    rebuildScreenStack();
                    return;
                }
                break;
            }

            case 6: { // back to parent, or to the screen of the given type
                int target = action.arg;
                if (null != currentScreen && null != Menu.overlay) {
                    Menu.overlay.pause();
                    Menu.overlay.setStopped(true);
                }

                // arg 0 pops one screen. The pop may leave no screen at all, which processMessages
                // answers by pushing the main menu.
                if (0 == target && null != currentScreen) {
                    currentScreen = currentScreen.parent;
                    return;
                }
                // Otherwise screens are popped until one of type arg is current. If none is found,
                // the main menu is pushed.
                while (null != currentScreen && target != currentScreen.type) {
                    currentScreen = currentScreen.parent;
                }
                if (currentScreen == null) {
                    enqueueMessage(new Action(3, 3));
                    return;
                }
                break;
            }

            case 7:
            case 8:
            case 9: {
                if (null == currentScreen) {
                    return;
                }
                // Kind 7 moves the selection up, kind 8 down, and kind 9 jumps to the index in
                // arg. setSelection returns the index actually chosen.
                int target = action.arg;
                if (7 == action.kind) {
                    target = currentScreen.getSelectedIndex() - 1;
                } else if (8 == action.kind) {
                    target = currentScreen.getSelectedIndex() + 1;
                }
                int index = currentScreen.setSelection(target);
                // Only the main menu's selection is remembered, for when the menu is rebuilt.
                if (3 == currentScreen.type) {
                    mainMenuSelection = index;
                }
                return;
            }

            case 10: { // select the current item
                if (null == currentScreen) {
                    return;
                }

                // Selecting plays a click, except on the sound settings screen (82) or for a no-op
                // action.
                Action selected = currentScreen.getSelectedAction();
                if (currentScreen.type != 82) {
                    if (selected != null && selected.kind != 0) {
                        enqueueMessage(new Action(77, 3));
                    }
                }
                enqueueMessage(selected);
                return;
            }

            case 13: { // set or clear a flag
                int index = action.arg;
                Object value = action.getExtra(2);
                // A null extra 2 clears the flag; any other object becomes its value.
                if (null == value) {
                    Flags.clear(index);
                    return;
                }
                Flags.set(index, value);
                return;
            }

            case 15: // exit
                midlet.destroyApp(true);
                return;

            case 16:
                return;

            case 17: { // song finished
                // screenChanged makes the next screen change rebuild the stack.
                screenChanged = true;
                building = true;
                if (null != scene) {
                    scene.pause();
                    scene.setStopped(true);
                }

                // A song left by the player (exitRequested) goes to screen 242 without storing a
                // result.
                if (exitRequested) {
                    enqueueMessage(new Action(3, 242));
                    exitRequested = false;
                } else {
                    NoteState results = scene.notes;
                    // The result is stored and saved before the resume buffers are dropped.
                    saveState.store(scene.chartSource,
                            scene.chart,
                            results.score,
                            results.starCount(),
                            results.maxStreak,
                            scene.level,
                            scene.modeIndex,
                            scene.drumMode);

                    saveGame();
                    clearSaveBuffers();

                    int stars;
                    // Sound 1 plays after three or more stars, sound 2 otherwise.
                    if ((stars = results.starCount()) >= 3) {
                        enqueueMessage(new Action(77, 1));
                    } else if (stars < 3) {
                        enqueueMessage(new Action(77, 2));
                    }

                    // The score screen is pushed first and each unlock screen (bits 0 to 7) after
                    // it. The unlock screens therefore show above the score screen, with the
                    // highest bit on top.
                    enqueueMessage(new Action(3, 164));

                    // Show a screen for every newly unlocked pick
                    if (saveState.flagMask != 0) {
                        for (int bit = 0; bit < 8; bit++) {
                            if ((saveState.flagMask >> bit & 1) == 1) {
                                enqueueMessage(new Action(3, 165, bit));
                            }
                        }
                        // Bits are cleared once queued, so each unlock is shown once.
                        saveState.flagMask = 0;
                    }
                }
                building = false;
                return;
            }

            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                return;

            case 51:
                // When Assets.skipAd is set, kind 51 ends here; otherwise it leaves the switch
                // without any effect.
                if (Assets.skipAd) {
                    return;
                }
                break;

            case 67: { // exit with URL
                // The URL is kept in Assets.exitUrl while the MIDlet is destroyed.
                Assets.exitUrl = (String) action.getExtra(31);
                midlet.destroyApp(true);
                return;
            }

            case 68: // leave the running song
                exitRequested = true;

                // With flag 14 set, the song's chart, section and song index are kept so that kind
                // 69 can start it again.
                if (null != scene && Flags.isSet(14)) {
                    savedChart = scene.chartSource;
                    savedSection = scene.level;
                    savedSong = scene.variant;
                }

                // Leaving goes through the normal song end (kind 17), which sees exitRequested and
                // skips storing the result.
                enqueueMessage(new Action(17));
                return;

            case 69: { // restart the song left through the pause menu
                // The remembered song replaces the current screen. The memory is cleared so the
                // restart happens once.
                Action restartAction = new Action(2, 163, savedSection, savedSong).setExtra(5, savedChart);
                savedChart = null;
                savedSection = -1;
                savedSong = -1;
                enqueueMessage(restartAction);
                return;
            }

            case 70:
                return;

            case 71:
                screenChanged = true;
                return;

            case 72:
                screenChanged = true;
                enqueueMessage(new Action(45));
                return;

            case 73:
            case 74:
            case 75:
            case 76:
                return;

            case 77: // play sound effect
                if (Assets.soundEnabled && !Assets.skipAudio) {
                    int trackId = action.arg;
                    // Sound effects are exclusive: every player stops before the next one starts.
                    // No effect plays on the exit screen (type 2).
                    stopPlayers();

                    if (null != currentScreen && currentScreen.type != 2) {
                        Player player = resources.getPlayer(trackId);

                        // A closed player is reloaded
                        if (null != player && Player.CLOSED == player.getState()) {
                            // A closed player cannot be started again.
                            resources.reloadPlayer(trackId);
                            player = resources.getPlayer(trackId);
                        }

                        if (null != player) {
                            Platform.startPlayer(player);
                        }
                    }
                    return;
                }
                break;

            case 78:
                return;

            case 79: // reset selection after a tap
                try {
                    // The pause keeps the tapped item highlighted for 200 ms. The heartbeat thread
                    // is blocked for that time.
                    Thread.sleep(200L);
                    currentScreen.setSelection(-1);
                    return;
                } catch (Exception e) {
                    return;
                }

            case 80: // language chosen
                setLanguage(action.arg);
                // The soft key labels are reloaded in the new language.
                rebuildSoftkeys();
                return;

            case 100: { // drop screens below the current one
                int targetType = action.arg;
                // Kind 100 removes screens beneath the current one. arg 0 removes only the parent.
                // Any other arg makes the nearest ancestor of that type, or else the bottom
                // screen, the direct parent.
                if (null != currentScreen && null != currentScreen.parent) {
                    if (0 == targetType) {
                        currentScreen.parent = currentScreen.parent.parent;
                        return;
                    }

                    Menu parent;
                    for (parent = currentScreen.parent; null != parent.parent && targetType != parent.type; parent = parent.parent) {
                    }
                    currentScreen.parent = parent;
                    if (targetType == 3 && null == parent) {
                        rebuildScreenStack();
                    }
                    return;
                }
                break;
            }

            default:
                // An unknown kind is a fatal error.
                throw new Error(new StringBuffer().append("bogus opcode: ").append(action.kind).toString());
        }
    }

    /**
     * Wraps text so that no line holds more characters than fit in the
     * given pixel width, measured with 'W' characters.
     *
     * @param text     the text to wrap
     * @param maxWidth the maximum pixel width per line
     * @param font     the font used for encoding the measured text
     * @return the wrapped text
     */
    private String wrapToWidth(String text, int maxWidth, BitmapFont font) {
        String sanitized = replaceCarriageReturns(text);
        int charsPerLine = 0;
        String measureStr = "W";
        boolean done = false;

        // Count how many 'W's fit in maxWidth
        while (!done) {
            // Counts how many 'W's fit in maxWidth. With 8-pixel 'W's and 100 pixels, 12 fit (96)
            // and 13 do not, so charsPerLine is 12.
            int width = gameFont.measureWidth(font.encodeText(measureStr));
            if (width > maxWidth) {
                done = true;
                continue;
            }
            measureStr = new StringBuffer().append(measureStr).append("W").toString();
            charsPerLine++;
        }

        // Lines are not broken at spaces here; only unbroken runs longer than charsPerLine are
        // split.
        return insertLineBreaks(sanitized, charsPerLine);
    }

    /**
     * Breaks runs of non-whitespace characters longer than the given count
     * by inserting newlines.
     *
     * @param text the source text
     * @param maxCharsPerLine maximum characters before forcing a break
     * @return text with newlines inserted
     */
    private static String insertLineBreaks(String text, int maxCharsPerLine) {
        StringBuffer buffer = new StringBuffer(text);
        int charsSinceLastSpace = 0;

        for (int i = 0; i < buffer.length(); i++) {
            // Spaces and newlines reset the count, so only runs without whitespace are split, in
            // the middle of a word.
            if (buffer.charAt(i) == ' ' || buffer.charAt(i) == '\n') {
                charsSinceLastSpace = 0;
            } else if (charsSinceLastSpace > maxCharsPerLine) {
                // The first run may hold one character more than the limit. "ABCDEFGHIJKLMNOP"
                // with 10 becomes "ABCDEFGHIJK\nLMNOP". Runs after a space or an inserted newline
                // hold at most 10.
                buffer.insert(i, '\n');
                charsSinceLastSpace = 0;
            }
            charsSinceLastSpace++;
        }

        return buffer.toString();
    }

    /**
     * Replaces all \r characters with spaces.
     *
     * @param text input text
     * @return text with \r replaced by spaces
     */
    private static String replaceCarriageReturns(String text) {
        StringBuffer buffer = new StringBuffer(text);
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\r') {
                buffer.setCharAt(i, ' ');
            }
        }
        return buffer.toString();
    }

    /**
     * Creates a new screen based on the screen type in the action.
     *
     * @param action the action with screen type info
     * @return the created Menu, or null when the screen is skipped
     */
    private Menu createScreen(Action action) throws IOException {
        int screenType = action.arg;
        Menu newScreen = new Menu(screenType);

        // Every new screen hides the second wait sprite.
        setShowOverlay(false);

        newScreen.sprite = softkeysSprite;
        newScreen.background = 0;
        // Defaults that the builders below may override: background 0, background colour 0x80FFFF, the
        // default layout and the margins for the screen type.
        newScreen.backgroundColor = 8454143;
        newScreen.setLayout(0, 1, 2, 0, 0, 3);
        applyLayout(newScreen);
        newScreen.setIconIds(6, 7,
                this.offscreen.height / 2 + Assets.getOffsetX(),
                this.offscreen.height - Assets.getOffsetBottom() - 10,
                this.offscreen.width / 2 + Assets.getOffsetRight());

        // Padding for the soft key bar is set only once the soft key sheet exists, which is after
        // buildLanguageMenu has loaded it.
        if (softkeysImage != null) {
            newScreen.setPadding(
                    Assets.sideKeyMargin,
                    Assets.topMargin + 3,
                    Assets.screenWidth() - Assets.sideKeyMargin,
                    this.offscreen.height - Assets.topMargin - 2 - softkeysImage.getHeight()
                    + newScreen.getSlotHeight(1));
        }

        // Dispatch to type-specific screen builders
        switch (screenType) {
            case 1:
                if (!advanceSplash(newScreen, action)) {
                    return null;
                }
                break;
            case 2:
                buildExitScreen(newScreen);
                break;
            case 3:
                buildMainMenu(newScreen);
                break;
            case 4:
                buildConfirmMenu(newScreen);
                break;
            case 5:
                buildSoundQuestion(newScreen);
                break;
            case 6:
                if (!buildLanguageMenu(newScreen)) {
                    return null;
                }
                break;
            case 7:
                buildSoundToggle(newScreen, action);
                break;
            case 67:
                buildPicksMenu(newScreen);
                break;
            case 68:
                buildPickScreen(newScreen, action);
                break;
            case 80:
                buildOptionsMenu(newScreen);
                break;
            case 82:
                buildSoundSettings(newScreen, action);
                break;
            case 86:
                buildInfoMenu(newScreen, action);
                break;
            case 87:
            case 88:
                if (!buildRockerMenu(newScreen)) {
                    return null;
                }
                break;
            case 89:
            case 90:
                if (!buildGuitarMenu(newScreen, action)) {
                    return null;
                }
                break;
            case 96:
                buildBuyScreen(newScreen);
                break;
            case 97:
                buildMusicScreen(newScreen);
                break;
            case 98:
                buildFullVersionScreen(newScreen, action);
                break;
            case 121:
                buildHelpMenu(newScreen);
                break;
            case 148:
            case 163:
                loadGame(newScreen, action);
                break;
            case 160:
                buildDifficultyMenu(newScreen, action);
                break;
            case 161:
                buildSongList(newScreen, action);
                break;
            case 164:
                buildScoreScreen(newScreen);
                break;
            case 165:
                buildNewPickScreen(newScreen, action);
                break;
            case 240:
                buildMessageScreen(newScreen, action);
                break;
            case 242:
                buildPauseMenu(newScreen);
                break;
            default:
                throw new Error(new StringBuffer().append("  bogus newScreenID: ").append(screenType).append(" (0x").append(Integer.toHexString(screenType)).append(")").toString());
        }

        // Screens without background, mode and items get background 1
        if (-1 == newScreen.background && 0 == newScreen.mode && 0 == newScreen.itemCount()) {
            newScreen.background = 1;
        }

        return newScreen;
    }

    /**
     * Drops gameplay screens from the top of the stack and makes sure the
     * main menu is at its bottom.
     */
    private void rebuildScreenStack() throws IOException {
        // Gameplay screens (mode 1) on top of the stack are dropped first.
        while (null != currentScreen && 1 == currentScreen.mode) {
            currentScreen = currentScreen.parent;
        }

        AssetCache.clearCache();

        boolean hasMainMenu = false;
        Menu lastScreen = null;

        for (Menu walkScreen = currentScreen; null != walkScreen; walkScreen = walkScreen.parent) {
            lastScreen = walkScreen;
            if (3 == walkScreen.type) {
                hasMainMenu = true;
            }
        }

        // If no main menu is anywhere in the chain, a new one is hung below the bottom screen. If
        // no screen is left, it becomes the only one.
        if (!hasMainMenu) {
            Menu newMain;
            (newMain = createScreen(new Action(2, 3))).layoutItems(this.offscreen, this.margin, this.resources);
            newMain.setSelection(mainMenuSelection);

            if (null == lastScreen) {
                currentScreen = newMain;
                return;
            }
            lastScreen.parent = newMain;
        }
    }

    /**
     * Shows an error message screen on top of the main menu.
     */
    private void showError() {
        AssetCache.clearCache();
        // Clearing busy lets the error screen render instead of the loading text.
        busy = false;
        String errorText = phrase(134);
        Action errorAction;
        (errorAction = new Action(100, 3)).child = new Action(5, 86)
                .setExtra(4, phrase(145))
                .setExtra(18, errorText);
        // The stack is cut down to the main menu, and an info screen replaces the current screen
        // above it. Its title is phrase 145 and its text phrase 134.
        enqueueMessage(errorAction);
    }

    /**
     * Prepares all sound effect players.
     */
    private void preparePlayers() {
        if (!Assets.skipAudio) {
            // Sound effects use players 0 to 4; with Assets.skipAudio none are touched.
            for (int i = 0; i < 5; i++) {
                Platform.preparePlayer(resources.getPlayer(i));
            }
        }
    }

    /**
     * Releases all sound effect players.
     */
    private void releasePlayers() {
        if (!Assets.skipAudio) {
            for (int i = 0; i < 5; i++) {
                Platform.releasePlayer(resources.getPlayer(i));
            }
        }
    }

    /**
     * Stops all sound effect players.
     */
    private void stopPlayers() {
        if (!Assets.skipAudio) {
            for (int i = 0; i < 5; i++) {
                Platform.stopPlayer(resources.getPlayer(i));
            }
        }
    }

    /**
     * Loads star icons, pick images and softkeys.
     */
    private void loadSprites() {
        // Loaded once. A missing "staroff" sheet falls back to "staron".
        if (staronImage == null) {
            staronImage = SpriteSheet.load("staron", 1, 1);
            staroffImage = SpriteSheet.load("staroff", 1, 1);
            if (staroffImage == null) {
                staroffImage = staronImage;
            }
        }

        if (picksImage == null) {
            picksImage = SpriteSheet.load("picks", 14, 1);
            // One sprite per frame of the 14-frame picks sheet, centred horizontally and half a
            // sheet height from the top. All entries stay null if the sheet is missing.
            pickSprites = new Sprite[14];
            for (int i = 0; i < 14; i++) {
                if (picksImage != null) {
                    int cy = picksImage.getHeight() / 2;
                    pickSprites[i] = new Sprite(picksImage, offscreen.width / 2, cy, -1);
                    pickSprites[i].frameIndex = i;
                }
            }
        }

        rebuildSoftkeys();
    }

    /**
     * Loads the wait spinner sprites once.
     */
    private void loadWaitSprites() {
        if (waitSprite == null) {
            SpriteSheet sheet;
            if ((sheet = SpriteSheet.load("wait2", 3, 1)) != null) {
                int size = sheet.getFrameHeight(0, 0);
                // Both sprites share the three-frame "wait2" sheet. The first sits one frame size
                // in from the top-right corner, the second one frame size in from the top-left.
                int x = offscreen.width - size;
                waitSprite = new Sprite(sheet, x, size, 100);
            }

            if (sheet != null) {
                int size = sheet.getFrameHeight(0, 0);
                waitSpriteAlt = new Sprite(sheet, size, size, 100);
            }
        }
    }

    /**
     * Drains the pending message queue, processing each action.
     * Saves the game when the main menu has just become current.
     */
    private void processMessages() {
        // Remembered so that a switch to the main menu can be detected after the queue is drained.
        Menu prevScreen = this.currentScreen;

        try {
            boolean processed = false;
            while (true) {
                Action action = dequeueMessage();

                // Deferred actions are taken only once the main queue is empty, and only on
                // screens that set processDeferred.
                if (null == action && null != this.currentScreen
                        && this.currentScreen.processDeferred) {
                    action = dequeueDeferred();
                }

                if (null == action) {
                    if (processed) {
                        // If a batch left no screen at all, the main menu is pushed.
                        if (null == this.currentScreen) {
                            handleAction(new Action(3, 3));
                        }
                        // One repaint is requested per batch, not per action.
                        flashScreen();
                        repaint();
                    }
                    break;
                }
                processed = true;

                handleAction(action);
            }
        } catch (Throwable th) {
            // Any throwable from an action ends this batch. Actions still queued wait for the next
            // tick, and the thread keeps running.
            AssetCache.clearCache();
            if (prevScreen != this.currentScreen
                    && null != this.currentScreen
                    && 3 == this.currentScreen.type
                    && SaveData.dirty) {
                saveGame();
                return;
            }
            return;
        }

        AssetCache.clearCache();
        // Progress is saved when the batch moved to the main menu and SaveData.dirty is
        // set.
        if (prevScreen != this.currentScreen
                && null != this.currentScreen
                && 3 == this.currentScreen.type
                && SaveData.dirty) {
            saveGame();
        }
    }

    /**
     * Handles screen size changes for size-warning display.
     * Checks the HO-PORTRAIT-ONLY/HO-LANDSCAPE-ONLY properties.
     *
     * @param w new width
     * @param h new height
     */
    public final void sizeChanged(int w, int h) {
        // HO-PORTRAIT-ONLY is checked first; while it is set, HO-LANDSCAPE-ONLY is ignored. A
        // wrong orientation pauses the game and shows the warning; the right one resumes it.
        if (Platform.getBoolean("HO-PORTRAIT-ONLY", false)) {
            if (w > h) {
                sizeWarning = "Please return to Portrait mode.";
                sizeWarningShown = true;
                pauseGame();
                return;
            }
            sizeWarningShown = false;
            resumeGame();
            return;
        }
        if (Platform.getBoolean("HO-LANDSCAPE-ONLY", false)) {
            if (h > w) {
                sizeWarning = "Please return to\nLandscape mode.";
                sizeWarningShown = true;
                pauseGame();
                return;
            }
            sizeWarningShown = false;
            resumeGame();
        }
    }

    /**
     * Draws the size warning when the orientation mismatches.
     *
     * @param g the graphics context
     */
    private void drawSizeWarning(Graphics g) {
        if (g == null) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        g.setColor(0);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);

        // Indented by one character width, vertically centered
        int charWidth = smallFont.stringWidth(sizeWarning.charAt(0) + "");
        // Subtraction binds tighter than >>, so y is (h − font height) / 2; 320 and 14 give 153.
        // MIDP treats anchor 0 as TOP|LEFT.
        g.drawString(sizeWarning, charWidth, h - smallFont.getHeight() >> 1, 0);
    }

    /**
     * Briefly shows an empty form and then this canvas again, when
     * Assets.debugOverlay is set.
     */
    private void flashScreen() {
        if (Assets.debugOverlay) {
            Form dummyForm = new Form("");
            // Showing another Displayable and then this canvas hides and shows the canvas again.
            // This may run hideNotify and showNotify.
            Display.getDisplay(this.midlet).setCurrent(dummyForm);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    /**
     * Saves the game state to the record store.
     *
     * <p>Format: version, language, flags, save state, flags 2 and 4,
     * presence of flags 3 and 5.</p>
     *
     * @return {@code true} on success
     */
    public final boolean saveGame() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);

            // Format version 11. restoreGame rejects any other number, so a layout change below
            // needs a new number here and the same change there.
            out.writeInt(11); // save format version

            // Fields are written in the order restoreGame reads them: language, flags, save state,
            // flag 2, flag 4, then whether flags 3 and 5 are set.
            out.writeInt(getLanguage());
            Flags.write(out);

            saveState.write(out, false);

            // Flags 2 and 4 are unboxed, so both must hold an Integer; the constructor sets them
            // to 0 before the first save.
            out.writeInt(((Integer) Flags.get(2)).intValue());
            out.writeInt(((Integer) Flags.get(4)).intValue());

            // Flags 3 and 5 are stored only as present or absent; restoreGame turns true back into
            // Flags.ON.
            out.writeBoolean(null != Flags.get(3));
            out.writeBoolean(null != Flags.get(5));

            byte[] data = byteStream.toByteArray();

            // All state lives in record 1. An existing record is overwritten, and on an empty
            // store the first addRecord must return id 1.
            if (recordStore.getNumRecords() >= 1) {
                recordStore.setRecord(1, data, 0, data.length);
                return true;
            }

            int index = recordStore.addRecord(data, 0, data.length);
            if (index == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure, a full record store included, is reported only as false.
            return false;
        }
    }

    /**
     * Restores the game state from the record store.
     *
     * @return {@code true} on success
     */
    private boolean restoreGame() {
        try {
            // An empty store means a first run; the constructor then writes a fresh record.
            if (recordStore.getNumRecords() <= 0) {
                return false;
            }

            int recordSize = recordStore.getRecordSize(1);
            byte[] data = new byte[recordSize];

            // A short read counts as a failed restore.
            int read = recordStore.getRecord(1, data, 0);
            if (read != recordSize) {
                return false;
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            // Other versions are not converted; the constructor then overwrites them with the
            // current state.
            if (11 != in.readInt()) { // unsupported version
                return false;
            }

            // Values are applied as they are read, so a failure part-way leaves the earlier ones
            // in effect while false is returned.
            setLanguage(in.readInt());
            Flags.read(in);
            // Flags.read leaves every slot ON or OFF, but flags 3 and 5 count as set when not
            // null: they are cleared here and set below only when stored as set.
            Flags.clear(3);
            Flags.clear(5);

            saveState.read(in, false);

            Flags.set(2, new Integer(in.readInt()));
            Flags.set(4, new Integer(in.readInt()));

            if (in.readBoolean()) {
                Flags.set(3, Flags.ON);
            }

            if (in.readBoolean()) {
                Flags.set(5, Flags.ON);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reloads the softkeys sprite sheet for the current language.
     */
    private void rebuildSoftkeys() {
        System.out.println("getLanguage(): " + getLanguage());
        System.out.println("softkey image: softkeys_" + languages[getLanguage()].substring(0, 2));

        // The sheet name uses the first two letters of the language code, e.g. "softkeys_en" for
        // "en-US". A missing sheet falls back to the plain "softkeys" sheet with the same six
        // frames.
        softkeysImage = SpriteSheet.load(
                "softkeys_" + languages[getLanguage()].substring(0, 2), 6, 1);
        if (softkeysImage == null) {
            softkeysImage = SpriteSheet.load("softkeys", 6, 1);
        }

        // Screens built after this get the new sprite through createScreen; screens already built
        // keep the old one.
        softkeysSprite = new Sprite(softkeysImage, 0, 0, -1);
    }

    /**
     * Loads the bitmap fonts for titles, menu text, song text and gameplay.
     */
    private void loadFonts() {
        // Colour pairs handed to the menu and song fonts; each row holds two RGB values.
        int[][] colors = {
            { 0xFFFFFF, 0x000000 },
            { 0xFFFFFF, 0xFF0000 },
            { 0x000000, 0xFF0000 },
            { 0x777777, 0x000000 }
        };

        if (null == titleFont) {
            titleFont = new BitmapFont("/ftitle");
        }

        if (Assets.menuFont && null == menuFont) {
            menuFont = new BitmapFont("/fmenu", colors);
        }

        if (Assets.useSongFont && null == songFont) {
            songFont = new BitmapFont("/fsong", colors);
        }

        // If one font is disabled, use the other for both
        if (!Assets.menuFont) {
            menuFont = songFont;
        } else if (!Assets.useSongFont) {
            songFont = menuFont;
        }

        // Gameplay and the main text area both use the song font.
        currentFont = songFont;
        gameFont = songFont;

        // The menu line height is kept in the static lineHeight for spacing on the score screen.
        lineHeight = menuFont.getLineHeight();
        offscreen.font = currentFont;
        offscreen.alternateFont = currentFont;
    }

    /**
     * Builds the about action with name, version and vendor info.
     *
     * @return an Action configured for the about screen
     */
    private static Action buildAboutAction() {
        Action action;
        (action = new Action(3, 86)).setExtra(4, phrase(18));

        // The text is built from the MIDlet-Name, MIDlet-Version and MIDlet-Vendor application
        // properties.
        StringBuffer text = new StringBuffer();
        text.append(Platform.getProperty("MIDlet-Name"));
        text.append("\n");
        text.append(phrase(37) + ": ");
        text.append(Platform.getProperty("MIDlet-Version"));
        if (Assets.richText) {
            text.append(" " + phrase(160) + "\n");
        } else {
            text.append("\n");
        }
        text.append(phrase(38) + ": ");
        text.append(Platform.getProperty("MIDlet-Vendor"));
        text.append("\n\n");
        text.append(phrase(122));

        action.setExtra(18, text.toString());
        action.setExtra(28, Flags.ON);
        return action;
    }

    /**
     * Applies screen-type-specific layout margins.
     *
     * @param screen the menu screen
     */
    private static void applyLayout(Menu screen) {
        // Screen types 147 and 149 take their margins from their own Assets tables; all others use
        // marginAt.
        switch (screen.type) {
            case 147:
                screen.setMargins(
                        Assets.marginOf(0), Assets.marginOf(1), Assets.marginOf(2));
                return;
            case 149:
                screen.setMargins(
                        Assets.marginBetween(0), Assets.marginBetween(1), Assets.marginBetween(2));
                return;
            default:
                screen.setMargins(
                        Assets.marginAt(0), Assets.marginAt(1), Assets.marginAt(2));
                return;
        }
    }

    /**
     * Reads the buy setup properties: URL, label and where the buy option
     * is offered. Sets hasMenuItem and hasExitItem.
     */
    private static void readBuyLabels() {
        hasMenuItem = false;
        hasExitItem = false;
        String buySetup = Platform.getProperty("HO-BuySetup");
        String storeUrl = Platform.getProperty("HO-URL-" + languages[languageIndex]);
        String storeLabel = Platform.getProperty("HO-Label-" + languages[languageIndex]);

        // The buy option is set up only when HO-BuySetup and a store URL for the current language
        // both exist. Otherwise hasMenuItem and hasExitItem stay false.
        if (buySetup != null && storeUrl != null) {
            String setup = buySetup.toLowerCase();
            Assets.buyUrl = storeUrl;

            if (storeLabel == null) {
                // Without a label for the current language, phrase 167 names the buy option.
                buyLabel = phrase(167);
            } else {
                buyLabel = Platform.unescapeUnicode(storeLabel);
            }

            // The setup text is searched case-insensitively for "menu" and "exit" anywhere in it.
            // "Menu,Exit" enables both places, and "exitonly" only the exit screen.
            for (int i = 0; i < setup.length() - 1; i++) {
                if (setup.startsWith("menu", i)) {
                    hasMenuItem = true;
                }
                if (setup.startsWith("exit", i)) {
                    hasExitItem = true;
                }
            }
        }
    }

    /**
     * Sets the language to the given index (loads babble data if changed).
     */
    private static void setLanguage(int index) {
        String langName = null;
        // A negative index passes a null name, which makes loadBabble match the device locale.
        if (index >= 0) {
            langName = languages[index];
        }
        // Babble data is reloaded only when the index changes. languageIndex starts at -1, so the
        // first call always loads.
        if (languageIndex != index) {
            loadBabble("/language", langName, -1);
            languageIndex = index;
        }
        // Buy labels depend on the language, so they are read again on every call.
        readBuyLabels();
    }

    /**
     * Returns the current language index.
     */
    public static int getLanguage() {
        return languageIndex;
    }

    /**
     * Looks up a localized phrase string by index, trying up to 4 times.
     *
     * @param id the phrase index
     * @return the localized phrase string, or null
     */
    public static String phrase(int id) {
        // A lookup that fails with an IOException is retried, up to four tries in all. Callers get
        // null after that and must cope with it.
        for (int attempt = 0; attempt < 4; attempt++) {
            String phrase = lookupPhrase(id);
            if (null != phrase) {
                return phrase;
            }
        }
        return null;
    }

    /**
     * Matches a locale string to a language index.
     *
     * @param language the locale string, or null for the device locale
     * @return the exact match, a 2-letter match with bit 0x8000 set, or -1
     */
    private static int matchLanguage(String language) {
        int exactMatch = -1;

        try {
            // A null argument means the device locale from the microedition.locale system
            // property.
            if (language == null) {
                language = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            language = null;
        }

        // With one language or none there is nothing to choose, so index 0 is returned without
        // looking at the locale.
        if (languages.length <= 1) {
            return 0;
        }

        if (language != null) {
            for (int i = 0; i < languages.length; i++) {
                // Exact matches ignore case, so "EN-us" matches an entry "en-US".
                if (languages[i].toLowerCase().compareTo(language.toLowerCase()) == 0) {
                    exactMatch = i;
                    break;
                }
            }

            if (exactMatch == -1) {
                // Try prefix match (2-letter code)
                for (int j = 0; j < languages.length; j++) {
                    // Without an exact match, the first entry sharing the first two letters wins,
                    // marked with bit 0x8000. A device locale "en-GB" matching entry 1 "en-US"
                    // gives 0x8001.
                    if (languages[j].toLowerCase().substring(0, 2).compareTo(language.toLowerCase().substring(0, 2)) == 0) {
                        return j | 0x8000;
                    }
                }
                return exactMatch;
            }
            return exactMatch;
        }
        return exactMatch;
    }

    /**
     * Loads babble data from a resource file for the given language.
     */
    private static void loadBabble(String basePath, String langName, int forceIndex) {
        try {
            int index = forceIndex;
            // A forceIndex of 0 or more bypasses locale matching. An unmatched locale falls back
            // to language 0.
            if (index < 0 && (index = matchLanguage(langName)) == -1) {
                index = 0;
            }
            // Masking drops the 0x8000 prefix-match marker, so 0x8001 becomes language 1.
            loadedLanguage = (byte) (index & 0x7FFF);

            // The resource name is the base path, a dot and the full language code from the
            // languages table.
            String resPath = basePath + "." + languages[loadedLanguage];
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resPath));
            // The resource starts with a 4-byte big-endian length followed by that many bytes of
            // phrase data.
            int totalBytes = in.readInt();
            babbleData = new byte[totalBytes];

            int bytesRead = 0;
            // read may return fewer bytes than asked for, so the loop repeats until totalBytes
            // have arrived.
            while ((bytesRead += in.read(babbleData, bytesRead, totalBytes - bytesRead)) < totalBytes) {
            }

            in.close();
        } catch (IOException exc) {
            (new StringBuffer()).append("ERROR: Couldn't load babble file.").append(exc).toString();
        }
        // The shared stream is rebuilt over babbleData after every load, so phrase lookups read
        // the data loaded last.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Looks up a phrase from babble data by index.
     * Positive indices read from babble data; others use the phrase table.
     */
    private static String lookupPhrase(int id) {
        try {
            if (id <= 0) {
                return phrases[id - 1][loadedLanguage];
            }
            id--;
            // Every lookup rewinds to the start of the data. This works because the stream wraps a
            // ByteArrayInputStream whose mark is at position 0.
            babbleStream.reset();
            // Entry number id, already lowered by one, sits in the 4-byte offset table at the
            // start of the data. For phrase 3 the skip is 2 << 2 = 8 bytes, and the int read
            // covers bytes 8 to 11.
            babbleStream.skip(id << 2);
            int offset = babbleStream.readInt();
            // The offset counts from the end of the table entry just read, not from the start of
            // the data. With the entry at bytes 8 to 11 and an offset of 100, reading continues at
            // byte 112.
            babbleStream.skip(offset);
            // Two bytes stored before each string are passed over; readUTF then reads its own
            // two-byte length and the UTF-8 text.
            babbleStream.skip(2L);
            return babbleStream.readUTF();
        } catch (IOException exc) {
            (new StringBuffer()).append("Couldn't find word ").append(id).append(" ").append(exc).toString();
            return null;
        }
    }
}

/*
 * Runs a game UI on a fixed 128x160 off-screen buffer, driven by two threads that share one run
 * loop. The heartbeat thread advances the tick timer about every 15 ms. The game thread drains a
 * queue of Message objects about every 20 ms. Key presses, screen timeouts and menu items all post
 * messages, and handleMessage acts on each type: it pushes, replaces or pops ItemList screens
 * linked through parent, changes settings, starts or ends songs, or exits. createScreen builds
 * each screen from its numeric id, and paint draws the current screen, a busy overlay or an
 * orientation warning.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
import javax.microedition.rms.RecordStore;

final class RealioCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * Set once keyPressed has matched the whole key sequence; paint then draws a small marker in the
   * top-left corner after everything else.
   */
  public static boolean cheatEnabled = false;
  /**
   * Holds the decimal key codes typed so far. cheatIndex is the number of keys the next prefix
   * check expects, starting at 1.
   */
  private String cheatInput = "";
  private int cheatIndex = 1;

  /**
   * The most recently constructed canvas, set in the constructor and returned by getInstance.
   */
  private static RealioCanvas instance = null;
  /**
   * Static, so a second canvas reuses fonts that are already loaded. After the constructor, fgame
   * and fmenu refer to the same font.
   */
  private static BitmapFont ftitle = null, fgame = null, fmenu = null, songFont = null;
  private BitmapFont activeFont = null;
  private static int menuFontHeight = 0;
  /**
   * Computed once in the constructor and passed to every screen's layout and paint.
   */
  private final int textMargin;

  private Realio midlet;
  /**
   * Both threads run this object; run tells them apart by comparing the current thread with
   * heartbeatThread.
   */
  private final Thread gameThread = new Thread(this);
  private final Thread heartbeatThread = new Thread(this);

  private ScreenBuffer screenBuffer;
  /**
   * Advanced by the heartbeat thread. In song state its current step goes to the soft key map with
   * each key event.
   */
  private TickTimer tickTimer = new TickTimer();
  private SoftKeyMap softKeyMap;
  public static final ScoreTracker scoreTracker = new ScoreTracker();

  /**
   * Indexed by the splash number that startSplash takes from message.index. Index 3 is past the
   * end and ends the splash sequence.
   */
  private final int[] splashIds = { 3, 4, 5 };
  private final int[] splashColors = { 0, 0xFFFFFF, 0xFFFFFF };

  private ImageSet picksImage = null, softKeysImage = null, staroff = null, staron = null;
  private Sprite softKeysSprite = null;
  private static Sprite waitSprite = null, loadingSprite = null;
  /**
   * Holds 14 sprites, one for each frame of the picks image, built the first time screen 6 is
   * created.
   */
  private Sprite pickSprites[] = null;

  private ResourceCache resourceCache;
  private SceneRules sceneRules;

  private static boolean skipIntro = false;
  private static String currUrl = null;
  private static boolean mainMenuReached = false;
  /**
   * inSong is set when a song screen is built. Together with transitioning and showError, it makes
   * paint show a busy screen and makes keyPressed ignore input.
   */
  public static boolean inSong = false, transitioning = false;
  private static boolean showError = false;
  public static boolean paused = false;
  private boolean hidden = false;
  private static boolean showWaitSprite = false;
  private boolean showLoadingSprite = false;
  private static boolean allowmute = false;

  private int lastStep = 0, stepCount = 0, menuStep = 0;
  private long lastDrawTime = 0L;
  private int menuIndex = 0, tickCount = 0, paintCount = 0, animFrame = 0;
  /**
   * Top of the screen stack; each screen links to the one below it through parent.
   */
  private ItemList currentScreen = null;
  /**
   * Selection saved from the main menu (type 3) and applied again whenever a main menu is laid
   * out.
   */
  private int cursorIndex = 0;
  /**
   * Set by messages 71 and 72. The next screen that is pushed or replaced calls rebuildScreenStack
   * and then clears it.
   */
  private boolean rebuildPending = false;
  /**
   * Token handed to resourceCache.lock when a song or the language screen starts, and to
   * ItemList.release on the results and pause screens.
   */
  private Object renderToken = new Object();
  /**
   * Guards queueHead, queueTail and deferredHead, which the game thread and the UI event thread
   * both touch.
   */
  private final Object queueLock = new Object();

  /**
   * A FIFO queue, singly linked through Message.nextInQueue.
   */
  private Message queueHead = null, queueTail = null;
  /**
   * Read only when the main queue is empty and the current screen is scrollable.
   */
  private Message deferredHead = null;

  /**
   * Maps each audio MIME type to the file extension of its resource. audioMimeTypes gives the
   * order in which createScene tries them.
   */
  private static final Hashtable mimeExtensions;
  private static final String[] supportedMimeTypes;
  private static final String[] audioMimeTypes;
  public static RecordStore recordStore = null;

  /**
   * Expected first int of saved record 1; any other value makes restoreSavedState ignore the
   * record.
   */
  private static final int COOKIE = 11;

  /**
   * Time after which paint next calls Platform.collect; used only when GameConfig.gcInterval is
   * nonzero.
   */
  private long nextFlushTime = 0L;
  private boolean dirty = false;
  private boolean downloadAssets = true;
  /**
   * The venue and song of the last song started. Song select puts focus flag 4096 on mode row 0 of
   * that song.
   */
  private int selectedVenue = -1, selectedSong = -1;
  private byte[] sceneBytes = null;
  private int sceneOffset = 0, sceneCursor = 0;
  private byte[] sceneData = null;
  private int sceneState = 0, sceneFlags = 0;
  private String sceneLabel = null;
  private SongList localSource = null;
  private int venueIndex = -1, songIndex = -1;
  /**
   * Filled by message 68 when setting 14 is on, and read and reset by message 69 to restart the
   * paused song.
   */
  private SongList resumeSource = null;
  private int resumeVenue = -1, resumeSongIndex = -1;

  /**
   * Both are set by sizeChanged. While orientationWarning is true, paint draws only overlayMessage
   * on black.
   */
  private static String overlayMessage = null;
  private static boolean orientationWarning = false;
  private static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Four color pairs passed to each BitmapFont when it is created.
   */
  private int fontColors[][] = {{ 0xFFFFFF, 0x000000 }, { 0xFFFFFF, 0xFF0000 }, { 0x000000, 0xFF0000 }, { 0x777777, 0 }};
  /**
   * menuLabel, buyOnExit and buyInMenu are derived in setLanguage from application properties, so
   * they follow the current language.
   */
  private static String menuLabel = "";
  private static boolean buyOnExit = false;
  private static boolean buyInMenu = false;

  /**
   * Runs once at class load: fills the extension table and asks the media Manager for its
   * supported content types.
   */
  static
  {
    String[] characterNames = { "axel", "judy" };
    mimeExtensions = new Hashtable();
    mimeExtensions.put("audio/x-wav", ".wav");
    mimeExtensions.put("audio/amr", ".amr");
    mimeExtensions.put("audio/qcelp", ".qcp");
    mimeExtensions.put("audio/pmd", ".pmd");
    mimeExtensions.put("audio/midi", ".mid");
    mimeExtensions.put("audio/mpeg", ".mp3");
    // A null protocol asks Manager for the content types supported over every protocol.
    supportedMimeTypes = Manager.getSupportedContentTypes(null);
    audioMimeTypes = new String[] { "audio/x-wav", "audio/mpeg", "audio/amr", "audio/qcelp", "audio/pmd", "audio/midi" };
  }

  /**
   * The flag is accepted only when the wait sprite is loaded; otherwise it is forced false so
   * paint has nothing to draw.
   */
  public static void setWaitSpriteVisible(boolean visible)
  {
    if (waitSprite != null)
    {
      showWaitSprite = visible;
      return;
    }
    showWaitSprite = false;
  }

  private void clearLoadingSprite(boolean paramBoolean)
  {
    this.showLoadingSprite = false;
  }

  /**
   * Shared body of both threads. Each pass does one unit of work and then sleeps for the rest of
   * its period. An interrupt during the sleep ends the thread; any other Throwable that escapes
   * the inner loop is shown with midlet.alert, and the outer loop starts again.
   */
  public final void run()
  {
    // Decided once per thread, so each thread keeps its role for its whole life.
    boolean heartbeat = (this.heartbeatThread == Thread.currentThread());
    while (true)
    {
      try
      {
        while (true)
        {
          long start = System.currentTimeMillis();
          long period;
          if (heartbeat)
          {
            try
            {
              // Exceptions from a tick are logged and swallowed so one bad tick does not stop the
              // heartbeat.
              this.tickTimer.tick(start);
            }
            catch (Throwable e)
            {
              Platform.log("tl.heartbeatTick() EXCEPTION: " + e);
              e.printStackTrace();
            }
            // The heartbeat targets about 15 ms per pass; the game thread below targets 20 ms.
            period = 15L;
          }
          else
          {
            try
            {
              // The message queue is processed once per game pass; key handlers only enqueue, so
              // all screen changes happen on this thread.
              ++this.tickCount;
              this.processMessages();
              if (this.currentScreen != null)
              {
                // An expire time of -1 means no timeout. The timeout is cleared before pendingOp
                // is queued so it fires only once, and the queue is drained at once so the change
                // shows on this pass.
                if (-1L != this.currentScreen.getExpireTime() && start > this.currentScreen.getExpireTime())
                {
                  this.currentScreen.setTimeout(-1L);
                  enqueueMessage(this.currentScreen.pendingOp);
                  this.processMessages();
                }
                // State 1 is a song screen: the active GameScene is updated with the soft key map
                // each pass, and any message it returns is queued.
                if (this.currentScreen.state == 1)
                {
                  GameScene scene = ItemList.activeOverlay;
                  Message message;
                  if (scene != null && (message = scene.update(this.softKeyMap)) != null)
                  {
                    enqueueMessage(message);
                  }
                  this.repaint();
                }
                else if (0 == this.currentScreen.state && this.currentScreen.isLocked(1))
                {
                  // Plain screens flagged with isLocked(1) refresh their images every pass and may
                  // wait on a hold note.
                  this.currentScreen.updateImages(this.resourceCache);
                  // A hold note of type 16 waits until the sprite whose id is stored under key 8
                  // reports a hit on frame param, then queues the message stored under key 21.
                  // Screen 7, for example, waits on sprite 2 and frame 1 before entering the main
                  // menu.
                  Message hold = this.currentScreen.holdNote;
                  if (hold != null && 16 == hold.type)
                  {
                    int frame = hold.param;
                    Integer spriteId = (Integer) hold.get(8);
                    Message next = (Message) hold.get(21);
                    Sprite sprite = this.resourceCache.getSprite(spriteId.intValue());
                    if (sprite != null && sprite.isHit(frame))
                    {
                      enqueueMessage(next);
                    }
                  }
                  this.repaint();
                  this.animFrame %= 10;
                }
              }
            }
            catch (Throwable e)
            {
              Platform.log("heartbeatTick() EXCEPTION: " + e);
              e.printStackTrace();
            }
            period = 20L;
          }
          // The delay fills the rest of the period; a pass that ran over still sleeps 15 ms. A 6
          // ms heartbeat pass sleeps 9 ms, and a 32 ms game pass sleeps 15 ms.
          long elapsed = System.currentTimeMillis() - start;
          long delay;
          if (elapsed < period)
          {
            delay = period - elapsed;
          }
          else
          {
            delay = 15L;
          }
          try
          {
            Thread.sleep(delay);
          }
          catch (InterruptedException e)
          {
            // An interrupt is the only way out of the loop, and it ends this thread.
            return;
          }
        }
      }
      catch (Throwable e)
      {
        // Reached only by errors outside the per-pass catches; after the alert, the outer loop
        // restarts the work.
        this.midlet.alert(e.toString());
      }
    }
  }

  /**
   * Appends a message and then its whole chain of action messages, so follow-ups run next in
   * order. For example, the main menu Play item adds three entries: a screen push, then two
   * setting changes. A null message is ignored.
   */
  private void enqueueMessage(Message message)
  {
    if (message == null)
      return;

    synchronized (this.queueLock)
    {
      // a (3|5, 243) request is dropped while a (5, 148) message is still queued
      boolean drop = false;
      // Only the live queue is scanned for the blocking (5, 148) message; the deferred list is not
      // checked.
      if ((message.type == 3 || message.type == 5) && message.param == 243)
      {
        for (Message scan = this.queueHead; scan != null; scan = scan.nextInQueue)
        {
          if (scan.type == 5 && scan.param == 148)
          {
            drop = true;
            break;
          }
        }
      }

      if (drop)
      {
        return;
      }

      // An empty queue has a null tail, so the new message also becomes the head.
      if (this.queueTail == null)
        this.queueHead = message;
      else
        this.queueTail.nextInQueue = message;

      this.queueTail = message;
      // chained follow-up actions are queued right behind the message
      Message msg;
      // The loop leaves msg on the last action in the chain, which becomes the new tail. A message
      // with no action is its own tail.
      for (msg = this.queueTail; msg.action != null; msg = msg.action)
      {
        msg.nextInQueue = msg.action;
      }
      this.queueTail = msg;
    }
  }

  /**
   * Removes the head, or returns null if the queue is empty; the tail is reset when the last
   * message leaves.
   */
  private Message dequeueMessage()
  {
    synchronized (this.queueLock)
    {
      if (this.queueHead == null)
      {
        return null;
      }

      Message msg = this.queueHead;
      this.queueHead = this.queueHead.nextInQueue;
      if (this.queueHead == null)
      {
        this.queueTail = null;
      }
      // Unlinking matters because the same Message objects, such as a screen's pendingOp or soft
      // key commands, are queued again later.
      msg.nextInQueue = null;
      return msg;
    }
  }

  /**
   * Pops from the deferred list under the same lock as the main queue.
   */
  private Message dequeueDeferred()
  {
    synchronized (this.queueLock)
    {
      if (this.deferredHead == null)
        return null;
      Message msg = this.deferredHead;
      this.deferredHead = this.deferredHead.nextInQueue;
      return msg;
    }
  }

  /**
   * Builds the whole UI in a fixed order. It registers itself, loads strings, settings and saved
   * state, creates the buffer and fonts, then the cache and margin. Only then does it start both
   * threads and queue the first splash screen, followed by the wait sprites.
   */
  public RealioCanvas(Realio midlet, int param2, int param3)
  {
    this.midlet = midlet;
    // Registered before anything else so Platform, BitmapFont and GameScene can reach the canvas
    // during their own setup.
    instance = this;
    Platform.canvas = this;
    BitmapFont.canvas = this;
    GameScene.canvas = this;
    Platform.init(midlet);
    // Language 0 is loaded first so Strings has text before any screen or saved state uses it.
    // restoreSavedState may switch it later.
    setLanguage(0);
    this.softKeyMap = new SoftKeyMap(-6, -7, -8, -5, -3, -4);
    // Gives settings 2 and 4 a value even without a save, because createScene and screen 88 unbox
    // them without a null check.
    Settings.put(2, new Integer(0));
    Settings.put(4, new Integer(0));

    // If the record store cannot be opened, construction aborts with an Error.
    try
    {
      recordStore = RecordStore.openRecordStore("GH4", true);
    }
    catch (Exception e)
    {
      throw new Error();
    }

    // When there is no valid saved record, a Loader thread is started instead.
    if (!this.restoreSavedState())
    {
      startLoader();
    }

    this.setFullScreenMode(true);
    System.out.println(128 + "x" + 160);

    // The buffer is always 128 by 160, whatever size the canvas reports; paint copies it out at
    // that size.
    this.screenBuffer = new ScreenBuffer(128, 160);

    GameConfig.init(midlet, this.screenBuffer);
    System.out.println("aa");
    try
    {
      // Each font is created only if no earlier canvas has already loaded it.
      if (GameConfig.fullMenu && null == fmenu)
      {
        fmenu = new BitmapFont("fmenu", this.fontColors);
      }
      if (!GameConfig.fullMenu && null == fgame)
      {
        fgame = new BitmapFont("fsong", this.fontColors);
      }
      if (null == ftitle)
      {
        ftitle = new BitmapFont("ftitle", this.fontColors);
      }
      System.gc();
      // Only one font is loaded for both menu and game: fmenu with the full menu, fsong without
      // it. fgame and fmenu end up as the same object.
      if (!GameConfig.fullMenu)
      {
        // Without the full menu only fsong was loaded, so the menu font refers to it too.
        fmenu = fgame;
      }
      else
      {
        fgame = fmenu;
      }
    }
    catch (Exception e)
    {
      System.out.println("aaaaaaa");
      e.printStackTrace();
    }
    try
    {
      this.activeFont = fgame;
      songFont = fgame;
      // Any failure while setting the fonts is swallowed, so the buffer may keep its default font.
      menuFontHeight = fmenu.getHeight();
      this.screenBuffer.setFont(this.activeFont);
      this.screenBuffer.useFont(this.activeFont);
    }
    catch (Exception e)
    {
    }

    System.gc();
    System.out.println("bb");
    ItemList.setFonts(ftitle, fmenu, fgame);
    this.resourceCache = new ResourceCache(this.screenBuffer);
    this.sceneRules = new SceneRules();
    // The text margin is 8 pixels wider than the wider of the "<" and ">" glyphs.
    this.textMargin = 8 + Math.max(this.screenBuffer.widthOf(this.screenBuffer.resolveChar("<")),
                                      this.screenBuffer.widthOf(this.screenBuffer.resolveChar(">")));
    Platform.prepare();
    // The property name ends with the current language code, so each language can have its own
    // link.
    GameConfig.mixtUrl = Platform.getProperty("MIXT-URL-" + Strings.LANGUAGES[Strings.languageIndex]);

    // Both threads are running before the first message is queued. Message (3, 1) pushes screen 1,
    // which startSplash fills as the first splash.
    this.gameThread.start();
    this.heartbeatThread.start();
    enqueueMessage(new Message(3, 1));

    // Both sprites come from the same 3-frame wait image. The first frame size sets the sprite
    // position: the wait sprite sits that far in from the right edge, the loading sprite that far
    // in from the left.
    if (waitSprite == null)
    {
      ImageSet waitImage;
      if ((waitImage = ImageSet.load("wait2", 3, 1)) != null)
      {
        int i = waitImage.getFrameSize(0, 0);
        int j = this.screenBuffer.width - i;
        waitSprite = new Sprite(waitImage, j, i, 100);
      }
      if (waitImage != null)
      {
        int i = waitImage.getFrameSize(0, 0);
        loadingSprite = new Sprite(waitImage, i, i, 100);
      }
    }
    setWaitSpriteVisible(false);
    clearLoadingSprite(false);
    // Asset downloads stay on unless the Suppress-HTTP-Asset-Downloads flag is set.
    this.downloadAssets = !Platform.getFlag("Suppress-HTTP-Asset-Downloads", false);
  }

  public static RealioCanvas getInstance()
  {
    return instance;
  }

  /**
   * Loads the bundled song list from /local.txt while the wait sprite shows. It returns null when
   * the resource is missing.
   */
  private SongList loadLocalSongList()
  {
    SongList songList = new SongList();
    setWaitSpriteVisible(true);
    InputStream in = Platform.readResource("/local.txt");
    if (in == null)
      return null;
    songList.load(in, scoreTracker);
    try
    {
      in.close();
      Platform.collect();
    }
    catch (Exception e)
    {
    }
    setWaitSpriteVisible(false);
    return songList;
  }

  /**
   * The chart resource name is the song name, then g or d for mode 0 or other, then e, m or
   * h for difficulty 0, 1 and 2 or more. For example, mode 1 and difficulty 1 give "name_dm.dat". A
   * missing chart returns null.
   */
  private GameScene createScene(ScreenBuffer screen, SongList songList, int venueId, int songId, boolean multiplayer, SceneRules rules, TickTimer timer)
  {
    // With sound off, no audio is searched for and the scene gets a wrapped null audio stream.
    try
    {
      Integer mode = (Integer) Settings.get(0);
      int i = mode == null ? 0 : mode.intValue();
      Integer difficulty = (Integer) Settings.get(1);
      int j = difficulty == null ? 0 : difficulty.intValue();

      SongEntry entry = songList.getEntry(venueId, songId);
      String name = (entry == null) ? null : entry.name;

      // chart file: <name>_<g|d><e|m|h>.dat
      String s = name + "_";
      // Mode and difficulty each fall back to 0 when their setting is unset, so an unset state
      // gives the "_ge" chart.
      switch (i)
      {
        case 0:
          s += 'g';
          break;
        default:
          s += 'd';
          break;
      }
      switch (j)
      {
        case 0:
          s += 'e';
          break;
        case 1:
          s += 'm';
          break;
        default:
          s += 'h';
          break;
      }
      InputStream chartStream = Platform.readResource(s + ".dat");
      if (chartStream == null)
      {
        return null;
      }
      InputStream audioStream = null;
      String audioType = null;
      if (GameConfig.soundEnabled)
      {
        // Tries the types in audioMimeTypes order and skips any type the device does not support.
        // If only audio/mpeg and audio/midi are supported, it tries name.mp3 first and then
        // name.mid, stopping at the first resource that opens.
        for (int k = 0; k < audioMimeTypes.length; ++k)
        {
          String mime = audioMimeTypes[k];
          boolean supported = false;
          for (int j1 = 0; j1 < supportedMimeTypes.length; ++j1)
          {
            if (supportedMimeTypes[j1].equals(mime))
            {
              supported = true;
              break;
            }
          }
          if (!supported)
          {
            continue;
          }
          String fileName = name + mimeExtensions.get(mime);
          audioType = mime;
          // When setting 10 is on, only the .qcp file is tried; other supported types leave
          // audioStream null and the search goes on.
          if (Settings.isOn(10))
          {
            if (mimeExtensions.get(mime).equals(".qcp"))
            {
              Platform.log("forcing use of QCP");
              audioStream = Platform.readResource(fileName);
            }
          }
          else
          {
            audioStream = Platform.readResource(fileName);
          }
          if (audioStream != null)
          {
            break;
          }
        }
        // With sound on and no playable audio found, the chart stream is closed and no scene is
        // made.
        if (audioStream == null)
        {
          chartStream.close();
          return null;
        }
      }
      return this.createScene(screen, songList, venueId, songId, false, new DataInputStream(chartStream),
                              new DataInputStream(audioStream), audioType, rules, timer);
    }
    catch (Throwable e)
    {
      this.showErrorScreen();
      return null;
    }
  }

  /**
   * Builds the GameScene from opened streams. Mode and difficulty again default to 0, and settings
   * 4 and 2 are passed as given.
   */
  private GameScene createScene(ScreenBuffer screen, SongList songList, int venueId, int songId, boolean multiplayer, DataInputStream chartStream,
                                DataInputStream audioStream, String audioType, SceneRules rules, TickTimer timer)
  {
    Platform.log("RealioCanvas.createScene()");
    Platform.log("  venueID:       " + venueId);
    Platform.log("  songInVenueID: " + songId);
    Platform.log("  isMultiplayer: " + multiplayer);
    Platform.log("  mime_audio:    " + audioType);

    try
    {
      Integer mode = (Integer) Settings.get(0);
      int i = mode == null ? 0 : mode.intValue();
      Integer difficulty = (Integer) Settings.get(1);
      int j = difficulty == null ? 0 : difficulty.intValue();
      // The song font is set to scale 0 before the scene gets it.
      songFont.setScale(0);
      return new GameScene(screen, songFont, songList, chartStream, audioStream, audioType, multiplayer, i,
                                       ((Integer) Settings.get(4)).intValue(), ((Integer) Settings.get(2)).intValue(), venueId,
                                       songId, j, rules, timer);
    }
    catch (Throwable e)
    {
      this.showErrorScreen();
      return null;
    }
  }

  /**
   * The hidden flag also makes startSplash wait until the canvas is shown again.
   */
  public final void hideNotify()
  {
    this.hidden = true;
    this.pauseGame();
  }

  public final void showNotify()
  {
    this.hidden = false;
    this.repaint();
  }

  /**
   * Acts only during a song screen (163 or 148) that has an active scene and is not already
   * paused. It stops the music and queues message 68, which records resume data and ends the song
   * into the pause menu.
   */
  public final void pauseGame()
  {
    try
    {
      if (this.currentScreen != null && ItemList.activeOverlay != null
          && (this.currentScreen.type == 163 || this.currentScreen.type == 148) && !paused)
      {
        paused = true;
        ItemList.activeOverlay.stopMusic();
        enqueueMessage(new Message(68));
      }
    }
    catch (Throwable throwable)
    {
      this.midlet.alert(throwable.toString());
    }
  }

  public final void requestRepaint()
  {
    this.repaint();
  }

  /**
   * Draws one of three views: the orientation warning alone, a busy view while ResourceCache is
   * busy, or the buffer with the current screen. The cheat marker is drawn last in every case
   * except the warning, even after an exception.
   */
  public final void paint(Graphics graphics)
  {
    try
    {
      if (orientationWarning)
      {
        if (graphics != null)
        {
          int canvasWidth = this.getWidth();
          int canvasHeight = this.getHeight();

          graphics.setColor(0);
          graphics.setClip(0, 0, canvasWidth, canvasHeight);
          graphics.fillRect(0, 0, canvasWidth, canvasHeight);
          graphics.setColor(0xFFFFFF);
          // The text starts one glyph-width of its first character in from the left and is centred
          // vertically. A 160-pixel canvas and a 12-pixel font give y = 74.
          graphics.drawString(overlayMessage, labelFont.stringWidth(overlayMessage.charAt(0) + ""),
                              (canvasHeight - labelFont.getHeight()) >> 1, 0);
        }
        return;
      }

      if (this.currentScreen != null)
      {
        // The error flag is dropped once a screen of type 5, 6 or 8 is current, so busy views no
        // longer show the error text.
        if (showError && (this.currentScreen.type == 5 ||
                          this.currentScreen.type == 8 ||
                          this.currentScreen.type == 6))
        {
          showError = false;
        }
        // While a scene object exists, inSong is cleared here on every paint.
        if (ItemList.activeOverlay != null)
          inSong = false;
      }

      // While the cache is busy, a black field is drawn with string 90 for transitions or string
      // 138 for songs and errors. German (language 2) uses the bitmap menu font. repaint is then
      // requested again until the cache is free.
      if (ResourceCache.isBusy())
      {
        if (inSong || transitioning || showError)
        {
          graphics.setColor(0);
          graphics.setClip(0, 0, 128, this.screenBuffer.height);
          graphics.fillRect(0, 0, 128, this.screenBuffer.height);
          graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          graphics.setColor(0xFFFFFF);
          if (!inSong && !showError)
          {
            graphics.drawString(Strings.get(90), this.screenBuffer.width / 2, this.screenBuffer.height / 2,
                                Graphics.HCENTER | Graphics.TOP);
          }
          else if (Strings.language() == 2 && fmenu != null)
          {
            fmenu.draw(graphics, Strings.get(138), this.screenBuffer.width / 2, this.screenBuffer.height / 2,
                       Graphics.HCENTER | Graphics.TOP);
          }
          else
          {
            graphics.drawString(Strings.get(138), this.screenBuffer.width / 2, this.screenBuffer.height / 2,
                                Graphics.HCENTER | Graphics.TOP);
          }
        }
        this.screenBuffer.draw(graphics);
        // The sprites are drawn into the buffer after it has been copied to the screen, so they
        // appear on the following paint.
        if ((showWaitSprite || inSong) && waitSprite != null)
        {
          this.screenBuffer.clear();
          waitSprite.draw(this.screenBuffer);
        }
        if (this.showLoadingSprite && loadingSprite != null)
        {
          this.screenBuffer.clear();
          loadingSprite.draw(this.screenBuffer);
        }
        this.repaint();
        return;
      }
      ++this.paintCount;
      try
      {
        long now = System.currentTimeMillis();
        // Paced garbage collection: the first paint sets the deadline to now, and later paints
        // collect once it has passed. With gcInterval 5000, collection runs at most once every 5
        // seconds.
        if (GameConfig.gcInterval != 0)
        {
          if (this.nextFlushTime == 0L)
            this.nextFlushTime = System.currentTimeMillis();
          if (this.nextFlushTime < now)
          {
            Platform.collect();
            this.nextFlushTime = now + GameConfig.gcInterval;
          }
        }
        this.screenBuffer.draw(graphics);
        // The menu screen is not painted over the buffer while a song is in progress.
        if (this.currentScreen != null && !inSong)
        {
          this.currentScreen.paint(this.screenBuffer, this.tickTimer, this.textMargin, this.resourceCache);
        }
      }
      catch (Exception e)
      {
        this.midlet.alert(e.toString());
        e.printStackTrace();
      }
      Settings.isOn(12);
    }
    catch (Throwable e)
    {
      this.midlet.alert(e.toString());
      e.printStackTrace();
    }

    if (cheatEnabled)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Font.getDefaultFont().stringWidth("CHEAT ON (#)"), Font.getDefaultFont().getHeight());
      graphics.setColor(0xFFFFFF);
      graphics.drawString("CHEAT ON (#)", 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Tracks the cheat sequence first, then maps the key to a message for the current screen.
   * Nothing is handled directly; every action is queued for the game thread.
   */
  public final void keyPressed(int keyCode)
  {
    // the cheat is a sequence of key codes, two digits per key
    if (!cheatEnabled)
    {
      // After each press the input must equal the first 2 × n characters of the sequence, where n
      // counts the presses. The seventh matching press raises cheatIndex to 8, which is past half
      // the 14-character length and turns the cheat on. Any mismatch starts over from the first
      // key.
      cheatInput += keyCode;
      if (cheatInput.equals("54515349575455".substring(0, 2 * cheatIndex++)))
      {
        if (cheatIndex > "54515349575455".length() / 2)
        {
          cheatEnabled = true;
          System.out.println("cheat on");
        }
      }
      else
      {
        cheatIndex = 1;
        cheatInput = "";
      }
    }

    // Uses this class's own getGameAction, which knows only the fixed codes -1 to -5.
    int gameAction = this.getGameAction(keyCode);
    if (this.currentScreen == null)
    {
      return;
    }
    // All input is ignored while loading, changing scenes or showing the error text.
    if (inSong || transitioning || showError)
    {
      return;
    }

    this.currentScreen.noteKeyPress();

    // During a song, this key sends 71 on screen 148 or pauses with 68 on screen 163. On menus it
    // runs a secondaryCommand whose type is not 0, else the screen's rightKey, else a one-level
    // back (6) once the main menu has been reached.
    if (this.softKeyMap.leftCode == keyCode)
    {
      if (this.currentScreen.type == 148)
      {
        if (ItemList.activeOverlay == null)
        {
          return;
        }
        enqueueMessage(new Message(71));
        return;
      }
      if (this.currentScreen.type == 163)
      {
        if (ItemList.activeOverlay == null)
        {
          return;
        }
        enqueueMessage(new Message(68));
        return;
      }
      if (this.currentScreen.hasCursor() ||
          this.currentScreen.getTitle() != null)
      {
        if (this.currentScreen.secondaryCommand != null &&
            this.currentScreen.secondaryCommand.type != 0)
        {
          enqueueMessage(this.currentScreen.secondaryCommand);
          return;
        }
        if (this.currentScreen.rightKey != null)
        {
          enqueueMessage(this.currentScreen.rightKey);
          return;
        }
        if (mainMenuReached)
        {
          enqueueMessage(new Message(6));
        }
      }
      return;
    }
    // Runs the screen's leftKey, or message 10, which queues the screen's back command.
    if (this.softKeyMap.rightCode == keyCode)
    {
      if (this.currentScreen.leftKey == null)
      {
        enqueueMessage(new Message(10));
        return;
      }
      enqueueMessage(this.currentScreen.leftKey);
      return;
    }
    // Ignored when the device has no back key. Unlike the left soft key, it runs secondaryCommand
    // even when its type is 0 and never uses rightKey.
    if (this.softKeyMap.okCode == keyCode)
    {
      if (GameConfig.noBackKey)
      {
        return;
      }
      if (this.currentScreen.type == 148)
      {
        if (ItemList.activeOverlay == null)
        {
          return;
        }
        enqueueMessage(new Message(71));
        return;
      }
      if (this.currentScreen.type == 163)
      {
        if (ItemList.activeOverlay == null)
        {
          return;
        }
        enqueueMessage(new Message(68));
        return;
      }
      if (this.currentScreen.hasCursor() || this.currentScreen.getTitle() != null)
      {
        if ((this.currentScreen != null) && (null != this.currentScreen.secondaryCommand))
        {
          enqueueMessage(this.currentScreen.secondaryCommand);
          return;
        }
        if (mainMenuReached)
        {
          enqueueMessage(new Message(6));
        }
      }
      return;
    }
    // Outside song state, up and down move the selection and left and right run the arrow key
    // commands. In song state, keys go to the soft key map with the current tick step.
    if (1 != this.currentScreen.state)
    {
      // Up and down send 7 and 8, which move the selection by one; handleMessage clamps the result
      // through selectIndex.
      switch (gameAction)
      {
        case Canvas.UP:
          enqueueMessage(new Message(7));
          return;
        case Canvas.LEFT:
          if (null != this.currentScreen.leftArrowKey)
          {
            enqueueMessage(this.currentScreen.leftArrowKey);
          }
          return;
        case Canvas.RIGHT:
          if (null != this.currentScreen.rightArrowKey)
          {
            enqueueMessage(this.currentScreen.rightArrowKey);
          }
          return;
        case Canvas.DOWN:
          enqueueMessage(new Message(8));
          return;
        default:
          if (this.softKeyMap.helpCode == keyCode)
          {
            enqueueMessage(new Message(10));
            return;
          }
          break;
      }
    }
    // In song state, the press is passed to the soft key map with the current tick step and true
    // for pressed; in any other state the map is reset.
    switch (this.currentScreen.state)
    {
      case 1:
      {
        Integer mode = (Integer) Settings.get(0);
        mode.intValue();
        this.softKeyMap.handle(keyCode, gameAction, this.tickTimer.getStep(), true);
        return;
      }
      default:
        this.softKeyMap.reset();
        return;
    }
  }

  /**
   * Same routing as keyPressed without the soft-key and cheat handling. Outside song state, up,
   * down and help releases are dropped; in song state the release goes to the soft key map with
   * false.
   */
  public final void keyReleased(int keyCode)
  {
    if (this.currentScreen == null)
    {
      return;
    }
    int gameAction = this.getGameAction(keyCode);
    if (1 != this.currentScreen.state)
    {
      switch (gameAction)
      {
        case Canvas.UP:
          return;
        case Canvas.DOWN:
          return;
        default:
          if (this.softKeyMap.helpCode == keyCode)
          {
            return;
          }
          break;
      }
    }

    switch (this.currentScreen.state)
    {
      case 1:
      {
        Integer mode = (Integer) Settings.get(0);
        mode.intValue();
        this.softKeyMap.handle(keyCode, gameAction, this.tickTimer.getStep(), false);
        return;
      }
      default:
        this.softKeyMap.reset();
        return;
    }
  }

  /**
   * Replaces every occurrence by replacing the first one and then searching the new string again
   * from the start. For example, "a-b-c" becomes "a+b-c" and then "a+b+c".
   */
  private String replaceText(String text, String search, String replacement)
  {
    String result = text;
    int i;
    if ((i = text.indexOf(search)) >= 0)
    {
      String replaced = text.substring(0, i) + replacement + text.substring(i + search.length());
      result = replaceText(replaced, search, replacement);
    }
    return result;
  }

  /**
   * Builds song select (screen 161). It adds a section heading for each unlocked venue, then each
   * visible song, then two mode rows per song with the best score and stars. In a section that is
   * unlocked but not completed, locked songs are left out.
   */
  private void buildSongSelect(ItemList screen, Message message)
  {
    System.out.println("select song......");
    screen.setStyle(0, 2, 2, 0, 0, 2);
    screen.insertLine(Strings.get(47), GameConfig.titleHeight());
    screen.addFlags(2);
    SongList songList = (SongList) message.get(5);
    screen.addTextItemWithFlags(Strings.get(24) + ": " + scoreTracker.getLabel(), 1);

    int sectionCount = songList.getCount();
    StringBuffer buf = new StringBuffer();
    Integer difficultyFlag = (Integer) Settings.get(1);
    int difficulty = difficultyFlag == null ? 0 : difficultyFlag.intValue();

    int labelY = GameConfig.titleHeight() + GameConfig.topMargin();
    // The difficulty label is right-aligned 10 pixels from the buffer's right edge, level with the
    // top of the list.
    int labelWidth = ItemList.fonts[2].stringWidth(getLabelForIndex(difficulty));
    screen.setLabel(getLabelForIndex(difficulty), this.screenBuffer.width - 10 - labelWidth, labelY);

    Image[] sectionImages = new Image[] {
      this.resourceCache.getImage(11),
      this.resourceCache.getImage(13),
      this.resourceCache.getImage(12),
      this.resourceCache.getImage(33)
    };

    for (int section = 0; section < sectionCount; ++section)
    {
      if (!scoreTracker.isUnlocked(songList, difficulty, section))
        continue;
      boolean allowAll = scoreTracker.isCompleted(songList, difficulty, section);
      int sectionSize = songList.getLevelCount(section);

      if (section > 0)
      {
        screen.addSeparator(screen.getFontHeight(1) / 3);
      }

      // Section artwork cycles through the four images by section number, so section 5 uses the
      // second image. Empty sections get no heading.
      if (sectionImages[section % sectionImages.length] != null && sectionSize > 0)
      {
        screen.addTextItemWithFlags(songList.getName(section), 8197);
        screen.addComponent(new DrawCommand(sectionImages[section % sectionImages.length], 0, 0), 37);
      }
      else if (sectionSize > 0)
      {
        screen.addTextItemWithFlags(songList.getName(section), 1);
      }

      screen.addSeparator(screen.getFontHeight(1) / 3);

      for (int item = 0; item < sectionSize; ++item)
      {
        SongEntry sub = songList.getEntry(section, item);
        if (!allowAll && sub.locked)
        {
          continue;
        }
        String songname = songList.getDisplayName(section, item);
        buf.setLength(0);
        // For a bonus song, the name is padded with (icon width ÷ space width) × 2 spaces, since
        // << binds after the division. A 12-pixel icon and 3-pixel spaces give 8 spaces, and the
        // icon is then drawn 15 pixels left.
        if (sub.bonus)
        {
          // leave room for the bonus icon drawn in front of the name
          int spaceWidth = fgame.charWidth(' ');
          int iconWidth = this.resourceCache.getImage(0).getWidth();
          for (int k8 = 0; k8 < iconWidth / spaceWidth << 1; ++k8)
          {
            buf.append(" ");
          }
        }
        buf.append(songname);
        screen.addTextItemWithFlags(buf.toString(), 5);
        if (sub.bonus)
        {
          screen.addComponent(new DrawCommand(this.resourceCache.getImage(0), -15, 0), 33);
        }

        // Each song gets two mode rows. Choosing one stores the mode in setting 0, moves the parent
        // to the song-select list (160), and then opens the song screen (163).
        for (int mode = 0; mode < 2; ++mode)
        {
          // Each row sets setting 0 to the mode. Message (100, 160) re-parents the list under its
          // 160 ancestor before (3, 163) pushes the song.
          Message modeAction = new Message(13, 0).put(2, new Integer(mode));
          modeAction.action = new Message(100, 160);
          modeAction.action.action = new Message(3, 163, section, item).put(5, songList);

          int focusFlag = 0;
          if (mode == 0 && section == this.selectedVenue && item == this.selectedSong)
          {
            focusFlag = 4096;
          }

          int score = scoreTracker.getBest(sub, difficulty, mode);
          buf.setLength(0);
          buf.append("");
          buf.append(GameConfig.modeName(mode));
          buf.append(" ");
          buf.append("" + score);

          screen.addItemWithFlags(buf.toString(), modeAction, 4 | focusFlag);
          int stars;
          // Star art is added only when the tracker reports a positive count for that song,
          // difficulty and mode.
          if ((stars = scoreTracker.getScore(sub, difficulty, mode)) > 0)
          {
            screen.addComponent(new DrawCommand(this.staron, this.staroff, stars, stars, -2, 2, -3), 2065);
          }
        }
        // Collecting after every song keeps memory low while a long list is built.
        Platform.collect();
      }
    }
    screen.setCursorIndex(4);
    screen.setTitleIndex(1);
  }

  /**
   * Builds the difficulty menu (screen 160). Each row sets setting 1 to its index and then pushes
   * song select with the local song list, which is loaded once and shared by all rows.
   */
  private void buildMainMenu(ItemList screen, Message message)
  {
    screen.scrollable = true;
    screen.background = 0;
    screen.setStyle(0, 1, 2, 0, 0, 2);
    screen.insertLine(Strings.get(12), GameConfig.titleHeight());
    screen.addSprite(16);
    screen.addSprite(17);
    screen.addSprite(15);
    screen.addFlags(1);

    SongList songList = loadLocalSongList();
    // The rows run from 0 to lastRow inclusive, so there are 2 rows with twoChoice and 3 without.
    int lastRow = GameConfig.twoChoice ? 1 : 2;

    for (int i = 0; i <= lastRow; ++i)
    {
      Message choose = new Message(13, 1).put(2, new Integer(i));
      choose.action = new Message(3, 161).put(5, songList);
      screen.addItem(getLabelForIndex(i), choose);
    }
    // The secondary command replaces the whole stack with the main menu.
    screen.secondaryCommand = new Message(2, 3);
    screen.setCursorIndex(4);
    screen.setTitleIndex(1);
  }

  /**
   * Maps a difficulty index to a string key: 0 to 13, 2 to 15, and 3 or more to 16. Index 1 gives
   * 14, or 15 when twoChoice is on, so a two-row menu shows keys 13 and 15.
   */
  private static String getLabelForIndex(int index)
  {
    int key;
    if (index == 0)
    {
      key = 13;
    }
    else if (index == 1)
    {
      key = GameConfig.twoChoice ? 15 : 14;
    }
    else if (index == 2)
    {
      key = 15;
    }
    else
    {
      key = 16;
    }
    return Strings.get(key);
  }

  /**
   * Fills screen 1 as splash number message.index. Indexes 0 to 2 show an image for 3 seconds
   * before replacing the screen with the next splash. An image that cannot be preloaded is skipped
   * at once by returning false. Past the last index, the language screen is queued.
   */
  private boolean startSplash(ItemList screen, Message message)
  {
    int i = message.index;
    setWaitSpriteVisible(true);
    if (i >= 0 && i < this.splashIds.length && i < this.splashColors.length)
    {
      screen.state = 2;
      screen.color = this.splashColors[i];
      screen.background = this.splashIds[i];

      // Blocks the game thread until the canvas is visible, so the 3-second timeout starts only
      // once the splash can be seen.
      while (this.hidden)
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
      }

      // Splash background 5 is shown only when help is supported. Without it, splash 2 goes
      // straight on to index 3 and so to the language screen.
      if (this.resourceCache.preload(screen.background) != null &&
          (5 != screen.background || GameConfig.supportsHelp()))
      {
        screen.pendingOp = new Message(5, 1, i + 1);
        screen.setTimeout(3000L);
        screen.setStyle(1, 1, 2, 0, 0, 0);

        // When the preload flag is set, the splash time is used to load the main menu art (after
        // splash 0) and arrow sprites (after splash 1).
        if (Platform.getFlag("MAM-Preload-GFX-During-Splash", false))
        {
          switch (i)
          {
            case 0:
              Platform.log(">>>TRying to preload on splash 0");
              this.resourceCache.getImage(15);
              this.resourceCache.preload(1);
              break;
            case 1:
              this.resourceCache.getSprite(2);
              this.resourceCache.getSprite(3);
              this.resourceCache.getSprite(15);
              this.resourceCache.getSprite(16);
              this.resourceCache.getSprite(17);
              this.resourceCache.preload(0);
              this.resourceCache.getImage(14);
              Platform.log(">>>TRying to preload on splash 1");
              break;
            default:
              Platform.log(">>>TRying to preload on splash ??");
              break;
          }
        }
        return true;
      }
      enqueueMessage(new Message(5, 1, i + 1));
      return false;
    }

    // showError keeps input blocked and the busy text up until screen 6, the language screen,
    // becomes current.
    showError = true;
    if (GameConfig.preloadGfx)
    {
      this.resourceCache.lock(this.renderToken);
      ResourceCache.flush();
    }
    enqueueMessage(new Message(5, 6));
    return false;
  }

  /**
   * Picks a word pair for the current language and replaces every occurrence in the help text.
   * Language 0 and any unlisted language use the English pair.
   */
  private String localizeSoftKeys(String text)
  {
    String search = "the left soft key";
    String replacement = "the right soft key";

    switch (Strings.language())
    {
      case 1:
        search = "gauche";
        replacement = "douce";
        break;
      case 2:
        search = "linken";
        replacement = "richtige";
        break;
      case 3:
        search = "sinistra";
        replacement = "giusta";
        break;
      case 4:
        search = "izquierda";
        replacement = "derecha";
        break;
      default:
        break;
    }

    return replaceText(text, search, replacement);
  }

  /**
   * Turns high-level commands into soft key presses: BACK and EXIT become -6, OK and ITEM become
   * -7, and other types do nothing.
   */
  public final void commandAction(Command command,
                                  Displayable displayable)
  {
    switch (command.getCommandType())
    {
      case Command.BACK:
        this.keyPressed(-6);
        return;
      case Command.OK:
      case Command.ITEM:
        this.keyPressed(-7);
        break;
      case Command.EXIT:
        this.keyPressed(-6);
        return;
      default:
        break;
    }
  }

  /**
   * Carries out one message. Types 2, 3 and 5 build a screen and replace the stack, push onto it,
   * or swap the top. Types 4, 6 and 100 walk the parent chain. 7 to 10 move the selection or go
   * back, and 13 writes a setting. 17, 68 and 69 end, pause and resume songs, and 15 and 67 exit.
   * Unknown types throw.
   */
  private synchronized void handleMessage(Message message)
  {
    if (message == null)
    {
      return;
    }

    GameScene overlay = ItemList.activeOverlay;

    switch (message.type)
    {
      case 0:
        return;

      case 1:
      {
        // Type 1 raises the Error stored under key 15, or a new Error with the text under key 3.
        Error error = (Error) message.get(15);
        String text = (String) message.get(3);
        if (error != null)
        {
          throw error;
        }
        if (text != null)
        {
          throw new Error(text);
        }
        throw new Error();
      }

      case 2:
      case 3:
      case 5:
      {
        System.gc();
        Runtime.getRuntime().freeMemory();
        try
        {
          // createScreen returns null when that id only queues another message, and then nothing
          // changes here.
          ItemList screen = createScreen(message);
          if (screen == null)
          {
            return;
          }

          // A push (3) stacks the new screen on the current one. A swap (5) gives it the current
          // screen's parent and stops any song first. A root (2) has no parent.
          if (3 == message.type)
          {
            if (this.currentScreen != null)
              screen.parent = this.currentScreen;
          }
          else if (5 == message.type)
          {
            if (this.currentScreen != null)
            {
              if (ItemList.activeOverlay != null && (this.currentScreen.type == 163 || this.currentScreen.type == 148))
              {
                ItemList.activeOverlay.stopMusic();
                ItemList.activeOverlay.destroyPlayer(true);
              }
              screen.parent = this.currentScreen.parent;
            }
          }
          else if (2 == message.type)
          {
            this.currentScreen = screen;
          }
          // Layout runs before the screen becomes current, so paint never sees an unlaid screen.
          screen.layout(this.screenBuffer, this.textMargin, this.resourceCache);

          if (screen.type == 3)
          {
            screen.selectIndex(this.cursorIndex);
          }

          this.currentScreen = screen;

          // The rebuild runs after the new screen is current, so it starts from the new top of the
          // stack.
          if (this.rebuildPending)
          {
            this.rebuildScreenStack();
            this.rebuildPending = false;
          }
        }
        finally
        {
          System.gc();
          Runtime.getRuntime().freeMemory();
        }
        break;
      }

      case 4:
      {
        // Pops screens until one's mode shares a bit with the mask. The main menu has mode -1 and
        // stops every mask; screen 80 has mode 0x10000000, so message (4, 0x10000000) pops back to
        // the options screen.
        int mask = message.param;
        if (this.currentScreen != null && ItemList.activeOverlay != null)
        {
          ItemList.activeOverlay.stopMusic();
          ItemList.activeOverlay.destroyPlayer(true);
        }
        while (this.currentScreen != null && 0 == (mask & this.currentScreen.mode))
        {
          this.currentScreen = this.currentScreen.parent;
        }
        break;
      }

      case 6:
      {
        // Target 0 pops one screen. Any other target pops to the nearest screen of that type, and
        // if none is found a new main menu is queued.
        int target = message.param;
        if (this.currentScreen != null && ItemList.activeOverlay != null)
        {
          ItemList.activeOverlay.stopMusic();
          ItemList.activeOverlay.destroyPlayer(true);
        }
        if (target == 0 && this.currentScreen != null)
        {
          this.currentScreen = this.currentScreen.parent;
          return;
        }
        while (this.currentScreen != null && target != this.currentScreen.type)
        {
          this.currentScreen = this.currentScreen.parent;
        }
        if (this.currentScreen == null)
        {
          enqueueMessage(new Message(3, 3));
          return;
        }
        break;
      }

      case 7:
      case 8:
      case 9:
      {
        if (this.currentScreen == null)
        {
          return;
        }
        // 7 moves up one, 8 moves down one, and 9 jumps to param; on the main menu, the index
        // actually chosen is kept in cursorIndex.
        int selected = this.currentScreen.getSelectedIndex();
        int target;
        if (7 == message.type)
        {
          target = selected - 1;
        }
        else if (8 == message.type)
        {
          target = selected + 1;
        }
        else
        {
          target = message.param;
        }
        int index = this.currentScreen.selectIndex(target);
        if (3 == this.currentScreen.type)
        {
          this.cursorIndex = index;
          return;
        }
        break;
      }

      case 10:
        if (this.currentScreen == null)
        {
          return;
        }
        enqueueMessage(this.currentScreen.getBackCommand());
        return;

      case 13:
      {
        // param names the setting and key 2 holds its value; a missing value clears the setting.
        int setting = message.param;
        Object value = message.get(2);
        if (value == null)
        {
          Settings.clear(setting);
          return;
        }
        Settings.put(setting, value);
        return;
      }

      case 15:
        System.out.println("bbb");
        this.midlet.destroyApp(true);
        return;

      case 16:
        return;

      // Ends a song. The player is stopped first. If the game was paused, the pause menu opens.
      // Otherwise the score is recorded, a Loader thread runs, the scene fields are reset and the
      // results screen is pushed. This branch reads the scene, so it needs an active overlay.
      case 17:
        transitioning = true;
        if (overlay != null)
        {
          overlay.stopMusic();
          overlay.destroyPlayer(true);
        }
        if (paused)
        {
          enqueueMessage(new Message(3, 242));
          paused = false;
        }
        else
        {
          PlayerStats stats = overlay.getHud();
          scoreTracker.record(overlay.chartSource, overlay.songLevel,
                              stats.points, (byte) stats.getStars(),
                              stats.getStreak(), overlay.venueId, (byte) overlay.offset,
                              overlay.mod);
          startLoader();

          this.sceneBytes = null;
          this.sceneOffset = 0;
          this.sceneCursor = 0;
          this.sceneData = null;
          this.sceneState = 0;
          this.sceneFlags = 0;
          this.sceneLabel = null;
          this.localSource = null;
          this.venueIndex = -1;
          this.songIndex = 1;
          Platform.collect();
          enqueueMessage(new Message(3, 164));

          if (scoreTracker.dirty != 0)
          {
            scoreTracker.dirty = 0;
          }
        }
        transitioning = false;
        return;

      case 67:
        GameConfig.exitMessage = (String) message.get(31);
        this.midlet.destroyApp(true);
        return;

      // Pausing saves the scene's source, venue and song only when setting 14 is on, which the
      // main menu's Play item sets. Message 17 then sees paused and opens screen 242.
      case 68:
        paused = true;
        if (overlay != null && Settings.isOn(14))
        {
          this.resumeSource = overlay.chartSource;
          this.resumeVenue = overlay.venueId;
          this.resumeSongIndex = overlay.songId;
        }
        enqueueMessage(new Message(17));
        return;

      // Resuming re-parents the current screen to the main menu and then pushes song screen 163
      // again with the saved venue and song. The saved data is cleared first.
      case 69:
      {
        Message resume = new Message(100, 3);
        resume.action = new Message(3, 163, this.resumeVenue, this.resumeSongIndex).put(5, this.resumeSource);
        this.resumeSource = null;
        this.resumeVenue = -1;
        this.resumeSongIndex = -1;
        enqueueMessage(resume);
        return;
      }

      // Only marks the stack for a rebuild; this happens when the next screen is pushed or
      // swapped.
      case 71:
        this.rebuildPending = true;
        return;

      case 72:
        this.rebuildPending = true;
        enqueueMessage(new Message(45));
        return;

      case 80:
        setLanguage(message.param);
        this.loadSoftKeys();
        return;

      // Re-parents the current screen. Param 0 skips one ancestor. Otherwise the parent becomes
      // the nearest ancestor of that type, or the root if none matches. On the results screen,
      // (100, 160) skips the song and song-select screens so the next swap lands under the
      // difficulty menu.
      case 100:
      {
        int target = message.param;
        if (this.currentScreen != null && null != this.currentScreen.parent)
        {
          if (target == 0)
          {
            this.currentScreen.parent = this.currentScreen.parent.parent;
            return;
          }
          ItemList scan;
          for (scan = this.currentScreen.parent; scan.parent != null && target != scan.type; scan = scan.parent)
          {
          }
          this.currentScreen.parent = scan;
          return;
        }
        break;
      }

      default:
        throw new Error("bogus opcode: " + message.type);
    }
  }

  /**
   * Walks the text and inserts a newline before a character once the run since the last space or
   * newline passes 10. The run counts the space itself, so a word at the very start breaks after
   * 11 letters and later words after 10. For example, "abcdefghijklmno" becomes
   * "abcdefghijk\nlmno".
   */
  private static String wrapText(String text, int limit)
  {
    StringBuffer buffer = new StringBuffer(text);
    int run = 0;
    for (int i = 0; i < buffer.length(); i++)
    {
      if (buffer.charAt(i) != ' ' && buffer.charAt(i) != '\n')
      {
        if (run > 10)
        {
          buffer.insert(i, '\n');
          run = 0;
        }
      }
      else
      {
        run = 0;
      }
      run++;
    }
    return buffer.toString();
  }

  /**
   * Makes a new screen for message.param. It applies default style, palette and soft-key layout,
   * then a per-id block. It returns null when that block queued another message instead, and
   * throws on an unknown id.
   */
  private ItemList createScreen(Message message)
  {
    int screenId = message.param;

    ItemList screen = new ItemList(screenId);
    System.gc();
    this.clearLoadingSprite(false);

    screen.setSoftKeySprite(this.softKeysSprite);
    screen.background = 0;
    screen.color = 0x80FF80;
    screen.setStyle(0, 1, 2, 0, 0, 2);

    // Screens 147 and 149 get their own palettes; all others use palette A.
    switch (screen.type)
    {
      case 147:
        screen.setPalette(GameConfig.styleC(0), GameConfig.styleC(1), GameConfig.styleC(2));
        break;
      case 149:
        screen.setPalette(GameConfig.styleB(0), GameConfig.styleB(1), GameConfig.styleB(2));
        break;
      default:
        screen.setPalette(GameConfig.styleA(0), GameConfig.styleA(1), GameConfig.styleA(2));
        break;
    }

    screen.setSoftKeyLayout(6, 7,
                            this.screenBuffer.height / 2 + GameConfig.softKeyTop(),
                            this.screenBuffer.height - GameConfig.softKeyBottom(),
                            this.screenBuffer.width / 2 + GameConfig.softKeyCenterOffset());
    // The content height leaves room for the soft key strip, less one text line of font 1.
    if (this.softKeysImage != null)
    {
      screen.setBounds(GameConfig.leftMargin(), GameConfig.topMargin(), GameConfig.rightEdge() - GameConfig.leftMargin(),
                       this.screenBuffer.height - GameConfig.topMargin() - 4 - this.softKeysImage.getFrameHeight() + screen.getFontHeight(1));
    }

    switch (screenId)
    {
      case 1:
        if (!startSplash(screen, message))
        {
          return null;
        }
        break;

      // Exit splash: after 3 seconds, pendingOp (message 15) destroys the app. With buy-in-menu,
      // the left soft key exits at once and the right one exits through the buy link.
      case 2:
      {
        screen.setStyle(1, 2, 2, 0, 0, 0);
        screen.state = 2;
        screen.setContentOffset(0, 0);
        screen.background = 5;
        screen.color = this.splashColors[0];
        screen.pendingOp = new Message(15);
        Message buyMessage = new Message(67);
        if (buyInMenu)
        {
          buyMessage.put(31, GameConfig.buyUrl);
        }
        if (buyInMenu)
        {
          screen.setLeftSoftKey(menuLabel, screen.pendingOp);
          screen.setRightSoftKey(Strings.get(2), buyMessage);
        }
        else
        {
          screen.setRightSoftKey(Strings.get(2), new Message(0));
          screen.setLeftSoftKey("", screen.pendingOp);
        }
        screen.setTimeout(3000L);
        screen.setLineHeight(this.screenBuffer.lineHeight());
        if (GameConfig.screenProfile == 5)
        {
          screen.addLabel(Strings.get(143), this.screenBuffer.width / 2,
                          this.screenBuffer.height - screen.lineHeight - screen.lineHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else
        {
          Strings.get(143);
          screen.addLabel("", this.screenBuffer.width / 2, this.screenBuffer.height - 2 * screen.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        screen.setStatusText("");
        break;
      }

      // Main menu. mode -1 makes it stop every pop of type 4, and its list sits between the header
      // image and the scroll marker. Play pushes 160 directly when setting 5 is set, and otherwise
      // through 87 and 89, which pass straight on to 160. Either way, settings 11 and 14 are set
      // afterward.
      case 3:
      {
        if (!mainMenuReached)
        {
          mainMenuReached = true;
        }
        screen.mode = -1;
        screen.scrollable = true;
        screen.background = 1;
        screen.setStyle(1, 1, 2, 2, 1, 2);
        screen.addSprite(0);
        if (GameConfig.isDemo)
        {
          screen.setHeading(Strings.get(161));
        }
        else
        {
          screen.clearHeading();
        }
        screen.addSprite(16);
        screen.addSprite(17);
        screen.addFlags(1);
        int height = this.resourceCache.getImage(14).getHeight();
        int top = this.screenBuffer.height - height;
        Sprite marker;
        int bottom;
        if ((marker = this.resourceCache.getSprite(15)) != null)
        {
          bottom = top - (marker.imageSet.getFrameSize(0, 0) / 2 + 4);
        }
        else
        {
          bottom = top - GameConfig.menuBottomMargin();
        }
        screen.setBounds(0, height, 0, bottom);
        Sprite arrow;
        if ((arrow = this.resourceCache.getSprite(17)) != null)
        {
          screen.setSoftKeyLayout(6, 7, 0, 0, arrow.x - arrow.imageSet.getFrameWidth() / 2);
        }
        else if (GameConfig.screenProfile == 3)
        {
          screen.setSoftKeyLayout(6, 7, 0, 0, this.screenBuffer.width * 7 / 8);
        }
        else
        {
          screen.setSoftKeyLayout(6, 7, 0, 0, this.screenBuffer.width * 3 / 4);
        }
        Message play;
        if (null != Settings.get(5))
        {
          play = new Message(3, 160);
        }
        else
        {
          play = new Message(3, 87);
        }
        play.action = new Message(13, 11);
        play.action.put(2, Settings.OFF);
        play.action.action = new Message(13, 14);
        play.action.action.put(2, Settings.ON);
        screen.addItem(Strings.get(3), play);
        Message buyScreen = null;
        if (GameConfig.isDemo)
        {
          buyScreen = new Message(3, 98, 1);
        }
        if ((GameConfig.supportsHelp() || GameConfig.hasUpsell()) && GameConfig.isDemo)
        {
          screen.addItem(Strings.get(4), buyScreen);
        }
        if (GameConfig.mixtUrl != null && GameConfig.mixtUrl.length() > 0)
        {
          screen.addItem(Strings.get(28), GameConfig.isDemo ? buyScreen : new Message(3, 97));
        }
        screen.addItem(Strings.get(6), new Message(3, 80));
        screen.addItem(Strings.get(84), new Message(3, 121));
        String aboutLabel = Strings.get(18);
        Message about = new Message(3, 86);
        System.gc();
        String credits = Strings.get(122);
        int indexOf;
        if ((indexOf = credits.indexOf("guitarheromobile")) >= 0)
        {
          credits = credits.substring(0, indexOf) + "guitar heromobile" + credits.substring(indexOf + 16, credits.length());
        }
        about.put(4, Strings.get(18));
        // The about text is built from application properties and strings. Key 28 tells screen 86
        // it was opened from a menu, so it gets no timed return.
        about.put(18, Platform.getProperty("MIDlet-Name") + "\n" + Strings.get(37) + ": "
                  + Platform.getProperty("MIDlet-Version")
                  + (GameConfig.isDemo ? " " + Strings.get(160) + "\n" : "\n")
                  + Strings.get(38) + ": " + Platform.getProperty("MIDlet-Vendor") + "\n\n" + credits);
        about.put(28, Settings.ON);
        screen.addItem(aboutLabel, about);
        if (buyInMenu)
        {
          screen.addItem(menuLabel, new Message(3, 96));
        }
        screen.addItem(Strings.get(2), new Message(3, 4));
        screen.secondaryCommand = new Message(0);
        screen.rightKey = new Message(0);
        screen.setTitleIndex(1);
        break;
      }

      // Exit confirmation: yes swaps to the exit splash (screen 2), and no or back pops one level.
      case 4:
      {
        screen.insertLine(Strings.get(2), GameConfig.titleHeight());
        screen.secondaryCommand = new Message(6);
        Message confirm = new Message(5, 2);
        screen.addTextItemWithFlags(Strings.get(124), 1);
        screen.addSeparator(screen.getFontHeight(1));
        screen.addItem(Strings.get(10), confirm);
        screen.addItem(Strings.get(11), screen.secondaryCommand);
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // Sound question: the two rows swap to screen 7 with index 2 (on) or 1 (off). A question
      // wider than 65 pixels breaks at its first space.
      case 5:
      {
        screen.background = -1;
        screen.addSprite(0);
        screen.addSprite(16);
        screen.addSprite(17);
        screen.addSprite(2);
        screen.addSprite(3);
        screen.addFlags(1);
        screen.setContentOffset(0, this.resourceCache.getImage(14).getHeight() + 4);
        screen.setTitleIndex(1);
        String question = Strings.get(7);
        if (ItemList.fonts[screen.fontIndex].stringWidth(question) > 65)
        {
          int indexOf = question.indexOf(" ");
          question = question.substring(0, indexOf) + "\n" + question.substring(indexOf);
        }
        screen.setHeading(question);
        Message soundOn = new Message(5, 7, 2);
        screen.addItem(Strings.get(10), soundOn);
        screen.addItem(Strings.get(11), new Message(5, 7, 1));
        screen.setStyle(1, 1, 2, 1, 1, 2);
        setWaitSpriteVisible(false);
        break;
      }

      // Loads stars, picks and soft keys once, then offers a language list. With only one
      // language, it sets language 0 and goes straight to the sound question.
      case 6:
      {
        if (GameConfig.preloadGfx)
        {
          this.resourceCache.lock(this.renderToken);
          ResourceCache.flush();
        }
        if (this.staron == null)
        {
          this.staron = ImageSet.load("staron", 1, 1);
          this.staroff = ImageSet.load("staroff", 1, 1);
          if (this.staroff == null)
          {
            this.staroff = this.staron;
          }
        }
        if (this.picksImage == null)
        {
          this.picksImage = ImageSet.load("picks", 14, 1);
          this.pickSprites = new Sprite[14];
          for (int i1 = 0; i1 < 14; i1++)
          {
            if (this.picksImage != null)
            {
              int y = this.picksImage.getFrameHeight() / 2;
              this.pickSprites[i1] = new Sprite(this.picksImage, this.screenBuffer.width / 2, y, -1);
              this.pickSprites[i1].frame = i1;
            }
          }
        }
        this.loadSoftKeys();
        screen.setSoftKeySprite(this.softKeysSprite);
        Message next = new Message(5, 5);
        if (Strings.LANGUAGES.length == 1)
        {
          setLanguage(0);
          this.enqueueMessage(next);
          return null;
        }
        screen.background = -1;
        screen.addSprite(16);
        screen.addSprite(17);
        screen.addFlags(1);
        screen.setContentOffset(0, this.screenBuffer.height / 4);
        // Each row switches language with message 80 and then swaps to the sound question.
        for (int i2 = 0; i2 < Strings.LANGUAGES.length; i2++)
        {
          Message choose = new Message(80, i2);
          choose.action = next;
          screen.addItem(Strings.languageNames[0][i2], choose);
        }
        screen.setStyle(1, 1, 2, 1, 1, 2);
        setWaitSpriteVisible(false);
        screen.setTitleIndex(1);
        break;
      }

      // Stores the sound choice (index 2 means on) and moves arrow sprites 2 and 3 four pixels
      // outward. When sprite 3 exists, a hold note waits for sprite 2 before the main menu.
      // Otherwise the main menu is queued at once.
      case 7:
      {
        if (message.index == 2)
        {
          GameConfig.soundEnabled = true;
        }
        else
        {
          GameConfig.soundEnabled = false;
        }
        screen.background = 1;
        screen.addSprite(0);
        Sprite left;
        if ((left = this.resourceCache.getSprite(2)) != null)
        {
          left.offset(-4, 0);
        }
        Sprite right;
        if ((right = this.resourceCache.getSprite(3)) != null)
        {
          right.offset(4, 0);
        }
        screen.addSprite(16);
        screen.addSprite(17);
        screen.addSprite(2);
        screen.addSprite(3);
        screen.addFlags(1);
        screen.setContentOffset(0, this.resourceCache.getImage(14).getHeight() + 4);
        Message mainMenu = new Message(2, 3);
        if (right != null)
        {
          // wait for the sprite animation before moving on
          screen.holdNote = new Message(16, 1).put(8, new Integer(2)).put(21, mainMenu);
          break;
        }
        this.enqueueMessage(mainMenu);
        break;
      }

      case 67:
      {
        screen.background = 0;
        screen.insertLine(Strings.get(57), GameConfig.titleHeight());
        screen.addTextItemWithFlags(" ", 1);
        if (GameConfig.screenProfile != 3 && GameConfig.screenProfile != 2)
        {
          screen.setSoftKeyLayout(6, 7, this.screenBuffer.height / 2, 0, (this.screenBuffer.width << 3) / 9);
        }
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // Pick detail: a locked pick shows frame 12 instead of its own. Its name and text come from
      // keys 58 and 70 plus the index, and an unlocked pick adds string 153.
      case 68:
      {
        screen.insertLine(Strings.get(57), GameConfig.titleHeight());
        screen.addTextItemWithFlags(Strings.get(58 + message.index), 3);
        int pick = message.index;
        if (!scoreTracker.isPickUnlocked(pick))
        {
          pick = 12;
        }
        if (this.pickSprites[pick] != null)
        {
          if (GameConfig.screenProfile != 2)
          {
            if (GameConfig.screenProfile == 1)
            {
              this.pickSprites[pick].getWidth();
            }
            else
            {
              this.pickSprites[pick].getWidth();
            }
          }
          screen.addComponent(new DrawCommand(this.pickSprites[pick], 10, 0), 67);
        }
        screen.addSeparator(4);
        screen.addTextItemWithFlags(Strings.get(70 + message.index), 3);
        if (scoreTracker.isPickUnlocked(message.index))
        {
          screen.addSeparator(this.screenBuffer.lineHeight());
          screen.addTextItemWithFlags(Strings.get(153), 3);
        }
        screen.setCursorIndex(4);
        break;
      }

      // Options menu. Its mode bit 0x10000000 lets message 4 return to it.
      case 80:
      {
        screen.scrollable = true;
        screen.mode = 268435456;
        screen.insertLine(Strings.get(6), GameConfig.titleHeight());
        screen.addItem(Strings.get(83), new Message(3, 82));
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // Sound settings: index 1 turns sound off, index 2 on, and any other index keeps it. Each
      // row swaps this screen for a new one, so the checked row and status line follow the choice.
      case 82:
      {
        screen.insertLine(Strings.get(83), GameConfig.titleHeight());
        if (message.index == 1)
        {
          GameConfig.soundEnabled = false;
        }
        else if (message.index == 2)
        {
          GameConfig.soundEnabled = true;
        }
        Message soundOn = new Message(5, 82, 2);
        screen.addItemWithFlags(Strings.get(52), soundOn, GameConfig.soundEnabled ? 4096 : 0);
        screen.addItemWithFlags(Strings.get(53), new Message(5, 82, 1), GameConfig.soundEnabled ? 0 : 4096);
        screen.addTextItemWithFlags("\n" + Strings.get(107) + " " + (GameConfig.soundEnabled ? Strings.get(52) : Strings.get(53)), 1);
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // Generic text screen. Title key 4 falls back to "_", and the body from key 18 is padded
      // with blank lines. Without key 28, pendingOp pops back one level.
      case 86:
      {
        screen.setStyle(0, 2, 2, 0, 0, 0);
        String title = (String) message.get(4);
        String body = (String) message.get(18);
        boolean fromMenu = message.get(28) == Settings.ON;
        screen.insertLine(title != null ? title : "_", GameConfig.titleHeight());
        if (body != null)
        {
          screen.addText(" ");
          screen.addText(body);
          screen.addText(" ");
        }
        if (fromMenu)
        {
          screen.setCursorIndex(4);
          break;
        }
        screen.secondaryCommand = new Message(0);
        screen.pendingOp = new Message(6);
        screen.setTitleIndex(1);
        break;
      }

      case 87:
      case 88:
      {
        // Screen 87 only forwards to 89, which forwards to 160, so only 88 builds this page.
        if (87 == screen.type)
        {
          this.enqueueMessage(new Message(3, 89));
          return null;
        }
        // Leaving through pendingOp returns to the options screen and sets setting 5.
        screen.pendingOp = new Message(6, 80);
        screen.pendingOp.action = new Message(13, 5).put(2, Settings.ON);
        int[] labelIds = { 21, 22 };
        screen.background = 0;
        // Reads setting 4 unboxed, which relies on the constructor's default of 0.
        int option = ((Integer) Settings.get(4)).intValue();
        screen.setStyle(0, 1, 2, 0, 2, 2);
        Message back = new Message(6);
        if (screen.type == 88)
        {
          back.action = new Message(13, 5).put(2, Settings.ON);
        }
        screen.insertLine(Strings.get(92), GameConfig.titleHeight());
        int y = GameConfig.topMargin() + screen.getFontHeight(0);
        int margin = 20;
        if (GameConfig.screenProfile == 5 || GameConfig.screenProfile == 4)
        {
          margin = 80;
        }
        Sprite leftArrow;
        int x;
        if ((leftArrow = this.resourceCache.getSprite(16)) != null)
        {
          x = leftArrow.x + leftArrow.imageSet.getFrameWidth() / 2;
        }
        else
        {
          x = margin;
        }
        Sprite rightArrow = this.resourceCache.getSprite(17);
        // Setting 4 selects one of two options (0 or 1). The left arrow key steps down, the right one
        // steps up, and each change reopens this screen so it redraws.
        if (option > 0)
        {
          if (rightArrow != null)
          {
            // Option 1 is right-aligned against the right arrow sprite, or against the margin
            // without one. With no arrow, margin 20 and a 40-pixel label, x is 128 − 20 − 40 = 68.
            x = rightArrow.x - rightArrow.imageSet.getFrameWidth() / 2 - fmenu.widthOf(fmenu.encode(Strings.get(labelIds[option])));
          }
          else
          {
            x = this.screenBuffer.width - margin - fmenu.widthOf(fmenu.encode(Strings.get(labelIds[option])));
          }
        }
        screen.setLabel(Strings.get(labelIds[option]), x, y);
        int pickImage = option == 0 ? 4 : 5;
        if (!Settings.isOn(7))
        {
          screen.addSprite(pickImage);
        }
        screen.addSprite(16);
        screen.addSprite(17);
        screen.addSprite(15);
        screen.addFlags(1);
        screen.addSprite(8);
        if (option > 0)
        {
          screen.leftArrowKey = new Message(13, 4);
          screen.leftArrowKey.put(2, new Integer(option - 1));
          screen.leftArrowKey.action = new Message(5, screen.type);
        }
        if (option < 1)
        {
          screen.rightArrowKey = new Message(13, 4);
          screen.rightArrowKey.put(2, new Integer(option + 1));
          screen.rightArrowKey.action = new Message(5, screen.type);
        }
        if (option > 0)
        {
          screen.addSprite(9);
        }
        if (option < 1)
        {
          screen.addSprite(10);
        }
        screen.secondaryCommand = back;
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      case 89:
      case 90:
      {
        // Screen 89 only forwards to 160, so only 90 builds this page.
        if (89 == screen.type)
        {
          this.enqueueMessage(new Message(3, 160));
          return null;
        }
        screen.pendingOp = new Message(6, 80);
        screen.secondaryCommand = new Message(6);
        screen.secondaryCommand.action = new Message(13, 3).put(2, Settings.ON);
        screen.pendingOp.action = new Message(13, 3).put(2, Settings.ON);
        screen.background = 0;
        screen.addSprite(16);
        screen.addSprite(17);
        screen.addFlags(1);
        screen.setHeading(Strings.get(94));
        screen.addText("");
        // Setting 2 runs from 0 to 3 and picks sprite 11 + option. Each arrow steps it by one and
        // swaps the screen to redraw, and at either end that arrow and its sprite are left out.
        Integer stored = (Integer) Settings.get(2);
        int option = stored == null ? 0 : stored.intValue();
        if (option > 0)
        {
          screen.leftArrowKey = new Message(13, 2);
          screen.leftArrowKey.put(2, new Integer(option - 1));
          screen.leftArrowKey.action = new Message(5, screen.type);
        }
        if (option < 3)
        {
          screen.rightArrowKey = new Message(13, 2);
          screen.rightArrowKey.put(2, new Integer(option + 1));
          screen.rightArrowKey.action = new Message(5, screen.type);
        }
        screen.addSprite((new int[] { 11, 12, 13, 14 })[option]);
        screen.addSprite(15);
        screen.addSprite(8);
        if (option > 0)
        {
          screen.addSprite(9);
        }
        if (option < 3)
        {
          screen.addSprite(10);
        }
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // Buy screen: yes exits through the buy link with message 67, and no pops one level.
      case 96:
      {
        screen.insertLine(menuLabel, GameConfig.titleHeight() - 5);
        screen.addTextItemWithFlags(Strings.get(35), 1);
        screen.addSeparator(screen.getFontHeight(1));
        Message buy = new Message(67);
        buy.put(31, GameConfig.buyUrl);
        screen.addItem(Strings.get(10), buy);
        screen.addSeparator(4);
        screen.addItem(Strings.get(11), new Message(6));
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // pendingOp exits the app and carries the link stored under key 31.
      case 97:
      {
        screen.insertLine(Strings.get(28), GameConfig.titleHeight());
        screen.addText(" ");
        screen.addTextItemWithFlags(Strings.get(36), 2);
        screen.addText(" ");
        System.out.println("hhhhhhj");
        screen.pendingOp = new Message(67).put(31, GameConfig.mixtUrl);
        screen.secondaryCommand = new Message(6);
        screen.setCursorIndex(5);
        screen.setTitleIndex(2);
        break;
      }

      // Demo end screen. Without any buy setup, it shows string 168 and returns to the main menu.
      // With a buy setup, it offers the buy link as pendingOp and the main menu as secondary.
      case 98:
      {
        screen.insertLine(Strings.get(158), GameConfig.titleHeight());
        if (message.index == 1)
        {
          screen.addTextItemWithFlags(Strings.get(162), 1);
          screen.addSeparator(screen.getFontHeight(1));
        }
        if (!buyOnExit && !buyInMenu)
        {
          if (GameConfig.screenProfile == 3)
          {
            screen.addText(" ");
          }
          screen.addTextItemWithFlags(Strings.get(168), 1);
          if (GameConfig.screenProfile == 3)
          {
            screen.addText(" ");
          }
          screen.pendingOp = new Message(2, 3);
          screen.setTitleIndex(1);
          break;
        }
        screen.addTextItemWithFlags(Strings.get(159), 1);
        screen.addText(" ");
        screen.addTextItemWithFlags(Strings.get(163), 1);
        screen.addText(" ");
        Message buy = new Message(67);
        buy.put(31, GameConfig.buyUrl);
        screen.secondaryCommand = new Message(2, 3);
        screen.pendingOp = buy;
        screen.setCursorIndex(5);
        screen.setTitleIndex(2);
        break;
      }

      // Help menu: the controls text is cut at "C/Back" when that appears after the first
      // character. The how-to text adds a link line when a link is configured and a buy line when
      // buy-in-menu is set.
      case 121:
      {
        screen.mode = 536870912;
        screen.insertLine(Strings.get(84), GameConfig.titleHeight());
        Message controls = new Message(3, 86);
        controls.put(4, Strings.get(87));
        String help;
        int indexOf;
        if ((indexOf = (help = this.localizeSoftKeys(Strings.get(108))).indexOf("C/Back")) > 0)
        {
          help = help.substring(0, indexOf);
        }
        controls.put(18, help);
        controls.put(28, Settings.ON);
        screen.addItem(Strings.get(87), controls);
        StringBuffer buffer = new StringBuffer();
        buffer.append(Strings.get(113));
        if (GameConfig.mixtUrl != null && GameConfig.mixtUrl.length() > 0)
        {
          buffer.append(Strings.get(116));
        }
        buffer.append(Strings.get(119));
        if (buyInMenu)
        {
          if (GameConfig.isDemo)
          {
            buffer.append(wrapText(menuLabel, 10) + Strings.get(164));
          }
          else
          {
            buffer.append(wrapText(menuLabel, 10) + Strings.get(120));
          }
        }
        Message howTo = new Message(3, 86);
        howTo.put(4, Strings.get(89));
        howTo.put(18, buffer.toString());
        howTo.put(28, Settings.ON);
        screen.addItem(Strings.get(89), howTo);
        screen.setCursorIndex(4);
        screen.setTitleIndex(1);
        break;
      }

      // Song screen: state 1 sends input to the soft key map. The song font and locked cache are
      // in place before the scene loads, and a failed scene leaves the overlay null with the error
      // screen queued.
      case 148:
      case 163:
      {
        inSong = true;
        screen.state = 1;
        this.screenBuffer.setFont(songFont);
        this.screenBuffer.useFont(songFont);
        this.resourceCache.lock(this.renderToken);
        Platform.collect();
        this.selectedVenue = message.index;
        this.selectedSong = message.subIndex;
        SongList songList = (SongList) message.get(5);
        ItemList.activeOverlay = this.createScene(this.screenBuffer, songList, this.selectedVenue, this.selectedSong, false,
                                                  this.sceneRules, this.tickTimer);
        break;
      }

      case 160:
        buildMainMenu(screen, message);
        break;

      case 161:
        buildSongSelect(screen, message);
        break;

      // Results screen. It reads the active scene, so it needs one. Three or more stars are drawn
      // as art, and fewer show string 145. Demo builds go back to the main menu and then the demo
      // end screen. Full builds return to the difficulty menu and reopen song select with a fresh
      // local list.
      case 164:
      {
        GameScene scene = ItemList.activeOverlay;
        PlayerStats stats = scene.getHud();
        String songTitle = scene.chartSource.getDisplayName(scene.venueId, scene.songId);
        boolean compact = GameConfig.screenProfile == 3;
        screen.insertLine(Strings.get(54) + " " + Strings.get(41), GameConfig.titleHeight());
        screen.addText(songTitle);
        if (GameConfig.screenProfile != 2)
        {
          screen.addSeparator(screen.getFontHeight(1));
        }
        if (compact)
        {
          screen.addTextItemWithFlags(Strings.get(42) + ":", 1);
          screen.addTextItemWithFlags("" + stats.points, 1);
        }
        else
        {
          screen.addText(Strings.get(42) + ": " + stats.points);
        }
        if (compact)
        {
          screen.addTextItemWithFlags(Strings.get(43) + ":", 1);
          screen.addTextItemWithFlags(stats.getPercent() + "%", 1);
        }
        else
        {
          screen.addText(Strings.get(43) + ": " + stats.getPercent() + "%");
        }
        if (compact)
        {
          screen.addTextItemWithFlags(Strings.get(95) + ":", 1);
          screen.addTextItemWithFlags("" + stats.getStreak(), 1);
        }
        else
        {
          screen.addText(Strings.get(95) + ": " + stats.getStreak());
        }
        int stars;
        if ((stars = stats.getStars()) >= 3)
        {
          if (this.staron != null)
          {
            if (GameConfig.screenProfile == 0 || GameConfig.screenProfile == 4)
            {
              screen.addSeparator(menuFontHeight);
            }
            screen.addComponent(new DrawCommand(this.staron, this.staron, stars, stars, 0, 0, this.staron.getFrameHeight() / 2),
                                0x42 | (compact ? 1 : 0));
          }
        }
        else
        {
          screen.addTextItemWithFlags(Strings.get(145), 1);
        }
        if (compact)
        {
          screen.addText(" ");
        }
        transitioning = true;
        ItemList.release(this.renderToken);
        if (GameConfig.isDemo)
        {
          screen.pendingOp = new Message(2, 3);
        }
        else
        {
          screen.pendingOp = new Message(100, 160);
        }
        if (GameConfig.isDemo)
        {
          screen.pendingOp.action = new Message(5, 98);
        }
        else
        {
          screen.pendingOp.action = new Message(5, 161).put(5, this.loadLocalSongList());
        }
        screen.setTitleIndex(1);
        screen.secondaryCommand = new Message(0);
        transitioning = false;
        break;
      }

      // Unlock notice for pick message.index. When the sprite exists, it is framed by gaps of half
      // its width plus 4, except on screen profile 2.
      case 165:
      {
        screen.color = this.splashColors[0];
        screen.insertLine(Strings.get(139), GameConfig.titleHeight());
        int pick = message.index;
        screen.addText(Strings.get(140));
        if (this.pickSprites[pick] != null)
        {
          int gap = 4;
          if (GameConfig.screenProfile != 2)
          {
            gap = 4 + this.pickSprites[pick].getWidth() / 2;
          }
          screen.addSeparator(gap);
          screen.addComponent(new DrawCommand(this.pickSprites[pick], 10, 0), 67);
          screen.addSeparator(gap);
        }
        screen.addText(Strings.get(141) + Strings.get(58 + message.index) + Strings.get(142));
        screen.secondaryCommand = new Message(0);
        screen.pendingOp = new Message(6);
        screen.setTitleIndex(1);
        break;
      }

      // Message screen: the title comes from key 4 and the body from key 18. Index 0 pops one
      // screen; any other index becomes a mask for message 4.
      case 240:
      {
        if (this.currentScreen != null && ItemList.activeOverlay != null)
        {
          ItemList.activeOverlay.stopMusic();
          ItemList.activeOverlay.destroyPlayer(true);
        }
        String title = (String) message.get(4);
        String body = (String) message.get(18);
        screen.color = 0;
        screen.background = 0;
        screen.borderColor = 0;
        screen.setStyle(0, 2, 2, 1, 0, 1);
        screen.insertLine(title, GameConfig.titleHeight());
        screen.addText(" ");
        screen.addTextItemWithFlags(body, 3);
        screen.addText(" ");
        int target = message.index;
        if (target == 0)
        {
          screen.pendingOp = new Message(6);
        }
        else
        {
          screen.pendingOp = new Message(4, target);
        }
        screen.secondaryCommand = new Message(0);
        screen.setKeyCommand(1, screen.pendingOp);
        break;
      }

      // Pause menu. Resume re-parents to the main menu and then replays the saved song. Quit swaps
      // to the main menu, and sound settings and controls are offered as well.
      case 242:
      {
        transitioning = true;
        ItemList.release(this.renderToken);
        screen.background = 0;
        screen.insertLine(Strings.get(135), GameConfig.titleHeight());
        Message resume = new Message(100, 3);
        resume.action = new Message(69);
        screen.addItem(Strings.get(136), resume);
        screen.addItem(Strings.get(19), new Message(5, 3));
        screen.addItem(Strings.get(83), new Message(3, 82));
        Message controls = new Message(3, 86);
        controls.put(4, Strings.get(87));
        String help;
        int indexOf;
        if ((indexOf = (help = this.localizeSoftKeys(Strings.get(108))).indexOf("C/Back")) > 0)
        {
          help = help.substring(0, indexOf);
        }
        controls.put(18, help);
        controls.put(28, Settings.ON);
        screen.addItem(Strings.get(87), controls);
        screen.secondaryCommand = new Message(0);
        screen.setTitleIndex(1);
        transitioning = false;
        break;
      }

      default:
        throw new Error("  bogus newScreenID: " + screenId + " (0x" + Integer.toHexString(screenId) + ")");
    }

    // An empty plain screen that asked for background -1 falls back to background 1.
    if (-1 == screen.background && screen.state == 0 && 0 == screen.getItemCount())
    {
      screen.background = 1;
    }
    return screen;
  }

  /**
   * Pops any song screens (state 1) from the top and flushes the cache. It then makes sure the
   * stack bottoms out in a main menu, either appended under the last screen or made current when
   * the stack is empty.
   */
  private void rebuildScreenStack()
  {
    while (this.currentScreen != null && 1 == this.currentScreen.state)
    {
      this.currentScreen = this.currentScreen.parent;
    }
    ResourceCache.flush();
    boolean hasMenu = false;
    ItemList last = null;
    for (ItemList screen = this.currentScreen; screen != null; screen = screen.parent)
    {
      last = screen;
      if (3 == screen.type)
      {
        hasMenu = true;
      }
    }
    // make sure the main menu sits at the bottom of the stack
    if (!hasMenu)
    {
      ItemList menu = createScreen(new Message(2, 3));
      menu.layout(this.screenBuffer, this.textMargin, this.resourceCache);
      menu.selectIndex(this.cursorIndex);
      if (last == null)
      {
        this.currentScreen = menu;
        return;
      }
      last.parent = menu;
    }
  }

  /**
   * Queues a re-parent to the main menu and then a swap to a text screen (title 145, body 134).
   * Because key 28 is missing, that screen's pendingOp pops back one level.
   */
  private void showErrorScreen()
  {
    ResourceCache.flush();
    inSong = false;
    String body = Strings.get(134);
    Message message = new Message(100, 3);
    message.action = new Message(5, 86).put(4, Strings.get(145)).put(18, body);
    enqueueMessage(message);
  }

  /**
   * Drains both queues in order. After at least one message, it makes sure some screen is current
   * and repaints. A throwable stops the drain and is swallowed, leaving later messages for the
   * next pass. In both cases the cache is flushed, and a Loader starts when the stack has just
   * landed on a main menu with modified scores.
   */
  private void processMessages()
  {
    ItemList previousScreen = this.currentScreen;
    try
    {
      boolean handled = false;
      while (true)
      {
        Message message = dequeueMessage();
        if (message == null && this.currentScreen != null && this.currentScreen.scrollable)
        {
          message = dequeueDeferred();
        }
        if (message == null)
        {
          if (handled)
          {
            if (this.currentScreen == null)
            {
              handleMessage(new Message(3, 3));
            }
            if (GameConfig.formRepaint)
            {
              // When enabled, briefly showing an empty Form and then this canvas forces the
              // display to redraw it fully.
              Display.getDisplay(this.midlet).setCurrent(new Form(""));
              Display.getDisplay(this.midlet).setCurrent(this);
            }
            this.repaint();
          }
          break;
        }
        handled = true;
        handleMessage(message);
      }
    }
    catch (Throwable e)
    {
      ResourceCache.flush();
      if (previousScreen != this.currentScreen &&
          this.currentScreen != null &&
          3 == this.currentScreen.type &&
          ScoreTracker.modified)
      {
        startLoader();
      }
      return;
    }

    ResourceCache.flush();

    if (previousScreen != this.currentScreen &&
        this.currentScreen != null &&
        3 == this.currentScreen.type &&
        ScoreTracker.modified)
    {
      startLoader();
    }
  }

  /**
   * Shows a warning and pauses when the device turns away from the orientation its flag requires,
   * and clears the warning when it turns back. Portrait-only checks the canvas size, while
   * landscape-only checks the new size arguments.
   */
  public final void sizeChanged(int width, int height)
  {
    if (Platform.getFlag("HO-PORTRAIT-ONLY", false))
    {
      if (getWidth() > getHeight())
      {
        try
        {
          overlayMessage = Strings.get(170);
        }
        catch (Exception e)
        {
        }
        // Falls back to built-in text when string 170 is missing or the lookup throws.
        if (overlayMessage == null)
          overlayMessage = "Please return to Portrait mode.";
        orientationWarning = true;
        pauseGame();
        return;
      }
      orientationWarning = false;
      this.repaint();
      return;
    }
    if (Platform.getFlag("HO-LANDSCAPE-ONLY", false))
    {
      if (height > width)
      {
        overlayMessage = "Please return to\nLandscape mode.";
        orientationWarning = true;
        pauseGame();
        return;
      }
      orientationWarning = false;
      this.repaint();
    }
  }

  /**
   * Each call starts a new Loader thread.
   */
  public static void startLoader()
  {
    new Thread(new Loader()).start();
  }

  /**
   * Reads record 1 in a fixed order: cookie, language index, settings block, scores, settings 2
   * and 4 as ints, then flags for settings 3 and 5. Any exception returns false, but steps already
   * applied, such as the language, stay in effect.
   */
  private boolean restoreSavedState()
  {
    try
    {
      if (recordStore.getNumRecords() <= 0)
        return false;

      int i = recordStore.getRecordSize(1);
      byte[] record = new byte[i];
      if (recordStore.getRecord(1, record, 0) != i)
      {
        return false;
      }

      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      if (COOKIE != in.readInt())
      {
        return false;
      }
      setLanguage(in.readInt());
      Settings.read(in);
      scoreTracker.read(in, false);
      Settings.put(2, new Integer(in.readInt()));
      Settings.put(4, new Integer(in.readInt()));

      if (in.readBoolean())
        Settings.put(3, Settings.ON);

      if (in.readBoolean())
        Settings.put(5, Settings.ON);

      in.close();
      bytes.close();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Loads the six-frame soft key strip named after the language code's first two letters, falling
   * back to the English strip.
   */
  private void loadSoftKeys()
  {
    String softKeyName = "softkeys_" + Strings.LANGUAGES[Strings.language()].substring(0, 2);
    System.out.println("str = " + softKeyName);
    this.softKeysImage = ImageSet.load(softKeyName, 6, 1);
    menuLabel = Strings.get(167);
    if (this.softKeysImage == null)
    {
      this.softKeysImage = ImageSet.load("softkeys_en", 6, 1);
    }
    menuLabel = Strings.get(167);
    this.softKeysSprite = new Sprite(this.softKeysImage, 0, 0, -1);
  }

  /**
   * Loads strings only when the index changes, then works out the buy setup again. The buy options
   * turn on only when HO-BuySetup and a per-language URL are both present; "menu" or "exit"
   * anywhere in the lowercased setup enable them. For example, "Menu,Exit" sets both.
   */
  private static void setLanguage(int param)
  {
    String label = null;
    if (param >= 0 && param < Strings.LANGUAGES.length)
    {
      label = Strings.LANGUAGES[param];
    }
    if (Strings.languageIndex != param)
    {
      Strings.load("/language", label, -1);
      Strings.languageIndex = param;
    }
    buyInMenu = false;
    buyOnExit = false;

    String localString = Platform.getProperty("HO-BuySetup");
    String url = Platform.getProperty("HO-URL-" + Strings.LANGUAGES[Strings.languageIndex]);
    String label2 = Platform.getProperty("HO-Label-" + Strings.LANGUAGES[Strings.languageIndex]);

    if (localString != null && url != null)
    {
      String setup = localString.toLowerCase();
      GameConfig.buyUrl = url;
      if (label2 == null)
      {
        menuLabel = Strings.get(167);
      }
      else
      {
        menuLabel = Platform.localize(label2);
      }
      for (int i = 0; i < setup.length() - 1; ++i)
      {
        if (setup.startsWith("menu", i))
          buyInMenu = true;
        if (setup.startsWith("exit", i))
          buyOnExit = true;
      }
    }
  }

  /**
   * Replaces the platform mapping with fixed codes: -1 to -5 give UP, DOWN, LEFT, RIGHT and FIRE.
   * All other keys return 0, so digit keys have no game action.
   */
  public final int getGameAction(int key)
  {
    switch (key)
    {
      case -5:
        return Canvas.FIRE;
      case -4:
        return Canvas.RIGHT;
      case -3:
        return Canvas.LEFT;
      case -2:
        return Canvas.DOWN;
      case -1:
        return Canvas.UP;
      default:
        return 0;
    }
  }
}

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
  public static boolean cheatEnabled = false;
  private String cheatInput = "";
  private int cheatIndex = 1;

  private static RealioCanvas instance = null;
  private static BitmapFont ftitle = null, fgame = null, fmenu = null, fsong2 = null;
  private BitmapFont activeFont = null;
  private static int menuFontHeight = 0;
  private final int softKeyHeight;

  private Realio midlet;
  private final Thread gameThread = new Thread(this);
  private final Thread heartbeatThread = new Thread(this);

  private ScreenBuffer screenBuffer;
  private TickTimer tickTimer = new TickTimer();
  private SoftKeyMap softKeyMap;
  public static final ScoreTracker scoreTracker = new ScoreTracker();

  private final int[] splashIds = { 3, 4, 5 };
  private final int[] splashColors = { 0, 0xFFFFFF, 0xFFFFFF };

  private ImageSet picksImage = null, softKeysImage = null, staroff = null, staron = null;
  private Sprite softKeysSprite = null;
  private static Sprite waitSprite = null, loadingSprite = null;
  private Sprite pickSprites[] = null;

  private ResourceCache resourceCache;
  private SceneRules sceneRules;

  private static boolean skipIntro = false;
  private static String currUrl = null;
  private static boolean mainMenuReached = false;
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
  private ItemList currentScreen = null;
  private int cursorIndex = 0;
  private boolean rebuildPending = false;
  private Object renderToken = new Object();
  private final Object queueLock = new Object();

  private Message queueHead = null, queueTail = null;
  private Message deferredHead = null;

  private static final Hashtable mimeExtensions;
  private static final String[] supportedMimeTypes;
  private static final String[] audioMimeTypes;
  public static RecordStore recordStore = null;

  private static final int COOKIE = 11;

  private long nextFlushTime = 0L;
  private boolean dirty = false;
  private boolean downloadAssets = true;
  private int selectedVenue = -1, selectedSong = -1;
  private byte[] sceneBytes = null;
  private int sceneOffset = 0, sceneCursor = 0;
  private byte[] sceneData = null;
  private int sceneState = 0, sceneFlags = 0;
  private String sceneLabel = null;
  private SongList localSource = null;
  private int venueIndex = -1, songIndex = -1;
  private SongList resumeSource = null;
  private int resumeVenue = -1, resumeSongIndex = -1;

  private static String overlayMessage = null;
  private static boolean orientationWarning = false;
  private static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int fontColors[][] = {{ 0xFFFFFF, 0x000000 }, { 0xFFFFFF, 0xFF0000 }, { 0x000000, 0xFF0000 }, { 0x777777, 0 }};
  private static String menuLabel = "";
  private static boolean buyOnExit = false;
  private static boolean buyInMenu = false;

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
    supportedMimeTypes = Manager.getSupportedContentTypes(null);
    audioMimeTypes = new String[] { "audio/x-wav", "audio/mpeg", "audio/amr", "audio/qcelp", "audio/pmd", "audio/midi" };
  }

  /**
   * The wait sprite can only be shown once it has been loaded.
   */
  public static void setWaitSpriteVisible(boolean paramBoolean)
  {
    if (waitSprite != null)
    {
      showWaitSprite = paramBoolean;
      return;
    }
    showWaitSprite = false;
  }

  private void clearLoadingSprite(boolean paramBoolean)
  {
    this.showLoadingSprite = false;
  }

  public final void run()
  {
    // One Runnable serves two threads. The thread identity picks the role: the heartbeat thread
    // only advances tickTimer every 15 ms, and the game thread drains messages and drives the
    // current screen every 20 ms.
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
              this.tickTimer.tick(start);
            }
            catch (Throwable paramb)
            {
              Platform.log("tl.heartbeatTick() EXCEPTION: " + paramb);
              paramb.printStackTrace();
            }
            period = 15L;
          }
          else
          {
            try
            {
              ++this.tickCount;
              this.processMessages();
              if (this.currentScreen != null)
              {
                // An expire time of -1 means no timeout. It is reset to -1 before the pending
                // message is queued, so the timeout fires only once.
                if (-1L != this.currentScreen.getExpireTime() && start > this.currentScreen.getExpireTime())
                {
                  this.currentScreen.setTimeout(-1L);
                  enqueueMessage(this.currentScreen.pendingOp);
                  // The expired screen's message is handled in the same pass, without waiting 20
                  // ms for the next one.
                  this.processMessages();
                }
                if (this.currentScreen.state == 1)
                {
                  GameScene scene = ItemList.activeOverlay;
                  Message localj;
                  if (scene != null && (localj = scene.update(this.softKeyMap)) != null)
                  {
                    enqueueMessage(localj);
                  }
                  this.repaint();
                }
                else if (0 == this.currentScreen.state && this.currentScreen.isLocked(1))
                {
                  this.currentScreen.updateImages(this.resourceCache);
                  Message hold = this.currentScreen.holdNote;
                  // A type-16 hold message waits until the sprite stored under key 8 reports a hit
                  // on frame param, then queues the message stored under key 21.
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
                  // animFrame stays in the range 0..9.
                  this.animFrame %= 10;
                }
              }
            }
            catch (Throwable paramb)
            {
              Platform.log("heartbeatTick() EXCEPTION: " + paramb);
              paramb.printStackTrace();
            }
            period = 20L;
          }
          // When a pass takes as long as its period or longer, the thread still sleeps 15 ms so
          // the other thread and the UI keep getting time. For example, a 30 ms game pass is
          // followed by a 15 ms sleep, not 0.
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
          catch (InterruptedException paramb)
          {
            // An interrupt is the only way this loop ends. Any other Throwable is shown as an
            // alert and the outer loop starts again.
            return;
          }
        }
      }
      catch (Throwable paramb)
      {
        this.midlet.alert(paramb.toString());
      }
    }
  }

  private void enqueueMessage(Message paramMessage)
  {
    if (paramMessage == null)
      return;

    synchronized (this.queueLock)
    {
      // a (3|5, 243) request is dropped while a (5, 148) message is still queued
      boolean flag = false;
      // The check and the append happen under the same lock, so no (5, 148) message can be added
      // by another thread between the scan and the drop.
      if ((paramMessage.type == 3 || paramMessage.type == 5) && paramMessage.param == 243)
      {
        for (Message scan = this.queueHead; scan != null; scan = scan.nextInQueue)
        {
          if (scan.type == 5 && scan.param == 148)
          {
            flag = true;
            break;
          }
        }
      }

      if (flag)
      {
        return;
      }

      if (this.queueTail == null)
        this.queueHead = paramMessage;
      else
        this.queueTail.nextInQueue = paramMessage;

      this.queueTail = paramMessage;
      // chained follow-up actions are queued right behind the message
      Message msg;
      // Each follow-up in the action chain is linked in after the message itself, so a chain of A,
      // B and C runs in that order and queueTail ends on C. A message must not already sit in the
      // queue, or its nextInQueue link is overwritten.
      for (msg = this.queueTail; msg.action != null; msg = msg.action)
      {
        msg.nextInQueue = msg.action;
      }
      this.queueTail = msg;
    }
  }

  /**
   * Removes the queue head in FIFO order. When the queue becomes empty the tail is cleared too,
   * and the removed message is unlinked so it can be queued again later.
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
      msg.nextInQueue = null;
      return msg;
    }
  }

  /**
   * The deferred list has no tail. Removed messages keep their nextInQueue link.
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

  public RealioCanvas(Realio param1, int param2, int param3)
  {
    System.currentTimeMillis();
    new StringBuffer();
    this.midlet = param1;
    instance = this;
    Platform.canvas = this;
    BitmapFont.canvas = this;
    GameScene.canvas = this;
    Platform.init(param1);
    setLanguage(0);
    // The soft key map takes these device codes in this order: -6, -7, -8, -5, -3, -4.
    this.softKeyMap = new SoftKeyMap(-6, -7, -8, -5, -3, -4);
    Settings.put(2, new Integer(0));
    Settings.put(4, new Integer(0));

    try
    {
      recordStore = RecordStore.openRecordStore("GH4", true);
    }
    catch (Exception paramn)
    {
      // Without the record store the app cannot run, so the constructor fails.
      throw new Error();
    }

    if (!this.restoreSavedState())
    {
      startLoader();
    }

    this.setFullScreenMode(true);
    System.out.println(128 + "x" + 160);

    this.screenBuffer = new ScreenBuffer(128, 160);

    GameConfig.init(param1, this.screenBuffer);
    System.out.println("aa");
    try
    {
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
        fmenu = fgame;
      }
      else
      {
        fgame = fmenu;
      }
    }
    catch (Exception paramo)
    {
      System.out.println("aaaaaaa");
      paramo.printStackTrace();
    }
    try
    {
      this.activeFont = fgame;
      fsong2 = fgame;
      menuFontHeight = fmenu.getHeight();
      this.screenBuffer.setFont(this.activeFont);
      this.screenBuffer.useFont(this.activeFont);
    }
    catch (Exception paramo)
    {
    }

    System.gc();
    System.out.println("bb");
    ItemList.setFonts(ftitle, fmenu, fgame);
    this.resourceCache = new ResourceCache(this.screenBuffer);
    this.sceneRules = new SceneRules();
    // The soft key area is 8 pixels wider than the wider of the "<" and ">" glyphs.
    this.softKeyHeight = 8 + Math.max(this.screenBuffer.widthOf(this.screenBuffer.resolveChar("<")),
                                      this.screenBuffer.widthOf(this.screenBuffer.resolveChar(">")));
    Platform.prepare();
    GameConfig.mixtUrl = Platform.getProperty("MIXT-URL-" + Strings.LANGUAGES[Strings.languageIndex]);

    // Both threads start before the first message, the first splash screen, is queued.
    this.gameThread.start();
    this.heartbeatThread.start();
    enqueueMessage(new Message(3, 1));

    if (waitSprite == null)
    {
      ImageSet localf;
      if ((localf = ImageSet.load("wait2", 3, 1)) != null)
      {
        int i = localf.getFrameSize(0, 0);
        int j = this.screenBuffer.width - i;
        waitSprite = new Sprite(localf, j, i, 100);
      }
      if (localf != null)
      {
        int i = localf.getFrameSize(0, 0);
        loadingSprite = new Sprite(localf, i, i, 100);
      }
    }
    setWaitSpriteVisible(false);
    clearLoadingSprite(false);
    this.downloadAssets = !Platform.getFlag("Suppress-HTTP-Asset-Downloads", false);
  }

  public static RealioCanvas getInstance()
  {
    return instance;
  }

  private SongList loadLocalSongList()
  {
    SongList localSongList = new SongList();
    setWaitSpriteVisible(true);
    InputStream localInputStream = Platform.readResource("/local.txt");
    if (localInputStream == null)
      return null;
    localSongList.load(localInputStream, scoreTracker);
    try
    {
      localInputStream.close();
      Platform.collect();
    }
    catch (Exception localException)
    {
    }
    setWaitSpriteVisible(false);
    return localSongList;
  }

  /**
   * The chart resource name is the song name, then g or d for difficulty 0 or other, then e, m or
   * h for levels 0, 1 and 2 or more. For example, difficulty 1 and level 1 give "name_dm.dat". A
   * missing chart returns null.
   */
  private GameScene createScene(ScreenBuffer localb, SongList param1j, int param1, int param2, boolean param3, SceneRules paramq, TickTimer paramls)
  {
    try
    {
      Integer difficulty = (Integer) Settings.get(0);
      int i = difficulty == null ? 0 : difficulty.intValue();
      Integer level = (Integer) Settings.get(1);
      int j = level == null ? 0 : level.intValue();

      SongEntry localv = param1j.getEntry(param1, param2);
      String name = (localv == null) ? null : localv.name;

      // chart file: <name>_<g|d><e|m|h>.dat
      String s = name + "_";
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
      InputStream localInputStream1 = Platform.readResource(s + ".dat");
      if (localInputStream1 == null)
      {
        return null;
      }
      InputStream localInputStream2 = null;
      String str2 = null;
      if (GameConfig.soundEnabled)
      {
        // Tries audio types in the order of audioMimeTypes, using only those the device reports.
        // When setting 10 is on, only the QCP file is opened. With sound on, no audio file means
        // no scene.
        for (int k = 0; k < audioMimeTypes.length; ++k)
        {
          String mime = audioMimeTypes[k];
          boolean bool2 = false;
          for (int j1 = 0; j1 < supportedMimeTypes.length; ++j1)
          {
            if (supportedMimeTypes[j1].equals(mime))
            {
              bool2 = true;
              break;
            }
          }
          if (!bool2)
          {
            continue;
          }
          String fileName = name + mimeExtensions.get(mime);
          str2 = mime;
          if (Settings.isOn(10))
          {
            if (mimeExtensions.get(mime).equals(".qcp"))
            {
              Platform.log("forcing use of QCP");
              localInputStream2 = Platform.readResource(fileName);
            }
          }
          else
          {
            localInputStream2 = Platform.readResource(fileName);
          }
          if (localInputStream2 != null)
          {
            break;
          }
        }
        if (localInputStream2 == null)
        {
          localInputStream1.close();
          return null;
        }
      }
      return this.createScene(localb, param1j, param1, param2, false, new DataInputStream(localInputStream1),
                              new DataInputStream(localInputStream2), str2, paramq, paramls);
    }
    catch (Throwable localThrowable)
    {
      this.showErrorScreen();
      return null;
    }
  }

  /**
   * Builds the scene from open chart and audio streams. Settings 4 and 2 are unboxed without null
   * checks, so they must be set first. The constructor sets both to 0.
   */
  private GameScene createScene(ScreenBuffer paramb, SongList param1j, int param1, int param2, boolean param3, DataInputStream paramDataInputStream1,
                                DataInputStream paramDataInputStream2, String param4, SceneRules paramq, TickTimer paramls)
  {
    Platform.log("RealioCanvas.createScene()");
    Platform.log("  venueID:       " + param1);
    Platform.log("  songInVenueID: " + param2);
    Platform.log("  isMultiplayer: " + param3);
    Platform.log("  mime_audio:    " + param4);

    try
    {
      Integer difficulty = (Integer) Settings.get(0);
      int i = difficulty == null ? 0 : difficulty.intValue();
      Integer level = (Integer) Settings.get(1);
      int j = level == null ? 0 : level.intValue();
      fsong2.setScale(0);
      return new GameScene(paramb, fsong2, param1j, paramDataInputStream1, paramDataInputStream2, param4, param3, i,
                                       ((Integer) Settings.get(4)).intValue(), ((Integer) Settings.get(2)).intValue(), param1,
                                       param2, j, paramq, paramls);
    }
    catch (Throwable localThrowable)
    {
      this.showErrorScreen();
      return null;
    }
  }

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

  public final void pauseGame()
  {
    try
    {
      // Pauses only a running song screen, and only once. Type 68 saves the resume position and
      // leads to the pause menu.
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

  public final void paint(Graphics graphics)
  {
    try
    {
      if (orientationWarning)
      {
        if (graphics != null)
        {
          int canvasX = this.getWidth();
          int canvasY = this.getHeight();

          graphics.setColor(0);
          graphics.setClip(0, 0, canvasX, canvasY);
          graphics.fillRect(0, 0, canvasX, canvasY);
          graphics.setColor(0xFFFFFF);
          // The message is drawn starting one character width in from the left edge, and centred
          // vertically.
          graphics.drawString(overlayMessage, labelFont.stringWidth(overlayMessage.charAt(0) + ""),
                              (canvasY - labelFont.getHeight()) >> 1, 0);
        }
        return;
      }

      if (this.currentScreen != null)
      {
        if (showError && (this.currentScreen.type == 5 ||
                          this.currentScreen.type == 8 ||
                          this.currentScreen.type == 6))
        {
          showError = false;
        }
        if (ItemList.activeOverlay != null)
          inSong = false;
      }

      // While the cache is busy, paint shows only a black message screen and the wait or loading
      // sprite, then asks for another repaint until loading ends.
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
        long l1 = System.currentTimeMillis();
        // When gcInterval is non-zero, memory is collected at most once per interval during paint.
        if (GameConfig.gcInterval != 0)
        {
          if (this.nextFlushTime == 0L)
            this.nextFlushTime = System.currentTimeMillis();
          if (this.nextFlushTime < l1)
          {
            Platform.collect();
            this.nextFlushTime = l1 + GameConfig.gcInterval;
          }
        }
        this.screenBuffer.draw(graphics);
        if (this.currentScreen != null && !inSong)
        {
          this.currentScreen.paint(this.screenBuffer, this.tickTimer, this.softKeyHeight, this.resourceCache);
        }
      }
      catch (Exception paramh)
      {
        this.midlet.alert(paramh.toString());
        paramh.printStackTrace();
      }
      Settings.isOn(12);
    }
    catch (Throwable paramh)
    {
      this.midlet.alert(paramh.toString());
      paramh.printStackTrace();
    }

    if (cheatEnabled)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Font.getDefaultFont().stringWidth("CHEAT ON (#)"), Font.getDefaultFont().getHeight());
      graphics.setColor(0xFFFFFF);
      graphics.drawString("CHEAT ON (#)", 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void keyPressed(int paramInt)
  {
    new StringBuffer().append("").append(paramInt).toString();

    // the cheat is a sequence of key codes, two digits per key
    if (!cheatEnabled)
    {
      // Key codes are appended as decimal text. The input is compared with a growing prefix of the
      // target sequence, which is two characters longer for each key, and resets on any mismatch.
      cheatInput += paramInt;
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

    int gameAction = this.getGameAction(paramInt);
    if (this.currentScreen == null)
    {
      return;
    }
    // While a song is loading, a screen is changing or an error is showing, keys are ignored after
    // the cheat check.
    if (inSong || transitioning || showError)
    {
      return;
    }

    this.currentScreen.noteKeyPress();

    if (this.softKeyMap.leftCode == paramInt)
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
    if (this.softKeyMap.rightCode == paramInt)
    {
      if (this.currentScreen.leftKey == null)
      {
        enqueueMessage(new Message(10));
        return;
      }
      enqueueMessage(this.currentScreen.leftKey);
      return;
    }
    if (this.softKeyMap.okCode == paramInt)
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
          if (this.softKeyMap.helpCode == paramInt)
          {
            enqueueMessage(new Message(10));
            return;
          }
          break;
      }
    }
    switch (this.currentScreen.state)
    {
      case 1:
      {
        Integer difficulty = (Integer) Settings.get(0);
        difficulty.intValue();
        this.softKeyMap.handle(paramInt, gameAction, this.tickTimer.getStep(), true);
        return;
      }
      default:
        this.softKeyMap.reset();
        return;
    }
  }

  public final void keyReleased(int paramInt)
  {
    if (this.currentScreen == null)
    {
      return;
    }
    int i = this.getGameAction(paramInt);
    if (1 != this.currentScreen.state)
    {
      switch (i)
      {
        case Canvas.UP:
          return;
        case Canvas.DOWN:
          return;
        default:
          if (this.softKeyMap.helpCode == paramInt)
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
        Integer difficulty = (Integer) Settings.get(0);
        difficulty.intValue();
        this.softKeyMap.handle(paramInt, i, this.tickTimer.getStep(), false);
        return;
      }
      default:
        this.softKeyMap.reset();
        return;
    }
  }

  /**
   * Replaces every occurrence, one recursive call per match. If the replacement contains the
   * searched text, the recursion never ends.
   */
  private String replaceText(String param1, String param2, String param3)
  {
    String str1 = param1;
    int i;
    if ((i = param1.indexOf(param2)) >= 0)
    {
      String str2 = param1.substring(0, i) + param3 + param1.substring(i + param2.length());
      str1 = replaceText(str2, param2, param3);
    }
    return str1;
  }

  private void buildSongSelect(ItemList param1j, Message param1lg)
  {
    System.out.println("select song......");
    param1j.setStyle(0, 2, 2, 0, 0, 2);
    param1j.insertLine(Strings.get(47), GameConfig.titleHeight());
    param1j.addFlags(2);
    SongList songList = (SongList) param1lg.get(5);
    param1j.addTextItemWithFlags(Strings.get(24) + ": " + scoreTracker.getLabel(), 1);

    int i30 = songList.getCount();
    StringBuffer localStringBuffer = new StringBuffer();
    Integer speed = (Integer) Settings.get(1);
    int i29 = speed == null ? 0 : speed.intValue();

    int i31 = GameConfig.titleHeight() + GameConfig.topMargin();
    int i32 = ItemList.fonts[2].stringWidth(getLabelForIndex(i29));
    param1j.setScrollText(getLabelForIndex(i29), this.screenBuffer.width - 10 - i32, i31);

    Image[] aimkeyb = new Image[] {
      this.resourceCache.getImage(11),
      this.resourceCache.getImage(13),
      this.resourceCache.getImage(12),
      this.resourceCache.getImage(33)
    };

    // Locked venues are skipped. The songs of a venue that is not completed are shown only if they
    // are not marked locked.
    for (int k4 = 0; k4 < i30; ++k4)
    {
      if (!scoreTracker.isUnlocked(songList, i29, k4))
        continue;
      boolean bool2 = scoreTracker.isCompleted(songList, i29, k4);
      int k3 = songList.getLevelCount(k4);

      if (k4 > 0)
      {
        param1j.addSeparator(param1j.getFontHeight(1) / 3);
      }

      if (aimkeyb[k4 % aimkeyb.length] != null && k3 > 0)
      {
        param1j.addTextItemWithFlags(songList.getName(k4), 8197);
        param1j.addComponent(new DrawCommand(aimkeyb[k4 % aimkeyb.length], 0, 0), 37);
      }
      else if (k3 > 0)
      {
        param1j.addTextItemWithFlags(songList.getName(k4), 1);
      }

      param1j.addSeparator(param1j.getFontHeight(1) / 3);

      for (int k6 = 0; k6 < k3; ++k6)
      {
        SongEntry sub = songList.getEntry(k4, k6);
        if (!bool2 && sub.locked)
        {
          continue;
        }
        String songname = songList.getDisplayName(k4, k6);
        localStringBuffer.setLength(0);
        if (sub.bonus)
        {
          // leave room for the bonus icon drawn in front of the name
          int spaceWidth = fgame.charWidth(' ');
          int iconWidth = this.resourceCache.getImage(0).getWidth();
          // The number of leading spaces is twice the icon width divided by the space width. For
          // example, a 10 px icon and 3 px spaces give 6 spaces.
          for (int k8 = 0; k8 < iconWidth / spaceWidth << 1; ++k8)
          {
            localStringBuffer.append(" ");
          }
        }
        localStringBuffer.append(songname);
        param1j.addTextItemWithFlags(localStringBuffer.toString(), 5);
        if (sub.bonus)
        {
          param1j.addComponent(new DrawCommand(this.resourceCache.getImage(0), -15, 0), 33);
        }

        // Each song gets two mode rows. Choosing one stores mode k7 in setting 2, moves the parent
        // to the song-select list (160), and then opens the song screen (163).
        for (int k7 = 0; k7 < 2; ++k7)
        {
          Message localMessage1 = new Message(13, 0).put(2, new Integer(k7));
          localMessage1.action = new Message(100, 160);
          localMessage1.action.action = new Message(3, 163, k4, k6).put(5, songList);

          int i36 = 0;
          // The first mode row of the last played song starts highlighted.
          if (k7 == 0 && k4 == this.selectedVenue && k6 == this.selectedSong)
          {
            i36 = 4096;
          }

          int k8 = scoreTracker.getBest(sub, i29, k7);
          localStringBuffer.setLength(0);
          localStringBuffer.append("");
          localStringBuffer.append(GameConfig.modeName(k7));
          localStringBuffer.append(" ");
          localStringBuffer.append("" + k8);

          param1j.addItemWithFlags(localStringBuffer.toString(), localMessage1, 4 | i36);
          int k20;
          if ((k20 = scoreTracker.getScore(sub, i29, k7)) > 0)
          {
            param1j.addComponent(new DrawCommand(this.staron, this.staroff, k20, k20, -2, 2, -3), 2065);
          }
        }
        Platform.collect();
      }
    }
    param1j.setCursorIndex(4);
    param1j.setTitleIndex(1);
  }

  private void buildMainMenu(ItemList param1j, Message param1lg)
  {
    param1j.scrollable = true;
    param1j.background = 0;
    param1j.setStyle(0, 1, 2, 0, 0, 2);
    param1j.insertLine(Strings.get(12), GameConfig.titleHeight());
    param1j.addSprite(16);
    param1j.addSprite(17);
    param1j.addSprite(15);
    param1j.addFlags(1);

    SongList songList = loadLocalSongList();
    // The rows run from 0 to k17 inclusive, so there are 2 rows with twoChoice and 3 without.
    int k17 = GameConfig.twoChoice ? 1 : 2;

    for (int i = 0; i <= k17; ++i)
    {
      Message localMessage1 = new Message(13, 1).put(2, new Integer(i));
      localMessage1.action = new Message(3, 161).put(5, songList);
      param1j.addItem(getLabelForIndex(i), localMessage1);
    }
    param1j.secondaryCommand = new Message(2, 3);
    param1j.setCursorIndex(4);
    param1j.setTitleIndex(1);
  }

  /**
   * Maps indexes 0, 1, 2 and any higher value to string keys. With twoChoice, index 1 uses the key
   * of index 2.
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

  private boolean startSplash(ItemList param1j, Message param1lg)
  {
    int i = param1lg.index;
    setWaitSpriteVisible(true);
    if (i >= 0 && i < this.splashIds.length && i < this.splashColors.length)
    {
      param1j.state = 2;
      param1j.color = this.splashColors[i];
      param1j.background = this.splashIds[i];

      // Waits while the canvas is hidden, so the 3 s splash timeout does not run out off screen.
      while (this.hidden)
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception localException)
        {
        }
      }

      if (this.resourceCache.preload(param1j.background) != null &&
          (5 != param1j.background || GameConfig.supportsHelp()))
      {
        // Each splash screen shows for 3 s and then moves to the next index. Index 2 (background
        // 5) is shown only if help is supported. A missing image skips straight to the next
        // splash.
        param1j.pendingOp = new Message(5, 1, i + 1);
        param1j.setTimeout(3000L);
        param1j.setStyle(1, 1, 2, 0, 0, 0);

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

    // Once the splash index goes past the last entry, the splashes are over and the flow moves on
    // to screen 6.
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
   * The built-in English wording is "left soft key" and "right soft key". In other languages, the
   * word for left is swapped for the language's second word.
   */
  private String localizeSoftKeys(String param1)
  {
    String str1 = "the left soft key";
    String str2 = "the right soft key";

    switch (Strings.language())
    {
      case 1:
        str1 = "gauche";
        str2 = "douce";
        break;
      case 2:
        str1 = "linken";
        str2 = "richtige";
        break;
      case 3:
        str1 = "sinistra";
        str2 = "giusta";
        break;
      case 4:
        str1 = "izquierda";
        str2 = "derecha";
        break;
      default:
        break;
    }

    return replaceText(param1, str1, str2);
  }

  /**
   * BACK and EXIT act as the left soft key (-6), and OK and ITEM act as the right one (-7).
   */
  public final void commandAction(Command paramCommand,
                                  Displayable paramDisplayable)
  {
    switch (paramCommand.getCommandType())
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
   * Runs only on the game thread through processMessages, and is synchronized on the canvas.
   * Unknown message types throw an Error.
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
        // Type 1 always throws. It uses the Error stored under key 15 first, then the text under
        // key 3, and otherwise throws a bare Error.
        Error localError = (Error) message.get(15);
        String str1 = (String) message.get(3);
        if (localError != null)
        {
          throw localError;
        }
        if (str1 != null)
        {
          throw new Error(str1);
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
          ItemList localObject2 = createScreen(message);
          if (localObject2 == null)
          {
            return;
          }

          // Type 3 pushes the new screen on top of the current one, type 5 replaces the current
          // screen while keeping its parent, and type 2 makes it a new root.
          if (3 == message.type)
          {
            if (this.currentScreen != null)
              localObject2.parent = this.currentScreen;
          }
          else if (5 == message.type)
          {
            if (this.currentScreen != null)
            {
              if (ItemList.activeOverlay != null && (this.currentScreen.type == 163 || this.currentScreen.type == 148))
              {
                ItemList.activeOverlay.stopMusic();
                // Replacing an in-song screen (163 or 148) stops and frees the player first, so
                // audio does not outlive the song screen.
                ItemList.activeOverlay.destroyPlayer(true);
              }
              localObject2.parent = this.currentScreen.parent;
            }
          }
          else if (2 == message.type)
          {
            this.currentScreen = localObject2;
          }
          // Layout runs before the screen becomes current, so paint never draws a screen that has
          // not been laid out.
          localObject2.layout(this.screenBuffer, this.softKeyHeight, this.resourceCache);

          if (localObject2.type == 3)
          {
            // The main menu (type 3) gets back the cursor position saved in cursorIndex.
            localObject2.selectIndex(this.cursorIndex);
          }

          this.currentScreen = localObject2;

          // A rebuild asked for by types 71 and 72 is carried out only after the next screen
          // change.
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
        int j = message.param;
        if (this.currentScreen != null && ItemList.activeOverlay != null)
        {
          ItemList.activeOverlay.stopMusic();
          ItemList.activeOverlay.destroyPlayer(true);
        }
        // Pops screens until one has a mode bit in common with param. The main menu uses mode -1,
        // which matches any non-zero mask. A mask of 0 empties the stack.
        while (this.currentScreen != null && 0 == (j & this.currentScreen.mode))
        {
          this.currentScreen = this.currentScreen.parent;
        }
        break;
      }

      case 6:
      {
        int k = message.param;
        if (this.currentScreen != null && ItemList.activeOverlay != null)
        {
          ItemList.activeOverlay.stopMusic();
          ItemList.activeOverlay.destroyPlayer(true);
        }
        // A target of 0 pops exactly one screen. Otherwise screens are popped down to the first
        // one of the target type, and if none is found the main menu is opened.
        if (k == 0 && this.currentScreen != null)
        {
          this.currentScreen = this.currentScreen.parent;
          return;
        }
        while (this.currentScreen != null && k != this.currentScreen.type)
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
        int selected = this.currentScreen.getSelectedIndex();
        int target;
        // Type 7 moves the selection up, type 8 moves it down, and type 9 jumps to the index in
        // param. selectIndex returns the index actually chosen, which may be clamped.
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
          // Only the main menu's cursor is remembered, for when the menu is rebuilt.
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
        int m = message.param;
        Object localObject2 = message.get(2);
        // A missing value under key 2 clears setting param instead of storing null.
        if (localObject2 == null)
        {
          Settings.clear(m);
          return;
        }
        Settings.put(m, localObject2);
        return;
      }

      case 15:
        System.out.println("bbb");
        this.midlet.destroyApp(true);
        return;

      case 16:
        return;

      case 17:
        transitioning = true;
        if (overlay != null)
        {
          overlay.stopMusic();
          overlay.destroyPlayer(true);
        }
        // A paused song goes to the pause menu (242) without recording a score. Otherwise the
        // score is recorded, the scene state is reset, and the results screen (164) follows.
        if (paused)
        {
          enqueueMessage(new Message(3, 242));
          paused = false;
        }
        else
        {
          // This path needs a live overlay. Type 17 is only reached from a song.
          PlayerStats localPlayerStats = overlay.getHud();
          scoreTracker.record(overlay.chartSource, overlay.songLevel,
                              localPlayerStats.points, (byte) localPlayerStats.getStars(),
                              localPlayerStats.getStreak(), overlay.venueId, (byte) overlay.offset,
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
          // songIndex is set to 1 here, not -1.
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

      case 68:
        paused = true;
        // The resume position is kept only when setting 14 is on. Type 69 later replays it as a
        // new song screen and clears it.
        if (overlay != null && Settings.isOn(14))
        {
          this.resumeSource = overlay.chartSource;
          this.resumeVenue = overlay.venueId;
          this.resumeSongIndex = overlay.songId;
        }
        enqueueMessage(new Message(17));
        return;

      case 69:
      {
        Message localj = new Message(100, 3);
        localj.action = new Message(3, 163, this.resumeVenue, this.resumeSongIndex).put(5, this.resumeSource);
        this.resumeSource = null;
        this.resumeVenue = -1;
        this.resumeSongIndex = -1;
        enqueueMessage(localj);
        return;
      }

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

      case 100:
      {
        int target = message.param;
        if (this.currentScreen != null && null != this.currentScreen.parent)
        {
          if (target == 0)
          {
            // Type 100 changes only the parent link of the current screen. A target of 0 skips one
            // parent. Otherwise the link is set to the nearest ancestor of the target type, or to
            // the bottom of the stack if there is none.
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
   * Inserts a line break once a run of non-blank characters passes 10. The limit argument is not
   * used. Blanks and line breaks reset the count.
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
   * Builds a screen from the screen id in the message param. Returns null when the id only queues
   * another message, in which case the caller leaves the stack unchanged. Unknown ids throw.
   */
  private ItemList createScreen(Message param1lg)
  {
    int screenId = param1lg.param;

    ItemList localj = new ItemList(screenId);
    System.gc();
    this.clearLoadingSprite(false);

    localj.setSoftKeySprite(this.softKeysSprite);
    localj.background = 0;
    localj.color = 0x80FF80;
    localj.setStyle(0, 1, 2, 0, 0, 2);

    switch (localj.type)
    {
      case 147:
        localj.setPalette(GameConfig.styleC(0), GameConfig.styleC(1), GameConfig.styleC(2));
        break;
      case 149:
        localj.setPalette(GameConfig.styleB(0), GameConfig.styleB(1), GameConfig.styleB(2));
        break;
      default:
        localj.setPalette(GameConfig.styleA(0), GameConfig.styleA(1), GameConfig.styleA(2));
        break;
    }

    localj.setSoftKeyLayout(6, 7,
                            this.screenBuffer.height / 2 + GameConfig.softKeyTop(),
                            this.screenBuffer.height - GameConfig.softKeyBottom(),
                            this.screenBuffer.width / 2 + GameConfig.softKeyCenterOffset());
    if (this.softKeysImage != null)
    {
      // The content height leaves room for the soft key bar: the screen height minus the top
      // margin, 4 pixels of padding and one soft key frame, plus one line of font 1.
      localj.setBounds(GameConfig.leftMargin(), GameConfig.topMargin(), GameConfig.rightEdge() - GameConfig.leftMargin(),
                       this.screenBuffer.height - GameConfig.topMargin() - 4 - this.softKeysImage.getFrameHeight() + localj.getFontHeight(1));
    }

    switch (screenId)
    {
      case 1:
        if (!startSplash(localj, param1lg))
        {
          return null;
        }
        break;

      case 2:
      {
        localj.setStyle(1, 2, 2, 0, 0, 0);
        localj.state = 2;
        localj.setContentOffset(0, 0);
        localj.background = 5;
        localj.color = this.splashColors[0];
        localj.pendingOp = new Message(15);
        Message buyMessage = new Message(67);
        if (buyInMenu)
        {
          buyMessage.put(31, GameConfig.buyUrl);
        }
        if (buyInMenu)
        {
          localj.setLeftSoftKey(menuLabel, localj.pendingOp);
          localj.setRightSoftKey(Strings.get(2), buyMessage);
        }
        else
        {
          localj.setRightSoftKey(Strings.get(2), new Message(0));
          localj.setLeftSoftKey("", localj.pendingOp);
        }
        localj.setTimeout(3000L);
        localj.setLineHeight(this.screenBuffer.lineHeight());
        if (GameConfig.screenProfile == 5)
        {
          localj.addLabel(Strings.get(143), this.screenBuffer.width / 2,
                          this.screenBuffer.height - localj.lineHeight - localj.lineHeight / 2, 33);
        }
        else
        {
          Strings.get(143);
          localj.addLabel("", this.screenBuffer.width / 2, this.screenBuffer.height - 2 * localj.lineHeight, 33);
        }
        localj.setStatusText("");
        break;
      }

      case 3:
      {
        if (!mainMenuReached)
        {
          mainMenuReached = true;
        }
        localj.mode = -1;
        localj.scrollable = true;
        localj.background = 1;
        localj.setStyle(1, 1, 2, 2, 1, 2);
        localj.addSprite(0);
        if (GameConfig.isDemo)
        {
          localj.setHeading(Strings.get(161));
        }
        else
        {
          localj.clearHeading();
        }
        localj.addSprite(16);
        localj.addSprite(17);
        localj.addFlags(1);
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
        localj.setBounds(0, height, 0, bottom);
        Sprite arrow;
        if ((arrow = this.resourceCache.getSprite(17)) != null)
        {
          localj.setSoftKeyLayout(6, 7, 0, 0, arrow.x - arrow.imageSet.getFrameWidth() / 2);
        }
        else if (GameConfig.screenProfile == 3)
        {
          localj.setSoftKeyLayout(6, 7, 0, 0, this.screenBuffer.width * 7 / 8);
        }
        else
        {
          localj.setSoftKeyLayout(6, 7, 0, 0, this.screenBuffer.width * 3 / 4);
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
        // Choosing Play also stores setting 11 as off and setting 14 as on, through the chained
        // type-13 messages.
        play.action = new Message(13, 11);
        play.action.put(2, Settings.OFF);
        play.action.action = new Message(13, 14);
        play.action.action.put(2, Settings.ON);
        localj.addItem(Strings.get(3), play);
        Message buyScreen = null;
        if (GameConfig.isDemo)
        {
          buyScreen = new Message(3, 98, 1);
        }
        if ((GameConfig.supportsHelp() || GameConfig.hasUpsell()) && GameConfig.isDemo)
        {
          localj.addItem(Strings.get(4), buyScreen);
        }
        if (GameConfig.mixtUrl != null && GameConfig.mixtUrl.length() > 0)
        {
          localj.addItem(Strings.get(28), GameConfig.isDemo ? buyScreen : new Message(3, 97));
        }
        localj.addItem(Strings.get(6), new Message(3, 80));
        localj.addItem(Strings.get(84), new Message(3, 121));
        String aboutLabel = Strings.get(18);
        Message about = new Message(3, 86);
        System.gc();
        String credits = Strings.get(122);
        int indexOf;
        if ((indexOf = credits.indexOf("guitarheromobile")) >= 0)
        {
          // The value 16 is the length of the text being searched for, so exactly that text is
          // replaced.
          credits = credits.substring(0, indexOf) + "guitar heromobile" + credits.substring(indexOf + 16, credits.length());
        }
        about.put(4, Strings.get(18));
        about.put(18, Platform.getProperty("MIDlet-Name") + "\n" + Strings.get(37) + ": "
                  + Platform.getProperty("MIDlet-Version")
                  + (GameConfig.isDemo ? " " + Strings.get(160) + "\n" : "\n")
                  + Strings.get(38) + ": " + Platform.getProperty("MIDlet-Vendor") + "\n\n" + credits);
        about.put(28, Settings.ON);
        localj.addItem(aboutLabel, about);
        if (buyInMenu)
        {
          localj.addItem(menuLabel, new Message(3, 96));
        }
        localj.addItem(Strings.get(2), new Message(3, 4));
        localj.secondaryCommand = new Message(0);
        localj.rightKey = new Message(0);
        localj.setTitleIndex(1);
        break;
      }

      case 4:
      {
        localj.insertLine(Strings.get(2), GameConfig.titleHeight());
        localj.secondaryCommand = new Message(6);
        Message confirm = new Message(5, 2);
        localj.addTextItemWithFlags(Strings.get(124), 1);
        localj.addSeparator(localj.getFontHeight(1));
        localj.addItem(Strings.get(10), confirm);
        localj.addItem(Strings.get(11), localj.secondaryCommand);
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 5:
      {
        localj.background = -1;
        localj.addSprite(0);
        localj.addSprite(16);
        localj.addSprite(17);
        localj.addSprite(2);
        localj.addSprite(3);
        localj.addFlags(1);
        localj.setContentOffset(0, this.resourceCache.getImage(14).getHeight() + 4);
        localj.setTitleIndex(1);
        String question = Strings.get(7);
        // Questions wider than 65 pixels are broken at the first space. This needs at least one
        // space in the text, or indexOf returns -1 and substring throws.
        if (ItemList.fonts[localj.fontIndex].stringWidth(question) > 65)
        {
          int indexOf = question.indexOf(" ");
          question = question.substring(0, indexOf) + "\n" + question.substring(indexOf);
        }
        localj.setHeading(question);
        Message soundOn = new Message(5, 7, 2);
        localj.addItem(Strings.get(10), soundOn);
        localj.addItem(Strings.get(11), new Message(5, 7, 1));
        localj.setStyle(1, 1, 2, 1, 1, 2);
        setWaitSpriteVisible(false);
        break;
      }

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
        localj.setSoftKeySprite(this.softKeysSprite);
        Message next = new Message(5, 5);
        // With a single language, the chooser is skipped and the flow goes straight to screen 5.
        if (Strings.LANGUAGES.length == 1)
        {
          setLanguage(0);
          this.enqueueMessage(next);
          return null;
        }
        localj.background = -1;
        localj.addSprite(16);
        localj.addSprite(17);
        localj.addFlags(1);
        localj.setContentOffset(0, this.screenBuffer.height / 4);
        for (int i2 = 0; i2 < Strings.LANGUAGES.length; i2++)
        {
          Message choose = new Message(80, i2);
          choose.action = next;
          localj.addItem(Strings.languageNames[0][i2], choose);
        }
        localj.setStyle(1, 1, 2, 1, 1, 2);
        setWaitSpriteVisible(false);
        localj.setTitleIndex(1);
        break;
      }

      case 7:
      {
        // An index of 2 turns sound on, and any other index turns it off.
        if (param1lg.index == 2)
        {
          GameConfig.soundEnabled = true;
        }
        else
        {
          GameConfig.soundEnabled = false;
        }
        localj.background = 1;
        localj.addSprite(0);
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
        localj.addSprite(16);
        localj.addSprite(17);
        localj.addSprite(2);
        localj.addSprite(3);
        localj.addFlags(1);
        localj.setContentOffset(0, this.resourceCache.getImage(14).getHeight() + 4);
        Message mainMenu = new Message(2, 3);
        // When sprite 3 exists, the move to the main menu waits for its animation through the
        // holdNote. Otherwise it happens at once.
        if (right != null)
        {
          // wait for the sprite animation before moving on
          localj.holdNote = new Message(16, 1).put(8, new Integer(2)).put(21, mainMenu);
          break;
        }
        this.enqueueMessage(mainMenu);
        break;
      }

      case 67:
      {
        localj.background = 0;
        localj.insertLine(Strings.get(57), GameConfig.titleHeight());
        localj.addTextItemWithFlags(" ", 1);
        if (GameConfig.screenProfile != 3 && GameConfig.screenProfile != 2)
        {
          localj.setSoftKeyLayout(6, 7, this.screenBuffer.height / 2, 0, (this.screenBuffer.width << 3) / 9);
        }
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 68:
      {
        localj.insertLine(Strings.get(57), GameConfig.titleHeight());
        localj.addTextItemWithFlags(Strings.get(58 + param1lg.index), 3);
        int pick = param1lg.index;
        if (!scoreTracker.isPickUnlocked(pick))
        {
          pick = 12;
        }
        // A pick that is still locked shows frame 12 instead.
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
          localj.addComponent(new DrawCommand(this.pickSprites[pick], 10, 0), 67);
        }
        localj.addSeparator(4);
        localj.addTextItemWithFlags(Strings.get(70 + param1lg.index), 3);
        if (scoreTracker.isPickUnlocked(param1lg.index))
        {
          localj.addSeparator(this.screenBuffer.lineHeight());
          localj.addTextItemWithFlags(Strings.get(153), 3);
        }
        localj.setCursorIndex(4);
        break;
      }

      case 80:
      {
        localj.scrollable = true;
        localj.mode = 268435456;
        localj.insertLine(Strings.get(6), GameConfig.titleHeight());
        localj.addItem(Strings.get(83), new Message(3, 82));
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 82:
      {
        localj.insertLine(Strings.get(83), GameConfig.titleHeight());
        if (param1lg.index == 1)
        {
          GameConfig.soundEnabled = false;
        }
        else if (param1lg.index == 2)
        {
          GameConfig.soundEnabled = true;
        }
        Message soundOn = new Message(5, 82, 2);
        localj.addItemWithFlags(Strings.get(52), soundOn, GameConfig.soundEnabled ? 4096 : 0);
        localj.addItemWithFlags(Strings.get(53), new Message(5, 82, 1), GameConfig.soundEnabled ? 0 : 4096);
        localj.addTextItemWithFlags("\n" + Strings.get(107) + " " + (GameConfig.soundEnabled ? Strings.get(52) : Strings.get(53)), 1);
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 86:
      {
        localj.setStyle(0, 2, 2, 0, 0, 0);
        String title = (String) param1lg.get(4);
        String body = (String) param1lg.get(18);
        boolean fromMenu = param1lg.get(28) == Settings.ON;
        localj.insertLine(title != null ? title : "_", GameConfig.titleHeight());
        if (body != null)
        {
          localj.addText(" ");
          localj.addText(body);
          localj.addText(" ");
        }
        if (fromMenu)
        {
          localj.setCursorIndex(4);
          break;
        }
        localj.secondaryCommand = new Message(0);
        localj.pendingOp = new Message(6);
        localj.setTitleIndex(1);
        break;
      }

      case 87:
      case 88:
      {
        if (87 == localj.type)
        {
          this.enqueueMessage(new Message(3, 89));
          return null;
        }
        localj.pendingOp = new Message(6, 80);
        localj.pendingOp.action = new Message(13, 5).put(2, Settings.ON);
        int[] is = { 21, 22 };
        localj.background = 0;
        int intValue = ((Integer) Settings.get(4)).intValue();
        localj.setStyle(0, 1, 2, 0, 2, 2);
        Message back = new Message(6);
        if (localj.type == 88)
        {
          back.action = new Message(13, 5).put(2, Settings.ON);
        }
        localj.insertLine(Strings.get(92), GameConfig.titleHeight());
        int y = GameConfig.topMargin() + localj.getFontHeight(0);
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
        if (intValue > 0)
        {
          if (rightArrow != null)
          {
            x = rightArrow.x - rightArrow.imageSet.getFrameWidth() / 2 - fmenu.widthOf(fmenu.encode(Strings.get(is[intValue])));
          }
          else
          {
            x = this.screenBuffer.width - margin - fmenu.widthOf(fmenu.encode(Strings.get(is[intValue])));
          }
        }
        localj.setScrollText(Strings.get(is[intValue]), x, y);
        int pickImage = intValue == 0 ? 4 : 5;
        if (!Settings.isOn(7))
        {
          localj.addSprite(pickImage);
        }
        localj.addSprite(16);
        localj.addSprite(17);
        localj.addSprite(15);
        localj.addFlags(1);
        localj.addSprite(8);
        if (intValue > 0)
        {
          localj.leftArrowKey = new Message(13, 4);
          localj.leftArrowKey.put(2, new Integer(intValue - 1));
          localj.leftArrowKey.action = new Message(5, localj.type);
        }
        if (intValue < 1)
        {
          localj.rightArrowKey = new Message(13, 4);
          localj.rightArrowKey.put(2, new Integer(intValue + 1));
          localj.rightArrowKey.action = new Message(5, localj.type);
        }
        if (intValue > 0)
        {
          localj.addSprite(9);
        }
        if (intValue < 1)
        {
          localj.addSprite(10);
        }
        localj.secondaryCommand = back;
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 89:
      case 90:
      {
        if (89 == localj.type)
        {
          this.enqueueMessage(new Message(3, 160));
          return null;
        }
        localj.pendingOp = new Message(6, 80);
        localj.secondaryCommand = new Message(6);
        localj.secondaryCommand.action = new Message(13, 3).put(2, Settings.ON);
        localj.pendingOp.action = new Message(13, 3).put(2, Settings.ON);
        localj.background = 0;
        localj.addSprite(16);
        localj.addSprite(17);
        localj.addFlags(1);
        localj.setHeading(Strings.get(94));
        localj.addText("");
        Integer stored = (Integer) Settings.get(2);
        int i2 = stored == null ? 0 : stored.intValue();
        // Setting 2 is kept in 0..3. The arrow keys and arrow sprites appear only where a further
        // step is possible.
        if (i2 > 0)
        {
          localj.leftArrowKey = new Message(13, 2);
          localj.leftArrowKey.put(2, new Integer(i2 - 1));
          localj.leftArrowKey.action = new Message(5, localj.type);
        }
        if (i2 < 3)
        {
          localj.rightArrowKey = new Message(13, 2);
          localj.rightArrowKey.put(2, new Integer(i2 + 1));
          localj.rightArrowKey.action = new Message(5, localj.type);
        }
        localj.addSprite((new int[] { 11, 12, 13, 14 })[i2]);
        localj.addSprite(15);
        localj.addSprite(8);
        if (i2 > 0)
        {
          localj.addSprite(9);
        }
        if (i2 < 3)
        {
          localj.addSprite(10);
        }
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 96:
      {
        localj.insertLine(menuLabel, GameConfig.titleHeight() - 5);
        localj.addTextItemWithFlags(Strings.get(35), 1);
        localj.addSeparator(localj.getFontHeight(1));
        Message buy = new Message(67);
        buy.put(31, GameConfig.buyUrl);
        localj.addItem(Strings.get(10), buy);
        localj.addSeparator(4);
        localj.addItem(Strings.get(11), new Message(6));
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 97:
      {
        localj.insertLine(Strings.get(28), GameConfig.titleHeight());
        localj.addText(" ");
        localj.addTextItemWithFlags(Strings.get(36), 2);
        localj.addText(" ");
        System.out.println("hhhhhhj");
        localj.pendingOp = new Message(67).put(31, GameConfig.mixtUrl);
        localj.secondaryCommand = new Message(6);
        localj.setCursorIndex(5);
        localj.setTitleIndex(2);
        break;
      }

      case 98:
      {
        localj.insertLine(Strings.get(158), GameConfig.titleHeight());
        if (param1lg.index == 1)
        {
          localj.addTextItemWithFlags(Strings.get(162), 1);
          localj.addSeparator(localj.getFontHeight(1));
        }
        if (!buyOnExit && !buyInMenu)
        {
          if (GameConfig.screenProfile == 3)
          {
            localj.addText(" ");
          }
          localj.addTextItemWithFlags(Strings.get(168), 1);
          if (GameConfig.screenProfile == 3)
          {
            localj.addText(" ");
          }
          localj.pendingOp = new Message(2, 3);
          localj.setTitleIndex(1);
          break;
        }
        localj.addTextItemWithFlags(Strings.get(159), 1);
        localj.addText(" ");
        localj.addTextItemWithFlags(Strings.get(163), 1);
        localj.addText(" ");
        Message buy = new Message(67);
        buy.put(31, GameConfig.buyUrl);
        localj.secondaryCommand = new Message(2, 3);
        localj.pendingOp = buy;
        localj.setCursorIndex(5);
        localj.setTitleIndex(2);
        break;
      }

      case 121:
      {
        localj.mode = 536870912;
        localj.insertLine(Strings.get(84), GameConfig.titleHeight());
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
        localj.addItem(Strings.get(87), controls);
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
        localj.addItem(Strings.get(89), howTo);
        localj.setCursorIndex(4);
        localj.setTitleIndex(1);
        break;
      }

      case 148:
      case 163:
      {
        inSong = true;
        localj.state = 1;
        // Song screens switch to the song font and lock the cache. createScene returns null on any
        // load failure, and an error screen is queued when it throws.
        this.screenBuffer.setFont(fsong2);
        this.screenBuffer.useFont(fsong2);
        this.resourceCache.lock(this.renderToken);
        Platform.collect();
        this.selectedVenue = param1lg.index;
        this.selectedSong = param1lg.subIndex;
        SongList songList = (SongList) param1lg.get(5);
        ItemList.activeOverlay = this.createScene(this.screenBuffer, songList, this.selectedVenue, this.selectedSong, false,
                                                  this.sceneRules, this.tickTimer);
        break;
      }

      case 160:
        buildMainMenu(localj, param1lg);
        break;

      case 161:
        buildSongSelect(localj, param1lg);
        break;

      case 164:
      {
        GameScene scene = ItemList.activeOverlay;
        // Screen 164 needs the overlay of the song that just ended.
        PlayerStats stats = scene.getHud();
        String songTitle = scene.chartSource.getDisplayName(scene.venueId, scene.songId);
        boolean compact = GameConfig.screenProfile == 3;
        localj.insertLine(Strings.get(54) + " " + Strings.get(41), GameConfig.titleHeight());
        localj.addText(songTitle);
        if (GameConfig.screenProfile != 2)
        {
          localj.addSeparator(localj.getFontHeight(1));
        }
        if (compact)
        {
          localj.addTextItemWithFlags(Strings.get(42) + ":", 1);
          localj.addTextItemWithFlags("" + stats.points, 1);
        }
        else
        {
          localj.addText(Strings.get(42) + ": " + stats.points);
        }
        if (compact)
        {
          localj.addTextItemWithFlags(Strings.get(43) + ":", 1);
          localj.addTextItemWithFlags(stats.getPercent() + "%", 1);
        }
        else
        {
          localj.addText(Strings.get(43) + ": " + stats.getPercent() + "%");
        }
        if (compact)
        {
          localj.addTextItemWithFlags(Strings.get(95) + ":", 1);
          localj.addTextItemWithFlags("" + stats.getStreak(), 1);
        }
        else
        {
          localj.addText(Strings.get(95) + ": " + stats.getStreak());
        }
        int stars;
        // Stars are drawn only for 3 or more. Below that, a text line is shown instead.
        if ((stars = stats.getStars()) >= 3)
        {
          if (this.staron != null)
          {
            if (GameConfig.screenProfile == 0 || GameConfig.screenProfile == 4)
            {
              localj.addSeparator(menuFontHeight);
            }
            localj.addComponent(new DrawCommand(this.staron, this.staron, stars, stars, 0, 0, this.staron.getFrameHeight() / 2),
                                0x42 | (compact ? 1 : 0));
          }
        }
        else
        {
          localj.addTextItemWithFlags(Strings.get(145), 1);
        }
        if (compact)
        {
          localj.addText(" ");
        }
        transitioning = true;
        ItemList.release(this.renderToken);
        if (GameConfig.isDemo)
        {
          localj.pendingOp = new Message(2, 3);
        }
        else
        {
          localj.pendingOp = new Message(100, 160);
        }
        if (GameConfig.isDemo)
        {
          localj.pendingOp.action = new Message(5, 98);
        }
        else
        {
          localj.pendingOp.action = new Message(5, 161).put(5, this.loadLocalSongList());
        }
        localj.setTitleIndex(1);
        localj.secondaryCommand = new Message(0);
        transitioning = false;
        break;
      }

      case 165:
      {
        localj.color = this.splashColors[0];
        localj.insertLine(Strings.get(139), GameConfig.titleHeight());
        int pick = param1lg.index;
        localj.addText(Strings.get(140));
        if (this.pickSprites[pick] != null)
        {
          int gap = 4;
          if (GameConfig.screenProfile != 2)
          {
            gap = 4 + this.pickSprites[pick].getWidth() / 2;
          }
          localj.addSeparator(gap);
          localj.addComponent(new DrawCommand(this.pickSprites[pick], 10, 0), 67);
          localj.addSeparator(gap);
        }
        localj.addText(Strings.get(141) + Strings.get(58 + param1lg.index) + Strings.get(142));
        localj.secondaryCommand = new Message(0);
        localj.pendingOp = new Message(6);
        localj.setTitleIndex(1);
        break;
      }

      case 240:
      {
        if (this.currentScreen != null && ItemList.activeOverlay != null)
        {
          ItemList.activeOverlay.stopMusic();
          ItemList.activeOverlay.destroyPlayer(true);
        }
        String title = (String) param1lg.get(4);
        String body = (String) param1lg.get(18);
        localj.color = 0;
        localj.background = 0;
        localj.borderColor = 0;
        localj.setStyle(0, 2, 2, 1, 0, 1);
        localj.insertLine(title, GameConfig.titleHeight());
        localj.addText(" ");
        localj.addTextItemWithFlags(body, 3);
        localj.addText(" ");
        int target = param1lg.index;
        if (target == 0)
        {
          localj.pendingOp = new Message(6);
        }
        else
        {
          // A target of 0 closes this screen. Any other target pops screens by mode mask through a
          // type-4 message.
          localj.pendingOp = new Message(4, target);
        }
        localj.secondaryCommand = new Message(0);
        localj.setKeyCommand(1, localj.pendingOp);
        break;
      }

      case 242:
      {
        transitioning = true;
        ItemList.release(this.renderToken);
        localj.background = 0;
        localj.insertLine(Strings.get(135), GameConfig.titleHeight());
        Message resume = new Message(100, 3);
        resume.action = new Message(69);
        localj.addItem(Strings.get(136), resume);
        localj.addItem(Strings.get(19), new Message(5, 3));
        localj.addItem(Strings.get(83), new Message(3, 82));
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
        localj.addItem(Strings.get(87), controls);
        localj.secondaryCommand = new Message(0);
        localj.setTitleIndex(1);
        transitioning = false;
        break;
      }

      default:
        throw new Error("  bogus newScreenID: " + screenId + " (0x" + Integer.toHexString(screenId) + ")");
    }

    // An empty, non-song screen with background -1 falls back to background 1.
    if (-1 == localj.background && localj.state == 0 && 0 == localj.getItemCount())
    {
      localj.background = 1;
    }
    return localj;
  }

  /**
   * Removes song-state screens from the top of the stack, then makes sure a main menu is at the
   * bottom, inserting one under the lowest screen if needed.
   */
  private void rebuildScreenStack()
  {
    while (this.currentScreen != null && 1 == this.currentScreen.state)
    {
      this.currentScreen = this.currentScreen.parent;
    }
    ResourceCache.flush();
    boolean bool2 = false;
    ItemList last = null;
    for (ItemList localj = this.currentScreen; localj != null; localj = localj.parent)
    {
      last = localj;
      if (3 == localj.type)
      {
        bool2 = true;
      }
    }
    // make sure the main menu sits at the bottom of the stack
    if (!bool2)
    {
      ItemList menu = createScreen(new Message(2, 3));
      menu.layout(this.screenBuffer, this.softKeyHeight, this.resourceCache);
      menu.selectIndex(this.cursorIndex);
      if (last == null)
      {
        this.currentScreen = menu;
        return;
      }
      last.parent = menu;
    }
  }

  private void showErrorScreen()
  {
    ResourceCache.flush();
    inSong = false;
    String str1 = Strings.get(134);
    Message localm = new Message(100, 3);
    localm.action = new Message(5, 86).put(4, Strings.get(145)).put(18, str1);
    enqueueMessage(localm);
  }

  /**
   * Drains both queues on the game thread. Deferred messages are read only while the current
   * screen is scrollable, and only after the main queue is empty.
   */
  private void processMessages()
  {
    ItemList localj = this.currentScreen;
    try
    {
      boolean handled = false;
      while (true)
      {
        Message localObject1 = dequeueMessage();
        if (localObject1 == null && this.currentScreen != null && this.currentScreen.scrollable)
        {
          localObject1 = dequeueDeferred();
        }
        if (localObject1 == null)
        {
          if (handled)
          {
            // If handling leaves no screen at all, the main menu (screen 3) is opened at once, so
            // paint never sees a null screen after real work was done.
            if (this.currentScreen == null)
            {
              handleMessage(new Message(3, 3));
            }
            if (GameConfig.formRepaint)
            {
              Display.getDisplay(this.midlet).setCurrent(new Form(""));
              Display.getDisplay(this.midlet).setCurrent(this);
            }
            this.repaint();
          }
          break;
        }
        handled = true;
        handleMessage(localObject1);
      }
    }
    catch (Throwable localThrowable)
    {
      // A Throwable stops the drain, and any messages left stay queued for the next pass. The
      // cache is still flushed, and the loader is still started on a return to the main menu.
      ResourceCache.flush();
      if (localj != this.currentScreen &&
          this.currentScreen != null &&
          3 == this.currentScreen.type &&
          ScoreTracker.modified)
      {
        startLoader();
      }
      return;
    }

    ResourceCache.flush();

    // The loader starts only when this pass moved to a different screen, that screen is the main
    // menu, and scores changed.
    if (localj != this.currentScreen &&
        this.currentScreen != null &&
        3 == this.currentScreen.type &&
        ScoreTracker.modified)
    {
      startLoader();
    }
  }

  public final void sizeChanged(int paramInt1, int paramInt2)
  {
    // In a portrait-only build, a wider-than-tall canvas shows the rotate message and pauses the
    // song. Turning back clears the warning.
    if (Platform.getFlag("HO-PORTRAIT-ONLY", false))
    {
      if (getWidth() > getHeight())
      {
        try
        {
          overlayMessage = Strings.get(170);
        }
        catch (Exception localException)
        {
        }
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
      // In a landscape-only build, the height and width passed in are used instead of getWidth and
      // getHeight.
      if (paramInt2 > paramInt1)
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

  public static void startLoader()
  {
    new Thread(new Loader()).start();
  }

  /**
   * Reads record 1 in this order: cookie, language, settings, scores, setting 2, setting 4, then
   * two flags. A wrong cookie, a short read or any exception returns false, and the caller then
   * starts the loader.
   */
  private boolean restoreSavedState()
  {
    try
    {
      if (recordStore.getNumRecords() <= 0)
        return false;

      int i = recordStore.getRecordSize(1);
      byte[] arrayOfByte = new byte[i];
      if (recordStore.getRecord(1, arrayOfByte, 0) != i)
      {
        return false;
      }

      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      if (COOKIE != localDataInputStream.readInt())
      {
        return false;
      }
      setLanguage(localDataInputStream.readInt());
      Settings.read(localDataInputStream);
      scoreTracker.read(localDataInputStream, false);
      Settings.put(2, new Integer(localDataInputStream.readInt()));
      Settings.put(4, new Integer(localDataInputStream.readInt()));

      if (localDataInputStream.readBoolean())
        Settings.put(3, Settings.ON);

      if (localDataInputStream.readBoolean())
        Settings.put(5, Settings.ON);

      localDataInputStream.close();
      localByteArrayInputStream.close();
      return true;
    }
    catch (Exception localException)
    {
      return false;
    }
  }

  private void loadSoftKeys()
  {
    // The soft key image name uses the first two letters of the language name, and falls back to
    // the English set.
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
   * The string table is loaded again only when the language index changes. The buy options are
   * worked out again every time from the HO-BuySetup property and the URL for the language.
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
      // Scans every position for the words "menu" and "exit". The final character is not checked,
      // which a 4-letter word never needs.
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
   * Only the negative device key codes map to game actions. Every other code gives 0, so digit
   * keys never act as directions.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main Canvas class for the application.
 */
public class GameView extends GameCanvas implements Runnable {

  /**
   * Pending user action which is set outside the game loop,
   * handled soon after the game thread wakes up.
   */
  public int pendingAction;

// ******************************************************************** //
// ******************************************************************** //

  private GameMIDlet midlet;

  private World world;
  private Hud hud;
  private Sound sound;

  private Thread gameThread;
  private boolean running;
  private boolean started;
  private boolean soundPending;
  private boolean hidden;
  private boolean paused;
  private boolean wasPaused;
  private boolean pwpEnabled;

  /** True after loadData has been called */
  private boolean dataLoaded;

  /** Ticks to wait before the world is set up */
  private int startupFrames;

  private int frameDelay; // milliseconds per frame
  private int leftKeyCode;
  private int rightKeyCode;
  private int menuKeyCode;
  private boolean worldReady;
  private boolean orientationOk;
  private String[] messageLines;
  private Font font;
  private RecordStore recordStore = null;
  private Graphics canvasGraphics = getGraphics();

  /** Keyboard repeatable count down. Repeatable when 0 */
  private int keyRepeatTimer;


// ******************************************************************** //
// ******************************************************************** //

  /**
   * Constructor.
   */
  public GameView(GameMIDlet midlet) {
    // false keeps key events delivered to keyPressed.
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
    init();
    // The thread starts only after init has set every field it reads.
    startThread();
  }

// ******************************************************************** //
// ******************************************************************** //

  public void init() {

    // Set framerate
    GameConfig.fps = 15;
    // 66 ms per frame gives about 15 updates per second, matching fps 15.
    frameDelay = 66;

    dataLoaded = false;
    paused = false;
    wasPaused = false;
    started = false;
    hidden = false;
    startupFrames = 2;
    soundPending = false;
    this.pendingAction = 0;

    // Get application version property
    GameConfig.versionString = GameUtil.valueOrDefault(
      midlet.getAppProperty("MIDlet-Version"), "9.9.9");
    String strVersion = GameUtil.valueOrDefault(
      midlet.getAppProperty("Show-Version"), "0");
    if (!strVersion.equals("1")) {
      // Only the exact value "1" shows the version.
      GameConfig.showVersion = false;
    } else {
      GameConfig.showVersion = true;
    }

    // Create debug text field
    GameConfig.debugText = "";
    GameConfig.debugMode = false;

    // Get supported languages
    GameConfig.defaultLanguage = GameUtil.valueOrDefault(
      midlet.getAppProperty("Default-Language"), "en");
    String[] defaultLanguages = null;
    String languages = "efigsp";
    languages = languages.toLowerCase();

    if (languages.equals("efigs")) {
      defaultLanguages = new String[]{"en", "fr", "it", "de", "es"};
    } else if (languages.equals("efigsp")) {
      defaultLanguages = new String[]{"en", "fr", "it", "de", "es", "pt"};
    } else {
      defaultLanguages = GameUtil.split(languages.toLowerCase(), "_");
    }

    // Codes not found in languageCodes keep index 0. languageIndex is left unchanged if the
    // default language is not in the list.
    int languageCount = defaultLanguages.length;
    GameConfig.languageIndices = new int[languageCount];
    final int supported = GameConfig.languageCodes.length;

    // Build list of supported languages
    for (int i = 0; i < languageCount; i++) {
      for (int j = 0; j < supported; j++) {
        if (defaultLanguages[i].equals(GameConfig.languageCodes[j])) {
          // List languages in the order specified
          GameConfig.languageIndices[i] = j;

          // Set default language, consistent with JAD setting
          if (GameConfig.defaultLanguage.equals(defaultLanguages[i])) {
            GameConfig.languageIndex = j;
          }
          break;
        }
      }
    }

    // Soft key codes, overridable through the SHS-LSK and SHS-RSK properties
    leftKeyCode = -6; // Left Soft Key
    rightKeyCode = -7; // Right Soft Key
    menuKeyCode = -8; // Menu Key

    String lsk = midlet.getAppProperty("SHS-LSK");
    String rsk = midlet.getAppProperty("SHS-RSK");
    // Both properties must be present for either to apply. A non-numeric value throws from
    // parseInt, and init does not catch it.
    if ((lsk != null) && (rsk != null)) {
      leftKeyCode = Integer.parseInt(lsk);
      rightKeyCode = Integer.parseInt(rsk);
    }

    pwpEnabled = true;
    String pwp = midlet.getAppProperty("SHS-PWP");
    if (pwp != null) {
      // Any value other than YES (case-insensitive) disables it, and an absent property leaves it
      // enabled.
      if (pwp.toUpperCase().equals("YES")) {
        pwpEnabled = true;
      } else {
        pwpEnabled = false;
      }
    }

    GameConfig.enabled = true;

    /* Operator Mode */
    String gmgMode = midlet.getAppProperty("Operator-Mode");
    // Any value other than absent or "0" is parsed as a number, and a non-numeric one throws.
    if (gmgMode == null || gmgMode.equals("0")) {
      /* No Operator Mode, standard JAR file */
      GameConfig.operatorMode = 0;
    } else {
      /* Set Operator Mode */
      GameConfig.operatorMode = Integer.parseInt(gmgMode);
      GameUtil.log("gmgMode = " + GameConfig.operatorMode);
      GameConfig.operatorMenu = GameUtil.parseLines(GameUtil.valueOrDefault(
        midlet.getAppProperty("Operator-Menu"), ""));
      GameConfig.operatorUrl = GameUtil.valueOrDefault(
        midlet.getAppProperty("Operator-URL"), "");
      GameConfig.operatorPrompt = GameUtil.parseLines(GameUtil.valueOrDefault(
        midlet.getAppProperty("Operator-Prompt"), ""));
      GameConfig.operatorMessage = GameUtil.parseLines(GameUtil.valueOrDefault(
        midlet.getAppProperty("Operator-Message"), ""));
      GameConfig.operatorLogo = GameUtil.valueOrDefault(
        midlet.getAppProperty("Operator-Logo"), "");
      GameConfig.operatorData = null;
    }

    // Load font files
    GameConfig.fontDefault = FontLoader.loadFont("/fnt-default.shf", 0);
    GameConfig.whiteColor = FontLoader.loadFont("/fnt-default.shf", 0xFFFFFF);
    GameConfig.textColor = GameConfig.whiteColor;

    // Displays 176 px tall or less reuse the default font as the small font.
    if (getHeight() <= 176) {
      GameConfig.smallFont = GameConfig.fontDefault;
    } else {
      GameConfig.smallFont = FontLoader.loadFont("/fnt-small.shf");
    }

    worldReady = false;
    orientationOk = true;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    String msg = GameConfig.languageStrings[GameConfig.languageIndex];
    int maxTextWidth = getWidth() * 85 / 100;
    messageLines = GameUtil.wrapText(font, msg, maxTextWidth);
    // Computes orientationOk and the wrapped lines before the thread starts. started is still false
    // here, so no world is built yet.
    sizeChanged(getWidth(), getHeight());
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Start up the thread
   */
  public void startThread() {
    running = true;
    gameThread = new Thread(this);
    gameThread.start();
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Stop the thread
   */
  public void stop() {
    // sound is made with the world, so a stop before then has none to release.
    if (sound != null) {
      sound.release();
    }
    running = false;
  }

// ******************************************************************** //
// ******************************************************************** //

  public void hideNotify() {
    pauseGame();
  }

  public void showNotify() {
    hidden = false;
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Pause the game if the world allows it at this time.
   */
  public void pauseGame() {
    // Pausing needs the world to be built, and the world can still refuse through canPause.
    if (paused || !worldReady) {
      return;
    }
    if (!world.canPause()) {
      return;
    } // The game can not be paused at this time.
    sound.pause();
    hud.pause();
    world.pauseWorld();
    paused = true;
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Resume the game
   */
  public void resumeGame() {
    // Sound is not resumed here. updateGame calls sound.play on the next running tick.
    hud.resume();
    world.resumeWorld();
    paused = false;
  }

 // ******************************************************************** //
  // ******************************************************************** //

  /**
   * Re-wraps the message text and checks whether the display orientation
   * matches the supported one. Sets up the world once started.
   */
  public void sizeChanged(int width, int height) {
    orientationOk = true;

    // Word wrap message string and center text
    String message = GameConfig.languageStrings[GameConfig.languageIndex];
    // The text wraps at 85% of the width, e.g. 176 * 85 / 100 = 149 px.
    int maxTextWidth = width * 85 / 100;
    messageLines = GameUtil.wrapText(font, message, maxTextWidth);

    String supportedString = "176x220"; // Supported display size
    String[] supportedSize = GameUtil.split(supportedString, "x");
    // With "176x220", supX is 176 and supY is 220, so portrait is required. A wider-than-tall
    // display sets orientationOk false. Square displays always fit.
    int supY = Integer.parseInt(supportedSize[1]);
    int supX = Integer.parseInt(supportedSize[0]);

    // The orientation is right only when it matches the supported size
    if (supY > supX) {
      if (width > height) {
        orientationOk = false;
      }
    } else if (supX > supY) {
      if (height > width) {
        orientationOk = false;
      }
    }

    if (started) {
      // Initial build of the HUD and other items
      initWorld(); // Do the subgame world setup
    }
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Main loop.
   */
  public void run() {
    while (running) {
      // Set up the world after a couple of ticks
      if (!started && startupFrames-- <= 0) {
        // startupFrames is post-decremented, so with the initial value 2 the checks see 2, 1 and
        // then 0, and the world is set up on the third pass through the loop.
        initWorld();
        started = true;
      }

      long st = System.currentTimeMillis(); // Start time
      // Handle pending user action set by the key handler
      if (pendingAction != 0) {
        // Zero means no action. A key press stores its action here from the event thread, and the
        // loop handles it on its next tick.
        handleAction(pendingAction);
        pendingAction = 0;
      }

      updateGame();

      if (keyRepeatTimer > 0) {
        keyRepeatTimer--;
      }

      // With pwpEnabled the frame is repainted even while paused or hidden; otherwise painting
      // happens only while running and visible.
      if ((pwpEnabled || (!paused && !hidden)) && GameConfig.renderEnabled) {
        repaint();
        serviceRepaints();
      }
      long et = System.currentTimeMillis() - st; // Elapsed time
      try {
        // Sleep only the amount needed to keep the update rate constant.
        // If updating and rendering take longer, the number of updates per
        // second drops accordingly.
        if (et < frameDelay) {
          if (GameConfig.yieldWhenFast) {
            // With yieldWhenFast the loop does not wait out the frame and only sleeps 1 ms every 3
            // * fps frames, e.g. every 45 frames at fps 15.
            if (GameConfig.frameCount % (3 * GameConfig.fps) == 0) {
              Thread.sleep(1); // Burp the scheduler
            }
          } else {
            // Sleeps the rest of the frame, e.g. 66 - 20 = 46 ms when the work took 20 ms.
            Thread.sleep(frameDelay - et);
          }
        }
      } catch (Exception e) {
        ;
      }
    } // while
    // quit runs on the game thread after stop clears running.
    midlet.quit();
  } // run

  // ------------------------------------------------------------------
  // Sets up the HUD, world and sound once, if the text fits the display
  private void initWorld() {
    // The world == null check makes this one-shot. Because sizeChanged calls it again once
    // started, a display turned to the supported orientation builds the world late.
    if((world == null) && (orientationOk)) { // Do the subgame world setup
      int w = getWidth();
      int h = getHeight();
      hud = new Hud(this, w, h);
      world = new World(this, midlet, w, h);
      sound = new Sound();
      hud.init();
      // worldReady gates key handling, pausing, updating and painting of the world.
      worldReady = true;
      world.start();
    }
  }

// ******************************************************************** //
// ******************************************************************** //

  public void updateGame() {
    GameConfig.frameCount++;

    if (!started || !worldReady) {
      return;
    }

    if (paused) {
      if (soundPending) {
        sound.pause();
        soundPending = false;
      }
      if (world != null) {
        // While paused the world updates only when it flags needsUpdate.
        if (world.needsUpdate) {
          world.update();
        }
      }
      if (GameConfig.texts != null) {
        // Uses string 36 once strings are loaded, otherwise the literal "OK".
        Hud.showMessage("", 0, GameConfig.texts[36], 16);
      } else {
        Hud.showMessage("", 0, "OK", 16);
      }

      hud.update();
    } else { // Running
      if (orientationOk) {
        if (worldReady) {
          world.update();
          sound.play();
          hud.update();
        }
      }
    }
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Paint the game content.
   */
  public void paint(Graphics g) {
    if (!started) { // Not yet initialized
      return;
    }
    if (!orientationOk) {
      g.setColor(0x000000);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xFFFFFF);
      g.setFont(font);
      int h = font.getHeight();
      int lines = messageLines.length;
      // Centers the block vertically, e.g. 3 lines of 20 px on a 220 px display start at 110 - 30
      // = 80.
      int y = getHeight() / 2 - (lines * h) / 2;
      int x = getWidth() / 2;
      for (int i = 0; i < lines; i++) {
        g.drawString(messageLines[i], x, y + h * i, Graphics.HCENTER | Graphics.TOP);
      }
    } else if (!worldReady) {
      // Until the world exists the screen is cleared to black each frame.
      g.setColor(0x000000); // Avoid displaying random images
      g.fillRect(0, 0, getWidth(), getHeight());
    } else if (worldReady) {
      world.draw(g);
      hud.draw(g);
    }
  } // paint


// ******************************************************************** //
// ******************************************************************** //

  public void keyPressed(int keyCode) {
    // Ignore key presses until the repeat timer has run out
    if (keyRepeatTimer > 0) {
      return;
    }

    if (GameConfig.fps < 10) {
      keyRepeatTimer = 2;
    } else {
      // At fps 15 this blocks keys for 3 ticks, about 198 ms at 66 ms per frame. Rates below 10
      // always get 2 ticks.
      keyRepeatTimer = GameConfig.fps / 5;
    }

    if (!worldReady) {
      return;
    }
    // Soft keys may be reported with either sign, so test both.
    // They are handled by the HUD; other keys go to the world.
    if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
      // The HUD receives -1 for the left soft key and -2 for the right one, and returns the action
      // to queue.
      pendingAction = hud.handleKey(-1);
    } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
      pendingAction = hud.handleKey(-2);
    } else {
      // While paused only soft keys get through. The repeat timer has already been set by this
      // point.
      if (paused) {
        return;
      }
      if (keyCode == menuKeyCode) {
        pendingAction = 30;
      } else {
        // Whatever the world returns is queued as the action, so a return of 0 queues nothing.
        pendingAction = world.handleKey(keyCode, getGameAction(keyCode));
      }
    }
  } // keyPressed


// ******************************************************************** //
// ******************************************************************** //

  public void pointerPressed(int x, int y) {
    if (y >= (Display.height - Hud.height) && y <= Display.height) {
      GameUtil.log("Softkey hit test = true");

      // The soft key bar is split at mid-width. The left half is the left soft key and the
      // right half is the right one.
      if (x < (Display.width>>1)) {
        pendingAction = hud.handleKey(-1);
      }
      else {
        pendingAction = hud.handleKey(-2);
      }

      return;
    }

    if (this.worldReady) {
      world.pointerDown(x,y);
    }
  }

  public void pointerReleased(int x, int y) {
    if (this.worldReady) {
      world.pointerUp(x,y);
    }
  }

// ******************************************************************** //
// ******************************************************************** //

  public void handleAction(int action) {
    // 16 is the same value passed with the pause message in updateGame. It is the only action
    // accepted while paused.
    if (action == 16) {  // Resume from pause
      resumeGame();
    } else if (paused) { // Paused
      return;
    } else { // Process the action
      world.onAction(action);
    }
  } // handleAction

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Standard method to read saved game data.
   * <br><br>
   * Load the saved data from the persistance store
   * and give it to the game logic.
   */
  public void loadData() {
    // Without a world this returns before setting dataLoaded, so saveData keeps refusing.
    if (world == null) {
      /* Defensive checks */
      return;
    }
    dataLoaded = true;
    openStore();
    try {
      // Load the data into an in-memory buffer
      byte[] data = readRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      // First, check that the saved data was saved in the same version
      // as the app. If not, reset.
      String loadVersion = dis.readUTF();
      // The save starts with the version string, and any mismatch discards the saved data.
      if (loadVersion.equals(GameConfig.versionString)) {
        GameUtil.log("loadData: matched version with save: " +
                     GameConfig.versionString);
        // Load game data from the buffer
        world.load(dis);
      } else {
        GameUtil.log("loadData: saved data is wrong version. Got: " + loadVersion + " vs " + GameConfig.versionString);
        world.reset();
      }
    } catch (Exception ex) {
      GameUtil.log("Exception reading saved data.\n\n" + ex);
      world.reset();
    } finally {
      closeStore();
    }
  }

// ******************************************************************** //
// ******************************************************************** //

  /**
   * Standard method to save game data.
   * <br><br>
   * Retrive the saved data from the game logic
   * and put it into the persistance store.
   */
  public void saveData() {
    if (!worldReady) {
      return;
    }

    // Saving is refused until loadData has run at least once.
    if (!dataLoaded) {
      GameUtil.log("************************************************");
      GameUtil.log("YOU MUST CALL LOADDATA() FROM GAMEWORLD");
      GameUtil.log("OTHERWISE SAVING WILL NOT WORK!");
      GameUtil.log("************************************************");
      return;
    }
    openStore();
    try {
      // Save BAOS for later writing to store
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Serialize record stuff into bits
      DataOutputStream dos = new DataOutputStream(baos);
      // Write a fingerprint so we can be sure that the
      // load and save used same version
      dos.writeUTF(GameConfig.versionString);
      // Get game data into the buffer
      world.save(dos);
      // Write out the cooked data
      writeRecord(baos.toByteArray(), 1);
    } catch (Exception ex) {} finally {
      closeStore();
    }
  } // savedata

// ******************************************************************** //
// ******************************************************************** //

  public void openStore() {
    try {
      // Creates the store if missing. If opening fails, recordStore keeps its previous value, and
      // later calls on it throw into their empty catches.
      recordStore = RecordStore.openRecordStore("test_db", true);
    } catch (Exception ex) {}
  }

  public void closeStore() {
    try {recordStore.closeRecordStore();} catch (Exception ex) {}
  }

  public void writeRecord(byte[] data, int recNum) {
    try {
      // An empty store gets the record added. After that it is overwritten in place.
      if (recordStore.getNumRecords() < recNum) {
        recordStore.addRecord(data, 0, data.length);
      } else {
        recordStore.setRecord(recNum, data, 0, data.length);
      }
    } catch (Exception ex) {}
  }

  public byte[] readRecord(int recNum) {
    try {
      // The buffer is at least 5 bytes, so the returned array can be longer than the stored
      // record.
      byte[] rec = new byte[5];
      int recSize = recordStore.getRecordSize(recNum);
      if (recSize > rec.length) {
        rec = new byte[recSize];
      }
      recordStore.getRecord(recNum, rec, 0);
      return rec;
    } catch (Exception ex) {}
    return null;
  }




} // GameView

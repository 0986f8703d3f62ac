import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas that runs the game loop.
 */
public class GameScreen extends GameCanvas implements Runnable {
    private GameMIDlet midlet;
    private Table table;
    private SoftKeys softKeys;
    private Animator animator;
    private boolean needsResume;
    private boolean dataLoaded;

    private Thread thread;
    private boolean running;

    public int pendingAction;
    private boolean initialized; // Method was run to set up the game
    private int introFrames;
    private int frameDelay;

    private boolean paused;
    private boolean hidden;
    private boolean stopped;

    private boolean pwpMode;

    private int softLeftKey;
    private int softRightKey;
    private int menuKey;
    private int keyCooldown;

    private boolean ready;
    private boolean needsRelayout;
    private String[] wrappedText;
    private Font font;

    private RecordStore store = null;

    private Graphics graphics = getGraphics();

    public GameScreen (GameMIDlet midlet) {
        // false keeps key events delivered to keyPressed.
        super(false);
        setFullScreenMode(true);

        // Record link to MIDlet:
        this.midlet = midlet;

        initialize();
        startThread();
    }

    public void initialize() {
        Config.fps = 15;
        frameDelay = 1000 / Config.fps;
        dataLoaded = false;
        paused = false;
        stopped = false;
        initialized = false;
        hidden = false;
        introFrames = 2;
        needsResume = false;
        pendingAction = 0;

        Config.version = Util.orDefault(midlet.getAppProperty("MIDlet-Version"), "9.9.9");

        String flag = Util.orDefault ( midlet.getAppProperty("Show-Version"), "0");
        if (flag.equals("1")) {
            Config.showVersion = true;
        } else {
            Config.showVersion = false;
        }

        Config.banner = "";
        Config.useSoftKeys = true;

        Config.language = Util.orDefault (midlet.getAppProperty("Default-Language"), "en");

        String[] languages = null;

        // Always "efigsp", so the six-language list is used.
        String defaultLang = "efigsp".toLowerCase();

        if (defaultLang.equals("efigs")) {
            languages = new String[] {"en","fr","it","de","es"};
        } else if (defaultLang.equals("efigsp")) {
            languages = new String[] {"en","fr","it","de","es","pt"};
        } else {
            languages = Util.split (defaultLang, "_");
        }

        Config.languageIndexes = new int[languages.length];

        // Maps each code to its position in Config.languageCodes, and a code not found leaves its
        // entry 0. languageIndex changes only when the configured language is in the list.
        for (int i = 0; i < languages.length; i++) {
            for (int j = 0; j < Config.languageCodes.length; j++) {
                if (languages[i].equals(Config.languageCodes[j])) {
                    Config.languageIndexes[i] = j;
                    if (Config.language.equals(languages[i])) {
                        Config.languageIndex = j;
                    }
                    break;
                }
            }
        }

        softLeftKey = -6;
        softRightKey = -7;
        menuKey = -8;

        String slk = midlet.getAppProperty("SHS-LSK");
        String srk = midlet.getAppProperty("SHS-RSK");

        // The defaults are replaced only when both properties are given; a non-numeric value makes
        // parseInt throw.
        if (slk != null && srk != null) {
            softLeftKey = Integer.parseInt(slk);
            softRightKey = Integer.parseInt(srk);
        }

        pwpMode = true;
        String pwp = midlet.getAppProperty("SHS-PWP");

        if (pwp != null) {
            // Defaults to on; any value other than YES, in any case, turns it off.
            if (pwp.toUpperCase().equals("YES")) {
                pwpMode = true;
            } else {
                pwpMode = false;
            }
        }

        Config.fullScreen = true;

        String gmgMode = midlet.getAppProperty("Operator-Mode");

        // A missing property or "0" means mode 0; any other value must parse as an integer.
        if (gmgMode == null || gmgMode.equals("0")) {
            Config.operatorMode = 0;
        } else {
            Config.operatorMode = Integer.parseInt(gmgMode);

            Util.log("gmgMode = "+Config.operatorMode);
            Config.operatorMenu = Util.parseList(Util.orDefault(midlet.getAppProperty("Operator-Menu"), ""));
            Config.operatorUrl = Util.orDefault(midlet.getAppProperty("Operator-URL"), "");
            Config.operatorPrompt = Util.parseList(Util.orDefault(midlet.getAppProperty("Operator-Prompt"), ""));
            Config.operatorMessage = Util.parseList(Util.orDefault(midlet.getAppProperty("Operator-Message"), ""));
            Config.operatorLogo = Util.orDefault(midlet.getAppProperty("Operator-Logo"), "");
            Config.operatorText = null;
        }

        Config.fontDark = FontLoader.load("/fnt-default.shf",0);
        Config.fontLight = FontLoader.load("/fnt-default.shf", 0xffffff);
        Config.fontColor = Config.fontLight;

        // Screens 176 pixels high or less use the dark default font for menus.
        if (getHeight() <= 176) {
            Config.menuFont = Config.fontDark;
        } else {
            Config.menuFont = FontLoader.load("/fnt-small.shf");
        }

        ready = false;
        needsRelayout = true;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        String str = Config.languageNames[Config.languageIndex];
        // 85% of the width, e.g. 204 pixels on a 240-pixel screen.
        int wrapSize = 85 * getWidth() / 100;
        wrappedText = Util.wrapText(font, str, wrapSize);
        
        sizeChanged(getWidth(), getHeight());
    }

    public void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void halt() {
        animator.stop();
        running = false;
    }

    public void hideNotify() {
        pause();
    }
    public void showNotify() {
        hidden = false;
    }

    public void pause() {
        if (paused || !ready) {
            return;
        }
        if (table.canPause() == false) {
            return;
        }
        animator.pause();
        softKeys.hide();
        table.pause();
        paused = true;
    }

    public void resume() {
        softKeys.show();
        table.resume();
        paused = false;
    }

    public void sizeChanged (int newWidth, int newHeight) {
        boolean test = true;
        if (test == false) {
            return;
        }

        needsRelayout = true;

        int wrapSize = 85 * newWidth / 100;
                                                   
        wrappedText = Util.wrapText(font, Config.languageNames[Config.languageIndex], wrapSize);
        String log = ""+getWidth()+"x"+getHeight();

        // The layout is built for a 240x400 portrait screen. When the new size has the other
        // orientation, needsRelayout goes false. Paint then shows the wrapped language name
        // instead of the table, and updateGame stops advancing it.
        String[] dims = Util.split ("240x400", "x");
        int baseH = Integer.parseInt(dims[1]);
        int baseW = Integer.parseInt(dims[0]);
        if (baseH > baseW) {
            if (newWidth > newHeight) {
                needsRelayout = false;
            }
        } else if (baseW > baseH) {
            if (newHeight > newWidth) {
                needsRelayout = false;
            }
        }
        if (initialized) {
            createGameObjects();
        }
    }

    public void run() {
        while (running) {
            // introFrames counts 2, 1, 0, so game objects are built on the third pass of the loop.
            if (initialized == false && introFrames-- <= 0) {
                createGameObjects();
                initialized = true;
            }

            long now = System.currentTimeMillis();

            if (pendingAction != 0) {
                // Actions queued by the event callbacks are handled here, on the game thread,
                // before the update.
                handleKey (pendingAction);
                pendingAction = 0;
            }

            updateGame();

            if (keyCooldown > 0) {
                keyCooldown--;
            }

            // With pwpMode off, nothing is repainted while paused or hidden, but updates continue.
            if ((pwpMode == false) && (paused || hidden)) {
                // Just hang around and do nothing
            } else if (Config.render) {
                this.repaint();
                serviceRepaints();
            }

            long finishTime = System.currentTimeMillis();
            long diff = finishTime - now;

            try {
                if (diff < frameDelay) {
                    if (Config.fastMode) {
                        // Fast mode sleeps 1 ms only once every fps * 3 frames, which is 45 at 15
                        // fps.
                        if ((Config.frame % (int)(Config.fps * 3)) == 0) {
                            Thread.sleep(1);
                        }
                    } else {
                        // Sleeps only for what is left of the frame. At 15 fps frameDelay is 66
                        // ms, so a 20 ms frame sleeps 46 ms.
                        Thread.sleep(frameDelay - (int)diff);
                    }
                }
            } catch (Exception ex) {
                // Ignore
            }
        }
        midlet.exit();
    }

    private void createGameObjects() {
        // Builds the objects once, and only in the base orientation; a later size change back to
        // it builds them then.
        if (table == null && needsRelayout) {
            int w = getWidth();
            int h = getHeight();

            softKeys = new SoftKeys (this, w, h);
            table = new Table (this, midlet, w, h);

            animator = new Animator();

            softKeys.layout();
            ready = true;

            table.deal();
        }
    }

    public void updateGame() {
        Config.frame++;
        if (initialized && ready) {
            if (paused) {
                if (needsResume) {
                    animator.pause();
                    needsResume = false;
                }
                if ((table != null) && table.animating) {
                    table.animate();
                }
                
                if (Config.labels != null)
                    SoftKeys.setLabel("", (byte) 0, Config.labels[36], (byte) 16);
                else
                    SoftKeys.setLabel("", (byte) 0, "OK", (byte) 16);

                softKeys.update();
            } else if (needsRelayout && ready) {
                if (ready) {
                    table.animate();
                    animator.advance();
                    softKeys.update();
                }
            }
        }
    }

    public void paint (Graphics g) {
        if (initialized == false) {
            return;
        }
        if (needsRelayout) {
            if (ready == false) {
                g.setColor(0);
                g.fillRect(0,0,getWidth(),getHeight());
            } else {
                if (ready) {
                    table.draw(g);
                    softKeys.draw(g);
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0,0,getWidth(),getHeight());

            g.setColor(0xffffff);

            g.setFont(font);

            int fontHeight = font.getHeight();

            int br = wrappedText.length;
            int bottomOfTextBox = (br * fontHeight);
            // Centres the text block: 3 lines of 20 pixels on a 400-pixel screen start at 200 - 30
            // = 170.
            int ypos = (getHeight()/2) - bottomOfTextBox / 2;
            int xpos = getWidth()/2;

            for (int line = 0; line < wrappedText.length; line++) {
                g.drawString(wrappedText[line], xpos, ypos + (line * fontHeight), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCooldown > 0) {
            return;
        }

        int minKeyCooldown = 5;

        if (Config.fps < 10) {
            keyCooldown = 2;
        } else {
            // Counts loop frames: 15 / 5 = 3 frames at the default rate. It is set before the
            // ready check, so even ignored presses start it.
            keyCooldown = Config.fps / minKeyCooldown;
        }

        if (this.ready == false) {
            return;
        }
        // Soft keys still work while paused, so resuming stays reachable.
        if (keyCode == softLeftKey || keyCode == -softLeftKey) { // Negative codes are accepted too
            pendingAction = softKeys.press(-1);
            return;
        }
        if (keyCode == softRightKey || keyCode == -softRightKey) {
            pendingAction = softKeys.press(-2);
            return;
        }

        if (paused) {
            return;
        }

        if (keyCode == menuKey) {
            pendingAction = 30;
            return;
        }

        int action = this.getGameAction(keyCode);
        pendingAction = table.handleKey (keyCode, action);
    }

    public void pointerPressed(int x, int y) {
        if (y >= (Config.screenHeight - Config.softKeyBarHeight) && y <= Config.screenHeight) {
            System.out.println("Softkey hit test = true");

            // The soft key bar is split at mid-width. The left half is the left soft key and the
            // right half is the right one.
            if (x < (Config.screenWidth>>1)) {
                pendingAction = softKeys.press(-1);
            }
            else {
                pendingAction = softKeys.press(-2);
            }

            return;
        }

        if (this.ready) {
            table.pointerDown(x,y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (this.ready) {
            table.pointerUp(x,y);
        }
    }

    public void handleKey(int keyCode) {
        // 16 is the action given to the soft key label set while paused, so it resumes.
        if (keyCode == 16) {
            resume();
            return;
        }

        if (paused) {
            return;
        }
        table.handleKey(keyCode);
    }

    public void loadGame()
    {
        if (table == null)
        {
            return;
        }

        // Set before reading, so saving is allowed even after a failed or mismatched load. The
        // early return above leaves saves blocked while there is no table.
        dataLoaded = true;

        openStore();

        try
        {
            byte[] barr = readRecord(1);

            ByteArrayInputStream bis = new ByteArrayInputStream(barr);
            DataInputStream dis = new DataInputStream(bis);

            String v = dis.readUTF();

            // Saves start with the version string; any other version discards the saved table.
            if (v.equals(Config.version))
            {
                Util.log("loadData: matched version with save: "+Config.version);
                table.read(dis);
            }
            else
            {
                Util.log("loadData: saved data is wrong version. Got: "+v+" vs "+Config.version);
                table.reset();
            }
        }
        catch (Exception e)
        {
            // Any exception while reading, including one from a null record, resets the table.
            Util.log("Exception reading saved data.\n\n"+e);
            table.reset();
            return;
        }

        finally
        {
            closeStore();
        }
    }

    /**
     * Call this to save the data.
     */
    public void saveGame()
    {
        if (!ready)
        {
            return;
        }

        // Saving requires the data to have been loaded first.
        if (dataLoaded == false)
        {
            Util.log("************************************************");
            Util.log("YOU MUST CALL LOADDATA() FROM GAMEWORLD");
            Util.log("OTHERWISE SAVING WILL NOT WORK!");
            Util.log("************************************************");
            return;
        }

        openStore();


        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // The save is prefixed with the version; a save from another
            // version is discarded on load.
            dos.writeUTF(Config.version);

            table.write(dos);

            byte[] barr = bos.toByteArray();

            writeRecord(barr, 1);
        }
        catch (Exception ex)
        {
            // An exception before writeRecord leaves the stored record unchanged, with no message.
            return;
        }

        finally
        {
            closeStore();
        }
    }

    public void openStore()
    {
        try
        {
            // The second argument creates the store if it does not exist. A failure leaves store
            // as it was.
            store = RecordStore.openRecordStore("test_db", true); // todo maybe constant ??
        }
        catch (Exception ex)
        {
        }
    }
    public void closeStore()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    public void writeRecord(byte[] barr, int id)
    {
        try
        {
            // Record 1 is taken to be the first record added. In an empty store it is added,
            // otherwise overwritten.
            if (store.getNumRecords() < id)
            {
                store.addRecord(barr, 0, barr.length);
            }
            else
            {
                store.setRecord(id, barr, 0, barr.length);
            }
        }
        catch (Exception ex) { }
    }

    public byte[] readRecord(int id)
    {
        byte[] barr = null;

        try
        {
            // Starts at 5 bytes and grows to the record's size; a shorter record leaves trailing
            // zero bytes.
            barr = new byte[5];
            int size = store.getRecordSize(id);
            if (size > barr.length)
            {
                barr = new byte[size];
            }
            store.getRecord(id, barr, 0);
        }
        catch (Exception e)
        {
            // Any failure, including a missing record, gives null.
            barr = null;
        }
        return barr;
    }
}

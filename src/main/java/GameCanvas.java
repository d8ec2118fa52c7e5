/*
 * Runs the app's screen and thread control on a MIDP canvas. run() is a loop over `phase`: phase 1
 * shows the canvas and starts gameThread. Phase 2 loads resources, settings and save slots while a
 * splash and a progress bar play. Phase 3 is the menu loop, phase 4 starts a game, and phase 5
 * runs game frames; a phase of -1 ends the MIDlet. paint() picks what to draw from `state`:
 * splash, header slide-in, the running Game, or the current MenuScreen. Keys are queued in
 * pendingKey for the loop or passed to the game. Menu choices come back through handleCommand,
 * which changes screens with setScreen and persists settings and slots with saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Time after which the menu loop plays sound 0 once. Long.MAX_VALUE means disarmed.
     * waitForFrame arms it 2000 ms after the canvas is shown again, but only on a menu with no
     * game.
     */
    public long idleDeadline;
    public static String[] texts;
    public static GMIDlet midlet;
    public static Game currentGame;
    public final Display display;
    public Assets newGameItem;
    public Assets loadedGameItem;
    public Assets exitItem;
    public Assets helpItem;
    public Assets aboutItem;
    public Assets quitItem;
    public Assets resumeItem;
    public Assets settingsItem;
    private Assets loadItem;
    private Assets saveItem;
    public Assets playItem;
    public Assets continueItem;
    public Assets buyItem;
    public Assets sellItem;
    public Assets confirmTradeItem;
    public Assets tradeBuyItem;
    public Assets tradeSellItem;
    public MenuScreen inventoryList;
    public Assets practiceItem;
    public static boolean practiceMode;
    public static byte handSpriteIndex;
    /**
     * Row of inventoryList that the open buy or sell confirmation refers to. It is taken from the
     * list's selectedIndex before the confirmation screen replaces it, and confirmTradeItem reads
     * it.
     */
    private static int selectedItemIndex;
    private Assets confirmQuitItem;
    private Assets soundItem;
    private Assets vibrateItem;
    private Assets closeItem;
    private Assets localeItem;
    /**
     * Paint mode. -2 is the first splash, -3 the second splash image, -1 loading and the header
     * slide-in, 1 a running game, and 2 menus. checkTimeout moves -2 to -3 to -1, paint moves -1
     * to 2, and setScreen switches between 1 and 2.
     */
    public int state;
    public MenuScreen mainMenu;
    public MenuScreen gameMenu;
    public MenuScreen currentScreen;
    private MenuScreen languageMenu;
    private MenuScreen loadMenu;
    private MenuScreen saveMenu;
    private Image splashImage;
    public long splashDeadline;
    /**
     * Stage of the run() loop, read again after each stage ends. Setting it from a menu handler
     * changes what the loop does on its next pass.
     */
    public static int phase = 1;
    private String playerName;
    private String playerTag;
    public static String[] menuStrings;
    public static String[] infoStrings;
    public static String[] hintStrings;
    public static Random random;
    private boolean flagSaved;
    public String saveNote;
    public static long timerStart;
    public long startTime;
    public static int levelIndex = 0;
    public static int gridSize = 1;
    /**
     * Five long values kept in the save record after the slot data, each paired with an entry in
     * saveNames. All five are zeroed when the record cannot be read.
     */
    private long[] saveValues;
    private String[] saveNames;
    private MenuScreen previousScreen;
    public static byte heroIndex;
    public static byte shopSpriteIndex;
    public static byte hitSpriteIndex;
    /**
     * Entries of the open slot list, indexed like saveChunks so that handleCommand can map a
     * chosen entry back to its slot. Rows that were not listed stay null, and setScreen drops the
     * array when any other screen is shown.
     */
    private Assets[] saveSlots;
    public static Sprite loadingBar;
    /**
     * Stored in the save record as one byte; -1 until a record sets it.
     */
    public int savedSlot;
    public static long lastSaveTime;
    public static byte[] levelTilesets;
    public static byte[] lockedAtStart;
    public MenuScreen startMenu;
    /**
     * Read from the resource data and passed to Game.initLayout.
     */
    public static int frameStep = 1;
    public static Thread gameThread;
    /**
     * Last key code waiting for the run loop, with 0 meaning none. Only the newest press is kept,
     * so a second key before the next pass replaces the first.
     */
    public int pendingKey;
    /**
     * lastShowTime is cleared by hideNotify and set by showNotify. waitForFrame spins until it is
     * positive again after a hide.
     */
    public long lastShowTime;
    public long lastHideTime;
    /**
     * The two item lists of the help page. The menu loop swaps them into the screen as pageIndex
     * moves between 0 and 1.
     */
    private Vector[] pageLists;
    private int pageIndex;
    /**
     * Horizontal scroll of the tiled background, a byte. It advances by 2 on each paint of a
     * sliding menu and wraps to 0 at the width of image 1.
     */
    private static byte backgroundOffset;
    /**
     * Vertical shift of the header during state -1. It starts at 0 and drops by 10 on each paint
     * once mainMenu exists.
     */
    private static int slideOffset = 0;
    /**
     * Pixels still to slide for the current menu. setScreen sets it to the canvas width for
     * screens without flag 0x10, and paint removes 25 per frame.
     */
    public static int slideAmount;
    private static boolean slideVisible = true;
    /**
     * Held while loadStrings swaps the text tables and while drawing screens with flag 0x80. A
     * language change therefore cannot replace the strings halfway through a draw.
     */
    private final Object drawLock;
    /**
     * Used only for timed 100 ms waits, in the menu loop and in waitForFrame.
     */
    private final Object waitLock;
    public Image backgroundImage;
    public Image tileImage;

    public GameCanvas(GMIDlet midlet) {
        // Long.MAX_VALUE keeps the idle sound disarmed until waitForFrame arms it. state -1 holds
        // paint on the loading view until run() sets the splash state.
        idleDeadline = Long.MAX_VALUE;
        savedSlot = -1;
        state = -1;
        pageIndex = 0;
        saveNote = "";
        startTime = System.currentTimeMillis();
        drawLock = new Object();
        waitLock = new Object();
        GameCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        playerTag = "";
        playerName = "";
        // Seeded from the clock; saveGame also draws its per-save encode keys from this generator.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Runs run() on the caller's thread. With phase 1 this only shows the canvas and starts
     * gameThread, which then runs run() again from phase 2.
     */
    public final void startGame() {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        run();
    }

    public final void paint(Graphics graphics) {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        GMIDlet.graphics = graphics;
        int width = getWidth();
        int height = getHeight();
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // A previous paint or screen may have left the Graphics translated, so the origin is reset
        // and the clip widened to the whole canvas first.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, width, height);
        if (state == -2) {
            drawSplash();
            return;
        }
        if (state == 1) {
            currentGame.paint();
            return;
        }
        // If the second splash image failed to load, nothing matches and this paint draws nothing
        // until checkTimeout moves on to state -1.
        if (state == -3) {
            if (splashImage != null) {
                GMIDlet.graphics.setColor(0xffffff);
                GMIDlet.graphics.fillRect(0, 0, width, height);
                GMIDlet.drawImage(splashImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        } else if (state == -1 && GMIDlet.images != null && GMIDlet.images[3] != null) {
            int barHeight = drawBackground(false);
            // barHeight is the height of header image 0, returned by drawBackground. The header is
            // centred on the line barHeight above the bottom and then moved up by slideOffset.
            GMIDlet.drawImageById(0, halfWidth, height - barHeight + slideOffset, Graphics.HCENTER | Graphics.VCENTER);
            if (mainMenu == null) {
                loadingBar.draw(halfWidth, height - (-loadingBar.getBoundTop() + loadingBar.getBoundBottom()));
                return;
            } else {
                // The header rises 10 px per paint until it has moved height minus one and a half
                // bars. For example, height 320 and bar 40 give a limit of -260, reached after 26
                // paints, and then state 2 hands painting to the menu branch.
                slideOffset -= 10;
                if (slideOffset <= -(height - barHeight - (barHeight >> 1))) {
                    state = 2;
                    return;
                }
            }

        } else if (currentScreen != null) {
            // Reached in state 2, and in any other state while a screen is set.
            int barHeight = drawBackground(false);
            if ((currentScreen.flags & 0x10) != 0) {
                // posY below 0 marks a screen not yet placed, since every screen here is built
                // with -1. Its footer is chosen once and layout() runs before the first draw.
                if (currentScreen.posY < 0) {
                    if ((currentScreen.flags & 1) != 0) {
                        currentScreen.footerHeight = 10 + barHeight;
                    } else {
                        currentScreen.footerHeight = 5;
                    }
                    currentScreen.posY = height - currentScreen.footerHeight;
                    currentScreen.layout();
                }
                // Flag 4 draws the header and the loading bar behind the items. buildLoadingScreen
                // sets it.
                if ((currentScreen.flags & 4) != 0) {
                    GMIDlet.drawImageById(0, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
                    loadingBar.draw(halfWidth, height - (barHeight >> 2));
                }
                // Screens are built 10 px narrower than the canvas, so a 5 px shift centres them.
                GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
                if ((currentScreen.flags & 0x80) != 0) {
                    synchronized (drawLock) {
                        currentScreen.drawItems(GMIDlet.graphics);
                    }
                } else {
                    currentScreen.drawItems(GMIDlet.graphics);
                }
            } else {
                // Flag 0x10 is clear here, so this screen slides in from the right over a
                // scrolling background.
                backgroundOffset++;
                backgroundOffset++;
                if (backgroundOffset >= GMIDlet.imageWidth(1)) {
                    backgroundOffset = 0;
                }
                // With width 240 the slide goes 240, 215, …, 15, then clamps at 0 on the tenth
                // paint. From the first clamp onward slideVisible is false, so later slides move
                // the header together with the items.
                if (slideAmount > 0) {
                    slideAmount -= 25;
                    if (slideAmount < 0) {
                        slideAmount = 0;
                        slideVisible = false;
                    }
                }
                GMIDlet.drawImageById(0, halfWidth - (slideVisible ? 0 : slideAmount), 0, Graphics.TOP | Graphics.HCENTER);
                GMIDlet.graphics.translate((5 + slideAmount) - GMIDlet.graphics.getTranslateX(), 0);
                if (currentScreen.posY < 0) {
                    currentScreen.footerHeight = barHeight + 10;
                    currentScreen.posY = height - currentScreen.footerHeight;
                    currentScreen.layout();
                }
                if ((currentScreen.flags & 0x80) != 0) {
                    synchronized (drawLock) {
                        currentScreen.drawItems(GMIDlet.graphics);
                    }
                } else {
                    currentScreen.drawItems(GMIDlet.graphics);
                }
            }
            // Leaves the origin at 0,0 for whatever draws next with the shared Graphics.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());

        }
    }

    public final void showNotify() {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        // waitForFrame waits for this time to become positive before it lets a loop continue after
        // a hide.
        lastShowTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        lastHideTime = System.currentTimeMillis();
        // Zeroing lastShowTime makes the next waitForFrame block until showNotify runs. Sound
        // stops and a running game pauses while the canvas is hidden.
        lastShowTime = 0L;
        idleDeadline = Long.MAX_VALUE;
        GMIDlet.stopSound();
        if (currentGame != null) {
            currentGame.pause();
        }
    }

    private final void showTextPage(int pageNumber, MenuScreen parent) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        try {
            // The language file holds blocks of a short count followed by that many UTF strings.
            // The first five blocks are the tables read by loadStrings, and later blocks are text
            // pages.
            DataInputStream stream = new DataInputStream(GMIDlet.openResource(getClass(), (new StringBuffer()).append("/text__").append(languages[languageIndex]).append(".txt").toString()));
            MenuScreen screen = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
            // 536 includes 0x10, so the page does not slide in.
            screen.flags = 536;
            screen.alignment = Graphics.TOP | Graphics.LEFT;
            screen.anchorX = 5;
            screen.backCommand = new Assets(3, 14, parent);
            // A UTF string carries a two-byte length prefix, so reading a short and skipping that
            // many bytes passes over one string. With pageNumber 5, five whole blocks are skipped
            // before the page is read.
            for (int i = 0; i < pageNumber; i++) {
                int textCount = stream.readShort();
                for (int j = 0; j < textCount; j++) {
                    int byteCount = stream.readShort();
                    stream.skipBytes(byteCount);
                }

            }

            int textCount = stream.readShort();
            while (textCount-- > 0) {
                String text = stream.readUTF();
                screen.addText(2, text);
            }
            // The help page takes the next block as its second page. The first list is restored as
            // visible, and flag 0x20 tells the menu loop to handle page keys.
            if (pageNumber == 5) {
                screen.flags |= 0x20;
                screen.canGoForward = true;
                pageLists = new Vector[2];
                pageLists[0] = screen.items;
                screen.items = new Vector();
                textCount = stream.readShort();
                while (textCount-- > 0) {
                    String text = stream.readUTF();
                    screen.addText(2, text);
                }
                pageLists[1] = screen.items;
                pageIndex = 0;
                screen.items = pageLists[0];
            }
            stream.close();
            // The about page gets one more line with the MIDlet-Version property.
            if (pageNumber == 7) {
                screen.addText(2, (new StringBuffer()).append(texts[25]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            screen.layout();
            setScreen(screen);
        } catch (Exception _ex) {
            return;
        }
    }

    public final void saveGame() {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        try {
            // Record layout: sound flags, player name and tag, a boolean, the note, the language
            // and slot bytes, and the two key bytes. Then come save chunks 4 down to 0, each as a
            // short length and encoded bytes, and finally five long and name pairs.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
            DataOutputStream stream = new DataOutputStream(byteStream);
            stream.writeByte(GMIDlet.soundFlags);
            stream.writeUTF(playerName);
            stream.writeUTF(playerTag);
            stream.writeBoolean(flagSaved);
            stream.writeUTF(saveNote);
            stream.writeByte(languageIndex);
            stream.writeByte(savedSlot);
            // abs of a value between -252 and 252, plus 1, puts the key between 1 and 253. The
            // shift lands between 1 and 7 the same way.
            int encodeKey = 1 + Math.abs(random.nextInt() % 253);
            int shiftKey = 1 + Math.abs(random.nextInt() % 7);
            stream.writeByte(encodeKey);
            stream.writeByte(shiftKey);
            for (int i = saveChunks.length - 1; i >= 0; i--) {
                byte[] chunk = saveChunks[i];
                if (chunk != null) {
                    stream.writeShort(chunk.length);
                    // Each chunk is written last byte first. Key and shift advance per byte, so
                    // the reader in run() must walk the same order to stay in step.
                    for (int j = chunk.length - 1; j >= 0; j--) {
                        stream.writeByte((byte) encodeByte(encodeKey, shiftKey, chunk[j]));
                        encodeKey = (byte) (encodeKey + 1);
                        shiftKey = (byte) ((shiftKey + 1) % 8);
                    }

                } else {
                    // A null slot is written as length 0, which the reader turns back into null.
                    stream.writeShort(0);
                }
            }

            for (int i = 0; i < 5; i++) {
                stream.writeLong(saveValues[i]);
                if (saveNames[i] != null) {
                    stream.writeUTF(saveNames[i]);
                } else {
                    stream.writeUTF("");
                }
            }

            byteStream.close();
            stream.close();
            byte[] data = byteStream.toByteArray();
            boolean recordStoreFailed = false;
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("op", true);
                // The whole state lives in one record. The first save adds record 1, and later
                // saves overwrite it.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception _ex) {
                recordStoreFailed = true;
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                    // After a failed open or write the store is deleted, so the next start finds
                    // no record and falls back to defaults.
                    if (recordStoreFailed) {
                        RecordStore.deleteRecordStore("op");
                    }
                } catch (RecordStoreException _ex) {
                }
            }
        } catch (IOException _ex) {
            return;
        }
    }

    public final void returnToMainMenu() {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        GMIDlet.stopSound();
        // Phase 3 makes the run loop go back to menu handling. Settings are written before the
        // main menu is shown.
        phase = 3;
        saveGame();
        setScreen(mainMenu);
    }

    /**
     * since is startTime, the moment the canvas was built. The call is made often during loading,
     * so the splash advances while the work goes on.
     */
    private boolean checkTimeout(long since) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - since;
        // After 2 s the first splash ends and its images are released. After 4 s the second image
        // is dropped and loading is shown.
        if (state == -2 && elapsed > 2000L) {
            state = -3;
            clearSplash();
            repaint();
            serviceRepaints();
            return false;
        }
        if (state == -3 && elapsed > 4000L) {
            state = -1;
            splashImage = null;
            repaint();
            serviceRepaints();
            return true;
        }
        // True only once state -1 has been reached.
        if (state == -1) {
            return true;
        } else {
            return false;
        }
    }

    public final void run() {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        splashDeadline = 0L;
        int phaseFlag = phase;
        do {
            // A phase of -1 leaves the loop and ends the MIDlet.
            if (phaseFlag != -1) {
                switch (phaseFlag) {
                    case 1:
                        if (display.getCurrent() != this) {
                            display.setCurrent(this);
                        }
                        // The calling thread returns at once. The new thread re-enters run() and
                        // continues with phase 2.
                        phase = 2;
                        gameThread = new Thread(this);
                        gameThread.start();
                        return;

                    case 2:
                        try {
                            loadSplashImages();
                            state = -2;
                            repaint();
                            serviceRepaints();
                            try {
                                DataInputStream dis = new DataInputStream(GMIDlet.openResource(getClass(), "/br"));
                                splashImage = GMIDlet.readImage(dis, -1);
                                dis.close();
                            } catch (Exception _ex) {
                            }
                            // Loading lasts at least 5.5 s from here. The wait at the end of phase
                            // 2 fills the remainder.
                            splashDeadline = System.currentTimeMillis() + 2000L + 2000L + 1500L;
                            MenuScreen.owner = this;
                            checkTimeout(startTime);

                            // Resource order: a short, the key code table, the image count and two
                            // allocation bytes, sprite data, the loading bar sprite, then the
                            // images. Then come eight bytes of indices and a frame step, two
                            // length-prefixed byte tables, the level count, sounds, unit tables
                            // and regions.
                            DataInputStream dis = new DataInputStream(GMIDlet.openResource(getClass(), "/l"));
                            dis.readShort();
                            // Fills all of keyCodes from the resource. Its entries 9, 10
                            // and 11 are compared with key codes later.
                            dis.readFully(GMIDlet.keyCodes);
                            int imageCount = dis.readByte();
                            GMIDlet.allocateImages(imageCount, dis.readByte(), dis.readByte());
                            GMIDlet.readSpriteData(dis);
                            checkTimeout(startTime);
                            loadingBar = new Sprite();
                            loadingBar.readFrames(dis);
                            loadingBar.refCount = 1;
                            loadingBar.loadImages();
                            loadingBar.alive = true;
                            loadingBar.start();
                            loadingBar.selectVariant(0, 0);
                            checkTimeout(startTime);
                            int imageIndex = 0;
                            GMIDlet.readImage(dis, imageIndex++);
                            GMIDlet.readImage(dis, imageIndex++);
                            checkTimeout(startTime);

                            // Images after the first two move the bar through variants 0 to 5.
                            // With 30 images, after index 15 is read imageIndex is 16 and the
                            // variant is 16*6/30 = 3.
                            while (imageIndex < imageCount) {
                                GMIDlet.readImage(dis, imageIndex++);
                                loadingBar.selectVariant(0, (imageIndex * 6) / imageCount);
                                repaint();
                                checkTimeout(startTime);
                            }

                            frameStep = dis.readByte();
                            heroIndex = dis.readByte();
                            byte menuSpriteIndex = dis.readByte();
                            handSpriteIndex = dis.readByte();
                            shopSpriteIndex = dis.readByte();
                            hitSpriteIndex = dis.readByte();
                            levelTilesets = new byte[dis.readShort()];
                            dis.readFully(levelTilesets);
                            lockedAtStart = new byte[dis.readShort()];
                            dis.readFully(lockedAtStart);
                            Game.levelCount = dis.readByte();
                            checkTimeout(startTime);
                            loadingBar.selectVariant(0, 7);
                            repaint();
                            GMIDlet.readSounds(dis);
                            checkTimeout(startTime);
                            Unit.readTables(dis);
                            GMIDlet.readRegions(dis);
                            dis.close();
                            try {
                                dis = new DataInputStream(GMIDlet.openResource(getClass(), "/font"));
                                GMIDlet.readGlyphs(dis);
                                loadingBar.selectVariant(0, 8);
                                repaint();
                            } catch (Exception _ex) {
                            } finally {
                                try {
                                    if (dis != null) {
                                        dis.close();
                                    }
                                } catch (Exception _ex) {
                                }
                            }
                            checkTimeout(startTime);
                            imageIndex = 0;
                            dis = new DataInputStream(GMIDlet.openResource(getClass(), "/spr"));
                            // Every sprite template is read before any images are loaded.
                            // Sprite.sprites is filled in file order, so index k matches the k in
                            // the data.
                            int spriteCount = dis.readShort();
                            Sprite.initSprites(spriteCount);
                            for (int k = 0; k < spriteCount; k++) {
                                Sprite spriteObj = new Sprite();
                                spriteObj.readFrames(dis);
                                spriteObj.spriteIndex = k;
                                Sprite.sprites[k] = spriteObj;
                                checkTimeout(startTime);
                            }

                            dis.close();
                            for (int k = 0; k < spriteCount; k++) {
                                Sprite template = Sprite.sprites[k];
                                // refCount is 1 only for the loadImages call and set back to 0
                                // afterwards.
                                template.refCount = 1;
                                template.loadImages();
                                template.refCount = 0;
                                checkTimeout(startTime);
                                // Sprites move the bar through variants 8 to 17; with 20 sprites,
                                // k = 10 gives 8 + 100/20 = 13.
                                loadingBar.selectVariant(0, 8 + (k * 10) / spriteCount);
                                repaint();
                            }

                            // The hero and menu sprites are copies built from the templates at the
                            // indices read above.
                            MenuScreen.heroSprite = new Sprite(Sprite.sprites[heroIndex]);
                            MenuScreen.heroSprite.loadImages();
                            MenuScreen.heroSprite.start();
                            MenuScreen.heroSprite.forcedDirection = 1;
                            MenuScreen.heroSprite.setAnimation(0, false);
                            checkTimeout(startTime);
                            
                          Game.menuSprite = new Sprite(Sprite.sprites[menuSpriteIndex]);
                            Game.menuSprite.loadImages();
                            Game.menuSprite.start();
                            checkTimeout(startTime);
                            Game.initLayout(getWidth(), getHeight(), frameStep);
                            MenuScreen.owner = this;
                        } catch (IOException _ex) {
                        }

                        boolean loadFailed = false;
                        RecordStore recordStore = null;
                        DataInputStream metaDis = null;
                        try {
                            // The store is opened without creating it. A missing store or a
                            // missing record 1 marks the load as failed and deletes the store.
                            recordStore = RecordStore.openRecordStore("op", false);
                            metaDis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                        } catch (Exception _ex) {
                            loadFailed = true;
                        } finally {
                            if (recordStore != null) {
                                try {
                                    recordStore.closeRecordStore();
                                } catch (RecordStoreException _ex1) {
                                }
                            }
                            if (loadFailed) {
                                try {
                                    RecordStore.deleteRecordStore("op");
                                } catch (RecordStoreException _ex1) {
                                }
                            }
                        }

                        saveValues = new long[5];
                        saveNames = new String[5];
                        // If nothing was read, metaDis is null and the first read throws, so the
                        // catch block applies defaults: empty slot values and volume 3 set to 1.
                        try {
                            GMIDlet.soundFlags = metaDis.readByte();
                            playerName = metaDis.readUTF();
                            playerTag = metaDis.readUTF();
                            flagSaved = metaDis.readBoolean();
                            saveNote = metaDis.readUTF();
                            languageIndex = metaDis.readByte();
                            savedSlot = metaDis.readByte();
                            // Keys are read as signed bytes and increased without wrapping, while
                            // the writer wraps them as bytes. The two stay in step because only
                            // the low 8 bits reach the output.
                            int saveDecodeKey = metaDis.readByte();
                            int saveShiftKey = metaDis.readByte();
                            for (int k = saveChunks.length - 1; k >= 0; k--) {
                                int chunkLen = metaDis.readShort();
                                byte[] saveChunk = null;
                                // A length of 0 leaves the slot null, matching what saveGame
                                // writes for an empty slot.
                                if (chunkLen > 0) {
                                    saveChunk = new byte[chunkLen];
                                    for (int m = saveChunk.length - 1; m >= 0; m--) {
                                        saveChunk[m] = (byte) decodeByte(saveDecodeKey, saveShiftKey, metaDis.readByte());
                                        saveDecodeKey++;
                                        saveShiftKey = (saveShiftKey + 1) % 8;
                                    }

                                }
                                saveChunks[k] = saveChunk;
                            }

                            for (int k = 0; k < 5; k++) {
                                saveValues[k] = metaDis.readLong();
                                saveNames[k] = metaDis.readUTF();
                            }

                        } catch (Exception _ex) {
                            for (int k = 0; k < 5; k++) {
                                saveValues[k] = 0L;
                                saveNames[k] = null;
                            }

                            GMIDlet.setVolume(3, 1);
                        } finally {
                            if (metaDis != null) {
                                try {
                                    metaDis.close();
                                } catch (IOException _ex) {
                                }
                            }
                        }

                        DataInputStream dis = new DataInputStream(GMIDlet.openResource(getClass(), "/lang"));
                        try {
                            languages = GMIDlet.readStrings(dis);
                            languageCount = 0;
                            // Languages whose text file cannot be opened are removed, and the ones
                            // kept move to the front. For {en, de, fr} with de missing, the array
                            // becomes {en, fr, fr} and languageCount is 2.
                            for (int k = 0; k < languages.length; k++) {
                                try {
                                    DataInputStream langDis = new DataInputStream(GMIDlet.openResource(getClass(), (new StringBuffer()).append("/text__").append(languages[k]).append(".txt").toString()));
                                    langDis.close();
                                    System.gc();
                                } catch (Exception _ex) {
                                    languages[k] = null;
                                    continue;
                                }
                                languages[languageCount++] = languages[k];
                                checkTimeout(startTime);
                            }

                        } catch (Exception _ex) {
                        } finally {
                            try {
                                dis.close();
                            } catch (IOException _ex) {
                            }
                        }
                        boolean isFirstRun = false;
                        // A languageIndex below 0 means none was stored. The first language whose
                        // code prefixes the device locale is chosen, so a locale of fr-FR picks
                        // fr; otherwise language 0 is used, and the language menu is shown first.
                        if (languageIndex < 0) {
                            String localeValue;
                            if ((localeValue
                                    = System.getProperty("microedition.locale")) == null) {
                                languageIndex = 0;
                            } else {
                                languageIndex = 0;
                                while (languageIndex < languageCount && !localeValue.startsWith(languages[languageIndex])) {
                                    languageIndex++;
                                }
                                if (languageIndex >= languageCount) {
                                    languageIndex = 0;
                                }
                            }
                            isFirstRun = true;
                        }
                        loadStrings();
                        loadingBar.selectVariant(0, 18);
                        repaint();
                        checkTimeout(startTime);
                        mainMenu = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
                        mainMenu.flags = 0;
                        newGameItem = new Assets(0, 4);
                        loadItem = new Assets(0, 26);
                        saveItem = new Assets(0, 27);
                        settingsItem = new Assets(0, 3);
                        helpItem = new Assets(0, 7);
                        aboutItem = new Assets(0, 8);
                        exitItem = new Assets(0, 1);
                        playItem = new Assets(0, 4);
                        buyItem = new Assets(0, 33);
                        sellItem = new Assets(0, 34);
                        continueItem = new Assets(0, 1);
                        confirmTradeItem = new Assets(0, 23);
                        tradeBuyItem = new Assets(0, 33);
                        tradeSellItem = new Assets(0, 34);
                        practiceItem = new Assets(0, 9);
                        mainMenu.addItem(playItem);
                        mainMenu.addItem(settingsItem);
                        mainMenu.addItem(helpItem);
                        mainMenu.addItem(aboutItem);
                        mainMenu.addItem(exitItem);
                        mainMenu.layout();
                        mainMenu.listener = this;
                        checkTimeout(startTime);
                        resumeItem = new Assets(0, 17);
                        loadedGameItem = new Assets(0, 6);
                        new Assets(3, 2, mainMenu);
                        quitItem = new Assets(0, 13);
                        startMenu = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
                        startMenu.addItem(newGameItem);
                        startMenu.addItem(loadItem);
                        startMenu.addItem(practiceItem);
                        startMenu.backCommand = new Assets(3, 14, mainMenu);
                        startMenu.layout();
                        startMenu.listener = this;
                        gameMenu = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
                        gameMenu.addItem(resumeItem);
                        gameMenu.addItem(saveItem);
                        gameMenu.addItem(settingsItem);
                        gameMenu.addItem(helpItem);
                        gameMenu.addItem(quitItem);
                        gameMenu.layout();
                        gameMenu.listener = this;
                        // vibrateItem gets one value entry per option.
                        int soundValues[] = {
                            22, 21
                        };
                        // The first option is a localized word and the others are bar strings.
                        // loadStrings rebuilds this array when the language changes.
                        String soundOptions[] = {
                            texts[22], "II", "IIII", "IIIIII"
                        };
                        soundItem = new Assets(0, -1, soundOptions);
                        soundItem.labelId = 18;
                        vibrateItem = new Assets(0, soundValues, null);
                        vibrateItem.labelId = 19;
                        checkTimeout(startTime);
                        // A language item exists only with more than one language, and every use
                        // below checks languageCount first.
                        if (languageCount > 1) {
                            int langValues[] = new int[languageCount];
                            for (int k = 0; k < languageCount; k++) {
                                langValues[k] = 12;
                            }

                            localeItem = new Assets(0, langValues, null);
                            localeItem.labelId = 11;
                        }
                        loadingBar.selectVariant(0, 19);
                        repaint();
                        // The bar is filled up to variant 19 over the last 3.8 s before the
                        // deadline. With 1000 ms left, phaseFlag is 19 - 5 = 14, and after the
                        // sleep variant 15 is shown. More than 3.8 s left makes phaseFlag negative
                        // and resets the bar to 0.
                        long waitTime = splashDeadline - System.currentTimeMillis();
                        while (waitTime > 0L) {
                            phaseFlag = (int) (19L - waitTime / 200L);
                            if (phaseFlag < 0) {
                                loadingBar.selectVariant(0, 0);
                            }
                            try {
                                Thread.sleep(200L);
                                waitTime -= 200L;
                                checkTimeout(startTime);
                                if (phaseFlag++ > 0 && phaseFlag <= 19) {
                                    loadingBar.selectVariant(0, phaseFlag);
                                    repaint();
                                }
                            } catch (InterruptedException _ex) {
                            }
                        }

                        // On first run the language picker comes before the main menu. Its close
                        // command leads to mainMenu, and flag 0x80 makes drawing take drawLock
                        // while the strings may change.
                        if (isFirstRun && languageCount > 1) {
                            languageMenu = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
                            localeItem.value = languageIndex;
                            localeItem.rowOffset = (getHeight() - GMIDlet.imageHeight(0)) / 3;
                            languageMenu.addItem(localeItem);
                            closeItem = new Assets(3, 0, mainMenu);
                            languageMenu.backCommand = closeItem;
                            languageMenu.layout();
                            languageMenu.listener = this;
                            languageMenu.flags |= 0x80;
                            setScreen(languageMenu);
                        } else {
                            setScreen(mainMenu);
                        }
                        if (GMIDlet.sounds[0] == null) {
                            GMIDlet.playSound(7);
                        }
                        phase = 3;
                        break;

                    case 3:
                        // Loops at most about 10 times a second because of the 100 ms wait. Each
                        // pass handles a hide, the idle sound, one queued key and a repaint.
                        while (phase == 3) {
                            waitForFrame();
                            if (System.currentTimeMillis() > idleDeadline) {
                                idleDeadline = Long.MAX_VALUE;
                                GMIDlet.playSound(0);
                            }
                            phaseFlag = pendingKey;
                            pendingKey = 0;
                            if (phaseFlag != 0 && currentScreen != null) {
                                if ((currentScreen.flags & 0x20) != 0) {
                                    // Flag 0x20 marks a two-page text screen. The keys at
                                    // keyCodes[10] and KEY_NUM6 go forward, and
                                    // keyCodes[9] and KEY_NUM4 go back. Other keys reach
                                    // the screen.
                                    if (phaseFlag == GMIDlet.keyCodes[10] || phaseFlag == GMIDlet.keyCodes[9] || phaseFlag == KEY_NUM4 || phaseFlag == KEY_NUM6) {
                                        if (phaseFlag == GMIDlet.keyCodes[10] || phaseFlag == KEY_NUM6) {
                                            if (currentScreen.canGoForward) {
                                                currentScreen.canGoBack = true;
                                                pageIndex++;
                                                // pageIndex can only be 0 or 1 here, since pageLists
                                                // has two entries. The forward and back flags are
                                                // set so neither step can leave that range.
                                                if (pageIndex == pageLists.length - 1) {
                                                    currentScreen.canGoForward = false;
                                                } else {
                                                    currentScreen.canGoForward = true;
                                                }
                                            }
                                        } else if (currentScreen.canGoBack) {
                                            currentScreen.canGoForward = true;
                                            --pageIndex;
                                            if (pageIndex == 0) {
                                                currentScreen.canGoBack = false;
                                            } else {
                                                currentScreen.canGoBack = true;
                                            }
                                        }
                                        currentScreen.items = pageLists[pageIndex];
                                        currentScreen.layout();
                                    } else {
                                        currentScreen.onKey(phaseFlag);
                                    }
                                } else {
                                    currentScreen.onKey(phaseFlag);
                                }
                            }
                            repaint();
                            serviceRepaints();
                            synchronized (waitLock) {
                                try {
                                    waitLock.wait(100L);
                                } catch (InterruptedException _ex1) {
                                }
                            }
                        }
                        break;

                    case 4:
                        // The phase is set to 5 right after, so the loop continues with game
                        // frames.
                        currentGame.startLoading();
                        phase = 5;
                        break;

                    case 5:
                        while (phase == 5) {
                            boolean noGameFrame;
                            // Game frames continue only while the canvas was not hidden, the key
                            // at keyCodes[11] was not pressed, and the previous frame is
                            // under 1000 ms old (or none has run yet). Failing any of these drops
                            // to the game menu.
                            if ((noGameFrame = !waitForFrame()) && pendingKey != GMIDlet.keyCodes[11] && (currentGame.lastFrameTime == 0L || System.currentTimeMillis() - currentGame.lastFrameTime < 1000L)) {
                                // updateFrame returning true ends the game. It is released and the
                                // loop goes back to menus without showing a game menu.
                                if (currentGame.updateFrame()) {
                                    currentGame.releaseResources();
                                    currentGame = null;
                                    phase = 3;
                                    break;
                                }
                                continue;
                            }
                            pendingKey = 0;
                            phase = 3;
                            // A game started from practiceItem returns to startMenu instead of the
                            // game menu.
                            if (practiceMode) {
                                setScreen(startMenu);
                                currentGame.requestStop();
                                currentGame.releaseResources();
                                currentGame = null;
                                break;
                            }
                            // Saving is offered only when Game.gameState is above 6 and input is
                            // not blocked. saveItem is put back at position 1, after resumeItem,
                            // or taken out, so the game menu matches.
                            if (Game.gameState > 6 && !Game.inputBlocked) {
                                if (!gameMenu.items.contains(saveItem)) {
                                    gameMenu.items.insertElementAt(saveItem, 1);
                                    saveItem.menu = gameMenu;
                                }
                                currentGame.saveProgress();
                            } else if (gameMenu.items.contains(saveItem)) {
                                gameMenu.items.removeElement(saveItem);
                            }
                            currentGame.pause();
                            gameMenu.layout();
                            setScreen(gameMenu);
                            // noGameFrame is true when the canvas was not hidden, so the exit came
                            // from the menu key or a late frame. After a hide, hideNotify has
                            // already stopped the sound.
                            if (noGameFrame) {
                                GMIDlet.stopSound();
                            }
                            break;
                        }
                        break;
                }
            } else {
            	midlet.notifyDestroyed();
                return;
            }
            phaseFlag = phase;
        } while (true);
    }

    public final void keyPressed(int code) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        // In play, keys go straight to the game, except the key at keyCodes[11]. That key is
        // queued so the game loop opens the menu. In other states every key is queued for the menu
        // loop.
        if (state == 1 && code != GMIDlet.keyCodes[11]) {
            currentGame.pressKey(code);
            return;
        } else {
            pendingKey = code;
            return;
        }
    }

    public final void keyReleased(int code) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        // Releases matter only during play; menus react to presses alone.
        if (state == 1) {
            currentGame.releaseKey(code);
        }
    }

    /**
     * Commands are compared by identity. Items built with the same arguments (playItem and
     * newGameItem, exitItem and continueItem) therefore stay distinct.
     */
    public final void handleCommand(Assets command, MenuScreen screen) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        if (command == null) {
            return;
        }
        MenuScreen menuScreen;
        if (command == playItem) {
            setScreen(startMenu);
        } else if (command == newGameItem || command == loadedGameItem || command == practiceItem) {
            // A game still present is told to stop and is dropped before the new one is built.
            if (currentGame != null) {
                currentGame.requestStop();
                currentGame = null;
            }
            // Only a new game resets the save state. loadedGameItem follows a slot load, so the
            // loaded state is kept. practiceItem sets practiceMode and level 2, whose hint the
            // loading screen shows.
            if (command == newGameItem) {
                try {
                    Game.readSaveSlot(null, -1);
                } catch (IOException _ex) {
                }
            }
            GameCanvas.practiceMode = false;
            if (command == newGameItem) {
                GameCanvas.lastSaveTime = 0L;
                GameCanvas.levelIndex = 0;
            } else if (command == practiceItem) {
                GameCanvas.practiceMode = true;
                GameCanvas.levelIndex = 2;
            }
            // The loading screen from buildLoadingScreen is set before load runs.
            GameCanvas.currentGame = new Game(this);
            setScreen(buildLoadingScreen(false));
            GameCanvas.currentGame.loadBundle();
        } else if (command == tradeBuyItem || command == tradeSellItem) {
            if (GameCanvas.currentGame != null) {
                Hero hero;
                // Buying lists the opponent's goods after randomize(), and selling lists the
                // player's own.
                if (command == tradeBuyItem) {
                    hero = Game.opponent;
                    hero.randomize();
                } else {
                    hero = Game.player;
                }
                Assets assets[] = hero.buildMenuItems();
                if (hero == null || assets == null) {
                    handleCommand(resumeItem, currentScreen);
                    return;
                } else {
                    inventoryList = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
                    // 80 includes 0x10, so the inventory does not slide in. posY leaves room for
                    // two lines of font 3 above a 10 px footer.
                    inventoryList.flags = 80;
                    inventoryList.alignment = Graphics.TOP | Graphics.RIGHT;
                    inventoryList.anchorX = inventoryList.width - 10;
                    inventoryList.footerHeight = 10;
                    inventoryList.posY = (inventoryList.height - inventoryList.footerHeight - 1) - (GMIDlet.getLineHeight(3) << 1);
                    for (int i = 0; i < assets.length; i++) {
                        inventoryList.addItem(assets[i]);
                    }

                    // The title shows the player's experience, and it is refreshed after each
                    // trade.
                    MenuScreen.title = (new StringBuffer()).append("Tyson ").append(Game.player.experience).toString();
                    if (assets.length > 0) {
                        if (Game.player != hero) {
                            inventoryList.defaultCommand = buyItem;
                            // Game state 8 marks buying and 9 marks selling. confirmTradeItem
                            // checks it.
                            Game.gameState = 8;
                        } else {
                            inventoryList.defaultCommand = sellItem;
                            Game.gameState = 9;
                        }
                    } else {
                        // An empty inventory gets a centred text entry 20 and no default command,
                        // so there is nothing to select.
                        inventoryList.alignment = Graphics.TOP | Graphics.HCENTER;
                        inventoryList.anchorX = inventoryList.width >> 1;
                        inventoryList.addEntry(1, 20, null);
                    }
                    inventoryList.backCommand = new Assets(3, 14, currentScreen);
                    inventoryList.layout();
                    inventoryList.listener = this;
                    setScreen(inventoryList);
                    phase = 3;
                }
            }
        } else if (command == buyItem || command == sellItem) {
            // A purchase the player cannot afford is ignored without a message.
            if (command == buyItem && Game.player.experience < currentScreen.command.getCost()) {
                return;
            }
            GameCanvas.selectedItemIndex = currentScreen.selectedIndex;
            menuScreen = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
            menuScreen.flags = 256;
            Assets[] itemLabels = (Assets[]) currentScreen.command.labels;
            // The shift counts half the width of both labels together. With widths 30 and 20 the
            // first label moves 25 px left, which centres the pair on this screen. setScreen
            // resets the offset when the inventory is shown again.
            itemLabels[0].offsetX = -(itemLabels[0].getWidth() + itemLabels[1].getWidth() >> 1);
            menuScreen.addItem(currentScreen.command);
            menuScreen.addText(2, " ");
            menuScreen.addText(2, menuStrings[command == buyItem ? 12 : 13]);
            menuScreen.defaultCommand = confirmTradeItem;
            menuScreen.backCommand = new Assets(3, 24, currentScreen);
            menuScreen.listener = this;
            menuScreen.layout();
            setScreen(menuScreen);
        } else if (command == confirmTradeItem) {
            if (GameCanvas.selectedItemIndex > -1) {
                boolean flag = false;
                // Game.gameState 8 means buying, so the player takes the item from the opponent.
                // Any other state gives the item to the opponent.
                if (Game.gameState == 8) {
                    flag = Game.player.takeItem(GameCanvas.selectedItemIndex, Game.opponent);
                } else {
                    flag = Game.player.giveItem(GameCanvas.selectedItemIndex, Game.opponent);
                }
                // A failed trade shows menuStrings[18] with the item. Its back command returns to
                // the inventory unchanged.
                if (!flag) {
                    menuScreen = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
                    menuScreen.flags = 256;
                    menuScreen.addText(2, menuStrings[18]);
                    menuScreen.addText(2, " ");
                    menuScreen.addItem(currentScreen.command);
                    menuScreen.backCommand = new Assets(3, 14, inventoryList);
                    menuScreen.listener = this;
                    menuScreen.layout();
                    setScreen(menuScreen);
                    return;
                }
                // The traded row is removed at the saved index. When none are left, the list
                // switches to the empty message.
                inventoryList.items.removeElementAt(GameCanvas.selectedItemIndex);
                MenuScreen.title = (new StringBuffer()).append("Tyson ").append(Game.player.experience).toString();
                if (inventoryList.items.size() <= 0) {
                    inventoryList.defaultCommand = null;
                    inventoryList.alignment = Graphics.TOP | Graphics.HCENTER;
                    inventoryList.anchorX = inventoryList.width >> 1;
                    inventoryList.addEntry(1, 20, null);
                }
                inventoryList.layout();
            }
            setScreen(inventoryList);
        } else if (command == resumeItem || command == continueItem) {
            // Clears the trade view. setScreen(null) returns painting to the game, and phase 5
            // makes the run loop resume frames.
            MenuScreen.title = null;
            inventoryList = null;
            Assets.current = null;

            setScreen(null);
            phase = 5;
        } else if (command == aboutItem) {
            showTextPage(7, screen);
        } else if (command == helpItem) {
            showTextPage(5, screen);
        }



        // The checks below run even after a branch above has handled the command. None of the
        // commands above match them.
        if (command == exitItem) {
            midlet.release();
            return;
        }
        if (command == quitItem) {
            menuScreen = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
            menuScreen.addText(2, texts[5]);
            if (confirmQuitItem == null) {
                // Created once per quit question. Choosing it quits the game to the main menu.
                confirmQuitItem = new Assets(0, 23, mainMenu);
            }
            menuScreen.defaultCommand = confirmQuitItem;

            menuScreen.backCommand = new Assets(3, 24, gameMenu);
            menuScreen.listener = this;
            menuScreen.layout();
            setScreen(menuScreen);
            return;
        }
        if (command == confirmQuitItem) {
            confirmQuitItem = null;
            // The main menu is shown before the game is stopped and released.
            setScreen(mainMenu);
            currentGame.requestStop();
            currentGame.releaseResources();
            currentGame = null;
            return;
        }
        if (command == settingsItem) {
            menuScreen = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
            soundItem.value = GMIDlet.getVolume(3);
            menuScreen.addItem(soundItem);
            vibrateItem.value = GMIDlet.getVolume(4);
            menuScreen.addItem(vibrateItem);
            // The language can only be changed with no game loaded. Flag 0x80 makes drawing take
            // drawLock while the strings may change.
            if (currentGame == null && languageCount > 1) {
                localeItem.value = languageIndex;

                menuScreen.addItem(localeItem);
                menuScreen.flags |= 0x80;
            }
            // The back command of the settings screen returns to the screen that opened it.
            // Choosing it also saves settings through the closeItem branch.
            closeItem = new Assets(3, 14, screen);
            menuScreen.backCommand = closeItem;
            menuScreen.listener = this;
            menuScreen.layout();
            setScreen(menuScreen);
            return;
        }
        // Volume changes take effect as soon as the value changes.
        if (command == soundItem) {
            GMIDlet.setVolume(3, soundItem.value);
            return;
        }
        if (command == vibrateItem) {
            GMIDlet.setVolume(4, vibrateItem.value);
            return;
        }
        if (languageCount > 1 && command == localeItem) {
            languageIndex = (byte) localeItem.value;
            // After new strings are loaded, onShow lets the visible screen pick up the new texts.
            loadStrings();
            currentScreen.onShow();
            return;
        }
        if (command == closeItem) {
            closeItem = null;
            if (localeItem != null) {
                // rowOffset is reset for the first-run language picker, which moved the item down.
                // Settings are then saved.
                localeItem.rowOffset = 0;
            }
            saveGame();
            return;
        }
        if (command == loadItem) {
            loadMenu = buildSlotList(true, screen);
            setScreen(loadMenu);
            return;
        }
        if (command == saveItem) {
            saveMenu = buildSlotList(false, screen);
            setScreen(saveMenu);
            return;
        }
        if (loadMenu != null && screen == loadMenu && command.type != 3) {
            int slotIndex;
            // Finds the slot whose entry was chosen by identity, so the index equals the
            // saveChunks index.
            for (slotIndex = 0; command != saveSlots[slotIndex]; slotIndex++) {
                ;
            }
            if (command != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveChunks[slotIndex]));
                try {
                    // A failed read is ignored, and the game starts from whatever
                    // Game.readSaveSlot had set.
                    Game.readSaveSlot(dis, slotIndex);
                } catch (Exception _ex) {
                } finally {
                    try {
                        dis.close();
                    } catch (IOException _ex) {
                    }
                }
                // loadedGameItem starts a game from the state just read, without the reset a new
                // game does.
                handleCommand(loadedGameItem, screen);
            }
            return;
        }
        if (saveMenu != null && screen == saveMenu && command.type != 3) {
            int slotIndex;
            for (slotIndex = 0; command != saveSlots[slotIndex]; slotIndex++) {
                ;
            }
            if (command != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(buffer);
                try {
                    // Slot 0 is cleared whenever a numbered slot is saved. The record is written
                    // at once, and the screen goes back to the one kept in the back command's
                    // labels.
                    Game.writeSaveHeader(dos);
                    saveChunks[0] = null;
                    saveChunks[slotIndex] = buffer.toByteArray();
                } catch (IOException _ex) {
                } finally {
                    try {
                        dos.close();
                    } catch (IOException _ex) {
                    }
                }
                saveGame();
                setScreen((MenuScreen) screen.backCommand.labels);
            }
            return;
        }
    }

    /**
     * Builds the loading screen shown while a game loads. Flags 21 include 4 (header and loading
     * bar) and 0x10 (no slide). When not loading a save, it shows the loading hint of level
     * levelIndex if there is one.
     */
    public final MenuScreen buildLoadingScreen(boolean isLoad) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return null;
        }
        MenuScreen loadingScreen = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
        loadingScreen.flags = 21;
        MenuScreen.owner = this;
        Assets titleItem = new Assets(1, 31, null);
        loadingScreen.addItem(titleItem);

        loadingScreen.addText(2, "");
        // A load animates the bar on its own. A new game resets it to variant 0 and shows the hint
        // for levelIndex when one exists, so practice with level 2 shows hintStrings[2].
        if (isLoad) {
            loadingBar.setAnimation(0, false);
        } else {
            loadingBar.selectVariant(0, 0);
            if (levelIndex >= 0 && levelIndex < hintStrings.length) {
                loadingScreen.addText(2, hintStrings[levelIndex]);
            }
        }
        loadingScreen.listener = this;
        loadingScreen.layout();
        return loadingScreen;
    }

    public final void setScreen(MenuScreen screen) {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        // Forgets previousScreen when that screen is shown again.
        if (previousScreen == screen) {
            previousScreen = null;
        }
        if (screen != loadMenu && screen != saveMenu) {
            saveSlots = null;
        }
        // A null screen means going back to the running game.
        if (screen != null) {
            // Inventory commands of type 9 get their first label offset by the second label's
            // width. This undoes the centring done for the confirmation screen.
            if (screen == inventoryList && screen.command != null && screen.command.type == 9) {
                Assets[] trimLabels = (Assets[]) screen.command.labels;
                trimLabels[0].offsetX = -trimLabels[1].getWidth();
            }
            if ((screen.flags & 0x10) == 0) {
                slideAmount = getWidth();
            } else {
                slideAmount = 0;
            }
            currentScreen = screen;
            if (state == 1) {
                state = 2;
            }
            currentScreen.onShow();
            // Showing loadMenu clears saveMenu, and showing any other screen clears loadMenu.
            // handleCommand uses these fields to tell which slot list is open.
            if (screen != loadMenu) {
                loadMenu = null;
            } else if (screen != saveMenu) {
                saveMenu = null;
            }
            if (screen == mainMenu || screen == startMenu) {
                GMIDlet.playSound(0);
            }
        } else {
            MenuScreen.heading = null;
            // Play resumes with sound 2 in game states 3 and 5, and sound 1 in all others.
            state = 1;
            currentGame.resume();
            if (Game.gameState == 3 || Game.gameState == 5) {
                GMIDlet.playSound(2);
            } else {
                GMIDlet.playSound(1);
            }
        }
    }

    public final MenuScreen buildSlotList(boolean isLoad, MenuScreen parentScreen) {
        if (integrityCodeB != AppConstants.keys[19]) {
            return null;
        }
        MenuScreen dialog = new MenuScreen(getWidth() - 10, getHeight(), -1, -1);
        // Flags 3 lack 0x10, so this list slides in.
        dialog.flags = 3;
        try {
            saveSlots = new Assets[5];
            int i = 0;
            for (int j = 0; j < 5; j++) {
                // Loading lists every slot with data, slot 0 included. Saving lists slots 1 to 4,
                // and empty ones appear as entry 20 so a free slot can be chosen.
                if (saveChunks[j] == null || !isLoad && j <= 0) {
                    if (!isLoad && j > 0) {
                        saveSlots[j] = dialog.addEntry(0, 20, null);
                    }
                    continue;
                }
                String args[] = new String[2];
                DataInputStream dis
                        = new DataInputStream(new ByteArrayInputStream(saveChunks[j]));
                try {
                    Game.readSaveHeader(dis, args);
                } catch (IOException _ex) {
                    // An unreadable header empties that slot in memory. The empty slot is written
                    // to the store on the next saveGame.
                    saveChunks[j] = null;
                    if (!isLoad && j > 0) {
                        saveSlots[j] = dialog.addEntry(0, 20, null);
                    }
                    continue;
                } finally {
                    dis.close();
                }
                i++;
                // Slot 0 is shown with texts[29] as its first label and the header's first string
                // moved to second.
                if (j == 0) {
                    args[1] = args[0];
                    args[0] = texts[29];
                }
                saveSlots[j] = dialog.addLabels(8, args);
            }

            // When no slot could be loaded, one text entry 20 is shown instead.
            if (isLoad && i == 0) {
                dialog.addEntry(1, 20, null);
            }
            Assets titleCommand = (Assets) dialog.items.elementAt(0);
            titleCommand.rowOffset = 1;
        } catch (IOException _ex) {
        }
        dialog.backCommand = new Assets(3, 14, parentScreen);
        dialog.layout();
        dialog.listener = this;
        return dialog;
    }

    // Compared with AppConstants.keys; on a mismatch the methods do nothing.
    public static int integrityCodeA = 46091;
    public static int integrityCodeB = 57096;

    // Save byte obfuscation: XOR with the key, then rotate right by the shift.
    public static final int encodeByte(int key, int shift, int value) {
        if (integrityCodeA != AppConstants.keys[18]) {
            return 0;
        }

        int i = value ^ key;
        // Example: value 0x5A, key 0x0F, shift 3. The XOR gives 0x55, rotating right by 3 gives
        // 0xAA, and a shift of 0 leaves the byte unchanged.
        return 255 & ((i & 255) >> shift | i << 8 - shift);
    }

    // Reverses encodeByte: rotate left by the shift, then XOR with the key.
    public static final int decodeByte(int key, int shift, int value) {
        if (integrityCodeA != AppConstants.keys[18]) {
            return 0;
        }

        // Example: 0xAA with shift 3 rotates left to 0x55, and XOR with 0x0F returns 0x5A.
        value = 255 & ((value & 255) >> 8 - shift | value << shift);
        value = value ^ key;
        return value;
    }

    private final void loadStrings() {
        if (integrityCodeB != AppConstants.keys[19]) {
            return;
        }
        try {
            // The five tables are read in file order: texts, menu, info, hint and unit names.
            // Holding drawLock keeps paint from using a half-replaced set.
            synchronized (drawLock) {
                DataInputStream stream = new DataInputStream(GMIDlet.openResource(getClass(), (new StringBuffer()).append("/text__").append(languages[languageIndex]).append(".txt").toString()));
                texts = null;
                texts = GMIDlet.readStrings(stream);
                menuStrings = null;
                infoStrings = null;
                hintStrings = null;
                Unit.names3 = null;
                menuStrings = GMIDlet.readStrings(stream);
                infoStrings = GMIDlet.readStrings(stream);
                hintStrings = GMIDlet.readStrings(stream);
                Unit.names3 = GMIDlet.readStrings(stream);
                stream.close();
                if (soundItem != null) {
                    soundItem.labels = new String[]{
                        texts[22], "II", "IIII", "IIIIII"
                    };
                }
            }
        } catch (Exception _ex) {
            // A broken language file falls back to language 0. The retry happens only once,
            // because the recursion stops when the index is already 0.
            if (languageIndex != 0) {
                languageIndex = 0;
                loadStrings();
            }
        }
    }

    public final void drawSplash() {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        GMIDlet.graphics.setColor(255, 255, 255);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
        // Without both images the splash is plain white. Otherwise the background is centred and
        // the tile is repeated along the top and bottom edges; width 240 with a 32 px tile draws 8
        // tiles per edge.
        if (backgroundImage != null && tileImage != null) {
            GMIDlet.graphics.setClip(0, 0, width, height);
            int imageWidth = backgroundImage.getWidth();
            int imageHeight = backgroundImage.getHeight();
            GMIDlet.graphics.drawImage(backgroundImage, width - imageWidth >> 1, height - imageHeight >> 1, Graphics.TOP | Graphics.LEFT);

            int tileWidth = tileImage.getWidth();
            int tileHeight = tileImage.getHeight();
            int borderHeight = 0;
            for (int x = 0; x < width; x += tileWidth) {
                GMIDlet.graphics.drawImage(tileImage, x, borderHeight, Graphics.TOP | Graphics.LEFT);
            }
            int y = height - tileHeight;
            for (int x = 0; x < width; x += tileWidth) {
                GMIDlet.graphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void clearSplash() {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        // The images are released once the first splash time has passed.
        backgroundImage = null;
        tileImage = null;
    }

    public final void loadSplashImages() {
        if (integrityCodeA != AppConstants.keys[18]) {
            return;
        }
        DataInputStream dataInputStream = null;
        try {
            // Both images come from one resource. If either read fails, drawSplash shows white
            // only.
            dataInputStream = new DataInputStream(GMIDlet.openResource(getClass(), "/lm"));
            backgroundImage = GMIDlet.readImage(dataInputStream, -1);
            tileImage = GMIDlet.readImage(dataInputStream, -1);
        } catch (Exception _ex) {
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception _ex) {
            }
        }
    }

    public final boolean waitForFrame() {
        if (integrityCodeB != AppConstants.keys[19]) {
            return false;
        }
        // Returns true once after the canvas has been hidden, and not before it is shown again;
        // otherwise it returns false without waiting. Back on a menu with no game, the idle sound
        // is armed for 2 s after the show.
        if (lastHideTime > 0L) {
            lastHideTime = 0L;
            while (lastShowTime <= 0L) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(100L);
                    } catch (InterruptedException _ex) {
                    }
                }
            }
            if (state == 2 && currentGame == null) {
                idleDeadline = lastShowTime + 2000L;
            }
            return true;
        } else {
            return false;
        }
    }

    public final int drawBackground(boolean withHeader) {
        if (integrityCodeA != AppConstants.keys[18]) {
            return 0;
        }
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int width = getWidth();
        int height = getHeight();
        // The tiles start below the header height and begin one tile left of the edge. With offset
        // between 0 and the tile width, no gap opens on the left: for width 240 and 40 px tiles,
        // columns run from -40 to 240.
        int headerHeight = GMIDlet.imageHeight(0);
        GMIDlet.graphics.setColor(32197);
        GMIDlet.graphics.fillRect(0, 0, width, height);
        int imageWidth = GMIDlet.imageWidth(1);
        int imageHeight = GMIDlet.imageHeight(1);
        for (int x = -imageWidth; x < width + imageWidth; x += imageWidth) {
            for (int y = headerHeight; y < height + imageHeight; y += imageHeight) {
                GMIDlet.drawImageById(1, x + backgroundOffset, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (withHeader) {
            GMIDlet.drawImageById(0, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        // Callers use the header height as the bar height for footers and the header slide.
        return headerHeight;
    }

    /**
     * -1 until the language list is read, then the number of languages whose text file opened.
     */
    public static int languageCount = -1;
	/**
	 * -1 means no language was chosen yet. The index is stored in the save record and points into
	 * the compacted languages array.
	 */
	public static int languageIndex = -1;
	public static String languages[];
	/**
	 * Five encoded slot buffers stored in the save record. Slot 0 is never offered for saving and
	 * is cleared whenever another slot is saved, while the load list shows it under texts[29].
	 */
	public byte saveChunks[][] = new byte[5][];
    
}

/*
 * Runs one level of a tile-map game on a MIDP canvas, with card battles and a timing minigame
 * inside it. startLoading reads a level resource and the shared script table, and resetLevel puts
 * every sprite, actor and script back to its start before any saved progress is applied. The host
 * then calls updateFrame about every 70 ms until it returns true, and calls paint for each
 * repaint; both branch on gameState, which takes the values 0 to 9. Key presses become action bits
 * in keyState and actionMask, which handleAction, applyKeyMove and the text box use. Progress is
 * kept per level in savedStates by captureProgress and restoreProgress, and the whole game is
 * written by writeSaveHeader and writeState and read back by readSaveSlot and loadState.
 * initLayout must run before a Game is constructed, because the instance fields cameraPadX and
 * cameraPadY are computed from viewWidth and viewHeight at construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game {

    public static int iconWidth;
    public static int iconHeight;
    private static int arrowHeight;
    private static int lineHeight;
    /**
     * Fill colours for the six concentric arena circles that paint draws in states 3 to 5,
     * outermost first, paired by index with ringInsets.
     */
    private static final int[] ringColors = {16777215, 9807062, 8820944, 7571657, 6387906, 5204410};
    /**
     * Pixels by which each arena circle moves inward before the next one is drawn. Entries 0 and 1
     * are also taken off playWidth to give innerWidth: with viewWidth 240, playWidth is 235 and
     * innerWidth is 235 - 3 - 11 = 221.
     */
    private static final int[] ringInsets = {3, 11, 53, 12, 58, 0};
    public static int innerWidth;
    public static int playWidth;
    /**
     * Set by requestStop. updateFrame returns it, so the host loop ends on the frame after a stop
     * is asked for, and the map branch stops right after the level sweep once it is set.
     */
    private boolean quitRequested = false;
    /**
     * Stays false until updateFrame runs with frameCount above 1. Then it unblocks input, clears
     * the host screen and starts the intro script, once per load.
     */
    public boolean finished;
    /**
     * While true and not suspended, updateFrame adds the gap between frame starts into
     * elapsedTotal. Gaps of a second or more are left out.
     */
    private boolean timing;
    private long elapsedTotal;
    public long lastFrameTime;
    private GameCanvas host;
    /**
     * While true, paint draws nothing and updateFrame skips all game logic but still keeps its
     * frame pacing. resetLevel sets it and resume clears it.
     */
    private boolean suspended;
    /**
     * While true, pressKey and releaseKey ignore keys unless a text box is open, so scripted
     * scenes can still be read and closed. startLoading sets it, and script opcodes 2 and 3 toggle
     * it.
     */
    public static boolean inputBlocked;
    public static int clockTime;
    /**
     * Counts updateFrame calls since the last load. messageDueFrame, cooldownUntil and
     * dialogDeadline hold absolute frame numbers that are compared against it.
     */
    public static int frameCount;
    /**
     * Frame before which new effect messages are held back, and in state 5 the frame before which
     * key presses are ignored.
     */
    public static int messageDueFrame;
    /**
     * Pixel offsets that centre a level smaller than the view. loadLevel sets them, and paint
     * translates the map by them.
     */
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * OR of the action bits of all keys held down. It is cleared after most handled actions, so
     * one press acts once, except in battle.
     */
    private int keyState;
    /**
     * Action bit of the most recent press alone. handleAction and applyKeyMove switch on it, so
     * when two keys are held only the later one counts.
     */
    private int actionMask;
    /**
     * Time of the last press, reset to 0 on release. applyKeyMove compares it with the clock to
     * speed up a held walk.
     */
    private static long lastActionTime;
    public long playTimeMs;
    public long pauseStart;
    /**
     * Static lock on level loading. startLoading waits while it is set, and releaseResources
     * clears it.
     */
    private static boolean loading;
    /**
     * When set, releaseResources drops the player as well. Otherwise the player object carries
     * over into the next level.
     */
    private static boolean exitRequested;
    /**
     * Look-ahead of the camera, fixed when the Game is created. With a 240 by 320 view, cameraPadX
     * is 60 and cameraPadY is -80.
     */
    private int cameraPadX = (viewWidth / 4);
    private int cameraPadY = -(viewHeight / 4);
    /**
     * Most pixels the camera moves per frame toward its target: 6 on the map and 10 in battle. A
     * script value of 0 or less becomes Integer.MAX_VALUE, which makes the camera snap to its
     * target.
     */
    private static int moveStep = 6;
    /**
     * When true, the map camera tracks the player. When false, it heads for the fixed targetX and
     * targetY. loadLevel turns it off for levels smaller than the view in both directions, and
     * script opcodes 0 and 1 switch it.
     */
    private boolean followCamera = true;
    private int targetX;
    private int targetY;
    /**
     * Camera centre in level pixels. Drawing uses cameraX - viewWidth / 2 as the left edge, and
     * every camera move is clamped to the min and max fields below.
     */
    private int cameraX;
    private int cameraY;
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Set to 15 by resetLevel and counted down once per map frame while the player is alive.
     */
    private int blinkTimer;
    private static int topBarHeight;
    /**
     * Region id of the picture that scrolls in the timing minigame. It goes 4, 5, 6 as livesLeft
     * drops from 3 to 2 to 1.
     */
    private static int pictureRegion;
    private int doorCount;
    public static Level level;
    public static Hero player;
    public Hero[] actors;
    private int actorCount;
    public static Sprite menuSprite;
    public static Sprite shotSprite;
    private Sprite[] backgroundSprites;
    /**
     * Door sprites of the level. doorFlags holds two bytes per door: an effect type and a value
     * for applyEffect. The type byte also sets the door's starting animation.
     */
    public Sprite[] doors;
    private byte[] doorFlags;
    /**
     * Screen mode. 7 and the default branch are the map, 0 is card selection, 1 is the menu
     * animation, 2 is the timing bar, 3 is the battle, 4 settles the outcome, 5 shows it, 6 is the
     * unit sheet, and 8 and 9 fall back to 7 on the next frame.
     */
    public static byte gameState;
    /**
     * Selected row of the unit sheet, from 0 to 3, kept between visits.
     */
    public static byte sheetRow;
    private static byte livesLeft;
    private static int pictureX;
    private static int barX;
    /**
     * Index into GameCanvas.menuStrings of the blinking minigame prompt. It is hidden when 0 or
     * less.
     */
    private static int promptId;
    /**
     * Cached wrap of the prompt text. Clear it whenever promptId changes, or paint keeps showing
     * the old lines.
     */
    private String[] wrappedLines;
    /**
     * Timing-bar state. barStopped is set by the first confirm press, barRising while the marker
     * runs back right, and barOffset stays -1 until a second press records a position.
     */
    private static boolean barStopped;
    public static boolean playerWon;
    /**
     * Id passed to player.learn when the player wins. It is set by script opcode 43, or to the
     * level index by a forfeit.
     */
    private static short battleId;
    public static boolean roundOver;
    private static int leftMargin;
    private static int stepX;
    private static int rowStepY;
    private static int rightMargin;
    private static int bottomPad;
    private static int barTrack;
    private static int barOffset;
    private static boolean barRising;
    /**
     * The game that is loading or running. writeSaveHeader writes its state, so it must be set
     * before a save.
     */
    public static Game activeGame;
    /**
     * First visible text line. It moves in pages of 4, because the box shows at most 4 lines.
     */
    private int listScroll;
    /**
     * Lines of the open text box, or null when no box is shown. While set, updateFrame skips game
     * logic unless textBlocked is set too.
     */
    public String[] textLines;
    /**
     * Height of the text block, or -1 so that paint works it out again on its next pass.
     */
    private int lineBlockHeight = -1;
    /**
     * Current open size of the dialog frame. Each drawDialogFrame call grows it by 20, and text
     * appears only once it reaches viewWidth - 20, which is 220 for a 240-wide view.
     */
    public static int revealWidth = 0;
    public static Hero opponent;
    public Hero speaker;
    /**
     * Frames with no key held on the map, used to play the idle animation now and then.
     */
    public int idleTimer;
    /**
     * Index into host.saveChunks that resetLevel loads, or -1 for none. loadState calls
     * readSaveSlot with -1, so a slot is applied once only.
     */
    public static int loadSlot = -1;
    /**
     * Position to put the player on level entry, set by script opcode 42. During a battle it
     * instead holds the map camera to restore. -1 means unset.
     */
    public static int savedCameraX = -1;
    public static int savedCameraY = -1;
    /**
     * Camera target to restore when a battle ends.
     */
    private static int resumeX;
    private static int resumeY;
    /**
     * Tileset chosen for the level. It selects image 14 + mapVariant as the tile sheet.
     */
    private static byte mapVariant;
    /**
     * Snapshot from captureProgress for each level index, or null for a level not yet left. It is
     * written and read back with the full save.
     */
    private byte[][] savedStates;
    /**
     * Tile edits stored as (cellX, cellY, tile) triples. tileEditCount counts shorts, not edits,
     * and the starting capacity of 21 holds seven edits.
     */
    private static short[] tileEdits = new short[21];
    private static short tileEditCount;
    /**
     * Ids of the collectibles recorded on the current level, with no repeats. Only the first
     * collectibleCount entries are valid.
     */
    private static byte[] collectibles = new byte[21];
    private static short collectibleCount;
    /**
     * Indices of levels that are still locked. An unlocked entry is set to -1 rather than removed.
     */
    public static byte[] lockedLevels;
    public static byte levelCount;
    /**
     * Flag byte per level, which script opcodes 48 and 49 test and set. loadBundle fills every
     * entry with 4.
     */
    private static byte[] levelFlags;
    /**
     * Tutorial step. The hint text index is 0x1C + dialogStep, and steps 4 to 9 get the pointing
     * hand and timed endings.
     */
    public static int dialogStep;
    public static int dialogDeadline;
    public static int hintCounter;
    public static boolean tutorial;
    /**
     * Set during the tutorial for an extra timed hint (text 0x26) that lasts 50 frames before the
     * step advances.
     */
    public static boolean bonusRound;
    public String[] dialogLines;
    private Sprite tutorialHand;
    /**
     * True while a tutorial hint waits to be acknowledged. In battle, the next 16 or 1024 action
     * clears it, and both sides stop thinking until then.
     */
    private boolean waitingInput;
    /**
     * Sequence of action bits that handleAction matches one press at a time in battle. Completing
     * it calls player.tryRetreat.
     */
    private static final int[] retreatKeys = {2, 1, 0x10};
    /**
     * Flash colours indexed by the typeIndex of the selected unit.
     */
    private static final int[] typeColors = {141273, 14221826, 13095422, 4839682, 11600601, 8553090};
    private static int lastKey;
    private int comboIndex;
    /**
     * Frame from which action 32 in battle may fire again. Each use adds 21 frames.
     */
    private int cooldownUntil;
    /**
     * Both bodies' positions before the battle step, so a collision can put them back.
     */
    public static int lastAX;
    public static int lastAY;
    public static int lastBX;
    public static int lastBY;
    /**
     * Horizontal slide of the result text. It starts at half the view width and paint takes 25 off
     * it each frame.
     */
    public static int slideOffset;
    /**
     * Script programs loaded once from "/s" and shared by every level. scriptData holds the
     * argument given to each script by startScript.
     */
    public static short[][] scripts;
    public static Object[] scriptData;
    /**
     * When true, the open text box takes no keys and is closed by the owning script when its next
     * opcode runs.
     */
    private boolean textBlocked = false;
    private int introScript = 0;
    private int winScript = 1;
    private int loseScript = 2;
    private int restartScript;

    // Each entry point returns early unless its value matches AppConstants.keys.
    public static int gateRun = 0x83EE;
    public static int gateParse = 0x9F82;
    public static int gatePlaying = 0xC8E7;
    public static int gateScript = 0xCA7F;
    public static int gatePersist = 0x2EBF;
    public static int gateDialog = 0x0C22;
    public static int gateExit = 0x9EB1;
    public static int gateInput = 0x7C8C;

    /**
     * Caches screen size and sizes from images and regions into static fields. barTrack is the
     * room left for the bar: with viewWidth 240, margins of 10 and 10 and a region 3 width of 20,
     * it is 200.
     */
    public static final void initLayout(int viewW, int viewH, int ignored) {
        if (gateRun != AppConstants.keys[0]) {
            return;
        }
        // Image 5 holds three arrow frames stacked vertically, which drawFrame picks as column 0,
        // rows 0 to 2.
        arrowHeight = GMIDlet.imageHeight(5) / 3;
        lineHeight = GMIDlet.getLineHeight(4);
        viewWidth = viewW;
        viewHeight = viewH;
        // Image 10 is a strip of six icons side by side.
        iconWidth = GMIDlet.imageWidth(10) / 6;
        iconHeight = GMIDlet.imageHeight(10);
        playWidth = viewWidth - 5;
        innerWidth = playWidth - ringInsets[0] - ringInsets[1];
        Level.setSize(viewWidth, viewHeight);
        leftMargin = GMIDlet.getRegionWidth(0);
        stepX = GMIDlet.getRegionWidth(1);
        rowStepY = GMIDlet.getRegionHeight(1);
        rightMargin = GMIDlet.getRegionWidth(2);
        bottomPad = GMIDlet.getRegionHeight(2);
        barTrack = viewWidth - leftMargin - rightMargin - GMIDlet.getRegionWidth(3);
    }

    public Game(GameCanvas host) {
        this.host = host;
    }

    /**
     * Puts the player, background sprites, doors, actors and scripts back to their start, then
     * layers saved data on top. First a pending save slot, then an entry position, then this
     * level's snapshot through restoreProgress. Run it after startLoading has loaded the scripts
     * and after loadBundle has made savedStates.
     */
    public final void resetLevel() {
        if (gateScript != AppConstants.keys[3]) {
            return;
        }
        player.start();
        blinkTimer = 15;
        for (int i = backgroundSprites.length - 1; i >= 0; i--) {
            backgroundSprites[i].start();
            backgroundSprites[i].reset();
            backgroundSprites[i].animations[0][3] = 0;
            backgroundSprites[i].setAnimation(0, false);
        }
        for (int i = doorCount - 1; i >= 0; i--) {
            doors[i].start();
            doors[i].reset();
            doors[i].animations[0][3] = 0;
            // The door's effect-type byte doubles as its starting animation index.
            doors[i].setAnimation(doorFlags[i << 1], false);
        }
        player.reset();
        player.velX = 0;
        player.velY = 0;
        player.forcedDirection = 1;
        // Map mode is the default. A loaded slot below can overwrite it, because readSaveSlot
        // reads gameState from the stream.
        gameState = 7;
        player.setAnimation(0, false);
        if (GameCanvas.practiceMode) {
            player.posX = 80;
            player.posY = 176;
        }
        // loadState ends with loadSlot back at -1, so a later reset does not read the slot again.
        // Errors in the stream are swallowed, leaving whatever was read so far.
        if (loadSlot >= 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(host.saveChunks[loadSlot]));
            try {
                loadState(stream);
                stream.close();
            } catch (Exception ignored) {
            }
        }
        // An entry point from script opcode 42 places the player once and is then cleared.
        if (savedCameraX >= 0) {
            player.posX = savedCameraX;
            player.posY = savedCameraY;
            savedCameraX = savedCameraY = -1;
        }
        // The camera starts 20 px up and left of its look-ahead point and eases in with the normal
        // per-frame camera steps.
        cameraX = player.posX + cameraPadX - 20;
        cameraY = player.posY + cameraPadY - 20;
        suspended = true;
        cooldownUntil = 0;
        for (int i = 0; i < actorCount; i++) {
            actors[i].start();
            actors[i].reset();
            actors[i].setAnimation(0, false);
        }
        // Clearing the first three header shorts stops every script and resets its wait and run
        // count. The run limit in [3] and the opcodes stay.
        for (int i = 0; i < scripts.length; i++) {
            short[] s = scripts[i];
            s[0] = s[1] = s[2] = 0;
        }
        // Practice mode uses a fixed actor setup and skips saved per-level progress.
        if (GameCanvas.practiceMode) {
            actors[0].alive = false;
            actors[1].alive = true;
            return;
        }
        restoreProgress();
    }

    public final void quitToMenu() {
        if (gatePersist != AppConstants.keys[4]) {
            return;
        }
        // Sets the stop flags before the menu is shown, so the running updateFrame loop ends.
        requestStop();
        host.returnToMainMenu();
    }

    public final void resume() {
        if (gatePlaying != AppConstants.keys[2]) {
            return;
        }
        // Held keys are forgotten across a pause, so no key stays stuck down after resuming.
        keyState = 0;
        suspended = false;
        // Pause time counts toward play time here only with no text box open. If a box is open,
        // closing it settles the time instead.
        if (pauseStart > 0L && textLines == null) {
            playTimeMs += clockTime - pauseStart;
            pauseStart = 0L;
        }
    }

    public final void pause() {
        if (gateInput != AppConstants.keys[7]) {
            return;
        }
        keyState = 0;
        suspended = true;
        // Only the first pause timestamp is kept, so nested pauses, or a pause during a text box,
        // are measured from the earliest one.
        if (pauseStart == 0L) {
            pauseStart = clockTime;
        }
    }

    public final void pressKey(int key) {
        if (gateInput != AppConstants.keys[7]) {
            return;
        }
        // actionMask holds only this key, while keyState collects every held key.
        if (!suspended && (!inputBlocked || textLines != null)) {
            actionMask = actionForKey(key);
            keyState |= actionMask;
            lastActionTime = System.currentTimeMillis();
        }
    }

    public final void releaseKey(int key) {
        if (gateRun != AppConstants.keys[0]) {
            return;
        }
        if (!suspended && (!inputBlocked || textLines != null)) {
            int mask = actionForKey(key);
            // XOR with all ones is a bitwise NOT, so only this key's bits are cleared.
            keyState &= (mask ^ 0xFFFFFFFF);
            lastActionTime = 0L;
        }
    }

    /**
     * Maps a device key code to an action bit, or 0 if the key has no action. Outside text boxes,
     * for example, NUM4 gives 2, NUM6 gives 1 and NUM5 gives 16.
     */
    public final int actionForKey(int key) {
        if (gateDialog != AppConstants.keys[5]) {
            return 0;
        }
        // While a text box takes input, only three actions exist: 2 scrolls up, 1 scrolls down and
        // 4 closes.
        if (textLines != null && !textBlocked) {
            if (key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2) {
                return 2;
            }
            if (key == GMIDlet.keyCodes[8] || key == Canvas.KEY_NUM8) {
                return 1;
            }
            if (key == GMIDlet.keyCodes[12] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || key == Canvas.KEY_NUM5) {
                return 4;
            }
            return 0;
        }
        if (key == GMIDlet.keyCodes[9]) {
            return 2;
        }
        if (key == GMIDlet.keyCodes[10]) {
            return 1;
        }
        if (key == GMIDlet.keyCodes[7]) {
            return 4;
        }
        if (key == GMIDlet.keyCodes[8]) {
            return 8;
        }
        if (key == GMIDlet.keyCodes[3]) {
            return 16;
        }
        // Bit 1024 comes from this key only under the keyCodes comparison shown.
        if (key == GMIDlet.keyCodes[12] && (GMIDlet.keyCodes[1] != GMIDlet.keyCodes[11] || GMIDlet.keyCodes[0] != GMIDlet.keyCodes[11])) {
            return 1024;
        }
        switch (key) {
            case Canvas.KEY_NUM0: return 32;
            case Canvas.KEY_NUM1: return 64;
            case Canvas.KEY_NUM2: return 4;
            case Canvas.KEY_NUM3: return 128;
            case Canvas.KEY_NUM4: return 2;
            case Canvas.KEY_NUM5: return 16;
            case Canvas.KEY_NUM6: return 1;
            case Canvas.KEY_NUM7: return 256;
            case Canvas.KEY_NUM8: return 8;
            case Canvas.KEY_NUM9: return 512;
            default: return 0;
        }
    }

    /**
     * Draws a white rounded box that grows from its centre by 20 px each call, up to the given
     * size. Example: with width 200 and height 60, the third call from revealWidth 0 has
     * revealWidth 60, so the box is 60 by 60 and starts at x + 70. Callers reset revealWidth to
     * start the opening again.
     */
    public static final void drawDialogFrame(int x, int y, int width, int height) {
        if (gateRun != AppConstants.keys[0]) {
            return;
        }
        revealWidth += 20;
        int openHeight = revealWidth;
        int openWidth = revealWidth;
        if (openHeight > height) openHeight = height;
        if (openWidth > width) openWidth = width;
        int drawX = x + (width - openWidth >> 1);
        int drawY = y + (height - openHeight >> 1);
        // Half the width of image 12 is the corner size. The image holds four corner frames in a 2
        // by 2 grid, drawn below at each corner.
        int cr = GMIDlet.imageWidth(12) / 2;
        GMIDlet.graphics.setColor(16777215);
        // Two overlapping rectangles fill everything but the four corner squares, which the corner
        // frames cover.
        GMIDlet.graphics.fillRect(drawX + cr, drawY, openWidth - (cr << 1), openHeight);
        GMIDlet.graphics.fillRect(drawX, drawY + cr, openWidth, openHeight - (cr << 1));
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.drawLine(drawX + cr, drawY, (drawX + openWidth) - cr, drawY);
        GMIDlet.graphics.drawLine(drawX + cr, drawY + openHeight, (drawX + openWidth) - cr, drawY + openHeight);
        GMIDlet.graphics.drawLine(drawX, drawY + cr, drawX, (drawY + openHeight) - cr);
        GMIDlet.graphics.drawLine(drawX + openWidth, (drawY + cr) - 2, drawX + openWidth, (drawY + openHeight) - cr + 2);
        GMIDlet.graphics.setColor(10525586);
        GMIDlet.graphics.drawLine(drawX + cr, drawY + 1, (drawX + openWidth) - cr, drawY + 1);
        GMIDlet.graphics.drawLine(drawX + cr, (drawY + openHeight) - 1, (drawX + openWidth) - cr, (drawY + openHeight) - 1);
        GMIDlet.graphics.drawLine(drawX + 1, drawY + cr, drawX + 1, (drawY + openHeight) - cr);
        GMIDlet.graphics.drawLine((drawX + openWidth) - 1, drawY + cr, (drawX + openWidth) - 1, (drawY + openHeight) - cr);
        GMIDlet.drawFrame(12, drawX, drawY, 2, 2, 0, 0);
        GMIDlet.drawFrame(12, drawX + openWidth - cr, drawY, 2, 2, 1, 0);
        GMIDlet.drawFrame(12, drawX, drawY + openHeight - cr, 2, 2, 0, 1);
        GMIDlet.drawFrame(12, drawX + openWidth - cr, drawY + openHeight - cr, 2, 2, 1, 1);
    }

    /**
     * Pauses play and hands the screen to a menu with buy and sell items and a continue default,
     * using host as listener. The title carries the player's experience.
     */
    private final void showResultDialog() {
        if (gatePersist != AppConstants.keys[4]) {
            return;
        }
        pause();
        Assets.shopSprite = new Sprite(Sprite.sprites[GameCanvas.shopSpriteIndex]);
        Assets.shopSprite.start();
        Assets.shopSprite.alive = true;
        MenuScreen menu = new MenuScreen(viewWidth - 10, viewHeight, -1, -1);
        menu.flags = 0x200;
        menu.alignment = Graphics.TOP | Graphics.HCENTER;
        menu.anchorX = menu.width >> 1;
        MenuScreen.title = new StringBuffer("Tyson ").append(player.experience).toString();
        menu.addText(2, GameCanvas.menuStrings[0x15]);
        menu.addText(2, "");
        menu.addItem(host.tradeBuyItem);
        menu.addItem(host.tradeSellItem);
        menu.defaultCommand = host.continueItem;
        menu.layout();
        menu.listener = host;
        host.state = 2;
        host.setScreen(menu);
        GameCanvas.phase = 3;
    }

    public final void paint() {
        if (gateInput != AppConstants.keys[7]) {
            return;
        }
        if (suspended) {
            return;
        }
        // Top-left of the view in world pixels, from the camera centre.
        int viewLeft = cameraX - (viewWidth >> 1);
        int viewTop = cameraY - (viewHeight >> 1);
        try {
            switch (gameState) {
                case 0:
                    int markerY = host.drawBackground(true);
                    player.drawCardStage(markerY);
                    GMIDlet.drawText(3, GameCanvas.menuStrings[0x17], viewWidth >> 1, markerY - GMIDlet.getLineHeight(3), Graphics.BOTTOM | Graphics.HCENTER);
                    // For one opponent name the corner hint is left out, matching handleAction,
                    // where that opponent's battle cannot be left with action 1024.
                    if (!opponent.name.equals("Daichi")) {
                        // The keyCodes comparison picks the bottom corner for the hint, the same
                        // way for every screen in paint.
                        if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11]) {
                            GMIDlet.drawText(3, GameCanvas.texts[0x0E], 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            GMIDlet.drawText(3, GameCanvas.texts[0x0E], viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                    if (tutorial) {
                        showTutorialHint(viewWidth - 6, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 1:
                    host.drawBackground(false);
                    menuSprite.draw(viewWidth >> 1, viewHeight >> 1);
                    if (tutorial) {
                        showTutorialHint(viewWidth - 6, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 2:
                    GMIDlet.drawRegion(pictureRegion, pictureX, host.drawBackground(true));
                    int barH = GMIDlet.getRegionHeight(0);
                    int baseY = viewHeight - barH;
                    // The bar is drawn from region 0 as the left cap, region 1 repeated every
                    // stepX px, and region 2 as the right cap. barX is measured from the right
                    // edge, so baseX = viewWidth - barX.
                    int baseX = viewWidth - barX;
                    GMIDlet.drawRegion(0, baseX - leftMargin, baseY - barH);
                    int offset;
                    for (offset = 0; offset < barTrack; offset += stepX) {
                        GMIDlet.drawRegion(1, baseX + offset, baseY - rowStepY);
                    }
                    GMIDlet.drawRegion(2, baseX + offset, baseY - bottomPad);
                    if (barOffset >= 0) {
                        // Shows the recorded position as a percentage. With barTrack 200 and
                        // barOffset 50, (200 - 50) * 100 / 200 = 75.
                        GMIDlet.drawText(3, Integer.toString((barTrack - barOffset) * 100 / barTrack), viewWidth >> 1, viewHeight - GMIDlet.getLineHeight(3), Graphics.TOP | Graphics.HCENTER);
                        GMIDlet.graphics.setColor(255, 0, 0);
                        GMIDlet.graphics.fillRect(baseX + barOffset, baseY - 6, barX - (baseX + barOffset), 3);
                    }
                    // Skipping every fourth frame makes the message blink. wrappedLines is a cache
                    // and is cleared whenever promptId changes.
                    if (promptId > 0 && frameCount % 4 != 0) {
                        if (wrappedLines == null) {
                            wrappedLines = MenuScreen.wrapText(GameCanvas.menuStrings[promptId], viewWidth, 3);
                        }
                        int lineCount = wrappedLines.length;
                        int lineY = baseY - GMIDlet.getRegionHeight(3) - lineCount * lineHeight;
                        for (int i = 0; i < lineCount; i++) {
                            GMIDlet.drawText(3, wrappedLines[i], viewWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                            lineY += lineHeight + 2;
                        }
                    }
                    GMIDlet.drawRegion(3, barX, baseY - GMIDlet.getRegionHeight(3));
                    if (tutorial) {
                        showTutorialHint(viewWidth - 6, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (player.body != null) {
                        GMIDlet.graphics.setColor(0);
                        GMIDlet.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        int cx = 5 - viewLeft;
                        int cy = 5 - viewTop;
                        // The arena is six filled circles, each inset by the next ringInsets
                        // value. With viewWidth 240 the diameter starts at 470, then 464 after a
                        // step of 3, then 442 after 11.
                        int diameter = (viewWidth << 1) - 10;
                        for (int i = 0; i < 6; i++) {
                            GMIDlet.graphics.setColor(ringColors[i]);
                            GMIDlet.graphics.fillArc(cx, cy, diameter, diameter, 0, 360);
                            int shrink = ringInsets[i];
                            cx += shrink;
                            cy += shrink;
                            diameter -= shrink << 1;
                        }
                        // The image is centred on the arena centre at (viewWidth, viewWidth).
                        GMIDlet.drawImageById(13, viewWidth - viewLeft, viewWidth - viewTop, Graphics.HCENTER | Graphics.VCENTER);
                        // Body positions are fixed point with 8 fraction bits. They are shifted to
                        // whole pixels for drawing and put back right after, so the simulation
                        // keeps its precision.
                        int savedX = player.body.posX;
                        int savedY = player.body.posY;
                        player.body.posX >>= 8;
                        player.body.posY >>= 8;
                        player.body.draw(-viewLeft, -viewTop);
                        int choiceW = GMIDlet.imageHeight(6);
                        // Image 6 is drawn as a marker above the player's body.
                        GMIDlet.drawImageById(6, (player.body.posX - viewLeft) - choiceW, (player.body.posY - viewTop) - player.body.getBoundRight() - (choiceW << 1), Graphics.TOP | Graphics.LEFT);
                        player.body.posX = savedX;
                        player.body.posY = savedY;
                        savedX = opponent.body.posX;
                        savedY = opponent.body.posY;
                        opponent.body.posX >>= 8;
                        opponent.body.posY >>= 8;
                        opponent.body.draw(-viewLeft, -viewTop);
                        opponent.body.posX = savedX;
                        opponent.body.posY = savedY;
                        shotSprite.draw(-viewLeft, -viewTop);
                        // While a side is in its special move, every fourth frame fills the
                        // screen with the colour of that side's selected piece, making it flash.
                        if (player.isRetreating && frameCount % 4 == 0) {
                            GMIDlet.graphics.setColor(typeColors[player.slots[player.selectedSlot].typeIndex]);
                            GMIDlet.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        } else if (opponent.isRetreating && frameCount % 4 == 0) {
                            GMIDlet.graphics.setColor(typeColors[opponent.slots[opponent.selectedSlot].typeIndex]);
                            GMIDlet.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        }
                        if (gameState == 3) {
                            player.drawInfo();
                            opponent.drawInfo();
                            if (tutorial) {
                                showTutorialHint(viewWidth - 12, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        }
                    } else {
                        host.drawBackground(false);
                    }
                    // States 4 and 5 draw both info panels, then the winner's name and text 0x1E.
                    // If the opponent can speak, the loser's name and menuStrings[8] follow.
                    player.drawInfo();
                    opponent.drawInfo();
                    if (slideOffset > 0) {
                        // The two text lines slide in from opposite sides. With a 240-wide view,
                        // the offset goes 120, 95, 70, 45, 20, 0 over five paints.
                        slideOffset -= 25;
                        if (slideOffset < 0) {
                            slideOffset = 0;
                        }
                    }
                    int textY = (viewHeight >> 1) - lineHeight - GMIDlet.getLineHeight(0);
                    GMIDlet.drawText(0, (playerWon ? player : opponent).name, (viewWidth >> 1) - slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
                    textY += GMIDlet.getLineHeight(0);
                    GMIDlet.drawText(3, GameCanvas.texts[0x1E], (viewWidth >> 1) + slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
                    if (opponent.canSpeak) {
                        textY += lineHeight;
                        GMIDlet.drawText(0, (playerWon ? opponent : player).name, (viewWidth >> 1) - slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
                        textY += GMIDlet.getLineHeight(0);
                        GMIDlet.drawText(3, GameCanvas.menuStrings[8], (viewWidth >> 1) + slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                    GMIDlet.drawText(3, GameCanvas.menuStrings[0x17], viewWidth >> 1, viewHeight - (viewHeight >> 2), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 6:
                    host.drawBackground(false);
                    player.drawUnitSheet(sheetRow);
                    if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11]) {
                        GMIDlet.drawText(3, GameCanvas.texts[0x0E], 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        GMIDlet.drawText(3, GameCanvas.texts[0x0E], viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                default:
                    // When the level is smaller than the view, the whole area including its border
                    // is cleared to black before drawing translates by the offsets.
                    if (offsetX > 0 || offsetY > 0) {
                        GMIDlet.graphics.setColor(0);
                        GMIDlet.graphics.fillRect(0, 0, viewWidth + (offsetX << 1), viewHeight + topBarHeight + (offsetY << 1));
                    }
                    GMIDlet.graphics.translate(offsetX - GMIDlet.graphics.getTranslateX(), offsetY - GMIDlet.graphics.getTranslateY());
                    level.draw(viewLeft, viewTop);
                    GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                    // Background sprites are drawn in two passes, first with the flag true and
                    // last with it false. Doors, live actors in descending index order, and the
                    // player sit between them.
                    Sprite.drawLayer(backgroundSprites, -viewLeft, -viewTop, true);
                    Sprite.drawLayer(doors, -viewLeft, -viewTop, false);
                    for (int i = actorCount - 1; i >= 0; i--) {
                        Hero actor = actors[i];
                        if (actor != null && actor.alive) {
                            actor.draw(-viewLeft, -viewTop);
                        }
                    }
                    player.draw(-viewLeft, -viewTop);
                    Sprite.drawLayer(backgroundSprites, -viewLeft, -viewTop, false);
                    if (offsetX > 0 || offsetY > 0) {
                        // The translation and clip are reset so the panels and text box draw in
                        // screen space.
                        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                        GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                    }
                    player.drawInfo();
                    if (opponent != null) {
                        opponent.drawInfo();
                    }
                    if (textLines == null) {
                        break;
                    }
                    GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                    // At most four lines are visible, starting at listScroll.
                    int linesVisible = Math.min(textLines.length - listScroll, 4);
                    if (lineBlockHeight < 0) {
                        lineBlockHeight = (lineHeight + 2) * linesVisible + 4;
                        if (listScroll > 0 || listScroll < textLines.length - 4) {
                            lineBlockHeight += arrowHeight;
                        }
                    }
                    // The box sits at the bottom. It leaves room under it for the opponent's name
                    // region and a line of text when that opponent has a nameId.
                    int boxTop = viewHeight - (lineBlockHeight + 4 + (opponent != null && opponent.nameId != -1 ? GMIDlet.getRegionHeight(opponent.nameId) + GMIDlet.getLineHeight(1) : 0));
                    int textYPos = 2 + (boxTop + 2);
                    int cornerW = GMIDlet.imageWidth(12) / 2;
                    // The speaker's name region or text appears only once the frame is fully open.
                    if (speaker != null && revealWidth >= viewWidth - 20) {
                        if (speaker.nameId != -1) {
                            int imgH = GMIDlet.getRegionHeight(speaker.nameId) - 1;
                            GMIDlet.drawRegion(speaker.nameId, 10 + cornerW, boxTop - imgH);
                        } else {
                            GMIDlet.drawText(1, speaker.name, 10 + cornerW, boxTop + 1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    drawDialogFrame(10, boxTop, viewWidth - 20, lineBlockHeight);
                    GMIDlet.graphics.setClip(0, boxTop, viewWidth, viewHeight - boxTop);
                    // Text waits until the frame has opened. Since showBubble resets revealWidth
                    // to 0, that takes 11 paints for a 240-wide view.
                    if (revealWidth < viewWidth - 20) {
                        break;
                    }
                    for (int i = listScroll; i < listScroll + linesVisible; i++) {
                        GMIDlet.drawText(4, textLines[i], 20, textYPos, Graphics.TOP | Graphics.LEFT);
                        textYPos += lineHeight + 2;
                    }
                    int arrowX = viewWidth >> 1;
                    int arrowW = GMIDlet.imageWidth(5);
                    int arrowY = boxTop + lineBlockHeight - 2 - arrowHeight;
                    // Arrow frames: row 0 is up, row 1 is down and row 2 is continue. When both
                    // scroll arrows show, the up arrow sits left of centre and the down arrow
                    // right of it. A single arrow is centred.
                    if (listScroll > 0) {
                        GMIDlet.drawFrame(5, arrowX + (listScroll >= textLines.length - 4 ? -(arrowW >> 1) : -arrowW), arrowY, 1, 3, 0, 0);
                    }
                    if (listScroll < textLines.length - 4) {
                        GMIDlet.drawFrame(5, arrowX + (listScroll <= 0 ? -(arrowW >> 1) : 0), arrowY, 1, 3, 0, 1);
                    }
                    if (!textBlocked) {
                        // The continue marker is left out for blocked boxes, which only a script
                        // closes.
                        GMIDlet.drawFrame(5, viewWidth - 10 - arrowW - 3, arrowY, 1, 3, 0, 2);
                    }
                    break;
            }
            int hintX = 0;
            if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11]) {
                if (GameCanvas.practiceMode && GameCanvas.levelIndex == 2) {
                    hintX = viewWidth - GMIDlet.measureText(3, GameCanvas.texts[0x23]);
                } else {
                    hintX = viewWidth - GMIDlet.imageWidth(6);
                }
            }
            // Practice level 2 shows text 0x23 in the corner, and every other case shows image 6.
            if (GameCanvas.practiceMode && GameCanvas.levelIndex == 2) {
                GMIDlet.drawText(3, GameCanvas.texts[0x23], hintX, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                GMIDlet.drawImageById(6, hintX, viewHeight - GMIDlet.imageHeight(6), Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            // Any exception while drawing is logged and the frame is skipped, so the game loop
            // keeps running.
            System.out.println(new StringBuffer("ERROR: Game.paint ").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads a level resource in this order: level data, a count of trigger entries, a sprite list,
     * an actor list, a skipped short, then doors. Each door has two flag bytes, a skipped short
     * and a sprite. The fields are read strictly in sequence, so the order must match the
     * resource.
     */
    private final void loadLevel(DataInputStream stream) throws IOException {
        if (gateRun != AppConstants.keys[0]) {
            return;
        }
        level = new Level(viewWidth, viewHeight);
        level.readFrom(stream);
        level.setBounds(0, 0, 1, 1);
        // Worked example: a level 160 px wide in a 240 px view gets offsetX (240 - 160) >> 1 = 40.
        offsetY = offsetX = targetY = targetX = 0;
        if (level.width < viewWidth) {
            offsetX = viewWidth - level.width >> 1;
        }
        if (level.height < viewHeight) {
            offsetY = viewHeight - level.height >> 1;
        }
        if (level.width < viewWidth && level.height < viewHeight) {
            followCamera = false;
        } else {
            followCamera = true;
        }
        GameCanvas.loadingBar.selectVariant(0, 0x13);
        host.repaint();
        host.serviceRepaints();
        // All four script slots start at -1. The stream can set only the intro and restart
        // scripts, type 0 and type 1. A trigger of any other type has no script byte here.
        introScript = restartScript = loseScript = winScript = -1;
        for (short count = stream.readShort(); --count >= 0;) {
            switch (stream.readByte()) {
                case 0: introScript = stream.readByte(); break;
                case 1: restartScript = stream.readByte(); break;
            }
        }
        int spriteCount = stream.readShort();
        backgroundSprites = new Sprite[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = new Sprite();
            s.readFrom(stream);
            backgroundSprites[i] = s;
        }
        host.repaint();
        actorCount = stream.readShort();
        actors = new Hero[actorCount];
        for (short i = 0; i < actorCount; i++) {
            Hero hero = new Hero();
            hero.readFrom(stream);
            actors[i] = hero;
        }
        stream.readShort();
        doorCount = stream.readShort();
        doors = new Sprite[doorCount];
        doorFlags = new byte[doorCount << 1];
        for (int i = 0; i < doorCount; i++) {
            doorFlags[i << 1] = stream.readByte();
            doorFlags[(i << 1) + 1] = stream.readByte();
            stream.readShort();
            Sprite door = new Sprite();
            door.readFrom(stream);
            doors[i] = door;
        }
        // Camera clamps keep the view inside the level. The limits are half a view in from each
        // edge.
        minCameraX = viewWidth >> 1;
        minCameraY = viewHeight >> 1;
        maxCameraX = level.width - (viewWidth >> 1);
        maxCameraY = level.height - (viewHeight >> 1);
    }

    /**
     * Loads the level named by GameCanvas.levelIndex and then starts it. Only one load runs at a
     * time: a second caller polls every 100 ms until releaseResources clears the loading flag.
     */
    public final void startLoading() {
        if (gateInput != AppConstants.keys[7]) {
            return;
        }
        try {
            while (loading) {
                Thread.sleep(100L);
            }
            activeGame = this;
            loading = true;
            exitRequested = false;
            host.serviceRepaints();
            DataInputStream stream = null;
            try {
                mapVariant = GameCanvas.levelTilesets[GameCanvas.levelIndex];
                // The tile sheet is 8 px per column.
                Level.tiles = GMIDlet.images[14 + mapVariant];
                Level.tileCols = Level.tiles.getWidth() / 8;
                // Each level is its own resource, named "/" followed by the level index.
                stream = new DataInputStream(GMIDlet.openResource(getClass(), new StringBuffer("/").append(GameCanvas.levelIndex).toString()));
                loadLevel(stream);
                stream.close();
                // Scripts are parsed once and kept static. The leading count is in bytes, so count
                // / 2 shorts are read into slots 3 and up. Example: count 10 gives an array of 8,
                // where [3] is the run limit and [4] to [7] are opcodes.
                if (scripts == null) {
                    DataInputStream script = new DataInputStream(GMIDlet.openResource(getClass(), "/s"));
                    scripts = new short[script.readShort()][];
                    scriptData = new Object[scripts.length];
                    for (int i = 0; i < scripts.length; i++) {
                        int count = script.readShort();
                        short[] data = new short[count / 2 + 3];
                        for (int j = 3; j < data.length; j++) {
                            data[j] = script.readShort();
                        }
                        scripts[i] = data;
                    }
                    script.close();
                }
                GameCanvas.loadingBar.selectVariant(0, 0x13);
                host.repaint();
                host.serviceRepaints();
            } catch (Exception ignored) {
            }
            resetLevel();
            resume();
            host.repaint();
            playTimeMs = System.currentTimeMillis();
            frameCount = 0;
            messageDueFrame = 0;
            finished = false;
            // Input stays blocked until updateFrame's second frame, so keys pressed during loading
            // do nothing.
            inputBlocked = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs one frame and returns true once a stop has been asked for. An open text box takes the
     * whole frame. Otherwise the gameState branch runs, a repaint is forced and the thread waits
     * out the rest of a 70 ms slot.
     */
    public final boolean updateFrame() {
        if (gatePlaying != AppConstants.keys[2]) {
            return false;
        }
        if (!finished && frameCount > 1) {
            finished = true;
            inputBlocked = false;
            host.setScreen(null);
            host.serviceRepaints();
            if (introScript >= 0) {
                startScript(introScript, null);
            }
        }
        long frameStart = System.currentTimeMillis();
        frameCount++;
        if (!suspended) {
            if (textLines != null) {
                if (!textBlocked) {
                    boolean done = false;
                    // Keys are ignored until revealWidth reaches twice lineBlockHeight. Each
                    // handled press forces a new layout and is used up.
                    if (keyState != 0 && revealWidth >= lineBlockHeight << 1) {
                        if ((keyState & 2) != 0) {
                            listScroll -= 4;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        } else if ((keyState & 1) != 0) {
                            if (listScroll + 4 < textLines.length) {
                                listScroll += 4;
                            }
                        } else if ((keyState & 4) != 0) {
                            done = true;
                        }
                        lineBlockHeight = -1;
                        keyState = 0;
                    }
                    if (done) {
                        textLines = null;
                        speaker = null;
                        listScroll = 0;
                        lineBlockHeight = -1;
                        if (pauseStart > 0L) {
                            playTimeMs += clockTime - pauseStart;
                            pauseStart = 0L;
                        }
                        // After a box closes during an eligible round with both sides able to play
                        // a card, progress is saved and the battle opens at card selection. The
                        // map camera and target are kept for returnToMap.
                        if (roundOver && opponent != null && opponent.canCastCard() && player.canCastCard()) {
                            saveProgress();
                            gameState = 0;
                            savedCameraX = cameraX;
                            savedCameraY = cameraY;
                            resumeX = targetX;
                            resumeY = targetY;
                        }
                    }
                    host.repaint();
                    host.serviceRepaints();
                    synchronized (this) {
                        try {
                            // This path has its own 70 ms wait and returns false, skipping the
                            // frame timing at the end.
                            wait(70L);
                        } catch (Exception ignored) {
                        }
                    }
                    return false;
                }
                // A blocked box discards keys so they do not act on the game under it.
                keyState = 0;
            }
            switch (gameState) {
                case 0:
                    if (keyState != 0) {
                        handleAction();
                    }
                    break;
                case 1:
                    menuSprite.update();
                    if (keyState != 0) {
                        handleAction();
                    }
                    break;
                case 2:
                    // The picture moves 5 px left each frame. Each time it passes its own width
                    // off screen a life is lost and the next picture is used, and at zero lives
                    // the round is lost, except in the tutorial.
                    pictureX -= 5;
                    if (pictureX < -GMIDlet.getRegionWidth(pictureRegion)) {
                        livesLeft--;
                        if (livesLeft <= 0) {
                            if (!tutorial) {
                                playerWon = false;
                                gameState = 4;
                            }
                        } else if (livesLeft == 2) {
                            pictureRegion = 5;
                        } else if (livesLeft == 1) {
                            pictureRegion = 6;
                        }
                        pictureX = viewWidth;
                    }
                    if (keyState != 0) {
                        handleAction();
                    }
                    // After the first confirm press, the marker runs left 4 px a frame to the
                    // track midpoint, then right 4 px a frame back to its rest position. The
                    // second press, during the run back, records barOffset.
                    if (!barStopped) break;
                    if (barRising || barX <= (barTrack >> 1) + leftMargin) {
                        if (barRising) {
                            barX += 4;
                        } else {
                            barRising = true;
                            wrappedLines = null;
                            promptId = 0x16;
                        }
                    } else {
                        barX -= 4;
                    }
                    if (barX < viewWidth - GMIDlet.getRegionWidth(3)) break;
                    barX = viewWidth - GMIDlet.getRegionWidth(3);
                    wrappedLines = null;
                    promptId = 0x0B;
                    barRising = barStopped = false;
                    if (barOffset < 0) break;
                    // Powers are percentages. With barTrack 200 and barOffset 50: trackScaled is
                    // 20000, barOffset becomes 15000 and playerPower is 15000 / 200 = 75. The
                    // opponent's value is 10000 plus a random amount below 10000, so its power
                    // falls from 50 to 99.
                    int trackScaled = barTrack * 100;
                    barOffset = (barTrack - barOffset) * 100;
                    int playerPower = barOffset / (trackScaled / 100);
                    // With a 240-wide view, the player spawns at (180, 180) and the opponent at
                    // (300, 300), both inside the square arena centred on (240, 240).
                    int spawnX = (viewWidth >> 1) + (viewWidth >> 2);
                    player.spawn(spawnX, spawnX, playerPower);
                    barOffset = (trackScaled >> 1) + Math.abs(Sprite.random.nextInt() % (trackScaled >> 1));
                    int opponentPower = barOffset / (trackScaled / 100);
                    opponent.spawn(spawnX + (viewWidth >> 1), spawnX + (viewWidth >> 1), opponentPower);
                    shotSprite = new Sprite(GameCanvas.hitSpriteIndex);
                    shotSprite.start();
                    moveStep = 10;
                    gameState = 3;
                    cameraX = ((player.body.posX >> 8) + cameraPadX) - 20;
                    cameraY = ((player.body.posY >> 8) + cameraPadY) - 20;
                    minCameraX = viewWidth >> 1;
                    minCameraY = viewHeight >> 1;
                    // The arena is 2 * viewWidth across in both directions, so both camera maxima
                    // come from viewWidth.
                    maxCameraX = (viewWidth << 1) - (viewWidth >> 1);
                    maxCameraY = (viewWidth << 1) - (viewHeight >> 1);
                    GMIDlet.playSound(2);
                    if (tutorial) {
                        dialogStep++;
                        dialogLines = null;
                    }
                    break;
                case 3:
                    // Positions from before this step let a collision below undo both moves.
                    lastAX = player.body.posX;
                    lastAY = player.body.posY;
                    lastBX = opponent.body.posX;
                    lastBY = opponent.body.posY;
                    if (keyState != 0) {
                        handleAction();
                    }
                    // During a tutorial hint both sides wait until the hint is acknowledged.
                    if (!tutorial || (tutorial && !waitingInput)) {
                        player.think();
                        opponent.think();
                    }
                    if (player.collide(opponent)) {
                        player.body.posX = lastAX;
                        player.body.posY = lastAY;
                        opponent.body.posX = lastBX;
                        opponent.body.posY = lastBY;
                    }
                    shotSprite.update();
                    // The player's slot is checked first. If both slots reach 0 in the same frame,
                    // the second check wins and playerWon ends up true.
                    if (player.slots[player.selectedSlot].damage == 0) {
                        playerWon = false;
                        gameState = 4;
                    }
                    if (opponent.slots[opponent.selectedSlot].damage == 0) {
                        playerWon = true;
                        gameState = 4;
                    }
                    // The battle camera follows the player's body in whole pixels, with the same
                    // step-and-clamp rule as the map.
                    targetX = player.body.posX >> 8;
                    int dx = targetX - cameraX;
                    if (dx != 0) {
                        if (Math.abs(dx) < moveStep) {
                            cameraX = targetX;
                        } else if (dx > 0) {
                            cameraX += moveStep;
                        } else {
                            cameraX -= moveStep;
                        }
                        if (cameraX < minCameraX) {
                            cameraX = minCameraX;
                        } else if (cameraX > maxCameraX) {
                            cameraX = maxCameraX;
                        }
                    }
                    targetY = player.body.posY >> 8;
                    int dy = targetY - cameraY;
                    if (dy != 0) {
                        if (Math.abs(dy) < moveStep) {
                            cameraY = targetY;
                        } else if (dy > 0) {
                            cameraY += moveStep;
                        } else {
                            cameraY -= moveStep;
                        }
                        if (cameraY < minCameraY) {
                            cameraY = minCameraY;
                        } else if (cameraY > maxCameraY) {
                            cameraY = maxCameraY;
                        }
                    }
                    break;
                case 4:
                    // State 4 runs once: it settles the outcome for both sides, awards the learned
                    // id on a win, and waits 15 frames before state 5 takes input.
                    slideOffset = viewWidth >> 1;
                    player.setOutcome(playerWon, opponent);
                    opponent.setOutcome(!playerWon, player);
                    if (playerWon) {
                        player.learn((byte) battleId);
                    }
                    messageDueFrame = frameCount + 15;
                    gameState = 5;
                    break;
                case 5:
                    // Presses that come too early are thrown away, not queued.
                    if (keyState != 0 && messageDueFrame <= frameCount) {
                        handleAction();
                    } else {
                        keyState = 0;
                    }
                    break;
                case 6:
                    if (keyState != 0) {
                        handleAction();
                    }
                    break;
                case 8:
                case 9:
                    gameState = 7;
                    break;
                default:
                    // Scripts run first each map frame. Player movement and the rest of the map
                    // update continue only while GameCanvas.phase is 5.
                    if (textLines == null || textBlocked) {
                        for (int i = 0; i < scripts.length; i++) {
                            runScript(i);
                        }
                        if (GameCanvas.phase != 5) {
                            break;
                        }
                    }
                    if (keyState != 0) {
                        applyKeyMove();
                        idleTimer = 0;
                    } else if (!inputBlocked) {
                        // After more than 100 idle frames the idle animation plays. The timer is
                        // then reset to 60 to 75, so it fires again 26 to 41 frames later.
                        if (++idleTimer > 100) {
                            player.setAnimation(0, false);
                            idleTimer = 60 + (Sprite.random.nextInt() & 0xF);
                        } else if (player.animIndex != -1 && player.animIndex != 0) {
                            player.setAnimation(-1, false);
                            player.setVelocity(0, 0);
                        }
                    }
                    for (int i = backgroundSprites.length - 1; i >= 0; i--) {
                        backgroundSprites[i].update();
                    }
                    for (int i = doorCount - 1; i >= 0; i--) {
                        if (doors[i].alive) {
                            doors[i].update();
                            if (player.overlaps(doors[i])) {
                                // A door vanishes only when its effect changed something, so an
                                // effect that fails is tried again on a later overlap.
                                if (applyEffect(doorFlags[i << 1], doorFlags[(i << 1) + 1])) {
                                    doors[i].alive = false;
                                }
                            }
                        }
                    }
                    if (player.alive) {
                        if (blinkTimer > 0) {
                            blinkTimer--;
                        }
                        // The position before the move is kept so a collision can undo one axis.
                        int beforeX = player.posX;
                        int beforeY = player.posY;
                        player.update();
                        int blocked = level.sweep(player, false);
                        if (quitRequested) break;
                        boolean hit = false;
                        // Bit 1 of the sweep result, or overlapping a live actor, counts as a hit.
                        // Only the first actor found has its timer reset.
                        if ((blocked & 1) > 0) {
                            hit = true;
                        } else if (player.alive) {
                            for (int i = actorCount - 1; i >= 0; i--) {
                                Hero other = actors[i];
                                if (other != null && other.alive && other.overlaps(player)) {
                                    other.resetTimer();
                                    hit = true;
                                    break;
                                }
                            }
                        }
                        if (hit) {
                            // A horizontal mover keeps its old x and is nudged in y toward
                            // level.ceilingAt, by at most maxSpeed. Example: a target 20 px away
                            // with maxSpeed 6 moves it 6 px. A vertical mover is treated the same
                            // way with wallAt and x.
                            if (player.velX != 0) {
                                int ceiling = level.ceilingAt(player.posX + (player.velX * 2), player.posY);
                                if (ceiling != Integer.MAX_VALUE) {
                                    int delta = ceiling - player.posY;
                                    if (delta > player.maxSpeed) {
                                        delta = player.maxSpeed;
                                    } else if (delta < -player.maxSpeed) {
                                        delta = -player.maxSpeed;
                                    }
                                    player.posY += delta;
                                }
                                player.posX = beforeX;
                                player.velX = 0;
                            } else {
                                int wall = level.wallAt(player.posX, player.posY + player.velY);
                                if (wall != Integer.MAX_VALUE) {
                                    int delta = wall - player.posX;
                                    if (delta > player.maxSpeed) {
                                        delta = player.maxSpeed;
                                    } else if (delta < -player.maxSpeed) {
                                        delta = -player.maxSpeed;
                                    }
                                    player.posX += delta;
                                }
                                player.posY = beforeY;
                                player.velY = 0;
                            }
                        }
                        // The player's sprite bounds are kept inside the level, with a fixed top
                        // margin of 10 px. Hitting any edge stops all motion.
                        int floorLimit = -player.getBoundLeft();
                        if (player.posX < floorLimit) {
                            player.posX = floorLimit;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        floorLimit = level.width - player.getBoundRight();
                        if (player.posX > floorLimit) {
                            player.posX = floorLimit;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        if (player.posY < 10) {
                            player.posY = 10;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        floorLimit = level.height - player.getBoundBottom();
                        if (player.posY > floorLimit) {
                            player.posY = floorLimit;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        if (followCamera && offsetX == 0) {
                            targetX = player.posX;
                            // The camera looks ahead by cameraPadX. forcedDirection -1 defers to
                            // direction, 1 looks right and any other value looks left, so facing 3
                            // aims at posX - 60 for a 240-wide view. Variant code 1 turns the
                            // look-ahead off.
                            if (player.variants[player.variant][0] != 1) {
                                targetX += (player.forcedDirection == -1 ? player.direction : player.forcedDirection) != 1 ? -cameraPadX : cameraPadX;
                            }
                        }
                        dx = targetX - cameraX;
                        if (dx != 0) {
                            if (Math.abs(dx) < moveStep) {
                                cameraX = targetX;
                            } else if (dx > 0) {
                                cameraX += moveStep;
                            } else {
                                cameraX -= moveStep;
                            }
                            if (cameraX < minCameraX) {
                                cameraX = minCameraX;
                            } else if (cameraX > maxCameraX) {
                                cameraX = maxCameraX;
                            }
                        }
                        if (followCamera && offsetY == 0) {
                            targetY = player.posY;
                        }
                        dy = targetY - cameraY;
                        if (dy != 0) {
                            if (Math.abs(dy) < moveStep) {
                                cameraY = targetY;
                            } else if (dy > 0) {
                                cameraY += moveStep;
                            } else {
                                cameraY -= moveStep;
                            }
                            if (cameraY < minCameraY) {
                                cameraY = minCameraY;
                            } else if (cameraY > maxCameraY) {
                                cameraY = maxCameraY;
                            }
                        }
                    }
                    // The opponent is cleared on every map frame unless this frame entered card
                    // selection, so a battle has to start in the same frame the opponent is set.
                    if (gameState != 0) {
                        opponent = null;
                    }
                    for (int i = actorCount - 1; i >= 0; i--) {
                        Hero actor = actors[i];
                        if (actor.alive) {
                            if (!actor.isBlocked && !actor.isNear) {
                                // Actors keep walking along their own velocity unless blocked or
                                // near the player.
                                actor.steer(actor.velX, actor.velY, false);
                            }
                            actor.update();
                        }
                    }
                    // The level's scroll origin is the top-left corner of the camera view.
                    level.centerOn(cameraX - (viewWidth >> 1), cameraY - (viewHeight >> 1));
                    break;
            }
            host.repaint();
            host.serviceRepaints();
        }
        // Frame pacing: if the work took 30 ms, the thread waits 40 ms. An overrun only yields.
        long elapsed = (frameStart + 70L) - System.currentTimeMillis();
        if (elapsed > 0L) {
            synchronized (this) {
                try {
                    wait(elapsed);
                } catch (Exception ignored) {
                }
            }
        } else {
            Thread.yield();
        }
        if (timing && !suspended) {
            long delta = frameStart - lastFrameTime;
            // Gaps of a second or more, such as time spent paused, are left out of the total.
            if (delta < 1000L) {
                elapsedTotal += delta;
            }
            lastFrameTime = frameStart;
        }
        return quitRequested;
    }

    public final void releaseResources() {
        if (gateExit != AppConstants.keys[6]) {
            return;
        }
        // A practice battle is closed first so the map state is put back before the references go.
        if (GameCanvas.practiceMode && gameState == 3) {
            returnToMap();
        }
        if (exitRequested) {
            player = null;
        }
        actors = null;
        level = null;
        opponent = null;
        backgroundSprites = null;
        doors = null;
        activeGame = null;
        tutorial = false;
        dialogLines = null;
        tutorialHand = null;
        Thread.yield();
        activeGame = null;
        loading = false;
    }

    /**
     * Turns the latest press into map movement. Directions set velocity and a walk animation,
     * action 16 or 1024 talks to the current opponent, and action 32 opens the unit sheet.
     * Example: maxSpeed 4 held for a second or more walks at 6.
     */
    private void applyKeyMove() {
        if (gateDialog != AppConstants.keys[5]) {
            return;
        }
        int speed = player.maxSpeed;
        // Holding a key for a second speeds the walk up by half
        if (System.currentTimeMillis() - lastActionTime >= 1000L) {
            speed += speed >> 1;
        }
        int anim = 4;
        // It switches on actionMask, the last key pressed, not on keyState, so held keys do not
        // add up into a diagonal.
        switch (actionMask) {
            case 1:
                player.velX = speed;
                player.velY = 0;
                player.forcedDirection = 1;
                break;
            case 2:
                player.velX = -speed;
                player.velY = 0;
                player.forcedDirection = 3;
                break;
            case 4:
                player.velX = 0;
                player.velY = -speed;
                anim = 3;
                break;
            case 8:
                player.velX = 0;
                player.velY = speed;
                anim = 2;
                break;
            case 16:
            case 1024:
                if (opponent != null) {
                    player.velX = 0;
                    player.velY = 0;
                    opponent.runScript();
                }
                keyState = 0;
                break;
            case 32:
                if (gameState == 7 && player.slots[0] != null) {
                    gameState = 6;
                } else {
                    showBubble(GameCanvas.menuStrings[9], player);
                }
                keyState = 0;
                break;
            default:
                keyState = 0;
                return;
        }
        // The animation restarts only when it changes, so holding a direction does not reset the
        // walk cycle each frame.
        if (player.animIndex == -1 || anim != player.animIndex) {
            player.setAnimation(anim, false);
        }
    }

    /**
     * Handles one press for the current non-map state. Battle keeps keyState so held moves keep
     * acting each frame, while every other state uses up the press.
     */
    private final void handleAction() {
        if (gateScript != AppConstants.keys[3]) {
            return;
        }
        switch (gameState) {
            case 0:
                switch (actionMask) {
                    case 1:
                        player.cycleSlot(true);
                        break;
                    case 2:
                        player.cycleSlot(false);
                        break;
                    case 4:
                        player.cycleCard(true);
                        break;
                    case 8:
                        player.cycleCard(false);
                        break;
                    case 16:
                        if (tutorial) {
                            dialogStep++;
                            dialogLines = null;
                        }
                        menuSprite.setAnimation(0, false);
                        gameState = 1;
                        GMIDlet.playSound(8);
                        break;
                    // Leaving card selection is not allowed against one named opponent.
                    case 1024:
                        if (!opponent.name.equals("Daichi")) {
                            tutorial = false;
                            returnToMap();
                        }
                        break;
                }
                break;
            case 1:
                // Confirming during the menu animation forfeits the battle, except in the
                // tutorial.
                if (actionMask == 16) {
                    if (tutorial) {
                        return;
                    }
                    playerWon = false;
                    battleId = (short) GameCanvas.levelIndex;
                    gameState = 4;
                }
                break;
            case 2:
                if (actionMask == 16) {
                    wrappedLines = null;
                    promptId = -1;
                    if (!barStopped) {
                        barStopped = true;
                        GMIDlet.playSound(9);
                        if (tutorial && dialogStep < 3) {
                            dialogStep++;
                            dialogLines = null;
                        }
                    } else if (barRising && barOffset < 0) {
                        // The recorded position is barX minus its mirror across the screen,
                        // floored at 0. With viewWidth 240 and barX 150 it is 150 - 90 = 60.
                        barOffset = barX - (viewWidth - barX);
                        if (barOffset < 0) {
                            barOffset = 0;
                        }
                        keyState = 0;
                    }
                }
                break;
            case 3:
                if (waitingInput) {
                    if (actionMask == 16 || actionMask == 1024) {
                        waitingInput = false;
                    }
                    keyState = 0;
                    return;
                }
                // Entering the key sequence in retreatKeys triggers a retreat
                if (actionMask != lastKey) {
                    lastKey = actionMask;
                    if (actionMask == retreatKeys[comboIndex]) {
                        comboIndex++;
                        if (comboIndex == retreatKeys.length) {
                            comboIndex = 0;
                            player.tryRetreat();
                            return;
                        }
                    } else {
                        comboIndex = 0;
                    }
                }
                switch (actionMask) {
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                    case 64:
                    case 128:
                    case 256:
                    case 512:
                        player.steerBy(actionMask);
                        // In tutorial steps 4 and 9, 17 steering presses bring up the timed extra
                        // hint once.
                        if (tutorial && !waitingInput && (dialogStep == 4 || dialogStep == 9)) {
                            if (!bonusRound && ++hintCounter > 0x10) {
                                hintCounter = 0;
                                dialogLines = null;
                                bonusRound = true;
                            }
                        }
                        break;
                    case 16:
                        player.engage(null);
                        actionMask = 0;
                        break;
                    case 32:
                        // Example: firing at frame 100 blocks the next shot until frame 121.
                        if (cooldownUntil <= frameCount) {
                            cooldownUntil = frameCount + 21;
                            player.engage(opponent);
                            actionMask = 0;
                        }
                        break;
                }
                break;
            case 5:
                if (actionMask == 16) {
                    returnToMap();
                }
                break;
            case 6:
                switch (actionMask) {
                    case 1:
                        if (sheetRow == 0) {
                            player.cycleSlot(true);
                        } else {
                            player.applyCard((byte) (sheetRow - 1));
                        }
                        break;
                    case 2:
                        if (sheetRow == 0) {
                            player.cycleSlot(false);
                        }
                        break;
                    case 4:
                        // sheetRow wraps over 0 to 3. Row 0 cycles slots, and rows 1 to 3 pick
                        // card sheetRow - 1.
                        sheetRow--;
                        if (sheetRow < 0) {
                            sheetRow = 3;
                        }
                        break;
                    case 8:
                        sheetRow++;
                        if (sheetRow > 3) {
                            sheetRow = 0;
                        }
                        break;
                    case 16:
                        if (sheetRow > 0) {
                            player.applyCard((byte) (sheetRow - 1));
                        }
                        break;
                    case 32:
                    case 1024:
                        gameState = 7;
                        break;
                }
                break;
        }
        if (gameState != 3) {
            keyState = 0;
        }
    }

    /**
     * Ends a battle: it saves, drops both bodies and the shot sprite, and restores the map camera
     * from the values kept at battle start. savedCameraX and Y then go back to -1, so resetLevel
     * does not take them as an entry position. opponent must still be set.
     */
    private final void returnToMap() {
        if (gatePlaying != AppConstants.keys[2]) {
            return;
        }
        gameState = 7;
        saveProgress();
        player.body = null;
        opponent.body = null;
        shotSprite = null;
        Thread.yield();
        moveStep = 6;
        cameraX = savedCameraX;
        cameraY = savedCameraY;
        savedCameraX = -1;
        savedCameraY = -1;
        targetX = resumeX;
        targetY = resumeY;
        minCameraX = viewWidth >> 1;
        minCameraY = viewHeight >> 1;
        maxCameraX = level.width - (viewWidth >> 1);
        maxCameraY = level.height - (viewHeight >> 1);
        player.setAnimation(0, false);
        GMIDlet.playSound(1);
    }

    public final void requestStop() {
        if (gateScript != AppConstants.keys[3]) {
            return;
        }
        exitRequested = true;
        quitRequested = true;
    }

    /**
     * Prepares a new game: one snapshot slot per level, the default locked list, every level flag
     * set to 4, and the player read from the "/pl" resource. It must run before readSaveSlot,
     * because reading into lockedLevels and levelFlags needs them allocated. A failed read leaves
     * player as the new, partly read object.
     */
    public final void loadBundle() {
        if (gateScript != AppConstants.keys[3]) {
            return;
        }
        // One saved-state slot per level, indexed by GameCanvas.levelIndex.
        savedStates = new byte[Game.levelCount][];
        if (lockedLevels == null) {
            lockedLevels = new byte[GameCanvas.lockedAtStart.length];
        }
        System.arraycopy(GameCanvas.lockedAtStart, 0, lockedLevels, 0, GameCanvas.lockedAtStart.length);
        if (levelFlags == null) {
            levelFlags = new byte[levelCount];
        }
        for (int i = 0; i < levelCount; i++) {
            levelFlags[i] = 4;
        }
        savedCameraX = -1;
        savedCameraY = -1;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(GMIDlet.openResource(getClass(), "/pl"));
            player = new Hero();
            player.readFrom(stream);
            player.alive = true;
            stream.close();
        } catch (Exception e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
        GameCanvas.phase = 4;
    }

    /**
     * Reads only the leading save fields for a slot list. It skips experience and the timer, fills
     * titles[0] with the rank and titles[1] with the save clock text, and returns the level index.
     * titles needs room for two entries.
     */
    public static final int readSaveHeader(DataInputStream stream, String[] titles) throws IOException {
        if (gateParse != AppConstants.keys[1]) {
            return 0;
        }
        short levelIndex = stream.readShort();
        stream.readInt();
        stream.readLong();
        String savedAt = stream.readUTF();
        int rank = stream.readInt();
        titles[0] = new StringBuffer("Tyson - ").append(GameCanvas.texts[0x1C]).append(": ").append(rank).toString();
        titles[1] = savedAt;
        return levelIndex;
    }

    /**
     * Reads the body of the save header, matching writeSaveHeader, up to the two level arrays. The
     * experience and rank fields are skipped here and the clock text is dropped.
     */
    public static final void readSaveSlot(DataInputStream stream, int slot) throws IOException {
        if (gateExit != AppConstants.keys[6]) {
            return;
        }
        loadSlot = slot;
        // A null stream starts a new game with fresh timers and no known battle ids.
        if (stream == null) {
            GameCanvas.lastSaveTime = 0L;
            GameCanvas.timerStart = System.currentTimeMillis();
            for (int i = 0; i < Hero.knownIds.length; i++) {
                Hero.knownIds[i] = -1;
            }
            return;
        }
        GameCanvas.levelIndex = stream.readShort();
        stream.readInt();
        GameCanvas.timerStart = stream.readLong();
        stream.readUTF();
        stream.readInt();
        gameState = stream.readByte();
        // readFully needs lockedLevels and levelFlags to have the same lengths they had when the
        // save was written. loadBundle allocates them first.
        stream.readFully(lockedLevels);
        stream.readFully(levelFlags);
    }

    /**
     * Save layout: level index short, experience int, timer long, clock text, rank int, game state
     * byte, lockedLevels, levelFlags, then writeState. readSaveHeader and readSaveSlot read the
     * same fields in the same order.
     */
    public static final void writeSaveHeader(DataOutputStream out) throws IOException {
        if (gatePersist != AppConstants.keys[4]) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The time text is not zero-padded, so 9:05:07 is stored as 9:5:7.
        String updatedAt = new StringBuffer(String.valueOf(hour)).append(":").append(minute).append(":").append(second).toString();
        out.writeShort(GameCanvas.levelIndex);
        out.writeInt(player.experience);
        out.writeLong(GameCanvas.timerStart);
        out.writeUTF(updatedAt);
        out.writeInt(player.rank);
        out.writeByte(gameState);
        out.write(lockedLevels);
        out.write(levelFlags);
        activeGame.writeState(out);
    }

    /**
     * When the menu sprite's animation ends, the timing-bar minigame is set up with three lives
     * and an unrecorded bar, and the game moves to state 2. For other sprites the queued animation
     * is cleared if none is playing, and otherwise the current one is.
     */
    public final void onAnimationEnd(Sprite sprite) {
        if (gatePlaying != AppConstants.keys[2]) {
            return;
        }
        if (sprite == menuSprite) {
            livesLeft = 3;
            barOffset = -1;
            barStopped = false;
            barRising = false;
            pictureX = viewWidth;
            barX = viewWidth - GMIDlet.getRegionWidth(3);
            pictureRegion = 4;
            promptId = 0x0B;
            gameState = 2;
            if (tutorial) {
                dialogStep++;
                dialogLines = null;
            }
        } else if (sprite.currentAnim == null) {
            sprite.queuedAnim = null;
        } else {
            sprite.animIndex = -1;
            sprite.currentAnim = null;
        }
    }

    /**
     * Starts a script at its first opcode (position 4, after the header), with no wait and a zero
     * run count. An out-of-range index, including -1, or a script already running is ignored, so
     * repeated triggers do not restart it.
     */
    public static final void startScript(int index, Object args) {
        if (gateScript != AppConstants.keys[3]) {
            return;
        }
        if (index >= 0 && index < scripts.length && !isScriptActive(scripts[index])) {
            scriptData[index] = args;
            scripts[index][0] = 4;
            scripts[index][2] = 0;
            scripts[index][1] = 0;
        }
    }

    public static final boolean isScriptActive(short[] s) {
        if (gatePersist != AppConstants.keys[4]) {
            return false;
        }
        if (s != null && s[0] > 0) {
            return true;
        }
        return false;
    }

    // Script layout: [0] read position, [1] wait counter, [2] run count, [3] run limit, then opcodes.
    public final void runScript(int index) {
        if (gateRun != AppConstants.keys[0]) {
            return;
        }
        // Each call takes 1 off the wait counter, and an opcode runs only when the counter reaches
        // -1. A wait of w after an opcode puts the next one w calls later, while a wait of 0 runs
        // the next opcode in the same call. Example: a wait of 3 runs the next opcode on the third
        // later frame.
        short[] script = scripts[index];
        if (script == null || script[0] <= 0) {
            return;
        }
        while (true) {
            if (--script[1] != -1) {
                return;
            }
            // A blocked text box lasts until the owning script's next opcode, and the pause time
            // it took is added to play time.
            if (textBlocked) {
                textLines = null;
                speaker = null;
                textBlocked = false;
                if (pauseStart > 0L) {
                    playTimeMs += clockTime - pauseStart;
                    pauseStart = 0L;
                }
            }
            // At the end, the run count goes up and the script either stops at its limit or loops
            // from position 4. A limit of 0 or less loops forever.
            if (script[0] == script.length) {
                script[2]++;
                if (script[2] >= script[3] && script[3] > 0) {
                    break;
                }
                script[0] = 4;
                script[1] = 0;
            }
            // Each opcode is a code, then its wait, then its operands. Every branch must read
            // exactly its own operands, or the following opcodes are read out of step.
            short code = script[script[0]++];
            script[1] = script[script[0]++];
            switch (code) {
                case 0:
                    followCamera = false;
                    targetX = script[script[0]++];
                    targetY = script[script[0]++];
                    moveStep = script[script[0]++];
                    if (moveStep <= 0) {
                        moveStep = Integer.MAX_VALUE;
                    }
                    break;
                case 1:
                    followCamera = true;
                    moveStep = script[script[0]++];
                    if (moveStep <= 0) {
                        moveStep = Integer.MAX_VALUE;
                    }
                    break;
                case 2:
                    inputBlocked = true;
                    keyState = 0;
                    player.setAnimation(-1, false);
                    player.setVelocity(0, 0);
                    break;
                case 3:
                    inputBlocked = false;
                    break;
                case 5: {
                    short actorId = script[script[0]++];
                    short aliveFlag = script[script[0]++];
                    if (actorId < actorCount) {
                        // An alive flag of 0 makes the target visible and any other value hides
                        // it, here and in opcodes 44 and 52.
                        actors[actorId].alive = aliveFlag == 0;
                    }
                    break;
                }
                case 6: {
                    short textId = script[script[0]++];
                    switch (script[script[0]++]) {
                        case 0:
                            textBlocked = false;
                            break;
                        case 1:
                            textBlocked = true;
                            break;
                    }
                    short mode = script[script[0]++];
                    short whoId = script[script[0]++];
                    Hero who = null;
                    if (whoId == -1) {
                        who = player;
                    } else if (whoId < actorCount) {
                        who = actors[whoId];
                    }
                    // Mode 1 always shows the text. Mode 0 shows it only before the level has a
                    // snapshot, that is on the first visit. A speaker id of -1 means the player,
                    // and an out-of-range id means no speaker.
                    if ((mode == 1 || (mode == 0 && savedStates[GameCanvas.levelIndex] == null))) {
                        showBubble(GameCanvas.infoStrings[textId], who);
                    }
                    break;
                }
                case 7:
                    GameCanvas.phase = 3;
                    quitToMenu();
                    break;
                case 8:
                    // Java evaluates arguments left to right, so the operands are read as x, y,
                    // tile. The stored tile is the operand plus 3.
                    recordTile(script[script[0]++], script[script[0]++], (byte) (script[script[0]++] + 3));
                    break;
                case 10: {
                    short x = script[script[0]++];
                    short y = script[script[0]++];
                    short actorId = script[script[0]++];
                    Hero who = null;
                    if (actorId == -1) {
                        who = player;
                    } else if (actorId < actorCount) {
                        who = actors[actorId];
                    }
                    if (who != null) {
                        who.steer(x, y, true);
                    }
                    break;
                }
                case 25:
                    recordCollectible(script[script[0]++], script[script[0]++]);
                    break;
                case 42: {
                    short levelIndex = script[script[0]++];
                    savedCameraX = script[script[0]++];
                    savedCameraY = script[script[0]++];
                    if (!GameCanvas.practiceMode) {
                        // In practice mode the entry point is still stored but no level change
                        // happens.
                        enterLevel(levelIndex);
                    }
                    break;
                }
                case 43:
                    if (opponent != null && opponent.canCastCard() && player.canCastCard()) {
                        saveProgress();
                        gameState = 0;
                        battleId = script[script[0]++];
                        savedCameraX = cameraX;
                        savedCameraY = cameraY;
                        resumeX = targetX;
                        resumeY = targetY;
                    } else {
                        // When no battle can start, the battle id operand is skipped anyway to
                        // keep the script in step.
                        script[0]++;
                    }
                    break;
                case 44: {
                    short doorId = script[script[0]++];
                    short aliveFlag = script[script[0]++];
                    if (doors != null && doorId < doorCount) {
                        doors[doorId].alive = aliveFlag == 0;
                    }
                    break;
                }
                case 45:
                    showResultDialog();
                    break;
                case 46: {
                    short flag = script[script[0]++];
                    short scriptA = script[script[0]++];
                    short scriptB = script[script[0]++];
                    if (Hero.isKnown((byte) flag)) {
                        startScript(scriptB, null);
                    } else {
                        startScript(scriptA, null);
                    }
                    break;
                }
                case 47: {
                    short levelNumber = script[script[0]++];
                    int i = 0;
                    // Only the first matching entry is unlocked, and the bubble joins hint 39 with
                    // the level's hint text.
                    while (i < lockedLevels.length) {
                        if (lockedLevels[i] == levelNumber) {
                            lockedLevels[i] = -1;
                            showBubble(new StringBuffer(String.valueOf(GameCanvas.hintStrings[39])).append(GameCanvas.hintStrings[levelNumber]).toString(), player);
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 48: {
                    short flag = script[script[0]++];
                    short bit = script[script[0]++];
                    short scriptA = script[script[0]++];
                    short scriptB = script[script[0]++];
                    if (flag < levelFlags.length) {
                        if ((levelFlags[flag] & bit) != 0) {
                            startScript(scriptB, null);
                        } else {
                            startScript(scriptA, null);
                        }
                    }
                    break;
                }
                case 49: {
                    short flag = script[script[0]++];
                    byte highLow = (byte) script[script[0]++];
                    if (flag < levelFlags.length) {
                        levelFlags[flag] = highLow;
                    }
                    break;
                }
                case 50: {
                    byte runType = (byte) script[script[0]++];
                    byte value = (byte) script[script[0]++];
                    applyEffect(runType, value);
                    break;
                }
                case 51:
                    tutorial = true;
                    dialogStep = 0;
                    hintCounter = 0;
                    dialogLines = null;
                    bonusRound = false;
                    if (tutorialHand == null) {
                        tutorialHand = new Sprite(GameCanvas.handSpriteIndex);
                    }
                    tutorialHand.start();
                    break;
                case 52: {
                    short i = script[script[0]++];
                    short aliveFlag = script[script[0]++];
                    if (backgroundSprites != null && i < backgroundSprites.length) {
                        backgroundSprites[i].alive = aliveFlag == 0;
                    }
                    break;
                }
                case 53: {
                    short power = script[script[0]++];
                    player.addStats(0, power);
                    break;
                }
                case 54: {
                    short i = script[script[0]++];
                    short anim = script[script[0]++];
                    if (backgroundSprites != null && i < backgroundSprites.length && anim < backgroundSprites[i].animations.length) {
                        backgroundSprites[i].setAnimation(anim, false);
                    }
                    break;
                }
                case 55: {
                    short cost = script[script[0]++];
                    short scriptA = script[script[0]++];
                    short scriptB = script[script[0]++];
                    // Example: with 30 experience and cost 20, the player is left with 10 and
                    // scriptB starts. With 15 experience, scriptA starts and nothing is taken.
                    if (player.experience >= cost) {
                        player.experience -= cost;
                        startScript(scriptB, null);
                    } else {
                        startScript(scriptA, null);
                    }
                    break;
                }
            }
        }
        // Read position 0 marks the script stopped. When the finished script is the win or lose
        // script, the game goes back to the menu.
        script[0] = 0;
        if (index == winScript || index == loseScript) {
            winScript = -1;
            loseScript = -1;
            quitToMenu();
        }
    }

    /**
     * Applies one pickup or script effect of type 0 to 5 to the player and returns whether
     * anything changed. A message, with prefix 0x0E on success or 0x12 on failure and then the
     * effect's text, shows at most once every 60 frames.
     */
    private final boolean applyEffect(byte runType, byte value) {
        if (gatePlaying != AppConstants.keys[2]) {
            return false;
        }
        boolean changed = false;
        int textIndex = 0;
        switch (runType) {
            case 0:
                changed = player.addPair(false, value, (byte) 3);
                textIndex = 0x0F;
                break;
            case 1:
                changed = true;
                player.experience = player.experience + value;
                // Experience is floored at 0. A loss also pushes messageDueFrame 60 frames ahead
                // before the check below, so losses show no message. Example: 5 experience plus
                // -10 gives 0 with no bubble.
                if (player.experience < 0) {
                    player.experience = 0;
                }
                if (value < 0) {
                    messageDueFrame = frameCount + 60;
                }
                textIndex = 0x11;
                break;
            case 2:
                changed = player.addPair(true, (byte) 0, value);
                textIndex = 0x03;
                break;
            case 3:
                changed = player.addPair(true, (byte) 1, value);
                textIndex = 0x04;
                break;
            case 4:
                changed = player.addPair(true, (byte) 2, value);
                textIndex = 0x05;
                break;
            case 5:
                changed = player.addSlot(new Unit(value));
                textIndex = 0x10;
                break;
        }
        if (messageDueFrame < frameCount) {
            if (changed) {
                showBubble(new StringBuffer(String.valueOf(GameCanvas.menuStrings[0x0E])).append(GameCanvas.menuStrings[textIndex]).toString(), player);
            } else {
                showBubble(new StringBuffer(String.valueOf(GameCanvas.menuStrings[0x12])).append(GameCanvas.menuStrings[textIndex]).toString(), player);
            }
            messageDueFrame = frameCount + 60;
        }
        return changed;
    }

    /**
     * Draws the tutorial hint box and, for steps 4 to 8, the hand sprite over the player's battle
     * body. It also moves the tutorial forward when deadlines pass, so it only advances while
     * paint calls it.
     */
    private final void showTutorialHint(int width, int anchor) {
        if (gatePlaying != AppConstants.keys[2]) {
            return;
        }
        // While a hint waits for input, the step 5 and step 9 deadlines are pushed forward on
        // every paint. They run out 285 or 100 frames after the hint is acknowledged.
        if (waitingInput && !bonusRound) {
            if (dialogStep == 5) {
                dialogDeadline = frameCount + 285;
            } else if (dialogStep == 9) {
                dialogDeadline = frameCount + 100;
            }
        }
        if (dialogLines == null) {
            int textIndex = 0x1C + dialogStep;
            if (bonusRound) {
                dialogDeadline = frameCount + 50;
                textIndex = 0x26;
            }
            // A new hint opens fully at once: revealWidth is set to the open size, so it skips the
            // growing animation.
            dialogLines = MenuScreen.wrapText(GameCanvas.hintStrings[textIndex], width - 8, 4);
            waitingInput = true;
            revealWidth = viewWidth - 20;
        } else {
            // When the extra hint runs out, the next step starts. When step 9 runs out, the
            // tutorial ends and play returns to the map.
            if ((bonusRound || dialogStep == 9) && frameCount >= dialogDeadline) {
                if (dialogStep == 9) {
                    tutorial = false;
                    returnToMap();
                    return;
                }
                bonusRound = false;
                dialogStep++;
                dialogLines = null;
                return;
            }
            if (dialogStep == 5 && frameCount >= dialogDeadline) {
                bonusRound = true;
                dialogLines = null;
                return;
            }
        }
        if (!bonusRound && dialogStep >= 4 && dialogStep <= 8) {
            if (!tutorialHand.alive) {
                tutorialHand.alive = true;
            }
            if (tutorialHand.animIndex != dialogStep) {
                tutorialHand.setAnimation(dialogStep, false);
            }
            tutorialHand.draw((player.body.posX >> 8) - (cameraX - (viewWidth >> 1)),
                              (player.body.posY >> 8) - (cameraY - (viewHeight >> 1)));
            tutorialHand.update();
        } else {
            tutorialHand.alive = false;
        }
        if (!waitingInput) {
            return;
        }
        int lineCount = dialogLines.length;
        // Example: 3 lines with lineHeight 12 give (12 + 2) * 3 + 4 = 46 px, plus an arrow row
        // from step 4 on.
        int height = (lineHeight + 2) * lineCount + 4;
        if (!bonusRound && dialogStep >= 4) {
            height += arrowHeight;
        }
        int baseX;
        // The box sits at the left, centre or right, and at the top or bottom, 6 px and 10 px in
        // from the edges.
        if ((anchor & Graphics.LEFT) != 0) {
            baseX = 6;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            baseX = (viewWidth - width) >> 1;
        } else {
            baseX = (viewWidth - 6) - width;
        }
        int baseY;
        if ((anchor & Graphics.TOP) != 0) {
            baseY = 10;
        } else {
            baseY = (viewHeight - 10) - height;
        }
        drawDialogFrame(baseX, baseY, width, height);
        baseY += 4;
        for (int i = 0; i < lineCount; i++) {
            GMIDlet.drawText(4, dialogLines[i], baseX + 4, baseY, Graphics.TOP | Graphics.LEFT);
            baseY += lineHeight + 2;
        }
        if (!bonusRound && dialogStep >= 4) {
            GMIDlet.drawFrame(5, (baseX + width) - GMIDlet.imageWidth(5) - 3, baseY, 1, 3, 0, 2);
        }
    }

    /**
     * Opens a text box and starts pause timing. It resets the opening animation and scroll layout
     * and clears pending keys and roundOver. Text wraps to viewWidth - 40, because the frame is
     * viewWidth - 20 wide and text starts 20 px in.
     */
    public final void showBubble(String text, Hero who) {
        if (gateExit != AppConstants.keys[6]) {
            return;
        }
        if (pauseStart == 0L) {
            pauseStart = clockTime;
        }
        lineBlockHeight = -1;
        speaker = who;
        revealWidth = 0;
        keyState = 0;
        roundOver = false;
        textLines = MenuScreen.wrapText(text, viewWidth - 40, 4);
    }

    /**
     * Snapshots the current level into savedStates, then writes the whole save into save chunk 0
     * and asks the host to store it. Practice mode never saves.
     */
    public final void saveProgress() {
        if (gatePersist != AppConstants.keys[4]) {
            return;
        }
        if (GameCanvas.practiceMode) {
            return;
        }
        captureProgress();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            writeSaveHeader(stream);
            host.saveChunks[0] = buffer.toByteArray();
            host.saveGame();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the save body in the writer's order: header fields, the player, one record per actor,
     * then one length-prefixed snapshot per level, where length 0 means none. The actor records
     * match only when the level loaded has the same actor count as when the save was written.
     */
    public final void loadState(DataInputStream stream) throws IOException {
        if (gateParse != AppConstants.keys[1]) {
            return;
        }
        readSaveSlot(stream, -1);
        player.restore(stream);
        for (int i = 0; i < actorCount; i++) {
            actors[i].restore(stream);
        }
        int length;
        for (int i = 0; i < savedStates.length; i++) {
            if ((length = stream.readShort()) > 0) {
                savedStates[i] = new byte[length];
                stream.readFully(savedStates[i]);
            } else {
                savedStates[i] = null;
            }
        }
    }

    /**
     * Writes the player, each actor and every level snapshot with a short length in front. Empty
     * slots are written as length 0 so loadState can tell them apart.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        if (gateInput != AppConstants.keys[7]) {
            return;
        }
        player.save(stream);
        for (int i = 0; i < actorCount; i++) {
            actors[i].save(stream);
        }
        for (int i = 0; i < savedStates.length; i++) {
            if (savedStates[i] != null) {
                int length = savedStates[i].length;
                stream.writeShort(length);
                stream.write(savedStates[i], 0, length);
            } else {
                stream.writeShort(0);
            }
        }
    }

    /**
     * Moves to another level unless it is locked. It runs the restart script at once so its
     * zero-wait opcodes take effect, snapshots the level being left, shows the loading screen and
     * releases this level's objects. The caller then drives startLoading.
     */
    public final void enterLevel(short levelIndex) {
        if (gatePlaying != AppConstants.keys[2]) {
            return;
        }
        // Levels still listed in lockedLevels are refused with their own hint, at most once every
        // 60 frames.
        for (int i = 0; i < lockedLevels.length; i++) {
            if (lockedLevels[i] == levelIndex) {
                // The hint index follows the position in lockedLevels: entry 0 uses hint 0x13,
                // entry 1 uses 0x14, and so on.
                int sIdx = 0x13 + i;
                if (messageDueFrame <= frameCount && sIdx < GameCanvas.hintStrings.length) {
                    showBubble(GameCanvas.hintStrings[sIdx], player);
                    messageDueFrame = frameCount + 60;
                }
                return;
            }
        }
        if (restartScript >= 0 && restartScript < scripts.length) {
            startScript(restartScript, null);
            runScript(restartScript);
        }
        // Must run before levelIndex changes, because it writes the slot of the level being left.
        captureProgress();
        GameCanvas.levelIndex = levelIndex;
        host.setScreen(host.buildLoadingScreen(false));
        GameCanvas.phase = 4;
        releaseResources();
    }

    /**
     * Puts the current level back as captureProgress left it: actor states, door and background
     * visibility, background animations, tile edits and collectibles. With no snapshot, or one
     * whose first byte is -1, the edit lists are just emptied.
     */
    private final void restoreProgress() {
        if (gateDialog != AppConstants.keys[5]) {
            return;
        }
        if (savedStates[GameCanvas.levelIndex] == null || savedStates[GameCanvas.levelIndex][0] == -1) {
            tileEditCount = 0;
            collectibleCount = 0;
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedStates[GameCanvas.levelIndex]));
            // The stored counts are read and skipped, and the level's own counts are used, so the
            // snapshot must come from the same level layout.
            stream.readShort();
            for (int i = 0; i < actorCount; i++) {
                actors[i].restore(stream);
            }
            stream.readShort();
            for (int i = 0; i < doorCount; i++) {
                doors[i].alive = stream.readBoolean();
            }
            stream.readShort();
            for (int i = 0; i < backgroundSprites.length; i++) {
                backgroundSprites[i].alive = stream.readBoolean();
                backgroundSprites[i].setAnimation(stream.readInt(), false);
            }
            tileEditCount = stream.readShort();
            if (tileEdits == null || tileEditCount >= tileEdits.length) {
                tileEdits = new short[tileEditCount + 6];
            }
            for (int i = 0; i < tileEditCount; i++) {
                tileEdits[i] = stream.readShort();
                // Edits are replayed in triples once each third short is in. Example: a count of 6
                // applies two tiles, at i = 2 and at i = 5.
                if ((i + 1) % 3 == 0) {
                    level.setTile(tileEdits[i - 2], tileEdits[i - 1], (byte) tileEdits[i]);
                }
            }
            collectibleCount = stream.readShort();
            // The buffer is reallocated with 6 spare entries when the saved list does not fit.
            if (collectibles == null || collectibleCount >= collectibles.length) {
                collectibles = new byte[collectibleCount + 6];
            }
            stream.readFully(collectibles, 0, collectibleCount);
            for (int i = 0; i < collectibleCount; i++) {
                level.addCollectible(Sprite.unsignedByte(collectibles[i]));
            }
        } catch (IOException e) {
            tileEditCount = 0;
        }
    }

    /**
     * Writes the state of the current level into savedStates at GameCanvas.levelIndex, so call it
     * before that index changes. The field order here must match restoreProgress.
     */
    private final void captureProgress() {
        if (gateRun != AppConstants.keys[0]) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeShort(actorCount);
            for (int i = 0; i < actorCount; i++) {
                actors[i].save(stream);
            }
            stream.writeShort(doorCount);
            for (int i = 0; i < doorCount; i++) {
                stream.writeBoolean(doors[i].alive);
            }
            stream.writeShort(backgroundSprites.length);
            for (int i = 0; i < backgroundSprites.length; i++) {
                stream.writeBoolean(backgroundSprites[i].alive);
                stream.writeInt(backgroundSprites[i].animIndex);
            }
            stream.writeShort(tileEditCount);
            for (int i = 0; i < tileEditCount; i++) {
                stream.writeShort(tileEdits[i]);
            }
            stream.writeShort(collectibleCount);
            stream.write(collectibles, 0, collectibleCount);
            savedStates[GameCanvas.levelIndex] = buffer.toByteArray();
        } catch (IOException ignored) {
        }
    }

    /**
     * Changes a tile now and records it for the snapshot. A second edit of the same cell replaces
     * the stored tile instead of adding a triple.
     */
    private static final void recordTile(int cellX, int cellY, byte tile) {
        if (gateScript != AppConstants.keys[3]) {
            return;
        }
        level.setTile(cellX, cellY, tile);
        int stride = tileEdits.length;
        int i = 0;
        while (i < tileEditCount) {
            if (tileEdits[i] == cellX && tileEdits[i + 1] == cellY) {
                if (tileEdits[i + 2] != tile) {
                    tileEdits[i + 2] = tile;
                }
                return;
            }
            i += 3;
        }
        // The list grows by 6 shorts (two edits) once the count reaches a third of the capacity.
        // Example: with 21 slots, counts 0, 3 and 6 fit without growing, and at 9 the array grows
        // to 27.
        if (tileEditCount >= stride / 3) {
            short[] grown = tileEdits;
            tileEdits = new short[stride + 6];
            System.arraycopy(grown, 0, tileEdits, 0, stride);
        }
        tileEdits[tileEditCount++] = (short) cellX;
        tileEdits[tileEditCount++] = (short) cellY;
        tileEdits[tileEditCount++] = tile;
    }

    /**
     * Records the tile value at (x, y) as a collectible id, once each. Cells that return -1 are
     * skipped, and the array grows by 6 when full.
     */
    private final void recordCollectible(int x, int y) {
        if (gateInput != AppConstants.keys[7]) {
            return;
        }
        byte item = level.tileAt(x, y);
        if (item == -1) {
            return;
        }
        int stride = collectibles.length;
        for (int i = 0; i < collectibleCount; i++) {
            if (collectibles[i] == item) {
                return;
            }
        }
        if (collectibleCount >= stride) {
            byte[] grown = collectibles;
            collectibles = new byte[stride + 6];
            System.arraycopy(grown, 0, collectibles, 0, stride);
        }
        collectibles[collectibleCount++] = item;
    }
}

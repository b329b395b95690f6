package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.tile.SpriteAnimator;
import game.tile.GameLoopCanvas;
import engine.ImageFont;
import game.tile.IndexRange;
import game.tile.Message;
import game.tile.Rect;
import game.tile.LayerBuffer;
import game.tile.AnimationData;
import game.tile.TileLayer;
import game.tile.TileSet;
import game.tile.Draw;

/**
 * Reached through getGameController; the private constructor sets up the wipe columns before any
 * state is entered.
 */
public class GameController {
    private static GameController instance;
    public int listDelay;
    /**
     * Current screen state; changeState runs the entry action for a new value before storing it,
     * and update and paint both switch on it.
     */
    private byte state;
    /**
     * Countdown used in state 5 before the box slider switches from path mode 1 to mode 2.
     */
    private int recordTimer;
    /**
     * 1 lets the player update each frame; 2 hands the frame to runScript until the script ends
     * and the phase returns to 1.
     */
    private byte phase;
    private byte previousPhase;
    /**
     * Percent loaded, raised by 5 per update in states 1 and 20; 100 means loading is finished and
     * the level waits to start.
     */
    public byte loadProgress;
    /**
     * Resource names read by loadState; null when the presence short before them is 0 or less, and
     * the matching load step then does nothing.
     */
    private String groupFileName;
    private String objectFileName;
    public String tileImageName;
    public String blockMapName;
    private short mapColumns;
    private short mapRows;
    private TileSet tileSet;
    /**
     * First layer of the block map, read at load step 25 and handed to tiles with tileSet at step
     * 70.
     */
    private short[][] bgBlocks;
    public TileLayer tiles;
    private LayerBuffer screenBuffer;
    /**
     * Viewport onto the level: its position is the camera, its bounds clip world painting, and the
     * letterbox is measured against them.
     */
    private TileLayer screenLayer;
    private boolean hasExtra;
    private boolean extraFlag;
    public int levelX;
    public int levelY;
    public int savedLevelX;
    public int savedLevelY;
    /**
     * Trigger id of the portal whose level is about to load; any value above 0 freezes map items,
     * the dialog and most objects.
     */
    private short pendingPortalId;
    /**
     * Save record that startNewGame places the player from; each start method builds one with
     * mode, entry and stage.
     */
    public SaveData startRecord;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen layer, moved by the
     * bar events.
     */
    private byte letterboxHeight;
    /**
     * Counts paints made at 100% before the key prompt appears; reset to 0 when the level starts.
     */
    private static int readyFrames = 0;
    /**
     * Static, so it is shared rather than per instance; it is updated without removal, unlike
     * mapItems, and emptied by clearGameState.
     */
    public static Vector sharedMapItems = new Vector<>();
    private static boolean itemSheetsLoaded;
    /**
     * Item sprite slots indexed by sprite id minus 1, filled by loadSpriteSet from pack /r10.
     */
    public static Image[] itemImages = new Image[10];
    public static AnimationData[] itemSheets = new AnimationData[10];
    public Vector mapItems = new Vector<>();
    /**
     * Parallel item tables from readItemTable; an item's position in itemIds is the index that the
     * other tables and the static getters take.
     */
    public static int[] itemIds;
    public static short[] itemKinds;
    /**
     * 1-based sprite id per item; minus 1 it selects the slot in itemImages and itemSheets.
     */
    public static short[] itemSprites;
    public static short[] itemFrameStart;
    public static short[] itemFrameEnd;
    public static boolean[] itemStackable;
    public static short[] itemStackLimits;
    public static int[][] itemAttrs;
    public static String[][] itemNames;
    public static String[] itemLabels;
    /**
     * Event table from readEventTable: type and arguments per event id, turned into messages by
     * buildEvent.
     */
    private short[] eventTypes;
    public int[] eventIds;
    public int[][] eventArgs;
    /**
     * Side result of buildEvent that tells setScriptEvents whether the event just built makes the
     * script take over the frame.
     */
    public boolean eventBlocks;
    /**
     * Script table from readGroupTable; setScriptEvents takes a position in these arrays, not a
     * script id.
     */
    public int[] scriptIds;
    private int[] scriptLengths;
    private int[][] scriptEvents;
    /**
     * Per step, whether the event also ticks in the call that starts it and whether runScript
     * chains into it at once.
     */
    private boolean[][] scriptAuto;
    /**
     * Object sprite slots indexed by sprite id minus 1, filled from pack /r9 with prefix t.
     */
    public Image[] objectImages = new Image[50];
    public AnimationData[] objectSprites = new AnimationData[50];
    private Vector spriteIdsA = new Vector<>();
    private Vector spriteIdsB = new Vector<>();
    /**
     * Per-level lists filled from the trigger data in loadState order and emptied by
     * clearGameState.
     */
    public Vector quests = new Vector<>();
    public Vector zoneTemplates = new Vector<>();
    public Vector type55Objects = new Vector<>();
    public Vector type12Objects = new Vector<>();
    public Vector portals = new Vector<>();
    public Vector type22Objects = new Vector<>();
    public Vector type23Objects = new Vector<>();
    public Vector type1Objects = new Vector<>();
    public Vector middleDecor = new Vector<>();
    public Vector backDecor = new Vector<>();
    public Vector frontDecor = new Vector<>();
    public Vector spawnPoints = new Vector<>();
    public Vector zones = new Vector<>();
    public Vector recipes = new Vector<>();
    public short[] spriteIds;
    public Vector indicators = new Vector<>();
    public Image playerImage;
    public AnimationData playerSprite;
    public BattleScene player;
    /**
     * Camera margins from the config header; maxScrollX and maxScrollY are the screen width and
     * height minus marginLeft and marginTop.
     */
    private static short marginLeft;
    private static short marginTop;
    private static short marginBottom;
    private static short maxScrollX;
    private static short maxScrollY;
    private static short scrollLimitY;
    /**
     * Actor the camera follows; followCamera clears its moved flag after each horizontal
     * adjustment.
     */
    private Actor cameraTarget;
    /**
     * Animated value whose x places the record box and the dialog box and whose path modes drive
     * their open and close timing.
     */
    public FloatingNumber boxSlider;
    private String messageFileName;
    public static boolean paused = false;
    public static boolean soundOn = true;
    public static String[] aboutText = {"\\y2\u6e38\u620f\u540d\u79f0", "\\y1\u751f\u5b58\u6cd5\u5219",
            "\\y1-\u80dc\u5229\u5927\u9003\u4ea1", "\\y2\u7248\u672c\u53f7", "\\y11.0.0", "", "\\y2\u5f00\u53d1\u5546",
            "\\y1示例软件", "\u6709\u9650\u516c\u53f8", "",
            "\\y2示例代理发行", "\\y2\u5ba2\u670d\u8054\u7cfb\u4eba", "\\y1张三",
            "\\y2\u7535\u8bdd", "\\y10000000000", "\\y2email", "\\y1support@publisher.example"};
    public static String[][] helpText = {{"\\y2\u3010\u6e38\u620f\u63cf\u8ff0\u3011",
            "\u6545\u4e8b\u63cf\u8ff0\u4e3b\u89d2\u65c5\u9014\u4e2d\u9047\u5230\u610f\u5916\u7684\u60c5\u51b5\uff0c\u5728\u9762\u5bf9\u5404\u79cd\u9669\u60c5\u7684\u65f6\u5019\uff0c\u901a\u8fc7\u5bf9\u5404\u79cd\u77e5\u8bc6\u7684\u6d88\u5316\u548c\u4e86\u89e3\uff0c\u5bf9\u8d44\u6e90\u7684\u7ec4\u5408\u5e94\u7528\u2026\u2026\u6700\u7ec8\u4fdd\u5168\u81ea\u8eab\uff0c\u9003\u51fa\u5347\u5929\u7684\u6545\u4e8b\u3002"},
            {"\\y2\u3010\u4f7f\u7528\u89c4\u5219\u3011",
            "\\y1\u4f7f\u7528\\y2\u6570\u5b57\u952e\u76d8\\y1\u6216\\y2\u5bfc\u822a\u952e\u76d8\\y1\u8fdb\u884c\u6e38\u620f\u64cd\u4f5c\uff0c\u6839\u636e\u5c4f\u5e55\u4e2d\u51fa\u73b0\u7684\\y2\u6309\u952e\u63d0\u793a\\y1\u8fdb\u884c\u6e38\u620f\u3002"},
            {"\\y2\u3010\u58f0\u97f3\u8bf4\u660e\u3011", "\\y1\u672c\u6e38\u620f\u65e0\u58f0\u97f3"},
            {"\\y5\u3010\u83dc\u5355\u64cd\u4f5c\u3011", "\\y22\uff1a\\y1\u5411\u4e0a\u79fb\u52a8\u9009\u9879",
            "\\y28\uff1a\\y1\u5411\u4e0b\u79fb\u52a8\u9009\u9879",
            "\\y24\uff1a\\y1\u5411\u5de6\u79fb\u52a8\u9009\u9879",
            "\\y26\uff1a\\y1\u5411\u53f3\u79fb\u52a8\u9009\u9879",
            "\\y25\uff1a\\y1\u786e\u5b9a\u5f53\u524d\u9009\u9879", "\\y2\u5de6\u8f6f\u952e\uff1a\\y1\u786e\u5b9a",
            "\\y2\u53f3\u8f6f\u952e\uff1a\\y1\u8fd4\u56de"},
            {"\\y5\u3010\u57fa\u672c\u64cd\u4f5c\u3011", "\\y24\uff1a\\y1\u5de6\u79fb\u52a8",
            "\\y26\uff1a\\y1\u53f3\u79fb\u52a8", "\\y25\uff1a\\y1\u4f7f\u7528\u7269\u54c1",
            "\\y28\uff1a\\y1\u4e0b\u8e72", "\\y21\uff1a\\y1\u5de6\u8df3\u8dc3", "\\y23\uff1a\\y1\u53f3\u8df3\u8dc3",
            "\\y22\uff1a\\y1\u8df3\u8dc3", "\\y1\u4e0b\u8e72\u540e\u6309\\y22\\y1\u952e\u7ad9\u7acb"},
            {"\\y5\u3010\u5176\u5b83\u64cd\u4f5c\u3011", "\\y2\u5de6\u8f6f\u952e\uff1a\\y1\u83dc\u5355",
            "\\y2\u53f3\u8f6f\u952e\uff1a\\y1\u80cc\u5305"}};
    public static final byte[][] levelTable = {{1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {4, 1}, {4, 2}, {4, 3}};
    public static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};
    public static final int[] mainMenuColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    public static final int[] mainMenuBackColors = {2581695, 2581695, 2581695, 2581695, 203908287, 2581695, 14896402};
    public static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb",
            "\u6218\u573a\u5546\u5e97", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355"};
    public static final String[][] levelNames = {{"\u5723\u6bbf\u7978\u8d77", "\u6bbf\u5916\u901a\u9053",
            "\u795e\u754c\u5e7f\u573a"}};
    public static final String[] settingsItems = {"\u97f3\u91cf\u8bbe\u7f6e", "\u9707\u52a8\u5f00\u5173"};
    public static ImageFont textScroller;
    public static ImageFont textRenderer;
    public static ImageFont textFactory;
    public static ImageFont wrappedText;
    /**
     * Cycles 0 to 9 through advanceBlink; isBlinking is false only at 0.
     */
    private byte blinkTimer;
    /**
     * Running script; null when none has been set since the level started.
     */
    private Message scriptQueue;
    /**
     * Map object found by startEvent for a 300-range message, then ticked by tickEvent until it
     * accepts the message.
     */
    private MapEvent activeObject;
    public SpriteAnimator logoAnimator;
    /**
     * Logo sequence: number of frames, time per frame in milliseconds and background colour per
     * frame, set up by loadLogoTimes.
     */
    private byte frameCount;
    private short[] frameDurations;
    private int[] logoBackColors;
    /**
     * Start time in milliseconds of the logo frame on screen; isAnimating is true while its
     * duration runs.
     */
    private long frameTime;
    private short frameDuration;
    private boolean isAnimating;
    private Image splashImage;
    private byte frameIndex;
    private boolean logoDone;
    public static final int[] barColors = {15303938, 16445382, 16445382, 16765201};
    public static final int[] hpBarColors = {12849952, 15679564, 15405602, 8652560};
    /**
     * Wipe: 1 shrinks the black columns to reveal, 2 grows them to cover; columnX holds each
     * column's left edge, columnPitch apart.
     */
    private byte wipeDirection;
    private short columnPitch = 16;
    private short widthStep = 1;
    private short columnWidth;
    private short[] columnX;
    private boolean wiping;
    /**
     * One colour per row of the edge flash drawn by drawFlash; its length sets how many paints the
     * flash lasts.
     */
    private static final int[] borderColors = {3604480, 4851977, 258217751, 8660518, 10958903, 13322826, 15423833};
    private int flashStep;
    private boolean flashing;
    /**
     * Dialog texts by message id, filled by loadMessages; clearGameState does not empty it.
     */
    private Hashtable levelMessages = new Hashtable<>();
    /**
     * Pages of the open dialog as [message][page]; messageIndex and pageIndex point at the page on
     * screen.
     */
    private ImageFont[][] dialogPages;
    private int messageIndex;
    private int pageIndex;
    /**
     * 0 closed, 1 opening, 2 reading, 4 closing; any value other than 0 counts as an open dialog.
     */
    private byte dialogState;
    private Rect dialogRect;
    /**
     * Dialog padding left and top, then text width and height, set by loadLevelMessages.
     */
    private int[] dialogLayout;
    public static TileSet sharedTileSet;
    /**
     * Spawn table from readSpawnTable, three parallel arrays matched by position.
     */
    public int[] spawnTriggerIds;
    private int[] spawnItemIds;
    private int[] spawnPointIds;
    /**
     * Knowledge entries in file order; the numbers index knowledgeLearned and, minus 1, the label,
     * colour and order slots of the list rows.
     */
    public byte[] knowledgeNumbers;
    public String[] knowledgeNames;
    public String[] knowledgeTexts;
    public boolean[] knowledgeLearned;
    /**
     * Area of the knowledge list and its description text, 10 pixels in from each side, 25 from
     * the top and 20 from the bottom.
     */
    private static final Rect menuRect = new Rect(10, 25, GameLoopCanvas.screenWidth - 20,
            GameLoopCanvas.screenHeight - 45);
    /**
     * listPanel lays out the knowledge rows; listView is its scroller, whose cursor is the
     * selected entry's position.
     */
    private IndexRange listView;
    private IndexRange listPanel;
    /**
     * 1 shows the list, 2 shows one entry's description.
     */
    private byte listMode;
    private static String[] knowledgeLabels;
    private static byte[] knowledgeOrder;
    private static int[] knowledgeColors;
    private static String selectedName;

    /**
     * Creates the single instance on first call; later calls return the same object.
     */
    public static GameController getGameController() {
        if (instance == null) {
            instance = new GameController();
        }

        return instance;
    }

    private GameController() {
        // Column edges depend only on the screen width and columnPitch, so they are computed once.
        initWipeColumns();
    }

    public byte getState() {
        return this.state;
    }

    /**
     * The old state is not consulted, so entering the current state again repeats its entry
     * action.
     */
    public void changeState(byte newState) {
        switch (newState) {
            case 1:
            case 20:
                // Both loading states start from 0%.
                loadProgress = 0;
                break;
            case 5:
                boxSlider.setPathMode((byte) 1);
                // The countdown must fall below 0, so a value of 10 means 11 idle calls before
                // boxSlider mode 2.
                recordTimer = 10;
                break;
            case 6:
                enterContinuePrompt();
                break;
            case 16:
                // 16 opens the screen from black, 17 covers it before a level load.
                startWipe((byte) 1);
                break;
            case 17:
                startWipe((byte) 2);
                break;
            case 21:
                listDelay = 12;
                break;
            default:
                break;
        }
        this.state = newState;
    }

    public void update() {
        // While GameScreen shows a pause popup, only its keys are handled and the level does not
        // advance.
        if (GameScreen.getInstance().paused) {
            GameScreen.getInstance().handleKeys();
            return;
        }

        switch (this.state) {
            case 1:
                advanceProgress(false);
                break;
            case 2:
                updatePlaying();
                break;
            // Record box sequence. In boxSlider mode 1, recordTimer counts down on idle calls and
            // mode 2 starts once it drops below 0. When the box slider is idle in mode 2, state 17
            // covers the screen and enterPendingPortal then loads the target level.
            case 5: {
                boolean idle = boxSlider.stepPath();
                if (boxSlider.getPathMode() == 1) {
                    if (idle) {
                        recordTimer--;
                        if (recordTimer < 0) {
                            boxSlider.setPathMode((byte) 2);
                        }
                    }
                    break;
                }
                if (idle) {
                    changeState((byte) 17);
                }
                break;
            }
            case 6:
                updateContinuePrompt();
                break;
            case 14:
                InventoryScreen.getInstance().update();
                break;
            case 16:
                // The reveal wipe ends in play.
                if (!tickWipe()) {
                    changeState((byte) 2);
                }
                break;
            case 17:
                if (!tickWipe()) {
                    // The cover wipe ends by loading the portal's target level.
                    enterPendingPortal();
                }
                break;
            case 20:
                advanceProgress(true);
                break;
            case 21:
                updateListInput();
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {
        boolean doPaint = true;
        // Under a paused popup the level is repainted only when GameLoopCanvas asks for it.
        if (GameScreen.getInstance().paused && !GameLoopCanvas.repaintUnderPopup) {
            doPaint = false;
        }

        if (doPaint) {
            switch (this.state) {
                case 1:
                    drawSplash(g);
                    break;
                case 2:
                    renderWorld(g);
                    break;
                case 5:
                    // The record box is drawn over the world at the box slider's x.
                    drawRecordBox(g, boxSlider.x);
                    break;
                case 6:
                    Draw.clearScreen(g);
                    g.setColor(14818846);
                    g.drawString("是否继续游戏？", GameLoopCanvas.centerX, GameLoopCanvas.centerY + 10, 33);
                    GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                    GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 2);
                    break;
                case 14:
                    InventoryScreen.getInstance().paint(g);
                    break;
                case 16:
                case 17:
                    renderWorld(g);
                    drawWipe(g);
                    break;
                case 20:
                    drawSplash(g);
                    break;
                case 21:
                    drawKnowledgeList(g);
                    break;
                default:
                    break;
            }
        }

        // The pause menu of GameScreen state 8 is drawn over whatever the level painted.
        if (GameScreen.getInstance().paused && GameScreen.getInstance().getState() == 8) {
            GameScreen.getInstance().drawPauseMenu(g);
        }
    }

    /**
     * Re-entering the current level keeps its graphics and loads through state 20; any other level
     * drops graphics and loads through state 1.
     */
    public void selectLevel(int x, int y) {
        if (levelX == x && levelY == y) {
            // Keeps tiles and sprites; only the per-level lists and the player are cleared.
            reset();
            changeState((byte) 20);
        } else {
            // Clears everything and sets levelX and levelY to 0 before the new values are stored,
            // truncated to byte.
            resetLevel(true);
            levelX = (byte) x;
            levelY = (byte) y;
            changeState((byte) 1);
        }
    }

    private void updatePlaying() {
        // updateWorld may open or close the dialog, so the menu check below sees this frame's
        // dialog state.
        updateWorld();
        if (canPlayScene()) {
            handleMenuKeys();
        }

        // Death is checked after the menu keys and moves to the continue prompt (state 6) on the
        // same frame.
        if (player.dead) {
            changeState((byte) 6);
        }
    }

    private void handleMenuKeys() {
        // The soft keys open the pause menu or the inventory; either swap flag exchanges the two
        // keys.
        if (player.isAlive()) {
            if (GameLoopCanvas.wasPressed(GameLoopCanvas.softLeftKey)) {
                if (!GameLoopCanvas.swapSoftKeys && !GameLoopCanvas.swapSoftKeyActions) {
                    GameScreen.getInstance().openPauseMenu();
                } else {
                    InventoryScreen.getInstance().openInventory();
                }
            } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKey)) {
                if (!GameLoopCanvas.swapSoftKeys && !GameLoopCanvas.swapSoftKeyActions) {
                    InventoryScreen.getInstance().openInventory();
                } else {
                    GameScreen.getInstance().openPauseMenu();
                }
            }
        }
    }

    private void updateWorld() {
        // The player or script step runs before the objects update.
        updateWalk();
        updateEntities();
        if (isLevelChangePending()) {
            // While a level change is pending, map items, the dialog and the camera stay frozen.
            return;
        }
        if (isDialogActive()) {
            updateDialog();
        } else {
            // Map items pause while a dialog is open.
            Actor.updateAndRemove(mapItems);
            Actor.updateAll(sharedMapItems);
        }

        // The camera follows after everything has moved, so painting uses this frame's positions.
        followCamera();
    }

    /**
     * Layers are painted back to front: back decor, tiles, middle decor, portals, type1 objects,
     * spawn points, player, map items, front decor. Only these are clipped to the screen layer; the
     * overlays after restoreClip may cover the whole screen.
     */
    public void renderWorld(Graphics g) {
        Draw.clearScreen(g);
        Draw.saveClip(g);
        Draw.setClip(g, screenLayer.getBoundsRect());
        // Background colour filled behind the tiles inside the clipped screen layer.
        g.setColor(8679347);
        g.fillRect(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight);

        Actor.paintAll(g, backDecor);
        tiles.renderLayer(g);
        Actor.paintAll(g, middleDecor);
        Actor.paintAll(g, portals);
        Actor.paintAll(g, type1Objects);
        Actor.paintAll(g, spawnPoints);
        player.paint(g);
        Actor.paintAll(g, mapItems);
        Actor.paintAll(g, sharedMapItems);
        Actor.paintAll(g, frontDecor);
        Draw.restoreClip(g);

        drawDrawables(g);
        drawHud(g);
        drawLetterbox(g);
        drawDialog(g);

        // Borders are drawn only while the player has control.
        if (canPlayScene() && !isDialogActive()) {
            GameScreen.getInstance().drawBorders(g);
        }

        // The edge flash is painted last, over every overlay.
        drawFlash(g);
    }

    private void updateWalk() {
        // Phase 1 moves the player unless a dialog is open; phase 2 steps the script and returns
        // to phase 1 once runScript reports it finished.
        byte current = getPhase();
        if (current == 1) {
            if (!isDialogActive()) {
                player.update();
            }
        } else if (current == 2 && runScript()) {
            setPhase((byte) 1);
        }
    }

    /**
     * True only in play state 2 and phase 1, with no pause and no open dialog.
     */
    private boolean canPlayScene() {
        if (GameScreen.getInstance().paused) {
            return false;
        }

        if (isDialogActive()) {
            return false;
        }

        if (this.state == 2 && this.phase == 1) {
            return true;
        }

        return false;
    }

    private void enterContinuePrompt() {
    }

    private void updateContinuePrompt() {
        // FIRE reloads the current level through continueAfterDeath. BACK drops the level and
        // returns to the main menu.
        if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
            continueAfterDeath();
        } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
            quitToMainMenu();
        }
    }

    /**
     * previousPhase keeps the value being replaced.
     */
    public void setPhase(byte newPhase) {
        this.previousPhase = this.phase;
        this.phase = newPhase;
    }

    public byte getPhase() {
        return this.phase;
    }

    // Loads the level in steps of 5%; steps 25..60 are skipped when only re-entering the same level.
    private void advanceProgress(boolean sameLevel) {
        // Each call runs at most one step and then adds 5, so a full load takes 21 calls from 0 to
        // 100.
        if (loadProgress != 100) {
            if (loadProgress <= 20) {
                switch (loadProgress) {
                    case 5:
                        // Creates the buffers and layers once; they survive level changes.
                        initLayers();
                        break;
                    case 10:
                        loadMapFile();
                        // The object file is requested in the same step as the map.
                        loadObjectFile();
                        break;
                    case 15:
                        loadGroupFile();
                        break;
                    case 20:
                        markLastLevel();
                        break;
                    default:
                        break;
                }
            } else if (loadProgress <= 60 && !sameLevel) {
                switch (loadProgress) {
                    case 25:
                        loadBackground();
                        break;
                    case 30:
                        loadSpriteImages();
                        break;
                    case 45:
                        loadSpriteIdsArray();
                        break;
                    case 60:
                        loadItemSheets();
                        break;
                    default:
                        break;
                }
            } else {
                switch (loadProgress) {
                    case 65:
                        // Steps 65 to 95 rebuild the level's objects on both paths, after the
                        // graphics they attach.
                        attachPlayerView();
                        break;
                    case 70:
                        applyBackground();
                        break;
                    case 75:
                        InventoryScreen.getInstance().initGrids();
                        SaveData.loadBag();
                        SaveData.loadKnowledge();
                        break;
                    case 80:
                        initLevelObjects();
                        break;
                    case 90:
                        initMapItems();
                        break;
                    case 95:
                        loadMessageFile();
                        initKnowledgeView();
                        break;
                    default:
                        break;
                }
            }

            loadProgress += 5;
        } else if (!sameLevel) {
            if (GameLoopCanvas.anyPressed()) {
                readyFrames = 0;
                startNewGame();
            }
        } else {
            // A reload starts at once.
            readyFrames = 0;
            startNewGame();
        }
    }

    private void drawSplash(Graphics g) {
        Draw.drawBackground(g, 1509898);
        // The key prompt appears on the fourth paint at 100%; the first three paints show the full
        // bar and raise readyFrames to 3.
        if (loadProgress >= 100 && readyFrames == 3) {
            advanceBlink();
            if (isBlinking()) {
                g.setColor(16777215);
                g.drawString("按任意键继续", GameLoopCanvas.centerX, GameLoopCanvas.centerY + Draw.fontHeight, 17);
            }
        } else {
            g.setColor(16777215);
            // Anchor 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the label sits above the line
            // and the percentage below it.
            g.drawString("载入中", GameLoopCanvas.centerX, GameLoopCanvas.centerY + Draw.fontHeight - 3, 33);
            g.drawString(loadProgress + "%", GameLoopCanvas.centerX, GameLoopCanvas.centerY + Draw.fontHeight, 17);
            drawProgressBar(g, loadProgress);
            if (loadProgress == 100) {
                readyFrames++;
            }
        }
    }

    private void loadGroupFile() {
        if (groupFileName != null) {
            GameScreen.getInstance().loadResource("/r5", this.groupFileName, (byte) 25);
        }
    }

    private void loadObjectFile() {
        if (this.objectFileName != null) {
            GameScreen.getInstance().loadResource("/r5", this.objectFileName, (byte) 24);
        }
    }

    private void loadMapFile() {
        // The map file name comes from the level coordinates; for example level 1,2 gives
        // m1_2.gdf.
        String fileName = getMapFileName(levelX, levelY);
        if (fileName != null) {
            GameScreen.getInstance().loadResource("/r5", fileName, (byte) 23);
        }
    }

    /**
     * Fields must be read in file order: an int (skipped), header, config header, flags, optional
     * load name, tip text, hint text, player data, a short (skipped), then the map item table.
     */
    public void loadState(DataInputStream stream) throws Exception {
        stream.readInt();
        readHeader(stream);
        readConfigHeader(stream);
        readFlags(stream);
        readMessageFileName(stream);
        readObjectFileName(stream);
        readGroupFileName(stream);
        readPlayer(stream);
        stream.readShort();
        readMapItems(stream);
    }

    private void readGroupFileName(DataInputStream stream) throws Exception {
        // A short above 0 says a file name follows; otherwise no string is read and the name is
        // null.
        this.groupFileName = stream.readShort() > 0 ? stream.readUTF() : null;
    }

    private void readObjectFileName(DataInputStream stream) throws Exception {
        this.objectFileName = stream.readShort() > 0 ? stream.readUTF() : null;
    }

    public void resetLevel(boolean flag) {
        clearGameState(flag);
        this.levelX = 0;
        this.levelY = 0;
        // Requests garbage collection after the level's references are dropped.
        System.gc();
    }

    private void reset() {
        this.clearGameState(false);
    }

    private void initLayers() {
        // Only the first load builds the layers; later loads reuse them and their size.
        if (this.screenBuffer == null) {
            this.screenBuffer = new LayerBuffer(GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight, 16, 16);
            this.screenLayer = TileLayer.createDefault();
            this.screenLayer.setRect(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight);
            this.tiles = new TileLayer(16, 16);
            this.tiles.target = this.screenLayer;
            // Actors read the map through this static reference.
            Actor.map = this.tiles;
        }
    }

    private void readHeader(DataInputStream stream) throws Exception {
        this.tileImageName = stream.readUTF();
        this.blockMapName = stream.readUTF();
        this.mapColumns = stream.readShort();
        this.mapRows = stream.readShort();
    }

    private void loadBackground() {
        Draw pack = Draw.openPack("/r5", false);
        String[] names = new String[2];
        names[0] = tileImageName;
        names[1] = blockMapName;
        // Entries come back in the order of names: image first, then the block map.
        byte[][] data = pack.readEntries(names);
        this.tileSet = TileSet.ofCellSize(Draw.createImage(data[0]), 16, 16);
        // Only the first layer of the block map is kept.
        this.bgBlocks = TileLayer.readLayers(data[1])[0];
    }

    private void applyBackground() {
        this.tiles.setTileSet(this.tileSet, this.bgBlocks);
        this.tiles.setRenderer(this.screenBuffer);
    }

    private void readFlags(DataInputStream stream) throws Exception {
        this.hasExtra = stream.readBoolean();
        if (this.hasExtra) {
            // The second flag is in the stream only when the first is true.
            this.extraFlag = stream.readBoolean();
        }
    }

    /**
     * Keys are cleared first so the press that ended the loading screen is not read by the level.
     * Fade, script queue, pending trigger and phase are then reset. The player is placed from
     * startRecord, the camera snaps to it, and one world update runs so the first painted frame
     * is already laid out. State 16 then reveals the screen.
     */
    private void startNewGame() {
        GameLoopCanvas.clearInput();
        this.letterboxHeight = 0;
        this.scriptQueue = null;
        this.pendingPortalId = 0;
        this.phase = 1;
        this.previousPhase = 1;
        player.loadState(startRecord);
        setCamera(player, true);
        this.setSavedLevel(levelX, levelY);
        updatePlaying();
        this.tiles.invalidate();
        this.changeState((byte) 16);
    }

    public boolean isAtLevel(int x, int y) {
        if (levelX == x && levelY == y) {
            return true;
        }
        return false;
    }

    public boolean isSceneReady() {
        if (this.getState() == 2) {
            return true;
        }

        return false;
    }

    public static void vibrate(int duration) {
        // Vibration happens only when the saved setting allows it.
        if (SaveData.vibrationOn) {
            GameMidlet.getInstance().vibrate(duration);
        }
    }

    public void resetSavedLevel() {
        // A fresh save points at level 1,1.
        this.savedLevelX = 1;
        this.savedLevelY = 1;
    }

    public void readSavedLevel(DataInputStream dataInputStream) throws Exception {
        // Two ints, x then y; writeSavedLevel writes the same order.
        this.savedLevelX = dataInputStream.readInt();
        this.savedLevelY = dataInputStream.readInt();
    }

    public void writeSavedLevel(DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeInt(this.savedLevelX);
        dataOutputStream.writeInt(this.savedLevelY);
    }

    public void setSavedLevel(int x, int y) {
        savedLevelX = x;
        this.savedLevelY = y;
    }

    public boolean isLevelChangePending() {
        if (this.pendingPortalId > 0) {
            return true;
        }
        return false;
    }

    /**
     * portal triggerId must exist in portals. A target of x 1 with y above 4 hands control to
     * GameScreen state 20 without loading a level. A target inside the current level only moves
     * the player to the portal's entry. Any other target sets pendingPortalId, which freezes
     * map items and most objects until startNewGame clears it, then saves progress and shows the
     * record box (state 5). This method always returns true.
     */
    public boolean onTrigger(short triggerId) {
        MapEvent portal = findByType(14, triggerId);
        byte targetX = portal.dirX;
        byte targetY = portal.dirY;
        if (targetX == 1 && targetY > 4) {
            GameScreen.getInstance().setState((byte) 20);
            return true;
        }

        if (isAtLevel(targetX, targetY)) {
            // Inside the same level, the portal's delay value is the entry number the player is
            // placed at.
            short entry = portal.delay;
            this.player.placeAtEntry(entry);
        } else {
            this.pendingPortalId = triggerId;
            if (targetX == 1 && targetY == 5) {
                GameScreen.getInstance().setState((byte) 20);
            } else {
                saveProgress(targetX, targetY);
                this.changeState((byte) 5);
            }
        }

        return true;
    }

    /**
     * Leaves the knowledge list without reloading: GameScreen goes to state 8 and play resumes
     * in state 2.
     */
    public void resumePlay() {
        GameScreen.getInstance().busy = false;
        GameScreen.getInstance().setState((byte) 8);
        this.changeState((byte) 2);
    }

    public void quitToMainMenu() {
        GameScreen.getInstance().busy = false;
        // Drops all level data and graphics before the menu is rebuilt.
        this.resetLevel(true);
        GameScreen.getInstance().confirmReturnToMenu = false;
        GameScreen.getInstance().returnToGame = false;
        GameScreen.getInstance().paused = false;
        GameScreen.getInstance().setState((byte) 4);
        GameScreen.getInstance().initMenus();
    }

    public void setStartRecord(SaveData action) {
        this.startRecord = action;
    }

    public void startLevelAt(int x, int y, int entry) {
        // GameScreen is released first; the entry -1 passed by startLevel goes into the save
        // record unchanged.
        GameScreen.getInstance().release();
        SaveData action = SaveData.load();
        // Mode 0 is used by the level start, the portal and the restart; continueAfterDeath uses
        // 1.
        action.mode = 0;
        action.entry = (short) entry;
        action.stage = 0;

        this.setStartRecord(action);
        this.selectLevel(x, y);
    }

    public void startLevel(int levelX, int levelY) {
        this.startLevelAt(levelX, levelY, -1);
    }

    /**
     * Looks up the same portal that onTrigger stored in pendingPortalId and loads its target level
     * at the portal's entry.
     */
    public void enterPendingPortal() {
        MapEvent portal = findByType(14, this.pendingPortalId);
        byte targetX = portal.dirX;
        byte targetY = portal.dirY;
        // The same three portal fields as in onTrigger give the target level and entry.
        short entry = portal.delay;

        SaveData action = SaveData.load();
        action.mode = 0;
        action.entry = entry;
        action.stage = 0;

        this.setStartRecord(action);
        this.selectLevel(targetX, targetY);
    }

    public void restartCurrent() {
        // GameScreen goes to state 8 before the level reloads through selectLevel, which for the
        // same level takes the state 20 path.
        GameScreen.getInstance().setState((byte) 8);
        SaveData action = SaveData.load();
        action.mode = 0;
        // Requires startRecord from an earlier start, and reuses its entry.
        action.entry = this.startRecord.entry;
        action.stage = 0;

        this.setStartRecord(action);
        this.selectLevel(levelX, levelY);
    }

    public void continueAfterDeath() {
        SaveData action = SaveData.load();
        action.mode = 1;
        // Keeps the entry of the last start, with mode 1 instead of 0.
        action.entry = this.startRecord.entry;
        action.stage = 0;

        this.setStartRecord(action);
        // Same coordinates, so the reload keeps the level's graphics.
        this.selectLevel(levelX, levelY);
    }

    public void markLastLevel() {
        SaveData.loadSection("lastLevel", (byte) 6);
    }

    public void saveProgress(int x, int y) {
        // 0,0 is the cleared position set by resetLevel, for which nothing is saved.
        if (x == 0 && y == 0) {
            return;
        }

        // Order: player record, bag, knowledge, saved level, lastLevel section, then the save flag
        // and its section.
        this.saveRecord();
        SaveData.saveBag();
        SaveData.saveKnowledge();
        this.setSavedLevel(x, y);
        SaveData.saveSection("lastLevel", (byte) 6);
        SaveData.setHasSave(true);
        SaveData.saveSection("hasRecord", (byte) 9);
    }

    public void saveRecord() {
        // Writes the player's current state as the save record.
        SaveData.save(this.player.saveState());
    }

    /**
     * Starts an event of type 0 to 99. 4 opens a dialog by id, 7 may switch GameScreen to state
     * 20, 8 sets knowledge flags, 9 spawns from the spawn table, 10 runs a quest check.
     */
    public void runEvent(Message message) {
        switch (message.type) {
            case 4:
                runDialogEvent(message);
                break;
            case 7:
                this.runEndingEvent(message);
                break;
            case 8:
                this.markKnowledgeLearned(message);
                break;
            case 9:
                this.runSpawnEvent(message);
                break;
            case 10:
                this.runQuestEvent(message);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true once the event is done. Types 1 and 2 step letterboxHeight, type 4 waits for the
     * dialog to close, and any other type is done at once.
     */
    public boolean tryRunEvent(Message message) {
        boolean done;
        switch (message.type) {
            case 1:
                done = this.tickBarsIn(message);
                break;
            case 2:
                done = this.tickBarsOut(message);
                break;
            case 4:
                done = this.tickDialog(message);
                break;
            default:
                done = true;
                break;
        }

        return done;
    }

    /**
     * Each argument is matched against knowledgeNumbers. The flag array is indexed by the
     * knowledge number itself, not by its position, so numbers must be below the array length
     * (80 when fresh).
     */
    private void markKnowledgeLearned(Message message) {
        for (int i = 0; i < message.args.length; i++) {
            for (int j = 0; j < knowledgeNumbers.length; j++) {
                if (knowledgeNumbers[j] == message.args[i]) {
                    knowledgeLearned[knowledgeNumbers[j]] = true;
                }
            }
        }
    }

    private void runSpawnEvent(Message message) {
        // Only the first argument is used, as the spawn table's trigger id.
        spawnFromTable(message.args[0]);
    }

    public Message newBarsInEvent(int target, int step) {
        Message message = new Message();
        message.type = 1;
        message.args = new int[2];
        message.args[0] = target;
        message.args[1] = step;
        return message;
    }

    /**
     * Raises letterboxHeight by step per tick and clamps it at target. Example:
     * newBarsInEvent(16, 4) starting from 0 goes 4, 8, 12, 16 and is done on the fourth tick.
     */
    private boolean tickBarsIn(Message message) {
        int target = message.args[0];
        int step = message.args[1];
        letterboxHeight += step;
        if (letterboxHeight >= target) {
            this.letterboxHeight = (byte) target;
            return true;
        }
        return false;
    }

    public Message newBarsOutEvent(int target, int step) {
        Message message = new Message();
        message.type = 2;
        message.args = new int[2];
        message.args[0] = target;
        message.args[1] = step;
        return message;
    }

    /**
     * Lowers letterboxHeight by step per tick and clamps it at target. Example:
     * newBarsOutEvent(0, 4) starting from 16 is done on the fourth tick.
     */
    private boolean tickBarsOut(Message message) {
        int target = message.args[0];
        int step = message.args[1];
        letterboxHeight -= step;
        if (letterboxHeight <= target) {
            this.letterboxHeight = (byte) target;
            return true;
        }
        return false;
    }

    /**
     * Draws black bars letterboxHeight pixels high at the top and bottom of the screen layer.
     * Each bar also covers any screen area outside the layer. Example: a layer at y 0 as tall as a
     * 320-pixel screen with letterboxHeight 16 fills rows 0 to 15 and 304 to 319.
     */
    private void drawLetterbox(Graphics g) {
        if (letterboxHeight > 0) {
            int by = this.screenLayer.boundsY;
            int y1 = by + this.screenLayer.height;
            g.setColor(0);
            g.fillRect(0, 0, GameLoopCanvas.screenWidth, letterboxHeight + by);
            g.fillRect(0, y1 - letterboxHeight, GameLoopCanvas.screenWidth, letterboxHeight + GameLoopCanvas.screenHeight - y1);
        }
    }

    public Message newEndingEvent(short value) {
        Message message = new Message();
        message.type = 7;
        message.args = new int[1];
        message.args[0] = value;
        return message;
    }

    private void runEndingEvent(Message message) {
        // Only a value of 1 acts; tryRunEvent reports type 7 done at once either way.
        if ((short) message.args[0] == 1) {
            GameScreen.getInstance().setState((byte) 20);
        }
    }

    private void runQuestEvent(Message message) {
        runQuest(message.args[0]);
    }

    public void drawHud(Graphics g) {
        // HP bar at 7,7, 40 pixels wide, one row per colour (4 rows); for example hp 30 of 60
        // fills 20 pixels.
        drawBarsH(g, 7, 7, 40, player.hp, player.maxHp, hpBarColors, 8421504, 16777215, false);
        player.drawEffect(g);
    }

    public static void loadItemSheets() {
        if (itemSheetsLoaded) {
            return;
        }

        // Only item sprite id 1 is loaded, into slot 0. The flag prevents reloading until
        // clearGameState(true) resets it.
        loadSpriteSet("/r10", "e", new short[]{1}, itemImages, itemSheets);
        itemSheetsLoaded = true;
    }

    public void readMapItems(DataInputStream stream) throws Exception {
        // Entries are appended; mapItems is emptied only by clearGameState.
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            FloatingNumber entity = FloatingNumber.createDefault();
            entity.readFrom(stream);
            mapItems.addElement(entity);
        }
    }

    /**
     * Runs at load step 90, after the item sprites were loaded at step 60.
     */
    public void initMapItems() {
        int size = mapItems.size();

        for (int i = 0; i < size; ++i) {
            FloatingNumber item = (FloatingNumber) mapItems.elementAt(i);
            // itemSprites is 1-based; the slot is the same id minus 1 that loadSpriteSet filled.
            int spriteIndex = itemSprites[item.typeIndex] - 1;
            item.setView(itemImages[spriteIndex], itemSheets[spriteIndex]);
            item.start();
        }
    }

    public FloatingNumber spawnMapItem(int type, int x, int y, byte direction, int speedX, int speedY,
            boolean flag1, boolean flag2) {
        // Adds to mapItems, so the item is updated and painted with that list and may be removed
        // from it.
        FloatingNumber item = FloatingNumber.createOfType(type);
        int spriteIndex = itemSprites[item.typeIndex] - 1;
        item.setView(itemImages[spriteIndex], itemSheets[spriteIndex]);
        // Placed first, then given its speed.
        item.spawnAt(x, y, direction, flag1, flag2);
        item.knockBack(speedX, speedY);
        mapItems.addElement(item);
        return item;
    }

    // Returns {x, y, direction, |horizontal speed|, |vertical speed|}; the last two slots stay 0.
    public int[] rollSpawnParams(int x, int y, int spread) {
        int horizontal = 0;
        int vertical = Draw.random(4, 9);
        if (spread > 1) {
            // Horizontal speed stays 0 unless spread is above 1.
            horizontal = Draw.randomInt(11) - 5;
        }

        // Direction is 3 for a negative horizontal value and 4 otherwise, and both speeds are
        // stored unsigned; for example horizontal -3 gives direction 3 and speed 3.
        int direction = horizontal < 0 ? 3 : 4;
        int speedX = Math.abs(horizontal);
        int speedY = Math.abs(vertical);
        int[] params = new int[7];
        params[0] = x;
        params[1] = y;
        params[2] = direction;
        params[3] = speedX;
        params[4] = speedY;
        return params;
    }

    /**
     * Unlike spawnMapItem, this does not add the item to any list.
     */
    public FloatingNumber createMapItem(int type) {
        FloatingNumber item = FloatingNumber.createOfType(type);
        int spriteIndex = itemSprites[item.typeIndex] - 1;
        item.setView(itemImages[spriteIndex], itemSheets[spriteIndex]);
        item.start();
        item.setAction((byte) 1);
        return item;
    }

    public static int getItemIndex(int id) {
        // -1 when the id is not in the table.
        return indexOf(id, itemIds);
    }

    public void readItemTable(DataInputStream stream) throws Exception {
        // Each item: int id, label, kind, sprite, first and last frame, stackable flag, stack
        // limit, a counted name list, a counted int attribute list, then a counted short list that
        // is read and dropped.
        short count = stream.readShort();
        itemIds = new int[count];
        itemKinds = new short[count];
        itemSprites = new short[count];
        itemFrameStart = new short[count];
        itemFrameEnd = new short[count];
        itemStackable = new boolean[count];
        itemStackLimits = new short[count];
        itemLabels = new String[count];
        itemAttrs = new int[count][];
        itemNames = new String[count][];

        for (int i = 0; i < count; ++i) {
            itemIds[i] = stream.readInt();
            itemLabels[i] = stream.readUTF();
            itemKinds[i] = stream.readShort();
            itemSprites[i] = stream.readShort();
            // Frames are stored 0-based: file values 1 and 4 become 0 and 3.
            itemFrameStart[i] = (short) (stream.readShort() - 1);
            itemFrameEnd[i] = (short) (stream.readShort() - 1);
            itemStackable[i] = stream.readBoolean();
            itemStackLimits[i] = stream.readShort();
            short nameCount = stream.readShort();
            itemNames[i] = new String[nameCount];

            for (int j = 0; j < nameCount; ++j) {
                itemNames[i][j] = stream.readUTF();
            }

            short attrCount = stream.readShort();
            itemAttrs[i] = new int[attrCount];

            for (int j = 0; j < attrCount; ++j) {
                itemAttrs[i][j] = stream.readInt();
            }

            short skipCount = stream.readShort();

            for (int j = 0; j < skipCount; ++j) {
                stream.readShort();
            }
        }
    }

    public static String getItemName(int index) {
        // Uses the first name, so each item needs at least one.
        return itemNames[index][0];
    }

    public static boolean isItemStackable(int index) {
        return itemStackable[index];
    }

    public static int getStackLimit(int index) {
        return itemStackLimits[index];
    }

    public static boolean isItemUsable(int index) {
        // Kind 13 items cannot be used; every other kind can.
        if (itemKinds[index] == 13) {
            return false;
        }
        return true;
    }

    public static int getItemAttr(int index) {
        // First attribute only, so the item needs at least one.
        return itemAttrs[index][0];
    }

    public void readGroups(DataInputStream stream) throws Exception {
        // Scripts come before events in the group data.
        this.readGroupTable(stream);
        this.readEventTable(stream);
    }

    private void readGroupTable(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        scriptIds = new int[count];
        scriptEvents = new int[count][];
        scriptAuto = new boolean[count][];
        scriptLengths = new int[count];

        for (int i = 0; i < count; ++i) {
            // Each step is an event id (short) followed by its autoRun flag.
            scriptIds[i] = stream.readShort();
            scriptLengths[i] = stream.readShort();
            scriptEvents[i] = new int[scriptLengths[i]];
            scriptAuto[i] = new boolean[scriptLengths[i]];

            for (int j = 0; j < scriptLengths[i]; ++j) {
                scriptEvents[i][j] = stream.readShort();
                scriptAuto[i][j] = stream.readBoolean();
            }
        }
    }

    private void readEventTable(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        eventIds = new int[count];
        eventTypes = new short[count];
        eventArgs = new int[count][];

        for (int i = 0; i < count; ++i) {
            // Event: int id, short type, then a counted list of int arguments.
            eventIds[i] = stream.readInt();
            eventTypes[i] = stream.readShort();
            short argCount = stream.readShort();
            eventArgs[i] = new int[argCount];

            for (int j = 0; j < argCount; ++j) {
                eventArgs[i][j] = stream.readInt();
            }
        }
    }

    public Message getEvent(int eventId) {
        // Null when the id is missing from the event table.
        int index = indexOf(eventId, eventIds);
        Message message = null;
        if (index != -1) {
            message = buildEvent(this.eventTypes[index], eventArgs[index]);
        }

        return message;
    }

    public static int indexOf(int value, int[] values) {
        // Linear search; with duplicate values the first position wins.
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Turns one event table entry into a script message. eventBlocks stays true for types the
     * script must wait on and is set false for type 4 and unknown types; setScriptEvents reads it
     * right after each call. The hundreds digit of the message type picks the handler in
     * startEvent and tickEvent: 0 is handled in this class, 1 by the player, 3 by a map
     * object.
     */
    public Message buildEvent(short type, int[] args) {
        eventBlocks = true;
        Message message;
        switch (type) {
            case 1:
                message = this.player.createEvent(args);
                break;
            case 4:
                // Type 4 applies the four control flags now, while building; the message it
                // returns goes to the player as type 108.
                this.setControls(args[0] == 1, args[1] == 1, args[2] == 1, args[3] == 1);
                message = new Message(108);
                eventBlocks = false;
                break;
            case 5:
                message = this.newDialogEvent(args[0]);
                break;
            case 23:
                message = this.newBarsOutEvent(0, 4);
                break;
            case 24:
                message = this.newBarsInEvent(16, 4);
                break;
            case 26: {
                // The first argument picks the target: 1 gives a player message (101), anything
                // else a map object message (301). For example args {2, 14, 7, a, b} become 301
                // with {14, 7, a, b}, so startEvent looks up object type 14 with id 7.
                int messageType = args[0] == 1 ? 101 : 301;
                message = new Message(messageType);
                message.args = new int[4];
                message.args[0] = args[1];
                message.args[1] = args[2];
                message.args[2] = args[3];
                message.args[3] = args[4];
                break;
            }
            case 29:
                // Types 29, 49 and 101 map to this class's quest (10), spawn (9) and knowledge (8)
                // messages.
                message = new Message(10);
                message.args = new int[1];
                message.args[0] = args[0];
                break;
            case 36:
                message = this.newEndingEvent((short) args[0]);
                break;
            case 49:
                message = new Message(9);
                message.args = args;
                break;
            case 101:
                message = new Message(8);
                message.args = args;
                break;
            default:
                eventBlocks = false;
                // Unknown types keep their number, so the hundreds digit still routes them in
                // startEvent.
                message = new Message();
                message.type = type;
                message.args = args;
                break;
        }

        return message;
    }

    public Message newDialogEvent(int value) {
        Message message = new Message();
        message.type = 4;
        message.args = new int[1];
        message.args[0] = value;
        return message;
    }

    private void runDialogEvent(Message message) {
        openDialog(message.args[0]);
    }

    private boolean tickDialog(Message message) {
        // The dialog is advanced here while the script waits on it.
        updateDialog();
        return !this.isDialogActive();
    }

    public boolean setScriptEvents(int script, int unused) {
        boolean blocking = false;
        // Replaces any running script. Steps link in order through next, and the last step's next
        // is -1, which ends the script in runScript.
        scriptQueue = Message.createQueue(scriptLengths[script]);

        for (int i = 0; i < scriptLengths[script]; ++i) {
            // Every event id of the script must exist in the event table, since the message is
            // used at once.
            Message message = this.getEvent(scriptEvents[script][i]);
            message.autoRun = scriptAuto[script][i];
            if (i == scriptLengths[script] - 1) {
                message.next = -1;
            } else {
                message.next = (short) (i + 1);
            }

            scriptQueue.set(i, message);

            // One blocking event is enough to hand the frame to the script.
            if (eventBlocks) {
                blocking = true;
            }
        }

        if (blocking) {
            // Without a blocking event the phase is unchanged, and runScript, which runs only in
            // phase 2, does not step this queue until phase 2 is set.
            this.setPhase((byte) 2);
        }

        return true;
    }

    public void readTriggers(DataInputStream stream) throws Exception {
        // The reads must follow the file order: quests, zone templates, recipes, zones, type 55
        // entries, sprite id lists, then the placed objects.
        this.readQuests(stream);
        this.readTriggerList(stream);
        this.readRecipes(stream);
        this.readZones(stream);
        this.readPlayerEntries(stream);
        this.readSpriteIdLists(stream);
        this.readWorldData(stream);
    }

    private void readQuests(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            EventScript quest = new EventScript();
            quest.read(stream);
            quests.addElement(quest);
        }
    }

    private void readTriggerList(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            TriggerZone zone = TriggerZone.createDefault();
            zone.readFrom(stream);
            zoneTemplates.addElement(zone);
        }
    }

    private void readPlayerEntries(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            MapEvent event = MapEvent.createEntry();
            event.readState(stream);
            type55Objects.addElement(event);
        }
    }

    private void readZones(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            TriggerZone zone = TriggerZone.newEmpty();
            zone.readTrigger(stream);
            zones.addElement(zone);
        }
    }

    private void readRecipes(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            EventTable table = new EventTable();
            table.read(stream);
            recipes.addElement(table);
        }
    }

    private void readSpriteIdLists(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            short id = stream.readShort();
            // The value goes into the Vector through Draw.addShort; loadSpriteIdsArray later reads
            // list A back as Short.
            Draw.addShort(spriteIdsA, id);
        }

        short countB = stream.readShort();

        for (int i = 0; i < countB; ++i) {
            short id = stream.readShort();
            Draw.addShort(spriteIdsB, id);
        }
    }

    private void readObjects(DataInputStream stream, Vector target) throws Exception {
        // Each object starts with a type short, which must be one that createByType knows, or
        // there is no object to read the rest into.
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            MapEvent event = createByType(stream.readShort());
            event.readState(stream);
            target.addElement(event);
        }
    }

    private static MapEvent createByType(short type) {
        MapEvent event = null;
        switch (type) {
            case 1:
                event = MapEvent.createCrumblingPlatform();
                break;
            case 12:
                event = MapEvent.createTriggerArea();
                break;
            case 14:
                event = MapEvent.createDoor();
                break;
            case 17:
                event = MapEvent.createHazard();
                break;
            case 22:
                event = MapEvent.createAreaLock();
                break;
            case 23:
                event = MapEvent.createQuestObject();
                break;
            case 24:
                event = new CharacterScreen();
                break;
            // Unknown types give null.
            default:
                break;
        }

        return event;
    }

    public void loadSpriteIdsArray() {
        int size = spriteIdsA.size();
        spriteIds = new short[size];

        for (int i = 0; i < size; ++i) {
            // The ids must be 1 to 50, the size of the object slot arrays.
            spriteIds[i] = (Short) spriteIdsA.elementAt(i);
        }

        loadSpriteSet("/r9", "t", spriteIds, objectImages, objectSprites);
    }

    private void readWorldData(DataInputStream stream) throws Exception {
        this.readObjects(stream, type12Objects);
        this.readObjects(stream, portals);
        this.readObjects(stream, type22Objects);
        this.readObjects(stream, type23Objects);
        this.readObjects(stream, type1Objects);
        // File order is middle, front, back decor.
        this.readEntityGroups(stream, middleDecor, frontDecor, backDecor);
        this.readObjects(stream, spawnPoints);
    }

    private void readEntityGroups(DataInputStream stream, Vector first, Vector second, Vector third)
            throws Exception {
        this.readObjects(stream, first);
        this.readObjects(stream, second);
        this.readObjects(stream, third);
    }

    public void initLevelObjects() {
        // Runs at load step 80, after the object sprites were loaded at step 45.
        this.updateEntityList(type12Objects);
        this.updateEntityList(portals);
        this.updateEntityList(type22Objects);
        this.updateEntityList(spawnPoints);
        this.updateEntityList(type23Objects);
        this.updateEntityList(type1Objects);
        this.updateEntityList(middleDecor);
        this.updateEntityList(backDecor);
        this.updateEntityList(frontDecor);
    }

    private void updateEntityList(Vector list) {
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            MapEvent event = (MapEvent) list.elementAt(i);
            // height minus 1 picks the sprite slot; 0 or less leaves the object without a view,
            // but onEnter still runs.
            int spriteIndex = event.height - 1;
            if (spriteIndex >= 0) {
                event.setView(objectImages[spriteIndex], objectSprites[spriteIndex]);
            }

            event.onEnter();
        }
    }

    public TriggerZone findZoneTemplate(int id) {
        // Id 0 gives a default zone instead of a search.
        if (id != 0) {
            TriggerZone zone = null;
            for (int i = 0; i < zoneTemplates.size(); ++i) {
                zone = (TriggerZone) zoneTemplates.elementAt(i);
                if (id == zone.id) {
                    break;
                }
            }

            return TriggerZone.copyOf(zone);
        }

        return TriggerZone.createDefault();
    }

    public TriggerZone findZone(int id) {
        int index = zones.size();

        // Searches from the end, so with duplicate ids the last one read wins; null when none
        // matches.
        while (--index >= 0) {
            TriggerZone zone = (TriggerZone) zones.elementAt(index);
            if (zone.id == id) {
                return zone;
            }
        }

        return null;
    }

    public EventTable findRecipe(int id) {
        int index = recipes.size();

        // Same backward search as findZone.
        while (--index >= 0) {
            EventTable table = (EventTable) recipes.elementAt(index);
            if (table.id == id) {
                return table;
            }
        }

        return null;
    }

    public MapEvent findByType(int type, int id) {
        MapEvent event = null;
        switch (type) {
            case 1:
                event = this.findInList(type1Objects, type, id);
                break;
            case 12:
                event = this.findInList(type12Objects, type, id);
                break;
            case 14:
                event = this.findInList(portals, type, id);
                break;
            case 17:
                // Type 17 is not looked up: a new object is made for any id.
                event = new MapEvent();
                break;
            case 22:
                event = this.findInList(type22Objects, type, id);
                break;
            case 23:
                event = this.findInList(type23Objects, type, id);
                break;
            case 24:
                event = this.findInList(spawnPoints, type, id);
                break;
            case 55:
                event = this.findInList(type55Objects, type, id);
                break;
            // Unknown types return null.
            default:
                break;
        }

        return event;
    }

    private MapEvent findInList(Vector list, int type, int id) {
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            MapEvent event = (MapEvent) list.elementAt(i);
            // An object must match both kind and id; the first match is returned.
            if (event.kind == type && event.id == id) {
                return event;
            }
        }

        return null;
    }

    public void updateEntities() {
        // Type 12 objects and portals keep updating while a level change is pending; the rest
        // wait.
        Actor.updateAll(type12Objects);
        Actor.updateAll(portals);
        if (this.isLevelChangePending()) {
            return;
        }

        Actor.updateAll(type1Objects);
        Actor.updateAll(frontDecor);
        Actor.updateAll(middleDecor);
        Actor.updateAll(spawnPoints);
    }

    public boolean runQuest(int questId) {
        // Ids of 0 or less never match; the first quest with the id decides the result.
        if (questId > 0) {
            for (int i = 0; i < quests.size(); ++i) {
                EventScript quest = (EventScript) quests.elementAt(i);
                if (quest.id == questId) {
                    return quest.apply();
                }
            }
        }

        return false;
    }

    public void addDrawable(Indicator indicator) {
        // An indicator is added at most once.
        if (indicators.contains(indicator)) {
            return;
        }

        indicators.addElement(indicator);
    }

    public void drawDrawables(Graphics g) {
        int index = indicators.size();

        // Painted from last to first, so earlier entries end up on top.
        while (--index >= 0) {
            ((Indicator) indicators.elementAt(index)).paint(g);
        }
    }

    public void readPhysics(DataInputStream stream) throws Exception {
        // The leading short is skipped; the four physics values that follow are static on Actor
        // and shared by all actors.
        stream.readShort();
        Actor.gravity = stream.readByte();
        Actor.margin = stream.readByte();
        Actor.maxFallSpeed = stream.readByte();
        Actor.defaultDir = stream.readByte();
    }

    public void readPlayer(DataInputStream stream) throws Exception {
        this.player = new BattleScene();
        this.player.readDefaultEntry(stream);
    }

    public void loadSpriteImages() {
        // Player graphics load once and stay until clearGameState(true) drops them.
        if (playerImage == null) {
            Draw pack = Draw.openPack("/r6", false);
            byte[][] data = pack.readEntries(new String[]{"player1.png", "player1.sprite"});
            this.playerImage = Draw.createImage(data[0]);
            playerSprite = new AnimationData(data[1]);
        }
    }

    public void attachPlayerView() {
        // Runs at load step 65 on both load paths, giving the player the cached image and sprite.
        this.player.setView(this.playerImage, this.playerSprite);
    }

    public static void readConfigHeader(DataInputStream stream) throws Exception {
        marginLeft = stream.readShort();
        marginTop = stream.readShort();
        marginBottom = stream.readShort();
        // For example a 240-pixel screen with marginLeft 60 gives maxScrollX 180, and
        // updateCameraX keeps the target between 60 and 180 pixels from the view's left edge.
        maxScrollX = (short) (GameLoopCanvas.screenWidth - marginLeft);
        maxScrollY = (short) (GameLoopCanvas.screenHeight - marginTop);
        scrollLimitY = (short) (GameLoopCanvas.screenHeight - marginBottom);
    }

    public void followCamera() {
        // The horizontal view changes only after the target moves; the vertical view eases toward
        // its goal every frame.
        if (this.cameraTarget.moved) {
            this.updateCameraX();
            this.cameraTarget.moved = false;
        }

        int y = this.cameraViewY();
        this.screenLayer.smoothY(y);
        this.tiles.updateView();
    }

    public void setCamera(Actor target, boolean snap) {
        this.cameraTarget = target;
        if (snap) {
            int x = this.cameraViewX();
            int y = this.cameraViewY();
            // Snapping sets the view straight onto the target with no easing.
            this.screenLayer.setPosition(x, y);
        }
    }

    // Leads the view in the walking direction while keeping the target inside the side margins.
    private void updateCameraX() {
        if (!this.tiles.canScrollX()) {
            return;
        }

        short mpx = this.cameraTarget.prevX;
        short px = this.cameraTarget.x;
        int nv = px - mpx;
        // The view moves twice the target's step, running ahead until the margin clamps it.
        // Example: prevX 180, x 182 and view 100 give view 104; 182 - 104 = 78 is not below a
        // marginLeft of 60, so no clamp applies.
        int sx = this.screenLayer.x + (nv << 1);
        if (nv > 0) {
            if (px - sx < marginLeft) {
                sx = px - marginLeft;
            }
        } else if (nv < 0 && px - sx > maxScrollX) {
            sx = px - maxScrollX;
        }

        this.screenLayer.setX(sx);
    }

    private int cameraViewX() {
        // Facing 3 puts the target maxScrollX from the left edge, any other facing marginLeft.
        short margin = this.cameraTarget.facing == 3 ? maxScrollX : marginLeft;
        return this.cameraTarget.x - margin;
    }

    private int cameraViewY() {
        short margin = GameController.maxScrollY;
        // The target sits maxScrollY below the top of the view, which is marginTop above the
        // bottom.
        return this.cameraTarget.y - margin;
    }

    public void createBoxSlider() {
        // Must exist before state 5 or a dialog starts, since both set its path mode.
        boxSlider = FloatingNumber.createSlider();
    }

    /**
     * With flag true, graphics are dropped as well: tiles, player images, and object and item
     * sprites. The player object and all per-level lists are cleared either way. levelMessages and
     * the screen layers are kept.
     */
    private void clearGameState(boolean flag) {
        if (flag) {
            this.tileSet = null;
            this.bgBlocks = null;
            if (this.tiles != null) {
                this.tiles.release();
            }

            this.playerImage = null;
            this.playerSprite = null;
            if (player != null) {
                this.player.clearView();
            }

            Draw.fill(objectImages, null);
            Draw.fill(objectSprites, null);

            spriteIdsA.removeAllElements();
            spriteIdsB.removeAllElements();

            Draw.fill(itemImages, null);
            Draw.fill(itemSheets, null);
            itemSheetsLoaded = false;

            this.tileSet = null;
        }

        this.player = null;

        type23Objects.removeAllElements();
        mapItems.removeAllElements();
        sharedMapItems.removeAllElements();
        quests.removeAllElements();
        type55Objects.removeAllElements();
        type12Objects.removeAllElements();
        portals.removeAllElements();
        type22Objects.removeAllElements();
        zones.removeAllElements();
        zoneTemplates.removeAllElements();
        type1Objects.removeAllElements();
        recipes.removeAllElements();
        spawnPoints.removeAllElements();
        middleDecor.removeAllElements();
        frontDecor.removeAllElements();
        backDecor.removeAllElements();
        indicators.removeAllElements();
        messageFileName = null;
    }

    private void readMessageFileName(DataInputStream stream) throws Exception {
        // Reading the message file name also closes any dialog state.
        messageFileName = stream.readShort() > 0 ? stream.readUTF() : null;
        this.dialogState = 0;
    }

    private void loadMessageFile() {
        // Levels without a message file keep whatever levelMessages already holds.
        if (messageFileName == null) {
            return;
        }

        this.loadMessages("/r5", messageFileName);
    }

    public boolean openDialog(int id) {
        // Returns false when the id has no loaded messages.
        return this.loadLevelMessages(id);
    }

    public void loadFonts() {
        // Palette names pair by position with the ten colours.
        ImageFont palette = ImageFont.createPalette(
                new String[]{"y1", "y2", "y3", "y4", "y5", "b1", "b2", "b3", "b4", "b5"},
                new int[]{1300568, 1297112, 14201875, 16721941, 16729109, 2500134, 17171, 5111808, 3154194, 12867},
                new byte[9]);
        textScroller = ImageFont.createScroller();
        textRenderer = ImageFont.createRenderer();
        textFactory = ImageFont.create(Draw.getDefaultFont(), 0, 2);
        textFactory.setPalette(palette);
    }

    public static void setTextColors(int color, int shadowColor, int style) {
        textRenderer.setColor(color);
        textRenderer.setShadowColor(shadowColor);
        textRenderer.setStyle(style);
    }

    public static void setScrollText(ImageFont font, Rect rect) {
        // The text starts from its first scroll position, and finish completes the reveal at once,
        // the same call updateDialog makes for FIRE on an unfinished page.
        textScroller.setContent(font);
        textScroller.setViewport(rect.left, rect.top, rect.width, rect.height);
        textScroller.reset();
        textRenderer.setText(font);
        textRenderer.finish();
    }

    public void scrollText(int delta) {
        textScroller.scroll(delta);
        // Scrolling past either end is pulled back into range.
        if (textScroller.isOutOfRange()) {
            textScroller.clampScroll();
        }
    }

    // Scrolls the text block; up/down keys speed it up or reverse it.
    public void handleScrollKeys() {
        // Base -2 per frame; holding up makes it -4, holding down makes it +2.
        int delta = -2;
        int upStep = -2;
        int downStep = 4;
        if (GameLoopCanvas.isActive(GameLoopCanvas.upCombo)) {
            delta += upStep;
        } else if (GameLoopCanvas.isActive(GameLoopCanvas.downCombo)) {
            delta += downStep;
        }
        scrollText(delta);
    }

    public void drawScrollText(Graphics g) {
        Draw.saveClip(g);
        Rect viewport = textScroller.getViewport();
        // Text outside the scroller's viewport is clipped; the clip is restored afterwards.
        Draw.setClip(g, viewport);
        int x = viewport.centerX();
        int y = textScroller.getTextY();
        textRenderer.paint(g, x, y, 17);
        Draw.restoreClip(g);
    }

    public static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        int lightColor = 14145461;
        int darkColor = 5658184;
        g.setColor(0);
        g.fillRect(x, y, width, height);
        int left = x;
        int right = x + width - 1;
        int top = y;
        int bottom = y + height - 1;
        int innerTop = top + 2;
        int innerBottom = bottom - 2;
        g.setColor(lightColor);
        g.drawLine(left, top, right, top);
        g.drawLine(left, bottom, right, bottom);
        g.setColor(darkColor);
        g.drawLine(left, innerTop, right, innerTop);
        g.drawLine(left, innerBottom, right, innerBottom);
    }

    public void drawCenteredText(Graphics g, int x, int y, int width, int height) {
        int[] size = wrappedText.getSize();
        int centerX = x + width / 2;
        // Centres the wrapped text vertically by its height; anchor 17 (HCENTER|TOP) centres it
        // horizontally on centerX.
        int top = y + (height - size[1]) / 2;
        textRenderer.setColor(13817245);
        textRenderer.setShadowColor(3750201);
        textRenderer.setStyle(0);
        textRenderer.paint(g, centerX, top, 17);
    }

    public void drawTextBox(Graphics g) {
        Rect rect = getTextRect();
        drawFramedBox(g, rect.left, rect.top, rect.width, rect.height);
        this.drawCenteredText(g, rect.left, rect.top, rect.width, rect.height);
    }

    public static void setScrollTextLines(String[] lines, Rect rect) {
        setScrollText(joinLines(lines), rect);
    }

    public static void setScrollText(String text, Rect rect) {
        // Wraps the text to the rect's width and uses the standard text colours.
        wrappedText = textFactory.wrap(text, rect.width);
        setTextColors(13817245, 3750201, 0);
        setScrollText(wrappedText, rect);
    }

    public Rect getTextRect() {
        int y = this.getTextTop(60);
        // Full-width 60-pixel strip placed by getTextTop.
        return new Rect(0, y, GameLoopCanvas.screenWidth, 60);
    }

    public void setTextLine(String s) {
        int width = getTextWidth();
        wrappedText = textFactory.wrap(s, width);
        textRenderer.setText(wrappedText);
        textRenderer.finish();
    }

    public static int getTextWidth() {
        // 8 pixels of margin on each side.
        return GameLoopCanvas.screenWidth - 16;
    }

    public int getTextTop(int h) {
        final int bottomPadding = 2;
        // Centres a box of height h above the bottom 25 pixels; for example a 320-pixel screen and
        // h 60 give (320 - 25 - 60) / 2 = 117.
        return (GameLoopCanvas.screenHeight - 23 - bottomPadding - h) / 2;
    }

    public void advanceBlink() {
        // Counts 0 to 9 and wraps, so isBlinking is false for one call in ten.
        ++this.blinkTimer;
        if (this.blinkTimer >= 10) {
            this.blinkTimer = 0;
        }
    }

    public boolean isBlinking() {
        boolean visible = false;
        if (this.blinkTimer > 0) {
            visible = true;
        }

        return visible;
    }

    public static String joinLines(String[] lines) {
        StringBuffer buffer = new StringBuffer();
        int count = lines.length;

        for (int i = 0; i < count; ++i) {
            // Each line, the last included, is followed by a newline.
            buffer.append(lines[i] + "\n");
        }

        return buffer.toString();
    }

    public static int getTextHeight() {
        byte paddingBottom = 2;
        return Draw.fontHeight + paddingBottom;
    }

    public static Rect createRect(int x, int y) {
        Rect rect = new Rect();
        rect.left = x;
        // Equal margins left and right; the height reaches the bottom less one text line height.
        rect.width = GameLoopCanvas.screenWidth - rect.left * 2;
        rect.top = y;
        rect.height = GameLoopCanvas.screenHeight - rect.top - getTextHeight();
        return rect;
    }

    // Advances the current script; returns true once the script has finished.
    public boolean runScript() {
        if (scriptQueue == null) {
            return true;
        }
        Message message = scriptQueue.current();
        if (message.type <= 0) {
            return true;
        }
        // NOT_STARTED means the current event has not been started yet. It is started exactly
        // once. An autoRun event is also ticked in the same call, while any other event gets its
        // first tick on the next call.
        byte status = scriptQueue.getState();
        if (status == Message.NOT_STARTED) {
            startEvent(message);
            scriptQueue.markStarted();
            if (message.autoRun) {
                status = Message.RUNNING;
            }
        }
        boolean done = false;
        if (status == Message.RUNNING) {
            done = tickEvent(message, done);
        }
        Message next = scriptQueue.current();
        boolean advanced = false;
        // A start or tick may move the queue itself; a different type at the current position
        // counts as such a move.
        if (message.type != next.type) {
            advanced = true;
        } else if (done) {
            short target = message.next;
            // A next of -1, set on the last step, ends the script here.
            if (target < 0 || target >= scriptQueue.size()) {
                scriptQueue.finish();
                return true;
            }
            scriptQueue.jump(target);
            next = scriptQueue.current();
            advanced = true;
        }
        if (advanced && next.autoRun) {
            // Chained autoRun steps run in the same call; other steps wait for the next frame.
            return runScript();
        }
        return false;
    }

    private void startEvent(Message message) {
        // The hundreds digit routes the start: 0 to runEvent here, 1 to the player, 3 to the map
        // object named by type args[0] and id args[1]; other digits start nothing.
        switch (message.type / 100) {
            case 0:
                runEvent(message);
                break;
            case 1:
                player.handleMessage(message);
                break;
            case 3:
                activeObject = findByType(message.args[0], message.args[1]);
                if (activeObject != null) {
                    activeObject.handleMessage(message);
                }
                break;
            default:
                break;
        }
    }

    private boolean tickEvent(Message message, boolean done) {
        switch (message.type / 100) {
            case 0:
                done = tryRunEvent(message);
                break;
            case 1:
                done = player.acceptsMessage(message);
                break;
            case 3:
                // A missing object counts as done, so the script can go on.
                if (activeObject == null) {
                    done = true;
                    break;
                }
                done = activeObject.acceptsMessage(message);
                break;
            default:
                break;
        }
        return done;
    }

    public void setControls(boolean move, boolean jump, boolean crouch, boolean use) {
        this.player.allowMove = move;
        this.player.allowJump = jump;
        this.player.allowCrouch = crouch;
        this.player.allowUse = use;
    }

    public void startLogoSequence() {
        // Four frames of 2000 ms each on black; frameIndex -1 makes loadLogoFrame begin at frame
        // 0.
        loadLogoTimes(4);
        this.frameIndex = -1;
        this.logoDone = false;
        this.loadLogoFrame();
        GameLoopCanvas.clearInput();
    }

    public void updateLogo() {
        this.updateLogoTimer();
        if (this.logoDone) {
            // The splash image is dropped before the menu state.
            this.splashImage = null;
            GameScreen.getInstance().setState((byte) 4);
        }
    }

    public void drawLogo(Graphics g) {
        Draw.drawBackground(g, logoBackColors[frameIndex]);
        // Frame 0 is the animated game logo at y 60; later frames show their image centred (anchor
        // 3, HCENTER|VCENTER).
        if (frameIndex == 0) {
            drawGameLogo(g, 0, 60);
        } else {
            g.drawImage(splashImage, GameLoopCanvas.centerX, GameLoopCanvas.centerY, 3);
        }

        // A frame's time starts on its first paint, not when it is loaded.
        if (!isAnimating) {
            this.startLogoTimer();
        }
    }

    public void drawGameLogo(Graphics g, int frame, int y) {
        logoAnimator.drawCell(g, frame, 0, GameLoopCanvas.centerX, y);
    }

    public void loadLogoTimes(int count) {
        frameCount = (byte) count;
        frameDurations = new short[frameCount];
        logoBackColors = new int[frameCount];

        for (int i = 0; i < frameCount; ++i) {
            frameDurations[i] = 2000;
            logoBackColors[i] = 0;
        }
    }

    public void updateLogoTimer() {
        // After frameDuration ms the last frame ends the sequence; any other frame loads the next,
        // whose timer waits for its first paint.
        if (isAnimating && System.currentTimeMillis() - frameTime >= frameDuration) {
            isAnimating = false;
            if (frameIndex >= frameCount - 1) {
                logoDone = true;
            } else {
                loadLogoFrame();
            }
        }
    }

    private void startLogoTimer() {
        frameTime = System.currentTimeMillis();
        frameDuration = frameDurations[frameIndex];
        isAnimating = true;
    }

    private void loadLogoFrame() {
        frameIndex++;
        // Frames 1 to 3 load logo2.png to logo4.png from pack /r0.
        if (frameIndex != 0) {
            Draw context = Draw.openPack("/r0", false);
            String fileName = "logo" + (frameIndex + 1) + ".png";
            splashImage = Draw.createImage(context.readEntry(fileName));
        } else {
            loadLogoAnimator();
        }
    }

    public void loadLogoAnimator() {
        // The logo animator loads once and is kept.
        if (logoAnimator == null) {
            byte[][] data = Draw.openPack("/r0", false).readEntries(new String[]{"gameLogo.png", "gameLogo.sprite"});
            logoAnimator = new SpriteAnimator(Draw.createImage(data[0]), new AnimationData(data[1]));
        }
    }

    public static String getMapFileName(int x, int y) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("m");
        buffer.append(levelKey(x, y));
        buffer.append(".gdf");
        return buffer.toString();
    }

    public static String levelKey(int x, int y) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(x);
        buffer.append('_');
        buffer.append(y);
        return buffer.toString();
    }

    public static void loadSpriteSet(String packName, String prefix, short[] ids, Image[] images,
            AnimationData[] sprites) {
        // Names alternate image and sprite per id, and each id lands in slot id minus 1. For
        // example ids {3, 7} with prefix t read t3.png, t3.sprite, t7.png, t7.sprite into slots 2
        // and 6. An empty id list opens no pack.
        int count = ids.length;
        if (count > 0) {
            Draw pack = Draw.openPack(packName, false);
            String[] names = new String[count * 2];

            for (int i = 0; i < count; ++i) {
                names[i * 2] = prefix + ids[i] + ".png";
                names[i * 2 + 1] = prefix + ids[i] + ".sprite";
            }

            byte[][] data = pack.readEntries(names);

            for (int i = 0; i < count; ++i) {
                int slot = ids[i] - 1;
                images[slot] = Draw.createImage(data[i * 2]);
                sprites[slot] = new AnimationData(data[i * 2 + 1]);
            }
        }
    }

    public static void drawBarsH(Graphics g, int x, int y, int width, int value, int max, int[] colors,
            int background, int border, boolean reversed) {
        int rows = colors.length;
        if (background != -1) {
            g.setColor(background);
            g.fillRect(x, y, width, rows);
        }

        // max must not be 0. For example width 40, value 30 and max 60 give 20; drawLine includes
        // both ends, so each row covers filled + 1 pixels.
        int filled = width * value / max;

        for (int i = 0; i < rows; ++i) {
            int colorIndex = i;
            if (reversed) {
                colorIndex = rows - i - 1;
            }

            g.setColor(colors[colorIndex]);
            g.drawLine(x, y + i, x + filled, y + i);
        }

        if (border != -1) {
            g.setColor(border);
            // Border one pixel outside the bar.
            g.drawRect(x - 1, y - 1, width + 1, rows + 1);
        }
    }

    public static void drawBarsV(Graphics g, int x, int y, int height, int value, int max, int[] colors,
            int background, int border, boolean reversed) {
        int columns = colors.length;
        if (background != -1) {
            g.setColor(background);
            g.fillRect(x, y, columns, height);
        }

        // Same fill rule as drawBarsH, down each column.
        int filled = height * value / max;

        for (int i = 0; i < columns; ++i) {
            int colorIndex = i;
            if (reversed) {
                colorIndex = columns - i - 1;
            }

            g.setColor(colors[colorIndex]);
            g.drawLine(x + i, y, x + i, y + filled);
        }

        if (border != -1) {
            g.setColor(border);
            g.drawRect(x - 1, y - 1, columns + 1, height + 1);
        }
    }

    public static void drawProgressBar(Graphics g, int percent) {
        // 80-pixel bar of two rows, 30 pixels above the bottom, no border; 45% fills 36 pixels.
        int width = 80;
        drawBarsH(g, (GameLoopCanvas.screenWidth - width) / 2, GameLoopCanvas.screenHeight - 30, width, percent, 100,
                new int[]{14996656, 14996656}, 11305563, -1, false);
    }

    /**
     * The box is 32 pixels wider than the text and 20 taller than the font, centered on centerX.
     * State 5 passes boxSlider.x, so the box moves with the box slider.
     */
    public void drawRecordBox(Graphics g, int centerX) {
        renderWorld(g);
        String text = "关卡已记录";
        Font font = g.getFont();
        int boxWidth = font.stringWidth(text) + 32;
        int fontHeight = font.getHeight();
        int boxHeight = fontHeight + 20;
        int left = centerX - boxWidth / 2;
        int top = this.getTextTop(boxHeight);
        int textY = top + (boxHeight - fontHeight) / 2;
        drawFramedBox(g, left, top, boxWidth, boxHeight);
        Draw.drawText(g, text, centerX - 1, textY, 16766038, 5913891, 17);
    }

    public static void drawMenuList(Graphics g, IndexRange panel, String[] names, byte[] idx, int[] colors,
            int[] bgColors, int width, int highlightColor, boolean flag) {
        // Draws rows start to end of the panel's scroller; idx maps each row to the slot used in
        // names, colors and bgColors. flag true turns off the cursor highlight, bgColors null
        // skips row backgrounds, and width is used only for those backgrounds.
        IndexRange scroller = panel.scroller;
        int first = scroller.start;
        int last = scroller.end;
        int selected = scroller.cursor;
        int centerX = panel.centerX;
        int y = panel.top;
        int anchor = 17;
        int step = panel.rowHeight + panel.rowGap;
        int left = centerX - width / 2;

        for (int i = first; i <= last; ++i) {
            byte index = idx[i];
            int color = colors[index];
            if (i == selected && !flag) {
                color = highlightColor;
            }

            if (bgColors != null) {
                g.setColor(bgColors[index]);
                g.fillRect(left, y, width, panel.rowHeight);
            }

            Draw.setTextColor(color);
            Draw.drawText(g, names[index], centerX, y + 1, anchor);
            y += step;
        }
    }

    private void initWipeColumns() {
        // One column per 16 pixels plus one, so the last column starts at or past the right edge;
        // a 240-pixel screen gives 16 columns at 0 to 240.
        int count = GameLoopCanvas.screenWidth / columnPitch + 1;
        columnX = new short[count];

        for (int i = 0; i < count; ++i) {
            columnX[i] = (short) (i * columnPitch);
        }
    }

    public void startWipe(byte direction) {
        if (direction == 1) {
            // Direction 1 starts fully black, direction 2 starts open.
            columnWidth = columnPitch;
        } else {
            columnWidth = 0;
        }

        wipeDirection = direction;
        wiping = true;
    }

    public boolean tickWipe() {
        switch (wipeDirection) {
            // Returns true while wiping. Direction 1 shrinks from 16 by 1 per call: 16 calls
            // return true and the 17th, at width 0, returns false. Direction 2 grows from 0 the
            // same way.
            case 1:
                if (columnWidth <= 0) {
                    wiping = false;
                }

                columnWidth -= widthStep;
                break;
            case 2:
                if (columnWidth >= columnPitch) {
                    wiping = false;
                }

                columnWidth += widthStep;
                break;
            default:
                break;
        }

        return wiping;
    }

    public void drawWipe(Graphics g) {
        // Nothing is drawn once the wipe has ended.
        if (wiping) {
            g.setColor(0);

            for (int i = 0; i < columnX.length; ++i) {
                // Each column is columnWidth wide. At 16 the columns touch and the screen is
                // fully black.
                g.fillRect(columnX[i], 0, columnWidth, GameLoopCanvas.screenHeight);
            }
        }
    }

    public void resetFlashing() {
        // Restarts the edge flash on the next paint.
        flashStep = 0;
        flashing = true;
    }

    public void drawFlash(Graphics g) {
        if (flashing) {
            int length = borderColors.length;
            ++flashStep;
            // With seven colours the flash lasts seven paints; the eighth turns it off.
            if (flashStep > length) {
                flashing = false;
                return;
            }
            int offset = length - flashStep;
            int height = GameLoopCanvas.screenHeight;
            int width = GameLoopCanvas.screenWidth;

            // value equals max, so each bar is full length. The bands slide outward by one pixel
            // per paint; at step 1 the top band covers rows -1 to 5 from x 6.
            drawBarsH(g, offset, 0 - flashStep, width, 1, 1, borderColors, -1, -1, false);
            drawBarsH(g, offset, GameLoopCanvas.screenHeight - length + flashStep, width, 1, 1, borderColors, -1, -1,
                    true);
            drawBarsV(g, 0 - flashStep, offset, height, 1, 1, borderColors, -1, -1, false);
            drawBarsV(g, GameLoopCanvas.screenWidth - length + flashStep, offset, height, 1, 1, borderColors, -1, -1,
                    true);
        }
    }

    /**
     * A '/' in message text becomes a line break. Each message is wrapped to the text width and
     * split into pages of the text height, giving dialogPages[message][page]. The id must already
     * be in levelMessages.
     */
    public void loadTextLines(int id) {
        Integer key = new Integer(id);
        String[] texts = (String[]) levelMessages.get(key);
        int count = texts.length;
        dialogPages = new ImageFont[count][];

        for (int i = 0; i < count; ++i) {
            String text = texts[i].replace('/', '\n');
            ImageFont wrapped = textFactory.wrap(text, dialogLayout[2]);
            dialogPages[i] = textFactory.split(wrapped, dialogLayout[3]);
        }

        this.messageIndex = 0;
        this.pageIndex = 0;
    }

    public boolean hasMoreLines() {
        int count = this.dialogPages.length;
        int lastPages = this.dialogPages[count - 1].length;
        // False only on the last page of the last message.
        if (this.messageIndex == count - 1 && this.pageIndex == lastPages - 1) {
            return false;
        }
        return true;
    }

    public void nextLine() {
        ++this.pageIndex;
        // After a message's last page, the next message starts at page 0.
        if (this.pageIndex >= this.dialogPages[this.messageIndex].length) {
            this.pageIndex = 0;
            ++this.messageIndex;
        }
    }

    public void loadMessages(String packName, String fileName) {
        try {
            byte[] data = Draw.openPack(packName, false).readEntry(fileName);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // Per message: id, a skipped string, the line count, a skipped int, a skipped string
            // and a skipped boolean, then the lines. A later message with the same id replaces the
            // earlier one.
            short count = stream.readShort();

            for (int i = 0; i < count; ++i) {
                short id = stream.readShort();
                stream.readUTF();
                short lineCount = stream.readShort();
                stream.readInt();
                stream.readUTF();
                stream.readBoolean();

                String[] lines = new String[lineCount];

                for (int j = 0; j < lineCount; ++j) {
                    lines[j] = stream.readUTF();
                }

                Integer key = new Integer(id);
                levelMessages.put(key, lines);
            }

            stream.close();
        } catch (Exception e) {
            // Read errors are printed and not passed on; messages read before the error stay
            // stored.
            e.printStackTrace();
        }
    }

    public boolean loadLevelMessages(int id) {
        // The dialog is reset to closed before the lookup, so an unknown id leaves no dialog open.
        dialogState = 0;
        Integer key = new Integer(id);
        if (levelMessages.get(key) == null) {
            return false;
        }

        dialogRect = new Rect();
        dialogRect.left = 8;
        dialogRect.top = (short) getTextTop(60) - 16;
        // The box leaves 8 pixels on each side and the text area 6 more; a 240-pixel screen gives
        // a 224 by 60 box with a 212 by 48 text area.
        dialogRect.width = GameLoopCanvas.screenWidth - dialogRect.left * 2;
        dialogRect.height = 60;
        dialogLayout = new int[4];
        dialogLayout[0] = 6;
        dialogLayout[1] = 6;
        dialogLayout[2] = dialogRect.width - dialogLayout[0] * 2;
        dialogLayout[3] = dialogRect.height - dialogLayout[1] * 2;
        setTextColors(13817245, 3750201, 0);
        loadTextLines(id);
        // Mode 3 runs the opening; state 1 waits for it to go idle.
        boxSlider.setPathMode((byte) 3);
        dialogState = 1;
        return true;
    }

    private void showCurrentLine() {
        ImageFont page = dialogPages[messageIndex][pageIndex];
        textRenderer.setText(page);
    }

    public boolean isDialogActive() {
        return dialogState != 0;
    }

    public void endDialog() {
        if (!isDialogActive()) {
            return;
        }
        // Closing again does not restart the box slider's closing mode.
        if (dialogState != 4) {
            boxSlider.setPathMode((byte) 4);
            dialogState = 4;
        }
    }

    /**
     * Dialog states: 1 waits for the box slider to go idle, then shows the first page. 2 reads
     * keys. 4 waits for the closing box slider, then frees the text and closes. In state 2, FIRE
     * first completes a page that is still being revealed and only then moves on; BACK closes at
     * once.
     */
    public void updateDialog() {
        if (!isDialogActive()) {
            return;
        }
        boolean idle = boxSlider.stepPath();
        switch (dialogState) {
            case 1:
                if (idle) {
                    showCurrentLine();
                    dialogState = 2;
                }
                break;
            case 2:
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    if (textRenderer.isFinished()) {
                        if (hasMoreLines()) {
                            nextLine();
                            showCurrentLine();
                        } else {
                            endDialog();
                        }
                    } else {
                        textRenderer.finish();
                    }
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    endDialog();
                }
                break;
            case 4:
                if (idle) {
                    dialogPages = null;
                    dialogState = 0;
                }
                break;
            default:
                break;
        }
        GameLoopCanvas.clearInput();
    }

    public void drawDialog(Graphics g) {
        if (!isDialogActive()) {
            return;
        }
        // The box x follows boxSlider.x, so the box slides with the box slider.
        int dialogX = boxSlider.x - dialogRect.width / 2 + dialogRect.left;
        // Vertically centred on the screen less one font height.
        int dialogY = (GameLoopCanvas.screenHeight - dialogRect.height - Draw.fontHeight) / 2;
        drawFramedBox(g, dialogX, dialogY, dialogRect.width, dialogRect.height);
        if (dialogState == 2) {
            int x = dialogX + dialogLayout[0];
            int y = dialogY + dialogLayout[1];
            // Text shows only while reading; anchor 20 is TOP|LEFT inside the padding.
            textRenderer.paint(g, x, y, 20);
        }
        GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 3);
        GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 2);
    }

    /**
     * Looks up triggerId in the spawn table and uses the matching spawn point (type 24) for the
     * position. An item type of 0 or less spawns nothing. Otherwise one map item is spawned with
     * randomly rolled speeds (spread 2).
     */
    public void spawnFromTable(int triggerId) {
        int index = indexOf(triggerId, spawnTriggerIds);
        if (index < 0) {
            return;
        }
        // The spawn point must exist among the type 24 objects.
        Actor point = getGameController().findByType(24, spawnPointIds[index]);
        short x = point.x;
        int y = point.getCenterY();

        if (spawnItemIds[index] > 0) {
            int[] params = getGameController().rollSpawnParams(x, y, 2);
            getGameController().spawnMapItem(spawnItemIds[index], params[0], params[1], (byte) params[2],
                    params[3], params[4], false, true);
        }
    }

    /**
     * Each entry holds three shorts in parallel arrays: trigger id, item type and spawn point
     * id.
     */
    public void readSpawnTable(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        spawnTriggerIds = new int[count];
        spawnItemIds = new int[count];
        spawnPointIds = new int[count];
        for (int i = 0; i < count; i++) {
            spawnTriggerIds[i] = stream.readShort();
            spawnItemIds[i] = stream.readShort();
            spawnPointIds[i] = stream.readShort();
        }
    }

    public void readKnowledgeEntries(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        knowledgeNumbers = new byte[count];
        knowledgeNames = new String[count];
        knowledgeTexts = new String[count];
        for (int i = 0; i < count; i++) {
            // Numbers are read as shorts and kept as bytes.
            knowledgeNumbers[i] = (byte) stream.readShort();
            knowledgeNames[i] = stream.readUTF();
            knowledgeTexts[i] = stream.readUTF();
        }
    }

    public void initKnowledge() {
        // Flags are indexed by knowledge number, so the 80 slots cover numbers 0 to 79.
        knowledgeLearned = new boolean[80];
        Draw.fill(knowledgeLearned, false);
    }

    /**
     * This replaces the fresh array with one of the saved length. writeKnowledgeLearned writes the
     * same layout: a count, then one boolean per flag.
     */
    public void readKnowledgeLearned(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        knowledgeLearned = new boolean[count];
        for (int i = 0; i < count; i++) {
            knowledgeLearned[i] = stream.readBoolean();
        }
    }

    public void writeKnowledgeLearned(DataOutputStream stream) throws Exception {
        stream.writeShort(knowledgeLearned.length);
        for (int i = 0; i < knowledgeLearned.length; i++) {
            stream.writeBoolean(knowledgeLearned[i]);
        }
    }

    /**
     * knowledgeOrder maps each list row to label slot number - 1. The color array has 80
     * entries, matching the flag array.
     */
    private void initKnowledgeView() {
        // One row per entry, font-height rows 2 pixels apart, inside menuRect.
        listPanel = IndexRange.create(menuRect, knowledgeNumbers.length, Draw.fontHeight, 2);
        listView = listPanel.scroller;

        knowledgeColors = new int[80];
        // Every entry uses the same text colour.
        Draw.fillInts(knowledgeColors, 3487021);
        knowledgeLabels = new String[knowledgeNames.length];
        knowledgeOrder = new byte[knowledgeNumbers.length];
        for (int i = 0; i < knowledgeOrder.length; i++) {
            knowledgeOrder[i] = (byte) (knowledgeNumbers[i] - 1);
        }
    }

    private void setListMode(byte mode) {
        listMode = mode;
        switch (listMode) {
            case 2: {
                // listView.cursor indexes the descriptions and names directly. The name is kept
                // for the title.
                int index = listView.cursor;
                // The description is wrapped to menuRect's width and starts from the top of its
                // scroll.
                setScrollText(knowledgeTexts[index], menuRect);
                selectedName = knowledgeNames[index];
                break;
            }
            default:
                break;
        }
    }

    public void openKnowledgeList() {
        for (int i = 0; i < knowledgeNumbers.length; i++) {
            // Labels read number, dot, then the name when learned or question marks otherwise.
            // They are stored by position but drawn through knowledgeOrder, so entries must be
            // numbered 1 to n in file order for each row to show its own label.
            if (isKnowledgeLearned(i)) {
                knowledgeLabels[i] = new StringBuffer().append(knowledgeNumbers[i]).append(".")
                        .append(knowledgeNames[i]).toString();
            } else {
                knowledgeLabels[i] = new StringBuffer().append(knowledgeNumbers[i]).append(".").append("？？？？")
                        .toString();
            }
        }
        // The list opens at its start, in list mode.
        listView.reset();
        changeState((byte) 21);
        setListMode((byte) 1);
    }

    /**
     * In mode 1, FIRE opens details only for an unlocked entry and BACK leaves through resumePlay.
     * In mode 2 the description scrolls and BACK returns to the list.
     */
    private void updateListInput() {
        switch (listMode) {
            case 1:
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.upCombo)) {
                    listView.moveUp(1);
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.downCombo)) {
                    listView.moveDown(1);
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    // cursor is a position in the knowledge arrays; FIRE does nothing on a locked
                    // entry.
                    if (isKnowledgeLearned(listView.cursor)) {
                        setListMode((byte) 2);
                    }
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    resumePlay();
                }
                break;
            case 2:
                handleScrollKeys();
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    setListMode((byte) 1);
                }
                break;
            default:
                break;
        }
    }

    private void drawKnowledgeList(Graphics g) {
        Draw.drawBackground(g, 14670776);
        switch (listMode) {
            case 1:
                g.setColor(15796768);
                // The title sits just above menuRect, anchored by its bottom centre.
                g.drawString("急救手册", menuRect.centerX(), menuRect.top - 2, 33);
                // No row backgrounds and zero width; the cursor row takes the highlight colour.
                drawMenuList(g, listPanel, knowledgeLabels, knowledgeOrder, knowledgeColors, null, 0,
                        16711680, false);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                break;
            case 2:
                g.setColor(15796768);
                g.drawString(selectedName, menuRect.centerX(), menuRect.top - 2, 33);
                drawScrollText(g);
                break;
            default:
                break;
        }
        // The right soft key is drawn in both modes.
        GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
    }

    private boolean isKnowledgeLearned(int index) {
        // index is a position, and the flag is read at that entry's number.
        byte number = knowledgeNumbers[index];
        return knowledgeLearned[number];
    }
}

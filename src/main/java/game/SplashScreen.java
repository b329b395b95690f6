/*
 * Runs a start-up splash as a small state machine driven by the game loop's update and paint
 * calls. The constructor loads the logo (plus the yes/no artwork when fullVersion is set), places
 * the animation rectangle, computes the layout and then enters STATE_INIT. In STATE_INIT, paint
 * draws the centred logo and polls a 1500 ms timer. When that timer fires, the full version moves
 * to FULL_YES_NO, while the lite version loads its sprites, shortens the canvas frame delay and
 * moves to LITE_ANIM. In LITE_ANIM, update walks the steps table one row per elapsed delay and
 * paint draws the current row; after the last row the state becomes STATE_FINISH, which isFinished
 * reports.
 */
package game;

import game.tile.Draw;
import game.tile.GameLoopCanvas;
import game.tile.Rect;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen {
    // Animation timing constant for lite version
    private static final short LITE_ANIM_DELAY_MS = 40;
    
    // Animation offset and kind arrays for lite version
    private short[] offsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * When a slot's mode column is 5, drawSubLogos reads its second column as one of these: 18
     * draws logo51, 15 draws logoFrames[5], -2 draws logo52 and 0 draws nothing.
     */
    private short[] kinds = {18, 15, -2, 0};    // das sind mal die 3 modes, in denen das logo zeichnet werden kann
    
    // Animation frames for lite version
    private short[][] steps = {{2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
                              {2, offsets[2], 0, offsets[2], 1, offsets[2], LITE_ANIM_DELAY_MS},   
                              {2, offsets[1], 0, offsets[1], 1, offsets[1], LITE_ANIM_DELAY_MS},
                              {2, offsets[0], 0, offsets[0], 1, offsets[0], LITE_ANIM_DELAY_MS, 2},
                              {-1, kinds[0], -1, kinds[0], -1, kinds[0], LITE_ANIM_DELAY_MS},
                              {-1, kinds[0], 5, kinds[0], -1, kinds[0], LITE_ANIM_DELAY_MS},
                              {-1, kinds[0], 5, kinds[1], -1, kinds[0], LITE_ANIM_DELAY_MS},
                              {-1, kinds[0], 5, kinds[2], -1, kinds[0], LITE_ANIM_DELAY_MS},
                              {-1, kinds[0], 5, kinds[3], -1, kinds[0], LITE_ANIM_DELAY_MS},
                              {-1, kinds[0], 5, kinds[0], -1, kinds[0], LITE_ANIM_DELAY_MS},
                              {-1, kinds[0], 5, kinds[1], 5, kinds[0], LITE_ANIM_DELAY_MS, 1},
                              {-1, kinds[0], 5, kinds[2], 5, kinds[1], LITE_ANIM_DELAY_MS},
                              {5, kinds[0], 5, kinds[3], 5, kinds[2], LITE_ANIM_DELAY_MS},
                              {5, kinds[1], 5, kinds[0], 5, kinds[3], LITE_ANIM_DELAY_MS},
                              {5, kinds[2], 5, kinds[1], 5, kinds[0], LITE_ANIM_DELAY_MS},
                              {5, kinds[3], 5, kinds[2], 5, kinds[1], LITE_ANIM_DELAY_MS},
                              {5, kinds[0], 5, kinds[3], 5, kinds[2], LITE_ANIM_DELAY_MS},
                              {5, kinds[1], 5, kinds[0], 5, kinds[3], LITE_ANIM_DELAY_MS},
                              {5, kinds[2], 2, offsets[0], 5, kinds[0], LITE_ANIM_DELAY_MS},
                              {5, kinds[3], 2, offsets[1], 5, kinds[1], LITE_ANIM_DELAY_MS},
                              {5, kinds[0], 2, offsets[2], 5, kinds[2], LITE_ANIM_DELAY_MS},
                              {5, kinds[1], 2, offsets[3], 5, kinds[3], LITE_ANIM_DELAY_MS},
                              {5, kinds[2], 2, offsets[4], 5, kinds[0], LITE_ANIM_DELAY_MS},
                              {5, kinds[3], 2, offsets[5], 5, kinds[1], LITE_ANIM_DELAY_MS},
                              {3, offsets[0], 2, offsets[6], 5, kinds[2], LITE_ANIM_DELAY_MS},
                              {3, offsets[1], 2, offsets[6], 5, kinds[3], LITE_ANIM_DELAY_MS},
                              {3, offsets[2], 2, offsets[6], 5, kinds[0], LITE_ANIM_DELAY_MS},
                              {3, offsets[3], 2, offsets[6], 5, kinds[1], LITE_ANIM_DELAY_MS},
                              {3, offsets[4], 2, offsets[6], 5, kinds[2], LITE_ANIM_DELAY_MS},
                              {3, offsets[5], 2, offsets[6], 5, kinds[3], LITE_ANIM_DELAY_MS},
                              {3, offsets[6], 2, offsets[6], 4, offsets[0], LITE_ANIM_DELAY_MS},
                              {3, offsets[6], 2, offsets[6], 4, offsets[1], LITE_ANIM_DELAY_MS},
                              {3, offsets[6], 2, offsets[6], 4, offsets[2], LITE_ANIM_DELAY_MS},
                              {3, offsets[6], 2, offsets[6], 4, offsets[6], 1000}};
    public boolean done = false;

    /**
     * update acts only in LITE_ANIM, paint only in STATE_INIT and LITE_ANIM, and isFinished tests
     * for STATE_FINISH.
     */
    private final static byte
            STATE_INIT = 1,
            FULL_YES_NO = 2,
            LITE_ANIM = 3,
            STATE_FINISH = 4;

    private byte state;

    private boolean fullVersion;

    // graphics
    private Image gameLogo, yesImage, noImage, yesOrNoImage, lineImage;

    // Lite version images
    private Image logo51Image, logo52Image, background;
    private Image[] logoFrames;
    /**
     * Canvas frame delay captured before the lite animation overrides it; it is written back when
     * the animation ends.
     */
    private int savedDelay;
    private static short animDelayMs = LITE_ANIM_DELAY_MS;

    // Timing
    private boolean timerRunning = false;
    /**
     * One timer is shared by waitForBoot and nextAnimStep through hasElapsed. Its duration is
     * fixed when the timer starts, so a later call's delay argument is ignored until the timer
     * fires.
     */
    private long startTime;
    private int duration;

    // Animation step state
    private int stepIndex = 0;
    /**
     * A 156 by 112 area whose three equal columns hold the animation slots.
     */
    private Rect animRect;
    private boolean logosLoaded;
    private boolean animLoaded; // lite

    /**
     * Height kept free below the logo: zero in the lite version, or the line, button and caption
     * band in the full version.
     */
    private int topOffset;

    // Layout-Offsets / Gaps
    private int lineMarginTop = 2;
    private int lineMarginBottom = 2;
    private int buttonGapTop = 4;
    private int buttonMarginBottom = 4;

    // Ermittelte Y-Koordinaten
    private int lineY;
    private int buttonY;
    private int bottomY;

    /**
     * Places the fixed rectangle for the current screen-size index. The net positions are left =
     * centerX-78, top = centerY-68 for index 8; centerX-79, centerY-52 for 4 to 7 and 9;
     * centerX-78, centerY-65 for 10, 11 and 13; and centerX-78, centerY-62 for 12.
     */
    private void initAnimRect() {
        int left, top;
        switch (GameLoopCanvas.screenSizeIndex) {
            case 8:
                // Offset: 26×36
                left = 26 + GameLoopCanvas.centerX - 104;
                top = 36 + GameLoopCanvas.centerY - 104;
                animRect = new Rect(left, top, 156, 112);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                // Offset: 9×58
                left = 9 + GameLoopCanvas.centerX - 88;
                top = 58 + GameLoopCanvas.centerY - 110;
                animRect = new Rect(left, top, 156, 112);
                break;
            case 10:
            case 11:
            case 13:
                // Offset: 42×95
                left = 42 + GameLoopCanvas.centerX - 120;
                top = 95 + GameLoopCanvas.centerY - 160;
                animRect = new Rect(left, top, 156, 112);
                break;
            case 12:
                // Offset: 82×58
                left = 82 + GameLoopCanvas.centerX - 160;
                top = 58 + GameLoopCanvas.centerY - 120;
                animRect = new Rect(left, top, 156, 112);
                break;
            default:
                // Plain centring, e.g. on a 240x320 screen left = (240-156)>>1 = 42 and top =
                // (320-112)>>1 = 104.
                left = (GameLoopCanvas.screenWidth - 156) >> 1;
                top = (GameLoopCanvas.screenHeight - 112) >> 1;
                animRect = new Rect(left, top, 156, 112);
                break;
        }
    }

    /**
     * Each row holds three (mode, value) slot pairs in columns 0 to 5 and its hold time in column
     * 6. The row advances only when hasElapsed returns true, so every row spans at least two
     * update calls: one that starts the timer and one that sees it expire.
     */
    private void nextAnimStep() {
        if (hasElapsed(steps[stepIndex][6])) { // 6 = step delay in milliseconds
            stepIndex++;
        }

        // Switching to STATE_FINISH keeps paint from calling drawAnimStep once stepIndex equals
        // steps.length.
        if (stepIndex >= steps.length) {
            setState(STATE_FINISH);
            restoreFrameDelay();
            releaseImages();
        }
    }

    /**
     * The background is centred on the screen centre, not on animRect.
     */
    private void drawAnimStep(Graphics g) {
        Draw.clearScreen(g);

        int centerX = GameLoopCanvas.centerX;
        int centerY = GameLoopCanvas.centerY;

        // Draw centered background
        g.drawImage(background, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

        drawSubLogos(g);
    }

    // Draw the logo steps centered and aligned in a 3-slot grid
    private void drawSubLogos(Graphics g) {
        int y = animRect.centerY();
        int anchor = Graphics.HCENTER | Graphics.VCENTER;

        for (int i = 0; i < 3; i++) {
            // With width 156 the slot centers are 26, 78 and 130 px from animRect.left.
            int slotCenterX = animRect.left + animRect.width / 6 + i * (animRect.width / 3);
            // Column 2i is the slot's mode: -1 leaves the slot empty, 5 picks an image by the
            // kinds value in column 2i+1, and any other value is a logoFrames index drawn shifted
            // down by column 2i+1 pixels.
            if (steps[stepIndex][i * 2] == -1) {
                continue;
            }
            if (steps[stepIndex][i * 2] == 5) {
                int[] debugOffsets = {0, 0, 0};
                if (steps[stepIndex][i * 2 + 1] == kinds[0]) {
                    g.drawImage(logo51Image, slotCenterX + debugOffsets[i], y, anchor);
                } else if (steps[stepIndex][i * 2 + 1] == kinds[1]) {
                    // The mode here is 5, so this draws logoFrames[5]; a kinds[3] value matches no
                    // branch and leaves the slot blank.
                    g.drawImage(logoFrames[steps[stepIndex][i * 2]], slotCenterX, y, anchor);
                } else if (steps[stepIndex][i * 2 + 1] == kinds[2]) {
                    g.drawImage(logo52Image, slotCenterX + debugOffsets[i], y, anchor);
                }
            } else {
                // For example, row {2, 16, 0, 16, 1, 16, 40} draws logoFrames[2], [0] and [1] in
                // slots 0 to 2, each 16 px below the rectangle's vertical centre, for 40 ms.
                g.drawImage(logoFrames[steps[stepIndex][i * 2]], slotCenterX, y + steps[stepIndex][i * 2 + 1], anchor);
            }
        }
    }

    /**
     * Order matters: setupButtonLayout reads the heights of images that loadImages creates in the
     * full version. Both initAnimRect and the layout read the current GameLoopCanvas screen
     * metrics.
     */
    public SplashScreen(boolean fullVersion) {
        this.fullVersion = fullVersion;

        loadImages();
        initAnimRect();
        setupButtonLayout();
        setState(STATE_INIT);
    }

    /* Load the logo. */
    private void loadImages() {
        if (!logosLoaded) {
            // Images are taken from readEntries' result by position, so each array index matches
            // the order of the name list.
            Draw res = Draw.openPack("/r0", false);
            // Full version needs more images
            if (fullVersion) {
                byte[][] tempRawImageData = res.readEntries(new String[]{
                        "gameLogo.png",
                        "yes.png",
                        "no.png",
                        "yesorno.png",
                        "line.png"
                });
                gameLogo = Draw.createImage(tempRawImageData[0]);
                yesImage = Draw.createImage(tempRawImageData[1]);
                noImage = Draw.createImage(tempRawImageData[2]);
                yesOrNoImage = Draw.createImage(tempRawImageData[3]);
                lineImage = Draw.createImage(tempRawImageData[4]);
            } else {
                byte[][] tempraw = res.readEntries(new String[]{
                        "gameLogo.png",
                });
                gameLogo = Draw.createImage(tempraw[0]);
            }
            logosLoaded = true;
        }
    }

    /* Load the animation sprites (lite version only). */
    private void loadFrames() {
        // Runs once per instance. This also keeps applyFrameDelay from saving the already
        // shortened delay into savedDelay.
        if (!animLoaded) {
            Draw res = Draw.openPack("/r0", false);
            byte[][] tempRawImageData = null;

            String[] frameFiles = new String[6];
            logoFrames = new Image[6];

            for (int i = 0; i < frameFiles.length; i++) {
                frameFiles[i] = "logo" + i + ".png";
            }
            tempRawImageData =  res.readEntries(frameFiles);
            for (int i = 0; i < tempRawImageData.length; i++) {
                logoFrames[i] = Draw.createImage(tempRawImageData[i]);
            }
            tempRawImageData = res.readEntries(new String[]{
                    "bg.png",
                    "logo51.png",
                    "logo52.png",
            });
            background = Draw.createImage(tempRawImageData[0]);
            logo51Image = Draw.createImage(tempRawImageData[1]);
            logo52Image = Draw.createImage(tempRawImageData[2]);

            applyFrameDelay();
            animLoaded = true;
        }
    }

    /**
     * Drops the lite-version images and the game logo; the full-version button images stay
     * referenced.
     */
    private void releaseImages() {
        gameLogo = null;
        background = null;
        logoFrames = null;
        logo51Image = null;
        logo52Image = null;
    }

    private void applyFrameDelay() {
        savedDelay = GameLoopCanvas.frameDelayMs;
        GameLoopCanvas.frameDelayMs = animDelayMs;
    }

    private void restoreFrameDelay() {
        GameLoopCanvas.frameDelayMs = savedDelay;
    }

    /**
     * The first call starts the timer and returns false. Later calls return true once the stored
     * duration has passed, and reset the timer so the next call starts a fresh period. For
     * example, a start at t=0 with 1500 gives false at 900 and true at 1510.
     */
    private boolean hasElapsed(int delayMillis) {
        if (timerRunning == false) {
            startTime = System.currentTimeMillis();
            duration = delayMillis;
            timerRunning = true;
        } else if (System.currentTimeMillis() - startTime >= duration) {
            timerRunning = false;
            return true;
        }

        return false;
    }

    /**
     * Centres the logo plus a 14 px gap in the height left above topOffset. For example, with a
     * 320 px screen, topOffset 48 and a 100 px logo, startY = (320-48-114)/2 = 79.
     */
    private void drawGameLogo(Graphics g) {
        final int spacing = 14;
        int totalHeight = gameLogo.getHeight() + spacing;
        int startY = (GameLoopCanvas.screenHeight - topOffset - totalHeight) / 2;

        g.drawImage(gameLogo, GameLoopCanvas.centerX, startY,
                Graphics.HCENTER | Graphics.TOP);
    }

    public void setState(byte newState) {
        state = newState;
    }

    /**
     * Only the animation advances here; the boot wait is timed from paint instead.
     */
    public void update() {
        switch (state) {
            case LITE_ANIM:
                nextAnimStep();
                break;
        }
    }

    public void paint(Graphics g) {
        switch (state) {
            case STATE_INIT:
                drawInitScreen(g);
                // Polled on every repaint, so the 1500 ms wait only progresses while the canvas
                // keeps painting.
                waitForBoot();
                break;
            case LITE_ANIM:
                drawAnimStep(g);
                break;
        }
    }

    private void waitForBoot() {
        if (hasElapsed(1500)) {
            // After first screen
            if (fullVersion) {
                setState(FULL_YES_NO);
            } else {
                // Frames are loaded before the state changes, so the first LITE_ANIM paint has its
                // images.
                loadFrames();
                setState(LITE_ANIM);
            }
        }
    }

    private void drawInitScreen(Graphics g) {
        Draw.clearScreen(g);

        drawGameLogo(g);
    }

    /**
     * Stacks the layout upward from the screen bottom: 2 px margin, then the no-button height plus
     * 4, then the line height plus 4. topOffset then covers everything from lineY down plus the
     * caption height. For example, with a 320 px screen, a 20 px button, a 2 px line and a 16 px
     * caption: bottomY 318, buttonY 294, lineY 288, topOffset 48.
     */
    private void setupButtonLayout() {
        if (fullVersion) {
            // Nimmt Bezug auf screenHeight
            bottomY = GameLoopCanvas.screenHeight - lineMarginBottom;
            buttonY = bottomY - noImage.getHeight() - buttonGapTop;
            lineY = buttonY - lineImage.getHeight() - buttonMarginBottom;
            topOffset = GameLoopCanvas.screenHeight - lineY + yesOrNoImage.getHeight();
        } else {
            topOffset = 0;
        }
    }

    /**
     * Within this class only nextAnimStep sets STATE_FINISH, though setState is public.
     */
    public boolean isFinished() {
        if (state == STATE_FINISH) {
            return true;
        }
        return false;
    }
}

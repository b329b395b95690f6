/*
 * A three-state prompt screen. State 5 (the start) asks whether to leave for an external channel,
 * 6 confirms quitting, and 7 advertises more games. updateState reads keys and draw renders the
 * current state, so both see the same state. Fire in states 5 and 7 requests a fixed URL through
 * platformRequest and then saves options and exits. The other soft key returns to the main menu
 * from 5 and exits from 7. The background image is optional and comes from loadImage.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.tile.Draw;
import game.tile.GameLoopCanvas;
import game.tile.Rect;

public class PromoScreen implements Runnable {
  public Rect layout;
  /**
   * Text of state 5.
   */
  private static final String[] visitPromptLines = { "你确定要访问", "游戏频道", "并退出游戏吗？" };
  /**
   * Text of state 6.
   */
  private static final String[] exitPrompt = { "确认退出" };
  /**
   * Text of state 7.
   */
  private static final String[] moreGamesLines = { "更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example" };

  /**
   * Optional background; while null nothing is drawn behind the text.
   */
  private Image image;
  private byte state;

  public PromoScreen(Rect area) {
    setLayout(area);
    setState((byte)5);
  }

  public void setLayout(Rect area) {
    layout = new Rect(area);
  }

  /**
   * The url argument is not used: launchPlatformUrl always requests its own string.
   */
  public void openChannel() {
    openUrl(GameMidlet.getInstance(), null);
  }

  private void handleMenuPress() {
    if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
      openChannel();
    } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
      GameScreen.getInstance().returnToMainMenu();
    }
  }

  private void drawPromoMenu(Graphics g) {
    Draw.clearScreen(g);
    drawBackground(g);
    drawTextBox(g, visitPromptLines);
    drawTwoButtons(g, "确认", "返回");
  }

  private void handleExitPress() {
    // In state 6 the left soft key or back returns to the menu, and the right soft key, fire or
    // keyG moves on to state 7.
    if (GameLoopCanvas.wasPressed(GameLoopCanvas.softLeftKey | GameLoopCanvas.backKey)) {
      GameScreen.getInstance().returnToMainMenu();
    } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKey | GameLoopCanvas.gameFire | GameLoopCanvas.keyG)) {
      setState((byte)7);
    }
  }

  private void drawExitPrompt(Graphics g) {
    Draw.clearScreen(g);
    drawTextBox(g, exitPrompt);
    drawTwoButtons(g, "否", "是");
  }

  private void handleMoreGamesPress() {
    if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
      openChannel();
    } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
      GameScreen.getInstance().saveOptionsAndExit();
    }
  }

  private void drawMoreGames(Graphics g) {
    Draw.clearScreen(g);
    drawBackground(g);
    drawTextBox(g, moreGamesLines);
    drawTwoButtons(g, "确认", "退出");
  }

  public void clearImage() {
    image = null;
  }

  private void drawBackground(Graphics g) {
    if (image != null) {
      // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
      g.drawImage(image, GameLoopCanvas.centerX, GameLoopCanvas.centerY, 3);
    }
  }

  private void drawTextBox(Graphics g, String[] lines) {
    int lineHeight = Draw.fontHeight;
    int gap = 2;
    Draw.setFont(2);
    Draw.setTextColor(0xF0F038);
    Draw.setShadowColor(0x803828);
    drawCenteredLines(g, lines, layout, lineHeight, gap);
    Draw.setFont(Draw.defaultFont);
  }

  /**
   * Stacks lines centred on the area's x. The block is vertically centred in area.height, counting
   * from 0 and not from area.top. The shift binds after the subtraction, so the start is (height -
   * total) / 2. For example, 3 lines of height 12 with gap 2 give spacing 14 and a total of 40; a
   * height of 100 starts at y 30. Anchor 17 is HCENTER|TOP.
   */
  public static void drawCenteredLines(Graphics g, String[] lines, Rect area, int lineHeight, int gap) {
    int lineCount = lines.length;
    int spacing = lineHeight + gap;
    int totalHeight = lineCount * spacing - gap;
    int startY = area.height - totalHeight >> 1;
    int drawX = area.centerX();
    int drawY = startY;
    for (int index = 0; index < lineCount; index++) {
      Draw.drawText(g, lines[index], drawX, drawY, 17);
      drawY += spacing;
    }
  }

  /**
   * Only stores the state; updateState and draw act on it.
   */
  public void setState(byte newState) {
    state = newState;
    switch (state) {
      default:
        break;
    }
  }

  public void updateState() {
    switch (state) {
      case 5:
        handleMenuPress();
        break;
      case 6:
        handleExitPress();
        break;
      case 7:
        handleMoreGamesPress();
        break;
    }
  }

  public void draw(Graphics g) {
    switch (state) {
      case 5:
        drawPromoMenu(g);
        break;
      case 6:
        drawExitPrompt(g);
        break;
      case 7:
        drawMoreGames(g);
        break;
    }
  }

  public void loadImage() {
    Draw archive = Draw.openPack("/r0", false);
    image = Draw.createImage(archive.readEntry("last.png"));
  }

  public void openUrl(MIDlet midlet, String url) {
    openUrlMaybeAsync(midlet, url, false);
  }

  /**
   * With inBackground true, run performs the request on a new thread; otherwise it runs on the
   * caller's thread. Both paths end in saveOptionsAndExit.
   */
  public void openUrlMaybeAsync(MIDlet midlet, String url, boolean inBackground) {
    if (inBackground) {
      new Thread(this).start();
    } else {
      launchPlatformUrl();
    }
  }

  public void run() {
    launchPlatformUrl();
  }

  /**
   * A failed request is printed and ignored, and the game exits either way.
   */
  private void launchPlatformUrl() {
    try {
      String url = "http://portal.example/go";
      GameMidlet.getInstance().platformRequest(url);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    GameScreen.getInstance().saveOptionsAndExit();
  }

  /**
   * Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, with a 2 px margin. swapSoftKeys puts labelA
   * in the right corner instead of the left.
   */
  public void drawTwoButtons(Graphics g, String labelA, String labelB) {
    int xA;
    int anchorA;
    int xB;
    int anchorB;
    // the flag decides which screen corner each label goes to
    if (GameLoopCanvas.swapSoftKeys) {
      xA = GameLoopCanvas.screenWidth - 2;
      anchorA = 40;
      xB = 2;
      anchorB = 36;
    } else {
      xB = GameLoopCanvas.screenWidth - 2;
      anchorB = 40;
      xA = 2;
      anchorA = 36;
    }

    int y = GameLoopCanvas.screenHeight - 2;
    Draw.drawText(g, labelB, xB, y, 0xF0F038, 0x803828, anchorB);
    Draw.drawText(g, labelA, xA, y, 0xF0F038, 0x803828, anchorA);
  }
}

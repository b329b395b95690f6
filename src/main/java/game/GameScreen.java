/*
 * Runs the whole game screen as a state machine: a byte state set through setState picks which
 * update and draw code runs each frame, and setState also runs a one-time entry action for some
 * states. render calls update and then renderState, so input for a frame is handled before that
 * frame is drawn. The splash state (30) hands over to loading (4), which steps loadStep by 5 per
 * frame while reading data packs, then opens the main menu (5); menu rows lead to play (8),
 * dialogs (31), settings (9), help (10), about (11), promo (33) and the reset-and-ending flow
 * (20). While onPause has set suspended, only the resume check and the pause screen run, and a
 * static instance lets other classes reach the screen through getInstance.
 */
package game;

import game.tile.AnimationData;
import game.tile.Draw;
import game.tile.GameLoopCanvas;
import game.tile.IndexRange;
import game.tile.Rect;
import game.tile.SpriteAnimator;
import game.tile.TileSet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameLoopCanvas
{
	private static GameScreen instance;

	private byte state;

	GameController gameLogic = GameController.getGameController();

	private boolean suspended;

	private int stage = 1;

	private static byte dialogType;

	private boolean tablesLoaded;

	private static short scrollLimit;

	private byte selection;

	private boolean vibrationOn;

	private byte helpPage;

	public boolean paused = false;

	public boolean confirmReturnToMenu = false;

	private static byte[] pauseMenuActions;

	private IndexRange pauseMenu;

	private IndexRange pauseMenuPanel;

	private static SpriteAnimator uiSprites;

	public byte loadStep;

	private boolean keysAndFontsLoaded = false;

	private boolean menuInit = false;

	private static byte[] mainMenuActions;

	private IndexRange mainMenu;

	private IndexRange mainMenuPanel;

	public static SpriteAnimator logoSprite;

	public boolean busy;

	public boolean returnToGame;

	public static short mainMenuTop = 60;
	
	private byte subState;
	private short scrollY;
	private Image endingImage;
	private TileSet borderSprite;
	private SplashScreen splash;
	public PromoScreen promoScreen;

	public static GameScreen getInstance()
	{
		return GameScreen.instance;
	}
	public GameScreen()
	{
		// The instance is published before anything else, so code reached from the rest of the
		// constructor can already use getInstance.
		GameScreen.instance = this;
		Draw.setEnabled(true);
		Draw.setFont(Draw.defaultFont);
		// The ending image is drawn centred on scrollY and stops rising once scrollY reaches this
		// limit, so it settles with its centre at the screen centre.
		GameScreen.scrollLimit = (short)GameLoopCanvas.centerY;
		SaveData.loadOptions();
		// Options must be loaded before this test; a stored vibration-on option starts in the
		// splash state 30, otherwise in state 1, which runs the logo sequence.
		if(SaveData.vibrationOn)
			this.setState((byte)30);
		else
			this.setState((byte)1);
	}
	/**
	 * Input is cleared so keys held while hidden do not fire on return; during play with a ready
	 * scene the pause menu is opened too, so the game is still paused after the user resumes.
	 */
	protected void onPause()
	{
		clearInput();
		suspended = true;
		if(!paused && getState() == 8)
			if(gameLogic.isSceneReady())
				this.openPauseMenu();
	}
	/**
	 * Only soft-right ends the suspension; other keys are ignored while suspended.
	 */
	private void checkResume()
	{
		if(wasPressed(GameLoopCanvas.softRightKeys))
			suspended = false;
	}
	private void drawPause(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight);
		// Anchor 65 is HCENTER plus BASELINE, so the text is centred on the screen centre.
		Draw.drawText(g, "暂停", GameLoopCanvas.centerX, GameLoopCanvas.centerY, 15790136, 8402984, 65);
		this.drawSoftKeys(g, (byte)2, (byte)4);
	}
	protected void onStart()
	{
		clearInput();
	}
	public void setState(byte s)
	{
		// The state is stored before the entry action runs, so entry code that changes state
		// again, such as setSubState for state 20, sees the new state.
		this.state = s;
		switch(s)
		{
			case 1:
				this.gameLogic.startLogoSequence();
				break;
			case 33:
				this.idle();
				break;
			case 4:
				this.loadStep = 0;
				break;
			case 9:
				this.setVibration(SaveData.vibrationOn);
				break;
			case 11:
				GameController.setScrollTextLines(GameController.aboutText, this.getHelpRect());
				break;
			case 10:
				this.helpPage = 0;
				GameController.setScrollTextLines(GameController.helpText[this.helpPage], this.getHelpRect());
				break;
			case 30:
				this.createSplash();
				break;
			case 20:
				// Entering state 20 wipes the saves like startNewGame, then starts the screen wipe
				// that leads to the scrolling ending image.
				SaveData.deleteAll();
				SaveData.setHasSave(false);
				SaveData.saveSection("hasRecord", (byte)9);
				this.setSubState((byte)3);
				break;
			case 31:
				this.showDialog();
				break;
			default:
		}
	}
	public byte getState()
	{
		return this.state;
	}
	protected void update()
	{
		// While suspended no state logic runs at all, only the soft-right check.
		if(suspended)
			checkResume();
		else
		{
			switch(state)
			{
				default:
					return;
				case 5:
					updateMenu();
					return;
				case 1:
					gameLogic.updateLogo();
					return;
				case 30:
					updateSplash();
					return;
				case 8:
					gameLogic.update();
					return;
				case 10:
					this.updateHelp();
					return;
				case 11:
					this.gameLogic.handleScrollKeys();
					if(wasPressed(softRightKeys))
						handleMenuReturn();
					return;
				case 4:
					updateLoading();
					return;
				case 9:
					handleSettingsInput();
					return;
				case 31:
					this.handleDialogInput();
					return;
				case 20:
					updateSubState();
					return;
				case 33:
					updatePromo();
					return;
				case 34:
					// Up and down change the stage number and fire starts world 1 at that stage.
					if(wasPressed(upCombo))
						stage--;
					else if(wasPressed(downCombo))
						stage++;
					else if(wasPressed(fireCombo))
						gameLogic.startLevel(1, stage);

			}
		}
	}
	protected void render(Graphics g)
	{
		final Font font = Draw.getFont();
		if(font != null)
			g.setFont(font);
		// Logic advances inside render, so the game updates exactly once per painted frame.
		update();
		renderState(g);
	}
	private void renderState(Graphics g)
	{
		if(suspended)
			drawPause(g);
		else
			switch(state)
			{
				default:
					return;
				case 5:
					this.drawMainMenu(g);
					this.drawSoftKeys(g, (byte)1, (byte)1);
					return;
				case 1:
					this.gameLogic.drawLogo(g);
					return;
				case 30:
					this.drawSplash(g);
					return;
				case 8:
					this.gameLogic.paint(g);
					return;
				case 33:
					this.drawPromo(g);
					return;
				case 10:
					this.drawHelp(g);
					return;
				case 11:
					this.drawAbout(g);
					return;
				case 4:
					Draw.clearScreen(g);
					GameController.drawProgressBar(g, this.loadStep);
					return;
				case 20:
					this.drawSubState(g);
					return;
				case 9:
					this.drawSettings(g);
					return;
				case 31:
					this.drawDialog(g);
					return;
				case 34:
					Draw.clearScreen(g);
					g.setColor(16777215);
					g.drawString("小关" + this.stage, 20, 20, 20);
			}
	}
	private void setDialog(byte s)
	{
		// The type is kept in a static field because showDialog, handleDialogInput and drawDialog
		// all read it later; setState(31) then runs showDialog to set the prompt text.
		GameScreen.dialogType = s;
		this.setState((byte)31);
	}
	private void showDialog()
	{
		switch(GameScreen.dialogType)
		{
			case 1:
				gameLogic.setTextLine("开始游戏会清空所有记录，是否继续？");
				return;
			case 0:
				gameLogic.setTextLine("确定退出游戏吗？");
				return;
			case 2:
				gameLogic.setTextLine("开始游戏后才能继续游戏。");
		}
	}
	private void handleDialogInput()
	{
		// Fire confirms the dialog: type 0 saves options and exits, 1 starts a new game, 2 only
		// returns to the menu; soft-right cancels every type.
		if(wasPressed(fireCombo))
			switch(GameScreen.dialogType)
			{
				case 0:
					saveOptionsAndExit();
					break;
				case 1:
					startNewGame();
					break;
				case 2:
					returnToMainMenu();
			}
		else if(wasPressed(softRightKeys))
			returnToMainMenu();
	}
	private void drawDialog(Graphics g)
	{
		boolean button1 = true;
		boolean button2 = true;
		// Type 2 is only a notice, so it shows the confirm key without a cancel key.
		switch(GameScreen.dialogType)
		{
			default:
			case 0:
			case 1:
				break;
			case 2:
				button2 = false;
		}
		// The main menu is drawn first so the text box appears over it.
		this.drawMainMenu(g);
		this.gameLogic.drawTextBox(g);
		if(button1)
			this.drawSoftKeys(g, (byte)1, (byte)1);
		if(button2)
			this.drawSoftKeys(g, (byte)2, (byte)2);
	}
	public void startNewGame()
	{
		// The has-save flag is cleared and written under "hasRecord" before the level starts, so a
		// later Continue finds no save until one is written again.
		SaveData.deleteAll();
		SaveData.setHasSave(false);
		SaveData.saveSection("hasRecord", (byte)9);
		this.gameLogic.startLevel(1, 1);
	}
	public void loadResource(String path, String name, byte section)
	{
		DataInputStream dis = null;
		try
		{
			// The named entry is read from the pack and handed to readSection as a stream.
			final byte[] data = Draw.openPack(path, false).readEntry(name);
			dis = new DataInputStream(new ByteArrayInputStream(data));
			readSection(section, dis);
			dis.close();
			dis = null;
		}
		catch(Exception e)
		{
			// Any failure is printed and swallowed, so loading goes on and the affected table
			// simply stays unread.
			e.printStackTrace();
		}
	}
	/**
	 * Reads one data section from the stream, chosen by its type.
	 */
	private void readSection(byte type, DataInputStream dis) throws Exception
	{
		// Types 3 and 24 both read triggers; type 2 reads stats into a new BattleScene that this
		// method does not keep.
		switch(type)
		{
			case 1:
				this.gameLogic.readPhysics(dis);
				return;
			case 2:
				final BattleScene stats = new BattleScene();
				stats.readStats(dis);
				return;
			case 3:
				this.gameLogic.readTriggers(dis);
				return;
			case 8:
				this.gameLogic.readItemTable(dis);
				return;
			case 4:
				this.gameLogic.readKnowledgeEntries(dis);
				this.gameLogic.readSpawnTable(dis);
				return;
			case 24:
				this.gameLogic.readTriggers(dis);
				return;
			case 25:
				this.gameLogic.readGroups(dis);
				return;
			case 23:
				this.gameLogic.loadState(dis);
		}
	}
	/**
	 * The arrays hold action codes for activateMainMenuItem and activatePauseMenuItem, and each
	 * menu has one row per code. When vibration is supported, action 2 or 3 is inserted.
	 */
	public void initMenus()
	{
		if(!GameLoopCanvas.vibrationSupported)
		{
			GameScreen.mainMenuActions = new byte[] {0, 1, 6, 3, 4, 5};
			GameScreen.pauseMenuActions = new byte[] {0, 1, 4, 5};
		}
		else
		{
			GameScreen.mainMenuActions = new byte[] {0, 1, 6, 2, 3, 4, 5};
			GameScreen.pauseMenuActions = new byte[] {0, 1, 3, 4, 5};
		}
		// The front menu starts at y = mainMenuTop (60). Each row is the font height plus 2 pixels
		// tall.
		this.mainMenuPanel = IndexRange.create(GameController.createRect(0, GameScreen.mainMenuTop), GameScreen.mainMenuActions.length, Draw.fontHeight + 2, 5);
		// The scroller holds the cursor that activateMainMenuItem uses to index mainMenuActions.
		this.mainMenu = this.mainMenuPanel.scroller;
		// The pause menu panel sits at the top-left corner, with one row per pause action.
		this.pauseMenuPanel = IndexRange.create(GameController.createRect(0, 0), GameScreen.pauseMenuActions.length, Draw.fontHeight + 2, 5);
		this.pauseMenu = this.pauseMenuPanel.scroller;
	}
	/**
	 * Left and right both toggle vibration on row 0. The choice reaches SaveData only when leaving
	 * with soft-right.
	 */
	private void handleSettingsInput()
	{
		if(wasPressed(rightCombo) || wasPressed(leftCombo))
		{
			if(this.selection == 0)
				this.setVibration(!this.vibrationOn);
		}
		else if(wasPressed(softRightKeys))
		{
			SaveData.vibrationOn = this.vibrationOn;
			this.handleMenuReturn();
		}
	}
	private void handleMenuReturn()
	{
		if(returnToGame)
			this.setState((byte)8);
		else
			this.returnToMainMenu();
	}
	private void setVibration(boolean b)
	{
		// Turning vibration on gives a 500 ms vibration as feedback.
		if(b)
			GameMidlet.getInstance().vibrate(500);
		vibrationOn = b;
	}
	/**
	 * draws the option menu.
	 */
	private void drawSettings(Graphics g)
	{
		// The title sits 10 pixels from the top, or 20 when screenSizeIndex is 3.
		Draw.drawBackground(g, 1517114);
		final int x = GameLoopCanvas.centerX;
		int y1 = 10;
		if(GameLoopCanvas.screenSizeIndex == 3)
			y1 = 20;
		g.setColor(9483775);
		g.drawString("设置", x, y1, 17);
		final int labelY = GameLoopCanvas.centerY - 20;
		final int xl = x - 18;
		final int xr = x + 18;
		final int y2 = GameLoopCanvas.centerY + 20;
		g.setColor(14259797);
		g.drawString(GameController.settingsItems[1], x, labelY, 17);
		// The current choice gets the highlight colour, "开" (on) 18 pixels right of centre and "关"
		// (off) 18 pixels left.
		if(this.vibrationOn)
		{
			g.setColor(15100779);
			g.drawString("开", xr, y2, 17);
			g.setColor(418656);
			g.drawString("关", xl, y2, 17);
		}
		else
		{
			g.setColor(418656);
			g.drawString("开", xr, y2, 17);
			g.setColor(15100779);
			g.drawString("关", xl, y2, 17);
		}
		// The arrow cells sit 24 pixels beyond each option and 10 pixels lower.
		this.drawMenuButtons(g, xl - 24, xr + 24, y2 + 10);
		this.drawSoftKeys(g, (byte)2, (byte)4);
	}
	private void updateHelp()
	{
		// Scroll keys are handled before page changes, so a page switch re-wraps the new text from
		// its start.
		this.gameLogic.handleScrollKeys();
		if(wasPressed(leftCombo))
		{
			if(this.helpPage > 0)
			{
				this.helpPage--;
				GameController.setScrollTextLines(GameController.helpText[this.helpPage], this.getHelpRect());
			}
		}
		else if(wasPressed(rightCombo))
		{
			final int npages = this.getHelpPageCount();
			// Paging stops at both ends; with 3 pages the right key works only on pages 0 and 1.
			if(this.helpPage < npages - 1)
			{
				this.helpPage++;
				GameController.setScrollTextLines(GameController.helpText[this.helpPage], this.getHelpRect());
			}
		}
		if(wasPressed(softRightKeys))
			this.handleMenuReturn();
	}
	private void drawHelp(Graphics g)
	{
		Draw.drawBackground(g, 1517114);
		final int x = GameLoopCanvas.centerX;
		final int y2 = GameLoopCanvas.screenHeight - 3;
		g.setColor(9483775);
		g.drawString("帮助", x, 0, 17);
		this.gameLogic.drawScrollText(g);
		final int npages = this.getHelpPageCount();
		// The addition runs left to right, so helpPage 0 of 3 gives 1 + "/" + 3 = "1/3".
		final String s = helpPage + 1 + "/" + npages;
		g.setColor(16776960);
		// Anchor 33 is HCENTER plus BOTTOM, placing the page count at the bottom centre.
		g.drawString(s, x, y2, 33);
		final boolean hasPrev = this.helpPage != 0;
		final boolean hasNext = this.helpPage != npages - 1;
		final int arrowY = y2 - Draw.fontHeight / 2;
		// A left arrow shows only if an earlier page exists and a right arrow only if a later one
		// does; on page 0 of 3 only the right arrow is drawn.
		if(hasPrev)
			uiSprites.drawCell(g, 0, 2, x - Draw.fontWidth - 5, arrowY);
		if(hasNext)
			uiSprites.drawCell(g, 0, 0, x + Draw.fontWidth + 5, arrowY);
		this.drawSoftKeys(g, (byte)2, (byte)4);
	}
	private Rect getHelpRect()
	{
		// The text area keeps 10-pixel side margins, starts below the title line, and leaves two
		// text lines plus 10 pixels at the bottom; a 240-pixel-wide screen gives a 220-pixel-wide
		// area.
		return new Rect(10, Draw.fontHeight + 5, GameLoopCanvas.screenWidth - 20, GameLoopCanvas.screenHeight - Draw.fontHeight * 2 - 10);
	}
	private int getHelpPageCount()
	{
		return GameController.helpText.length;
	}
	private void drawAbout(Graphics g)
	{
		Draw.drawBackground(g, 1517114);
		g.setColor(14147102);
		g.drawString("关于", GameLoopCanvas.centerX, 0, 17);
		this.gameLogic.drawScrollText(g);
		this.drawSoftKeys(g, (byte)2, (byte)4);
	}
	/**
	 * This needs promoScreen, which is created at intro step 95. The state switches to 8 before
	 * the screen's resources are dropped.
	 */
	public void release()
	{
		setState((byte)8);
		this.promoScreen.clearImage();
		this.promoScreen = null;
		this.endingImage = null;
		GameScreen.logoSprite = null;
		this.gameLogic.logoAnimator = null;
	}
	public void openPauseMenu()
	{
		// The cursor goes back to the first row every time the pause menu opens.
		this.paused = true;
		this.pauseMenu.reset();
		this.busy = false;
	}
	public void handleKeys()
	{
		if(wasPressed(downCombo))
		{
			// While the return-to-menu question is shown, up and down are ignored; fire confirms
			// it and soft-right only dismisses the question.
			if(!this.confirmReturnToMenu)
				this.pauseMenu.moveDown(1);
		}
		else if(wasPressed(upCombo))
		{
			if(!this.confirmReturnToMenu)
				this.pauseMenu.moveUp(1);
		}
		else if(wasPressed(fireCombo))
		{
			if(this.confirmReturnToMenu)
				this.gameLogic.quitToMainMenu();
			else
				this.activatePauseMenuItem();
		}
		else if(wasPressed(softRightKeys))
			if(this.confirmReturnToMenu)
				this.confirmReturnToMenu = false;
			else
			{
				// Without a question showing, soft-right leaves the pause menu and resumes play.
				this.paused = false;
				this.gameLogic.resumePlay();
			}
	}
	public void activatePauseMenuItem()
	{
		final int selection = this.pauseMenu.cursor;
		// The cursor indexes pauseMenuActions, so the same row means different actions with and
		// without vibration support.
		switch(GameScreen.pauseMenuActions[selection])
		{
			case 0:
				this.gameLogic.resumePlay();
				this.paused = false;
				break;
			case 1:
				this.gameLogic.restartCurrent();
				this.paused = false;
				break;
			case 2:
				this.paused = false;
				break;
			case 3:
				this.openSettings(true);
				break;
			case 4:
				this.openHelp(true);
				break;
			case 5:
				// The question text is set here and drawn by drawPauseMenu until handleKeys
				// answers or dismisses it.
				this.confirmReturnToMenu = true;
				this.gameLogic.setTextLine("确定返回主菜单吗？");
		}
	}
	public void drawPauseMenu(Graphics g)
	{
		Draw.clearScreen(g);
		GameController.drawMenuList(g, this.pauseMenuPanel, GameController.pauseMenuItems, GameScreen.pauseMenuActions, GameController.mainMenuColors, GameController.mainMenuBackColors, Draw.fontWidth * 5, 16776960, true);
		this.drawMenu(g, this.pauseMenuPanel);
		if(this.confirmReturnToMenu)
			this.gameLogic.drawTextBox(g);
		this.drawSoftKeys(g, (byte)1, (byte)1);
		this.drawSoftKeys(g, (byte)2, (byte)4);
	}
	public void drawMenuButtons(Graphics g, int leftX, int rightX, int y)
	{
		// Cell 0 is drawn on the left and cell 2 on the right, the same pair drawHelp uses for its
		// page arrows.
		uiSprites.drawCell(g, 0, 0, leftX, y);
		uiSprites.drawCell(g, 0, 2, rightX, y);
	}
	/**
	 * Loads the game data step by step while the progress bar advances.
	 */
	private void updateLoading()
	{
		// loadStep grows by 5 each frame, so steps 0 to 95 take 20 frames before step 100 opens
		// the menu; steps with no case only move the bar.
		if(this.loadStep == 100)
		{
			this.setState((byte)5);
			// The menu cursor exists only because initMenus ran at step 80.
			this.mainMenu.reset();
			SaveData.loadSection("lastLevel", (byte)6);
		}
		else
		{
			if(this.loadStep <= 60)
			{
				// The tablesLoaded, keysAndFontsLoaded and menuInit flags keep their loads from
				// repeating if the intro is entered again. Steps 70, 90 and 95 run on every pass.
				if(!this.tablesLoaded)
					switch(this.loadStep)
					{
						case 15:
							SaveData.loadSection("hasRecord", (byte)9);
							break;
						case 20:
							this.loadResource("/r15", "system.std", (byte)1);
							break;
						case 25:
							this.loadResource("/r15", "playerType.std", (byte)2);
							break;
						case 30:
							this.loadResource("/r15", "Task.std", (byte)3);
							break;
						case 35:
							this.loadResource("/r15", "Knowledge.std", (byte)4);
							break;
						case 50:
							this.loadResource("/r15", "propType.std", (byte)8);
							break;
						case 60:
							this.tablesLoaded = true;
							break;
					}
			}
			else
			{
				switch(this.loadStep)
				{
					case 65:
						if(!this.keysAndFontsLoaded)
						{
							BattleScene.loadKeyMasks();
							this.gameLogic.loadFonts();
							this.keysAndFontsLoaded = true;
						}
						break;
					case 70:
						this.loadUiResources();
						break;
					case 80:
						if(!this.menuInit)
						{
							this.initMenus();
							this.menuInit = true;
						}
						break;
					case 90:
						this.gameLogic.createBoxSlider();
						break;
					case 95:
						// The promo screen must be created before its image is loaded, and release
						// later depends on it existing.
						this.createPromoScreen();
						this.promoScreen.loadImage();
						break;
				}
			}
			this.loadStep += 5;
		}
	}
	public void updateMenu()
	{
		if(wasPressed(downCombo))
			this.mainMenu.moveDown(1);
		else if(wasPressed(upCombo))
			this.mainMenu.moveUp(1);
		else if(wasPressed(fireCombo))
			this.activateMainMenuItem();
	}
	/**
	 * draws the logo, then the help menu.
	 */
	private void drawMainMenu(Graphics g)
	{
		Draw.drawBackground(g, 36158);
		if(GameScreen.logoSprite != null)
		{
			// The animated logo advances one frame per draw; once release has cleared it, the
			// static game logo is drawn instead.
			GameScreen.logoSprite.drawIfVisible(g, GameLoopCanvas.centerX, 10);
			GameScreen.logoSprite.nextFrame();
		}
		else
		{
			GameController.getGameController().drawGameLogo(g, 1, 5);
		}
		GameController.drawMenuList(g, this.mainMenuPanel, GameController.mainMenuItems, GameScreen.mainMenuActions, GameController.mainMenuColors, GameController.mainMenuBackColors, Draw.fontWidth * 5, 16776960, true);
		this.drawMenu(g, this.mainMenuPanel);
	}
	public void drawMenu(Graphics g, IndexRange m)
	{
		final int x = m.centerX;
		// The menu arrows sit four character widths either side of the panel centre, level with
		// the panel's y.
		final int offset = Draw.fontWidth * 4;
		this.drawMenuButtons(g, x - offset, x + offset, m.y());
	}
	/**
	 * Starting over with a save first asks for confirmation. Continuing needs a save.
	 * Input is cleared so the same press does not reach the next state.
	 */
	public void activateMainMenuItem()
	{
		// Row meaning depends on the array chosen by initMenus: with vibration row 3 holds code 2
		// (settings), without it code 3 (help).
		switch(GameScreen.mainMenuActions[mainMenu.cursor])
		{
			case 0:
				if(SaveData.hasSave())
					this.setDialog((byte)1);
				else
					this.startLevelDefault();
				break;
			case 1:
				if(!SaveData.hasSave())
					this.setDialog((byte)2);
				else
					this.continueLevel();
				break;
			case 2:
				this.openSettings(false);
				break;
			case 3:
				this.openHelp(false);
				break;
			case 4:
				this.setState((byte)11);
				break;
			case 5:
				this.setState((byte)33);
				this.promoScreen.setState((byte)6);
				break;
			case 6:
				this.promoScreen.openChannel();
		}
		GameLoopCanvas.clearInput();
	}
	private void continueLevel()
	{
		// The saved world and level pair is passed straight to startLevel.
		final int w = this.gameLogic.savedLevelX;
		final int l = this.gameLogic.savedLevelY;
		this.gameLogic.startLevel(w, l);
	}
	private void startLevelDefault()
	{
		this.gameLogic.startLevel(1, 1);
	}
	public void openSettings(boolean returnToGame)
	{
	    // returnToGame decides whether handleMenuReturn goes back to play (8) or to the main menu.
	    this.returnToGame = returnToGame;
		setState((byte)9);
	}
	public void openHelp(boolean returnToGame)
	{
	    this.returnToGame = returnToGame;
		setState((byte)10);
	}
	public void saveOptionsAndExit()
	{
		// Options are written before exit so the vibration choice survives a restart.
		SaveData.saveOptions();
		GameMidlet.getInstance().exit();
	}
	public void returnToMainMenu()
	{
		clearInput();
		setState((byte)5);
	}
	private void setSubState(byte s)
	{
		// Entry actions run before subState is stored; the image starts at the screen bottom so it
		// scrolls into view.
		switch(s)
		{
			case 2:
				loadEndingImage();
				this.scrollY = (short)GameLoopCanvas.screenHeight;
				break;
			case 3:
				gameLogic.startWipe((byte)2);
				break;
		}
		this.subState = s;
	}
	private void updateSubState()
	{
		switch(this.subState)
		{
			case 3:
				// The wipe runs until tickWipe returns false, then the ending image takes over.
				if(!this.gameLogic.tickWipe())
					this.setSubState((byte)2);
				break;
			case 2:
				this.scrollEndingImage();
		}
	}
	private void scrollEndingImage()
	{
		if(this.scrollY > GameScreen.scrollLimit)
		{
			// The image rises 3 pixels per frame, 5 with down held; with up held the step is -3 +
			// 4 = +1, so it sinks by 1 pixel.
			int step = -3;
			if(isActive(GameLoopCanvas.downCombo))
				step -= 2;
			else if(isActive(GameLoopCanvas.upCombo))
				step += 4;
			this.scrollY += step;
			// Overshoot is clamped, so a 320-pixel screen stops at exactly 160 after about 54
			// plain frames; after that any key returns to the main menu.
			if(this.scrollY <= GameScreen.scrollLimit)
				this.scrollY = GameScreen.scrollLimit;
		}
		else if(GameLoopCanvas.anyPressed())
			GameController.getGameController().quitToMainMenu();
	}
	private void loadEndingImage()
	{
		// A single entry is read from the pack and turned into the ending image.
		final byte[] data = Draw.openPack("/r0", false).readEntries(new String[] {"gf.png"})[0];
		this.endingImage = Draw.createImage(data);
	}
	private void drawSubState(Graphics g)
	{
		switch(this.subState)
		{
			case 3:
				this.gameLogic.drawWipe(g);
				break;
			case 2:
				Draw.drawBackground(g, 16777215);
				// Anchor 3 is HCENTER plus VCENTER, so scrollY is the image's vertical centre.
				g.drawImage(this.endingImage, GameLoopCanvas.centerX, this.scrollY, 3);
		}
	}
	/**
	 * keyType 1 and 2 pick the two soft key corners; swapSoftKeys swaps their sides.
	 */
	public void drawSoftKeys(Graphics g, byte keyType, byte style)
	{
		// Anchor 36 is LEFT plus BOTTOM at x = 2, and 40 is RIGHT plus BOTTOM at the right edge
		// minus 2.
		int x = 2;
		final int y = GameLoopCanvas.screenHeight - 2;
		int align = 36;
		if(keyType == 1)
		{
			if(GameLoopCanvas.swapSoftKeys)
			{
				x = GameLoopCanvas.screenWidth - 2;
				align = 40;
			}
		}
		else if(keyType == 2)
		{
			if(!GameLoopCanvas.swapSoftKeys)
			{
				x = GameLoopCanvas.screenWidth - 2;
				align = 40;
			}
		}
		else
			return;
		String label = null;
		// The box is two characters plus 2 pixels wide, three characters for "下一页" (next page); an
		// unknown keyType or style draws nothing.
		int width = Draw.fontWidth * 2 + 2;
		switch(style)
		{
			case 2:
				label = "取消";
				break;
			case 1:
				label = "确定";
				break;
			case 3:
				label = "下一页";
				width = Draw.fontWidth * 3 + 2;
				break;
			case 4:
				label = "返回";
				break;
			default:
				return;
		}
		g.setColor(1527937);
		// For right-aligned labels the box extends left of x, so it stays under the text.
		if(align == 40)
			g.fillRect(x - width + 1, y - Draw.fontHeight - 1, width, Draw.fontHeight + 2);
		else
			g.fillRect(x - 1, y - Draw.fontHeight - 1, width, Draw.fontHeight + 2);
		g.setColor(16776960);
		g.drawString(label, x, y, align);
	}
	public void drawBorders(Graphics g)
	{
		final int leftX = 1;
		final int rightX = GameLoopCanvas.screenWidth - leftX;
		final int y2 = GameLoopCanvas.screenHeight - 3;
		g.setColor(16776960);
		// The ready flag swaps which border cell goes on which side.
		if(GameLoopCanvas.ready)
		{
			this.borderSprite.drawCell(g, 0, 0, leftX, y2, 36);
			this.borderSprite.drawCell(g, 1, 0, rightX, y2, 40);
		}
		else
		{
			this.borderSprite.drawCell(g, 1, 0, leftX, y2, 36);
			this.borderSprite.drawCell(g, 0, 0, rightX, y2, 40);
		}
	}
	public void loadUiResources()
	{
		final Draw pack = Draw.openPack("/r1", false);
		// Entries come back in the order named, so data[0] to data[3] match the four file names.
		final byte[][] data = pack.readEntries(new String[] {"ui24.png", "ui24.sprite", "uif10.png", "ui49.png"});
		final Image img = Draw.createImage(data[0]);
		GameScreen.uiSprites = new SpriteAnimator(img, new AnimationData(data[1]));
		final Image icons = Draw.createImage(data[2]);
		// The icon image is cut into a 1 by 10 grid and the border image into 2 by 1 cells.
		GameController.sharedTileSet = TileSet.ofGridCount(icons, 1, 10);
		this.borderSprite = TileSet.ofGridCount(Draw.createImage(data[3]), 2, 1);
		this.gameLogic.loadLogoAnimator();
		final byte[][] logo = pack.readEntries(new String[] {"gameLogo.png", "gameLogo.sprite"});
		GameScreen.logoSprite = new SpriteAnimator(Draw.createImage(logo[0]), new AnimationData(logo[1]));
		// Sequence 1 is the one drawMainMenu plays and advances.
		GameScreen.logoSprite.setSequence(1);
	}
	public void releaseUiResources()
	{
		// Only the border tile set and shared icons are dropped; loading step 70 rebuilds both on
		// the next pass.
		this.borderSprite = null;
		GameController.sharedTileSet = null;
	}
	private void createSplash()
	{
		this.splash = new SplashScreen(false);
	}
	private void updateSplash()
	{
		this.splash.update();
	}
	private void drawSplash(Graphics g)
	{
		this.splash.paint(g);
		// The finished check runs after painting, so the last splash frame is shown before loading
		// starts at step 0.
		if(this.splash.isFinished())
		{
			this.splash = null;
			this.setState((byte)4);
		}
	}
	private void createPromoScreen()
	{
		final Rect rect = new Rect();
		rect.left = 0;
		rect.width = GameLoopCanvas.screenWidth;
		rect.top = 0;
		// The promo area spans the full width and leaves one text line free at the bottom.
		rect.height = GameLoopCanvas.screenHeight - GameController.getTextHeight();
		this.promoScreen = new PromoScreen(rect);
	}
	/**
	 * Entering state 33 needs no setup here; the caller sets the promo screen's own state.
	 */
	private void idle()
	{

	}
	private void updatePromo()
	{
		this.promoScreen.updateState();
	}
	private void drawPromo(Graphics g)
	{
		this.promoScreen.draw(g);
	}
}

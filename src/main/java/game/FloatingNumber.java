/*
 * Drives an Actor that is either a dropped item lying in the world or, when moveMode is 11, a
 * short-lived effect that rises as a signed number or plays its frames once and then dies. Item
 * instances are loaded by readFrom and placed by start, or placed directly by spawnAt. Each update
 * then runs movement and checks overlap with the player's bounds. Touching the player hands the
 * item to the inventory screen and marks it dead. createSlider instead sets moveMode 12 and relies
 * on static x-offset tables that setPathMode and stepPath walk.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.tile.GameLoopCanvas;
import game.tile.Rect;

//掉落物
public class FloatingNumber extends Actor {
	private short posX;
	private short posY;
	private byte startFacing;
	private short useQuestId;
	private boolean ready;
	private int step;
	public int typeIndex;
	private byte pathMode;
	private byte slot;
	private int value;//数值
	private int colorValue;

	private FloatingNumber() {
	}

	public static FloatingNumber createDefault() {
		FloatingNumber instance = new FloatingNumber();
		instance.moveMode = 7;
		return instance;
	}

	/**
	 * Fields are read in stream order: id, item type mapped to an index, tile x, tile y, facing,
	 * one unused short, then quest id. Reordering these would desynchronise every later read.
	 */
	public void readFrom(DataInputStream in) throws Exception {
		this.id = in.readShort();
		this.typeIndex = GameController.getItemIndex(in.readInt());
		this.posX = in.readShort();
		this.posY = in.readShort();
		this.startFacing = (byte) in.readShort();
		in.readShort();
		this.useQuestId = in.readShort();
	}

	/**
	 * ready is set to true just before setMode, so mode always becomes 2. Because updateState only
	 * moves an actor that is not ready, an item placed this way stays where it is and can be
	 * picked up at once.
	 */
	public void start() {
		setState((byte) 2, this.startFacing);
		setHeightTile(GameController.itemFrameEnd[this.typeIndex]);
		setTile(this.posX, this.posY);
		this.ready = true;
		setMode(this.ready ? (byte) 2 : (byte) 1);
	}

	//指定类型
	public static FloatingNumber createOfType(int type) {
		FloatingNumber instance = new FloatingNumber();
		instance.moveMode = 7;
		instance.typeIndex = GameController.getItemIndex(type);
		return instance;
	}

	//生成一个掉落物 （唯一int，坐标）
	public void spawnAt(int x, int y, byte facing, boolean instant, boolean noEffect) {
		setState((byte) 2, facing);
		setHeightTile(GameController.itemFrameEnd[this.typeIndex]);
		setPos(x, y);
		this.ready = instant;
		setMode((byte) 1);
	}


	/**
	 * Shifts a frame index into this item's frame range. For example, action 1 becomes index 0 in
	 * applyAction, which maps to itemFrameStart of the item's type. The lookup uses the field, not
	 * the parameter of the same name.
	 */
	protected int applyOffset(int typeIndex) {
		return typeIndex + GameController.itemFrameStart[this.typeIndex];
	}

	//是否可用
	public boolean canPickUp() {
		boolean result = false;
		if (this.dead)
			return false;
		if (this.ready || this.mode == 1)
			return true;
		return result;
	}

	//捡道具
	public void applyUseEffect() {
		BattleScene battle = GameController.getGameController().player;
		int type = GameController.getItemAttr(this.typeIndex);
		switch (GameController.itemKinds[this.typeIndex]) {
			case 2:
				GameController.getGameController().openKnowledgeList();
				break;
			case 3:
				battle.heal(type);
				break;
			case 9:
				battle.startEffect((byte) type, 200, this);
				break;
		}
		GameController.getGameController().runQuest(this.useQuestId);
		this.dead = true;
	}

	public void pickUp() {
		setAction((byte) 1);
		InventoryScreen.getInstance().tryAdd(this, 1);
		this.dead = true;
	}

	//方向 状态
	public void applyAction(byte action, byte stance) {
		if (this.moveMode == 11)
			this.view.setFrame(this.slot);
		else
			this.view.setFrame(applyOffset(action - 1));
		setStance(stance);
	}

	//掉落物 帧+移动
	public void update() {
		if (this.dead)
			return;
		if (this.moveMode == 11)
			tick();
		else
			updateState();
	}

	/**
	 * The trigger check runs every frame, whether or not the item is moving.
	 */
	private void updateState() {
		if (!this.ready)
			//显示时移动
			switch (this.mode) {
				case 1:
					think();
					break;
				case 2:
					playSequence();
					break;
			}
		checkTrigger();
	}

	//检测触发 在不超边界时
	private void checkTrigger() {
		Rect pos = GameController.getGameController().player.getBounds();
		if (canPickUp() && atLocation(pos))
			pickUp();
	}

	//转向
	private void playSequence() {
		setGravity(Actor.gravity, Actor.maxFallSpeed);
		stepForward();
		tickState(this.state, this.state, this.state);
	}

	//地面
	protected boolean checkFooting() {
		if (hasGroundBelow()) {
			return true;
		}
		return false;
	}

	protected void onNoFooting() {
		dropDown();
	}

	public void paint(Graphics g) {
		if (this.dead)
			return;
		if (this.moveMode == 11)
			paintByMode(g);
		else
			super.paint(g);
	}

	/**
	 * Mode 99 rises. Other modes advance the animation and die once the last frame is reached.
	 */
	public void tick() {
		setRefresh(false);
		if (this.pathMode == 99) {
			moveUp();
		} else {
			if (this.view.isLastFrame())
				this.dead = true;
			if (!this.needsRefresh)
				this.view.nextFrame();
		}
	}

	public void paintByMode(Graphics g) {
		switch (this.pathMode) {
			case 99:
				drawNumber(g);
				break;
			default:
				super.paint(g);
				break;
		}
	}

	/**
	 * Rises 3 pixels per tick, with step counting the ticks left. With step 10, the number climbs
	 * 30 pixels and then dies.
	 */
	private void moveUp() {
		setY(this.y - 3);
		this.step -= 1;
		if (this.step <= 0)
			this.dead = true;
	}

	private void drawNumber(Graphics g) {
		g.setColor(this.colorValue);
		String number;
		// Positive values get a plus sign. Zero and negative values print as they are, so 5 gives
		// "+5" and -3 gives "-3".
		if (this.value > 0) {
			number = "+" + this.value;
		} else {
			number = "" + this.value;
		}
		g.drawString(number, getX(), getY(), Graphics.BOTTOM | Graphics.HCENTER);
	}

	//攻击生命

	public static FloatingNumber createSlider() {
		FloatingNumber instance = new FloatingNumber();
		instance.moveMode = 12;
		initPaths();
		return instance;
	}

	private static int[] lowOffsets;

	private static int[] highOffsets;

	private static void initPaths() {
		// Built on the first call only, from centerX at that moment, and shared by every slider.
		if (lowOffsets != null)
			return;
		int cx = GameLoopCanvas.centerX;
		lowOffsets = new int[]{
				cx - 200, cx - 140, cx - 70, cx - 30, cx, cx + 10, cx
		};
		highOffsets = new int[]{
				cx, cx - 10, cx, cx + 30, cx + 70, cx + 140, cx + 200
		};
	}

	/**
	 * Modes 1 and 2 start at index 0 of the low and high tables. Modes 3 and 4 start at the last
	 * index of the high and low tables. Any other value is stored without moving x.
	 */
	public void setPathMode(byte mode) {
		switch (mode) {
			case 1:
				this.step = 0;
				setX(lowOffsets[this.step]);
				break;
			case 2:
				this.step = 0;
				setX(highOffsets[this.step]);
				break;
			case 3:
				this.step = (highOffsets.length - 1);
				setX(highOffsets[this.step]);
				break;
			case 4:
				this.step = (lowOffsets.length - 1);
				setX(lowOffsets[this.step]);
				break;
		}
		this.pathMode = mode;
	}

	/**
	 * Returns true when the walk is over. Forward modes set x and then advance, so seven calls
	 * cover all seven entries and the eighth returns true. Backward modes stop once step reaches
	 * 0. Unknown modes always return false.
	 */
	public boolean stepPath() {
		switch (this.pathMode) {
			case 1:
				if (this.step >= lowOffsets.length) {
					return true;
				}
				setX(lowOffsets[this.step]);
				this.step += 1;
				break;
			case 2:
				if (this.step >= highOffsets.length) {
					return true;
				}
				setX(highOffsets[this.step]);
				this.step += 1;
				break;
			case 3:
				if (this.step <= 0) {
					return true;
				}
				setX(highOffsets[this.step]);
				this.step -= 1;
				break;
			case 4:
				if (this.step <= 0) {
					return true;
				}
				setX(lowOffsets[this.step]);
				this.step -= 1;
				break;
		}
		return false;
	}

	public byte getPathMode() {
		return this.pathMode;
	}
}

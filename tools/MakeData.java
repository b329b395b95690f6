import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs (/r0, /r1, /r5, /r6, /r9, /r10, /r15) into the folder given as
 * the first argument (the build's class output, so the packs ship with the game). A pack is a
 * folder, an entry is a file in it. Art is blank placeholders of the sizes the code cuts; tables
 * are written in the layouts their readers define (the reader is named at each writer).
 * The build runs it: java tools/MakeData.java target/classes
 */
public class MakeData {

	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args[0]);
		writeBoot();
		writeLevels();
	}

	// ---------------------------------------------------------------
	// boot data: /r0, /r1, /r15
	// ---------------------------------------------------------------

	static void writeBoot() throws Exception {
		bootLogos();
		bootUi();
		bootTables();
	}

	/**
	 * /r0: the logo art. gameLogo (SplashScreen's first screen draws the whole png; the logo
	 * sequence of state 1 draws cell 0 of the sheet; the main menu after a game draws cell 1),
	 * logo0-5 (SplashScreen's 3-slot animation, slots 52 px apart; logo2-4 are also the frames 1-3
	 * of the state-1 logo sequence, drawn centred), bg (splash background, centred), logo51/52
	 * (splash mode-5 pictures), last (promo/exit screen background), gf (end image, scrolls up).
	 */
	static void bootLogos() throws Exception {
		bootGameLogo("/r0");
		int[] logoColours = {0xFFC03030, 0xFF30A040, 0xFF3070D0, 0xFFD0A020, 0xFF9040C0, 0xFF20B0B0};
		for (int i = 0; i < 6; i++) {
			levelPng("/r0", "logo" + i + ".png", 48, 48, new int[] {0, 0, 48, 48, logoColours[i]});
		}
		levelPng("/r0", "bg.png", 320, 240, new int[] {0, 0, 320, 240, 0xFF102040});
		levelPng("/r0", "logo51.png", 48, 48, new int[] {0, 0, 48, 48, 0xFFE06090});
		levelPng("/r0", "logo52.png", 48, 48, new int[] {0, 0, 48, 48, 0xFF60E090});
		levelPng("/r0", "last.png", 240, 160, new int[] {0, 0, 240, 160, 0xFF403060});
		levelPng("/r0", "gf.png", 240, 160, new int[] {0, 0, 240, 160, 0xFF806040});
	}

	/**
	 * gameLogo.png 160x40 + gameLogo.sprite (the same in /r0 and /r1): cells 0 and 1 = the still
	 * logo, centred on x, top at y 0; cells 2-5 = the logo bobbing 0,1,2,1 px; sequence 0 = [0],
	 * sequence 1 = the bobbing loop (GameScreen.logoSprite plays sequence 1 on the main menu).
	 */
	static void bootGameLogo(String pack) throws Exception {
		levelPng(pack, "gameLogo.png", 160, 40, new int[] {0, 0, 160, 40, 0xFFE08020});
		Sheet s = new Sheet();
		int m = s.module(0, 0, 160, 40);
		s.cell().part(m, -80, 0, 0);
		s.cell().part(m, -80, 0, 0);
		int[] bob = {0, 1, 2, 1};
		for (int dy : bob) {
			s.cell().part(m, -80, dy, 0);
		}
		s.seq(0);
		s.seq(2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5);
		sprite(pack, "gameLogo.sprite", s);
	}

	/**
	 * /r1 (GameScreen.loadUiResources): ui24 = the menu/help arrow (cell 0, pointing right, from
	 * x 0, vertically centred on y 0), uif10 = the digit strip 1x10 (cells 5x7: digit d is cell d),
	 * ui49 = the two soft-key corner marks (2 rows x 1 col: cells 16x16), gameLogo as in /r0.
	 */
	static void bootUi() throws Exception {
		levelPng("/r1", "ui24.png", 8, 12, new int[] {0, 0, 8, 12, 0xFFFFE000});
		Sheet arrow = new Sheet();
		int m = arrow.module(0, 0, 8, 12);
		arrow.cell().part(m, 0, -6, 0);
		arrow.seq(0);
		sprite("/r1", "ui24.sprite", arrow);
		levelPng("/r1", "uif10.png", 50, 7, new int[] {0, 0, 50, 7, 0xFFFFFFFF});
		levelPng("/r1", "ui49.png", 16, 32, new int[] {0, 0, 16, 32, 0xFF40C0FF});
		bootGameLogo("/r1");
	}

	/** /r15: the tables read by the loading bar (GameScreen.updateLoading, readSection). */
	static void bootTables() throws Exception {
		// system.std, section 1, GameController.readPhysics: short (skipped), then bytes
		// Actor.gravity (added to the vertical speed each tick), Actor.margin (only for capped
		// steps, which no actor has), Actor.maxFallSpeed (terminal fall speed, px/tick, below a
		// 16 px tile), Actor.defaultDir (unused).
		entry("/r15", "system.std", new Table().s(0).b(2).b(0).b(12).b(0));

		// playerType.std, section 2, BattleScene.readStats: short, byte (skipped); startTile,
		// forwardTile, backTile (1-based cells of /r6 player1.sprite: cells 0, 1, 2); crawlStep
		// (crawl px/tick), walkStep (walk px/tick in state 2), jumpSpeedX (sideways jump px/tick),
		// jumpSpeedY (jump speed: 12 with gravity 2 rises 36 px), extraB (unused), jumpUpSpeed (jump
		// up speed), newGameHp (hp of a new game), defaultMode, hurtStunTicks (hurt stun ticks).
		entry("/r15", "playerType.std", new Table().s(1).b(0)
				.s(1, 2, 3)
				.s(2, 3, 4, 12, 0, 12)
				.s(5, 4, 20));

		// Task.std, section 3, GameController.readTriggers: the layout of a level's object file.
		// All lists empty: quests, trigger zones, recipes, zones, player entries, sprite-id lists
		// A and B, then the 9 object lists of readWorldData.
		Table task = new Table();
		task.s(0, 0, 0, 0, 0);
		task.s(0, 0);
		task.s(0, 0, 0, 0, 0, 0, 0, 0, 0);
		entry("/r15", "Task.std", task);

		bootKnowledge();
		bootItems();
	}

	/**
	 * Knowledge.std, section 4: readKnowledgeEntries (count; number (short, 1..count in order:
	 * the list maps number-1 to the row), name, text) then readSpawnTable, the spawn table
	 * (count; trigger id, item id, spawn point id = id of a kind-24 object). The first text is 20
	 * short lines ('\n' breaks them in ImageFont.wrap): taller than the 195 px text area in any
	 * font, so it scrolls; the other texts fit.
	 */
	static void bootKnowledge() throws Exception {
		String[][] k = {
			{"止血", "用干净的布按压伤口。\n按压十分钟以上。\n不要频繁松开查看。\n血浸透了再加一层。\n不要揭掉原来的敷料。\n"
				+ "把伤处抬高过心脏。\n按压无效才用止血带。\n止血带扎在近心端。\n记下扎上的时间。\n每小时放松一次。\n"
				+ "每次放松一两分钟。\n鼻子出血时坐下。\n身体稍向前倾。\n捏住鼻翼十分钟。\n用口呼吸。\n不要仰头。\n"
				+ "扎进的异物不要拔。\n在异物周围垫敷料。\n处理前后都洗手。\n止血后尽快送医。"},
			{"骨折固定", "用木棍做夹板，固定骨折处上下两个关节。"},
			{"烧伤处理", "用冷水冲洗伤处十五到二十分钟。"},
			{"中暑急救", "移到阴凉处，喝些淡盐水。"},
		};
		Table t = new Table();
		t.s(k.length);
		for (int i = 0; i < k.length; i++) {
			t.s(i + 1).utf(k[i][0]).utf(k[i][1]);
		}
		int[][] spawns = {{1, 1, 1}, {2, 2, 1}, {3, 3, 1}};
		t.s(spawns.length);
		for (int[] row : spawns) {
			t.s(row);
		}
		entry("/r15", "Knowledge.std", t);
	}

	/**
	 * propType.std, section 8, GameController.readItemTable: count; per item: id (int), label
	 * (utf, not shown), kind, sprite id (1 = /r10 e1), frame start and frame end (1-based: start-1
	 * is the frame in e1's sequence 0, end-1 the cell of the item's box), stackable, price (the
	 * stack limit when merging), names (names[0] is the text 查看 shows), attrs (attrs[0] = the
	 * value: hp healed, protection type), skipped shorts.
	 */
	static void bootItems() throws Exception {
		Table t = new Table();
		t.s(4);
		bootItem(t, 1, "绷带", 3, 1, true, 5, "绷带：包扎伤口用的绷带，使用后可以恢复2点生命。", 2);
		bootItem(t, 2, "防护手套", 9, 3, true, 5, "防护手套：使用后在一段时间内保护双手，不会被危险物品伤害。", 1);
		bootItem(t, 3, "木棍", 13, 5, true, 5, "木棍：一根结实的木棍，可以用来做固定骨折的夹板。", 0);
		bootItem(t, 5, "急救手册", 2, 7, false, 1, "急救手册：记录着各种急救知识，使用后可以查看已经学到的知识。", 0);
		entry("/r15", "propType.std", t);
	}

	static void bootItem(Table t, int id, String label, int kind, int frame, boolean stack, int price,
			String text, int value) throws IOException {
		t.i(id).utf(label).s(kind).s(1).s(frame).s(frame).bool(stack).s(price);
		t.s(1).utf(text);
		t.s(1).i(value);
		t.s(0);
	}

	// ---------------------------------------------------------------
	// levels: /r5, /r6, /r9, /r10
	// ---------------------------------------------------------------

	static void writeLevels() throws Exception {
		levelPlayer();
		levelItemSheet();
		levelObjectSheets();
		levelPng("/r5", "tiles.png", 112, 16, levelTileArt());
		level11();
		level12();
	}

	/*
	 * Block-map cell codes (TileLayer.drawTile / getTileType): (picture index + 1) << 8, orientation
	 * << 5 (0 here), tile type in the low 5 bits. Tile types as the code reads them (TileLayer.cellMask
	 * masks; Actor.moveAlong sweeps 70 = types 1, 2, 7 sideways; falling stops on 102 = 1, 2, 5, 7 and
	 * on 128 = type 6; BattleScene.checkHazards scans 24 = types 3, 4):
	 * 0 empty; 1 solid (ground, walls; a type-1 tile 2 rows above the ground row, with air above it, is a
	 * ledge BattleScene.findClimbLedge climbs onto); 2 step (solid; Actor.probeSlope walks up onto a lone
	 * step tile and down off it); 3 damage (not solid, 1 hp); 4 deadly (not solid, all hp); 6 hang rail
	 * (only vertically solid; standing on it starts the rail hang 97 -> 94/95, BattleScene.beginRailHang).
	 */
	static final short LEVEL_EMPTY = 0;
	static final short LEVEL_GROUND = (1 << 8) | 1;
	static final short LEVEL_WALL = (2 << 8) | 1;
	static final short LEVEL_STEP = (3 << 8) | 2;
	static final short LEVEL_DAMAGE = (4 << 8) | 3;
	static final short LEVEL_DEADLY = (5 << 8) | 4;
	static final short LEVEL_RAIL = (6 << 8) | 6;
	static final short LEVEL_CEIL = (7 << 8) | 1;

	/** tiles.png: 7 cells of 16x16 (TileSet.ofCellSize), a dark frame around a lighter fill each. */
	static int[][] levelTileArt() {
		int[][] c = {{0xFF5A3A1A, 0xFF8B5A2B}, {0xFF404040, 0xFF808080}, {0xFF904810, 0xFFE09030},
			{0xFF808000, 0xFFF0F020}, {0xFF800000, 0xFFFF2020}, {0xFF102080, 0xFF4070FF}, {0xFF202020, 0xFF505050}};
		int[][] r = new int[c.length * 2][];
		for (int i = 0; i < c.length; i++) {
			r[i * 2] = new int[] {i * 16, 0, 16, 16, c[i][0]};
			r[i * 2 + 1] = new int[] {i * 16 + 2, 2, 12, 12, c[i][1]};
		}
		return r;
	}

	/** A transparent image w x h with the regions {x, y, w, h, argb} filled in order. */
	static void levelPng(String pack, String name, int w, int h, int[]... regions) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int[] r : regions) {
			for (int y = r[1]; y < r[1] + r[3]; y++) {
				for (int x = r[0]; x < r[0] + r[2]; x++) {
					img.setRGB(x, y, r[4]);
				}
			}
		}
		ImageIO.write(img, "png", file(pack, name));
	}

	/**
	 * /r6 player1 (GameController.loadSpriteImages). Origin = feet, x centre, drawn facing right.
	 * Cells: 0 standing (box -6,-30,12,30 = startTile), 1 low (box -6,-14,12,14 = forwardTile: crouch,
	 * crawl, ledge hang, climb), 2 rail hang (box -6,-30,12,30 = backTile, body drawn below the rail),
	 * 3 hanging from a ledge edge (body drawn beside and below the edge), 4 walk step, 5 jump/fall,
	 * 6 hurt, 7 lying (dying, dead), 8 crawl step. 31 sequences, one per BattleScene.applyAction id.
	 */
	static void levelPlayer() throws Exception {
		levelPng("/r6", "player1.png", 112, 32,
				new int[] {0, 0, 12, 30, 0xFF2050E0}, new int[] {16, 0, 12, 14, 0xFF20A0A0},
				new int[] {32, 0, 12, 30, 0xFF8040C0}, new int[] {48, 0, 12, 30, 0xFF30B040},
				new int[] {64, 0, 12, 30, 0xFFFF70A0}, new int[] {80, 0, 30, 12, 0xFF800000});
		Sheet s = new Sheet();
		int stand = s.module(0, 0, 12, 30);
		int low = s.module(16, 0, 12, 14);
		int hang = s.module(32, 0, 12, 30);
		int jump = s.module(48, 0, 12, 30);
		int hurt = s.module(64, 0, 12, 30);
		int lying = s.module(80, 0, 30, 12);
		s.cell().part(stand, -6, -30, 0).rect(-6, -30, 12, 30);
		s.cell().part(low, -6, -14, 0).rect(-6, -14, 12, 14);
		s.cell().part(hang, -6, 0, 0).rect(-6, -30, 12, 30);
		s.cell().part(hang, -20, 0, 0).rect(-6, -14, 12, 14);
		s.cell().part(stand, -6, -31, 0).rect(-6, -30, 12, 30);
		s.cell().part(jump, -6, -30, 0).rect(-6, -30, 12, 30);
		s.cell().part(hurt, -6, -30, 0).rect(-6, -30, 12, 30);
		s.cell().part(lying, -15, -12, 0).rect(-6, -30, 12, 30);
		s.cell().part(low, -6, -13, 0).rect(-6, -14, 12, 14);
		int[][] q = new int[31][];
		for (int i = 0; i < q.length; i++) {
			q[i] = new int[] {0};
		}
		q[1] = new int[] {0, 0, 4, 4};          // 2 walk
		q[3] = new int[] {6, 6, 6, 6};          // 24 hurt
		q[4] = new int[] {7, 7, 7, 7};          // 25 dying
		q[5] = new int[] {7, 7, 7, 7, 7, 7};    // 27 death
		q[7] = new int[] {5};                   // 32 jump up
		q[8] = new int[] {5};                   // 31
		q[11] = new int[] {5};                  // 11 jump
		q[12] = new int[] {5};                  // 12 fall, 91 drop
		q[15] = new int[] {1, 1};               // 111 crouch (2 frames: handleStandState returns to 1 on a last frame)
		q[16] = new int[] {1, 8};               // 110 crawl
		q[22] = new int[] {3};                  // 100 hang from a ledge edge, 96
		q[23] = new int[] {3, 1, 1};            // 103 pull up
		q[24] = new int[] {3, 3};               // 90 turn to hang
		q[25] = new int[] {1, 1};               // 101 climb onto a ledge
		q[26] = new int[] {1, 1};               // 102
		q[27] = new int[] {2, 2};               // 97 grab the rail
		q[28] = new int[] {2};                  // 94 hang on the rail
		q[29] = new int[] {2, 2};               // 95 move along the rail
		q[30] = new int[] {2, 2, 2};            // 93 climb from the rail
		for (int[] f : q) {
			s.seq(f);
		}
		sprite("/r6", "player1.sprite", s);
	}

	/**
	 * /r10 e1 (itemSheets[0]): sequence 0 = cells 0..10 (frame k = cell k): 0/1 bandage (placed /
	 * in the bag), 2/3 gloves, 4/5 stick, 6/7 manual, 8-9 spare, 10 the recipe's
	 * middle sign; item pictures 12x12 above the origin, centred. Cell 11 = the gloves' protection
	 * effect (sequences 1..7 = [11]; BattleScene.startEffect plays sequence 2).
	 */
	static void levelItemSheet() throws Exception {
		int[] colours = {0xFFF0F0F0, 0xFFD0D0D0, 0xFF40C040, 0xFF309030, 0xFFA06020, 0xFF804818,
			0xFFE04040, 0xFFB03030, 0xFF808080, 0xFF606060, 0xFFFFFF00};
		int[][] r = new int[colours.length + 1][];
		for (int i = 0; i < colours.length; i++) {
			r[i] = new int[] {i * 16, 0, 12, 12, colours[i]};
		}
		r[colours.length] = new int[] {176, 0, 16, 16, 0xA060E0FF};
		levelPng("/r10", "e1.png", 192, 16, r);
		Sheet s = new Sheet();
		int[] all = new int[colours.length];
		for (int i = 0; i < colours.length; i++) {
			int m = s.module(i * 16, 0, 12, 12);
			s.cell().part(m, -6, -12, 0);
			all[i] = i;
		}
		int fx = s.module(176, 0, 16, 16);
		s.cell().part(fx, -8, -16, 0);
		s.seq(all);
		for (int i = 1; i <= 7; i++) {
			s.seq(colours.length);
		}
		sprite("/r10", "e1.sprite", s);
	}

	/**
	 * /r9 object sheets (GameController.loadSpriteSet "t"): t1 crumbling platform (48x16 above the
	 * origin, 5 cells, box = cell 0), t2 fire hazard (16x16 above the origin, 2 flickering cells: the
	 * hurt area is their bounds), t3 use-spot (an injured person, 16x24 above the origin; sequences
	 * 0..5 = its states 0..5; every cell has point 0 at (8,-36), where the recipe is shown).
	 * An object's origin is its map point + (0, 16): the bottom-left of the tile its point names.
	 */
	static void levelObjectSheets() throws Exception {
		levelPng("/r9", "t1.png", 48, 16, new int[] {0, 0, 48, 16, 0xFF604020}, new int[] {2, 2, 44, 12, 0xFFB08850});
		Sheet p = new Sheet();
		int m = p.module(0, 0, 48, 16);
		for (int i = 0; i < 5; i++) {
			p.cell().part(m, 0, -16, 0).rect(0, -16, 48, 16);
		}
		p.seq(0, 1, 2, 3, 4);
		sprite("/r9", "t1.sprite", p);

		levelPng("/r9", "t2.png", 32, 16, new int[] {0, 0, 16, 16, 0xFFFF6000}, new int[] {16, 0, 16, 16, 0xFFFFB000});
		Sheet h = new Sheet();
		int f0 = h.module(0, 0, 16, 16);
		int f1 = h.module(16, 0, 16, 16);
		h.cell().part(f0, 0, -16, 0);
		h.cell().part(f1, 0, -16, 0);
		h.seq(0, 1);
		sprite("/r9", "t2.sprite", h);

		levelPng("/r9", "t3.png", 48, 24, new int[] {0, 0, 16, 24, 0xFF60C060}, new int[] {16, 0, 16, 24, 0xFFE0C040},
				new int[] {32, 0, 16, 24, 0xFFF8F8F8});
		Sheet u = new Sheet();
		for (int i = 0; i < 3; i++) {
			int mm = u.module(i * 16, 0, 16, 24);
			u.cell().part(mm, 0, -24, 0).rect(0, -24, 16, 24).point(8, -36);
		}
		u.seq(0);
		u.seq(1);
		u.seq(2);
		u.seq(2);
		u.seq(2);
		u.seq(2);
		sprite("/r9", "t3.sprite", u);
	}

	/** An empty map of w x h tiles, indexed [x][y] (TileLayer.tiles). */
	static short[][] levelGrid(int w, int h) {
		return new short[w][h];
	}

	/** Fills the tiles x0..x1, y0..y1 (inclusive). */
	static void levelFill(short[][] m, int x0, int y0, int x1, int y1, short v) {
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				m[x][y] = v;
			}
		}
	}

	/**
	 * A block map for TileLayer.readLayers: name (utf), width, height, layer count (ints), then the
	 * cells column by column (all rows of x 0, then x 1, ...) as shorts; one layer.
	 */
	static void levelMap(String name, short[][] m) throws IOException {
		Table t = new Table().utf(name).i(m.length).i(m[0].length).i(1);
		for (short[] column : m) {
			for (short v : column) {
				t.s(v);
			}
		}
		entry("/r5", name, t);
	}

	/**
	 * A level file (GameController.loadState, section 23): an int; tile image and block map names,
	 * columns, rows; camera margins (left, top, bottom); no extra flag; message file, object file
	 * (section 24), group file (section 25); the default entry (kind-55 id); a short; the map items
	 * (FloatingNumber.readFrom: id, item id (int), tile x, tile y (feet row), facing, a short, quest).
	 */
	static void levelGdf(String name, String key, int cols, int rows, int[][] items) throws IOException {
		Table t = new Table().i(0).utf("tiles.png").utf(key + ".map").s(cols, rows);
		t.s(120, 80, 40).bool(false);
		t.s(1).utf(key + ".msg").s(1).utf(key + ".obj").s(1).utf(key + ".grp");
		t.bool(true).b(1).s(0);
		t.s(items.length);
		for (int[] it : items) {
			t.s(it[0]).i(it[1]).s(it[2], it[3], 4, 0, 0);
		}
		entry("/r5", name, t);
	}

	/** MapEvent.readCommon: id, sprite id (0 none), frame offset (1-based), locked, box cell (1-based,
	 * 0 = the current cell), 6 unused values, hidden, visible, points (pixels), point index, unused. */
	static void levelCommon(Table t, int kind, int id, int sprite, int box, int... xy) throws IOException {
		t.s(kind);
		t.s(id, sprite, 1).bool(false).s(box).bool(false).s(0).bool(false).bool(false).bool(false).bool(true);
		t.s(xy.length / 2);
		for (int i = 0; i < xy.length; i += 2) {
			t.s(2, xy[i], xy[i + 1]);
		}
		t.s(0).bool(false);
	}

	/** A quest (EventScript.read): id, remaining (-1 = always), entries {type, id, action}. */
	static void levelQuest(Table t, int id, int remaining, int... entries) throws IOException {
		t.s(id, remaining, entries.length / 3);
		for (int i = 0; i < entries.length; i += 3) {
			t.s(entries[i], entries[i + 1]).b(entries[i + 2]);
		}
	}

	/** A player entry (kind 55, MapEvent.readState): id, quest on arrival, tile x, feet row, facing. */
	static void levelEntry(Table t, int id, int x, int y, int facing) throws IOException {
		t.s(id, 0).b(0).s(x, y).b(facing).s(0).bool(false).s(0, 0, 0);
	}

	/** A script group (readGroupTable): id, then its event ids (none runs automatically). */
	static void levelGroup(Table t, int id, int... events) throws IOException {
		t.s(id, events.length);
		for (int e : events) {
			t.s(e).bool(false);
		}
	}

	/** An event (readEventTable): id (int), type, args (ints). */
	static void levelEvent(Table t, int id, int type, int... args) throws IOException {
		t.i(id).s(type, args.length);
		for (int a : args) {
			t.i(a);
		}
	}

	/** A message file (GameController.loadMessages): count; id, utf, line count, int, utf, bool, lines. */
	static void levelMessages(String name, String[][] msgs) throws IOException {
		Table t = new Table().s(msgs.length);
		for (String[] m : msgs) {
			t.s(Integer.parseInt(m[0])).utf("").s(m.length - 1).i(0).utf("").bool(false);
			for (int i = 1; i < m.length; i++) {
				t.utf(m[i]);
			}
		}
		entry("/r5", name, t);
	}

	/** Level 1-1: every player move, the hazards and all level objects. */
	static void level11() throws Exception {
		short[][] m = levelGrid(100, 18);
		levelFill(m, 0, 12, 99, 17, LEVEL_GROUND);
		levelFill(m, 0, 0, 1, 11, LEVEL_WALL);
		levelFill(m, 98, 0, 99, 11, LEVEL_WALL);
		levelFill(m, 2, 12, 5, 17, LEVEL_EMPTY);      // bottomless pit
		m[12][11] = LEVEL_DEADLY;
		m[16][11] = LEVEL_DAMAGE;
		m[24][11] = LEVEL_STEP;
		levelFill(m, 28, 10, 29, 11, LEVEL_WALL);     // ledge, 2 tiles high
		levelFill(m, 33, 12, 38, 15, LEVEL_EMPTY);    // pit A, 4 deep
		levelFill(m, 42, 8, 45, 10, LEVEL_CEIL);      // crawl tunnel roof
		levelFill(m, 50, 10, 50, 11, LEVEL_WALL);
		levelFill(m, 55, 10, 55, 11, LEVEL_WALL);
		levelFill(m, 51, 12, 54, 15, LEVEL_EMPTY);    // under the rail
		levelFill(m, 51, 12, 54, 12, LEVEL_RAIL);
		levelFill(m, 80, 12, 82, 13, LEVEL_EMPTY);    // pit under the crumbling platform
		levelMap("m1_1.map", m);

		levelGdf("m1_1.gdf", "m1_1", 100, 18, new int[][] {
			{1, 1, 57, 11}, {2, 3, 66, 11}, {3, 2, 69, 11}});

		Table o = new Table();
		// quests
		o.s(6);
		levelQuest(o, 10, 1, 51, 1, 0);               // use-spot, first talk: script 1
		levelQuest(o, 11, 1, 51, 2, 0);               // recipe done: script 2
		levelQuest(o, 20, -1, 23, 1, 1);              // trigger zone: quest object 1
		levelQuest(o, 21, -1, 51, 3, 0);              // quest object 1: script 3
		levelQuest(o, 30, -1, 22, 1, 1);              // lock area 1
		levelQuest(o, 31, -1, 22, 1, 2);              // unlock area 1
		// trigger-zone templates (TriggerZone.readFrom): id, flags 0..5
		o.s(1).s(1).bool(false).bool(true).bool(true).bool(true).bool(true).bool(false);
		// recipes (EventTable.read): id, quest when all used, consume flag (EventTable.consume takes the
		// count from a stackable stack only when it is set), entries {item id, count, quest}
		o.s(1).s(1, 11).bool(true).b(1).s(3).b(1).s(11);
		// hazard zones (TriggerZone.readTrigger): id, damage, unused, protection type
		o.s(1).s(1, 1, 0).b(1);
		// player entries (kind 55)
		o.s(4);
		levelEntry(o, 1, 20, 11, 4);
		levelEntry(o, 2, 60, 11, 4);
		levelEntry(o, 3, 84, 11, 4);
		levelEntry(o, 4, 46, 11, 4);
		// object sprite ids (/r9 t1..t3), second list empty
		o.s(3).s(1, 2, 3).s(0);
		// kind 12: trigger zone 1 over tiles 72..73, rows 9..11: quest 20
		o.s(1);
		levelCommon(o, 12, 1, 0, 0, 72 * 16, 9 * 16, 73 * 16, 11 * 16);
		o.s(20, 1);
		// kind 14: door 1 (tile 88, rows 8..9, above the walk: jump up) to this level's entry 1;
		// door 2 (tile 94, rows 10..11) to level 1-2, entry 1
		o.s(2);
		levelCommon(o, 14, 1, 0, 0, 88 * 16, 8 * 16, 88 * 16, 9 * 16);
		o.b(1).b(1).s(1, 1);
		levelCommon(o, 14, 2, 0, 0, 94 * 16, 10 * 16, 94 * 16, 11 * 16);
		o.b(1).b(2).s(1, 1);
		// kind 22: area lock 1, tiles 58..78 (whole height)
		o.s(1);
		levelCommon(o, 22, 1, 0, 0, 58 * 16, 0, 78 * 16, 17 * 16);
		// kind 23: quest object 1: quest 21
		o.s(1);
		levelCommon(o, 23, 1, 0, 0);
		o.s(21).bool(false).b(0).s(0).bool(false).b(0).s(0);
		// kind 1: crumbling platform 1 over tiles 80..82 (row 12), starts on touch, crumbles after 20 ticks
		o.s(1);
		levelCommon(o, 1, 1, 1, 1, 80 * 16, 12 * 16);
		o.bool(true).s(20).bool(false);
		// middle decor: kind 17 hazard 1 (fire) on tile 75 (row 11), zone 1
		o.s(1);
		levelCommon(o, 17, 1, 2, 0, 75 * 16, 11 * 16);
		o.s(1);
		// front and back decor: none
		o.s(0).s(0);
		// spawn points: kind 24 use-spot 1 on tile 63 (row 11): recipe 1, quest 10 (also the item spawn point 1)
		o.s(1);
		levelCommon(o, 24, 1, 3, 1, 63 * 16, 11 * 16);
		o.b(0).b(0).b(0).b(0).s(1, 10);
		entry("/r5", "m1_1.obj", o);

		Table g = new Table();
		g.s(3);
		levelGroup(g, 1, 1, 2, 3, 4, 5, 6, 7);
		levelGroup(g, 2, 1, 8, 9, 16, 10, 11, 12, 13, 14, 7);
		levelGroup(g, 3, 1, 15, 7);
		g.s(16);
		levelEvent(g, 1, 24);                        // bars in
		levelEvent(g, 2, 5, 1);                      // dialog 1
		levelEvent(g, 3, 4, 0, 0, 0, 0);             // control flags off
		levelEvent(g, 4, 29, 30);                    // quest 30: lock the area
		levelEvent(g, 5, 26, 2, 24, 1, 1, 0);        // use-spot 1 -> state 1 (shows the recipe)
		levelEvent(g, 6, 4, 1, 1, 1, 1);             // control flags on
		levelEvent(g, 7, 23);                        // bars out
		levelEvent(g, 8, 5, 2);                      // dialog 2
		levelEvent(g, 9, 26, 1, 0, 0, 111, 4);       // player: crouch, facing right
		levelEvent(g, 10, 26, 1, 0, 0, 1, 4);        // player: stand, facing right
		levelEvent(g, 11, 26, 2, 24, 1, 2, 0);       // use-spot 1 -> state 2 (done)
		levelEvent(g, 12, 49, 1);                    // spawn-table trigger 1: a bandage at spot 1
		levelEvent(g, 13, 101, 1, 2);                // knowledge 1, 2 unlocked
		levelEvent(g, 14, 29, 31);                   // quest 31: unlock the area
		levelEvent(g, 15, 5, 3);                     // dialog 3
		levelEvent(g, 16, 1, 65, 0, 3, 0);           // player walks to tile 65 at 3 px/tick
		entry("/r5", "m1_1.grp", g);

		levelMessages("m1_1.msg", new String[][] {
			{"1", "一位伤员的腿受伤了，需要固定。/去找一根木棍来做夹板吧。"},
			{"2", "用木棍做好了夹板，伤员的腿固定住了。", "伤员送给你一卷绷带，/还教会了你止血和骨折固定的方法。"},
			{"3", "前面有火，小心！/戴上防护手套可以防止被烧伤。"}});
	}

	/** Level 1-2: an entry, a trigger zone whose script ends the game (event 7), a door to (1, 5). */
	static void level12() throws Exception {
		short[][] m = levelGrid(30, 18);
		levelFill(m, 0, 12, 29, 17, LEVEL_GROUND);
		levelFill(m, 0, 0, 0, 11, LEVEL_WALL);
		levelFill(m, 29, 0, 29, 11, LEVEL_WALL);
		levelMap("m1_2.map", m);
		levelGdf("m1_2.gdf", "m1_2", 30, 18, new int[0][]);

		Table o = new Table();
		o.s(1);
		levelQuest(o, 40, 1, 51, 1, 0);
		o.s(1).s(1).bool(false).bool(true).bool(true).bool(true).bool(true).bool(false);
		o.s(0);                                      // recipes
		o.s(0);                                      // hazard zones
		o.s(1);
		levelEntry(o, 1, 10, 11, 4);
		o.s(0).s(0);                                 // sprite ids
		o.s(1);                                      // kind 12: zone over tiles 3..4, rows 9..11: quest 40
		levelCommon(o, 12, 1, 0, 0, 3 * 16, 9 * 16, 4 * 16, 11 * 16);
		o.s(40, 1);
		o.s(1);                                      // kind 14: door 1 at tile 20 to level (1, 5): the ending
		levelCommon(o, 14, 1, 0, 0, 20 * 16, 10 * 16, 20 * 16, 11 * 16);
		o.b(1).b(5).s(1, 1);
		o.s(0).s(0).s(0).s(0).s(0).s(0).s(0);        // kinds 22, 23, 1, decor x3, spawn points
		entry("/r5", "m1_2.obj", o);

		Table g = new Table();
		g.s(1);
		levelGroup(g, 1, 1, 2, 3);
		g.s(3);
		levelEvent(g, 1, 24);                        // bars in
		levelEvent(g, 2, 5, 1);                      // dialog 1
		levelEvent(g, 3, 36, 1);                     // event 7 with 1: the ending
		entry("/r5", "m1_2.grp", g);

		levelMessages("m1_2.msg", new String[][] {
			{"1", "终于看到出口了！/你成功地逃了出来。"}});
	}

	// ---------------------------------------------------------------
	// shared writers
	// ---------------------------------------------------------------

	/** Writes a sprite sheet (the .sprite layout of game.tile.AnimationData). */
	static void sprite(String pack, String name, Sheet s) throws IOException {
		entry(pack, name, s.table());
	}

	/**
	 * Sprite-sheet builder for the .sprite layout read by game.tile.AnimationData (see its
	 * javadoc): modules (image regions), cells (parts, rects, points), sequences (cell lists).
	 * Usage: int m = s.module(x, y, w, h); s.cell().part(m, px, py, flip).rect(..).point(..);
	 * s.seq(cell, cell, ...). part/rect/point go to the cell opened last.
	 */
	static class Sheet {
		final java.util.List<int[]> modules = new java.util.ArrayList<>();
		final java.util.List<java.util.List<int[]>> parts = new java.util.ArrayList<>();
		final java.util.List<java.util.List<int[]>> rects = new java.util.ArrayList<>();
		final java.util.List<java.util.List<int[]>> points = new java.util.ArrayList<>();
		final java.util.List<int[]> seqs = new java.util.ArrayList<>();

		/** Adds an image region; returns its module index. */
		int module(int x, int y, int w, int h) { modules.add(new int[] {x, y, w, h}); return modules.size() - 1; }
		/** Opens a new cell (index = number of cells before it). */
		Sheet cell() { parts.add(new java.util.ArrayList<>()); rects.add(new java.util.ArrayList<>()); points.add(new java.util.ArrayList<>()); return this; }
		/** A part of the current cell: module index, top-left as drawn relative to the origin, flip 0..7. */
		Sheet part(int m, int x, int y, int flip) { parts.get(parts.size() - 1).add(new int[] {m, x, y, flip}); return this; }
		/** A collision rect of the current cell, relative to the origin. */
		Sheet rect(int x, int y, int w, int h) { rects.get(rects.size() - 1).add(new int[] {x, y, w, h}); return this; }
		/** A reference point of the current cell, relative to the origin. */
		Sheet point(int x, int y) { points.get(points.size() - 1).add(new int[] {x, y}); return this; }
		/** Adds a sequence of cell indexes (one per tick); returns its index. */
		int seq(int... cells) { seqs.add(cells); return seqs.size() - 1; }

		Table table() throws IOException {
			Table t = new Table();
			t.s(modules.size());
			for (int[] m : modules) t.s(m);
			t.s(parts.size());
			for (int c = 0; c < parts.size(); c++) {
				t.s(parts.get(c).size());
				for (int[] p : parts.get(c)) t.s(p[0], p[1], p[2]).b(p[3]);
				t.s(rects.get(c).size());
				for (int[] r : rects.get(c)) t.s(r);
				t.s(points.get(c).size());
				for (int[] p : points.get(c)) t.s(p);
			}
			t.s(seqs.size());
			for (int[] q : seqs) t.s(q.length).s(q);
			return t;
		}
	}

	/** Writes the bytes of a table. */
	static void entry(String pack, String name, Table t) throws IOException {
		FileOutputStream fos = new FileOutputStream(file(pack, name));
		fos.write(t.bytes.toByteArray());
		fos.close();
	}

	static File file(String pack, String name) {
		File dir = new File(out, pack);
		dir.mkdirs();
		return new File(dir, name);
	}

	/** Big-endian table writer (DataOutputStream), chainable. */
	static class Table {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);

		Table b(int v) throws IOException { data.writeByte(v); return this; }
		Table bool(boolean v) throws IOException { data.writeBoolean(v); return this; }
		Table s(int... vs) throws IOException { for (int v : vs) data.writeShort(v); return this; }
		Table i(int v) throws IOException { data.writeInt(v); return this; }
		Table utf(String v) throws IOException { data.writeUTF(v); return this; }
	}
}

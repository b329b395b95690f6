package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import game.tile.GameLoopCanvas;

/**
 * With the record stores in files (--rms file under user.home), the options and the
 * progress saved at a door survive closing and starting the application again. Each run is a
 * child JVM started on this class's main.
 */
public class SavesTest {

	@Test
	public void progressAndVibrationSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("saves").toFile();
		String first = run(home, "play");
		assertTrue(first, first.contains("after the door 1,2"));
		String second = run(home, "continue");
		assertTrue("vibration off: the logo boot\n" + second, second.contains("boot 1 false"));
		assertTrue(second, second.contains("level 1,2 x 168 hp 4/5 bag 急救手册 1 木棍 0 防护手套 1 knowledge [false, true, true, false]"));
	}

	private static String run(File home, String step) throws Exception {
		File log = new File(home, step + ".log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-Drms=file", "-cp", System.getProperty("java.class.path"),
				SavesTest.class.getName(), step).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(180, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	/** One run of the application (Driver.boot with --rms file): plays the step. */
	public static void main(String[] args) throws Exception {
		try {
			GameLoopCanvas.vibrationSupported = true; // the settings row is offered
			boot();
			step(args[0], GameController.getGameController());
		} finally {
			System.exit(0); // the application is closed
		}
	}

	private static void step(String step, GameController c) throws Exception {
		if (step.equals("play")) {
			pick(3); // 游戏设置: vibration off, kept on soft-right
			press(RIGHT);
			press(SOFT_RIGHT);
			LevelObjectsTest.healPatient(); // the stick to the use-spot: script 2 unlocks knowledge 1, 2
			for (int i = 0; i < 60 && c.isAtLevel(1, 1); i++) {
				play();
				hold(RIGHT, 4); // the gloves, the trigger zone, the fire (hp 5 -> 4), the crumbling platform, the door
				if (c.player.y == 224) {
					press(UP); // out of the pit under the platform
				}
			}
			play();
			System.out.println("after the door " + c.levelX + "," + c.levelY);
			press(SOFT_LEFT); // 返回菜单, then 退出游戏, 是 and fire: the options are written on the way out
			press(UP);
			press(FIRE);
			press(FIRE);
			pick(6);
			press(SOFT_RIGHT);
			press(FIRE);
		} else {
			System.out.println("boot " + state() + " " + SaveData.vibrationOn);
			pick(1); // 继续游戏
			play();
			int[] bag = new int[6];
			Object[] slots = (Object[]) get(InventoryScreen.getInstance(), "slots");
			for (int i = 0; i < slots.length; i++) {
				TimedEffect slot = (TimedEffect) slots[i];
				if (slot.getItemIndex() >= 0) {
					bag[GameController.itemIds[slot.getItemIndex()]] += slot.getCount();
				}
			}
			System.out.println("level " + c.levelX + "," + c.levelY + " x " + c.player.x + " hp " + c.player.hp + "/"
					+ c.player.maxHp + " bag 急救手册 " + bag[5] + " 木棍 " + bag[3] + " 防护手套 " + bag[2] + " knowledge "
					+ Arrays.toString(Arrays.copyOf((boolean[]) get(c, "knowledgeLearned"), 4)));
		}
	}
}

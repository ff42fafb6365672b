import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchingRulesTest {

	static void caught() throws InterruptedException {
		Phone.waitFor("the caught page", () -> GameCanvas.state == 1 && Phone.ready() && Phone.page() == 35, 5000);
	}

	// the stage on show restarts from the caught page with the stage written last
	static void restartWith(String directions, String... rows) throws Exception {
		TestStage.use(new int[4], directions, rows);
		Phone.pick();
		Phone.dismiss();
	}

	// a guard next to the player catches it, a sentry sees straight ahead, a hidden trap snaps, and a stone
	// freezes a guard, which can then be pushed and catches no one
	@Test
	public void guardsSentriesTrapsAndStones() throws Exception {
		TestStage.use(new int[4], "3", "#######", "#P...g#", "#######");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		Phone.waitFor("the catch", () -> GameCanvas.playerCaught, 5000);
		int action = GameCanvas.instance.getAnimation(GameCanvas.playerInstance);
		assertTrue("the caught animation", action >= 30 && action <= 33);
		caught();
		restartWith("3", "########", "#P..s..#", "########");
		caught();
		restartWith("0", "########", "#P..s..#", "########");
		Thread.sleep(500);
		assertFalse("a sentry looking away sees nothing", GameCanvas.playerCaught);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the restart page", () -> GameCanvas.state == 1 && Phone.ready() && Phone.page() == 61, 3000);
		restartWith("", "######", "#PT..#", "######");
		Phone.walk(Phone.RIGHT);
		caught();
		restartWith("3", "###########", "#PG....g..#", "###########");
		Phone.walk(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the frozen guard", () -> Phone.state(22, Phone.tile(22)) == 12, 3000);
		while (Phone.tile(16) < Phone.tile(22) - 100)
			Phone.walk(Phone.RIGHT);
		int guard = Phone.tile(22);
		Phone.walk(Phone.RIGHT);
		Phone.waitFor("the pushed guard", () -> Phone.tile(22) == guard + 100, 2000);
		assertFalse(GameCanvas.playerCaught);
	}
}

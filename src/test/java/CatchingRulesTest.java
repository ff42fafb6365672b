import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchingRulesTest {

	// a guard next to the player catches it, a sentry sees straight ahead, a hidden trap snaps, and a stone
	// freezes a guard, which can then be pushed and catches no one; a guard sets off a hidden trap, which
	// freezes the enemies near it
	@Test
	public void guardsSentriesTrapsAndStones() throws Exception {
		TestStage.use(new int[4], "3", "#######", "#P...g#", "#######");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		Phone.waitFor("the catch", () -> GameCanvas.playerCaught, 5000);
		int action = GameCanvas.instance.getAnimation(GameCanvas.playerInstance);
		// Animations 30 to 33 are the caught ones.
		assertTrue("the caught animation", action >= 30 && action <= 33);
		Phone.caught();
		Phone.restartWith(new int[4], "3", "########", "#P..s..#", "########");
		Phone.caught();
		// The sentry faces 0 (up) this time instead of 3 (left), toward the player.
		Phone.restartWith(new int[4], "0", "########", "#P..s..#", "########");
		Thread.sleep(500);
		assertFalse("a sentry looking away sees nothing", GameCanvas.playerCaught);
		Phone.askRestart();
		Phone.restartWith(new int[4], "", "######", "#PT..#", "######");
		Phone.walk(Phone.RIGHT);
		Phone.caught();
		Phone.restartWith(new int[4], "3", "###########", "#PG....g..#", "###########");
		Phone.walk(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the frozen guard", () -> Phone.state(22, Phone.tile(22)) == 12, 3000);
		// Phone.tile gives column*100+row, so this walks until the player is within one column of
		// the guard.
		for (int i = 0; i < 10 && Phone.tile(16) < Phone.tile(22) - 100; i++)
			Phone.walk(Phone.RIGHT);
		int guard = Phone.tile(22);
		Phone.walk(Phone.RIGHT);
		// Moving one column right adds 100.
		Phone.waitFor("the pushed guard", () -> Phone.tile(22) == guard + 100, 2000);
		assertFalse(GameCanvas.playerCaught);
		Phone.askRestart();
		Phone.restartWith(new int[4], "030", "##############", "#P.....sTg..s#", "##############");
		Phone.waitFor("the frozen guard", () -> Phone.state(22, Phone.tile(22)) == 12, 3000);
		// At column 7 the sentry is beside the trap at column 8, inside 3 half cells. The one at
		// column 12 is 8 half cells off.
		assertEquals("the sentry beside the trap froze", 12, Phone.state(25, 701));
		assertEquals("the sentry further off did not", 0, Phone.state(25, 1201));
		assertFalse(GameCanvas.playerCaught);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectingRulesTest {

	// keys and gems are counted off as they are picked up, a gem gives a stone, a tool becomes usable at its
	// cost and is used once, the locked exit opens with every key held and every switch pressed, and the exit
	// finishes the stage
	@Test
	public void keysGemsToolsAndExits() throws Exception {
		TestStage.use(new int[] {1, 2, 0, 0}, "0",
				"###########",
				"#PKG..~..L#",
				"#.....#S..#",
				"#....B#...#",
				"###########");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		// The key and the gem.
		assertEquals(2, GameCanvas.itemsLeft);
		assertEquals(1, GameCanvas.keysLeft);
		assertEquals("the plank's icon shows it is too dear", 5, GameCanvas.instance.getAnimation(159));
		Phone.walk(Phone.RIGHT);
		assertEquals(1, GameCanvas.itemsLeft);
		assertEquals(0, GameCanvas.keysLeft);
		// A key gives no stone.
		assertEquals(0, GameCanvas.stonesLeft);
		assertEquals(5, GameCanvas.instance.getAnimation(159));
		Phone.walk(Phone.RIGHT);
		assertEquals(0, GameCanvas.itemsLeft);
		assertEquals("a gem gives a stone", 1, GameCanvas.stonesLeft);
		assertEquals("the plank is affordable", 4, GameCanvas.instance.getAnimation(159));
		assertTrue("the switch is up, the exit stays locked", Phone.state(28, 901) < 4);
		Phone.walk(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.RIGHT, Phone.FIRE);
		// The plank lands on the water at column 6, row 1.
		Phone.waitFor("the plank", () -> Phone.tile(2) == 601, 3000);
		assertEquals("a tool works once", 0, GameCanvas.primaryTool);
		Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		// The player standing on the switch presses it, and with the key held the exit opens to
		// state 4.
		assertEquals(4, Phone.state(28, 901));
		Phone.walk(Phone.UP, Phone.RIGHT, Phone.RIGHT);
		// Finishing the first stage moves the level on to 2.
		Phone.waitFor("the results", () -> GameCanvas.showResults && GameCanvas.level == 2, 3000);
	}
}

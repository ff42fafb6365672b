import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PushingRulesTest {

	// walls and water stop the player; a block moves one tile and stops at a wall; a block pushed into water sinks
	// and fills it; a boulder rolls on until blocked and turns on an arrow; a block on a switch can be pushed on
	@Test
	public void wallsWaterBlocksAndBoulders() throws Exception {
		// Tiles read as x * 100 + y: the player starts on 101, the block on 301, the boulder on
		// 305 and the down arrow on 505.
		TestStage.use(new int[4], "",
				"########",
				"#P.B.#.#",
				"#......#",
				"#.B~.~.#",
				"#......#",
				"#..O.v.#",
				"#......#",
				"########");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		Phone.walk(Phone.RIGHT, Phone.RIGHT);
		assertEquals(401, Phone.tile(1));
		assertEquals(301, Phone.tile(16));
		Phone.walk(Phone.RIGHT);
		assertEquals("a wall stops the block", 401, Phone.tile(1));
		assertEquals(301, Phone.tile(16));
		Phone.walk(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
		assertEquals(203, Phone.tile(16));
		// The sunk block stays in the table, on the water tile 303.
		assertEquals("the block sank into the water", 18, Phone.state(1, 303));
		Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("water stops the player", 403, Phone.tile(16));
		Phone.walk(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
		// The boulder rolls right from 305, the arrow on 505 turns it down, and the wall below
		// stops it on 506.
		Phone.waitFor("the boulder to stop", () -> Phone.tile(3) == 506, 3000);
		assertEquals(305, Phone.tile(16));
		Phone.askRestart();
		// Block on 301, switch on 401: two steps put the block on the switch, a third pushes it to
		// 501.
		Phone.restartWith(new int[4], "", "########", "#P.BS..#", "########");
		Phone.walk(Phone.RIGHT, Phone.RIGHT);
		assertEquals(401, Phone.tile(1));
		Phone.walk(Phone.RIGHT);
		assertEquals("a block pushed on from a switch", 501, Phone.tile(1));
	}
}

/*
 * Checks turning on two drawn stages, both with tool 3 as primary and secondary at no cost. Each
 * use turns the rotator at tile 403, column 4 and row 3, in the order up 0, right 2, down 1, left
 * 3, read back from layer 0's state. A boulder pushed into the rotator must leave heading down. On
 * the second stage an arrow must turn a thrown stone down onto a block.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TurningRulesTest {

	// tool 3 turns a rotator up, right, down, left and up again; a rotator turns a rolling boulder and an arrow
	// a thrown stone
	@Test
	public void rotatorsAndArrowsTurnBouldersAndStones() throws Exception {
		// Tools as TestStage reads them: primary, its cost, secondary, its cost.
		int[] turners = {3, 0, 3, 0};
		TestStage.use(turners, "0",
				"#########",
				"#P......#",
				"#.......#",
				"#.O.R...#",
				"#.......#",
				"#.......#",
				"#########");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		// The player ends at column 4, row 2, just above the rotator.
		Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals("up turns right", 2, Phone.state(0, 403));
		Phone.walk(Phone.FIRE);
		assertEquals("right turns down", 1, Phone.state(0, 403));
		// From column 1, row 3 the push sends the boulder right into the rotator, which turns it
		// down to column 4, row 5.
		Phone.walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
		Phone.waitFor("the boulder turned down", () -> Phone.tile(3) == 405, 3000);
		Phone.askRestart();
		// The rotator now starts facing down (1), so the two uses finish the cycle: down to left,
		// then left to up.
		Phone.restartWith(turners, "1",
				"#########",
				"#PG..v..#",
				"#.......#",
				"#...R...#",
				"#....B..#",
				"#########");
		Phone.walk(Phone.RIGHT, Phone.FIRE);
		// The stone flies right to the arrow at column 5 and goes down that column to the block at
		// row 4, which breaks.
		Phone.waitFor("the stone turned down onto the block", () -> Phone.tile(1) == -1, 3000);
		Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals("down turns left", 3, Phone.state(0, 403));
		Phone.walk(Phone.FIRE);
		assertEquals("left turns up", 0, Phone.state(0, 403));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStageTest {

	// stage 1 from the menu: its intro, then walking, pushing a block and a boulder, picking up the key and the
	// gem, both tools as they become affordable, and a stone, on the way to the exit
	@Test
	public void theFirstStageUsesEveryMove() throws Exception {
		Phone.mainMenu(Phone.newHome());
		Phone.pick();
		Phone.pick();
		Phone.waitFor("the intro", () -> GameCanvas.state == 4, 5000);
		assertEquals(GameCanvas.instance.getString(103), GameCanvas.messageText);
		Phone.dismiss();
		int block = Phone.tile(1);
		int boulder = Phone.tile(3);
		boolean plankAffordable = false;
		boolean stoneGiven = false;
		// Moves are solved one letter at a time, so the tool flags are checked after each one.
		for (char c : "RDRRURRRRRRLLLDDDDLLLLLDFDDRFLWWWWRRRRRRFRD".toCharArray()) {
			Phone.solve(String.valueOf(c));
			// This counts only while the plank is the primary tool and its icon shows 4.
			plankAffordable |= GameCanvas.primaryTool == 1 && GameCanvas.instance.getAnimation(159) == 4;
			stoneGiven |= GameCanvas.stonesLeft == 1;
		}
		assertTrue("block pushed", Phone.tile(1) != block);
		assertTrue("boulder pushed", Phone.tile(3) != boulder);
		assertEquals("key and gem picked up", 0, GameCanvas.itemsLeft);
		assertTrue("the plank's icon lit when it became affordable", plankAffordable);
		assertTrue("both tools used", GameCanvas.primaryTool == 0 && GameCanvas.secondaryTool == 0);
		assertTrue("a stone was given", stoneGiven);
		Phone.waitFor("the exit", () -> GameCanvas.showResults && GameCanvas.level == 2, 5000);
		// The one stone given was used before the exit.
		assertEquals("the stone was thrown", 0, GameCanvas.stonesLeft);
	}
}

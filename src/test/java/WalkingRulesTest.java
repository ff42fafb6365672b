import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkingRulesTest {

	// a held arrow key keeps the player walking, a portal carries it to the other one, mud slows it down, a
	// bumper above pushes it down, and a pit stops it until a plank lies over it
	@Test
	public void holdingPortalsMudBumpersAndPits() throws Exception {
		// Primary tool 1 lays the plank over the pit on 505; the bumper faces 0.
		TestStage.use(new int[] {1, 0, 0, 0}, "0",
				"#########",
				"#P.....##",
				"######1##",
				"####b####",
				"#1,,...##",
				"####.o.##",
				"#########");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		Phone.hold(Phone.RIGHT, 1400);
		// The corridor ends on 601; down from there is the portal on 602, which leads to the other
		// portal on 104.
		Phone.waitFor("the end of the corridor", () -> Phone.tile(16) == 601, 1000);
		Phone.walk(Phone.DOWN);
		assertEquals("the portal", 104, Phone.tile(16));
		Phone.walk(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// 140 ms on mud is not enough for a step from 204 to 304.
		Thread.sleep(140);
		assertEquals("a step on mud is slow", 204, Phone.tile(16));
		Phone.waitFor("the step", () -> Phone.tile(16) == 304, 1000);
		Phone.walk(Phone.RIGHT);
		// The step to 404, under the bumper on 403, ends on 405.
		Phone.waitFor("the bumper's push", () -> Phone.tile(16) == 405, 2000);
		Phone.walk(Phone.RIGHT);
		assertEquals("the pit", 405, Phone.tile(16));
		Phone.walk(Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
		// Fire lays the plank, then two steps cross the pit to 605.
		assertEquals(605, Phone.tile(16));
	}
}

import org.junit.Test;

public class ThrowingRulesTest {

	// a stone thrown down or right starts on the tile beside the player: one breaks the block below, the other
	// raises the shield of the statue to the right
	@Test
	public void stonesBreakBlocksAndRaiseShields() throws Exception {
		// The statue on 403 faces 0; the block on 104 lies below the second gem.
		TestStage.use(new int[4], "0",
				"######",
				"#P...#",
				"#G...#",
				"#G..t#",
				"#B...#",
				"######");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		// From 102 the stone thrown down starts on 103 and breaks the block on 104.
		Phone.walk(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the broken block", () -> Phone.tile(1) == -1, 3000);
		// From 203 the stone thrown right starts on 303, next to the statue.
		Phone.walk(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the shield", () -> GameCanvas.instance.shieldActive, 3000);
	}
}

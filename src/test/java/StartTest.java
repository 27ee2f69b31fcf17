import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * The start as the program joins it: MIDlet, screen, GameManager and GameCanvas, from the logos
 * through the sound prompt to the intro's "press any key".
 */
public class StartTest {

	@Rule
	public final Emulator.Watcher watcher = new Emulator.Watcher();

	@Test
	public void logosSoundPromptAndIntro() throws Exception {
		Emulator e = Emulator.start();
		assertEquals(0, e.scene());
		// Two logos of 20 ticks each, then the sound prompt waits.
		e.step(45);
		assertEquals(2, Emulator.getInt(e.game, "introPhase"));
		// Ten more ticks without a key keep the scene at 0, so the sound prompt waits and does not
		// time out.
		e.step(10);
		assertEquals(0, e.scene());
		e.press(Emulator.SOFT_LEFT);
		assertTrue((Boolean) Emulator.get(e.manager, "musicOn"));
		e.stepToScene(1, 60);
		// The fade into the intro, then 30 ticks before "press any key" shows.
		e.step(50);
		assertTrue((Boolean) Emulator.get(e.manager, "keyPromptShown"));
	}
}

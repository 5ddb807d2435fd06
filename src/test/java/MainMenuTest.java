/*
 * Chooses action 79 on the main menu, which opens a question whose first line is string 54; key -6
 * answers it, setting loopState -1, and run then destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends MidpTest {

    @Test
    public void quittingFromTheMainMenuEndsTheApplication() throws Exception {
        loadEnglish();
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        choose(79);
        assertNotSame(main, screen.currentMenu);
        assertEquals("s54", ((MenuItem) screen.currentMenu.items.elementAt(0)).data);

        screen.sendToMenu(-6);
        assertEquals(-1, screen.loopState);
        screen.run();
        assertTrue(destroyed(midlet));
    }
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The help pages (action 13, menu 25, actions 129..131) and the about page (action 14). */
public class HelpAboutTest extends MidpTest {

    /**
     * Undoes what these tests change in statics, the shared text file and the host descriptor,
     * which later tests would otherwise read.
     */
    @After
    public void noDemo() throws Exception {
        Canvas2.demoMode = false;
        resource("text__en.txt", englishTexts());
        descriptor().remove(new Attributes.Name("MIDlet-Version"));
    }

    /** The texts of a page, in order: lines as strings, icon rows as "icon<n>". */
    static List<String> page(MenuList menu) {
        List<String> lines = new ArrayList<>();
        for (Object o : menu.items) {
            MenuItem item = (MenuItem) o;
            // An icon row holds a byte array whose first byte is the icon number; a text line
            // holds a String.
            lines.add(item.data instanceof byte[] ? "icon" + ((byte[]) item.data)[0] : (String) item.data);
        }
        return lines;
    }

    /** The host's application descriptor (JAD) properties, which getAppProperty reads. */
    static Attributes descriptor() throws Exception {
        // Reads Common's private jad field by reflection; getMainAttributes returns the manifest's
        // own map, so putValue changes what the MIDlet reads.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        return ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    @Test
    public void helpPageOpensFromTheMainMenuAndGoesBack() throws Exception {
        loadEnglish();
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        choose(13);
        MenuList help = screen.currentMenu;
        assertEquals(25, help.menuId);
        // The help menu's items are entries 10..12 of text table 3, one per page.
        assertEquals(List.of("t3_10", "t3_11", "t3_12"), page(help));

        choose(129);
        // A help page opens as menu 2, filled from section 8.
        assertEquals(2, screen.currentMenu.menuId);
        assertEquals(List.of("h8_0", "h8_1", "h8_2"), page(screen.currentMenu));

        // Each -7 goes back one menu: from the page to help, then from help to main.
        screen.sendToMenu(-7);
        assertSame(help, screen.currentMenu);
        screen.sendToMenu(-7);
        assertSame(main, screen.currentMenu);
    }

    @Test
    public void eachPageReadsItsOwnSection() throws Exception {
        loadEnglish();
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        choose(13);
        MenuList help = screen.currentMenu;

        choose(130);
        assertEquals(List.of("h9_0", "h9_1", "h9_2"), page(screen.currentMenu));
        screen.sendToMenu(-7);
        // the third page puts an icon row before each of its first lines
        choose(131);
        assertEquals(List.of("icon13", "h10_0", "icon15", "h10_1", "icon25", "h10_2"), page(screen.currentMenu));
        screen.sendToMenu(-7);
        assertSame(help, screen.currentMenu);

        // about: section 11 and the version line
        descriptor().putValue("MIDlet-Version", "1.0.7");
        screen.setCurrentMenu(main);
        choose(14);
        // The version line is s25, a colon and the descriptor's MIDlet-Version.
        assertEquals(List.of("h11_0", "h11_1", "h11_2", "s25: 1.0.7"), page(screen.currentMenu));
        assertSame(main, screen.currentMenu.rightCommand.data);

        // the demo says so first
        Canvas2.demoMode = true;
        screen.setCurrentMenu(main);
        choose(14);
        assertEquals(List.of("DEMO", "h11_0", "h11_1", "h11_2", "s25: 1.0.7"), page(screen.currentMenu));

        // a text file that ends early opens no page
        resource("text__en.txt", new Bytes().strings(named("s", 60)).bytes());
        // Only the 60-string table is present, so section 11 cannot be read and the main menu
        // stays.
        screen.setCurrentMenu(main);
        choose(14);
        assertSame(main, screen.currentMenu);
    }
}

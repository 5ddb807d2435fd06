/*
 * Checks the portal link and the demo message, the two menus that hand a URL to the platform.
 * Before each test, a proxy is put in place of the emulator's context; it records every
 * platformRequest URL and passes each call on to the real context. The tests then check which URLs
 * were requested. When a link is followed, the tests expect loopState -1, after which run()
 * destroys the MIDlet. Other tests cover how portalUrl is built from /lang or from the descriptor,
 * and which levels the demo allows.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The portal link (action 18, menu 10, action 19) and the demo message (showDemoMenu, action 24). */
public class PortalDemoTest extends MidpTest {
    /**
     * The URLs passed to platformRequest, in order.
     */
    private final List<String> requests = new ArrayList<>();
    private Field contextField;
    private Object host;
    private Object hostContext;

    /** Records the URLs the MIDlet hands to the platform; the host still answers false. */
    @Before
    public void recordPlatformRequests() throws Exception {
        // The private emulatorContext field of the running emulator is replaced through
        // reflection, and the original is kept in hostContext so the teardown can put it back.
        host = MIDletBridge.getMicroEmulator();
        contextField = Common.class.getDeclaredField("emulatorContext");
        contextField.setAccessible(true);
        hostContext = contextField.get(host);
        contextField.set(host, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EmulatorContext.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    // Every call, platformRequest included, is forwarded to the real context, so
                    // its answers do not change.
                    return method.invoke(hostContext, args);
                }));
        Canvas2.game = null;
        // the menus run in the menu loop
        screen.loopState = 3;
    }

    @After
    public void restore() throws Exception {
        // Puts the real context back so that later tests do not record requests into a list that
        // is no longer read.
        contextField.set(host, hostContext);
        Canvas2.portalUrl = null;
        Canvas2.demoMode = false;
        Canvas2.demoUrl = null;
        Canvas2.demoMessage = null;
        Canvas2.currentLevelIndex = 0;
        Canvas2.game = null;
        new File(MidpTest.class.getResource("/").getPath(), "lang").delete();
        // Removes the Game-URL attribute that one test adds to the shared descriptor.
        HelpAboutTest.descriptor().remove(new java.util.jar.Attributes.Name("Game-URL"));
    }

    /** "/lang": the language codes, then key/value pairs. */
    void lang(String... pairs) throws Exception {
        // The only language code is "en"; after writing the pairs, loadLanguages is called so that
        // Canvas2 takes up the new keys at once.
        Bytes b = new Bytes().strings("en");
        for (String s : pairs) {
            b.writeUTF(s);
        }
        resource("lang", b.bytes());
        screen.loadLanguages();
    }

    static List<Integer> actions(MenuList menu) {
        List<Integer> actions = new ArrayList<>();
        for (Object o : menu.items) {
            actions.add(((MenuItem) o).action);
        }
        return actions;
    }

    @Test
    public void portalLinkOpensTheUrlAndEndsTheGame() throws Exception {
        loadEnglish();
        lang("portalURL", "http://portal.example/games");
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        // Action 18 opens menu 10, whose text is strings[42].
        choose(18);
        assertEquals(10, screen.currentMenu.menuId);
        assertEquals("s42", ((MenuItem) screen.currentMenu.items.elementAt(0)).data);

        // Confirming requests the portal URL and sets loopState -1, so the next run() destroys the
        // MIDlet.
        screen.sendToMenu(-5);
        assertEquals(List.of("http://portal.example/games"), requests);
        assertEquals(-1, screen.loopState);
        screen.run();
        assertTrue(destroyed(midlet));
    }

    @Test
    public void portalLabelRaisesOnlyALetterAfterItsFirstSpace() throws Exception {
        // Only the first letter after the first space is raised; a digit has no upper case, so
        // "Top 10" stays the same.
        assertEquals("more Games", portalLabel("more games"));
        assertEquals("Top 10", portalLabel("Top 10"));
    }

    /** strings[41], the portal item's label, as loading the language leaves it. */
    static String portalLabel(String label) throws Exception {
        String[] strings = named("s", 60);
        strings[41] = label;
        resource("text__en.txt", new Bytes().strings(strings).bytes());
        Canvas2.languageCodes = new String[] {"en"};
        Canvas2.languageIndex = 0;
        Canvas2.loadTextResource();
        // Writes a 60-string English file with only entry 41 changed, loads it, and returns the
        // processed label.
        return Canvas2.strings[41];
    }

    @Test
    public void demoMessageOffersTheFullGameAndEndsTheDemo() throws Exception {
        loadEnglish();
        // "demo" set to "1" turns on demoMode, and the demoMsg and demoURL keys for "en" give the
        // message and the link.
        lang("demo", "1", "demoMsg__en", "Buy it", "demoURL__en", "http://buy.example/");
        assertTrue(Canvas2.demoMode);
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        choose(12);
        // The puzzle start (134) is refused in the demo: the message is shown and the loop stays
        // in the menu state 3.
        choose(134);
        assertEquals("Buy it", ((MenuItem) screen.currentMenu.items.elementAt(0)).data);
        assertEquals(3, screen.loopState);

        screen.sendToMenu(-5);
        assertEquals(List.of("http://buy.example/"), requests);
        screen.run();
        assertTrue(destroyed(midlet));
    }

    @Test
    public void portalUrlComesFromTheLangFileOrTheDescriptor() throws Exception {
        loadEnglish();
        // no portal: no main menu item
        lang("communityURL", "http://c.example/");
        assertNull(Canvas2.portalUrl);
        assertFalse(actions(screen.createMenu(4, null)).contains(18));

        // a descriptor property that is missing gives no portal either
        lang("portalURL", "jad:Game-URL");
        assertNull(Canvas2.portalUrl);

        HelpAboutTest.descriptor().putValue("Game-URL", "http://g.example/a b");
        lang("portalURL", "jad:Game-URL");
        assertEquals("http://g.example/a b", Canvas2.portalUrl);

        // "jad:Property|prefix" hands the encoded property to the prefix
        lang("portalURL", "jad:Game-URL|http://p.example/?id=7");
        assertEquals("http://p.example/?id=7&url=http%3A%2F%2Fg.example%2Fa+b", Canvas2.portalUrl);

        // saying no goes back to the main menu and nothing is opened
        MenuList main = screen.createMenu(4, null);
        assertTrue(actions(main).contains(18));
        screen.setCurrentMenu(main);
        choose(18);
        // Saying no on menu 10 goes back to the main menu, requests nothing and does not end the
        // loop.
        screen.sendToMenu(-7);
        assertSame(main, screen.currentMenu);
        assertEquals(List.of(), requests);
        assertNotEquals(-1, screen.loopState);
    }

    @Test
    public void demoKeepsToTheFirstLevels() throws Exception {
        loadEnglish();
        lang("demo", "1", "demoMsg__en", "Only in the full game");
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        choose(12);
        MenuList play = screen.currentMenu;

        // the special start is not in the demo; without a URL the message only goes back
        choose(138);
        MenuList message = screen.currentMenu;
        assertEquals("Only in the full game", ((MenuItem) message.items.elementAt(0)).data);
        // Without a demo URL the message has no left command, so -5 leaves it in place.
        assertNull(message.leftCommand);
        screen.sendToMenu(-5);
        assertSame(message, screen.currentMenu);
        screen.sendToMenu(-7);
        assertSame(main, screen.currentMenu);
        assertEquals(List.of(), requests);

        // past level 2 no stage starts
        Canvas2.currentLevelIndex = 3;
        screen.setCurrentMenu(play);
        choose(104);
        assertNull(Canvas2.game);
        assertEquals(3, screen.loopState);
        assertEquals("Only in the full game", ((MenuItem) screen.currentMenu.items.elementAt(0)).data);

        // up to level 2 it does
        Canvas2.currentLevelIndex = 2;
        screen.setCurrentMenu(play);
        choose(104);
        assertNotNull(Canvas2.game);
        assertEquals(4, screen.loopState);
        assertEquals(8, screen.currentMenu.menuId);
    }
}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Tests begin behind the protection: MicroEmulator's headless device as org.microemu.app.Headless
 * builds it, Engine's hash checks answering "no mismatch" (all else real), and the splash stage
 * set as Engine.run() leaves it. Each test gets a new GMIDlet, GameScreen and Engine.
 */
public abstract class MidpTest {
    /**
     * Static, so the emulator is built once per JVM and shared by every test.
     */
    private static Common emulator;
    static EmulatorContext context;

    protected MockedStatic<Engine> engineStatics;
    protected GMIDlet midlet;
    protected GameScreen screen;
    protected Engine engine;

    static void startHost() {
        if (emulator != null) {
            return;
        }
        // A context with no window: J2SE display and fonts, resources from the test class path,
        // and every platformRequest refused.
        context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MidpTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // Record stores kept in memory, so they last only as long as the JVM.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    @Before
    public void behindProtection() throws Exception {
        startHost();
        // Every static Engine method runs for real except those whose names start with
        // hashMismatch, which return false.
        engineStatics = Mockito.mockStatic(Engine.class, invocation ->
                invocation.getMethod().getName().startsWith("hashMismatch") ? Boolean.FALSE : invocation.callRealMethod());
        setStatic(Engine.class, "debugLevel", 1);
        setStatic(Engine.class, "tickCounter", 2048L);
        MIDletBridge.registerMIDletContext(new MIDletContext());
        midlet = new GMIDlet();
        midlet.initInstance();
        screen = new GameScreen(midlet);
        // as the loop's first step on its thread does
        Canvas2.screenWidth = screen.getWidth();
        Canvas2.screenHeight = screen.getHeight();
        GMIDlet.canvas = screen;
        engine = new Engine(screen);
    }

    @After
    public void closeStatics() {
        // Must be closed, because Mockito refuses a second static mock of Engine on the same
        // thread while one is open.
        engineStatics.close();
        // the next test of this class starts with no game and the default settings
        Canvas2.game = null;
        Canvas2.demoMode = false;
        Canvas2.debugEnabled = false;
        Canvas2.textViewerMode = false;
        Canvas2.languageCount = 0;
        Canvas2.settingsFlags = 5;
        Engine.tutorialActive = false;
        Engine.freeMode = false;
        GameScreen.currentData = null;
        GameScreen.savedData = null;
        GameScreen.campaignMode = false;
    }

    /** Puts a resource on the test class path, where Engine.getResource and getResourceAsStream find it. */
    static void resource(String name, byte[] bytes) throws IOException {
        // Written into the class-path root, so the file stays there for later tests until one
        // overwrites it.
        File file = new File(MidpTest.class.getResource("/").getPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Bytes in the formats the game's readers expect (DataInputStream). */
    static class Bytes extends DataOutputStream {
        Bytes() {
            super(new ByteArrayOutputStream());
        }

        Bytes strings(String... strings) throws IOException {
            // Each section is a short count followed by that many writeUTF strings, read back with
            // readShort and readUTF.
            writeShort(strings.length);
            for (String s : strings) {
                writeUTF(s);
            }
            return this;
        }

        byte[] bytes() {
            // out is the ByteArrayOutputStream handed to super.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** A section of n strings named prefix0 .. prefix(n-1). */
    static String[] named(String prefix, int n) {
        String[] strings = new String[n];
        for (int i = 0; i < n; i++) {
            strings[i] = prefix + i;
        }
        return strings;
    }

    /**
     * "/text__en.txt": section 0, the string table (s0 ...), then GameScreen's seven text tables
     * (t<table>_<index>), then the help and about sections 8 .. 11 (h<section>_<line>).
     */
    static byte[] englishTexts() throws IOException {
        // Section 0 holds 60 strings, s0..s59.
        Bytes b = new Bytes().strings(named("s", 60));
        for (int table = 0; table < 7; table++) {
            b.strings(named("t" + table + "_", 30));
        }
        for (int section = 8; section <= 11; section++) {
            b.strings(named("h" + section + "_", 3));
        }
        return b.bytes();
    }

    /** Loads the English texts as the loading screen does. */
    void loadEnglish() throws Exception {
        resource("text__en.txt", englishTexts());
        Canvas2.languageCodes = new String[] {"en"};
        // Index 0 selects "en" from languageCodes, which names the file text__en.txt.
        Canvas2.languageIndex = (byte) 0;
        Canvas2.loadTextResource();
    }

    /** Starts the stage as the loop does: initStage, then the frames that leave the loading menu. */
    void enter() {
        engine.initStage();
        for (int frame = 0; frame < 3; frame++) {
            engine.runFrame();
        }
    }

    /** One pass of the loop; its 70 ms frame wait is cut short (interrupted), nothing else. */
    void frame() {
        // With the flag set, the frame's sleep throws at once; Thread.interrupted then clears any
        // flag left so later waits run in full.
        Thread.currentThread().interrupt();
        engine.runFrame();
        Thread.interrupted();
    }

    /** One key press and release as the key handler passes them, with a frame between. */
    boolean press(int code) {
        engine.pressKey(code);
        // The frame between lets the game see the key held before it is released.
        boolean leave = engine.runFrame();
        engine.releaseKey(code);
        return leave;
    }

    /** Play (12), the puzzle alone (134), then the loop's step 4 and the game's first frames. */
    void startPuzzle() {
        choose(12);
        choose(134);
        // Works on Canvas2.game, the game that choose(134) created, not on the test's engine.
        Canvas2.game.initStage();
        screen.pendingKey = 0;
        screen.loopState = 5;
        for (int frame = 0; frame < 3; frame++) {
            Canvas2.game.runFrame();
        }
    }

    /** The main menu on screen, as after the start-up load. */
    void showMainMenu() throws Exception {
        loadEnglish();
        // State 2 shows a menu; the in-game tests expect 1 while the game is on screen.
        screen.state = 2;
        screen.setCurrentMenu(screen.createMenu(4, null));
        screen.loopState = 3;
    }

    /** Moves down the current menu to the item with this action and presses fire, as a player would. */
    void choose(int action) {
        MenuList menu = screen.currentMenu;
        // At most size() + 1 presses down, enough to pass every item; a null selection counts as
        // not yet found.
        for (int i = 0; i <= menu.items.size() && (menu.selectedItem == null || menu.selectedItem.action != action); i++) {
            screen.sendToMenu(-2);
        }
        assertEquals("selected action", action, menu.selectedItem.action);
        screen.sendToMenu(-5);
    }

    /** True once the MIDlet called notifyDestroyed. */
    static boolean destroyed(javax.microedition.midlet.MIDlet midlet) throws Exception {
        // MIDlet's private destroyed field, which notifyDestroyed sets.
        Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(midlet);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field of that class; otherwise an instance field declared
        // on the object's own class, not on a superclass.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared on the object's own class are found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}

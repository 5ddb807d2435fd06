import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** The start goes through the protection: nothing is mocked and there is no /_bb. */
public class StartTest {

    @Test
    public void withoutTheBbResourceTheMidletEndsAtTheSplash() throws Exception {
        // "--rms memory" keeps record stores in memory, so the run leaves no files.
        MidpTest.startHost();
        Common host = new Common(MidpTest.context);
        host.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "GMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        host.initMIDlet(true);

        // The splash found no /_bb and called notifyDestroyed: the host is back at its launcher.
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}

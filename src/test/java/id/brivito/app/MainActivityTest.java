/*
 * Checks that starting MainActivity registers both plugins. It also checks that discover resolves
 * with an empty list when there are no built-in services, no USB or Bluetooth printers, and
 * lanScan is off.
 */
package id.brivito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAndAnswersDiscover() throws Exception {
        Bridge bridge = new Bridge();
        assertNotNull(bridge.activity.getBridge().getPlugin("ThermalPrinter"));
        assertNotNull(bridge.activity.getBridge().getPlugin("CustomerDisplay"));

        assertEquals(0, bridge.resolved("ThermalPrinter", "discover", "{\"lanScan\":false}")
            .getJSONArray("printers").length());
    }
}

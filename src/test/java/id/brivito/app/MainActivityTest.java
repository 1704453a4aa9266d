package id.brivito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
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

        JSONObject answer = bridge.call("ThermalPrinter", "discover", "{\"lanScan\":false}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getJSONArray("printers").length());
    }
}

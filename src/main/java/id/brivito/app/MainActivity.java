/*
 * The app's starting activity: Capacitor's BridgeActivity with the two hardware plugins
 * registered before the bridge is created, so the web layer can call ThermalPrinter and
 * CustomerDisplay.
 */
package id.brivito.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ThermalPrinterPlugin.class);
        registerPlugin(CustomerDisplayPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

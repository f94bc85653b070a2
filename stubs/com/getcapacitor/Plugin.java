// Stand-in for the plugin runtime: the base of every plugin, tied to the bridge activity that
// loaded it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    private BridgeActivity bridge;

    void attach(BridgeActivity bridge) {
        this.bridge = bridge;
        load();
    }

    /** Called once the plugin is attached to its activity. */
    public void load() {
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    /** Starts an activity whose result comes back to this plugin's handleOnActivityResult. */
    protected void startActivityForResult(PluginCall call, Intent intent, int requestCode) {
        // The call is ignored here, whereas Capacitor saves it so it can be found again when the
        // result arrives.
        bridge.startActivityForResult(this, intent, requestCode);
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

/*
 * Starts the app as a Capacitor bridge activity whose web page can reach three native plugins:
 * secure storage, filesystem and camera.
 */
package digital.shinra.app;

import android.os.Bundle;

import app.camera.CameraPlugin;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.BridgeActivity;

import digital.shinra.app.security.ShinraSecureStoragePlugin;

/** The app's start: the bridge activity that hosts the web page and its native plugins. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShinraSecureStoragePlugin.class);
        registerPlugin(FilesystemPlugin.class);
        registerPlugin(CameraPlugin.class);
        // This comes after the registrations because the bridge is built here from the plugins
        // registered so far.
        super.onCreate(savedInstanceState);
    }
}

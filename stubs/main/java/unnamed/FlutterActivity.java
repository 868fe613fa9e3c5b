// Stand-in for the Flutter embedding (FlutterActivity), which no registry here serves.
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Activity that hosts the Flutter engine. onCreate creates the engine and hands it to
 * configureFlutterEngine, as the embedding does.
 */
public class FlutterActivity extends Activity {
    public FlutterFragment flutterFragment;
    public FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flutterEngine = new FlutterEngine();
        configureFlutterEngine(this.flutterEngine);
    }

    /**
     * Empty here, whereas the embedding's default registers the generated plugins unless the
     * engine came from the host.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }

    /**
     * The platform's fragment manager serves here.
     */
    public final FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}

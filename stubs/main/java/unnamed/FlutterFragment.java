// Stand-in for the Flutter embedding (FlutterFragment), which no registry here serves.
package unnamed;

import android.app.Fragment;

public class FlutterFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        /**
         * True when the engine came from the host, which then registers its plugins itself.
         */
        public boolean engineFromHost;
    }
}

// Stand-in for the Flutter embedding (FlutterEngine), which no registry here serves.
package unnamed;

public final class FlutterEngine {
    public final EngineContext engineContext = new EngineContext();
}

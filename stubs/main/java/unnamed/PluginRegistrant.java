// Stand-in for the Flutter embedding (GeneratedPluginRegistrant). The Flutter tool generates it
// from the Dart side's plugins, which are not part of this build, so it registers none.
package unnamed;

public final class PluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
    }
}

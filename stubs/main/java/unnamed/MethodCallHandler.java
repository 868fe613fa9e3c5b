// Stand-in for the Flutter embedding (MethodChannel.MethodCallHandler), which no registry here serves.
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCallData call, MethodResultSink result);
}

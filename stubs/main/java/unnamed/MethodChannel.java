// Stand-in for the Flutter embedding (MethodChannel), which no registry here serves.
package unnamed;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        this.messenger.setHandler(this.name, handler);
    }

    /**
     * The Dart side gives no reply here, so callback is never called.
     */
    public final void invokeMethod(String method, Object arguments, MethodResultSink callback) {
        this.messenger.send(this.name, new MethodCallData(method, arguments));
    }
}

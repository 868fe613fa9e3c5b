// Stand-in for the Flutter embedding (MethodChannel.Result), which no registry here serves.
package unnamed;

/**
 * This has no error method, unlike Flutter's MethodChannel.Result.
 */
public interface MethodResultSink {
    void success(Object value);

    void notImplemented();
}

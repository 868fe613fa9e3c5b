// Stand-in for the Flutter embedding (the engine's Dart executor), which no registry here serves.
package unnamed;

public final class EngineContext {
    public final BinaryMessenger messenger = new BinaryMessenger();
}

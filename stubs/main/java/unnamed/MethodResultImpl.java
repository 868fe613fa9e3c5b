// Stand-in for the Flutter embedding (the reply of one method call), which no registry here serves.
// It keeps the reply for the caller on the Dart side.
package unnamed;

public final class MethodResultImpl implements MethodResultSink {
    public boolean implemented = true;
    public Object value;

    @Override
    public final void success(Object value) {
        this.value = value;
    }

    @Override
    public final void notImplemented() {
        this.implemented = false;
    }
}

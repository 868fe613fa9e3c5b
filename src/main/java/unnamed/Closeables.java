/*
 * Closes a resource on an error path, so that a second failure from close cannot replace the
 * exception that is already being thrown.
 */
package unnamed;

import java.io.Closeable;

public final class Closeables {
    /**
     * Closes closeable after cause was thrown. A failure to close is added to cause as suppressed.
     */
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}

// Stand-in for the Flutter embedding (MethodCall), which no registry here serves.
package unnamed;

import java.util.Map;

public final class MethodCallData {
    public final String method;
    public final Object arguments;

    public MethodCallData(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key in the call's map of arguments, null without one.
     */
    public final Object argument(String key) {
        // Arguments that are not a Map throw ClassCastException here, even a JSONObject, which
        // Flutter's MethodCall reads the key from.
        return this.arguments == null ? null : ((Map<?, ?>) this.arguments).get(key);
    }
}

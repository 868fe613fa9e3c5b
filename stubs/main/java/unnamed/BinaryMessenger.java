// Stand-in for the Flutter embedding (BinaryMessenger), which no registry here serves. Where the
// engine would carry the calls to and from Dart, this one keeps them for the Dart side's part.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    public final Map<String, MethodCallHandler> handlers = new HashMap<>();
    /**
     * What the app sent to the Dart side, by channel name.
     */
    public final Map<String, List<MethodCallData>> sent = new HashMap<>();

    public final void setHandler(String channel, MethodCallHandler handler) {
        this.handlers.put(channel, handler);
    }

    public final void send(String channel, MethodCallData call) {
        this.sent.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
    }

    /**
     * A call from the Dart side: the channel's handler answers, and its reply is given back.
     */
    public final MethodResultImpl call(String channel, String method, Object arguments) {
        // Arguments are passed on here as Java objects with no codec, unlike the engine's
        // BinaryMessenger, which carries each message as encoded bytes.
        MethodResultImpl result = new MethodResultImpl();
        MethodCallHandler handler = this.handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCallData(method, arguments), result);
        }
        return result;
    }
}

package unnamed;

import java.io.IOException;

/**
 * One HTTP call of the client. A call for a web socket is opened with OkHttp's newWebSocket, not
 * executed here.
 */
public final class RealCall {
    public final HttpClient client;
    public final Request request;
    public final boolean forWebSocket;

    public RealCall(HttpClient client, Request request, boolean forWebSocket) {
        this.client = client;
        this.request = request;
        this.forWebSocket = forWebSocket;
    }

    public final Response execute() throws IOException {
        return new Response(this.client.client.newCall(this.request.request).execute());
    }
}

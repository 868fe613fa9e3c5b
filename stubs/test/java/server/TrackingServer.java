// Stand-in for the tracking server, which is outside this project: a small working server on
// MockWebServer, serving HTTPS on localhost. It holds users with their tokens, devices and
// geofences from a data file, opens sessions for their tokens and pushes text to open sockets.
package server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves its paths from fixed data: the session path checks only the token query parameter and
 * answers alike for any HTTP method, and sessions stay in memory with no way to end one, so a
 * session id stays valid while this object lives.
 */
public final class TrackingServer extends Dispatcher {
    private static final HeldCertificate CERTIFICATE = trustedCertificate();

    public final MockWebServer web = new MockWebServer();
    private final JSONArray users;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    public TrackingServer(String dataFile) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        this.users = new JSONObject(data).getJSONArray("users");
    }

    /**
     * A certificate for localhost, which the JVM trust store holds from then on, so the app's
     * clients, built later, trust this server.
     */
    private static HeldCertificate trustedCertificate() {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("localhost", certificate.certificate());
            Path file = Files.createTempFile("servidor", ".p12");
            try (OutputStream out = new FileOutputStream(file.toFile())) {
                store.store(out, "senha".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "senha");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return certificate;
    }

    public void start() throws IOException {
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build();
        this.web.useHttps(server.sslSocketFactory(), false);
        this.web.setDispatcher(this);
        this.web.start();
    }

    public void stop() throws IOException {
        this.web.shutdown();
    }

    /**
     * The app's host setting for this server.
     */
    public String host() {
        return "localhost:" + this.web.getPort();
    }

    /**
     * Sends text to every open socket, and says to how many.
     */
    public int push(String text) {
        int count = 0;
        for (WebSocket socket : this.sockets) {
            if (socket.send(text)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Closes every open socket from the server's side.
     */
    public void dropSockets() {
        for (WebSocket socket : this.sockets) {
            socket.close(1001, "Servidor reiniciando");
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            return answer(request);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/api/session")) {
            String token = request.getRequestUrl().queryParameter("token");
            for (int i = 0; i < this.users.length(); i++) {
                JSONObject user = this.users.getJSONObject(i);
                if (user.getString("token").equals(token)) {
                    String session = UUID.randomUUID().toString();
                    this.sessions.put(session, user);
                    JSONObject body = new JSONObject().put("id", user.get("id")).put("name", user.get("name"));
                    return new MockResponse()
                            .setHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly")
                            .setBody(body.toString());
                }
            }
            return new MockResponse().setResponseCode(401);
        }
        JSONObject user = sessionUser(request.getHeader("Cookie"));
        if (user == null) {
            return new MockResponse().setResponseCode(401);
        }
        // Only these three paths are served after login; any other path gives 404, and a user in
        // the data file without a devices or geofences array gives 500 through dispatch.
        switch (path) {
            case "/api/devices":
                return new MockResponse().setBody(user.getJSONArray("devices").toString());
            case "/api/geofences":
                return new MockResponse().setBody(user.getJSONArray("geofences").toString());
            case "/api/socket":
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        sockets.add(webSocket);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        sockets.remove(webSocket);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        sockets.remove(webSocket);
                    }
                });
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private JSONObject sessionUser(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String value = part.trim();
            if (value.startsWith("JSESSIONID=")) {
                return this.sessions.get(value.substring("JSESSIONID=".length()));
            }
        }
        return null;
    }
}

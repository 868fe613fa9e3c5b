package unnamed;

import java.io.Closeable;

import okhttp3.Headers;

public final class Response implements Closeable {
    public final okhttp3.Response response;
    public final int code;
    public final Headers headers;
    public final ResponseBody body;

    public Response(okhttp3.Response response) {
        this.response = response;
        this.code = response.code();
        this.headers = response.headers();
        this.body = response.body() == null ? null : new ResponseBody(response.body());
    }

    @Override
    public final void close() {
        this.response.close();
    }
}

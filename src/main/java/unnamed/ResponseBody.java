package unnamed;

import java.io.IOException;

public final class ResponseBody {
    public final okhttp3.ResponseBody body;

    public ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public final String string() throws IOException {
        return this.body.string();
    }
}

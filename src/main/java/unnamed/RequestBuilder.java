package unnamed;

public final class RequestBuilder {
    public final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

    /**
     * The int that callers pass is not used.
     */
    public RequestBuilder(int unused) {
    }

    public final RequestBuilder url(String url) {
        this.builder.url(url);
        return this;
    }

    public final RequestBuilder header(String name, String value) {
        this.builder.header(name, value);
        return this;
    }

    public final Request build() {
        return new Request(this.builder.build());
    }
}

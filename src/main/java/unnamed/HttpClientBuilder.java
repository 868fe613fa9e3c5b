package unnamed;

/**
 * Settings for HttpClient, in seconds. 0 means no timeout, or no pings.
 */
public final class HttpClientBuilder {
    public long connectTimeout;
    public long readTimeout;
    public long pingInterval;
}

package unnamed;

public final class ConfigReader {
    /**
     * Checks one duration in seconds for HttpClientBuilder and gives it back. A negative one is
     * refused with its name in the message.
     */
    public static long readLong(String name, long seconds) {
        if (seconds < 0L) {
            throw new IllegalArgumentException(name + " < 0");
        }
        return seconds;
    }
}

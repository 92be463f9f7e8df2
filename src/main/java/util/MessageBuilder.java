package util;

public final class MessageBuilder {
    /** A builder that starts with text, for the caller to append to. */
    public static StringBuilder of(String text) {
        // Returns a new builder each call; a null text throws NullPointerException.
        return new StringBuilder(text);
    }
}

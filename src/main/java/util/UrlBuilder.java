package util;

public final class UrlBuilder {
    /** The server's base address followed by the query, such as "?action=...". */
    public static String build(String base, String query) {
        // No separator is added: "b/" and "?a=1" give "b/?a=1".
        return base + query;
    }
}

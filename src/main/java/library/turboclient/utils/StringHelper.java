package library.turboclient.utils;

public final class StringHelper {

    /**
     * Joins path parts with one "/" between them: join("/", "a") is "/a", join("/a/", "/b") is "/a/b".
     */
    public static String join(String... parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            // The first non-empty part is kept as it is, with or without a leading slash; empty
            // leading parts are skipped.
            if (path.length() == 0) {
                path.append(part);
                continue;
            }
            boolean endsWithSlash = path.charAt(path.length() - 1) == '/';
            boolean startsWithSlash = part.startsWith("/");
            // Only one slash is dropped, so "/a/" and "//b" give "/a//b". An empty later part adds
            // a trailing "/".
            if (endsWithSlash && startsWithSlash) path.append(part.substring(1));
            else if (endsWithSlash || startsWithSlash) path.append(part);
            else path.append('/').append(part);
        }
        return path.toString();
    }
}

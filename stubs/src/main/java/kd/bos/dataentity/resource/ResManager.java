// Stands in for the platform's resource manager: returns the given text, formatted with args when given.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        // Ignores key and project; nothing is translated.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}

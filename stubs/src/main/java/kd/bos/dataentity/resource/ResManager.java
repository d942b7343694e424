// Stand-in for the host platform: localized texts; returns the given text with %1, %1$s and so on
// replaced by the arguments.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)(\\$s)?");

    /**
     * This stub ignores resourceId and projectId and returns the given text, while the platform
     * looks up localized text.
     */
    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        return loadResFormat(text, resourceId, projectId, args);
    }

    public static String loadResFormat(String text, String resourceId, String projectId, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1)) - 1;
            String replacement = index < args.length ? String.valueOf(args[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

package hivemq.mongodb.util;

import org.jetbrains.annotations.NotNull;

public class TopicFilterValidator {
    private static final char @NotNull[] sharePrefix = "$share".toCharArray();
    private static final int sharePrefixLength = sharePrefix.length;

    public static boolean isValidTopicFilter(final @NotNull String input) {

        if (input.isEmpty()) {
            return false;
        }

        if (input.contains("\u0000")) {
            return false;
        }

        boolean hasSharePrefix = false;

        char prev = input.charAt(0);

        int length = input.length();
        int sharePrefixCounter = (prev == sharePrefix[0]) ? 1 : -1;

        for (int i = 1; i < length; i++) {
            final char curr = input.charAt(i);

            if (i < sharePrefixLength && curr == sharePrefix[i]) {
                sharePrefixCounter++;
            }
            if (i == sharePrefixLength && sharePrefixCounter == sharePrefixLength && curr == '/') {
                hasSharePrefix = true;
            }

            // Shared subscriptions are not accepted as topic filters
            if (hasSharePrefix) {
                return false;
            }

            // Ends with "/#", a valid multi-level wildcard
            if (i == length - 1 && curr == '#' && prev == '/') {
                return true;
            }

            // '#' must be the final character
            // "sport/tennis/#/ranking"
            // "sport/#" (covered above)
            if (prev == '#') {
                return false;
            }

            // "sport/tennis#"
            if (curr == '#' && i == length - 1) {
                return false;
            }

            // single-level wildcards must be an entire level
            // "sport+"
            if (curr == '+' && prev != '/') {
                return false;
            }
            // "sport+/tennis"
            if (prev == '+' && curr != '/') {
                return false;
            }

            prev = curr;
        }

        return true;
    }
}

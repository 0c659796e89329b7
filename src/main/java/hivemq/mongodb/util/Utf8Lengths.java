package hivemq.mongodb.util;

import com.google.common.base.Utf8;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/// Calculates how many bytes it takes to encode a string as UTF-8.
public final class Utf8Lengths {

    /// Calculates how many bytes a given String would have in UTF-8 encoding, i.e., the number of
    /// bytes [String#getBytes(java.nio.charset.Charset)] would produce for [StandardCharsets#UTF_8].
    ///
    /// @param sequence the string to calculate the length in UTF-8 encoding
    /// @return The number of bytes needed to represent the given string in UTF-8 encoding.
    public static int encodedUtf8Length(final @NotNull String sequence) {
        // Guava throws IllegalArgumentException on unpaired surrogates. The JDK encoder replaces
        // them instead, so the fallback returns the getBytes length.
        try {
            return Utf8.encodedLength(sequence);
        } catch (final RuntimeException e) {
            // fall back to encoding the string with the JDK
            return sequence.getBytes(StandardCharsets.UTF_8).length;
        }
    }
}

/*
 * Checks that OptionReader returns the default when a value is absent, is not an integer ("1.5"),
 * or does not fit an int: 3000000000 exceeds 2147483647, yet getLong accepts it. Durations are
 * read as plain milliseconds, so the ISO form "PT1S" also falls back.
 */
package app.settings;

import com.google.common.collect.ImmutableMap;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OptionReaderTest {

    @Test
    void absentMalformedAndOutOfRangeValues_fallBackToDefaults_durationsInMilliseconds() {
        final OptionReader reader = new OptionReader(ImmutableMap.of(
                "int", "3000000000", "long", "3000000000", "bad", "1.5", "duration", "1500", "iso", "PT1S"));
        assertEquals(7, reader.getInt("int", 7));
        assertEquals(3_000_000_000L, reader.getLong("long", 7));
        assertEquals(7, reader.getInt("bad", 7));
        assertEquals(7, reader.getInt("absent", 7));
        assertEquals(Duration.ofMillis(1500), reader.getDuration("duration", Duration.ZERO));
        assertEquals(Duration.ZERO, reader.getDuration("iso", Duration.ZERO));
    }
}

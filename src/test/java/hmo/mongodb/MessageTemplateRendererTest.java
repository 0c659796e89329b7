/*
 * Renders PUBLISH packets from Fixtures.publish, which passes 7 and 1700000000123 to every packet,
 * through document templates and compares the resulting text. One template uses every built-in
 * variable plus two user-property variables and is filled once from a full packet and once from a
 * packet with only a topic. The other checks that each value is inserted only once and is escaped
 * when it lands inside a JSON string of the template.
 */
package hmo.mongodb;

import app.route.DocumentTemplate;

import com.google.common.collect.ImmutableSet;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Fixtures.publish;

class MessageTemplateRendererTest {

    /**
     * The allowed variables are the built-in ones plus two named user properties, of which only
     * device is set in the test packet, so none shows how an absent property renders.
     */
    private static final DocumentTemplate TEMPLATE = new DocumentTemplate("q=${mqtt-qos}|t=${mqtt-topic}|" +
            "p=${mqtt-payload-utf8}|p64=${mqtt-payload-base64}|r=${mqtt-retain}|id=${mqtt-packet-id}|" +
            "f=${mqtt-payload-format-indicator}|rt=${mqtt-response-topic}|c=${mqtt-correlation-data-utf8}|" +
            "c64=${mqtt-correlation-data-base64}|u=${mqtt-user-properties-json}|ms=${timestamp-ms}|" +
            "iso=${timestamp-iso-8601}|dev=${mqtt-user-properties$device}|none=${mqtt-user-properties$none}",
            ImmutableSet.<String>builder().addAll(DocumentTemplate.BUILT_IN_VARIABLES)
                    .add("mqtt-user-properties$device", "mqtt-user-properties$none").build());

    @Test
    void render_fillsEveryVariable_andEmptyValuesForAbsentFields() {
        final MessageTemplateRenderer renderer = new MessageTemplateRenderer();
        // QoS 2 renders as EXACTLY_ONCE, user properties as a JSON array of name/value pairs in
        // the order given, and the timestamp both as milliseconds and as ISO 8601 with
        // milliseconds in UTC.
        assertEquals("q=EXACTLY_ONCE|t=a/b|p=héllo|p64=aMOpbGxv|r=true|id=7|f=UTF_8|rt=resp|c=corr|c64=Y29ycg==|" +
                        "u=[{\"name\":\"device\",\"value\":\"d1\"},{\"name\":\"unit\",\"value\":\"C\"}]|" +
                        "ms=1700000000123|iso=2023-11-14T22:13:20.123Z|dev=d1|none=",
                renderer.render(publish("{\"topic\": \"a/b\", \"qos\": 2, \"payload\": \"héllo\", \"retain\": true, " +
                        "\"responseTopic\": \"resp\", \"correlationData\": \"corr\", \"payloadFormatIndicator\": \"UTF_8\", " +
                        "\"userProperties\": {\"device\": \"d1\", \"unit\": \"C\"}}"), TEMPLATE));
        // Absent fields render empty, except QoS, which falls back to AT_MOST_ONCE, retain, which
        // gives false, and user properties, which give an empty array.
        assertEquals("q=AT_MOST_ONCE|t=t|p=|p64=|r=false|id=7|f=|rt=|c=|c64=|u=[]|" +
                        "ms=1700000000123|iso=2023-11-14T22:13:20.123Z|dev=|none=",
                renderer.render(publish("{\"topic\": \"t\"}"), TEMPLATE));
    }

    @Test
    void render_insertsValuesOnce_escapedInsideTheTemplatesStrings() {
        final DocumentTemplate template = new DocumentTemplate(
                "{\"t\": \"${mqtt-topic}\", \"dev\": \"${mqtt-user-properties$device}\", \"reading\": ${mqtt-payload-utf8}}",
                ImmutableSet.of("mqtt-topic", "mqtt-payload-utf8", "mqtt-user-properties$device"));
        // The device value keeps its quotes and backslash after parsing, so they were escaped
        // inside the template's string; the payload stands outside quotes and becomes a nested
        // document, and the ${mqtt-topic} inside it stays literal, so inserted values are not
        // scanned again.
        assertEquals(new Document("t", "a").append("dev", "hall \"B\" C:\\2").append("reading", new Document("note", "set ${mqtt-topic}")),
                Document.parse(new MessageTemplateRenderer().render(publish("{\"topic\": \"a\", " +
                        "\"payload\": \"{\\\"note\\\": \\\"set ${mqtt-topic}\\\"}\", " +
                        "\"userProperties\": {\"device\": \"hall \\\"B\\\" C:\\\\2\"}}"), template)));
    }
}

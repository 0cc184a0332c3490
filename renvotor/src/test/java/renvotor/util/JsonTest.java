package renvotor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void absentKeysWrongKindsAndIndexesGiveDefaults() {
        Json j = Json.parse("{\"a\":{\"b\":[1,\"x\"]},\"o\":{},\"n\":null}");
        assertEquals("d", j.get("nope").get("b").get(3).string("d"));
        assertEquals(7, j.get("a").get("b").get(5).asInt(7));
        assertEquals(9, j.get("a").get("b").get(1).asInt(9));
        assertEquals("def", j.get("o").string("def"));
        assertEquals("def", j.get("n").string("def"));
        assertEquals(null, j.get("a").string(null));
        assertFalse(j.get("nope").exists());
        assertTrue(j.get("n").exists());
        assertFalse(j.get("a").iterator().hasNext());
        assertEquals(List.of(), j.get("nope").strings());
        assertEquals(List.of("x"), j.get("a").get("b").get(1).strings());
        assertEquals(0, j.get("nope").size());
    }

    @Test
    void numbersKeepTheirPrecisionAndIntegralsPrintWithoutFraction() {
        Json j = Json.parse("{\"t\":9007199254740993,\"s\":\"42\"}");
        assertEquals(9007199254740993L, j.get("t").asLong(0));
        assertEquals(42, j.get("s").asInt(0));
        Json out = Json.object().put("max", Long.MAX_VALUE).put("d", 2.0).put("f", 0.1)
                .put("boxed", Long.valueOf(1_734_430_000_123L)).put("i", 3);
        assertEquals("{\"max\":9223372036854775807,\"d\":2,\"f\":0.1,\"boxed\":1734430000123,\"i\":3}", out.toString());
        assertEquals(Long.MAX_VALUE, Json.parse(out.pretty()).get("max").asLong(0));
    }

    @Test
    void textSurvivesEscapingAndBadInputThrowsUnchecked() {
        String text = "«лапки» \"q\" \\ \n\t\u0001 😀";
        Json j = Json.object().put("t", text).put("list", Json.array().add("a").add(1).add(true));
        assertFalse(j.toString().contains("\n"));
        assertEquals(text, Json.parse(j.toString()).get("t").string(""));
        assertEquals(j.toString(), Json.parse(j.pretty()).toString());
        assertEquals("bare", Json.parse("\"bare\"").string(""));
        assertThrows(RuntimeException.class, () -> Json.parse("{\"a\":}"));
        assertThrows(RuntimeException.class, () -> Json.parse("[1] 2"));
    }
}

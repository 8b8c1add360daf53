package com.melvatro.browser.chrome;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonUtilTest {

    @Test
    void quoteAndParseKeepEveryCharacter() {
        String text = "a\"b\\c/\n\t\u0001\u00e9\ud83d\ude00";
        assertEquals("\"a\\\"b\\\\c/\\u000a\\u0009\\u0001\u00e9\ud83d\ude00\"", JsonUtil.quote(text));
        assertEquals(text, JsonUtil.parse(JsonUtil.quote(text)));
        assertEquals("\u00e9\ud83d\ude00/\b\f\n\r\t", JsonUtil.parse("\"\\u00e9\\ud83d\\ude00\\/\\b\\f\\n\\r\\t\""));
    }

    @Test
    void parseNestsAndTypesNumbers() {
        Object msg = JsonUtil.parse(" {\"id\": 7, \"result\": {\"list\": [1, -2.5, 3e2, 12345678901234567890,"
                + " true, false, null, {}, []], \"s\": \"x\"}} ");
        assertEquals(7, ((Number) JsonUtil.getValue(msg, "id")).intValue());
        List<?> list = (List<?>) JsonUtil.getValue(msg, "result", "list");
        assertEquals(Arrays.asList(1L, -2.5, 300.0, 1.2345678901234567E19, true, false, null), list.subList(0, 7));
        assertEquals(0, ((Map<?, ?>) list.get(7)).size());
        assertEquals(0, ((List<?>) list.get(8)).size());
        assertEquals("x", JsonUtil.getString(msg, "result", "s"));
        assertNull(JsonUtil.getString(msg, "id"));
        assertNull(JsonUtil.getValue(msg, "result", "s", "deeper"));
        assertThrows(IllegalArgumentException.class, () -> JsonUtil.parse("{\"a\" 1}"));
        assertThrows(RuntimeException.class, () -> JsonUtil.parse("[1, 2"));
    }
}

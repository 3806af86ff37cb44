package jdeserialize;

import java.util.HashMap;
import java.util.List;

/**
 * An item parsed from the stream. The formatting map gives the strings that the
 * rendering puts around its tokens (indent, lineBreak, classCol, fieldCol, valCol,
 * keywordCol and closeTagCol).
 */
public interface content {
    String toJson(String indent, String name, HashMap<String, String> formatting, boolean comma);

    // indent, the member's key, the text, the closing tags of the indent and a line break
    static String line(String indent, String name, String text, HashMap<String, String> formatting, boolean comma) {
        String close = formatting.get("closeTagCol");
        String key = (name == null) ? "" : "\"" + formatting.get("fieldCol") + name + close + "\": ";
        return indent + key + text + (comma ? "," : "")
             + close.repeat(indent.length() / formatting.get("indent").length()) + formatting.get("lineBreak");
    }

    // the text JSON-escaped, and HTML-escaped where the formatting is markup
    static String quote(String text, String color, HashMap<String, String> formatting) {
        boolean markup = !formatting.get("closeTagCol").isEmpty();
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (markup && (c == '<' || c == '>' || c == '&')) {
                escaped.append("&#").append((int) c).append(';');
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return "\"" + formatting.get(color) + escaped + formatting.get("closeTagCol") + "\"";
    }

    // a field's or an element's value: a parsed item, a boxed primitive or null
    static String value(Object value, String indent, String name, HashMap<String, String> formatting, boolean comma) {
        if (value instanceof content) {
            return ((content) value).toJson(indent, name, formatting, comma);
        }
        String text;
        if (value == null || value instanceof Boolean) {
            text = formatting.get("keywordCol") + value + formatting.get("closeTagCol");
        } else if (value instanceof Character || !Double.isFinite(((Number) value).doubleValue())) {
            text = quote(value.toString(), "valCol", formatting);
        } else {
            text = formatting.get("valCol") + value + formatting.get("closeTagCol");
        }
        return line(indent, name, text, formatting, comma);
    }

    static String list(List<Object> values, String indent, String name, HashMap<String, String> formatting, boolean comma) {
        StringBuilder json = new StringBuilder(line(indent, name, "[", formatting, false));
        for (int i = 0; i < values.size(); i++) {
            json.append(value(values.get(i), indent + formatting.get("indent"), null, formatting, i < values.size() - 1));
        }
        return json.append(line(indent, null, "]", formatting, comma)).toString();
    }
}

/*
 * Holds a deserialized string and renders it as a quoted, escaped JSON string; enumobj reuses it
 * with the constant's name as the value.
 */
package jdeserialize;

import java.util.HashMap;

public class stringobj implements content {
    public String value;

    public stringobj(String value) {
        this.value = value;
    }

    @Override
    public String toJson(String indent, String name, HashMap<String, String> formatting, boolean comma) {
        return content.line(indent, name, content.quote(value, "valCol", formatting), formatting, comma);
    }
}

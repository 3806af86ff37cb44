/*
 * Holds one deserialized object as parallel lists of field names and values, plus the items its
 * classes wrote as custom data, and renders it as a JSON object. A flag set during rendering
 * breaks reference cycles.
 */
package jdeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** An object: its fields' values from the topmost superclass down, and the custom data its classes wrote. */
public class instance implements content {
    public classdesc desc;
    public List<String> fields = new ArrayList<>();
    public List<Object> values = new ArrayList<>();
    public List<Object> annotations = new ArrayList<>();
    private boolean rendering;

    public instance(classdesc desc) {
        this.desc = desc;
    }

    @Override
    public String toJson(String indent, String name, HashMap<String, String> formatting, boolean comma) {
        // The flag is set only while this object's own render runs, so reaching it again through
        // its own fields (a field pointing back to itself) prints "@ref" and the class name
        // instead of recursing without end.
        if (rendering) {
            return content.line(indent, name, content.quote("@ref " + desc.name, "valCol", formatting), formatting, comma);
        }
        rendering = true;
        String json = render(indent, name, formatting, comma);
        // Clearing the flag afterwards lets a second, non-cyclic reference to the same object
        // render in full again, as two fields sharing one Person both do.
        rendering = false;
        return json;
    }

    protected String render(String indent, String name, HashMap<String, String> formatting, boolean comma) {
        String inner = indent + formatting.get("indent");
        boolean more = !annotations.isEmpty();
        StringBuilder json = new StringBuilder(content.line(indent, name, "{", formatting, false));
        // The class member needs a trailing comma whenever any field or the annotations list
        // follows it.
        json.append(content.line(inner, "class", content.quote(desc.name, "classCol", formatting), formatting, more || !fields.isEmpty()));
        for (int i = 0; i < fields.size(); i++) {
            // values.get(i) belongs to fields.get(i). Only the last field drops its comma, and
            // only when no annotations list comes after it.
            json.append(content.value(values.get(i), inner, fields.get(i), formatting, more || i < fields.size() - 1));
        }
        if (more) {
            json.append(content.list(annotations, inner, "annotations", formatting, false));
        }
        return json.append(content.line(indent, null, "}", formatting, comma)).toString();
    }
}

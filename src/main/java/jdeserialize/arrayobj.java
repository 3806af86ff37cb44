package jdeserialize;

import java.util.HashMap;

/** An array: its values are boxed primitives, or items and nulls. */
public class arrayobj extends instance {
    public arrayobj(classdesc desc) {
        super(desc);
    }

    @Override
    protected String render(String indent, String name, HashMap<String, String> formatting, boolean comma) {
        return content.list(values, indent, name, formatting, comma);
    }
}

package jdeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A class descriptor; as an item (TC_CLASSDESC, or TC_CLASS, the class object) it renders as its class name. */
public class classdesc implements content {
    public static final int SC_WRITE_METHOD = 0x01;
    public static final int SC_EXTERNALIZABLE = 0x04;
    public static final int SC_BLOCK_DATA = 0x08;

    public String name;
    public int flags;
    public List<Character> types = new ArrayList<>();
    public List<String> fields = new ArrayList<>();
    public classdesc superclass;

    @Override
    public String toJson(String indent, String name, HashMap<String, String> formatting, boolean comma) {
        return content.line(indent, name, content.quote(this.name, "classCol", formatting), formatting, comma);
    }
}

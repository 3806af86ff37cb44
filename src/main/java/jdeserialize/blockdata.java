package jdeserialize;

import java.util.HashMap;
import java.util.HexFormat;

/** Raw bytes of block data, rendered as a hex string. */
public class blockdata implements content {
    public byte[] data;

    public blockdata(byte[] data) {
        this.data = data;
    }

    @Override
    public String toJson(String indent, String name, HashMap<String, String> formatting, boolean comma) {
        return content.line(indent, name, content.quote(HexFormat.of().formatHex(data), "valCol", formatting), formatting, comma);
    }
}

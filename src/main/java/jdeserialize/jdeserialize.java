/*
 * Turns a Java serialization stream into a tree of content items. The constructor checks the
 * stream header, then reads top-level items until the buffer is used up, and read dispatches each
 * one on its type code. Every item that takes a handle is appended to handles in stream order, so
 * a reference's number minus BASE_HANDLE indexes that list. The place of each handle call inside
 * the readers must therefore match where the writer assigns handles.
 */
package jdeserialize;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Parses a stream written by ObjectOutputStream (Java Object Serialization Specification, chapter 6). */
public class jdeserialize {
    /**
     * First handle number of a stream; a reference to 0x7e0003 resolves to handles.get(3).
     */
    private static final int BASE_HANDLE = 0x7e0000;

    private DataInputStream in;
    private List<content> handles = new ArrayList<>();
    private List<content> contents = new ArrayList<>();

    public jdeserialize(byte[] buffer) throws IOException {
        in = new DataInputStream(new ByteArrayInputStream(buffer));
        // The || stops after a wrong magic number without reading the version; any pair other than
        // 0xaced, 5 is rejected.
        if (in.readUnsignedShort() != 0xaced || in.readUnsignedShort() != 5) {
            throw new IOException("not a serialized object stream");
        }
        // available() on a byte-array stream is the count of unread bytes, so the loop ends
        // exactly at the buffer's end; an item cut short throws EOFException partway through.
        while (in.available() > 0) {
            contents.add(readNext());
        }
    }

    public List<content> getContent() {
        return contents;
    }

    private content readNext() throws IOException {
        return read(in.readUnsignedByte());
    }

    private content read(int typeCode) throws IOException {
        switch (typeCode) {
            case 0x70: // TC_NULL
                return null;
            case 0x71: // TC_REFERENCE
                // A handle number past the list's end throws IndexOutOfBoundsException, not
                // IOException.
                return handles.get(in.readInt() - BASE_HANDLE);
            case 0x72: // TC_CLASSDESC
            case 0x7d: // TC_PROXYCLASSDESC
                return readClassDesc(typeCode == 0x7d);
            case 0x73: // TC_OBJECT
                return readObject();
            case 0x74: // TC_STRING
                return handle(new stringobj(in.readUTF()));
            case 0x7c: // TC_LONGSTRING
                return handle(new stringobj(readLongUTF()));
            case 0x75: // TC_ARRAY
                // The array takes its handle before its elements are read, so elements referring
                // back to it resolve. The element type is the second character of the class name:
                // "[I" gives 'I', "[Ljava.lang.Object;" gives 'L', and "[[I" gives '[', read as a
                // nested item.
                arrayobj array = handle(new arrayobj((classdesc) readNext()));
                for (int i = in.readInt(); i > 0; i--) {
                    array.values.add(readValue(array.desc.name.charAt(1)));
                }
                return array;
            case 0x7e: // TC_ENUM
                enumobj constant = handle(new enumobj((classdesc) readNext()));
                // The constant's name arrives as its own string item and takes the handle after
                // the enum's.
                constant.value = ((stringobj) readNext()).value;
                return constant;
            case 0x76: // TC_CLASS
                // The descriptor read next takes its own handle inside readClassDesc, and the
                // class object then takes another, so the same classdesc sits in handles twice.
                return handle(readNext());
            case 0x77: // TC_BLOCKDATA
            case 0x7a: // TC_BLOCKDATALONG
                // Short block data has an unsigned one-byte length (0 to 255), the long form a
                // four-byte int. Neither takes a handle.
                byte[] data = new byte[(typeCode == 0x77) ? in.readUnsignedByte() : in.readInt()];
                in.readFully(data);
                return new blockdata(data);
            case 0x79: // TC_RESET
                // Clearing the table restarts numbering, so the next handled item again gets
                // 0x7e0000.
                handles.clear();
                return null;
            case 0x7b: // TC_EXCEPTION
                handles.clear();
                content exception = readNext();
                // The table is cleared both before and after the thrown object, so neither the
                // items preceding it nor those inside it can be referenced afterwards.
                handles.clear();
                return exception;
            default:
                throw new IOException("unknown type code 0x" + Integer.toHexString(typeCode));
        }
    }

    private <T extends content> T handle(T item) {
        handles.add(item);
        return item;
    }

    private classdesc readClassDesc(boolean proxy) throws IOException {
        classdesc desc = new classdesc();
        if (proxy) {
            // A proxy descriptor takes its handle before its interface names. For a plain class
            // the handle comes after the name and serialVersionUID but before the field names and
            // field class strings, which take later handles.
            handle(desc);
            String[] interfaces = new String[in.readInt()];
            for (int i = 0; i < interfaces.length; i++) {
                interfaces[i] = in.readUTF();
            }
            // For example, one interface gives "Proxy[java.lang.Runnable]".
            desc.name = "Proxy" + Arrays.toString(interfaces);
        } else {
            desc.name = in.readUTF();
            in.readLong(); // serialVersionUID
            handle(desc);
            desc.flags = in.readUnsignedByte();
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                char type = (char) in.readUnsignedByte();
                desc.types.add(type);
                desc.fields.add(in.readUTF());
                if (type == '[' || type == 'L') {
                    // The type string is read only so that its handle is counted; its value is
                    // dropped.
                    readNext(); // the field's class name
                }
            }
        }
        // Class annotation items are read up to the end marker and discarded.
        readAnnotations(new ArrayList<>()); // the class annotation
        // The superclass arrives as a new descriptor, a reference, or TC_NULL, which gives null
        // and ends the chain.
        desc.superclass = (classdesc) readNext();
        return desc;
    }

    private instance readObject() throws IOException {
        // The object takes its handle before any field value is read, so a field referring back to
        // it finds it.
        instance object = handle(new instance((classdesc) readNext()));
        if ((object.desc.flags & classdesc.SC_EXTERNALIZABLE) != 0) {
            // Without the block-data flag, externalizable data has no end marker that this reader
            // could skip to.
            if ((object.desc.flags & classdesc.SC_BLOCK_DATA) == 0) {
                throw new IOException("externalizable data of protocol version 1");
            }
            // With block data, whatever writeExternal wrote, up to the end marker, becomes the
            // annotations.
            readAnnotations(object.annotations);
            return object;
        }
        List<classdesc> hierarchy = new ArrayList<>();
        for (classdesc desc = object.desc; desc != null; desc = desc.superclass) {
            // Inserting at index 0 puts the topmost superclass first, so its fields precede the
            // subclass's, as in base before b.
            hierarchy.add(0, desc);
        }
        for (classdesc desc : hierarchy) {
            for (int i = 0; i < desc.fields.size(); i++) {
                object.fields.add(desc.fields.get(i));
                object.values.add(readValue(desc.types.get(i)));
            }
            // A class with its own writeObject follows its fields with extra items up to
            // TC_ENDBLOCKDATA. Every class's extras go into the one annotations list; ArrayList,
            // for example, adds a block holding its size and then its elements.
            if ((desc.flags & classdesc.SC_WRITE_METHOD) != 0) {
                readAnnotations(object.annotations);
            }
        }
        return object;
    }

    // items up to TC_ENDBLOCKDATA
    private void readAnnotations(List<Object> annotations) throws IOException {
        // 0x78 is TC_ENDBLOCKDATA; it ends the list and is not stored.
        for (int typeCode = in.readUnsignedByte(); typeCode != 0x78; typeCode = in.readUnsignedByte()) {
            annotations.add(read(typeCode));
        }
    }

    private Object readValue(char type) throws IOException {
        switch (type) {
            case 'B': return in.readByte();
            case 'C': return in.readChar();
            case 'D': return in.readDouble();
            case 'F': return in.readFloat();
            case 'I': return in.readInt();
            case 'J': return in.readLong();
            case 'S': return in.readShort();
            case 'Z': return in.readBoolean();
            case '[':
            // Object and array fields hold a full item, which may be a new object, a reference or
            // null.
            case 'L': return readNext();
            default: throw new IOException("unknown field type " + type);
        }
    }

    // modified UTF-8 of any length
    private String readLongUTF() throws IOException {
        byte[] bytes = new byte[(int) in.readLong()];
        in.readFully(bytes);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c >= 0xe0) {
                // Decodes a three-byte group, e.g. e2 82 ac: 0x2<<12 | 0x02<<6 | 0x2c = 0x20ac. A
                // two-byte group works alike: c3 a9 gives 0x03<<6 | 0x29 = 0xe9. Surrogate halves
                // arrive as separate three-byte groups, so appending one char each rebuilds the
                // pair.
                c = (c & 0x0f) << 12 | (bytes[++i] & 0x3f) << 6 | (bytes[++i] & 0x3f);
            } else if (c >= 0xc0) {
                c = (c & 0x1f) << 6 | (bytes[++i] & 0x3f);
            }
            text.append((char) c);
        }
        return text.toString();
    }
}

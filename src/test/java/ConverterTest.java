/*
 * Checks Converter against streams made by ObjectOutputStream, read from temp files or from a
 * database row. serialize produces the bytes, and convert starts a converter, gives it the input
 * and waits for the HTML and JSON passed to completed. values splits output holding several
 * top-level items back into JSON values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.Database;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;

class Person implements Serializable {
    int age = 30;
    String name = "Jan";
    int[] marks = {1, 2};
    Person boss;
}

class ConverterTest {
    /**
     * Members appear in the stream's field order: primitive fields first, then object fields, each
     * group sorted by name, hence age, boss, marks, name. Plain formatting indents with a tab and
     * ends lines with a newline.
     */
    static final String PERSON = "{\n\t\"class\": \"Person\",\n\t\"age\": 30,\n\t\"boss\": null,\n\t\"marks\": [\n\t\t1,\n\t\t2\n\t],\n\t\"name\": \"Jan\"\n}\n";

    interface Writer {
        void write(ObjectOutputStream out) throws IOException;
    }

    static byte[] serialize(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            writer.write(out);
        }
        return bytes.toByteArray();
    }

    // the html and json that the Converter hands to completed
    static String[] convert(File file, Database.DB_Messenger query) throws InterruptedException {
        // The queue passes the result from the converter's thread to the test thread.
        BlockingQueue<String[]> results = new LinkedBlockingQueue<>();
        Converter converter = new Converter(new IConversionResults() {
            public void loadingInputFileError() {
            }

            public void completed(String html, String json) {
                results.add(new String[] {html, json});
            }
        });
        converter.start();
        converter.setInput(file, query);
        // poll gives null after ten seconds without a result, so a conversion that never completes
        // fails the caller instead of hanging.
        String[] result = results.poll(10, TimeUnit.SECONDS);
        converter.end();
        return result;
    }

    static String[] convert(byte[] stream) throws Exception {
        File file = File.createTempFile("stream", ".data");
        file.deleteOnExit();
        Files.write(file.toPath(), stream);
        return convert(file, null);
    }

    static List<Object> values(String json) {
        JSONTokener tokener = new JSONTokener(json);
        List<Object> values = new ArrayList<>();
        // nextClean returns 0 at the end of input. back() pushes the peeked character back so that
        // nextValue reads the whole value.
        while (tokener.nextClean() != 0) {
            tokener.back();
            values.add(tokener.nextValue());
        }
        return values;
    }

    static class Base implements Serializable {
        int base = 1;
    }

    /**
     * Covers each primitive type, a superclass field, null, escapes, a shared object, arrays, an
     * enum, a class object and a cycle.
     */
    static class Graph extends Base {
        byte b = -1;
        char c = '"';
        double d = 0.5;
        /**
         * Not finite, so the value is written as the quoted string "Infinity".
         */
        float f = Float.POSITIVE_INFINITY;
        /**
         * 1L << 40 is 1099511627776; it prints as a plain number.
         */
        long l = 1L << 40;
        short s = 7;
        boolean z = true;
        /**
         * The characters a, backslash, b and newline, expected in the JSON as a\\b\n.
         */
        String text = "a\\b\n";
        Object none;
        Person person = new Person();
        /**
         * Same object as person, so the stream holds a reference; the JSON still shows it in full
         * a second time.
         */
        Person again = person;
        int[] ints = {3};
        Object[] objects = {"x", null};
        TimeUnit unit = TimeUnit.SECONDS;
        Class<?> type = String.class;
        Graph self = this;
    }

    static class External implements Externalizable {
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(7);
            // The int goes into block data, shown as hex "00000007", and is followed by "x" before
            // the end marker.
            out.writeObject("x");
        }

        public void readExternal(ObjectInput in) {
        }
    }

    @Test
    void convertsAnObject() throws Exception {
        assertEquals(PERSON, convert(serialize(out -> out.writeObject(new Person())))[1]);
    }

    @Test
    void convertsAnObjectGraph() throws Exception {
        String json = convert(serialize(out -> out.writeObject(new Graph())))[1];
        JSONObject expected = new JSONObject("""
            {"class": "ConverterTest$Graph", "base": 1, "b": -1, "c": "\\"", "d": 0.5, "f": "Infinity",
             "l": 1099511627776, "s": 7, "z": true, "none": null, "text": "a\\\\b\\n", "ints": [3], "objects": ["x", null],
             "unit": "SECONDS", "type": "java.lang.String", "self": "@ref ConverterTest$Graph"}""")
            .put("person", new JSONObject(PERSON)).put("again", new JSONObject(PERSON));
        assertTrue(expected.similar(new JSONObject(json)), json);
        assertTrue(json.indexOf("\"base\"") < json.indexOf("\"b\""), "the superclass's fields come first");
    }

    @Test
    void rendersCustomDataAsAnnotations() throws Exception {
        List<Object> values = values(convert(serialize(out -> {
            // ArrayList writes its size field, then a block with the int 2, then its elements, all
            // expected under annotations.
            out.writeObject(new ArrayList<>(List.of("a", "b")));
            out.writeObject(new External());
        }))[1]);
        assertTrue(new JSONObject("{\"class\": \"java.util.ArrayList\", \"size\": 2, \"annotations\": [\"00000002\", \"a\", \"b\"]}")
                   .similar(values.get(0)), values.get(0).toString());
        assertTrue(new JSONObject("{\"class\": \"ConverterTest$External\", \"annotations\": [\"00000007\", \"x\"]}")
                   .similar(values.get(1)), values.get(1).toString());
    }

    @Test
    void readsBlockDataLongStringsAndResets() throws Exception {
        // Each "é€" takes 2 + 3 = 5 bytes of modified UTF-8, so 20000 repeats make 100000 bytes.
        // That is over 65535, which makes the writer use TC_LONGSTRING.
        String longString = "é€".repeat(20000);
        List<Object> values = values(convert(serialize(out -> {
            // Written as a four-byte block, rendered "00000005".
            out.writeInt(5);
            out.writeObject(longString);
            out.writeObject("first");
            out.reset();
            out.writeObject("second");
            // The repeat is a reference to handle 0x7e0000, the first one assigned after the
            // reset.
            out.writeObject("second");
        }))[1]);
        assertEquals(Arrays.asList("00000005", longString, "first", "second", "second"), values);
    }

    @Test
    void rendersHtml() throws Exception {
        String html = convert(serialize(out -> {
            out.writeObject(new Person());
            out.writeObject("<br/>&");
        }))[0];
        // Markup characters become numeric references: < is 60, > is 62, & is 38.
        assertTrue(html.contains("\"<span style=\"color:orange;\">&#60;br/&#62;&#38;</span>\""), html);
        assertTrue(html.contains("\"<span style=\"color:purple;\">class</span>\": \"<span style=\"color:blue;font-weight:bold;\">Person</span>\""), html);
        assertTrue(html.contains("\"<span style=\"color:purple;\">boss</span>\": <span style=\"color:green;\">null</span>,"), html);
        // Each indent level opens a margin span that closes at the end of its line; the element 1
        // sits two levels deep.
        assertTrue(html.contains("<br/><span style=\"margin-left:2em;\"><span style=\"margin-left:2em;\"><span style=\"color:orange;\">1</span>,</span></span><br/>"), html);
        for (String line : html.split("<br/>")) {
            // Every line must close as many spans as it opens.
            assertEquals(line.split("<span", -1).length, line.split("</span>", -1).length, line);
        }
    }

    @Test
    void failsOnInvalidStreams() throws Exception {
        byte[] person = serialize(out -> out.writeObject(new Person()));
        // A wrong magic number, a Person stream missing its last five bytes, and the unknown type
        // code 0x00. Each is expected to yield empty HTML and JSON.
        byte[][] streams = {
            {0x00, 0x01, 0x00, 0x05, 0x70},         // bad header
            Arrays.copyOf(person, person.length - 5), // truncated
            {(byte) 0xac, (byte) 0xed, 0x00, 0x05, 0x00}, // unknown type code
        };
        for (byte[] stream : streams) {
            assertEquals(List.of("", ""), List.of(convert(stream)));
        }
    }

    @Test
    void convertsAStoredStream() throws Exception {
        // In-memory H2 database. DB_CLOSE_DELAY=-1 keeps it alive after this connection closes, so
        // the converter's own connection sees the table.
        String url = "jdbc:h2:mem:streams;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            connection.createStatement().execute("CREATE TABLE streams (id INT PRIMARY KEY, data BLOB)");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO streams VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setBytes(2, serialize(out -> out.writeObject(new Person())));
            insert.execute();
        }
        assertEquals(PERSON, convert(null, new Database.DB_Messenger(url, "sa", "", "SELECT data FROM streams WHERE id = 1"))[1]);
        // No row has id 2, so there are no bytes and the JSON is empty.
        assertEquals("", convert(null, new Database.DB_Messenger(url, "sa", "", "SELECT data FROM streams WHERE id = 2"))[1]);
    }
}

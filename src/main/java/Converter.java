/*
 * Background worker that turns serialized Java object data into two renderings, an HTML string
 * with colored spans and a plain JSON string, and reports both to an IConversionResults callback.
 * Callers hand over work with setInput, either a file or a database query. The run loop blocks in
 * getInput on a semaphore, takes and clears the shared fields under a lock, loads the bytes,
 * converts them and calls completed. Only the latest unconsumed input is kept, and end stops the
 * loop once the released permits are drained.
 */
import io.Database;
import io.Database.DB_Messenger;
import io.FileWorker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jdeserialize.content;
import jdeserialize.jdeserialize;

public class Converter extends Thread {
    private IConversionResults ui;
    private AtomicBoolean active;
    private Lock entryLock;
    /**
     * Signals that the fields hold new input or that end() was called. setInput leaves at most one
     * permit, and end() may add one more.
     */
    private Semaphore inputAvailable;

    /**
     * Markup fragments looked up by key during rendering. The JSON set maps the same keys to
     * whitespace or empty strings, so both outputs share one layout.
     */
    private HashMap<String, String> htmlFormatting = new HashMap<String, String>();
    private HashMap<String, String> jsonFormatting = new HashMap<String, String>();

    private File inputFile;
    private DB_Messenger query;
    public Converter(IConversionResults ui) {
        this.ui = ui;

        active = new AtomicBoolean(true);
        entryLock = new ReentrantLock();
        inputAvailable = new Semaphore(0);

        fillInFormattingDictionaries();
    }

    private void fillInFormattingDictionaries() {
        htmlFormatting.put("indent", "<span style=\"margin-left:2em;\">");
        htmlFormatting.put("lineBreak", "<br/>");
        htmlFormatting.put("classCol", "<span style=\"color:blue;font-weight:bold;\">");
        htmlFormatting.put("fieldCol", "<span style=\"color:purple;\">");
        htmlFormatting.put("valCol", "<span style=\"color:orange;\">");
        htmlFormatting.put("keywordCol", "<span style=\"color:green;\">");
        htmlFormatting.put("closeTagCol", "</span>");

        jsonFormatting.put("indent", "\t");
        jsonFormatting.put("lineBreak", "\n");
        jsonFormatting.put("classCol", "");
        jsonFormatting.put("fieldCol", "");
        jsonFormatting.put("valCol", "");
        jsonFormatting.put("keywordCol", "");
        jsonFormatting.put("closeTagCol", "");
    }

    public void end() {
        active.set(false);
        inputAvailable.release(); // wakes the thread, a pending input is still converted
    }

    /**
     * If this is called twice before the worker takes the input, the second file or query replaces
     * the first and only one conversion runs.
     */
    public void setInput(File inputFile, DB_Messenger query) {
        entryLock.lock();
        this.inputFile = inputFile;
        this.query = query;

        entryLock.unlock();

        // keep at most one pending permit
        inputAvailable.tryAcquire();
        inputAvailable.release();
    }

    public boolean getInput(AtomicReference<File> inputFile, AtomicReference<DB_Messenger> query) {
        try {
            inputAvailable.acquire();
        } catch (InterruptedException e) {
            return false;
        }

        entryLock.lock();

        inputFile.set(this.inputFile);
        query.set(this.query);

        this.inputFile = null;
        this.query = null;

        entryLock.unlock();

        // Both fields null means the wake-up came from end() rather than from setInput, so the
        // caller skips this round.
        return (!(inputFile.get() == null && query.get() == null));
    }

    @Override
    public void run() {
        super.run();
        // The loop keeps running after end() while permits remain, so an input stored before end()
        // is still consumed. The extra permit from end() then yields an empty round, and the loop
        // exits.
        while (active.get() || inputAvailable.availablePermits() > 0) {
            AtomicReference<File> inputFile = new AtomicReference<File>();
            AtomicReference<DB_Messenger> query = new AtomicReference<DB_Messenger>();
            if (!getInput(inputFile, query)) {
                continue;
            }

            // A file takes precedence over a query when both are set.
            byte[] bytes =  (inputFile.get() != null)
                            ? getBytes(inputFile.get())
                            : getBytes(query.get());

            StringBuilder html = new StringBuilder();
            StringBuilder json = new StringBuilder();
            processBytes(bytes, html, json);

            ui.completed(html.toString(), json.toString());
        }
    }

    /**
     * On a read error the callback is told, and null is passed on to conversion.
     */
    private byte[] getBytes(File input) {
        try {
            return FileWorker.loadByteArray(input);
        } catch (IOException e) {
            ui.loadingInputFileError();
            return null;
        }
    }

    private byte[] getBytes(DB_Messenger query) {
        return Database.getBlobBytes(query);
    }

    private void processBytes(byte[] array, StringBuilder html, StringBuilder json) {
        try {
            // Standard output is swapped for the FileWorker stream only around the conversion and
            // is restored in finally, even on failure. The swap is process-wide, so console output
            // from other threads during this window goes to that stream too.
            System.setOut(FileWorker.createRedirectStream());

            convert(array, html, json);
        } catch (Exception e) {
            // Any failure empties both builders, and both callbacks treat an empty result as a
            // deserialization error.
            json.setLength(0);
            html.setLength(0);
        } finally {
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
        }

        try {
            // After every conversion both renderings are also written to html.txt and json.txt in
            // the working directory, with the HTML line breaks turned into newlines. A write
            // failure is only printed.
            BufferedWriter htmlWriter = new BufferedWriter(new FileWriter("html.txt"));
            htmlWriter.write(html.toString().replace("<br/>", "\n"));
            htmlWriter.close();

            BufferedWriter jsonWriter = new BufferedWriter(new FileWriter("json.txt"));
            jsonWriter.write(json.toString());
            jsonWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void convert(byte[] buffer, StringBuilder html, StringBuilder json) throws Exception {
        jdeserialize deserializer = new jdeserialize(buffer);
        List<content> contents = deserializer.getContent();

        // Each top-level item is rendered twice, once per formatting dictionary, and the results
        // are appended in stream order. Null items are skipped.
        for (content item : contents) {
            if (item != null) {
                json.append(item.toJson("", null, jsonFormatting, false));
                html.append(item.toJson("", null, htmlFormatting, false));
            }
        }
    }
}

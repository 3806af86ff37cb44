/*
 * Runs the command-line class CLI in a separate JVM against stream files in a temporary directory.
 * It checks the messages printed for printing, saving, help and bad input, and the JSON file
 * written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLITest {
    /**
     * Static, so the one directory exists before writeStreams and is shared by every test.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void writeStreams() throws Exception {
        // person.data is a real Person stream. text.data is plain text, so its header check fails.
        Files.write(dir.resolve("person.data"), ConverterTest.serialize(out -> out.writeObject(new Person())));
        Files.writeString(dir.resolve("text.data"), "not a serialized stream");
    }

    // what CLI prints, started in a new JVM in dir
    static String run(String... args) throws Exception {
        // The test JVM's own java executable and class path, so the child process finds CLI and
        // its dependencies.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                                       "-cp", System.getProperty("java.class.path"), "CLI"));
        command.addAll(List.of(args));
        // Standard error is merged into the output so error messages are captured too. File names
        // in args resolve against dir.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    @Test
    void printsJson() throws Exception {
        assertTrue(run("-print", "person.data").contains("Deserialization completed.\n" + ConverterTest.PERSON));
    }

    @Test
    void savesJson() throws Exception {
        assertTrue(run("person.data", "person.json").contains("The JSON file was saved correctly."));
        assertEquals(ConverterTest.PERSON, Files.readString(dir.resolve("person.json")));
    }

    @Test
    void printsHelp() throws Exception {
        String help = run("-help");
        assertTrue(help.contains("Usage:") && help.contains("-print\tPrints the resulting json to the console."), help);
    }

    @Test
    void reportsMistakes() throws Exception {
        // Three failure paths: a missing input file, a save without an output name, and a file
        // that is not a stream.
        assertTrue(run("missing.data", "out.json").contains("ERROR: THE INPUT FILE DOES NOT EXIST!"));
        assertTrue(run("person.data").contains("ERROR: OUTPUT NOT DEFINED!"));
        assertTrue(run("-print", "text.data").contains("ERROR: AN ERROR OCCURRED WHILE DESERIALIZING!"));
    }
}

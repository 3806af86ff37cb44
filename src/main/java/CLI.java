/*
 * Command-line entry point. With no arguments it launches the JavaFX Deserializer window.
 * Otherwise it parses option flags and an input/output file pair, hands the input file to a
 * Converter thread, and acts as that thread's result callback. Flags are looked up in a static map
 * from Option to an action, and the -print action sets a static flag that main checks while
 * parsing. The static output file is assigned by main before the input is handed over, and
 * saveJson reads it later on the converter thread to print or write the JSON.
 */
import io.FileWorker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Application;

public class CLI implements IConversionResults{
    /**
     * Command-line flag. Equality and hashing use only abbr, so a bare new Option(arg) built from
     * an argument finds the registered entry whatever its description.
     */
    private static class Option {
        String abbr;
        String about;

        public Option(String abbr) {
            this.abbr = abbr;
            this.about = null;
        }

        public Option(String abbr, String about) {
            this.abbr = abbr;
            this.about = about;
        }

        @Override
        public String toString() {
            // Produces one help line. The -? entry carries an extra leading tab in its description
            // so it lines up with the longer flags.
            return abbr + "\t" + about;
        }

        @Override
        public int hashCode() {
            return abbr.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Option other = (Option) obj;

            return abbr.equals(other.abbr);
        }
    }

    /**
     * Flag-to-action table. HashMap iteration order is unspecified, so printOptions may list the
     * flags in any order.
     */
    private static HashMap<Option, Runnable> options = new HashMap<>();
    private static boolean printJSON;
    private static File outputFile;

    static {
        options.put(new Option("-?",        "\tPrint this help message."),
                    () -> help());

        options.put(new Option("-help",     "Print this help message."),
                    () -> help());

        options.put(new Option("-print",    "Prints the resulting json to the console."),
                    () -> setPrintJSON());

        printJSON = false;
    }

    private static void help() {
        System.out.println("\nUsage:\n"
                         + "    java ... -jar JOU_Deserializer.jar [-options] [args...]\n"
                         + "\n"
                         + "...:\n"
                         + "    When running the app in the JVM 11, the following VM arguments may be required:\n"
                         + "        --module-path libs\\javafx-sdk-11.0.2\\lib --add-modules=javafx.controls\n"
                         + "\n"
                         + "-options:\n" + printOptions()
                         + "\n"
                         + "args...:" + "\n"
                         + "    Input and output file. Output file need not be specified, if options contains -print." + "\n"
                         + "\n"
                         + "Note: if no options and arguments are specified, the GUI is created." + "\n"
                         + "\n"
                         + "Example:" + "\n"
                         + "    CLI: java -jar JOU_Deserializer.jar -print input.data output.json" + "\n"
                         + "    GUI: java -jar JOU_Deserializer.jar" + "\n");
    }

    private static void setPrintJSON() {
        printJSON = true;
    }

    private static String printOptions() {
        String result = "";
        for (Option option : options.keySet()) {
            result += "    " + option + "\n";
        }

        return result;
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            Application.launch(Deserializer.class, args);
        } else {
            String input = null;
            String output = null;
            // Flags run their action as soon as they are met, so -print must come before the file
            // names to count at the last argument. The first token that is not a flag is the
            // input, and the token after it, flag or not, becomes the output and ends parsing. For
            // example, '-print in.data' sets the input and leaves the output null, while 'in.data
            // out.json' sets both.
            for (int i = 0; i < args.length; i++) {
                Option o = new Option(args[i]);
                if (options.containsKey(o)) {
                    options.get(o).run();
                } else {
                    input = args[i];
                    if (i != args.length - 1) {
                        output = args[i+1];
                        break;
                    } else {
                        // A lone trailing input is accepted only when the JSON is to be printed to
                        // the console.
                        if (!printJSON) {
                            errorMessage("output not defined");
                            return;
                        }
                    }
                }
            }
            // Reached when only flags were given, for example just -help.
            if (input == null) {
                return;
            }

            File inputFile = new File(input);
            if (!inputFile.exists()) {
                errorMessage("the input file does not exist");
                return;
            }
            // A null output makes saveJson print the JSON instead of writing a file.
            outputFile = (output == null) ? null : new File(output);

            // setInput only stores the file and releases a permit, so the input is picked up
            // whether or not the run loop is already waiting.
            Converter thread = new Converter(new CLI());
            thread.start();
            thread.setInput(inputFile, null);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                errorMessage("interrupted sleep of the main thread");
            }

            // end() still lets a pending input be converted, and join waits for the run loop to
            // exit, so completed has run before main returns.
            thread.end();
            try {
                thread.join();
            } catch (InterruptedException e) {
                errorMessage("while waiting for the converter thread");
            }
        }
    }

    private static void errorMessage(String message) {
        System.out.println("\nERROR: " + message.toUpperCase() + "!\n");
    }

    @Override
    public void loadingInputFileError() {
        errorMessage("there was an error loading the file");
    }

    @Override
    public void completed(String html, String json) {
        // Called on the converter thread. An empty json string is what Converter produces when
        // conversion throws.
        if (json != null && json.length() > 0) {
            System.out.println("Deserialization completed.");
            saveJson(json);
        } else {
            errorMessage("an error occurred while deserializing");
        }
    }

    private void saveJson(String json) {
        if (outputFile != null) {
            try {
                FileWorker.saveJson(outputFile, json);
                System.out.println("The JSON file was saved correctly.");
            } catch (IOException e) {
                errorMessage("there was an error saving the JSON file.");
            }
        } else {
            System.out.println(json);
        }
    }
}

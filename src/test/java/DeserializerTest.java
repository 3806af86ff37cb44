/*
 * Drives the JavaFX Deserializer window end to end. It starts the FX toolkit and opens the app on
 * a Stage with its private testing field set by reflection. It then loads a Person stream, saves
 * the JSON, switches to full screen, checks that a long list loads more rows on scrolling, and
 * fills a JsonView before its page has loaded. onFx runs each step on the FX thread, and waitFor
 * polls a value until it matches.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ScrollEvent.HorizontalTextScrollUnits;
import javafx.scene.input.ScrollEvent.VerticalTextScrollUnits;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class DeserializerTest {
    /**
     * Runs the task on the FX application thread, hands back its result or exception, and waits at
     * most ten seconds.
     */
    static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    static <T> T waitFor(Callable<T> task, T expected) throws Exception {
        T value = onFx(task);
        // Tries up to 100 times, 100 ms apart, about ten seconds in all. It returns the last value
        // even when that still differs, so assertEquals shows what was seen.
        for (int i = 0; i < 100 && !expected.equals(value); i++) {
            Thread.sleep(100);
            value = onFx(task);
        }
        return value;
    }

    static Button button(Parent root, String text) {
        // get() throws if no button carries that exact text.
        return (Button) root.lookupAll(".button").stream()
                            .filter(node -> node instanceof Button && ((Button) node).getText().equals(text)).findFirst().get();
    }

    @Test
    void convertsSavesAndGoesFullScreen() throws Exception {
        // Relative to the working directory. The later asserts require the app to read a2 and
        // write results.json, and both are deleted in finally.
        File input = new File("a2");
        File output = new File("results.json");
        Files.write(input.toPath(), ConverterTest.serialize(out -> out.writeObject(new Person())));
        Stage stage = null;
        Deserializer deserializer = new Deserializer();
        try {
            // Starts the FX toolkit, which a JVM may start only once.
            Platform.startup(() -> {
            });
            stage = onFx(() -> {
                deserializer.init();
                Field testing = Deserializer.class.getDeclaredField("testing");
                testing.setAccessible(true);
                // testing is set before start so that start already runs in that mode.
                testing.setBoolean(deserializer, true);
                Stage window = new Stage();
                deserializer.start(window);
                return window;
            });
            Parent root = stage.getScene().getRoot();

            onFx(() -> { button(root, "Vstupní soubor").fire(); return null; });
            WebView view = (WebView) root.lookup(".web-view");
            // The page's text content has no markup, tabs or line breaks, so these are stripped
            // from the expected JSON.
            String text = ConverterTest.PERSON.replaceAll("[\t\n]", "");
            assertEquals(text, waitFor(() -> view.getEngine().executeScript("document.body.textContent"), text));

            // Firing on the FX thread without waiting leaves the test thread free to find and
            // close the alert.
            Platform.runLater(() -> button(root, "Uložit").fire()); // returns when the report is closed
            // The alert is recognised as a window whose root is a DialogPane.
            assertEquals(true, waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane), true));
            onFx(() -> {
                Window report = Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get();
                ((Button) ((DialogPane) report.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                return null;
            });
            assertEquals(ConverterTest.PERSON, Files.readString(output.toPath()));

            MenuItem fullScreen = ((MenuBar) root.lookup(".menu-bar")).getMenus().get(0).getItems().get(0);
            onFx(() -> { fullScreen.fire(); return null; });
            // After entering full screen, the menu item's label switches to the text for leaving
            // it.
            assertEquals("Normální zobrazení", onFx(() -> ((Label) fullScreen.getGraphic()).getText()));

            // past the first 100 rows, scrolling to the end loads the next ones
            Files.write(input.toPath(), ConverterTest.serialize(out -> out.writeObject(new ArrayList<>(Collections.nCopies(150, "row")))));
            onFx(() -> { button(root, "Vstupní soubor").fire(); return null; });
            // Splitting on the quoted word gives one piece more than it has occurrences.
            Callable<Object> rows = () -> view.getEngine().executeScript("document.body.textContent.split('\"row\"').length - 1");
            // Of the first 100 lines, five go to the opening brace, class, size, the annotations
            // bracket and the size block, which leaves 95 "row" items.
            assertEquals(95, waitFor(rows, 95));
            onFx(() -> view.getEngine().executeScript("window.scrollTo(0, document.body.scrollHeight)"));
            // A scroll event with a delta of -10 fired at the bottom of the page is what should
            // load the remaining rows.
            onFx(() -> { view.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false,
                                                        0, -10, 0, 0, HorizontalTextScrollUnits.NONE, 0, VerticalTextScrollUnits.NONE, 0, 0, null)); return null; });
            assertEquals(150, waitFor(rows, 150));

            // a view filled at once, while its empty page is still loading
            JsonView early = onFx(() -> { JsonView v = new JsonView(); v.setContent("a<br/>b", "ab"); return v; });
            assertEquals("ab", waitFor(() -> early.getView().getEngine().executeScript("document.body.textContent"), "ab"));
        } finally {
            // Stops the app and removes both files even when an assertion failed.
            deserializer.stop();
            input.delete();
            output.delete();
        }
    }
}

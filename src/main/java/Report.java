/*
 * Shows a modal JavaFX alert. info and error only choose the alert type, and show sets the title,
 * header and content text.
 */
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class Report {
    public static void info(String title, String header, String content) {
        show(AlertType.INFORMATION, title, header, content);
    }

    public static void error(String title, String header, String content) {
        show(AlertType.ERROR, title, header, content);
    }

    private static void show(AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type, content);
        alert.setTitle(title);
        alert.setHeaderText(header);
        // Blocks the caller until the user closes the alert, so code after a report runs only once
        // it is dismissed.
        alert.showAndWait();
    }
}

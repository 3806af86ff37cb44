/*
 * JavaFX window for picking a serialized input file, viewing the converted result and saving it as
 * JSON. init starts a Converter thread with this object as callback before the window is built,
 * and stop ends and joins it. The input button passes the chosen file to the converter. The
 * converter later calls completed or loadingInputFileError on its own thread, and both defer their
 * UI work to the JavaFX thread with Platform.runLater. The output section stays disabled until a
 * conversion yields non-empty HTML and JSON, and its save button writes the JSON held by JsonView.
 */
import io.FileWorker;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class Deserializer extends Application implements IConversionResults {
    private Stage stage;
    /**
     * Label shown as the graphic of the full-screen menu item. Its text and icon are swapped
     * whenever the window enters or leaves full screen.
     */
    private Label fullScreen;

    private File defaultInput;
    private File defaultOutput;
    private JsonView jsonView;
    private VBox outputLayout;
    private Converter converter;
    /**
     * When true, the buttons use defaultInput and defaultOutput without dialogs, and the output
     * section is never disabled. init sets it to false.
     */
    private boolean testing;

    public Deserializer() {
        defaultInput = new File("a2");
        defaultOutput = new File("results.json");
    }

    @Override
    public void init() throws Exception {
        // Runs before start, so the converter thread exists before any button can hand it a file.
        super.init();
        testing = false;

        converter = new Converter(this);
        converter.start();
    }

    @Override
    public void stop() throws Exception {
        // end() still lets a pending input finish, and join blocks until the run loop exits.
        super.stop();
        converter.end();
        converter.join();

        Platform.exit(); // ends the javafx thread
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The stage must be stored before the scene is built, because createMenu reads
        // stage.isFullScreen() through changeFullScreenMenuItem.
        this.stage = stage;

        stage.getIcons().add(new Image(getResource("logo.png")));
        stage.setTitle("Java Object Universal Deserializer");
        stage.setScene(createScene());
        stage.setMinWidth(400);
        stage.show();

        // Keeps the menu item's wording in step whenever full screen changes by any means, not
        // only through the menu item.
        stage.fullScreenProperty().addListener((obs, oldState, newState) -> changeFullScreenMenuItem());
    }

    private Scene createScene() {
        createMenu();
        Scene scene = new Scene(createLayout());
        scene.getStylesheets().add(getResource("main.css"));
        return scene;
    }

    private Parent createLayout(){
        BorderPane layout = new BorderPane();
        layout.setTop(createMenu());
        layout.setCenter(createBodyLayout());
        return layout;
    }

    /**
     * Builds, top to bottom, the input section, the JSON view and the output section. The handlers
     * capture the local labels so they can update the shown paths.
     */
    private Node createBodyLayout(){


        // INPUT FILE
        Label forInputFile = new Label("Soubor k deserializaci:");

        Label inputFile;
        // In normal use each path starts as italic placeholder text and turns bold once a file is
        // chosen.
        if (!testing) {
            inputFile = new Label("    Ještě nebyl vybrán žádný soubor...");
            inputFile.setStyle("-fx-font-style: italic;");
        } else {
            inputFile = new Label(defaultInput.getAbsolutePath());
            inputFile.setStyle("-fx-font-weight: bold;");
        }
        inputFile.setPrefWidth(500);
        inputFile.setMaxWidth(Double.MAX_VALUE);

        Button setInputFile = new Button("Vstupní soubor");
        setInputFile.setOnAction(event -> {
            if (testing) {
                converter.setInput(defaultInput, null);
            } else {
                FileChooser fCh = new FileChooser();
                fCh.setInitialDirectory(new File("."));
                File file = fCh.showOpenDialog(stage);
                // A cancelled dialog returns null and leaves everything unchanged.
                if (file != null) {
                    // Saving stays disabled while the new file converts, until completed enables
                    // it again. A failed conversion leaves it disabled.
                    setOutputLayoutDisabled(true);
                    inputFile.setText(file.getAbsolutePath());
                    inputFile.setStyle("-fx-font-weight: bold;");

                    converter.setInput(file, null);
                }
            }
        });

        HBox bIF = new HBox();
        bIF.setAlignment(Pos.CENTER_RIGHT);
        bIF.getChildren().add(setInputFile);

        VBox forInput = new VBox();
        forInput.setSpacing(5);
        forInput.getChildren().addAll(forInputFile, inputFile, bIF);




        // OUPUT FILE
        Label forOutputFile = new Label("Výstupní soubor:");

        Label outputFile;
        if (!testing) {
            outputFile = new Label("    Ještě nebyl vybrán žádný soubor...");
            outputFile.setStyle("-fx-font-style: italic;");
        } else {
            outputFile = new Label(defaultOutput.getAbsolutePath());
            outputFile.setStyle("-fx-font-weight: bold;");
        }

        Button save = new Button("Uložit");
        save.setOnAction(event -> {
            File jsonFile = null;
            if (testing) {
                jsonFile = defaultOutput;
            } else {
                FileChooser fCh = new FileChooser();
                fCh.setInitialDirectory(new File("."));
                fCh.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files", "*.json"));
                File file = fCh.showSaveDialog(stage);

                if (file != null) {
                    jsonFile = file;
                    outputFile.setText(file.getAbsolutePath());
                    outputFile.setStyle("-fx-font-weight: bold;");
                }
            }

            // Nothing happens if the save dialog was cancelled. Any exception from writing is
            // shown in an error dialog instead of propagating.
            if (jsonFile != null) {
                final String title = "Uložení JSON";
                try {
                    FileWorker.saveJson(jsonFile, jsonView.getJson());
                    Report.info(title, null, "Uložení JSON souboru proběhlo v pořádku.");
                } catch (Exception e) {
                    Report.error(title, null, "Při ukládání JSON souboru nastala chyba.");
                }
            }
        });

        HBox bOF = new HBox();
        bOF.setAlignment(Pos.CENTER_RIGHT);
        bOF.getChildren().add(save);


        outputLayout = new VBox();
        outputLayout.setSpacing(5);
        outputLayout.getChildren().add(forOutputFile);
        outputLayout.getChildren().add(outputFile);
        outputLayout.getChildren().add(bOF);
        // This must run after outputLayout is assigned. The section starts disabled because no
        // JSON exists yet.
        setOutputLayoutDisabled(true);




        // JSON
        jsonView = new JsonView();




        HBox header = new HBox();
        header.setSpacing(10);
        // The input section takes all spare width in the header.
        HBox.setHgrow(forInput, Priority.ALWAYS);
        header.getChildren().addAll(forInput);


        VBox layout = new VBox();
        layout.setPadding(new Insets(10));
        layout.setSpacing(10);
        // The JSON view takes all spare height, so it is the part that grows with the window.
        VBox.setVgrow(jsonView.getView(), Priority.ALWAYS);
        layout.getChildren().addAll(header, new Separator(), jsonView.getView(), new Separator(), outputLayout);
        return layout;
    }


    private Node createMenu() {
        Menu menu = new Menu("Aplikace");

        // No name is given here, because changeFullScreenMenuItem fills in the label text and icon
        // right after.
        MenuItem fullScreen = createMenuItem(null, null, new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN));
        fullScreen.setOnAction(event -> stage.setFullScreen(!stage.isFullScreen()));
        // The graphic set by createMenuItem is always a Label, so this cast holds.
        this.fullScreen = (Label) fullScreen.getGraphic();
        changeFullScreenMenuItem();

        MenuItem close = createMenuItem("Ukončit", getResource("close.png"), new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN));
        close.setOnAction(event -> Platform.exit());

        menu.getItems().addAll(fullScreen, new SeparatorMenuItem(), close);

        MenuBar bar = new MenuBar();
        bar.getMenus().add(menu);
        return bar;
    }

    private void changeFullScreenMenuItem() {
        fullScreen.setText(stage.isFullScreen() ? "Normální zobrazení" : "Plné zobrazení");
        fullScreen.setGraphic(new ImageView(stage.isFullScreen() ? getResource("normal.png") : getResource("full.png")));
    }

    /**
     * Items show a fixed-width Label as their graphic instead of using the MenuItem's own text, so
     * the name and icon live on the label. A null icon leaves the label without a picture.
     */
    private MenuItem createMenuItem(String name, String icon, KeyCodeCombination keyCodeComb) {
        Label label = new Label(name);
        label.setGraphicTextGap(10);
        label.getStyleClass().add("menu-graphics");
        label.setMinWidth(175);
        label.setMaxWidth(175);

        if (icon != null) {
            label.setGraphic(new ImageView(new Image(icon)));
        }

        MenuItem menuItem = new MenuItem();
        menuItem.setGraphic(label);
        menuItem.setAccelerator(keyCodeComb);
        return menuItem;
    }







    private void setOutputLayoutDisabled(boolean disable) {
        // In testing mode the output section is always enabled, whatever the argument.
        outputLayout.setDisable((!testing) ? disable : false);
    }

    private String getResource(String path) {
        // Resolves a resource next to this class on the class path and returns its URL string, the
        // form Image and stylesheet lists accept. For a missing resource getResource returns null,
        // and toString then throws NullPointerException.
        return Deserializer.class.getResource(path).toString();
    }

    // interface
    @Override
    public void loadingInputFileError() {
        // Called from the converter thread, so the dialog is posted to the JavaFX thread.
        Platform.runLater(() -> Report.error("Načítání souboru", null, "Při načítání souboru došlo k chybě."));
    }

    @Override
    public void completed(String html, String json) {
        Platform.runLater(() -> {
            // Either string being empty counts as failure, since Converter empties both on any
            // exception.
            if (html != null && html.length() > 0 && json != null && json.length() > 0) {
                jsonView.setContent(html, json);
                setOutputLayoutDisabled(false);
            } else {
                Report.error("Výsledek deserializace", null, "Při deserializaci došlo k chybě.");
            }
        });
    }
}

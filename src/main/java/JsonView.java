/*
 * Shows the HTML rendering in a WebView and keeps the matching JSON string for saving. The HTML is
 * added in pieces of INC_LOADING_ROWS lines as the user scrolls to the bottom. setContent splits
 * the HTML at its line breaks, replaces the page's content div and appends the first piece. The
 * scroll handler then calls createPiece for each further piece, tracked by htmlIndex.
 */
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.effect.BlendMode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class JsonView {
    private final int INC_LOADING_ROWS = 100;
    private WebView view;
    private WebEngine engine;
    private String[] html;
    private int htmlIndex;
    private String json;

    public JsonView() {
        this.view = new WebView();
        view.setPrefHeight(400);
        view.setBlendMode(BlendMode.DARKEN);

        // Reacts only to scroll events, and only once content exists. When the bottom of the
        // viewport, less 16 pixels, reaches the body height, the next piece is appended.
        view.addEventHandler(Event.ANY, event -> {
            if (html == null) {
                return;
            }

            if (event.getEventType().getName().equals("SCROLL")) {
                if ((getScrollPosition(view) + view.getHeight() - 16) >= this.getContentHeight()) {
                    createPiece();
                };
            }
        });

        engine = view.getEngine();
        engine.loadContent("<!DOCTYPE html><html><head></head><body><div id='content'></div></body></html>", "text/html");
        html = null;
    }

    public WebView getView() {
        return view;
    }

    public String getJson() {
        return json;
    }

    public void setContent(String html, String json) {
        if (engine.getLoadWorker().getState() != Worker.State.SUCCEEDED) {
            // the empty page is still loading: fill it in once it has loaded
            engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    setContent(html, json);
                }
            });
            return;
        }

        String[] rowArray = html.split("<br/>");
        // The piece count rounds up. For example, 250 lines give ceil(2.5) = 3 pieces of 100, 100
        // and 50 lines.
        this.html = new String[(int) Math.ceil((double) rowArray.length / INC_LOADING_ROWS)];
        this.json = json;
        htmlIndex = 0;

        for(int i=0; i<this.html.length; i++) {
            String part = "";
            for (int j=i*INC_LOADING_ROWS; j<(i+1)*INC_LOADING_ROWS && j < rowArray.length; j++) {
                // Splitting removed the separators, so each line gets its <br/> back.
                part += rowArray[j] + "<br/>";
            }
            this.html[i] = part;
        }

        // Swapping in a fresh content div clears the pieces of any earlier result.
        engine.executeScript("var body = document.getElementsByTagName('body')[0];"
                            +"body.removeChild(document.getElementById('content'));"
                            +"var content = document.createElement('div');"
                            +"content.id = 'content';"
                            +"body.appendChild(content);");

        createPiece();
    }

    public void createPiece() {
        // Does nothing once every piece has been appended.
        if (htmlIndex < this.html.length) {
            // escape the piece so it stays inside the single-quoted JS string literal
            String piece = this.html[htmlIndex++].replace("\\", "\\\\").replace("'", "\\'")
                                                 .replace("\n", "\\n").replace("\r", "\\r");
            engine.executeScript("var content = document.getElementById('content');"
                                +"var piece = document.createElement('div');"
                                +"piece.innerHTML = '" + piece + "';"
                                +"content.appendChild(piece);");
        }
    }

    public int getContentHeight() {
        return (int) view.getEngine().executeScript("document.body.clientHeight");
    }

    public int getScrollPosition(WebView view) {
        return (int) view.getEngine().executeScript("document.documentElement.scrollTop");
    }
}

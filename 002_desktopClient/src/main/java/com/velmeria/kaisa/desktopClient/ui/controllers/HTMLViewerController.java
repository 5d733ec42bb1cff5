/*
 * Shows read-only text in a WebView: newlines become <br/>, bare http and https addresses become
 * anchors, and the result is wrapped in a body tag and loaded. After each successful load, clicks
 * on anchors are intercepted and the href is opened in the system browser instead. The search
 * shortcut reloads the page from the kept original text with every match highlighted, and OK
 * closes the window.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.TextInputDialogBuilder;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

public class HTMLViewerController {
    private static Logger log = LogManager.getLogger(HTMLViewerController.class);

    @FXML
    private Button btnOK;
    @FXML
    private WebView view;
    private ChangeListener<Worker.State> stateChangeListener;

    /**
     * Kept unmodified so each search rebuilds the page from scratch and earlier highlights do not
     * pile up.
     */
    private String originalText;

    public void init(String text) {
        originalText = text;
        // Line breaks are converted before linking so that an address stops at the <br/> after it,
        // because findLinkEnd stops at '<'.
        view.getEngine().loadContent(wrapWithBodyTag(setAllLink(replaceLineBreakToHtmlBr(text))));

        view.getEngine().getHistory().setMaxSize(0);

        // Links open in the system browser instead of inside the view
        stateChangeListener =
                (observable, oldState, newState) -> {
                    // Runs after each successful load, including the reloads done by a search, so
                    // the anchors in each new document get their own click listeners.
                    if (newState == Worker.State.SUCCEEDED) {
                        Document doc = view.getEngine().getDocument();

                        NodeList lista = doc.getElementsByTagName("a");
                        for (int i = 0; i < lista.getLength(); i++) {
                            org.w3c.dom.Node elem = lista.item(i).getAttributes().getNamedItem("href");
                            if (elem != null) {
                                String href = elem.getTextContent();
                                ((EventTarget) lista.item(i)).addEventListener("click", evt -> {

                                    // Keeps the WebView from navigating to the link itself.
                                    evt.preventDefault();

                                    // Opening the browser on a new thread lets the click handler
                                    // return at once; a bad href or a browse failure is logged and
                                    // reported through Dialogs.showError.
                                    Thread t = new Thread(() -> {
                                        if (Desktop.isDesktopSupported()) {
                                            Desktop d = Desktop.getDesktop();
                                            if (d.isSupported(Desktop.Action.BROWSE)) {
                                                try {
                                                    URI address = new URI(href);
                                                    d.browse(address);
                                                } catch (IOException | URISyntaxException e) {
                                                    log.error("Error", e);
                                                    Dialogs.showError(25, e);
                                                }
                                            }
                                        }
                                    });
                                    t.start();

                                }, false);
                            }
                        }
                    }
                };

        // The listener is registered weakly; the field keeps it alive as long as this controller
        // lives.
        view.getEngine().getLoadWorker().stateProperty().addListener(new WeakChangeListener<>(stateChangeListener));

        ResourceBundle messageBundle = MessageUtil.getResourceBundle("editableWebViewMessages");
        btnOK.setText(messageBundle.getString("btnOK"));
        // btnOK must already be in a scene, because the shortcut is registered there; unlike in
        // the editor, search here works at any time.
        initSearchHotKey(btnOK);
    }

    private void initSearchHotKey(Button button) {
        if (button == null)
            return;

        button.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN),
                () -> {
                    ResourceBundle messageBundle = MessageUtil.getResourceBundle("editableWebViewMessages");
                    TextInputDialogBuilder.builder().title(messageBundle.getString("searchTextTitle"))
                            .contentText(messageBundle.getString("searchText"))
                            .headerText(null)
                            .removeCancelButton()
                            .build()
                            .showAndWait()
                            .ifPresent(this::highlightTheText);
                }
        );
    }

    private void highlightTheText(String searchText) {
        String textWithLinks = setAllLink(replaceLineBreakToHtmlBr(originalText));
        // (?iu) makes the quoted, literal search text match regardless of case, Unicode included.
        // The lookahead rejects any match followed by '>' with no '<' in between, meaning a match
        // inside a tag, so searching "href" in <a href="x">see href</a> highlights only the
        // visible word.
        String highlightedText = textWithLinks.replaceAll("((?iu)" + Pattern.quote(searchText) + ")(?![^<]*>)",
                "<span style=\"background:#ffb7b7\">$1</span>");
        view.getEngine().loadContent(wrapWithBodyTag(highlightedText));
    }

    private String wrapWithBodyTag(String content) {
        return "<body>" + content + "</body>";
    }

    private String replaceLineBreakToHtmlBr(String s) {
        return s.replaceAll("\n", "<br/>");
    }

    public void doOK(ActionEvent actionEvent) {
        close(actionEvent);
    }

    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    private String setAllLink(String text) {
        int x = text.indexOf("http://");
        while (x != -1) {
            if (x - 6 >= 0 && text.substring(x - 6, x).equalsIgnoreCase("href=\"")) {
                x = text.indexOf("http://", x + 5);
                continue;
            }
            String link;
            int y = findLinkEnd(text, x);
            if (y == -1) {
                link = text.substring(x);
                text = text.substring(0, x) + "<a href=\"" + link + "\">" + link + "</a>";
            } else {
                link = text.substring(x, y);
                text = text.substring(0, x) + "<a href=\"" + link + "\">" + link + "</a>" + text.substring(y);
            }
            x = text.indexOf("http://", x + link.length() + 17);
        }
        x = text.indexOf("https://");
        while (x != -1) {
            if (x - 6 >= 0 && text.substring(x - 6, x).equalsIgnoreCase("href=\"")) {
                x = text.indexOf("https://", x + 5);
                continue;
            }
            String link;
            int y = findLinkEnd(text, x);
            if (y == -1) {
                link = text.substring(x);
                text = text.substring(0, x) + "<a href=\"" + link + "\">" + link + "</a>";
            } else {
                link = text.substring(x, y);
                text = text.substring(0, x) + "<a href=\"" + link + "\">" + link + "</a>" + text.substring(y);
            }
            x = text.indexOf("https://", x + link.length() + 17);
        }
        return text;
    }

    private int findLinkEnd(String text, int from) {
        // Returns whichever comes first of the next space and the next '<' at or after from, or -1
        // when neither occurs.
        int space = text.indexOf(" ", from);
        int tag = text.indexOf("<", from);
        if (space == -1)
            return tag;
        if (tag == -1)
            return space;
        return Math.min(space, tag);
    }
}

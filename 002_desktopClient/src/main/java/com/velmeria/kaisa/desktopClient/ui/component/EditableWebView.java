/*
 * Shows one attribute value in an HBox, either as a read-only HTML rendering in a WebView or as a
 * text control, with optional viewer, save and edit buttons. The constructor picks the controls
 * from the attribute. HTML-capable attributes get a WebView and a CustomHTMLEditor; other
 * attributes get a TextArea when rowNumber is not 1, or a single-line field otherwise. The text
 * property is bound to whichever editor exists, so getText reads the editor's value, while setText
 * pushes a value into every control that exists. setEditable switches between the rendered view
 * and the editor on the FX thread and swaps the button set, and Ctrl+double-click or the buttons
 * open modal HTML viewer or editor windows.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.component.htmleditor.CustomHTMLEditor;
import com.velmeria.kaisa.desktopClient.ui.controllers.HTMLEditorController;
import com.velmeria.kaisa.desktopClient.ui.controllers.HTMLViewerController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

public class EditableWebView extends HBox {

    private static Logger log = LogManager.getLogger(EditableWebView.class);
    private WebView webView;
    private TextArea textArea;
    private TextField textField;
    private CustomHTMLEditor htmlEditor;
    /**
     * Raw edit-mode flag set by setEditable; isEditable also requires the attribute itself to
     * allow editing.
     */
    private Boolean editable;
    private Button btnHTMLEditor;
    private Button btnHTMLViewer;
    private Button btnSave;
    /**
     * Bound in createTextContainer to the text of the chosen editor control, so it cannot be set
     * directly; values go in through setText instead.
     */
    private StringProperty text;
    private Attribute attribute;
    /**
     * Bordered wrapper around the WebView whose style class follows the WebView's focus; it is
     * created only together with the WebView.
     */
    private BorderPane bp;
    /**
     * Number of text rows; it drives the preferred height, the choice of TextArea or single-line
     * field, the save button and the scrolling style of the rendered HTML.
     */
    private int rowNumber;
    private AttributePane pane;
    private boolean showButton;
    private VBox vbox = new VBox();
    /**
     * The focus listener swaps this pair so that only one of them is on bp at a time.
     */
    private static final String standartClass = "standartBorderPane";
    private static final String focusedClass = "focusedBorderPane";
    /**
     * Weak wrapper currently registered on the load worker, kept so setText can remove it before
     * registering a new one.
     */
    private ChangeListener<Worker.State> changeListener;
    private ChangeListener<Boolean> focusChangeListener;
    /**
     * Listeners and handlers in these fields are registered only through weak wrappers, so the
     * fields hold the strong references that keep them alive as long as this component; without
     * them a handler could be garbage collected and silently stop firing.
     */
    private ChangeListener<Worker.State> stateChangeListener;
    private EventHandler<MouseEvent> webViewMouseHandler;
    private EventHandler<MouseEvent> mouseHandler;
    private EventHandler<ActionEvent> btnHTMLEditorHandler;
    private EventHandler<ActionEvent> btnHTMLViewerHandler;
    private EventHandler<ActionEvent> btnSaveHandler;
    /**
     * Size limit for the value: the attribute's length, unless its params carry an
     * attributeSizeLimit, which overrides it.
     */
    private long length;

    public EditableWebView(Attribute attribute, int rowNumber, boolean showButton) {
        this(attribute, rowNumber, showButton, null);
    }

    /**
     * Builds the controls in a fixed order: the optional WebView first, then the text container,
     * then the buttons, so the HBox children read left to right as view, editor, buttons.
     * prefHeight scales with rows and font size, e.g. 3 rows at font size 1.0 gives 75 pixels. The
     * pane is stored before createTextContainer runs, because that method attaches the pane's
     * focus-lost listener only when pane is non-null.
     */
    public EditableWebView(Attribute attribute, int rowNumber, boolean showButton, AttributePane pane) {
        this.attribute = attribute;
        this.rowNumber = rowNumber;
        this.showButton = showButton;
        double prefHeight = rowNumber * 25 * SettingsUtil.getFontSize();

        editable = false;
        text = new SimpleStringProperty();
        length = attribute.getLength();
        if (attribute.getParams() != null && attribute.getParams().get("attributeSizeLimit") != null) {
            // The limit is stored as a String in params; a non-numeric value makes parseLong throw
            // and aborts construction.
            length = Long.parseLong((String) attribute.getParams().get("attributeSizeLimit"));
        }

        setSpacing(1);
        setAlignment(Pos.CENTER);
        setHgrow(this, Priority.ALWAYS);
        setAttributePane(pane);

        // attribute type 2 is numeric and never gets the HTML view
        if (attribute.getAttributeType() != 2 && attribute.isShowHTMLEditor()) {
            getStylesheets().add(CssUtil.getCss("/css/editableWebView.bss"));
            createWebView();
        }
        createTextContainer(rowNumber, prefHeight);
        if (showButton) {
            createButtons();
        }
        // At this point the edit button does not exist yet, so this call changes nothing.
        setGUIText();
    }

    public void setAttributePane(AttributePane pane) {
        this.pane = pane;
    }

    private void createWebView() {
        webView = new WebView();
        webView.setMaxWidth(Double.MAX_VALUE);
        // A history size of 0 keeps repeated loadContent calls from piling up back/forward
        // entries.
        webView.getEngine().getHistory().setMaxSize(0);
        HBox.setHgrow(webView, Priority.ALWAYS);
        // Ctrl+double-click with the primary button opens the editor window when editable,
        // otherwise the read-only viewer; plain double-clicks are ignored.
        webViewMouseHandler = mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2
                        && mouseEvent.isControlDown()
                        && isEditable()) {
                    showHTMLEditor();
                } else if (mouseEvent.getClickCount() == 2
                        && mouseEvent.isControlDown()) {
                    showHTMLViewer();
                }
            }
        };
        webView.setOnMouseClicked(new WeakEventHandler<MouseEvent>(webViewMouseHandler));

        bp = new BorderPane(webView);
        bp.getStyleClass().add(standartClass);
        // The one-pixel padding on each side is why the WebView heights are set 2 less than bp.
        bp.setPadding(new Insets(1));

        HBox.setHgrow(bp, Priority.ALWAYS);

        // Swaps the border style class on focus gain and loss; the contains checks stop either
        // class from being added twice.
        focusChangeListener = (observable, oldValue, newValue) -> {
            if (newValue != null
                    && newValue.equals(Boolean.TRUE)) {
                if (bp.getStyleClass().contains(standartClass)) {
                    bp.getStyleClass().remove(standartClass);
                }
                if (!bp.getStyleClass().contains(focusedClass)) {
                    bp.getStyleClass().add(focusedClass);
                }
            } else {
                if (bp.getStyleClass().contains(focusedClass)) {
                    bp.getStyleClass().remove(focusedClass);
                }
                if (!bp.getStyleClass().contains(standartClass)) {
                    bp.getStyleClass().add(standartClass);
                }
            }
        };
        webView.focusedProperty().addListener(new WeakChangeListener<>(focusChangeListener));

        getChildren().add(bp);
    }

    /**
     * Creates exactly one editor control. HTML-capable attributes (the same test that created the
     * WebView) get a CustomHTMLEditor, a rowNumber other than 1 gets a wrapping TextArea, and
     * everything else gets a single-line field, which is numeric for attribute type 2. Each branch
     * calls setText("") before binding, so the control starts empty, and then binds the text
     * property to that control.
     */
    private void createTextContainer(int rowNumber, double prefHeight) {
        mouseHandler = mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2
                        && mouseEvent.isControlDown()
                        && isEditable()) {
                    showHTMLEditor();
                } else if (mouseEvent.getClickCount() == 2
                        && mouseEvent.isControlDown()) {
                    showHTMLViewer();
                }
            }
        };
        if (attribute.getAttributeType() != 2 && attribute.isShowHTMLEditor()) {
            htmlEditor = new CustomHTMLEditor();
            HBox.setHgrow(htmlEditor, Priority.ALWAYS);
            htmlEditor.setMaxWidth(Double.MAX_VALUE);
            htmlEditor.setZoom(SettingsUtil.getFontSize());
            htmlEditor.setPrefHeight(prefHeight + 100);
            htmlEditor.setMinHeight(prefHeight + 100);
            htmlEditor.setShowInheritan(true);
            htmlEditor.buildView(null);
            setText("");
            htmlEditor.setOnMouseClicked(new WeakEventHandler<MouseEvent>(mouseHandler));
            text.bind(htmlEditor.simpleTextProperty());
            if (pane != null) {
                // The pane's focus-lost listener is added directly, not through a weak wrapper.
                htmlEditor.focusedProperty().addListener(pane.getFocusLostListener());
            }
            getChildren().add(htmlEditor);
        } else if (rowNumber != 1) {
            textArea = new AttributeTextArea(this);
            textArea.setWrapText(true);
            HBox.setHgrow(textArea, Priority.ALWAYS);
            textArea.setMaxWidth(Double.MAX_VALUE);
            textArea.setPrefHeight(prefHeight);
            textArea.setMinHeight(prefHeight);
            setText("");
            textArea.setOnMouseClicked(new WeakEventHandler<>(mouseHandler));
            if (pane != null) {
                textArea.focusedProperty().addListener(pane.getFocusLostListener());
            }
            text.bind(textArea.textProperty());
            getChildren().add(textArea);
        } else {
            if (attribute != null) {
                textField = (attribute.getAttributeType() == 2) ? new DecimalNumberTextField(this) : new AttributeTextField(this);
            } else {
                textField = new LocalizationTextField();
            }
            HBox.setHgrow(textField, Priority.ALWAYS);
            textField.setMaxWidth(Double.MAX_VALUE);
            setText("");
            textField.setOnMouseClicked(new WeakEventHandler<>(mouseHandler));
            if (pane != null) {
                textField.focusedProperty().addListener(pane.getFocusLostListener());
            }
            text.bind(textField.textProperty());
            getChildren().add(textField);
        }
        // When the WebView exists the HTML editor exists too and has the same height, e.g.
        // prefHeight 75 gives bp 175 and the WebView 173.
        if (webView != null) {
            bp.setPrefHeight(prefHeight + 100);
            bp.setMinHeight(prefHeight + 100);
            webView.setPrefHeight(prefHeight + 100 - 2);
            webView.setMinHeight(prefHeight + 100 - 2);
        }
    }

    /**
     * Builds the read-only button column: the viewer button always, plus a save button for
     * multi-row values. processSetEditable takes this column out in edit mode.
     */
    private void createButtons() {
        btnHTMLViewerHandler = event -> {
            showHTMLViewer();
        };
        btnHTMLViewer = ButtonUtil.buildButton("Edition-25.png", btnHTMLViewerHandler);
        btnHTMLViewer.setFocusTraversable(false);
        vbox.setSpacing(5);
        vbox.setAlignment(Pos.CENTER);
        if (rowNumber != 1) {
            btnSaveHandler = event -> {
                saveFile();
            };
            btnSave = ButtonUtil.buildButton("Files-6.png", btnSaveHandler);
            vbox.getChildren().addAll(btnHTMLViewer, btnSave);
        } else {
            vbox.getChildren().addAll(btnHTMLViewer);
        }
        getChildren().addAll(vbox);
    }

    /**
     * Created lazily on the first switch into edit mode and reused afterwards.
     */
    private void createEditButton() {
        btnHTMLEditorHandler = event -> {
            showHTMLEditor();
        };
        btnHTMLEditor = ButtonUtil.buildButton("Programing-43.png", btnHTMLEditorHandler);
        btnHTMLEditor.setFocusTraversable(false);
        btnHTMLEditor.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("editableWebViewMessages", "title")));
    }

    /**
     * Removes spans from the editor before its text is read, then shows the value in a modal
     * window; showAndWait blocks until that window is closed. A failure to load the FXML is logged
     * and reported instead of propagating.
     */
    private void showHTMLViewer() {
        try {
            if (htmlEditor != null) {
                htmlEditor.removeSpans();
            }
            WindowData window = new WindowBuilder("/fxml/htmlviewer.fxml", MessageUtil.getMessage("editableWebViewMessages", "titleViewer")).build();
            HTMLViewerController htmlViewerController = (HTMLViewerController) window.getController();
            htmlViewerController.init(getText());
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Writes the current value to a file the user picks. The suggested name is the system name
     * plus .xml when the name contains xml in any case, else .txt, e.g. OrderXml gives
     * OrderXml.xml. The bytes are windows-1251 when the text mentions that charset name anywhere,
     * otherwise UTF-8. A cancelled dialog returns null and nothing is written.
     */
    private void saveFile() {
        // The new stage serves only as the owner of the save dialog.
        Stage stage = new Stage();
        FileChooserUtil.setTitle("Укажите имя файла");
        FileChooserUtil.setInitialFileName(attribute.getSystemName().concat(attribute.getSystemName().toLowerCase().contains("xml") ? ".xml" : ".txt"));
        File file = FileChooserUtil.showSaveDialog(stage);
        java.nio.charset.Charset desired = StandardCharsets.UTF_8;
        if (text.getValue().toLowerCase().contains("windows-1251")) {
            desired = Charset.forName("windows-1251");
        }
        if (file != null) {
            try {
                java.nio.file.Files.write(file.toPath(), text.getValue().getBytes(desired));
            } catch (Exception e) {
                log.error("Error", e);
                Dialogs.showError(8, e);
            }
        }
    }

    /**
     * Passes this component itself to the editor controller so the editor window can read and
     * update the value through its public methods; the call blocks until the window closes.
     */
    private void showHTMLEditor() {
        try {
            if (htmlEditor != null) {
                htmlEditor.removeSpans();
            }
            WindowData window = new WindowBuilder("/fxml/htmleditor.fxml", MessageUtil.getMessage("editableWebViewMessages", "title")).build();
            HTMLEditorController htmlEditorController = (HTMLEditorController) window.getController();
            htmlEditorController.init(this);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Re-renders every existing control from the current text; since the text property is bound to
     * the editor control, the value shown is that control's current value.
     */
    public void cancelEdit() {
        if (webView != null) {
            webView.getEngine().loadContent(createContent(getText()));
        }
        if (textArea != null) {
            textArea.setText(getText());
        }
        if (textField != null) {
            textField.setText(getText());
        }
        if (htmlEditor != null) {
            htmlEditor.setHtmlText(createContent(getText()));
        }
    }

    /**
     * Refreshes only the rendered HTML view and leaves the editor controls untouched.
     */
    public void cancelEditWebView() {
        if (webView != null) {
            webView.getEngine().loadContent(createContent(getText()));
        }
    }

    public String getText() {
        return text.get();
    }

    public StringProperty textProperty() {
        return text;
    }

    /**
     * Pushes the value into each control that exists, and the bound text property follows from the
     * editor control. The WebView and HTML editor receive the wrapped HTML from createContent,
     * while the plain controls get the raw text.
     */
    public void setText(String text) {
        if (webView != null) {
            webView.getEngine().loadContent(createContent(text));
        }
        if (textArea != null) {
            textArea.setText(text);
        }
        if (textField != null) {
            textField.setText(text);
        }
        if (htmlEditor != null) {
            htmlEditor.setHtmlText(createContent(text));
        }
        // Removing the previous wrapper before adding a new one keeps a single link-handling
        // listener on the WebView across repeated setText calls.
        if (webView != null) {
            if (changeListener != null) {
                webView.getEngine().getLoadWorker().stateProperty().removeListener(changeListener);
            }
            // once loaded, links open in the system browser instead of the web view
            stateChangeListener = (observable, oldValue, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {

                    Document doc = webView.getEngine().getDocument();
                    NodeList links = doc.getElementsByTagName("a");

                    // Only anchors that have an href get a handler, and each handler captures the
                    // href read at load time.
                    for (int i = 0; i < links.getLength(); i++) {
                        org.w3c.dom.Node elem = links.item(i).getAttributes().getNamedItem("href");
                        if (elem != null) {
                            String href = elem.getTextContent();

                            ((EventTarget) links.item(i)).addEventListener("click", evt -> {
                                // Stops the WebView from navigating to the link itself.
                                evt.preventDefault();

                                // The browser is opened on a separate thread so the launch does
                                // not block the FX thread. Desktops or actions that are not
                                // supported are skipped silently, and a malformed URI or failed
                                // launch is logged and reported.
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

            // Kept in a field so it can be removed later; the strong reference stays in
            // stateChangeListener.
            changeListener = new WeakChangeListener<>(stateChangeListener);
            webView.getEngine().getLoadWorker().stateProperty().addListener(changeListener);
        }
    }

    /**
     * Stores the flag at once so isEditable reflects it immediately, while the visual switch is
     * queued to run later on the FX thread; both branches queue the same work.
     */
    public void setEditable(Boolean b) {
        editable = b;
        if (webView != null) {
            Platform.runLater(() -> {
                processSetEditable(b);
            });
        } else {
            Platform.runLater(() -> {
                processSetEditable(b);
            });
        }
    }

    /**
     * Switches between rendering and editing. In edit mode bp is hidden and unmanaged, and
     * ComponentUtil.setManaged gets the same flag for the editor control. The editor is then
     * reloaded from the current text, coloured for the mode and made editable only when isEditable
     * holds. With showButton set, the read-only button column is replaced by the edit button in
     * edit mode and restored otherwise.
     */
    private void processSetEditable(Boolean b) {
        // Sizes bp to the single-line field's height only while its minimum height is still unset.
        if (webView != null
                && textField != null
                && rowNumber == 1
                && bp.getMinHeight() <= 0) {
            bp.setPrefHeight(textField.getHeight());
            bp.setMinHeight(textField.getHeight());
            webView.setPrefHeight(textField.getHeight() - 2);
            webView.setMinHeight(textField.getHeight() - 2);
        }
        if (webView != null) {
            webView.getEngine().loadContent(createContent(getText()));
            bp.setVisible(!b);
            bp.setManaged(!b);
            if (htmlEditor != null) {
                ComponentUtil.setManaged(b, htmlEditor);
            } else if (textArea != null) {
                ComponentUtil.setManaged(b, textArea);
            } else if (textField != null) {
                ComponentUtil.setManaged(b, textField);
            }
        }
        if (htmlEditor != null) {
            htmlEditor.setHtmlText(getText());
            CssUtil.addAttributeColor(htmlEditor, getColor(b));
            htmlEditor.setEditable(isEditable());
        } else if (textArea != null) {
            textArea.setText(getText());
            CssUtil.addAttributeColor(textArea, getColor(b));
            textArea.setEditable(isEditable());
        } else if (textField != null) {
            textField.setText(getText());
            CssUtil.addAttributeColor(textField, getColor(b));
            textField.setEditable(isEditable());
        }
        if (showButton) {
            // Both removals happen first, so repeated calls never leave the column and the edit
            // button side by side or add either one twice.
            getChildren().remove(vbox);
            if (btnHTMLEditor != null) {
                getChildren().remove(btnHTMLEditor);
            }
            if (isEditable()) {
                if (btnHTMLEditor == null) {
                    createEditButton();
                }
                getChildren().add(btnHTMLEditor);
            } else {
                getChildren().add(vbox);
            }
        }
    }

    /**
     * True only when edit mode is on and the attribute exists and allows editing; isOnEdit reports
     * the mode flag alone.
     */
    public Boolean isEditable() {
        return editable && attribute != null
                && attribute.isEditable();
    }

    public Boolean isOnEdit() {
        return editable;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * Refreshes the localised tooltip of the edit button and does nothing until that button
     * exists.
     */
    public void setGUIText() {
        if (btnHTMLEditor != null) {
            btnHTMLEditor.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("editableWebViewMessages", "title")));
        }
    }

    private String getColor(boolean b) {
        return CssUtil.getColor(attribute, b);
    }

    /**
     * Wraps the value in an HTML head and body styled from the settings. Null becomes empty, and
     * the body background comes from CssUtil for the current mode. Padding scales with font size,
     * e.g. font size 1.2 gives padding-left 6.0px and font-size 1.2em. The body is never
     * contenteditable, so the WebView stays a rendering only.
     */
    public String createContent(String text) {
        if (text == null) {
            text = "";
        }
        text = buildText(text);
        String color = getColor(editable);
        StringBuilder sb = new StringBuilder();
        sb.append("<head>");

        sb.append("</head><body style='margin:2px; padding-top:3px; padding-left:").
                append(5 * SettingsUtil.getFontSize()).
                append("px; font-family:\"").
                append(Font.getDefault().getFamily()).
                append("\"; font-size: ").
                append(SettingsUtil.getFontSize()).
                append("em;").
                append("color: #282828;");
        // Row counts of 1 or more scroll in both directions; rowNumber 0 or below gets a fixed
        // width of 10240px instead.
        if (rowNumber >= 1) {
            sb.append("overflow-x: auto; overflow-y: auto;");
        } else {
            sb.append("width:10240px;");
        }

        // puts the caret after the single character of the text
        String onloadText = " var range = document.createRange();"
                + " range.setStart(document.body.childNodes[0], 1);"
                + " range.collapse();"
                + " var sel = window.getSelection();"
                + " sel.removeAllRanges();"
                + " sel.addRange(range);";
        sb.append("' bgcolor='").
                append(color).
                append("' onLoad=' document.body.focus();").
                append(text.length() == 1 ? onloadText : "") .
                append("' contenteditable='").
                append(false).
                append("'>").
                append(text).
                append("</body>");
        return sb.toString();
    }

    /**
     * Turns newlines in plain text into <br/> tags, e.g. "a\nb" becomes "a<br/>b". Text that
     * already contains <div or <p counts as HTML and is left unchanged.
     */
    private String buildText(String text) {
        if (text != null && !text.contains("<div") && !text.contains("<p")) {
            text = text.replaceAll("\\n", "<br/>");
        }
        return text;
    }

    public long getLength() {
        return length;
    }

    public WebView getWebView() {
        return webView;
    }

    public TextArea getTextArea() {
        return textArea;
    }

    public TextField getTextField() {
        return textField;
    }

    public BorderPane getBp() {
        return bp;
    }

    public void setBp(BorderPane bp) {
        this.bp = bp;
    }

    public Button getBtnHTMLViewer() {
        return btnHTMLViewer;
    }

    /**
     * Focuses the single-line field when it exists and is visible, else the TextArea. When only
     * the HTML editor exists the call does nothing, and the HBox itself never takes focus.
     */
    @Override
    public void requestFocus() {
        if (textField != null && textField.isVisible()) {
            textField.requestFocus();
        } else if (textArea != null) {
            textArea.requestFocus();
        }
    }

}

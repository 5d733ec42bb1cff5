/*
 * Runs a dialog that edits one value either as rich HTML in a CustomHTMLEditor on tabText or as
 * plain markup in an InlineCssTextArea on tabHTML, keeping the accepted value in the text
 * property. Each public init stores its target and then runs the shared setup, which reads the
 * stage, hideAlign and showInheritan, so those setters must be called first. Edits from both views
 * pass through checkText, which applies the attribute's length and numeric rules before storing.
 * Switching tabs copies the stored value into the view being shown, and Save writes it back to the
 * target and closes the window.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.TextInputDialogBuilder;
import com.velmeria.kaisa.desktopClient.ui.component.EditableWebView;
import com.velmeria.kaisa.desktopClient.ui.component.htmleditor.CustomHTMLEditor;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fxmisc.richtext.InlineCssTextArea;

public class HTMLEditorController {
    private static Logger log = LogManager.getLogger(HTMLEditorController.class);

    @FXML
    public Tab tabText;
    @FXML
    public Tab tabHTML;
    @FXML
    TabPane tpEditor;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private CustomHTMLEditor editor;
    @FXML
    private InlineCssTextArea editorText;

    private EditableWebView editableWebView;
    private WebView webView;
    /**
     * Last accepted value: both views are redrawn from it, and Save writes it back.
     */
    private StringProperty text;

    private ChangeListener<Worker.State> changeListener;
    /**
     * These listener and handler fields hold strong references because they are registered only
     * through Weak wrappers, which would otherwise let them be collected.
     */
    private ChangeListener<String> editorTextChangeListener;
    private ChangeListener<Boolean> tabTextChangeListener;
    private ChangeListener<Boolean> tabHTMLChangeListener;
    private ChangeListener<Worker.State> stateChangeListener;

    private EventHandler<MouseEvent> mouseHandler;
    private EventHandler<KeyEvent> keyHandler;

    private TextField textField;

    private boolean showInheritan = true;

    private boolean hideAlign;

    private Stage stage;

    public void init(TextField textField) {
        this.textField = textField;
        init();
    }

    public void init(EditableWebView editableWebView) {
        this.editableWebView = editableWebView;
        init();
    }

    private void init() {
        // The editor's inner WebView is found by type lookup; a history size of 0 keeps no visited
        // pages.
        webView = (WebView) editor.lookup("WebView");
        webView.getEngine().getHistory().setMaxSize(0);
        editor.setController(this);

        editor.setZoom(SettingsUtil.getFontSize());

        text = new SimpleStringProperty();

        // Seeds the stored value and both views from the target; the web view is checked first.
        if (editableWebView != null)
            setText(editableWebView.getText());
        else if (textField != null)
            setText(textField.getText());

        // Rich-editor edits are pulled in only when the mouse leaves a toolbar or a key is
        // released in the web view, not on every change.
        mouseHandler = event -> checkText(editor.getHtmlText());

        Set<Node> nodes = editor.lookupAll("ToolBar");
        for (Node node : nodes) {
            node.setOnMouseExited(new WeakEventHandler<>(mouseHandler));
        }

        keyHandler = event -> checkText(editor.getHtmlText());

        webView.setOnKeyReleased(new WeakEventHandler<>(keyHandler));

        editorTextChangeListener = (observable, oldValue, newValue) -> checkText(newValue);

        editorText.textProperty().addListener(new WeakChangeListener<>(editorTextChangeListener));

        editorText.setWrapText(true);

        // When the attribute disallows the HTML editor, only the plain tab remains and no
        // tab-switch listeners are added.
        if (editableWebView != null && !editableWebView.getAttribute().isShowHTMLEditor()) {
            tpEditor.getSelectionModel().select(tabHTML);
            tpEditor.getTabs().remove(tabText);
        } else {
            tabTextChangeListener =
                    (observable, oldValue, newValue) -> {
                        if (newValue != null && newValue.equals(true)) {
                            // Each time the rich tab is shown, the stored value is redrawn there
                            // with bare addresses turned into links.
                            editor.setHtmlText(buildText(getText()));
                            webView.requestFocus();
                        }
                    };
            tabText.selectedProperty().addListener(new WeakChangeListener<>(tabTextChangeListener));

            tabHTMLChangeListener =
                    (observable, oldValue, newValue) -> {
                        if (newValue != null && newValue.equals(true)) {
                            editor.removeSpans();
                            editorText.replaceText(getText());
                            editorText.requestFocus();
                        }
                    };
            tabHTML.selectedProperty().addListener(new WeakChangeListener<>(tabHTMLChangeListener));

            webView.requestFocus();

            editor.setHideAlign(hideAlign);
            editor.setShowInheritan(showInheritan);
            editor.buildView(getStage());
        }
        setGUIText();
        // btnSave must already be in a scene, because the shortcut is registered on that scene.
        initSearchHotKey(btnSave);
    }

    private void initSearchHotKey(Node node) {
        if (node == null)
            return;

        node.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN),
                () -> {
                    // Search works only in the plain area, because highlighting uses that area's
                    // styles.
                    if (!tabHTML.isSelected())
                        return;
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
        // Earlier highlights are cleared over the whole text first; each found start is paired
        // with the search length, so "ab" found at 3 colours the range from 3 to 5.
        editorText.clearStyle(0, editorText.getText().length());
        StringUtils.findAllOccurrencesOfASubstring(editorText.getText(), searchText)
                .forEach(start -> {
                    editorText.setStyle(start, start + searchText.length(),
                            "-rtfx-background-color: #ffb7b7;");
                });
    }

    public void checkText(String newText) {
        // A lone break tag counts as empty content.
        if (newText.equalsIgnoreCase("<br>")) {
            newText = "";
        }

        if (!newText.equals(getText())) {
            // Accepts an optional minus, then digits, then an optional comma or dot with more
            // digits, so "-12,5" and "3." match while "1e3" does not.
            Pattern pattern = Pattern.compile("-?\\d*([,.]\\d*)?");

            // Input equal to the stored value is ignored. Other input is rejected when it is
            // longer than a nonzero length limit (0 means no limit), or when the attribute type is
            // 2 and the input is non-empty and not a number.
            if (editableWebView != null && ((newText.length() > editableWebView.getAttribute().getLength() &&
                    editableWebView.getAttribute().getLength() != 0) ||
                    (editableWebView.getAttribute().getAttributeType() == 2 &&
                            newText.length() != 0 && !pattern.matcher(newText).matches()))) {
                // Rejection redraws both views from the unchanged stored value; the length test is
                // repeated only to choose which message to show.
                cancelEdit();
                if (newText.length() > editableWebView.getAttribute().getLength() && editableWebView.getAttribute().getLength() != 0)
                    Dialogs.showInfo(MessageUtil.getMessage("editableWebViewMessages", "limitTitle"),
                            MessageUtil.getMessage("editableWebViewMessages", "limitText"));
                else
                    Dialogs.showInfo(MessageUtil.getMessage("editableWebViewMessages", "numberTitle"),
                            MessageUtil.getMessage("editableWebViewMessages", "numberText"));
            } else
                text.setValue(newText);
        }
    }

    public void doSave(ActionEvent actionEvent) {
        editor.removeSpans();
        if (editableWebView != null)
            editableWebView.setText(getText());
        if (textField != null)
            textField.setText(getText());
        // In the rich tab, the editor's current HTML replaces the stored value, because edits made
        // since the last mouse-exit or key release have not yet passed through checkText;
        // textField only ever gets the stored value.
        if (tabText.isSelected() && editableWebView != null)
            editableWebView.setText(editor.getHtmlText());

        close(actionEvent);
    }

    public void doCancel(ActionEvent actionEvent) {
        editor.removeSpans();
        close(actionEvent);
    }

    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Undoes a rejected edit by redrawing both views from the stored value.
     */
    public void cancelEdit() {
        editorText.replaceText(getText());
        editor.setHtmlText(buildText(getText()));
    }

    public String getText() {
        return text.get();
    }

    /**
     * The plain view gets the raw text, while the rich view gets the link-wrapped form.
     */
    public void setText(String text) {
        this.text.set(text);
        editorText.replaceText(text);
        editor.setHtmlText(buildText(text));
    }

    public void setGUIText() {
        ResourceBundle messageBundle = MessageUtil.getResourceBundle("editableWebViewMessages");

        if (editableWebView != null && !editableWebView.getAttribute().isShowHTMLEditor())
            tabHTML.setText(messageBundle.getString("tabText"));
        else
            tabHTML.setText(messageBundle.getString("tabHTML"));
        tabText.setText(messageBundle.getString("tabText"));

        btnCancel.setText(messageBundle.getString("btnCancel"));
        btnSave.setText(messageBundle.getString("btnSave"));
    }

    // Wraps plain http(s)/ftp and www addresses into anchor tags
    private String buildText(String text) {
        if (text != null) {
            // A match needs the character before the address to be something other than a quote,
            // <, > or ^, or the address to start a line, so addresses already inside an href or
            // anchor text are skipped; the address runs up to the next < or space.
            Pattern httpsPattern = Pattern.compile("([^\"^<^>]|^)(https?://[^<^ ]*|ftp://[^<^ ]*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Pattern wwwPattern = Pattern.compile("([^\"^<^>^/]|^)(www[^<^ ]*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            text = httpsPattern.matcher(text).replaceAll(" <a href=\"$2\" target=\"_blank\">$2</a> ");
            text = wwwPattern.matcher(text).replaceAll(" <a href=\"http://$2\" target=\"_blank\">$2</a> ");
        }
        return text;
    }

    public void refreshHTML() {
        // Sends the editor's current HTML through the same checks as typed edits.
        checkText(editor.getHtmlText());
    }

    public boolean isShowInheritan() {
        return showInheritan;
    }

    public void setShowInheritan(boolean showInheritan) {
        this.showInheritan = showInheritan;
    }

    public void setHideAlign(boolean hideAlign) {
        this.hideAlign = hideAlign;
    }

    public boolean isHideAlign() {
        return hideAlign;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}

/*
 * Extends the JavaFX HTMLEditor with extra toolbar buttons and an in-page word search that
 * highlights matches. The buttons clear formatting and edit links, site links, files and images.
 * The constructor builds the buttons and search controls. buildView later inserts them into the
 * skin's toolbars on the FX thread, hides two combo boxes and wires key and mouse handlers. The
 * edit buttons read the current selection through an injected script, open a modal dialog, and
 * write the result back into the focused DOM node via processJSPositionData. Search toggles with
 * Shortcut+F: it saves the HTML, locks editing, injects highlight spans and reloads the saved HTML
 * when closed, while the simpleText property tracks the wrapper-free HTML after each kind of edit.
 */
package com.velmeria.kaisa.desktopClient.ui.component.htmleditor;

import com.velmeria.kaisa.desktopClient.model.JSPositionData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.EditLinkController;
import com.velmeria.kaisa.desktopClient.ui.controllers.EditSiteLinkController;
import com.velmeria.kaisa.desktopClient.ui.controllers.HTMLEditorController;
import com.velmeria.kaisa.desktopClient.ui.controllers.SelectFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.SelectImageController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.JSPositionUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.sun.javafx.webkit.Accessor;
import com.sun.webkit.WebPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

/**
 * Custom {@link HTMLEditor HTML editor} component.
 *
 */
public class CustomHTMLEditor extends javafx.scene.web.HTMLEditor {
    /**
     * Shared static logger; here it records only the IOExceptions raised while building dialog
     * windows.
     */
    public static Logger log = LogManager.getLogger(CustomHTMLEditor.class);
    /**
     * Index of the highlight span last scrolled to, or -1 while no search result exists; the
     * previous/next handlers wrap it between 0 and maxSearchPosition.
     */
    private int currentSearchPosition = -1;
    /**
     * Highest valid highlight index, i.e. match count minus one as returned by
     * GET_MAX_HIGHLIGHT_NUMBER; -1 means no matches, which every navigation path checks before
     * moving.
     */
    private int maxSearchPosition = -1;
    /**
     * CSS class put on each match span; the highlight, count, navigate and clear scripts all
     * select elements by it, so the same name must be used in all of them.
     */
    private static final String HIGHLIGHT_CLASS = "editor-temp-highlight";
    /**
     * Returns the number of elements carrying the highlight class minus one, so three matches give
     * 2 and none gives -1; the Java side casts the result straight to int.
     */
    private static final String GET_MAX_HIGHLIGHT_NUMBER = "function getNumOfHighlights () { \n" +
                                                           "   var allClassSpans = document.querySelectorAll('." + HIGHLIGHT_CLASS + "');\n" +
                                                           "   return allClassSpans.length - 1; \n" +
                                                           "} \n" +
                                                           "getNumOfHighlights();\n";
    /**
     * Format template whose %1$s is filled with "true" or "false" to switch editing of the whole
     * body on or off.
     */
    private static final String SET_CONTENT_EDITABLE = "function setBodyEditable () {\n" +
                                                       "document.body.contentEditable = \"%1$s\"; \n" +
                                                       "} setBodyEditable();";
    /**
     * Format template whose %1$s receives the zero-based highlight index; the length check skips
     * an empty list, and navigation keeps the index within 0..maxSearchPosition so the array
     * access finds a span.
     */
    private static final String NAVIGATE_TO_HIGHLIGHT = "function navigateToHighlight () {\n" +
                                                        "var allClassSpans = document.querySelectorAll('." + HIGHLIGHT_CLASS + "');\n" +
                                                        "   if(allClassSpans.length > 0) \n" + "  {" +
                                                        "       allClassSpans[%1$s].scrollIntoView();\n" +
                                                        "   } \n" +
                                                        "} navigateToHighlight();";
    /**
     * Format template whose %1$s receives one already escaped search word. It recursively walks
     * the body, finding the word case-insensitively as a whole token in each text node, and splits
     * the node into plain text plus spans classed "editor-temp-highlight highlighter"; a node with
     * no match is left untouched. The boundary group can consume the preceding character, so the
     * index shifts by one when needed: in "a cat", "cat" first matches " cat" at 1, and the span
     * starts at 2. Exactly-classed spans then get a yellow background.
     */
    private static final String SET_HIGHLIGHT = "var InstantSearch = {\n" +
                                                "    \"highlight\": function (container, highlightText)\n" +
                                                "    {\n" +
                                                "        var internalHighlighter = function (options)\n" +
                                                "        {\n" +
                                                "            var id = {\n" +
                                                "                container: \"container\",\n" +
                                                "                tokens: \"tokens\",\n" +
                                                "                all: \"all\",\n" +
                                                "                token: \"token\",\n" +
                                                "                className: \"className\",\n" +
                                                "                sensitiveSearch: \"sensitiveSearch\"\n" +
                                                "            },\n" +
                                                "            tokens = options[id.tokens],\n" +
                                                "            allClassName = options[id.all][id.className],\n" +
                                                "            allSensitiveSearch = options[id.all][id.sensitiveSearch];\n" +
                                                "            function checkAndReplace(node, tokenArr, classNameAll, sensitiveSearchAll)\n" +
                                                "            {\n" +
                                                "                var nodeVal = node.nodeValue, parentNode = node.parentNode,\n" +
                                                "                    i, j, curToken, myToken, myClassName, mySensitiveSearch,\n" +
                                                "                    finalClassName, finalSensitiveSearch,\n" +
                                                "                    foundIndex, begin, matched, end,\n" +
                                                "                    textNode, span, isFirst;\n" +
                                                "                for (i = 0, j = tokenArr.length; i < j; i++)\n" +
                                                "                {\n" +
                                                "                    curToken = tokenArr[i];\n" +
                                                "                    myToken = curToken[id.token];\n" +
                                                "                    myClassName = curToken[id.className];\n" +
                                                "                    mySensitiveSearch = curToken[id.sensitiveSearch];\n" +
                                                "                    finalClassName = (classNameAll ? myClassName + \" \" + classNameAll : myClassName);\n" +
                                                "                    finalSensitiveSearch = (typeof sensitiveSearchAll !== \"undefined\" ? sensitiveSearchAll : mySensitiveSearch);\n" +
                                                "                    isFirst = true;\n" +
                                                "                    while (true)\n" +
                                                "                    {\n" +
                                                "                        if (finalSensitiveSearch) {\n" +
                                                "                            foundIndex = nodeVal.indexOf(myToken);\n" +
                                                "                        } else {\n" +
                                                "                            //foundIndex = nodeVal.toLowerCase().indexOf(myToken.toLowerCase());\n" +
                                                "                           foundIndex = nodeVal.toLowerCase().search(new RegExp('(?:^|$|[^\\\\w\u0430-\u044f\u0451\u0410-\u042f\u04010-9\u2019])' + myToken.toLowerCase().replace(/[.*+?^${}()|[\\]\\\\]/g, '\\\\$&') + '(?=^|$|[^\\\\w\u0430-\u044f\u0451\u0410-\u042f\u04010-9\u2019])'), 'gi');\n" +
                                                "                           if(foundIndex >= 0) {\n" +
                                                "                               if(nodeVal.substr(foundIndex, myToken.length).toUpperCase() !== myToken.toUpperCase()) {\n" +
                                                "                                   foundIndex = foundIndex + 1;\n" +
                                                "                               }\n" +
                                                "                           }\n" +
                                                "                        }\n" +
                                                "                        if (foundIndex < 0)\n" +
                                                "                        {\n" +
                                                "                            if (isFirst)\n" +
                                                "                                break;\n" +
                                                "                            if (nodeVal)\n" +
                                                "                            {\n" +
                                                "                                textNode = document.createTextNode(nodeVal);\n" +
                                                "                                parentNode.insertBefore(textNode, node);\n" +
                                                "                            } // End if (nodeVal)\n" +
                                                "                            parentNode.removeChild(node);\n" +
                                                "                            break;\n" +
                                                "                        } // End if (foundIndex < 0)\n" +
                                                "                        isFirst = false;\n" +
                                                "                        begin = nodeVal.substring(0, foundIndex);\n" +
                                                "                        matched = nodeVal.substr(foundIndex, myToken.length);\n" +
                                                "                        if (begin)\n" +
                                                "                        {\n" +
                                                "                            textNode = document.createTextNode(begin);\n" +
                                                "                            parentNode.insertBefore(textNode, node);\n" +
                                                "                        } // End if (begin)\n" +
                                                "                        span = document.createElement(\"span\");\n" +
                                                "                        span.className += finalClassName;\n" +
                                                "                        span.appendChild(document.createTextNode(matched));\n" +
                                                "                        parentNode.insertBefore(span, node);\n" +
                                                "                        nodeVal = nodeVal.substring(foundIndex + myToken.length);\n" +
                                                "                    } // Whend\n" +
                                                "                } // Next i \n" +
                                                "            }; // End Function checkAndReplace \n" +
                                                "            function iterator(p)\n" +
                                                "            {\n" +
                                                "                if (p === null) return;\n" +
                                                "                var children = Array.prototype.slice.call(p.childNodes), i, cur;\n" +
                                                "                if (children.length)\n" +
                                                "                {\n" +
                                                "                    for (i = 0; i < children.length; i++)\n" +
                                                "                    {\n" +
                                                "                        cur = children[i];\n" +
                                                "                        if (cur.nodeType === 3)\n" +
                                                "                        {\n" +
                                                "                            checkAndReplace(cur, tokens, allClassName, allSensitiveSearch);\n" +
                                                "                        }\n" +
                                                "                        else if (cur.nodeType === 1)\n" +
                                                "                        {\n" +
                                                "                            iterator(cur);\n" +
                                                "                        }\n" +
                                                "                    }\n" +
                                                "                }\n" +
                                                "            }; // End Function iterator\n" +
                                                "            iterator(options[id.container]);\n" +
                                                "        } // End Function highlighter\n" +
                                                "        ;\n" +
                                                "        internalHighlighter(\n" +
                                                "            {\n" +
                                                "                container: container\n" +
                                                "                , all:\n" +
                                                "                    {\n" +
                                                "                        className: \"highlighter\"\n" +
                                                "                    }\n" +
                                                "                , tokens: [\n" +
                                                "                    {\n" +
                                                "                        token: highlightText\n" +
                                                "                        , className: \"editor-temp-highlight\"\n" +
                                                "                        , sensitiveSearch: false\n" +
                                                "                    }\n" +
                                                "                ]\n" +
                                                "            }\n" +
                                                "        ); // End Call internalHighlighter \n" +
                                                "    } // End Function highlight\n" +
                                                "};\n" +
                                                "InstantSearch.highlight(document.body, \"%1$s\");\n" +
                                                "var highlightSpans = document.querySelectorAll('span." + HIGHLIGHT_CLASS + "');\n" +
                                                "for(var i = 0; i < highlightSpans.length; i ++) {\n" +
                                                " if(highlightSpans[i].className === '" + HIGHLIGHT_CLASS + "' \n" +
                                                " || highlightSpans[i].className === '" + HIGHLIGHT_CLASS + " highlighter' \n" +
                                                " || highlightSpans[i].className === 'highlighter " + HIGHLIGHT_CLASS + "') { \n" +
                                                "       highlightSpans[i].style.backgroundColor = 'yellow';   }\n" +
                                                "}\n";
    /**
     * Unwraps every span whose class is exactly one of the three highlight combinations by
     * replacing its outer HTML with its inner HTML, then strips the highlight class name from any
     * element still carrying it next to other classes.
     */
    private static final String CLEAR_HIGHLIGHT = "function clearHighlight () {\n" +
                                                  "var highlightSpans = document.querySelectorAll('span." + HIGHLIGHT_CLASS + "');\n" +
                                                  "for(var i = 0; i < highlightSpans.length; i ++) {\n" +
                                                  " if(highlightSpans[i].className === '" + HIGHLIGHT_CLASS + "' \n" +
                                                  " || highlightSpans[i].className === '" + HIGHLIGHT_CLASS + " highlighter' \n" +
                                                  " || highlightSpans[i].className === 'highlighter " + HIGHLIGHT_CLASS + "') { \n" +
                                                  "       highlightSpans[i].outerHTML = highlightSpans[i].innerHTML;\n" +
                                                  "   }\n" +
                                                  "}\n" +
                                                  "var allClassSpans = document.querySelectorAll('." + HIGHLIGHT_CLASS + "');\n" +
                                                  "for(var i = 0; i < allClassSpans.length; i ++) {\n" +
                                                  "   allClassSpans[i].className =  allClassSpans[i].className.replace(/\\b" + HIGHLIGHT_CLASS + "\\b/g, ''); \n" +
                                                  "}\n" +
                                                  "document.body.innerHTML = document.body.innerHTML.replace('/background-color: yellow;/g', '');\n" +
                                                  "} \n" +
                                                  "clearHighlight();";
    private static final String SET_FONT_SIZE = "function setFontSize () { document.body.style.fontSize =  '%sem' ; return document.body.style.fontSize; } setFontSize();";

    /**
     * Script for get selected element from {@link WebView webView}.
     *
     * @see JSObject
     */
    private static final String GET_SELECTED_ELEMENT = "function getImagePosition () {\n" +
                                                       "var editableDiv = document.body;\n" +
                                                       "var caretPos = 0,\n" +
                                                       "    sel, range, node, nodeValue;\n" +
                                                       "  if (window.getSelection) {\n" +
                                                       "    sel = window.getSelection();\n" +
                                                       "node = sel.focusNode;\n" +
                                                       "nodeValue = node.nodeValue;\n" +
                                                       "    if (sel.rangeCount) {\n" +
                                                       "      range = sel.getRangeAt(0);\n" +
                                                       "caretPos = range.endOffset;\n" +
                                                       "    }\n" +
                                                       "  } else if (document.selection && document.selection.createRange) {\n" +
                                                       "    range = document.selection.createRange();\n" +
                                                       "    if (range.parentElement() == editableDiv) {\n" +
                                                       "      var tempEl = document.createElement(\"span\");\n" +
                                                       "      editableDiv.insertBefore(tempEl, editableDiv.firstChild);\n" +
                                                       "      var tempRange = range.duplicate();\n" +
                                                       "      tempRange.moveToElementText(tempEl);\n" +
                                                       "      tempRange.setEndPoint(\"EndToEnd\", range);\n" +
                                                       "      caretPos = tempRange.text.length;\n" +
                                                       "    }\n" +
                                                       "  }\n" +
                                                       "return sel} getImagePosition ();";
    /**
     * When true, buildView removes the four items at indices 4 through 7 from the first toolbar.
     */
    private boolean hideAlign;
    /**
     * When true, buildView inserts an "Inherit" entry at the top of the hidden font-family combo
     * box and selects it; otherwise "Times New Roman" is selected.
     */
    private boolean showInheritan;
    /**
     * Second ComboBox found in the skin; buildView's inner task waits until it has items before
     * selecting a value and hiding it.
     */
    private ComboBox<String> comboBox;
    private Button btnClearStyle;
    private Button btnClearStyleAndLink;
    private Button btnEditImage;
    private Button btnEditUrl;
    /**
     * Null unless the application property site.link.template is non-empty, so every use checks
     * for null first.
     */
    private Button btnEditSiteLink;
    private Button btnEditFile;
    /**
     * Search input on the second toolbar; its visibility acts as the search-mode flag, and the
     * previous/next buttons bind their visibility to it.
     */
    private TextField tfHighlightText;
    private Button btnSearchNext;
    private Button btnSearchPrevious;
    private EventHandler<ActionEvent> btnClearStyleHandler;
    private EventHandler<ActionEvent> btnClearStyleAndLinkHandler;
    private EventHandler<ActionEvent> btnEditImageHandler;
    private EventHandler<ActionEvent> btnEditUrlHandler;
    private EventHandler<ActionEvent> btnEditSiteLinkHandler;
    private EventHandler<ActionEvent> btnEditFileHandler;
    private EventHandler<ActionEvent> btnSearchPreviousHandler;
    private EventHandler<ActionEvent> btnSearchNextHandler;
    /**
     * Held in a field because it is registered through a WeakChangeListener, which keeps only a
     * weak reference; the state listener and the key and mouse handlers below are kept for the
     * same reason.
     */
    private ChangeListener<String> tfHighlightTextChangeListener;
    private ChangeListener<Worker.State> stateChangeListener;
    /**
     * The weak wrapper actually registered on the load worker, kept so stateChangeListener can
     * remove it before adding a new one.
     */
    private ChangeListener<Worker.State> changeListener;
    private EventHandler<KeyEvent> keyEventHandler;
    private EventHandler<KeyEvent> webViewKeyEventHandler;
    private EventHandler<MouseEvent> mouseEventHandler;
    private EventHandler<MouseEvent> mouseExitedFilterHandler;
    private EventHandler<KeyEvent> keyPressedEventHandler;
    /**
     * Owner window for the modal dialogs; set by buildView and may be null.
     */
    private Stage stage;
    /**
     * Optional; refresh delegates to it and does nothing while it is null.
     */
    private HTMLEditorController controller;
    private Boolean editable;
    /**
     * HTML without the html, head and body wrapper tags. It is republished after typing, toolbar
     * use, setHtmlText, dialog edits and leaving search, so outside code can bind to it.
     */
    private StringProperty simpleText = new SimpleStringProperty();
    /**
     * Raw editor HTML saved when search opens; hideTfHighlight reloads it so the injected
     * highlight spans disappear.
     */
    private String htmlPropertyText;
    /**
     * WebView cached from the skin by stateChangeListener and setZoom; most other methods look the
     * WebView up again locally.
     */
    private WebView webView;


    /**
     * A default constructor.
     */
    public CustomHTMLEditor() {
        // Each handler is created before its button because ButtonUtil.buildButton receives it
        // together with an icon name.
        btnClearStyleHandler = event -> clearStyle();
        btnClearStyle = ButtonUtil.buildButton("Text-11.png", btnClearStyleHandler);
        btnClearStyleAndLinkHandler = event -> clearStyleAndLink();
        btnClearStyleAndLink = ButtonUtil.buildButton("Text-31.png", btnClearStyleAndLinkHandler);
        btnEditImageHandler = event -> editImage();
        btnEditImage = ButtonUtil.buildButton("Multimedia-7.png", btnEditImageHandler);
        btnEditUrlHandler = event -> editUrl();
        btnEditUrl = ButtonUtil.buildButton("Edition-54.png", btnEditUrlHandler);
        btnEditFileHandler = event -> editFile();
        btnEditFile = ButtonUtil.buildButton("Files-44.png", btnEditFileHandler);
        tfHighlightText = new TextField();
        // Each text change first clears the previous highlights, so matches never pile up across
        // keystrokes; blank or whitespace-only input just leaves the page unhighlighted.
        tfHighlightTextChangeListener = (observable, oldValue, newValue) -> {
            removeHighlight();
            if (!newValue.trim().isEmpty()) {
                setHighlight(newValue);
            }
        };
        tfHighlightText.textProperty().addListener(new WeakChangeListener<>(tfHighlightTextChangeListener));
        // Steps back one match and wraps to the last: with maxSearchPosition 2 and the current
        // index 0, the index becomes -1 and then 2. Does nothing while no matches exist.
        btnSearchPreviousHandler = event -> {
            event.consume();
            if (maxSearchPosition >= 0) {
                currentSearchPosition--;
                if (currentSearchPosition < 0) {
                    currentSearchPosition = maxSearchPosition;
                }
                navigateToSearch();
            }
        };
        btnSearchPrevious = ButtonUtil.buildButton("straight-big-1-01.png", btnSearchPreviousHandler);
        // Steps forward and wraps to the first: with maxSearchPosition 2 and the current index 2,
        // it becomes 3 and then 0.
        btnSearchNextHandler = event -> {
            event.consume();
            if (maxSearchPosition >= 0) {
                currentSearchPosition++;
                if (currentSearchPosition > maxSearchPosition) {
                    currentSearchPosition = 0;
                }
                navigateToSearch();
            }
        };
        btnSearchNext = ButtonUtil.buildButton("straight-big-2-01.png", btnSearchNextHandler);
        // Search starts closed: the field is hidden and cleared and the toolbar enabled.
        hideTfHighlight();
        // The site-link button is created only when this application property is non-empty, so
        // btnEditSiteLink stays null otherwise.
        String linkTemplate = SettingsUtil.getApplicationProperty("site.link.template");
        if (StringUtils.isNotEmpty(linkTemplate)) {
            btnEditSiteLinkHandler = event -> editSiteLink();
            btnEditSiteLink = ButtonUtil.buildButton("Content-45.png", btnEditSiteLinkHandler);
        }
        // Must run after all buttons and the text field exist, because it sets their tooltips and
        // prompt text.
        setText();
    }


    /**
     * Stores the dialog owner and installs the custom controls once the editor's skin is in place.
     * A background task sleeps 100 ms when no stage is given (0 ms otherwise). Its succeeded
     * callback then queues the setup on the FX thread, so callers regain control at once and the
     * toolbars, combo boxes and WebView are looked up only after that delay.
     */
    public void buildView(final Stage stage) {
        this.stage = stage;
        long sleep = stage != null ? 0l : 100l;
        Task<Void> mainTask = new Task<Void>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                // Task.succeeded already runs on the FX thread; runLater only queues the setup
                // behind events already pending there.
                Platform.runLater(() -> {
                    stateChangeListener();
                    // Add new buttons to toolbar.
                    ToolBar toolBar = (ToolBar) lookup("ToolBar");
                    toolBar.getItems().addAll(btnClearStyle, btnClearStyleAndLink, btnEditImage, btnEditUrl, btnEditFile);
                    // add hidden search components
                    ToolBar secondToolBar = (ToolBar) new ArrayList<>(lookupAll("ToolBar")).get(1);
                    secondToolBar.getItems().add(tfHighlightText);
                    secondToolBar.getItems().addAll(btnSearchPrevious, btnSearchNext);
                    // Binding makes the arrows appear and disappear with the search field, so
                    // elsewhere only the field's visibility is toggled.
                    btnSearchPrevious.visibleProperty().bind(tfHighlightText.visibleProperty());
                    btnSearchNext.visibleProperty().bind(tfHighlightText.visibleProperty());
                    if (btnEditSiteLink != null) {
                        toolBar.getItems().add(btnEditSiteLink);
                    }
                    if (hideAlign) {
                        // Removes items 4 to 7 inclusive, since the end index is exclusive; the
                        // custom buttons were appended at the end, so these indices address
                        // built-in items.
                        toolBar.getItems().remove(4, 8);
                    }
                    // The second and third ComboBoxes found are hidden below; the second also
                    // receives the Inherit or default font selection first.
                    final List<Node> nodes = new ArrayList<>(lookupAll("ComboBox"));
                    comboBox = (ComboBox<String>) nodes.get(1);
                    // hide unused comboboxes.
                    // add inheritan value to fontFamily list if needed
                    Task<String> task = new Task<String>() {
                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            if (showInheritan) {
                                String inherit = "Inherit";
                                comboBox.getItems().add(0, inherit);
                                comboBox.getSelectionModel().select(inherit);
                            } else {
                                comboBox.getSelectionModel().select("Times New Roman");
                            }
                            // Both boxes become invisible and unmanaged, so they also stop taking
                            // layout space.
                            comboBox.setVisible(false);
                            comboBox.setManaged(false);
                            ComboBox fontSize = (ComboBox) nodes.get(2);
                            fontSize.setVisible(false);
                            fontSize.setManaged(false);
                        }

                        @Override
                        protected String call() throws Exception {
                            // Polls every 100 ms in the background until the combo box has items,
                            // so the selection in succeeded has something to select; the loop does
                            // not end while the list stays empty.
                            while (comboBox.getItems().isEmpty()) {
                                Loader.sleep(100);
                            }
                            return null;
                        }
                    };
                    Loader.execute(task);
                    // Shortcut+F on the editor toggles search mode; every key press reaching this
                    // handler is consumed.
                    keyPressedEventHandler = event -> {
                        event.consume();
                        if (isSearchEvent(event)) {
                            if (tfHighlightText.isVisible()) {
                                hideTfHighlight();
                            } else {
                                showTfHighlight();
                            }
                        }
                    };
                    setOnKeyPressed(new WeakEventHandler<>(keyPressedEventHandler));
                    // Add listener to text change.
                    keyEventHandler = event -> {
                        event.consume();
                        // Republishes simpleText on key release for pastes and ordinary keys, but
                        // not for bare modifier releases or Shortcut+A, which change no content.
                        if (isValidEvent(event)) {
                            simpleText.setValue(getHtmlText());
                        }
                    };
                    // Toolbar actions such as bold or colour change the HTML without a key event,
                    // so leaving any toolbar with the mouse republishes simpleText.
                    mouseEventHandler = event -> simpleText.setValue(getHtmlText());
                    for (Node node : lookupAll("ToolBar")) {
                        node.setOnMouseExited(new WeakEventHandler<>(mouseEventHandler));
                    }
                    setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));
                    // A local WebView, separate from the field; its parent gets the same
                    // Shortcut+F toggle handler as the editor itself.
                    WebView webView = (WebView) lookup("WebView");
                    webViewKeyEventHandler = event -> {
                        event.consume();
                        if (isSearchEvent(event)) {
                            if (tfHighlightText.isVisible()) {
                                hideTfHighlight();
                            } else {
                                showTfHighlight();
                            }
                        }
                    };
                    webView.getParent().setOnKeyPressed(new WeakEventHandler<>(webViewKeyEventHandler));
                });
            }

            @Override
            protected Void call() throws Exception {
                Loader.sleep(sleep);
                return null;
            }
        };
        Loader.execute(mainTask);
    }

    /**
     * Makes links in the loaded page ignore clicks, so clicking an anchor while editing does not
     * navigate away. The previous weak wrapper is removed first, so repeated calls from
     * setHtmlText leave only one listener registered. Does nothing before the skin provides a
     * WebView.
     */
    private void stateChangeListener() {
        webView = (WebView) lookup("WebView");
        if (webView != null) {
            if (changeListener != null) {
                webView.getEngine().getLoadWorker().stateProperty().removeListener(changeListener);
            }
            stateChangeListener = (observable, oldValue, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    Document doc = webView.getEngine().getDocument();
                    // Runs on each successful load and covers only the anchors present at that
                    // moment; anchors added later without a new load keep their default click
                    // behaviour.
                    NodeList lista = doc.getElementsByTagName("a");
                    for (int i = 0; i < lista.getLength(); i++) {
                        ((EventTarget) lista.item(i)).addEventListener("click", org.w3c.dom.events.Event::preventDefault, false);
                    }
                }
            };
            changeListener = new WeakChangeListener<>(stateChangeListener);
            webView.getEngine().getLoadWorker().stateProperty().addListener(changeListener);
        }
    }

    /**
     * Counts a release as a content change when it is a paste or any non-modifier key, excluding
     * Shortcut+A: Shortcut+V gives true, Shortcut+A false, a lone Shift release false, the letter
     * K true.
     */
    private boolean isValidEvent(KeyEvent event) {
        return !isSelectAllEvent(event) && (isPasteEvent(event) || isCharacterKeyReleased(event));
    }

    private boolean isSelectAllEvent(KeyEvent event) {
        return event.isShortcutDown() && event.getCode() == KeyCode.A;
    }

    private boolean isPasteEvent(KeyEvent event) {
        return event.isShortcutDown() && event.getCode() == KeyCode.V;
    }

    /**
     * isShortcutDown follows the platform's shortcut key, so this matches Ctrl+F or Cmd+F.
     */
    private boolean isSearchEvent(KeyEvent event) {
        return event.isShortcutDown() && event.getCode() == KeyCode.F;
    }

    /**
     * Only these four modifier keys are rejected; arrows, Enter and function keys all count as
     * character keys here.
     */
    private boolean isCharacterKeyReleased(KeyEvent event) {
        switch (event.getCode()) {
            case ALT:
            case COMMAND:
            case CONTROL:
            case SHIFT:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reads the current selection through GET_SELECTED_ELEMENT, which returns the Selection
     * object; its focusNode and the end offset of range 0 locate the caret. The link dialog
     * receives that node directly, and after confirmation any escaped anchor markup in the HTML is
     * turned back into real tags.
     */
    private void editUrl() {
        try {
            WebView webView = (WebView) lookup("WebView");
            // If the selection has no focus node, reading its nodeValue inside the script fails
            // and surfaces as a JSException, handled below with the empty-node warning.
            JSObject object = (JSObject) webView.getEngine().
                    executeScript(GET_SELECTED_ELEMENT);
            if (object != null) {
                JSObject focusNode = (JSObject) object.getMember("focusNode");
                if (focusNode != null) {
                    int position = (int) ((JSObject) object.call("getRangeAt", 0)).getMember("endOffset");
                    try {
                        WindowData window = new WindowBuilder("/fxml/editLink.fxml",
                                                              MessageUtil.getMessage("editableWebViewMessages", "titleEditLink"))
                                .build();
                        EditLinkController editLinkController = (EditLinkController) window.getController();
                        editLinkController.init(position, focusNode);
                        window.getStage().initOwner(stage);
                        window.getStage().initModality(Modality.APPLICATION_MODAL);
                        // Blocks until the modal dialog closes, so the result is read only after
                        // the user finishes.
                        window.showAndWait();
                        if (editLinkController.isResult()) {
                            // For example &lt;a href="x" target="_blank"&gt;Go&lt;/a&gt; becomes
                            // <a href="x" target="_blank">Go</a>; only anchors with an href
                            // followed by a target whose value starts with an underscore are
                            // converted.
                            setHtmlText(super.getHtmlText().replaceAll("&lt;(a href=\"[^\"]*\" target=\"_\\w*\")&gt;(.*?)&lt;/a&gt;", "<$1>$2</a>"));
                            refresh();
                        }
                        // Returns keyboard focus to the page after the dialog closes.
                        webView.requestFocus();
                    } catch (IOException e) {
                        log.error("Error", e);
                        Dialogs.showError(14, e);
                    }

                } else {
                    Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                        MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
                }
            }
        } catch (JSException e) {
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
        }
    }

    /**
     * Same selection handling as editUrl, but the dialog receives site-link data parsed from the
     * node text at the caret, and processJSPositionData writes any new value back. The range is
     * read before the focus-node check, so an empty selection fails as a JSException and shows the
     * same warning.
     */
    private void editSiteLink() {
        try {
            WebView webView = (WebView) lookup("WebView");
            JSObject object = (JSObject) webView.getEngine().
                    executeScript(GET_SELECTED_ELEMENT);
            if (object != null) {
                JSObject focusNode = (JSObject) object.getMember("focusNode");
                int position = (int) ((JSObject) object.call("getRangeAt", 0)).getMember("endOffset");
                if (focusNode != null) {
                    String nodeValue = (String) focusNode.getMember("nodeValue");
                    // Element nodes have no text value; an empty string lets the parser and
                    // processJSPositionData handle text nodes and element nodes the same way.
                    if (nodeValue == null) {
                        nodeValue = "";
                    }
                    try {
                        WindowData window = new WindowBuilder("/fxml/editSiteLink.fxml",
                                                              MessageUtil.getMessage("editableWebViewMessages", "titleEditSiteLink"))
                                .build();
                        EditSiteLinkController editSiteLinkController = (EditSiteLinkController) window.getController();
                        editSiteLinkController.init(JSPositionUtil.getSiteLinkData(position, nodeValue));
                        window.getStage().initOwner(stage);
                        window.getStage().initModality(Modality.APPLICATION_MODAL);
                        window.showAndWait();
                        processJSPositionData(editSiteLinkController.getData(), focusNode);
                        webView.requestFocus();
                    } catch (IOException e) {
                        log.error("Error", e);
                        Dialogs.showError(14, e);
                    }
                } else {
                    Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                        MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
                }
            }
        } catch (JSException e) {
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
        }
    }

    /**
     * Same flow as editSiteLink, using the file selection dialog and file data parsed from the
     * node text at the caret.
     */
    private void editFile() {
        try {
            WebView webView = (WebView) lookup("WebView");
            JSObject object = (JSObject) webView.getEngine().
                    executeScript(GET_SELECTED_ELEMENT);
            if (object != null) {
                JSObject focusNode = (JSObject) object.getMember("focusNode");
                int position = (int) ((JSObject) object.call("getRangeAt", 0)).getMember("endOffset");
                if (focusNode != null) {
                    String nodeValue = (String) focusNode.getMember("nodeValue");
                    if (nodeValue == null) {
                        nodeValue = "";
                    }
                    try {
                        WindowData window = new WindowBuilder("/fxml/selectFile.fxml",
                                                              MessageUtil.getMessage("editableWebViewMessages", "titleSelectFile"))
                                .build();
                        SelectFileController selectFileController = (SelectFileController) window.getController();
                        selectFileController.init(JSPositionUtil.getFileData(position, nodeValue));
                        window.getStage().initOwner(stage);
                        window.getStage().initModality(Modality.APPLICATION_MODAL);
                        window.showAndWait();
                        processJSPositionData(selectFileController.getData(), focusNode);
                        webView.requestFocus();
                    } catch (IOException e) {
                        log.error("Error", e);
                        Dialogs.showError(14, e);
                    }

                } else {
                    Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                        MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
                }
            }
        } catch (JSException e) {
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
        }
    }

    /**
     * Same flow as editSiteLink with the image dialog; when no image value is found at the caret,
     * the link-style image data is parsed instead before the dialog opens.
     */
    private void editImage() {
        try {
            WebView webView = (WebView) lookup("WebView");
            JSObject object = (JSObject) webView.getEngine().
                    executeScript(GET_SELECTED_ELEMENT);
            if (object != null) {
                JSObject focusNode = (JSObject) object.getMember("focusNode");
                int position = (int) ((JSObject) object.call("getRangeAt", 0)).getMember("endOffset");
                if (focusNode != null) {
                    String nodeValue = (String) focusNode.getMember("nodeValue");
                    if (nodeValue == null) {
                        nodeValue = "";
                    }
                    try {
                        WindowData window = new WindowBuilder("/fxml/selectImage.fxml",
                                                              MessageUtil.getMessage("editableWebViewMessages", "titleSelectImage"))
                                .build();
                        SelectImageController selectImageController = (SelectImageController) window.getController();
                        JSPositionData data = JSPositionUtil.getImageData(position, nodeValue);
                        // An empty value means the image parse found nothing at the caret, so the
                        // link form is parsed from the same position and text.
                        if (StringUtils.isEmpty(data.getValue())) {
                            data = JSPositionUtil.getImageLinkData(position, nodeValue);
                        }
                        selectImageController.init(data);
                        window.getStage().initOwner(stage);
                        window.getStage().initModality(Modality.APPLICATION_MODAL);
                        window.showAndWait();
                        processJSPositionData(selectImageController.getData(), focusNode);
                        webView.requestFocus();
                    } catch (IOException e) {
                        log.error("Error", e);
                        Dialogs.showError(14, e);
                    }

                } else {
                    Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                        MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
                }
            }
        } catch (JSException e) {
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
        }
    }

    /**
     * Writes a dialog result into the focused node only when the new value is non-empty and either
     * there was no old value or it differs ignoring case; in every other case the node and
     * simpleText stay as they were.
     */
    private void processJSPositionData(JSPositionData data, JSObject focusNode) {
        if ((StringUtils.isEmpty(data.getValue()) && StringUtils.isNotEmpty(data.getNewValue())) ||
            (StringUtils.isNotEmpty(data.getValue()) && StringUtils.isNotEmpty(data.getNewValue()) &&
             !data.getValue().equalsIgnoreCase(data.getNewValue()))) {
            String value = data.getNodeValue(); // nodeValue
            // With an old value, every occurrence of it in the node text is replaced. Without one,
            // the new value is inserted at the caret: as the whole text if empty, as a prefix at
            // position 0, as a suffix at or past the end, otherwise split in; "abcdef" at position
            // 3 with "X" gives "abcXdef".
            if (StringUtils.isNotEmpty(data.getValue())) {
                value = value.replace(data.getValue(), data.getNewValue());
            } else if (value.isEmpty()) {
                value = data.getNewValue();
            } else if (data.getPosition() < 1) {
                value = data.getNewValue() + value.substring(data.getPosition());
            } else if (data.getPosition() >= value.length()) {
                value = value + data.getNewValue();
            } else {
                value = value.substring(0, data.getPosition()) + data.getNewValue() + value.substring(data.getPosition());
            }
            // The DOM change bypasses setHtmlText, so simpleText is republished and the controller
            // refreshed here by hand.
            JSPositionUtil.updateNode(value, focusNode);
            simpleText.setValue(getHtmlText());
            refresh();
        }
    }

    /**
     * Reloads the whole document through setHtmlText, so simpleText and the link-click guard are
     * updated as well.
     */
    private void clearStyle() {
        setHtmlText(clearStyleForText(super.getHtmlText()));
    }

    /**
     * Removes style attributes in lower or upper case and font tags, then drops pairs whose
     * opening tag has a one-character name and holds only whitespace. So <font color="red"><b>
     * </b>x</font> becomes x. Returns null for null input.
     */
    private String clearStyleForText(String text) {
        return text != null ? text.replaceAll("style=\"[^\"]*\"", "")
                .replaceAll("STYLE=\"[^\"]*\"", "")
                .replaceAll("<font [^>]*>", "")
                .replaceAll("</font>", "")
                .replaceAll("(<[^/]>[\\s]*</.+?>)", "") : null;
    }

    /**
     * Runs WebKit's unlink and removeFormat editing commands on the current selection through the
     * page object behind the engine; links are removed first, then formatting from what stays
     * selected.
     */
    private void clearStyleAndLink() {
        try {
            WebView webView = (WebView) lookup("WebView");
            WebPage webPage = Accessor.getPageFor(webView.getEngine());
            webPage.executeCommand("unlink", null);
            webPage.executeCommand("removeFormat", null);
        } catch (JSException e) {
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "emptyNodeTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "emptyNode"));
        }
    }

    public boolean isHideAlign() {
        return hideAlign;
    }

    /**
     * Read only inside buildView's deferred setup, so it must be set before that setup runs.
     */
    public void setHideAlign(boolean hideAlign) {
        this.hideAlign = hideAlign;
    }

    public boolean isShowInheritan() {
        return showInheritan;
    }

    /**
     * Also read only in buildView's deferred setup; changing it later does not alter the combo
     * box.
     */
    public void setShowInheritan(boolean showInheritan) {
        this.showInheritan = showInheritan;
    }

    /**
     * A key missing from the editableWebViewMessages bundle makes getString throw
     * MissingResourceException, here during construction.
     */
    private void setText() {
        ResourceBundle messageBundle = MessageUtil.getResourceBundle("editableWebViewMessages");
        btnClearStyle.setTooltip(ButtonUtil.getTooltip(messageBundle.getString("btnClearStyle")));
        btnClearStyleAndLink.setTooltip(ButtonUtil.getTooltip(messageBundle.getString("btnClearStyleAndLink")));
        btnEditImage.setTooltip(ButtonUtil.getTooltip(messageBundle.getString("btnEditImage")));
        btnEditUrl.setTooltip(ButtonUtil.getTooltip(messageBundle.getString("btnEditUrl")));
        btnEditFile.setTooltip(ButtonUtil.getTooltip(messageBundle.getString("btnEditFile")));
        if (btnEditSiteLink != null) {
            btnEditSiteLink.setTooltip(ButtonUtil.getTooltip(messageBundle.getString("btnEditSiteLink")));
        }
        tfHighlightText.setPromptText(messageBundle.getString("tfHighlightTextPrompt"));
    }

    /**
     * Strips the html, head and body opening and closing tags from the raw HTML but keeps
     * everything between them, so <html><head></head><body contenteditable="true">Hi</body></html>
     * gives Hi. Null or empty text is returned as is.
     */
    public String getHtmlText() {
        String text = super.getHtmlText();
        if (StringUtils.isNotEmpty(text)) {
            text = text.replaceAll("<html.*?>", "")
                    .replaceAll("<head.*?>", "")
                    .replaceAll("<body.*?>", "")
                    .replaceAll("</head>", "")
                    .replaceAll("</body>", "")
                    .replaceAll("</html>", "");
        }
        return text;
    }

    /**
     * Loads new content, then republishes simpleText and re-installs the load listener so the new
     * document's anchors get the click guard again.
     */
    public void setHtmlText(String htmlText) {
        String text = htmlText;
        if (StringUtils.isNotEmpty(text)) {
        }
        super.setHtmlText(text);
        simpleText.setValue(getHtmlText());
        stateChangeListener();
    }

    public void refresh() {
        if (controller != null) {
            controller.refreshHTML();
        }
    }

    public HTMLEditorController getController() {
        return controller;
    }

    public void setController(HTMLEditorController controller) {
        this.controller = controller;
    }

    /**
     * Disables the whole control when editable is false; a null argument throws on unboxing.
     */
    public void setEditable(Boolean editable) {
        setDisabled(!editable);
        this.editable = editable;
    }

    public String getSimpleText() {
        return simpleText.get();
    }

    public StringProperty simpleTextProperty() {
        return simpleText;
    }

    public void setSimpleText(String simpleText) {
        this.simpleText.set(simpleText);
    }

    /**
     * Does nothing until the skin supplies a WebView; otherwise it also updates the cached field.
     */
    public void setZoom(double zoom) {
        webView = (WebView) lookup("WebView");
        if (webView != null) {
            webView.setZoom(zoom);
        }
    }

    /**
     * Leaves search mode. Clearing the text fires the field listener, which removes highlights,
     * and the explicit removeHighlight also covers an already empty field. The toolbar and editing
     * are then re-enabled, and the HTML saved by showTfHighlight, if any, is reloaded so no
     * highlight markup remains.
     */
    private void hideTfHighlight() {
        tfHighlightText.setVisible(false);
        tfHighlightText.setText("");
        removeHighlight();
        setToolbarActive(true);
        if (StringUtils.isNotEmpty(htmlPropertyText)) {
            setHtmlText(htmlPropertyText);
        }
    }

    /**
     * Enters search mode: the raw HTML is saved before any highlight is added, then the toolbar
     * and body editing are locked so the saved copy stays current while searching.
     */
    private void showTfHighlight() {
        tfHighlightText.setVisible(true);
        tfHighlightText.setText("");
        htmlPropertyText = super.getHtmlText();
        tfHighlightText.requestFocus();
        setToolbarActive(false);
    }

    /**
     * The indices are reset even when the script fails, so navigation stops after a failed clear.
     */
    private void removeHighlight() {
        try {
            WebView webView = (WebView) lookup("WebView");
            webView.getEngine().executeScript(CLEAR_HIGHLIGHT);
        } catch (JSException e) {
            e.printStackTrace();
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "searchErrorTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "clearHighlightError"));
        }
        maxSearchPosition = -1;
        currentSearchPosition = -1;
    }

    /**
     * Collapses whitespace, lowercases and splits the query, then highlights each distinct word in
     * its own script run: "Foo  bar foo" runs for foo and bar. Backslashes and double quotes are
     * escaped because the word is placed inside a double-quoted JS string. The span count is read
     * afterwards and the view jumps to the first match.
     */
    private void setHighlight(String wordToSearch) {
        try {
            WebView webView = (WebView) lookup("WebView");
            if (!Objects.equals(wordToSearch.trim(), "")) {
                // the word is placed inside a double-quoted JS string literal
                Arrays.stream(wordToSearch.trim().toLowerCase()
                                      .replaceAll("\\s+", " ").split(" ")).distinct()
                        .forEach(word -> webView.getEngine().executeScript(String.format(SET_HIGHLIGHT,
                                word.trim().replace("\\", "\\\\").replace("\"", "\\\""))));
            }
            // Counts the highlight spans of all words together, so the arrows step through every
            // match in document order.
            maxSearchPosition = (int) webView.getEngine().executeScript(GET_MAX_HIGHLIGHT_NUMBER);
            if (maxSearchPosition >= 0) {
                currentSearchPosition = 0;
                navigateToSearch();
            }
        } catch (JSException e) {
            e.printStackTrace();
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "searchErrorTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "setHighlightError"));
        }
    }

    /**
     * Scrolls the span at currentSearchPosition into view; with no matches the script is not run.
     */
    private void navigateToSearch() {
        try {
            if (maxSearchPosition >= 0) {
                WebView webView = (WebView) lookup("WebView");
                webView.getEngine().executeScript(String.format(NAVIGATE_TO_HIGHLIGHT, currentSearchPosition));
            }
        } catch (JSException e) {
            e.printStackTrace();
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "searchErrorTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "highlightNavigationError"));
        }
    }

    /**
     * Public way to drop search markup and return to editing; hideTfHighlight reloads the saved
     * HTML, and simpleText is then republished from it.
     */
    public void removeSpans() {
        setToolbarActive(true);
        hideTfHighlight();
        simpleText.setValue(getHtmlText());
    }

    /**
     * Enables or disables every item of every toolbar, closing open combo-box and colour-picker
     * popups when disabling. The body's contentEditable then follows the same flag, so the page
     * cannot be edited while searching.
     */
    private void setToolbarActive(boolean active) {
        for (Node node : lookupAll("ToolBar")) {
            ((ToolBar) node).getItems().forEach(item -> {
                item.setDisable(!active);
                if (!active) {
                    if (item instanceof ComboBox) {
                        ((ComboBox) item).hide();
                    } else if (item instanceof ColorPicker) {
                        ((ColorPicker) item).hide();
                    }
                }
            });
        }
        // The search field and arrows sit on a toolbar too, so they are re-enabled here whatever
        // the flag, keeping search usable while everything else is locked.
        tfHighlightText.setDisable(false);
        btnSearchPrevious.setDisable(false);
        btnSearchNext.setDisable(false);
        try {
            WebView webView = (WebView) lookup("WebView");
            webView.getEngine()
                    .executeScript(String.format(SET_CONTENT_EDITABLE, active ? "true" : "false"));
        } catch (JSException e) {
            e.printStackTrace();
            Dialogs.showWarning(MessageUtil.getMessage("editableWebViewMessages", "searchErrorTitle"),
                                MessageUtil.getMessage("editableWebViewMessages", "setContentEditableError"));
        }
    }

}

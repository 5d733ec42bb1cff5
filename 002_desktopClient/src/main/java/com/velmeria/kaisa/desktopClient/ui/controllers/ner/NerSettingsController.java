/*
 * Builds a fixed-size, paged settings window for one object. `init` takes the object type, object
 * and property map from the command and creates a `NerSettingsPane`, which holds the current page
 * and the page count. It then adds a paging bar and a close button under the pane. The previous,
 * next and typed-page actions each run a `WaitPaneTask`: `call()` moves the pane to the target
 * page and builds its `ScrollPane`, and `succeeded()` swaps that content in and recomputes which
 * paging buttons are enabled. Both the close button and the window's close request refresh the
 * docked `ObjectPane` for the same object id. `init` must run before anything else, because it
 * creates the pane and the buttons.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.ner;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NerSettingsController extends AbstractController implements AdvancePaneController {

    /**
     * Written to only when `selectPage` fails to parse the typed page number.
     */
    private final Logger log = LogManager.getLogger(NerSettingsController.class);

    @FXML
    public WaitPane wpMain;
    @FXML
    public BorderPane bpMain;
    @FXML
    public  HBox hbButton;

    /**
     * Holds the paging state (current page and page count) that every paging method reads and
     * updates; it is created in `init` with this controller passed in.
     */
    private NerSettingsPane nerSettingsPane;
    /**
     * Set in `init` from the command's object type id and returned by `getObjType`; null until
     * `init` runs.
     */
    private ObjType objType;
    private Obj obj;
    private Map<String, String> properties;

    /**
     * Shows the current page; the `call()` bodies update it through `Platform.runLater` rather
     * than setting it directly from the task.
     */
    private LocalizationTextField currentPageTextField;
    private Button closeBtn;
    private Button previousPageBtn;
    private Button nextPageBtn;

    // Strong references kept for the handlers wrapped in WeakEventHandler
    private EventHandler<ActionEvent> closeEvent;
    private EventHandler<ActionEvent> previousPageEvent;
    private EventHandler<ActionEvent> nextPageEvent;


    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        // Caps the wait pane at the height and width the caller passes in.
        wpMain.setMaxHeight(height);
        wpMain.setMaxWidth(width);

        objType = KaisaServer.getObjType(command.getObjTypeId());
        obj = command.getObj();
        properties = command.getValue();
        // The pane must exist before `createButtons`, because the page field, the count text and
        // `processPagingButtons` all read its current page and page count.
        nerSettingsPane = new NerSettingsPane(this);
        bpMain.setCenter(nerSettingsPane);

        // The window setup that follows needs `wpMain` to be in a scene whose window is a `Stage`.
        createButtons();
        ((Stage) wpMain.getScene().getWindow()).setResizable(false);
        // Closing through the window frame refreshes the object's docked tab the same way the
        // close button does; the tab is looked up by `obj.getId()`.
        wpMain.getScene().getWindow().setOnCloseRequest(event ->
                ((ObjectPane)Loader.getMainController().getDockTabByObjectId(obj.getId()).getContent()).refresh());

    }

    /**
     * The body is empty; button labels and tooltips are set as literal strings in the init methods
     * below.
     */
    @Override
    public void setText() {

    }

    private void createButtons() {
        HBox hBox = ComponentUtil.createHBox();
        // The 400 left inset pushes the paging controls to the right of the button bar.
        hBox.setPadding(new Insets(0,0,0,400));
        previousPageBtn = initPreviousButton();
        currentPageTextField = initCurrentPageTextFiled();
        HBox pagesCountText = initHBoxPagesCountText();
        nextPageBtn = initNextButton();
        closeBtn = initCloseButton();
        // Must run after both paging buttons are created, since it sets their disabled state.
        processPagingButtons();

        // Left-to-right order of the paging bar: previous, page field, "of N" text, next; the
        // close button sits beside it in `hbButton`.
        hBox.getChildren().addAll(previousPageBtn, currentPageTextField, pagesCountText, nextPageBtn);
        hbButton.getChildren().addAll(hBox, closeBtn);
    }

    private Button initCloseButton() {
        Button closeButton = new Button("Закрыть");
        closeEvent = event -> {
            // `close(event)` comes from `AbstractController`; the refresh afterwards targets the
            // `ObjectPane` docked for this object.
            close(event);
            ((ObjectPane)Loader.getMainController().getDockTabByObjectId(obj.getId()).getContent()).refresh();
        };
        // The `WeakEventHandler` holds the lambda only weakly, so the `closeEvent` field is what
        // keeps it reachable while the controller is alive.
        closeButton.setOnAction(new WeakEventHandler<ActionEvent>(closeEvent));
        return closeButton;
    }

    private Button initPreviousButton() {
        Button previousPage = new Button();
        previousPage.setTooltip(new Tooltip("Предыдущая страница"));
        previousPage.setGraphic(ImageUtil.createImageView("/images/toolbar/16/chevron-big-3-01.png"));
        previousPageEvent = event -> previousPage();
        previousPage.setOnAction(new WeakEventHandler<ActionEvent>(previousPageEvent));
        return previousPage;
    }

    private Button initNextButton() {
        Button next = new Button();
        next.setTooltip(new Tooltip("Следующая страница"));
        next.setGraphic(ImageUtil.createImageView("/images/toolbar/16/chevron-big-4-01.png"));
        nextPageEvent = event -> nextPage();
        next.setOnAction(new WeakEventHandler<ActionEvent>(nextPageEvent));
        return next;
    }

    private LocalizationTextField initCurrentPageTextFiled() {
        LocalizationTextField tf = new LocalizationTextField();
        ComponentUtil.setNodeWidth(tf, 45.0);
        tf.setText(String.valueOf(nerSettingsPane.getCurrentPage()));
        tf.setSkipEnter(true);
        // With a single page there is nothing to choose, so typing is disabled.
        if (nerSettingsPane.getPagesCount() == 1) {
            tf.setDisable(true);
        }
        // A click selects the whole number, so typing replaces it instead of appending to it.
        EventHandler<MouseEvent> mouseEventEventHandler = event -> tf.selectAll();
        tf.setOnMouseClicked(mouseEventEventHandler);
        // Enter passes the raw text to `selectPage`, which parses and clamps it; unlike the
        // buttons, these handlers are attached directly, without a weak wrapper.
        EventHandler<ActionEvent> selectPageEvent = event -> selectPage(tf.getText());
        tf.setOnAction(selectPageEvent);
        return tf;
    }

    private HBox initHBoxPagesCountText() {
        // Shows the total after the field, for example 5 pages gives "из 5".
        Text text = new Text("из " + nerSettingsPane.getPagesCount());
        HBox textHBox = new HBox(text);
        textHBox.setFillHeight(true);
        textHBox.setAlignment(Pos.CENTER_LEFT);
        return textHBox;
    }

    /**
     * The single-page check comes first, so a one-page pane has both buttons disabled even though
     * its current page, 1, would also match the next branch. With 5 pages: page 1 enables next
     * only, page 5 enables previous only, and page 3 enables both.
     */
    private void processPagingButtons() {
        if (nerSettingsPane.getPagesCount() == 1) {
            nextPageBtn.setDisable(true);
            previousPageBtn.setDisable(true);
        } else if (nerSettingsPane.getCurrentPage() == 1) {
            nextPageBtn.setDisable(false);
            previousPageBtn.setDisable(true);
        } else if (nerSettingsPane.getPagesCount() == nerSettingsPane.getCurrentPage()) {
            nextPageBtn.setDisable(true);
            previousPageBtn.setDisable(false);
        } else {
            nextPageBtn.setDisable(false);
            previousPageBtn.setDisable(false);
        }
    }

    /**
     * Parses and clamps the typed page. With 5 pages, "9" becomes 5 and "0" or "-3" becomes 1.
     * "abc" sets a message and returns null, so `succeeded` shows a warning. Null or empty text
     * returns null with no message, so nothing changes.
     */
    private void selectPage(String page) {
        Task<ScrollPane> task = new WaitPaneTask<ScrollPane>(wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                // A non-empty message means `call()` reported a parse error through
                // `updateMessage`.
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else if (getValue() != null) {
                    nerSettingsPane.getChildren().clear();
                    nerSettingsPane.initTooltipContext();
                    nerSettingsPane.getChildren().add(getValue());
                    processPagingButtons();
                }
            }

            @Override
            protected ScrollPane call() {
                if(page != null && !page.isEmpty()) {
                    try {
                        int p = Integer.parseInt(page);
                        if (p < 1) p = 1;
                        if (p > nerSettingsPane.getPagesCount()) p = nerSettingsPane.getPagesCount();
                        // `p` is reassigned during clamping, so an effectively final copy is
                        // needed for the `runLater` lambda.
                        final int current = p;
                        Platform.runLater(() -> currentPageTextField.setText(String.valueOf(current)));
                        // The pane's page is updated before its content is built, so
                        // `processPagingButtons` in `succeeded` sees the new page.
                        nerSettingsPane.setCurrentPage(p);
                        ScrollPane sp = nerSettingsPane.createContent(p);
                        return sp;
                    } catch (NumberFormatException e) {
                        log.error("Error", e);
                        updateMessage("Строка не соответствует числовому формату!");
                        return null;
                    }
                }
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * Moves forward one page with no bounds check; it is reached only through `nextPageBtn`, which
     * `processPagingButtons` disables on the last page.
     */
    private void nextPage() {
        Task<ScrollPane> task =  new WaitPaneTask<ScrollPane>(wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else {
                    nerSettingsPane.getChildren().clear();
                    nerSettingsPane.initTooltipContext();
                    nerSettingsPane.getChildren().add(getValue());
                    processPagingButtons();
                }
            }

            @Override
            protected ScrollPane call() {
                // Here `p` is assigned once, so the lambda can capture it directly.
                int p = nerSettingsPane.getCurrentPage() + 1;
                Platform.runLater(() -> currentPageTextField.setText(String.valueOf(p)));
                nerSettingsPane.setCurrentPage(p);
                ScrollPane sp = nerSettingsPane.createContent(p);
                return sp;
            }
        };
        Loader.execute(task);
    }

    /**
     * Mirror of `nextPage`, moving back one page; `previousPageBtn` is disabled on page 1.
     */
    private void previousPage() {
        Task<ScrollPane> task =  new WaitPaneTask<ScrollPane>(wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else {
                    nerSettingsPane.getChildren().clear();
                    nerSettingsPane.initTooltipContext();
                    nerSettingsPane.getChildren().add(getValue());
                    processPagingButtons();
                }
            }

            @Override
            protected ScrollPane call() {
                int p = nerSettingsPane.getCurrentPage() - 1;
                Platform.runLater(() -> currentPageTextField.setText(String.valueOf(p)));
                nerSettingsPane.setCurrentPage(p);
                ScrollPane sp = nerSettingsPane.createContent(p);
                return sp;
            }
        };
        Loader.execute(task);
    }

    @Override
    public void showWait() {
        wpMain.showWait();
    }

    @Override
    public void hideWait() {
        wpMain.hideWait();
    }

    public ObjType getObjType() {
        return objType;
    }

    public Obj getObj() {
        return obj;
    }

    /**
     * The property map taken from `command.getValue()` in `init`, returned as the same reference.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}

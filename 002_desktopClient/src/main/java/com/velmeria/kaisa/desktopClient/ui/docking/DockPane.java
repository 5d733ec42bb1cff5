/*
 * Builds a dockable tab layout as a tree of SplitPanes, where each leaf DockPane holds one TabPane
 * of DockTabs and the first DockPane ever constructed becomes the static root dpMain.
 * createTabPane creates the TabPane and wires its context menu (split, undock to a window,
 * maximize and restore, copy id, group rights) and its drag-and-drop handlers for moving tabs
 * between panes. addTab installs the close handler that releases a tab's content. removeTabPane
 * prunes DockPanes that become empty, walking up the tree. The enclosing DockPane of an item is
 * always reached as getParent().getParent(), so the code expects exactly one node between a
 * SplitPane item and its SplitPane.
 */
package com.velmeria.kaisa.desktopClient.ui.docking;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.customFxml.CustomFMXLController;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.GroupRights;
import com.velmeria.kaisa.model.Obj;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * TabPane содержат набор вкладок.
 * Изначально создается dpMain, в ней создается TabPane и в него добавляются вкладки
 */
public class DockPane extends SplitPane {

    /**
     * Root of the layout: set by the first constructor call and never replaced; undock-close and
     * maximize add their panes directly to it.
     */
    public static DockPane dpMain;
    /**
     * Tab being dragged, shared statically because a drag can start in one DockPane and drop in
     * another; set on drag detect and cleared after a completed drop.
     */
    private static DockTab draggingTab;
    /**
     * Marker string put on the dragboard so that drag-over and drop accept only tab drags started
     * by this class.
     */
    private static final String TAB_DRAG_KEY = "dockPaneTab";
    private TabPane tabPane;
    /**
     * The handlers are kept in fields because they are registered through WeakEventHandler, which
     * holds them only weakly; without these strong references the lambdas could be
     * garbage-collected and the menu items and drag events would stop responding.
     */
    private EventHandler<MouseEvent> dragHandler;
    EventHandler<Event> closeHandler;
    EventHandler<ActionEvent> miSplitHorizontalHandler;
    EventHandler<ActionEvent> miSplitVerticalHandler;
    EventHandler<ActionEvent> miUndockHandler;
    EventHandler<ActionEvent> miMaximizeHandler;
    EventHandler<ActionEvent> miRestoreHandler;
    EventHandler<ContextMenuEvent> tabPaneContextMenuHandler;
    EventHandler<DragEvent> tabPaneDragOverHandler;
    EventHandler<DragEvent> tabPaneDragEnteredHandler;
    EventHandler<DragEvent> tabPaneDragExitHandler;
    EventHandler<DragEvent> tabPaneDragDropHandler;
    EventHandler<WindowEvent> stageCloseHandler;
    EventHandler<ActionEvent> copyIDHandler;
    EventHandler<ActionEvent> miGroupRightsHandler;

    /**
     * Creates an empty SplitPane with no TabPane; createTabPane must run before getTabPane or
     * addTab is used.
     */
    public DockPane() {
        if (dpMain == null) {
            dpMain = this;
        }
    }

    /**
     * Leaf pane holding a single tab; split, maximize and undock-close all build their new panes
     * this way.
     */
    public DockPane(DockTab tab) {
        this();
        createTabPane();
        addTab(tab);
    }

    public TabPane getTabPane() {
        return tabPane;
    }

    public TabPane createTabPane() {
        tabPane = new TabPane();
        getItems().add(tabPane);
        tabPane.setMinHeight(150);
        tabPane.setMinWidth(150);
        // Only the selected tab shows a close button.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.SELECTED_TAB);

        setMinHeight(150);
        setMinWidth(150);

        // Menu item order matters: when the pane is maximized its context menu is replaced by one
        // whose first item is restore, and the undock close handler fires item 0 expecting exactly
        // that.
        ContextMenu ctxMenu = new ContextMenu();
        tabPane.setContextMenu(ctxMenu);


        // Разделить по горизонтали
        MenuItem miSplitHorizontal = new MenuItem("Разделить по горизонтали");
        miSplitHorizontal.setGraphic(ImageUtil.createImageView("/images/toolbar/24/Text-53a.png"));
        // Orientation.VERTICAL stacks the two panes top to bottom, so the dividing line is
        // horizontal, matching the label.
        miSplitHorizontalHandler = event -> {
            DockTab tabSelected = (DockTab) tabPane.getSelectionModel().getSelectedItem();
            split(tabSelected, Orientation.VERTICAL);
        };
        miSplitHorizontal.setOnAction(new WeakEventHandler<>(miSplitHorizontalHandler));
        ctxMenu.getItems().add(miSplitHorizontal);

        // Разделить по вертикали
        MenuItem miSplitVertical = new MenuItem("Разделить по вертикали");
        miSplitVertical.setGraphic(ImageUtil.createImageView("/images/toolbar/24/Text-53.png"));
        // Orientation.HORIZONTAL places the panes side by side, giving a vertical dividing line.
        miSplitVerticalHandler = event -> {
            DockTab tabSelected = (DockTab) tabPane.getSelectionModel().getSelectedItem();
            split(tabSelected, Orientation.HORIZONTAL);
        };
        miSplitVertical.setOnAction(new WeakEventHandler<>(miSplitVerticalHandler));
        ctxMenu.getItems().add(miSplitVertical);



        // Открепить
        MenuItem miUndock = new MenuItem("Открепить");
        miUndock.setGraphic(ImageUtil.createImageView("/images/toolbar/24/Interface-24.png"));
        // Moves the selected tab's content into a BorderPane in a new 400×400 window, removes the
        // tab, and repoints the main controller's tab-list entry from the tab to the window; if
        // the tab pane is left empty it is pruned from the tree.
        miUndockHandler = actionEvent -> {
                    final DockTab tabOld = (DockTab) tabPane.getSelectionModel().getSelectedItem();
                    final String tabType = tabOld.getType();
                    Stage stage = new Stage();
                    BorderPane bp = new BorderPane();
                    bp.setCenter(tabOld.getContent());

                    // The old tab drops its reference so the content node belongs only to the
                    // window.
                    tabOld.setContent(null);
                    Scene scene = new Scene(bp, 400, 400);
                    CssUtil.setFontSize(bp);
                    stage.setScene(scene);
                    stage.setTitle(tabOld.getTitle());
                    if (tabOld.getType().equalsIgnoreCase("TYPE_IMAGE_VIEWER")) {
                        stage.setMaximized(true);
                    }
                    // After this swap the entry's userData is the Stage, which is how the close
                    // handler finds and removes it later.
                    for (MenuItem openedTab : Loader.getMainController().getmTabs().getItems()) {
                        if (tabOld == openedTab.getUserData()) {
                            openedTab.setUserData(stage);
                            break;
                        }
                    }
                    tabPane.getTabs().remove(tabOld);
                    if (tabPane.getTabs().size() == 0) {
                        removeTabPane(tabPane);
                    }

                    // On window close the content is put into a new DockTab and docked as a new
                    // pane at the end of dpMain; SearchPane and ObjectPane keep a reference to
                    // their tab, so it is switched to the new one.
                    stageCloseHandler = event -> {
                        for (Object menuItem : Loader.getMainController().getmTabs().getItems()) {
                            if ((((MenuItem) menuItem).getUserData() == null) || (!(((MenuItem) menuItem).getUserData() instanceof DockTab)))
                                continue;
                            DockTab dockTab = (DockTab) (((MenuItem) menuItem).getUserData());
                            if (dockTab.getStatus() == 2) { //окно развернуто
                                // If any listed tab has status 2 (maximized), restore is fired
                                // first: restore clears dpMain and puts back its saved items, so a
                                // pane added while maximized would be dropped.
                                DockPane dp = (DockPane) Loader.getMainController().getDpMain().getItems().get(0);
                                ((MenuItem) dp.getTabPane().getContextMenu().getItems().get(0)).fire(); //окно восстанавливается
                                break;
                            }
                        }
                        DockTab tabNew = new DockTab(stage.getTitle(), tabType, false, true).build();   // создается новая вкладка с таким же ContextMenu
                        if (bp.getCenter() instanceof SearchPane)
                            ((SearchPane) bp.getCenter()).setDockTab(tabNew);                          //для SearchPane переприсваиваем значение dockTab
                        else if (bp.getCenter() instanceof ObjectPane)
                            ((ObjectPane) bp.getCenter()).setDockTab(tabNew);                          //для ObjectPane переприсваиваем значение dockTab
                        tabNew.setContent(bp.getCenter());
                        ObservableList<MenuItem> menuItems = Loader.getMainController().getmTabs().getItems();

                        for (MenuItem menuItem : menuItems) {
                            if (stage == menuItem.getUserData()) {
                                menuItems.remove(menuItem);
                                break;
                            }
                        }
                        // Detaches the content from the closing window now that tabNew holds it.
                        bp.setCenter(null);
                        dpMain.getItems().add(new DockPane(tabNew));
                        tabNew.showAttention();
                    };

                    // Set directly, not weakly, so the Stage itself keeps this handler alive.
                    stage.setOnCloseRequest(stageCloseHandler);
                    stage.show();
        };
        miUndock.setOnAction(new WeakEventHandler<>(miUndockHandler));
        ctxMenu.getItems().add(miUndock);

        MenuItem miMaximize = new MenuItem("Развернуть");
        miMaximize.setGraphic(ImageUtil.createImageView("/images/toolbar/24/Interface-22.png"));
        // Maximize detaches the whole layout under dpMain into a local list and shows only a new
        // pane whose tab takes the selected content; the old tab stays in the detached layout with
        // status 2 until restore puts the layout and content back.
        miMaximizeHandler = actionEvent -> {
                    // сохранить все элементы главной панели, вынести текущую вкладку в новую вкладку, и убрать все остальные элементы
                    // на новой вкладке, контекстное меню: восстановить в предыдущее состояние
                    ArrayList<Node> items = new ArrayList<>();
                    // This list, captured by the restore lambda, is the only reference to the
                    // detached layout while maximized.
                    items.addAll(dpMain.getItems());
                    dpMain.getItems().clear();


                    //--------add new DockTab to main pane
                    // add new tab to new dock pane
                    final DockTab tabOld = (DockTab) tabPane.getSelectionModel().getSelectedItem();
                    final DockTab tabNew = new DockTab(tabOld.getTitle(),
                            tabOld.getType(),
                            false, false);
                    tabNew.setContent(tabOld.getContent());
                    tabOld.setContent(null);

                    // Status 2 marks the tab as maximized; the undock close handler checks it and
                    // restore resets it to 0.
                    tabOld.setStatus(2);
                    // dpMain is already set, so this pane does not claim the root.
                    final DockPane dp = new DockPane(tabNew);
                    dpMain.getItems().add(dp);

                    ContextMenu cmNew = new ContextMenu();
                    MenuItem miRestore = new MenuItem("Восстановить");
                    miRestore.setGraphic(ImageUtil.createImageView("/images/toolbar/24/Interface-25.png"));
                    cmNew.getItems().add(miRestore);
                    // Restore replaces dpMain's items with the saved ones, moves content back to
                    // the original tab and leaves the temporary tab empty.
                    miRestoreHandler = event -> {
                                dpMain.getItems().clear();
                                dpMain.getItems().addAll(items);
                                items.clear();
                                tabOld.setContent(tabNew.getContent());
                                tabOld.setStatus(0);
                                tabOld.showAttention();
                                tabNew.setContent(null);
                    };
                    miRestore.setOnAction(new WeakEventHandler<>(miRestoreHandler));
                    dp.getTabPane().setContextMenu(cmNew);
                    // The temporary tab cannot be closed, so the content can only go back through
                    // restore.
                    dp.getTabPane().setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        };
        miMaximize.setOnAction(new WeakEventHandler<>(miMaximizeHandler));
        ctxMenu.getItems().add(miMaximize);

        //---------копировать id------
        final MenuItem miCopyId = new MenuItem();
        miCopyId.setText(MessageUtil.getMessage("mainStageMessages", "miCopyId"));
        miCopyId.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-1.png"));
        // Copies the object id as text to the AWT system clipboard, or an empty string when the id
        // is null; the menu item is only visible when the selected tab has an object with an id.
        copyIDHandler = event -> {
                    DockTab tabSelected = (DockTab) tabPane.getSelectionModel().getSelectedItem();
                    if (tabSelected != null) {
                        Obj obj = tabSelected.getObjData().getObj();
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(obj.getId() != null ? obj.getId().toString() : ""), null);
                    }
        };
        miCopyId.setOnAction(new WeakEventHandler<>(copyIDHandler));
        ctxMenu.getItems().addAll(miCopyId);
        //-------права на группу
        final MenuItem miGroupRights = new MenuItem();
        miGroupRights.setText(MessageUtil.getMessage("mainStageMessages", "miGroupRights"));
        miGroupRights.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Users-51.png"));
        // Fetches the object's group rights through a background Task run by Loader; succeeded()
        // runs on the JavaFX thread and shows read and write rights in an info dialog, and a null
        // result shows nothing.
        miGroupRightsHandler = event -> {
                    DockTab tabSelected = (DockTab) tabPane.getSelectionModel().getSelectedItem();
                    if (tabSelected != null) {
                        final Obj obj = tabSelected.getObjData().getObj();
                        Task<GroupRights> task = new Task<GroupRights>() {
                            @Override
                            protected void succeeded() {
                                super.succeeded();
                                if (getValue() != null) {
                                    GroupRights gr = getValue();
                                    ResourceBundle rb = MessageUtil.getResourceBundle("mainStageMessages");
                                    String text = rb.getString("groupRightRead") + ": " + gr.getRead() + "\n"
                                            + rb.getString("groupRightWrite") + ": " + gr.getWrite();
                                    Dialogs.showInfo(rb.getString("groupRightsTitle"), text);
                                }
                            }

                            @Override
                            protected GroupRights call() throws Exception {
                                GroupRights gr = KaisaServer.getGroupRights(obj.getId());
                                return gr;
                            }
                        };
                        Loader.execute(task);
                    }
        };
        miGroupRights.setOnAction(new WeakEventHandler<>(miGroupRightsHandler));
        ctxMenu.getItems().addAll(miGroupRights);
        // Runs before each context menu display: split needs at least two tabs so the source pane
        // keeps one, and copy-id and group-rights appear only when the selected tab has an object
        // with a non-null id.
        tabPaneContextMenuHandler = event -> {
                    if (tabPane.getTabs().size() < 2) {//если только одна вкладка
                        miSplitVertical.setDisable(true);
                        miSplitHorizontal.setDisable(true);
                    } else {
                        miSplitVertical.setDisable(false);
                        miSplitHorizontal.setDisable(false);
                    }
                    DockTab tabSelected = (DockTab) tabPane.getSelectionModel().getSelectedItem();
                    miCopyId.setVisible(tabSelected != null && tabSelected.getObjData() != null && tabSelected.getObjData().getObj() != null && tabSelected.getObjData().getObj().getId() != null);
                    miGroupRights.setVisible(tabSelected != null && tabSelected.getObjData() != null && tabSelected.getObjData().getObj() != null && tabSelected.getObjData().getObj().getId() != null);
        };
        tabPane.setOnContextMenuRequested(new WeakEventHandler<>(tabPaneContextMenuHandler));

        // Fixed 180-pixel tabs let the drop handler turn an x coordinate into a tab index.
        tabPane.setTabMinWidth(180);
        tabPane.setTabMaxWidth(180);

        // Holding Ctrl suppresses the drag; otherwise the drag starts from the selected tab's
        // content node, carrying the marker key.
        dragHandler = event -> {
            if (event.isControlDown()) {
                return;
            }
            draggingTab = (DockTab) tabPane.getSelectionModel().getSelectedItem();

            Dragboard dragboard = draggingTab.getContent().startDragAndDrop(TransferMode.MOVE);

            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(TAB_DRAG_KEY);
            dragboard.setContent(clipboardContent);
            event.consume();
        };
        tabPane.setOnDragDetected(new WeakEventHandler<>(dragHandler));
        //events on target tab
        tabPaneDragOverHandler = event -> {
            Dragboard dragboard = event.getDragboard();
            if (dragboard.hasString()
                    && TAB_DRAG_KEY.equals(dragboard.getString())
                    && draggingTab != null
                    && (draggingTab.getTabPane() != tabPane || tabPane.getTabs().size() > 1)) {
                event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
            }
        };
        tabPane.setOnDragOver(new WeakEventHandler<>(tabPaneDragOverHandler));

        // Highlights the target tab pane with a CSS class while a drag is over it; the exit
        // handler removes it.
        tabPaneDragEnteredHandler = event -> {
                    CssUtil.addClass(tabPane, "blueTabPane");
        };
        tabPane.setOnDragEntered(new WeakEventHandler<>(tabPaneDragEnteredHandler));

        tabPaneDragExitHandler = event -> {
                    CssUtil.removeClass(tabPane, "blueTabPane");
        };
        tabPane.setOnDragExited(new WeakEventHandler<>(tabPaneDragExitHandler));

        tabPaneDragDropHandler = event -> {
                    Dragboard dragboard = event.getDragboard();
                    if (dragboard.hasString()
                            && TAB_DRAG_KEY.equals(dragboard.getString())
                            && draggingTab != null
                            && (draggingTab.getTabPane() != tabPane || tabPane.getTabs().size() > 1)) {
                        DockTab tab = draggingTab;
                        // Rounded slot under the cursor: x = 250 gives 250 / 180 ≈ 1.39, so index
                        // 1; x = 300 gives ≈ 1.67, so index 2.
                        int index = (int) Math.round(event.getX() / 180);    //за ширину вкладки

                        /*
                         *  при перетаскивании вкладки в пределах одной канвы на позицию правее текущей
                         *  индекс уменьшается на 1, т.к. вкладка сначала удаляется
                         */

                        if (tabPane == draggingTab.getTabPane() && (index > tabPane.getTabs().indexOf(draggingTab))) {
                            // Example: in tabs [A, B, C], dragging A to slot 2 becomes slot 1
                            // after A is removed, so A lands after B.
                            index--;
                        }

                        // The source pane is pruned only when it differs from the target, because
                        // a same-pane drop needs more than one tab.
                        TabPane tp = tab.getTabPane();
                        tp.getTabs().remove(tab);
                        if (tp.getTabs().size() == 0) {
                            removeTabPane(tp);
                        }

                        /*
                         * если попытка перетаскивания за последнюю вкладку
                         */
                        if (index >= tabPane.getTabs().size()) {
                            // Clamps drops past the last tab to an append: with two tabs left and
                            // x = 900, index 5 becomes 2.
                            index = tabPane.getTabs().size();
                        }

                        tabPane.getTabs().add(index, tab);
                        tabPane.getSelectionModel().select(tab);

                        // Clearing draggingTab stops a later drop from reusing a finished drag.
                        event.setDropCompleted(true);
                        draggingTab = null;
                        event.consume();
                    }
        };
        tabPane.setOnDragDropped(new WeakEventHandler<>(tabPaneDragDropHandler));
        return tabPane;
    }

    public void addTab(DockTab tab) {
        addTab(tab, -1);
    }

    /**
     * A non-negative index inserts after that position: index 0 places the tab second. index + 1
     * must not exceed the tab count, or List.add throws.
     */
    public void addTab(DockTab tab, int index) {
        if (index != -1) {
            tabPane.getTabs().add(index + 1, tab);
        } else {
            tabPane.getTabs().add(tab);
        }
        // Runs before the tab is removed; consuming the event cancels the close. Panes with
        // unsaved changes ask for confirmation, and result 0 keeps the tab open; otherwise drafts
        // are deleted, objects unblocked and panes disposed.
        EventHandler<Event> closeHandler = event -> {
                    Node node = tab.getContent();
                    if (node instanceof ObjectPane) {
                        ObjectPane objectPane = (ObjectPane) node;
                        if (objectPane.getChangeProperty()) {
                            int result = Dialogs.showConfirmation(MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                                    MessageUtil.getMessage("objectPaneMessages", "ChangesHasBeenLost"));
                            if (result == 0) {
                                event.consume();
                                return;
                            }
                            objectPane.deleteTmpDraft();
                            objectPane.unBlockObject();
                        } else {
                            objectPane.unBlockObject();
                        }
                        objectPane.dispose();
                    } else if (node instanceof SearchPane) {
                        SearchPane searchPane = (SearchPane) node;
                        for (final ObjectsListPane pane : searchPane.getAllObjectListPane()) {
                            if (pane != null) {
                                pane.unBlockObject();
                            }
                        }
                        searchPane.dispose();
                    } else if (node instanceof CustomObjPane) {
                        CustomFMXLController controller = (CustomFMXLController) tab.getController();
                        if (((CustomObjPane) node).getChangeProperty()) {
                            int result = Dialogs.showConfirmation(MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                                    MessageUtil.getMessage("objectPaneMessages", "ChangesHasBeenLost"));
                            if (result == 0) {
                                event.consume();
                                return;
                            }
                            controller.deleteTmpDraft();
                            controller.unBlockObject();
                            controller.dispose();
                        } else {
                            controller.unBlockObject();
                            controller.dispose();
                        }
                    }
                    Loader.getMainController().removeTab(tab);
                    TabPane tp = tab.getTabPane();
                    // The closing tab is still in its pane, so a count of 1 means the pane becomes
                    // empty and is pruned.
                    if (tp.getTabs().size() == 1) {
                        removeTabPane(tp);
                    }
                    tab.dispose();
                    tab.setOnCloseRequest(null);
        };
        tab.setOnCloseRequest(closeHandler);
    }

    /**
     * заменяет текущий DockPane в родительской панели новой доковой панелью, куда помещается
     * текущий DockPane и новый DockPane с указанным tab
     */
    private void split(DockTab tab, Orientation orientation) {
        // Replaces this pane in its parent with a new SplitPane of the given orientation holding
        // this pane and a new pane with the tab. Example: parent [A, B] with A split becomes [N,
        // B], where N = [A, new pane].
        DockPane dpNew = new DockPane();
        dpNew.setOrientation(orientation);
        DockPane dpParent = (DockPane) getParent().getParent();
        int i = dpParent.getItems().indexOf(this);
        dpParent.getItems().set(i, dpNew);
        dpNew.getItems().add(this);
        // The source keeps at least one tab, because the split items are disabled below two tabs.
        tab.getTabPane().getTabs().remove(tab);// from old tab pane
        dpNew.getItems().add(new DockPane(tab));// new tab pane is added
    }

    /**
     * Removes the tab pane from its DockPane, then walks upward removing and disposing each
     * DockPane left with no items, stopping at the first non-empty one or where no grandparent
     * exists.
     */
    public void removeTabPane(TabPane tabPane) {
        DockPane dpCurrent = (DockPane) tabPane.getParent().getParent();
        dpCurrent.getItems().remove(tabPane);
        tabPane.setOnDragDetected(null);
        // Read before the loop removes anything, while the chain is still attached.
        Parent parent = dpCurrent.getParent();
        while (parent != null) {
            DockPane dpParent = (DockPane) parent.getParent();
            if (dpParent != null && dpCurrent.getItems().size() == 0) {
                dpParent.getItems().remove(dpCurrent);
                dpCurrent.dispose();
                dpCurrent = dpParent;
                parent = dpCurrent.getParent();
            } else {
                parent = null;
            }
        }

    }

    /**
     * Nulling dragHandler removes the only strong reference to it, so the weakly registered drag
     * handler can be collected.
     */
    public void dispose() {
        this.setOnDragDetected(null);
        this.dragHandler = null;
    }

}

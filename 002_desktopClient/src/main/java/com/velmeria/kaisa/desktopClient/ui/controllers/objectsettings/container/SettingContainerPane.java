/*
 * Shows one setting container as a stacked panel inside a split pane of the object settings form.
 * It lets the user drag the panel elsewhere, drop another container on its left or right half to
 * insert it alongside, remove the panel, open its settings dialog and stretch its height by
 * dragging the bottom edge. A drag puts container data on the dragboard. The target pane builds
 * and inserts a new panel from it, and on a MOVE transfer the source pane removes itself. Handlers
 * are registered through WeakEventHandler, so the fields holding them keep them alive for the life
 * of the pane. The mouse-resize methods act on draggableRegion, which must be assigned before any
 * of them run.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneSetting;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.AddSettingPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.SettingPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.SettingPaneBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.SettingPaneUtil;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.IOException;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Панель отображения контейнера на форме настроек
 */

public class SettingContainerPane extends StackPane {

    public static Logger log = LogManager.getLogger(SettingContainerPane.class);

    /**
     * Height in pixels of the band at the bottom of draggableRegion where a press starts a resize;
     * the pane is also kept this much taller than the region.
     */
    private static final int RESIZE_MARGIN = 5;

    /**
     * Mouse Y in the event's coordinates at the previous press or drag step; mouseDragged grows
     * the height by the difference from it.
     */
    private double y;
    /**
     * initMinHeight becomes true after the first resize press copies the current heights into the
     * min heights; dragging is true from a press inside the resize band until release.
     */
    private boolean initMinHeight, dragging;

    /**
     * Контейнер, который отображает панель
     */
    SettingContainer settingContainer;
    /**
     * Контейнер с заголовком и кнопками (врезка)
     */
    private final HBox hbContainer, hbAdd;
    /**
     *  Обработчик drag-and-drop
     */
    final EventHandler<MouseEvent> mouseEventEventHandler;
    /**
     * These handlers are kept in fields because the nodes only get WeakEventHandler wrappers,
     * which hold them weakly.
     */
    final EventHandler<DragEvent> dragDoneHandler;
    private final EventHandler<DragEvent> dragExitedHandler, dragOverHandler, dragDroppedHandler;
    final EventHandler<DragEvent> dragExitedMainHandler, dragOverMainHandler;
    /**
     * Обработчики действий кнопок
     */
    EventHandler<MouseEvent> pressedHandler, draggedHandler, movedHandler, releasedHandler;
    /**
     * Assigned only when createSettingButton or createRemoveButton runs, and null before that.
     */
    EventHandler<ActionEvent> removeHandler, settingHandler;
    /**
     * Главный контроллер
     */
    protected final ObjectSettingsController controller;

    /**
     * Nothing in this class assigns it, yet the mouse methods dereference it.
     */
    Region draggableRegion;
    /**
     * Настройки панели
     */
    SettingPaneSetting setting;

    /**
     * Existing containers get a title header, a hidden drop overlay and enter/exit handlers. New
     * panels get only the header row, so nothing can be dropped beside them.
     */
    public SettingContainerPane(SettingContainer settingContainer, ObjectSettingsController controller) {
        this.settingContainer = settingContainer;
        this.controller = controller;
        setting = new SettingPaneSetting();
        hbContainer = new HBox(5);
        hbContainer.setAlignment(Pos.CENTER_RIGHT);
        hbContainer.setPadding(new Insets(2));
        HBox.setHgrow(hbContainer, Priority.ALWAYS);
        VBox.setVgrow(hbContainer, Priority.ALWAYS);

        // Minimum of 50 with an unbounded maximum lets the surrounding layout stretch the panel.
        setMinHeight(50);
        setMaxHeight(Double.MAX_VALUE);

        HBox.setHgrow(this, Priority.ALWAYS);

        if (!settingContainer.isNewPanel()) { //Отображаем заголовок для существующих объектов
            VBox vbTitle = new VBox();
            VBox.setVgrow(vbTitle, Priority.ALWAYS);
            HBox hbTitle = new HBox(2);
            TextFlow tf = new TextFlow(new Text(settingContainer.toString() + ":"));
            tf.setTextAlignment(TextAlignment.RIGHT);
            hbTitle.getChildren().add(tf);
            hbTitle.setAlignment(Pos.CENTER_RIGHT);

            // Fixing min and max width at 120 keeps titles of different lengths aligned.
            hbTitle.setMaxWidth(120.0);
            hbTitle.setMinWidth(120.0);

            vbTitle.setAlignment(Pos.CENTER_RIGHT);
            vbTitle.getChildren().add(hbTitle);
            hbContainer.getChildren().add(vbTitle);
        }

        hbAdd = new HBox();
        // Added after hbContainer, so it lies on top in the StackPane. It is made visible only
        // while a drag is over this panel.
        hbAdd.setVisible(false); //Для врезки точки добавления
        HBox.setHgrow(hbAdd, Priority.ALWAYS);
        VBox.setVgrow(hbAdd, Priority.ALWAYS);

        // Both halves grow equally, so each covers half the width; the drop handler tells them
        // apart by event source.
        Region hbLeft = new Region();
        Region hbRight = new Region();

        HBox.setHgrow(hbLeft, Priority.ALWAYS);
        VBox.setVgrow(hbLeft, Priority.ALWAYS);
        HBox.setHgrow(hbRight, Priority.ALWAYS);
        VBox.setVgrow(hbRight, Priority.ALWAYS);

        hbAdd.getChildren().addAll(hbLeft, hbRight);

        // A drag starts only with an editable, non-null controller. Otherwise the event is left
        // unconsumed and no drag begins.
        mouseEventEventHandler = (event) -> {
            if (controller != null && controller.getEditable()) {
                Dragboard db = startDragAndDrop(TransferMode.MOVE);

                ClipboardContent content = new ClipboardContent();
                content.put(SettingPaneUtil.SETTING_CONTAINER,
                        SettingPaneUtil.buildSettingPaneContainerDataFromNode(this));

                db.setContent(content);
                db.setDragView(SettingPaneUtil.textToImage(settingContainer.toString()));
                event.consume();
            }
        };
        setOnDragDetected(new WeakEventHandler<>(mouseEventEventHandler));

        // Only a MOVE transfer removes this source panel, after the target has inserted its own
        // copy built from the dragboard data.
        dragDoneHandler = (event) -> {
            if (event.getTransferMode() == TransferMode.MOVE) {
                removePane();
            }
            event.consume();
        };
        setOnDragDone(new WeakEventHandler<>(dragDoneHandler));

        dragExitedHandler = (event) -> ((Region) event.getSource()).setBorder(null);

        // Accepts any transfer mode and outlines the hovered half in blue until dragExitedHandler
        // clears it.
        dragOverHandler = (event) -> {
            event.acceptTransferModes(TransferMode.ANY);
            ((Region) event.getSource()).setBorder(new Border(
                    new BorderStroke(new Color(0, 0.364705882, 1, 1), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
            event.consume();
        };

        // Success is reported only when container data is present, and it is what lets the source
        // see a completed MOVE and remove itself.
        dragDroppedHandler = (event) -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasContent(SettingPaneUtil.SETTING_CONTAINER)) {
                success = addSettingContainer((SettingPaneContainerData) db.getContent(SettingPaneUtil.SETTING_CONTAINER), event.getSource().equals(hbRight));
            }
            event.setDropCompleted(success);
            event.consume();
        };
        dragExitedMainHandler = (event) -> hbAdd.setVisible(false);
        dragOverMainHandler = (event) -> hbAdd.setVisible(true);

        hbLeft.setOnDragExited(new WeakEventHandler<>(dragExitedHandler));
        hbLeft.setOnDragOver(new WeakEventHandler<>(dragOverHandler));
        hbRight.setOnDragExited(new WeakEventHandler<>(dragExitedHandler));
        hbRight.setOnDragOver(new WeakEventHandler<>(dragOverHandler));

        hbLeft.setOnDragDropped(new WeakEventHandler<>(dragDroppedHandler));
        hbRight.setOnDragDropped(new WeakEventHandler<>(dragDroppedHandler));

        // New panels get neither the overlay nor the handlers that show it.
        if (!settingContainer.isNewPanel()) {
            setOnDragExited(new WeakEventHandler<>(dragExitedMainHandler));
            setOnDragEntered(new WeakEventHandler<>(dragOverMainHandler));
            getChildren().addAll(hbContainer, hbAdd);
        } else {
            getChildren().add(hbContainer);
        }

    }

    /**
     * Добавляем контейнер в SplitPane рядом с текущим
     *
     * @param data  объект перетаскивания, данные контейнера
     * @param right признак (true-правая часть, false-левая часть)
     * @return true, если элемент перетаскивания был размешен в новом узле
     */
    private boolean addSettingContainer(SettingPaneContainerData data, boolean right) {
        // Expects the grandparent to be the SettingPane whose items contain this panel. For
        // example, with this panel at index 2, a right-half drop inserts at 3, while a left-half
        // drop inserts at 2 and shifts this panel to 3. Always returns true.
        SettingPane parent = (SettingPane) getParent().getParent();

        int index = parent.getItems().indexOf(this);
        if (right)
            index++;
        parent.getItems().add(index, SettingPaneBuilder.build(data, controller));

        return true;
    }

    /**
     * Создаёт кнопку "Настройка"
     *
     * @return кнопку
     */
    Button createSettingButton() {
        // Each call replaces the handler stored by the previous one.
        settingHandler = actionEvent -> settingPane(actionEvent);
        Button btnSetting = ButtonUtil.buildButton("Setting-7.png", settingHandler);
        // With a null controller the button is never bound and stays enabled.
        if (controller != null)
            btnSetting.disableProperty().bind(controller.editableProperty().not());
        btnSetting.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectSettingsStageMessages", "settingPaneTitle")));
        return btnSetting;
    }

    /**
     * Создаёт кнопку "Убрать"
     *
     * @return кнопку
     */
    Button createRemoveButton() {
        removeHandler = actionEvent -> removePane();

        Button btnRemove = ButtonUtil.buildButton("Edition-44.png", removeHandler);
        if (controller != null)
            btnRemove.disableProperty().bind(controller.editableProperty().not());
        btnRemove.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectSettingsStageMessages", "btnRemove")));
        return btnRemove;
    }


    /**
     * Открываем окно настройки контейнера
     *
     * @param actionEvent событие
     */
    private void settingPane(ActionEvent actionEvent) {
        try {
            // showAndWait blocks until the dialog closes; its owner is the window containing the
            // clicked button. The dialog edits the shared setting object directly.
            WindowData window = new WindowBuilder(new SettingContainerSettingPane(setting, settingContainer),
                    MessageUtil.getMessage("objectSettingsStageMessages", "advancePaneTitle")).build();
            Node source = (Node) actionEvent.getSource();
            Stage stage = (Stage) source.getScene().getWindow();
            window.getStage().initOwner(stage);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Ошибка открытия окна настройки: ", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Удаляем панель настройки
     */
    private void removePane() {
        // Assumes the grandparent is a SplitPane inside a VBox. When the split pane loses its last
        // item, the whole row is removed and neighbouring add-panes are merged.
        SplitPane parent = (SplitPane) getParent().getParent();
        parent.getItems().remove(this);

        if (parent.getItems().isEmpty()) {
            VBox vbox = (VBox) parent.getParent();
            vbox.getChildren().remove(parent);
            clearPanels(vbox);
        }
    }

    /**
     * Single pass that removes every AddSettingPane directly following another. prev is not
     * advanced on removal, so [Add, Add, Add, Split] becomes [Add, Split].
     */
    private void clearPanels(VBox vBox) {
        Node prev = null;
        Iterator<Node> iterator = vBox.getChildren().iterator();
        Node item;
        while (iterator.hasNext()) {
            item = iterator.next();
            if (prev != null && prev instanceof AddSettingPane && item instanceof AddSettingPane) {
                iterator.remove();
            } else {
                prev = item;
            }
        }
    }

    /**
     * Вызывает метод изменения высоты для родительской панели
     */
    void changeParentHeight() {
        // Looks up the nearest AdvancePane ancestor and asks it to recompute its minimum height.
        // It does nothing if there is none.
        AdvancePane advancePane = getParentAdvancePane();
        if (advancePane != null) {
            advancePane.changeMinHeight();
        }
    }

    /**
     * Получаем AdvancePane - родитель данной панели
     *
     * @return AdvancePane or null
     */
    private AdvancePane getParentAdvancePane() {
        Parent parent = getParent();
        while (parent != null) {
            if (parent instanceof AdvancePane)
                return (AdvancePane) parent;
            parent = parent.getParent();
        }
        return null;
    }

    HBox getHbAdd() {
        return hbAdd;
    }

    HBox getHbContainer() {
        return hbContainer;
    }

    public com.velmeria.kaisa.desktopClient.model.setting.SettingPaneSetting getSetting() {
        return setting;
    }

    public SettingContainer getSettingContainer() {
        return settingContainer;
    }

    /**
     * MOUSE: events
     */
    void mouseReleased(MouseEvent event) {
        // Ends any resize; the next mouseDragged returns immediately.
        dragging = false;
        draggableRegion.setCursor(Cursor.DEFAULT);
    }

    /**
     * The resize cursor also stays while dragging, so it does not flicker when the pointer moves
     * out of the band.
     */
    void mouseOver(MouseEvent event) {
        if (isInDraggableZone(event) || dragging) {
            draggableRegion.setCursor(Cursor.S_RESIZE);
        } else {
            draggableRegion.setCursor(Cursor.DEFAULT);
        }
    }

    private boolean isInDraggableZone(MouseEvent event) {
        // Strictly inside the last RESIZE_MARGIN pixels, e.g. height 100 means y above 95.
        return event.getY() > (draggableRegion.getHeight() - RESIZE_MARGIN);
    }

    void mouseDragged(MouseEvent event) {
        if (!dragging) {
            return;
        }

        double mousey = event.getY();

        // Example: min height 80, previous y 78, current y 90 gives 92 for the region and 97 for
        // this pane.
        double newHeight = draggableRegion.getMinHeight() + (mousey - y);

        draggableRegion.setMinHeight(newHeight);
        draggableRegion.setPrefHeight(newHeight);

        setMinHeight(newHeight + RESIZE_MARGIN);
        setPrefHeight(newHeight + RESIZE_MARGIN);
        changeParentHeight();

        // Storing the new position makes the next step apply only the further movement.
        y = mousey;
    }

    void mousePressed(MouseEvent event) {
        if (!isInDraggableZone(event)) {
            return;
        }

        dragging = true;
        // The first press copies rendered heights into min heights, since the resize math adds to
        // getMinHeight rather than to the actual height.
        if (!initMinHeight) {
            draggableRegion.setMinHeight(draggableRegion.getHeight());
            setMinHeight(getHeight());
            initMinHeight = true;
        }

        y = event.getY();
    }
}

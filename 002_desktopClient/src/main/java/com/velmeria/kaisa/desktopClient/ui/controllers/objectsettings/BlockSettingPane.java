/*
 * Shows and edits the setting panes of one Block: a "show" checkbox, plus, for blocks whose
 * relation id is null or -1, a scrollable titled list in vbData. buildDefault, buildFromData and
 * clearAll each rebuild that list so an AddSettingPane drop target comes first and follows every
 * SettingPane. A second checkbox hides every add pane, recursing into nested AdvancePane contents.
 * While a drag is over the pane, a background task scrolls the list when the pointer is near the
 * top or bottom. The one-argument constructor makes an instance with no layout and no controller,
 * whose add panes therefore accept no drops.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.AdvancePane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.AttributeSettingContainerPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.GroupSettingContainerPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Block;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class BlockSettingPane extends VBox {

    /**
     * Stays null for blocks that have a relation id (two-argument constructor), which is why every
     * rebuild method checks it.
     */
    private VBox vbData;

    private Block block;

    private CheckBox cbShow;

    private final ResourceBundle resourceBundle;

    private ChangeListener<Boolean> changeListener; // for memory leak

    private EventHandler<DragEvent> dragOverHandler; // for memory leak

    private EventHandler<DragEvent> dragExitedHandler; // for memory leak

    private final ObjectSettingsController controller;

    /**
     * Set by the first drag-over and cleared on drag exit; the auto-scroll task keeps looping
     * while it is true.
     */
    private boolean draged;

    /**
     * Latest pointer Y within this pane, written on the FX thread and read by the background
     * scroll task.
     */
    private double draggedY;

    /**
     * Builds no layout: cbShow is not added to the pane, but vbData exists, so buildDefault fills
     * it with add panes that have a null controller.
     */
    public BlockSettingPane(Block block) {
        this.block = block;
        this.controller = null;
        resourceBundle = MessageUtil.getResourceBundle("objectSettingsStageMessages");
        cbShow = new CheckBox(resourceBundle.getString("show"));
        vbData = new VBox();
        buildDefault();
    }

    public BlockSettingPane(Block block, ObjectSettingsController controller) {
        resourceBundle = MessageUtil.getResourceBundle("objectSettingsStageMessages");

        this.block = block;
        this.controller = controller;

        setPadding(new Insets(5));
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);

        cbShow = new CheckBox(resourceBundle.getString("show"));
        // The binding keeps the checkbox disabled whenever the controller is not editable, and it
        // follows later changes too.
        cbShow.disableProperty().bind(controller.editableProperty().not());
        BorderPane bp = new BorderPane();
        bp.setRight(cbShow);
        bp.setPadding(new Insets(0, 0, 5, 0));
        getChildren().add(bp);

        // Only blocks without a relation (null or -1) get the editable list; the others show just
        // the "show" checkbox.
        if (block.getRelationId() == null || block.getRelationId() == -1) {
            vbData = new VBox();
            VBox.setVgrow(vbData, Priority.ALWAYS);
            HBox.setHgrow(vbData, Priority.ALWAYS);

            ScrollPane scrollPane = new ScrollPane(vbData);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            TitledPane titledPane = new TitledPane(resourceBundle.getString("panelSetting"), scrollPane);
            titledPane.setCollapsible(false);
            VBox.setVgrow(titledPane, Priority.ALWAYS);

            // An initial add pane lets an empty list still receive a first drop.
            AddSettingPane addPane = new AddSettingPane(controller);
            vbData.getChildren().add(addPane);

            getChildren().add(titledPane);

            CheckBox cbHideAddPane = new CheckBox(resourceBundle.getString("hideAllAddPane"));
            bp.setLeft(cbHideAddPane);

            // Ticking the checkbox (newValue true) hides the add panes, and unticking shows them
            // again.
            changeListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> setVisibleAddPane(newValue, vbData);
            cbHideAddPane.selectedProperty().addListener(new WeakChangeListener(changeListener));

            dragOverHandler = (DragEvent event) -> {
                // Every drag-over updates the Y position, but only the first one starts the scroll
                // task.
                draggedY = event.getY();
                if (!draged) {
                    draged = true;
                    Task<Void> task = new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            while (draged) {
                                double vvalue = scrollPane.getVvalue();
                                // The step is 50 pixels expressed as a fraction of the content
                                // height; with vbData 1000 px tall the offset is 0.05 of the
                                // scroll range per tick.
                                double offset = (1 / vbData.getHeight()) * 50;
                                // Scrolls up within 150 px of the top and down within 80 px of
                                // this pane's bottom. The new value is applied through
                                // Platform.runLater so the scene graph is changed on the FX
                                // thread.
                                if (draggedY < 150) {
                                    Platform.runLater(() -> scrollPane.setVvalue(vvalue - offset));
                                } else if (draggedY > getHeight() - 80) {
                                    Platform.runLater(() -> scrollPane.setVvalue(vvalue + offset));
                                }
                                // Waits 300 ms between steps, so a 0.05 offset moves about one
                                // sixth of the range per second.
                                Loader.sleep(300);
                            }
                            return null;
                        }
                    };
                    Loader.execute(task);
                }
            };
            setOnDragOver(new WeakEventHandler(dragOverHandler));

            dragExitedHandler = (DragEvent event) -> {
                // Clearing the flag ends the scroll loop at its next check.
                draged = false;
            };
            setOnDragExited(new WeakEventHandler(dragExitedHandler));
        }
    }

    /**
     * Sets both visible and managed so hidden add panes also give up their layout space. It then
     * repeats for the content of each AdvancePane item inside each SettingPane and calls
     * changeMinHeight so that pane resizes.
     */
    private void setVisibleAddPane(Boolean newValue, VBox vBox) {
        vBox.getChildren().stream().filter((node) -> (node instanceof AddSettingPane)).forEach((node) -> {
            node.setVisible(!newValue);
            node.setManaged(!newValue);
        });
        vBox.getChildren().stream().filter((node) -> (node instanceof SettingPane)).map((node1) -> (SettingPane) node1).forEach((node) -> {
            node.getItems().stream().filter((item) -> (item instanceof AdvancePane)).map((item) -> (AdvancePane) item).forEach((pane) -> {
                setVisibleAddPane(newValue, pane.getVbContent());
                pane.changeMinHeight();
            });
        });
    }

    /**
     * Selects "show" and rebuilds the list from attributes flagged default-show. An ungrouped
     * attribute gets its own pane. The first default attribute of a group yields one pane holding
     * all of that group's attributes, default or not. The groups set makes the filter skip later
     * members, because the sequential stream runs filter then forEach one element at a time.
     * Example: A(g1), B(no group), C(g1) gives [Add, Group(A,C), Add, Attr(B), Add].
     */
    public void buildDefault() {
        cbShow.setSelected(true);
        if (vbData != null) {
            vbData.getChildren().clear();
            vbData.getChildren().add(new AddSettingPane(controller));

            Set<Long> groups = new HashSet();
            block.getAttributes().stream().filter((attr) -> (attr.isDefaultShow() && (attr.getGroup() == null || !groups.contains(attr.getGroup().getId())))).forEach((attribute) -> {

                if (attribute.getGroup() == null) {

                    vbData.getChildren().addAll(new SettingPane(new AttributeSettingContainerPane(new SettingContainer(attribute), controller)),
                            new AddSettingPane(controller));

                } else {

                    vbData.getChildren().addAll(new SettingPane(new GroupSettingContainerPane(new SettingContainer(block.getAttributes().stream().filter((attr) -> (attr.getGroup() != null && attr.getGroup().getId().equals(attribute.getGroup().getId()))).collect(Collectors.toList())), controller)),
                            new AddSettingPane(controller));

                    groups.add(attribute.getGroup().getId());
                }
            });
        }
    }

    /**
     * A null argument falls back to buildDefault; otherwise the show flag and the panes come from
     * the saved data, in its list order.
     */
    public void buildFromData(SettingBlockData settingBlockData) {
        if (settingBlockData != null) {
            cbShow.setSelected(settingBlockData.isShow());
            if (vbData != null) {
                vbData.getChildren().clear();
                vbData.getChildren().add(new AddSettingPane(controller));
                settingBlockData.getSettingPaneDataList().forEach((SettingPaneData settingPaneData) -> {
                    vbData.getChildren().add(SettingPaneBuilder.buildSettingPane(settingPaneData, controller));
                    vbData.getChildren().add(new AddSettingPane(controller));
                });
            }
        } else {
            buildDefault();
        }
    }

    /**
     * Leaves exactly one add pane, so the cleared list still accepts drops.
     */
    public void clearAll() {
        if (vbData != null) {
            vbData.getChildren().clear();
            vbData.getChildren().add(new AddSettingPane(controller));
        }
    }

    public Block getBlock() {
        return block;
    }

    public boolean isShow() {
        return cbShow.isSelected();
    }

    public VBox getVbData() {
        return vbData;
    }

}

/*
 * Builds a bordered, titled group box for the object settings editor. For a regular container it
 * stacks nested setting rows; for a dictionary container it shows an attribute picker and a
 * view-setting picker filled from the server. The title, expanded and show-title values live in
 * one AdvancePaneSetting object, which the gear button hands to AdvanceSettingPane for editing. In
 * the regular case the content box's child list is watched, so each add or remove recomputes the
 * minimum height through changeMinHeight and then lets the parent resize.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.setting.AdvancePaneSetting;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingViewData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.FilteredComboBox;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.AddSettingPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.SettingPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjControlUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ViewSetting;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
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
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drag, remove and container plumbing come from SettingContainerPane; this subclass builds its own
 * title bar and content area and adds them to the inherited horizontal container.
 */
public class AdvancePane extends SettingContainerPane implements Serializable {

    public static Logger log = LogManager.getLogger(AdvancePane.class);

    /**
     * Holds the nested rows or the dictionary pickers; stays null when the constructor returned
     * early for a null controller, so changeMinHeight checks it first.
     */
    private VBox vbContent;
    private VBox titledPane;
    /**
     * This same object is passed to the AdvanceSettingPane dialog, and the title label is bound to
     * its title property.
     */
    private AdvancePaneSetting setting = new AdvancePaneSetting();
    /**
     * Kept in a field because it is registered only through a WeakListChangeListener; without this
     * strong reference it could be garbage collected and height recalculation would stop.
     */
    private ListChangeListener<Node> listChangeListener;

    private FilteredComboBox<Attribute> cbAttribute;
    /**
     * Held here for the same reason, so the weak listener on the attribute combo box lives as long
     * as this pane.
     */
    private ChangeListener<Attribute> cbAttributeChangeListener;
    private ChangeListener<ViewSetting> cbViewSettingChangeListener;
    private ComboBox<ViewSetting> cbViewSetting;

    /**
     * A null controller yields a bare pane with no title bar and no content, and the combo box
     * getters below then return null.
     */
    public AdvancePane(final SettingContainer settingContainer, ObjectSettingsController controller) {
        super(settingContainer, controller);
        final boolean isDictionary = settingContainer instanceof SettingContainerDictionary;
        if (controller == null) {
            return;
        }
        VBox.setVgrow(this, Priority.ALWAYS);
        this.setPadding(new Insets(5));
        titledPane = new VBox();
        HBox.setHgrow(titledPane, Priority.ALWAYS);
        Border border = new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT));
        titledPane.setBorder(border);
        titledPane.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(titledPane, Priority.ALWAYS);
        Label lblTitle = new Label();
        lblTitle.setPadding(new Insets(0, 0, 0, 5));
        lblTitle.textProperty().bind(setting.titleProperty());
        Button btnRemove = createRemoveButton();
        Button btnSetting = new Button();
        btnSetting.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Setting-7.png"));
        btnSetting.setOnAction((e) -> openSetting(e));
        // The gear button is usable only while the controller reports the settings as editable.
        btnSetting.disableProperty().bind(controller.editableProperty().not());
        btnSetting.setTooltip(ButtonUtil.getTooltip(isDictionary ? MessageUtil.getMessage("objectSettingsStageMessages", "advancePaneDictionaryTitle")
                : MessageUtil.getMessage("objectSettingsStageMessages", "advancePaneTitle")));
        HBox hbTitle = new HBox(5);
        hbTitle.setMinHeight(50);
        hbTitle.setPadding(new Insets(5, 0, 5, 0));
        CssUtil.addClass(hbTitle, "title");
        hbTitle.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(hbTitle, Priority.ALWAYS);
        hbTitle.getChildren().addAll(lblTitle, btnSetting, btnRemove);
        // The add strip from getHbAdd is layered over the title bar in one StackPane, whose drag
        // entered and exited handlers are wrapped weakly like the other inherited handlers.
        StackPane sp = new StackPane(hbTitle, getHbAdd());
        CssUtil.addClass(sp, "titled-pane");
        HBox.setHgrow(sp, Priority.ALWAYS);
        sp.setOnDragExited(new WeakEventHandler<>(dragExitedMainHandler));
        sp.setOnDragEntered(new WeakEventHandler<>(dragOverMainHandler));
        sp.setBorder(border);
        titledPane.getChildren().add(sp);
        listChangeListener = c -> {
            changeMinHeight();
        };

        //content pane
        vbContent = new VBox();
        if (!isDictionary) {
            // The listener is attached before AddSettingPane is inserted, so that insertion
            // already triggers the first changeMinHeight call.
            vbContent.getChildren().addListener(new WeakListChangeListener(listChangeListener));
            vbContent.getChildren().add(new AddSettingPane(controller));
            vbContent.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(vbContent, Priority.ALWAYS);
        } else {
            HBox hbDictContent = new HBox(5);
            hbDictContent.setMinHeight(50);
            hbDictContent.setPadding(new Insets(5, 0, 5, 0));
            hbDictContent.setAlignment(Pos.CENTER_LEFT);
            Label dictTitle = new Label();
            dictTitle.setText(MessageUtil.getMessage("objectSettingsStageMessages", "lblSelectDictionaryAttribute") + " ");
            dictTitle.setPadding(new Insets(5, 0, 5, 5));
            // Only attributes without a group are offered; grouped attributes never appear in the
            // picker.
            cbAttribute = new FilteredComboBox<>(FXCollections.observableList(settingContainer.getAttributeList().stream().filter(attribute
                    -> attribute.getGroup() == null).collect(Collectors.toList())));
            cbAttribute.setFocusTraversable(false);
            cbAttribute.setPadding(new Insets(5, 0, 5, 5));
            Label viewSettingTitle = new Label();
            viewSettingTitle.setText(MessageUtil.getMessage("objectSettingsStageMessages", "lblSelectDictionaryViewSetting") + " ");
            viewSettingTitle.setPadding(new Insets(5, 0, 5, 5));
            cbViewSetting = new ComboBox<>();
            cbViewSetting.setMinWidth(150);
            cbViewSetting.setFocusTraversable(false);
            cbViewSetting.setPadding(new Insets(5, 0, 5, 5));

            // Each new selection first stores the attribute in the container, even when it is
            // null. For a non-null choice it fetches the view settings of the attribute's
            // connected object type and refills the second combo box.
            cbAttributeChangeListener = (observable, oldValue, newValue) -> {
                settingContainer.setAttribute(newValue);
                if (newValue != null) {
                    try {
                        Map<Long, ViewSetting> result;
                        // The application property getNewSettingsForObjects, compared
                        // case-insensitively and defaulting to "false", chooses between
                        // ObjControlUtil and KaisaServer for the lookup.
                        if (SettingsUtil.getApplicationProperty("getNewSettingsForObjects", "false").equalsIgnoreCase("true")) {
                            result = ObjControlUtil.getNewViewSettingsObj(newValue.getConnectedObjTypeId());
                        } else {
                            result = KaisaServer.getViewSettings(newValue.getConnectedObjTypeId(), false);
                        }

                        // A null map is treated as no settings: an empty list, no selection and a
                        // disabled view-setting combo box.
                        if (result == null) {
                            result = new HashMap<>();
                        }
                        cbViewSetting.setItems(FXCollections.observableList(new ArrayList<>(result.values())));
                        // Picks the first value in the map's iteration order; on an empty list
                        // nothing is selected and getViewSetting returns null.
                        cbViewSetting.getSelectionModel().selectFirst();
                        cbViewSetting.setDisable(cbViewSetting.getItems().isEmpty());
                    } catch (Exception e) {
                        log.error("Ошибка получения:", e);
                        // The error dialog is deferred with Platform.runLater; when the lookup
                        // itself fails, the previous view-setting items stay in place.
                        Platform.runLater(() -> {
                            Dialogs.showError(46, e);
                        });
                    }
                }
            };
            // Registered before selectFirst, so the initial selection already loads view settings.
            cbAttribute.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(cbAttributeChangeListener));
            cbAttribute.getSelectionModel().selectFirst();
            // When the container already has a current attribute, the item with the same id is
            // selected, which fires the listener again and reloads view settings. With no id match
            // the first item stays selected. Example: item ids 7, 9 and 12 with current id 9
            // select index 1.
            if (((SettingContainerDictionary) settingContainer).getCurrentAttribute() != null) {
                Long currentAttributeId = ((SettingContainerDictionary) settingContainer).getCurrentAttribute().getId();
                int index = -1;
                for (Attribute attribute : cbAttribute.getItems()) {
                    index++;
                    if (attribute.getId().equals(currentAttributeId)) {
                        cbAttribute.getSelectionModel().select(index);
                        break;
                    }
                }
            }

            hbDictContent.getChildren().addAll(dictTitle, cbAttribute, viewSettingTitle, cbViewSetting);
            vbContent.getChildren().add(hbDictContent);
            vbContent.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(vbContent, Priority.ALWAYS);
        }
        titledPane.getChildren().add(vbContent);

        // Only the non-dictionary variant can be dragged; the dictionary one gets no drag-detected
        // or drag-done handlers.
        if (!isDictionary) {
            titledPane.setOnDragDetected(new WeakEventHandler<>(mouseEventEventHandler));
            titledPane.setOnDragDone(new WeakEventHandler<>(dragDoneHandler));
        }
        getHbContainer().getChildren().add(titledPane);
    }

    /**
     * Returns null for non-dictionary panes and for panes built without a controller.
     */
    public Attribute getAttribute() {
        if (cbAttribute == null) {
            return null;
        }
        return cbAttribute.getValue();
    }

    public ViewSetting getViewSetting() {
        if (cbViewSetting == null) {
            return null;
        }
        return cbViewSetting.getValue();
    }

    /**
     * Sums the heights of the visible content rows, treating a row under 10 as not yet laid out.
     * Such a row gets a fallback of at least 112 when it is a SettingPane wrapping an AdvancePane,
     * 500 when it wraps a RelationSettingContainerPane, and 62 otherwise, or its own min height if
     * larger. The content gets the sum and this pane gets the sum plus 82. Example: a laid-out row
     * of 200 and an unlaid plain row with min height 0 give 262 and 344.
     */
    public void changeMinHeight() {
        if (vbContent != null) {
            double minHeight = vbContent.getChildren().stream()
                    .filter(Node::isVisible)
                    .map(child -> (Region) child)
                    .mapToDouble(child -> {
                        double h = child.getHeight();
                        if (h < 10.0) {
                            if (child instanceof SettingPane) {
                                if (((SettingPane) child).getItems().get(0) instanceof AdvancePane) {
                                    return child.getMinHeight() > 102.0 + 10.0 ? child.getMinHeight() : 102.0 + 10.0;
                                } else if (((SettingPane) child).getItems().get(0) instanceof RelationSettingContainerPane) {
                                    return child.getMinHeight() > 490.0 + 10.0 ? child.getMinHeight() : 490.0 + 10.0;
                                }
                            }
                            return child.getMinHeight() > 52.0 + 10.0 ? child.getMinHeight() : 52.0 + 10.0;
                        }
                        return h;
                    }).sum();
            vbContent.setMinHeight(minHeight);
            this.setMinHeight(minHeight + 72.0 + 10.0);
            changeParentHeight();
        }
    }

    /**
     * Opens the settings dialog owned by the clicked button's window and waits until it closes;
     * the dialog edits this pane's setting object directly. A window build failure is logged and
     * shown in an error dialog.
     */
    private void openSetting(ActionEvent actionEvent) {
        try {
            WindowData window = new WindowBuilder(new AdvanceSettingPane(setting), MessageUtil.getMessage("objectSettingsStageMessages", "settingPaneTitle")).build();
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
     * Both rebuild overloads ignore their argument and only recompute the minimum height.
     */
    public void rebuild(SettingTitlePaneData data) {
        changeMinHeight();
    }

    public void rebuild(SettingViewData data) {
        changeMinHeight();
    }
    
    public VBox getVbContent() {
        return vbContent;
    }

    @Override
    public SettingContainer getSettingContainer() {
        return settingContainer;
    }        

    /**
     * These accessors read and write the shared setting object, so they reflect whatever the
     * dialog last saved.
     */
    public String getTitle() {
        return setting.getTitle();
    }

    public void setTitle(String title) {
        setting.setTitle(title);
    }

    public VBox getTitledPane() {
        return titledPane;
    }

    public void setExpanded(boolean expanded) {
        setting.setExpanded(expanded);
    }

    public boolean isExpanded() {
        return setting.isExpanded();
    }

    public boolean isShowTitle() {
        return setting.isShowTitle();
    }

    public void setShowTitle(boolean showTitle) {
        setting.setShowTitle(showTitle);
    }

}

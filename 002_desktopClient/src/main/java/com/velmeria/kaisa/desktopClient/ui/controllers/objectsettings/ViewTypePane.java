/*
 * Builds a horizontal bar for choosing between a user's own and shared view settings of an object
 * type, and passes each choice to an ISettingController. processViewSettingMap fills the two
 * lists; firing a radio button swaps the combo box onto one list and picks a selection. Each
 * selection change first saves the outgoing setting's edits from the controller, then loads the
 * incoming one into it. The add, delete and default-checkbox actions change the same two lists,
 * and the controller's editable property drives whether delete is enabled and whether the
 * read-only label shows.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.ViewSetting;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViewTypePane extends HBox {

    public static Logger log = LogManager.getLogger(ViewTypePane.class);
    private final Label lblType = new Label();
    private final RadioButton rbMy = new RadioButton();
    private final RadioButton rbCommon = new RadioButton();
    private final ComboBox<ViewSetting> cbViewSetting = new ComboBox<>();
    private final Button btnAddSettingView = new Button();
    private final Button btnRemoveSettingView = new Button();
    private final CheckBox cbDefault = new CheckBox();
    /**
     * Settings with a null or -1 role id go here; any other role id goes to commonViewSettings.
     * The combo box shows one of the two lists directly, not a copy.
     */
    private final ObservableList<ViewSetting> myViewSettings = FXCollections.observableArrayList();
    private final ObservableList<ViewSetting> commonViewSettings = FXCollections.observableArrayList();
    private final ISettingController controller;
    /**
     * Forwarded unchanged to CreateViewController.init and to the server delete call.
     */
    private final boolean list;
    private final Label lblNoEdit;
    /**
     * The handlers and the change listener are kept in fields because the controls only get weak
     * wrappers around them; without a strong reference they could be garbage-collected and the
     * buttons would stop reacting.
     */
    private final EventHandler<ActionEvent> addSettingHandler;
    private final EventHandler<ActionEvent> removeSettingHandler;
    private final EventHandler<ActionEvent> rbEventHandler;
    private final EventHandler<ActionEvent> cbDefaultHandler;
    private ChangeListener<ViewSetting> changeListener;

    public ViewTypePane(ISettingController controller) {
        this(controller, false);
    }

    public ViewTypePane(ISettingController controller, boolean list) {
        this.controller = controller;
        this.list = list;
        setPadding(new Insets(0, 0, 10, 0));
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(this, Priority.ALWAYS);
        //Группа для radio button's
        ToggleGroup toggleGroup = new ToggleGroup();
        rbMy.setToggleGroup(toggleGroup);
        rbCommon.setToggleGroup(toggleGroup);
        btnAddSettingView.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-44.png"));
        addSettingHandler = event -> {
            doNewViewSetting();
        };
        btnAddSettingView.setOnAction(new WeakEventHandler<>(addSettingHandler));
        btnAddSettingView.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectSettingsStageMessages", "btnAddSettingView")));
        btnRemoveSettingView.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-45.png"));
        removeSettingHandler = event -> {
            doDeleteViewSetting();
        };
        btnRemoveSettingView.setOnAction(new WeakEventHandler<>(removeSettingHandler));
        btnRemoveSettingView.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectSettingsStageMessages", "btnRemoveSettingView")));
        rbEventHandler = event -> {
            setComboBoxValue();
        };
        rbMy.setOnAction(new WeakEventHandler<>(rbEventHandler));
        rbCommon.setOnAction(new WeakEventHandler<>(rbEventHandler));
        lblNoEdit = new Label();
        lblNoEdit.getStylesheets().add(CssUtil.getCss("/css/login.bss"));
        CssUtil.addClass(lblNoEdit, "labelError");
        cbDefaultHandler = event -> {
            // Unchecking is undone at once, so the user cannot clear the default flag this way.
            // Checking it clears the flag on every setting in both lists and then sets it on the
            // selected one, so at most one setting stays marked as default.
            if (!cbDefault.isSelected()) {
                cbDefault.setSelected(true);
            } else {
                myViewSettings.forEach(vs -> {
                    vs.setDefaultView(false);
                });
                commonViewSettings.forEach(vs -> {
                    vs.setDefaultView(false);
                });
                if (cbViewSetting.getSelectionModel().getSelectedItem() != null) {
                    cbViewSetting.getSelectionModel().getSelectedItem().setDefaultView(true);
                }
            }
        };
        cbDefault.setOnAction(new WeakEventHandler<>(cbDefaultHandler));
        changeListener = (observable, oldValue, newValue) -> {
            // The outgoing setting keeps the controller's current state as its pending new value,
            // so switching back later restores unsaved edits rather than the stored value.
            if (oldValue != null) {
                oldValue.setNewValue(controller.buildNewValue());
            }
            if (newValue != null) {
                // A setting with no id, the name "Базовый" and no stored or pending value makes
                // the controller reset to its defaults. Otherwise a pending value wins over the
                // stored one, and a setting with neither leaves the controller unchanged.
                if (newValue.getId() == null && newValue.getName().equalsIgnoreCase("Базовый")
                        && newValue.getValue() == null && newValue.getNewValue() == null) {
                    controller.doSetDefault();
                } else {
                    if (newValue.getValue() != null || newValue.getNewValue() != null) {
                        controller.buildFromValue(newValue.getNewValue() != null ? newValue.getNewValue() : newValue.getValue());
                    }
                }
                cbDefault.setSelected(newValue.isDefaultView());
            } else {
                cbDefault.setSelected(false);
            }
            // Editing is allowed when nothing is selected, or when the selected setting's user id
            // equals the logged-in user's id. A setting without a user id is read-only.
            controller.editableProperty().setValue(newValue == null
                    || (newValue.getUserId() != null && newValue.getUserId().equals(Loader.getUser().getId())));
        };
        // слушатель на изменение комбо бокса
        cbViewSetting.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(changeListener));
        // Delete is disabled while the setting is read-only or nothing is selected.
        btnRemoveSettingView.disableProperty().bind(controller.editableProperty().not().or(cbViewSetting.getSelectionModel().selectedItemProperty().isNull()));
        lblNoEdit.visibleProperty().bind(controller.editableProperty().not());
        getChildren().addAll(lblType, rbMy, rbCommon, cbViewSetting, btnAddSettingView, btnRemoveSettingView, cbDefault, new Region(), new Region(), lblNoEdit);
        setText();
    }

    public void processViewSettingMap(Map<Long, ViewSetting> viewSettingMap, ViewSetting selectedViewSetting) {
        // An empty map yields just one base setting created by the view service, shown in the own
        // list.
        if (viewSettingMap.isEmpty()) {
            myViewSettings.add(0, controller.getViewService().createDefault());
            rbMy.fire();
        } else {
            viewSettingMap.values().forEach(vs -> {
                if (vs.getRoleId() == null || vs.getRoleId() == -1) {
                    myViewSettings.add(vs);
                } else {
                    commonViewSettings.add(vs);
                }
            });
            // если нет ни собственных видов, ни вида по умолчанию, добавляем базовый
            if (viewSettingMap.values().stream().noneMatch(vs -> vs.getRoleId() == null || vs.getRoleId() == -1 || vs.isDefaultView())) {
                myViewSettings.add(0, controller.getViewService().createDefault());
            }
            Optional<ViewSetting> defaultView = viewSettingMap.values().stream().filter(ViewSetting::isDefaultView).findFirst();
            defaultView.ifPresent(viewSetting -> cbDefault.setSelected(true));
            if ((defaultView.isPresent() && commonViewSettings.contains(defaultView.get()))
                    || (!defaultView.isPresent() && myViewSettings.isEmpty()
                    && !commonViewSettings.isEmpty())) {
                rbCommon.fire();
            } else {
                rbMy.fire();
            }
            // An explicit selection overrides the default choice made by firing the radio button
            // above.
            if (selectedViewSetting != null) {
                setInputComboBoxValue(selectedViewSetting);
            }
        }
    }

    private void setComboBoxValue() {
        if (rbMy.isSelected()) {
            cbViewSetting.setItems(myViewSettings);
            // Since the items list is myViewSettings itself, this removeAll takes the settings
            // that ViewService.settingIsCustom accepts out of myViewSettings, not just out of the
            // display.
            cbViewSetting.getItems().removeAll(myViewSettings.stream().filter(ViewService::settingIsCustom).collect(Collectors.toList()));
        } else {
            cbViewSetting.setItems(commonViewSettings);
        }
        // The default-flagged setting is preferred; otherwise the first item is chosen. On an
        // empty list nothing is selected, and the listener then receives null.
        Optional<ViewSetting> select = cbViewSetting.getItems().stream().filter(ViewSetting::isDefaultView).findFirst();
        if (select.isPresent()) {
            cbViewSetting.getSelectionModel().select(select.get());
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }
    }

    // установка значения в комбо бокс
    private void setInputComboBoxValue(ViewSetting selectedViewSetting) {
        // точно не null - проверено вне метода
        Boolean isCommon = commonViewSettings.stream().anyMatch(setting -> setting.getId() != null && setting.getId().equals(selectedViewSetting.getId()));
        // The match is by id, so a setting without an id is never found here, and the combo box
        // falls back to its first item.
        Boolean isMy = myViewSettings.stream().anyMatch(setting -> setting.getId() != null && setting.getId().equals(selectedViewSetting.getId()));
        if (isCommon) {
            rbCommon.fire();
        }
        if (isMy) {
            rbMy.fire();
        }
        // Firing a radio button that is already selected raises no action, so the items and
        // selection are set here directly instead of relying on setComboBoxValue.
        if (rbMy.isSelected()) {
            cbViewSetting.setItems(myViewSettings);
            cbViewSetting.getItems().removeAll(myViewSettings.stream().filter(ViewService::settingIsCustom).collect(Collectors.toList()));
        } else {
            cbViewSetting.setItems(commonViewSettings);
        }
        Optional<ViewSetting> select = cbViewSetting.getItems().stream().filter(viewSetting -> viewSetting.getId() != null && viewSetting.getId().equals(selectedViewSetting.getId())).findFirst();
        if (select.isPresent()) {
            cbViewSetting.getSelectionModel().select(select.get());
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }
    }

    public void doNewViewSetting() {
        try {
            WindowData window = new WindowBuilder("/fxml/objectsetting/createViewSetting.fxml",
                    MessageUtil.getMessage("objectSettingsStageMessages", "createViewTitle")).build();
            CreateViewController createViewController = (CreateViewController) window.getController();
            // The dialog is told whether the common list is showing, so it can decide the new
            // setting's scope. The call blocks in showAndWait until the modal window closes.
            createViewController.init(controller.getObjectType(), rbCommon.isSelected(), list);
            window.getStage().initOwner(controller.getStage());
            window.showAndWait();

            ViewSetting viewSetting = createViewController.getResult();
            if (viewSetting != null) {
                // A role id places the new setting in the common list; otherwise it joins the own
                // list. Either way the matching radio button is fired, so the list holding it is
                // shown before it is selected.
                if (viewSetting.getRoleId() != null) {
                    commonViewSettings.add(viewSetting);
                    if (!rbCommon.isSelected()) {
                        rbCommon.fire();
                        Loader.sleep(50);
                    }
                } else {
                    myViewSettings.add(viewSetting);
                    if (!rbMy.isSelected()) {
                        rbMy.fire();
                        Loader.sleep(50);
                    }
                }
                cbViewSetting.getSelectionModel().select(viewSetting);
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    public void doDeleteViewSetting() {
        ViewSetting viewSetting = cbViewSetting.getValue();
        if (viewSetting != null) {
            // A setting without an id was never saved, so it is only dropped locally, without
            // asking.
            if (viewSetting.getId() != null) {
                if (Dialogs.showConfirmation(MessageUtil.getMessage("objectSettingsStageMessages", "deleteViewTitle"),
                        MessageUtil.getMessage("objectSettingsStageMessages", "deleteViewText") + viewSetting.getName() + "?") == 1) {
                    Task<Boolean> task = new Task<Boolean>() {
                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            controller.hideWait();
                            if (getValue()) {
                                deleteFromCombobox(viewSetting);
                                controller.setResult(true);
                            }
                        }

                        @Override
                        protected Boolean call() throws Exception {
                            // Runs on a background thread. It sends the object type id, the
                            // setting id, its default flag and the list flag.
                            return KaisaServer.deleteViewSetting(controller.getObjectType().getId(), viewSetting.getId(), viewSetting.isDefaultView(), list);
                        }
                    };
                    Loader.execute(task);
                    // The wait indicator is shown after the task is handed off and is hidden in
                    // succeeded.
                    controller.showWait();
                }
            } else {
                deleteFromCombobox(viewSetting);
            }
        }
    }

    private void deleteFromCombobox(ViewSetting viewSetting) {
        // The setting is removed from both lists because the caller does not track which one holds
        // it. Selecting the first item then triggers the change listener for the new selection.
        commonViewSettings.remove(viewSetting);
        myViewSettings.remove(viewSetting);
        cbViewSetting.getSelectionModel().selectFirst();
    }

    public void clearViewSettings() {
        // Dropping every pending value means the next selection of any setting loads its stored
        // value again.
        Stream.concat(commonViewSettings.stream(), myViewSettings.stream()).forEach(vs -> vs.setNewValue(null));
    }

    public ViewSetting getViewSetting() {
        // Returns null when the shown list is empty or nothing is selected.
        return cbViewSetting.getValue();
    }

    public void setText() {
        // All visible texts come from the same bundle, so calling this again refreshes the labels
        // after the bundle changes.
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("objectSettingsStageMessages");
        lblType.setText(resourceBundle.getString("lblType") + ": ");
        rbMy.setText(resourceBundle.getString("rbMy"));
        rbCommon.setText(resourceBundle.getString("rbCommon"));
        cbDefault.setText(resourceBundle.getString("cbDefault"));
        lblNoEdit.setText(resourceBundle.getString("lblNoEdit"));
        lblNoEdit.setTooltip(new Tooltip(resourceBundle.getString("lblNoEditTooltip")));
    }
}

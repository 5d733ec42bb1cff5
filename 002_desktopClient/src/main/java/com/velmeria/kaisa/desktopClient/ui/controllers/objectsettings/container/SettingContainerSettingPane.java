/*
 * Builds a dialog for a SettingPaneSetting with a title-width field, a default-height checkbox and
 * a show-button checkbox. The title-width field and the checkbox label depend on whether the
 * container has a relation block. doSave copies the control values into the same setting object it
 * was given, then closes the window. The caller therefore sees the changes once the dialog
 * returns.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneSetting;
import com.velmeria.kaisa.desktopClient.ui.component.AbstractWindowPane;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Окно с настройками для контейнера настроек
 */

public class SettingContainerSettingPane extends AbstractWindowPane {

    /**
     * Здесь - временное хранилище данных настройки.
     * Передаётся значения на форму, но если пользователь закрывает окно без сохранения,
     * изменения не применяются
     */
    private SettingPaneSetting setting;
    /**
     * Read only to choose which controls and labels to show.
     */
    private SettingContainer settingContainer;

    /**
     * ntfTitleWidth stays null when the container has a relation block, which doSave checks for.
     */
    private NumberTextField ntfTitleWidth;
    private CheckBox cbDefaultHeight, cbShowButton;

    private EventHandler<ActionEvent> saveEvent, cancelEvent;

    public SettingContainerSettingPane(SettingPaneSetting setting, SettingContainer settingContainer) {
        this.setting = setting;
        this.settingContainer = settingContainer;
        GUI();
    }

    /**
     * Строим компоненты формы на основе информации из SettingContainer
     */
    private void GUI() {
        ResourceBundle rb = MessageUtil.getResourceBundle("objectSettingsStageMessages");

        BorderPane bpMain = new BorderPane();
        bpMain.setPadding(new Insets(10));
        VBox vbMain = new VBox(10);

        // The width row exists only without a relation block and requires getTitleWidth to be
        // non-null.
        if (settingContainer.getRelationBlock() == null) {
            HBox hBox = ComponentUtil.createHBox();
            ntfTitleWidth = new NumberTextField();
            ntfTitleWidth.setText(setting.getTitleWidth().toString());
            HBox.setHgrow(ntfTitleWidth, Priority.ALWAYS);

            VBox vbTitle = ComponentUtil.createLabel(rb.getString("ntfTitleWidth"), 180);
            vbTitle.setAlignment(Pos.CENTER_RIGHT);

            hBox.getChildren().addAll(vbTitle, ntfTitleWidth);
            vbMain.getChildren().add(hBox);
        }

        cbDefaultHeight = new CheckBox(rb.getString("cbDefaultHeight"));
        cbDefaultHeight.setSelected(setting.isDefaultHeight());
        // The label key switches to the relation variant when a relation block is present.
        cbShowButton = new CheckBox(rb.getString((settingContainer.getRelationBlock() == null ? "cbShowButton" : "cbShowButtonRelation")));
        cbShowButton.setSelected(setting.isShowButton());

        vbMain.getChildren().addAll(cbDefaultHeight, cbShowButton);

        bpMain.setCenter(vbMain);

        saveEvent = event -> doSave(event);
        Button btnSave = ButtonUtil.buildTextButton(rb.getString("btnSave"), saveEvent);
        // As the default button, Save also fires on Enter.
        btnSave.setDefaultButton(true);
        cancelEvent = event -> doCancel(event);
        Button btnCancel = ButtonUtil.buildTextButton(rb.getString("btnCancel"), cancelEvent);
        HBox hbButton = ComponentUtil.createHBox();
        hbButton.setAlignment(Pos.CENTER_RIGHT);
        hbButton.setPadding(new Insets(10, 0, 0, 0));
        hbButton.getChildren().addAll(btnSave, btnCancel);
        bpMain.setBottom(hbButton);

        getChildren().add(bpMain);
    }

    /**
     * Сохраняем данные, которые ввёл пользователь
     *
     * @param event событие
     */
    public void doSave(ActionEvent event) {
        // Checkbox states are always written. The width is updated only when the field exists and
        // is non-empty, so "150" sets 150 while blank text keeps the previous width.
        setting.setDefaultHeight(cbDefaultHeight.isSelected());
        setting.setShowButton(cbShowButton.isSelected());
        if (ntfTitleWidth != null && StringUtils.isNotEmpty(ntfTitleWidth.getText())) {
            setting.setTitleWidth(Integer.parseInt(ntfTitleWidth.getText()));
        }
        close(event);
    }

}

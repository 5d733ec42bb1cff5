/*
 * Dialog controller that gathers a name and a scope (personal or common) for a new ViewSetting of
 * one object type. init must run before doOK, since doOK reads objType and the list flag that init
 * stores. doOK rejects an empty name with a warning. Otherwise it fills the ViewSetting with the
 * name, type id, current user id and list flag, adds the user's role id for common views, and
 * closes the dialog. Callers read getResult afterwards.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateViewController extends AbstractController {

    public static Logger log = LogManager.getLogger(CreateViewController.class);

    @FXML
    public Label lblType;
    @FXML
    public RadioButton rbMy;
    @FXML
    public RadioButton rbCommon;
    @FXML
    public Label lblName;
    @FXML
    public LocalizationTextField tfName;
    @FXML
    Button btnOK;
    @FXML
    Button btnCancel;

    private ViewSetting result;

    private ObjType objType;

    private boolean list;

    /**
     * The common flag only preselects a radio button, while the list flag is copied into the
     * created ViewSetting.
     */
    public void init(ObjType objType, boolean common, boolean list) {
        this.objType = objType;
        this.list = list;
        if (common) {
            rbCommon.setSelected(true);
        } else {
            rbMy.setSelected(true);
        }
        setText();
    }

    @Override
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("objectSettingsStageMessages");
        lblName.setText(resourceBundle.getString("lblName"));
        lblType.setText(resourceBundle.getString("lblType") + ": ");
        rbMy.setText(resourceBundle.getString("rbMy"));
        rbCommon.setText(resourceBundle.getString("rbCommon"));

        btnOK.setText(resourceBundle.getString("btnCreate"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
    }

    public void doOK(ActionEvent actionEvent) {
        // With an empty name a warning is shown, the dialog stays open and result keeps its
        // previous value.
        if (StringUtils.isEmpty(tfName.getText())) {
            Dialogs.showWarning(MessageUtil.getMessage("objectSettingsStageMessages", "requireNameTitle"),
                    MessageUtil.getMessage("objectSettingsStageMessages", "requireNameText"));
        } else {
            result = new ViewSetting();
            result.setName(tfName.getText());
            result.setObjectTypeId(objType.getId());
            result.setUserId(Loader.getUser().getId());
            result.setList(list);
            // Only common views get the role id; personal views leave it unset.
            if (rbCommon.isSelected()) {
                result.setRoleId(Loader.getUser().getUserRole().getId());
            }
            close(actionEvent);
        }
    }

    /**
     * Stays null unless doOK succeeded, for example when the dialog was cancelled.
     */
    public ViewSetting getResult() {
        return result;
    }
}

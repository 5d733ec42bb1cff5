/*
 * Controls the dialog that merges one object into another. init binds the layout, then fills
 * vbAttributes with one merge pane per attribute value of the old object and one per group that
 * has records in it, and finally sets the localised texts. The merge button sets result before
 * closing, while cancel only closes, so callers read isResult, getNewObj and isOnlySave
 * afterwards.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class MergeObjectsController extends AbstractController {

    @FXML
    public Button btnCancel;
    @FXML
    public Button btnMerge;
    @FXML
    public VBox vbAttributes;
    @FXML
    public Label lblText;
    @FXML
    public Label lblOldAttribute;
    @FXML
    public Label lblNewAttribute;
    @FXML
    public ScrollPane spMain;
    @FXML
    public HBox hbTitle;
    @FXML
    public Label lblName;
    @FXML
    public CheckBox cbReplaceLink;

    private String resourceBundleName;

    private ObjType objType;

    private Obj oldObj;

    private Obj newObj;

    @FXML
    public WaitPane wpMain;

    /**
     * Stays false unless doMerge runs; doCancel leaves it unchanged.
     */
    private boolean result;

    /**
     * Must run after FXML injection because it uses the injected controls, and it stores
     * resourceBundleName before setText reads it.
     */
    public void init(Loader application, String resourceBundleName, ObjType objType, Obj oldObj, Obj newObj) {
        this.resourceBundleName = resourceBundleName;
        this.objType = objType;
        this.oldObj = oldObj;
        this.newObj = newObj;
        // Each column label gets half of what remains after 250 pixels are reserved: an 850-pixel
        // wait pane leaves 600, so each label prefers 300.
        lblOldAttribute.prefWidthProperty().bind(wpMain.widthProperty().subtract(250).divide(2));
        lblNewAttribute.prefWidthProperty().bind(wpMain.widthProperty().subtract(250).divide(2));
        // BorderWidths take top, right, bottom, left, so both labels get only a 1-pixel left line.
        lblOldAttribute.setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 1))));
        lblOldAttribute.setPadding(new Insets(0, 0, 0, 10));
        lblNewAttribute.setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 1))));
        lblNewAttribute.setPadding(new Insets(0, 0, 0, 10));
        // The title row gets top, right and left lines but no bottom one.
        hbTitle.setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1, 1, 0, 1))));
        // One pane per attribute key present in the old object's values; attributes that only
        // newObj holds get no row.
        oldObj.getAttributeValues().forEach((key, value) -> vbAttributes.getChildren().add(MergeAttributePaneFactory.createAttributePane(objType, key, oldObj, newObj)));
        // distinct keeps one pane per group ID, even when the old object has many records in that
        // group.
        oldObj.getAllGroupRecords().stream().map(GroupRecord::getGroupID).distinct().forEach(groupId -> vbAttributes.getChildren().add(MergeAttributePaneFactory.createGroupPane(objType, groupId, oldObj, newObj)));
        setText();
    }

    public void doMerge(ActionEvent event) {
        result = true;
        close(event);
    }

    @Override
    public void doCancel(ActionEvent event) {
        close(event);
    }

    @Override
    public void setText() {
        // Each key must exist in the bundle, or getString throws MissingResourceException.
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        lblText.setText(resourceBundle.getString("lblText"));
        btnMerge.setText(resourceBundle.getString("btnMerge"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
        lblName.setText(resourceBundle.getString("lblName"));
        lblOldAttribute.setText(resourceBundle.getString("lblOldAttribute"));
        lblNewAttribute.setText(resourceBundle.getString("lblNewAttribute"));
        cbReplaceLink.setText(resourceBundle.getString("cbReplaceLink"));
    }

    public Obj getNewObj() {
        return newObj;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * True while the replace-link checkbox is unchecked, false once it is ticked.
     */
    public boolean isOnlySave() {
        return ! cbReplaceLink.isSelected();
    }
}

/*
 * Shows one attribute of an object as a label beside an editable web view, reading and writing the
 * value of the object that the map holds under the current language id. createContent builds the
 * row and loads the value, and the text listener writes each edit back and calls changed().
 * refresh reloads the label and the text for the current language id. createContent must run
 * before refresh, setEditable or setText, since they use the view it creates.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.component.EditableWebView;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;

import java.math.BigDecimal;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TextAttributePane extends AttributePane {

    private EditableWebView editableWebView;
    private ChangeListener<String> changeListener;

    public TextAttributePane() {
    }

    public TextAttributePane(SettingPaneContainerData data, HashMap<Long, Obj> objMap, BlockPane blockPane) {
        super(data, blockPane, objMap);
    }

    @Override
    protected void preparePane() {
    }

    @Override
    public void createContent() {
        Pane contentHBox = new HBox(3);

        labelVBox = new VBox();
        labelVBox.setAlignment(Pos.CENTER_RIGHT);
        HBox textFlow = getLabelTextFlow(KaisaData.language.getId());
        labelVBox.getChildren().add(textFlow);

        VBox valueVBox = new VBox();
        valueVBox.setSpacing(1);
        HBox.setHgrow(valueVBox, Priority.ALWAYS);

        // Attribute type 2 is handled as numeric: the third argument is false only for it, and the
        // listener stores a BigDecimal.
        editableWebView = new EditableWebView(attribute, 1, attribute.getAttributeType() != 2, this);
        // The view holds the handler weakly, so the inherited handler field must keep the strong
        // reference.
        editableWebView.setOnMouseClicked(new WeakEventHandler(mouseClickHandler));
        HBox.setHgrow(editableWebView, Priority.ALWAYS);

        Obj obj = objMap.get(KaisaData.language.getId());
        if (obj != null) {
            Object value = obj.getEditedValue(attribute.getId());
            if (value != null) {
                // Dictionary values show their name rather than their toString result.
                if (value instanceof Dictionary) {
                    editableWebView.setText(((Dictionary) value).getName());
                } else {
                    editableWebView.setText(value.toString());
                }
            }
        }

        // Kept in a field because the view holds it only through a WeakChangeListener; a local
        // lambda could be garbage collected and edits would stop being saved.
        changeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            Obj langObj = objMap.get(KaisaData.language.getId());

            if (langObj != null) {
                // numeric attribute: stored as BigDecimal, comma accepted as decimal separator
                if (attribute.getAttributeType() == 2) {
                    try {
                        // For example, "1,5" becomes "1.5" and is stored as BigDecimal 1.5, while
                        // null or empty text stores null and clears the value.
                        langObj.setEditedValue(attribute.getId(), editableWebView.getText() != null && !editableWebView.getText().isEmpty() ? new BigDecimal(editableWebView.getText().replaceAll(",", ".")) : null);
                    } catch (NumberFormatException e) {
                        // partial or non-numeric input is not stored until it forms a number
                        return;
                    }
                } else {
                    langObj.setEditedValue(attribute.getId(), editableWebView.getText());
                }
            }

            // Runs even when no object exists for the language, but not after a failed number
            // parse, which returns early.
            this.changed();
        };

        editableWebView.textProperty().addListener(new WeakChangeListener<>(changeListener));

        valueVBox.getChildren().add(editableWebView);

        contentHBox.getChildren().addAll(labelVBox, valueVBox);
        contentHBox.getChildren().addAll(createActionButtons());
        contentVBox.getChildren().add(contentHBox);
    }

    @Override
    public void addMultiLang() {
    }

    @Override
    public void deleteMultiLang() {
    }

    @Override
    public void refresh() {
        // The old label is removed first so that only the label for the current language remains.
        labelVBox.getChildren().removeAll(labelVBox.getChildren());
        labelVBox.getChildren().add(getLabelTextFlow(KaisaData.language.getId()));

        Obj obj = objMap.get(KaisaData.language.getId());
        if (obj != null) {
            Object value = obj.getEditedValue(attribute.getId());
            if (value != null) {
                if (value instanceof Dictionary) {
                    editableWebView.setText(((Dictionary) value).getName());
                } else {
                    editableWebView.setText(value.toString());
                }
            } else {
                // Clearing the text keeps the previous value from lingering when the current
                // object has none.
                editableWebView.setText("");
            }
        } else {
            editableWebView.setText("");
        }
    }

    @Override
    public void setEditable(boolean value) {
        editableWebView.setEditable(value);
        // The HTML viewer button is hidden only when the settings do not ask for buttons, and only
        // if the view created it.
        if (!data.isShowButton() && editableWebView.getBtnHTMLViewer()!=null) {
            editableWebView.getBtnHTMLViewer().setManaged(value);
            editableWebView.getBtnHTMLViewer().setVisible(value);
        }
        // Focus change events follow editability.
        setFireFocusChange(value);
    }

    @Override
    public void setText() {
        editableWebView.setGUIText();
    }

    @Override
    public boolean isEmpty() {
        Object value = null;
        Obj obj = objMap.get(KaisaData.language.getId());
        if (obj != null) {
            // An edited entry wins even when it maps to null, so a cleared edit counts as empty
            // although a stored value exists.
            if (obj.getEditedValues().containsKey(attribute.getId())) {
                value = obj.getEditedValues().get(attribute.getId());
            } else {
                value = obj.getAttributeValues().get(attribute.getId());
            }
        }

        // An empty HashMap value also counts as empty.
        return value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof HashMap && ((HashMap) value).isEmpty());
    }
}

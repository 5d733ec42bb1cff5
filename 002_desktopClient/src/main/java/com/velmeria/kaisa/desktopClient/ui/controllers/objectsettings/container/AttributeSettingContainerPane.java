/*
 * Shows one attribute as a read-only placeholder row in the object settings editor, with a
 * settings button and a remove button beside it. Attributes with type code 4 get a multi-line text
 * area that also serves as the inherited draggable region for mouse press, drag, move and release
 * handling. Every other attribute gets a one-line field that only starts a drag. rebuild applies
 * saved layout data and then asks the parent to resize.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;

import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AttributeSettingContainerPane extends SettingContainerPane {

    private final Attribute attribute;

    private TextArea textArea;

    public AttributeSettingContainerPane(SettingContainer settingContainer, ObjectSettingsController controller) {
        super(settingContainer, controller);
        // Read before the null-controller check, so the attribute is set even on a bare pane built
        // without a controller.
        this.attribute = settingContainer.getAttribute();
        if (controller == null) {
            return;
        }
        VBox vBox = new VBox();
        HBox.setHgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        vBox.setAlignment(Pos.CENTER);
        if (attribute.getAttributeType() == 4) {
            textArea = new TextArea();
            textArea.setFocusTraversable(false);
            textArea.setEditable(false);
            HBox.setHgrow(textArea, Priority.ALWAYS);
            VBox.setVgrow(textArea, Priority.ALWAYS);
            // The minimum height scales with the font size setting as 125 × size + 5, e.g. 130 at
            // size 1.0 and 155 at size 1.2.
            this.setMinHeight(125.0 * SettingsUtil.getFontSize() + 5.0);
            // The handlers are stored in inherited fields, which keeps the weakly registered
            // wrappers below alive as long as this pane.
            draggableRegion = textArea;
            pressedHandler = event -> mousePressed(event);
            draggedHandler = event -> mouseDragged(event);
            movedHandler = event -> mouseOver(event);
            releasedHandler = event -> mouseReleased(event);

            textArea.setOnMousePressed(new WeakEventHandler<>(pressedHandler));
            textArea.setOnMouseDragged(new WeakEventHandler<>(draggedHandler));
            textArea.setOnMouseMoved(new WeakEventHandler<>(movedHandler));
            textArea.setOnMouseReleased(new WeakEventHandler<>(releasedHandler));

            vBox.getChildren().add(textArea);
        } else {
            TextField textField = new TextField();
            textField.setEditable(false);
            HBox.setHgrow(textField, Priority.ALWAYS);
            textField.setOnDragDetected(new WeakEventHandler<>(mouseEventEventHandler));
            vBox.getChildren().add(textField);
        }
        getHbContainer().getChildren().addAll(vBox, createSettingButton(), createRemoveButton());
    }

    /**
     * Reports 0 for the one-line variant, which has no text area.
     */
    public double getTextAreaHeight() {
        return (textArea != null) ? textArea.getHeight() : 0.0;
    }

    public void rebuild(SettingAttributeData data) {
        // A custom height is applied only when it is non-zero, a text area exists and default
        // height is not requested. The pane then gets 10 more than the area, e.g. 200 gives a 210
        // minimum; title width and button visibility are copied in every case.
        if (data.getHeight() != 0.0 && textArea != null && !data.isUseDefaultHeight()) {
            this.setMinHeight(data.getHeight() + 10.0);
            setting.setDefaultHeight(data.isUseDefaultHeight());
            textArea.setMinHeight(data.getHeight());
            textArea.setPrefHeight(data.getHeight());
        }
        setting.setTitleWidth(data.getTitleWidth());
        setting.setShowButton(data.isShowButton());
        changeParentHeight();
    }
}

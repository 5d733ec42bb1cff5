/*
 * Common base for block panes: a titled pane whose header is a label plus refresh and delete
 * buttons, and whose body is contentBox, which subclasses fill. The label always shows the
 * localized block title, a space and nameProperty, so subclasses rename a pane by setting
 * nameProperty in updateNameValue. Subclasses also report through comboBoxIsSet and modeBoxIsSet
 * whether their required selections are made.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public abstract class BaseScanPane extends TitledPane implements Serializable {
    private final StringProperty blockStringProperty =
            new SimpleStringProperty(MessageUtil.getMessage("selectPageBlocksMessages", "blockNameTitle") + " ");
    /**
     * Set by each subclass constructor.
     */
    Long blockId;
    private final Button btnDelete = new Button("", ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
    private final Button btnRefresh = new Button("", ImageUtil.createImageView("/images/toolbar/16/Transfers-66.png"));
    StringProperty nameProperty = new SimpleStringProperty("");
    VBox contentBox = new VBox();
    /**
     * Attribute type codes that subclasses accept when collecting attributes; attributes of any
     * other type are never offered.
     */
    static final Set<Integer> textAttributeTypes = new HashSet<>(Arrays.asList(1,3132,4));

    BaseScanPane() {
        contentBox.setSpacing(5);

        final Label lblBlockName = new Label();
        lblBlockName.setAlignment(Pos.BASELINE_LEFT);
        final DoubleProperty percentage = new SimpleDoubleProperty(5);
        // Gives the label a padding of 5 on every side.
        lblBlockName.paddingProperty()
                .bind(Bindings.createObjectBinding(() -> new Insets(percentage.doubleValue())));
        lblBlockName.textProperty().bind(blockStringProperty.concat(nameProperty));

        final HBox headerBox = new HBox();
        headerBox.getChildren().addAll(lblBlockName, btnRefresh, btnDelete);

        setContent(contentBox);
        contentBox.setFillWidth(true);
        setGraphic(headerBox);

        setAlignment(Pos.CENTER_RIGHT);
        // GRAPHIC_ONLY hides the pane's own title text, so only the header box with the bound
        // label is shown.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    public abstract void updateNameValue();

    public abstract boolean comboBoxIsSet();

    public abstract boolean modeBoxIsSet();

    @Override
    public String toString() {
        // Same text as the header label, e.g. the title, a space and 2 for a pane named 2.
        return blockStringProperty.getValue() + nameProperty.get();
    }

    public Long getBlockId() {
        return blockId;
    }

    public Button getBtnDelete() {
        return btnDelete;
    }

    public Button getBtnRefresh() {
        return btnRefresh;
    }
}

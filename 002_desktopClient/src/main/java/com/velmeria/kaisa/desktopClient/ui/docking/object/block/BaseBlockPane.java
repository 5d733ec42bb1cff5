/*
 * Abstract vertical container for one block of an object pane, holding the block, its owning pane
 * and a bindable title taken from the block's toString. Subclasses decide through isShow whether
 * the block is shown.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.block;

import com.velmeria.kaisa.desktopClient.ui.docking.object.BaseObjectPane;
import com.velmeria.kaisa.model.Block;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.VBox;

public abstract class BaseBlockPane extends VBox {

    protected StringProperty title;
    protected BaseObjectPane objectPane;
    protected Block block;

    public BaseBlockPane(BaseObjectPane objectPane, Block block) {
        title = new SimpleStringProperty(block.toString());
        this.objectPane = objectPane;
        this.block = block;
    }

    /**
     * Leaves title and block unset, so a subclass must assign title before getTitle or setTitle is
     * used, and getBlock returns null.
     */
    public BaseBlockPane(BaseObjectPane objectPane) {
        this.objectPane = objectPane;
    }

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public abstract boolean isShow();

    public Block getBlock() {
        return block;
    }
}

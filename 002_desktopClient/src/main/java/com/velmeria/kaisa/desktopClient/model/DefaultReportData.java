/*
 * Row model for a report column. The attribute, check, title, operation, absolute flag and sort
 * are JavaFX properties that views can bind to and observe, while width and group are plain fields
 * that notify no one. Changing the attribute resets the title to the attribute's text, overwriting
 * any title set by hand.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Attribute;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;

public class DefaultReportData {
    private ObjectProperty<Attribute> attribute;
    private BooleanProperty check;
    private ObjectProperty<String> title;
    private ObjectProperty<AnalyticOperation> operation;
    private BooleanProperty absolute;
    /**
     * width and group are not properties, so changing them fires no listener and bound views do
     * not update.
     */
    private double width;
    private boolean group;
    private ObjectProperty<ComboItem> sort;

    /**
     * Kept in a field because the property holds it only through a weak wrapper; the listener
     * lives exactly as long as this object does.
     */
    private ChangeListener<Attribute> changeListener = (ObservableValue<? extends Attribute> observable, Attribute oldValue, Attribute newValue) -> {
        //При изменении атрибута меняем заголовок
        if (title != null) {
            // A null attribute gives an empty title; for example, setAttribute(null) after a
            // non-null attribute sets the title to an empty string.
            title.set(newValue != null ? newValue.toString() : "");
        }
    };

    public DefaultReportData() {
        // Gives a null attribute, operation and sort, an empty title, and both flags false.
        this(null, null, null);
    }

    public DefaultReportData(Attribute attribute, AnalyticOperation operation, ComboItem sort) {
        this.attribute = new SimpleObjectProperty<>(attribute);
        // The initial title is computed here, because the listener reacts only to later changes
        // and is not yet registered.
        this.title = new SimpleObjectProperty<>(attribute != null ? attribute.toString() : "");
        this.check = new SimpleBooleanProperty(false);
        this.absolute = new SimpleBooleanProperty(false);
        this.operation = new SimpleObjectProperty<>(operation);
        this.sort = new SimpleObjectProperty<>(sort);

        // The weak wrapper lets this object be garbage-collected without removing the listener by
        // hand, while the strong field keeps the listener alive until then.
        this.attribute.addListener(new WeakChangeListener<>(changeListener));
    }

    public Attribute getAttribute() {
        return attribute.get();
    }

    public ObjectProperty<Attribute> attributeProperty() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        // Setting the same attribute instance again fires no change, so the title is kept; a
        // different attribute overwrites it.
        this.attribute.set(attribute);
    }

    public boolean getCheck() {
        return check.get();
    }

    public BooleanProperty checkProperty() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check.set(check);
    }

    public AnalyticOperation getOperation() {
        return operation.get();
    }

    public ObjectProperty<AnalyticOperation> operationProperty() {
        return operation;
    }

    public void setOperation(AnalyticOperation operation) {
        this.operation.set(operation);
    }

    public ComboItem getSort() {
        return sort.get();
    }

    public ObjectProperty<ComboItem> sortProperty() {
        return sort;
    }

    public void setSort(ComboItem sort) {
        this.sort.set(sort);
    }

    public String getTitle() {
        return title.get();
    }

    public ObjectProperty<String> titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        // A title set here lasts only until the attribute next changes.
        this.title.set(title);
    }

    public boolean getAbsolute() {
        return absolute.get();
    }

    public BooleanProperty absoluteProperty() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute.set(absolute);
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}

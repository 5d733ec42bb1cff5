/*
 * Holds one row of the AF5 condition table, a single Long count plus a title and edit flags, as
 * lazily created JavaFX properties. The constructor resolves the title from systemName. After
 * build is called, any real change to the count schedules the change flag to be set on the JavaFX
 * application thread.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.condition;

import com.velmeria.kaisa.desktopClient.model.data.Editable;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;

/**
 * Data of a row in the AF5 condition table
 */
public class AF5ConditionTableData implements Editable {

    private StringProperty title;
    private String systemName;
    private Long id;

    /**
     * The only value watched for changes; it is null until set, and its Long type lets the Number
     * listener accept it.
     */
    private ObjectProperty<Long> numbCondition;

    private BooleanProperty editable;
    private BooleanProperty change;

    /**
     * Kept as a field so the WeakChangeListener added in build stays active for as long as this
     * row lives.
     */
    private ChangeListener<Number> changeListener;

    /**
     * The title comes from the af5ConditionMessages group through MessageUtil, keyed by
     * systemName, and is resolved only here.
     */
    public AF5ConditionTableData(String systemName) {
        this.systemName = systemName;
        setTitle(MessageUtil.getMessage("af5ConditionMessages", systemName));
    }

    public void build() {
        changeListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Equal old and new values, such as null replaced by null, do not mark the row.
            if (!Objects.equals(newValue, oldValue)) {
                // Deferred, so isChange reads false until the queued task runs on the FX thread.
                // Nothing here resets the flag; callers use setChange(false).
                Platform.runLater(() -> setChange(true));
            }
        };

        // A value set before this line fires no listener, so it never raises the change flag.
        numbConditionProperty().addListener(new WeakChangeListener<>(changeListener));
    }

    public String getTitle() {
        return titleProperty().get();
    }

    public StringProperty titleProperty() {
        if (title == null) {
            title = new SimpleStringProperty();
        }
        return title;
    }

    public void setTitle(String title) {
        titleProperty().set(title);
    }

    public boolean isEditable() {
        return editableProperty().get();
    }

    @Override
    public BooleanProperty editableProperty() {
        if (editable == null) {
            editable = new SimpleBooleanProperty();
        }
        return editable;
    }

    public void setEditable(boolean editable) {
        editableProperty().set(editable);
    }

    public ObjectProperty<Long> numbConditionProperty() {
        if (numbCondition == null) {
            numbCondition = new SimpleObjectProperty<>();
        }
        return numbCondition;
    }

    public Long getNumbCondition() {
        return numbConditionProperty().get();
    }

    public void setNumbCondition(Long numbCondition) {
        numbConditionProperty().set(numbCondition);
    }

    public boolean isChange() {
        return changeProperty().get();
    }

    public BooleanProperty changeProperty() {
        if (change == null) {
            change = new SimpleBooleanProperty();
        }
        return change;
    }

    public void setChange(boolean change) {
        changeProperty().set(change);
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

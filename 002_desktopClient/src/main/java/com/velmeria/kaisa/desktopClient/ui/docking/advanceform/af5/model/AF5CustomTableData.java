/*
 * Holds one editable row of integer fields keyed by upper-cased attribute names, with editable and
 * change flags and a title looked up in the "af5Messages" bundle by system name. build() must
 * follow construction to attach a listener that marks the row changed whenever any field's value
 * differs from its previous one. getProperty adds unknown fields on demand, but these get no
 * listener.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model;

import com.velmeria.kaisa.desktopClient.model.data.AF5Total;
import com.velmeria.kaisa.desktopClient.model.data.Editable;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

public class AF5CustomTableData implements Editable, AF5Total {
    private StringProperty title;
    private String systemName;
    private Long id;
    private List<String> fieldNames;
    /**
     * Insertion-ordered, so fields keep the attribute map's order. Keys differing only in case
     * collapse into one entry.
     */
    private Map<String, ObjectProperty<Integer>> propertyMap = new LinkedHashMap<>();
    private BooleanProperty editable;
    private BooleanProperty change;
    private boolean total;
    private ChangeListener<Number> changeListener;

    public AF5CustomTableData(Map<String, Attribute> groupNumberAttributesWithNames, String systemName, boolean total) {
        fieldNames = groupNumberAttributesWithNames.entrySet().stream()
                .map(s -> s.getKey().toUpperCase())
                .collect(Collectors.toList());
        if (fieldNames != null) {
            fieldNames.forEach(fieldName -> {
                // put returns the previous value for a duplicate upper-cased name, and that value
                // is discarded, so the later entry simply replaces the earlier one.
                ObjectProperty property = propertyMap.put(fieldName, new SimpleObjectProperty<>());
            });
        }
        this.systemName = systemName;
        this.total = total;

        // Unlike the activity row, there is no title-name override or numeric-key handling; the
        // system name is always the bundle key.
        setTitle(MessageUtil.getMessage("af5Messages", systemName));
    }

    /**
     * The listener is kept in a field because each property holds it only weakly. The flag update
     * is posted with Platform.runLater, so isChange() turns true only after the JavaFX thread runs
     * the task.
     */
    public void build() {
        changeListener = (observable, oldValue, newValue) -> {
            if (!Objects.equals(newValue, oldValue)) {
                Platform.runLater(() -> setChange(true));
            }
        };
        propertyMap.values().forEach(integerProperty -> integerProperty.addListener(new WeakChangeListener(changeListener)));
    }

    /**
     * A missing name gets a new empty property, so getField returns null for fields never set. The
     * name is not upper-cased here.
     */
    public ObjectProperty<Integer> getProperty(String fieldName) {
        propertyMap.computeIfAbsent(fieldName, s -> new SimpleObjectProperty<>());
        return propertyMap.get(fieldName);
    }

    public void setField(String fieldName, Integer value) {
        getProperty(fieldName).set(value);
    }

    public Integer getField(String fieldName) {
        return getProperty(fieldName).get();
    }

    public String getTitle() {
        return titleProperty().get();
    }

    public StringProperty titleProperty() {
        if (title == null) title = new SimpleStringProperty();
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
        if (editable == null) editable = new SimpleBooleanProperty();
        return editable;
    }

    public void setEditable(boolean editable) {
        editableProperty().set(editable);
    }

    public boolean isChange() {
        return changeProperty().get();
    }

    public BooleanProperty changeProperty() {
        if (change == null) change = new SimpleBooleanProperty();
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

    @Override
    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    /**
     * Returns the live map; edits through it change this row directly.
     */
    public Map<String, ObjectProperty<Integer>> getPropertyMap() {
        return propertyMap;
    }
}

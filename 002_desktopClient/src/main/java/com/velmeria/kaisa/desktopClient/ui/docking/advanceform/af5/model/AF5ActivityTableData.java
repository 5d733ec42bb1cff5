/*
 * Holds one editable activity-table row as observable field values keyed by upper-cased attribute
 * names, plus title, editable and change flags. The constructor sorts the attributes into the
 * integer or string map by attribute type and picks a display title from the "af5ActivityMessages"
 * bundle or the given title name. build() must be called once the maps hold their fields. It
 * attaches listeners that raise the change flag on the JavaFX thread whenever a field value really
 * changes. The typed getters create missing fields on demand.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model;

import com.velmeria.kaisa.desktopClient.model.data.AF5Total;
import com.velmeria.kaisa.desktopClient.model.data.Editable;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.util.StringUtils;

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

public class AF5ActivityTableData implements Editable, AF5Total {
    private Long groupId = null;
    private String groupSystemName = null;
    private StringProperty title;
    private String systemName;
    private Long id;
    private List<String> fieldNames;

    /**
     * Keys are the upper-cased attribute names from the constructor, plus any name later passed to
     * a getter. LinkedHashMap keeps insertion order, so fields follow the attribute map's order.
     * The float map starts empty, and only getFloatProperty adds to it.
     */
    private Map<String, ObjectProperty<Integer>> propertyMapInteger = new LinkedHashMap<>();
    private Map<String, ObjectProperty<String>> propertyMapString = new LinkedHashMap<>();
    private Map<String, ObjectProperty<Float>> propertyMapFloat = new LinkedHashMap<>();
    private BooleanProperty editable;
    private BooleanProperty change;
    private boolean total;
    /**
     * Both listeners are registered wrapped in WeakChangeListener, so these fields are the strong
     * references that keep them from being collected and going silent.
     */
    private ChangeListener<Number> changeListener;
    private ChangeListener<String> noteChangeListener;
    private String titleName;




    public AF5ActivityTableData(Group group, Map<String, Attribute> groupAttributesWithNames, String groupSystemName,
                                String systemName, String titleName, boolean total) {
        // Names are upper-cased here, so a getter called with the original mixed-case key misses
        // this entry and gets a fresh, unlistened property instead.
        fieldNames = groupAttributesWithNames.entrySet().stream()
                .map(s -> s.getKey().toUpperCase())
                .collect(Collectors.toList());
        if (fieldNames != null) {
            for (String fieldName : fieldNames) {
                // The key is matched case-insensitively, so get() finds the entry each name came
                // from. If two keys differ only in case, both become the same name and the first
                // matching entry decides the type.
                Attribute attribute = groupAttributesWithNames.entrySet().stream()
                        .filter(s -> s.getKey().equalsIgnoreCase(fieldName))
                        .findFirst().get()
                        .getValue();
                // Attribute type 2 gets an integer property and type 1 a string property. Any
                // other type gets nothing until a getter creates it.
                if (attribute.getAttributeType() == 2) {
                    propertyMapInteger.put(fieldName, new SimpleObjectProperty<>());
                }
                if (attribute.getAttributeType() == 1) {
                    propertyMapString.put(fieldName, new SimpleObjectProperty<>());
                }
            }
        }

        this.groupSystemName = groupSystemName;
        this.systemName = systemName;
        // a name ending in "(digits)" keeps only its digits
        if (this.systemName.matches("^.*\\([0-9]+\\)$")) this.systemName = this.systemName.replaceAll("[^0-9]", "");
        this.titleName = titleName;
        this.total = total;
        // A blank title name, or one equal to the system name argument, falls back to the bundle.
        // A purely numeric name such as "12" is looked up under the key "names.12". The test uses
        // the parameter, not the stripped field, so "Visits (12)" is looked up as "Visits (12)".
        if (StringUtils.isEmpty(titleName) || Objects.equals(titleName, systemName)) {
            if (systemName.matches("^[0-9]+$")) {
                String resourceValueName = "names." + systemName;
                setTitle(MessageUtil.getMessage("af5ActivityMessages", resourceValueName));
            } else {
                setTitle(MessageUtil.getMessage("af5ActivityMessages", systemName));
            }
        } else {
            setTitle(titleName);
        }

        // A non-null group replaces the groupSystemName argument with its own system name and
        // supplies groupId.
        if (group != null) {
            groupId = group.getId();
            this.groupSystemName = group.getSystemName();
        }

    }

    /**
     * Only properties already in the maps get a listener, so fields created later through the
     * getters never set the change flag. The flag is set through Platform.runLater, so isChange()
     * stays false until the JavaFX thread runs the posted task.
     */
    public void build() {
        changeListener = (observable, oldValue, newValue) -> {
            if (!Objects.equals(newValue, oldValue)) {
                Platform.runLater(() -> setChange(true));
            }
        };
        noteChangeListener = (observable, oldValue, newValue) -> {
            if (!Objects.equals(newValue, oldValue)) {
                Platform.runLater(() -> setChange(true));
            }
        };
        // The same Number listener serves both the integer and the float maps, while string fields
        // use noteChangeListener.
        propertyMapInteger.values().forEach(fieldProperty -> fieldProperty.addListener(new WeakChangeListener(changeListener)));
        propertyMapString.values().forEach(fieldProperty -> fieldProperty.addListener(new WeakChangeListener(noteChangeListener)));
        propertyMapFloat.values().forEach(fieldProperty -> fieldProperty.addListener(new WeakChangeListener(changeListener)));
    }

    /**
     * An unknown name gets an empty property on first request, so reads return null instead of
     * failing. The name is used exactly as given, without upper-casing.
     */
    public ObjectProperty<Integer> getIntProperty(String fieldName) {
        propertyMapInteger.computeIfAbsent(fieldName, s -> new SimpleObjectProperty<>());
        return propertyMapInteger.get(fieldName);
    }

    public void setInteger(String fieldName, Integer value) {
        getIntProperty(fieldName).set(value);
    }

    public Integer getInteger(String fieldName) {
        return getIntProperty(fieldName).get();
    }

    public ObjectProperty<Float> getFloatProperty(String fieldName) {
        propertyMapFloat.computeIfAbsent(fieldName, s -> new SimpleObjectProperty<>());
        return propertyMapFloat.get(fieldName);
    }

    public void setFloat(String fieldName, Float value) {
        getFloatProperty(fieldName).set(value);
    }

    public Float getFloat(String fieldName) {
        return getFloatProperty(fieldName).get();
    }

    public ObjectProperty<String> getStringProperty(String fieldName) {
        propertyMapString.computeIfAbsent(fieldName, s -> new SimpleObjectProperty<>());
        return propertyMapString.get(fieldName);
    }

    public void setString(String fieldName, String value) {
        getStringProperty(fieldName).set(value);
    }

    public String getString(String fieldName) {
        return getStringProperty(fieldName).get();
    }



    public String getTitle() {
        return titleProperty().get();
    }

    /**
     * The title, editable and change properties are created on first access, so each accessor
     * works even before anything has been set.
     */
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

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupSystemName() {
        return groupSystemName;
    }

    public void setGroupSystemName(String groupSystemName) {
        this.groupSystemName = groupSystemName;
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
     * The live maps are returned, so entries added or removed through them change this row
     * directly and bypass build()'s listeners.
     */
    public Map<String, ObjectProperty<Integer>> getPropertyMapInteger() {
        return propertyMapInteger;
    }

    public Map<String, ObjectProperty<String>> getPropertyMapString() {
        return propertyMapString;
    }

    public Map<String, ObjectProperty<Float>> getPropertyMapFloat() {
        return propertyMapFloat;
    }
}

/*
 * Holds one row of the AF5 table as JavaFX properties that table cells can bind to and edit. Each
 * property is created lazily on first access through its xxxProperty method, and the plain getters
 * and setters go through those methods, so they never touch a null field. The constructor resolves
 * the display title from systemName. After build is called, one shared listener watches all
 * thirteen numeric cells, and any real change to a cell schedules the change flag to be set on the
 * JavaFX application thread. The total flag and id are plain fields that no listener watches.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model;

import com.velmeria.kaisa.desktopClient.model.data.AF5Total;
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
 * Data of a row in the AF5 table
 */
public class AF5TableData implements Editable, AF5Total {

    /**
     * Display label; build's listener does not watch it, so setting it never raises the change
     * flag.
     */
    private StringProperty title;
    private String systemName;
    /**
     * Row identifier; a plain field, not observable, so assigning it does not mark the row
     * changed.
     */
    private Long id;
    /**
     * Thirteen numeric cells run from here down to catalog. Each may hold null, which hasAnyValues
     * treats as empty, and each is watched by the listener that build registers.
     */
    private ObjectProperty<Integer> allStorageUnit;
    private ObjectProperty<Integer> allAccountingUnit;
    private ObjectProperty<Integer> enteredStorageUnit;
    private ObjectProperty<Integer> enteredAccountingUnit;
    private ObjectProperty<Integer> allInventoryStorageUnit;
    private ObjectProperty<Integer> unwrittenStorageUnit;

    private ObjectProperty<Integer> ocd;
    private ObjectProperty<Integer> unique;

    private ObjectProperty<Integer> sf;
    private ObjectProperty<Integer> fp;

    private ObjectProperty<Integer> undetected;

    private ObjectProperty<Integer> secret;
    private ObjectProperty<Integer> catalog;

    private BooleanProperty editable;
    /**
     * Set to true asynchronously by the listener from build. Nothing in this class resets it, so a
     * caller clears it through setChange(false).
     */
    private BooleanProperty change;

    /**
     * Marks the row as a totals row and is reported through isTotal; it keeps the constructor
     * value unless setTotal is called.
     */
    private boolean total;

    /**
     * Strong reference to the listener that build wraps in WeakChangeListener instances. The weak
     * wrappers stay active only while this field, and so this row, keeps the lambda reachable.
     */
    private ChangeListener<Number> changeListener;

    /**
     * The title is looked up once through MessageUtil, from the af5Messages group with systemName
     * as the key; later calls to setSystemName do not refresh it.
     */
    public AF5TableData(String systemName, boolean total) {
        this.systemName = systemName;
        this.total = total;
        setTitle(MessageUtil.getMessage("af5Messages", systemName));
    }

    /**
     * Values set before this call fire no listener, so they do not raise the change flag; only
     * changes made after it do.
     */
    public void build() {
        changeListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Skips notifications whose old and new values are equal by equals, for example two
            // distinct Integer objects that both hold 5, or null replaced by null.
            if (!Objects.equals(newValue, oldValue)) {
                // The flag is written later on the JavaFX application thread, whichever thread
                // called the setter. Because of this, isChange read straight after a cell setter
                // still returns false until the queued task runs.
                Platform.runLater(() -> setChange(true));
            }
        };

        // Each property accessor creates the property if needed, and every wrapper shares the
        // single changeListener instance.
        allStorageUnitProperty().addListener(new WeakChangeListener<>(changeListener));
        allAccountingUnitProperty().addListener(new WeakChangeListener<>(changeListener));
        enteredStorageUnitProperty().addListener(new WeakChangeListener<>(changeListener));
        enteredAccountingUnitProperty().addListener(new WeakChangeListener<>(changeListener));
        allInventoryStorageUnitProperty().addListener(new WeakChangeListener<>(changeListener));
        unwrittenStorageUnitProperty().addListener(new WeakChangeListener<>(changeListener));
        ocdProperty().addListener(new WeakChangeListener<>(changeListener));
        uniqueProperty().addListener(new WeakChangeListener<>(changeListener));
        sfProperty().addListener(new WeakChangeListener<>(changeListener));
        fpProperty().addListener(new WeakChangeListener<>(changeListener));
        undetectedProperty().addListener(new WeakChangeListener<>(changeListener));
        secretProperty().addListener(new WeakChangeListener<>(changeListener));
        catalogProperty().addListener(new WeakChangeListener<>(changeListener));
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

    public Integer getAllStorageUnit() {
        return allStorageUnitProperty().get();
    }

    /**
     * Created on first use, so getAllStorageUnit returns null until a value is set; the same lazy
     * pattern backs every property in this class.
     */
    public ObjectProperty<Integer> allStorageUnitProperty() {
        if (allStorageUnit == null) {
            allStorageUnit = new SimpleObjectProperty<>();
        }
        return allStorageUnit;
    }

    public void setAllStorageUnit(Integer allStorageUnit) {
        allStorageUnitProperty().set(allStorageUnit);
    }

    public Integer getAllAccountingUnit() {
        return allAccountingUnitProperty().get();
    }

    public ObjectProperty<Integer> allAccountingUnitProperty() {
        if (allAccountingUnit == null) {
            allAccountingUnit = new SimpleObjectProperty<>();
        }
        return allAccountingUnit;
    }

    public void setAllAccountingUnit(Integer allAccountingUnit) {
        allAccountingUnitProperty().set(allAccountingUnit);
    }

    public Integer getEnteredStorageUnit() {
        return enteredStorageUnitProperty().get();
    }

    public ObjectProperty<Integer> enteredStorageUnitProperty() {
        if (enteredStorageUnit == null) {
            enteredStorageUnit = new SimpleObjectProperty<>();
        }
        return enteredStorageUnit;
    }

    public void setEnteredStorageUnit(Integer enteredStorageUnit) {
        enteredStorageUnitProperty().set(enteredStorageUnit);
    }

    public Integer getEnteredAccountingUnit() {
        return enteredAccountingUnitProperty().get();
    }

    public ObjectProperty<Integer> enteredAccountingUnitProperty() {
        if (enteredAccountingUnit == null) {
            enteredAccountingUnit = new SimpleObjectProperty<>();
        }
        return enteredAccountingUnit;
    }

    public void setEnteredAccountingUnit(Integer enteredAccountingUnit) {
        enteredAccountingUnitProperty().set(enteredAccountingUnit);
    }

    public Integer getAllInventoryStorageUnit() {
        return allInventoryStorageUnitProperty().get();
    }

    public ObjectProperty<Integer> allInventoryStorageUnitProperty() {
        if (allInventoryStorageUnit == null) {
            allInventoryStorageUnit = new SimpleObjectProperty<>();
        }
        return allInventoryStorageUnit;
    }

    public void setAllInventoryStorageUnit(Integer allInventoryStorageUnit) {
        allInventoryStorageUnitProperty().set(allInventoryStorageUnit);
    }

    public Integer getUnwrittenStorageUnit() {
        return unwrittenStorageUnitProperty().get();
    }

    public ObjectProperty<Integer> unwrittenStorageUnitProperty() {
        if (unwrittenStorageUnit == null) {
            unwrittenStorageUnit = new SimpleObjectProperty<>();
        }
        return unwrittenStorageUnit;
    }

    public void setUnwrittenStorageUnit(Integer unwrittenStorageUnit) {
        unwrittenStorageUnitProperty().set(unwrittenStorageUnit);
    }

    public Integer getOcd() {
        return ocdProperty().get();
    }

    public ObjectProperty<Integer> ocdProperty() {
        if (ocd == null) {
            ocd = new SimpleObjectProperty<>();
        }
        return ocd;
    }

    public void setOcd(Integer ocd) {
        ocdProperty().set(ocd);
    }

    public Integer getUnique() {
        return uniqueProperty().get();
    }

    public ObjectProperty<Integer> uniqueProperty() {
        if (unique == null) {
            unique = new SimpleObjectProperty<>();
        }
        return unique;
    }

    public void setUnique(Integer unique) {
        uniqueProperty().set(unique);
    }

    public Integer getSf() {
        return sfProperty().get();
    }

    public ObjectProperty<Integer> sfProperty() {
        if (sf == null) {
            sf = new SimpleObjectProperty<>();
        }
        return sf;
    }

    public void setSf(Integer sf) {
        sfProperty().set(sf);
    }

    public Integer getFp() {
        return fpProperty().get();
    }

    public ObjectProperty<Integer> fpProperty() {
        if (fp == null) {
            fp = new SimpleObjectProperty<>();
        }
        return fp;
    }

    public void setFp(Integer fp) {
        fpProperty().set(fp);
    }

    public Integer getUndetected() {
        return undetectedProperty().get();
    }

    public ObjectProperty<Integer> undetectedProperty() {
        if (undetected == null) {
            undetected = new SimpleObjectProperty<>();
        }
        return undetected;
    }

    public void setUndetected(Integer undetected) {
        undetectedProperty().set(undetected);
    }

    public Integer getSecret() {
        return secretProperty().get();
    }

    public ObjectProperty<Integer> secretProperty() {
        if (secret == null) {
            secret = new SimpleObjectProperty<>();
        }
        return secret;
    }

    public void setSecret(Integer secret) {
        secretProperty().set(secret);
    }

    public Integer getCatalog() {
        return catalogProperty().get();
    }

    public ObjectProperty<Integer> catalogProperty() {
        if (catalog == null) {
            catalog = new SimpleObjectProperty<>();
        }
        return catalog;
    }

    public void setCatalog(Integer catalog) {
        catalogProperty().set(catalog);
    }

    /**
     * Returns false until editable is set, because a new SimpleBooleanProperty starts as false.
     */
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

    public boolean isChange() {
        return changeProperty().get();
    }

    public BooleanProperty changeProperty() {
        if (change == null) {
            change = new SimpleBooleanProperty();
        }
        return change;
    }

    /**
     * This is also the reset point: setChange(false) clears the flag raised by the listener,
     * though a later cell change raises it again.
     */
    public void setChange(boolean change) {
        changeProperty().set(change);
    }

    public String getSystemName() {
        return systemName;
    }

    /**
     * Only updates the stored name; the title resolved in the constructor stays as it was.
     */
    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Reports the flag passed to the constructor, or the last value given to setTotal, as AF5Total
     * requires.
     */
    @Override
    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    /**
     * Checks if any of the cells have any kind of values
     *
     * @return true if any of the cells have some value
     */
    public boolean hasAnyValues() {
        // Checks the same thirteen cells that build watches, and null is the only empty state. A
        // cell holding 0 counts as a value, so a row whose only set cell is ocd = 0 returns true.
        // Calling each getter also creates any property that did not exist yet.
        return getCatalog() != null
                || getSecret() != null
                || getUndetected() != null
                || getFp() != null
                || getSf() != null
                || getEnteredAccountingUnit() != null
                || getEnteredStorageUnit() != null
                || getAllAccountingUnit() != null
                || getAllInventoryStorageUnit() != null
                || getAllStorageUnit() != null
                || getUnwrittenStorageUnit() != null
                || getOcd() != null
                || getUnique() != null;
    }
}

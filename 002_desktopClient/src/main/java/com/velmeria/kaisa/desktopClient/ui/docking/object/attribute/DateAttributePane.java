/*
 * Shows one date attribute of an object as a label and a date picker. It loads the edited value of
 * the current language's object from objMap, and writes each picker change back to that object
 * before calling changed(). refresh() rebuilds the label and reloads the value, setEditable
 * switches the picker and its colour hints, and isEmpty prefers the edited value over the stored
 * one. createContent must run before refresh, setEditable or setColor, since they use the picker
 * and label box it creates.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Obj;

import java.time.LocalDate;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DateAttributePane extends AttributePane {

	/**
	 * Created in createContent and null until then.
	 */
	private DatePicker datePicker;

	// Strong reference keeping the weakly registered value listener alive
	private ChangeListener<LocalDate> localDateChangeListener;

	public DateAttributePane() {
		super();
	}

	public DateAttributePane(SettingPaneContainerData spcd, HashMap<Long, Obj> objMap, BlockPane blockPane) {
		super(spcd, blockPane, objMap);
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
		HBox valueHBox = new HBox();
		HBox.setHgrow(valueHBox, Priority.ALWAYS);
		valueHBox.setSpacing(1);
		datePicker = DatePickerFactory.create();
		HBox.setHgrow(datePicker, Priority.ALWAYS);
		// Only the object keyed by the current language id is read; with no such object or value
		// the picker starts empty.
		Obj obj = objMap.get(KaisaData.language.getId());
		if (obj != null) {
			Object value = obj.getEditedValue(attribute.getId());
			if (value != null) {
				datePicker.setValue((LocalDate) value);
			}
		}
		// Reads the picker's current value rather than newValue, and calls changed() even when no
		// object exists for the language.
		localDateChangeListener = (observable, oldValue, newValue) -> {
			Obj langObj = objMap.get(KaisaData.language.getId());
			if (langObj != null) {
				langObj.setEditedValue(attribute.getId(), datePicker.getValue());
			}
			changed();
		};
		// Registered weakly so the picker does not keep this pane reachable; the field holds the
		// listener so it is not collected early.
		datePicker.valueProperty().addListener(new WeakChangeListener<LocalDate>(localDateChangeListener));
		datePicker.focusedProperty().addListener(getFocusLostListener());
		valueHBox.getChildren().add(datePicker);
		valueHBox.getChildren().addAll(createActionButtons());
		contentHBox.getChildren().addAll(labelVBox, valueHBox);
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
		// The label is rebuilt because the current language may have changed since the last build.
		labelVBox.getChildren().removeAll(labelVBox.getChildren());
		labelVBox.getChildren().add(getLabelTextFlow(KaisaData.language.getId()));
		Obj obj = objMap.get(KaisaData.language.getId());
		if (obj != null) {
			LocalDate value = (LocalDate) obj.getEditedValue(attribute.getId());
			if (value != null) {
				// When the value differs from the picker's, the value listener fires, writes it
				// back to the object and calls changed().
				datePicker.setValue(value);
			} else {
				datePicker.setValue(null);
			}
		} else {
			datePicker.setValue(null);
		}
	}

	@Override
	public void setEditable(boolean value) {
		// A non-editable attribute keeps the picker disabled whatever value is passed, and its
		// focus firing is left unchanged.
		if (attribute.isEditable()) {
			datePicker.setDisable(!value);
			setFireFocusChange(value);
		} else {
			datePicker.setDisable(true);
		}
		setColor(value);
	}

	public void setColor(boolean value) {
		if (value) {
			// With value true each set flag adds its colour in this order; false removes the
			// colour.
			if (attribute.getSerialNumberInUnique() != 0) {
				CssUtil.addAttributeColor(datePicker, "LightPink");
			}
			if (attribute.getSerialNumberInRequired() != 0) {
				CssUtil.addAttributeColor(datePicker, "LightCyan");
			}
			if (!attribute.isEditable()) {
				CssUtil.addAttributeColor(datePicker, "LightGray");
			}
		} else {
			CssUtil.removettributeColor(datePicker);
		}
	}

	@Override
	public void setText() {

	}

	@Override
	public boolean isEmpty() {
		LocalDate value = null;
		Obj obj = objMap.get(KaisaData.language.getId());
		if (obj != null) {
			// containsKey is checked so an edited entry holding null counts as empty instead of
			// falling back to the stored value: id mapped to null in the edited values gives true
			// even if the attribute values hold a date.
			if (obj.getEditedValues().containsKey(attribute.getId())) {
				AttributeValue attributeValue = obj.getEditedValues().get(attribute.getId());
				value = attributeValue != null ? (LocalDate) attributeValue.getValue() : null;
			} else {
				AttributeValue attributeValue = obj.getAttributeValues().get(attribute.getId());
				value = attributeValue != null ? (LocalDate) attributeValue.getValue() : null;
			}
		}
		return value == null;
	}	
	
}

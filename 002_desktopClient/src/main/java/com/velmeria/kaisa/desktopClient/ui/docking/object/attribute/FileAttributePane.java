/*
 * Shows a file-valued attribute as a right-aligned label next to a FilePane, both tied to the Obj
 * that objMap holds for the current language (KaisaData.language). createContent builds the row
 * once and keeps filePane, so it must run before refresh, setEditable or setText, which all work
 * on that FilePane. The FilePane is handed this pane, which exposes the current Obj, the block
 * that holds the attribute and a refresh flag through the IFileAttributePane methods.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.component.FilePane;
import com.velmeria.kaisa.desktopClient.ui.docking.IFileAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Obj;

import java.util.HashMap;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileAttributePane extends AttributePane implements IFileAttributePane {
	private static Logger log = LogManager.getLogger(FileAttributePane.class);

	private FilePane filePane;

	/**
	 * Plain flag stored and returned by setRefresh/getRefresh; nothing else in this class reads or
	 * changes it.
	 */
	private boolean refresh;

	public FileAttributePane(SettingPaneContainerData data, HashMap<Long, Obj> objMap, BlockPane blockPane) {
		super(data, blockPane, objMap);
	}

	@Override
	protected void preparePane() {
	}

	@Override
	public void createContent() {
		final HBox contentHBox = new HBox(3);

		labelVBox = new VBox();
		labelVBox.setAlignment(Pos.CENTER_RIGHT);

		HBox textFlow = getLabelTextFlow(KaisaData.language.getId());
		labelVBox.getChildren().add(textFlow);

		// The FilePane receives this pane together with the attribute, so it can reach the
		// IFileAttributePane methods below.
		filePane = new FilePane(this, attribute);

		contentHBox.getChildren().addAll(labelVBox, filePane);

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
		// The label is rebuilt from scratch so its text follows a language change before the value
		// is reloaded.
		labelVBox.getChildren().removeAll(labelVBox.getChildren());
		labelVBox.getChildren().add(getLabelTextFlow(KaisaData.language.getId()));

		// A missing Obj for the language and a missing edited value both end in an empty file
		// name, never a stale one.
		Obj obj = objMap.get(KaisaData.language.getId());

		if (obj != null) {
			Object value = obj.getEditedValue(attribute.getId());

			if (value != null) {
				filePane.setFileName(value.toString());
			} else {
				filePane.setFileName("");
			}
		} else {
			filePane.setFileName("");
		}

		// Drops any file the FilePane still holds before loadImage, so the reload starts from the
		// name set just above.
		filePane.setFile(null);
		filePane.loadImage();
	}

	@Override
	public void setEditable(boolean value) {
		// disableEdit takes the inverted flag, so editable true means disabled false.
		filePane.disableEdit(!value);
	}

	@Override
	public void setText() {
		filePane.setText();
	}

	@Override
	public boolean isEmpty() {
		String value = null;

		Obj obj = objMap.get(KaisaData.language.getId());

		// The edited value wins whenever its key is present, even when it maps to null: a key with
		// a null entry counts as empty even if the stored value is "a.png". Values are cast to
		// String.
		if (obj != null) {
			if (obj.getEditedValues().containsKey(attribute.getId())) {
				AttributeValue attributeValue = obj.getEditedValues().get(attribute.getId());
				value = attributeValue != null ? (String) attributeValue.getValue() : null;
			} else {
				AttributeValue attributeValue = obj.getAttributeValues().get(attribute.getId());
				value = attributeValue != null ? (String) attributeValue.getValue() : null;
			}
		}

		return value == null || value.isEmpty();
	}

	@Override
	public Long getBlockId() {
		// Linear search over the object type's blocks; the first block listing an attribute with
		// the same id wins, and null comes back when none does.
		for (Block objectBlock : attribute.getObjType().getObjectBlocks()) {
			for (Attribute attr : objectBlock.getAttributes()) {
				if (attr.getId().equals(attribute.getId())) {
					return objectBlock.getId();
				}
			}
		}

		return null;
	}

	@Override
	public Obj getObj() {
		return objMap.get(KaisaData.language.getId());
	}

	@Override
	public void processEdit(String text) {

	}

	@Override
	public void processOpen() {

	}

	//file pane management

	@Override
	public List<Button> createActionButtons() {
		return super.createActionButtons();
	}

	@Override
	public boolean getRefresh() {
		return refresh;
	}

	@Override
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	@Override
	public void changed() {
		super.changed();
	}
}

/*
 * Edits a text attribute in one EditableWebView per language, kept in three maps keyed by language
 * id: the row, the editor and the label. createContent builds only the current language's row;
 * addMultiLang adds rows for the other languages and deleteMultiLang removes them again. Each
 * editor's text listener writes into that language's Obj as an edited value and then calls
 * changed(). refresh rebuilds everything as one row when the current language has no row yet, then
 * reloads every editor's text from its Obj. Attribute type 4 gets a taller editor and a
 * top-aligned, padded label.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.component.EditableWebView;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Obj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class MultyTextAttributePane extends AttributePane {
	/**
	 * Row container per language id; LinkedHashMap keeps the rows in the order they were added.
	 */
	private LinkedHashMap<Long, Pane> hBoxMap;
	/**
	 * Label box per language id, used by makeLabelCompact and dispose.
	 */
	private HashMap<Long, VBox> labelVBoxMap;
	/**
	 * Editor per language id; refresh, setEditable and setText walk its values.
	 */
	private HashMap<Long, EditableWebView> webViewMap;

	/**
	 * The text properties hold these listeners only through WeakChangeListener wrappers, so these
	 * fields and the list below are what keep the listeners reachable.
	 */
	private ChangeListener<String> editableWebViewChangeListener;
	private ChangeListener<String> editableWebViewMultilangChangeListener;
	/**
	 * Strong references to every listener made by addMultiLang; one field alone could hold only
	 * the last one.
	 */
	private final List<ChangeListener<String>> multilangChangeListeners = new ArrayList<>();
	private ChangeListener<String> refreshChangeListener;

	public MultyTextAttributePane() {
	}

	public MultyTextAttributePane(SettingPaneContainerData data, HashMap<Long, Obj> objMap, BlockPane blockPane) {
		super(data, blockPane, objMap);
	}

	@Override
	protected void preparePane() {
	}

	@Override
	public void createContent() {
		hBoxMap = new LinkedHashMap<>();
		webViewMap = new HashMap<>();
		labelVBoxMap = new HashMap<>();

		final HBox contentHBox = new HBox(3);

		final VBox labelVBox = new VBox();
		// createContent keeps this label in labelVBoxMap through a local variable and never sets
		// the inherited labelVBox field.
		labelVBox.setAlignment(attribute.getAttributeType() == 4 ? Pos.TOP_RIGHT : Pos.CENTER_RIGHT);

		if (attribute.getAttributeType() == 4) {
			labelVBox.setPadding(new Insets(5, 0, 0, 0));
		}

		HBox textFlow = getLabelTextFlow(KaisaData.language.getId());
		labelVBox.getChildren().add(textFlow);
		labelVBoxMap.put(KaisaData.language.getId(), labelVBox);

		final VBox valueVBox = new VBox();
		valueVBox.setSpacing(1);
		HBox.setHgrow(valueVBox, Priority.ALWAYS);

		final EditableWebView textArea = createHTMLEditor(KaisaData.language.getId());

		valueVBox.getChildren().add(textArea);
		hBoxMap.put(KaisaData.language.getId(), contentHBox);
		webViewMap.put(KaisaData.language.getId(), textArea);

		contentHBox.getChildren().addAll(labelVBox, valueVBox);
		// Action buttons from the superclass sit at the end of the row, after label and editor.
		contentHBox.getChildren().addAll(createActionButtons());

		contentVBox.getChildren().addAll(contentHBox);
	}

	private EditableWebView createHTMLEditor(Long languageId) {
		EditableWebView editableWebView;

		// Rows come from the configured height divided by 25 times the font size, rounded up.
		// Example: height 300 at font size 12 gives 300/300 = 1 row; height 310 gives ceil(1.03) =
		// 2 rows. Otherwise type 4 gets 5 rows and any other type 1.
		if(attribute.getAttributeType() == 4 && !data.isUseDefaultHeight() && data.getHeight() != 0) {
			int countRow = (int)Math.ceil(data.getHeight() / (25.0 * SettingsUtil.getFontSize()));

			editableWebView = new EditableWebView(attribute, countRow, true, this);
		} else {
			editableWebView = new EditableWebView(attribute, attribute.getAttributeType() == 4 ? 5 : 1, true, this);
		}

		Obj obj = objMap.get(languageId);

		if (obj != null) {
			Object value = obj.getEditedValue(attribute.getId());

			if (value != null) {
				// Numeric values may arrive as BigDecimal, so they are turned into text instead of
				// cast to String.
				if (value instanceof BigDecimal) {
					editableWebView.setText(String.valueOf(value));
				} else {
					editableWebView.setText((String) value);
				}
			}
		}

		// Only the current language's editor gets its listener here; addMultiLang adds its own for
		// the other languages. The language id is fixed when the listener is made.
		if (languageId.equals(KaisaData.language.getId())) {
			editableWebViewChangeListener = (observable, oldValue, newValue) -> {
				Obj langObj = objMap.get(languageId);

				if (langObj != null) {
					langObj.setEditedValue(attribute.getId(), editableWebView.getText());
				}

				changed();
			};

			// Wrapped weakly so the text property does not keep this pane alive; the field above
			// keeps the listener itself from being collected.
			editableWebView.textProperty().addListener(new WeakChangeListener<>(editableWebViewChangeListener));
		}

		return editableWebView;
	}

	@Override
	public void addMultiLang() {
		// Languages that already have a row are skipped, so calling this twice adds no duplicate
		// rows and never touches the current language.
		KaisaServer.getLanguages().values().stream().filter(language -> hBoxMap.get(language.getId()) == null).forEach(language -> {
			Pane newContentHBox = new HBox(3);

			final VBox labelVBox = new VBox();
			labelVBox.setAlignment(attribute.getAttributeType() == 4 ? Pos.TOP_RIGHT : Pos.CENTER_RIGHT);

			if (attribute.getAttributeType() == 4) {
				labelVBox.setPadding(new Insets(5, 0, 0, 0));
			}

			HBox textFlow = getLabelTextFlow(language.getId());
			labelVBox.getChildren().add(textFlow);
			labelVBoxMap.put(language.getId(), labelVBox);

			final VBox valueVBox = new VBox();
			HBox.setHgrow(valueVBox, Priority.ALWAYS);

			final EditableWebView editableWebView = createHTMLEditor(language.getId());
			// Rows for other languages start editable whatever state the current row is in.
			editableWebView.setEditable(true);

			Obj obj = objMap.get(language.getId());

			if (obj != null) {
				Object text = obj.getEditedValue(attribute.getId());

				if (text != null) {
					editableWebView.setText(String.valueOf(text));
				}
			}

			editableWebViewMultilangChangeListener = (observable, oldValue, newValue) -> {
				Obj langObj = objMap.get(language.getId());

				if (langObj != null) {
					langObj.setEditedValue(attribute.getId(), editableWebView.getText());
				}

				changed();
			};

			// Kept in the list so the weak wrapper's target stays reachable while the row exists.
			multilangChangeListeners.add(editableWebViewMultilangChangeListener);
			editableWebView.textProperty().addListener(new WeakChangeListener<>(editableWebViewMultilangChangeListener));

			valueVBox.getChildren().add(editableWebView);
			webViewMap.put(language.getId(), editableWebView);

			newContentHBox.getChildren().addAll(labelVBox, valueVBox);
			newContentHBox.getChildren().addAll(createActionButtons());

			hBoxMap.put(language.getId(), newContentHBox);

			contentVBox.getChildren().add(newContentHBox);
		});
	}

	@Override
	public void deleteMultiLang() {
		List<Long> list = new ArrayList<>();

		// Every language except the current one is removed; languages with no row give a null
		// lookup and remove nothing from the view.
		KaisaServer.getLanguages().values().stream().filter(language -> !language.getId().equals(KaisaData.language.getId())).forEach(language -> {
			Pane newHBox = hBoxMap.get(language.getId());

			list.add(language.getId());

			contentVBox.getChildren().remove(newHBox);
		});

		list.forEach(hBoxMap::remove);
		list.forEach(webViewMap::remove);
		list.forEach(labelVBoxMap::remove);
		// Clearing the list leaves the removed editors' listeners held only weakly.
		multilangChangeListeners.clear();
	}

	@Override
	public void refresh() {
		// No row for the current language means the language has changed since the rows were
		// built, so the whole view is rebuilt for it.
		if (hBoxMap.get(KaisaData.language.getId()) == null) {
			ObservableList<String> styleClasses = FXCollections.observableArrayList();
			boolean isEditable = false;

			// Style classes and editing state are copied from the first editor the HashMap yields,
			// which need not be the old current language.
			if(webViewMap.values().iterator().hasNext()) {
				EditableWebView editableWebView = webViewMap.values().iterator().next();

				if(editableWebView != null) {
					styleClasses.addAll(editableWebView.getStyleClass());
					isEditable = editableWebView.isOnEdit();
				}
			}

			hBoxMap.clear();
			webViewMap.clear();
			labelVBoxMap.clear();

			// All rows go, including any added by addMultiLang, leaving only the new
			// current-language row.
			contentVBox.getChildren().removeAll(contentVBox.getChildren());

			Pane newContentHBox = new HBox(3);

			VBox labelVBox = new VBox();
			labelVBox.setAlignment(Pos.CENTER_RIGHT);

			HBox textFlow = getLabelTextFlow(KaisaData.language.getId());
			labelVBox.getChildren().add(textFlow);
			labelVBoxMap.put(KaisaData.language.getId(), labelVBox);

			final VBox valueVBox = new VBox();
			HBox.setHgrow(valueVBox, Priority.ALWAYS);

			final EditableWebView editableWebView = createHTMLEditor(KaisaData.language.getId());
			editableWebView.getStyleClass().clear();
			editableWebView.getStyleClass().addAll(styleClasses);
			editableWebView.setEditable(isEditable);

			Obj obj = objMap.get(KaisaData.language.getId());

			if (obj != null) {
				Object text = obj.getEditedValue(attribute.getId());

				if (text != null) {
					editableWebView.setText(String.valueOf(text));
				}
			}

			// This listener looks up the language when the text changes, not when it is made, so
			// it writes to the Obj of whichever language is current then.
			refreshChangeListener = (observable, oldValue, newValue) -> {
				Obj langObj = objMap.get(KaisaData.language.getId());

				if (langObj != null) {
					langObj.setEditedValue(attribute.getId(), editableWebView.getText());
				}

				changed();
			};

			editableWebView.textProperty().addListener(new WeakChangeListener<>(refreshChangeListener));

			valueVBox.getChildren().add(editableWebView);
			webViewMap.put(KaisaData.language.getId(), editableWebView);

			newContentHBox.getChildren().addAll(labelVBox, valueVBox);

			hBoxMap.put(KaisaData.language.getId(), newContentHBox);

			contentVBox.getChildren().add(newContentHBox);

			// Editable state is applied again after the text load above.
			editableWebView.setEditable(isEditable);
		}

		// Each editor takes its language's edited value; a missing Obj or value clears the editor,
		// so no text from an earlier Obj stays.
		webViewMap.keySet().forEach(id -> {
			EditableWebView webView = webViewMap.get(id);
			Obj langObj = objMap.get(id);

			if (langObj != null) {
				Object value = langObj.getEditedValue(attribute.getId());

				if (value != null) {
					if (value instanceof BigDecimal) {
						webView.setText(String.valueOf(value));
					} else {
						webView.setText((String) value);
					}
				} else {
					webView.setText("");
				}
			} else {
				webView.setText("");
			}
		});
	}

	@Override
	public void setEditable(boolean value) {
		webViewMap.values().stream().filter(Objects::nonNull).forEach(textArea -> {
			textArea.setEditable(value);

			// The HTML viewer button follows the editable state only when data does not ask for
			// buttons to be always shown.
			if(!data.isShowButton() && textArea.getBtnHTMLViewer() != null) {
				textArea.getBtnHTMLViewer().setManaged(value);
				textArea.getBtnHTMLViewer().setVisible(value);
			}
		});

		// Focus-change firing is switched along with editability.
		setFireFocusChange(value);
	}

	@Override
	public void setText() {
		webViewMap.values().stream().filter(Objects::nonNull).forEach(EditableWebView::setGUIText);
	}

	@Override
	public boolean isEmpty() {
		// Non-empty as soon as any language's Obj holds non-empty text, edited value before stored
		// value; an empty objMap or all-null Objs give true.
		for (Obj obj : objMap.values()) {
			String value = null;

			if (obj != null) {
				if (obj.getEditedValues().containsKey(attribute.getId())) {
					AttributeValue attributeValue = obj.getEditedValues().get(attribute.getId());
					value = attributeValue != null ? (String) attributeValue.getValue() : null;
				} else {
					AttributeValue attributeValue = obj.getAttributeValues().get(attribute.getId());
					value = attributeValue != null ? (String) attributeValue.getValue() : null;
				}
			}

			if (value != null && !value.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void dispose() {
		if(labelVBoxMap != null) {
			// Each label box goes through clearTitleVBox before the superclass dispose runs.
			labelVBoxMap.values().forEach(this::clearTitleVBox);
		}

		super.dispose();
	}

	@Override
	public void makeLabelCompact() {
		// Each stored label box is taken out of its Pane parent and the map is emptied, so later
		// calls find nothing to remove.
		if (labelVBoxMap != null && !labelVBoxMap.isEmpty()) {
			for (VBox labelBox : labelVBoxMap.values()) {
				if (labelBox.getParent() instanceof Pane) {
					((Pane) labelBox.getParent()).getChildren().removeAll(labelBox);
				}
			}

			labelVBoxMap.clear();
		}

		// The inherited labelVBox field is handled too, for when it has been set and still sits
		// inside a Pane.
		if (labelVBox != null && labelVBox.getParent() instanceof Pane) {
			((Pane) labelVBox.getParent()).getChildren().removeAll(labelVBox);
		}
	}
}

/*
 * Form pane that turns one entry of case numbers into a batch of new ASK objects on the server.
 * createContent builds date pickers, dictionary comboboxes and a text field, tags each with the
 * ASK attribute it edits and collects them in controls, and both loadData and generateSaveData
 * walk that list. On Create, saveLogic runs a task that expands the numbers and finds or creates a
 * DOCUMENTS object for each one. It copies the shared field values into one new ASK object per
 * number and saves them. Afterwards it either shows the last error or closes the window and
 * refreshes the object list.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.groupAsk;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.util.StringUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupAskPane extends VBox {

	private final Logger log = LogManager.getLogger(GroupAskPane.class);

	private final GroupAskController askController;

	private DictionaryCombobox dcbResearcher;
	private DictionaryCombobox dcbPurpose;
	private DictionaryCombobox dcbInventoryCode;
	private DictionaryCombobox dcbPlace;
	private DatePicker dpDateOfApplication;
	private DatePicker dpDateOfIssue;
	private TextField tfDocumentsNum;
	/**
	 * Every input that maps to an attribute must be added here with that Attribute as its
	 * userData, because loading and saving only see what is in this list.
	 */
	private List<Node> controls = new ArrayList<>();

	private final ObjType objType;
	private final ObjType documentsObjType;
	private final Obj obj;
	private final CommandService commandService;

	public GroupAskPane(GroupAskController askController) {
		// 10.0 is the VBox spacing. The controller must already hold objType and obj, since they
		// are read here and kept final.
		super(10.0);
		setPadding(new Insets(5, 0, 0, 0));

		this.askController = askController;
		this.objType = askController.getObjType();
		this.obj = askController.getObj();
		this.commandService = CommandService.getInstance();
		this.documentsObjType = KaisaServer.getObjectTypeBySystemName("DOCUMENTS");

		createContent();
	}

	private void createContent() {
		VBox content = ComponentUtil.createDataVBox();
		BorderPane borderPane = new BorderPane();
		HBox hBox = ComponentUtil.createHBox();
		hBox.getChildren().add(ComponentUtil.createLabel("Дата подачи требования", 150d));
		dpDateOfApplication = DatePickerFactory.create();
		dpDateOfApplication.setUserData(objType.getAttributeBySystemName("DATET"));
		hBox.getChildren().add(dpDateOfApplication);
		controls.add(dpDateOfApplication);
		borderPane.setLeft(hBox);

		hBox = ComponentUtil.createHBox();
		hBox.getChildren().add(ComponentUtil.createLabel("Требуемая дата выдачи дела", 150d));
		dpDateOfIssue = DatePickerFactory.create();
		dpDateOfIssue.setUserData(objType.getAttributeBySystemName("ASKDATE"));
		hBox.getChildren().add(dpDateOfIssue);
		controls.add(dpDateOfIssue);
		borderPane.setRight(hBox);
		borderPane.setPadding(new Insets(0, 0, 20, 0));
		content.getChildren().add(borderPane);

		dcbResearcher = addCombobox(content, "Исследователь", "RESEACHER");
		dcbResearcher.setUserData(objType.getAttributeBySystemName("FAMILY"));
		controls.add(dcbResearcher);

		dcbPurpose = addCombobox(content, "Цель выдачи", "DELIVERYGOALS");
		dcbPurpose.setUserData(objType.getAttributeBySystemName("DELIVGOAL"));
		controls.add(dcbPurpose);

		hBox = ComponentUtil.createHBox();
		hBox.setPadding(new Insets(0, 0, 20, 0));
		// The place row gets its own HBox with bottom padding, which the four-argument overload
		// accepts. The other rows get a plain HBox from the three-argument overload.
		dcbPlace = addCombobox(content, "Место получения", "CASEISSUE", hBox);
		dcbPlace.setUserData(objType.getAttributeBySystemName("PLACEPOLUCH"));
		controls.add(dcbPlace);

		// The inventory combobox is also read directly by getDocumentObj, createDocument and
		// isRequiredAttributeFilled. Its attribute is skipped when values are copied into each ASK
		// object.
		dcbInventoryCode = addCombobox(content, "Шифр описи", "INVENTORIES");
		dcbInventoryCode.setUserData(objType.getAttributeBySystemName("EXTRADITIONCODE"));
		controls.add(dcbInventoryCode);

		hBox = ComponentUtil.createHBox();
		hBox.getChildren().add(ComponentUtil.createLabel("Номера дел", 150d));
		tfDocumentsNum = new LocalizationTextField();
		tfDocumentsNum.setUserData(objType.getAttributeBySystemName("GROUPASK"));
		ComponentUtil.setNodeWidth(tfDocumentsNum, 590d);
		hBox.getChildren().add(tfDocumentsNum);
		controls.add(tfDocumentsNum);
		content.getChildren().add(hBox);

		getChildren().add(content);
	}

	private DictionaryCombobox addCombobox(VBox vBox, String text, String objectTypeSystemName) {
		HBox hBox = ComponentUtil.createHBox();
		return addCombobox(vBox, text, objectTypeSystemName, hBox);
	}

	/**
	 * Adds to vBox a labelled row holding the combobox, an open button and a clear button. The
	 * open button shows a DictionaryDialog for the same object type, and when the dialog returns a
	 * map it uses the first entry: the value becomes the display text and the key the dictionary
	 * id. The clear button resets both the id and the text.
	 */
	private DictionaryCombobox addCombobox(VBox vBox, String text, String objectTypeSystemName, HBox hBox) {
		hBox.getChildren().add(ComponentUtil.createLabel(text, 150d));
		ObjType objType = KaisaServer.getObjectTypeBySystemName(objectTypeSystemName);
		DictionaryCombobox combobox = new DictionaryCombobox(objType);
		ComponentUtil.setNodeWidth(combobox, 520d);
		EventHandler<ActionEvent> openEvent = event -> {
			DictionaryDialog dlg = new DictionaryDialog(objType).build();
			HashMap<Long, Object> res = dlg.getResult();
			if (res != null) {
				combobox.setText((String) res.values().iterator().next());
				combobox.setDictionaryID((Long) res.keySet().iterator().next());
			}
		};
		Button btnOpen = new Button();
		btnOpen.setFocusTraversable(false);
		btnOpen.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
		btnOpen.setOnAction(openEvent);

		EventHandler<ActionEvent> deleteEvent = event -> {
			combobox.setDictionaryID(null);
			combobox.setText("");
		};
		Button btnDelete = new Button();
		btnDelete.setFocusTraversable(false);
		btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
		btnDelete.setOnAction(deleteEvent);

		HBox hbCombobox = new HBox(2);
		hbCombobox.getChildren().addAll(ComponentUtil.createColumnVBox(combobox), btnOpen, btnDelete);
		hBox.getChildren().addAll(hbCombobox);
		vBox.getChildren().add(hBox);
		return combobox;
	}

	public void loadData() {
		controls.forEach(control -> {
			// Controls without an Attribute are skipped, and so are attributes whose string value
			// is empty, so those fields keep their defaults.
			Attribute attribute = (Attribute) control.getUserData();

			if (attribute != null) {
				String value = obj.getStringValue(attribute.getId());
				if (StringUtils.isNotEmpty(value)) {
					// The typed value comes from getValue: a LocalDate for date pickers, and a
					// Dictionary for comboboxes whose id is set next to the string form. Any other
					// control is treated as a text input.
					if (control instanceof DatePicker) {
						((DatePicker) control).setValue((LocalDate) obj.getValue(attribute.getId()));
					} else if (control instanceof DictionaryCombobox) {
						Dictionary val = (Dictionary) obj.getValue(attribute.getId());
						((DictionaryCombobox) control).setText(value);
						((DictionaryCombobox) control).setDictionaryID(val.getId());
					} else {
						((TextInputControl) control).setText(value);
					}
				}
			}
		});
	}

	/**
	 * Подготовка списка требований для сохранения
	 *
	 * @return список требований
	 */
	private List<Obj> generateSaveData() {
		String tfDocumentsNumTextField = tfDocumentsNum.getText();

		// The numbers are expanded first. A non-numeric range bound makes parseDocNumbers throw,
		// and since that happens outside the try below, the exception reaches the caller.
		List<String> docValues = parseDocNumbers(tfDocumentsNumTextField);
		List<Obj> newObjs = new ArrayList<>();
		for (String docValue : docValues) {
			String docNum = docValue.trim();
			// Items are trimmed here, so " 7" from "1-3, 7" becomes "7". Blank items, such as the
			// empty one in "1,,2", are skipped.
			if (StringUtils.isNotEmpty(docNum)) {
				try {
					// An existing case with this number in the selected inventory is reused.
					// Otherwise a case is created and saved right away, before the ASK object.
					Obj docObj = getDocumentObj(docNum);
					if (docObj == null) {
						docObj = createDocument(docNum);
					}

					Obj obj = KaisaServer.getNewObject(objType.getId());
					// The value of every control is copied except the inventory code and the raw
					// number list, which are not stored on the ASK object; the case link is set
					// below instead.
					controls.forEach(component -> {
						if ((component.getUserData() != null)
								&& (!((Attribute) component.getUserData()).getSystemName().equalsIgnoreCase("EXTRADITIONCODE"))
								&& (!((Attribute) component.getUserData()).getSystemName().equalsIgnoreCase("GROUPASK"))) {
							obj.setValue(
									((Attribute) component.getUserData()).getId(),
									ComponentUtil.getAttributeValueFromComponent(component));
						}
					});

					// CIPHERCASE points at the case through a Dictionary built from the document
					// id and its CODEE string. It is written with the attribute's group id and
					// -1L.
					obj.setValue(objType.getAttributeBySystemName("CIPHERCASE").getId(),
							objType.getAttributeBySystemName("CIPHERCASE").getGroup().getId(),
							-1L,
							new Dictionary(docObj.getId(), docObj.getStringValue(documentsObjType.getAttributeBySystemName("CODEE").getId())));

					newObjs.add(obj);
				} catch (Exception exception) {
					log.error("Не удалось создать требования для сохранения");
					return new ArrayList<>();
				}
			}
		}
		return newObjs;
	}

	/**
	 * Парсинг введённых номеров дел
	 * @param inputDocNums введённые номера дел
	 * @return список номеров дел
	 */
	private List<String> parseDocNumbers(String inputDocNums) {
		List<String> docNums = new ArrayList<>();

		// Splits on commas and expands each "a-b" item into every integer from a to b inclusive,
		// so "1-3, 7" gives "1", "2", "3", " 7". Items without a dash are kept untrimmed, and a
		// range with a larger start, such as "5-3", adds nothing.
		String[] docNumsParts = inputDocNums.split(",");
		for (String s : docNumsParts) {
			if (s.contains("-")) {
				int begin = Integer.parseInt(s.substring(0, s.indexOf("-")).trim());
				int end = Integer.parseInt(s.substring(s.indexOf("-") + 1).trim());
				for (int i = begin; i <= end; i++) {
					docNums.add(String.valueOf(i));
				}
			} else {
				docNums.add(s);
			}
		}

		return docNums;
	}

	/**
	 * Действие создания объекта
	 *
	 * @param event событие
	 */
	public void saveLogic(final ActionEvent event) {
		// call() reports problems only through updateMessage, and succeeded() reads the final
		// message to choose between showing a warning and closing the window.
		Task<Result> task = new WaitPaneTask<Result>(askController.wpMain) {
			@Override
			protected void succeeded() {
				super.succeeded();
				// A non-empty message keeps the window open and shows a warning. Otherwise the
				// dialog is closed and, if the current command pane is an ObjectsListPane, that
				// pane is refreshed.
				if (StringUtils.isNotEmpty(getMessage())) {
					Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
				} else {
					askController.close(event);
					if (commandService.getPane() != null && commandService.getPane() instanceof ObjectsListPane) {
						((ObjectsListPane)commandService.getPane()).refresh();
					}
				}
			}

			@Override
			protected Result call() {
				try {
					List<Obj> newObjs = generateSaveData();
					if (newObjs.isEmpty()) {
						updateMessage("Не удалось создать требования");
					}
					// Saving continues after a failed object, and each error overwrites the
					// previous message, so only the last error is shown. A result that is null, -1
					// or 0 counts as a failure.
					for (Obj o : newObjs) {
						Result result = KaisaServer.saveObject(o);
						if ((result.getErrorMessage() != null) && (!result.getErrorMessage().trim().isEmpty())) {
							updateMessage(result.getErrorMessage());
						} else if ((result.getResult() == null) || (result.getResult() == -1l) || (result.getResult() == 0l)) {
							updateMessage("Ошибка сохранения объекта!");
						}
					}
				} catch (Exception e) {
					log.error("Ошибка сохранения объекта: ", e);
					updateMessage("Ошибка сохранения объекта!");
				}
				return null;
			}
		};

		Loader.execute(task);
	}

	/**
	 * Получение документа по его номеру
	 * @param documentNumber номер дела
	 * @return Obj или null
	 * @throws Exception при ошибке запроса
	 */
	private Obj getDocumentObj(String documentNumber) throws Exception {
		// Looks up cases by two conditions: the inventory selected in dcbInventoryCode (its text
		// and dictionary id) and the unit number. The first match is returned, or null if there is
		// none.
		Attribute opisNum = documentsObjType.getAttributeBySystemName("OPISNUM");
		Attribute unitNum = documentsObjType.getAttributeBySystemName("UNITNUM");
		SearchParam opisSearchParam = new SearchParam(1l, opisNum.getId(), 10l, KaisaData.language.getId(), dcbInventoryCode.getTextField().getText(), dcbInventoryCode.getDictionaryID());
		SearchParam docSearchParam = new SearchParam(unitNum.getId(), 3413l, documentNumber);
		SearchParamCollection searchParamCollection = new SearchParamCollection();
		searchParamCollection.addSearchParam(opisSearchParam);
		searchParamCollection.addSearchParam(docSearchParam);
		List<Obj> objs = KaisaServer.getObjectsList(documentsObjType, 1, Integer.MAX_VALUE, searchParamCollection, null);
		return objs.isEmpty() ? null : objs.get(0);
	}

	/**
	 * Создание дела
	 * @param docNum номер дела
	 * @return созданный документ
	 * @throws Exception при ошибке сохранения или пустом результате сохранения
	 */
	private Obj createDocument(String docNum) throws Exception {
		Attribute opisNum = documentsObjType.getAttributeBySystemName("OPISNUM");
		Attribute unitNum = documentsObjType.getAttributeBySystemName("UNITNUM");
		Obj obj = KaisaServer.getNewObject(documentsObjType.getId());
		obj.setValue(opisNum.getId(), new Dictionary(dcbInventoryCode.getDictionaryID(), dcbInventoryCode.getTextField().getText()));
		obj.setValue(unitNum.getId(), docNum);

		// An error text is rethrown as an exception carrying that text, and a null, -1 or 0 result
		// as a bare exception. Any other result becomes the id of obj, so CIPHERCASE can reference
		// it.
		Result result = KaisaServer.saveObject(obj);
		if ((result.getErrorMessage() != null) && (!result.getErrorMessage().trim().isEmpty())) {
			throw new Exception(result.getErrorMessage());
		} else if ((result.getResult() == null) || (result.getResult() == -1l) || (result.getResult() == 0l)) {
			throw new Exception();
		} else {
			obj.setId(result.getResult());
		}

		return obj;
	}

	public boolean isRequiredAttributeFilled() {
		// Both the case numbers and the inventory text must be non-blank. The names of missing
		// fields are collected in sb and shown in one warning deferred with runLater, while the
		// method returns false at once.
		boolean docNumFilled = StringUtils.isNotEmpty(tfDocumentsNum.getText().trim());
		boolean opisFilled = StringUtils.isNotEmpty(dcbInventoryCode.getTextField().getText().trim());
		StringBuilder sb = new StringBuilder();

		if (!docNumFilled) {
			sb.append(" Номера дел");
		}
		if (!opisFilled) {
			sb.append(" Шифр описи");
		}
		if (StringUtils.isNotEmpty(sb.toString())) {
			Platform.runLater(() -> Dialogs.showWarning("Не заполнены обязательные поля", "Не заполнены следующие обязательные поля:" + sb.toString()));
		}

		return docNumFilled && opisFilled;
	}

}

/*
 * Builds the editable form for a request object and moves its values between the form and the
 * object. The constructor stacks six sections, and each input that edits an attribute gets that
 * Attribute as its user data and joins the shared controls list. loadData walks that list to fill
 * the inputs from obj, checkRequired walks it to find missing required fields, and
 * generateSaveData walks it to build a new Obj for saving. save and execute both run checkRequired
 * first. execute then loads executor data in a task, lets the user pick an executor, stores a
 * pre-save object on the controller, and either saves or hands off to createAnswer.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.RQAddress;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Панель запроса, создается динамически.
 */
public class RequestPane extends VBox {
    /**
     * Used by the add-button handler and by both background tasks to log exceptions before a
     * dialog or message is shown.
     */
    private static Logger log = LogManager.getLogger(RequestPane.class);

    // контроллер панели запроса
    private final RequestPaneController controller;

    // список контролов
    private List<Node> controls = new ArrayList<>();

    /**
     * Inputs are kept in fields because listeners, bindings and checkRequired read them after
     * construction. cbRepeat, tfOutNumber, dcbAsnwerVay, dcbAnswerDesiredWay, dcbAsnwerRes,
     * dcbAsnwerTarget, orgAddr and orgAnswAddr are created only when their optional attribute or
     * address group exists, and stay null otherwise.
     */
    private TextField tfRegisterNumber;
    private TextField tfOutNumber;
    private DatePicker dpRegisterDate;
    private DatePicker dpPlanEndDate;
    private DatePicker dpContinue;
    private DatePicker dpRequestFlow;
    private CheckBox cbThirdPerson;
    private CheckBox cbAgent;
    private CheckBox cbRepeat;
    private DictionaryCombobox dcbReceipts;
    private DictionaryCombobox dcbResearcher;
    private DictionaryCombobox dcbOrganization;
    private DictionaryCombobox dcbToResearcher;
    private DictionaryCombobox dcbToOrganization;
    private DictionaryCombobox dcbAgentResearcher;
    private DictionaryCombobox dcbAsnwerTarget;
    private DictionaryCombobox dcbRQType;
    private DictionaryCombobox dcbAsnwerVay;
    private DictionaryCombobox dcbAnswerDesiredWay;
    private DictionaryCombobox dcbAsnwerRes;
    /**
     * orgAddr lists addresses for the chosen applicant organisation and orgAnswAddr lists them for
     * the chosen answer recipient. Their user data (ORGNOINDEX and NOINDEXFL) makes loadData and
     * generateSaveData split each RQAddress into a separate address attribute and index attribute.
     */
    private ComboBox<RQAddress> orgAddr;
    private ComboBox<RQAddress> orgAnswAddr;
    private CheckBox cbGos;
    private CheckBox cbAbroad;
    private CheckBox cbPayment;
    private DictionaryCombobox dcbTheme;
    private TextArea taText;
    private TextArea taComment;

    /**
     * Created last, in createFileBox. generateSaveData reads its removed and current files, and
     * disableFields locks it separately from the other sections.
     */
    private RequestFileBox requestFileBox;

    /**
     * Keeps a reference to every button handler built by this pane, including the clear, open and
     * add handlers that addCombobox makes for each picker row.
     */
    private List<EventHandler<ActionEvent>> handlers = new ArrayList<>();
    /**
     * These fields hold strong references to listeners that are registered only through
     * WeakChangeListener. Without the fields the listeners could be garbage-collected and silently
     * stop updating the linked pickers and address lists.
     */
    private ChangeListener<Number> dcbResearcherChangeListener;
    private ChangeListener<Number> dcbOrganizationChangeListener;
    private ChangeListener<Number> dcbAnswOrganizationChangeListener;

    private final ObjType objType;
    /**
     * Source of loaded values and base of every save. The code here only reads from it, and
     * generateSaveData builds a separate Obj to send to the server.
     */
    private final Obj obj;
    private final CommandService commandService;

    /**
     * Its group id selects the attachment records in createFileBox and generateSaveData. Its
     * storage id is passed to FileService.saveFile, or null when that id is 0.
     */
    private final Attribute fileAttribute; // атрибут "Файл", в группе вложений.
    private final Attribute registerNumberAttribute; // атрибут "Номер регистрации"
    private final Attribute registerDateAttribute; // атрибут "Дата регистрации"

    private final AppEngine appEngine;
    private final ObjectService objectService;
    private final RequestService requestService;

    /**
     * objType and obj must be taken from the controller before any section is built, because every
     * create method looks up attributes on objType. disableFields depends on the attachment
     * section being the last child.
     */
    public RequestPane(RequestPaneController controller) {
        super(10);

        setPadding(new Insets(5, 0, 0, 0));

        this.controller = controller;
        this.objType = controller.getObjType();
        this.obj = controller.getObj();
        // Services come from singletons. requestService is used for address lists, the
        // registration-number check, executor data and status handling.
        this.commandService = CommandService.getInstance();
        this.appEngine = AppEngine.getInstance();
        this.objectService = appEngine.getObjectService();
        this.requestService = appEngine.getRequestService();

        // createFileBox and generateSaveData dereference fileAttribute.getGroup(), so the object
        // type needs an ATTFILE attribute that belongs to a group.
        fileAttribute = objType.getAttributeBySystemName("ATTFILE");
        registerNumberAttribute = objType.getAttributeBySystemName("INTERNALNUMB");
        registerDateAttribute = objType.getAttributeBySystemName("DAT");

        // createCheckBox must run before createResearcherBox, because that section binds to
        // cbThirdPerson and cbAgent while it is being built. The order of the sections also fixes
        // the order of the controls list, and so the order of field names in the missing-fields
        // warning.
        getChildren().addAll(
                createMainBox(),
                createCheckBox(),
                createResearcherBox(),
                createTypeBox(),
                createTextBox(),
                createFileBox()
        );
    }

    /**
     * Заполнить данными из объекта.
     */
    void loadData() {

        // Controls with null user data are skipped. For other attributes an empty stored value
        // leaves the input as built, so the only values that change are the ones the object
        // actually holds.
        controls.forEach(control -> {
            Attribute attribute = (Attribute) control.getUserData();
            // атрибут != null
            if (attribute != null) {
                // адрес без индекса и индекс
                if (attribute.getSystemName().equals("NOINDEXFL")) {
                    RQAddress save = new RQAddress();
                    save.setAddr(obj.getStringValue(objType.getAttributeBySystemNameAndGroup("NOINDEXFL", null).getId()));
                    save.setIndex(obj.getStringValue(objType.getAttributeBySystemNameAndGroup("INDEXFL", null).getId()));
                    if (save.getAddr() != null) {
                        ((ComboBox<RQAddress>) control).getSelectionModel().select(save);
                    }
                } else if (attribute.getSystemName().equals("ORGNOINDEX")) {
                    RQAddress save = new RQAddress();
                    save.setAddr(obj.getStringValue(objType.getAttributeBySystemNameAndGroup("ORGNOINDEX", null).getId()));
                    save.setIndex(obj.getStringValue(objType.getAttributeBySystemNameAndGroup("ORGINDEX", null).getId()));
                    if (save.getAddr() != null) {
                        ((ComboBox<RQAddress>) control).getSelectionModel().select(save);
                    }
                } else {
                    // getStringValue gives the display text and decides whether anything is set.
                    // Dates and dictionary entries then take their typed value from getValue
                    // instead.
                    String value = obj.getStringValue(attribute.getId());
                    // не пустое
                    if (StringUtils.isNotEmpty(value)) {
                        // More specific control types are tested first, so the generic
                        // TextInputControl branch catches only plain text inputs and text areas.
                        // Checkboxes and radio buttons are checked only when the text equals 'да',
                        // ignoring case.
                        if (control instanceof NumberTextField) {
                            ((NumberTextField) control).setText(value);
                        } else if (control instanceof DatePicker) {
                            ((DatePicker) control).setValue((LocalDate) obj.getValue(attribute.getId()));
                        } else if (control instanceof DictionaryCombobox) {
                            // The shown name comes from the string value and the id comes from the
                            // Dictionary object. This expects getValue to return a Dictionary
                            // whenever the string value is non-empty.
                            Dictionary val = (Dictionary) obj.getValue(attribute.getId());
                            ((DictionaryCombobox) control).setText(value);
                            ((DictionaryCombobox) control).setDictionaryID(val.getId());
                        } else if (control instanceof CheckBox) {
                            ((CheckBox) control).setSelected(value.equalsIgnoreCase("да"));
                        } else if (control instanceof RadioButton) {
                            ((RadioButton) control).setSelected(value.equalsIgnoreCase("да"));
                        } else if (control instanceof TextInputControl) {
                            ((TextInputControl) control).setText(value);
                        }
                    }
                }
            }
        });
    }

    /**
     * Панель для номера регистрации и даты
     */
    private VBox createMainBox() {
        // Builds three rows: registration number and date, planned end date and extension date,
        // then receipt method and receipt date. Inputs with a 'required' property add that label
        // to the checkRequired message when they have no value.
        VBox vBox = ComponentUtil.createDataVBox();

        HBox hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Номер регистрации:", 120));

        tfRegisterNumber = new LocalizationTextField();

        ComponentUtil.setNodeWidth(tfRegisterNumber, 180d);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(tfRegisterNumber)
        );

        // атрибут
        tfRegisterNumber.setUserData(registerNumberAttribute);
        // цвет по атрибуту
        CssUtil.addAttributeColor(tfRegisterNumber, "LightCyan");
        // свойства
        tfRegisterNumber.getProperties().put("required", "Номер регистрации");
        // добавляем в список контролов
        controls.add(tfRegisterNumber);

        hBox.getChildren().add(ComponentUtil.createLabel("Дата регистрации:", 120, 154));

        dpRegisterDate = DatePickerFactory.create();

        ComponentUtil.setNodeWidth(dpRegisterDate, 150);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(dpRegisterDate)
        );
        // атрибут
        dpRegisterDate.setUserData(registerDateAttribute);
        // цвет по атрибуту
        CssUtil.addAttributeColor(dpRegisterDate, "LightCyan");
        // свойства
        dpRegisterDate.getProperties().put("required", "Дата регистрации");
        // добавляем в список контролов
        controls.add(dpRegisterDate);

        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Срок исполнения планируемый:", 120));

        dpPlanEndDate = DatePickerFactory.create();

        ComponentUtil.setNodeWidth(dpPlanEndDate, 150);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(dpPlanEndDate)
        );
        // атрибут
        dpPlanEndDate.setUserData(objType.getAttributeBySystemName("ENDDATE"));
        // цвет по атрибуту
        CssUtil.addAttributeColor(dpPlanEndDate, "LightCyan");
        // свойства
        dpPlanEndDate.getProperties().put("required", "Срок исполнения планируемый");
        // добавляем в список контролов
        controls.add(dpPlanEndDate);

        hBox.getChildren().add(ComponentUtil.createLabel("Продлен до:", 120, 184));

        dpContinue = DatePickerFactory.create();

        ComponentUtil.setNodeWidth(dpContinue, 150);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(dpContinue)
        );
        // атрибут
        dpContinue.setUserData(objType.getAttributeBySystemName("RENEWALDATE"));
        // добавляем в список контролов
        controls.add(dpContinue);

        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Способ поступления:", 120));

        // The receipt-method picker is created directly instead of through addCombobox, so it gets
        // only a clear button and no open or add buttons.
        dcbReceipts = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("RECEIPTS"));

        ComponentUtil.setNodeWidth(dcbReceipts, 250);
        // атрибут
        dcbReceipts.setUserData(objType.getAttributeBySystemName("RECEIPTS"));
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbReceipts, "LightCyan");
        // свойства
        dcbReceipts.getProperties().put("required", "Способ поступления");
        // добавляем в список контролов
        controls.add(dcbReceipts);

        // The clear button is added first to hBox and then to cbHbox. A JavaFX node has a single
        // parent, so the button ends up only inside cbHbox next to the picker.
        HBox cbHbox = new HBox(2);

        // Clearing resets both the id and the text, so the picker shows nothing and holds no
        // selected entry.
        EventHandler<ActionEvent> deleteEvent = event -> {
            dcbReceipts.setDictionaryID(null);
            dcbReceipts.setText("");
        };
        handlers.add(deleteEvent);
        Button btnDelete = ButtonUtil.buildButton("Text-11.png", deleteEvent);

        hBox.getChildren().add(btnDelete);

        cbHbox.getChildren().addAll(dcbReceipts, btnDelete);

        hBox.getChildren().add(ComponentUtil.createColumnVBox(cbHbox));

        hBox.getChildren().add(ComponentUtil.createLabel("Дата поступления:", 120, 50));

        dpRequestFlow = DatePickerFactory.create();

        ComponentUtil.setNodeWidth(dpRequestFlow, 150);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(dpRequestFlow)
        );
        // атрибут
        dpRequestFlow.setUserData(objType.getAttributeBySystemName("RQDAT"));
        // добавляем в список контролов
        controls.add(dpRequestFlow);

        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Панель для чекбоксов
     */
    private VBox createCheckBox() {
        // cbThirdPerson and cbAgent are always created, because createResearcherBox binds to them
        // and checkRequired reads them. cbRepeat exists only when the object type has POVTRQ.
        VBox vBox = ComponentUtil.createDataVBox();

        HBox hBox = ComponentUtil.createHBox();

        cbThirdPerson = new CheckBox("Запрос на третье лицо");
        // атрибут
        cbThirdPerson.setUserData(objType.getAttributeBySystemName("THIRDPERSON"));
        // добавляем в список контролов
        controls.add(cbThirdPerson);

        cbAgent = new CheckBox("Предоставлено доверенным лицом");
        // атрибут
        cbAgent.setUserData(objType.getAttributeBySystemName("AGENT"));
        // добавляем в список контролов
        controls.add(cbAgent);

        // если есть атрибут "Повторный запрос"
        if (objType.getAttributeBySystemName("POVTRQ") != null) {
            cbRepeat = new CheckBox("Повторный запрос");
            // атрибут
            cbRepeat.setUserData(objType.getAttributeBySystemName("POVTRQ"));
            // добавляем в список контролов
            controls.add(cbRepeat);
            hBox.getChildren().addAll(
                    cbThirdPerson,
                    cbAgent,
                    cbRepeat
            );
        } else {
            hBox.getChildren().addAll(
                    cbThirdPerson,
                    cbAgent
            );
        }

        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Панель "Заявитель" и "На кого поступил запрос"
     */
    private VBox createResearcherBox() {
        // Builds the applicant, third-person target, proxy and optional answer rows. Applicant
        // person and applicant organisation disable each other, and while the request is not for a
        // third person the chosen applicant is mirrored into the matching target picker.
        VBox vBox = ComponentUtil.createDataVBox();

        // addCombobox builds the label, the picker and its buttons, and appends the row to vBox
        // itself. Only the returned picker needs further setup here.
        dcbResearcher = addCombobox(vBox, "Заявитель - физ. лицо:", "RESEACHER");
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbResearcher, "LightCyan");
        // атрибут
        dcbResearcher.setUserData(objType.getAttributeBySystemName("RESEARCHER"));
        // добавляем в список контролов
        controls.add(dcbResearcher);
        // слушатель на изменение значения выбранного пользователя
        dcbResearcherChangeListener = (observable, oldValue, newValue) -> {
            // While the third-person box is unchecked the target follows the applicant. Example:
            // picking applicant id 42 sets the target to id 42 with the applicant's name. A null
            // id gives the target a null id and empty text, and an id of 0 copies the id but
            // blanks the text.
            if (!cbThirdPerson.isSelected()) {
                dcbToResearcher.setText(newValue != null && newValue.longValue() > 0 ? dcbResearcher.getText() : "");
                dcbToResearcher.setDictionaryID(newValue != null ? newValue.longValue() : null);
            }
        };
        // слабый слушатель; сильная ссылка на него хранится в поле
        dcbResearcher.dictionaryIDProperty().addListener(new WeakChangeListener(dcbResearcherChangeListener));

        // Uses the ORGANIZATIONS object type when the server has one and falls back to ORG
        // otherwise. The chosen name is reused for every organisation picker in this section.
        String organizationName = KaisaServer.getObjectTypeBySystemName("ORGANIZATIONS") != null ? "ORGANIZATIONS" : "ORG";
        ObjType orgOT = KaisaServer.getObjectTypeBySystemName(organizationName);

        HBox hBox = ComponentUtil.createHBox();

        // The row is passed in, so the optional outgoing-number field can be appended to the same
        // line as the applicant organisation.
        dcbOrganization = addCombobox(vBox, "Заявитель - юр. лицо:", organizationName, hBox);
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbOrganization, "LightCyan");
        // атрибут
        dcbOrganization.setUserData(objType.getAttributeBySystemName("ORGO"));
        // добавляем в список контролов
        controls.add(dcbOrganization);

        if (objType.getAttributeBySystemName("NIMBISHOD") != null) {
            hBox.getChildren().add(ComponentUtil.createLabel("Исх.№:", 50));

            tfOutNumber = new LocalizationTextField();

            ComponentUtil.setNodeWidth(tfOutNumber, 100);
            hBox.getChildren().add(
                    ComponentUtil.createColumnVBox(tfOutNumber)
            );
            // атрибут
            tfOutNumber.setUserData(objType.getAttributeBySystemName("NIMBISHOD"));
            // добавляем в список контролов
            controls.add(tfOutNumber);
        }

        // слушатель
        dcbOrganizationChangeListener = (observable, oldValue, newValue) -> {
            // Mirrors the applicant organisation into the target organisation under the same rule
            // as the person listener: text only for a positive id, and the id copied as is.
            if (!cbThirdPerson.isSelected()) {
                dcbToOrganization.setText(newValue != null && newValue.longValue() > 0 ? dcbOrganization.getText() : "");
                dcbToOrganization.setDictionaryID(newValue != null ? newValue.longValue() : null);
            }
            // Addresses are reloaded only when the organisation type's ADDRESS attribute belongs
            // to a group, the same condition under which orgAddr is created further down. A new id
            // loads that organisation's addresses and selects the first one. A null id empties
            // both the list and the value.
            if (orgOT.getAttributeBySystemName("ADDRESS").getGroup() != null) {
                if (newValue != null) {
                    orgAddr.setItems(FXCollections.observableArrayList(
                            requestService.getAddr(orgOT, newValue.longValue())));
                    orgAddr.getSelectionModel().select(0);
                } else {
                    orgAddr.setItems(null);
                    orgAddr.setValue(null);
                }
            }
        };
        // слабый слушатель; сильная ссылка на него хранится в поле
        dcbOrganization.dictionaryIDProperty().addListener(new WeakChangeListener(dcbOrganizationChangeListener));

        // делаем неактивным на основании заполнения другого поля
        dcbResearcher.getParent().getParent().disableProperty().bind(
                // если выбрано юр. лицо
                dcbOrganization.dictionaryIDProperty().greaterThan(0)
        );

        // и наоборот
        dcbOrganization.getParent().getParent().disableProperty().bind(
                // если выбрано физ. лицо
                dcbResearcher.dictionaryIDProperty().greaterThan(0)
        );

        // The applicant address row exists only for grouped organisation addresses. It stays
        // disabled until a positive organisation id is chosen, and its ORGNOINDEX user data
        // triggers the address splitting in loadData and generateSaveData.
        if (orgOT.getAttributeBySystemName("ADDRESS").getGroup() != null) {
            orgAddr = new ComboBox<>();

            ComponentUtil.setNodeWidth(orgAddr, 520);

            hBox = ComponentUtil.createHBox();

            hBox.getChildren().add(ComponentUtil.createLabel("Адрес заявителя юр. лица: ", 250));

            HBox hbCombobox = new HBox(2);

            hbCombobox.getChildren().addAll(
                    ComponentUtil.createColumnVBox(orgAddr)
            );

            hBox.getChildren().addAll(hbCombobox);

            vBox.getChildren().add(hBox);

            // неактивен, пока не выбрано юр. лицо
            orgAddr.disableProperty().bind(
                    dcbOrganization.dictionaryIDProperty().greaterThan(0).not()
            );
            orgAddr.setUserData(objType.getAttributeBySystemName("ORGNOINDEX"));
            // добавляем в список контролов
            controls.add(orgAddr);
        }

        // Target pickers are usable only while the third-person box is checked. checkRequired asks
        // for a target only in that case.
        dcbToResearcher = addCombobox(vBox, "Физ. лицо, на кот. поступил запрос:", "RESEACHER");
        // неактивен, если запрос не на третье лицо
        dcbToResearcher.getParent().getParent().disableProperty().bind(
                cbThirdPerson.selectedProperty().not()
        );
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbToResearcher, "LightCyan");
        // атрибут
        dcbToResearcher.setUserData(objType.getAttributeBySystemName("RQRESEACHER"));
        // добавляем в список контролов
        controls.add(dcbToResearcher);

        dcbToOrganization = addCombobox(vBox, "Юр. лицо, на кот. поступил запрос:", organizationName);
        // неактивен, если запрос не на третье лицо
        dcbToOrganization.getParent().getParent().disableProperty().bind(
                cbThirdPerson.selectedProperty().not()
        );
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbToOrganization, "LightCyan");
        // атрибут
        dcbToOrganization.setUserData(objType.getAttributeBySystemName("RQORGO"));
        // добавляем в список контролов
        controls.add(dcbToOrganization);

        // The proxy picker is usable only while cbAgent is checked, and checkRequired then
        // requires a selection in it.
        dcbAgentResearcher = addCombobox(vBox, "Представитель по доверенности:", "RESEACHER");
        // делаем неактивным на основании чекбокса
        dcbAgentResearcher.getParent().getParent().disableProperty().bind(
                cbAgent.selectedProperty().not()
        );
        // атрибут
        dcbAgentResearcher.setUserData(objType.getAttributeBySystemName("CUSTOMERPROXY"));
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbAgentResearcher, "LightCyan");
        // добавляем в список контролов
        controls.add(dcbAgentResearcher);

        // если есть атрибут "Способ направления ответа"
        if (objType.getAttributeBySystemName("DELIVERYWAYST") != null) {
            // Created only when DELIVERYWAYST exists. checkRequired tests the same attribute
            // before calling isEmpty on this picker, so it is never read while null.
            dcbAsnwerVay = addCombobox(vBox, "Способ направления ответа:", "DELIVERYWAYS");

            // цвет по атрибутам
            CssUtil.addAttributeColor(dcbAsnwerVay, "LightCyan");
            // атрибут
            dcbAsnwerVay.setUserData(objType.getAttributeBySystemName("DELIVERYWAYST"));
            // добавляем в список контролов
            controls.add(dcbAsnwerVay);
        }

        // если есть атрибут "Желаемый способ получения ответа"
        if (objType.getAttributeBySystemName("DESIREDWAY") != null) {
            // Unlike the answer-way picker, this one is neither coloured nor checked in
            // checkRequired, so it stays optional.
            dcbAnswerDesiredWay = addCombobox(vBox, "Желаемый способ получения ответа", "DELIVERYWAYS");
            // атрибут
            dcbAnswerDesiredWay.setUserData(objType.getAttributeBySystemName("DESIREDWAY"));
            // добавляем в список контролов
            controls.add(dcbAnswerDesiredWay);
        }

        // если есть атрибут "Получатель ответа"
        if (objType.getAttributeBySystemName("REPLYR") != null) {
            // The whole answer-recipient block depends only on REPLYR existing. The person picker
            // is tagged with REPLYRESEARCH, and if that attribute is absent its user data is null,
            // so loadData and generateSaveData skip it.
            dcbAsnwerRes = addCombobox(vBox, "Получатель ответа - физ. лицо:", "RESEACHER");
            // атрибут
            dcbAsnwerRes.setUserData(objType.getAttributeBySystemName("REPLYRESEARCH"));
            // добавляем в список контролов
            controls.add(dcbAsnwerRes);

            hBox = ComponentUtil.createHBox();

            // The recipient organisation shares its row with the optional OUTNUMB field, in the
            // same way as the applicant organisation row.
            dcbAsnwerTarget = addCombobox(vBox, "Получатель ответа - юр. лицо:", organizationName, hBox);
            // атрибут
            dcbAsnwerTarget.setUserData(objType.getAttributeBySystemName("REPLYR"));
            // добавляем в список контролов
            controls.add(dcbAsnwerTarget);

            // When both NIMBISHOD and OUTNUMB exist, tfOutNumber is reassigned here. The field
            // then refers to this second input, while both inputs stay in controls and are loaded
            // and saved.
            if (objType.getAttributeBySystemName("OUTNUMB") != null) {
                hBox.getChildren().add(ComponentUtil.createLabel("Исх.№:", 50));

                tfOutNumber = new LocalizationTextField();

                ComponentUtil.setNodeWidth(tfOutNumber, 100);
                hBox.getChildren().add(
                        ComponentUtil.createColumnVBox(tfOutNumber)
                );
                // атрибут
                tfOutNumber.setUserData(objType.getAttributeBySystemName("OUTNUMB"));
                // добавляем в список контролов
                controls.add(tfOutNumber);
            }

            // This is the same object type lookup as orgOT, so the recipient address row follows
            // the same grouped-address rule as the applicant address row.
            if (KaisaServer.getObjectTypeBySystemName(organizationName).getAttributeBySystemName("ADDRESS").getGroup() != null) {
                orgAnswAddr = new ComboBox<>();

                ComponentUtil.setNodeWidth(orgAnswAddr, 520);

                hBox = ComponentUtil.createHBox();

                hBox.getChildren().add(ComponentUtil.createLabel("Адрес получателя юр. лица: ", 250));

                HBox hbCombobox = new HBox(2);

                hbCombobox.getChildren().addAll(
                        ComponentUtil.createColumnVBox(orgAnswAddr)
                );

                hBox.getChildren().addAll(hbCombobox);

                vBox.getChildren().add(hBox);

                // неактивен, пока не выбран получатель - юр. лицо
                orgAnswAddr.disableProperty().bind(
                        dcbAsnwerTarget.dictionaryIDProperty().greaterThan(0).not()
                );
                // The recipient address is stored through the NOINDEXFL and INDEXFL pair, not the
                // ORG pair used by the applicant address.
                orgAnswAddr.setUserData(objType.getAttributeBySystemName("NOINDEXFL"));
                // добавляем в список контролов
                controls.add(orgAnswAddr);
            }

            // слушатель
            dcbAnswOrganizationChangeListener = (observable, oldValue, newValue) -> {
                // Reloads recipient addresses in the same way as the applicant listener. It tests
                // orgOT's ADDRESS group, which is the same condition that created orgAnswAddr, so
                // orgAnswAddr is non-null whenever this code touches it.
                if (orgOT.getAttributeBySystemName("ADDRESS").getGroup() != null) {
                    if (newValue != null) {
                        orgAnswAddr.setItems(FXCollections.observableArrayList(
                                requestService.getAddr(orgOT, newValue.longValue())));
                        orgAnswAddr.getSelectionModel().select(0);
                    } else {
                        orgAnswAddr.setItems(null);
                        orgAnswAddr.setValue(null);
                    }
                }
            };
            // слабый слушатель; сильная ссылка на него хранится в поле
            dcbAsnwerTarget.dictionaryIDProperty().addListener(new WeakChangeListener(dcbAnswOrganizationChangeListener));
        }

        return vBox;
    }

    /**
     * Панель для вида запроса, темы, гос. полномочий, запроса из-за рубежа и платного запроса
     */
    private VBox createTypeBox() {
        // Builds the request-type row with the state-authority, abroad and payment flags, then the
        // theme row. The type picker and the theme picker each get a clear button.
        VBox vBox = ComponentUtil.createDataVBox();

        HBox hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Вид запроса:", 120));

        dcbRQType = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("TYPESRQ"));

        ComponentUtil.setNodeWidth(dcbRQType, 250);
        // цвет по атрибуту
        CssUtil.addAttributeColor(dcbRQType, "LightCyan");
        // атрибут
        dcbRQType.setUserData(objType.getAttributeBySystemName("TYPERQ"));
        // свойства
        dcbRQType.getProperties().put("required", "Вид запроса");
        // вид запроса, который не может использоваться при создании
        if (StringUtils.isNotEmpty(SettingsUtil.getApplicationProperty("forbiddenRqType"))) {
            // The forbiddenRqType setting is attached to the type picker as its 'forbidden'
            // property only when the setting is non-empty.
            dcbRQType.getProperties().put("forbidden", SettingsUtil.getApplicationProperty("forbiddenRqType"));
        }
        // добавляем в список контролов
        controls.add(dcbRQType);

        HBox cbHbox = new HBox(2);

        EventHandler<ActionEvent> deleteEvent = event -> {
            dcbRQType.setDictionaryID(null);
            dcbRQType.setText("");
        };
        handlers.add(deleteEvent);
        Button btnDelete = ButtonUtil.buildButton("Text-11.png", deleteEvent);

        hBox.getChildren().add(btnDelete);

        cbHbox.getChildren().addAll(dcbRQType, btnDelete);

        hBox.getChildren().add(ComponentUtil.createColumnVBox(cbHbox));

        cbGos = new CheckBox("Гос. полномочия");
        // атрибут
        cbGos.setUserData(objType.getAttributeBySystemName("AUTHORITY"));
        // добавляем в список контролов
        controls.add(cbGos);

        cbAbroad = new CheckBox("Запрос из-за рубежа");
        // атрибут
        cbAbroad.setUserData(objType.getAttributeBySystemName("RQABROAD"));
        // добавляем в список контролов
        controls.add(cbAbroad);

        // Disabled when the server has no MONEY object type. Every selection change goes to
        // controller.cbPaymentChanged, including changes made by loadData when it checks the box.
        cbPayment = new CheckBox("Платный запрос");
        // атрибут
        cbPayment.setUserData(objType.getAttributeBySystemName("PAIDRQ"));
        // добавляем в список контролов
        controls.add(cbPayment);
        // если справочника нет, то делаем контрол неактивным
        cbPayment.setDisable(KaisaServer.getObjectTypeBySystemName("MONEY") == null);

        // слушатель
        cbPayment.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // обрабатываем
            controller.cbPaymentChanged(newValue);
        });

        hBox.getChildren().addAll(
                ComponentUtil.createColumnVBox(cbGos),
                ComponentUtil.createColumnVBox(cbAbroad),
                ComponentUtil.createColumnVBox(cbPayment)
        );

        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Тема запроса:", 120));

        dcbTheme = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("QUERYTYPE"));

        ComponentUtil.setNodeWidth(dcbTheme, 773);
        // атрибут
        dcbTheme.setUserData(objType.getAttributeBySystemName("QTYPE"));
        // добавляем в список контролов
        controls.add(dcbTheme);

        // With qtypeRequired set to true, ignoring case, the theme is only coloured here.
        // checkRequired reads the same setting, with false as default, to demand a theme.
        if (SettingsUtil.getApplicationProperty("qtypeRequired", "false").equalsIgnoreCase("true")) {
            // цвет по атрибуту
            CssUtil.addAttributeColor(dcbTheme, "LightCyan");
        }

        cbHbox = new HBox(2);

        // deleteEvent and btnDelete are reused for the theme row. The earlier type-row handler is
        // still kept in handlers.
        deleteEvent = event -> {
            dcbTheme.setDictionaryID(null);
            dcbTheme.setText("");
        };
        handlers.add(deleteEvent);
        btnDelete = ButtonUtil.buildButton("Text-11.png", deleteEvent);

        hBox.getChildren().add(btnDelete);

        cbHbox.getChildren().addAll(dcbTheme, btnDelete);

        // Unlike the type row, the theme picker and its button are added without a
        // createColumnVBox wrapper.
        hBox.getChildren().add(cbHbox);

        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Панель с текстом запроса и примечания
     */
    private VBox createTextBox() {
        // Builds the request text area, which is required, and the optional note area. Each area
        // gets a preferred row count and a minimum height.
        VBox vBox = ComponentUtil.createDataVBox();
        HBox hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Текст запроса:", 120));

        taText = new TextArea();

        taText.setPrefRowCount(6);
        ComponentUtil.setNodeWidth(taText, 810);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(taText)
        );
        // цвет по атрибуту
        CssUtil.addAttributeColor(taText, "LightCyan");
        // свойства
        taText.getProperties().put("required", "Текст запроса");
        // атрибут
        taText.setUserData(objType.getAttributeBySystemName("TEXTS"));
        // минимальная высота
        taText.setMinHeight(120);
        // добавляем в список контролов
        controls.add(taText);

        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Примечание:", 120));

        // The note area is tied to NOTEICE when the object type has that attribute, and to NOTICE
        // otherwise.
        taComment = new TextArea();

        taComment.setPrefRowCount(3);
        ComponentUtil.setNodeWidth(taComment, 810);
        hBox.getChildren().add(
                ComponentUtil.createColumnVBox(taComment)
        );
        // атрибут
        taComment.setUserData(objType.getAttributeBySystemName("NOTEICE") != null ?
                objType.getAttributeBySystemName("NOTEICE") : objType.getAttributeBySystemName("NOTICE"));
        // минимальная высота
        taComment.setMinHeight(100);
        // добавляем в список контролов
        controls.add(taComment);

        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Панель для вложений
     */
    private VBox createFileBox() {
        // Each record of the attachment group in obj becomes a FileData with the ATTFILE attribute
        // id, the record's serial number and an empty path. Its file name is taken from the
        // record's ATTFILE value. An absent or empty group gives an empty list.
        VBox vBox = ComponentUtil.createDataVBox();

        HBox hBox = ComponentUtil.createHBox();

        hBox.getChildren().add(ComponentUtil.createLabel("Копии документов заявителя:", 220));

        VBox vbFileGroup = new VBox(5);

        // Грузим файлы
        List<FileData> fileDatas = new ArrayList<>();

        // Берем все записи данной группы
        final Map<Long, GroupRecord> groupRecordMap = obj.getGroupRecords(fileAttribute.getGroup().getId());
        // запись есть
        if (groupRecordMap != null && !groupRecordMap.isEmpty()) {
            // проходимся
            groupRecordMap.values().stream()
                    .map(gr -> {
                        FileData fileData = new FileData(fileAttribute.getId(),
                                // серийный номер
                                gr.getSerialNum(),
                                "");
                        fileData.setFilename(gr.getStringValue(fileAttribute.getId()));
                        return fileData;
                    })
                    .forEach(fileDatas::add);
        }

        // ATTFILE is looked up again instead of reusing fileAttribute, but both come from the same
        // lookup on objType.
        requestFileBox = new RequestFileBox(obj, fileDatas, objType.getAttributeBySystemName("ATTFILE"), 490, objType);

        vbFileGroup.getChildren().add(requestFileBox);

        hBox.getChildren().add(vbFileGroup);

        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Строка с выбором объекта из справочника.
     *
     * @param vBox                 - Вертикальная панель.
     * @param text                 - Название объекта.
     * @param objectTypeSystemName - Тип объекта.
     * @return - Созданный combobox.
     */
    private DictionaryCombobox addCombobox(VBox vBox, String text, String objectTypeSystemName) {
        // Creates a fresh row and delegates, so callers that need to add more inputs to the same
        // row can call the four-argument overload directly.
        HBox hBox = ComponentUtil.createHBox();
        return addCombobox(vBox, text, objectTypeSystemName, hBox);
    }

    /**
     * Строка с выбором объекта из справочника.
     *
     * @param vBox                 - Вертикальная панель.
     * @param text                 - Название объекта.
     * @param objectTypeSystemName - Тип объекта.
     * @param hBox                 - Горизонтальная панель.
     * @return - Созданный combobox.
     */
    private DictionaryCombobox addCombobox(VBox vBox, String text, String objectTypeSystemName, HBox hBox) {
        // Adds a label, a picker for the named object type and three buttons (open dictionary,
        // clear, add new) to hBox, appends hBox to vBox and returns the picker. The local objType
        // shadows the field, so everything below refers to the dictionary type.
        hBox.getChildren().add(ComponentUtil.createLabel(text, 250));

        ObjType objType = KaisaServer.getObjectTypeBySystemName(objectTypeSystemName);

        // For RESEACHER types that have a NAMES attribute, the picker's search attribute is set to
        // that attribute's id followed by ':12', so a name can be typed and looked up.
        DictionaryCombobox combobox = new DictionaryCombobox(objType);

        // если ОТ - пользователи и есть атрибут "ФИО"
        if (objType.getSystemName().equalsIgnoreCase("RESEACHER") && objType.getAttributeBySystemName("NAMES") != null) {
            // атрибут
            Attribute attribute = objType.getAttributeBySystemName("NAMES");
            // разрешаем вводить фио и искать по нему через справочник
            combobox.setDictionarySearchAttribute(attribute.getId() + ":12");
        }

        ComponentUtil.setNodeWidth(combobox, 520);

        // A null dialog result leaves the picker unchanged. Otherwise the first map entry gives
        // the text (its value) and the id (its key). Example: a result of {15 -> 'Name'} sets id
        // 15 and text 'Name'.
        EventHandler<ActionEvent> openEvent = event -> {
            DictionaryDialog dlg = new DictionaryDialog(objType)
                    .build();

            HashMap<Long, Object> res = dlg.getResult();
            if (res != null) {
                combobox.setText((String) res.values().iterator().next());
                combobox.setDictionaryID(res.keySet().iterator().next());
            }
        };
        handlers.add(openEvent);
        Button btnOpen = ButtonUtil.buildButton("Files-99.png", openEvent);

        EventHandler<ActionEvent> deleteEvent = event -> {
            combobox.setDictionaryID(null);
            combobox.setText("");
        };
        handlers.add(deleteEvent);
        Button btnDelete = ButtonUtil.buildButton("Text-11.png", deleteEvent);

        // Opens ResearcherCreatePane for RESEACHER, ignoring case, and OrganizationCreatePane for
        // any other type. The created object's name and id are copied into the picker only when
        // the pane reports a non-null result.
        EventHandler<ActionEvent> addEvent = event -> {
            try {
                WindowData window = new WindowBuilder(
                        // выбираем панель в зависимости от объект.типа, тот который заполняется
                        objectTypeSystemName.equalsIgnoreCase("RESEACHER") ? new ResearcherCreatePane() : new OrganizationCreatePane(),
                        objectTypeSystemName.equalsIgnoreCase("RESEACHER") ? "Создание пользователя" : "Создание организации"
                )
                        .build();

                // The pane's result is read only after showAndWait returns, so it reflects what
                // the user finished in the creation window.
                window.showAndWait();
                // получаем экземпляр созданного окна
                CreatePane createPane = (CreatePane) window.getStagePane();

                if (createPane.getRes() != null) {
                    combobox.setText(createPane.getRes().getName());
                    combobox.setDictionaryID(createPane.getRes().getId());
                }

            } catch (IOException e) {
                // A failure to build the window is logged and reported through Dialogs.showError
                // on the FX thread, and the picker is left as it was.
                log.error("Ошибка создания окна: ", e);
                // сообщение об ошибки
                Platform.runLater(() -> Dialogs.showError(14, e));
            }
        };
        handlers.add(addEvent);
        Button btnAdd = ButtonUtil.buildTextButton("Добавить", addEvent);

        HBox hbCombobox = new HBox(2);

        hbCombobox.getChildren().addAll(
                ComponentUtil.createColumnVBox(combobox),
                btnOpen,
                btnDelete,
                btnAdd
        );

        hBox.getChildren().addAll(hbCombobox);

        vBox.getChildren().add(hBox);

        return combobox;
    }

    /**
     * Проверка заполнения обязательных полей.
     *
     * @return true, если все правильно.
     */
    private boolean checkRequired() {
        // выбираем обязательные незаполненные контролы и формируем сообщение об ошибках
        StringBuilder emptyRequiredFields = new StringBuilder(controls.stream()
                .filter(component -> component.getProperties().containsKey("required") && ComponentUtil.getAttributeValueFromComponent(component) == null) // Получаем список с отсутствующим или некорректным полем из обязательных полей
                .map(component -> (String) component.getProperties().get("required"))
                .collect(Collectors.joining(", ")));

        // заявитель (юр. или физ. лицо) не выбрано
        if (dcbResearcher.isEmpty() && dcbOrganization.isEmpty()) {
            // доваляем признак ошибки
            if (!emptyRequiredFields.toString().isEmpty()) {
                // The base list joins, in controls order, the labels of required controls whose
                // value from getAttributeValueFromComponent is null. Each later rule adds ', '
                // only when text already exists. Example: a missing registration number plus no
                // applicant gives 'Номер регистрации, Заявитель (физическое или юридическое
                // лицо)'.
                emptyRequiredFields.append(", ");
            }
            // The applicant rule is met when either the person picker or the organisation picker
            // has a value.
            emptyRequiredFields.append("Заявитель (физическое или юридическое лицо)");
        }

        // если лицо на которое поступил запрос не выбрано
        if (cbThirdPerson.isSelected() && dcbToResearcher.isEmpty() && dcbToOrganization.isEmpty()) {
            // доваляем признак ошибки
            if (!emptyRequiredFields.toString().isEmpty()) {
                // Applies only to third-person requests, and either target picker may satisfy it.
                emptyRequiredFields.append(", ");
            }
            emptyRequiredFields.append("Лицо, на которое поступил запрос (физическое или юридическое лицо)");
        }

        // если 'Представитель по доверенности' не выбран
        if (cbAgent.isSelected() && dcbAgentResearcher.isEmpty()) {
            // доваляем признак ошибки
            if (!emptyRequiredFields.toString().isEmpty()) {
                // Applies only when the request came from a proxy.
                emptyRequiredFields.append(", ");
            }
            emptyRequiredFields.append("Представитель по доверенности");
        }

        // 'Способ направления ответа' существует и не выбрано
        if (objType.getAttributeBySystemName("DELIVERYWAYST") != null && dcbAsnwerVay.isEmpty()) {
            // доваляем признак ошибки
            if (!emptyRequiredFields.toString().isEmpty()) {
                // This rule is reached only when the DELIVERYWAYST attribute exists, so the picker
                // is never read while null.
                emptyRequiredFields.append(", ");
            }
            emptyRequiredFields.append("Способ направления ответа");
        }

        // если Тема запроса обязательна
        if (SettingsUtil.getApplicationProperty("qtypeRequired", "false").equalsIgnoreCase("true") && dcbTheme.isEmpty()) {
            // доваляем признак ошибки
            if (!emptyRequiredFields.toString().isEmpty()) {
                // The theme is required only when the qtypeRequired setting is true.
                emptyRequiredFields.append(", ");
            }
            emptyRequiredFields.append("Тема запроса");
        }

        // есть данные о недостающих полях
        if (StringUtils.isNotEmpty(emptyRequiredFields.toString())) {
            // The warning is posted through Platform.runLater and false is returned at once. Date
            // rules are checked only when nothing is missing, so at most one warning appears per
            // call.
            Platform.runLater(() ->
                    Dialogs.showWarning("Не заполнены обязательные поля",
                            "Не заполнены следующие обязательные поля: " + emptyRequiredFields.toString() + ".")
            );
            // ошибка
            return false;
        }
        // план. дата исполнения некорректна
        else if (((LocalDate) dpPlanEndDate.getValue()).isBefore(dpRegisterDate.getValue())) {
            // isBefore is strict, so an equal date passes. Example: registered on day 10 with
            // planned day 10 is accepted, while planned day 9 is rejected.
            Platform.runLater(() ->
                    Dialogs.showWarning("Неверный формат дат",
                            "Срок исполнения планируемый должен быть больше или равен дате регистрации")
            );
            // ошибка
            return false;
        }
        // дата продления меньше план. даты исполнения
        else if (dpContinue.getValue() != null && ((LocalDate) dpContinue.getValue()).isBefore(dpPlanEndDate.getValue())) {
            // The extension date is optional and compared only when set. It may equal the planned
            // end date but not fall before it.
            Platform.runLater(() ->
                    Dialogs.showWarning("Неверный формат дат",
                            "Дата продления должна быть больше или равна сроку исполнения планируему")
            );
            // ошибка
            return false;
        }
        // все верно
        else {
            return true;
        }
    }

    /**
     * Кнопка "Сохранить".
     */
    public void save(ActionEvent event) {
        // проверяем заполнение обязательных полей
        // все хорошо
        if (checkRequired()) {
            // When checkRequired fails nothing is saved, and the user sees the warning instead.
            saveLogic(event);
        }
    }

    /**
     * Логика сохранения процесса
     */
    private void saveLogic(ActionEvent event) {

        // The save data is built on the calling thread before the task starts, so the task works
        // with values read from the inputs at this moment.
        RequestSaveData saveData = generateSaveData();

        Task<Result> task = new WaitPaneTask<Result>(controller.getWpMain()) {
            @Override
            protected void succeeded() {
                // A non-empty message means some step in call failed, so the window stays open and
                // shows a warning. Otherwise the window closes, and the current command pane is
                // refreshed when it is an ObjectsListPane.
                super.succeeded();
                // есть сообщение
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                            getMessage());
                } else {
                    // закрываем окно
                    controller.close(event);
                    // если существует панель
                    if (
                            commandService.getPane() != null &&
                                    // и экземпляр панели соответствует
                                    commandService.getPane() instanceof ObjectsListPane) {
                        ((ObjectsListPane) commandService.getPane()).refresh();
                    }
                }
            }

            @Override
            protected Result call() throws Exception {
                // Steps run in a fixed order: reject a duplicate registration number, save the
                // object, then upload each attachment against the value the server returned.
                try {
                    // номер регистрации уже присутствует
                    if (!requestService.checkRegisterNumber(saveData.getObj())) {
                        // A false result from checkRegisterNumber stops before any save, and the
                        // user can change the number and try again.
                        updateMessage("Введенный номер регистрации уже используется!\nВведите новый и попробуйте снова.");
                    } else {
                        // сохраняем объект
                        Result result = KaisaServer.saveObject(saveData.getObj());
                        // сообщение об ошибке
                        if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                            // A non-blank server error is shown unchanged. Otherwise a result of
                            // null, -1 or 0 counts as failure, and any other value is passed as
                            // the first argument of FileService.saveFile for every file.
                            updateMessage(result.getErrorMessage());
                        }
                        // запись не провалилась
                        else if (result.getResult() != null &&
                                result.getResult() != -1 && result.getResult() != 0) {
                            // для каждого файла
                            for (FileData fileData : saveData.getFileDatas()) {
                                // имеет группу, чтобы определить новая запись или старая
                                if (fileData.getGroup() != null &&
                                        // при создании записи получаем отрицительный номер
                                        fileData.getSerial() < 0 &&
                                        // сервер вернул новый серийный номер для записи
                                        result.getNewGroupMap() != null &&
                                        result.getNewGroupMap().get(fileData.getGroup()) != null &&
                                        result.getNewGroupMap().get(fileData.getGroup()).get(fileData.getSerial()) != null) {
                                    // и заменяем серийник
                                    fileData.setSerial(result.getNewGroupMap().get(fileData.getGroup()).get(fileData.getSerial()));
                                }
                                // сохранение файла
                                boolean fileSaveResult = FileService.saveFile(result.getResult(),
                                        fileData.getAttributeId(), fileData.getSerial(),
                                        fileAttribute.getIdStorage() != 0 ? fileAttribute.getIdStorage() : null,
                                        new File(fileData.getPath()), objType.getId());

                                // возникла ошибка
                                if (!fileSaveResult) {
                                    // Example of the serial mapping above: a file on serial -1
                                    // whose group maps -1 to 7 is uploaded as serial 7. A failed
                                    // upload only sets the message, and the loop still tries the
                                    // remaining files.
                                    updateMessage("Ошибка сохранения файлов!");
                                }
                            }
                        } else {
                            // Reached when the server returns no error text but a null, -1 or 0
                            // result.
                            updateMessage("Ошибка сохранения объекта!");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from checkRegisterNumber or an upload, is
                    // logged and turned into the generic save message, so succeeded keeps the
                    // window open.
                    log.error("Ошибка сохранения объекта: ", e);
                    updateMessage("Ошибка сохранения объекта!");
                }
                // The return value is not used, because succeeded looks only at getMessage.
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * Кнопка "Выбрать исполнителя" и "Создать ответ".
     */
    public void execute(ActionEvent event, boolean createAnswer) {
        // все хорошо
        if (checkRequired()) {
            // была выбрана "Выбрать исполнителя"
            Task<ExecutorPaneData> task = new WaitPaneTask<ExecutorPaneData>(controller.getWpMain()) {
                // Reached only after checkRequired passes. call prepares the executor data, and
                // this method opens the executor window only when that data is non-null.
                @Override
                protected void succeeded() {
                    super.succeeded();
                    // есть результаты
                    if (getValue() != null) {
                        // When the user picks an executor in the modal window, a new Obj with the
                        // EMPLOEE value and the statuses added by requestService becomes the
                        // controller's pre-save object. generateSaveData merges it in, so the
                        // following save or answer carries the executor.
                        try {
                            // создаем модальное окно "Выбор исполнителя"
                            WindowData window = new WindowBuilder(
                                    // ок. выбора исполнителя передаваемое в конструктор данные для фильтров и таблиц
                                    new ExecutorPane((ExecutorPaneData) getValue()),
                                    "Выбор исполнителя")
                                    .build();
                            // получаем экземпляр панели
                            ExecutorPane executorPane = (ExecutorPane) window.getStagePane();
                            // обрабатываем резульат
                            window.showAndWait();
                            // исполнитель был выбран
                            if (executorPane.getRes() != null) {
                                // новый объект процесса
                                Obj obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
                                // The new object has no id and holds only these values. objType
                                // must have an EMPLOEE attribute, because its id is read directly.
                                obj.setValue(objType.getAttributeBySystemName("EMPLOEE").getId(),
                                        objectService.objectToDictionary(executorPane.getRes()));
                                // добавляем новые статусы
                                requestService.addStatusIfNotExist(obj, controller.getObj(), "JUSTCREATED");
                                requestService.addStatusIfNotExist(obj, controller.getObj(), "PROCESSSTARTED");
                                // преобразуем для дальнейшей обработки
                                controller.setPreSaveObj(obj);

                                // если был выбран "Создать ответ", то сохранения еще не была
                                if (createAnswer) {
                                    // On the answer path nothing is saved here, and the unsaved
                                    // object travels with the answer command instead.
                                    createAnswer(event);
                                } else {
                                    // если процесс сохранения
                                    saveLogic(event);
                                }
                            }
                        } catch (IOException e) {
                            // succeeded runs on the JavaFX application thread, so the error dialog
                            // is shown directly instead of through Platform.runLater.
                            log.error("Ошибка открытия окна исполнителя: ", e);
                            // сообщение об ошибки
                            Dialogs.showError(14, e);
                        }
                    }
                }

                @Override
                protected ExecutorPaneData call() throws Exception {
                    // The value returned here is what succeeded reads through getValue. A null
                    // result means no executor window is opened.
                    return requestService.preparedExecutorPaneData();
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * Создание и открытие нового "Ответ"
     */
    void createAnswer(ActionEvent event) {

        // The save data is built before the window closes, because generateSaveData reads this
        // pane's inputs and file box.
        RequestSaveData saveData = generateSaveData();

        // закрываем окно
        controller.close(event);
        // получаем экземпляр CommandService
        CommandService commandService = CommandService.getInstance();
        // пишем в аргументы список загруженных файлов
        Object[] params = new Object[1];
        // The file list goes through CommandService args as a one-element array, while the object
        // goes on the command. The local commandService comes from the same getInstance call as
        // the field.
        params[0] = saveData.getFileDatas();
        commandService.setArgs(params);

        // формируем команду
        Command command = new Command(6);
        // объект с новым типом
        command.setObj(saveData.getObj());
        // The command requests the 'request' dialog with type 'answer' and newRQ 'true', and
        // carries the unsaved object built above.
        command.setDialogSystemName("request");
        // устанавливаем параметры
        command.setValue(new HashMap<>());
        // ответ
        command.getValue().put("type", "answer");
        // признак, что ответ на создаваемую заявку
        command.getValue().put("newRQ", "true");

        // отправляем на выполнение
        CommandService.getInstance().processAllCommands(Collections.singletonList(command));
    }

    /**
     * Генерация объекта для сохранения и загруженных файлов
     *
     * @return новый объект
     */
    private RequestSaveData generateSaveData() {
        // создаем новый клон obj'ект
        Obj obj = new Obj(this.obj.getId(), null, KaisaData.language.getId(), objType.getId(), true);
        // берем значения текущего
        this.obj.getAttributeValues().forEach(obj::setValue);
        // проходимся по группе
        this.obj.getAllGroupRecords()
                // для каждой записи копируем значения атрибутов
                .forEach(
                        gr -> gr.getAttributeValues().forEach(
                                (key, value) -> {
                                    // The new Obj keeps this.obj's id, and its top-level values
                                    // are copied just before this point. Group values are copied
                                    // under the group id from each attribute's definition and the
                                    // record's serial number, so every key must belong to a group.
                                    obj.setValue(key, objType.getObjectAttributeById(key).getGroup().getId(), gr.getSerialNum(), value);
                                }
                        )
                );
        // если был выбран исполнитель
        if (controller.getPreSaveObj() != null) {
            // Values from the pre-save object set by execute are applied after the object's own
            // values and before the control values.
            controller.getPreSaveObj().getAttributeValues().forEach(obj::setValue);
            // проходимся по группе
            controller.getPreSaveObj().getAllGroupRecords()
                    // для каждой записи копируем значения атрибутов
                    .forEach(
                            gr -> gr.getAttributeValues().forEach(
                                    (key, value) -> {
                                        obj.setValue(key, objType.getObjectAttributeById(key).getGroup().getId(), gr.getSerialNum(), value);
                                    }
                            )
                    );
        }

        // Control values are applied last, after both copies. Controls with null user data are
        // skipped, and the two address controls are cast to ComboBox<RQAddress>.
        controls.forEach(component -> {
            if (component.getUserData() != null) {
                // адрес без индекса и индекс
                if (((Attribute) component.getUserData()).getSystemName().equals("NOINDEXFL")) {
                    // The selected address is split back into NOINDEXFL and INDEXFL. With no
                    // selection, null is written to both.
                    RQAddress save = ((ComboBox<RQAddress>) component).getValue();
                    obj.setValue(objType.getAttributeBySystemNameAndGroup("NOINDEXFL", null).getId(), save != null ? save.getAddr() : null);
                    obj.setValue(objType.getAttributeBySystemNameAndGroup("INDEXFL", null).getId(), save != null ? save.getIndex() : null);
                } else if (((Attribute) component.getUserData()).getSystemName().equals("ORGNOINDEX")) {
                    // The same split is done for the applicant organisation address, into
                    // ORGNOINDEX and ORGINDEX.
                    RQAddress save = ((ComboBox<RQAddress>) component).getValue();
                    obj.setValue(objType.getAttributeBySystemNameAndGroup("ORGNOINDEX", null).getId(), save != null ? save.getAddr() : null);
                    obj.setValue(objType.getAttributeBySystemNameAndGroup("ORGINDEX", null).getId(), save != null ? save.getIndex() : null);
                }
                // в остальных случаях берем выбранное
                else {
                    // getAttributeValueFromComponent turns each input into its attribute value.
                    // checkRequired uses the same helper, with a null result meaning 'not filled'.
                    obj.setValue(((Attribute) component.getUserData()).getId(), ComponentUtil.getAttributeValueFromComponent(component));
                }
            }
        });
        // все атрибуты группы вложений
        List<Attribute> attributes = ObjTypeUtil.getAttributesByGroup(objType, fileAttribute.getGroup().getSystemName());
        // проходимся по удаленным файлам
        // удалить файл = записать null во все атрибуты записи
        requestFileBox.getRemoveData().forEach(
                fileData -> {
                    // The attachment-group attribute list is computed once, from the group's
                    // system name. Each removed record gets null in every one of those attributes
                    // at its serial.
                    for (Attribute attribute : attributes) {
                        obj.setValue(
                                attribute.getId(),
                                fileAttribute.getGroup().getId(),
                                fileData.getSerial(),
                                null
                        );
                    }
                }
        );

        // Remaining files write their path into their own attribute at their serial. New records
        // keep their negative serials here, and saveLogic maps them to server serials after
        // saving.
        requestFileBox.getFileDatas().forEach(
                fileData -> obj.setValue(
                        fileData.getAttributeId(),
                        fileAttribute.getGroup().getId(),
                        fileData.getSerial(),
                        fileData.getPath()
                )
        );

        // The same FileData list is returned, so saveLogic can upload the files and createAnswer
        // can pass them on through CommandService.
        return new RequestSaveData(obj, requestFileBox.getFileDatas());
    }

    /**
     * Сделать неактивными все поля (когда запрос закрыт)
     */
    void disableFields() {
        // блокируем все панели, кроме последней (вложения)
        IntStream.range(0, getChildren().size() - 1).forEach(i -> getChildren().get(i).setDisable(true));
        // вложения блокируются отдельно
        requestFileBox.disableFields();
    }

    /**
     * Appends controls built elsewhere, so loadData, checkRequired and generateSaveData handle
     * them too. The whole batch is skipped when its first element is already present, so the list
     * passed in must be non-empty.
     */
    void addControls(List<Node> controls) {
        // добавляем, только если эти контролы еще не добавлены
        if (!this.controls.contains(controls.get(0))) {
            this.controls.addAll(controls);
        }
    }
}

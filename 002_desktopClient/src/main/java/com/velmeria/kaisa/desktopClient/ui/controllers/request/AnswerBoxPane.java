/*
 * Builds and edits one answer to a request inside a parent AnswerBox: result, delivery way,
 * outgoing number and dates, answer text, comment, attached files and, when the request type
 * defines the matching attributes, postage stamps and a recipient person or organisation with its
 * address. The constructor looks up the request object type through the RequestService and adds
 * only the rows that type supports. It then fills the widgets in order: first a delivery way taken
 * from the parent's object, then the values of a given RequestAnswer, and for a new answer the
 * recipient data of the parent's object. getRequestAnswer reads the widgets back into a fresh
 * RequestAnswer, and the delete button removes the pane from the AnswerBox, whose object, children
 * and removed list this pane shares.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.RQAddress;
import com.velmeria.kaisa.desktopClient.model.RequestAnswer;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * One pane per answer. Its title shows a number that the owner sets through setNumber, and the
 * pane holds no other link to its siblings.
 */
public class AnswerBoxPane extends TitledPane {

    /**
     * Request object type from the RequestService. Every attribute lookup by system name in this
     * pane goes through it, so which optional rows exist depends on this type.
     */
    private ObjType objType;
    private Attribute fileAttribute;
    private RequestService requestService;

    /**
     * Holds the answer's attached files. getRequestAnswer collects its current, removed and
     * DB-removed lists.
     */
    private RequestFileBox fileBox;
    /**
     * Stays null when the request type has no STAMP attribute. getRequestAnswer and disableFields
     * both check for that.
     */
    private StampBox stampBox;
    private final AnswerBox answerBox;
    /**
     * Kept in a field because the button only gets a WeakEventHandler wrapping it. Without this
     * strong reference the handler could be garbage-collected and the button would stop working.
     */
    private EventHandler<ActionEvent> deleteEvent;
    private DictionaryCombobox dcbResult;
    private DictionaryCombobox dcbDeliveryType;
    /**
     * dcbUser and dcbOrg are created only when the request type has a REPLYR attribute, and stay
     * null otherwise.
     */
    private DictionaryCombobox dcbUser;
    private DictionaryCombobox dcbOrg;
    /**
     * Created only when the organisation type's ADDRESS attribute has a group. Every use checks it
     * for null.
     */
    private ComboBox<RQAddress> orgAnswAddr;
    /**
     * Strong reference for the weak listener registered on dcbOrg, for the same reason as
     * deleteEvent.
     */
    private ChangeListener<Number> dcbAnswOrganizationChangeListener;
    private DatePicker dpAnswerDate;
    private TextField tfAnswerNumber;
    private DatePicker dpSendDate;
    private TextArea taAnswer;
    private TextArea taComment;
    private Button btnDelete;

    /**
     * Display number of the answer. The title binding makes a change here appear in the pane
     * header at once.
     */
    private IntegerProperty number = new SimpleIntegerProperty();
    /**
     * Stays null when the pane is built for a brand-new answer (requestAnswer null). Otherwise it
     * is copied from the given answer and passed back unchanged by getRequestAnswer.
     */
    private Long serial;
    /**
     * May be null when the request type lacks DESIREDWAY. It is checked before use as the fallback
     * delivery way.
     */
    private final Attribute answerDesiredWayAttribute;

    public AnswerBoxPane(AnswerBox answerBox, RequestAnswer requestAnswer) {
        super();
        this.answerBox = answerBox;

        // Concatenation binding, so setNumber(3) gives the header text ending in "№ 3" without any
        // further call.
        textProperty().bind(
                new SimpleStringProperty("Результат рассмотрения № ").concat(number));
        AppEngine appEngine = AppEngine.getInstance();
        requestService = appEngine.getRequestService();

        objType = requestService.getRequestObjType();

        fileAttribute = objType.getAttributeBySystemName("ATTFILES");
        answerDesiredWayAttribute = objType.getAttributeBySystemName("DESIREDWAY");
        // Deletion only proceeds while the AnswerBox holds more than two children, so with two or
        // fewer a click does nothing. A confirmation result of 1 counts as acceptance. The pane is
        // removed first, then the remaining panes are renumbered. Only answers with a positive
        // serial are added to the box's removed list, so the save can delete them; unsaved answers
        // are simply dropped.
        deleteEvent = event -> {
            if (answerBox.getChildren().size() > 2) {
                int res = Dialogs.showConfirmation("Удаление результата рассмотрения",
                        "Удалить результат рассмотрения?");
                if (res == 1) {
                    answerBox.getChildren().remove(this);
                    answerBox.renamePanes();
                    RequestAnswer ra = getRequestAnswer();
                    if (ra.getSerial() > 0) {
                        answerBox.getRemoved().add(ra);
                    }
                }
            }
        };

        btnDelete = new Button("x");

        // The weak wrapper lets the pane be collected together with its handler. The deleteEvent
        // field is what keeps the handler reachable meanwhile.
        btnDelete.setOnAction(new WeakEventHandler<>(deleteEvent));
        setGraphic(btnDelete);
        VBox vBox = new VBox(3);
        setContent(vBox);

        // The header carries the delete button as its graphic, so collapsing is turned off and the
        // form stays open.
        setCollapsible(false);

        HBox hBox = ComponentUtil.createHBox();
        hBox.setMinHeight(40);
        hBox.getChildren().add(ComponentUtil.createLabel("Результат рассмотрения запроса:", 180));
        // Uses the ANSWERSTYPE dictionary when the server knows that type, otherwise falls back to
        // TANSWERS.
        dcbResult = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("ANSWERSTYPE") != null ?
                KaisaServer.getObjectTypeBySystemName("ANSWERSTYPE") :
                KaisaServer.getObjectTypeBySystemName("TANSWERS"));
        ComponentUtil.setNodeWidth(dcbResult, 740);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(dcbResult));
        CssUtil.addAttributeColor(dcbResult, "LightCyan");
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        hBox.setMinHeight(40);
        hBox.getChildren().add(ComponentUtil.createLabel("Способ направления ответа:", 180));
        dcbDeliveryType = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("DELIVERYWAYS"));
        ComponentUtil.setNodeWidth(dcbDeliveryType, 740);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(dcbDeliveryType));
        CssUtil.addAttributeColor(dcbDeliveryType, "LightCyan");
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        hBox.setMinHeight(40);
        hBox.getChildren().add(ComponentUtil.createLabel("Исходящий номер:", 180));
        tfAnswerNumber = new TextField();
        ComponentUtil.setNodeWidth(tfAnswerNumber, 180);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(tfAnswerNumber));
        hBox.getChildren().add(ComponentUtil.createLabel("Дата исх.:", 80));
        dpAnswerDate = DatePickerFactory.create();
        ComponentUtil.setNodeWidth(dpAnswerDate, 180);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(dpAnswerDate));
        CssUtil.addAttributeColor(dpAnswerDate, "LightCyan");
        hBox.getChildren().add(ComponentUtil.createLabel("Дата отправки:", 80));
        dpSendDate = DatePickerFactory.create();
        ComponentUtil.setNodeWidth(dpSendDate, 180);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(dpSendDate));
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        VBox lblBox = ComponentUtil.createLabel("Содержание ответа:", 180);
        lblBox.setAlignment(Pos.BASELINE_LEFT);
        hBox.getChildren().add(lblBox);

        taAnswer = new TextArea();
        ComponentUtil.setNodeWidth(taAnswer, 740);
        taAnswer.setPrefRowCount(3);
        taAnswer.setMinHeight(60);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(taAnswer));
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        hBox.setMinHeight(40);
        lblBox = ComponentUtil.createLabel("Комментарий (для заявителя):", 180);
        hBox.getChildren().add(lblBox);

        taComment = new TextArea();
        ComponentUtil.setNodeWidth(taComment, 740);
        taComment.setPrefRowCount(3);
        taComment.setMinHeight(60);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(taComment));
        vBox.getChildren().add(hBox);

        // ------------------------- file--------------------
        // файлы ответа
        hBox = ComponentUtil.createHBox();
        lblBox = ComponentUtil.createLabel("Скан-образ ответа:", 180);
        lblBox.setAlignment(Pos.BASELINE_LEFT);
        hBox.getChildren().add(lblBox);
        // A null list is passed for a new answer, and the file box starts from the parent object
        // and the ATTFILES attribute.
        List<FileData> fileDatas = requestAnswer != null ? requestAnswer.getFileDatas() : null;
        fileBox = new RequestFileBox(answerBox.getObj(), fileDatas, fileAttribute, 486, objType);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(fileBox));
        vBox.getChildren().add(hBox);

        // ------------------------- stamp--------------------
        hBox = ComponentUtil.createHBox();
        // The stamp row and stampBox are built only when the request type defines STAMP. Existing
        // stamps come from the answer's post marks map, or null for a new answer.
        if (objType.getAttributeBySystemName("STAMP") != null) {
            lblBox = ComponentUtil.createLabel("Конверты/марки:", 180);
            lblBox.setAlignment(Pos.BASELINE_LEFT);
            hBox.getChildren().add(lblBox);
            Map<Long, Dictionary> stamps = requestAnswer != null ? requestAnswer.getPostMarks() : null;
            stampBox = new StampBox(stamps);
            hBox.getChildren().add(ComponentUtil.createColumnVBox(stampBox));
            vBox.getChildren().add(hBox);
        }

        // Chooses the organisation dictionary type name: ORGANIZATIONS if the server has it,
        // otherwise ORG. Both the combo and the address lookups use the same name.
        String organizationName = KaisaServer.getObjectTypeBySystemName("ORGANIZATIONS") != null ? "ORGANIZATIONS" : "ORG";
        // Recipient rows exist only when the request type has REPLYR. getRequestAnswer repeats
        // this check before reading dcbOrg and dcbUser.
        if (objType.getAttributeBySystemName("REPLYR") != null) {

            //адресат- выбор из справочника физ.лицо
            hBox = ComponentUtil.createHBox();
            hBox.setMinHeight(40);
            hBox.getChildren().add(ComponentUtil.createLabel("Получатель ответа - физ. лицо:", 180));
            dcbUser = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("RESEACHER"));
            ComponentUtil.setNodeWidth(dcbUser, 740);
            hBox.getChildren().add(ComponentUtil.createColumnVBox(dcbUser));
            vBox.getChildren().add(hBox);

            //адресат-выбор из справочника юр.лицо
            hBox = ComponentUtil.createHBox();
            hBox.setMinHeight(40);
            hBox.getChildren().add(ComponentUtil.createLabel("Получатель ответа - юр. лицо:", 180));
            dcbOrg = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName(organizationName));
            ComponentUtil.setNodeWidth(dcbOrg, 740);
            // This local handler shadows the deleteEvent field. It clears the chosen
            // organisation's ID and text and empties the address combo.
            EventHandler<ActionEvent> deleteEvent = event -> {
                dcbOrg.setDictionaryID(null);
                dcbOrg.setText("");
                orgAnswAddr.setItems(null);
                orgAnswAddr.setValue(null);
            };
            ButtonUtil.buildButton("Text-11.png", deleteEvent);
            hBox.getChildren().add(dcbOrg);
            vBox.getChildren().add(hBox);

            // выбор адреса из справочника юр.лиц
            if (KaisaServer.getObjectTypeBySystemName(organizationName).getAttributeBySystemName("ADDRESS").getGroup() != null) {
                orgAnswAddr = new ComboBox<>();
                ComponentUtil.setNodeWidth(orgAnswAddr, 740);
                hBox = ComponentUtil.createHBox();
                hBox.getChildren().add(ComponentUtil.createLabel("Адрес получателя юр. лица:", 180));
                HBox hbCombobox = new HBox(2);
                hbCombobox.getChildren().addAll(ComponentUtil.createColumnVBox(orgAnswAddr));
                hBox.getChildren().addAll(hbCombobox);
                vBox.getChildren().add(hBox);

                // Enabled only while dcbOrg holds a dictionary ID greater than 0. A null or 0 ID
                // leaves it disabled.
                orgAnswAddr.disableProperty().bind(dcbOrg.dictionaryIDProperty().greaterThan(0).not());
                // The NOINDEXFL attribute (group null) is attached as user data to the combo.
                orgAnswAddr.setUserData(objType.getAttributeBySystemNameAndGroup("NOINDEXFL", null));
                // Определяем Listener на изменение значения поля получателя - юр. лица
                dcbAnswOrganizationChangeListener = (ChangeListener<Number>) (observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        orgAnswAddr.setItems(FXCollections.observableArrayList(
                                requestService.getAddr(KaisaServer.getObjectTypeBySystemName(organizationName),
                                        newValue.longValue())));
                        orgAnswAddr.getSelectionModel().select(0);
                    } else {
                        orgAnswAddr.setItems(null);
                    }
                    orgAnswAddr.setValue(null);
                };
                // Добавляем Listener для поля получателя - юр. лица
                dcbOrg.dictionaryIDProperty().addListener(new WeakChangeListener<>(dcbAnswOrganizationChangeListener));
            }
        }

        // Second source of the desired delivery way: the DELIVERYWAYST dictionary value of the
        // parent's object. It runs before the requestAnswer block, so a stored send type there
        // overrides it.
        if (objType.getAttributeBySystemName("DELIVERYWAYST") != null && // второй способ определения желаеиого получения результата
                (answerBox.getObj().getValue(objType.getAttributeBySystemName("DELIVERYWAYST").getId())) != null) {
            dcbDeliveryType.setDictionaryID(((Dictionary) answerBox.getObj().
                    getValue(objType.getAttributeBySystemName("DELIVERYWAYST").getId())).getId());
            dcbDeliveryType.setText(((Dictionary) answerBox.getObj().
                    getValue(objType.getAttributeBySystemName("DELIVERYWAYST").getId())).getName());
        }

        // Filling from an existing answer. serial is set only here, so a new pane keeps a null
        // serial.
        if (requestAnswer != null) {
            serial = requestAnswer.getSerial();
            dcbResult.setText(requestAnswer.getResultName());
            dcbResult.setDictionaryID(requestAnswer.getResultId());
            // A stored send type wins. Without one, the DESIREDWAY attribute value of the parent's
            // object is used if the attribute exists and has a value.
            if (requestAnswer.getSendTypeId() != null) {
                dcbDeliveryType.setText(requestAnswer.getSendTypeName());
                dcbDeliveryType.setDictionaryID(requestAnswer.getSendTypeId());
            } else { //1-й способ определения желаемого способа получения ответа
                if (answerDesiredWayAttribute != null) {
                    AttributeValue value = (AttributeValue) answerBox.getObj().getAttributeValues().get(answerDesiredWayAttribute.getId());
                    if(value != null) {
                        dcbDeliveryType.setText(value.getDictionary().getName());
                        dcbDeliveryType.setDictionaryID(value.getDictionary().getId());
                    }
                }
            }
            tfAnswerNumber.setText(requestAnswer.getOutgoingNumber());
            dpAnswerDate.setValue(requestAnswer.getOutgoingDate());
            dpSendDate.setValue(requestAnswer.getSendDate());

            taAnswer.setText(requestAnswer.getText());
            taComment.setText(requestAnswer.getComment());
            // Builds an address from the stored organisation address and index and selects it in
            // the combo. This happens only when an address is stored and the combo exists.
            RQAddress save = new RQAddress();
            save.setAddr(requestAnswer.getTargetOrgAddr());
            save.setIndex(requestAnswer.getTargetOrgIndex());
            if (save.getAddr() != null && orgAnswAddr != null) {
                orgAnswAddr.getSelectionModel().select(save);
            }
            // Only the organisation's text is restored here, not its dictionary ID, so the
            // listener that loads addresses is not fired by this line.
            if (requestAnswer.getTargetOrg() != null) {
                dcbOrg.setText(requestAnswer.getTargetOrg());
            }

            if (requestAnswer.getTargetUser() != null) {
                dcbUser.setText(requestAnswer.getTargetUser());
            }
        }

        // заполняем поля получателя ответа на запрос атрибутами корреспондента, это при добавлении нового ответа (не редактирование уже существующего!)
        if (objType.getAttributeBySystemName("REPLYR") != null &&
                (requestAnswer == null || requestAnswer.getSerial() < 0)) {
            // Setting the dictionary ID fires the weak listener, which loads addresses and then
            // nulls the value. The explicit reload and select(0) below restore a selected first
            // address afterwards.
            if (answerBox.getObj().getValue(objType.getAttributeBySystemName("REPLYR").getId()) != null) {
                dcbOrg.setDictionaryID(((Dictionary) answerBox.getObj().getValue(objType.getAttributeBySystemName("REPLYR").getId())).getId());
                dcbOrg.setText(((Dictionary) answerBox.getObj().getValue(objType.getAttributeBySystemName("REPLYR").getId())).getName());
                // устанавливаем адрес организации
                if (orgAnswAddr != null) {
                    orgAnswAddr.setItems(FXCollections.observableArrayList(
                            requestService.getAddr(KaisaServer.getObjectTypeBySystemName(organizationName),
                                    dcbOrg.getDictionaryID())));
                    orgAnswAddr.getSelectionModel().select(0);
                }
            }

            // Copies the REPLYRESEARCH person, if the parent's object has one, into the person
            // combo with both its ID and its name.
            if (answerBox.getObj().getValue(objType.getAttributeBySystemName("REPLYRESEARCH").getId()) != null) {
                dcbUser.setDictionaryID(((Dictionary) answerBox.getObj().getValue(objType.getAttributeBySystemName("REPLYRESEARCH").getId())).getId());
                dcbUser.setText(((Dictionary) answerBox.getObj().getValue(objType.getAttributeBySystemName("REPLYRESEARCH").getId())).getName());
            }

            // The preferred address comes from the object's NOINDEXFL and INDEXFL string values
            // (group null) and is selected after the list is loaded above.
            RQAddress save = new RQAddress();
            save.setAddr(answerBox.getObj().getStringValue(objType.getAttributeBySystemNameAndGroup("NOINDEXFL", null).getId()));
            save.setIndex(answerBox.getObj().getStringValue(objType.getAttributeBySystemNameAndGroup("INDEXFL", null).getId()));
            if (save.getAddr() != null && orgAnswAddr != null) {
                orgAnswAddr.getSelectionModel().select(save);
            }
        }

    }

    public int getNumber() {
        return number.get();
    }

    public IntegerProperty numberProperty() {
        return number;
    }

    public void setNumber(int number) {
        this.number.set(number);
    }

    /**
     * Builds a new RequestAnswer from the current widget state on every call; nothing is cached.
     * The delete handler calls it even after the pane has left the box, which still works because
     * the widgets keep their values.
     */
    public RequestAnswer getRequestAnswer() {
        RequestAnswer requestAnswer = new RequestAnswer();
        requestAnswer.setNumber(getNumber());
        requestAnswer.setSerial(serial);
        requestAnswer.setResultName(dcbResult.getText());
        requestAnswer.setResultId(dcbResult.getDictionaryID());
        requestAnswer.setSendTypeName(dcbDeliveryType.getText());
        requestAnswer.setSendTypeId(dcbDeliveryType.getDictionaryID());
        requestAnswer.setOutgoingNumber(tfAnswerNumber.getText());
        requestAnswer.setOutgoingDate(dpAnswerDate.getValue());
        requestAnswer.setSendDate(dpSendDate.getValue());
        requestAnswer.setText(taAnswer.getText());
        requestAnswer.setComment(taComment.getText());
        if (objType.getAttributeBySystemName("REPLYR") != null) {
            // cправочник юр.лиц
            requestAnswer.setTargetOrg(dcbOrg.getText());
            // The organisation address is stored only when an organisation name is non-empty and
            // the address combo exists. With no selection, both address and index are stored as
            // null.
            if (requestAnswer.getTargetOrg() != null && !requestAnswer.getTargetOrg().isEmpty() && orgAnswAddr != null) {
                requestAnswer.setTargetOrgAddr(orgAnswAddr.getValue() != null ? orgAnswAddr.getValue().getAddr() : null);
                requestAnswer.setTargetOrgIndex(orgAnswAddr.getValue() != null ? orgAnswAddr.getValue().getIndex() : null);
            }

            //  справочник физ.лиц
            requestAnswer.setTargetUser(dcbUser.getText());
            // For a chosen person (ID > 0) the full object is fetched from the server to read
            // HOMEADDRESS and PINDEX from the RESEACHER type. Any exception is printed and those
            // two fields stay unset, but the answer is still returned.
            if (dcbUser.getDictionaryID() != null && dcbUser.getDictionaryID() > 0) {
                try {
                    Obj user = KaisaServer.getObject(dcbUser.getDictionaryID(), null);
                    requestAnswer.setTargetUserAddr(user.getStringValue(KaisaServer.getObjectTypeBySystemName("RESEACHER").getAttributeBySystemName("HOMEADDRESS").getId()));
                    requestAnswer.setTargetUserIndex(user.getStringValue(KaisaServer.getObjectTypeBySystemName("RESEACHER").getAttributeBySystemName("PINDEX").getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //файлы
        requestAnswer.setFileDatas(fileBox.getFileDatas());
        requestAnswer.setRemoveFileDatas(fileBox.getRemoveData());
        requestAnswer.setRemoveDBFileDatas(fileBox.getRemoveDBData());

        // stamp
        if (stampBox != null) {
            // Stamps and removed stamps are sent only when the stamp row exists. Otherwise the
            // answer's stamp fields are left untouched.
            requestAnswer.setPostMarks(stampBox.getSaveValue());
            requestAnswer.setRemovePostMarks(stampBox.getRemoved());
        }
        return requestAnswer;
    }

    /**
     * Makes the answer read-only by disabling the main fields and the delete button. It also
     * delegates to the file box and, when present, the stamp box.
     */
    public void disableFields() {
        dcbResult.setDisable(true);
        dcbDeliveryType.setDisable(true);
        dpAnswerDate.setDisable(true);
        tfAnswerNumber.setDisable(true);
        dpSendDate.setDisable(true);
        taAnswer.setDisable(true);
        taComment.setDisable(true);
        btnDelete.setDisable(true);
        fileBox.disableFields();
        if (stampBox != null) {
            stampBox.disableFields();
        }

    }

    /**
     * Gives the owner direct access to the file box, beyond what getRequestAnswer copies out.
     */
    public RequestFileBox getFileBox() {
        return fileBox;
    }
}

/*
 * Builds the payment section of a request form and keeps it in step with the accrual linked to the
 * request. The rows are two date pickers and a preferential-request flag tied to request
 * attributes, an accrual combobox with pick, clear and create buttons, a read-only payment
 * combobox, and a status combobox with a clear button. Controls that carry an Attribute in their
 * user data are gathered in controls so the caller can map them against the request object. The
 * constructor fills the payment and status fields from the request's accrual. save() goes the
 * other way: it links the shown payment to the chosen accrual and stores the status on that
 * accrual.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.functions.FunctionsExtension;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestPaymentPane extends VBox {

    private static Logger log = LogManager.getLogger(RequestPaymentPane.class);

    /**
     * Supplies the request's object type for attribute lookups and the request object whose
     * accrual value drives loadPayment and loadStatus.
     */
    private final RequestPaneController controller;

    /**
     * Список элементов, которые будут отображаться в экраннои форме.
     */
    private List<Node> controls = new ArrayList<>();

    private List<Node> moneyControls = new ArrayList<>();

    /**
     * Тип объекта.
     */
    private final ObjType objType;

    private DatePicker dpPrepaymentDate;

    private DatePicker dpFullPrepaymentDate;

    private CheckBox cbPreferentialRequest;

    /**
     * Every handler built for this pane's buttons is appended here.
     */
    private List<EventHandler<ActionEvent>> handlers = new ArrayList<>();

    /**
     * Accrual picker whose user data is the request type's MONEY attribute; its selected id is the
     * object that saveStatus updates and the value savePayment writes.
     */
    private DictionaryCombobox dcbMoney;
    /**
     * Read-only payment picker that is not in controls; only loadPayment fills it, and savePayment
     * reads its id.
     */
    private DictionaryCombobox dcbPayment;
    /**
     * Status picker whose user data is the money type's STATE attribute rather than a request
     * attribute.
     */
    private DictionaryCombobox dcbStatus;

    /** Тип объекта, который разворачивает линкованный справочник Доходы */
    private final ObjType moneyObjType;
    /** Тип объекта, который разворачивает линкованный справочник Платежи */
    private final ObjType paymentsObjType;

    public RequestPaymentPane(RequestPaneController controller) {
        super(10);

        setPadding(new Insets(5, 0, 0, 0));

        this.controller = controller;
        objType = controller.getObjType();

        // Both types are resolved before the boxes are built, because createPaymentBox reads
        // attributes from them.
        moneyObjType = KaisaServer.getObjectTypeBySystemName("MONEY");
        paymentsObjType = KaisaServer.getObjectTypeBySystemName("PAYMENTS");

        // The boxes assign dcbMoney, dcbPayment and dcbStatus, so they must exist before loadData
        // reads them.
        getChildren().addAll(createMainBox(), createCheckBox(), createPaymentBox());
        loadData();
    }

    /**
     * Создание формы с датами предоплаты, и полной оплаты.
     * @return vBox.
     */
    private VBox createMainBox() {
        VBox vBox = ComponentUtil.createDataVBox();

        HBox hBox = ComponentUtil.createHBox();
        hBox.getChildren().add(ComponentUtil.createLabel("Дата предоплаты", 150.0));

        // Создание DatePicker-а для ввода дат.
        dpPrepaymentDate = DatePickerFactory.create();
        ComponentUtil.setNodeWidth(dpPrepaymentDate, 150);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(dpPrepaymentDate));
        // User data links each picker to a request attribute (PREPAYMENT here, PAYMENTD below), so
        // the mapping code can match control to attribute.
        dpPrepaymentDate.setUserData(objType.getAttributeBySystemName("PREPAYMENT"));
        controls.add(dpPrepaymentDate);
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        hBox.getChildren().add(ComponentUtil.createLabel("Дата полной оплаты", 150.0));

        // Создание DatePicker-а для ввода дат.
        dpFullPrepaymentDate = DatePickerFactory.create();
        ComponentUtil.setNodeWidth(dpFullPrepaymentDate, 150);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(dpFullPrepaymentDate));
        dpFullPrepaymentDate.setUserData(objType.getAttributeBySystemName("PAYMENTD"));
        controls.add(dpFullPrepaymentDate);
        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Создание формы с флагом - Льготный запрос.
     * @return vBox.
     */
    private VBox createCheckBox() {
        VBox vBox = ComponentUtil.createDataVBox();

        HBox hBox = ComponentUtil.createHBox();
        cbPreferentialRequest = new CheckBox("Льготный запрос");
        cbPreferentialRequest.setUserData(objType.getAttributeBySystemName("PRIVILEGEATTRIBUTE"));
        controls.add(cbPreferentialRequest);

        hBox.getChildren().addAll(cbPreferentialRequest);
        vBox.getChildren().add(hBox);

        return vBox;
    }

    private VBox createPaymentBox() {
        VBox vBox = ComponentUtil.createDataVBox();

        // addCombobox builds the whole accrual row and returns the combobox so it can be tagged
        // and registered.
        dcbMoney = addCombobox(vBox, "Начисление", moneyObjType);
        dcbMoney.setUserData(objType.getAttributeBySystemName("MONEY"));

        controls.add(dcbMoney);

        HBox hBox = ComponentUtil.createHBox();
        hBox.getChildren().add(ComponentUtil.createLabel("Платеж", 100.0));

        dcbPayment = new DictionaryCombobox(paymentsObjType);
        // The payment can't be typed or picked here; it only shows what loadPayment found.
        dcbPayment.getTextField().setEditable(false);
        CssUtil.addAttributeColor(dcbPayment, "LightGray");
        ComponentUtil.setNodeWidth(dcbPayment, 520.0);

        hBox.getChildren().add(dcbPayment);
        dcbPayment.setUserData(paymentsObjType.getAttributeBySystemName("MONEY"));
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        // Empty row with a minimum height that acts as a vertical gap before the status row.
        hBox.setMinHeight(20.0);
        vBox.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        hBox.getChildren().add(ComponentUtil.createLabel("Статус", 100.0));
        dcbStatus = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("MSTATES"));
        ComponentUtil.setNodeWidth(dcbStatus, 250.0);
        dcbStatus.getTextField().setEditable(false);
        CssUtil.addAttributeColor(dcbStatus, "LightGray");
        dcbStatus.setUserData(moneyObjType.getAttributeBySystemName("STATE"));

        controls.add(dcbStatus);

        HBox cbHbox = new HBox(2.0);

        EventHandler<ActionEvent> deleteEvent = (event) -> {
            dcbStatus.setDictionaryID(null);
            dcbStatus.setText("");
        };
        handlers.add(deleteEvent);
        Button btnDelete = ButtonUtil.buildButton("Text-11.png", deleteEvent);

        hBox.getChildren().add(btnDelete);

        cbHbox.getChildren().addAll(dcbStatus, btnDelete);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(cbHbox));

        vBox.getChildren().add(hBox);

        return vBox;
    }

    /**
     * Adds a labelled row to vBox with a combobox of dObjType and three buttons: pick from a
     * dictionary dialog, clear, and create a new object; returns the combobox.
     */
    private DictionaryCombobox addCombobox(VBox vBox, String text, ObjType dObjType) {
        HBox hBox = ComponentUtil.createHBox();
        hBox.getChildren().add(ComponentUtil.createLabel(text, 100.0));

        DictionaryCombobox combobox = new DictionaryCombobox(dObjType);

        ComponentUtil.setNodeWidth(combobox, 520.0);

        EventHandler<ActionEvent> openEvent = (event) -> {
            DictionaryDialog dlg = new DictionaryDialog(dObjType).build();
            HashMap<Long, Object> res = dlg.getResult();
            if (res != null) {
                // Only the first entry of the dialog's result map is used: its value becomes the
                // shown name and its key the dictionary id.
                combobox.setText((String) res.values().iterator().next());
                combobox.setDictionaryID((Long)res.keySet().iterator().next());
            }
        };
        handlers.add(openEvent);
        Button btnOpen = ButtonUtil.buildButton("Files-99.png", openEvent);

        EventHandler<ActionEvent> deleteEvent = (event) -> {
            combobox.setDictionaryID(null);
            combobox.setText("");
        };
        handlers.add(deleteEvent);
        Button btnDelete = ButtonUtil.buildButton("Text-11.png", deleteEvent);

        EventHandler<ActionEvent> addEvent = (event) -> {
            try {
                // The Add button always opens a MoneyCreatePane, whatever dObjType is; showAndWait
                // blocks until the window closes, then the created object, if any, is selected.
                WindowData window = new WindowBuilder(new MoneyCreatePane(), "Создание начисления").build();
                window.showAndWait();
                CreatePane createPane = (CreatePane) window.getStagePane();
                if (createPane.getRes() != null) {
                    combobox.setText(createPane.getRes().getName());
                    combobox.setDictionaryID(createPane.getRes().getId());
                }
            } catch (Exception e) {
                log.error("Ошибка создания окна: ", e);
                // The error dialog is posted with runLater so it opens after the current event
                // finishes.
                Platform.runLater(() -> Dialogs.showError(14, e));
            }
        };
        handlers.add(addEvent);
        Button btnAdd = ButtonUtil.buildTextButton("Добавить", addEvent);

        HBox hbCombobox = new HBox(2.0);
        hbCombobox.getChildren().addAll(ComponentUtil.createColumnVBox(combobox), btnOpen, btnDelete, btnAdd);

        hBox.getChildren().addAll(hbCombobox);

        vBox.getChildren().add(hBox);

        return combobox;
    }

    private void loadData() {
        if (dcbMoney == null) {
            return;
        }
        // Both loaders read the request object's accrual value; any exception from either shows
        // one warning and leaves the fields as they are.
        try {
            loadPayment();
            loadStatus();
        } catch (Exception e ) {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), "Ошибка получения объекта!");
            log.error("Ошибка получения объекта: ", e);
        }
    }

    private void loadStatus() {
        // Follows request → accrual → state: reads the accrual Dictionary from the request by the
        // MONEY attribute id, fetches the full accrual object from the server, and reads its STATE
        // value. If any step yields null, the status field stays empty.
        Optional.ofNullable((Attribute)dcbMoney.getUserData())
                .map(Attribute::getId)
                .map(moneyId -> (Dictionary) controller.getObj().getValue(moneyId))
                .map(FunctionsExtension.wrap(dictionary -> KaisaServer.getObject(dictionary.getId(), null)))
                .map(moneyObj -> (Dictionary) moneyObj.getValue(moneyObjType.getAttributeBySystemName("STATE").getId()))
                .ifPresent(moneyState -> {
                    dcbStatus.setText(moneyState.getName());
                    dcbStatus.setDictionaryID(moneyState.getId());
                });
    }

    private void loadPayment() {
        // Finds the first payment linked to the request's accrual. Each relation header of the
        // accrual is checked, the first whose object type is the payments type is taken, all
        // objects of that relation are fetched (range 0 to Integer.MAX_VALUE), and element 0 is
        // shown. With no accrual, no such relation or an empty list, the field stays empty.
        Optional.ofNullable((Attribute)dcbMoney.getUserData())
                .map(Attribute::getId)
                .map(moneyId -> (Dictionary) controller.getObj().getValue(moneyId))
                .map(Dictionary::getId)
                .flatMap(FunctionsExtension.wrap(moneyObjId ->
                        KaisaServer.getRelationHeaderList(moneyObjId, null, null).stream()
                                .filter(relationHeader -> relationHeader.getObjectTypeId().equals(paymentsObjType.getId()))
                                .findFirst()
                                .map(FunctionsExtension.wrap(relationHeader -> (ArrayList<Obj>)KaisaServer.getRelationObjectsList(moneyObjId, relationHeader.getRelationId(), 0, Integer.MAX_VALUE, null, null)))
                                .filter(objList -> !objList.isEmpty())
                                .map(obj -> obj.get(0))
                ))
                .ifPresent(obj -> {
                    dcbPayment.setText(obj.getName());
                    dcbPayment.setDictionaryID(obj.getId());
                });
    }

    void save() {
        try {
            // The payment is saved before the status; if fetching the payment throws, saveStatus
            // is skipped. The catch only sees errors from the synchronous fetches, because the
            // saves themselves run as tasks whose errors are reported by saveObj.
            savePayment();
            saveStatus();
        } catch (Exception e ) {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), "Ошибка получения объекта!");
            log.error("Ошибка получения объекта: ", e);
        }
    }

    private void saveStatus() throws Exception {
        // Both null and 0 count as "no accrual chosen", and then nothing is written.
        if (dcbMoney.getDictionaryID() != null && dcbMoney.getDictionaryID() != 0) {
            Obj obj = KaisaServer.getObject(dcbMoney.getDictionaryID(), null);
            obj.setValue(moneyObjType.getAttributeBySystemName("STATE").getId(),
                    ComponentUtil.getAttributeValueFromComponent(dcbStatus));
            saveObj(obj);
        }
    }

    private void savePayment() throws Exception {
        // Re-links the chosen payment to the accrual now selected in dcbMoney by writing the
        // payments type's MONEY attribute.
        if (dcbPayment.getDictionaryID() != 0) {
            Obj obj = KaisaServer.getObject(dcbPayment.getDictionaryID(), null);
            obj.setValue(paymentsObjType.getAttributeBySystemName("MONEY").getId(),
                    ComponentUtil.getAttributeValueFromComponent(dcbMoney));
            saveObj(obj);
        }
    }

    private void saveObj(Obj obj) {
        // Saves the object off the calling method through a Task run by Loader, so save() returns
        // before the server replies. Any failure is carried as the task message and shown by
        // succeeded().
        Task<Void> task = new Task<Void>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                }
            }

            @Override
            protected Void call() {
                try {
                    Result result = KaisaServer.saveObject(obj);
                    // A non-blank server error text takes priority; otherwise a result of null, -1
                    // or 0 is treated as a failed save and given a generic message.
                    if (result.getErrorMessage() != null && ! result.getErrorMessage().trim().isEmpty()) {
                        updateMessage(result.getErrorMessage());
                    } else if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                        updateMessage("Ошибка сохранения объекта!");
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
     * Получить список элементов формы для мапирования.
     * @return controls.
     */
    public List<Node> getControls() {
        return controls;
    }
}

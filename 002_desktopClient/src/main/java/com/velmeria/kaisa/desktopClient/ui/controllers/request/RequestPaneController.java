/*
 * Drives the window for a request object of type RQ. init picks one of four layouts from the
 * command's "type" value and fills the request, answer and optional payment tabs with panes that
 * receive this controller. It then installs a matching button bar. The panes call back here for
 * the shared object, its type, the wait overlay and the unsaved draft objects, while the button
 * handlers hand saving, executing, signing and executor changes to those panes. Serials in
 * notSavedImageSerials are blanked out of the object on cancel in the answer and edit layouts, and
 * on window close in the answer layout.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.service.SignService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.HttpUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.functions.FunctionsExtension;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.collections4.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestPaneController extends AbstractController implements AdvancePaneController {

    private static Logger log = LogManager.getLogger(RequestPaneController.class);

    @FXML
    public BorderPane bpMain;
    @FXML
    public HBox hbButton;
    @FXML
    public Tab tRequest;
    @FXML
    public Tab tPayment;
    @FXML
    public Tab tAnswer;
    @FXML
    public TabPane tabPane;
    @FXML
    public WaitPane wpMain;

    private AppEngine appEngine;
    private ObjectService objectService;
    /**
     * The request being shown, taken from the command in init. The attribute reads, the
     * request-kind checks and deleteFileAttribute all go through it.
     */
    private Obj obj;
    private Command command;

    private ObjType objType;

    private RequestPane requestPane;
    /**
     * Stays empty when the server has no MONEY object type. Every save, execute and load path
     * reaches it through ifPresent, so a missing payment type just skips the payment controls.
     */
    private Optional<RequestPaymentPane> requestPaymentPane = Optional.empty();
    private RequestAnswerPane requestAnswerPane;

    /**
     * Each handler is installed through a WeakEventHandler, which holds it only weakly. Keeping
     * the lambda in a field gives it a strong reference for the controller's lifetime, so the
     * button keeps working. A local variable could let the handler be collected. The
     * create*Buttons methods reuse several of these fields, so the last builder called owns them.
     */
    private EventHandler<ActionEvent> printEvent;
    private EventHandler<ActionEvent> saveEvent;
    private EventHandler<ActionEvent> requestChangeExecutorEvent;
    private EventHandler<ActionEvent> executeEvent;
    private EventHandler<ActionEvent> changeExecutorEvent;
    private EventHandler<ActionEvent> signEvent;
    private EventHandler<ActionEvent> answerEvent;
    private EventHandler<ActionEvent> cancelEvent;

    // объект для настройки параметров(например исполнитель) без сохранения
    private Obj preSaveObj;
    // объект для настройки параметров без сохранения при создании нового обращения/перехода с других панелей
    private Obj requestObj;
    // данные по файлам, полученных от перехода из других модулей
    private List<FileData> requestFileDatas;
    // нужно ли отображать кнопку "На исполнение"
    private boolean showExecuteButton;
    /**
     * Mutable list shared with the panes through its getter and setter. deleteFileAttribute treats
     * every serial in it as an attachment row to wipe from obj.
     */
    private List<Long> notSavedImageSerials = new ArrayList<>();

    /**
     * Must run after the FXML fields are injected. The answer layout also needs wpMain to already
     * sit in a scene with a window, because it registers a close handler through
     * getScene().getWindow().
     */
    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        // All later attribute lookups go through this type by system name. If the server has no RQ
        // type, or lacks one of those attributes, they fail with a null dereference.
        objType = KaisaServer.getObjectTypeBySystemName("RQ");
        wpMain.setMaxHeight(height);
        wpMain.setMaxWidth(width);

        this.command = command;
        this.obj = command.getObj();
        appEngine = AppEngine.getInstance();
        objectService = appEngine.getObjectService();
        String number = obj.getStringValue(objType.getAttributeBySystemName("INTERNALNUMB").getId());
        String date = obj.getStringValue(objType.getAttributeBySystemName("RQDAT").getId());
        String lastState = obj.getStringValue(objType.getAttributeBySystemName("LASTORDERSTATE").getId());
        // Fallback labels for the window title only. An empty state shows as "Черновик" and an
        // empty executor shows as "Не назначен"; obj itself is not changed.
        if (StringUtils.isEmpty(lastState)) lastState = "Черновик";
        String executor = obj.getStringValue(objType.getAttributeBySystemName("EMPLOEE").getId());
        if (StringUtils.isEmpty(executor)) executor = "Не назначен";

        // With newRQ=true (any letter case), requestObj is the command's object itself and
        // params[0], when given, is cast to the list of files handed in from another module.
        // Otherwise requestObj is a fresh Obj that carries obj's id and the RQ type id, used to
        // hold settings without saving.
        if (command.getValue() != null && command.getValue().containsKey("newRQ") &&
                command.getValue().get("newRQ").equalsIgnoreCase("true")) {
            this.requestObj = command.getObj();

            if (params.length > 0 && params[0] != null)
                this.requestFileDatas = (List<FileData>) params[0];
        } else {
            this.requestObj = new Obj(obj.getId(), null, KaisaData.language.getId(),
                    objType.getId(), true);
        }


        // The execute button shows unless the command's value map contains the noShowExecuteButton
        // key. Only the key's presence matters: a value of "false" still hides it. A null map
        // shows the button.
        this.showExecuteButton = command.getValue() == null ||
                command.getValue().containsKey("noShowExecuteButton") == false;

        String firstText;
        // Picks the layout from the "type" value, ignoring case. "answer" opens the answer tab for
        // editing with a read-only request. "show" makes both tabs read-only. "showAnswer" leaves
        // both editable with the edit buttons. Any other value, or none, shows only the request
        // tab and disables the answer tab.
        if (command.getValue() != null && command.getValue().containsKey("type") &&
                command.getValue().get("type").equalsIgnoreCase("answer")) {

            tAnswer.setContent(new RequestAnswerPane(this));

            requestAnswerPane = new RequestAnswerPane(this);
            ScrollPane scrollPane = new ScrollPane(requestAnswerPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);

            tAnswer.setContent(scrollPane);
            tabPane.getSelectionModel().select(tAnswer);

            requestPane = new RequestPane(this);
            scrollPane = new ScrollPane(requestPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            tRequest.setContent(scrollPane);

            // In the answer layout the request is read-only, and the bottom bar is built before
            // the close handler. That way a window close, like Cancel, blanks out unsaved image
            // serials through deleteFileAttribute.
            requestPane.disableFields();
            bpMain.setBottom(createBottomComponent());
            wpMain.getScene().getWindow().setOnCloseRequest(event -> deleteFileAttribute());
            addRequestPaymentPane();
            firstText = "Отв. на запрос №";
        } else if (command.getValue() != null && command.getValue().containsKey("type") &&
                command.getValue().get("type").equalsIgnoreCase("show")) {

            tAnswer.setContent(new RequestAnswerPane(this));

            requestAnswerPane = new RequestAnswerPane(this);
            ScrollPane scrollPane = new ScrollPane(requestAnswerPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);

            tAnswer.setContent(scrollPane);

            requestAnswerPane.disableFields();

            requestPane = new RequestPane(this);
            scrollPane = new ScrollPane(requestPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            tRequest.setContent(scrollPane);

            requestPane.disableFields();
            bpMain.setBottom(createShowButtons());
            addRequestPaymentPane();
            firstText = "Запрос №";
        } else if (command.getValue() != null && command.getValue().containsKey("type") &&
                command.getValue().get("type").equalsIgnoreCase("showAnswer")) {
            tAnswer.setContent(new RequestAnswerPane(this));

            requestAnswerPane = new RequestAnswerPane(this);
            ScrollPane scrollPane = new ScrollPane(requestAnswerPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            tAnswer.setContent(scrollPane);

            requestPane = new RequestPane(this);
            scrollPane = new ScrollPane(requestPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);

            tRequest.setContent(scrollPane);
            bpMain.setBottom(createEditButtons());
            addRequestPaymentPane();
            firstText = "Запрос №";
        } else {
            requestPane = new RequestPane(this);
            ScrollPane scrollPane = new ScrollPane(requestPane);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            tRequest.setContent(scrollPane);
            tAnswer.setDisable(true);
            bpMain.setBottom(createRequestButtons());
            addRequestPaymentPane();
            firstText = "Запрос №";
        }


        // The title is set only for a stored object (non-null id) or a new request passed in with
        // newRQ=true. For example, an object with number 15 from a date D in state "Черновик" gets
        // "Запрос №15 от D | Состояние: Черновик | Исп.: Не назначен". Otherwise the window keeps
        // its existing title.
        if (obj.getId() != null || (command.getValue() != null && command.getValue().containsKey("newRQ") &&
                command.getValue().get("newRQ").equalsIgnoreCase("true")))
            window.getStage().setTitle(firstText + number + " от " + date +
                    " | Состояние: " + lastState + " | Исп.: " + executor);

        // Runs after every pane exists, so that the payment controls can be handed to requestPane
        // before it loads.
        loadData();
        setText();
    }

    /**
     * Builds the answer layout's bottom area: an optional bold notice above the answer buttons.
     * The notice appears only for PFR, MFC or EPGU requests. When several checks match, the later
     * one wins; a request that is both PFR and EPGU is labelled "ЕПГУ".
     */
    private Node createBottomComponent() {
        VBox vbBottom = new VBox();
        vbBottom.setAlignment(Pos.CENTER);
        vbBottom.setPadding(new Insets(10, 0, 0, 0));

        String requestName = null;
        if (isPFRRequest()) requestName = "ПФР";
        if (isMFCRequest()) requestName = "МФЦ";
        if (isEPGURequest()) requestName = "ЕПГУ";

        if (StringUtils.isNotEmpty(requestName)) {
            Label label = new Label("Ответ на запрос из " + requestName + " будет подписан электронной подписью после " +
                    "нажатия на кнопку \"Ответ готов\"");
            label.setWrapText(true);
            label.setStyle("-fx-font-weight: bold;");
            VBox vBox = new VBox(label);
            // Sets the notice's minimum width to wpMain's width at the time this runs.
            vBox.setMinWidth(getWpMain().getWidth());
            vBox.setAlignment(Pos.CENTER);
            VBox.setVgrow(vBox, Priority.ALWAYS);
            vbBottom.getChildren().addAll(vBox);
        }

        vbBottom.getChildren().addAll(createAnswerButtons());
        return vbBottom;
    }

    /**
     * Creates the payment pane only when a MONEY type exists. The tab is disabled in either case.
     * cbPaymentChanged is the only place shown here that enables it again.
     */
    private void addRequestPaymentPane() {
        if (KaisaServer.getObjectTypeBySystemName("MONEY") != null) {
            requestPaymentPane = Optional.of(new RequestPaymentPane(this));
            ScrollPane scrollPane = new ScrollPane(requestPaymentPane.get());
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            tPayment.setContent(scrollPane);
        }

        tPayment.setDisable(true);
    }

    /**
     * The report id comes from the "rqReportID" application property. If that property is missing
     * or not numeric, Long.parseLong throws when the button is pressed. The report is run for a
     * list holding only obj, or an empty list when obj is null.
     */
    private Button createPrintButton() {
        Button btnPrint = new Button("Печать");
        printEvent = event -> {
            List<Obj> selectedObjs = new ArrayList<>();
            if (obj != null)
                selectedObjs.add(obj);

            ReportInfo reportInfo = new ReportInfo(
                    Long.parseLong(SettingsUtil.getApplicationProperty("rqReportID")),
                    objType.getId(), "rq", 1, 38, null);

            Loader.showReport(reportInfo, null, null,
                    Loader.createReportParams(reportInfo, objType, null,
                            selectedObjs, null, null), null);
        };
        btnPrint.setOnAction(new WeakEventHandler<>(printEvent));
        ComponentUtil.setNodeWidth(btnPrint, 170);
        return btnPrint;
    }

    /**
     * Button bar for the plain request layout, in this order: print, save, change executor, the
     * optional execute button, prepare answer, cancel.
     */
    private HBox createRequestButtons() {
        HBox hbButtons = new HBox(10);
        HBox.setHgrow(hbButtons, Priority.ALWAYS);
        hbButtons.setAlignment(Pos.CENTER);
        hbButtons.setPadding(new Insets(10, 0, 0, 0));

        Button btnSaveDraft = new Button("Сохранить запрос");
        // The payment pane's controls are added to requestPane and the payment pane saves before
        // requestPane.save runs. The execute and answer handlers below repeat the same steps
        // before their own call.
        saveEvent = event -> {
            requestPaymentPane.ifPresent(p -> {
                requestPane.addControls(p.getControls());
                p.save();
            });
            requestPane.save(event);
        };
        btnSaveDraft.setOnAction(new WeakEventHandler<>(saveEvent));
        btnSaveDraft.setDefaultButton(true);
        ComponentUtil.setNodeWidth(btnSaveDraft, 170);

        Button btnChangeExecutor = new Button("Сменить исполнителя");
        // The change-executor button starts disabled when the request has no EMPLOEE value. It is
        // not enabled again anywhere in this class.
        btnChangeExecutor.setDisable(Objects.isNull(obj.getValue(objType.getAttributeBySystemName("EMPLOEE").getId())));
        requestChangeExecutorEvent = event -> {
            // call builds the executor choices in the background. succeeded runs on the JavaFX
            // thread, as Task specifies, so it can open the modal ExecutorPane window. A null
            // result opens nothing.
            Task<ExecutorPaneData> task = new WaitPaneTask<ExecutorPaneData>(getWpMain()) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (this.getValue() != null) {
                        try {
                            WindowData window = new WindowBuilder(new ExecutorPane(this.getValue()), "Выбор исполнителя")
                                    .build();

                            ExecutorPane executorPane = (ExecutorPane) window.getStagePane();
                            window.showAndWait();

                            // A chosen executor goes only into preSaveObj, which is created on
                            // first use with no id. obj is not changed and nothing is saved here,
                            // so the choice takes effect only if the panes read preSaveObj later.
                            if (executorPane.getRes() != null) {
                                if (preSaveObj == null)
                                    preSaveObj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);

                                preSaveObj.setValue(objType.getAttributeBySystemName("EMPLOEE").getId(), objectService.objectToDictionary(executorPane.getRes()));
                            }
                        } catch (IOException e) {
                            log.error("Ошибка открытия окна исполнителя: ", e);
                            Dialogs.showError(14, e);
                        }
                    }
                }

                @Override
                protected ExecutorPaneData call() {
                    return appEngine.getRequestService().preparedExecutorPaneData();
                }
            };
            Loader.execute(task);


        };

        btnChangeExecutor.setOnAction(new WeakEventHandler<>(requestChangeExecutorEvent));
        ComponentUtil.setNodeWidth(btnChangeExecutor, 170);

        Button btnExecute = new Button("На исполнение");
        executeEvent = event -> {
            requestPaymentPane.ifPresent(p -> {
                requestPane.addControls(p.getControls());
                p.save();
            });
            requestPane.execute(event, false);
        };
        btnExecute.setOnAction(new WeakEventHandler<>(executeEvent));
        ComponentUtil.setNodeWidth(btnExecute, 170);

        Button btnAnswer = new Button("Подготовить ответ");
        // With the execute button shown, "Подготовить ответ" executes the request with its flag
        // set to true. Without it, the button calls createAnswer on the request pane instead.
        if (showExecuteButton) {

            answerEvent = event -> {
                requestPaymentPane.ifPresent(p -> {
                    requestPane.addControls(p.getControls());
                    p.save();
                });
                requestPane.execute(event, true);
            };
        } else {
            answerEvent = event -> {
                requestPaymentPane.ifPresent(p -> {
                    requestPane.addControls(p.getControls());
                    p.save();
                });
                requestPane.createAnswer(event);
            };
        }
        btnAnswer.setOnAction(new WeakEventHandler<>(answerEvent));
        ComponentUtil.setNodeWidth(btnAnswer, 170);

        Button btnCancel = new Button("Отмена");
        cancelEvent = this::close;
        btnCancel.setOnAction(new WeakEventHandler<>(cancelEvent));
        ComponentUtil.setNodeWidth(btnCancel, 170);

        hbButtons.getChildren().addAll(createPrintButton(), btnSaveDraft, btnChangeExecutor);

        if (showExecuteButton)
            hbButtons.getChildren().addAll(btnExecute);

        hbButtons.getChildren().addAll(btnAnswer, btnCancel);
        return hbButtons;
    }

    /**
     * Button bar for the answer layout: save draft, change executor, the sign button (only when
     * SignService.checkCryptoPro() returns true), answer ready, cancel. Save, executor and sign go
     * straight to requestAnswerPane.
     */
    private VBox createAnswerButtons() {
        VBox vbButtons = new VBox(5);
        vbButtons.setPadding(new Insets(10, 0, 0, 0));

        HBox hbButtons = new HBox(10);
        HBox.setHgrow(hbButtons, Priority.ALWAYS);
        hbButtons.setAlignment(Pos.CENTER);

        double btnWidth = 180.0;
        Button btnSaveDraft = new Button("Сохранить черновик");
        saveEvent = event -> requestAnswerPane.save(event);
        btnSaveDraft.setOnAction(new WeakEventHandler<>(saveEvent));
        btnSaveDraft.setDefaultButton(true);
        ComponentUtil.setNodeWidth(btnSaveDraft, btnWidth);

        Button btnChangeExecutor = new Button("Сменить исполнителя");
        changeExecutorEvent = event -> requestAnswerPane.changeExecutor(event);
        btnChangeExecutor.setOnAction(new WeakEventHandler<>(changeExecutorEvent));
        ComponentUtil.setNodeWidth(btnChangeExecutor, btnWidth);

        hbButtons.getChildren().addAll(btnSaveDraft, btnChangeExecutor);

        if (SignService.checkCryptoPro()) {
            Button btnSign = new Button("Подписать ЭП");
            signEvent = event -> requestAnswerPane.sign(event);
            btnSign.setOnAction(new WeakEventHandler<>(signEvent));
            ComponentUtil.setNodeWidth(btnSign, btnWidth);

            hbButtons.getChildren().addAll(btnSign);
        }

        Button btnAnswer = new Button("Ответ готов");
        answerEvent = event -> {

            // Guards that stop before any saving. PFR and EPGU answers need at least one attached
            // file. MFC answers need files that requestAnswerPane says can be stamped; per the
            // warning text, that means jpg or pdf.
            if ((isPFRRequest() || isEPGURequest()) && !requestAnswerPane.isAnswerFiles()) {
                Dialogs.showWarning("Ошибка", "К ответу не прикреплен ни один скан-образ");
                return;
            }

            if (isMFCRequest() && !requestAnswerPane.canAnswerFilesBeStamped()) {
                Dialogs.showWarning("", "Прикрепленные к ответу файлы должны быть в формате jpg или pdf");
                return;
            }

            // For PFR, MFC and EPGU requests the chain is: save files, check signatures, then
            // execute, or sign and recheck first. Each step runs in the callback of the one
            // before, so execute never runs before the files are saved and the check has passed.
            // Other requests execute at once.
            if (isPFRRequest() || isMFCRequest() || isEPGURequest()) {
                requestAnswerPane.saveFiles(aBoolean -> {
                    if (aBoolean) {
                        requestAnswerPane.checkSigns(resultIsOk -> {
                            if (resultIsOk) {
                                requestAnswerPane.execute(event);
                            } else {
                                requestAnswerPane.signAllFilesData(event, fileData -> {
                                    // Local signing is used when the main controller does not
                                    // print PFR documents in the browser and the SignService check
                                    // passes. The files are signed here, then signatures are
                                    // checked again, and execute runs only if that recheck
                                    // succeeds.
                                    if (!(Loader.getMainController()).isPfrPrintInBrowser() && SignService.checkCryptoPro()) {
                                        SignService.sign(fileData);
                                        requestAnswerPane.checkSigns(isFilesSigned -> {
                                            if (isFilesSigned) {
                                                requestAnswerPane.execute(event);
                                            } else {
                                                //мы не можем понять подписан ли файл в ЭД
                                                Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "signFileInBrowserErrorTitle"),
                                                        MessageUtil.getMessage("signStageMessages", "signFileInBrowserErrorMessage"));
                                            }
                                        });

                                    } else {
                                        // Browser signing: every file's serial becomes text and is
                                        // sent to the server's signFile page in links.
                                        List<String> filenames = fileData
                                                .stream()
                                                .map(fsd -> fsd.getSerial().toString())
                                                .collect(Collectors.toList());


                                        // Object id, attribute, extension, storage and type for
                                        // every link come from the first file alone. The callback
                                        // therefore relies on fileData having at least one entry.
                                        FileSignData fileSignData = fileData.get(0);
                                        if (isMFCRequest() && SettingsUtil.setStampOnTheFile(fileSignData.getAttributeId())) {

                                            // A null or zero storage id on the file is replaced by
                                            // one looked up from the server by object, attribute
                                            // and serial.
                                            Long storageId = (fileSignData.getStorageId() != null && fileSignData.getStorageId() != 0) ?
                                                    fileSignData.getStorageId() :
                                                    KaisaServer.getStorageId(fileSignData.getObjId(), fileSignData.getAttributeId(), fileSignData.getSerial());

                                            // Serials are split into groups of at most 100, and
                                            // each group opens its own link. With 250 files that
                                            // gives three links of 100, 100 and 50 serials. A
                                            // group such as 12 and 13 becomes "12/13", is
                                            // URL-encoded as UTF-8 to "12%2F13" and then
                                            // Base64-encoded into the data parameter. baseUrl is
                                            // the server URL from its last '/' on, so a URL ending
                                            // in "/app" gives "/app".
                                            ListUtils.partition(filenames, 100).stream()
                                                    .map(list -> String.join("/", list))
                                                    .map(FunctionsExtension.wrap(names -> String.format("%s/signFile?oid=%s&at=%s&data=%s&baseUrl=%s&stamp=%s&ext=%s&storage=%s&objTypeId=%s&userId=%s",
                                                            SessionService.getServerUrl(), fileSignData.getObjId(), fileSignData.getAttributeId(),
                                                            Base64.getEncoder().encodeToString(URLEncoder.encode(names, StandardCharsets.UTF_8.name()).getBytes()),
                                                            SessionService.getServerUrl().substring(SessionService.getServerUrl().lastIndexOf('/')),
                                                            true, fileSignData.getExt(), storageId, fileSignData.getObjTypeId(), Loader.getUser().getId())))
                                                    .forEach(HttpUtil::openLink);
                                        } else {
                                            ListUtils.partition(filenames, 100).stream()
                                                    .map(list -> String.join("/", list))
                                                    .map(FunctionsExtension.wrap(names -> String.format("%s/signFile?oid=%s&at=%s&data=%s&baseUrl=%s&userId=%s",
                                                            SessionService.getServerUrl(), fileSignData.getObjId(), fileSignData.getAttributeId(),
                                                            Base64.getEncoder().encodeToString(URLEncoder.encode(names, StandardCharsets.UTF_8.name()).getBytes()),
                                                            SessionService.getServerUrl().substring(SessionService.getServerUrl().lastIndexOf('/')), Loader.getUser().getId())))
                                                    .forEach(HttpUtil::openLink);
                                        }
                                        // The user is told to finish signing in the browser.
                                        // Signatures are checked again only when showInfo returns
                                        // 2; any other result leaves the answer not executed and
                                        // closes nothing.
                                        int res = Dialogs.showInfo(MessageUtil.getMessage("signStageMessages", "signFileInBrowserTitle"),
                                                MessageUtil.getMessage("signStageMessages", "signFileInBrowserMessage"));
                                        if (res == 2) {
                                            requestAnswerPane.checkSigns(isFilesSigned -> {
                                                if (isFilesSigned) {
                                                    requestAnswerPane.execute(event);
                                                } else {
                                                    //мы не можем понять подписан ли файл в ЭД
                                                    Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "signFileInBrowserErrorTitle"),
                                                            MessageUtil.getMessage("signStageMessages", "signFileInBrowserErrorMessage"));
                                                }
                                            });
                                        }
                                    }
                                });

                            }
                        });
                    } else {
                        // Reached when saving the answer files reports failure; nothing is signed
                        // or executed.
                        Dialogs.showError(36, new Throwable());
                    }
                });

            } else {
                requestAnswerPane.execute(event);
            }
        };
        btnAnswer.setOnAction(new WeakEventHandler<>(answerEvent));
        ComponentUtil.setNodeWidth(btnAnswer, btnWidth);

        Button btnCancel = new Button("Отмена");
        // Cancel here closes the window first, then blanks out unsaved image serials and saves
        // obj.
        cancelEvent = this::closeWithDelete;
        btnCancel.setOnAction(new WeakEventHandler<>(cancelEvent));
        ComponentUtil.setNodeWidth(btnCancel, btnWidth);

        hbButtons.getChildren().addAll(btnAnswer, btnCancel);
        vbButtons.getChildren().addAll(hbButtons);
        return vbButtons;
    }

    /**
     * Button bar for the showAnswer layout. It matches the answer bar without the "Ответ готов"
     * button, so this layout can save, change the executor and sign, but never executes.
     */
    private VBox createEditButtons() {
        VBox vbButtons = new VBox(5);
        vbButtons.setPadding(new Insets(10, 0, 0, 0));

        HBox hbButtons = new HBox(10);
        HBox.setHgrow(hbButtons, Priority.ALWAYS);
        hbButtons.setAlignment(Pos.CENTER);

        double btnWidth = 180.0;
        Button btnSaveDraft = new Button("Сохранить");
        saveEvent = event -> requestAnswerPane.save(event);
        btnSaveDraft.setOnAction(new WeakEventHandler<>(saveEvent));
        btnSaveDraft.setDefaultButton(true);
        ComponentUtil.setNodeWidth(btnSaveDraft, btnWidth);

        Button btnChangeExecutor = new Button("Сменить исполнителя");
        changeExecutorEvent = event -> requestAnswerPane.changeExecutor(event);
        btnChangeExecutor.setOnAction(new WeakEventHandler<>(changeExecutorEvent));
        ComponentUtil.setNodeWidth(btnChangeExecutor, btnWidth);

        hbButtons.getChildren().addAll(btnSaveDraft, btnChangeExecutor);

        if (SignService.checkCryptoPro()) {
            Button btnSign = new Button("Подписать ЭП");

            signEvent = event -> requestAnswerPane.sign(event);
            btnSign.setOnAction(new WeakEventHandler<>(signEvent));
            ComponentUtil.setNodeWidth(btnSign, btnWidth);

            hbButtons.getChildren().addAll(btnSign);
        }

        Button btnCancel = new Button("Отмена");
        cancelEvent = this::closeWithDelete;
        btnCancel.setOnAction(new WeakEventHandler<>(cancelEvent));
        ComponentUtil.setNodeWidth(btnCancel, btnWidth);

        hbButtons.getChildren().addAll(btnCancel);
        vbButtons.getChildren().addAll(hbButtons);
        return vbButtons;
    }

    /**
     * Button bar for the read-only show layout: print and close only, right-aligned. Close here
     * does not remove unsaved image serials.
     */
    private VBox createShowButtons() {
        VBox vbButtons = new VBox(5);
        vbButtons.setPadding(new Insets(10, 0, 0, 0));

        HBox hbButtons = new HBox(10);
        HBox.setHgrow(hbButtons, Priority.ALWAYS);
        hbButtons.setAlignment(Pos.BASELINE_RIGHT);

        double btnWidth = 180.0;
        Button btnCancel = new Button("Закрыть");
        cancelEvent = this::close;
        btnCancel.setOnAction(new WeakEventHandler<>(cancelEvent));
        ComponentUtil.setNodeWidth(btnCancel, btnWidth);

        hbButtons.getChildren().addAll(createPrintButton(), btnCancel);
        vbButtons.getChildren().addAll(hbButtons);
        return vbButtons;
    }

    /**
     * requestPane is null only if init has not built a layout. Otherwise the payment controls are
     * attached first so requestPane holds them when it loads.
     */
    private void loadData() {
        if (requestPane != null) {
            requestPaymentPane.ifPresent(p -> requestPane.addControls(p.getControls()));
            requestPane.loadData();
        }
    }

    /**
     * Builds a fixed, non-collapsible block with a file label, a text field of the given width and
     * two buttons. No handlers are attached to the buttons in this method.
     */
    public TitledPane createFilePane(double width) {
        HBox hbFile = new HBox(5);

        TitledPane titledPane = new TitledPane("Копия документа №1", hbFile);
        titledPane.setCollapsible(false);

        //File
        hbFile.getChildren().add(ComponentUtil.createLabel("Файл", 50));
        TextField tfFile = new TextField();
        ComponentUtil.setNodeWidth(tfFile, width);
        hbFile.getChildren().add(ComponentUtil.createColumnVBox(tfFile));
        hbFile.getChildren().add(ComponentUtil.createColumnVBox(new Button("Загрузить")));
        hbFile.getChildren().add(ComponentUtil.createColumnVBox(new Button("Добавить")));

        return titledPane;
    }

    @Override
    public void setText() {

    }

    @Override
    public void showWait() {
        wpMain.showWait();
    }

    @Override
    public void hideWait() {
        wpMain.hideWait();
    }

    public ObjType getObjType() {
        return objType;
    }

    public Obj getObj() {
        return obj;
    }

    public WaitPane getWpMain() {
        return wpMain;
    }

    public Obj getPreSaveObj() {
        return preSaveObj;
    }

    public void setPreSaveObj(Obj preSaveObj) {
        this.preSaveObj = preSaveObj;
    }

    public Obj getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(Obj requestObj) {
        this.requestObj = requestObj;
    }

    public List<FileData> getRequestFileDatas() {
        return requestFileDatas;
    }

    public boolean isShowExecuteButton() {
        return showExecuteButton;
    }

    /**
     * Called with the new state of a payment checkbox; the payment tab is enabled exactly when
     * that value is true. A null Boolean would fail on unboxing.
     */
    public void cbPaymentChanged(Boolean newValue) {
        tPayment.setDisable(!newValue);
    }

    public List<Long> getNotSavedImageSerials() {
        return notSavedImageSerials;
    }

    public void setNotSavedImageSerials(List<Long> notSavedImageSerials) {
        this.notSavedImageSerials = notSavedImageSerials;
    }

    public void closeWithDelete(ActionEvent actionEvent) {
        super.close(actionEvent);
        deleteFileAttribute();
    }

    /**
     * For each unsaved serial, sets every attribute in ATTFILES's group to null at that serial,
     * then saves obj once. For example, serials 3 and 5 with a two-attribute group make four
     * setValue calls and one save. An empty list does nothing and skips the save. A failed save is
     * only logged, so the window still closes.
     */
    private void deleteFileAttribute() {
        if (!notSavedImageSerials.isEmpty()) {
            Attribute fileAttribute = objType.getAttributeBySystemName("ATTFILES");
            List<Attribute> fileAttributes = ObjTypeUtil.getAttributesByGroup(objType, fileAttribute.getGroup().getSystemName());
            notSavedImageSerials.forEach(s -> {
                for (Attribute a : fileAttributes) {
                    obj.setValue(a.getId(), fileAttribute.getGroup().getId(), s, null);
                }
            });
            try {
                KaisaServer.saveObject(obj);
            } catch (Exception e) {
                log.error("Не удалось сохранить объект", e);
            }
        }
    }

    /**
     * These checks decide the notice text and the answer-ready flow. A request counts as PFR or
     * MFC when its ORGPFR or NUMBMFC attribute has any non-null value.
     */
    private boolean isPFRRequest() {
        return obj.getValue(objType.getAttributeBySystemName("ORGPFR").getId()) != null;
    }

    private boolean isMFCRequest() {
        return obj.getValue(objType.getAttributeBySystemName("NUMBMFC").getId()) != null;
    }

    /**
     * EPGU needs two things: a non-null NUMBPGU, and a RECEIPTS dictionary value whose name,
     * lower-cased, contains "епгу". For example, a name in capitals still matches, while a missing
     * receipts value or an empty name gives false.
     */
    private boolean isEPGURequest() {
        if (obj.getValue(objType.getAttributeBySystemName("NUMBPGU").getId()) == null)
            return false;

        Dictionary receipts = (Dictionary) obj.getValue(objType.getAttributeBySystemName("RECEIPTS").getId());
        if (receipts == null)
            return false;

        String receiptsName = receipts.getName();
        return StringUtils.isNotEmpty(receiptsName) && receiptsName.toLowerCase().contains("епгу");
    }
}

/*
 * Reads a PST mail archive chosen by the user, groups its messages into table rows by folder
 * display name and delivery year, and imports the rows the user checks as objects on the Kaisa
 * server. init builds the table and handlers first, and it must run before anything else.
 * changeFile stores the file, and processFile walks it in a background task through processFolder
 * and getData to fill datas. doImport then runs a second task that passes each checked message to
 * saveObject, which resolves persons, numbers the object per storage unit and uploads attachments.
 * The tasks share datas, numberMap, fileCounter and the ImportPSTCache singleton, which supplies
 * object types, attributes and roles.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.importpst;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextArea;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.controllers.importpst.cache.ImportPSTCache;
import com.velmeria.kaisa.desktopClient.ui.controllers.importpst.model.PSTFolderData;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.cell.DictionaryCell;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Контроллер панели импорта данных из pst файла
 */
public class ImportPSTController extends AbstractController implements AdvancePaneController {
    private static Logger log = LogManager.getLogger(ImportPSTController.class);

    @FXML
    public WaitPane wpMain;
    @FXML
    public LocalizationTextArea taLog;
    @FXML
    public LocalizationTextField tfFile;
    @FXML
    public Button btnFile;
    @FXML
    public Label lblFile;
    @FXML
    public Button btnImport;
    @FXML
    public Button btnCancel;
    @FXML
    public Button btnProcess;

    @FXML
    public ProgressBar pbWork;

    /**
     * One row per pair of folder name and delivery year, filled from datas after each processing
     * pass.
     */
    @FXML
    public TableView<PSTFolderData> tvData;

    @FXML
    public Label lblCreate;
    @FXML
    public Label lblProgressCount;
    @FXML
    public Label lblFrom;
    @FXML
    public Label lblProgressAll;

    /**
     * Localized texts for labels, column headers, warnings and log lines.
     */
    private ResourceBundle rb = MessageUtil.getResourceBundle("importPSTMessages");

    /**
     * Number of messages saved successfully in the current import, shown through a binding on
     * lblProgressCount.
     */
    private IntegerProperty count;
    /**
     * Total number of messages in the checked rows, shown on lblProgressAll and used as the
     * progress denominator.
     */
    private IntegerProperty all;

    private TableColumn<PSTFolderData, String> colFolderName;
    private TableColumn<PSTFolderData, Integer> colYear;
    private TableColumn<PSTFolderData, Integer> colCount;
    private TableColumn<PSTFolderData, Dictionary> colObject;
    private TableColumn<PSTFolderData, Boolean> colCheck;

    private WindowData window;
    private File file;
    /**
     * Rebuilt from scratch by each processFile run and then read by doImport; it is null until the
     * first run.
     */
    private List<PSTFolderData> datas;
    /**
     * Matches an X.500-style address, where group 1 is the OU value and group 2 is the last CN
     * value. For example, "/O=ORG/OU=UNIT/CN=RECIPIENTS/CN=USER" becomes "user@unit" in setPerson.
     * Only letters and dots are accepted inside each part.
     */
    private Pattern pattern = Pattern.compile("\\/O=[A-Z.]+\\/OU=([A-Z.]+)\\/CN=[A-Z.]+\\/CN=([A-Z.]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Incremented once per attachment and never reset by this controller, so it gives each
     * attachment in the session a distinct serial and fallback name.
     */
    private Long fileCounter = 0l;
    private ImportPSTCache cache;

    //region Handlers
    private EventHandler<ActionEvent> btnFileHandler;
    /**
     * Handlers are kept in fields because WeakEventHandler and WeakChangeListener hold them only
     * weakly; a lambda with no strong reference could be collected, and the button would stop
     * reacting.
     */
    private EventHandler<ActionEvent> btnProcessHandler;
    private EventHandler<ActionEvent> btnCancelHandler;
    private ChangeListener<Number> taLogWidthChangeListener;
    //endregion

    //region Fields

    private Map<Long, Integer> numberMap = new HashMap<>();

    //endregion Fields

    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        this.window = window;
        //Инициализируем кеш
        cache = ImportPSTCache.getInstance();
        //Сбрасываем прогресс
        pbWork.setProgress(0.0);
        //Добавляем обработчики
        btnFileHandler = event -> changeFile();
        // Wrapped weakly, while the field above keeps the lambda reachable for as long as the
        // controller lives.
        btnFile.setOnAction(new WeakEventHandler<>(btnFileHandler));
        btnProcessHandler = event -> processFile();
        btnProcess.setOnAction(new WeakEventHandler<>(btnProcessHandler));
        // Columns are built in code and added to the table further down; their header texts come
        // later from setText, so setText has to run after this block.
        colFolderName = new TableColumn<>();
        colFolderName.setMinWidth(250);
        colFolderName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colFolderName.setCellFactory(TextFieldTableCell.forTableColumn());
        colFolderName.setSortable(false);
        colFolderName.setEditable(false);
        colYear = new TableColumn<>();
        colYear.setMinWidth(100);
        colYear.setCellValueFactory(new PropertyValueFactory<>("year"));
        // A year of null or 0 is shown as the "not set" text, which matches how getData groups
        // messages that have no delivery time.
        colYear.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                return object != null && object != 0 ? object.toString() : rb.getString("notSetText");
            }

            @Override
            public Integer fromString(String string) {
                return string != null ? Integer.parseInt(string) : 0;
            }
        }));
        colYear.setSortable(false);
        colYear.setEditable(false);
        colCount = new TableColumn<>();
        colCount.setMinWidth(100);
        colCount.setCellValueFactory(new PropertyValueFactory<>("count"));
        colCount.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                return object != null && object != 0 ? object.toString() : "0";
            }

            @Override
            public Integer fromString(String string) {
                return string != null ? Integer.parseInt(string) : 0;
            }
        }));
        colCount.setSortable(false);
        colCount.setEditable(Boolean.FALSE);
        colCheck = new TableColumn<>();
        colCheck.setMinWidth(200);
        // The check column is the flag doImport filters on; only rows ticked here are imported.
        colCheck.setCellValueFactory(new PropertyValueFactory<>("check"));
        colCheck.setCellFactory(CheckBoxTableCell.forTableColumn(colCheck));
        colCheck.setSortable(false);
        colObject = new TableColumn<>();
        colObject.setMinWidth(250);
        colObject.setCellValueFactory(new PropertyValueFactory<>("object"));
        // The chosen value is limited to objects of type "DOCUMENTS". saveObject writes it as the
        // unit attribute, and it is also the key for numbering.
        colObject.setCellFactory(column -> new DictionaryCell<>(KaisaServer.getObjectTypeBySystemName("DOCUMENTS")));
        colObject.setSortable(false);
        tvData.getColumns().addAll(colFolderName, colYear, colCount, colObject, colCheck);
        // Keeps the progress bar as wide as the log area; the line below sets the starting width,
        // since the listener fires only on later changes.
        taLogWidthChangeListener = (observable, oldValue, newValue) -> pbWork.setPrefWidth(newValue.doubleValue());
        taLog.widthProperty().addListener(new WeakChangeListener<>(taLogWidthChangeListener));
        pbWork.setPrefWidth(taLog.getWidth());
        count = new SimpleIntegerProperty(0);
        all = new SimpleIntegerProperty(0);
        // Bound once here; later code changes only count and all, and the labels follow.
        lblProgressCount.textProperty().bind(count.asString());
        lblProgressAll.textProperty().bind(all.asString());
        setText();
    }

    /**
     * Выбор файла
     */
    private void changeFile() {
        // The text field is updated only when the dialog returns a file.
        file = FileChooserUtil.showOpenDialog(window.getStage());
        if (file != null) {
            tfFile.setText(file.getAbsolutePath());
        }
    }

    /**
     * Обработка файла
     */
    private void processFile() {
        // The processing task is tied to wpMain. Because call catches PST and IO errors and still
        // returns, the task succeeds even after a read error and shows whatever rows were gathered
        // before it.
        WaitPaneTask<Boolean> task = new WaitPaneTask<Boolean>(wpMain) {

            @Override
            protected void succeeded() {
                super.succeeded();
                // Copies datas into a new observable list, and import becomes available only after
                // a processing pass.
                tvData.setItems(FXCollections.observableArrayList(datas));
                btnImport.setDisable(false);
            }

            @Override
            protected Boolean call() throws Exception {
                try {
                    datas = new ArrayList<>();
                    PSTFile pstFile = new PSTFile(file);
                    processFolder(pstFile.getRootFolder());
                } catch (PSTException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * Обрабатывает папку письма.
     * Рекурсивно вызывает у себя же обработку дочерний папок.
     *
     * @param folder папка с письмами
     */
    private void processFolder(PSTFolder folder) throws PSTException, IOException {
        // Depth-first walk that handles all child folders before the folder's own messages.
        if (folder.hasSubfolders()) {
            Vector<PSTFolder> childFolders = folder.getSubFolders();
            for (PSTFolder childFolder : childFolders) {
                processFolder(childFolder);
            }
        }

        if (folder.getContentCount() > 0) {
            // getNextChild moves an internal cursor through the folder and returns null after the
            // last child, which ends the loop.
            PSTMessage email = (PSTMessage) folder.getNextChild();
            while (email != null) {
                Integer year = null;
                // A message without a delivery time keeps year null and lands in the row with no
                // year.
                if (email.getMessageDeliveryTime() != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(email.getMessageDeliveryTime());
                    year = calendar.get(Calendar.YEAR);
                }
                // Rows are keyed only by display name and year. For example, two folders named
                // "Inbox" in different branches, both holding 2020 mail, share one row.
                getData(folder.getDisplayName(), year).addMessage(email);
                email = (PSTMessage) folder.getNextChild();
            }
        }
    }


    /**
     * Возвращает объект обработки папки
     *
     * @param name имя
     * @param year год
     */
    private PSTFolderData getData(String name, Integer year) {
        // Linear scan with a case-insensitive name match. A stored year of 0 matches a null year,
        // and a positive stored year matches only an equal year. Without a match, a new row is
        // appended.
        for (PSTFolderData data : datas) {
            if (data.getName().equalsIgnoreCase(name) &&
                    ((data.getYear() == 0 && year == null) || (data.getYear() > 0 && year != null && data.getYear() == year))) {
                return data;
            }
        }
        PSTFolderData data = new PSTFolderData(name, year);
        datas.add(data);
        return data;
    }


    /**
     * Выполняет выгрузку данных в систему
     */
    public void doImport() {
        // Validation order: nothing checked gives a warning, a checked row without a document
        // gives a different warning, and a missing object type in the cache makes the method do
        // nothing.
        if (datas.stream().noneMatch(PSTFolderData::isCheck)) {
            Platform.runLater(() -> Dialogs.showWarning("", rb.getString("notCheckText")));
        } else if (datas.stream().anyMatch(data -> data.isCheck() && data.getObject() == null)) {
            Platform.runLater(() -> Dialogs.showWarning("", rb.getString("notSetDocumentText")));
        } else if (cache.getObjType() != null) {
            // For example, checked rows holding 3 and 5 messages give all = 8, so each processed
            // message moves the progress bar by 1/8.
            all.setValue(datas.stream().filter(PSTFolderData::isCheck).mapToInt(data -> data.getMessages().size()).sum());

            Task<Boolean> task = new Task<Boolean>() {
                // Counts every attempted message, failed ones included, so the progress reaches
                // all once the loop ends without cancellation.
                private Integer taskCount = 0;

                // Unbinds the controls bound before the start so they can be set directly again,
                // then turns the cancel button into a close button.
                private void finish() {
                    btnImport.disableProperty().unbind();
                    taLog.textProperty().unbind();
                    pbWork.progressProperty().unbind();
                    btnFile.disableProperty().unbind();
                    btnProcess.disableProperty().unbind();

                    btnCancel.setText(rb.getString("btnClose"));
                    // Replaces the cancel handler in the same field, so the cancelling lambda
                    // loses its strong reference.
                    btnCancelHandler = event -> close(event);
                    btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
                }

                @Override
                protected void failed() {
                    super.failed();
                    finish();
                }

                @Override
                protected void cancelled() {
                    super.cancelled();
                    finish();
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    finish();
                }

                @Override
                protected Boolean call() throws Exception {
                    datas.stream().filter(PSTFolderData::isCheck).forEach(data -> {
                        // Messages in each row are processed newest first, and messages without a
                        // delivery time go last; numbers are handed out in this order.
                        data.getMessages().stream().sorted(Comparator.comparing(PSTMessage::getMessageDeliveryTime, Comparator.nullsLast(Comparator.reverseOrder()))).forEach(message -> {
                            // Checked per message, so after cancellation the remaining messages
                            // are skipped while the streams finish iterating.
                            if (!isCancelled()) {
                                try {
                                    Result result = saveObject(data, message);
                                    if (result.isSuccess()) {
                                        // The property is bound to a label, so the increment runs
                                        // on the FX thread.
                                        Platform.runLater(() -> count.setValue(count.get() + 1));
                                        updateText(rb.getString("createObjectText") + " " + result.getResult() + ".");
                                    } else {
                                        updateText(rb.getString("createObjectErrorText"));
                                    }
                                } catch (Exception e) {
                                    updateText(rb.getString("createObjectErrorText"));
                                    log.error("Ошибка импорта pst файла: ", e);
                                    Platform.runLater(() -> Dialogs.showError(32, e));
                                }
                                updateProgress(++taskCount, all.doubleValue());
                            }
                        });
                    });
                    return null;
                }
            };
            // Resets the counters and the log, then ties the buttons' disabled state and the
            // progress bar to the task until finish unbinds them.
            count.setValue(0);
            taLog.setText("");
            btnCancel.setText(rb.getString("btnCancel"));
            btnImport.disableProperty().bind(task.runningProperty());
            btnFile.disableProperty().bind(task.runningProperty());
            btnProcess.disableProperty().bind(task.runningProperty());
            pbWork.setProgress(0.0);
            pbWork.progressProperty().bind(task.progressProperty());

            // While the task runs, the cancel button cancels it instead of closing the pane.
            btnCancelHandler = event -> task.cancel();
            btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
            Loader.execute(task);
        }
    }

    /**
     * Posts to the FX thread, so the background tasks can call it directly.
     */
    private void updateText(String text) {
        Platform.runLater(() -> taLog.appendText(text + "\n"));
    }

    /**
     * Формирование и сохранение в систему объекта
     *
     * @param data    данные с объектом для сохранения
     * @param message данные для сохранения
     * @return результат сохранения
     */
    private Result saveObject(PSTFolderData data, PSTMessage message) throws Exception {
        // The document chosen in the row is non-null here, because doImport refuses checked rows
        // without one.
        updateText(rb.getString("processMessageText") + ": " + message.getSubject());
        Obj obj = KaisaServer.getNewObject(cache.getObjType().getId());
        obj.setValue(cache.getUnitAttribute().getId(), data.getObject());
        // The number is the next value for this storage unit; see getNextNumber.
        obj.setValue(cache.getNumberAttribute().getId(), getNextNumber(data.getObject().getId()));
        // The sender and then each recipient are added as separate grouped entries, each with its
        // own serial from setPerson.
        setPerson(obj, message.getSenderName(), message.getSenderEmailAddress(), cache.getSenderRole());
        int numRecipients = message.getNumberOfRecipients();
        if (numRecipients != 0) {
            for (int i = 0; i < numRecipients; i++) {
                String recipient = message.getRecipient(i).getDisplayName();
                String recipientEmail = message.getRecipient(i).getEmailAddress();
                setPerson(obj, recipient, recipientEmail, cache.getRecipientRole());
            }
        }
        StringBuilder body = new StringBuilder(message.getBody());
        List<FileData> fileDatas = new ArrayList<>();
        for (int i = 0; i < message.getNumberOfAttachments(); i++) {
            PSTMessage embeddedMessage;
            // One level of embedded message is unpacked. Its sender, recipients, subject and text
            // are appended to the body, and its attachments join the same file list as the outer
            // ones.
            if ((embeddedMessage = message.getAttachment(i).getEmbeddedPSTMessage()) != null) {
                body.append("\nВложенное письмо:");
                body.append("\nОтправлено:").append(embeddedMessage.getSenderEmailAddress());
                body.append("\nКому:").append(embeddedMessage.getDisplayTo());
                body.append("\nТема:").append(embeddedMessage.getSubject());
                body.append("\nСодержание:").append(embeddedMessage.getBody());
                for (int j = 0; j < embeddedMessage.getNumberOfAttachments(); j++) {
                    FileData fileData = getAttachmentFileData(embeddedMessage.getAttachment(j));
                    if (fileData != null) {
                        fileDatas.add(fileData);
                    }
                }
            } else {
                FileData fileData = getAttachmentFileData(message.getAttachment(i));
                if (fileData != null) {
                    fileDatas.add(fileData);
                }
            }
        }
        obj.setValue(cache.getSubjectAttribute().getId(), message.getSubject());
        obj.setValue(cache.getBodyAttribute().getId(), body.toString());
        if (message.getMessageDeliveryTime() != null) {
            // The delivery timestamp is reduced to a date in the system default time zone, so a
            // message near midnight can get a different date on machines in other zones.
            obj.setValue(cache.getReceiveDateAttribute().getId(), message.getMessageDeliveryTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
        obj.setValue(cache.getTypeAttribute().getId(), cache.getMailType());
        Result result = KaisaServer.saveObject(obj);
        // Files are uploaded only when the save returns an id other than -1, and each temporary
        // file is deleted after its upload.
        if (result.getResult() != -1) {
            for (FileData fileData : fileDatas) {
                File file = new File(fileData.getPath());
                FileService.saveFile(result.getResult(), fileData.getAttributeId(), fileData.getSerial(),
                        cache.getFileAttribute().getIdStorage() != 0 ? cache.getFileAttribute().getIdStorage() : null, file, obj.getObjTypeId());
                if (file.exists()) {
                    file.delete(); //удалим временный файл
                }
            }
        }
        return result;
    }


    /**
     * Возвращает номер для единицы хранения
     *
     * @param id единицы хранения
     * @return Номер
     */
    private String getNextNumber(Long id) throws Exception {
        // On the first call for a unit, the server is asked for a single object of that unit
        // sorted by number descending, and its number is used as the base. If no object exists,
        // the base is 0. For example, if the highest stored number is "41", calls return "42" and
        // then "43". Later calls use only numberMap, so numbers created elsewhere in the meantime
        // are not seen.
        Integer number = numberMap.get(id);
        if (number == null) {
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(new SearchParam(1l, cache.getUnitAttribute().getId(), 10l, 1l, " ", id));
            ArrayList<SortParam> sortParams = new ArrayList<>();
            sortParams.add(new SortParam(cache.getNumberAttribute().getId(), 1l, "DESC"));
            List<Obj> objs = KaisaServer.getObjectsList(cache.getObjType(), 1, 1, searchParamCollection, sortParams, null, Collections.singletonList(cache.getNumberAttribute().getId()));
            if (objs == null || objs.isEmpty()) {
                number = 0;
            } else {
                number = Integer.parseInt(objs.get(0).getStringValue(cache.getNumberAttribute().getId()));
            }
        }
        numberMap.put(id, ++number);
        return number.toString();
    }

    /**
     * Заполняет данные пользователя
     *
     * @param obj   данные объекта
     * @param name  наименование
     * @param email эл почта
     * @param role  роль пользователя
     */
    private void setPerson(Obj obj, String name, String email, Dictionary role) throws Exception {
        // With an empty email nothing is written: no person, role or email entry.
        if (StringUtils.isNotEmpty(email)) {
            // One serial is shared by the person, role and email values, so they form a single
            // group entry.
            Long serial = ObjUtil.getSerial();
            Matcher matcher = pattern.matcher(email);
            if (matcher.find()) {
                email = (matcher.group(2) + '@' + matcher.group(1)).toLowerCase();
            }
            // Only an address containing "@" gets a linked person. Otherwise the email is replaced
            // with a placeholder text, and the role and email entries are still written.
            if (email.contains("@")) {
                obj.setValue(cache.getPersonAttribute().getId(), cache.getPersonAttribute().getGroup().getId(), serial, getPersonByEmail(name, email));
            } else {
                email = "нераспознанная электронная почта";
            }
            obj.setValue(cache.getRoleAttribute().getId(), cache.getRoleAttribute().getGroup().getId(), serial, role);
            obj.setValue(cache.getEmailAttribute().getId(), cache.getEmailAttribute().getGroup().getId(), serial, email);
        }
    }

    /**
     * Возвращает лицо по эл. почте
     *
     * @param name  наименование
     * @param email эл. почта
     * @return Лицо
     */
    private Dictionary getPersonByEmail(String name, String email) throws Exception {
        // If the name is empty, the email is used instead, so a newly created person always gets a
        // name.
        if (StringUtils.isEmpty(name)) {
            name = email;
        }
        SearchParamCollection spc = new SearchParamCollection();
        spc.addSearchParam(new SearchParam(cache.getPersonEmailAttribute().getId(), 23l, email));
        // The first person whose email attribute matches is reused; otherwise a new person is
        // saved with this name and email. null is returned when that save fails, and the person
        // value is then set to null.
        List<Obj> objs = KaisaServer.getObjectsListCombo(cache.getPersonObjType(), 1, 1, spc, null, null);
        if (objs != null && !objs.isEmpty()) {
            return new Dictionary(objs.get(0).getId(), objs.get(0).getName());
        } else {
            Obj obj = KaisaServer.getNewObject(cache.getPersonObjType().getId());
            obj.setValue(cache.getPersonNameAttribute().getId(), name);
            obj.setValue(cache.getPersonEmailAttribute().getId(), cache.getPersonEmailAttribute().getGroup().getId(), -1l, email);
            Result result = KaisaServer.saveObject(obj);
            if (result.getResult() > 0 && result.isSuccess()) {
                return new Dictionary(result.getResult(), name);
            }
        }
        return null;
    }

    /**
     * Возвращает информацию о файле и сохраняет вложенных файл на диск
     *
     * @param attachment вложенный файл
     * @return информация о файле
     */
    private FileData getAttachmentFileData(PSTAttachment attachment) throws IOException {
        // The name is picked from the long filename, then the short filename, then "unknown" with
        // the counter and ".txt", and is then stripped of directories.
        String filename;
        fileCounter++;
        if (StringUtils.isEmpty(attachment.getLongFilename())) {
            if (StringUtils.isEmpty(attachment.getFilename())) {
                filename = "unknown" + fileCounter + ".txt";
            } else {
                filename = attachment.getFilename();
            }
        } else {
            filename = attachment.getLongFilename();
        }
        filename = getBaseName(filename);
        // Empty, "." and ".." are rejected after stripping. For example, "folder/" strips to ""
        // and becomes "unknown7.txt" when the counter is 7.
        if (StringUtils.isEmpty(filename) || ".".equals(filename) || "..".equals(filename)) {
            filename = "unknown" + fileCounter + ".txt";
        }
        updateText(rb.getString("uploadFileText") + ": " + filename);
        File file = FileService.createTmpFile(filename);
        // Copies in 1 KiB chunks until read returns -1. A copy error is logged and written to the
        // log area, and the FileData is still built and returned.
        try (InputStream is = attachment.getFileInputStream(); FileOutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } catch (IOException | PSTException e) {
            log.error("Ошибка загрузки файла: ", e);
            updateText(rb.getString("loadFileErrorText") + ": " + filename);
        }
        // The counter serves as the file serial, so attachments in one message never share a
        // serial.
        FileData fileData = new FileData(cache.getFileAttribute().getId(), fileCounter, file.getAbsolutePath());
        fileData.setFilename(filename);
        return fileData;
    }

    /**
     * Возвращает имя файла без каталогов
     *
     * @param filename имя файла
     * @return имя файла без каталогов
     */
    private static String getBaseName(String filename) {
        // Takes whatever follows the last '/', '\\' or ':'. For example, "C:\docs\a.pdf" gives
        // "a.pdf" and "C:b.txt" gives "b.txt"; if none of these characters occurs, the index is -1
        // and the whole name is kept.
        int index = Math.max(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')), filename.lastIndexOf(':'));
        return filename.substring(index + 1);
    }

    @Override
    public void setText() {
        lblFile.setText(rb.getString("lblFile"));
        lblFile.setTooltip(ButtonUtil.getTooltip(rb.getString("lblFile")));
        btnProcess.setText(rb.getString("btnProcess"));
        lblCreate.setText(rb.getString("lblCreate"));
        lblFrom.setText(rb.getString("lblFrom"));
        btnImport.setText(rb.getString("btnImport"));
        btnCancel.setText(rb.getString("btnClose"));
        colFolderName.setText(rb.getString("colFolderName"));
        colYear.setText(rb.getString("colYear"));
        colCount.setText(rb.getString("colCount"));
        colObject.setText(rb.getString("colObject"));
        colCheck.setText(rb.getString("colCheck"));
    }

    @Override
    public void showWait() {
        wpMain.showWait();
    }

    @Override
    public void hideWait() {
        wpMain.hideWait();
    }
}

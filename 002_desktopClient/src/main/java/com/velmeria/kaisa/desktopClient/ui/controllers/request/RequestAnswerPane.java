/*
 * Builds a JavaFX pane that edits the answers of a request object and writes them back. The
 * constructor reads the answer-group records into RequestAnswer entries keyed by answer number. It
 * attaches each file record and each optional STAMP record to the entry with the matching number,
 * then hands the list to an AnswerBox. Saving copies the three counter fields and every answer,
 * file and stamp change into the controller's request object; a WaitPaneTask then checks the
 * registration number, saves the object and uploads files. saveFiles can upload files before a
 * later save and sets successSavedFiles, after which saveLogic leaves the file group alone; the
 * signing paths reload the stored object to list its files.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.RequestAnswer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.desktopClient.service.SignService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Pair;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.FileUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A vertical box with a row of three counter fields above an AnswerBox. Edits stay in the
 * AnswerBox's RequestAnswer entries until saveLogic or saveFiles copies them into
 * controller.getRequestObj().
 */
public class RequestAnswerPane extends VBox {
    private static Logger log = LogManager.getLogger(RequestAnswerPane.class);

    private final RequestPaneController controller;
    private final ObjType objType;

    /**
     * Resolved once in the constructor from objType by system name. Only STAMP and POLOTVETAFL are
     * ever checked for null, so every attribute held in these fields is used as if the type
     * defines it.
     */
    private final Attribute fileAttribute;
    private final Attribute fileNumberAttribute;
    private final Attribute answerTypeAttribute;
    private final Attribute deliveryWayAttribute;
    private final Attribute outgoingAttribute;
    private final Attribute outgoingDateAttribute;
    private final Attribute commentAttribute;
    private final Attribute sendDateAttribute;
    private final Attribute outgoingNoteAttribute;
    private final Attribute resultNumbAttribute;
    private final Attribute documentCountAttribute;
    private final Attribute documentGrantedAttribute;
    private final Attribute documentUsedAttribute;

    /**
     * The object as it was when the pane was built. It is read for display, for checkRequired and
     * for its id, while saves write into the controller's request object instead.
     */
    private final Obj obj;
    private final AnswerBox answerBox;

    private final AppEngine appEngine;
    private final ObjectService objectService;
    private final RequestService requestService;
    private final CommandService commandService;

    /**
     * Next number given to answer records that have no stored RESULTNUMB. Stored numbers do not
     * advance it, so a record stored as 1 and an unnumbered record both get key 1, and the later
     * one replaces the earlier in the map.
     */
    private int answerNumber = 1;
    private NumberTextField ntfDocumentCount;
    private NumberTextField ntfDocumentUsed;
    private NumberTextField ntfDocumentGranted;
    /**
     * Set to true only by a successful saveFiles. Once set, saveLogic skips file deletions,
     * file-number tags and uploads, and nulls the file group in the request object. It is read
     * both while the save is built and inside the background call.
     */
    private final AtomicBoolean successSavedFiles = new AtomicBoolean(false);

    /**
     * Expects the controller to already hold its ObjType and Obj; every lookup and record read
     * below runs at once.
     */
    public RequestAnswerPane(RequestPaneController controller) {
        // 10 px spacing between the counter row and the answer box.
        super(10);
        setPadding(new Insets(5, 0, 0, 0));
        this.commandService = CommandService.getInstance();
        this.controller = controller;
        this.objType = controller.getObjType();

        this.obj = controller.getObj();

        this.appEngine = AppEngine.getInstance();
        objectService = appEngine.getObjectService();
        requestService = appEngine.getRequestService();

        documentCountAttribute = objType.getAttributeBySystemName("COUNTDOC");
        documentGrantedAttribute = objType.getAttributeBySystemName("DOCNUM");
        documentUsedAttribute = objType.getAttributeBySystemName("COUNTANSWER");
        fileAttribute = objType.getAttributeBySystemName("ATTFILES");
        fileNumberAttribute = objType.getAttributeBySystemName("ATTRESULTNUMB");
        answerTypeAttribute = objType.getAttributeBySystemName("ANSWERSTYPE");
        deliveryWayAttribute = objType.getAttributeBySystemName("DELIVERYWAYS");
        outgoingAttribute = objType.getAttributeBySystemName("OUTGOING");
        outgoingDateAttribute = objType.getAttributeBySystemName("OUTGOINGDATE");
        sendDateAttribute = objType.getAttributeBySystemName("DDEPARTURE");
        // COMMENT is taken from the same group as ANSWERSTYPE, so ANSWERSTYPE must have a group; a
        // COMMENT attribute in another group is not used.
        commentAttribute = objType.getAttributeBySystemNameAndGroup("COMMENT", answerTypeAttribute.getGroup().getId());
        outgoingNoteAttribute = objType.getAttributeBySystemName("OUTGOINGNOTE");
        resultNumbAttribute = objType.getAttributeBySystemName("RESULTNUMB");

        HBox hBox = ComponentUtil.createHBox();
        hBox.setPadding(new Insets(0, 5, 0, 5));
        hBox.getChildren().add(ComponentUtil.createLabel("Кол-во просмотренных дел:", 200));
        ntfDocumentCount = new NumberTextField();
        ComponentUtil.setNodeWidth(ntfDocumentCount, 90);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(ntfDocumentCount));
        // Each counter field starts with the stored value as text; saveLogic parses the text back
        // to an integer.
        ntfDocumentCount.setText(obj.getStringValue(documentCountAttribute.getId()));
        hBox.getChildren().add(ComponentUtil.createLabel("Кол-во предоставленных документов:", 220));
        ntfDocumentGranted = new NumberTextField();
        ComponentUtil.setNodeWidth(ntfDocumentGranted, 90);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(ntfDocumentGranted));
        ntfDocumentGranted.setText(obj.getStringValue(documentGrantedAttribute.getId()));
        hBox.getChildren().add(ComponentUtil.createLabel("Кол-во использованных дел:", 200));
        ntfDocumentUsed = new NumberTextField();
        ComponentUtil.setNodeWidth(ntfDocumentUsed, 90);
        hBox.getChildren().add(ComponentUtil.createColumnVBox(ntfDocumentUsed));
        ntfDocumentUsed.setText(obj.getStringValue(documentUsedAttribute.getId()));
        getChildren().add(hBox);

        // Keyed by answer number so the file and stamp records below can find their answer. The
        // LinkedHashMap keeps the record iteration order for the AnswerBox list.
        Map<Integer, RequestAnswer> requestAnswers = new LinkedHashMap<>();

        // Each record of the answer group becomes one RequestAnswer; its serial ties the entry
        // back to that record for later writes.
        Map<Long, GroupRecord> groupRecordMap = obj.getGroupRecords(answerTypeAttribute.getGroup().getId());
        groupRecordMap.values().forEach(gr -> {
            RequestAnswer requestAnswer = new RequestAnswer();
            requestAnswer.setSerial(gr.getSerialNum());
            // RESULTNUMB is read as a BigDecimal and truncated to int, so a stored 2 gives key 2.
            // Records without it get 1, 2, … in iteration order.
            if (gr.getValue(resultNumbAttribute.getId()) != null) {
                requestAnswer.setNumber(((BigDecimal) gr.getValue(resultNumbAttribute.getId())).intValue());
            } else {
                requestAnswer.setNumber(answerNumber++);
            }
            // Result type and delivery way are dictionary values. A null value leaves the id
            // unset, which checkRequired later reports as missing.
            Dictionary val = (Dictionary) gr.getValue(answerTypeAttribute.getId());
            if (val != null) {
                requestAnswer.setResultName(val.getName());
                requestAnswer.setResultId(val.getId());
            }
            val = (Dictionary) gr.getValue(deliveryWayAttribute.getId());
            if (val != null) {
                requestAnswer.setSendTypeName(val.getName());
                requestAnswer.setSendTypeId(val.getId());
            }
            requestAnswer.setComment(gr.getStringValue(commentAttribute.getId()));
            requestAnswer.setOutgoingNumber(gr.getStringValue(outgoingAttribute.getId()));
            // A missing outgoing date defaults to today, so an answer loaded from a record never
            // starts without a date.
            requestAnswer.setOutgoingDate(gr.getValue(outgoingDateAttribute.getId()) == null ? LocalDate.now() : (LocalDate) gr.getValue(outgoingDateAttribute.getId()));
            requestAnswer.setSendDate((LocalDate) gr.getValue(sendDateAttribute.getId()));
            requestAnswer.setText(gr.getStringValue(outgoingNoteAttribute.getId()));

            // The recipient fields are optional per object type and depend on whether POLOTVETAFL
            // exists. The other five are looked up in POLOTVETAFL's group and used without a null
            // check.
            if (objType.getAttributeBySystemName("POLOTVETAFL") != null) {
                Long groupId = objType.getAttributeBySystemName("POLOTVETAFL").getGroup().getId();
                requestAnswer.setTargetUser(gr.getStringValue(objType.getAttributeBySystemNameAndGroup("POLOTVETAFL", groupId).getId()));
                requestAnswer.setTargetUserAddr(gr.getStringValue(objType.getAttributeBySystemNameAndGroup("ADDRESSFL", groupId).getId()));
                requestAnswer.setTargetUserIndex(gr.getStringValue(objType.getAttributeBySystemNameAndGroup("INDEXFL", groupId).getId()));
                requestAnswer.setTargetOrg(gr.getStringValue(objType.getAttributeBySystemNameAndGroup("POTVETAYL", groupId).getId()));
                requestAnswer.setTargetOrgAddr(gr.getStringValue(objType.getAttributeBySystemNameAndGroup("ADDRESSYL", groupId).getId()));
                requestAnswer.setTargetOrgIndex(gr.getStringValue(objType.getAttributeBySystemNameAndGroup("INDEXYL", groupId).getId()));
            }
            // A duplicate number replaces the earlier entry, so only the last record with that
            // number is shown and saved.
            requestAnswers.put(requestAnswer.getNumber(), requestAnswer);
        });


        // Each file record is attached to an answer by the number in ATTRESULTNUMB. An empty
        // number means answer 1, a number with no answer leaves the file out of the pane, and
        // non-numeric text throws NumberFormatException out of the constructor.
        groupRecordMap = obj.getGroupRecords(fileAttribute.getGroup().getId());
        groupRecordMap.values().forEach(gr -> {
            String numberStr = gr.getStringValue(fileNumberAttribute.getId());
            int number = StringUtils.isNotEmpty(numberStr) ? Integer.parseInt(numberStr) : 1;
            RequestAnswer requestAnswer = requestAnswers.get(number);
            if (requestAnswer != null) {
                // The file is already stored, so its local path is empty and its serial is the
                // record's. The group id lets later saves map serials and clear records.
                FileData fileData = new FileData(fileAttribute.getId(), gr.getSerialNum(), "");
                fileData.setGroup(fileAttribute.getGroup().getId());
                fileData.setFilename(gr.getStringValue(fileAttribute.getId()));
                requestAnswer.getFileDatas().add(fileData);
            }
        });

        // STAMP records are optional. Each is matched to an answer by NUMBRESULT in the same way
        // and kept under its record serial, so saveLogic can clear or rewrite that exact record.
        if (objType.getAttributeBySystemName("STAMP") != null) {
            groupRecordMap = obj.getGroupRecords(objType.getAttributeBySystemName("STAMP").getGroup().getId());
            groupRecordMap.values().forEach(gr -> {
                String numberStr = gr.getStringValue(objType.getAttributeBySystemName("NUMBRESULT").getId());
                int number = StringUtils.isNotEmpty(numberStr) ? Integer.parseInt(numberStr) : 1;
                RequestAnswer requestAnswer = requestAnswers.get(number);
                if (requestAnswer != null) {
                    Dictionary stamp = (Dictionary) gr.getValue(objType.getAttributeBySystemName("STAMP").getId());
                    requestAnswer.getPostMarks().put(gr.getSerialNum(), stamp);
                }
            });
        }

        // The AnswerBox receives a new list of the values in map order and owns the editable state
        // from here on.
        answerBox = new AnswerBox(this, new ArrayList<>(requestAnswers.values()));
        getChildren().add(answerBox);
    }

    /**
     * True when any answer has current files or files marked for deletion from the database, since
     * getAnswerFiles counts both.
     */
    public boolean isAnswerFiles() {
        List<FileData> res = getAnswerFiles();
        return !res.isEmpty();
    }

    /**
     * Returns false at the first file, not marked removed, whose extension FileUtil treats as
     * neither image nor PDF. The extension comes from the filename, or from the local path when
     * that is empty; a null extension is not rejected, and an empty list returns true.
     */
    public boolean canAnswerFilesBeStamped() {
        List<FileData> fileData = getAnswerFiles();
        // The set lookup relies on FileData's equals and hashCode to recognise a removed file.
        Set<FileData> removedFileData = new HashSet<>(getRemovedFiles());
        for (FileData data : fileData) {
            if (removedFileData.contains(data)) {
                continue;
            }
            String ext = FileUtil.getFileExt(data.getFilename());
            if (StringUtils.isEmpty(ext)) {
                ext = FileUtil.getFileExt(data.getPath());
            }
            if (ext != null && !FileUtil.isImageFile(ext)
                    && !FileUtil.isPdfFile(ext)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All current files of every answer come first, followed by every answer's files marked for
     * database removal.
     */
    public List<FileData> getAnswerFiles() {
        List<FileData> res = new ArrayList<>();
        List<RequestAnswer> requestAnswers = answerBox.getRequestAnswers();
        requestAnswers.forEach(requestAnswer -> res.addAll(requestAnswer.getFileDatas()));
        requestAnswers.forEach(requestAnswer -> res.addAll(requestAnswer.getRemoveDBFileDatas()));
        return res;
    }

    /**
     * Collects the files each current answer holds in getRemoveFileDatas.
     */
    public List<FileData> getRemovedFiles() {
        List<FileData> res = new ArrayList<>();
        List<RequestAnswer> requestAnswers = answerBox.getRequestAnswers();
        requestAnswers.forEach(requestAnswer -> res.addAll(requestAnswer.getRemoveFileDatas()));
        return res;
    }

    public RequestPaneController getController() {
        return controller;
    }

    public Obj getObj() {
        return obj;
    }

    /**
     * Saves without signing, after the required-field check.
     */
    public void save(ActionEvent event) {
        save(event, false);
    }

    /**
     * The sign flag chooses what follows a successful save: close and refresh the list, or start
     * signLogic. Nothing is saved when checkRequired fails.
     */
    public void save(ActionEvent event, boolean sign) {
        List<RequestAnswer> requestAnswers = answerBox.getRequestAnswers();
        if (checkRequired(requestAnswers)) {
            saveLogic(event, sign);
        }
    }

    /**
     * Skips checkRequired and saves without signing.
     */
    public void saveLogic(ActionEvent event) {
        saveLogic(event, false);
    }

    /**
     * Builds the whole change set on the calling thread into controller.getRequestObj(), then
     * saves it in a task. The task reports the outcome only through its message, where an empty
     * message means success.
     */
    public void saveLogic(ActionEvent event, boolean sign) {
        // Every attribute of the file group and of the answer group, used to null all columns of a
        // deleted record.
        List<Attribute> fileAttributes = ObjTypeUtil.getAttributesByGroup(objType, fileAttribute.getGroup().getSystemName());
        List<Attribute> answerAttributes = ObjTypeUtil.getAttributesByGroup(objType, answerTypeAttribute.getGroup().getSystemName());
        List<FileData> fileDataList = new ArrayList<>();
        // The request's own files are uploaded together with the answer files once the object is
        // saved.
        if (controller.getRequestFileDatas() != null) {
            fileDataList.addAll(controller.getRequestFileDatas());
        }
        // Shadows the field: all writes below go to the request object the controller sends, not
        // to the pane's loaded object.
        Obj obj = controller.getRequestObj();
        // Files were already saved separately; leave the file group out of this save
        if (successSavedFiles.get()) {
            obj.getGroupRecordValues().entrySet().stream()
                    .filter(it -> it.getKey().equals(objType.getAttributeBySystemName("ATTFILES").getGroup().getId()))
                    .findFirst().ifPresent(it -> it.setValue(null));
        }
        // Values staged by execute or changeExecutor, such as a status or EMPLOEE, are copied on
        // top. Group-record values keep their own group and serial.
        if (controller.getPreSaveObj() != null) {
            controller.getPreSaveObj().getAttributeValues().forEach(obj::setValue);
            controller.getPreSaveObj().getAllGroupRecords()
                    .forEach(gr -> gr.getAttributeValues()
                            .forEach((key, value) -> obj.setValue(key,
                                    objType.getObjectAttributeById(key).getGroup().getId(), gr.getSerialNum(), value)));
        }
        // For each answer deleted in the AnswerBox, every answer-group attribute at its serial is
        // set to null, which clears that record on save.
        answerBox.getRemoved().forEach(requestAnswer -> {
            for (Attribute attr : answerAttributes) {
                obj.setValue(attr.getId(), attr.getGroup().getId(),
                        requestAnswer.getSerial(), null);
            }
            // The database files of a deleted answer are cleared only when saveFiles has not
            // already handled the files.
            if (!successSavedFiles.get()) {
                requestAnswer.getRemoveDBFileDatas().forEach(fileData -> {
                    for (Attribute attr : fileAttributes) {
                        obj.setValue(attr.getId(), fileAttribute.getGroup().getId(), fileData.getSerial(), null);
                    }
                });
            }
                // Both the removed and the kept stamps of a deleted answer are cleared. Only
                // positive serials are touched; negative serials are the temporary ones the server
                // maps after saving, so nothing is stored under them yet.
                if (objType.getAttributeBySystemName("STAMP") != null) {
                    requestAnswer.getRemovePostMarks().forEach((sn, dict) -> {
                        if (sn > 0L) {
                            obj.setValue(objType.getAttributeBySystemName("STAMP").getId(),
                                    objType.getAttributeBySystemName("STAMP").getGroup().getId(), sn, null);
                            obj.setValue(objType.getAttributeBySystemName("NUMB").getId(),
                                    objType.getAttributeBySystemName("STAMP").getGroup().getId(), sn, null);
                            obj.setValue(objType.getAttributeBySystemName("NUMBRESULT").getId(),
                                    objType.getAttributeBySystemName("STAMP").getGroup().getId(), sn, null);
                        }
                    });
                    requestAnswer.getPostMarks().forEach((sn, dict) -> {
                        if (sn > 0L) {
                            obj.setValue(objType.getAttributeBySystemName("STAMP").getId(),
                                    objType.getAttributeBySystemName("STAMP").getGroup().getId(), sn, null);
                            obj.setValue(objType.getAttributeBySystemName("NUMB").getId(),
                                    objType.getAttributeBySystemName("STAMP").getGroup().getId(), sn, null);
                            obj.setValue(objType.getAttributeBySystemName("NUMBRESULT").getId(),
                                    objType.getAttributeBySystemName("STAMP").getGroup().getId(), sn, null);
                        }
                    });
                }
            });

        // An empty field stores null. Text is parsed with Integer.parseInt, so a value beyond int
        // range throws here, before any task runs.
        obj.setValue(documentCountAttribute.getId(), StringUtils.isNotEmpty(ntfDocumentCount.getText()) ? Integer.parseInt(ntfDocumentCount.getText()) : null);
        obj.setValue(documentUsedAttribute.getId(), StringUtils.isNotEmpty(ntfDocumentUsed.getText()) ? Integer.parseInt(ntfDocumentUsed.getText()) : null);
        obj.setValue(documentGrantedAttribute.getId(), StringUtils.isNotEmpty(ntfDocumentGranted.getText()) ? Integer.parseInt(ntfDocumentGranted.getText()) : null);

        List<RequestAnswer> requestAnswers = answerBox.getRequestAnswers();
        // Every current answer is written in full at its serial, whether or not it changed.
        requestAnswers.forEach(requestAnswer -> {
            Long groupId = answerTypeAttribute.getGroup().getId();
            // A missing result or delivery way still writes a Dictionary with a null id. save
            // blocks this through checkRequired, but a direct call to saveLogic does not.
            obj.setValue(answerTypeAttribute.getId(), groupId, requestAnswer.getSerial(),
                    new Dictionary(requestAnswer.getResultId(), requestAnswer.getResultName()));
            obj.setValue(deliveryWayAttribute.getId(), groupId, requestAnswer.getSerial(),
                    new Dictionary(requestAnswer.getSendTypeId(), requestAnswer.getSendTypeName()));
            obj.setValue(outgoingAttribute.getId(), groupId, requestAnswer.getSerial(), requestAnswer.getOutgoingNumber());
            obj.setValue(outgoingDateAttribute.getId(), groupId, requestAnswer.getSerial(), requestAnswer.getOutgoingDate());
            obj.setValue(sendDateAttribute.getId(), groupId, requestAnswer.getSerial(), requestAnswer.getSendDate());
            obj.setValue(outgoingNoteAttribute.getId(), groupId, requestAnswer.getSerial(), requestAnswer.getText());
            obj.setValue(commentAttribute.getId(), groupId, requestAnswer.getSerial(), requestAnswer.getComment());

            // The answer number goes to RESULTNUMB so the constructor rebuilds the same keys next
            // time.
            obj.setValue(resultNumbAttribute.getId(), groupId, requestAnswer.getSerial(), requestAnswer.getNumber());

            // The recipient fields are written only when POLOTVETAFL exists in the answer group;
            // the other five are then assumed to exist there too.
            if (objType.getAttributeBySystemNameAndGroup("POLOTVETAFL", groupId) != null) {
                obj.setValue(objType.getAttributeBySystemNameAndGroup("POLOTVETAFL", groupId).getId(), groupId, requestAnswer.getSerial(), requestAnswer.getTargetUser());
                obj.setValue(objType.getAttributeBySystemNameAndGroup("ADDRESSFL", groupId).getId(), groupId, requestAnswer.getSerial(), requestAnswer.getTargetUserAddr());
                obj.setValue(objType.getAttributeBySystemNameAndGroup("INDEXFL", groupId).getId(), groupId, requestAnswer.getSerial(), requestAnswer.getTargetUserIndex());
                obj.setValue(objType.getAttributeBySystemNameAndGroup("POTVETAYL", groupId).getId(), groupId, requestAnswer.getSerial(), requestAnswer.getTargetOrg());
                obj.setValue(objType.getAttributeBySystemNameAndGroup("ADDRESSYL", groupId).getId(), groupId, requestAnswer.getSerial(), requestAnswer.getTargetOrgAddr());
                obj.setValue(objType.getAttributeBySystemNameAndGroup("INDEXYL", groupId).getId(), groupId, requestAnswer.getSerial(), requestAnswer.getTargetOrgIndex());
            }
            // Files removed from this answer are cleared, and each remaining file record is tagged
            // with the answer's number in ATTRESULTNUMB, the link the constructor uses to attach
            // files.
            if (!successSavedFiles.get()) {
                requestAnswer.getRemoveFileDatas().forEach(fileData -> {
                    for (Attribute attr : fileAttributes) {
                        obj.setValue(attr.getId(), fileAttribute.getGroup().getId(), fileData.getSerial(), null);
                    }
                });
                requestAnswer.getFileDatas().forEach(fileData -> {
                    obj.setValue(fileNumberAttribute.getId(), fileAttribute.getGroup().getId(), fileData.getSerial(), requestAnswer.getNumber());
                });
            }
            // Files are queued even after saveFiles; the task then skips the upload loop.
            fileDataList.addAll(requestAnswer.getFileDatas());
            // Stamps removed from a kept answer are cleared first. Then each kept stamp with a
            // non-zero dictionary id that is not also marked removed is written with this answer's
            // number in NUMBRESULT, at its own serial.
            if (objType.getAttributeBySystemName("STAMP") != null) {
                requestAnswer.getRemovePostMarks().forEach((aLong, dictionary) -> {
                    if (aLong > 0L) {
                        obj.setValue(objType.getAttributeBySystemName("STAMP").getId(),
                                objType.getAttributeBySystemName("STAMP").getGroup().getId(), aLong, null);
                        obj.setValue(objType.getAttributeBySystemName("NUMB").getId(),
                                objType.getAttributeBySystemName("STAMP").getGroup().getId(), aLong, null);
                        obj.setValue(objType.getAttributeBySystemName("NUMBRESULT").getId(),
                                objType.getAttributeBySystemName("STAMP").getGroup().getId(), aLong, null);
                    }
                });
                requestAnswer.getPostMarks().forEach((aLong, dictionary) -> {
                    if (dictionary != null && dictionary.getId() != 0L && !requestAnswer.getRemovePostMarks().containsKey(aLong)) {
                        obj.setValue(objType.getAttributeBySystemName("STAMP").getId(),
                                objType.getAttributeBySystemName("STAMP").getGroup().getId(), aLong, dictionary);
                        obj.setValue(objType.getAttributeBySystemName("NUMBRESULT").getId(),
                                objType.getAttributeBySystemName("STAMP").getGroup().getId(), aLong, requestAnswer.getNumber());
                    }
                });
            }
        });
        // succeeded runs on the JavaFX application thread, so dialogs and closing the window are
        // done there.
        Task<Obj> task = new WaitPaneTask<Obj>(controller.getWpMain()) {
            @Override
            protected void succeeded() {
                super.succeeded();
                // Any message set by call marks a failure; it is shown as a warning and the pane
                // stays open.
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else {
                    // Without sign, the window closes and the list is refreshed if the current
                    // command pane is an ObjectsListPane. With sign, signLogic fetches the stored
                    // files for signing.
                    if (!sign) {
                        controller.close(event);
                        if (commandService.getPane() != null && commandService.getPane() instanceof ObjectsListPane) {
                            ((ObjectsListPane) commandService.getPane()).refresh();
                        }
                    } else {
                        signLogic(event);
                    }
                }
            }

            @Override
            protected Obj call() throws Exception {
                try {
                    // A registration number that is already in use stops the save before anything
                    // is sent.
                    if (!requestService.checkRegisterNumber(obj)) {
                        updateMessage("Введенный номер регистрации уже используется!\nВведите новый и попробуйте снова.");
                        return null;
                    }
                    Result result = KaisaServer.saveObject(obj);
                    if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                        updateMessage(result.getErrorMessage());
                    } else if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                        updateMessage("Ошибка сохранения объекта!");
                    } else {
                        // A new object takes the id the server assigned, so later calls such as
                        // signLogic can reload it by that id.
                        if (getObj().getId() == null) {
                            getObj().setId(result.getResult());
                        }
                        if (!successSavedFiles.get()) {
                            for (FileData fileData : fileDataList) {
                                // New file records carry a negative temporary serial. newGroupMap
                                // maps group id, then temporary serial, to the stored serial (for
                                // example group 7, serial -1 to 42), and that serial is used for
                                // the upload.
                                if (fileData.getGroup() != null && fileData.getSerial() < 0
                                        && result.getNewGroupMap() != null
                                        && result.getNewGroupMap().get(fileData.getGroup()) != null
                                        && result.getNewGroupMap().get(fileData.getGroup()).get(fileData.getSerial()) != null) {
                                    fileData.setSerial(result.getNewGroupMap().get(fileData.getGroup()).get(fileData.getSerial()));
                                }
                                // The serial is added to the controller's notSavedImageSerials
                                // before the upload is attempted.
                                controller.getNotSavedImageSerials().add(fileData.getSerial());
                                // A storage id of 0 is sent as null. A failed upload sets the
                                // message, but the loop goes on with the remaining files.
                                boolean fileSaveResult = FileService.saveFile(result.getResult(), fileData.getAttributeId(),
                                        fileData.getSerial(),
                                        fileAttribute.getIdStorage() != 0 ? fileAttribute.getIdStorage() : null,
                                        new File(fileData.getPath()), objType.getId());
                                if (!fileSaveResult) {
                                    updateMessage("Ошибка сохранения файлов!");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from the registration check, becomes the
                    // generic save-failure message.
                    log.error("Ошибка сохранения объекта: ", e);
                    updateMessage("Ошибка сохранения объекта!");
                }
                return null;
            }
        };

        Loader.execute(task);
    }

    /**
     * Returns false and shows a warning on the FX thread when a check fails. When NUMBMFC has a
     * value, the attached files must pass canAnswerFilesBeStamped first. Then every answer needs a
     * positive result id, a positive delivery-way id and an outgoing date.
     */
    public boolean checkRequired(List<RequestAnswer> requestAnswers) {
        // NUMBMFC is read from the object loaded at construction, not from the request object.
        if (obj.getValue(objType.getAttributeBySystemName("NUMBMFC").getId()) != null && !canAnswerFilesBeStamped()) {
            Platform.runLater(() -> {
                Dialogs.showWarning("", "Прикрепленные к ответу файлы должны быть в формате jpg или pdf");
            });
            return false;
        }
        // Collects one line per incomplete answer, with the missing fields joined by commas and
        // the answer number at the end. For example, answer 2 lacking only the date gives a single
        // line naming the outgoing date and ending in №2.
        StringBuilder sb = new StringBuilder();
        requestAnswers.forEach(requestAnswer -> {
            StringBuilder sbAnswer = new StringBuilder();
            if (requestAnswer.getResultId() == null || requestAnswer.getResultId() <= 0) {
                sbAnswer.append("Результат рассмотрения запроса");
            }
            if (requestAnswer.getSendTypeId() == null || requestAnswer.getSendTypeId() <= 0) {
                if (!sbAnswer.toString().isEmpty()) {
                    sbAnswer.append(", ");
                }
                sbAnswer.append("Способ направления ответа");
            }
            if (requestAnswer.getOutgoingDate() == null) {
                if (!sbAnswer.toString().isEmpty()) {
                    sbAnswer.append(", ");
                }
                sbAnswer.append("Дата исх.");
            }
            if (!sbAnswer.toString().isEmpty()) {
                sb.append("Незаполнены обязательные атрибуты: ")
                        .append(sbAnswer.toString())
                        .append(" для результата ответа №")
                        .append(requestAnswer.getNumber())
                        .append("\n");
            }
        });
        if (!sb.toString().isEmpty()) {
            Platform.runLater(() -> Dialogs.showWarning("", sb.toString()));
            return false;
        }
        return true;
    }

    /**
     * After the required check, loads executor data in a task and then shows an ExecutorPane and
     * waits for it. A chosen executor is stored as EMPLOEE on the controller's pre-save object,
     * which is created if absent. Nothing is saved here; saveLogic copies the value later.
     */
    public void changeExecutor(ActionEvent event) {
        if (checkRequired(answerBox.getRequestAnswers())) {
            Task<ExecutorPaneData> task = new WaitPaneTask<ExecutorPaneData>(controller.getWpMain()) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue() != null) {
                        try {

                            WindowData window = new WindowBuilder(new ExecutorPane(getValue()),
                                    "Выбор исполнителя").build();
                            ExecutorPane executorPane = (ExecutorPane) window.getStagePane();
                            window.showAndWait();

                            if (executorPane.getRes() != null) {
                                // A new pre-save object gets the value at creation, and the lines
                                // after set it again, so either way the object holds the choice.
                                if (controller.getPreSaveObj() == null) {
                                    Obj obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
                                    obj.setValue(objType.getAttributeBySystemName("EMPLOEE").getId(),
                                            objectService.objectToDictionary(executorPane.getRes()));
                                    controller.setPreSaveObj(obj);
                                }
                                controller.getPreSaveObj().setValue(
                                        objType.getAttributeBySystemName("EMPLOEE").getId(),
                                        objectService.objectToDictionary(executorPane.getRes()));
                            }
                        } catch (IOException e) {
                            log.error("Ошибка открытия окна исполнителя: ", e);
                            // Only an IOException from building the window is handled here; it is
                            // logged and shown as an error dialog.
                            Dialogs.showError(14, e);
                        }

                    }
                }

                @Override
                protected ExecutorPaneData call() throws Exception {
                    // Runs in the task so fetching executor data does not block the UI; a null
                    // result shows no window.
                    return requestService.preparedExecutorPaneData();
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * Stages the EXECUTED status in a fresh pre-save object, replacing whatever was staged before,
     * then saves. checkRequired runs both here and inside save.
     */
    public void execute(ActionEvent event) {
        if (checkRequired(answerBox.getRequestAnswers())) {
            Obj obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
            requestService.addStatusIfNotExist(obj, controller.getObj(), "EXECUTED");
            controller.setPreSaveObj(obj);
            save(event);
        }
    }

    /**
     * Saves and then, on success, hands the stored files to signLogic.
     */
    public void sign(ActionEvent event) {
        save(event, true);
    }

    /**
     * Reloads only the file attribute of the saved object and builds one FileSignData per file
     * record. The extension is taken from the last dot of the filename, or is .jpg when there is
     * none. An empty list shows a warning; any non-null list closes the window and refreshes the
     * list pane; null after a load error leaves the window open.
     */
    public void signLogic(ActionEvent event) {
        Task<List<FileSignData>> task = new WaitPaneTask<List<FileSignData>>(controller.getWpMain()) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    if (!getValue().isEmpty()) {
                        SignService.sign(getValue());
                    } else {
                        Platform.runLater(() -> Dialogs.showWarning("", "Нет файлов для подписи!"));
                    }
                    controller.close(event);
                    if (commandService.getPane() != null && commandService.getPane() instanceof ObjectsListPane) {
                        ((ObjectsListPane) commandService.getPane()).refresh();
                    }
                }
            }

            @Override
            protected List<FileSignData> call() throws Exception {
                try {
                    // For a new object, this id is the one set in saveLogic's task, since the
                    // pane's obj and controller.getObj() are the same object.
                    Obj obj = KaisaServer.getObject(controller.getObj().getId(), null, Collections.singletonList(fileAttribute.getId()));
                    Map<Long, GroupRecord> groupRecordMap = obj.getGroupRecords(fileAttribute.getGroup().getId());
                    return groupRecordMap.values().stream().map(gr -> {
                        FileSignData fileSignData = new FileSignData();
                        fileSignData.setObjId(obj.getId());
                        fileSignData.setAttributeId(fileAttribute.getId());
                        fileSignData.setSerial(gr.getSerialNum());
                        String filename = gr.getStringValue(fileAttribute.getId());
                        String ext = ".jpg";
                        if (filename != null && filename.contains(".")) {
                            ext = filename.substring(filename.lastIndexOf("."));
                        }
                        fileSignData.setExt(ext);
                        return fileSignData;
                    }).collect(Collectors.toList());
                } catch (Exception e) {
                    log.error("Ошибка получения объекта:", e);
                    Platform.runLater(() -> Dialogs.showError(31, e));
                    return null;
                }
            }
        };

        Loader.execute(task);
    }

    /**
     * Disables the three counters and every field inside the AnswerBox.
     */
    public void disableFields() {
        ntfDocumentCount.setDisable(true);
        ntfDocumentGranted.setDisable(true);
        ntfDocumentUsed.setDisable(true);

        answerBox.disableFields();
    }


    /**
     * Performs the same reload as signLogic, but each FileSignData also carries the base name, the
     * storage id and the object type id, and FilenameUtils supplies the extension. A non-empty
     * list goes to the consumer, an empty list runs execute instead, and null after an error does
     * nothing further.
     */
    void signAllFilesData(ActionEvent event, Consumer<List<FileSignData>> consumer) {
        Task<List<FileSignData>> task = new WaitPaneTask<List<FileSignData>>(controller.getWpMain()) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    if (!getValue().isEmpty()) {
                        consumer.accept(getValue());
                    } else {
                        execute(event);
                    }
                }
            }

            @Override
            protected List<FileSignData> call() {
                try {
                    Obj obj = KaisaServer.getObject(controller.getObj().getId(), null, Collections.singletonList(fileAttribute.getId()));
                    Map<Long, GroupRecord> groupRecordMap = obj.getGroupRecords(fileAttribute.getGroup().getId());
                    return groupRecordMap.values().stream()
                            .map(it -> new FileSignData(obj.getId(), fileAttribute.getId(), it.getSerialNum(), "." + FilenameUtils.getExtension(it.getStringValue(fileAttribute.getId())), FilenameUtils.getBaseName(it.getStringValue(fileAttribute.getId())),
                                    fileAttribute.getIdStorage(), fileAttribute.getObjTypeId()))
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    log.error("Ошибка получения объекта:", e);
                    Platform.runLater(() -> Dialogs.showError(31, e));
                    return null;
                }
            }
        };

        Loader.execute(task);
    }

    /**
     * Passes true when every file record that has a filename is signed; records without a filename
     * are ignored. For example, 3 records, one empty and two starting with "*", give 2 == 3 - 1,
     * which is true. It is a plain Task, so no wait pane is shown, and an error reports false.
     */
    void checkSigns(Consumer<Boolean> consumer) {
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (consumer != null) {
                    consumer.accept(getValue());
                }
            }


            @Override
            protected Boolean call() {
                try {
                    Obj obj = KaisaServer.getObject(controller.getObj().getId(), null, Collections.singletonList(fileAttribute.getId()));
                    Map<Long, GroupRecord> groupRecordMap = obj.getGroupRecords(fileAttribute.getGroup().getId());
                    long emptyFiles = groupRecordMap.values().stream().map(gr -> (String) gr.getValue(fileAttribute.getId())).filter(Objects::isNull).count();
                    // Signed files are marked with a leading "*"
                    long signedFiles = groupRecordMap.values().stream().map(gr -> (String) gr.getValue(fileAttribute.getId())).filter(Objects::nonNull).filter(v -> v.startsWith("*")).count();
                    return signedFiles == groupRecordMap.size() - emptyFiles;
                } catch (Exception e) {
                    log.error("Ошибка получения объекта:", e);
                    Platform.runLater(() -> Dialogs.showError(31, e));
                    return false;
                }
            }
        };
        Loader.execute(task);
    }

    /**
     * Uploads files before the main save. It writes only file-group changes into the request
     * object, saves the object, maps temporary serials and uploads each file. The consumer gets
     * true on success, and successSavedFiles is then set so saveLogic does not repeat the file
     * work.
     */
    void saveFiles(Consumer<Boolean> consumer) {
        List<Attribute> fileAttributes = ObjTypeUtil.getAttributesByGroup(objType, fileAttribute.getGroup().getSystemName());
        List<FileData> fileDataList = new ArrayList<>();
        if (controller.getRequestFileDatas() != null) {
            fileDataList.addAll(controller.getRequestFileDatas());
        }
        Obj obj = controller.getRequestObj();

        // For each deleted answer, every file-group attribute is set to null at each removed
        // file's serial. The Pair carries the serial as key and the attribute id as value.
        answerBox.getRemoved().stream()
                .map(RequestAnswer::getRemoveFileDatas)
                .flatMap(Collection::stream)
                .map(FileData::getSerial)
                .flatMap(fileSerial -> fileAttributes.stream().map(Attribute::getId).map(attributeId -> new Pair<>(fileSerial, attributeId)))
                .forEach(pair -> obj.setValue(pair.getValue(),
                        fileAttribute.getGroup().getId(), pair.getKey(), null));

        List<RequestAnswer> requestAnswers = answerBox.getRequestAnswers();
        requestAnswers.forEach(requestAnswer -> {

            requestAnswer.getRemoveFileDatas().stream()
            .map(FileData::getSerial)
            .flatMap(fileSerial -> fileAttributes.stream().map(Attribute::getId).map(attributeId -> new Pair<>(fileSerial, attributeId)))
            .forEach(pair -> obj.setValue(pair.getValue(),
                    fileAttribute.getGroup().getId(), pair.getKey(), null));
            // Tags each current file with its answer's number, the link the constructor uses to
            // attach files.
            requestAnswer.getFileDatas().forEach(fileData -> {
                obj.setValue(fileNumberAttribute.getId(), fileAttribute.getGroup().getId(), fileData.getSerial(), requestAnswer.getNumber());
            });
            fileDataList.addAll(requestAnswer.getFileDatas());
        });

        Task<Boolean> task = new WaitPaneTask<Boolean>(controller.getWpMain()) {
            @Override
            protected void succeeded() {
                super.succeeded();
                // Success depends only on the message: any message sends false and leaves
                // successSavedFiles unchanged.
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    consumer.accept(false);
                } else {
                    successSavedFiles.set(true);
                    consumer.accept(true);
                }
            }

            @Override
            protected Boolean call() {
                try {
                    if (!requestService.checkRegisterNumber(obj)) {
                        updateMessage("Введенный номер регистрации уже используется!\nВведите новый и попробуйте снова.");
                        return false;
                    }
                    Result result = KaisaServer.saveObject(obj);
                    if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                        updateMessage(result.getErrorMessage());
                        // Returns true while setting a message; succeeded still reports false
                        // because it checks only the message.
                        return true;
                    } else if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                        updateMessage("Ошибка сохранения объекта!");
                        return true;
                    } else {
                        if (getObj().getId() == null) {
                            getObj().setId(result.getResult());
                        }
                        // Unlike saveLogic, the first failed upload stops the loop and returns
                        // false.
                        for (FileData fileData : fileDataList) {
                            if (fileData.getGroup() != null && fileData.getSerial() < 0
                                    && result.getNewGroupMap() != null
                                    && result.getNewGroupMap().get(fileData.getGroup()) != null
                                    && result.getNewGroupMap().get(fileData.getGroup()).get(fileData.getSerial()) != null) {
                                // The file pane still holds the temporary serial; move it to the one assigned by the server
                                Optional<Node> rqans = answerBox.getChildren().stream()
                                        .filter(child -> child instanceof AnswerBoxPane)
                                        .map(child -> (AnswerBoxPane) child)
                                        .map(AnswerBoxPane::getFileBox)
                                        .map(Pane::getChildren)
                                        .flatMap(Collection::stream)
                                        .filter(it -> it instanceof RequestFilePane)
                                        .filter(it -> ((RequestFilePane) it).getSerial().equals(fileData.getSerial()))
                                        .findFirst();
                                // The pane lookup above matches the old temporary serial, so it
                                // must run before this reassignment.
                                fileData.setSerial(result.getNewGroupMap().get(fileData.getGroup()).get(fileData.getSerial()));
                                rqans.ifPresent(it -> {
                                    // Clears the file number held at the temporary serial in the
                                    // request object, then moves the matching file pane to the
                                    // server's serial.
                                    obj.setValue(fileNumberAttribute.getId(), fileAttribute.getGroup().getId(), ((RequestFilePane) it).getSerial(), null);
                                    ((RequestFilePane) it).setSerial(fileData.getSerial());
                                });
                            }
                            // The serial is added to the controller's notSavedImageSerials before
                            // the upload is attempted.
                            controller.getNotSavedImageSerials().add(fileData.getSerial());
                            boolean fileSaveResult = FileService.saveFile(result.getResult(), fileData.getAttributeId(),
                                    fileData.getSerial(),
                                    fileAttribute.getIdStorage() != 0 ? fileAttribute.getIdStorage() : null,
                                    new File(fileData.getPath()), objType.getId());
                            if (!fileSaveResult) {
                                updateMessage("Ошибка сохранения файлов!");
                                return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Ошибка сохранения объекта: ", e);
                    updateMessage("Ошибка сохранения объекта!");
                    return false;
                }
                return true;
            }
        };
        Loader.execute(task);
    }

}

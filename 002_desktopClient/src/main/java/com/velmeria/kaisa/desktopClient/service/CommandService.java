/*
 * Runs the commands a server Result carries, one at a time on the JavaFX thread, and also sends
 * named actions to the server from a background task. processResult hands the command list to
 * processAllCommands, which queues each command; processCommand then picks a handler by the
 * command's numeric type. The handlers open object or search tabs, show dialogs, images and
 * reports, refresh a pane, clear a cache, merge attribute values, or download a file. Callers set
 * the context fields pane, attributeAction and args before the commands run, because the handlers
 * read those fields only when the queued commands execute; updateAttributes, refresh and
 * showAdvanceDialog clear them after use.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ActionParameters;
import com.velmeria.kaisa.desktopClient.model.AttributeAction;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.ui.docking.object.BaseObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.GroupObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.DialogParam;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Multimedia;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandService {
    /**
     * Public static logger, so other classes can write through it as well.
     */
    public static Logger log = LogManager.getLogger(CommandService.class);

    /**
     * Created on the first getInstance call and shared after that, so the context fields below are
     * shared by every caller.
     */
    private static CommandService INSTANCE;

    /**
     * Context pane for the handlers, set through setPane. updateAttributes and refresh reset it to
     * null; the other handlers leave it in place for later commands.
     */
    private WaitPane pane;
    /**
     * Attribute context for updateAttributes when the command carries no object; updateAttributes
     * resets it to null.
     */
    private AttributeAction attributeAction;
    /**
     * Kept in a field because the stage receives only a WeakEventHandler wrapper, and a handler
     * with no strong reference could be garbage-collected before the window closes.
     */
    private EventHandler<WindowEvent> closeEventHandler;
    /**
     * Extra arguments for the next advance dialog controller; showAdvanceDialog consumes them once
     * and then clears them.
     */
    private Object[] args;


    /**
     * synchronized keeps two threads from each creating an instance on first use.
     */
    public synchronized static CommandService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CommandService();
        }
        return INSTANCE;
    }

    /**
     * Processes the response received from the server
     */
    public Result processResult(Result result) {
        // A null result or a null command list is not an error; the result is still returned
        // unchanged.
        if (result != null && result.getCommands() != null) {
            processAllCommands(result.getCommands());
        }
        return result;
    }

    public void processAllCommands(List<Command> commands) {
        // Each command gets its own runLater, so commands run later on the FX thread in list order
        // and this method returns before any of them runs. The boolean each handler returns is
        // discarded.
        commands.forEach(command -> Platform.runLater(() -> processCommand(command)));
    }    

    private boolean processCommand(Command command) {
        boolean result = true;
        // Type codes 1 and 10 both open the object, and only 1 also switches it to edit mode. Any
        // code not listed does nothing and reports true.
        switch (command.getType()) {
            case 1:
                result = showObject(command.getObj(), true);
                break;
            case 2:
                result = showObjectList(command.getObjTypeId(), command.getSearchParams(), command.getSortParams());
                break;
            case 3:
                result = showDialog(command.getDialogParam());
                break;
            case 4:
                result = showMedia(command.getMultimedia());
                break;
            case 5:
                result = printReport(command.getReportInfo(), command.getObj(), command.getSearchParams(), command.getSortParams(), command.getObjTypeId(), command.getValue());
                break;
            case 6:{
                result = showAdvanceDialog(command);
            }
                break;
            case 7:{
                result = refresh();
            }
                break;
            case 12: {
                result = downloadFileToDirectory(command.getValue());
            }
                break;
            case 8:{
                result = clearCache(command.getUserId());
            }
                break;
            case 9: {
                result = updateAttributes(command.getObj(), command.getValue());
            }
                break;
            // This is the last case, so it needs no break.
            case 10: {
                result = showObject(command.getObj(), false);
            }
        }
        return result;
    }

    /**
     * With a non-null obj, the values from obj are merged into the object shown in pane, which
     * must be a BaseObjectPane for the casts to succeed. With a null obj, one converted value goes
     * to the attribute named by attributeAction. Returns true in both cases.
     */
    public boolean updateAttributes(Obj obj, Map<String, String> value) {
        if(obj != null){
            BaseObjectPane objectPane = (BaseObjectPane) pane;

            Obj targetObj = ((BaseObjectPane) pane).getObj();

            // A group pane holds a GroupRecord wrapper, so the Obj to update is taken from inside
            // that record.
            if(pane instanceof GroupObjectPane){
                targetObj = (Obj)((GroupRecord)((GroupObjectPane) pane).getObj()).getObj();
            }

            Obj finalTargetObj = targetObj;
            // Each incoming attribute value is written to the target twice: first as its stored
            // value, then as its edited value.
            obj.getAttributeValues().forEach((key, val) ->{
                finalTargetObj.setValue(key, val);
            });

            obj.getAttributeValues().forEach((key, val)->{
                finalTargetObj.setEditedValue(key, val);
            });

            // Group ids already merged, so a group whose attributes appear several times across
            // the blocks is merged only once.
            Set<Long> usedGroup = new HashSet<>();
            
            objectPane.getObjType().getObjectBlocks().forEach(block -> {
                block.getAttributes().stream()
                        .filter(a -> a.getGroup() != null && !usedGroup.contains(a.getGroup().getId()))
                        .forEach(attribute1 -> {
                            // Incoming records for this group, keyed by record id; if there are
                            // none, the group is only marked as used.
                            HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(attribute1.getGroup().getId());

                            if(groupRecords != null) {
                                groupRecords.forEach((key, val) -> {
                                    HashMap<Long, GroupRecord> map = finalTargetObj.getGroupRecords(attribute1.getGroup().getId());
                                    // The record already exists in the target, so only its edited
                                    // values are overwritten from the incoming record.
                                    if (map != null && map.get(key) != null) {
                                        GroupRecord groupRecord = map.get(key);
                                        val.getAttributeValues().forEach((k, v) -> {
                                            groupRecord.setEditedValue(k, v);
                                        });
                                    }

                                    // The record is new to the target. Its own values are first
                                    // marked as edited, then it is registered as page 1 of the
                                    // group and also appended to that page. If the target has no
                                    // map for the group at all, the record is skipped.
                                    if(map!=null && map.get(key) == null){
                                        List<GroupRecord> newRec = new ArrayList<>();
                                        val.getAttributeValues().forEach((keyV, value1) -> {
                                            val.setEditedValue(keyV, value1);
                                        });
                                        newRec.add(val);
                                        finalTargetObj.addGroupRecords(attribute1.getGroup().getId(), 1, newRec);
                                        finalTargetObj.getGroupRecordPage(attribute1.getGroup().getId(), 1).add(val);
                                    }
                                    
                                });
                            }

                            usedGroup.add(attribute1.getGroup().getId());
                        });
            });

            // Redraws the edit view so the merged values appear.
            objectPane.refreshEDITGUI();
        }else{
            // Single-attribute path: the value map is converted to the attribute's type and shown
            // by refreshing only that attribute pane.
            if(attributeAction != null && attributeAction.getAttributePane()!=null){
                Attribute attribute = attributeAction.getAttributePane().getAttribute();
                BaseObjectPane objectPane = (BaseObjectPane) pane;
                Obj updateObj = objectPane.getObj();
                updateObj.setEditedValue(attribute.getId(), mapToValue(attribute, value));
                attributeAction.getAttributePane().refresh();
            }
        }

        // Both context fields are cleared after either branch, so a later command cannot reuse a
        // stale pane or attribute.
        attributeAction = null;
        pane = null;
        return true;
    }

    /**
     * Reads only the map's first entry. Type 2 gives a BigDecimal; types 6, 8 and 9 give a
     * Dictionary built from the first key parsed as a long and the first value; type 3 gives a
     * LocalDate parsed with Loader's formatter; any other type gives the raw string. For example,
     * {"15":"Red"} with type 6 gives Dictionary(15, "Red"). An empty map throws.
     */
    private Object mapToValue(Attribute attribute, Map<String, String> value) {
        if (attribute.getAttributeType() == 2)
            return new BigDecimal(value.values().iterator().next());
        else if (attribute.getAttributeType() == 6 || attribute.getAttributeType() == 8 || attribute.getAttributeType() == 9) {
            return new Dictionary(Long.parseLong(value.keySet().iterator().next()), value.values().iterator().next());
        } else if (attribute.getAttributeType() == 3) {
            return LocalDate.parse(value.values().iterator().next(), Loader.dateTimeFormatter);
        }

        return value.values().iterator().next();
    }

    /**
     * Runs the server call through Loader.execute and returns true right away, before the cache is
     * cleared. A null userId sends a null user.
     */
    private boolean clearCache(Long userId) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                User user = null;
                if (userId != null) {
                    user = new User(userId);
                }
                KaisaServer.clearCache(user);

                return null;
            }
        };
        Loader.execute(task);

        return true;
    }

    /**
     * Команда RQ
     */
    private boolean showAdvanceDialog(Command command) {
        // The window gets 90% of the primary screen's visual bounds, for example 1728 x 936 on a
        // 1920 x 1040 area.
        try {
        	double height =  Screen.getPrimary().getVisualBounds().getHeight()*0.9;
        	double width = Screen.getPrimary().getVisualBounds().getWidth()*0.9;
        	
        	// Modality comes from the rqDialogModal application setting, which defaults to true.
        	boolean rqModal = Boolean.parseBoolean(SettingsUtil.getApplicationProperty("rqDialogModal", "true"));
        	
        	// An owner is set unless the command's value map contains initOwner with a value other
        	// than "true".
        	boolean initOwner = !command.getValue().containsKey("initOwner") || Boolean.parseBoolean(command.getValue().get("initOwner"));
        	
        	// The dialog system name picks both the layout and the title: for a name "x", this
        	// loads /fxml/advancepane/x.fxml and reads "title" from the "xMessages" bundle.
        	WindowData window = new WindowBuilder("/fxml/advancepane/" + command.getDialogSystemName() + ".fxml", MessageUtil.getMessage(command.getDialogSystemName() + "Messages", "title"), rqModal, initOwner).build();
			AdvancePaneController advancePaneController = (AdvancePaneController) window.getController();
			advancePaneController.init(window, command, height, width, this.args);
			// args is handed to this controller only, so a later dialog does not receive the same
			// arguments.
			args = null;
			// Blocks this queued command until the window closes, so later queued commands wait
			// behind it.
			window.showAndWait();
		} catch (IOException e) {
			log.error("Ошибка открытие дополнительного окна: ", e);
			// An IOException here means the window could not be built. It shows error 14, and the
			// method still returns true.
			Dialogs.showError(14, e);
		}
        return true;
    }

    /**
     * Печатает отчет
     */
    private boolean printReport(ReportInfo reportInfo, Obj selectedObj, List<SearchParam> searchParams, List<SortParam> sortParams, Long objTypeId, Map<String, String> properties) {
        // Null inputs become empty lists, and a single selected object becomes a one-element list
        // for the report parameters.
        ObjType objType = null;
        List<Obj> selectedObjs = new ArrayList<>();
        if (selectedObj != null) {
            selectedObjs.add(selectedObj);
        }
        ArrayList<SearchParam> searchParamArrayList = new ArrayList<>();
        if (searchParams != null) {
            searchParamArrayList.addAll(searchParams);
        }
        ArrayList<SortParam> sortParamArrayList = new ArrayList<>();
        if (sortParams != null) {
            sortParamArrayList.addAll(sortParams);
        }

        try {
            // The object type is loaded only when an id is given. A failed load shows error 33 and
            // returns false without printing.
            if (objTypeId != null) {
                objType = KaisaServer.getObjType(objTypeId, null);
            }
        } catch (Exception e) {
            log.error("Error", e);
            Dialogs.showError(33, e);
            return false;
        }

        // The current pane is passed in the list slot or the object slot, depending on its class,
        // and the other slot gets null; pane is not cleared here.
        Loader.showReport(reportInfo,
                pane instanceof ObjectsListPane ? (ObjectsListPane) pane : null,
                pane instanceof ObjectPane ? (ObjectPane) pane : null,
                Loader.createReportParams(reportInfo, objType, null, selectedObjs, searchParamArrayList, sortParamArrayList), properties);

        return true;
    }

    /**
     * Only list and object panes are refreshed, but any non-null pane is cleared afterward.
     */
    private boolean refresh() {
        if(this.pane != null) {
            if(this.pane instanceof ObjectsListPane){
                ((ObjectsListPane)this.pane).refresh();
            }else if(this.pane instanceof ObjectPane){
                ((ObjectPane)this.pane).refresh();
            }

            this.pane = null;
        }

        return true;
    }

    /**
     * Shows image in separate window
     *
     * @param multimedia image to show
     * @return true
     */
    private boolean showMedia(Multimedia multimedia) {
        // Only images are shown; other media types are ignored and still report true.
        if (multimedia.getType() == Multimedia.IMAGE) {
            FileService.showImageViewerDialog(this.pane, multimedia);
        }

        return true;
    }


    private boolean showDialog(DialogParam dialogParam) {
    	// The limits are 95% of the primary screen's visual bounds.
    	double height =  Screen.getPrimary().getVisualBounds().getHeight()*0.95;
    	double width = Screen.getPrimary().getVisualBounds().getWidth()*0.95;
    	
    	Stage stage = new Stage(); 
		DBDialog bp = new DBDialog(dialogParam);	

		Scene scene = new Scene(bp);
		stage.initOwner(Loader.getMainStage());
		
		CssUtil.setFontSize(bp);
		
		CssUtil.addMainCss(bp);	
		
		// The minimum size is the dialog's requested size when that size is not -1 and is below
		// the limit, and the limit otherwise. For example, with a limit of 988, 600 gives 600,
		// while -1 or 1200 gives 988.
		bp.setMinHeight(dialogParam.getHeight() < height && dialogParam.getHeight() != -1 ? dialogParam.getHeight() : height); 
		bp.setMinWidth(dialogParam.getWidth() < width && dialogParam.getWidth() != -1 ? dialogParam.getWidth() : width); 
	
		bp.setMaxHeight(height);
		bp.setMaxWidth(width);
		
		stage.setTitle(dialogParam.getTitle());
		stage.setScene(scene);
		stage.sizeToScene();
		stage.centerOnScreen();
    	
		// On close, the dialog's centre content is dropped and the field reference is released.
		closeEventHandler = e -> {
        	bp.getBp().setCenter(null);
        	closeEventHandler = null;
        };
        
        stage.setOnCloseRequest(new WeakEventHandler<>(closeEventHandler));
        // Waits until the dialog is closed before reporting true.
        stage.showAndWait();
       
        return true;
    }

    /**
     * Shows list objects
     *
     * @param objTypeId    id of object types
     * @param searchParams initial search params
     * @param sortParams   initial sort params
     */
    private boolean showObjectList(Long objTypeId, List<SearchParam> searchParams, List<SortParam> sortParams) {
        // If the type or its kind comes back null, no tab is opened and the method still returns
        // true. A load failure shows a warning and returns false.
        try {
            ObjType objType = KaisaServer.getObjType(objTypeId, null);
            if (objType != null) {
                ObjTypeKind kind = KaisaServer.getObjTypeKindByObjType(objTypeId);
                if (kind != null) {
                    // Opens a search tab preset with the given filters and sort order, and runs
                    // the default search.
                    DockTab dockTab = new DockTab("SEARCH");
                    dockTab.setTitle(DockManager.getSearchTabTitle());
                    dockTab.setObjType(objType);
                    dockTab.setObjTypeKind(kind);
                    dockTab.setCreateMenuItem(true);
                    dockTab.setContentNeeded(true);
                    dockTab.setSortParams(sortParams);
                    dockTab.setSearchParams(searchParams);
                    dockTab.setDefaultSearch(true);

                    DockManager.addTab(dockTab.build());
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "loadObjectError"));
            return false;
        }

        return true;
    }

    /**
     * Shows object
     */
    private boolean showObject(Obj obj, boolean opened) {
        try {
            ObjData objData;
            // When the command's object already carries attribute or group values, the data is
            // built from that object. Otherwise the object is loaded by id, type and parent id.
            if((obj.getAttributeValues() != null && !obj.getAttributeValues().isEmpty()) || (obj.getGroupRecordValues() != null && !obj.getGroupRecordValues().isEmpty())){
                objData = AppEngine.getInstance().getObjectService().getObjectData(null, obj.getObjTypeId(), null, obj);
            }else {
                objData = AppEngine.getInstance().getObjectService().
                        getObjectData(obj.getId(), obj.getObjTypeId(), obj.getParentId());
            }
            // The new tab is opened against the current pane, which may be null.
            DockTab tab = DockManager.addObjectTab(pane, objData.getObjType(), objData, null, null, null, false, null,false);

            // Edit mode is entered only for command type 1, and only when the tab content is an
            // ObjectPane.
            if(tab.getContent() != null && tab.getContent() instanceof ObjectPane && opened){
                ((ObjectPane)tab.getContent()).edit();
            }
        } catch (Exception e) {
            log.error("Error", e);
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "loadObjectError"));
            return false;
        }
        return true;
    }

    /**
     * Expects the keys directory, filename, attr, serial, objectId and ext. A missing or
     * non-numeric id throws here and is reported as error 22. Every outcome returns true.
     */
    private boolean downloadFileToDirectory(Map<String, String> values) {
        try {
            String directory = values.get("directory");
            String filename = values.get("filename");
            Long attrId = Long.parseLong(values.get("attr"));
            Long serial = Long.parseLong(values.get("serial"));
            Long objId = Long.parseLong(values.get("objectId"));
            String ext = values.get("ext");
            if (StringUtils.isEmpty(directory) || StringUtils.isEmpty(filename)) {
                throw new Exception("Не указаны директория или имя файла. Имя файла - " + filename + ", директория - " + directory);
            }

            // For example, directory "out", filename "report" and ext "pdf" give out/report.pdf,
            // using the platform separator.
            File file = new File(directory + File.separator + filename + "." + ext);
            // Rejects a name that resolves outside the chosen directory, or to the directory
            // itself.
            if (!isInsideDirectory(new File(directory), file)) {
                throw new Exception("Недопустимое имя файла: " + filename + "." + ext + ", директория - " + directory);
            }
            if (file.exists() || file.length() != 0) {
                int res = Dialogs.showConfirmation("", "Файл с именем " + filename + "." + ext + " уже существует. Перезаписать файл?");
                // A result of -1 or 0 keeps the existing file and skips the download. Any other
                // answer deletes the file before it is downloaded again.
                if (res == -1 || res == 0) {
                    return true;
                } else {
                    file.delete();
                }
            }

            KaisaServer.getFileByHttp(objId, attrId, serial, file, "." + ext, false);
        } catch (Exception e) {
            log.error("Ошибка загрузки файла: ", e);
            Dialogs.showError(22, e);
        }
        return true;
    }
    
    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before the check. For
     * example, a base of /data and a name of ../x resolve to /x, which is rejected.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        java.nio.file.Path base = directory.getCanonicalFile().toPath();
        java.nio.file.Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Same as the overload below, with default ActionParameters.
     */
    public static void processAction(ActionMeta action, Long objectId, Long objectTypeId, WaitPane pane){
    	processAction(action, objectId, objectTypeId, pane, new ActionParameters());
    }

    public static void processAction(ActionMeta action, Long objectId, Long objectTypeId, WaitPane pane, ActionParameters actionParameters){
        // The task is tied to the wait pane. After success, a non-empty task message is shown as a
        // warning on the FX thread.
        Task<Result> task = new WaitPaneTask<Result>(pane) {
            @Override
            protected void succeeded() {
                super.succeeded();

                if (getMessage() != null && !getMessage().isEmpty()) {
                    Platform.runLater(() -> {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    });
                }
            }

            @Override
            protected Result call() throws Exception {
                // Runs off the FX thread, inside the task.
                Result result = CommandService.getActions(action, objectId, objectTypeId, pane, actionParameters);
                return result;
            }
        };
        Loader.execute(task);
    }

    /**
     * Builds the ordered request values in this order: objectId, objectTypeId, attributeId, then
     * any extra params. Extra params are added last, so they replace any earlier key with the same
     * name.
     */
    public static Result getActions(ActionMeta action, Long objectId, Long objectTypeId, WaitPane pane, ActionParameters actionParameters) {
    	LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        if (objectId != null) {
        	values.put("objectId", objectId.toString());
        }
        if (objectTypeId != null) {
	    	values.put("objectTypeId", objectTypeId.toString());
        }
        if (actionParameters.getAttributeAction() != null &&  actionParameters.getAttributeAction().getAttributePane() != null && actionParameters.getAttributeAction().getAttributePane().getAttribute() != null) {
        	values.put("attributeId", actionParameters.getAttributeAction().getAttributePane().getAttribute().getId().toString());
        }
        if (actionParameters.getParams() != null) {
        	values.putAll(actionParameters.getParams());
        }
    	
        try {
            return KaisaServer.processAction(action.getActionName(), values, pane, actionParameters.isComplete(), actionParameters.getAttributeAction());
        } catch (Exception e) {
        	// When the caller passed a "counter" param, failures come back as a failed Result with
        	// messages keyed by language id 1 and 2 instead of a dialog. Otherwise error 35 is
        	// shown on the FX thread and null is returned.
        	if (actionParameters.getParams() != null && actionParameters.getParams().get("counter") != null) {
        		HashMap<Long, String> errorLang = new HashMap<Long, String>();
        		errorLang.put(1L, "Ошибка!");
        		errorLang.put(2L, "Error!");
        		return new Result(false, 1, errorLang, -1L, new HashMap<>());
        	} else {
        		Platform.runLater(() -> {
        			Dialogs.showError(35, e);
        		});
        		log.error("Error", e);
        		return null;
        	}
        }
    }

    /**
     * A null argument is ignored, so this setter cannot clear the pane. Returns this so calls can
     * be chained.
     */
    public CommandService setPane(WaitPane pane){
    	if(pane != null) {
    		this.pane = pane;
    	}

        return this;
    }

    public WaitPane getPane() {
		return pane;
	}

    /**
     * A null argument is ignored, as in setPane. Returns this for chaining.
     */
    public CommandService setAttributeAction(AttributeAction attributeAction){
    	if(attributeAction != null) {
    		this.attributeAction = attributeAction;
    	}

        return this;
    }

	public Object[] getArgs() {
		return args;
	}

	/**
	 * Unlike the other setters, this one accepts null. The value is read once by the next advance
	 * dialog.
	 */
	public void setArgs(Object[] args) {
		this.args = args;
	}
}

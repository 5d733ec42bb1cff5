/*
 * Edits and displays a table cell whose value is a Dictionary (an id and a name) pointing to an
 * object of the column attribute's connected type. In display mode the cell shows a wrapped Text,
 * or an image label when the connected type's main list attribute has type 5. startEdit lazily
 * builds a combobox plus an action menu, and commits happen through a listener on the combobox's
 * dictionary id and through Enter, Tab and Escape keys. The menu can open or create connected
 * objects in dock tabs through a background task. Those tabs receive this cell as their dictionary
 * pane and report back through update.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryPopup;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.FileUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Every handler and listener is kept in a field because it is registered only through a
 * WeakEventHandler or WeakChangeListener wrapper, which holds a weak reference. Dropping the field
 * would let the handler be garbage collected and silently stop firing.
 */
public class DictionaryTableCell<T, S> extends BaseAttributeTableCell<T, S> implements IDictionaryPane {

    /**
     * Owning list pane: used to move the cursor after a commit, to give focus back to its values
     * table and as the parent of the wait-pane task.
     */
    private TablePane objectsListPane;

    /**
     * Editor graphic built once by createContent and reused on every later edit of this cell.
     */
    private VBox content;

    private DictionaryCombobox dictionaryCombobox;

    private MenuButton mAdvance;
    private MenuItem btnOpenForEdit;

    private MenuItem btnCreate;

    private MenuItem btnAdd;

    private MenuItem btnOpen;

    private MenuItem btnDelete;

    /**
     * Created in updateItem only for picture columns. While editing it is placed inside hbImage,
     * and otherwise it is the cell's graphic. A node has a single parent, so it moves between the
     * two.
     */
    private Label lblImage;
    private HBox hbImage;
    private ChangeListener<Number> changeListener;
    private ChangeListener<Number> weakChangeListener;
    private EventHandler<KeyEvent> btnOpenKeyHandler;
    private EventHandler<ActionEvent> btnCreateHandler;
    private EventHandler<ActionEvent> btnOpenHandler;
    private EventHandler<ActionEvent> btnOpenForEditHandler;
    private EventHandler<ActionEvent> btnAddHandler;
    private EventHandler<ActionEvent> btnDeleteHandler;

    private EventHandler<MouseEvent> mouseEnterHandler;
    private EventHandler<MouseEvent> mouseExitedHandler;
    private EventHandler<KeyEvent> keyEventHandler;

    private Text text;

    public DictionaryTableCell(TablePane objectsListPane) {
        this.objectsListPane = objectsListPane;
    }

    @Override
    public void startEdit() {
        // Editing is allowed when the row has no object or its object is editable.
        Obj obj = (Obj) getTableRow().getItem();
        if (!isEmpty() && ((obj == null) || obj.isEditable())) {
            super.startEdit();
            // The first edit builds the editor. The id is set before the listener is attached, so
            // this initial value does not trigger a commit.
            if (content == null) {
                createContent();
                dictionaryCombobox.setDictionaryID(getDictionaryId());
                dictionaryCombobox.setText(getString());
                dictionaryCombobox.setRefresh(Boolean.TRUE);
                if (null != weakChangeListener) {
                    dictionaryCombobox.dictionaryIDProperty().removeListener(weakChangeListener);
                }
                weakChangeListener = new WeakChangeListener<>(changeListener);
                dictionaryCombobox.dictionaryIDProperty().addListener(weakChangeListener);
            }

            // When the cell holds no value, the table's user data string (if any) pre-fills the
            // editor text.
            if (getString() == null && getTableView() != null && getTableView().getUserData() != null) {
                dictionaryCombobox.setText((String) getTableView().getUserData());
            }

            // lblImage may have been moved out of hbImage when it served as the cell graphic, so
            // it is put back here.
            if (hbImage != null) {
                hbImage.getChildren().clear();
                if (lblImage != null) {
                    hbImage.getChildren().add(lblImage);
                }
            }

            setText(null);

            setGraphic(content);
            // Focus is requested later so it runs after the new graphic is in place. With
            // pre-filled text the caret also goes to the end, so typing continues it.
            if (getTableView() != null && getTableView().getUserData() != null && getString() == null) {
                Platform.runLater(() -> {
                    dictionaryCombobox.getTextField().requestFocus();
                    dictionaryCombobox.getTextField().selectEnd();
                });
            } else {
                Platform.runLater(dictionaryCombobox.getTextField()::requestFocus);
            }
        }
    }

    @Override
    public void cancelEdit() {
        // Restores the display graphic: the image label for picture columns, otherwise the Text
        // with the current string.
        super.cancelEdit();
        if (lblImage != null) {
            setText(null);
            setGraphic(lblImage);
        } else {
            setGraphic(text);
            text.setText(getString());
        }
    }

    @Override
    public void commitEdit(S newValue) {
        // Same display restore as cancelEdit, applied after the superclass stores the new value.
        super.commitEdit(newValue);
        if (lblImage != null) {
            setText(null);
            setGraphic(lblImage);
        } else {
            setGraphic(text);
            text.setText(getString());
        }
    }

    @Override
    public void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);

        // The Text and its hover underline, bindings and handlers are set up once per cell
        // instance, since cells are reused for many rows.
        if (text == null) {
            text = new Text();
            mouseEnterHandler = (MouseEvent event) -> {
                text.setUnderline(true);
            };
            mouseExitedHandler = (MouseEvent event) -> {
                text.setUnderline(false);
            };
            setOnMouseEntered(new WeakEventHandler<>(mouseEnterHandler));
            setOnMouseExited(new WeakEventHandler<>(mouseExitedHandler));
            // -1 is Region.USE_COMPUTED_SIZE, so the row height follows the wrapped text.
            setPrefHeight(-1);

            // Wrapping to the column width lets long names span several lines, and font and colour
            // follow the cell's own styling.
            text.wrappingWidthProperty().bind(getTableColumn().widthProperty());
            text.fontProperty().bind(fontProperty());
            text.fillProperty().bind(textFillProperty());
        }

        if (!getStyleClass().contains("dictionaryCell")) {
            getStyleClass().add("dictionaryCell");
        }
        // Empty cells keep whatever graphic they had; only non-empty cells are refreshed below.
        if (!empty) {
            Obj obj = getTableRow() != null ? (Obj) getTableRow().getItem() : null;

            Attribute editedAttr = (Attribute) getTableColumn().getUserData();
            ObjType objType = editedAttr.getConnectedObjType();
            if (objType != null) {
                Attribute conAttribute = objType.getMainListAttribute();
                // attribute type 5: picture
                if (conAttribute != null && conAttribute.getAttributeType() == 5) {
                    if (lblImage == null) {
                        lblImage = new Label();
                    }
                    HBox.setHgrow(lblImage, Priority.ALWAYS);
                    VBox.setVgrow(lblImage, Priority.ALWAYS);

                    // The image is fetched off the UI thread through Loader.execute. A Task's
                    // succeeded runs on the JavaFX Application Thread, so the label is updated
                    // there.
                    Task<Image> task = new Task<Image>() {

                        private void finished(Image image) {
                            // Cells are reused while the image loads, so a result is dropped
                            // unless the cell still shows the same row object and item captured
                            // when the task was created.
                            if (DictionaryTableCell.this.isEmpty() || DictionaryTableCell.this.getTableRow() == null
                                    || DictionaryTableCell.this.getTableRow().getItem() != obj
                                    || DictionaryTableCell.this.getItem() != item) {
                                return;
                            }
                            if (image != null) {
                                lblImage.setGraphic(new ImageView(image));
                            } else {
                                lblImage.setGraphic(null);
                            }
                        }

                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            finished(getValue());
                        }

                        @Override
                        protected Image call() throws Exception {
                            return getImage(conAttribute, editedAttr, obj);
                        }
                    };
                    Loader.execute(task);
                }
            }

            // Keeps an already built editor in sync with the row now shown: id, text, object and
            // serial. Serial is the group record's number, or 1 for other objects.
            if (dictionaryCombobox != null) {
                dictionaryCombobox.setDictionaryID(getDictionaryId());
                dictionaryCombobox.setText(getString());
                dictionaryCombobox.setObj(obj);

                dictionaryCombobox.setSerial(obj != null && obj instanceof GroupRecord ? ((GroupRecord) obj).getSerialNum() : 1);

                dictionaryCombobox.setRefresh(true);
            }
            if (isEditing()) {
                setText(null);
                setGraphic(content);
                // An update during editing sends focus back to the table view.
                Platform.runLater(getTableView()::requestFocus);
            } else if (lblImage != null) {
                setGraphic(lblImage);
            } else {
                setGraphic(text);
                text.setText(getString());
            }
        }
    }

    private void createContent() {
        content = new VBox(2d);
        HBox hBox = new HBox(2d);
        // The column's user data is always treated as the edited Attribute.
        Attribute editedAttr = (Attribute) getTableColumn().getUserData();
        dictionaryCombobox = new DictionaryCombobox(editedAttr);
        dictionaryCombobox.setAttributeCombobox(true);
        dictionaryCombobox.setText(getString());
        dictionaryCombobox.setEditable(true);

        ObjectsListPane objListPane = null;
        // Only an ObjectsListPane with a relation header pre-fills the row object. It sets the
        // name and type and stores the parent object as a Dictionary in the search attribute. This
        // writes into the row's own object, or into a new Obj when there is no row.
        if (objectsListPane instanceof ObjectsListPane) {
            objListPane = (ObjectsListPane) objectsListPane;
        }
        Obj tObj = getTableRow() != null ? (Obj) getTableRow().getItem() : new Obj();

        if (objListPane != null && objListPane.relationHeader != null) {
            tObj.setName(objListPane.relationHeader.getName());
            tObj.setObjTypeId(objListPane.relationHeader.getObjectTypeId());

            Dictionary dictionary = new Dictionary(objListPane.getParentObject().getId(), objListPane.getParentObject().getName());
            tObj.setValue(objListPane.relationHeader.getSearchAttributeId(), dictionary);
        } else {
            tObj = getTableRow() != null ? (Obj) getTableRow().getItem() : null;
        }

        dictionaryCombobox.setObj(tObj);
        dictionaryCombobox.setSerial((tObj != null && tObj instanceof GroupRecord) ? ((GroupRecord) tObj).getSerialNum() : 1);

        // Enter commits the combobox value, or cancels when the displayed text still equals the
        // current value. The popup is then hidden and the cursor moves on.
        keyEventHandler = event -> {
            if (isEditing() && event.getCode().equals(KeyCode.ENTER)) {
                if (text != null && text.getText().equals(getString())) {
                    cancelEdit();
                } else {
                    commitEdit((S) dictionaryCombobox.getValue());
                }
                if (dictionaryCombobox.getDictionaryPopup() != null) {
                    dictionaryCombobox.getDictionaryPopup().hide();
                }
                objectsListPane.moveCursor(event);

            } else if (event.getCode().equals(KeyCode.TAB)) {

                DictionaryPopup dictionaryPopup = dictionaryCombobox.getDictionaryPopup();
                if (dictionaryCombobox.getTextField().getText() != null && dictionaryCombobox.getTextField().getText().equals("")) {
                    commitEdit((S) "");
                } else if (dictionaryPopup != null && dictionaryPopup.getObjects() != null && dictionaryPopup.getObjects().size() == 1) {
                    Obj obj = (Obj) dictionaryPopup.getObjects().get(0);
                    commitEdit((S) new Dictionary(obj.getId(), obj.getName()));
                } else if (text != null && dictionaryPopup != null && dictionaryPopup.getLastFocusedDictionary() != null && !text.getText().equals(dictionaryPopup.getLastFocusedDictionary().getName())) {
                    commitEdit((S) dictionaryPopup.getLastFocusedDictionary());
                } else {
                    cancelEdit();
                }

                if (dictionaryCombobox.getDictionaryPopup() != null) {
                    dictionaryCombobox.getDictionaryPopup().hide();
                }
                objectsListPane.moveCursor(event);

            } else if (event.getCode().equals(KeyCode.ESCAPE)) {
                cancelEdit();
            }
        };
        dictionaryCombobox.getTextField().setOnKeyPressed(new WeakEventHandler<>(keyEventHandler));

        // Fires whenever the combobox's dictionary id changes. A repeated value cancels. Any id
        // other than 0 and -1 commits the selection and enables Open. Null, 0 or -1 commit "" and
        // disable Open. For example, btnDelete sets the id to -1, so a previous id of 7 makes this
        // listener commit an empty value.
        changeListener = (observable, oldValue, newValue) -> {
            if (newValue != null && newValue.equals(oldValue)) {
                //если значение не изменилось, просто отменяем редактирование
                cancelEdit();
            } else if (newValue != null && newValue.longValue() != 0 && newValue.longValue() != -1) {
                disableNullableButton(btnOpen, false);
                commitEdit((S) dictionaryCombobox.getValue());
            } else {
                disableNullableButton(btnOpen, true);
                commitEdit((S) "");
            }
        // Runs after every branch, so focus always returns to the owning pane's values table.
        objectsListPane.getTvValues().requestFocus();

        };

        // Lets Enter or Tab on the menu button leave the cell just as they do in the text field.
        btnOpenKeyHandler = event -> {
                if (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.TAB)) {
                    objectsListPane.moveCursor(event);
                }
            };

        initOpenAndOpenForEditButtons(editedAttr);
        btnCreate = new MenuItem();
        btnCreate.setText(MessageUtil.getMessage("objectPaneMessages", "btnCreate"));
        btnCreate.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-1.png"));
        // Opens a new object (null id) of the connected type, passing the text typed so far as a
        // possible pre-fill.
        btnCreateHandler = event -> {
            showObjectWindow(editedAttr.getConnectedObjType(), null, false, dictionaryCombobox.getEnterText());
        };
        btnCreate.setOnAction(new WeakEventHandler<>(btnCreateHandler));

        btnAdd = new MenuItem();
        btnAdd.setText(MessageUtil.getMessage("objectPaneMessages", "btnAdd"));
        btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
        // The dialog's result is read right after build, and only its first entry is used. Text is
        // set before the id because changing the id fires changeListener, which commits the
        // combobox value.
        btnAddHandler = event -> {
                if (editedAttr != null) {
                    Obj obj = (Obj) getTableRow().getItem();
                    DictionaryDialog dlg = new DictionaryDialog(editedAttr.getConnectedObjType());
                    dlg.setObj(obj);
                    dlg.setAttribute(editedAttr);
                    dlg.setSerial((obj instanceof GroupRecord) ? ((GroupRecord) obj).getSerialNum() : 1);
                    dlg.build();
                    HashMap<Long, Object> res = dlg.getResult();
                    if (res != null && res.entrySet().iterator().hasNext()) {
                        Map.Entry<Long, Object> entry = res.entrySet().iterator().next();
                        dictionaryCombobox.setText((String) entry.getValue());
                        dictionaryCombobox.setDictionaryID((Long) entry.getKey());
                    }
                }

            };
        btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
        // Add is disabled when there is no connected type or it has no main list attribute. update
        // relies on this, since it runs only while Add is enabled.
        btnAdd.setDisable(editedAttr.getConnectedObjType() == null || editedAttr.getConnectedObjType().getMainListAttribute() == null);

        btnDelete = new MenuItem();
        btnDelete.setText(MessageUtil.getMessage("objectPaneMessages", "btnDelete"));
        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
        btnDeleteHandler = event -> {
                disableNullableButton(btnOpen, true);
                dictionaryCombobox.setText("");
                dictionaryCombobox.setDictionaryID(-1l);
        };
        btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));

        mAdvance = new MenuButton();
        mAdvance.setOnKeyPressed(new WeakEventHandler<>(btnOpenKeyHandler));
        mAdvance.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-36.png"));

        // Open and Open-for-edit exist only for the configured users (see
        // initOpenAndOpenForEditButtons); otherwise the menu has three items.
        if (btnOpen != null && btnOpenForEdit != null) {
            mAdvance.getItems().addAll(btnOpen, btnCreate, btnOpenForEdit, btnAdd, btnDelete);
        } else {
            mAdvance.getItems().addAll(btnCreate, btnAdd, btnDelete);
        }
        if (editedAttr.getConnectedObjType() != null && !editedAttr.getConnectedObjType().isCreatePermission()) {
            btnCreate.setDisable(true);
        }

        hBox.getChildren().addAll(new Node[]{dictionaryCombobox, mAdvance});
        content.getChildren().add(hBox);

        HBox.setHgrow(dictionaryCombobox, Priority.ALWAYS);

        ObjType objType = editedAttr.getConnectedObjType();
        if (objType != null) {
            Attribute conAttribute = objType.getMainListAttribute();
            // Picture columns get a second row under the combobox that shows the image label
            // during editing.
            if (conAttribute != null && conAttribute.getAttributeType() == 5) {
                hbImage = new HBox(lblImage);
                hbImage.setAlignment(Pos.CENTER);
                HBox.setHgrow(hbImage, Priority.ALWAYS);
                content.getChildren().add(hbImage);
            }
        }
    }

    private void initOpenAndOpenForEditButtons(Attribute editedAttr) {
        // Both buttons stay null when the current login is not listed, and disableNullableButton
        // and createContent allow for that.
        if (!displayOpenForEditButtonForUserNames()) {
            return;
        }

        btnOpen = new MenuItem();
        btnOpen.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-88.png"));
        btnOpen.setText(MessageUtil.getMessage("searchTabMessages", "btnOpen"));
        // Opens the object referenced by the row's edited value, skipping a missing value or the
        // -1 marker.
        btnOpenHandler = event -> {
                Obj obj = (Obj) getTableRow().getItem();
                if (obj != null) {
                    Dictionary hsValue = (Dictionary) obj.getEditedValue(editedAttr.getId());
                    if (hsValue != null) {
                        Long id = hsValue.getId();
                        if (id != null && id != -1) {
                            showObjectWindow(editedAttr.getConnectedObjType(), id, false);
                        }
                    }
                }
            };
        btnOpen.setOnAction(new WeakEventHandler<>(btnOpenHandler));
        // Both buttons start disabled when the cell has no value to open.
        btnOpen.setDisable(getItem() == null);

        btnOpenForEdit = new MenuItem();
        btnOpenForEdit.setText(MessageUtil.getMessage("objectPaneMessages", "btnOpenForEdit"));
        btnOpenForEdit.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-33.png"));
        // Same lookup as btnOpenHandler, but the opened pane is switched to edit mode.
        btnOpenForEditHandler = event -> {
                Obj obj = (Obj) getTableRow().getItem();

                if (obj != null) {
                    Dictionary hsValue = (Dictionary) obj.getEditedValue(editedAttr.getId());
                    if (hsValue != null) {
                        Long id = hsValue.getId();
                        if (id != null && id != -1) {
                            showObjectWindow(editedAttr.getConnectedObjType(), id, true);
                        }
                    }
                }
            };
        btnOpenForEdit.setOnAction(new WeakEventHandler<>(btnOpenForEditHandler));
        btnOpenForEdit.setDisable(getItem() == null);
    }

    /**
     * True only when the "openForEditButtonForUserNames" property exists and one of its
     * ";"-separated entries equals the login exactly. For example, "u1;u2" enables the buttons for
     * u1 and u2 only, and a missing property gives false.
     */
    private boolean displayOpenForEditButtonForUserNames() {
        return SettingsUtil.getApplicationPropertyOptional("openForEditButtonForUserNames")
            .map(userNames -> userNames.split(";"))
            .map(Arrays::asList)
            .filter(userNames -> userNames.contains(Loader.getUser().getLogin()))
            .isPresent();
    }

    /**
     * Open may not exist (see initOpenAndOpenForEditButtons), so null is ignored.
     */
    private void disableNullableButton(MenuItem nullableBtn, boolean disable) {
        if (nullableBtn != null) {
            nullableBtn.setDisable(disable);
        }
    }

    /**
     * Derives the image request suffix from the extension of the dictionary name, defaulting to
     * "jpg" when there is no dot. For example, "photo.png" gives "s.png", and a name with an
     * extension accepted by FileUtil.isVideoFile, such as "clip.mp4" if accepted, gives "p.mp4".
     * Returns null without a row object, a value or a name.
     */
    private Image getImage(Attribute attribute, Attribute editedAttr, Obj obj) {
        Image image = null;
        if (obj != null) {
            Dictionary value = (Dictionary) obj.getEditedValue(editedAttr.getId());
            if (value != null) {
                String filename = value.getName();
                if (StringUtils.isNotEmpty(filename)) {
                    String ext = "jpg"; // default extension
                    if (filename.contains(".")) {
                        ext = filename.substring(filename.lastIndexOf(".") + 1);
                    }
                    if (FileUtil.isVideoFile(ext)) {
                        ext = "p." + ext;
                    } else {
                        ext = "s." + ext;
                    }
                    image = FileService.getImage(null, value.getId(), attribute.getId(), 1L, ext);
                }
            }
        }
        return image;
    }

    /**
     * Returns the id of the row's edited value, or -1 when there is no row object or no value. -1
     * is the "no value" marker that the change listener and the Open handlers check for.
     */
    private Long getDictionaryId() {
        Attribute attribute = (Attribute) getTableColumn().getUserData();
        Obj obj = (Obj) getTableRow().getItem();
        if (obj != null && obj.getEditedValue(attribute.getId()) != null) {
            Dictionary hmValue = (Dictionary) obj.getEditedValue(attribute.getId());
            return hmValue.getId();
        }
        return Long.valueOf(-1);
    }

    private void showObjectWindow(ObjType connectedObjType, final Long id, final boolean edit) {
        showObjectWindow(connectedObjType, id, edit, null);
    }

    /**
     * text is passed to the loader and may pre-fill the main list attribute of the loaded object.
     */
    private void showObjectWindow(ObjType connectedObjType, final Long id, final boolean edit, final String text) {
        Task<ObjData> task = new WaitPaneTask<ObjData>(objectsListPane) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    DockTab dockTab1 = new DockTab("OBJECT");
                    dockTab1.setObjType(connectedObjType);
                    ObjData objData = getValue();
                    // Pre-filling applies only when the main list attribute's type is 4, 1 or
                    // 3132; other types ignore the typed text.
                    if (StringUtils.isNotEmpty(text)) {
                        Attribute attribute = objData.getObjType().getMainListAttribute();
                        // prefill only for text-like attribute types
                        if (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1 || attribute.getAttributeType() == 3132) {
                            objData.getObj().setValue(attribute.getId(), text);
                        }
                    }
                    dockTab1.setObjData(objData);
                    // Registers this cell as the tab's dictionary pane, so that pane can call
                    // update when the object is saved or deleted.
                    dockTab1.setDictionaryPane(DictionaryTableCell.this);
                    dockTab1.setCreateMenuItem(true);

                    // Inside a group records list whose object pane asks for it, the object opens
                    // in a window instead of a tab.
                    boolean showWindowsInsteadTabs = objectsListPane instanceof GroupRecordsListPane &&
                    ((GroupRecordsListPane) objectsListPane).getObjectPane() != null &&
                    ((GroupRecordsListPane) objectsListPane).getObjectPane().isShowWindowsInsteadTabs();

                    DockTab tab = DockManager.addTab(dockTab1.build(), DictionaryTableCell.this, showWindowsInsteadTabs, true);
                    // For edit requests, the tab content is cast to ObjectPane and switched into
                    // edit mode.
                    if (edit) {
                        ObjectPane op = (ObjectPane) tab.getContent();
                        op.edit();
                    }
                }
            }

            @Override
            protected ObjData call() throws Exception {
                // Runs in the background. A null id is passed through as is, as when btnCreate
                // asks for a new object.
                return AppEngine.getInstance().getObjectService().getObjectData(id, connectedObjType.getId(), null, null, text);
            }
        };
        // When openObjectTab returns true, the task is never started, so nothing is loaded or
        // opened.
        boolean notShow = DockManager.openObjectTab(id);
        if (!notShow) {
            Loader.execute(task);
        }
    }

    @Override
    public void update(Obj obj, boolean delete) {
        // Acts only while Add is enabled, which guarantees a connected type with a main list
        // attribute for the lookup below. update also requires createContent to have run, because
        // btnAdd and the combobox are read directly.
        if (!btnAdd.isDisable()) {
            if (delete) {
                // On delete, the editor is cleared only if it currently references the deleted
                // object; a null or 0 id never matches.
                if (dictionaryCombobox.getDictionaryID() != null && dictionaryCombobox.getDictionaryID() != 0
                            && dictionaryCombobox.getDictionaryID().equals(obj.getId())) {
                        dictionaryCombobox.setDictionaryID(null);
                        dictionaryCombobox.setText("");
                        dictionaryCombobox.setRefresh(true);
                    }
            } else {
                String text = obj.getName();
                // An object without a name is shown by the string value of its main list
                // attribute.
                if (StringUtils.isEmpty(text)) {
                    Attribute attribute = (Attribute) getTableColumn().getUserData();
                    text = obj.getStringValue(attribute.getConnectedObjType().getMainListAttribute().getId());
                }
                dictionaryCombobox.setText(text);
                // The id is changed only when unset (null, -1 or 0) or different. Setting it fires
                // changeListener, which commits, while setting an equal id would cancel the edit
                // instead.
                if (dictionaryCombobox.getDictionaryID() == null
                    || dictionaryCombobox.getDictionaryID() == -1
                    || dictionaryCombobox.getDictionaryID() == 0
                    || !dictionaryCombobox.getDictionaryID().equals(obj.getId())) {
                    dictionaryCombobox.setDictionaryID(obj.getId());
                    dictionaryCombobox.setRefresh(true);
                }
            }
        }
    }
}

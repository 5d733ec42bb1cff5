/*
 * Drives the form that edits how an object type's blocks are shown, and returns the result as an
 * XML string. init fixes the form size and fills the left column with draggable lists of setting
 * containers. It also opens one tab per block, each holding a BlockSettingPane. Dragging a list
 * cell puts the serialized container on the dragboard, but only while the editable property is
 * true; the default and clear buttons are disabled while it is false. buildFromValue parses XML
 * into per-block data keyed by block system name, and buildNewValue and doSave serialize the block
 * panes back. doSave saves on a background task and, on success, sets the result flag and calls
 * close.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLParser;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.XMLWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Класс для работы с настройкой просмотра объекта.
 */
public class ObjectSettingsController extends AbstractController implements ISettingController {
    /**
     * Логгер
     */
    public static Logger log = LogManager.getLogger(ObjectSettingsController.class);
    /**
     * Основной контейнер формы
     */
    @FXML
    public BorderPane bpMain;
    /**
     * Панель настройки блоков
     */
    @FXML
    public VBox vbAttributes;
    /**
     * Панель блока
     */
    @FXML
    public TabPane tpBlocks;
    /**
     * Кнопка установки настроек блока по умолчанию
     */
    @FXML
    public Button btnDefault;
    /**
     * Кнопка отчистики настроеки блока
     */
    @FXML
    public Button btnClearAll;
    /**
     * Элемент ожидания
     */
    @FXML
    public WaitBox waitBox;
    /**
     * Кнопка сохранения настроеки
     */
    @FXML
    Button btnSave;
    /**
     * Кнопка закрытия формы
     */
    @FXML
    Button btnCancel;
    /**
     * Объект настройки
     */
    private ObjType objType;

    /**
     * Список ссылок на панели отобрания.
     */
    private final List<BlockSettingPane> blockSettingPanes = new ArrayList<>();
    /**
     * Форма
     */
    private Stage stage;

    /**
     * Список обработчиков
     */
    private List<EventHandler<MouseEvent>> handlers = new ArrayList<>();

    /**
     * Свойство определяющее состояние изменения формы
     */
    private BooleanProperty editable;

    /**
     * Сервис для работы с настройкой.
     */
    private ViewService viewService;

    /**
     * Панель для работы с настройками вида.
     */
    private ViewTypePane viewTypePane;

    /**
     * Флаг для указания результата.
     */
    private boolean result;


    /**
     * Метод для инициализации формы.
     *
     * @param stage
     * @param objType объект настройки
     * @param width рзазмер формы
     * @param height размер формы
     * @param viewSettingMap Настройки вида.
     * @param selectedItem Выбранный вид.
     */
    public void init(Stage stage, ObjType objType, int width, int height, Map<Long, ViewSetting> viewSettingMap, ViewSetting selectedItem) {
        // stage and objType must be assigned first, because the dictionary container built a few
        // lines below reads the object type through getObjectType().
        this.stage = stage;
        this.objType = objType;
        this.viewService = new ViewService(objType);
        // Equal min and max sizes pin the main container to exactly width by height; the form
        // cannot grow or shrink.
        bpMain.setMinWidth(width);
        bpMain.setMinHeight(height);
        bpMain.setMaxWidth(width);
        bpMain.setMaxHeight(height);
        tpBlocks.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // The tab pane's minimum height follows the main container height minus 150 pixels, so a
        // height of 600 gives tabs at least 450.
        tpBlocks.minHeightProperty().bind(bpMain.heightProperty().subtract(150));
        // Устанавливаем свойство.
        editable = new SimpleBooleanProperty();
        // Записываем в левую панель все атрибуты объекта
        addSettingContainerListView(MessageUtil.getMessage("objectSettingsStageMessages", "newPane"), Arrays.asList(new SettingContainer(), new SettingContainerDictionary(getObjectType())));
        objType.getObjectBlocks().forEach(block -> {
            // Only blocks whose relation id is null or -1 get an attribute list of their own, but
            // every block, relation blocks included, gets a tab and a BlockSettingPane below.
            if (block.getRelationId() == null || block.getRelationId() == -1) {
                addSettingContainerListView(block.toString(), prepareSettingContainers(block.getAttributes()));
            }
            BlockSettingPane blockSettingPane = new BlockSettingPane(block, this);
            blockSettingPanes.add(blockSettingPane);
            ScrollPane scrollPane = new ScrollPane(blockSettingPane);
            scrollPane.setFitToWidth(true);
            scrollPane.setFitToHeight(true);
            tpBlocks.getTabs().add(new Tab(block.toString(), scrollPane));
        });
        // Blocks with a positive relation id become one container each, gathered into a single
        // list; a block whose relation id is 0 or below -1 falls into neither list, though it
        // still has a tab.
        List<SettingContainer> relationSettingContainers = objType.getObjectBlocks()
                .stream()
                .filter(block -> block.getRelationId() != null && block.getRelationId() > 0)
                .map(SettingContainer::new)
                .collect(Collectors.toList());
        // The relation list is added only when at least one relation block exists.
        if (relationSettingContainers != null && !relationSettingContainers.isEmpty()) {
            addSettingContainerListView(MessageUtil.getMessage("objectSettingsStageMessages", "relationSettingPane"), relationSettingContainers);
        }
        // Built after the tabs and lists exist, then handed the available view settings and the
        // one to preselect.
        viewTypePane = new ViewTypePane(this);
        bpMain.setTop(viewTypePane);
        viewTypePane.processViewSettingMap(viewSettingMap, selectedItem);
        // Both buttons are enabled exactly while editable is true.
        btnDefault.disableProperty().bind(editableProperty().not());
        btnClearAll.disableProperty().bind(editableProperty().not());
        // Устанавливаем текст
        setText();
    }

    /**
     * Метод для добавления к панели настройки блоков списка для отображения атрибутов.
     *
     * @param title заголовок отображаемой панели.
     * @param settingContainers настройки блоков.
     */
    private void addSettingContainerListView(String title, List<SettingContainer> settingContainers) {
        // Each call appends one non-collapsible titled list to the left column, in call order.
        ListView<SettingContainer> attributeListView = new ListView<>();
        HBox.setHgrow(attributeListView, Priority.ALWAYS);
        TitledPane tp = new TitledPane(title, attributeListView);
        HBox.setHgrow(tp, Priority.ALWAYS);
        tp.setCollapsible(false);
        vbAttributes.getChildren().add(tp);
        attributeListView.getItems().addAll(settingContainers);
        // Cells are fixed at 25 px and the list is sized to show every item without scrolling: two
        // items give 25 * 2 + 30 = 80 px for both min and preferred height.
        attributeListView.setMinWidth(270);
        attributeListView.setFixedCellSize(25);
        attributeListView.setMinHeight(25 * attributeListView.getItems().size() + 30);
        attributeListView.setPrefHeight(attributeListView.getMinHeight());
        // Every cell the list creates gets its own drag handler.
        attributeListView.setCellFactory((ListView<SettingContainer> listView) -> {
            ListCell<SettingContainer> cell = new TextFieldListCell<>();
                    EventHandler<MouseEvent> handler = (MouseEvent event) -> {
                        // When the form is not editable, the event is neither consumed nor turned
                        // into a drag.
                        if (getEditable()) {
                            Dragboard db = cell.startDragAndDrop(TransferMode.ANY);
                            ClipboardContent content = new ClipboardContent();
                            // The payload is the string SettingPaneUtil builds from the cell's
                            // item, stored under its SETTING_CONTAINER format. The drag image is
                            // rendered from the cell text.
                            content.put(SettingPaneUtil.SETTING_CONTAINER, SettingPaneUtil.buildFromSettingContainer(cell.getItem()));
                            db.setContent(content);
                            db.setDragView(SettingPaneUtil.textToImage(cell.getText()));
                            event.consume();
                        }
                    };
            // The cell holds the handler only through a WeakEventHandler, so this list is the
            // strong reference that keeps the handler alive until dispose clears it.
            handlers.add(handler);
            cell.setOnDragDetected(new WeakEventHandler<>(handler));
            return cell;
        });
    }

    /**
     * Функция для преобразования списка атрибутов к списку настроек блоков.
     *
     * @param attributes список атрибутов.
     * @return список настроек блоков.
     */
    private List<SettingContainer> prepareSettingContainers(List<Attribute> attributes) {
        // Ungrouped attributes become one container each; grouped ones become one container per
        // group id, holding all attributes of that group, created at the group's first member.
        // Example: A (no group), B (group 5), C (group 5) give [A] and [B, C].
        List<SettingContainer> settingContainers = new ArrayList<>();
        HashSet<Long> groups = new HashSet<>();
        for (Attribute attribute : attributes) {
            // Если атрибут не относится к какой-либо группе.
            if (attribute.getGroup() == null) {
                settingContainers.add(new SettingContainer(attribute));
            } else {
                // Если настройки для данной групы не созданны.
                if (!groups.contains(attribute.getGroup().getId())) {
                    // Добавляем настройку для данной группы.
                    settingContainers.add(new SettingContainer(attributes.stream().filter(attr -> attr.getGroup() != null && attr.getGroup().getId().equals(attribute.getGroup().getId())).collect(Collectors.toList())));
                    // Recording the id makes later members of the same group skip, so each group
                    // appears once.
                    groups.add(attribute.getGroup().getId());
                }
            }
        }
        // Containers end up ordered by their display text, regardless of the attribute order.
        Collections.sort(settingContainers, new Comparator<SettingContainer>() {
            @Override
            public int compare(SettingContainer sc1, SettingContainer sc2) {
               return  sc1.toString().compareTo(sc2.toString());
            }
        });
        return settingContainers;
    }

    /**
     * Установка настроек вида по умолчанию.
     */
    @Override
    public void doSetDefault() {
        // Each block pane resets to its own defaults.
        blockSettingPanes.forEach(BlockSettingPane::buildDefault);
    }

    /**
     * Построение настроек из сохраненных данных.
     * @param value данные с настройками.
     */
    @Override
    public void buildFromValue(String value) {
        // The parser's result is keyed by block system name; a block with no entry in the XML gets
        // null passed to buildFromData.
        SettingXMLParser parser = new SettingXMLParser(XMLWorker.getDocumentFromString(value), objType, false);
        Map<String, SettingBlockData> map = parser.parse();
        blockSettingPanes.forEach(blockSettingPane -> {
            // Lookup uses the block's system name, so renaming a block breaks the link to its
            // saved layout.
            blockSettingPane.buildFromData(map.get(blockSettingPane.getBlock().getSystemName()));
        });
    }

    /**
     * Построение строкого представления настроек.
     * @return стоковое представление.
     */
    @Override
    public String buildNewValue() {
        // Same serialization that doSave writes into the view setting.
        return XMLWorker.getStringFromDocument(new SettingXMLBuilder(blockSettingPanes, objType).build());
    }

    /**
     * Обработчик для кнопки отчистки настроек панели блоков.
     */
    public void doClearAll() {
        // Clears every block pane.
        blockSettingPanes.forEach(BlockSettingPane::clearAll);
    }

    /**
     * Обработчик сохранения настроек Вида.
     * @param actionEvent событие нажатия на кнопку.
     */
    public void doSave(final ActionEvent actionEvent) {
        // Save work runs in call and UI follow-up in succeeded, which a JavaFX Task runs on the
        // application thread.
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                waitBox.setVisible(false);
                // Only a true result marks success, removes the object pane setting from
                // viewService, clears the view settings and closes. On false the form stays open
                // with the wait box hidden.
                if (getValue()) {
                    result = true;
                    viewService.removeObjectPaneSetting();
                    viewTypePane.clearViewSettings();
                    close(actionEvent);
                }
            }

            @Override
            protected Boolean call() throws Exception {
                // With no view setting chosen, nothing is saved; a warning is shown and the task
                // returns false.
                ViewSetting viewSetting = viewTypePane.getViewSetting();
                if (viewSetting != null) {
                    // The owner id is kept so the object can be sent with the current user's id
                    // and then given its original id back, on both the success and the exception
                    // path.
                    Long userId = viewSetting.getUserId();
                    try {
                        // Получение настроек из отображаемых блоков.
                        viewSetting.setValue(XMLWorker.getStringFromDocument(new SettingXMLBuilder(blockSettingPanes, objType).build()));
                        viewSetting.setUserId(Loader.getUser().getId());
                        // Сохраняем настройку вида.
                        KaisaServer.saveViewSetting(viewSetting);
                        viewSetting.setUserId(userId);
                        return true;
                    } catch (Exception e) {
                        // On any exception the error is logged and shown in a dialog, and the task
                        // falls through to return false.
                        log.error("Ошибка получения:", e);
                        Platform.runLater(() -> Dialogs.showError(47, e));
                        viewSetting.setUserId(userId);
                    }
                } else {
                    // Выводим сообщение о необходимости выбора настройки.
                    Platform.runLater(() -> {
                        // Dialogs raised inside call are posted with Platform.runLater so they
                        // open on the JavaFX thread, wherever call itself runs.
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("objectSettingsStageMessages", "notChooseViewSetting"));
                    });
                }
                return false;
            }
        };
        // The wait box is shown once the task is handed off, and hidden again in succeeded.
        Loader.execute(task);
        // Отображаем ожидание
        waitBox.setVisible(true);
    }


    /**
     * Очистка списка обработчиков.
     */
    public void dispose() {
        // Dropping the list releases the only strong references to the drag handlers, so the
        // weak-wrapped handlers can be collected.
        handlers.clear();
        handlers = null;
    }

    @Override
    public boolean getEditable() {
        // editable is created in init, so these accessors must not be called before init.
        return editable.get();
    }

    @Override
    public BooleanProperty editableProperty() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    /**
     * Метод для установки текста
     */
    @Override
    public void setText() {
        // Button captions come from the objectSettingsStageMessages bundle; a missing key makes
        // getString throw.
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("objectSettingsStageMessages");
        btnDefault.setText(resourceBundle.getString("btnDefault"));
        btnClearAll.setText(resourceBundle.getString("btnClearAll"));
        btnSave.setText(resourceBundle.getString("btnSave"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
    }

    /**
     * Отображение элемента ожидания.
     */
    @Override
    public void showWait() {
        waitBox.setVisible(true);
    }

    /**
     * Скрытие элемента ожидания.
     */
    @Override
    public void hideWait() {
        waitBox.setVisible(false);
    }

    /**
     * Метод для указания результата.
     * @param result результат.
     */
    @Override
    public void setResult(final boolean result) {
        // result is also set to true by a successful save, so callers can read isResult after the
        // form closes.
        this.result = result;
    }

    /**
     * Метод для проверки резултата.
     * @return результат.
     */
    @Override
    public boolean isResult() {
        return result;
    }

    /**
     * Метод для получения объекта настройки.
     * @return возвращает объект настройки.
     */
    @Override
    public ObjType getObjectType() {
        return objType;
    }

    /**
     * Метод для получения формы.
     * @return форма.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public ViewService getViewService() {
        return viewService;
    }
}

/*
 * Shows a dropdown page of dictionary objects under a DictionaryCombobox and reports the object
 * the user picks through objectProperty. The list view never holds more than six rows; a separate
 * vertical scroll bar, whose value is the 1-based position of the first visible row, drives which
 * window is loaded. setData builds search parameters from the combobox's text, settings and
 * "forbidden" property. It then runs a Loader task that fetches 100-row pages from the server, or
 * slices a locally filtered copy of cached objects. Rows are stored in dictionaryPaneMap by
 * position, and the view is refreshed only if the scroll value and text have not changed
 * meanwhile.
 */
package com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.util.StringUtils;

import java.awt.AWTException;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DictionaryPopup extends Popup {

    /**
     * Used in the loader task to log how many rows were shown out of the total count.
     */
    public static Logger log = LogManager.getLogger(DictionaryPopup.class);
    /**
     * Set to null before the selected object on click or Enter, so listeners are notified even
     * when the same object is picked again.
     */
    private ObjectProperty<Obj> objectProperty;
    private ObjType objType;
    /**
     * Taken from objType's main list attribute; it supplies the cell display id, the default
     * search parameter and the attribute that forbidden names are matched on, and is replaced by
     * setObjType.
     */
    private Attribute mainAttribute;
    private DictionaryCombobox combobox;
    private StackPane spMain;
    private ListView<Obj> lvObj;
    /**
     * Крутилка во время загрузки
     */
    private VBox vbWait;
    /**
     * Кэш пользователя
     */
    private LinkedHashMap<Integer, Obj> dictionaryPaneMap;
    /**
     * Скролл бар
     */
    private ScrollBar scrollBar;
    /**
     * Кол-во
     */
    private long count;
    /**
     * Kept in a field because the bar holds it only through the weak wrapper below; without this
     * strong reference the listener could be collected and scrolling would stop loading data.
     */
    private ChangeListener<Number> scrollChangeListener;
    private ChangeListener<Number> weakScrollChangeListener;
    /**
     * Held strongly for the same reason as the scroll listener, since the list view registers it
     * only through a WeakEventHandler.
     */
    private EventHandler<MouseEvent> mouseEventHandler;
    /**
     * Held strongly because spMain receives it only through a WeakEventHandler.
     */
    private final EventHandler<KeyEvent> keyEventHandler;
    /**
     * Минимальная высота окна
     */
    private static final int MIN_HEIGHT = 70;
    /**
     * Filled only for cacheable object types; filterObj is the subset matching the search text and
     * not forbidden, and while it is non-null getComboData pages from it instead of calling the
     * server.
     */
    private List<Obj> cachedObjs;
    private List<Obj> filterObj;
    private HBox comboHBox;

    /**
     * Последний заполненный справочник
     */
    private int lastFocusedItem = -1;

    /**
     * Builds the list, overlay spinner and external scroll bar; the list starts empty, so its
     * first height is just computeHeight's floor.
     */
    public DictionaryPopup(DictionaryCombobox combobox, ObjType objType) {
        spMain = new StackPane();
        CssUtil.setFontSize(spMain);
        comboHBox = new HBox();

        this.combobox = combobox;
        this.objType = objType;
        dictionaryPaneMap = new LinkedHashMap<>();
        mainAttribute = objType.getMainListAttribute();

        HBox.setHgrow(comboHBox, Priority.ALWAYS);
        this.objectProperty = new SimpleObjectProperty<>();

        // главный блок
        lvObj = new ListView<>();
        lvObj.getStylesheets().add(CssUtil.getCss("/css/dictionaryCombobox.bss"));
        lvObj.setCellFactory((ListView<Obj> listView) -> new DictionaryListCell<>(lvObj, combobox, mainAttribute.getId()));
        // Each row is exactly as tall as the combobox, the same unit computeHeight multiplies by,
        // so six rows fill the computed height.
        lvObj.setFixedCellSize(combobox.getHeight());

        // Drops the default ListView style classes so only the "list" rules from the dictionary
        // stylesheet apply.
        lvObj.getStyleClass().clear();
        lvObj.getStyleClass().add("list");
        CssUtil.setFontSize(lvObj);

        // скролл при прокрутке мыши (если список виден)
        lvObj.addEventFilter(ScrollEvent.ANY, e -> {
            // Wheel events are forwarded to the external bar because the list itself holds only
            // the current six-row window; moving the bar is what loads other rows.
            if (scrollBar.isVisible()) {
                scrollBar.fireEvent(e);
            }
        });

        // клавиатура
        lvObj.setOnKeyPressed(e -> {
            // Moving down past the last loaded row leaves the focused index unchanged, and only
            // then is the key forwarded to the scroll bar, which shifts the window by one row and
            // triggers a load.
            if (e.getCode() == KeyCode.DOWN) {
                e.consume();
                lvObj.getFocusModel().focusNext();
                if (lvObj.getFocusModel().getFocusedIndex() != lastFocusedItem) {
                    lastFocusedItem = lvObj.getFocusModel().getFocusedIndex();
                } else {
                    if (scrollBar.isVisible()) {
                        scrollBar.fireEvent(e);
                    }
                }
            } else if (e.getCode() == KeyCode.UP) {
                e.consume();
                // With nothing focused yet, UP jumps to the bottom row of the current window
                // instead of scrolling.
                if (lvObj.getFocusModel().getFocusedIndex() == -1) {
                    lvObj.getFocusModel().focus(lvObj.getItems().size() - 1);
                    lastFocusedItem = lvObj.getItems().size() - 1;
                } else {
                    lvObj.getFocusModel().focusPrevious();
                    if (lvObj.getFocusModel().getFocusedIndex() != lastFocusedItem) {
                        lastFocusedItem = lvObj.getFocusModel().getFocusedIndex();
                    } else {

                        if (scrollBar.isVisible()) {
                            scrollBar.fireEvent(e);
                        }
                    }
                }
            }
        });

        lvObj.setPrefHeight(computeHeight());
        lvObj.setMinHeight(lvObj.getPrefHeight());

        // A click selects the row under the pointer; the selection is then published through
        // objectProperty.
        mouseEventHandler = (MouseEvent mouseEvent) -> {
            objectPropertyProperty().setValue(null);
            Obj selObj = lvObj.getSelectionModel().getSelectedItem();
            if (selObj != null) {
                objectPropertyProperty().setValue(selObj);

            }
        };
        lvObj.setOnMouseClicked(new WeakEventHandler<>(mouseEventHandler));

        HBox.setHgrow(lvObj, Priority.ALWAYS);
        scrollBar = new ScrollBar();
        scrollBar.setOrientation(Orientation.VERTICAL);
        // Values start at 1 because they are the same 1-based positions used as dictionaryPaneMap
        // keys; a block increment of 6 moves by one full window.
        scrollBar.setMin(1);
        scrollBar.setUnitIncrement(1);
        scrollBar.setBlockIncrement(6);

        // запрос при скролле
        scrollChangeListener = (ObservableValue<? extends Number> ov, Number t, Number new_value) -> {
            // After the Loader.sleep call the bar's current value is compared with the new one, so
            // during a fast drag only a value the bar still holds causes a load.
            Loader.sleep(50);
            if (scrollBar.getValue() == new_value.doubleValue()) {
                // refresh is false here so already loaded pages in dictionaryPaneMap are reused.
                setData(false, new_value.intValue(), false, false);
            }
        };
        weakScrollChangeListener = new WeakChangeListener<>(scrollChangeListener);
        scrollBar.valueProperty().addListener(weakScrollChangeListener);

        vbWait = new WaitBox(false, 50);
        // Unmanaged so the spinner overlays the list without changing the popup's layout; setData
        // makes it managed and visible while a load runs.
        vbWait.setManaged(false);
        HBox.setHgrow(spMain, Priority.ALWAYS);
        spMain.getChildren().addAll(lvObj, vbWait);

        // Example: a combobox 120 wide gives a minimum of 150, one 200 wide gives 200; an explicit
        // combobox width other than -1 overrides both.
        final double minWidth = (combobox.getWidth() > 150) ? combobox.getWidth() : 150;
        // устанавливаем стадартный размер
        if (combobox.getComboboxWidth() != -1) {
            comboHBox.setMinWidth(combobox.getComboboxWidth());
        } else {
            comboHBox.setMinWidth(minWidth);
        }

        comboHBox.getChildren().addAll(spMain, scrollBar);

        getContent().add(comboHBox);

        // Handles key release on the list area: Enter with a selected row commits it, and Enter or
        // TAB while the popup is open closes it and passes focus on.
        keyEventHandler = (KeyEvent keyEvent) -> {
            // After committing, the popup is hidden and focus returned to the text field, then
            // java.awt.Robot injects a native TAB press so focus continues to the next control as
            // if the user had tabbed out.
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                objectPropertyProperty().setValue(null);
                Obj selObj = lvObj.getSelectionModel().getSelectedItem();
                if (selObj != null) {
                    objectPropertyProperty().setValue(selObj);
                    combobox.getBtnOpen().setSelected(false);
                    combobox.getDictionaryPopup().hide();
                    // переводим фокус на TextField
                    combobox.getTextField().requestFocus();
                    // консум
                    keyEvent.consume();
                    // имитируем нажатие TAB
                    try {
                        Robot r = new Robot();
                        r.keyPress(java.awt.event.KeyEvent.VK_TAB);
                        r.keyRelease(java.awt.event.KeyEvent.VK_TAB);
                    } catch (AWTException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // When Enter already committed a row, the open button is unselected above, so this
            // block is skipped; it only runs for TAB, or Enter with no selected row, and closes
            // without changing objectProperty.
            if (keyEvent.getCode().equals(KeyCode.TAB) || keyEvent.getCode().equals(KeyCode.ENTER)) {
                if (combobox.getBtnOpen().isSelected()) {
                    combobox.getBtnOpen().setSelected(false);
                    combobox.getDictionaryPopup().hide();
                    // переводим фокус на TextField
                    combobox.getTextField().requestFocus();
                    // консум
                    keyEvent.consume();
                    // имитируем нажатие TAB
                    try {
                        Robot r = new Robot();
                        r.keyPress(java.awt.event.KeyEvent.VK_TAB);
                        r.keyRelease(java.awt.event.KeyEvent.VK_TAB);
                    } catch (AWTException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        spMain.setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));
    }

    /**
     * Reloads from the first position; isZeroText ignores the typed text, and await adds a delay
     * before querying.
     */
    public void refreshData(boolean isZeroText, boolean await) {
        setData(true, 1, isZeroText, await);
    }

    /**
     * Builds the search and starts a background load; on refresh the scroll position is reset and
     * the page map cleared, while scroll-driven calls keep the map.
     */
    private synchronized void setData(boolean refresh, final int scrollValue, boolean isZeroText, boolean await) { // refresh - при поиске данных,очищаем dictionaryPaneMap, при выборке для скрола dictionaryPaneMap не очищаем
        // The listener is detached while the value is reset to 1, otherwise the reset would start
        // a second, scroll-type load.
        if (refresh) {
            // без лишних запросов
            scrollBar.valueProperty().removeListener(weakScrollChangeListener);
            scrollBar.setValue(1);
            scrollBar.valueProperty().addListener(weakScrollChangeListener);
        }

        List<SearchParam> advanceSearchParams = combobox.getSearchParams();

        String searchText = isZeroText
                ? ""
                : combobox.getTextField().getText();

        SearchParamCollection searchParamCollection = new SearchParamCollection();

        // Search attribute and condition set on the combobox take priority over the main
        // attribute; blank text is sent as a single space.
        if (combobox.getSearchAttributeId() != null && combobox.getSearchConditionId() != null) {
            SearchParam searchParam = new SearchParam(combobox.getSearchAttributeId(), combobox.getSearchConditionId(), StringUtils.isNotEmpty(searchText) ? searchText : " ");
            searchParamCollection.addSearchParam(searchParam);
        } else if (StringUtils.isNotEmpty(searchText) || !advanceSearchParams.isEmpty()) { // для пустой строки только основной атрибут
            SearchCondition sc = mainAttribute.getDefaultSearchCondition();
            Long scId = (sc != null) ? sc.getId().longValue() : 12L;
            SearchParam searchParam = new SearchParam(mainAttribute.getId(), scId, StringUtils.isNotEmpty(searchText) ? searchText : " ");
            searchParamCollection.addSearchParam(searchParam);
        }

        // Advanced parameters are appended in every case, after the text parameter if there is
        // one.
        searchParamCollection.getSearchParams().addAll(advanceSearchParams);

        // добавим запрещенные объекты
        Object forbiddenValues = combobox.getProperties().get("forbidden");

        // The "forbidden" property is a comma-separated list; "A, B" becomes two parameters on the
        // main attribute with condition 11 and values "A" and "B".
        if (forbiddenValues != null) {
            for (String value : ((String) forbiddenValues).split(",")) {
                SearchParam sp = new SearchParam(mainAttribute.getId(), 11L, value.trim());
                searchParamCollection.addSearchParam(sp);
            }
        }

        Task<ObservableList<Obj>> task = new Task<ObservableList<Obj>>() {
            @Override
            protected void succeeded() {
                // Runs on the FX thread; the result is applied only if the bar is still at
                // scrollValue (or 0) and the field text still equals searchText ignoring case, so
                // responses for an old position or old text are dropped.
                super.succeeded();

                // обновляем список, только если позиция скролла и текст поиска не изменились
                if ((scrollBar.getValue() == 0
                        || (int) scrollBar.getValue() == scrollValue)
                        && (isZeroText
                                || StringUtils.isEmpty(combobox.getTextField().getText()) && StringUtils.isEmpty(searchText)
                                || combobox.getTextField().getText() != null && combobox.getTextField().getText().equalsIgnoreCase(searchText))
                        ) {
                    lvObj.getItems().clear();

                    // The list is cleared and its items replaced with the task's result, which
                    // holds at most six rows.
                    lvObj.setItems(getValue());

                    // Example: six rows with a combobox 25 high give (6 + 1) * 25 + 5 = 180 for
                    // the list and the popup window.
                    lvObj.setPrefHeight(computeHeight());
                    lvObj.setMinHeight(lvObj.getPrefHeight());
                    lvObj.resize(lvObj.getWidth(), lvObj.getPrefHeight());
                    setHeight(lvObj.getPrefHeight());

                    vbWait.setManaged(false);
                    vbWait.setVisible(false);
                    // Scroll bar visibility, maximum and width are recomputed only on refresh,
                    // since scrolling leaves count unchanged.
                    if (refresh) {
                        // Up to six results fit in the list, so the bar is hidden and unmanaged
                        // and takes no width.
                        if (count <= 6) {
                            scrollBar.setVisible(false);
                            scrollBar.setManaged(false);
                            // устанавливаем стадартный размер
                            final double minWidth = (combobox.getWidth() > 150) ? combobox.getWidth() : 150;
                            if (combobox.getComboboxWidth() != -1) {
                                comboHBox.setMinWidth(combobox.getComboboxWidth());
                            } else {
                                comboHBox.setMinWidth(minWidth);
                            }
                            comboHBox.setPrefWidth(spMain.getMinWidth());
                        } else {
                            scrollBar.setVisible(true);
                            scrollBar.setManaged(true);
                            // The maximum is the total count; call clamps the first row so the
                            // last window still shows six rows.
                            scrollBar.setMax(count);
                            // устанавливаем стадартный размер
                            final double minWidth = (combobox.getWidth() > 150) ? combobox.getWidth() : 150;
                            if (combobox.getComboboxWidth() != -1) {
                                comboHBox.setMinWidth(combobox.getComboboxWidth());
                            } else {
                                comboHBox.setMinWidth(minWidth);
                            }
                            comboHBox.setPrefWidth(spMain.getMinWidth());
                        }
                        // Repositioned after the height change, because a taller popup may no
                        // longer fit below the field and must flip above it.
                        setLocation();
                    }
                }

                // A message is set only when call caught an exception, so the user sees that error
                // text in a warning dialog.
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                }
            }

            // Runs off the FX thread through Loader and returns the rows for the window starting
            // at scrollValue.
            @Override
            protected ObservableList<Obj> call() throws Exception {
                // задержка перед запросом
                if (await) {
                    // The one-second delay lets further typing change the field first, so the
                    // checks below can skip a query for outdated text.
                    Loader.sleep(1000);
                }

                // On a text search, if the field text no longer matches the text this request was
                // built from, no query is made and an empty list is returned.
                if (refresh
                        && !isZeroText && (!StringUtils.isEmpty(combobox.getTextField().getText()) || !StringUtils.isEmpty(searchText)) 
                        && (combobox.getTextField().getText() == null 
                        || !combobox.getTextField().getText().equalsIgnoreCase(searchText))
                ) {
                    return FXCollections.emptyObservableList();
                }
                ArrayList<Obj> list = new ArrayList<>();
                // Nothing is fetched if the bar has moved to another position since this load
                // started.
                if (scrollBar.getValue() == 0 || (int) scrollBar.getValue() == scrollValue) {
                    try {
                        int pageSize;
                        int first;
                        if (refresh) {
                            dictionaryPaneMap.clear();

                            // For types that are not cached, the total comes from the search
                            // result whose type id matches objType; if none matches, count keeps
                            // its previous value.
                            if (!objType.isCacheble()) {
                                // Advanced search passes the combobox's object, serial and
                                // attribute id to the server as well.
                                ArrayList<SearchResult> searchResults = combobox.isAdvanceSearch()
                                        ? KaisaServer.getSearchResultsCombo(objType, searchParamCollection, "SIMPLE", combobox.getObj(), combobox.getSerial(), combobox.getAttribute().getId(), this)
                                        : KaisaServer.getSearchResults(objType, searchParamCollection, "SIMPLE", this);

                                for (SearchResult searchResult : searchResults) {
                                    if (searchResult.getObjTypeId().equals(objType.getId())) {
                                        count = searchResult.getQty();
                                        break;
                                    }
                                }
                            } else {
                                // Cached types are filtered locally: names containing the search
                                // text, ignoring case, are kept, and names equal to a trimmed
                                // forbidden entry, ignoring case, are removed.
                                cachedObjs = AppEngine.getInstance().getObjectService().getCachedObjs(objType);

                                filterObj = cachedObjs.stream().
                                        filter(item -> isZeroText
                                                || StringUtils.isEmpty(searchText)
                                                || item.getName().toLowerCase().contains(searchText.toLowerCase()))
                                        .collect(Collectors.toList());
                                

                                if (combobox.getProperties().get("forbidden") != null) {
                                    String forbiddenObjs = (String) combobox.getProperties().get("forbidden");

                                    filterObj = filterObj.stream().
                                            filter(item -> Arrays.stream(forbiddenObjs.split(",")).noneMatch(value -> value.trim().equalsIgnoreCase(item.getName())))
                                            .collect(Collectors.toList());

                                }

                                count = filterObj.size();
                            }
                        }

                        // With six rows or fewer the single first page of size 6 is shown
                        // directly, without using the page map.
                        if (count <= 6) {
                            ArrayList<Obj> objs = getComboData(objType, 1, 6, searchParamCollection);
                            list.addAll(objs);
                        } else {
                            // The window is clamped to end at the last row: with count 250 and
                            // scroll value 248, first becomes 245 and rows 245 to 250 are shown.
                            first = scrollValue;

                            if (scrollValue + 5 > count) {
                                first = (int) count - 5;
                            }

                            // A page is loaded only when the first or last row of the six-row
                            // window is not yet in the map.
                            if (dictionaryPaneMap.get(first) == null || dictionaryPaneMap.get(first + 5) == null) {
                                ArrayList<Obj> objs = new ArrayList<>();
                                int i;
                                // In the middle of the list the page is scrollValue divided by
                                // 100, rounded up: scroll value 150 loads page 2, rows 101 to 200.
                                // At 198 with that page loaded, row 198 exists but 203 does not,
                                // so page is raised to 3 and rows 201 to 300 are loaded.
                                if (scrollValue > 6 && scrollValue + 5 <= count) {
                                    pageSize = 100;
                                    int page = scrollValue / pageSize + (scrollValue % pageSize > 0 ? 1 : 0);

                                    // при достижении нижней границы (но данные загружены до середины)
                                    if (dictionaryPaneMap.get(first) != null) {
                                        page++;
                                    }

                                    objs.addAll(getComboData(objType, page, pageSize, searchParamCollection));
                                    i = (page - 1) * pageSize + 1;
                                } else {
                                    // Near the top page 1 is used; near the bottom the last page
                                    // is count divided by 100, rounded up, so count 250 gives page
                                    // 3.
                                    pageSize = 100;
                                    int page = (scrollValue <= 6) ? 1 : (int) (count / pageSize + (count % pageSize > 0 ? 1 : 0));

                                    // проверяем достаточно ли последней странице значений для вывода 6 записей
                                    // если нет - нужно заглядывать на один элемент предыдущей страницы в карту
                                    // чтобы не оставалось пустых полей
                                    // такой костыль возникает когда последняя страница данных не полна
                                    ArrayList<Obj> cachedObj = getComboData(objType, page, pageSize, searchParamCollection);
                                    // Example: with count 203 the last page holds only rows 201 to
                                    // 203, so page 2 is fetched too, starting at 101, to fill the
                                    // six-row window.
                                    if (cachedObj.size() < 6 && page > 1) {
                                        // заглядываем на предыдущую страницу
                                        objs.addAll(getComboData(objType, page - 1, pageSize, searchParamCollection));
                                        i = (page - 2) * pageSize + 1;
                                    } else {
                                        i = (page - 1) * pageSize + 1;
                                    }

                                    // The previous page is added before the last one so the
                                    // sequential keys assigned below stay in list order.
                                    objs.addAll(cachedObj);
                                }

                                // Keys are 1-based positions in the full result, starting at the
                                // first row of the first loaded page.
                                for (Obj obj : objs) {
                                    dictionaryPaneMap.put(i++, obj);
                                }
                            }

                            // Collects up to six rows from first onwards, skipping any position
                            // absent from the map.
                            for (int i = 0; i < 6; i++) {
                                Obj obj = dictionaryPaneMap.get(first + i);
                                if (obj != null) {
                                    list.add(obj);
                                }
                            }
                        }

                        log.debug("Кол-во записей: " + list.size() + ", общее кол-во: " + count);
                    } catch (Exception e) {
                        // The message is handed to succeeded, which shows it; the rows gathered so
                        // far are still returned.
                        updateMessage(e.getMessage());
                    }
                }
                return FXCollections.observableList(list);
            }
        };

        // запускаем ожидание записи
        vbWait.setManaged(true);
        vbWait.setVisible(true);

        // Loader runs the task; the spinner shown above is hidden in succeeded once a matching
        // result is applied.
        Loader.execute(task);
    }


    /**
     * Генерация списка значений для отображения в строках ComboBox
     *
     * @param page номер страницы
     * @param size размер страницы
     * @return список значений справочника
     */
    private ArrayList<Obj> getComboData(ObjType objType, int page, int size, SearchParamCollection searchParamCollection) throws Exception {
        // When a locally filtered list exists it is sliced by page: with 250 items, size 100, page
        // 2 gives items 100 to 199 and page 3 is cut short to items 200 to 249.
        if (filterObj != null) {
            int end = page * size;
            if (end < filterObj.size()) {
                return new ArrayList<>(filterObj.subList((page - 1) * size, end));
            } else {
                return new ArrayList<>(filterObj.subList((page - 1) * size, filterObj.size()));
            }
        } else {
            return combobox.isAdvanceSearch()
                    ? KaisaServer.getObjectsListAdvanceCombo(objType, page, size, searchParamCollection, null, "SIMPLE", combobox.getObj(), combobox.getSerial(), combobox.getAttribute().getId())
                    : KaisaServer.getObjectsListCombo(objType, page, size, searchParamCollection, null, "SIMPLE");
        }
    }

    /**
     * Reapplies the width rule, positions the popup at the text field and shows it on the
     * combobox's window.
     */
    public void showPopup() {
        final double minWidth = (combobox.getWidth() > 150) ? combobox.getWidth() : 150;
        // устанавливаем стадартный размер
        if (combobox.getComboboxWidth() != -1) {
            comboHBox.setMinWidth(combobox.getComboboxWidth());
        } else {
            comboHBox.setMinWidth(minWidth);
        }
        comboHBox.setPrefWidth(spMain.getMinWidth());

        setLocation();
        this.show(combobox.getScene().getWindow());
    }

    /**
     * Локация попапа
     */
    private void setLocation() {
        // Nothing is done until the text field is in a scene attached to a window.
        TextField textField = combobox.getTextField();
        Scene scene = textField.getScene();
        if (scene == null || scene.getWindow() == null) {
            return;
        }
        Point2D point = textField.localToScene(0, 0);// относительно сцены компонента
        Point2D pointScreen = textField.localToScreen(0, 0);// относительно экрана

        double kof = textField.getHeight();
        double height = computeHeight();
        // Below-field placement is checked in scene coordinates: a field at scene y 500 and 25
        // high with a 180-high popup in a 600-high scene gives 705 > 600, so the popup is placed
        // 180 above the field's screen position.
        if (point.getY() + kof + height > scene.getHeight()) {
            kof = -height;
        }

        setX(pointScreen.getX());
        setY(pointScreen.getY() + kof);
    }

    /**
     * Example: no rows gives the combobox height, three rows at height 25 give 4 * 25 + 5 = 105,
     * and any result under 70 is raised to 70.
     */
    public double computeHeight() {
        double minHeight = lvObj.getItems().size() == 0
                ? combobox.getHeight()
                : (lvObj.getItems().size() + 1) * combobox.getHeight() + 5;
        return minHeight > MIN_HEIGHT ? minHeight : MIN_HEIGHT;
    }

    /**
     * @return the objectProperty
     */
    public Obj getObjectProperty() {
        return objectProperty.get();
    }

    /**
     * @return the objectProperty
     */
    public ObjectProperty<Obj> objectPropertyProperty() {
        return objectProperty;
    }

    /**
     * @param objectProperty the objectProperty to set
     */
    public void setObjectProperty(Obj objectProperty) {
        this.objectProperty.set(objectProperty);
    }

    /**
     * @param objType the objType to set
     */
    public void setObjType(ObjType objType) {
        // Clearing filterObj makes getComboData query the server until a refresh for a cacheable
        // type fills it again.
        this.objType = objType;
        this.mainAttribute = objType.getMainListAttribute();
        this.filterObj = null;
    }

    /**
     * lastFocusedItem is an index into the current six-row window, not a global position; null is
     * returned when no row was reached by the arrow keys or the index lies beyond the rows now
     * shown.
     */
    public Dictionary getLastFocusedDictionary() {
        if (lastFocusedItem == -1
                || lvObj == null
                || lvObj.getItems().isEmpty()
                || lastFocusedItem > lvObj.getItems().size() - 1) {
            return null;
        }
        Obj lastFocusedObj = lvObj.getItems().get(lastFocusedItem);
        return new Dictionary(lastFocusedObj.getId(), lastFocusedObj.getName());
    }

    /**
     * Returns the list view's own item list, so it reflects the window currently displayed.
     */
    public List<Obj> getObjects() {
        return lvObj.getItems();
    }
}

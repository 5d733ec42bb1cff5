// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.reflect.TypeToken;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Типы объектов и представления: GETOBJECTTYPE, GETOBJECTTYPEBYOBJECT, GETSORTORDER, GETVIEWSETTINGLIST,
 * SAVEVIEWSETTING, DELETEVIEWSETTING. Представления (ключ "viewSettings" данных, [ViewSetting]) - по типу,
 * отдельно карточки и списка; userId null - общее, иначе только для этого пользователя.
 */
public class ViewHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(ViewHandlers.class);

    private ObjectStore objects;
    private List<ViewSetting> viewSettings;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());
        viewSettings = context.getStore().read("viewSettings", new TypeToken<ArrayList<ViewSetting>>() {}.getType());

        // GETOBJECTTYPE [id типа, User, id связи]: с id связи - тип объектов связи
        dispatcher.register(RequestType.GETOBJECTTYPE, request -> {
            Long relationId = request.number(2);
            if (relationId != null) {
                Block block = objects.relationBlock(relationId);
                return objects.type(block.getRelationObjectTypeId());
            }
            return objects.type(request.number(0));
        });
        // GETOBJECTTYPEBYOBJECT [User, id объекта]: id типа; -1, если объекта нет (клиент: "объект не найден")
        dispatcher.register(RequestType.GETOBJECTTYPEBYOBJECT, request -> {
            Obj obj = objects.getStore().getObjects().get(request.number(1));
            return obj != null ? obj.getObjTypeId() : -1L;
        });
        // GETSORTORDER [id типа, id языка, null]: сортировка списка типа по умолчанию
        dispatcher.register(RequestType.GETSORTORDER, request ->
                ObjectStore.defaultSort(objects.type(request.number(0)), request.number(1)));

        dispatcher.register(RequestType.GETVIEWSETTINGLIST, this::getViewSettings);
        dispatcher.register(RequestType.SAVEVIEWSETTING, this::saveViewSetting);
        // DELETEVIEWSETTING [User, id представления]
        dispatcher.register(RequestType.DELETEVIEWSETTING, request -> {
            Long id = request.number(1);
            synchronized (viewSettings) {
                boolean removed = viewSettings.removeIf(vs -> vs.getId().equals(id));
                log.info("Представление " + id + (removed ? " удалено" : " не найдено"));
                return removed;
            }
        });
    }

    /**
     * GETVIEWSETTINGLIST [User, id типа, Boolean список]: общие и свои представления типа
     */
    private Object getViewSettings(Request request) throws Exception {
        Long userId = request.userId(0);
        Long typeId = request.number(1);
        boolean list = request.param(2, Boolean.class);
        synchronized (viewSettings) {
            return viewSettings.stream()
                    .filter(vs -> vs.getObjectTypeId().equals(typeId) && vs.isList() == list
                            && (vs.getUserId() == null || vs.getUserId().equals(userId)))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * SAVEVIEWSETTING [User, ViewSetting]: новое (id null) получает id, у старого меняются название, значение и
     * признак по умолчанию (владелец прежний); представление по умолчанию снимает признак с остальных того же вида
     */
    private Object saveViewSetting(Request request) throws Exception {
        Long userId = request.userId(0);
        ViewSetting sent = request.param(1, ViewSetting.class);
        synchronized (viewSettings) {
            ViewSetting saved;
            if (sent.getId() == null) {
                saved = sent;
                saved.setId(viewSettings.stream().mapToLong(ViewSetting::getId).max().orElse(0L) + 1);
                if (saved.getUserId() == null) {
                    saved.setUserId(userId);
                }
                saved.setNewValue(null);
                viewSettings.add(saved);
            } else {
                saved = viewSettings.stream().filter(vs -> vs.getId().equals(sent.getId())).findFirst()
                        .orElseThrow(() -> new Exception("Представление " + sent.getId() + " не найдено: возможно, оно удалено"));
                saved.setName(sent.getName());
                saved.setValue(sent.getValue());
                saved.setDefaultView(sent.isDefaultView());
            }
            if (saved.isDefaultView()) {
                ViewSetting finalSaved = saved;
                viewSettings.stream()
                        .filter(vs -> vs != finalSaved && vs.getObjectTypeId().equals(finalSaved.getObjectTypeId())
                                && vs.isList() == finalSaved.isList())
                        .forEach(vs -> vs.setDefaultView(false));
            }
            log.info("Сохранено представление " + saved.getId() + " «" + saved.getName() + "» типа " + saved.getObjectTypeId());
            return saved;
        }
    }
}

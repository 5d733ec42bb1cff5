// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.reflect.TypeToken;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Избранное: FAVORITEGETOTLIST, FAVORITEGETLIST, FAVORITEGETOBJECTLIST, FAVORITEUPDATE, FAVORITEDELETE, FAVORITECOPY,
 * FAVORITEADDOBJECT, FAVORITEADDOBJECTLIST, FAVORITEDELETEOBJECT, FAVORITEDELETEALLOBJECT.
 * "Мои" списки - списки пользователя, "общие" - общие списки (type 1) других пользователей: их можно открыть
 * и скопировать себе (FAVORITECOPY), менять - нельзя.
 */
public class FavoriteHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(FavoriteHandlers.class);

    private ObjectStore objects;
    private List<FavoriteList> favorites;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());
        favorites = context.getStore().read("favorites", new TypeToken<ArrayList<FavoriteList>>() {}.getType());

        dispatcher.register(RequestType.FAVORITEGETOTLIST, this::getObjTypes);
        dispatcher.register(RequestType.FAVORITEGETLIST, this::getFavorites);
        dispatcher.register(RequestType.FAVORITEGETOBJECTLIST, this::getObjects);
        dispatcher.register(RequestType.FAVORITEUPDATE, this::update);
        // FAVORITEDELETE [id списка, User]
        dispatcher.register(RequestType.FAVORITEDELETE, request -> {
            synchronized (favorites) {
                FavoriteList favorite = own(request.number(0), request.userId(1));
                favorites.remove(favorite);
                log.info("Удалён список избранного " + favorite.getId() + " «" + favorite.getName() + "»");
                return Actions.ok(favorite.getId());
            }
        });
        dispatcher.register(RequestType.FAVORITECOPY, this::copy);
        // FAVORITEADDOBJECT [id списка, id объекта, номер строки, User]
        dispatcher.register(RequestType.FAVORITEADDOBJECT, request -> {
            synchronized (favorites) {
                FavoriteList favorite = own(request.number(0), request.userId(3));
                Obj obj = objects.require(request.number(1));
                if (!obj.getObjTypeId().equals(favorite.getObjTypeId())) {
                    throw new Exception("Объект «" + obj.getName() + "» не подходит к списку «" + favorite.getName()
                            + "»: список для типа «" + ObjectStore.title(objects.type(favorite.getObjTypeId())) + "»");
                }
                add(favorite, obj.getId());
                return Actions.ok(favorite.getId());
            }
        });
        // FAVORITEADDOBJECTLIST [id списка, SPC, сортировка, User]: все найденные объекты типа списка
        dispatcher.register(RequestType.FAVORITEADDOBJECTLIST, request -> {
            synchronized (favorites) {
                FavoriteList favorite = own(request.number(0), request.userId(3));
                List<Obj> found = objects.select(objects.type(favorite.getObjTypeId()),
                        request.param(1, SearchParamCollection.class), null, null);
                found.forEach(obj -> add(favorite, obj.getId()));
                return Actions.ok(favorite.getId());
            }
        });
        // FAVORITEDELETEOBJECT [id списка, id объекта, User]
        dispatcher.register(RequestType.FAVORITEDELETEOBJECT, request -> {
            synchronized (favorites) {
                FavoriteList favorite = own(request.number(0), request.userId(2));
                favorite.getObjectIds().remove(request.number(1));
                return Actions.ok(favorite.getId());
            }
        });
        // FAVORITEDELETEALLOBJECT [id списка, User]
        dispatcher.register(RequestType.FAVORITEDELETEALLOBJECT, request -> {
            synchronized (favorites) {
                FavoriteList favorite = own(request.number(0), request.userId(1));
                favorite.getObjectIds().clear();
                return Actions.ok(favorite.getId());
            }
        });
    }

    private static void add(FavoriteList favorite, Long objId) {
        if (!favorite.getObjectIds().contains(objId)) {
            favorite.getObjectIds().add(objId);
        }
    }

    private FavoriteList find(Long id) throws Exception {
        return favorites.stream().filter(f -> f.getId().equals(id)).findFirst()
                .orElseThrow(() -> new Exception("Список избранного " + id + " не найден: возможно, он удалён"));
    }

    /**
     * Свой список пользователя (менять чужие нельзя)
     */
    private FavoriteList own(Long id, Long userId) throws Exception {
        FavoriteList favorite = find(id);
        if (!userId.equals(favorite.getUserID())) {
            throw new Exception("Список «" + favorite.getName() + "» принадлежит другому пользователю: его можно только скопировать себе");
        }
        return favorite;
    }

    private boolean visible(FavoriteList favorite, Long userId, boolean common) {
        return common ? favorite.getType() == 1 && !userId.equals(favorite.getUserID()) : userId.equals(favorite.getUserID());
    }

    /**
     * Объекты списка, которые ещё есть
     */
    private List<Long> existing(FavoriteList favorite) {
        return favorite.getObjectIds().stream()
                .filter(id -> objects.getStore().getObjects().containsKey(id))
                .collect(Collectors.toList());
    }

    /**
     * FAVORITEGETOTLIST [User, Language, Boolean общие]: для своих - все типы, для общих - типы общих списков
     */
    private Object getObjTypes(Request request) throws Exception {
        Long userId = request.userId(0);
        boolean common = request.param(2, Boolean.class);
        ArrayList<ObjType> types = new ArrayList<>();
        synchronized (favorites) {
            for (List<ObjType> kindTypes : objects.getStore().getObjTypes().values()) {
                for (ObjType type : kindTypes) {
                    if (!common || favorites.stream().anyMatch(f -> visible(f, userId, true) && f.getObjTypeId().equals(type.getId()))) {
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }

    /**
     * FAVORITEGETLIST [User, id типа, Language, Boolean общие]
     */
    private Object getFavorites(Request request) throws Exception {
        Long userId = request.userId(0);
        Long typeId = request.number(1);
        boolean common = request.param(3, Boolean.class);
        synchronized (favorites) {
            return favorites.stream()
                    .filter(f -> f.getObjTypeId().equals(typeId) && visible(f, userId, common))
                    .map(f -> {
                        Favorite favorite = new Favorite(f.getId(), f.getName(), f.getObjTypeId(), f.getComment(), f.getType());
                        favorite.setCount(existing(f).size());
                        favorite.setUserID(f.getUserID());
                        favorite.setLanguageID(f.getLanguageID());
                        favorite.setSerial(f.getSerial());
                        return favorite;
                    })
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * FAVORITEGETOBJECTLIST [User, Language, id списка, сортировка, id представления, страница, размер]
     */
    @SuppressWarnings("unchecked")
    private Object getObjects(Request request) throws Exception {
        Language language = request.param(1, Language.class);
        Long languageId = language != null ? language.getId() : null;
        List<Long> ids;
        Long typeId;
        synchronized (favorites) {
            FavoriteList favorite = find(request.number(2));
            ids = existing(favorite);
            typeId = favorite.getObjTypeId();
        }
        List<SortParam> sortParams = request.param(3, List.class);
        List<Obj> list = objects.select(objects.type(typeId), null, sortParams, languageId).stream()
                .filter(obj -> ids.contains(obj.getId()))
                .collect(Collectors.toList());
        return ObjectStore.page(list, request.param(5, Integer.class), request.param(6, Integer.class)).stream()
                .map(obj -> objects.view(obj, languageId, null))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * FAVORITEUPDATE [Favorite, User]: новый список (id null) пользователя или новые название и комментарий своего
     */
    private Object update(Request request) throws Exception {
        Favorite sent = request.param(0, Favorite.class);
        Long userId = request.userId(1);
        if (sent.getName() == null || sent.getName().trim().isEmpty()) {
            throw new Exception("Не задано название списка избранного");
        }
        synchronized (favorites) {
            FavoriteList favorite;
            if (sent.getId() == null) {
                favorite = new FavoriteList();
                favorite.setId(favorites.stream().mapToLong(FavoriteList::getId).max().orElse(0L) + 1);
                favorite.setObjTypeId(sent.getObjTypeId());
                favorite.setType(sent.getType());
                favorite.setUserID(userId);
                favorite.setLanguageID(sent.getLanguageID());
                favorite.setSerial(sent.getSerial());
                favorites.add(favorite);
            } else {
                favorite = own(sent.getId(), userId);
            }
            favorite.setName(sent.getName().trim());
            favorite.setComment(sent.getComment());
            log.info("Сохранён список избранного " + favorite.getId() + " «" + favorite.getName() + "»");
            return Actions.ok(favorite.getId());
        }
    }

    /**
     * FAVORITECOPY [id списка, User]: копия (свой или общий список) в новый личный список пользователя
     */
    private Object copy(Request request) throws Exception {
        Long userId = request.userId(1);
        synchronized (favorites) {
            FavoriteList source = find(request.number(0));
            if (!visible(source, userId, false) && !visible(source, userId, true)) {
                throw new Exception("Список «" + source.getName() + "» недоступен");
            }
            FavoriteList copy = new FavoriteList();
            copy.setId(favorites.stream().mapToLong(FavoriteList::getId).max().orElse(0L) + 1);
            copy.setName(source.getName() + " (копия)");
            copy.setObjTypeId(source.getObjTypeId());
            copy.setComment(source.getComment());
            copy.setType(0);
            copy.setUserID(userId);
            copy.setLanguageID(source.getLanguageID());
            copy.setSerial(source.getSerial());
            copy.getObjectIds().addAll(existing(source));
            favorites.add(copy);
            log.info("Список избранного " + source.getId() + " скопирован в " + copy.getId());
            return Actions.ok(copy.getId());
        }
    }
}

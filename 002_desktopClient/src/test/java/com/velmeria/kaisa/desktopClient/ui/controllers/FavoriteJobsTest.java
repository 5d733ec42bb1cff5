/*
 * Tests favourite lists for object type DOCUMENT through KaisaServer calls and the favourites
 * window. The find helper looks up a list by exact name among personal or common lists, and
 * objects returns the ids in a list. The tests rely on data already present on the server: object
 * 3001, object 5001 of another type, the common list "Архивисты", and a shared list of another
 * user. The second test builds a copy and then renames, empties and deletes it step by step, so
 * each step depends on the one before.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.FavoriteTable;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Избранное (работы 30, 31) вызовами FavoriteController и ObjectsListPane (список избранного)
 */
public class FavoriteJobsTest extends ServerTestBase {
    private static final long DOCUMENT = 3L;

    /**
     * Returns the first list whose name matches exactly, or null when none does. The final
     * assertion relies on the null to prove a list was deleted.
     */
    private static Favorite find(String name, boolean common) {
        return KaisaServer.getFavoriteList(DOCUMENT, common).stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Ids come back in the server's order, with null filters and the fixed arguments 1 and 100, so
     * later code can take the first one as a sample.
     */
    private static List<Long> objects(Long favoriteId) {
        return KaisaServer.getFavoriteObjList(favoriteId, null, null, 1, 100).stream().map(Obj::getId).collect(Collectors.toList());
    }

    @Test
    public void addObjectsToFavourites() throws Exception {
        // FavoriteController.add + save: новый список
        Favorite favorite = new Favorite(null, "Письма и приказ", DOCUMENT, "", 0L);
        favorite.setLanguageID(KaisaData.language.getId());
        Long id = KaisaServer.updateFavorite(favorite).getResult();

        // addObjects: выбранный объект и вся выборка поиска
        KaisaServer.addObjectToFavorite(3001L, id, 1L);
        SearchParamCollection letters = new SearchParamCollection();
        letters.addSearchParam(new SearchParam(null, 305L, 10L, null, "Письмо", 2002L));
        KaisaServer.addObjectListToFavorite(id, letters, null);

        // The expected count is the search total plus one for object 3001. This holds only while
        // 3001 is not itself among the letters found.
        long lettersFound = KaisaServer.getSearchResults(KaisaServer.getObjType(DOCUMENT), letters, null).get(0).getQty();
        assertEquals(lettersFound + 1, find("Письма и приказ", false).getCount());
        assertTrue(objects(id).contains(3001L));
        try {
            // Object 5001 is not of type DOCUMENT, so adding it must be refused with "не
            // подходит".
            KaisaServer.addObjectToFavorite(5001L, id, 1L);
            fail("сотрудник добавлен в список документов");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("не подходит"));
        }
    }

    @Test
    public void favouritesManager() throws Exception {
        // окно избранного: переключение на общие списки показывает списки первого типа с общими списками
        FavoriteController controller = onFx(() -> {
            FavoriteController favoriteController = new WindowBuilder("/fxml/favorite.fxml", "Избранное").build().getController();
            favoriteController.init(null, null, null, null);
            favoriteController.rbOnlyShared.fire();
            return favoriteController;
        });
        List<String> shown = new ArrayList<>();
        // The loop polls every 20 ms, up to 500 times (about 10 seconds), until the table has
        // rows. If nothing appears, the list stays empty and the assertion below fails.
        for (int i = 0; i < 500 && shown.isEmpty(); i++) {
            Thread.sleep(20);
            shown = onFx(() -> controller.tbFavorites.getItems().stream().map(FavoriteTable::getName).collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList("Архивисты"), shown);

        // общие списки других пользователей видны, менять их нельзя, можно скопировать себе
        assertTrue(KaisaServer.getFavoriteOTList(true).stream().anyMatch(type -> type.getId() == DOCUMENT));
        // This list belongs to another user, so deleting it must be refused while copying is
        // allowed.
        Favorite shared = find("Документы 2024 года", true);
        assertTrue(shared.getCount() > 1);
        try {
            KaisaServer.deleteFavorite(shared.getId());
            fail("удалён чужой список");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("другому пользователю"));
        }
        // The copy gets the name with " (копия)" added and must hold the same ids in the same
        // order.
        Long copyId = KaisaServer.copyFavorite(shared.getId()).getResult();
        Favorite copy = find("Документы 2024 года (копия)", false);
        assertEquals(copyId, copy.getId());
        assertEquals(objects(shared.getId()), objects(copyId));

        // переименование, удаление объекта, очистка, удаление списка
        copy.setName("Отчёт за год");
        assertTrue(KaisaServer.updateFavorite(copy).isSuccess());
        Long removed = objects(copyId).get(0);
        KaisaServer.deleteObjectFromFavorite(removed, copyId);
        assertFalse(objects(copyId).contains(removed));
        // The count is compared with the shared list's count, because the copy started with
        // exactly those objects.
        assertEquals(shared.getCount() - 1, find("Отчёт за год", false).getCount());
        KaisaServer.deleteAllObjectFromFavorite(copyId);
        assertTrue(objects(copyId).isEmpty());
        assertTrue(KaisaServer.deleteFavorite(copyId).isSuccess());
        assertEquals(null, find("Отчёт за год", false));
    }
}

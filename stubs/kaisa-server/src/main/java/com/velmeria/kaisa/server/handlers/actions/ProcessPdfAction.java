// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Обработка PDF тома (TOME), номера журнала (NUMBJOURNAL) или статьи (ARTICLESJOURNAL): окно processPDF
 * разбивает PDF на пункты содержания CONTENT (по закладкам, только у тома) и страницы PAGES с текстами
 */
public class ProcessPdfAction implements ServerAction {

    private final String name;
    private final String dialog;

    public ProcessPdfAction() {
        this("processPdf", "processPDF");
    }

    protected ProcessPdfAction(String name, String dialog) {
        this.name = name;
        this.dialog = dialog;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Obj volume = ArchiveCards.object(stored, request);
        if (volume == null) {
            return Actions.message(true, "Обработка PDF", "Сохраните объект, затем запустите обработку его PDF");
        }
        return Actions.ok(ArchiveCards.dialog(stored, request, dialog, volume, Map.of()));
    }
}

// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.FileStore;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Кнопка окна просмотра (imageViewerAction файлового атрибута): сведения о показанном файле (диалог INFO, команда 3)
 */
public class FileInfoAction implements ServerAction {

    @Override
    public String name() {
        return "fileInfo";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Obj obj = stored.require(request.number("objectId"));
        Long attribute = request.number("attributeId");
        Long serial = request.number("serial");
        FileStore files = FileStore.get(context);
        File file = files.existing(obj.getId(), attribute, serial);
        return Actions.message(false, "Сведения о файле",
                "Объект: " + stored.name(obj) + "\nФайл: " + files.name(obj.getId(), attribute, serial)
                        + "\nРазмер: " + (file.length() + 1023) / 1024 + " КБ"
                        + "\nЗагружен: " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                        .format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneId.systemDefault())));
    }
}

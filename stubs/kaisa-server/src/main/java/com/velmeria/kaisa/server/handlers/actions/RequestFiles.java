// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.FileStore;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Файлы, приложенные к запросу (группа копий документов заявителя, атрибут ATTFILE), которые есть в хранилище сервера
 */
public class RequestFiles {

    @Getter
    @AllArgsConstructor
    public static class File {
        private final Long serial;
        private final String name;
        private final String ext;
    }

    public static List<File> of(ServerContext context, ObjType type, Obj request) throws Exception {
        Attribute attribute = StoredObjects.attribute(type, "ATTFILE");
        FileStore files = FileStore.get(context);
        List<File> result = new ArrayList<>();
        for (GroupRecord row : StoredObjects.rows(request, attribute)) {
            if (files.file(FileStore.key(request.getId(), attribute.getId(), row.getSerialNum())).isFile()) {
                // значение атрибута - имя файла, у загруженных окном запроса - полный путь на компьютере клиента
                String name = files.name(request.getId(), attribute.getId(), row.getSerialNum());
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                result.add(new File(row.getSerialNum(), name, files.ext(request.getId(), attribute.getId(), row.getSerialNum())));
            }
        }
        return result;
    }
}

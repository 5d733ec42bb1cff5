// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Кнопка «Выгрузить»: по команде 12 на каждый файл запроса клиент скачивает его в указанную папку
 * (имя файла - без расширения, расширение отдельно)
 */
public class RqDownloadFilesSaveAction implements ServerAction {

    @Override
    public String name() {
        return "rqDownloadFilesSave";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Long id = request.number("objectId");
        Long attribute = StoredObjects.attribute(type, "ATTFILE").getId();
        List<Command> commands = new ArrayList<>();
        for (RequestFiles.File file : RequestFiles.of(context, type, stored.require(id, type))) {
            String name = file.getName();
            String base = !file.getExt().isEmpty() ? name.substring(0, name.length() - file.getExt().length() - 1) : name;
            Command command = new Command(Command.DOWNLOAD_FILE);
            command.setValue(new HashMap<>());
            command.getValue().put("directory", request.value("directory"));
            command.getValue().put("filename", base);
            command.getValue().put("ext", file.getExt());
            command.getValue().put("attr", attribute.toString());
            command.getValue().put("serial", file.getSerial().toString());
            command.getValue().put("objectId", id.toString());
            commands.add(command);
        }
        return Actions.ok(commands.toArray(new Command[0]));
    }
}

// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.ButtonMeta;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.DialogParam;
import com.velmeria.kaisa.model.FieldMeta;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.PanelMeta;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Готовые ответы сервера и его действий: Result успеха (с командами клиенту), отказ с сообщением на языках, команды и диалоги
 */
public class Actions {

    /**
     * Успех с командами (их выполняет CommandService клиента по порядку)
     *
     * @param result id созданного или изменённого объекта (-1 - нет)
     */
    public static Result ok(long result, Command... commands) {
        Result answer = new Result(true, 0, new HashMap<>(), result, new HashMap<>());
        answer.setCommands(new ArrayList<>(Arrays.asList(commands)));
        return answer;
    }

    public static Result ok(Command... commands) {
        return ok(-1L, commands);
    }

    /**
     * Отказ: сообщение по-русски (язык 1) и по-английски (язык 2). Клиент показывает его там, где читает
     * Result.getErrorMessage (кнопки диалога DBDialog, окна заявок); действию из меню или кнопки карточки
     * сообщение показывают диалогом - {@link #message}
     */
    public static Result refusal(String russian, String english) {
        HashMap<Long, String> langValues = new HashMap<>();
        langValues.put(1L, russian);
        langValues.put(2L, english);
        return new Result(false, 1, langValues, -1L, new HashMap<>());
    }

    /**
     * Сообщение пользователю: команда 3, диалог INFO (или WARNING - со значком предупреждения)
     */
    public static Result message(boolean warning, String title, String text) {
        DialogParam param = new DialogParam();
        param.setType(warning ? "WARNING" : "INFO");
        param.setTitle(title);
        param.setText(text);
        param.setWidth(520);
        param.setHeight(160);
        return ok(dialog(param));
    }

    /**
     * Команда 6: окно /fxml/advancepane/&lt;dialog&gt;.fxml, его контроллер получает Command целиком (value - параметры)
     */
    public static Command advanceDialog(String dialog, Obj obj, Map<String, String> value) {
        Command command = new Command(Command.SHOW_ADVANCE_DIALOG);
        command.setDialogSystemName(dialog);
        command.setObj(obj);
        command.setValue(new HashMap<>(value));
        return command;
    }

    public static Command advanceDialog(String dialog, Map<String, String> value) {
        return advanceDialog(dialog, null, value);
    }

    /**
     * Команда 3: диалог сервера (DBDialog)
     */
    public static Command dialog(DialogParam param) {
        Command command = new Command(Command.SHOW_DIALOG);
        command.setDialogParam(param);
        return command;
    }

    /**
     * Диалог с полями (PARAM): одна панель полей и кнопки
     */
    public static DialogParam paramDialog(String title, int width, int height, List<FieldMeta> fields, ButtonMeta... buttons) {
        DialogParam param = new DialogParam();
        param.setType("PARAM");
        param.setTitle(title);
        param.setWidth(width);
        param.setHeight(height);
        PanelMeta panel = new PanelMeta();
        panel.setTitle(title);
        panel.setFields(fields);
        param.setPanels(new ArrayList<>(List.of(panel)));
        param.setButtons(new ArrayList<>(Arrays.asList(buttons)));
        return param;
    }

    /**
     * Поле диалога
     *
     * @param type 1 метка, 2 текст, 3 многострочный текст, 5 флажок, 7 скрытое, 8 дата (дд.мм.гггг), 10 число ...
     */
    public static FieldMeta field(int type, String systemName, String title, String value, boolean required) {
        FieldMeta field = new FieldMeta();
        field.setType(type);
        field.setSystemName(systemName);
        field.setTitle(title);
        field.setValue(value);
        field.setRequired(required);
        field.setParams(new LinkedHashMap<>());
        return field;
    }

    /**
     * Кнопка диалога: actionName - действие сервера (PROCESSACTION со значениями полей), null - только закрыть
     */
    public static ButtonMeta button(String text, String actionName, boolean main, boolean close) {
        ButtonMeta button = new ButtonMeta();
        button.setText(text);
        button.setActionName(actionName);
        button.setMain(main);
        button.setClose(close);
        // DBDialog читает параметры кнопки без проверки на null
        button.setParams(new LinkedHashMap<>());
        return button;
    }

    /**
     * Команда 2: вкладка списка объектов типа с условиями поиска
     */
    public static Command list(ObjType type, SearchParam... params) {
        Command command = new Command(Command.SHOW_OBJECT_LIST);
        command.setObjTypeId(type.getId());
        command.setSearchParams(new ArrayList<>(Arrays.asList(params)));
        return command;
    }
}

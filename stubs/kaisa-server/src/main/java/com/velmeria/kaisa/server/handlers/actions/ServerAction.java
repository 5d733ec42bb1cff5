// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

/**
 * Действие сервера (ActionMeta "текст:иконка:имя действия" в параметрах типа, объекта или атрибута):
 * клиент присылает PROCESSACTION или PROCESSSEARCHLISTACTION с именем действия и значениями,
 * {@link com.velmeria.kaisa.server.handlers.ActionHandlers} находит действие по {@link #name()} и
 * отвечает Result из {@link #run}; команды Result (Command 1-12) выполняет CommandService клиента.
 * <p>
 * <b>Как добавить действие.</b> Открытый класс в пакете {@code com.velmeria.kaisa.server.handlers.actions},
 * реализующий этот интерфейс, с конструктором без параметров: при запуске он находится сам (как HandlerModule),
 * чужие файлы править не нужно. Имя действия ({@link #name()}) - третья часть строки ActionMeta, оно должно
 * быть единственным (повтор имени - ошибка запуска). Кнопку действия кладут в параметры типа (objectTypeAction,
 * listAction, searchListAction ...) своего файла данных data/*.json. В {@link #run} действие читает
 * {@link ActionRequest} (пользователь, язык, значения, для списка - условия поиска) и данные
 * ({@code context.getStore()}, {@code ObjectStore.of(context.getStore())}) и возвращает Result;
 * готовые ответы и команды - {@link Actions}. Исключение уходит клиенту в message.
 */
public interface ServerAction {

    /**
     * Имя действия (ActionMeta.actionName)
     */
    String name();

    /**
     * Выполнение действия
     *
     * @param request запрос: пользователь, язык, значения, условия списка
     * @param context данные и сессии сервера
     * @return результат с командами клиенту
     */
    Result run(ActionRequest request, ServerContext context) throws Exception;
}

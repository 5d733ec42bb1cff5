// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.User;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Запрос действия: PROCESSACTION (пользователь, язык, значения) или
 * PROCESSSEARCHLISTACTION (то же и условия поиска и сортировка списка, из которого вызвано действие)
 */
@Getter
@AllArgsConstructor
public class ActionRequest {
    private final User user;
    private final Language language;
    /** Значения клиента: objectId, objTypeId, ids, значения полей диалога ... */
    private final LinkedHashMap<String, String> values;
    /** Условия поиска списка (только PROCESSSEARCHLISTACTION) */
    private final SearchParamCollection searchParams;
    /** Сортировка списка (только PROCESSSEARCHLISTACTION) */
    private final List<SortParam> sortParams;

    public String value(String key) {
        return values != null ? values.get(key) : null;
    }

    /**
     * Числовое значение; null, если его нет или оно пустое
     */
    public Long number(String key) {
        String value = value(key);
        return value != null && !value.isBlank() ? Long.valueOf(value.trim()) : null;
    }

    public Long languageId() {
        return language != null ? language.getId() : 1L;
    }
}

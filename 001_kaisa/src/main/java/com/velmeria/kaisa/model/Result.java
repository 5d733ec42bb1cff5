package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Результат операции на сервере
 */
@Getter
@Setter
@NoArgsConstructor
public class Result implements Serializable {
    private boolean success;
    private int errorCode;
    private HashMap<Long, String> langValues;                   // сообщение по языкам, key - id языка
    private Long result;                                        // id созданного/изменённого объекта, -1 - ошибка
    private HashMap<Long, HashMap<Long, Long>> newGroupMap;     // id группы -> (временный номер записи -> новый номер)
    private List<Command> commands;                             // команды, которые должен выполнить клиент

    public Result(boolean success, int errorCode, HashMap<Long, String> langValues, long result, HashMap<Long, HashMap<Long, Long>> newGroupMap) {
        this.success = success;
        this.errorCode = errorCode;
        this.langValues = langValues;
        this.result = result;
        this.newGroupMap = newGroupMap;
    }

    /**
     * Сообщение на текущем языке
     */
    public String getErrorMessage() {
        if (langValues != null && KaisaData.language != null) {
            return langValues.get(KaisaData.language.getId());
        }
        return null;
    }
}

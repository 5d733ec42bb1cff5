package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Конверт запроса/ответа между клиентом и сервером (сериализуется целиком)
 */
@Getter
@Setter
public class RequestContent implements Serializable {
    private RequestType requestType;
    private Object requestData;     // параметры запроса
    private Object responseData;    // данные ответа
    private String message;         // текст ошибки в ответе
    private Long requestID;         // номер запроса, сервер возвращает тот же

    public RequestContent(RequestType requestType, Object requestData, Object responseData) {
        this.requestType = requestType;
        this.requestData = requestData;
        this.responseData = responseData;
    }
}

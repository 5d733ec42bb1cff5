package com.velmeria.kaisa.model.rest;

import java.io.Serializable;

import lombok.Data;

/**
 * Базовый класс данных REST-запросов
 */
@Data
public class BaseRequestData implements Serializable {
}

package com.velmeria.kaisa.model.rest;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Базовый класс данных REST-запросов
 */
@Data
@NoArgsConstructor
public class BaseRequestData implements Serializable {
}

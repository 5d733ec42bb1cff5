/*
 * Serializable key-value pair whose final fields are set once by the all-arguments constructor.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Пара ключ - значение
 */
@Getter
@AllArgsConstructor
public class Pair<K, V> implements Serializable {
    private final K key;
    private final V value;
}

package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Пара ключ - значение
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class Pair<K, V> implements Serializable {
    private final K key;
    private final V value;
}

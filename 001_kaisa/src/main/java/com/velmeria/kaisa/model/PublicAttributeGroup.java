package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * Группа общих атрибутов поиска (0 - простой поиск, 1 - расширенный)
 */
@Getter
@Setter
public class PublicAttributeGroup implements Serializable {
    private ArrayList<PublicAttribute> publicAttributes;
}

package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Группа общих атрибутов поиска (0 - простой поиск, 1 - расширенный)
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PublicAttributeGroup implements Serializable {
    private ArrayList<PublicAttribute> publicAttributes;
}

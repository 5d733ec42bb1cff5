package com.velmeria.kaisa.model.process.pdf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * id объекта оглавления и id его родителя
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContentIdAndParent {
    private Long contentId;
    private Long parentId;
}

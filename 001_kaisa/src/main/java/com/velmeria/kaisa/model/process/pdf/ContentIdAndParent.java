package com.velmeria.kaisa.model.process.pdf;

/**
 * id объекта оглавления и id его родителя (клиент использует только как тип элементов PDFAttributesModel.allContentObjectIds)
 */
public class ContentIdAndParent {
}

package com.velmeria.kaisa.desktopClient.repository;

import com.velmeria.kaisa.desktopClient.model.Result;

/**
 * Репозиторий для работы с pdf
 */
public interface PdfRepository {

    /**
     * Получить страницу pdf в виде изображения
     *
     * @param objId       идентификатор объекта
     * @param attributeId идентификатор атрибута
     * @param storageId   идентификатор хранилища
     * @param serial      серийный номер файла в атрибуте
     * @param pageNum     номер страницы
     * @return массив байтов с изображением
     */
    Result<byte[]> getPdfPage(Long objId, Long attributeId, Long serial, Long storageId, int pageNum);
}

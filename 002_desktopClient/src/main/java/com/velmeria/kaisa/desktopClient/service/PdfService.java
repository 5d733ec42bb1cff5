package com.velmeria.kaisa.desktopClient.service;

import java.util.Optional;

import javafx.scene.image.Image;

/**
 * Both lookups identify a stored file by object, attribute, serial and storage ids, plus a page
 * index.
 */
public interface PdfService {


    /***
     * Retrieves a preview image of the required page of a PDF file
     */
    Optional<Image> getPdfPage(Long pageObjId, Long pageAttributeId, Long pageSerial, Long pageStorageId, int pdfPage);

    /***
     * Retrieves the byte content of the required page of the PDF file
     */
    Optional<byte[]> getRawPdfPage(Long pageObjId, Long pageAttributeId, Long pageSerial, Long pageStorageId, int pdfPage);
}

/*
 * Turns the bytes of one PDF page, fetched through PdfRepository, into a JavaFX preview Image or
 * returns them raw, in both cases inside an Optional. Each call makes its own repository request,
 * keyed by object, attribute, serial, storage id and page number. An unsuccessful Result becomes
 * Optional.empty.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.model.Result;
import com.velmeria.kaisa.desktopClient.repository.PdfRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;

import javafx.scene.image.Image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; the repository is passed in through the single constructor.
 */
@Service
public class PdfServiceImpl implements PdfService {

    private final PdfRepository pdfRepository;

    private static final Logger log = LogManager.getLogger(PdfServiceImpl.class);

    /***
     * Retrieves a preview image of the required page of a PDF file
     */
    @Override
    public Optional<Image> getPdfPage(Long pageObjId, Long pageAttributeId, Long pageSerial, Long pageStorageId, int pdfPage) {

        Result<byte[]> imageBody = pdfRepository.getPdfPage(pageObjId, pageAttributeId, pageSerial, pageStorageId, pdfPage);

        Optional<Image> image = Optional.empty();

        if (imageBody.isSuccess()) {
            // The stream only feeds the Image constructor; an IOException is logged and the result
            // stays empty.
            try (var bais = new ByteArrayInputStream(imageBody.getValue())) {
                image = Optional.of(new Image(bais));
            } catch (IOException e) {
                log.error("Error", e);
            }
        }

        return image;
    }

    /***
     * Retrieves the byte content of the required page of the PDF file
     */
    @Override
    public Optional<byte[]> getRawPdfPage(Long pageObjId, Long pageAttributeId, Long pageSerial, Long pageStorageId, int pdfPage) {

        Result<byte[]> imageBody = pdfRepository.getPdfPage(pageObjId, pageAttributeId, pageSerial, pageStorageId, pdfPage);

        return imageBody.isSuccess() ? Optional.of(imageBody.getValue()) : Optional.empty();
    }

    public PdfServiceImpl(PdfRepository pdfRepository) {
        this.pdfRepository = pdfRepository;
    }

}

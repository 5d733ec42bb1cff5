/*
 * Fetches one PDF page, rendered as an image, from the server over HTTP and wraps the outcome in a
 * Result. getPdfPage builds a GET address from the server URL held by SessionService plus
 * GET_PDF_PAGE, sends it through the injected RestTemplate and maps the reply to either the image
 * bytes or error text.
 */
package com.velmeria.kaisa.desktopClient.repository;

import com.velmeria.kaisa.desktopClient.model.Result;
import com.velmeria.kaisa.desktopClient.service.SessionService;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Repository;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Http репозиторий для работы с pdf.
 */
@Repository
@AllArgsConstructor
public class PdfRepositoryHttp implements PdfRepository {

    /**
     * Путь к API для получения pdf.
     */
    private static final String GET_PDF_PAGE = "/v1/pdf/page";

    /**
     * Rest выполнитель запросов.
     */
    private final RestTemplate restTemplate;

    /**
     * Логгер.
     */
    private static final Logger log = LogManager.getLogger(PdfRepositoryHttp.class);

    @Override
    public Result<byte[]> getPdfPage(final Long objId, final Long attributeId,
            final Long serial, final Long storageId, final int pageNum) {
        // The base URL is read from SessionService on every call, so a changed server address
        // applies to the next request; serial is sent under the query name serialNumber, the other
        // arguments under their own names.
        final UriComponents builder = UriComponentsBuilder
                .fromHttpUrl(SessionService.getServerUrl() + GET_PDF_PAGE)
                .queryParam("objId", objId)
                .queryParam("attributeId", attributeId)
                .queryParam("serialNumber", serial)
                .queryParam("storageId", storageId)
                .queryParam("pageNum", pageNum)
                .build();

        final ResponseEntity<byte[]> imageResponseEntity = restTemplate.getForEntity(builder.toUri(), byte[].class);

        final Result.ResultBuilder<byte[]> resultBuilder = Result.builder();
        // Success needs both a body and status 200. A non-200 reply with a body has its bytes
        // decoded with the platform default charset into the error text, and a missing body gives
        // the fixed text Error.
        if (Objects.nonNull(imageResponseEntity.getBody())) {
            if (imageResponseEntity.getStatusCode() == HttpStatus.OK) {
                resultBuilder.success(true);
                resultBuilder.value(imageResponseEntity.getBody());
            } else {
                resultBuilder.success(false);
                resultBuilder.errorText(new String(imageResponseEntity.getBody()));
            }
        } else {
            resultBuilder.success(false);
            resultBuilder.errorText("Error");
        }
        return resultBuilder.build();
    }
}

/*
 * Downloads an archive for an object attribute from the server's getZip endpoint into a local file
 * on a background JavaFX task. call() sends one plain GET, registers a UI download entry, streams
 * the body in 1 MiB chunks, and pushes progress updates to the FX thread. Failures are logged and
 * shown in a dialog but not rethrown, so the task always completes with a null result.
 */
package com.velmeria.kaisa.desktopClient.task;

import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetZipTask extends Task<String> {

    private static Logger log = LogManager.getLogger(GetZipTask.class);
    Long objId;
    Long attributeId;
    File file;

    public GetZipTask(Long objId, Long attributeId, File file) {
        this.objId = objId;
        this.attributeId = attributeId;
        this.file = file;
    }

    @Override
    protected String call() throws Exception {
        // Unlike GetFileTask this always uses a default client, with no HTTPS port handling, no
        // range header and no resume.
        String url = SessionService.getServerUrl() + "/getZip?idObject=" + objId + "&idAttribute=" + attributeId;
        HttpGet httpget = new HttpGet(url);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpget)) {
        HttpEntity entity = response.getEntity();
        // The entry is registered with size 0 before the status check, so it appears in the UI
        // even when the request fails.
        DownloadData data = new DownloadData(file.getName(), file.getAbsolutePath(), 0L, DownloadData.DOWNLOAD);
        Platform.runLater(() -> Loader.addDownloadData(data));
        if (entity != null && (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 206)) {
            Loader.setUserSessionActive(true);
            response.setHeader("Connection", "Keep-Alive");
            response.setHeader("Keep-Alive", "timeout=15, max=100");
            // The size is read from Content-Length, which this code requires to be present, and is
            // copied into the UI entry.
            long size = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
            data.setSize(size);
            byte[] tmp = new byte[1048576];
            long sum = 0;
            try (InputStream bis = entity.getContent();
                 FileOutputStream fos = new FileOutputStream(file)) {
                int count;
                while ((count = bis.read(tmp)) != -1) {
                    Loader.setUserSessionActive(true);
                    fos.write(tmp, 0, count);
                    sum += count;
                    long c = sum;
                    // Progress is bytes so far over size, e.g. 3145728 of 6291456 gives 0.5; there
                    // is no cancellation check inside this loop.
                    Platform.runLater(() -> data.setProgress((double) c / (double) size));
                }
                Platform.runLater(() -> data.setProgress(1.0));
            } catch (IOException e) {
                log.error("Ошибка получения данных: " + e.getMessage());
                // IO errors are reported but not rethrown, so a partially written file can remain
                // on disk.
                Platform.runLater(() -> Dialogs.showError(12, e));
            }
        } else {
            log.error("Ошибка получения данных: " + response.getStatusLine());
            Platform.runLater(() -> Dialogs.showError(12, new Throwable("Ошибка получения данных: " + response.getStatusLine())));
        }
        }
        return null;
    }
}

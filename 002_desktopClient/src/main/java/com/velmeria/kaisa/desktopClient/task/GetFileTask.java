/*
 * Downloads one stored attribute file from the server into a local file on a background JavaFX
 * task, optionally resuming it and opening it afterwards. call() picks a server endpoint from the
 * mode flags, builds an HTTP or HTTPS client, streams the response to disk in 1 MiB chunks and
 * reports progress to a UI download entry through Platform.runLater. When a shared map of file
 * infos and a download info file are supplied, each chunk also updates that map and rewrites the
 * info file via overWriteProgress. The static progressLock serialises those rewrites across every
 * instance. Errors are logged and shown in a dialog, and are rethrown only for those resumable
 * downloads or specific failure types.
 */
package com.velmeria.kaisa.desktopClient.task;

import com.velmeria.kaisa.desktopClient.errors.KaisaConnectException;
import com.velmeria.kaisa.desktopClient.errors.ServerSideException;
import com.velmeria.kaisa.desktopClient.errors.ZeroFileSizeException;
import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.DownloadDataWithObjectInfo;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetFileTask extends Task<String> {

    private static Logger log = LogManager.getLogger(GetFileTask.class);
    /**
     * Identify the stored value on the server; they are passed unchanged as idObject, idAttribute
     * and serialNum query parameters.
     */
    private Long objId;
    private Long attributeId;
    private Long serial;
    private File file;
    private String ext;
    /**
     * When true, the file is handed to FileService.openFile after the transfer finishes.
     */
    private boolean open;
    private boolean isOCR = false;
    /**
     * Byte offset already on disk; a positive value turns the request into a ranged resume and
     * switches writing to append mode.
     */
    private Long downloadedBytes = 0L;
    private File downloadInfoFile;
    private Integer fileIndex;
    /**
     * Static, so concurrent tasks sharing one filesInfoMap and info file never rewrite it at the
     * same time.
     */
    private static final Object progressLock = new Object();
    /**
     * Keyed by absolute local path; this task reads and updates only the entry for its own file,
     * but serialises the whole map.
     */
    private HashMap<String, DownloadDataWithObjectInfo> filesInfoMap;
    private boolean isStampFile = false;
    /**
     * Must hold certSerial, valid, issued and signed when isStampFile is true, because the stamp
     * URL reads all four keys.
     */
    private Map<String, String> signatureInfo;
    private String previewFileSize;


    /**
     * The constructors taking mode flags all delegate to the full constructor with offset 0 and no
     * resume data, so those downloads start from scratch and are not recorded.
     */
    public GetFileTask(Long objId, Long attributeId, Long serial, File file, String ext, boolean open) {
        this(objId, attributeId, serial, file, ext, open, 0L, null, null);
    }

    /**
     * A non-empty previewFileSize selects the custom preview endpoint, unless the OCR or stamp
     * flag (checked first) is set.
     */
    public GetFileTask(Long objId, Long attributeId, Long serial, File file, String ext, String previewFileSize) {
        this(objId, attributeId, serial, file, ext, false, 0L, null, null);
        this.previewFileSize = previewFileSize;
    }

    public GetFileTask(Long objId, Long attributeId, Long serial, File file, String ext, boolean open, boolean isOCR) {
        this(objId, attributeId, serial, file, ext, open, 0L, null, null);
        this.isOCR = isOCR;
    }

    public GetFileTask(Long objId, Long attributeId, Long serial, File file, String ext, boolean open, boolean isStampFile, Map<String, String> signInfo) {
        this(objId, attributeId, serial, file, ext, open, 0L, null, null);
        this.isStampFile = isStampFile;
        this.signatureInfo = signInfo;

    }

    public GetFileTask(Long objId, Long attributeId, Long serial, File file, String ext, boolean open, Long downloadedBytes, File downloadInfoFile, HashMap<String, DownloadDataWithObjectInfo> filesInfoMap) {
        this.objId = objId;
        this.attributeId = attributeId;
        this.serial = serial;
        this.file = file;
        this.ext = ext;
        this.open = open;
        this.downloadedBytes = downloadedBytes;
        this.downloadInfoFile = downloadInfoFile;
        this.filesInfoMap = filesInfoMap;
    }

    @Override
    protected String call() throws Exception {
        CloseableHttpClient httpClient = null;
        try {
            Loader.setUserSessionActive(true);
            // Creates missing parent directories and an empty target so the later append or
            // truncate always finds a file.
            if (!file.exists()) {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                if (!file.createNewFile()) {
                    throw new Exception("Ошибка при создании файла!");
                }
            }
            String serverUrl = SessionService.getServerUrl();
            String url;
            // OCR takes precedence over stamp, stamp over preview, and the plain getFile URL is
            // the fallback.
            if (isOCR) {
                url = serverUrl + "/getFile?idObject=" + objId + "&idAttribute=" + attributeId + "&serialNum=" + serial + "&ext=" + ext + "&isOCR=true";
            } else if (isStampFile) {
                url = serverUrl + "/getStampFile?idObject=" + objId + "&idAttribute=" + attributeId + "&serialNum=" + serial + "&ext=" + ext
                        + "&certSerial=" + signatureInfo.get("certSerial")
                        + "&valid=" + URLEncoder.encode(signatureInfo.get("valid"), "UTF-8")
                        + "&issued=" + URLEncoder.encode(signatureInfo.get("issued"), "UTF-8")
                        + "&signed=" + URLEncoder.encode(signatureInfo.get("signed"), "UTF-8");
            } else if(StringUtils.isNotEmpty(previewFileSize)){
                url = serverUrl + "/getCustomPreviewFile?idObject=" + objId + "&idAttribute=" + attributeId + "&serialNum=" + serial + "&ext=" + ext + "&previewFileSize=" + previewFileSize;
            } else {
                url = serverUrl + "/getFile?idObject=" + objId + "&idAttribute=" + attributeId + "&serialNum=" + serial + "&ext=" + ext;
            }
            if (serverUrl.contains("https")) {
                int port = 443;
                Matcher matcher = Pattern.compile(".*?:(\\d+).*?").matcher(serverUrl);
                if (matcher.matches()) {
                    port = Integer.parseInt(matcher.group(1));
                }
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("https", port, sf));
                ClientConnectionManager ccm = new PoolingClientConnectionManager(registry);
                httpClient = new DefaultHttpClient(ccm);
            } else {
                httpClient = HttpClients.createDefault();
            }
            Loader.setUserSessionActive(true);
            HttpGet httpget = new HttpGet(url);
            // With 5000 bytes saved, the header sent is "Range: bytes=5000-", which asks the
            // server for the remaining bytes only (expected with status 206).
            if (downloadedBytes > 0) {
                Loader.setUserSessionActive(true);
                httpget.addHeader("Range", "bytes=" + downloadedBytes + "-");
            }
            CloseableHttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null && (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 206)) {
                response.setHeader("Connection", "Keep-Alive");
                response.setHeader("Keep-Alive", "timeout=15, max=100");
                long size;
                // Without Content-Length the size falls back to 1999999999, so progress stays near
                // zero until the final setProgress(1.0).
                size = (response.getFirstHeader("Content-Length") != null) ? Long.parseLong(response.getFirstHeader("Content-Length").getValue()) : 1999999999L;
                boolean append = downloadedBytes > 0;
                // Resume bookkeeping: a zero or negative size aborts, the first known size is
                // stored, and the offset is reloaded from the map entry.
                if (this.filesInfoMap != null) {
                    DownloadDataWithObjectInfo thisFileInfo = this.filesInfoMap.get(this.file.getAbsolutePath());
                    if (size <= 0) {
                        throw new ZeroFileSizeException("Нулевой размер пришедшего файла.");
                    }
                    recordFileSize(size);
                    downloadedBytes = thisFileInfo.getDownloadedBytes();
                    //проверяем уже загруженные файлы
                    if (file.exists() && thisFileInfo.getSize() <= downloadedBytes) {
                        return null;
                    }
                }
                Loader.setUserSessionActive(true);
                DownloadData data = new DownloadData(file.getName(), file.getAbsolutePath(), size, DownloadData.DOWNLOAD);
                // The UI entry is created on the FX thread; data is effectively final, so later
                // progress updates target the same object.
                Platform.runLater(() -> Loader.addDownloadData(data));
                byte[] tmp = new byte[1048576];
                long sum = 0;
                // Cuts the file back to the resume offset so bytes written after the last saved
                // progress are dropped before new data is appended.
                if (append && file.exists()) {
                    try (FileOutputStream fos = new FileOutputStream(file, true);
                         FileChannel channel = fos.getChannel()) {
                        channel.truncate(downloadedBytes);
                    }
                }
                try (InputStream bis = entity.getContent();
                     FileOutputStream fos = new FileOutputStream(file, append)) {
                    int count;
                    while ((count = bis.read(tmp)) != -1) {
                        Loader.setUserSessionActive(true);
                        fos.write(tmp, 0, count);
                        sum += count;
                        long c = sum;
                        if (this.filesInfoMap != null && this.downloadInfoFile != null) {
                            //переписываем информацию для загрузки
                            overWriteProgress(downloadedBytes);
                            downloadedBytes = downloadedBytes + count;
                        }
                        Loader.setUserSessionActive(true);
                        // Progress is the running sum over size, e.g. 524288 of 1048576 bytes
                        // gives 0.5; c is copied because the lambda needs an effectively final
                        // value.
                        Platform.runLater(() -> data.setProgress((double) c / (double) size));
                        // Cancellation is checked only after each chunk is written.
                        if (isCancelled()) {
                            //отмена: выходим, не открывая файл
                            return null;
                        }
                    }
                    Platform.runLater(() -> data.setProgress(1.0));
                } catch (IOException e) {
                    log.error("Ошибка получения данных: " + e.getMessage());
                    Platform.runLater(() -> Dialogs.showError(12, e));
                     // A read or write failure is rethrown only for recorded resumable downloads;
                     // otherwise execution continues and the file may still be opened.
                     if (this.filesInfoMap != null && this.downloadInfoFile != null){
                      throw new Exception(e);
                    }
                }
                if (file.exists()) {
                    if (open) {
                        FileService.openFile(file);
                    }
                }
            } else {
                log.error("Ошибка получения данных: " + response.getStatusLine());
                Platform.runLater(() -> Dialogs.showError(12, new Throwable("Ошибка получения данных: " + response.getStatusLine())));
                throw new ServerSideException("Внутренняя ошибка сервера.");
            }
        } catch (org.apache.http.conn.HttpHostConnectException e) {
            log.error("Ошибка получения данных: ", e);
            Platform.runLater(() -> Dialogs.showError(4, e));
            throw new KaisaConnectException(e);
        }catch (ZeroFileSizeException e) {
            log.error("Ошибка получения данных: ", e);
            Platform.runLater(() -> Dialogs.showError(12, e));
            throw new ZeroFileSizeException(e);
        } catch (ServerSideException e) {
            log.error("Ошибка получения данных: ", e);
            throw new ServerSideException(e);
        }  catch (Exception e) {
            log.error("Ошибка получения данных: ", e);
            Platform.runLater(() -> Dialogs.showError(12, e));
            // Non-resumable downloads swallow other errors after the dialog and end with a null
            // result instead of failing the task.
            if (this.filesInfoMap != null && this.downloadInfoFile != null) {
                 throw new Exception(e);
            }
        } finally {
            // Closing the client in finally releases the connection also on early returns,
            // cancellation and thrown errors.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    log.error("Ошибка закрытия соединения: ", e);
                }
            }
        }
        return null;
    }

    /**
     * Under the shared lock, stores the offset in this file's map entry, logs every entry, then
     * writes the serialised map to a ".tmp" sibling and copies it over the info file. The rewrite
     * is skipped once the task is cancelled.
     */
    private void overWriteProgress(Long downloadedBytes) throws IOException {
        synchronized (progressLock) {
            String fileName = file.getAbsolutePath();
            DownloadDataWithObjectInfo temp = this.filesInfoMap.get(fileName);
            temp.setDownloadedBytes(downloadedBytes);
            this.filesInfoMap.put(fileName, temp);
            log.info("Текущий файл: " + fileName);
            for (DownloadDataWithObjectInfo temp1 : this.filesInfoMap.values()) {
                log.info(temp1.toString());
            }
            if (!isCancelled()) {
                File temporary = new File(downloadInfoFile.getAbsoluteFile().getParentFile() + File.separator + downloadInfoFile.getName() + ".tmp");
                // A leftover temporary file is deleted first because createNewFile fails when the
                // file already exists.
                if (temporary.exists()) {
                    temporary.delete();
                }
                if (!temporary.createNewFile()) {
                    throw new IOException("ошибка работы с временным файлом информации о скачивании");
                }
                try (FileOutputStream tempFileOut = new FileOutputStream(temporary);
                     BufferedOutputStream bout = new BufferedOutputStream(tempFileOut);
                     ObjectOutputStream out = new ObjectOutputStream(bout)) {
                    out.writeObject(filesInfoMap);
                    out.flush();
                } catch (IOException e) {
                    throw new IOException(e);
                }
                // The info file is overwritten only if it still exists, so a deleted info file is
                // not recreated here.
                if (temporary.exists() && downloadInfoFile.exists()) {
                    FileUtils.copyFile(temporary, downloadInfoFile);
                }
            }
        }
    }

    /**
     * Keeps the first non-zero size for a file: an entry already sized (e.g. 5000 from an earlier
     * run) is not replaced by the Content-Length of a ranged response.
     */
    private void recordFileSize(long realSize) {
        String fileName = file.getAbsolutePath();
        DownloadDataWithObjectInfo thisInfo = filesInfoMap.get(fileName);
        if (thisInfo.getSize() == 0L) {
            thisInfo.setSize(realSize);
            filesInfoMap.put(fileName, thisInfo);
        }
    }

    /**
     * Index set by the caller to place this task in a batch; it is not read inside this class.
     */
    public Integer getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(Integer fileIndex) {
        this.fileIndex = fileIndex;
    }
}

/*
 * Checks file handling of the client against the server stub. It uploads a generated PNG through
 * FileService, downloads it whole and again resumed from a byte offset, fetches a reduced preview
 * and downloads every file of the attribute as a zip. The bytes of the local PNG are the reference
 * for every downloaded copy. The other tests open the folder import window, and save with
 * auto-sign on but no default certificate, closing the certificate dialogs that appear. Each test
 * first shows the main window through the base class.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.DownloadDataWithObjectInfo;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.task.GetFileTask;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.ImportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Obj;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Файлы (работы 42, 43, 27, 47) через FileService и KaisaServer против заглушки сервера: загрузка по /file,
 * скачивание /getFile (и докачка с места, как при выгрузке файлов), превью GETIMAGE, все файлы атрибута /getZip.
 * Объект "Опись дел фонда 1" (50001), атрибут "Файл" (5002).
 */
public class FileJobsTest extends ServerTestBase {
    private static final long OBJ = 50001L;
    private static final long FILE_ATTRIBUTE = 5002L;

    @Test
    public void uploadDownloadPreviewAndZip() throws Exception {
        showMainWindow();
        File dir = Files.createTempDirectory("files").toFile();
        File png = new File(dir, "scan.png");
        // A solid 640x480 image, wide enough that the 200-pixel preview checked below can only be
        // a scaled-down copy.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, 640, 480);
        graphics.dispose();
        ImageIO.write(image, "png", png);
        // Reference bytes, read after the PNG is written, for every comparison that follows.
        byte[] bytes = Files.readAllBytes(png.toPath());

        // Uploads into serial 1 of the file attribute; afterwards the object's attribute value is
        // the file name, not the content.
        assertTrue(FileService.saveFile(OBJ, FILE_ATTRIBUTE, 1L, null, png, 50L));
        Obj obj = KaisaServer.getObject(OBJ, null);
        assertEquals("scan.png", obj.getValue(FILE_ATTRIBUTE));

        File copy = new File(dir, "copy.png");
        // The copy is compared right after this call, so the download has to be complete when the
        // call returns.
        FileService.getFileAndAwait(null, copy, OBJ, FILE_ATTRIBUTE, 1L, ".png");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // докачка: первые 100 байт уже есть, сервер отдаёт остальное по Range
        File resumed = new File(dir, "resumed.png");
        // Simulates an interrupted download: 100 bytes on disk, 100 as the offset in
        // DownloadDataWithObjectInfo and 100 as the task argument must all agree, and the file
        // must equal the full bytes after the remainder is appended.
        Files.write(resumed.toPath(), Arrays.copyOf(bytes, 100));
        HashMap<String, DownloadDataWithObjectInfo> info = new HashMap<>();
        info.put(resumed.getAbsolutePath(), new DownloadDataWithObjectInfo(OBJ, FILE_ATTRIBUTE, 1L, 100L, 0L, "scan.png"));
        GetFileTask task = new GetFileTask(OBJ, FILE_ATTRIBUTE, 1L, resumed, ".png", false, 100L, new File(dir, "download.dat"), info);
        // Runs the task on the test thread itself, and get then returns its outcome.
        task.run();
        task.get();
        assertArrayEquals(bytes, Files.readAllBytes(resumed.toPath()));

        // превью в карточке ("s.") - уменьшенное изображение
        Image preview = FileService.getImage(null, OBJ, FILE_ATTRIBUTE, 1L, "s.png");
        // The "s." prefix in the extension requests the small preview: the 640-pixel source comes
        // back 200 pixels wide, within a tolerance of 0.5.
        assertFalse(preview.isError());
        assertEquals(200, preview.getWidth(), 0.5);

        File zip = new File(dir, "files.zip");
        // The loop below polls Loader's download data, keyed by the zip's absolute path, until
        // progress reaches 1 or 100 polls of 100 ms (about 10 seconds) have passed.
        KaisaServer.getZipByHttp(OBJ, FILE_ATTRIBUTE, zip);
        DownloadData data = null;
        for (int i = 0; i < 100 && (data == null || data.getProgress() != 1); i++) {
            Thread.sleep(100);
            data = Loader.getDownloadData(zip.getAbsolutePath());
        }
        // Only the presence of the download data is asserted; the zip is then read directly and
        // its first entry must be scan.png with the original bytes.
        assertNotNull(data);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("scan.png", entry.getName());
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void importFilesWindowOpens() throws Exception {
        // окно "Импорт файлов из папки" списка объектов (ObjectsListPane.importFile)
        showMainWindow();
        // Built and shown on the FX thread; initModality is accepted only before a stage is shown,
        // hence its place before show.
        WindowData window = onFx(() -> {
            WindowData data = new WindowBuilder("/fxml/importFile.fxml", MessageUtil.getMessage("importFileMessages", "title")).build();
            ((ImportFileController) data.getController()).init(data.getStage(), KaisaServer.getObjType(50L), null, null);
            data.getStage().initModality(Modality.NONE);
            data.show();
            return data;
        });
        assertTrue(window.getStage().isShowing());
        onFx(() -> {
            // Closed on the FX thread so that later tests start without this window.
            window.getStage().close();
            return null;
        });
    }

    @Test
    public void autoSignWithoutDefaultCertificateKeepsSave() throws Exception {
        // автоподпись без сертификата по умолчанию: сообщение "Сертификат не выбран" и окно выбора сертификата
        showMainWindow();
        // Both settings are saved here and restored in finally, so the change does not outlive the
        // test even when an assertion fails.
        String autoSign = SettingsUtil.getSetting(SettingsUtil.AUTO_SIGN);
        String certificate = SettingsUtil.getSetting(SettingsUtil.DEFAULT_CERTIFICATE);
        SettingsUtil.putSetting(SettingsUtil.AUTO_SIGN, "true");
        SettingsUtil.putSetting(SettingsUtil.DEFAULT_CERTIFICATE, "");
        try {
            File txt = Files.createTempFile("note", ".txt").toFile();
            Files.write(txt.toPath(), "note".getBytes());
            // загрузка - в фоновом потоке, как из карточки и списка; опись 4, чтобы не менять имя файла описи 1
            FutureTask<Boolean> save = new FutureTask<>(() -> FileService.saveFile(50004L, FILE_ATTRIBUTE, 1L, null, txt, 50L));
            new Thread(save).start();
            // пользователь закрывает сообщение, затем окно выбора, не выбрав сертификат
            for (String key : new String[]{"errorCertificateTitle", "chooseTitle"}) {
                String title = MessageUtil.getMessage("signStageMessages", key);
                Stage[] stage = new Stage[1];
                for (int i = 0; i < 1000 && stage[0] == null; i++) {
                    Thread.sleep(20);
                    stage[0] = onFx(() -> (Stage) Window.getWindows().stream()
                            .filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle())).findFirst().orElse(null));
                }
                assertNotNull(title, stage[0]);
                onFx(() -> {
                    stage[0].close();
                    return null;
                });
            }
            // After both windows are closed without a certificate being chosen, the save must
            // still complete with true.
            assertTrue(save.get(60, TimeUnit.SECONDS));
        } finally {
            SettingsUtil.putSetting(SettingsUtil.AUTO_SIGN, autoSign);
            SettingsUtil.putSetting(SettingsUtil.DEFAULT_CERTIFICATE, certificate);
        }
    }
}

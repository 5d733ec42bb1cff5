/*
 * Runs a JavaFX background task that downloads and unpacks client and/or JRE update archives from
 * the server, reporting status text and byte progress to the update window. call() hands the work
 * to update(), which runs the CLIENT stage and then the JRE stage. A stage runs only when its
 * token appears in the type string, and a failing stage ends the task with false. Callers feed
 * received byte counts through updateProgress(Long), which adds them to a running total and
 * mirrors it to the controller. On success the task value is copied into result and the loading
 * scene is closed.
 */
package com.velmeria.kaisa.desktopClient.update;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.UpdateController;
import com.velmeria.kaisa.desktopClient.util.FileWorker;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.File;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Updater extends Task<Boolean> {
    public static Logger log = LogManager.getLogger(Updater.class);

    /**
     * Тип обновления (JRE, CLIENT)
     */
    private String updateType;
    /**
     * Основное приложение
     */
    private Loader application;
    /**
     * Контроллер окна для полученеия инфоормации о процессе загрузки обновлений
     */
    private UpdateController controller;
    /**
     * Результат выполнения (использование вне потока)
     */
    private Boolean result = false;
    /**
     * Общий размер всех файлов обновлений (Байты)
     */
    private Long size;
    /**
     * Количество загруженных байт
     */
    private Long count;
    /**
     * Размер всех файлов обновлений (Байты)
     */
    private Long all;
    /**
     * Значение версии операционной системы для загрузки соответствующей версии JRE-окружения.
     */
    private String osVersions;
    /**
     * Имя файла для обновления
     */
    private static String updateFileName;
    /**
     * Имя zip файла приложения для загрузки с сервера
     */
    public static final String CLIENT_FILENAME = "desktop.zip";

    /**
     * size becomes the progress total, and count starts at zero so the first progress report
     * covers only the bytes received so far.
     */
    public Updater(String updateType, Loader application, UpdateController controller, Long size, String osVersions) {
        this.updateType = updateType;
        this.application = application;
        this.controller = controller;
        this.size = size;
        this.osVersions = osVersions;
        this.count = 0L;
        this.all = this.size;
    }

    /**
     * Обновляет прогресс выполнения загрузки данных
     *
     * @param n количество полученных байт
     */
    public void updateProgress(Long n) {
        // Bytes accumulate across calls. For example, with size 1000 and calls of 300 then 200,
        // the task reports 300/1000 and then 500/1000. A null n, or a null size, throws on
        // unboxing.
        count = count + n;
        updateProgress(count, all);
        controller.updateCount(count);
    }

    @Override
    protected void succeeded() {
        // The Task contract runs this on the JavaFX application thread. result keeps its initial
        // false when the task fails or is cancelled, so getResult is true only after a successful
        // run that returned true.
        super.succeeded();
        result = getValue();
        application.closeLoadUpdateScene();
    }

    @Override
    protected Boolean call() throws Exception {
        return this.update(updateType);
    }

    public boolean getResult() {
        return result;
    }

    public boolean update(String updateType) {
        // The working directory is the target. The client archive is unpacked straight into it,
        // while the JRE goes into its java_update subfolder.
        String path = new File("").getAbsolutePath();
        //Обновление клиентского приложения
        if (updateType.toUpperCase().contains("CLIENT") && !this.isCancelled()) {
            updateMessage(MessageUtil.getMessage("updateMessages", "downloadUpdateData") + " " + MessageUtil.getMessage("updateMessages", "clientApplication") + "...");
            // A failed download returns false here with no dialog. The local archive name is fixed
            // and resolves against the working directory.
            if (!KaisaServer.update(CLIENT_FILENAME, "desktop.zip")) {
                return false;
            }
            File file = new File("desktop.zip");
            updateMessage(MessageUtil.getMessage("updateMessages", "zipUpdateData") + " " + MessageUtil.getMessage("updateMessages", "clientApplication") + "...");
            // On unzip failure the archive is removed and false is returned, so the JRE stage
            // never runs.
            if (!FileWorker.unZipIt(file.getAbsolutePath(), path)) {
                Dialogs.showWarning(MessageUtil.getMessage("updateMessages", "errorDialogTitle"),
                        MessageUtil.getMessage("updateMessages", "errorDialogUnzipText") + " " + MessageUtil.getMessage("updateMessages", "clientApplication") + ".");
                System.out.println("Не удалось распаковать файл приложения");
                if (!file.delete()) {
                    log.error("Не удалось удалить файл: " + file.getAbsolutePath());
                }
                return false;
            }
            if (!file.delete()) {
                log.error("Не удалось удалить файл: " + file.getAbsolutePath());
            }
        }
        //Обновление JRE
        if (updateType.toUpperCase().contains("JRE") && !this.isCancelled()) {
            updateMessage(MessageUtil.getMessage("updateMessages", "downloadUpdateData") + " " + MessageUtil.getMessage("updateMessages", "javaEnvironment") + "...");
            // The server file name embeds osVersions; for example, "win64" requests jre-win64.zip.
            if (!KaisaServer.update("jre-" + osVersions + ".zip", "jre.zip")) {
                return false;
            }
            File file = new File("jre.zip");
            File jreFile = new File(path, "java_update");
            updateMessage(MessageUtil.getMessage("updateMessages", "zipUpdateData") + " " + MessageUtil.getMessage("updateMessages", "javaEnvironment") + "...");
            if (!FileWorker.unZipIt(file.getAbsolutePath(), jreFile.getAbsolutePath())) {
                Dialogs.showWarning(MessageUtil.getMessage("updateMessages", "errorDialogTitle"),
                        MessageUtil.getMessage("updateMessages", "errorDialogUnzipText") + " " + MessageUtil.getMessage("updateMessages", "javaEnvironment") + ".");
                System.out.println("Не удалось распаковать файл jre");
                if (!file.delete()) {
                    log.error("Не удалось удалить файл: " + file.getAbsolutePath());
                }
                // The partly filled java_update folder is deleted as well, so no incomplete
                // runtime is left behind.
                FileWorker.deleteFile(jreFile);
                return false;
            }
            if (!file.delete()) {
                log.error("Не удалось удалить файл: " + file.getAbsolutePath());
            }
        }
        // This is also reached when neither token matches or when the task was cancelled before
        // both stages, and the method returns true in those cases.
        updateMessage(MessageUtil.getMessage("updateMessages", "updateFinish"));
        return true;
    }

    /**
     * This static field is shared by every instance and is not read by update().
     */
    public static String getUpdateFileName() {
        return updateFileName;
    }

    public static void setUpdateFileName(String updateFileName) {
        Updater.updateFileName = updateFileName;
    }

    /**
     * updateMessage is protected in Task, so this lets outside code post status text to the bound
     * message property.
     */
    public void setNewMessage(String message) {
        updateMessage(message);
    }
}

package com.velmeria.kaisa.desktopClient.endpoint;

import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.UpdateController;
import com.velmeria.kaisa.desktopClient.update.Updater;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javafx.application.Platform;

import javax.websocket.ClientEndpoint;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Клиентская точка обмена. Осуществляет прием данных и ошибок при скачивании файла обновления
 *
 */
@ClientEndpoint
public class KaisaUpdateClientEndpoint {

    // Логгер
    private static Logger log = LogManager.getLogger(KaisaClientEndpoint.class);

    // Контент файла обновления
    private static ByteBuffer content = null;

    // Признак успешного завершения операции
    private static boolean result;
    // Признак завершения загрузки файла
    private static boolean complete;
    // Запись в файл
    private static RandomAccessFile writer;
    // Канал для записи
    private static FileChannel channel;
    // Время ожидания
    private static final long CONNECTION_TIMEOUT = 20000L;

    /**
     * Описываем поведение при установлении соединения
     *
     * @param session
     *            Сессия
     */
    @OnOpen
    public void onOpen(Session session) {
        // Binary messages arrive in parts of up to 256 * 1024 = 262,144 bytes.
        session.getUserProperties().put("org.apache.tomcat.websocket.binaryBufferSize", 256 * 1024);
        // The session closes after 20,000 ms (20 s) without traffic, and onClose then releases the
        // file.
        session.setMaxIdleTimeout(CONNECTION_TIMEOUT);

        // Описываем поведение при получении информации от сервера
        session.addMessageHandler(new MessageHandler.Partial<ByteBuffer>() {
            @Override
            public void onMessage(ByteBuffer buffer, boolean last) {

                // Обновляем значение на ProgressBar
                if (Loader.getDownloadFile()) {
                    UpdateController controller = Loader.getUpdateController();
                    if (controller != null) {
                        Platform.runLater(() -> controller.getUpdater().updateProgress(Long.valueOf(Integer.toUnsignedLong((buffer.array().length)))));
                    }
                }

                // Дописываем полученную часть в файл обновления
                try {
                    // A null writer marks the first part of a download. This is the only place
                    // result is set back to true.
                    if (writer == null) {
                        result = true;
                        // Mode "rw" keeps any bytes already in the file. New parts are appended
                        // after them.
                        writer = new RandomAccessFile(Updater.getUpdateFileName(), "rw");
                        channel = writer.getChannel();
                    }
                    // A channel from a RandomAccessFile shares its position, so seeking to the end
                    // makes this write append.
                    writer.seek(writer.length());
                    channel.write(buffer);
                    buffer.clear();
                } catch (IOException e) {
                    log.error("Ошибка скачивания файла обновления: ", e);
                    // After a failure, writer stays set, so result remains false for the rest of
                    // this download.
                    result = false;
                }

                // Описываем поведение при достижении конца бинарного сообщения
                if (last) {
                    try {
                        if (channel!= null){
                            channel.close();
                        }
                        if (writer != null){
                            writer.close();
                        }
                    } catch (IOException e) {
                        log.error("Ошибка скачивания файла обновления: ", e);
                    }
                    // complete is set even after a write error. Callers must check getResult
                    // separately.
                    complete = true;
                }
            }
        });

        // Описываем поведение при получении текстового сообщения от сервера
        session.addMessageHandler(new MessageHandler.Partial<String>() {
            @Override
            public void onMessage(String s, boolean b) {
                log.debug("Получен текстовый ответ от сервера: " + s);
                SessionService.messageLatch.countDown();
            }
        });
    }

    /**
     * Описываем поведение при возникновении ошибки
     *
     * @param t
     *          Ошибка
     */
    @OnError
    public void processError(Throwable t){
        log.error(t.getMessage());
        closeFile();
        Platform.runLater(() -> Dialogs.showError(18, t));
    }

    /**
     * Описываем поведение при закрытии соединения
     *
     * @param session
     *            Сессия
     */
    @OnClose
    public void onClose(Session session) {
        // This releases the file handle when the connection ends before the last part arrived.
        closeFile();
    }

    /**
     * Закрытие файла обновления и сброс средств записи
     */
    private static void closeFile() {
        try {
            if (channel != null) {
                channel.close();
            }
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            log.error("Ошибка скачивания файла обновления: ", e);
        }
        // Clearing both references lets the next download open the file again.
        writer = null;
        channel = null;
    }

    /**
     * Получение скачанного файла
     *
     * @return
     *      Файл в виде массива байт
     */
    public static byte[] getContent(){
        if (content == null){
            return null;
        }
        // The array is handed out once. Clearing the field makes a second call return null.
        byte[] array = content.array();
        content = null;
        return array;
    }

    /**
     * Получение признака завершения загрузки
     *
     * @return
     *      Результат проверки
     */
    public static boolean getComplete(){
        // The flag is read once: it returns true a single time per finished download. The cleared
        // references make the next part open a fresh writer.
        if (complete){
            complete = false;
            writer = null;
            channel = null;
            return true;
        }
        return false;
    }

    /**
     * Получение результата загрузки
     *
     * @return
     *      Результат загрузки
     */
    public static boolean getResult(){
        return result;
    }

}

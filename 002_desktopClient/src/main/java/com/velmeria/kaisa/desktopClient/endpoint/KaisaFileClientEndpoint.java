package com.velmeria.kaisa.desktopClient.endpoint;

import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.util.Converter;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Клиентская точка обмена. Осуществляет прием данных и ошибок при загрузке/выгрузке файлов
 */
@ClientEndpoint
public class KaisaFileClientEndpoint {
    // Логгер
    private static Logger log = LogManager.getLogger(KaisaClientEndpoint.class);
    // Набор имен загружаемых файлов
    private static HashSet<String> loadFileSet = new HashSet<>();
    // Набор неоконченных загрузок
    private static HashMap<String, String> notDoneFileSet = new HashMap<>();
    /**
     * Набор имеющихся на сервере file_meta
     */
    private static Set<String> serverFileSet = new HashSet<>();
    /**
     * Общий счетчик файлов, сохраняемых в клиентах
     */
    private static long fileCount = 0;
    // Текущий запрос
    private RequestContent content;
    // Поток вывода
    private FileOutputStream fos;
    // Имя загружаемого файла
    private String filename;
    // Размер загружаемого файла
    private long size;
    // Счетчик записанных байт
    private int count = 0;
    // Флаг, нужно ли открывать файл после загрузки
    private boolean open;

    /**
     * Описываем поведение при установлении соединения
     * 
     * @param session
     *            Сессия
     */
    @OnOpen
    public void onOpen(Session session) {
        // Tomcat reads this key as the binary buffer size for the session: 1024 * 1024 = 1,048,576
        // bytes. Larger binary messages arrive as several partial calls to onMessage.
        session.getUserProperties().put("org.apache.tomcat.websocket.binaryBufferSize", 1024 * 1024);
    }

    /**
     * Описываем поведение при получении информации от сервера
     * 
     * @param buffer
     *            Данные в виде массива байт
     * @param last
     *            Признак конца сообщения
     */
    @OnMessage
	public void onMessage(ByteBuffer buffer, boolean last) {
		// A null content marks the start of a transfer. The first binary part is a serialized
		// RequestContent header, not file bytes.
		if (content == null) {
			Loader.setUserSessionActive(true);
			// Десериализуем информацию об объекте
			content = (RequestContent) Converter.convertByteBufferToObject(buffer);
			if (content.getRequestType().equals(RequestType.GETFILE)) {
				// Создаем выходной поток
				ArrayList<Object> requestList = (ArrayList<Object>) content.getRequestData();
				// For GETFILE the request data holds the file name at index 0, the size as a Long
				// at index 1 and the open flag as a Boolean at index 2. Any other layout fails on
				// these casts.
				filename =(String) requestList.get(0);
				File file = new File(filename);
				try {
					// Если есть старый файл, то удаляем
					if (file.exists()) {
						// The old file is deleted because createNewFile returns false for an
						// existing path. That would leave fos null, and every data part would then
						// be skipped.
						file.delete();
					}
					// Создаем новый файл
					if (file.createNewFile()) {
						// If the file cannot be created, fos stays null. The data parts are then
						// dropped and no close happens.
						fos = new FileOutputStream(file);
					}
				} catch (FileNotFoundException e) {
					log.error("Error", e);
					Dialogs.showError(8, e);
				} catch (IOException e) {
					log.error("Error", e);
					Dialogs.showError(22, e);
				}
				// Получаем размер файла
				size = (long)requestList.get(1);
				// Получаем признак, нужно ли открывать файл
				open = (boolean)requestList.get(2);

                // Создаем объект загрузки
                DownloadData data = new DownloadData(file.getName(), file.getAbsolutePath(), size, DownloadData.DOWNLOAD);
			    // WebSocket callbacks run off the JavaFX thread, so UI state is changed only
			    // through Platform.runLater.
			    Platform.runLater(() -> Loader.addDownloadData(data));
            }
        } else if (!last && fos != null) {
            try {
                // This uses the heap backing array, offset by arrayOffset and position, so the
                // buffer must be array-backed.
                fos.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                count += buffer.remaining();
                DownloadData data = Loader.getDownloadData(filename);
                if (data != null){
                    Loader.setUserSessionActive(true);
                    // Progress is the share of bytes written, e.g. 524288 of 1048576 gives 0.5.
                    Platform.runLater(() -> data.setProgress((double) count / size));
                }
            } catch (IOException e) {
                log.error("Error", e);
                Platform.runLater(() -> Dialogs.showError(22, e));
            }
        }
        if (last) {
        	// Here content is still the header, because it is replaced just below.
        	if (content.getRequestType().equals(RequestType.GETFILE)){
                DownloadData data = Loader.getDownloadData(filename);
                if (data != null){
                    Loader.sleep(300);
                    Platform.runLater(() -> data.setProgress(1.0));
                }
            }
            // Десериализуем информацию об объекте
            content = (RequestContent) Converter.convertByteBufferToObject(buffer);

            // Удаляем файл из набора выгружаемых
            String filemeta = (String)content.getResponseData();
            // The text must match the server message exactly. Only the "sent to storage" outcome
            // keeps the file_meta in the upload set.
            if (!"Файл отправляется в хранилище".equals(content.getMessage())){
                loadFileSet.remove(filemeta);
            }

            // Если скачан выбранный файл и есть признак, что нужно его открыть
            if (content.getRequestType().equals(RequestType.GETFILE) && content.getMessage() == null && open){
                try {
                    if (Desktop.isDesktopSupported()) {
                        // Путь до WordPad
                        File wordpad = new File("C:\\WINDOWS\\system32\\wordpad.exe");
                        // Если WordPad существует и файл текстовый
                        if (filename.endsWith(".txt") && wordpad.exists()) {
                            // The array form of exec passes the file name as one argument, so
                            // spaces in the path are not split.
                            Runtime.getRuntime().exec(new String[] {wordpad.getAbsolutePath(), filename});
                        } else {
                            // Anything that is not a .txt file, or any file when WordPad is absent
                            // at that path, goes to the system default handler.
                            Desktop.getDesktop().open(new File(filename));
                        }
                    }
                } catch (IOException e) {
                    log.error("Error", e);
                    Platform.runLater(() -> Dialogs.showError(20, e));
                }
            }

            // Если сообщение не нулевое, то выводим текст сообщения
            if (content.getMessage() != null && !content.getMessage().equals("")){
                final String text = content.getMessage();
                // Не выводим эту информацию, если переносим файлы с сервера на хранилище
                if (!content.getMessage().equals("Файл отправляется в хранилище")){
                    Platform.runLater(()-> Dialogs.showInfo("", text));
                }
            // Если выгрузка завершена без сообщений, удаляем из набора неоконченных загрузок
            } else {
                // An entry leaves the unfinished set only when the closing message is null or
                // empty.
                notDoneFileSet.remove(filemeta);
            }

			// Закрываем поток
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Error", e);
					Platform.runLater(() -> Dialogs.showError(21, e));
				}
			}
			// Сбрасываем состояние
			filename = null;
			// These fields are reset so that the next binary message is read as a new header.
			content = null;
			fos = null;
			size = 0;
			count = 0;
		}
    }

    /**
     * Проверка, выгружается ли файл
     *
     * @param value
     *          Имя файла
     * @return
     *          Факт, выгружается ли файл
     */
    public static boolean isLoadFileSetContain(String value){
        return loadFileSet.contains(value);
    }

    /**
     * Добавление в набор выгружаемых файлов файла с заданным именем
     *
     * @param value
     *          Имя файла
     */
    public static void addLoadFileSet(String value){
        loadFileSet.add(value);
    }

    /**
     * Проверка, имеется ли в наборе файл с заданным ID
     *
     * @param keyValue
     *          Уникальный ключ file_meta загружываемого файла
     * @return
     *          Результат проверки
     */
    public static boolean fileIsNotDone(String keyValue){
        // addNotDoneFileSet never stores a null value, so a non-null result here matches
        // containsKey.
        return notDoneFileSet.get(keyValue) != null;
    }

    /**
     * Проверка, имеется ли в наборе файл с заданным ID и путем
     *
     * @param meta
     *          Уникальный ключ file_meta загружываемого файла
     * @param filePath
     *          Путь до файла
     * @return
     *          Результат проверки
     */
    public static boolean fileIsNotDone(String meta, String filePath){
        // True when meta is a key and filePath is stored under any key, not necessarily under
        // meta. containsValue scans the whole map.
        return notDoneFileSet.containsKey(meta) && notDoneFileSet.containsValue(filePath);
    }

    /**
     * Получение по ключу пути до файла
     *
     * @param keyValue
     *          Уникальный ключ file_meta загружываемого файла
     * @return
     *          Путь до файла по ключу
     */
    public static String getNotDoneFilePath(String keyValue){
        return notDoneFileSet.get(keyValue);
    }

    /**
     * Добавление в набор неоконченных загрузок
     *
     * @param keyValue
     *          Уникальный ключ file_meta загружываемого файла
     * @param filePath
     *          Путь до файла
     */
    public static void addNotDoneFileSet(String keyValue, String filePath){
        // The first path stored for a key is kept and later paths are ignored. A null filePath
        // adds nothing.
        notDoneFileSet.computeIfAbsent(keyValue, (k) -> filePath);
    }

    /**
     * Описываем поведение при получении текстового сообщения от сервера
     * 
     * @param s
     *            Сообщение
     * @param b
     *            Признак конца сообщения
     */
    @OnMessage
    public void onMessage(String s, boolean b) {
        Loader.setUserSessionActive(true);
        log.debug("Получен текстовый ответ от сервера: " + s);
        // Each text reply counts down the shared latch, releasing one step of whatever waits on it
        // in SessionService.
        SessionService.messageLatch.countDown();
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
        Platform.runLater(() -> Dialogs.showError(19, t));

    }
}

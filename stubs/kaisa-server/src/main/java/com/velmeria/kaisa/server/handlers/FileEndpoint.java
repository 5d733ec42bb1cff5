// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.util.Converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Websocket /file: загрузка файла (KaisaServer.saveFile). Одно двоичное сообщение из кусков: сначала
 * сериализованный RequestContent(SAVEFILE, [objID, attributeID, serialNumber, User, имя файла, storageID,
 * objTypeID, путь, lastModified, pNumber, fileName]), за ним байты файла. Ответ - одно сообщение
 * RequestContent с responseData "objID_attrID_serial" и message null (успех) или текстом ошибки.
 * Текст "stop send file-objID_attrID_serial" отменяет идущую загрузку.
 */
public class FileEndpoint extends Endpoint {
    private static final Logger log = LogManager.getLogger(FileEndpoint.class);

    private static final String STOP = "stop send file-";

    private final FileStore files;
    private final OcrIndex ocr;

    // принимаемое сообщение: временный файл и поток записи в него
    private File upload;
    private OutputStream out;
    // ключи загрузок, отменённых клиентом во время передачи
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();

    public FileEndpoint(FileStore files, OcrIndex ocr) {
        this.files = files;
        this.ocr = ocr;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        session.setMaxIdleTimeout(0);
        session.addMessageHandler(new MessageHandler.Partial<ByteBuffer>() {
            @Override
            public void onMessage(ByteBuffer part, boolean last) {
                receive(session, part, last);
            }
        });
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String text) {
                if (text.startsWith(STOP) && upload != null) {
                    stopped.add(text.substring(STOP.length()));
                    log.info("Загрузка файла " + text.substring(STOP.length()) + " отменена клиентом");
                }
            }
        });
        try {
            // клиент после подключения ждёт любой текстовый кадр
            session.getBasicRemote().sendText("Kaisa file");
        } catch (IOException e) {
            log.error("Сессия /file " + session.getId() + ": не отправлен текстовый кадр", e);
        }
    }

    private void receive(Session session, ByteBuffer part, boolean last) {
        try {
            if (out == null) {
                upload = File.createTempFile("upload", ".part", files.getFolder());
                out = new BufferedOutputStream(Files.newOutputStream(upload.toPath()));
            }
            byte[] bytes = new byte[part.remaining()];
            part.get(bytes);
            out.write(bytes);
            if (last) {
                out.close();
                out = null;
                finish(session);
            }
        } catch (Exception e) {
            log.error("Сессия /file " + session.getId() + ": ошибка приёма файла", e);
        }
    }

    /**
     * Сообщение принято целиком: заголовок, файл на место, ответ клиенту
     */
    private void finish(Session session) throws Exception {
        RequestContent reply;
        try {
            RequestContent header;
            long headerLength;
            try (CountingInputStream in = new CountingInputStream(new FileInputStream(upload));
                 ObjectInputStream ois = new ObjectInputStream(in)) {
                header = (RequestContent) ois.readObject();
                headerLength = in.count;
            }
            List<?> params = (List<?>) header.getRequestData();
            Long objId = (Long) params.get(0);
            Long attributeId = (Long) params.get(1);
            Long serial = (Long) params.get(2);
            String localName = (String) params.get(4);
            String key = objId + "_" + attributeId + "_" + serial;
            reply = new RequestContent(RequestType.SAVEFILE, null, key);
            if (stopped.remove(key)) {
                reply.setMessage("Загрузка файла " + localName + " отменена");
            } else {
                try {
                    store(objId, attributeId, serial, localName, headerLength);
                    log.info("Файл " + localName + " сохранён как " + key);
                } catch (Exception e) {
                    log.error("Файл " + key + " не сохранён", e);
                    reply.setMessage("Файл " + localName + " не сохранён: " + e.getMessage());
                }
            }
        } finally {
            stopped.clear();
            Files.deleteIfExists(upload.toPath());
            upload = null;
        }
        session.getBasicRemote().sendBinary(Converter.convertObjectToByteBuffer(reply));
    }

    /**
     * Файл на место значения атрибута; прежние подпись, хэш, поворот и распознанный текст удаляются,
     * значение атрибута - имя файла без знака подписи; распознавание текста - в фоне
     */
    private void store(Long objId, Long attributeId, Long serial, String localName, long headerLength) throws IOException {
        String key = FileStore.key(objId, attributeId, serial);
        File target = files.file(key);
        try (FileChannel source = FileChannel.open(upload.toPath());
             FileChannel destination = FileChannel.open(target.toPath(), StandardOpenOption.CREATE,
                     StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            long position = headerLength;
            long size = source.size();
            while (position < size) {
                position += source.transferTo(position, size - position, destination);
            }
        }
        for (String suffix : new String[]{".sig", ".hash", ".rotation", ".ocr.json", ".ocr.pdf"}) {
            Files.deleteIfExists(files.side(key, suffix).toPath());
        }
        String value = files.value(objId, attributeId, serial);
        files.setValue(objId, attributeId, serial, value != null && !value.isEmpty()
                ? value.replaceFirst("^\\" + FileStore.SIGNED, "") : localName);
        ocr.submit(objId, attributeId, serial);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        try {
            if (out != null) {
                out.close();
                Files.deleteIfExists(upload.toPath());
            }
        } catch (IOException e) {
            log.error("Не удалён временный файл " + upload, e);
        }
    }

    @Override
    public void onError(Session session, Throwable thr) {
        log.error("Ошибка в сессии /file " + (session != null ? session.getId() : null), thr);
    }

    /**
     * Поток со счётчиком прочитанных байт: по нему видно, где кончается заголовок
     */
    private static class CountingInputStream extends FilterInputStream {
        private long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            count += skipped;
            return skipped;
        }
    }
}

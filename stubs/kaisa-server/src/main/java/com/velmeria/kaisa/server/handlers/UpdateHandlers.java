// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.MainSessions;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.Settings;
import com.velmeria.kaisa.util.Converter;
import com.velmeria.kaisa.util.PropertyHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Скачивание обновления клиента из папки обновлений (&lt;kaisa.home&gt;/kaisa_update, PropertyHelper.getUpdateFolder()):
 * websocket /update - запрос RequestContent(UPDATE, имя файла) в gzip, ответ - байты файла кусками,
 * последний кусок с last=true; после обрыва RequestContent(UPDATE, {имя файла, уже скачано байт}) - с этого места.
 * UPDATE по основному websocket (клиент без gzip) - файл целиком в responseData (byte[]).
 * Версия пакета desktop.zip ({@link #packageVersion}) - для CHECKUPDATE и UPDATEDESCRIPTION (ServiceHandlers).
 */
public class UpdateHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(UpdateHandlers.class);

    /** Пакет клиента в папке обновлений (Updater.CLIENT_FILENAME) */
    public static final String CLIENT_PACKAGE = "desktop.zip";
    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        dispatcher.register(RequestType.UPDATE, request -> Files.readAllBytes(updateFile(request.data(String.class)).toPath()));
    }

    @Override
    public void addEndpoints(ServletContextHandler servletContext, ServerContainer container, ServerContext context) throws DeploymentException {
        container.addEndpoint(ServerEndpointConfig.Builder.create(UpdateEndpoint.class, "/update").build());
    }

    /**
     * Версия клиента в пакете обновления: атрибут version манифеста jar-файла в desktop.zip (его читает
     * Loader.parseManifest); пакета или версии в нём нет - версия сервера (kaisa.version)
     */
    public static String packageVersion(Settings settings) {
        File file = new File(PropertyHelper.getUpdateFolder(), CLIENT_PACKAGE);
        if (file.isFile()) {
            try (ZipFile zip = new ZipFile(file)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.getName().endsWith(".jar")) {
                        try (InputStream in = zip.getInputStream(entry); JarInputStream jar = new JarInputStream(in)) {
                            Manifest manifest = jar.getManifest();
                            String version = manifest != null ? manifest.getMainAttributes().getValue("version") : null;
                            if (version != null && !version.isEmpty()) {
                                return version;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                log.error("Пакет обновления " + file + " не прочитан", e);
            }
        }
        return settings.getVersion();
    }

    /**
     * Файл обновления по имени из запроса (только имя, в папке обновлений)
     */
    private static File updateFile(String name) throws FileNotFoundException {
        File file = new File(PropertyHelper.getUpdateFolder(), new File(name).getName());
        if (!file.isFile()) {
            throw new FileNotFoundException("Файла обновления " + file + " нет");
        }
        return file;
    }

    /**
     * Websocket /update: отдача файла обновления с начала или с заданного места
     */
    public static class UpdateEndpoint extends Endpoint {

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<byte[]>() {
                @Override
                public void onMessage(byte[] bytes) {
                    send(session, (RequestContent) Converter.convertByteBufferToObjectZIP(ByteBuffer.wrap(bytes)));
                }
            });
            try {
                // клиент после подключения ждёт любой текстовый кадр
                session.getBasicRemote().sendText("Kaisa update");
            } catch (IOException e) {
                log.error("Сессия /update " + session.getId() + ": не отправлен текстовый кадр", e);
            }
        }

        private void send(Session session, RequestContent content) {
            Object data = content.getRequestData();
            String name = data instanceof String[] ? ((String[]) data)[0] : (String) data;
            long offset = data instanceof String[] ? Long.parseLong(((String[]) data)[1]) : 0;
            try {
                File file = updateFile(name);
                log.info("Обновление " + file.getName() + ": отдаётся с байта " + offset + " из " + file.length());
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(Math.min(offset, file.length()));
                    byte[] buffer = new byte[MainSessions.FRAGMENT];
                    long left = file.length() - in.getFilePointer();
                    do {
                        int count = (int) Math.min(MainSessions.FRAGMENT, left);
                        in.readFully(buffer, 0, count);
                        left -= count;
                        session.getBasicRemote().sendBinary(ByteBuffer.wrap(buffer, 0, count), left == 0);
                    } while (left > 0);
                }
            } catch (IOException e) {
                log.error("Файл обновления " + name + " не отдан", e);
                try {
                    // клиент ждёт последний кусок: пустой
                    session.getBasicRemote().sendBinary(ByteBuffer.allocate(0), true);
                } catch (IOException ex) {
                    log.error("Сессия /update " + session.getId() + ": ответ не отправлен", ex);
                }
            }
        }
    }
}

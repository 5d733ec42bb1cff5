// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.util.Converter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Основной websocket клиента: /mainZip (gzip) и /main (без сжатия).
 * Каждое двоичное сообщение - один сериализованный RequestContent; запросы обрабатываются параллельно,
 * ответ уходит в ту же сессию.
 */
public class MainEndpoint extends Endpoint {
    private static final Logger log = LogManager.getLogger(MainEndpoint.class);

    private final boolean zip;
    private final ServerContext context;
    private final RequestDispatcher dispatcher;
    private final ExecutorService executor;

    public MainEndpoint(boolean zip, ServerContext context, RequestDispatcher dispatcher, ExecutorService executor) {
        this.zip = zip;
        this.context = context;
        this.dispatcher = dispatcher;
        this.executor = executor;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        MainSessions sessions = context.getSessions();
        sessions.add(session, zip);
        session.setMaxIdleTimeout(0);
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String text) {
                log.info("Сессия " + session.getId() + ": версия клиента " + text);
            }
        });
        session.addMessageHandler(new MessageHandler.Whole<byte[]>() {
            @Override
            public void onMessage(byte[] bytes) {
                executor.execute(() -> process(session, bytes));
            }
        });
        log.info("Открыта сессия " + session.getId() + (zip ? " (gzip)" : "") + ", всего " + sessions.count());
        try {
            // клиент после подключения ждёт любой текстовый кадр
            sessions.sendText(session, "Kaisa server " + context.getSettings().getVersion());
        } catch (IOException e) {
            log.error("Сессия " + session.getId() + ": не отправлен текстовый кадр", e);
        }
    }

    private void process(Session session, byte[] bytes) {
        Object object = zip
                ? Converter.convertByteBufferToObjectZIP(ByteBuffer.wrap(bytes))
                : Converter.convertByteBufferToObject(ByteBuffer.wrap(bytes));
        if (!(object instanceof RequestContent)) {
            log.error("Сессия " + session.getId() + ": сообщение не RequestContent (" + bytes.length + " байт)");
            return;
        }
        RequestContent content = (RequestContent) object;
        log.debug("Запрос " + content.getRequestType() + " №" + content.getRequestID());
        RequestContent response = dispatcher.dispatch(new Request(content, session));
        try {
            context.getSessions().send(session, response);
        } catch (IOException e) {
            log.error("Ответ на " + content.getRequestType() + " №" + content.getRequestID() + " не отправлен", e);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        context.getSessions().remove(session);
        log.info("Закрыта сессия " + session.getId() + ": " + closeReason.getCloseCode() + " " + closeReason.getReasonPhrase());
    }

    @Override
    public void onError(Session session, Throwable thr) {
        log.error("Ошибка в сессии " + (session != null ? session.getId() : null), thr);
    }
}

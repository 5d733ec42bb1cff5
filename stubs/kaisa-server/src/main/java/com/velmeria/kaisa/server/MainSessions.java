// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.util.Converter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Открытые сессии основного websocket (/mainZip, /main), отправка ответов и рассылка всем
 */
public class MainSessions {
    private static final Logger log = LogManager.getLogger(MainSessions.class);

    /** Свойство сессии: true - данные в gzip (/mainZip) */
    private static final String ZIP = "zip";
    /** Размер куска ответа: клиент (Tyrus) принимает кадр не больше ~4 МиБ */
    public static final int FRAGMENT = 1024 * 1024;

    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    // номера рассылок: клиент отбрасывает уже виденные номера и помнит их между переподключениями,
    // поэтому отсчёт идёт от времени запуска сервера
    private final AtomicLong broadcastNumber = new AtomicLong(System.currentTimeMillis());

    public void add(Session session, boolean zip) {
        session.getUserProperties().put(ZIP, zip);
        sessions.add(session);
    }

    public void remove(Session session) {
        sessions.remove(session);
    }

    public int count() {
        return sessions.size();
    }

    /**
     * Отправить конверт в сессию: сериализация (gzip для /mainZip), куски не больше FRAGMENT
     */
    public void send(Session session, RequestContent content) throws IOException {
        ByteBuffer buffer = Boolean.TRUE.equals(session.getUserProperties().get(ZIP))
                ? Converter.convertObjectToByteBufferZIP(content)
                : Converter.convertObjectToByteBuffer(content);
        if (buffer == null) {
            throw new IOException("Не удалось сериализовать ответ " + content.getRequestType());
        }
        byte[] bytes = buffer.array();
        synchronized (session) {
            RemoteEndpoint.Basic remote = session.getBasicRemote();
            for (int offset = 0; offset < bytes.length; offset += FRAGMENT) {
                int length = Math.min(FRAGMENT, bytes.length - offset);
                remote.sendBinary(ByteBuffer.wrap(bytes, offset, length), offset + length == bytes.length);
            }
        }
    }

    /**
     * Текстовый кадр (клиент ждёт его после подключения)
     */
    public void sendText(Session session, String text) throws IOException {
        synchronized (session) {
            session.getBasicRemote().sendText(text);
        }
    }

    /**
     * Рассылка всем открытым сессиям (MESSAGE, CLEARCACHE): responseData - новый уникальный номер,
     * requestID - тот же номер со знаком минус, чтобы не совпасть с номерами запросов клиента
     *
     * @return номер рассылки
     */
    public Long broadcast(RequestType type, Object requestData, String message) {
        Long number = broadcastNumber.incrementAndGet();
        RequestContent content = new RequestContent(type, requestData, number);
        content.setMessage(message);
        content.setRequestID(-number);
        for (Session session : sessions) {
            if (session.isOpen()) {
                try {
                    send(session, content);
                } catch (IOException e) {
                    log.error("Рассылка " + type + " в сессию " + session.getId() + " не отправлена", e);
                }
            }
        }
        return number;
    }
}

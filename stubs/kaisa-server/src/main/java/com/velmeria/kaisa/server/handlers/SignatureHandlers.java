// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Электронная подпись файлов (CryptoProService клиента): SETHASH - хэш ГОСТ Р 34.11-94 файла в Base64,
 * сверяется с файлом на сервере; SETSIGNATURE - отсоединённая подпись CMS в Base64, файл помечается
 * подписанным ("*" в начале значения атрибута); GETSIGNATURE - подпись или "" (не подписан).
 * Хранятся рядом с файлом (.hash, .sig), см. {@link FileStore}.
 */
public class SignatureHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(SignatureHandlers.class);

    private FileStore files;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        files = FileStore.get(context);
        // [User, objId, attributeId, serial, hash]
        dispatcher.register(RequestType.SETHASH, request -> {
            Long objId = request.number(1);
            byte[] data = Files.readAllBytes(files.existing(objId, request.number(2), request.number(3)).toPath());
            MessageDigest digest = MessageDigest.getInstance("GOST3411", new BouncyCastleProvider());
            String hash = Base64.getEncoder().encodeToString(digest.digest(data));
            if (!hash.equals(request.string(4))) {
                log.warn("Хэш файла " + key(request) + " не совпал: " + request.string(4) + ", на сервере " + hash);
                return Actions.refusal("Хэш не совпадает с файлом на сервере", "The hash does not match the file on the server");
            }
            files.writeText(files.side(key(request), ".hash"), hash);
            return Actions.ok(objId);
        });
        // [User, objId, attributeId, serial, signature]
        dispatcher.register(RequestType.SETSIGNATURE, request -> {
            Long objId = request.number(1);
            Long attributeId = request.number(2);
            Long serial = request.number(3);
            files.existing(objId, attributeId, serial);
            files.writeText(files.side(key(request), ".sig"), request.string(4));
            String value = files.value(objId, attributeId, serial);
            if (value != null && !value.startsWith(FileStore.SIGNED)) {
                files.setValue(objId, attributeId, serial, FileStore.SIGNED + value);
            }
            log.info("Файл " + key(request) + " подписан пользователем " + request.userId(0));
            return Actions.ok(objId);
        });
        // [User, objId, attributeId, serial]
        dispatcher.register(RequestType.GETSIGNATURE, request -> {
            String signature = files.readText(files.side(key(request), ".sig"));
            return signature != null ? signature : "";
        });
    }

    private static String key(Request request) {
        return FileStore.key(request.number(1), request.number(2), request.number(3));
    }
}

/*
 * Serializes objects with Java serialization into heap ByteBuffers and back, in a plain form and a
 * GZIP-compressed form whose writer and reader must be used as a pair: bytes from the ZIP writer
 * are read only by the ZIP reader. Each conversion logs an I/O or class-lookup failure and returns
 * null instead of throwing, and convertSizeToString renders a byte count in binary units.
 */
package com.velmeria.kaisa.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Converter {

    private static Logger log = LogManager.getLogger(Converter.class);

    public static ByteBuffer convertObjectToByteBuffer(Object object) {
        ByteBuffer buffer = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(object);
            buffer = ByteBuffer.wrap(baos.toByteArray());
        } catch (IOException e) {
            log.error("Error", e);
        }
        return buffer;
    }

    public static Object convertByteBufferToObject(ByteBuffer byffer) {
        Object object = null;
        // Reads the entire backing array from index 0, ignoring the buffer's position and limit; a
        // buffer without an accessible array throws rather than returning null.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(byffer.array());
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            object = ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.error("Error", e);
        }
        return object;
    }

    public static ByteBuffer convertObjectToByteBufferZIP(Object object) {
        ByteBuffer buffer = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(baos);
             ObjectOutputStream oos = new ObjectOutputStream(gzip)) {
            oos.writeObject(object);
            // finish writes the GZIP trailer into baos now, because the streams are only closed
            // after toByteArray has been called.
            gzip.finish();
            buffer = ByteBuffer.wrap(baos.toByteArray());
        } catch (IOException e) {
            log.error("Error", e);
        }
        return buffer;
    }

    public static Object convertByteBufferToObjectZIP(ByteBuffer byffer) {
        Object object = null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(byffer.array());
             GZIPInputStream gzip = new GZIPInputStream(bis);
             ObjectInputStream ois = new ObjectInputStream(gzip)) {
            object = ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.error("Error", e);
        }
        return object;
    }

    public static String convertSizeToString(Long size) {
        // size must not be null. Each tier divides by a power of 1024 and rounds half up to two
        // places: 1536 gives 1.5 and thus "1.50Kb", and 3 * 1024^3 gives "3.00Gb".
        Double sizedb = size.doubleValue();

        if (sizedb / (1024 * 1024 * 1024) >= 1) {
            BigDecimal x = new BigDecimal(sizedb.doubleValue() / (1024 * 1024 * 1024));
            x = x.setScale(2, BigDecimal.ROUND_HALF_UP);
            return x.toString() + "Gb";
        }
        if (sizedb / (1024 * 1024) >= 1) {
            BigDecimal x = new BigDecimal(sizedb.doubleValue() / (1024 * 1024));
            x = x.setScale(2, BigDecimal.ROUND_HALF_UP);
            return x.toString() + "Mb";
        }
        if (sizedb / 1024 >= 1) {
            BigDecimal x = new BigDecimal(sizedb.doubleValue() / 1024);
            x = x.setScale(2, BigDecimal.ROUND_HALF_UP);
            return x.toString() + "Kb";
        }
        // Below 1024 the double is printed as is, so 500 gives "500.0byte".
        return sizedb + "byte";
    }
}

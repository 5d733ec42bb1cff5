package com.velmeria.kaisa.desktopClient.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Входной поток, остаток которого можно записать в выходной поток
 */
public class OutputInputStream extends FilterInputStream {

    public OutputInputStream(InputStream in) {
        super(in);
    }

    /**
     * Записывает все оставшиеся данные потока в out
     */
    public void writeTo(OutputStream out) throws IOException {
        in.transferTo(out);
    }
}

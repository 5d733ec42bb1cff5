/*
 * Wraps a file with its creation time in epoch milliseconds, read once in the constructor, so
 * files can be ordered by when they were created.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import lombok.Data;

@Data
public class FileWithSortableCreateTime {
    private File file;
    private long sortableCreateTime;

    public FileWithSortableCreateTime(File file) {
        this.file = file;
        prepareCreateTime();
    }

    private void prepareCreateTime() {
        try {
            sortableCreateTime = Files
                    .readAttributes(file.toPath(), BasicFileAttributes.class)
                    .creationTime()
                    .toMillis();
        }
        catch (IOException e) {
            // A file whose attributes cannot be read gets the largest long, so it sorts after
            // every readable file in ascending order.
            sortableCreateTime = Long.MAX_VALUE;
        }
    }
}

/*
 * Single process-wide pool of ten threads for running submitted tasks. The holder class creates it
 * on the first getInstance or submit call, and class initialization makes that creation happen
 * once.
 */
package com.velmeria.kaisa.desktopClient.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileDownloadTaskExecutor {

    private ExecutorService executorService;

    private static final class TaskExecutorHolder {
        private static final FileDownloadTaskExecutor INSTANCE = new FileDownloadTaskExecutor();
    }

    public static FileDownloadTaskExecutor getInstance() {
        return TaskExecutorHolder.INSTANCE;
    }

    private FileDownloadTaskExecutor() {
        executorService = Executors.newFixedThreadPool(10);
    }

    public static void submit(Runnable task) {
        // When all ten threads are busy, the task waits in the queue; the returned Future is
        // discarded, so a task's exception is not reported to the caller.
        getInstance().executorService.submit(task);
    }

}

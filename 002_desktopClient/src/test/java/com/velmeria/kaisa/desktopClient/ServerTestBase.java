/*
 * Starts the server stub inside the test JVM once, logs the client in against it and gives the job
 * tests helpers for the FX thread. startServerAndLogin picks a free port, points the server at a
 * temporary home through system properties and waits until the port accepts connections. It then
 * starts the JavaFX toolkit and the Spring context, logs in and replays the startup steps through
 * TestLoader. The static loader field holds the shared login and guards against a second setup, so
 * every subclass reuses one server; showMainWindow and onFx depend on that state.
 */
package com.velmeria.kaisa.desktopClient;

import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.server.KaisaServerMain;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import org.junit.BeforeClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertTrue;

/**
 * Основа тестов работы клиента с сервером: заглушка сервера Kaisa (stubs/kaisa-server) запускается
 * в этой же JVM на свободном порту (папка сервера - временная), клиент входит через Loader.userLogging,
 * как окно входа, и выполняет шаги фоновой задачи Loader.start. Сервер и вход - один раз на все тесты.
 */
public abstract class ServerTestBase {
    protected static final String LOGIN = "admin";
    protected static final String PASSWORD = "admin";

    protected static TestLoader loader;
    protected static ServerParam serverParam;
    protected static File serverHome;

    /** Loader с доступом к шагам запуска */
    public static class TestLoader extends Loader {
        /**
         * Replays the startup steps of Loader.start on the calling thread, without running the
         * background task itself.
         */
        public void startUp() {
            checkUserSettings();
            setLanguageSettings();
            com.velmeria.kaisa.desktopClient.util.SettingsUtil.loadApplicationProperties();
            checkFunctionsPresence();
        }

        public void showMain() throws Exception {
            // mainStage is private in Loader, so reflection assigns it a fresh Stage before
            // showMainStage; set(null, ...) works only because the field is static, and creating
            // the Stage needs the FX thread, which showMainWindow provides through onFx.
            java.lang.reflect.Field field = Loader.class.getDeclaredField("mainStage");
            field.setAccessible(true);
            field.set(null, new Stage());
            showMainStage();
        }
    }

    @BeforeClass
    public static synchronized void startServerAndLogin() throws Exception {
        // BeforeClass fires again for every subclass; this guard, together with synchronized,
        // keeps the JVM down to one server and one login.
        if (loader != null) {
            return;
        }
        serverHome = Files.createTempDirectory("kaisa-server").toFile();
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Both properties are set before the server thread starts, so KaisaServerMain.main,
        // running in this JVM, sees them.
        System.setProperty("kaisa.port", String.valueOf(port));
        System.setProperty("kaisa.home", serverHome.getPath());
        Thread server = new Thread(() -> {
            try {
                KaisaServerMain.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "kaisa-server");
        // A daemon thread does not keep the JVM alive once the tests finish.
        server.setDaemon(true);
        server.start();
        // Tries to connect every 100 ms; the attempt with i = 301, the 302nd, rethrows its error,
        // about 30 seconds after the start.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example after another test class started it.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // JavaFX уже запущен
        }
        // Without this, closing the last window in one test would shut the FX platform down for
        // the tests that follow.
        Platform.setImplicitExit(false);
        new AnnotationConfigApplicationContext(AppConfig.class);

        serverParam = new ServerParam(1, "Заглушка", "http://localhost:" + port, LOGIN, null, false);
        Loader.serverParam = new ServerParam();
        TestLoader testLoader = new TestLoader();
        // Logs in as the login window does; a false result fails the setup of the whole class.
        assertTrue(testLoader.userLogging(serverParam, LOGIN, PASSWORD, false, false, false, null));
        testLoader.startUp();
        // Assigned last, so the guard above skips setup only after login and startup have both
        // succeeded.
        loader = testLoader;
    }

    /** Главное окно, как после входа (DockManager и вкладки работают через MainController) */
    protected static void showMainWindow() throws Exception {
        // The main controller exists once the main window has been shown, so later calls do
        // nothing.
        if (Loader.getMainController() == null) {
            onFx(() -> {
                loader.showMain();
                return null;
            });
        }
    }

    /** Выполнить в потоке JavaFX и дождаться результата */
    protected static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The callable runs later on the FX thread; its result, or any throwable it raises, is
        // handed to the future for the waiting caller.
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        // Waits at most 60 seconds; an error inside the callable reaches the caller as
        // ExecutionException and a hang as TimeoutException.
        return future.get(60, TimeUnit.SECONDS);
    }
}

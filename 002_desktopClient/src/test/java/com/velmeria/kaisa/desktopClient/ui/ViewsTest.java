/*
 * Loads every FXML view under the /fxml resources on the JavaFX thread and checks that each
 * controller has every injected field filled. startFx starts the toolkit and a Spring context from
 * AppConfig once for the class. The test lists the views, loads each one through load and takes
 * its controller. It then walks the controller's class hierarchy and asserts non-null every field
 * FXMLLoader would inject, except the two buttons in CREATED_IN_CODE.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.desktopClient.AppConfig;
import com.velmeria.kaisa.desktopClient.SpringStageLoader;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Каждое окно /fxml/*.fxml загружается так, как его загружает вызывающий код, и заполняет
 * все поля контроллера, которые внедряет FXMLLoader (@FXML и public)
 */
public class ViewsTest {
    // кнопки, которые SelectPageBlocksController.init создаёт сам вместо узлов из fxml
    private static final List<String> CREATED_IN_CODE = Arrays.asList("btnEdit", "btnDeleteAll");

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running, for
     * example after another test class started it.
     */
    @BeforeClass
    public static void startFx() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // JavaFX уже запущен
        }
        // The Spring context is created only for the effects of building it; no reference is kept.
        new AnnotationConfigApplicationContext(AppConfig.class);
    }

    @Test
    public void everyViewLoadsWithItsController() throws Exception {
        // Paths.get on the resource URI only works when /fxml is a directory on disk, not an entry
        // inside a jar.
        Path root = Paths.get(ViewsTest.class.getResource("/fxml").toURI());
        List<String> views;
        try (Stream<Path> files = Files.walk(root)) {
            views = files.filter(f -> f.toString().endsWith(".fxml"))
                    .map(f -> "/fxml/" + root.relativize(f).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
        // Guards against the walk finding almost nothing, which would let the loop pass trivially.
        assertTrue(views.size() >= 40);
        for (String view : views) {
            CompletableFuture<Object> controller = new CompletableFuture<>();
            // Each view is loaded on the FX application thread; a failure is wrapped in an
            // AssertionError naming the view, which get rethrows inside an ExecutionException.
            Platform.runLater(() -> {
                try {
                    controller.complete(load(view).getController());
                } catch (Throwable e) {
                    controller.completeExceptionally(new AssertionError(view, e));
                }
            });
            // Waits at most 60 seconds per view, then fails with a TimeoutException.
            Object loaded = controller.get(60, TimeUnit.SECONDS);
            assertNotNull(view, loaded);
            // Walks up the superclasses until Object, so fields declared in base controller
            // classes are checked too.
            for (Class<?> type = loaded.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // A field counts as injected if it has @FXML, or if it is public, non-static
                    // and typed in a javafx.scene package; a public Button counts, a public static
                    // Button or a public String does not.
                    boolean injected = field.isAnnotationPresent(FXML.class)
                            || (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())
                            && field.getType().getName().startsWith("javafx.scene"));
                    if (injected && !CREATED_IN_CODE.contains(field.getName())) {
                        // Needed because @FXML fields are often private.
                        field.setAccessible(true);
                        assertNotNull(view + ": " + field.getName(), field.get(loaded));
                    }
                }
            }
        }
    }

    /**
     * Two views need special loading: imageViewer goes through SpringStageLoader and is loaded
     * here, and splash gets the loginStageMessages bundle. Every other view is built by
     * WindowBuilder with the path as both arguments.
     */
    private static FXMLLoader load(String view) throws Exception {
        if (view.equals("/fxml/imageViewer.fxml")) {
            FXMLLoader loader = SpringStageLoader.load(view);
            loader.load();
            return loader;
        }
        if (view.equals("/fxml/splash.fxml")) {
            FXMLLoader loader = new FXMLLoader(ViewsTest.class.getResource(view));
            loader.setResources(MessageUtil.getResourceBundle("loginStageMessages"));
            loader.load();
            return loader;
        }
        return new WindowBuilder(view, view).build().getFxmlLoader();
    }
}

// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import com.velmeria.kaisa.servlet.ErrorServlet;
import com.velmeria.kaisa.util.PropertyHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.MultipartConfigElement;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Запуск заглушки сервера Kaisa: websocket /mainZip и /main, POST /error и то, что добавляют
 * части из пакета handlers (см. {@link RequestDispatcher}), на localhost:kaisa.port.
 * <p>
 * Настройки (системные свойства): kaisa.port (8080), kaisa.home (текущая папка: logs/, kaisa_error/ ...),
 * kaisa.version (версия сервера, по умолчанию версия клиента 4.10.0419).
 */
public class KaisaServerMain {
    private static final Logger log = LogManager.getLogger(KaisaServerMain.class);

    /** Наибольший размер одного запроса (SAVEOBJECT, IMPORTOBJECTSFROMJSON ... приходят одним сообщением) */
    private static final int MAX_MESSAGE_SIZE = 512 * 1024 * 1024;

    public static void main(String[] args) throws Exception {
        Settings settings = new Settings();
        setPropertyHelperHome(settings.getHome());

        ServerContext context = new ServerContext(settings, new DataStore(settings.getPort()), new MainSessions());
        RequestDispatcher dispatcher = new RequestDispatcher();
        // части сервера: классы пакета handlers, реализующие HandlerModule
        List<HandlerModule> modules = ClasspathFolder.instances(KaisaServerMain.class.getPackage().getName() + ".handlers", HandlerModule.class);
        for (HandlerModule module : modules) {
            log.info("Часть сервера: " + module.getClass().getSimpleName());
            module.register(dispatcher, context);
        }
        ExecutorService executor = Executors.newCachedThreadPool();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(settings.getPort());
        server.addConnector(connector);

        ServletContextHandler servletContext = new ServletContextHandler();
        servletContext.setContextPath("/");
        // загрузчик классов сервера на время запросов: через него javax.websocket ищет реализацию (ServiceLoader),
        // при запуске через exec:java у потоков Jetty он другой
        servletContext.setClassLoader(KaisaServerMain.class.getClassLoader());
        // отчёт об ошибке клиента (DialogController.sendError): multipart с файлом журнала
        ServletHolder errorServlet = new ServletHolder(new ErrorServlet() {
            @Override
            public void repostFile(String filename, String server) {
                // пересылки отчёта разработчику у заглушки нет: файл остаётся в папке kaisa_error
                log.info("Отчёт об ошибке от " + server + ": " + filename);
            }
        });
        errorServlet.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        servletContext.addServlet(errorServlet, "/error");

        WebSocketServerContainerInitializer.configure(servletContext, (servletCtx, container) -> {
            container.setDefaultMaxBinaryMessageBufferSize(MAX_MESSAGE_SIZE);
            container.setDefaultMaxTextMessageBufferSize(MAX_MESSAGE_SIZE);
            container.setDefaultMaxSessionIdleTimeout(0);
            container.addEndpoint(mainEndpoint("/mainZip", true, context, dispatcher, executor));
            container.addEndpoint(mainEndpoint("/main", false, context, dispatcher, executor));
            for (HandlerModule module : modules) {
                module.addEndpoints(servletContext, container, context);
            }
        });
        server.setHandler(servletContext);
        server.start();
        log.info("Заглушка сервера Kaisa " + settings.getVersion() + ": http://localhost:" + settings.getPort()
                + ", папка " + settings.getHome());
        server.join();
    }

    private static ServerEndpointConfig mainEndpoint(String path, boolean zip, ServerContext context,
                                                     RequestDispatcher dispatcher, ExecutorService executor) {
        return ServerEndpointConfig.Builder.create(MainEndpoint.class, path)
                .configurator(new ServerEndpointConfig.Configurator() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T getEndpointInstance(Class<T> endpointClass) {
                        return (T) new MainEndpoint(zip, context, dispatcher, executor);
                    }
                })
                .build();
    }

    /**
     * PropertyHelper (001) находит папку сервера через ресурс "" загрузчика классов потока, как у
     * веб-приложения Tomcat (&lt;папка&gt;/webapps/kaisa/WEB-INF/classes); здесь он запоминает папку home,
     * и папки kaisa_error, kaisa_update, kaisa_report, kaisa_config лежат в ней.
     */
    private static void setPropertyHelperHome(File home) throws MalformedURLException {
        URL classes = new File(home, "webapps/kaisa/WEB-INF/classes").toURI().toURL();
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(new ClassLoader(null) {
            @Override
            public URL getResource(String name) {
                return classes;
            }
        });
        try {
            PropertyHelper.getTomcatFolder();
            PropertyHelper.getAppName();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}

/*
 * Runs the desktop client's life cycle as the JavaFX application. start imports a bundled
 * certificate, shows the login window, checks for updates, then runs user, language and server
 * setup on a pool thread behind a splash. After that it opens the main window and, if chosen,
 * restores the saved dock layout. Process-wide state lives in static fields that other UI code
 * reaches through Loader: the logged-in user, the shared serverParam, the server session code,
 * blocked object ids, downloads, report parameters and document drafts. The class also builds
 * report parameters, runs report scripts and generation tasks, and shows, prints or saves their
 * output. Exits end the JVM with System.exit, normally after deleteActiveSession has released the
 * server session.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.AppConfig;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.errors.printer.NoConnectedDefaultPrinterException;
import com.velmeria.kaisa.desktopClient.errors.printer.NoDefaultPrinterSetException;
import com.velmeria.kaisa.desktopClient.model.AnalyticOperation;
import com.velmeria.kaisa.desktopClient.model.ComboItem;
import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.KaisaMenuAction;
import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.FilePrinterService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.DefaultValuesController;
import com.velmeria.kaisa.desktopClient.ui.controllers.FileHistoryController;
import com.velmeria.kaisa.desktopClient.ui.controllers.LoginController;
import com.velmeria.kaisa.desktopClient.ui.controllers.MainController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ObjectListReportParamsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.PasswordChangeController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ServerParamController;
import com.velmeria.kaisa.desktopClient.ui.controllers.SplashController;
import com.velmeria.kaisa.desktopClient.ui.controllers.StartPageController;
import com.velmeria.kaisa.desktopClient.ui.controllers.UpdateController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.file.DownloadPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.CustomJRSingleSheetXlsSaveContributor;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.KaisaInfo;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.util.Converter;
import com.velmeria.kaisa.util.LicenseUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerToolbar;
import net.sf.jasperreports.view.JRSaveContributor;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;

/**
 * Most state is static, so controllers and panes can reach it through Loader without holding an
 * instance. The single instance created by the JavaFX launcher is needed where getParameters() is
 * used or where 'this' is handed to controllers.
 */
public class Loader extends Application {

    /**
     * Public static logger, also used by the static helpers in this class, such as createHash and
     * addCertToLocalStore, which have no instance.
     */
    public static Logger log = LogManager.getLogger(Loader.class);
    /**
     * Filled by userLogging from the server after credentials are accepted. getTitle falls back to
     * the applicationType property or a fixed default name while this is null or lacks the
     * customer or type name.
     */
    public static KaisaInfo kaisaInfo;
    /**
     * Default shown in the title and sent with the update check. parseManifest replaces it with
     * the manifest's version attribute when that attribute is present and non-empty.
     */
    public static String version = "4.10.0419";
    //Иконка приложения
    public static Image icon;
    //Пользователь, чьим именем выполнен вход
    private static User user;
    //ID сессии пользователя
    private static String userSessionIdCode;
    //Состояние сессии пользователя
    private static boolean userSessionActive = false;
    /**
     * Set when the credentials passed but a later session-policy step failed (settings, table,
     * properties, license, limits or session code). login() reads it after the login window closes
     * and reports failure even though the window itself ran normally. Reset at the start of every
     * userLogging call.
     */
    public static boolean userSessionError = false;
    //Настройки сервера относящиеся к приложению
    private static HashMap<String, String> serverProperties;
    //Флаг загрузки файла
    private static boolean downloadFile;
    //Заблокированные для редактирования объекты
    private static Set<Long> blockedObjects = new HashSet<>();
    //Данные о загружаемых файлах
    private static Map<String, DownloadData> downloadDatas = new LinkedHashMap<>();
    //Параметры отчетов для показа
    private static Map<Long, HashMap<String, Object>> reportParamsMap = new HashMap<>();

    /**
     * Stays null until the first draft call, when loadDraftData fills it. By then serverParam must
     * hold the server title and login, because the draft file name is built from them.
     */
    private static Map<String, String> draftData;

    /**
     * Parses day and month with optional dots, then a two- or four-digit year. A two-digit year
     * falls in the hundred-year window that starts 54 years before the year this class was loaded,
     * so it resolves to at most 54 years back or 45 years ahead. The base is fixed once at class
     * load, not recomputed per parse.
     */
    public static final DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ofPattern("dd[.]MM[.]"))
            .appendValueReduced(ChronoField.YEAR_OF_ERA, 2, 4, LocalDate.now().minusYears(54))
            .toFormatter();
    /**
     * Formatting counterpart that always writes the dots and a four-digit year, so text produced
     * with it parses back with dateTimeFormatter.
     */
    public static final DateTimeFormatter dateTimeFormatterToString = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    //Главное приложение
    static Stage mainStage;

    //основной контроллер
    static MainController mainController;

    /**
     * Built on the first getFileHistoryStage call and reused afterwards. fileHistoryController is
     * assigned at the same time and, once it exists, receives every download addition and removal.
     */
    static Stage fileHistoryStage;
    private static FileHistoryController fileHistoryController;

    //Сцена авторизации
    static Stage loginStage;

    //Сцена ожидания сервера
    static Stage serverWaitStage;

    //Сцена загрузки обновлений
    static Stage loadUpdateStage;
    //контроллер сцены обновления
    private static UpdateController updateController;

    //Сцена сплэш
    static Stage splashStage;

    //Текущее подключение к Кайса
    public static ServerParam serverParam;

    //Менеджер потоков
    private static ExecutorService executorService;

    //обработчик закрытия окна обновления
    private EventHandler<WindowEvent> updateCloseHandler;

    //таймер и фильтр автоматического выхода
    private PauseTransition autoLogoffTransition;
    /**
     * Kept next to autoLogoffTransition so registerPauseTransaction can remove the previous scene
     * filter before installing a new one. Without it, each re-registration would add another
     * filter that restarts an outdated timer.
     */
    private EventHandler<InputEvent> autoLogoffFilter;

    /**
     * Set by userLogging when the server answers the login check with -2; userLogging then returns
     * false. This flag is what separates that outcome from a plain failed login for callers of
     * isChangePassword.
     */
    private static boolean changePassword = false;

    /**
     * Filled by checkFunctionsPresence during the startup task. It is false until then, and stays
     * false when the server reports exportObjectsJson under objectsdata as missing.
     */
    private static boolean jsonExportFunctionPresent = false;

    /**
     * Same for importObjectsJson, also set once per start by checkFunctionsPresence.
     */
    private static boolean jsonImportFunctionPresent = false;

    /**
     * Reads a cached session-policy setting. serverProperties is null until loadServerProperties
     * has run, so this must only be called after that. The default applies only to keys that were
     * never stored.
     */
    public static String getServerProperty(String key, String defaultValue){
        return serverProperties.getOrDefault(key, defaultValue);
    }

    /**
     * Only checks that the text parses as a long; the value itself is not returned. Non-numeric
     * text, including null, makes Long.valueOf throw NumberFormatException. The exception is
     * logged with the given message and rethrown to loadServerProperties, which turns it into a
     * failed login.
     */
    private static void checkNumericProperty(String propertyValue, String errorMessage) throws Exception{
        try{
            Long.valueOf(propertyValue);
        }catch (NumberFormatException e){
            log.error(errorMessage, e);
            throw e;
        }
    }

    /**
     * Standard JavaFX entry point: launch creates the Loader instance and calls start on the FX
     * application thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {

        // Builds the Spring context from AppConfig before any other startup step. The context
        // object is not kept in a field here.
        new AnnotationConfigApplicationContext(AppConfig.class);

        log.debug("Приложение запущено");

        // Imports the bundled certificate into the Java runtime's trust store file before the
        // login window opens and before any server call is made.
        loadKasperskyCert();

        mainStage = primaryStage;
        // A fresh, empty connection descriptor. userLogging later copies the chosen server's
        // title, URL, login and password hash into this same object instead of replacing it.
        serverParam = new ServerParam();
        // login() blocks in the login window's showAndWait. It returns false on a load error or
        // when a session-policy check failed, and then start just returns without any main window.
        if (login()) {
            // Parsed after login, so a version from the manifest, if any, is the one sent by
            // checkUpdates.
            parseManifest();
            //проверка обновлений приложения
            if (isDevRun() || !checkUpdates()) {
                Task<Void> task = new Task<Void>() {

                    // Shared completion for all three task outcomes, so a failing init step never
                    // leaves the splash open. JavaFX calls succeeded, failed and cancelled on the
                    // FX thread, which is why the splash can be closed directly here. Showing the
                    // main window is then queued with runLater.
                    private void finish() {
                        splashStage.close();
                        Platform.runLater(() -> {
                            showMainStage();
                            Properties properties = SettingsUtil.getUserData("user_property");
                            // The start page appears only when no saved layout was restored and
                            // the user setting show_start_page is true. checkUserSettings, earlier
                            // in call(), defaults that setting to true for a new profile.
                            if (!loadLayout()) {
                                if (properties.getProperty("show_start_page", "false").equalsIgnoreCase("true")) {
                                    showStartPageStage();
                                }
                            }
                        });
                    }

                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        finish();
                    }

                    @Override
                    protected void failed() {
                        super.failed();
                        finish();
                    }

                    @Override
                    protected void cancelled() {
                        super.cancelled();
                        finish();
                    }

                    @Override
                    protected Void call() throws Exception {
                        if (!isDevRun()) {
                            // Recorded on the server only outside dev runs. The record is always
                            // marked as a success, because this point is reached only after
                            // userLogging accepted the credentials.
                            logLogin(serverParam, user, true);
                        }
                        checkUserSettings();
                        setLanguageSettings();
                        SettingsUtil.loadApplicationProperties();
                        checkFunctionsPresence();
                        loadShowObjects();
                        sendStatistics();

                        return null;
                    }
                };
                // The task is submitted before the splash exists. Its finish() can only run on the
                // FX thread, which is busy in start until showSplash enters showAndWait. So
                // splashStage is assigned before finish() can close it, unless loading the splash
                // fails.
                execute(task);

                // Blocks start in a nested event loop until finish() closes the splash. false
                // selects the taller splash without a close button and with a fade-in.
                showSplash(false);

            } else {
                // Reached only when the update window reported success, because declining or a
                // server error already exits inside checkUpdates. The session is released first.
                // exit(null, 100) then leaves without asking and without saving, using the same
                // code that restart() uses.
                deleteActiveSession();
                exit(null, 100);
            }
        }
    }

    /**
     * True when any raw command-line argument equals devrun, ignoring case. It is used to skip the
     * update check and the server login record.
     */
    private boolean isDevRun() {
        return getParameters().getRaw().stream().anyMatch(argument->"devrun".equalsIgnoreCase((String)argument));
    }

    /**
     * Collects every JVM system property, the display size, processor and memory figures, the
     * login, the host name and each non-loopback IPv4 address into one XML document, then sends it
     * to the server as a string. It runs at the end of the startup task, so getUser() is already
     * set.
     */
    private void sendStatistics() {
        Document doc = XMLWorker.createNewDocument();

        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            XMLWorker.addSystemInfo(doc, entry.getKey().toString(), entry.getValue().toString());
        }

        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        XMLWorker.addSystemInfo(doc, "window.width", "" + gd.getDisplayMode().getWidth());
        XMLWorker.addSystemInfo(doc, "window.height", "" + gd.getDisplayMode().getHeight());

        XMLWorker.addSystemInfo(doc, "available.processors", "" + Runtime.getRuntime().availableProcessors());
        XMLWorker.addSystemInfo(doc, "free.memory", "" + Runtime.getRuntime().freeMemory());
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Runtime.maxMemory reports Long.MAX_VALUE when the heap has no limit, so that sentinel is
        // sent as readable text instead of a huge number.
        XMLWorker.addSystemInfo(doc, "max.memory", maxMemory == Long.MAX_VALUE ? "no limit" : "" + maxMemory);
        XMLWorker.addSystemInfo(doc, "total.memory", "" + Runtime.getRuntime().totalMemory());

        XMLWorker.addSystemInfo(doc, "user.login", "" + getUser().getLogin());

        try {
            InetAddress address = InetAddress.getLocalHost();
            XMLWorker.addSystemInfo(doc, "user.computer.name", "" + address.getHostName());

            //ip addresses
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.getHostAddress().equalsIgnoreCase("127.0.0.1") && !a.getHostAddress().equalsIgnoreCase("localhost")) {
                        XMLWorker.addSystemInfo(doc, "user.ip", "" + a.getHostAddress());
                    }
                }
            }

        } catch (UnknownHostException | SocketException e) {
            log.error("Ошибка получения ip адреса: ", e);
        }

        KaisaServer.sendStatistics(XMLWorker.getStringFromDocument(doc));
    }

    /**
     * Загрузка разметки приложения
     */
    private boolean loadLayout() {
        // Returns true only when a layout file for this server title and login exists, restoring
        // was chosen, and DockManager.loadLayout reported success. Any exception is logged and
        // counts as not restored.
        boolean result = false;
        try {
            if (serverParam != null) {
                File file = new File(StringUtils.replaceFileName(serverParam.getTitle() + "_" + serverParam.getLogin() + "_layout.xml"));
                if (file.exists()) {
                    boolean res;
                    boolean confirm = false;
                    // A stored saveLayout setting answers the question without a dialog. Otherwise
                    // the user is asked, and the answer is stored only when Dialogs.isConfirm
                    // reports true after the dialog, so later starts skip the question.
                    String set = SettingsUtil.getSetting("saveLayout");
                    if (set != null) {
                        res = Boolean.parseBoolean(set);
                    } else {
                        res = Dialogs.showConfirmation("Восстановление предыдущего сеанса", "Восстановить данные предыдущего сеанса?", null, true) == 1;
                        confirm = Dialogs.isConfirm();
                    }
                    if (res) {
                        result = DockManager.loadLayout(file);
                    }
                    if (confirm) {
                        SettingsUtil.putSetting("saveLayout", String.valueOf(res));
                    }
                }
            }
        } catch (Exception e) {
            log.error("Не удалось загрузить представление!", e);
        }
        return result;
    }

    /**
     * Restores the object service's show list from a per-server file that saveShowObjects writes
     * on exit. The file name uses only the server title, not the login, so every login to that
     * server on this machine reads the same file. A missing file leaves the service unchanged, and
     * a read error shows error 23.
     */
    void loadShowObjects() {
        if (serverParam != null) {
            File file = new File(StringUtils.replaceFileName(serverParam.getTitle() + "_showObjects.dat"));
            if (file.exists()) {
                try (
                        FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis);) {
                    AppEngine.getInstance().getObjectService().setShowObjects((List) ois.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    log.error("Error", e);
                    Dialogs.showError(23, e);
                }
            }
        }
    }

    /**
     * Counterpart of loadShowObjects, called from exit when state is kept. It writes to the same
     * title-based file name that loadShowObjects reads.
     */
    private void saveShowObjects() {
        if (serverParam != null) {
            FileService.writeObjectToFile(AppEngine.getInstance().getObjectService().getShowObjects(), new File(StringUtils.replaceFileName(serverParam.getTitle() + "_showObjects.dat")));
        }
    }

    /**
     * Сохранение разметки приложения
     */
    private void saveLayout() {
        // Writes the dock arrangement to the file loadLayout reads, named from the server title
        // and login through StringUtils.replaceFileName.
        if (serverParam != null) {
            File file = new File(StringUtils.replaceFileName(serverParam.getTitle() + "_" + serverParam.getLogin() + "_layout.xml"));
            DockManager.saveLayout(file);
        }
    }

    /**
     * Получить службу запуска потоков
     */
    private static ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * Запуск задания в отдельном потоке
     */
    public static Future<?> execute(Task task) {
        // Creates the cached pool on first use. Threads are reused or added as needed, so a
        // submitted task never waits for a free thread. A WaitPaneTask shows its wait indicator on
        // the caller's thread before submission. exit() calls shutdownNow on this same pool.
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        if (task instanceof WaitPaneTask) {
            ((WaitPaneTask) task).showWait();
        }
        return executorService.submit(task);
    }

    /**
     * Writes show_start_page as true only when the key is missing, so a value the user has already
     * stored is kept.
     */
    protected void checkUserSettings() {
        Properties properties = SettingsUtil.getUserData("user_property");
        if (properties.getProperty("show_start_page") == null) {
            SettingsUtil.putUserDataProperty("user_property", "show_start_page", "true");
        }
    }

    protected void setLanguageSettings() {
        // The database language comes from the stored db_language id, with 1 when unset or empty.
        // That id is looked up in the server's language map, so an unknown id leaves
        // KaisaData.language null. A non-numeric value throws here and ends the startup task
        // early.
        String language = (String) SettingsUtil.getUserData("language").get("db_language");
        Long languageID = 1L;
        if (language != null && !language.isEmpty()) {
            languageID = Long.parseLong(language);
        }
        KaisaData.language = KaisaServer.getLanguages().get(languageID);

        language = (String) SettingsUtil.getUserData("language").get("application_language");
        // Any application_language other than english, including a missing one, selects Russian
        // messages.
        if (language != null && language.equalsIgnoreCase("english")) {
            MessageUtil.setLanguage(Language.ENGLISH);
        } else {
            MessageUtil.setLanguage(Language.RUSSIAN);
        }
    }

    /**
     * Asks the server once per start whether the two JSON functions exist. The answers are kept in
     * static flags, read through isJsonExportFunctionPresent and isJsonImportFunctionPresent.
     */
    protected void checkFunctionsPresence(){
        jsonExportFunctionPresent = KaisaServer.checkIfFunctionIsPresent("objectsdata", "exportObjectsJson");
        jsonImportFunctionPresent = KaisaServer.checkIfFunctionIsPresent("objectsdata", "importObjectsJson");
    }

    public ServerParam getServerParam() {
        return serverParam;
    }

    //Получить главное приложение
    public static Stage getMainStage() {
        return mainStage;
    }

    //основной контроллер
    public static MainController getMainController() {
        return mainController;
    }

    public static UpdateController getUpdateController(){
        return updateController;
    }

    /**
     * The version attribute in the application's own manifest overrides the compiled default. A
     * missing or empty attribute keeps the default, and a read failure shows error 23.
     */
    private void parseManifest() {
        try {
            Manifest manifest = new Manifest(getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
            Attributes attr = manifest.getMainAttributes();
            if (attr.getValue("version") != null && !attr.getValue("version").isEmpty()) {
                version = attr.getValue("version");
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(23, e);
        }
    }

    /**
     * Отображение окна основной формы приложения
     */
    protected void showMainStage() {
        // Icon and title are set here rather than earlier because getTitle includes the login and
        // server data, which are known only after login.
        icon = ImageUtil.getImage("/images/kaisa.png");
        mainStage.getIcons().add(icon);
        mainStage.setTitle(getTitle());
        // F1 reopens the splash with a close button, using the shorter height.
        mainStage.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            if (event.getCode() == KeyCode.F1) {
                showSplash(true);
            }
        });
        // The close request is consumed, so the window stays open unless exit() gets confirmation
        // and ends the process itself with System.exit.
        mainStage.setOnCloseRequest((WindowEvent event) -> {
            exit();
            event.consume();
        });
        try {
            // Initial scene size is 60% of the primary screen, e.g. 1152 by 648 on a 1920 by 1080
            // display. It matters only when the window leaves the maximized state set below.
            int mainWidth = (int) (Screen.getPrimary().getBounds().getWidth() * 0.6);
            int mainHeight = (int) (Screen.getPrimary().getBounds().getHeight() * 0.6);

            URL location = getClass().getResource("/fxml/main.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(location);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

            Parent rootMain = (Parent) fxmlLoader.load();
            CssUtil.setFontSize(rootMain);
            CssUtil.addMainCss(rootMain);
            mainController = fxmlLoader.getController();

            ArrayList<KaisaMenuAction> kaisaMenuActions = new ArrayList<>();

            Scene sceneMain = new Scene(rootMain, mainWidth, mainHeight);

            // The controller receives this Loader instance, an empty action list and the scene. It
            // has already been stored in the static mainController field, so getMainController
            // returns it from here on.
            mainController.init(this, "mainStageMessages", kaisaMenuActions, sceneMain);
            mainStage.setScene(sceneMain);

            mainStage.setMaximized(true);
            mainStage.setResizable(true);
            mainStage.show();
            // The auto-logoff filter is attached to the main scene, so it is registered only after
            // setScene.
            registerPauseTransaction();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Вызов авторизации пользователя
     */
    public boolean userLogging(ServerParam srvParam, String login, String password, boolean saveLogin,
                               boolean passwordHash, boolean autoLogin, Task task) {
        // Performs the whole login: credential check, user loading, then optional session-policy
        // checks. It returns false for missing input, rejected credentials, a required password
        // change (-2, which sets changePassword) or any failed policy step. Policy failures also
        // set userSessionError. The task argument is passed through to the server calls.
        Long userId;
        userSessionError = false;
        // Rejects a null server, a null login or password, and an empty password before anything
        // is sent. This check runs before trimming.
        if (srvParam == null || login == null || password == null || password.length() <= 0) {
            return false;
        }
        // Убираем лишние пробелы
        login = login.trim();
        password = password.trim();
        // The shared serverParam is updated in place. Every later server call, and the file names
        // used for layout, show objects and drafts, therefore see this server and login.
        serverParam.setTitle(srvParam.getTitle());
        serverParam.setUrl(srvParam.getUrl());
        serverParam.setPasswordHash(null);
        serverParam.setLogin(login);
        // The hash has three sources. On auto-login it is the hash stored with the saved
        // connection. With passwordHash, the password argument is already a hash. Otherwise it is
        // createHash of the login followed by the password, e.g. login admin with password pw
        // hashes the string adminpw.
        if (autoLogin) {
            serverParam.setPasswordHash(srvParam.getPasswordHash());
        } else {
            if (passwordHash) {
                serverParam.setPasswordHash(password);
            } else {
                serverParam.setPasswordHash(createHash(serverParam.getLogin() + password));
            }
        }
        userId = null;
        userId = KaisaServer.checkLogin(serverParam, task);
        // In this code, -2 means a password change is required, -1 and null mean the login is
        // rejected, and any other value is taken as the user id.
        if (userId != null && userId.equals(-2L)) {
            changePassword = true;
            return false;
        } else if (userId != null && userId != -1) {
            // The session is marked active as soon as credentials are accepted, even though the
            // policy checks below can still reject the login.
            userSessionActive = true;
            user = KaisaServer.getUser(userId, task);
            // The loaded user gets the login and password hash from serverParam, and its default
            // role from a separate server call.
            user.setLogin(serverParam.getLogin());
            user.setPassword(serverParam.getPasswordHash());
            user.setUserRole(KaisaServer.getDefaultRole(user.getId()));
            kaisaInfo = KaisaServer.getKaisaInfo(user.getId());

            //проверка наличия параметра сессий
            Boolean hasSessionOptions;
            try {
                // The activesessions.use setting decides whether the session-limit logic below
                // runs at all; any text other than true turns it off. An exception while reading
                // it ends the login with a warning shown on the FX thread.
                hasSessionOptions = Boolean.parseBoolean(KaisaServer.addMainServerProperty(task, "activesessions.use", "false", 200L));
            }catch(Exception e){
                userSessionError = true;
                Platform.runLater(()->Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "hasSessionOptionsError")));
                return false;
            }

            if(hasSessionOptions) {

                //проверка наличия таблицы сессий
                Boolean activityTablePresent = KaisaServer.checkIfPublicTableIsPresent("activeSessions");
                if (activityTablePresent == null || !activityTablePresent) {
                    userSessionError = true;
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "noSessionsTableError")));
                    return false;
                }

                // Loads and validates the four numeric session settings once per run. On failure,
                // loadServerProperties has already shown the error.
                if(!loadServerProperties(task)){
                    userSessionError = true;
                    return false;
                }

                // null counts as a failed check and shows no warning; true means the license has
                // expired and shows a warning. Both reject the login.
                Boolean licenseExpired = KaisaServer.checkIfLicenseDateExpired();
                if (licenseExpired == null || licenseExpired) {
                    userSessionError = true;
                    if(licenseExpired != null) {
                        Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "licenseExpiredError")));
                    }
                    return false;
                }

                Long totalActiveSessionsCount = KaisaServer.getTotalActiveSessions(task);
                Long userActiveSessionsCount = KaisaServer.getUserActiveSessions(task);

                // Negative counts are treated as failure and reject the login without a dialog.
                if (totalActiveSessionsCount < 0 || userActiveSessionsCount < 0) {
                    userSessionError = true;
                    return false;
                }

                // A limit of 0 or less disables that check. With the defaults 20 and 5, a login is
                // refused when 20 sessions are already open on the server, or when this user
                // already has 5 open.
                Long maxTotalSessions = Long.valueOf(getServerProperty("activesessions.num.total.sessions", "20"));
                Long maxUserSessions = Long.valueOf(getServerProperty("activesessions.num.user.sessions", "5"));

                if (maxTotalSessions > 0 && totalActiveSessionsCount >= maxTotalSessions) {
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "tooManyServerConnectionsError")));
                    userSessionError = true;
                    return false;
                }

                if (maxUserSessions > 0 && userActiveSessionsCount >= maxUserSessions) {
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "tooManyServerUserConnectionsError")));
                    userSessionError = true;
                    return false;
                }

                // Registers this session on the server. The returned code is kept for
                // deleteActiveSession and must pass LicenseUtil.sessionIdIsInvalid, otherwise the
                // login fails.
                userSessionIdCode = KaisaServer.addUserActiveSession(task);
                if (LicenseUtil.sessionIdIsInvalid(userSessionIdCode)) {
                    userSessionError = true;
                    return false;
                }

                //перезапускаем потоки таймер-проверки сессий
                SessionService.shutdownUserActivityScheduler();
                SessionService.startUserActivityScheduler();
            }

            // With saveLogin, the current login and hash are written into the matching entry in
            // connection.dat and flagged as saved.
            if (saveLogin) {
                saveLogin(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Fills serverProperties only when it is null or empty, so the server is queried once per run.
     * Each value is fetched with its default and must parse as a long. Any failure clears the map
     * so the next attempt queries again, sets userSessionError and shows error 58 on the FX
     * thread.
     */
    private boolean loadServerProperties(Task task){
        try {
            if (serverProperties == null || serverProperties.isEmpty()) {
                serverProperties = new LinkedHashMap<>();
                //базовые настройки соединения с сервером в части активных сессий
                String property = KaisaServer.addMainServerProperty(task, "activesessions.num.total.sessions", "20");
                checkNumericProperty(property, "Неправильно указано общее максимальное число сессий");
                serverProperties.put("activesessions.num.total.sessions", property);

                property = KaisaServer.addMainServerProperty(task, "activesessions.num.user.sessions", "5");
                checkNumericProperty(property, "Неправильно указано максимальное число сессий для пользователя");
                serverProperties.put("activesessions.num.user.sessions", property);

                property = KaisaServer.addMainServerProperty(task, "activesessions.update.time.delay", "0");
                checkNumericProperty(property, "Неправильно указан интервал до первого обновления времени активности сессии");
                serverProperties.put("activesessions.update.time.delay", property);

                property = KaisaServer.addMainServerProperty(task, "activesessions.update.time.interval", "1");
                checkNumericProperty(property, "Неправильно указан интервал обновления времени активности сессии");
                serverProperties.put("activesessions.update.time.interval", property);
            }
            return true;
        }catch(Exception e) {
            if(serverProperties != null){
                serverProperties.clear();
            }
            userSessionError = true;
            log.error("Error", e);
            Platform.runLater(()->Dialogs.showError(58, e));
            return false;
        }

    }

    /**
     * Sends the user id, the connection, the local IPv4 list, a system description and a status
     * text to the server's login record.
     */
    private void logLogin(ServerParam serverParam, User user, boolean loginSuccess){
        KaisaServer.logLogin(user.getId(), serverParam, getIP(), getSystemParameters(), getLoginStatus(user.getId()), loginSuccess);
    }

    /**
     * Returns label and value pairs flattened into one fixed-size list: host, OS, user, screen
     * resolution, JVM total memory and JVM max memory. Memory is in whole megabytes by integer
     * division, e.g. 268435456 bytes gives 256MB. An unknown host gives a fixed placeholder text
     * instead of failing.
     */
    private List<String> getSystemParameters() {
        int runtimeDataSize = 1024*1024;
        String totalMemoryValue = (Runtime.getRuntime().totalMemory() / runtimeDataSize) + "MB";
        String maxMemoryValue = (Runtime.getRuntime().maxMemory() / runtimeDataSize) + "MB";
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int screenWidth = gd.getDisplayMode().getWidth();
        int screenHeight = gd.getDisplayMode().getHeight();
        String screenResolution = String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);
        String OSValue = System.getProperty("os.name");
        String userName = System.getProperty("user.name");
        String hostName;
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            hostName = localHost.getHostName();
        } catch (UnknownHostException e) {
            hostName = "Неизвестный хост";
        }
        List<String> result = Arrays.asList("Хост", hostName, "ОС", OSValue, "Пользователь", userName, "Разрешение экрана", screenResolution, "Общий объем памяти JVM", totalMemoryValue, "Максимальная память JVM", maxMemoryValue);
        return result;
    }

    /**
     * Joins every non-loopback IPv4 address with single spaces, and trim removes the leading space
     * of the first entry. A socket error returns an error text instead, so the login record always
     * gets a string.
     */
    private String getIP() {
        try {
            StringBuilder result = new StringBuilder();
            //ip addresses
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.getHostAddress().equalsIgnoreCase("127.0.0.1") && !a.getHostAddress().equalsIgnoreCase("localhost")) {
                        result.append(" ").append(a.getHostAddress());
                    }
                }
            }
            return result.toString().trim();
        } catch (SocketException e) {
            log.error("Ошибка получения ip адреса для логина: ", e);
            return "Ошибка получения ip адреса " + e.getMessage();
        }
    }

    /**
     * Maps the id from the login check to a status text for null, -1, or any other value, the last
     * counting as success. logLogin passes the real user id, so it gets the success text.
     */
    private String getLoginStatus(Long userId) {
        if (userId == null) {
            return "id пользователя не получен";
        } else {
            if (userId == -1L) {
                return "Неуспешная попытка входа";
            } else {
                return "Успешная попытка входа";
            }
        }
    }

    private boolean getLoginSuccess(Long userId) {
        if (userId != null && userId > 0L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts or restarts the idle timer from the user's autologoff seconds; 0 disables it. Any
     * input event in the main scene marks the session active and restarts the countdown, so the
     * timer fires only after that many seconds without input. The previous timer and filter are
     * removed first because this method runs again after each expiry.
     */
    private void registerPauseTransaction() {
        if (user.getAutologoff() == 0) {
            return;
        }
        if (autoLogoffTransition != null) {
            autoLogoffTransition.stop();
        }
        if (autoLogoffFilter != null) {
            getMainStage().getScene().removeEventFilter(InputEvent.ANY, autoLogoffFilter);
        }
        Duration delay = Duration.seconds(user.getAutologoff());
        PauseTransition transition = new PauseTransition(delay);
        autoLogoffTransition = transition;
        transition.setOnFinished((event) -> {
            checkUserIsActive();
        });

        autoLogoffFilter = event -> {
            setUserSessionActive(true);
            transition.playFromStart();
        };
        getMainStage().getScene().addEventFilter(InputEvent.ANY, autoLogoffFilter);
        transition.play();
    }

    /**
     * On expiry, shows a titled message through Dialogs.showButtonWithTimer. The callback given to
     * it releases the server session and ends the process with code 0. The idle timer is
     * registered again right away.
     */
    private void checkUserIsActive() {
        Platform.runLater(() -> {
            Dialogs.showButtonWithTimer(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "sessionTimeExpired"), 60, 3, (t) -> {
                deleteActiveSession();
                System.exit(0);
            });

            registerPauseTransaction();
        });
    }

    /**
     * Removes the server-side session only when a valid, non-empty code is held. Afterwards the
     * code becomes an empty string, so any further call does nothing. If the server's error text
     * equals the connection-closed message, an emergency-exit dialog is shown.
     */
    public static void deleteActiveSession() {
        if (userSessionIdCode != null && StringUtils.isNotEmpty(getUserSessionIdCode()) && !LicenseUtil.sessionIdIsInvalid(getUserSessionIdCode())) {
            String errorMessage = KaisaServer.deleteUserActiveSession();
            if (StringUtils.isNotEmpty(errorMessage) && errorMessage.equalsIgnoreCase(MessageUtil.getMessage("errorMessages", "deleteUserActiveSessionErrorConnectionClosed"))) {
                Dialogs.showEmergencyExit(MessageUtil.getMessage("errorMessages", "title"), errorMessage);
            }
            userSessionIdCode = "";
        }
    }

    /**
     * Shows the emergency-exit dialog with either the connection-error or the missing-session
     * message, as reported by SessionService, then ends the process with code 0. The server
     * session is deleted only when the problem was not a connection check error.
     */
    public static void performEmergencyActivityExit() {
        Platform.runLater(() -> {
            String message = MessageUtil.getMessage("errorMessages", "userSessionDoesNotExistError");
            if (SessionService.isCheckConnectionError()) {
                message = MessageUtil.getMessage("errorMessages", "checkConnectionError");
            }
            Dialogs.showEmergencyExit(MessageUtil.getMessage("errorMessages", "title"), message);
            if (!SessionService.isCheckConnectionError()) {
                deleteActiveSession();
            }
            System.exit(0);
        });
    }

    public void closeLoginScene() {
        if (loginStage != null) {
            loginStage.close();
        }
    }

    public void closeServerWaitScene() {
        if (serverWaitStage != null)
            serverWaitStage.close();
    }

    public void closeLoadUpdateScene() {
        if (loadUpdateStage != null)
            loadUpdateStage.close();
    }

    /**
     * Возвращает hash строки
     */
    public static String createHash(String string) {
        // Returns the SHA-1 digest of the string's bytes, in the platform default charset, as 40
        // lowercase hex digits. If SHA-1 is unavailable it shows an error dialog and returns null.
        // Adding 0x100 before formatting forces three hex digits, so substring(1) keeps a
        // zero-padded pair: byte 0x0a gives 10a then 0a, byte -1 gives 1ff then ff.
        byte[] bString, hash;
        StringBuilder sb;
        bString = string.getBytes();
        // Получить объект алгоритма хэширования SHA-1
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Хэшировать входную строку
            md.update(bString);
            // Получить результат
            hash = md.digest();
            sb = new StringBuilder();
            // Проходим по каждому байту в массиве
            for (byte b : hash) {
                // Преобразуем каждый байт в символ шестнадцатеричное
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            log.error("Error", e);
            Dialogs.showError(30, e);
        }
        return null;
    }

    /**
     * Обработка события отмены авторизации
     */
    public void loginCancelled() {
        // Cancelling the login releases any session already registered and ends with exit code 2,
        // without saving layout.
        deleteActiveSession();
        System.exit(2);
    }

    /**
     * Авторизация пользователя в системе Каиса Д
     */
    private boolean login() {
        // Shows the login window, passing this instance to its controller, and blocks until it
        // closes. true means the window ran and no session-policy error was flagged. loginStage is
        // set only while the window is open, so closeLoginScene can close it.
        boolean res = false;
        ServerParam savedLogin = null;
        ArrayList<ServerParam> serverParams = loadServerParams();
        try {
            WindowData window =
                    new WindowBuilder("/fxml/login.fxml", getTitle())
                            .build();
            LoginController loginController = window.getController();
            loginController.init(this, "loginStageMessages", serverParams);
            // The transparent fill and stage style show the window without system decorations or a
            // background outside its layout.
            window.getStage().getScene().setFill(Color.TRANSPARENT);
            loginStage = window.getStage();
            loginStage.initStyle(StageStyle.TRANSPARENT);
            loginStage.initModality(Modality.NONE);
            window.showAndWait();
            loginStage = null;
            res = true;
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
        if (userSessionError) {
            res = false;
        }
        return res;
    }

    /**
     * Сохранение параметров подключения
     */
    public void saveServerParams(ArrayList<ServerParam> serverParams) {
        // Serializes the whole list to connection.dat in the working directory, replacing its
        // previous contents.
        FileService.writeObjectToFile(serverParams, new File("connection.dat"));
    }


    /**
     * Загрузка параметров подключения
     */
    public ArrayList<ServerParam> loadServerParams() {
        // Returns an empty list when the file is missing or empty. Otherwise, entries that are not
        // ServerParam are skipped. A read failure shows error 10 and returns the empty list.
        ArrayList<ServerParam> serverParams = new ArrayList<>();
        File file = new File("connection.dat");
        if (!file.exists() || file.length() <= 0) {
            return serverParams;
        }
        try (ObjectInputStream oin = new ObjectInputStream(new FileInputStream("connection.dat"))) {
            ArrayList list = ArrayList.class.cast(oin.readObject());
            for (Object o : list) {
                if (o instanceof ServerParam) {
                    serverParams.add((ServerParam) o);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("Error", e);
            Dialogs.showError(10, e);
        }
        return serverParams;
    }

    //проверка обновлений приложения
    private boolean checkUpdates() {
        // Builds the platform tag. Any OS name containing win gives win and all others give linux.
        // An architecture containing 64 appends 64, anything else 32. Windows on amd64 gives
        // win64, Linux on x86 gives linux32. The -ea suffix is stripped from the Java version sent
        // along.
        String versionJRE = System.getProperty("java.version").replace("-ea", "");
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String osProp = "linux";
        if (os != null && !os.isEmpty()) {
            if (os.toLowerCase().contains("win")) {
                osProp = "win";
            }
        }
        if (arch != null && !arch.isEmpty() && arch.toLowerCase().contains("64")) {
            osProp = osProp + "64";
        } else {
            osProp = osProp + "32";
        }
        String[] result = KaisaServer.checkUpdate(version + ":desktop" + ":" + osProp, versionJRE);
        // The first answer element must contain UPDATE, and CLIENT or JRE choose which parts the
        // message names. The second element, when present, is a download size parsed as a long and
        // shown through Converter.convertSizeToString.
        if (result != null && result.length > 0 && result[0].toUpperCase().contains("UPDATE")) {
            StringBuilder textClient = new StringBuilder();
            textClient.append(MessageUtil.getMessage("updateMessages", "updateText1")).append(" ");
            if (result[0].toUpperCase().contains("CLIENT")) {
                textClient.append(MessageUtil.getMessage("updateMessages", "clientApplication"));
            }
            if (result[0].toUpperCase().contains("JRE")) {
                if (textClient.length() != 0) {
                    textClient.append(" ").append(MessageUtil.getMessage("updateMessages", "and")).append(" ");
                }
                textClient.append(MessageUtil.getMessage("updateMessages", "javaEnvironment"));
            }
            Long size = 0L;
            if (result.length > 1 && result[1] != null && !result[1].isEmpty()) {
                size = Long.parseLong(result[1]);
            }
            textClient.append(".\n");
            textClient.append(MessageUtil.getMessage("updateMessages", "updateCorrectText")).append("\n");
            textClient.append(MessageUtil.getMessage("updateMessages", "updateText2")).append(" ");
            textClient.append(Converter.convertSizeToString(size)).append(".\n");
            textClient.append(MessageUtil.getMessage("updateMessages", "updateText3"));
            // Declining ends the process through exit(null). Its code is 0, so it saves state
            // first. Accepting opens the update window, and the method returns true only when that
            // window reports success.
            int res = Dialogs.showConfirmation(MessageUtil.getMessage("updateMessages", "applicationUpdate"), textClient.toString());
            if (res == 1) {
                if (!showUpdateStage(result[0], size, osProp, true)) {
                    exit(null);
                }
            } else {
                exit(null);
            }
            return true;
        } else if (result == null || result.length == 0 || result[0].equalsIgnoreCase("ERROR")) {
            Dialogs.showWarning(MessageUtil.getMessage("updateMessages", "errorDialogTitle"), MessageUtil.getMessage("updateMessages", "errorDialogInfoText"));
            exit(null);
        }
        return false;
    }

    /**
     * Opens the update window through showAndWait and returns the controller's result. loadUpdate
     * true is used for an actual update and false for the What's New view; the two differ in title
     * and in the flag given to the controller. getUpdateController returns the controller only
     * while the window is open.
     */
    public boolean showUpdateStage(String updateType, Long size, String osProp, boolean loadUpdate) {
        boolean res = false;
        try {
            URL location = Dialogs.class.getResource("/fxml/update.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(location);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

            Parent rootDialog = (Parent) fxmlLoader.load();
            CssUtil.setFontSize(rootDialog);

            updateController = (UpdateController) fxmlLoader.getController();
            updateController.init(this, updateType, size, osProp, loadUpdate);

            Scene sceneDialog = new Scene(rootDialog);


            loadUpdateStage = new Stage();
            loadUpdateStage.initStyle(StageStyle.UTILITY);
            loadUpdateStage.setResizable(false);
            if (loadUpdate) {
                loadUpdateStage.setTitle(MessageUtil.getMessage("updateMessages", "updateDialogTitle"));
            } else {
                loadUpdateStage.setTitle(MessageUtil.getMessage("mainStageMessages", "mHelpWhatsNew"));
            }

            loadUpdateStage.setScene(sceneDialog);
            loadUpdateStage.sizeToScene();
            loadUpdateStage.centerOnScreen();

            // Closing the window cancels the controller's work. The handler is kept in a field
            // because the stage holds only a WeakEventHandler, which would otherwise let the
            // lambda be collected and stop reacting.
            updateCloseHandler = event -> {
                updateController.cancel();
            };

            loadUpdateStage.setOnCloseRequest(new WeakEventHandler<>(updateCloseHandler));

            loadUpdateStage.showAndWait();
            res = updateController.getResult();
            updateController = null;
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
        return res;
    }

    /**
     * Отображение заставки
     */
    public void showSplash(boolean showCloseButton) {
        // Builds the splash, owned by the main stage and window-modal, and blocks in showAndWait
        // until it is closed, either by the startup task's finish() or through its controller. The
        // startup variant is 30 pixels taller and fades from half to full opacity over 2.5
        // seconds.
        try {
            final int splashWidth = 635;
            final int splashHeight = showCloseButton ? 420 : 450;

            URL location = getClass().getResource("/fxml/splash.fxml");
            final FXMLLoader fxmlLoader = new FXMLLoader(location);
            fxmlLoader.setResources(MessageUtil.getResourceBundle("loginStageMessages"));
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            Parent rootSplash = (Parent) fxmlLoader.load();
            CssUtil.setFontSize(rootSplash);
            CssUtil.addMainCss(rootSplash);

            final SplashController splashController = fxmlLoader.getController();
            splashController.init(this, showCloseButton);

            Scene sceneSplash = new Scene(rootSplash, splashWidth, splashHeight);
            splashStage = new Stage(StageStyle.UNDECORATED);
            splashStage.initModality(Modality.WINDOW_MODAL);
            splashStage.initOwner(getMainStage());
            splashStage.setTitle(getTitle());
            splashStage.setScene(sceneSplash);

            splashStage.sizeToScene();
            splashStage.setResizable(false);
            if (!showCloseButton) {
                FadeTransition ft = new FadeTransition(Duration.millis(2500), rootSplash);
                ft.setFromValue(0.5);
                ft.setToValue(1.0);
                ft.setCycleCount(1);
                ft.setAutoReverse(true);
                ft.play();
            }

            splashStage.centerOnScreen();
            splashStage.showAndWait();

        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Редактирует список параметров подключения
     */
    public ArrayList<ServerParam> showServerParams() {
        // Same as showServerParams(true): the dialog starts with the saved connections.
        return showServerParams(true);
    }

    /**
     * Редактирует список параметров подключения
     */
    public ArrayList<ServerParam> showServerParams(boolean loadParams) {
        // The dialog edits a list that is either loaded from connection.dat or empty. The result
        // is re-read from the file afterwards, so only what ended up saved there is returned.
        final ArrayList<ServerParam> serverParams = loadParams ? loadServerParams() : new ArrayList<>();
        try {
            WindowData window =
                    new WindowBuilder("/fxml/serverParams.fxml", MessageUtil.getMessage("serverParamStageMessages", "serverParamsTitle"))
                            .build();
            ServerParamController serverParamController = window.getController();
            serverParamController.init(this, "serverParamStageMessages", serverParams);
            window.getStage().initModality(Modality.NONE);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
        return loadServerParams();
    }

    /**
     * Записывает в файл параметры подключения текущего сервера
     */
    public void saveLogin(boolean saveLogin) {
        // Updates only the first saved connection whose title and URL match the current ones,
        // ignoring case. With true, the current login and hash are stored and flagged; with false,
        // only the flag is cleared and the stored login and hash stay in the file. The list is
        // written back even when nothing matched.
        final ArrayList<ServerParam> serverParams = loadServerParams();
        for (ServerParam sp : serverParams) {
            if (sp.getTitle() != null && sp.getTitle().equalsIgnoreCase(serverParam.getTitle()) &&
                    sp.getUrl() != null && sp.getUrl().equalsIgnoreCase(serverParam.getUrl())) {
                if (saveLogin) {
                    sp.setLogin(serverParam.getLogin());
                    sp.setPasswordHash(serverParam.getPasswordHash());
                    sp.setSaveLogin(true);
                    serverParam.setSaveLogin(true);
                } else {
                    sp.setSaveLogin(false);
                    serverParam.setSaveLogin(false);
                }
                break;
            }
        }
        saveServerParams(serverParams);
    }

    /**
     * Возвращает заголовок приложения
     */
    public static String getTitle() {
        // Joins the login, the server title, and either the customer and edition from kaisaInfo or
        // the applicationType property (or a fixed default name), with ' - ' between parts, then a
        // space and the version. Before login only the name and version appear. E.g. user admin on
        // server Main gives admin - Main - customer - type, then the version.
        StringBuilder sb = new StringBuilder();
        if (getUser() != null) {
            sb.append(getUser().getLogin()).append(" - ");
        }
        if (serverParam != null && StringUtils.isNotEmpty(serverParam.getTitle())) {
            sb.append(serverParam.getTitle()).append(" - ");
        }
        if (kaisaInfo != null && kaisaInfo.getCustomerName() != null && kaisaInfo.getKaisaTypeName() != null) {
            sb.append(kaisaInfo.getCustomerName()).append(" - ");
            sb.append(kaisaInfo.getKaisaTypeName());
        } else {
            String applicationTypeProperty = SettingsUtil.getApplicationProperty("applicationType");
            sb.append(Objects.nonNull(applicationTypeProperty) ? applicationTypeProperty : "КАИСА");
        }
        sb.append(" ").append(version);
        return sb.toString();
    }

    /**
     * Возвращает флаг загрузки файла
     */
    public static boolean getDownloadFile() {
        return downloadFile;
    }

    /**
     * Устанавливает флаг загрузки файла
     */
    public static void setDownloadFile(boolean downloadFile) {
        Loader.downloadFile = downloadFile;
    }


    /**
     * Возвращает текущего пользователя
     */
    public static User getUser() {
        return user;
    }

    /**
     * Возвращает точку входа активной сессии пользователя
     **/
    public static String getUserSessionIdCode() {
        return userSessionIdCode;
    }

    /**
     * Узнать состояние сессии пользователя
     */
    public static synchronized boolean getUserSessionActive() {
        // Synchronized, like the setter, so a flag written on one thread is seen by readers on
        // other threads, such as the download methods and the idle filter.
        return userSessionActive;
    }

    /**
     * Установить состояние сессии пользователя
     */
    public static synchronized void setUserSessionActive(boolean active) {
        Loader.userSessionActive = active;
    }

    /**
     * Выход из приложения
     */
    public void exit() {
        // Normal exit with a confirmation question. Because the code is 0, show objects and layout
        // are saved before the question, so saving happens even when the user then declines.
        exit(MessageUtil.getMessage("mainStageMessages", "exitDlgText"), 0);
    }

    public void restart() {
        // Same path as exit() but with a restart question and exit code 100. The non-empty text
        // still makes it save first.
        exit(MessageUtil.getMessage("mainStageMessages", "restartDlgText"), 100);
    }

    /**
     * Выход из приложения, с диалогом обработки выхода
     */
    private void exit(String text) {
        exit(text, 0);
    }

    /**
     * Выход из приложения, с диалогом обработки выхода
     */
    private void exit(String text, int code) {
        // Java precedence reads this as (non-empty text) or (code 0). Saving is skipped only when
        // there is no text and the code is not 0, as in the silent exit(null, 100) after an
        // update.
        if (text != null && !text.isEmpty() || code == 0) {
            saveShowObjects();
            saveLayout();
        }
        boolean result = true;
        if (text != null && !text.isEmpty()) {
            result = Dialogs.showConfirmation(MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"), text) == 1;
        }
        // After confirmation, or at once without text, the session service is closed, pool tasks
        // are interrupted through shutdownNow, the server session is released and the JVM ends
        // with the given code. An IOException from closeSession shows error 5 and skips the pool
        // shutdown, but the exit still goes ahead.
        if (result) {
            try {
                SessionService.closeSession();
                if (executorService != null) {
                    executorService.shutdownNow();
                }
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(5, e);
            }
            deleteActiveSession();
            System.exit(code);
        }
    }

    /**
     * Отображение диалога обработки изменения пароля
     */
    public void showPasswordChangeStage() {
        // Opens a password-change window that is fixed-size and always on top. Its controller
        // receives the stage, and the call blocks until the window closes.
        try {
            WindowData window =
                    new WindowBuilder("/fxml/passwordChange.fxml", MessageUtil.getMessage("passwordChangeStageMessages", "stageTitle"))
                            .build();
            PasswordChangeController passwordChangeController = window.getController();
            passwordChangeController.init(this, "passwordChangeStageMessages");
            window.getStage().setResizable(false);
            window.getStage().setAlwaysOnTop(true);
            passwordChangeController.setStage(window.getStage());
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Запрет и разблокировка на редактирование объекта
     */
    public static void setBlockEditingObject(Long objId, ObjectPane objectPane, boolean isBlocking) {
        // Disables or re-enables editing in every other open view of the same object: docked or
        // floating ObjectPanes, and ObjectPanes shown inside a SearchPane's results. The caller's
        // own pane is skipped, and only editable objects with the given id are changed. The id is
        // then added to or removed from blockedObjects, which canEditing reads.
        getMainController().getAllTabsNode().forEach(node -> {
            ObjectPane op = null;
            if (node instanceof ObjectPane && !node.equals(objectPane)) {
                op = (ObjectPane) node;
            } else if (node instanceof SearchPane &&
                    ((SearchPane) node).getBpSearchResults() != null &&
                    ((SearchPane) node).getBpSearchResults().getCenter() instanceof SearchResultsPane &&
                    ((SearchPane) node).getBpSearchResults().getCenter() != null) {
                SearchResultsPane srp = (SearchResultsPane) ((SearchPane) node).getBpSearchResults().getCenter();
                if (srp.getBpMain() != null &&
                        srp.getBpMain().getCenter() != null &&
                        srp.getBpMain().getCenter() instanceof ObjectPane &&
                        !srp.getBpMain().getCenter().equals(objectPane)) {
                    op = (ObjectPane) srp.getBpMain().getCenter();
                }
            }
            if (op != null) {
                Obj obj = op.getObj();
                if (obj != null && obj.isEditable()) {
                    if (obj.getId() != null && obj.getId().equals(objId)) {
                        op.setDisableEditing(isBlocking);
                    }
                }
            }
        });
        if (isBlocking) {
            blockedObjects.add(objId);
        } else {
            blockedObjects.remove(objId);
        }
    }

    /**
     * Запрет и разблокировка на редактирование кастомного объекта
     *
     * @param objId          - ID объекта, над редактированием которого идет работа
     * @param customObjPaneId - ID кастомного представления, внутри которого идет работа
     * @param customObjPane     - Редактируемая / просматриваемая кастомная панель
     * @param isBlocking     - флаг открытия/блокировки представления
     */
    public static void setBlockEditingObjectCustom(Long objId, String customObjPaneId, CustomObjPane customObjPane, Boolean isBlocking) {
        // Same idea for custom panes. A pane qualifies only when its node id equals
        // customObjPaneId, ignoring case, and its object id matches. Both methods update the same
        // blockedObjects set, so a block from either one makes canEditing false for that id.
        getMainController().getAllTabsNode().forEach(node -> {
            CustomObjPane customObjPane11 = null;
            if (node instanceof CustomObjPane && !node.equals(customObjPane)) {
                String customObjNodeId = node.getId();
                if(customObjNodeId.equalsIgnoreCase(customObjPaneId)) {
                    customObjPane11 = (CustomObjPane) node;
                }
            }
            if (customObjPane11 != null) {
                Long paneObjId = customObjPane11.getObjId();
                if (paneObjId != null && paneObjId.equals(objId)) {
                    customObjPane11.setDisableEditing(isBlocking);
                }
            }
        });
        if (isBlocking) {
            if(!blockedObjects.contains(objId)) {
                blockedObjects.add(objId);
            }
        } else {
            if(blockedObjects.contains(objId)) {
                blockedObjects.remove(objId);
            }
        }

    }

    /**
     * Доступность редактирования
     */
    public static boolean canEditing(Long objId) {
        // False while any view holds a block on the id. Because this is a HashSet lookup, a null
        // id is checked like any other value.
        return !blockedObjects.contains(objId);
    }

    /**
     * Обновление объектов и справочников
     */
    public static void updateObjects(ArrayList<Obj> objs) {
        // Pushes changed objects to every open ObjectPane and to the list and object panes inside
        // each SearchPane. Each update is queued with runLater, but the tab list itself is read on
        // the calling thread.
        for (Node node : getMainController().getAllTabsNode()) {
            if (node instanceof ObjectPane) {
                Platform.runLater(() -> ((ObjectPane) node).updateObjects(objs));
            } else if (node instanceof SearchPane) {
                for (ObjectsListPane objectsListPane : ((SearchPane) node).getAllObjectListPane()) {
                    if (objectsListPane != null) {
                        Platform.runLater(()->objectsListPane.updateObjects(objs));
                    }
                }
                for (ObjectPane objectPane : ((SearchPane) node).getAllObjectPane()) {
                    Platform.runLater(()->objectPane.updateObjects(objs));
                }
            }
        }
    }

    /**
     * Удаление объектов и справочников
     */
    public static void deleteObjects(ArrayList<Long> objs) {
        // Walks the tabs menu, whose items carry either a docked DockTab or a floating Stage with
        // a BorderPane root. Views showing a deleted object are closed, and other views only drop
        // their references to the deleted ids. Menu items are removed after the loop because
        // removing items from the list being iterated would throw ConcurrentModificationException.
        ArrayList<MenuItem> removeMenuItems = new ArrayList<>();
        //Удаляем сами объекты
        for (MenuItem menuItem : getMainController().getmTabs().getItems()) {
            if (menuItem.getUserData() != null) {
                DockTab dockTab = null;
                Stage stage = null;
                Node node = null;
                if (menuItem.getUserData() instanceof DockTab) {
                    dockTab = (DockTab) menuItem.getUserData();
                    node = dockTab.getContent();
                } else if (menuItem.getUserData() instanceof Stage) {
                    stage = (Stage) menuItem.getUserData();
                    if (stage.getScene().getRoot() != null && stage.getScene().getRoot() instanceof BorderPane) {
                        BorderPane bp = (BorderPane) stage.getScene().getRoot();
                        node = bp.getCenter();
                    }
                }
                if (node != null) {
                    if (node instanceof ObjectPane) {
                        ObjectPane op = (ObjectPane) node;
                        if (op.getObj() != null && op.getObj().getId() != null && objs.contains(op.getObj().getId())) {
                            if (dockTab != null) {
                                TabPane tabPane = dockTab.getTabPane();
                                if (tabPane != null) {
                                    tabPane.getTabs().remove(dockTab);
                                    // A tab pane left empty is removed from the dock area as well,
                                    // so no blank pane stays behind.
                                    if (tabPane.getTabs().size() == 0) {
                                        getMainController().getDpMain().removeTabPane(tabPane);
                                    }
                                    removeMenuItems.add(menuItem);
                                }
                            }
                            if (stage != null) {
                                stage.close();
                                removeMenuItems.add(menuItem);
                            }
                        } else {
                            op.deleteRelationObjects(objs);
                        }
                    } else if (node instanceof SearchPane) {
                        // In a search view, the deleted rows are removed from the results. An open
                        // object pane showing a deleted object makes the results select their
                        // parent node, other object panes drop relations, and every list pane
                        // removes the ids.
                        SearchResultsPane srp = (SearchResultsPane) ((SearchPane) node).getBpSearchResults().getCenter();
                        if (srp != null) {
                            srp.deleteObjectsById(objs);
                            for (ObjectPane objectPane : ((SearchPane) node).getAllObjectPane()) {
                                if (objectPane.getObj() != null && objectPane.getObj().getId() != null && objs.contains(objectPane.getObj().getId())) {
                                    srp.selectParentNode();
                                } else {
                                    objectPane.deleteRelationObjects(objs);
                                }
                            }
                            for (ObjectsListPane objectsListPane : ((SearchPane) node).getAllObjectListPane()) {
                                objectsListPane.deleteObjects(objs);
                            }
                        }
                    } else if (node instanceof CustomObjPane) {
                        CustomObjPane customOp = (CustomObjPane) node;
                        if (customOp.getObj() != null && customOp.getObj().getId() != null && objs.contains(customOp.getObj().getId())) {
                            if (dockTab != null) {
                                TabPane tabPane = dockTab.getTabPane();
                                if (tabPane != null) {
                                    tabPane.getTabs().remove(dockTab);
                                    if (tabPane.getTabs().size() == 0) {
                                        getMainController().getDpMain().removeTabPane(tabPane);
                                    }
                                    removeMenuItems.add(menuItem);
                                }
                            }
                            if (stage != null) {
                                stage.close();
                                removeMenuItems.add(menuItem);
                            }
                        } else {
                            customOp.deleteRelationObjects(objs);
                        }
                    }
                }
            }
        }
        getMainController().getmTabs().getItems().removeAll(removeMenuItems);
    }

    /**
     * Добавление начала загрузки в журнал загрузок
     */
    public synchronized static void addDownloadData(DownloadData data) {
        // Keyed by file path: a second start for the same path replaces the stored data but keeps
        // its original place in the LinkedHashMap. The entry becomes the main window's current
        // download pane and is also added to the history window if that window has been built.
        setUserSessionActive(true);
        downloadDatas.put(data.getFilepath(), data);
        getMainController().setDownloadPane(data);
        if (fileHistoryController != null) {
            fileHistoryController.add(data);
        }
    }

    /**
     * Удаление из журнала загрузок (UI)
     */
    public synchronized static void removeDownloadPane(DownloadPane pane) {
        // Removes the entry by path. The main window's pane is cleared only when it shows that
        // same path, compared ignoring case.
        setUserSessionActive(true);
        downloadDatas.remove(pane.getDownloadData().getFilepath());
        DownloadPane downloadPane = getMainController().getDownloadPane();
        if (downloadPane != null && downloadPane.getDownloadData().getFilepath().equalsIgnoreCase(pane.getDownloadData().getFilepath())) {
            getMainController().clearDownloadPane();

        }
        if (fileHistoryController != null) {
            fileHistoryController.remove(pane);
        }
    }

    /**
     * Получение данных загрузки по пути к файлу
     */
    public static DownloadData getDownloadData(String filePath) {
        return downloadDatas.get(filePath);
    }

    /**
     * Получение данных загрузки
     */
    public static ArrayList<DownloadData> getDownloadDatas() {
        // Returns a copy of the stored downloads in reverse insertion order, so the path first
        // added most recently comes first. Changing the returned list does not affect the map.
        ArrayList<DownloadData> downloadDataArrayList = new ArrayList<>(downloadDatas.values());
        Collections.reverse(downloadDataArrayList);
        return downloadDataArrayList;
    }

    /**
     * Builds the history window on the first call and reuses it afterwards. Title and controller
     * text are refreshed on every call, so they follow the current message language. If loading
     * fails, both fields stay null and null is returned.
     */
    public static Stage getFileHistoryStage() {
        if (fileHistoryStage == null) {
            try {
                WindowData window =
                        new WindowBuilder("/fxml/fileHistory.fxml", MessageUtil.getMessage("fileMessages", "titleHistory"))
                                .build();
                fileHistoryController = window.getController();
                fileHistoryController.init();
                fileHistoryStage = window.getStage();
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        }
        if (fileHistoryStage != null) {
            fileHistoryStage.setTitle(MessageUtil.getMessage("fileMessages", "titleHistory"));
        }
        if (fileHistoryController != null) {
            fileHistoryController.setText();
        }
        return fileHistoryStage;
    }

    public void showStartPageStage() {
        // Full visible width and 90% of the visible height of the primary screen, e.g. a visible
        // height of 1040 gives 936. The page is window-modal over the main stage, transparent and
        // fixed-size, and blocks until closed.
        int width = (int) Screen.getPrimary().getVisualBounds().getWidth();
        int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.9);
        try {
            URL location = getClass().getResource("/fxml/startPage.fxml");
            final FXMLLoader fxmlLoader = new FXMLLoader(location);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

            Parent rootStartPage = (Parent) fxmlLoader.load();
            CssUtil.setFontSize(rootStartPage);
            CssUtil.addMainCss(rootStartPage);

            StartPageController startPageController = fxmlLoader.getController();
            startPageController.init(this, "startPageStageMessages", width, height);

            Scene sceneStartPage = new Scene(rootStartPage);
            sceneStartPage.setFill(Color.TRANSPARENT);
            Stage stageStartPage = new Stage(StageStyle.TRANSPARENT);
            startPageController.setStage(stageStartPage);
            stageStartPage.initOwner(mainStage);
            stageStartPage.initModality(Modality.WINDOW_MODAL);
            stageStartPage.setTitle(MessageUtil.getMessage("startPageStageMessages", "stageTitle"));
            stageStartPage.setScene(sceneStartPage);

            stageStartPage.sizeToScene();
            stageStartPage.centerOnScreen();
            stageStartPage.setResizable(false);

            stageStartPage.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Формирование пункта меню для запуска отчета из списка объекта на просмотр внутренних и внешних отчетов
     */
    public static MenuItem createReportMenuItem(ReportInfo reportInfo, ObjectsListPane objectsListPane, ObjectPane objectPane) {
        return createReportMenuItem(reportInfo, objectsListPane, objectPane, null);
    }

    /**
     * Формирование пункта меню для запуска отчета из списка объекта на просмотр внутренних и внешних отчетов
     */
    public static MenuItem createReportMenuItem(ReportInfo reportInfo, ObjectsListPane objectsListPane, ObjectPane objectPane, CustomObjPane customObjPane) {
        // The menu item's action takes report inputs from the first non-null view among list pane,
        // object pane and custom pane. Only report types 0, 1, 10 and 11 collect an object type,
        // parent, filters and selection here. The handler is stored in the owning view's report
        // handler list, or the main controller's, because the menu item holds it only through a
        // WeakEventHandler.
        MenuItem menuItem = new MenuItem(reportInfo.toString());
        final EventHandler<ActionEvent> handler = event -> {
                //Запуск формирования отчета
                ObjType objType = null;
                ArrayList<SearchParam> searchParams = null;
                Obj parentObj = null;
                List<Obj> selectedObjs = new ArrayList<>();
                //Для Внутренний и внешний отчет нужны параметры
                if (reportInfo.getReportType() == 0 || reportInfo.getReportType() == 1 || reportInfo.getReportType() == 11 || reportInfo.getReportType() == 10) {
                    if (objectsListPane != null) {
                        if (objectsListPane.getObjType() != null) {
                            objType = objectsListPane.getObjType();
                        }
                        // Without a search collection, a new empty list is used, so the favorite
                        // and parent filters added later have a list to go into.
                        searchParams = objectsListPane.getSearchParamCollection() == null ? new ArrayList<>() : objectsListPane.getSearchParamCollection().getSearchParams();
                        if (objectsListPane.getParentObject() != null) {
                            parentObj = objectsListPane.getParentObject();
                        }
                        // A favorites view adds a search parameter without attribute or condition
                        // that carries the favorite id. createReportParams writes such a parameter
                        // with IDATTRIBUTE -1 and IDCONDITION 1.
                        if (objectsListPane.getSearchResultsPane() != null && objectsListPane.getSearchResultsPane().getFavoriteID() != null && objectsListPane.getSearchResultsPane().getFavoriteID() != -1) {
                            searchParams.add(new SearchParam(1L, null, null, KaisaData.language.getId(), null, objectsListPane.getSearchResultsPane().getFavoriteID()));
                        }
                        if (!objectsListPane.getTableView().getSelectionModel().getSelectedItems().isEmpty()) {
                            selectedObjs.addAll(objectsListPane.getTableView().getSelectionModel().getSelectedItems());
                        }
                    } else if (objectPane != null && objectPane.getObj() != null && objectPane.getObj().getId() != null) {
                        if (objectPane.getObjType() != null) {
                            objType = objectPane.getObjType();
                        }
                        selectedObjs.add(objectPane.getObj());
                    } else if (customObjPane != null && customObjPane.getObj() != null && customObjPane.getObj().getId() != null) {
                        if (customObjPane.getObjType() != null) {
                            objType = customObjPane.getObjType();
                        }
                        selectedObjs.add(customObjPane.getObj());
                    }
                }
                // singleObject is true for reports with id 0 or less started from an object or
                // custom pane. It adds an objectId parameter equal to that object's id.
                HashMap<String, Object> reportParams = createReportParams(reportInfo, objType, parentObj, selectedObjs, searchParams, objectsListPane != null ? objectsListPane.getSortParams() : null,
                        reportInfo.getReportID() <= 0 && (objectPane != null || customObjPane != null));
                if(customObjPane != null){
                    customObjPane.prepareWait();
                }
                showReport(reportInfo, objectsListPane, objectPane, reportParams, Collections.emptyMap(), customObjPane);
        };
        if (objectsListPane != null) {
            objectsListPane.getReportHandlers().add(handler);
        } else if (objectPane != null) {
            objectPane.getReportHandlers().add(handler);
        } else if(customObjPane != null){
            customObjPane.getReportHandlers().add(handler);
        } else {
            getMainController().getHandlers().add(handler);
        }
        menuItem.setOnAction(new WeakEventHandler<>(handler));
        return menuItem;
    }

    /**
     * Public entry without a custom pane. properties may carry autoPrint=true to send a finished
     * report straight to the default printer.
     */
    public static void showReport(ReportInfo reportInfo, ObjectsListPane objectsListPane, ObjectPane objectPane, HashMap<String, Object> reportParams, Map<String, String> properties) {
        showReport(reportInfo, objectsListPane, objectPane, reportParams, properties, null);
    }

    /**
     * First completes the parameters, then runs generation on a worker. Report id 0 is the
     * built-in list report: num -2 fills in defaults, -1 loads a saved template, and any other num
     * opens the parameter dialog. Types 10, 11 and 12 need nothing more, and any other report runs
     * a script fetched from the server. Generation starts only when the result is Boolean true.
     */
    private static void showReport(ReportInfo reportInfo, ObjectsListPane objectsListPane, ObjectPane objectPane, HashMap<String, Object> reportParams, Map<String, String> properties, CustomObjPane customObjPane) {
        try {
            log.debug("Запускаем формирование отчета: " + reportInfo.getReportFilename() + ", ID: " + reportInfo.getReportID() + ", тип: " + reportInfo.getReportType());

            Object res = null;

            // The script sees reportParams and mainStage as bindings and may add or change map
            // entries. Its final value is stored in res and decides whether the report runs.
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            engine.put("reportParams", reportParams);
            engine.put("mainStage", getMainStage());

            if (reportInfo.getReportID() == 0) {
                // A list report opened from a simple search with no parent object is marked with
                // simpleSearch=true.
                if (objectsListPane != null && objectsListPane.getParentObject() == null &&
                        objectsListPane.getSearchResultsPane() != null && objectsListPane.getSearchResultsPane().isSimpleSearch()) {
                    reportParams.put("simpleSearch", "true");
                }
                // Default report: all attributes of the object type in ascending order without
                // aggregation, portrait, vertical view, non-empty values only, with paging. It
                // needs objTypeID from createReportParams; without it res stays null and nothing
                // is generated.
                if (reportInfo.getNum() == -2/*Отчет по умолчанию*/) {
                    String strObjTypeID = (String) reportParams.get("objTypeID");
                    Long objTypeID = strObjTypeID != null && !strObjTypeID.isEmpty() ? Long.valueOf(strObjTypeID) : null;
                    if (objTypeID != null) {
                        try {
                            ObjType objType = KaisaServer.getObjType(objTypeID, null);
                            StringBuilder sb = new StringBuilder();
                            sb.append("<attributes>");
                            String allAttribute = ObjectListReportParamsController.addAllAttribute(objType, new AnalyticOperation("no", "no"), new ComboItem("ASC", "ASC"));
                            sb.append(allAttribute);
                            sb.append("</attributes>");
                            reportParams.put("attributes", sb.toString());
                            reportParams.put("languageID", KaisaData.language.getId().toString());
                            reportParams.put("portrait", "true");
                            reportParams.put("statistic", "false");
                            reportParams.put("verticalView", "true");
                            reportParams.put("showNotEmpty", "true");
                            reportParams.put("allAttributes", "true");
                            reportParams.put("enablePaging", "true");
                            res = true;
                        } catch (Exception e) {
                            log.error("Error", e);
                            Dialogs.showError(33, e);
                            return;
                        }
                    }
                } else {
                    //Открываем настройки отчета
                    HashMap<String, Object> params = null;
                    boolean showReport = true;
                    // Saved template: the chosen .dat file must hold a serialized parameter map
                    // whose objTypeID equals the report's type. A mismatch shows a warning naming
                    // the template's type, and nothing runs; cancelling the file dialog also
                    // stops. A file that cannot be read still opens the dialog, just without
                    // preset values.
                    if (reportInfo.getNum() == -1/*Заданный отчет*/) {
                        Stage stage = new Stage();
                        FileChooserUtil.setTitle("Укажите файл отчета");
                        FileChooserUtil.addExtensionFilter("Data files", "*.dat");
                        FileChooserUtil.setInitialFileName(".dat");
                        File file = FileChooserUtil.showOpenDialog(stage);
                        if (file != null) {
                            try (
                                    FileInputStream fis = new FileInputStream(file);
                                    ObjectInputStream oin = new ObjectInputStream(fis);) {
                                params = (HashMap<String, Object>) oin.readObject();
                            } catch (IOException | ClassNotFoundException readFileError) {
                                log.error("Error", readFileError);
                                Dialogs.showError(12, readFileError);
                            }
                            if (params != null) {
                                String strObjTypeID = (String) params.get("objTypeID");
                                Long openObjTypeID = Long.parseLong(strObjTypeID);
                                if (!openObjTypeID.equals(reportInfo.getObjTypeID())) {
                                    ObjType objType = KaisaServer.getObjType(openObjTypeID, null);
                                    Dialogs.showWarning("Ошибка открываемого отчета", "Объектный тип шаблона отчета не совпадает с выбранным объектным типом! Объектный тип шаблона: " + (objType != null ? objType.toString() : "неизвестный") + " .");
                                    showReport = false;
                                }
                            }
                        } else {
                            showReport = false;
                        }
                    }
                    if (showReport) {
                        try {
                            WindowData window =
                                    new WindowBuilder("/fxml/objectListReportParams.fxml", MessageUtil.getMessage("objectListReportParamsStageMessages", "stageTitle"))
                                            .build();
                            ObjectListReportParamsController objectListReportParamsController = window.getController();
                            objectListReportParamsController.init(reportParams, "objectListReportParamsStageMessages", params);
                            objectListReportParamsController.setStage(window.getStage());
                            window.getStage().setResizable(false);
                            window.showAndWait();
                            // The dialog's result becomes res, and only Boolean true starts
                            // generation.
                            res = objectListReportParamsController.getResult();
                        } catch (IOException e) {
                            log.error("Error", e);
                            Dialogs.showError(14, e);
                        }
                    }
                }
            } else if (reportInfo.getReportType() == 11 || reportInfo.getReportType() == 10 || reportInfo.getReportType() == 12) {
                res = true;
            } else {
                // The server supplies a per-report parameter script as a file, which is read as
                // UTF-8 and evaluated. It is deleted afterwards, also after a read error. If no
                // file comes back, res stays null and nothing runs.
                File parametersFile = KaisaServer.getReportParametrs(reportInfo.getReportID(), reportInfo.getReportFilename(), Loader.user.getLogin());
                log.debug("Script file: " + (parametersFile != null ? parametersFile.getAbsoluteFile() : "is null"));
                if (parametersFile != null && parametersFile.exists()) {
                    log.debug("running script...");
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(parametersFile), "UTF8"))) {
                        res = engine.eval(br);
                        String strObjTypeID = (String) reportParams.get("objTypeID");
                        Long objTypeID = strObjTypeID != null && !strObjTypeID.isEmpty() ? Long.valueOf(strObjTypeID) : null;
                        User user = getUser();

                        if (user != null) {
                            // putIfAbsent keeps any kaisaImageUser value the script has already
                            // set.
                            reportParams.putIfAbsent("kaisaImageUser", user.getId());
                        }


                        if (objTypeID != null && user != null) {
                            ObjType objType = KaisaServer.getObjType(objTypeID, null);
                            if (objType != null) {
                                // Parameters whose key starts with getImage name an image
                                // attribute, either as SYSTEMNAME or GROUPNAME%%%SYSTEMNAME,
                                // matched in upper case. They are copied into a separate map first
                                // so reportParams can be changed while these entries are
                                // processed. Names that cannot be resolved leave the parameter
                                // unchanged.
                                Map<String, Object> imageEntries =
                                        reportParams.entrySet().stream()
                                                .filter(reportParamsEntry -> reportParamsEntry.getKey().startsWith("getImage"))
                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                                imageEntries.forEach((key, value) -> {
                                    String imageValue = String.valueOf(value).toUpperCase().trim();
                                    Attribute imageAttribute = null;
                                    Group imageAttributeGroup = null;

                                    if (imageValue.contains("%%%")) {
                                        String[] tempResult = imageValue.split(Pattern.quote("%%%"));

                                        imageAttributeGroup = ObjTypeUtil.getGroupBySystemName(objType, tempResult[0].trim());
                                        if (imageAttributeGroup != null) {
                                            imageAttribute = objType.getAttributeBySystemNameAndGroup(tempResult[1].trim(), imageAttributeGroup.getId());
                                        }
                                    } else {
                                        imageAttribute = objType.getAttributeBySystemName(imageValue);
                                        if (imageAttribute != null) {
                                            imageAttributeGroup = imageAttribute.getGroup();
                                        }
                                    }

                                    if (imageAttribute != null) {

                                        int attributeType = imageAttribute.getAttributeType();
                                        boolean isAGroupImage = attributeType == 8
                                                && imageAttributeGroup != null
                                                && imageAttribute.getSystemName().equals("IMAGE");

                                        // A resolved attribute replaces the value with a query
                                        // string. E.g. attribute id 42, type 8, system name IMAGE
                                        // in group 7, for user 5, gives
                                        // attributeId=42&attributeType=8&userId=5&groupId=7.
                                        // groupId is -1 unless the attribute is type 8, named
                                        // IMAGE and has a group.
                                        imageValue = String.join("&",
                                                "attributeId=" + imageAttribute.getId(),
                                                "attributeType=" + attributeType,
                                                "userId=" + user.getId(),
                                                "groupId=" + (isAGroupImage ? imageAttributeGroup.getId() : -1L));

                                        reportParams.put(key, imageValue);
                                    }
                                });
                            }
                        }

                        log.debug("script result = " + res + ", class = " + (res != null ? res.getClass().toString() : "null"));
                        for (Map.Entry<String, Object> entry : reportParams.entrySet()) {
                            log.debug("Key: " + entry.getKey() + ", value = " + entry.getValue() + (entry.getValue() != null ? ", class = " + entry.getValue().getClass().toString() : ""));
                        }
                    } catch (IOException scriptError) {
                        log.error("Error", scriptError);
                        Dialogs.showError(23, scriptError);
                    }
                    if (!parametersFile.delete()) {
                        log.error("Не удалось удалить файл: " + parametersFile.getAbsolutePath());
                    }
                }
            }
            //Формирование отчета
            if (res instanceof Boolean && (Boolean) res) {
                //Запуск формирования отчета
                Task<File> task = new Task<File>() {
                    // Server id of the generation request, set in call(). It stays -1 until then,
                    // so cancelling before the request exists only cancels the local task.
                    private Long reportRequestId = -1L;

                    @Override
                    protected void cancelled(){
                        super.cancelled();
                        // The wait indicator belongs to the first non-null view among list pane,
                        // custom pane and object pane. Cancelling hides it and detaches the cancel
                        // button.
                        WaitPane waitPane = objectsListPane != null ? objectsListPane : customObjPane != null ? customObjPane : objectPane;
                        if (waitPane != null) {
                            waitPane.hideWait();
                            waitPane.getBtnReqCancel().setVisible(false);
                            waitPane.getBtnReqCancel().setOnAction(null);
                        }
                    }

                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        try {
                            // With autoPrint=true, a successful print ends handling; if printing
                            // fails, the file is shown as usual. .jrprint files open in a viewer
                            // sized as an A4 page in points: portrait when the portrait parameter
                            // is true, landscape otherwise. The file is deleted when the JVM
                            // exits.
                            File reportFile = getValue();
                            if (canDoAutoPrint(properties) && autoPrintFile(reportFile)) {
                                //Отчет отправлен на печать
                            } else if (reportFile != null && reportFile.exists()) {
                                if (reportFile.getPath().contains(".jrprint")) {
                                    //Просмотр отчета
                                    JasperViewer jasperViewer = new JasperViewer(reportFile.getAbsolutePath(), false, false);
                                    if(Boolean.parseBoolean((String) reportParams.get("portrait"))) {
                                        jasperViewer.setPreferredSize(new Dimension(595, 842));
                                    }else{
                                        jasperViewer.setPreferredSize(new Dimension(842, 595));
                                    }
                                    configureJasperViewer(jasperViewer);
                                    jasperViewer.setTitle(reportInfo.toString());
                                    jasperViewer.setVisible(true);
                                    jasperViewer.toFront();
                                    reportFile.deleteOnExit();
                                } else {
                                    // Other formats: on Windows the system's default application
                                    // opens the file. Otherwise, or if opening fails, a save
                                    // dialog suggests the report name plus the original extension,
                                    // e.g. Sales.xlsx, and the temporary file is deleted after a
                                    // successful copy.
                                    String ext = "";
                                    int pos = reportFile.getName().lastIndexOf(".");
                                    if (pos != -1) {
                                        ext = reportFile.getName().substring(pos);
                                    }
                                    boolean opened = false;
                                    String osName = System.getProperty("os.name");
                                    if (osName != null && !osName.isEmpty() && osName.contains("Windows") && Desktop.isDesktopSupported()) {
                                        Desktop desktop = Desktop.getDesktop();
                                        if (desktop.isSupported(Desktop.Action.OPEN)) {
                                            try {
                                                desktop.open(reportFile);
                                                opened = true;
                                            } catch (IOException e) {
                                                log.error("Error", e);
                                            }
                                        }
                                    }
                                    if (!opened) {
                                        //Сохранение отчета в файл
                                        Stage stage = new Stage();
                                        FileChooserUtil.setTitle(MessageUtil.getMessage("mainStageMessages", "selectFile"));
                                        FileChooserUtil.setInitialFileName(reportInfo.toString() + ext);
                                        File file = FileChooserUtil.showSaveDialog(stage);
                                        if (file != null) {
                                            try {
                                                Files.copy(reportFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                                if (!reportFile.delete()) {
                                                    log.error("Не удалось удалить файл отчета: " + reportFile.getPath());
                                                }
                                            } catch (IOException e) {
                                                log.error("Error", e);
                                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "createFileError"));
                                            }
                                        }
                                        stage.close();
                                    }
                                }
                            } else {
                                // A null or missing file means no report came back, and the user
                                // gets a generic warning.
                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "reportGenerateError"));
                                log.error("Файл отчета не получен!");
                            }

                        } catch (JRException e) {
                            log.error("Error", e);
                            Dialogs.showError(16, e);
                        }
                        // Runs after the viewer error handler as well, so a JRException does not
                        // leave the wait indicator showing.
                        WaitPane waitPane = objectsListPane != null ? objectsListPane : customObjPane != null ? customObjPane : objectPane;
                        if (waitPane != null) {
                            waitPane.hideWait();
                            waitPane.getBtnReqCancel().setVisible(false);
                            waitPane.getBtnReqCancel().setOnAction(null);
                        }
                    }

                    // Returns true only when the print service accepted the file. A missing or
                    // disconnected default printer shows its own warning, and any other error is
                    // only logged.
                    private boolean autoPrintFile(File reportFile) {
                        boolean successfullyPrint = false;

                        FilePrinterService printerService = FilePrinterService.getInstance();

                        try {

                            printerService.printJrpintfFile(reportFile);
                            successfullyPrint = true;

                        } catch (NoDefaultPrinterSetException e) {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "noDefaultSetPrinterError"));
                        } catch (NoConnectedDefaultPrinterException e) {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "noConnectedDefaultPrinter"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            log.error("Error while auto print file", e);
                        }

                        return successfullyPrint;
                    }

                    // True only when properties is non-null and autoPrint equals exactly true. A
                    // null map or a missing key gives false.
                    private boolean canDoAutoPrint(Map<String, String> properties) {
                        return Optional.ofNullable(properties)
                                .map(props -> props.get("autoPrint"))
                                .map(autoPrint -> autoPrint.equals("true")).orElse(false);
                    }

                    @Override
                    protected File call() {
                        reportRequestId = KaisaServer.createReportRequest(reportInfo.getReportID(), reportInfo.getReportFilename(), reportParams);
                        return KaisaServer.getReport(reportRequestId, this, reportInfo.getReportID()).orElse(null);
                    }

                    @Override
                    public boolean cancel(boolean mayInterruptIfRunning) {
                        // Stops server-side generation first when a request exists, then cancels
                        // the local task, which leads to cancelled() on the FX thread.
                        if(reportRequestId > 0L){
                            KaisaServer.stopGeneratingReport(reportRequestId);
                        }
                        boolean superResult = super.cancel(mayInterruptIfRunning);
                        return superResult;
                    }
                };
                // This Task is not a WaitPaneTask, so execute shows nothing extra. The view's wait
                // indicator is shown here directly, and its cancel button is bound to
                // task.cancel().
                execute(task);
                EventHandler<ActionEvent> cancelEvent = event -> task.cancel();
                WaitPane waitPane = objectsListPane != null ? objectsListPane : customObjPane != null ? customObjPane : objectPane;
                if (waitPane != null) {
                    waitPane.showWait();
                    waitPane.getBtnReqCancel().setVisible(true);
                    waitPane.getBtnReqCancel().setOnAction(cancelEvent);
                }
            }
        } catch (ScriptException scriptException) {
            // A ScriptException from the parameter script shows error 29. Any other failure while
            // preparing the report shows error 33.
            log.error("Error", scriptException);
            Dialogs.showError(29, scriptException);
        } catch (Exception exception) {
            log.error("Error", exception);
            Dialogs.showError(33, exception);
        }
    }

    /**
     * Walks the viewer's Swing tree (content pane's first child, then its first child, then the
     * toolbar). It replaces the save option whose description contains Single sheet XLS with
     * CustomJRSingleSheetXlsSaveContributor, built with the viewer's locale and resource bundle.
     * If any level is not of the expected class, nothing changes.
     */
    private static void configureJasperViewer(JasperViewer jasperViewer){

        JPanel jPanel = jasperViewer.getContentPane().getComponent(0) instanceof JPanel ? (JPanel)jasperViewer.getContentPane().getComponent(0) : null;
        JRViewer jrViewer = jPanel != null && jPanel.getComponent(0) instanceof JRViewer ? (JRViewer)jPanel.getComponent(0) : null;
        JRViewerToolbar toolbar = jrViewer != null && jrViewer.getComponent(0) instanceof JRViewerToolbar ? (JRViewerToolbar)jrViewer.getComponent(0) : null;

        if(toolbar != null) {
            JRSaveContributor[] saveContributors = toolbar.getSaveContributors();

            int index = -1;
            Locale locale = jasperViewer.getLocale();

            ResourceBundle rb = ResourceBundle.getBundle("net/sf/jasperreports/view/viewer",  locale);

            for(int i = 0;i < saveContributors.length;i++){
                JRSaveContributor saveContributor = saveContributors[i];
                if(saveContributor.getDescription().contains("Single sheet XLS")){
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                CustomJRSingleSheetXlsSaveContributor customJRSingleSheetXlsSaveContributor = new CustomJRSingleSheetXlsSaveContributor(locale, rb);
                saveContributors[index] = customJRSingleSheetXlsSaveContributor;
            }

            toolbar.setSaveContributors(saveContributors);
        }
    }

    /**
     * Создание параметров для формирования отчета
     */
    public static HashMap<String, Object> createReportParams(ReportInfo reportInfo, ObjType objType, Obj parentObj, List<Obj> selectedObjs,
                                                            List<SearchParam> searchParams, List<SortParam> sortParams) {
        // Shorthand for the full method with singleObject set to false.
        return createReportParams(reportInfo, objType, parentObj, selectedObjs, searchParams, sortParams, false);
    }

    /**
     * Создание параметров для формирования отчета
     */
    public static HashMap<String, Object> createReportParams(ReportInfo reportInfo, ObjType objType, Obj parentObj, List<Obj> selectedObjs,
                                                            List<SearchParam> searchParams, List<SortParam> sortParams, boolean singleObject) {
        // Report types 0, 1, 10, 11 and 12 get the object type, filters and selection. Every type
        // gets the user fields, and 10, 11 and 12 also get langId. A user must be logged in, since
        // getUser() is dereferenced below.
        HashMap<String, Object> reportParams = new HashMap<>();
        if (reportInfo.getReportType() == 0 || reportInfo.getReportType() == 1 || reportInfo.getReportType() == 11 || reportInfo.getReportType() == 10 || reportInfo.getReportType() == 12) {
            StringBuilder selectedIDs = new StringBuilder();
            reportParams.put("reportType", reportInfo.getReportType());
            if (objType != null && objType.getId() != null) {
                reportParams.put("objTypeID", objType.getId().toString());
            }
            if (parentObj != null) {
                Long objID = parentObj.getId();
                Long objTypeID = parentObj.getObjTypeId();
                Attribute attr = null;
                // Looks for an attribute of type 8 or 6 that links to the parent's object type,
                // and turns the parent into a search filter on that attribute. The break leaves
                // only the inner attribute loop, so when several blocks contain such an attribute,
                // the last block's match is used.
                if (objType != null) {
                    for (Block block : objType.getObjectBlocks()) {
                        for (Attribute attribute : block.getAttributes()) {
                            if ((attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6) &&
                                    attribute.getConnectedObjType() != null && objTypeID.equals(attribute.getConnectedObjType().getId())) {
                                attr = attribute;
                                break;
                            }
                        }
                    }
                    if (attr != null) {
                        // The filter uses the search condition stored under key 10 for the
                        // attribute's type; without one, no parent filter is added. The filter is
                        // appended to the searchParams list passed in, so that list must be
                        // non-null in this case.
                        HashMap<Long, SearchCondition> searchConditions = KaisaServer.getAllMetaData().getSearchConditions().get(attr.getAttributeType());
                        SearchCondition sc = null;
                        if (searchConditions != null) {
                            sc = searchConditions.get(10L);
                        }
                        if (sc != null) {
                            SearchParam sp = new SearchParam(1L, attr.getId(), sc.getId(), KaisaData.language.getId(), null, objID);
                            searchParams.add(sp);
                        }
                    }
                }
            }
            // Type 10 receives the SearchParam list object itself, and other types receive XML.
            // E.g. one parameter without id, attribute 12, condition 3 and value abc gives a
            // TSEARCHREQUEST with ID 1, IDATTRIBUTE 12, IDCONDITION 3, its own or the current
            // language, and VVALUE abc. Parameters without id are numbered 1, 2, 3 in order.
            if (searchParams != null && !searchParams.isEmpty()) {
                log.debug("Создание объекта XML-версии TSearchRequestList из поисковых параметров...");
                int searchRequestID = 1;
                StringBuilder sbXML = new StringBuilder();
                if (reportInfo.getReportType() == 10) {
                    log.debug("Передача searchParams серверной части");
                    reportParams.put("searchParams", searchParams);
                } else {
                    sbXML.append("<TSEARCHREQUESTLIST>");
                    for (SearchParam searchParam : searchParams) {
                        log.debug("Поисковой аттрибут: " + (searchParam.getAttributeId() != null ? searchParam.getAttributeId() : "Избранное")
                                + " условие: " + (searchParam.getSearchConditionId() != null ? searchParam.getSearchConditionId() : "Избранное")
                                + " значение: " + searchParam.getValue()
                        );
                        sbXML.append("<TSEARCHREQUEST>");
                        sbXML.append("<ID>");
                        sbXML.append(searchParam.getId() != null ? searchParam.getId().toString() : searchRequestID++);
                        sbXML.append("</ID>");
                        sbXML.append("<IDATTRIBUTE>");
                        sbXML.append(searchParam.getAttributeId() != null ? searchParam.getAttributeId().toString() : "-1");
                        sbXML.append("</IDATTRIBUTE>");
                        sbXML.append("<IDCONDITION>");
                        sbXML.append(searchParam.getSearchConditionId() != null ? searchParam.getSearchConditionId().toString() : "1");
                        sbXML.append("</IDCONDITION>");
                        sbXML.append("<IDLANGUAGE>");
                        sbXML.append(searchParam.getLanguageId() != null ? searchParam.getLanguageId().toString() : KaisaData.language.getId().toString());
                        sbXML.append("</IDLANGUAGE>");
                        sbXML.append("<VVALUE>");
                        // A dictionary id takes precedence over the plain value.
                        sbXML.append(searchParam.getDictionaryId() != null ? searchParam.getDictionaryId().toString() : searchParam.getValue());
                        sbXML.append("</VVALUE>");
                        sbXML.append("</TSEARCHREQUEST>");
                    }
                    sbXML.append("</TSEARCHREQUESTLIST>");
                    reportParams.put("searchParams", sbXML.toString());
                    log.debug("Создание XML-версии объекта TSearchRequestList завершено.");
                }
            } else {
                // A null or empty list is stored as an explicit null entry under searchParams.
                reportParams.put("searchParams", null);
                log.debug("Поисковые параметры пусты, объект TSearchRequestList = null.");
            }
            // Selected ids are joined with commas, e.g. objects 3 and 8 give 3,8, and no selection
            // gives 0. With singleObject set, objectId repeats the same text.
            for (Obj obj : selectedObjs) {
                if (selectedIDs.length() > 0) {
                    selectedIDs.append(",");
                }
                selectedIDs.append(obj.getId());
            }
            reportParams.put("selectedIDs", selectedIDs.toString().isEmpty() ? "0" : selectedIDs.toString());
            if (singleObject) {
                reportParams.put("objectId", selectedIDs.toString().isEmpty() ? "0" : selectedIDs.toString());
            }
            // Per-type pruning: 11 drops the filters, 10 drops the selection and adds sortParams,
            // and 12 drops both.
            if (reportInfo.getReportType() == 11) {
                reportParams.remove("searchParams");
            }
            if (reportInfo.getReportType() == 10) {
                reportParams.remove("selectedIDs");
                reportParams.put("sortParams", sortParams);
            }
            if (reportInfo.getReportType() == 12) {
                reportParams.remove("searchParams");
                reportParams.remove("selectedIDs");
            }
        }
        // User id, login and display name are added for every report type, including types outside
        // the branch above.
        reportParams.put("userID", getUser().getId().toString());
        reportParams.put("userLogin", getUser().getLogin());
        reportParams.put("userName", getUser().toString());
        if (reportInfo.getReportType() == 11 || reportInfo.getReportType() == 10 || reportInfo.getReportType() == 12) {
            reportParams.put("langId", KaisaData.language.getId().toString());
            // Type 10 with a known object type also gets the default list view id, when one is
            // set, and the type's list mode.
            if (reportInfo.getReportType() == 10 && objType != null && objType.getId() != null) {
                if (objType.getOtViewListDefault() != null) {
                    reportParams.put("objTypeViewID", String.valueOf(objType.getOtViewListDefault()));
                }
                reportParams.put("listMode", objType.getListMode());
            }
        }
        return reportParams;
    }

    /**
     * Отображение диалога настройки значений по умолчанию при создании объекта
     */
    public static void showDefaultValues(ObjType objType) {
        // Opens the default-values editor for the given object type and blocks until it closes.
        try {
            WindowData window =
                    new WindowBuilder("/fxml/defaultValues.fxml", MessageUtil.getMessage("defaultValuesStageMessages", "title"))
                            .build();
            DefaultValuesController defaultValuesController = window.getController();
            defaultValuesController.init(objType);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Очистка значений по умолчанию
     */
    public static void clearDefaultValues(Long objTypeID) {
        // Blanks the per-language keys objTypeID:languageID and the plain objTypeID key. E.g. type
        // 15 with languages 1 and 2 clears 15:1, 15:2 and 15. Entries are set to empty strings
        // rather than removed, and an information dialog follows.
        for (Long languageID : KaisaServer.getLanguages().keySet()) {
            SettingsUtil.putUserDataProperty("object_attribute_value", objTypeID.toString() + ":" + languageID, "");
        }
        SettingsUtil.putUserDataProperty("object_attribute_value", objTypeID.toString(), "");
        Dialogs.showInfo(MessageUtil.getMessage("dialogStageMessages", "titleInformation"), MessageUtil.getMessage("defaultValuesStageMessages", "clearMessage"));
    }

    /**
     * Список сохраненных параметров отчета
     */
    public static void saveReportParams(Long id, HashMap<String, Object> reportParams) {
        // Kept in memory for this run only, keyed by id. A second save with the same id replaces
        // the first.
        reportParamsMap.put(id, reportParams);
    }

    /**
     * Получение сохраненных параметров отчета
     */
    public static HashMap<String, Object> getReportParams(Long id) {
        return reportParamsMap.get(id);
    }

    /**
     * Список сохранения данных документа для отправки на сервер
     */
    public static void saveDraftData(String fileName, String name) {
        // Loads the map if needed, adds or replaces the entry for the file name, and rewrites the
        // whole draft file.
        loadDraftData().put(fileName, name);
        saveDraftDataToFile();
    }

    /**
     * Удаление данных документа
     */
    public static void deleteDraftData(String fileName) {
        loadDraftData().remove(fileName);
        saveDraftDataToFile();
    }

    /**
     * Получение сохраненных данных документа для отправки на сервер
     */
    public static Map<String, String> loadDraftData() {
        // On the first call, reads draft/<server title>_<login>_draft_data.dat and caches the map.
        // The empty map is assigned before reading, so after a read failure it stays cached and
        // the next save overwrites the file with it. Error dialogs go through runLater, so this
        // can be called from worker threads.
        if (draftData == null) {
            draftData = new HashMap<>();
            File file = new File(new File("draft"), StringUtils.replaceFileName(serverParam.getTitle() + "_" + serverParam.getLogin() + "_draft_data.dat"));
            if (file.exists()) {
                try (
                        FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis);) {
                    draftData = (HashMap<String, String>) ois.readObject();
                } catch (IOException | ClassNotFoundException loadError) {
                    log.error("Error", loadError);
                    Platform.runLater(() -> Dialogs.showError(23, loadError));
                }
            }
        }
        return draftData;
    }

    /**
     * Сохранение данных документа
     */
    private static void saveDraftDataToFile() {
        // Creates the draft folder if it is missing, then serializes the complete cached map.
        // Folder and write failures show different errors, 24 and 22, on the FX thread.
        try {
            File folder = new File("draft");
            if (!folder.exists()) {
                Files.createDirectory(folder.toPath());
            }
            File file = new File(folder, StringUtils.replaceFileName(serverParam.getTitle() + "_" + serverParam.getLogin() + "_draft_data.dat"));
            try (
                    FileOutputStream fos = new FileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);) {
                oos.writeObject(loadDraftData());
            } catch (IOException saveError) {
                log.error("Error", saveError);
                Platform.runLater(() -> Dialogs.showError(22, saveError));
            }
        } catch (IOException folderError) {
            log.error("Error", folderError);
            Platform.runLater(() -> Dialogs.showError(24, folderError));
        }
    }

    public static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (Exception e) {
        }
    }

    public static boolean isChangePassword() {
        return changePassword;
    }

    /**
     * Lets other code clear or set the flag that userLogging raises on a -2 answer.
     */
    public static void setChangePassword(boolean changePassword) {
        Loader.changePassword = changePassword;
    }

    /**
     * Adds a certificate to the cacerts file of the running Java installation. The store is loaded
     * with its standard password, the X.509 certificate is parsed from certIn, and the file is
     * rewritten only when no entry holds an equal certificate. certIn is closed here, so the
     * caller hands over the stream. Parse, load or write errors, such as no write access to the
     * Java directory, go to the caller.
     */
    public static void addCertToLocalStore(InputStream certIn, String alias) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException{
        String trustStore = System.getProperty("java.home") + File.separator + "lib"
                + File.separator + "security" + File.separator + "cacerts";

        File file = new File(trustStore);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream localCertIn = new FileInputStream(file);

        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(localCertIn, "changeit".toCharArray());
        localCertIn.close();

        Certificate cert = cf.generateCertificate(certIn);
        certIn.close();

        // getCertificateAlias matches by certificate content, so an existing copy under any alias
        // counts. The alias given here is not checked.
        if(keystore.getCertificateAlias(cert) != null){
            log.info("Сертификат уже существует в хранилище");
        }else {
            keystore.setCertificateEntry(alias, cert);

            OutputStream out = new FileOutputStream(file);
            keystore.store(out, "changeit".toCharArray());

            log.info("Сертификат добавлен");

            out.close();
        }

    }

    /**
     * Reads the bundled certificate resource from the classpath and imports it under a fixed
     * alias. A missing resource or any import error is logged, and startup continues.
     */
    private void loadKasperskyCert(){
        InputStream certIn = getClass().getClassLoader().getResourceAsStream("kaspersky.crt");

        if(certIn == null){
            log.error("Сертификат не найден.");
            return;
        }

        try {

            addCertToLocalStore(certIn, "kaspersky_cert");

        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            log.error("Не удалось загрузить сертификат Касперского", e);
        }

    }

    /**
     * Reflects the check made in checkFunctionsPresence during startup; false before that task has
     * run.
     */
    public static boolean isJsonExportFunctionPresent(){
        return jsonExportFunctionPresent;
    }

    public static boolean isJsonImportFunctionPresent(){
        return jsonImportFunctionPresent;
    }
}

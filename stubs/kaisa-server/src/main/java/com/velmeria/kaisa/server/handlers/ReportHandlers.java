// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.server.DataStore;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.AsynchronousFillHandle;
import net.sf.jasperreports.engine.fill.AsynchronousFilllListener;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Отчёты JasperReports (версия клиента 6.21.5): GETREPORTLIST (список из data: ключ "reports" - [ReportInfo]),
 * GETREPORTPARAMETRS (скрипт параметров reports/&lt;reportFilename&gt;.js), GETREPORT (JasperPrint, заполненный по
 * шаблону reports/&lt;reportFilename&gt;.jrxml объектами и параметрами клиента), STOP_GENERATE_REPORT.
 * <p>
 * Данные отчёта - объекты типа objTypeID: выбранные (selectedIDs) или, если не выбраны, объекты списка, из которого
 * отчёт запущен (условия поиска searchParams и список избранного).
 * Поля шаблона - системные имена атрибутов (значения строкой; у атрибутов группы - значения строк через перевод строки)
 * и ID. Отчёт с reportID 0 (конструктор, "Карточка объекта") строится по атрибутам из параметра attributes:
 * карточкой (verticalView) или таблицей (builder_card.jrxml, builder_table.jrxml); portrait - ориентация листа.
 */
public class ReportHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(ReportHandlers.class);

    private DataStore store;
    private ObjectStore objects;
    private RequestDispatcher dispatcher;
    private List<ReportInfo> reports;
    // скомпилированные шаблоны: имя и ориентация -> отчёт
    private final Map<String, JasperReport> compiled = new ConcurrentHashMap<>();
    // идущие заполнения: сессия и номер запроса GETREPORT -> заполнение
    private final Map<String, AsynchronousFillHandle> running = new ConcurrentHashMap<>();

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        store = context.getStore();
        objects = ObjectStore.of(store);
        this.dispatcher = dispatcher;
        reports = store.read("reports", new TypeToken<ArrayList<ReportInfo>>() {}.getType());

        // [User, languageID, objTypeID, reportType]: типы отчётов - как их отбирает KaisaServer.getReportList
        dispatcher.register(RequestType.GETREPORTLIST, request -> {
            Long objTypeId = request.number(2);
            int reportType = request.param(3, Integer.class);
            List<Integer> types = reportType == 0 ? Arrays.asList(0, 1, 10, 11) : reportType == 1 ? Arrays.asList(1, 11) : Arrays.asList(2, 12);
            return reports.stream()
                    .filter(report -> types.contains(report.getReportType()))
                    .filter(report -> reportType == 2 || java.util.Objects.equals(objTypeId, report.getObjTypeID()))
                    .collect(Collectors.toCollection(ArrayList::new));
        });
        // [reportID, reportFilename, login]: скрипт, задающий параметры отчёта (его выполняет клиент)
        dispatcher.register(RequestType.GETREPORTPARAMETRS, request -> {
            try (InputStream in = resource(request.string(1) + ".js")) {
                return in.readAllBytes();
            }
        });
        dispatcher.register(RequestType.GETREPORT, this::getReport);
        // [номер запроса GETREPORT]
        dispatcher.register(RequestType.STOP_GENERATE_REPORT, request -> {
            AsynchronousFillHandle handle = running.get(request.getSession().getId() + ":" + request.number(0));
            if (handle == null) {
                return Boolean.FALSE;
            }
            handle.cancellFill();
            return Boolean.TRUE;
        });
    }

    private static InputStream resource(String name) throws Exception {
        InputStream in = ReportHandlers.class.getClassLoader().getResourceAsStream("reports/" + name);
        if (in == null) {
            throw new Exception("Шаблона отчета " + name + " нет");
        }
        return in;
    }

    /**
     * GETREPORT [reportID, reportFilename, параметры (HashMap), номер запроса]: {".jrprint": JasperPrint (JRSaver)}
     */
    @SuppressWarnings("unchecked")
    private Object getReport(Request request) throws Exception {
        Long reportId = request.number(0);
        Map<String, Object> params = new HashMap<>(request.param(2, HashMap.class));
        String objTypeId = (String) params.get("objTypeID");
        // общий отчёт (меню "Отчёты") приходит без типа: объекты - типа из описания отчёта
        Long reportTypeId = reports.stream().filter(info -> reportId.equals(info.getReportID()))
                .map(ReportInfo::getObjTypeID).findFirst().orElse(null);
        ObjType objType = StringUtils.isNotEmpty(objTypeId) ? store.objType(Long.valueOf(objTypeId))
                : reportTypeId != null ? store.objType(reportTypeId) : null;
        List<Obj> objects = objects(request, objType, params);
        JasperReport report;
        List<Map<String, ?>> rows;
        if (reportId == 0) {
            boolean vertical = Boolean.parseBoolean((String) params.get("verticalView"));
            report = compile(vertical ? "builder_card" : "builder_table", !"false".equals(params.get("portrait")));
            rows = builderRows(objType, objects, (String) params.get("attributes"),
                    vertical && Boolean.parseBoolean((String) params.get("showNotEmpty")));
            if (StringUtils.isEmpty((String) params.get("titleText")) && objType != null) {
                params.put("titleText", objType.getLangValues().get(1L));
            }
        } else {
            report = compile(request.string(1), true);
            rows = objects.stream().map(obj -> fields(objType, obj)).collect(Collectors.toList());
        }
        String key = request.getSession().getId() + ":" + request.getContent().getRequestID();
        AsynchronousFillHandle handle = AsynchronousFillHandle.createHandle(report, params, new JRMapCollectionDataSource(rows));
        CompletableFuture<JasperPrint> result = new CompletableFuture<>();
        handle.addListener(new AsynchronousFilllListener() {
            @Override
            public void reportFinished(JasperPrint print) {
                result.complete(print);
            }

            @Override
            public void reportCancelled() {
                result.completeExceptionally(new Exception("Формирование отчета остановлено"));
            }

            @Override
            public void reportFillError(Throwable t) {
                result.completeExceptionally(t);
            }
        });
        running.put(key, handle);
        try {
            handle.startFill();
            JasperPrint print;
            try {
                print = result.get();
            } catch (java.util.concurrent.ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JRSaver.saveObject(print, out);
            HashMap<String, byte[]> file = new HashMap<>();
            file.put(".jrprint", out.toByteArray());
            log.info("Отчет " + reportId + " (" + request.string(1) + "): объектов " + objects.size() + ", страниц " + print.getPages().size());
            return file;
        } finally {
            running.remove(key);
        }
    }

    /**
     * Шаблон reports/name.jrxml, скомпилированный; portrait = false - альбомный лист
     */
    private JasperReport compile(String name, boolean portrait) throws Exception {
        String key = name + (portrait ? "" : ":landscape");
        JasperReport report = compiled.get(key);
        if (report == null) {
            try (InputStream in = resource(name + ".jrxml")) {
                JasperDesign design = JRXmlLoader.load(in);
                if (!portrait && design.getOrientationValue() == OrientationEnum.PORTRAIT) {
                    int width = design.getPageWidth();
                    int columnWidth = design.getColumnWidth();
                    design.setOrientation(OrientationEnum.LANDSCAPE);
                    design.setPageWidth(design.getPageHeight());
                    design.setPageHeight(width);
                    design.setColumnWidth(design.getPageWidth() - design.getLeftMargin() - design.getRightMargin());
                    // элементы заголовка и подвала, доходящие до правого края, - до нового края
                    for (JRBand band : new JRBand[]{design.getTitle(), design.getPageFooter()}) {
                        for (JRElement element : band != null ? band.getElements() : new JRElement[0]) {
                            if (element.getX() + element.getWidth() == columnWidth) {
                                ((JRDesignElement) element).setWidth(element.getWidth() + design.getColumnWidth() - columnWidth);
                            }
                        }
                    }
                }
                report = JasperCompileManager.compileReport(design);
            }
            compiled.put(key, report);
        }
        return report;
    }

    /**
     * Объекты отчёта: выбранные (selectedIDs, id через запятую) или объекты типа, подходящие под условия списка
     * (searchParams - XML TSEARCHREQUESTLIST, у отчёта типа 10 - [SearchParam]), в его сортировке (sortParams);
     * условие без атрибута - список избранного (IDATTRIBUTE -1): только его объекты, как их отдаёт FAVORITEGETOBJECTLIST
     */
    @SuppressWarnings("unchecked")
    private List<Obj> objects(Request request, ObjType objType, Map<String, Object> params) throws Exception {
        String selectedIds = (String) params.get("selectedIDs");
        if (StringUtils.isNotEmpty(selectedIds) && !"0".equals(selectedIds)) {
            return Arrays.stream(selectedIds.split(","))
                    .map(id -> store.getObjects().get(Long.valueOf(id.trim())))
                    .filter(java.util.Objects::nonNull)
                    .collect(Collectors.toList());
        }
        if (objType == null) {
            return new ArrayList<>();
        }
        Object sent = params.get("searchParams");
        List<SearchParam> searchParams = sent instanceof String ? searchParams((String) sent)
                : sent != null ? (List<SearchParam>) sent : new ArrayList<>();
        SearchParamCollection conditions = new SearchParamCollection();
        searchParams.stream().filter(param -> param.getAttributeId() != null).forEach(conditions::addSearchParam);
        List<Obj> found = objects.select(objType, conditions, (List<SortParam>) params.get("sortParams"), null);
        for (SearchParam param : searchParams) {
            if (param.getAttributeId() == null) {
                List<Long> ids = favoriteIds(request, param.getDictionaryId());
                found.removeIf(obj -> !ids.contains(obj.getId()));
            }
        }
        return found;
    }

    /**
     * Условия поиска из XML TSEARCHREQUESTLIST (Loader.createReportParams): IDATTRIBUTE -1 - список избранного, id в VVALUE;
     * у условия по справочнику VVALUE - id значения
     */
    private static List<SearchParam> searchParams(String xml) {
        List<SearchParam> params = new ArrayList<>();
        NodeList nodes = XMLWorker.getDocumentFromString(xml).getElementsByTagName("TSEARCHREQUEST");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Long attributeId = Long.valueOf(text(element, "IDATTRIBUTE"));
            String value = text(element, "VVALUE");
            params.add(attributeId == -1 ? new SearchParam(null, null, null, null, null, Long.valueOf(value))
                    : new SearchParam(null, attributeId, Long.valueOf(text(element, "IDCONDITION")),
                    Long.valueOf(text(element, "IDLANGUAGE")), value, null));
        }
        return params;
    }

    /**
     * id объектов списка избранного: ответ FAVORITEGETOBJECTLIST [User, Language, id списка] (всё)
     */
    @SuppressWarnings("unchecked")
    private List<Long> favoriteIds(Request request, Long favoriteId) throws Exception {
        RequestContent response = dispatcher.dispatch(new Request(new RequestContent(RequestType.FAVORITEGETOBJECTLIST,
                new ArrayList<>(Arrays.asList(null, null, favoriteId)), null), request.getSession()));
        if (response.getMessage() != null) {
            throw new Exception(response.getMessage());
        }
        return ((List<Obj>) response.getResponseData()).stream().map(Obj::getId).collect(Collectors.toList());
    }

    /**
     * Поля объекта для шаблона: ID и значения атрибутов по системным именам
     */
    private Map<String, ?> fields(ObjType objType, Obj obj) {
        Map<String, Object> row = new HashMap<>();
        row.put("ID", obj.getId());
        for (Attribute attribute : objType.getAllAttributes()) {
            row.putIfAbsent(attribute.getSystemName(), value(obj, attribute));
        }
        return row;
    }

    /**
     * Строки отчёта конструктора: объект, атрибут и значение (attributes - XML &lt;attribute&gt;&lt;id&gt;, &lt;title&gt; ...);
     * ключи объекта и атрибута с номером для порядка строк и столбцов таблицы
     */
    private List<Map<String, ?>> builderRows(ObjType objType, List<Obj> objects, String attributesXml, boolean notEmpty) {
        List<Attribute> attributes = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        if (objType != null && StringUtils.isNotEmpty(attributesXml)) {
            Document document = XMLWorker.getDocumentFromString("<root>" + attributesXml + "</root>");
            NodeList nodes = document.getElementsByTagName("attribute");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                Attribute attribute = objType.getAttributeById(Long.valueOf(text(element, "id")));
                if (attribute != null) {
                    attributes.add(attribute);
                    String title = text(element, "title");
                    titles.add(StringUtils.isNotEmpty(title) && !"null".equals(title) ? title : attribute.getLangValues().get(1L));
                }
            }
        }
        List<Map<String, ?>> rows = new ArrayList<>();
        for (int o = 0; o < objects.size(); o++) {
            Obj obj = objects.get(o);
            String objectTitle = obj.getName() != null ? obj.getName() : String.valueOf(obj.getId());
            for (int a = 0; a < attributes.size(); a++) {
                String value = value(obj, attributes.get(a));
                if (notEmpty && StringUtils.isEmpty(value)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("objectId", obj.getId());
                row.put("objectTitle", objectTitle);
                row.put("objectKey", String.format("%06d", o) + objectTitle);
                row.put("attributeTitle", titles.get(a));
                row.put("attributeKey", String.format("%03d", a) + titles.get(a));
                row.put("value", value);
                rows.add(row);
            }
        }
        return rows;
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    /**
     * Значение атрибута строкой (ObjectStore.text; ссылка - вычисленная, ObjectStore.value); атрибут группы -
     * значения строк через перевод строки; у файла - имя без знака подписи
     */
    private String value(Obj obj, Attribute attribute) {
        String text = attribute.getGroup() == null ? ObjectStore.text(objects.value(obj, attribute, null))
                : objects.rows(obj, attribute.getGroup().getId(), 1, Integer.MAX_VALUE).stream()
                .map(row -> ObjectStore.text(row.getAttributeValues().get(attribute.getId())))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining("\n"));
        return attribute.getAttributeType() == Attribute.TYPE_FILE || attribute.getAttributeType() == Attribute.TYPE_IMAGE
                ? StringUtils.removeStart(text, FileStore.SIGNED) : text;
    }
}

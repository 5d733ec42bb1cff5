/*
 * Builds reports on the test server through the calls Loader.showReport makes. The list report
 * whose file name is "documents" is found for object type 3 and gets parameters from
 * Loader.createReportParams. The server-supplied parameter script runs in Nashorn over those
 * parameters, and the report is then requested. report sends the request, waits for the result
 * file and loads it as a JasperPrint. texts flattens every text element of every page into one
 * list, so assertions test for whole strings. The second test checks that a search filter limits
 * the list report to the found objects.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.AnalyticOperation;
import com.velmeria.kaisa.desktopClient.model.ComboItem;
import com.velmeria.kaisa.desktopClient.ui.controllers.ObjectListReportParamsController;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import javafx.concurrent.Task;

import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Отчёты (работы 39, 40) через вызовы Loader.showReport: список отчётов типа "Документы", скрипт параметров
 * (Nashorn), запрос GETREPORT и ответ JasperPrint; "Карточка объекта" - отчёт конструктора по всем атрибутам.
 */
public class ReportJobsTest extends ServerTestBase {
    /**
     * Object type id passed to getObjType, getReportList and the card ReportInfo.
     */
    private static final long DOCUMENT = 3L;

    /**
     * A Task whose call does nothing and returns null, shared by every getReport call that needs a
     * Task argument.
     */
    private static final Task<Void> TASK = new Task<Void>() {
        @Override
        protected Void call() {
            return null;
        }
    };

    @Test
    public void serverReportAndObjectCard() throws Exception {
        ObjType objType = KaisaServer.getObjType(DOCUMENT);
        // get() throws if the server lists no report with file name "documents", failing the test.
        ReportInfo documents = KaisaServer.getReportList(Loader.getUser(), KaisaData.language.getId(), DOCUMENT, 0).stream()
                .filter(report -> "documents".equals(report.getReportFilename())).findFirst().get();

        // Parameters for the list report with no selected objects and no search parameters.
        HashMap<String, Object> params = Loader.createReportParams(documents, objType, null, new ArrayList<>(), new ArrayList<>(), null);
        File script = KaisaServer.getReportParametrs(documents.getReportID(), documents.getReportFilename(), LOGIN);
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        // The script sees the parameter map as reportParams, and this same map is sent with the
        // request afterwards, so any entries the script puts in it go to the server.
        engine.put("reportParams", params);
        try (Reader reader = new FileReader(script, java.nio.charset.StandardCharsets.UTF_8)) {
            assertEquals(Boolean.TRUE, engine.eval(reader));
        }
        List<String> texts = texts(report(documents, params));
        assertTrue(texts.contains("Список документов"));
        assertTrue(texts.contains("О проведении инвентаризации"));
        assertTrue(texts.contains("Иванов Иван Иванович"));

        // "Карточка объекта": параметры, как их задаёт Loader.showReport для num = -2
        Obj obj = KaisaServer.getObject(3001L, null);
        ReportInfo card = new ReportInfo(0L, DOCUMENT, null, 1, -2, new HashMap<>());
        // Passes the single loaded object as the selection and the extra trailing true argument of
        // createReportParams.
        params = Loader.createReportParams(card, objType, null, Collections.singletonList(obj), new ArrayList<>(), null, true);
        // The attributes parameter wraps the XML from addAllAttribute, built with a "no" analytic
        // operation and ASC order, in an attributes element.
        params.put("attributes", "<attributes>" + ObjectListReportParamsController.addAllAttribute(objType,
                new AnalyticOperation("no", "no"), new ComboItem("ASC", "ASC")) + "</attributes>");
        params.put("portrait", "true");
        params.put("verticalView", "true");
        params.put("showNotEmpty", "true");
        texts = texts(report(card, params));
        assertTrue(texts.contains("О проведении инвентаризации"));
        assertTrue(texts.contains("15.02.2024"));
    }

    @Test
    public void listReportHasOnlyFoundObjects() throws Exception {
        ObjType objType = KaisaServer.getObjType(DOCUMENT);
        ReportInfo documents = KaisaServer.getReportList(Loader.getUser(), KaisaData.language.getId(), DOCUMENT, 0).stream()
                .filter(report -> "documents".equals(report.getReportFilename())).findFirst().get();
        // список, найденный по виду документа "Письмо", строки не выбраны
        SearchParamCollection search = new SearchParamCollection();
        // One search parameter on attribute 305 with condition 10 and dictionary value 2002 and no
        // text value.
        search.addSearchParam(new SearchParam(null, 305L, 10L, KaisaData.language.getId(), null, 2002L));
        // Page 1 with Integer.MAX_VALUE rows fetches every match in one call.
        List<String> found = KaisaServer.getObjectsList(objType, 1, Integer.MAX_VALUE, search, null).stream().map(Obj::getName).collect(Collectors.toList());
        List<String> all = KaisaServer.getObjectsList(objType, 1, Integer.MAX_VALUE, null, null).stream().map(Obj::getName).collect(Collectors.toList());
        // The filter must be neither empty nor match everything, otherwise the comparison below
        // could not tell filtered output from unfiltered output.
        assertTrue(found.size() > 0 && found.size() < all.size());

        List<String> texts = texts(report(documents, Loader.createReportParams(documents, objType, null, new ArrayList<>(), search.getSearchParams(), null)));
        // Keeps, in full-list order, the names that appear as report text, and these must equal
        // the found list; with all = [A, B, C] and found = [A, C], a report showing A and C gives
        // [A, C]. The comparison assumes both server lists share the same order.
        assertEquals(found, all.stream().filter(texts::contains).collect(Collectors.toList()));
    }

    private static JasperPrint report(ReportInfo report, HashMap<String, Object> params) throws Exception {
        // The returned request id is what getReport polls for; get() blocks until the file is
        // available.
        Long requestId = KaisaServer.createReportRequest(report.getReportID(), report.getReportFilename(), params);
        File file = KaisaServer.getReport(requestId, TASK, report.getReportID()).get();
        // The server must answer with a filled JasperPrint saved as .jrprint, which JRLoader can
        // deserialize.
        assertTrue(file.getName().endsWith(".jrprint"));
        return (JasperPrint) JRLoader.loadObject(file);
    }

    private static List<String> texts(JasperPrint print) {
        // Collects getFullText of every JRPrintText element, page by page in element order; other
        // element kinds are skipped.
        return print.getPages().stream()
                .flatMap(page -> page.getElements().stream())
                .filter(element -> element instanceof JRPrintText)
                .map(element -> ((JRPrintText) element).getFullText())
                .collect(Collectors.toList());
    }
}

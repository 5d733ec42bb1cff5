/*
 * Checks that an XLS import keeps going past a blank row. The test writes a two-sheet workbook
 * holding two uniquely named inventory objects with a missing row between them. It then opens the
 * import window through its controller on the FX thread and polls the controller's log until the
 * report path appears. Finally it asks the server whether each name was saved exactly once. The
 * count helper and the test share only the object type and the NAME attribute looked up at the
 * start.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Импорт объектов из XLS (ObjectsListPane.importXLS): файл по шаблону CreateImportXLSTemplateController.doSave */
public class ImportXLSJobsTest extends ServerTestBase {

    /**
     * Builds one search parameter for the given attribute and name in the current data language,
     * then returns the size of the first result page (page 1, at most 100 objects).
     */
    private static int count(ObjType type, Attribute attribute, String name) throws Exception {
        SearchParamCollection params = new SearchParamCollection();
        params.addSearchParam(new SearchParam(null, attribute.getId(), 12L, KaisaData.language.getId(), name, null));
        return KaisaServer.getObjectsList(type, 1, 100, params, null).size();
    }

    @Test
    public void lastObjectAfterBlankRowImported() throws Exception {
        ObjType type = KaisaServer.getObjectTypeBySystemName("INVENTORIES");
        Attribute name = type.getAttributeBySystemName("NAME");
        // UUID suffixes make the exact-one assertions independent of objects left on the server by
        // earlier runs.
        String first = "Опись " + UUID.randomUUID(), second = "Опись " + UUID.randomUUID();
        // A fresh temp directory is used because the test expects the report as import_report.xls
        // in the same parent directory as the imported file.
        File file = new File(Files.createTempDirectory("importXLS").toFile(), "import.xls");
        try (Workbook wb = new HSSFWorkbook(); FileOutputStream fos = new FileOutputStream(file)) {
            Sheet data = wb.createSheet("Данные");
            Sheet template = wb.createSheet("Шаблон");
            // The template sheet carries a marker in A1, and row 1 describes the one attribute:
            // display name in column 0, system name in column 3, id in column 4.
            template.createRow(0).createCell(0).setCellValue("kaisaTemplate");
            Row attr = template.createRow(1);
            attr.createCell(0).setCellValue(ObjTypeUtil.getAttributeName(name));
            attr.createCell(3).setCellValue(name.getSystemName());
            attr.createCell(4).setCellValue(name.getId());
            Row header = data.createRow(0);
            header.createCell(0).setCellValue("№");
            header.createCell(1).setCellValue(ObjTypeUtil.getAttributeName(name));
            // объект 1, пустая (отсутствующая) строка, объект 2
            Row row = data.createRow(1);
            row.createCell(0).setCellValue(1);
            row.createCell(1).setCellValue(first);
            // Row index 2 is never created, so the data sheet has a gap, and the second object
            // sits after it at index 3.
            row = data.createRow(3);
            row.createCell(0).setCellValue(2);
            row.createCell(1).setCellValue(second);
            wb.write(fos);
        }

        // окно, как его открывает ObjectsListPane.importXLS (без родителя и списка)
        ImportXLSController controller = onFx(() -> {
            WindowData window = new WindowBuilder("/fxml/importXLS.fxml", "Импорт").build();
            ImportXLSController c = window.getController();
            c.init(window.getStage(), null, type, file, null);
            // The button is fired inside the same FX call, so the import starts right after init
            // and the controller is returned for polling.
            c.btnImport.fire();
            return c;
        });
        // The report path is built from the imported file's directory; its appearance in the log
        // is taken as the sign that the import has finished.
        String report = new File(file.getParent(), "import_report.xls").getPath();
        // Polls up to 600 times at 100 ms, about 60 seconds, reading the log on the FX thread each
        // time.
        for (int i = 0; i < 600 && !onFx(() -> controller.taLog.getText().contains(report)); i++) {
            Thread.sleep(100);
        }
        // The log text serves as the assertion message, so a timed-out wait shows what the import
        // wrote.
        assertTrue(onFx(() -> controller.taLog.getText()), onFx(() -> controller.taLog.getText().contains(report)));
        assertEquals(1, count(type, name, first));
        // An import that stopped at the blank row would fail here with a count of 0 for the second
        // name.
        assertEquals(1, count(type, name, second));
    }
}

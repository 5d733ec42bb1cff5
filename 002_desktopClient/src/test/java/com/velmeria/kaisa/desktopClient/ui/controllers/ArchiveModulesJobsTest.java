/*
 * Runs archive-processing actions end to end against the test server. Each test creates objects
 * with random names so repeated runs do not collide, then calls a server action whose first
 * command must be an advance dialog. It opens that dialog's controller, presses its button inside
 * onFx, and polls the server until the expected data appears. Helpers look up types and attribute
 * ids by system name, build and save objects, search on one attribute and flatten a node tree.
 * await repeats a check every 100 ms for up to 600 attempts, about a minute.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.fillTranscript.FillTranscriptController;
import com.velmeria.kaisa.desktopClient.ui.controllers.importpst.ImportPSTController;
import com.velmeria.kaisa.desktopClient.ui.controllers.importpst.model.PSTFolderData;
import com.velmeria.kaisa.desktopClient.ui.controllers.ner.NerSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ner.NerSettingsPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.ner.NerTextCheckingController;
import com.velmeria.kaisa.desktopClient.ui.controllers.processPDF.ProcessAttachedPDFController;
import com.velmeria.kaisa.desktopClient.ui.controllers.processPDF.ProcessPDFController;
import com.velmeria.kaisa.desktopClient.ui.controllers.processPDF.UpdatePDFPageController;
import com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks.SelectPageBlocksController;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Модули архива (работы 56-60): действие сервера отвечает командой 6, её окно (контроллер клиента) строится
 * и работает, как после CommandService.showAdvanceDialog; результат проверяется на сервере.
 * testPST.pst - тестовый файл Apache Tika (tika-parsers 1.28.5, test-documents, лицензия Apache 2.0).
 */
public class ArchiveModulesJobsTest extends ServerTestBase {

    private static ObjType type(String systemName) {
        return KaisaServer.getObjectTypeBySystemName(systemName);
    }

    /**
     * Attribute id looked up by system name within the given type.
     */
    private static Long id(ObjType type, String attribute) {
        return type.getAttributeBySystemName(attribute).getId();
    }

    /**
     * Values alternate attribute system name and value, so newObj(t, "NAME", "x", "UNITNUM", "y")
     * sets two attributes; an odd count ends in ArrayIndexOutOfBoundsException and a non-String
     * name in ClassCastException. The null id makes it a new object.
     */
    private static Obj newObj(ObjType type, Object... values) {
        Obj obj = new Obj(null, null, KaisaData.language.getId(), type.getId(), true);
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue(id(type, (String) values[i]), values[i + 1]);
        }
        return obj;
    }

    /**
     * Fails the test unless the server reports success; callers use getResult as the new object's
     * id.
     */
    private static Result save(Obj obj) throws Exception {
        Result result = KaisaServer.saveObject(obj);
        assertTrue(result.isSuccess());
        return result;
    }

    /**
     * Searches on one attribute with the given condition code and either a text value or a
     * dictionary id, returning page 1 with up to 100 objects.
     */
    private static List<Obj> find(ObjType type, String attribute, long condition, String value, Long dictionaryId) throws Exception {
        SearchParamCollection params = new SearchParamCollection();
        params.addSearchParam(new SearchParam(null, id(type, attribute), condition, KaisaData.language.getId(), value, dictionaryId));
        return KaisaServer.getObjectsList(type, 1, 100, params, null);
    }

    /** Действие сервера: команда 6 с окном dialog */
    private static Command action(String name, String dialog, Long objectId, Long objectTypeId) throws Exception {
        // objectId is optional, but objectTypeId is always put, so a null type id throws
        // NullPointerException here.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (objectId != null) {
            values.put("objectId", objectId.toString());
        }
        values.put("objectTypeId", objectTypeId.toString());
        // Only the first returned command is checked, and it must be a show-advance-dialog command
        // naming the expected window.
        Command command = KaisaServer.processAction(name, values, null, false).getCommands().get(0);
        assertEquals(Command.SHOW_ADVANCE_DIALOG, command.getType());
        assertEquals(dialog, command.getDialogSystemName());
        return command;
    }

    /** Окно команды 6, как его строит CommandService.showAdvanceDialog (без ожидания закрытия) */
    private static <T extends AdvancePaneController> T open(Command command) throws Exception {
        // T is inferred from the caller's variable, so if the dialog's controller is another class
        // the caller fails with ClassCastException on assignment. The window is built from
        // /fxml/advancepane/<dialog>.fxml and initialised with the command and the sizes 800 and
        // 1200.
        return onFx(() -> {
            WindowData window = new WindowBuilder("/fxml/advancepane/" + command.getDialogSystemName() + ".fxml",
                    command.getDialogSystemName(), true, false).build();
            T controller = window.getController();
            controller.init(window, command, 800, 1200);
            return controller;
        });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Null or false counts as not yet met; exceptions from the condition are not caught and
        // end the test at once.
        for (int i = 0; i < 600 && !Boolean.TRUE.equals(condition.call()); i++) {
            Thread.sleep(100);
        }
        // Evaluates the condition once more after the loop, so a check that turns true on the last
        // wait still passes.
        assertTrue(condition.call());
    }

    /**
     * Returns the node followed by all its descendants, depth first. ScrollPane and TitledPane are
     * followed through getContent instead of their children list.
     */
    private static List<Node> nodes(Node node) {
        List<Node> nodes = new ArrayList<>();
        nodes.add(node);
        if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null) {
            nodes.addAll(nodes(((ScrollPane) node).getContent()));
        } else if (node instanceof TitledPane && ((TitledPane) node).getContent() != null) {
            nodes.addAll(nodes(((TitledPane) node).getContent()));
        } else if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> nodes.addAll(nodes(child)));
        }
        return nodes;
    }

    /**
     * Writes one page per string, in 18-point text. With bookmarks, every second page gets an
     * outline item: for three pages, i = 0 and 2 give "Chapter 1" on page 1 and "Chapter 2" on
     * page 3.
     */
    private static File pdf(File file, boolean bookmarks, String... pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA, 18);
                    stream.newLineAtOffset(72, 700);
                    stream.showText(text);
                    stream.endText();
                }
            }
            if (bookmarks) {
                PDDocumentOutline outline = new PDDocumentOutline();
                document.getDocumentCatalog().setDocumentOutline(outline);
                for (int i = 0; i < pages.length; i += 2) {
                    PDPageFitDestination destination = new PDPageFitDestination();
                    destination.setPage(document.getPage(i));
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle("Chapter " + (i / 2 + 1));
                    item.setDestination(destination);
                    outline.addLast(item);
                }
            }
            document.save(file);
        }
        return file;
    }

    @Test
    public void importPstMailbox() throws Exception {
        ObjType sheets = type("SHEETS");
        ObjType documents = type("DOCUMENTS");
        // Eight random hex characters give each run its own case number.
        String unit = UUID.randomUUID().toString().substring(0, 8);
        Long caseId = save(newObj(documents, "UNITNUM", unit, "NAME", "Почта")).getResult();
        File pst = Files.createTempFile("mailbox", ".pst").toFile();
        // The mailbox resource is copied to a real temporary file because the controller is handed
        // a File.
        Files.copy(getClass().getResourceAsStream("/pst/testPST.pst"), pst.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The action runs with no object id, only the type id of SHEETS.
        ImportPSTController controller = open(action("importPst", "importPST", null, sheets.getId()));
        // The controller's private file field is set directly by reflection.
        Field file = ImportPSTController.class.getDeclaredField("file");
        file.setAccessible(true);
        file.set(controller, pst);
        onFx(() -> {
            controller.btnProcess.fire();
            return null;
        });
        // Waits until the year values of the listed folders add up to the expected total, which
        // shows every folder has been read.
        await(() -> onFx(() -> controller.tvData.getItems().stream().mapToInt(PSTFolderData::getYear).sum() == 2014 + 2020));
        onFx(() -> {
            // Within a single FX call, every folder is linked to the new case and checked before
            // doImport starts.
            controller.tvData.getItems().forEach(data -> {
                data.objectProperty().set(new Dictionary(caseId, unit));
                data.checkProperty().set(true);
            });
            controller.doImport();
            return null;
        });
        // Seven sheet objects must end up linked to the new case.
        await(() -> find(sheets, "UNITNUMBER", 10L, "", caseId).size() == 7);

        // Filters by case because sheets with this name may remain from earlier runs.
        Obj letter = find(sheets, "NAME", 12L, "FW: First email", null).stream()
                .filter(obj -> caseId.equals(((Dictionary) obj.getValue(id(sheets, "UNITNUMBER"))).getId())).findFirst().get();
        Obj card = KaisaServer.getObject(letter.getId(), null, null);
        assertEquals("электронный документ", ((Dictionary) card.getValue(id(sheets, "REPRODUCTION"))).getName());
        // Reads PERSONROLE from each row of its group and sorts the values, so the comparison does
        // not depend on row order.
        List<String> roles = card.getGroupRecords(sheets.getAttributeBySystemName("PERSONROLE").getGroup().getId()).values().stream()
                .map(row -> row.getStringValue(id(sheets, "PERSONROLE"))).sorted().collect(Collectors.toList());
        assertEquals(List.of("отправитель электронного письма", "получатель электронного письма"), roles);
        // The person search by e-mail must return exactly one match.
        assertEquals(1, find(type("PERSONS"), "EMAIL", 3413L, "lfcnassif@gmail.com", null).size());
        // вложение вложенного письма - строка группы вложений (файл загружается после сохранения письма)
        Long attachments = sheets.getAttributeBySystemName("ATTFILE").getGroup().getId();
        await(() -> Long.valueOf(1).equals(KaisaServer.getObject(letter.getId(), null, null).getGroupRecordCount(attachments)));
    }

    @Test
    public void fillTranscriptsFromTextFiles() throws Exception {
        ObjType av = type("AVDOCUMENTS");
        // Id of the file attribute and, below, its group id, both used to add file rows.
        Long attFile = id(av, "ATTFILE");
        Long groupId = av.getAttributeBySystemName("ATTFILE").getGroup().getId();
        String title = "Интервью " + UUID.randomUUID();
        Obj obj = newObj(av, "NAME", title);
        // Negative serials -1 and -2 mark two new rows of the file group; after saving,
        // getNewGroupMap gives their real serials.
        obj.setValue(attFile, groupId, -1L, "part1.txt");
        obj.setValue(attFile, groupId, -2L, "part2.txt");
        Result saved = save(obj);
        File dir = Files.createTempDirectory("transcript").toFile();
        String[] texts = {"Первая часть расшифровки", "Вторая часть расшифровки"};
        for (int i = 0; i < 2; i++) {
            File text = new File(dir, "part" + (i + 1) + ".txt");
            // The text files are written in windows-1251.
            Files.write(text.toPath(), texts[i].getBytes(Charset.forName("windows-1251")));
            // -1L - i maps i = 0 to row -1 and i = 1 to row -2, so part1.txt goes to the first new
            // row and part2.txt to the second.
            assertTrue(FileService.saveFile(saved.getResult(), attFile, saved.getNewGroupMap().get(groupId).get(-1L - i), null, text, av.getId()));
        }

        SearchParamCollection params = new SearchParamCollection();
        // Searching by the unique title makes the list pane show only this object.
        params.addSearchParam(new SearchParam(null, id(av, "NAME"), 12L, KaisaData.language.getId(), title, null));
        ObjectsListPane list = onFx(() -> new ObjectsListPane(null, av, 1, params, null, null, true, true, null));
        Command command = action("fillTranscript", "fillTranscript", null, av.getId());
        // The pane is handed to CommandService before the dialog is opened and its button pressed.
        CommandService.getInstance().setPane(list);
        FillTranscriptController controller = open(command);
        onFx(() -> {
            controller.btnFillTranscript.fire();
            return null;
        });
        // Both parts must appear in FULLTEXT; polling continues while it is null or missing either
        // part.
        await(() -> {
            String transcript = KaisaServer.getObject(saved.getResult(), null, null).getStringValue(id(av, "FULLTEXT"));
            return transcript != null && transcript.contains(texts[0]) && transcript.contains(texts[1]);
        });
    }

    @Test
    public void processVolumePdfUpdatePagesAndAttachedPdf() throws Exception {
        ObjType tomes = type("TOME");
        ObjType pages = type("PAGES");
        ObjType contents = type("CONTENT");
        File dir = Files.createTempDirectory("volume").toFile();
        Long tome = save(newObj(tomes, "NAMETOM", "Том " + UUID.randomUUID())).getResult();
        // Three pages with bookmarks, so the outline holds "Chapter 1" on page 1 and "Chapter 2"
        // on page 3.
        assertTrue(FileService.saveFile(tome, id(tomes, "TOMPDF"), 1L, null,
                pdf(new File(dir, "volume.pdf"), true, "Preface", "Founding of the archive", "War years"), tomes.getId()));

        ProcessPDFController process = open(action("processPdf", "processPDF", tome, tomes.getId()));
        onFx(() -> {
            process.btnProcessPDF.fire();
            return null;
        });
        // A non-null FULLTEXT on the volume is the signal that processing wrote its results.
        await(() -> KaisaServer.getObject(tome, null, null).getStringValue(id(tomes, "FULLTEXT")) != null);
        // One PAGES object per PDF page, and one CONTENT object per bookmark.
        List<Obj> volumePages = find(pages, "TOM", 10L, "", tome);
        assertEquals(3, volumePages.size());
        List<Obj> chapters = find(contents, "TOM", 10L, "", tome);
        assertEquals(List.of("Chapter 1", "Chapter 2"), chapters.stream().map(Obj::getName).sorted().collect(Collectors.toList()));
        // The page whose NUMBSCAN is "3" is the last PDF page; get() fails if none exists.
        Obj third = volumePages.stream().filter(page -> "3".equals(page.getStringValue(id(pages, "NUMBSCAN")))).findFirst().get();
        assertEquals("War years", KaisaServer.getObject(third.getId(), null, null).getStringValue(id(pages, "TEXTPAGE")));
        // The third page's content row names "Chapter 2", the bookmark that points to that page.
        assertEquals("Chapter 2", KaisaServer.getObject(third.getId(), null, null).getGroupRecords(
                pages.getAttributeBySystemName("CONTENT").getGroup().getId()).values().iterator().next().getStringValue(id(pages, "CONTENT")));

        // тексты страниц заново из PDF
        Obj cleared = new Obj(third.getId(), null, KaisaData.language.getId(), pages.getId(), true);
        // Only TEXTPAGE is blanked, on an object carrying the existing page id, so the update must
        // bring "War years" back from the PDF.
        cleared.setValue(id(pages, "TEXTPAGE"), "");
        save(cleared);
        UpdatePDFPageController update = open(action("updatePdfPage", "updatePDFPage", tome, tomes.getId()));
        onFx(() -> {
            update.btnProcessPDF.fire();
            return null;
        });
        await(() -> "War years".equals(KaisaServer.getObject(third.getId(), null, null).getStringValue(id(pages, "TEXTPAGE"))));

        // PDF, прикреплённые к делу
        ObjType documents = type("DOCUMENTS");
        Long docum = id(documents, "DOCUM");
        Long groupId = documents.getAttributeBySystemName("DOCUM").getGroup().getId();
        Obj document = newObj(documents, "UNITNUM", UUID.randomUUID().toString().substring(0, 8));
        // The new document gets one file row under temporary serial -1, mapped to its real serial
        // after saving.
        document.setValue(docum, groupId, -1L, "act.pdf");
        Result saved = save(document);
        Long serial = saved.getNewGroupMap().get(groupId).get(-1L);
        assertTrue(FileService.saveFile(saved.getResult(), docum, serial, null,
                pdf(new File(dir, "act.pdf"), false, "Act of inspection", "Inventory list"), documents.getId()));
        ProcessAttachedPDFController attached = open(action("processAttachedPdf", "processAttachedPDF", saved.getResult(), documents.getId()));
        onFx(() -> {
            attached.btnProcessAttached.fire();
            return null;
        });
        await(() -> {
            // The row may be missing, which yields null text and another poll.
            GroupRecord row = KaisaServer.getObject(saved.getResult(), null, null).getGroupRecords(groupId).get(serial);
            String text = row != null ? row.getStringValue(id(documents, "TEXTDOCUM")) : null;
            return text != null && text.contains("Act of inspection") && text.contains("Inventory list");
        });
    }

    @Test
    public void pageBlocksRecognizedIntoNewObject() throws Exception {
        ObjType sheets = type("SHEETS");
        File dir = Files.createTempDirectory("blocks").toFile();
        File png = new File(dir, "scan.png");
        // White 1200 x 300 image with bold 72-point black text drawn from x = 60 with its baseline
        // at y = 180.
        BufferedImage image = new BufferedImage(1200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 1200, 300);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        graphics.drawString("ARCHIVE LETTER", 60, 180);
        graphics.dispose();
        ImageIO.write(image, "png", png);
        // разметка блоков страницы, как её сохраняет окно (select_info.xml в рабочей папке): весь лист - тема письма
        File layout = new File("select_info.xml");
        // A single block mapped to the NAME attribute covers the whole sheet: relative origin 0, 0
        // and size 1.0 by 1.0.
        Files.writeString(layout.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><blocks><block blockId=\"1\" groupId=\"-1\" attrId=\""
                + id(sheets, "NAME") + "\" psmCode=\"7\" relX=\"0.0\" relY=\"0.0\" relWidth=\"1.0\" relHeight=\"1.0\"/></blocks></root>");
        // The finally block removes select_info.xml from the working directory even when the test
        // fails.
        try {
            Stage stage = onFx(() -> {
                WindowData window = new WindowBuilder("/fxml/selectPageBlocks.fxml", "blocks", true, false).build();
                SelectPageBlocksController controller = window.getController();
                // The controller gets the SHEETS type, the image file and the OCRServiceURL
                // application property.
                controller.init(window.getStage(), sheets, null, null, png, SettingsUtil.getApplicationProperty("OCRServiceURL"));
                window.getStage().show();
                return window.getStage();
            });
            // The first TextArea under #vbBlockList holds the block's recognised text.
            TextArea text = onFx(() -> nodes(stage.getScene().lookup("#vbBlockList")).stream()
                    .filter(node -> node instanceof TextArea).map(node -> (TextArea) node).findFirst().get());
            onFx(() -> {
                ((Button) stage.getScene().lookup("#btnRefreshAll")).fire();
                return null;
            });
            // Only the word "ARCHIVE" has to appear in the recognised text.
            await(() -> onFx(() -> text.getText() != null && text.getText().contains("ARCHIVE")));
            onFx(() -> {
                ((Button) stage.getScene().lookup("#btnSave")).fire();
                return null;
            });
            // Saving must create a sheet whose name matches the full drawn text.
            await(() -> !find(sheets, "NAME", 12L, "ARCHIVE LETTER", null).isEmpty());
            onFx(() -> {
                stage.close();
                return null;
            });
        } finally {
            Files.deleteIfExists(layout.toPath());
        }
    }

    @Test
    public void namedEntitiesLinkedToIndexAndMarked() throws Exception {
        ObjType pages = type("PAGES");
        // Four random characters keep the surname unique, so later searches by name find only this
        // run's objects.
        String surname = "Лермонтов" + UUID.randomUUID().toString().substring(0, 4);
        Long entity = save(newObj(type("NERPERSONS"), "NAME", surname)).getResult();
        Long index = save(newObj(type("INDEXPERSONS"), "NAME", surname)).getResult();
        Obj page = newObj(pages, "NUMBPAGE", "1", "TEXTPAGE", "В 1837 году " + surname + " написал стихотворение.");
        Long nerGroup = pages.getAttributeBySystemName("NERPERSON").getGroup().getId();
        // One new NER row, serial -1, links the recognised person; its context value goes into
        // NERCONTEXT of the same group and row.
        page.setValue(id(pages, "NERPERSON"), nerGroup, -1L, new Dictionary(entity, surname));
        page.setValue(pages.getAttributeBySystemNameAndGroup("NERCONTEXT", nerGroup).getId(), nerGroup, -1L, surname + " написал");
        Long pageId = save(page).getResult();

        // разметка: фамилия персоны выделена в тексте страницы
        NerTextCheckingController checking = open(action("nerTextChecking", "nerTextChecking", pageId, pages.getId()));
        await(() -> onFx(() -> {
            WebView web = (WebView) nodes(checking.bpMain).stream().filter(node -> node instanceof WebView).findFirst().get();
            // Returns an empty string while the page has no body, so polling continues instead of
            // failing.
            Object html = web.getEngine().executeScript("document.body ? document.body.innerHTML : ''");
            return String.valueOf(html).contains("<u>" + surname + "</u>");
        }));

        // персона переносится в именной указатель: ссылка на объект указателя, распознанная сущность удаляется
        NerSettingsController settings = open(action("nerPersons", "nerSettings", pageId, pages.getId()));
        // The dialog's centre node is assumed to be a NerSettingsPane.
        NerSettingsPane pane = (NerSettingsPane) settings.bpMain.getCenter();
        // The button whose text is the surname, found anywhere in the pane's node tree.
        Button existing = onFx(() -> nodes(pane).stream().filter(node -> node instanceof Button && surname.equals(((Button) node).getText()))
                .map(node -> (Button) node).findFirst().get());
        onFx(() -> {
            // Links the found index object to the page under the "Персоны" label.
            pane.addFoundIndexObjToObject(existing, index, surname, "Персоны");
            return null;
        });
        Long indexGroup = pages.getAttributeBySystemName("INDEXPERSON").getGroup().getId();
        // Waits for exactly one row in the index group of the page.
        await(() -> KaisaServer.getObject(pageId, null, null).getGroupRecords(indexGroup).size() == 1);
        Obj linked = KaisaServer.getObject(pageId, null, null);
        // That row must point to the index object created above.
        assertEquals(index, ((Dictionary) linked.getGroupRecords(indexGroup).values().iterator().next()
                .getValue(id(pages, "INDEXPERSON"))).getId());
        // The recognised-entity rows are gone from the page.
        assertTrue(linked.getGroupRecords(nerGroup).isEmpty());
        // The entity object itself must be deleted, so a search for its name eventually returns
        // nothing.
        await(() -> find(type("NERPERSONS"), "NAME", 3413L, surname, null).isEmpty());
    }
}

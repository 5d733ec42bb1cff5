/*
 * Imports a request from an XML file the user picks, turning it into attribute values on the
 * command's object. doLoad runs parseXML in a background WaitPaneTask over wpMain. parseXML walks
 * the root element's children: the "gFiles" element goes to appendFiles, which decodes Base64
 * attachments into files, and every other element goes to appendNode, which builds readable text
 * in sb. The text goes into the TEXTS attribute and each attachment into an ATTFILE row with its
 * own serial. Only after a successful parse is a follow-up command sent and the window closed.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.PFRUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportRequestFromPFRController extends AbstractController implements AdvancePaneController {
    @FXML
    public WaitPane wpMain;
    @FXML
    public TextField tfFile;
    @FXML
    public Button btnLoad;
    private AppEngine appEngine;
    private RequestService requestService;
    /**
     * The command's object; parseXML writes into it, and the follow-up command in doLoad carries
     * it on.
     */
    private Obj obj;
    /**
     * Text built by appendNode; parseXML creates a new one on each run.
     */
    private StringBuilder sb;
    /**
     * Stays null until a "gFiles" element is met, so parseXML sets attachment values only when the
     * file has one.
     */
    private List<FileData> fileDatas;

    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        obj = command.getObj();
        appEngine = AppEngine.getInstance();
        requestService = appEngine.getRequestService();
        // Keeps the Load button disabled while the path field is empty, so parseXML never runs on
        // a blank path.
        btnLoad.disableProperty().bind(tfFile.textProperty().isEmpty());
    }

    @Override
    public void showWait() {

    }

    @Override
    public void hideWait() {

    }

    @Override
    public void setText() {

    }

    public void doLoad(ActionEvent event) {
        Task<Boolean> task = new WaitPaneTask<Boolean>(wpMain) {

            @Override
            protected void succeeded() {
                super.succeeded();
                // getValue() is false when call() caught an exception, and then the window stays
                // open with the object's new values not sent on.
                if (getValue()) {
                    // succeeded() runs on the JavaFX application thread, so the command can be
                    // sent and the window closed from here.
                    Command command = new Command(6);
                    command.setObj(obj);
                    command.setDialogSystemName("request");
                    command.setValue(Collections.emptyMap());
                    CommandService.getInstance().processAllCommands(Collections.singletonList(command));
                    close(event);
                }
            }

            @Override
            protected Boolean call() throws Exception {
                try {
                    parseXML();
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        };
        Loader.execute(task);
    }

    // Attachments come in the "gFiles" element; every other element is written into the request text
    private void parseXML() throws IOException {
        // Reset so that a second load does not append to text left from the first.
        sb = new StringBuilder();
        Document doc = XMLWorker.getDocumentFromFile(new File(tfFile.getText()));
        NodeList nodeList = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node element = nodeList.item(i);
            if (StringUtils.isNotEmpty(element.getNodeName()) && element.getNodeName().equalsIgnoreCase("gFiles")) {
                appendFiles(element);
            } else {
                appendNode(element, false);
            }
        }
        // Set even when no element gave text, in which case the value is an empty string.
        obj.setValue(requestService.getRequestObjType().getAttributeBySystemName("TEXTS").getId(), sb.toString());
        if (fileDatas != null) {
            final Attribute attribute = requestService.getRequestObjType().getAttributeBySystemName("ATTFILE");
            fileDatas.forEach(fd -> {
                // Each attachment gets its own row in the attribute's group, keyed by the serial
                // given to it in appendFiles.
                obj.setValue(attribute.getId(), attribute.getGroup().getId(), fd.getSerial(), fd.getPath());
            });
        }
    }

    private void appendNode(Node element, boolean child) {
        // Text nodes (whitespace between tags) and elements with no text anywhere inside are
        // skipped.
        if (StringUtils.isNotEmpty(element.getNodeName())
                && !element.getNodeName().equalsIgnoreCase("#text")
                && StringUtils.isNotEmpty(element.getTextContent())) {
            // getElementsByTagName searches all descendants, so nested "record" elements are found
            // at any depth.
            NodeList childList = ((Element) element).getElementsByTagName("record");
            if (child) {
                // Fields of a record are indented five spaces under their parent's heading.
                sb.append("     ");
            }
            sb.append(PFRUtil.convertTagToName(element.getNodeName()))
                    .append(": ");
            if (childList.getLength() > 0) {
                // For an element with records the heading stands alone, each record's children
                // follow on their own lines, and a blank line ends each record.
                sb.append("\n");
                for (int i = 0; i < childList.getLength(); i++) {
                    NodeList nodeList = childList.item(i).getChildNodes();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        appendNode(nodeList.item(j), true);
                    }
                    sb.append("\n");
                }

            } else {
                // Leaf case: a tag holding "X" becomes "<converted name>: X" on one line.
                sb.append(element.getTextContent()).append("\n");
            }

        }
    }

    private void appendFiles(Node element) throws IOException {
        // Replaced on every call, so only the last "gFiles" element's files are kept.
        fileDatas = new ArrayList<>();
        final Attribute attribute = requestService.getRequestObjType().getAttributeBySystemName("ATTFILE");
        NodeList childList = ((Element) element).getElementsByTagName("record");
        for (int i = 0; i < childList.getLength(); i++) {
            Element elemFile = (Element) childList.item(i);
            // Only the first dfFileName and dfLOB of each record are read; the name has any
            // directory part removed before use.
            String filename = baseName(elemFile.getElementsByTagName("dfFileName").item(0).getTextContent());
            String fileData = elemFile.getElementsByTagName("dfLOB").item(0).getTextContent();
            if (StringUtils.isNotEmpty(filename)
                    && StringUtils.isNotEmpty(fileData)) {
                File file = FileService.generateFileFromBase64(filename, fileData);
                // Records whose file could not be written are skipped instead of ending the
                // import.
                if (file != null && file.exists()) {
                    FileData fd = new FileData(attribute.getId(), ObjUtil.getSerial(), file.getAbsolutePath());
                    fileDatas.add(fd);
                }
            }
        }

    }

    private static String baseName(String filename) {
        if (filename == null) {
            return null;
        }
        // Cuts after whichever separator comes last, so "a\\b/c.pdf" and "a/b\\c.pdf" both give
        // "c.pdf"; with no separator the max is -1 and the whole string is kept.
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        if (name.equals(".") || name.equals("..")) {
            // An empty result makes appendFiles skip the record.
            return "";
        }
        return name;
    }

    public void doLoadFile(ActionEvent event) {
        FileChooserUtil.addExtensionFilter("xml", "*.xml");
        File file = FileChooserUtil.showOpenDialog(Loader.getMainStage());
        // A cancelled dialog returns null and leaves the path field unchanged.
        if (file != null) {
            tfFile.setText(file.getAbsolutePath());
        }
    }
}

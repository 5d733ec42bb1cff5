/*
 * Controller, annotated as a Spring component, for choosing a printer and copy count, either to
 * store them as defaults or to print a barcode for an object. init lists all print services and
 * preselects the service BarcodeService reports as default, or else one whose name contains a
 * known model string, falling back to the first entry. It offers 1 to 3 copies. With no object the
 * dialog acts as a settings screen and hides the print controls; with an object it hides Save.
 * save persists the choices through SettingsUtil when allowed and raises printerIsSelected, which
 * callers can query along with getResult.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.service.BarcodeService;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.awt.print.PrinterJob;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class PrintBarcodeController extends AbstractController {

    private static final Logger log = LogManager.getLogger(PrintBarcodeController.class);
    public Button btnSave;
    public Button btnCancel;
    @FXML
    public Label lblText;
    @FXML
    public Label lblPage;
    @FXML
    public ComboBox<Integer> cbPage;
    @FXML
    public Button btnPrint;
    @FXML
    public CheckBox cbUseDefaultPrinter;

    private Obj obj;
    private ObjType objType;
    @FXML
    public ComboBox<PrintService> fcbPrinters;

    /**
     * Substrings matched against printer names when no default service is known.
     */
    private final Set<String> PRINTER_NAME = new HashSet<>(Arrays.asList("Datamax", "M-4206", "Zebra  LP2824"));
    private BarcodeService barcodeService = new BarcodeService();
    /**
     * When false, save only marks a printer as chosen and writes no settings.
     */
    private boolean saveDefaultPrinter = true;
    private boolean printerIsSelected = false;

    public void init(Obj obj, ObjType objType, boolean saveDefaultPrinter) {
        this.obj = obj;
        this.objType = objType;
        this.saveDefaultPrinter = saveDefaultPrinter;
        PrintService[] services = PrinterJob.lookupPrintServices();
        fcbPrinters.setItems(FXCollections.observableList(Arrays.asList(services)));
        PrintService defaultPrintService = barcodeService.getDefaultService();
        if (defaultPrintService != null) {
            fcbPrinters.getSelectionModel().select(defaultPrintService);
        } else {
            for (PrintService service : services) {
                String printerName = service.getAttribute(PrinterName.class).getValue();
                if (printerName != null) {
                    // Each match selects this service again. Since the selection holds one item, a
                    // later matching service in the list replaces an earlier one.
                    PRINTER_NAME.stream().filter(printerName::contains).forEach(name -> fcbPrinters.getSelectionModel().select(service));
                }
            }
        }
        // Covers both the case with no default service and the case with no name match.
        if (fcbPrinters.getSelectionModel().getSelectedItem() == null) {
            fcbPrinters.getSelectionModel().selectFirst();
        }
        // range(1, 4) yields the copy choices 1, 2 and 3.
        cbPage.setItems(FXCollections.observableList(IntStream.range(1, 4).boxed().collect(Collectors.toList())));
        cbPage.getSelectionModel().select(barcodeService.getDefaultCopiesCount());
        // Without an object there is nothing to print, so Print and the default-printer checkbox
        // are set unmanaged; with an object, Save is.
        if (obj == null) {
            ComponentUtil.setManaged(false, btnPrint, cbUseDefaultPrinter);
        } else {
            ComponentUtil.setManaged(false, btnSave);
        }
        setText();
    }


    public void doSave(ActionEvent actionEvent) {
        save();
        close(actionEvent);
    }

    public void save() {
        // Set even when no settings are written, so a caller can tell that the user confirmed a
        // choice; closing without saving leaves it false.
        printerIsSelected = true;
        if (saveDefaultPrinter) {
            SettingsUtil.putSetting("defaultPrinterName", fcbPrinters.getValue().getName());
            SettingsUtil.putSetting("defaultCopiesCount", String.valueOf(cbPage.getValue()));
        }
    }

    public Optional<PrintService> getResult() {
        // Looks the services up again and matches them by name, ignoring case, so the result is
        // empty if the chosen printer is no longer reported.
        return Arrays.stream(PrinterJob.lookupPrintServices()).filter(printService -> printService.getName().equalsIgnoreCase(fcbPrinters.getValue().getName())).findFirst();
    }

    public void doPrint(ActionEvent actionEvent) {
        if (cbUseDefaultPrinter.isSelected()) {
            save();
            // Selecting the menu item and then firing it runs its action handler, keeping the main
            // window's default-printer option in step with the checkbox.
            if (!Loader.getMainController().getMiUseDefaultPrinter().isSelected()) {
                Loader.getMainController().getMiUseDefaultPrinter().setSelected(true);
                Loader.getMainController().getMiUseDefaultPrinter().fire();
            }
        }
        // Prints with the selected service and copy count whether or not the checkbox was ticked.
        barcodeService.print(obj, objType, cbPage.getValue(), fcbPrinters.getSelectionModel().getSelectedItem());
        close(actionEvent);
    }

    @Override
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("printBarcodeStageMessages");
        cbUseDefaultPrinter.setText(rb.getString("cbUseDefaultPrinter"));
        lblText.setText(rb.getString("lblText"));
        lblPage.setText(rb.getString("lblPage"));
        btnSave.setText(rb.getString("btnSave"));
        btnPrint.setText(rb.getString("btnPrint"));
        btnCancel.setText(rb.getString("btnCancel"));
    }

    int getCopiesCount() {
        return cbPage.getSelectionModel().getSelectedItem();
    }

    public Button getBtnSave() {
        return btnSave;
    }

    public Button getBtnCancel() {
        return btnCancel;
    }

    public Label getLblText() {
        return lblText;
    }

    public Label getLblPage() {
        return lblPage;
    }

    public ComboBox<Integer> getCbPage() {
        return cbPage;
    }

    public Button getBtnPrint() {
        return btnPrint;
    }

    public CheckBox getCbUseDefaultPrinter() {
        return cbUseDefaultPrinter;
    }

    public Obj getObj() {
        return obj;
    }

    public ObjType getObjType() {
        return objType;
    }

    public ComboBox<PrintService> getFcbPrinters() {
        return fcbPrinters;
    }

    public Set<String> getPRINTER_NAME() {
        return PRINTER_NAME;
    }

    public BarcodeService getBarcodeService() {
        return barcodeService;
    }

    public boolean isSaveDefaultPrinter() {
        return saveDefaultPrinter;
    }

    public boolean isPrinterIsSelected() {
        return printerIsSelected;
    }

}

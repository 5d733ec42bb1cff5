/*
 * Sends documents to printers in three ways: a saved JasperReports print file goes through a
 * JasperReports exporter to the configured default printer, a JPEG byte array goes to a given
 * print service, and a remotely fetched file is downloaded to a temporary file and printed with
 * its format auto-detected. Every path requests A4 paper. The default printer is found by matching
 * the printer name stored in settings against the installed print services. A lazily created
 * holder singleton is exposed alongside the Spring bean, and it is a separate instance from the
 * one Spring creates.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.errors.printer.NoConnectedDefaultPrinterException;
import com.velmeria.kaisa.desktopClient.errors.printer.NoDefaultPrinterSetException;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSize;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

@Service
public class FilePrinterService {
    /**
     * Class initialization creates INSTANCE once, on the first call to getInstance, and the JVM
     * makes that creation thread-safe.
     */
    private static final class FilePrinterServiceHolder {
        private static final FilePrinterService INSTANCE = new FilePrinterService();
    }

    public static FilePrinterService getInstance() {
        return FilePrinterServiceHolder.INSTANCE;
    }

    /**
     * Loads a serialized JasperPrint and prints one A4 copy on the default printer without showing
     * dialogs. It throws NoDefaultPrinterSetException when no printer name is configured, and
     * NoConnectedDefaultPrinterException when the name matches no installed service.
     */
    public void printJrpintfFile(File reportFile) throws NoDefaultPrinterSetException, NoConnectedDefaultPrinterException, JRException, PrinterException {
        JasperPrint print = (JasperPrint) JRLoader.loadObject(reportFile);

        PrintService service;
        PrinterJob job = PrinterJob.getPrinterJob();
        service = provideDefaultService().orElseThrow(NoConnectedDefaultPrinterException::new);
        // Setting the service on the job makes job.getPrintService() below return the same matched
        // printer.
        job.setPrintService(service);

        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        printRequestAttributeSet.add(MediaSize.ISO.A4.getMediaSizeName());
        printRequestAttributeSet.add(new Copies(1));

        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
        configuration.setPrintService(job.getPrintService());
        configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
        configuration.setPrintServiceAttributeSet(service.getAttributes());
        // With both dialogs disabled, exportReport prints without waiting for user input.
        configuration.setDisplayPageDialog(false);
        configuration.setDisplayPrintDialog(false);
        exporter.setConfiguration(configuration);
        exporter.exportReport();
    }

    /**
     * The bytes are always declared as JPEG, so other formats or services lacking that flavor fail
     * in print. The copies value is unboxed into Copies, which rejects values below 1, and a null
     * value fails on unboxing.
     */
    public void printFile(PrintService printService, byte[] file, Integer copies) throws PrintException {
        DocPrintJob job = printService.createPrintJob();
        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        printRequestAttributeSet.add(MediaSize.ISO.A4.getMediaSizeName());
        printRequestAttributeSet.add(new Copies(copies));
        Doc mydoc = new SimpleDoc(file, DocFlavor.BYTE_ARRAY.JPEG, null);

        job.print(mydoc, printRequestAttributeSet);

    }

    public void printWholeFile(PrintService printService, Long objId, Long attrId, Long serial, String ext) throws IOException, PrintException {
        // The job is created before the download, so it exists even if fetching fails.
        DocPrintJob job = printService.createPrintJob();
        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        printRequestAttributeSet.add(MediaSize.ISO.A4.getMediaSizeName());
        File printFile = FileService.createTmpFile("print."+ext);
        try {
            // Blocks until the file identified by objId, attrId and serial has been written into
            // printFile, using the extension given.
            FileService.getFileAndAwait(null, printFile, objId, attrId, serial, "."+ext);
        } catch (InterruptedException e) {
            // An interruption while waiting is rethrown as PrintException, so callers see the same
            // failure type as a print error.
            throw new PrintException(e);
        }
        // The whole file is read into memory, and AUTOSENSE leaves format detection to the print
        // service.
        InputStream fis = new ByteArrayInputStream(FileUtils.readFileToByteArray(printFile));
        Doc myDoc = new SimpleDoc(fis, DocFlavor.INPUT_STREAM.AUTOSENSE, null);
        job.print(myDoc, printRequestAttributeSet);
    }

    // Finds the installed print service whose name matches the configured default printer (case-insensitive).
    private Optional<PrintService> provideDefaultService() throws NoDefaultPrinterSetException {
        Optional<PrintService> printService = Optional.empty();
        // A missing setting throws, whereas an empty result means the setting exists but no
        // installed printer matches it; when several match, the first one listed wins.
        String name = SettingsUtil.getSettingOptional("defaultPrinterName").orElseThrow(NoDefaultPrinterSetException::new);
        PrintService[] services = PrinterJob.lookupPrintServices();
        if (services != null) {
            printService = Arrays.stream(services).filter(s -> s.getName().equalsIgnoreCase(name)).findFirst();
        }
        return printService;
    }
}

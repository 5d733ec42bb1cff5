/*
 * Saves a JasperPrint report as a single-sheet XLS file, acting as a viewer save contributor. It
 * adds a .xls extension when the name lacks one and asks before overwriting an existing file. It
 * then writes all pages onto one sheet, with cell types detected from the content.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.view.save.JRSingleSheetXlsSaveContributor;

public class CustomJRSingleSheetXlsSaveContributor extends JRSingleSheetXlsSaveContributor {
    public CustomJRSingleSheetXlsSaveContributor(Locale locale, ResourceBundle resBundle) {
        super(locale, resBundle);
    }

    public CustomJRSingleSheetXlsSaveContributor(JasperReportsContext jasperReportsContext, Locale locale, ResourceBundle resBundle) {
        super(jasperReportsContext, locale, resBundle);
    }

    public void save(JasperPrint jasperPrint, File file) throws JRException {
        if (!file.getName().toLowerCase().endsWith(".xls")) {
            // The check ignores case, so report.XLS keeps its name while report becomes
            // report.xls.
            file = new File(file.getAbsolutePath() + ".xls");
        }

        // Choosing Cancel or closing the Swing dialog returns without writing anything.
        if (!file.exists() || JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog((Component)null, MessageFormat.format(this.getBundleString("file.exists"), file.getName()), this.getBundleString("save"), JOptionPane.OK_CANCEL_OPTION)) {
            JRXlsExporter exporter = new JRXlsExporter(this.getJasperReportsContext());
            SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
            configuration.setDetectCellType(true);
            // False puts all pages on one sheet, which is what makes this a single-sheet export.
            configuration.setOnePagePerSheet(false);
            exporter.setConfiguration(configuration);
            exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
            exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
            exporter.exportReport();
        }

    }
}

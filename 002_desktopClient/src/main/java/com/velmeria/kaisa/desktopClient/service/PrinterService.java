/*
 * Prints one BufferedImage as a label through the Java print API. printBufferedImage chooses a
 * print service, builds the request attributes and a custom paper from the barcode settings, and
 * registers this object as the job's Printable. The job then calls print, which draws the image
 * kept in img. That is why img must be set before pj.print runs.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.PrinterResolution;

public class PrinterService implements Printable {
    /**
     * Set by printBufferedImage and read later by the print callback.
     */
    BufferedImage img;
    private final String PRINTER_NAME = "M-4206";
    /**
     * Millimetres per inch.
     */
    public static final float MM_IN_INCH = 25.4f;
    /**
     * Reciprocal value for DTP (used in Java/Swing) resolution.
     */
    public static final int RECIPROCAL_DTP_POINT = 72;

    public void printBufferedImage(BufferedImage img, int nCopies)
    {
        this.img = img;
        PrintService ps = null;

        // The first service whose name contains PRINTER_NAME is used; if none matches, the method
        // returns without printing or telling anyone.
        PrintService[] services = PrinterJob.lookupPrintServices();

        for (PrintService service : services) {
            String printerName;

            printerName = service.getAttribute(PrinterName.class).getValue();

            if (printerName != null && printerName.indexOf(PRINTER_NAME) != -1) {
                ps = service;
                break;
            }
        }

        if (ps == null) {
            return; // TODO: popup an error dialog here
        }

        printBufferedImage(ps, img, nCopies);
    }

    public void printBufferedImage(PrintService ps, BufferedImage img, int nCopies)
    {
        this.img = img;

        DocFlavor flavor;
        flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintRequestAttributeSet aset =
                new HashPrintRequestAttributeSet();
        aset.add(OrientationRequested.PORTRAIT);

        try {

            PrinterJob pj = PrinterJob.getPrinterJob();

            // Settings are parsed as whole numbers, with defaults of 203 dpi and a 58 by 40 mm
            // label; a non-numeric value throws NumberFormatException out of this method.
            int dpi = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeDPI", "203"));
            int width = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeWidth", "58"));
            int height = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeHeight", "40"));

            pj.setPrintService(ps);

            aset.add(new PrinterResolution(dpi, dpi, PrinterResolution.DPI));

            int additionalMoveX = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeMoveX", "0"));
            int additionalMoveY = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeMoveY", "0"));

            // Printable area in millimetres, moved by the optional barcodeMoveX and barcodeMoveY
            // offsets.
            aset.add(new MediaPrintableArea(additionalMoveX, additionalMoveY, width, height, MediaPrintableArea.MM));

            aset.add(new Copies(nCopies));

            PageFormat pf = pj.defaultPage();

            // Paper size in points (1/72 inch), used unless both size settings exist, in which
            // case they are converted from millimetres.
            double barcodePaperWidth = 151;
            double barcodePaperHeight = 113;

            if (SettingsUtil.getApplicationProperty("barcodeWidth") != null && SettingsUtil.getApplicationProperty("barcodeHeight") != null) {
                barcodePaperWidth = this.computePaperSize(Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeWidth")));
                barcodePaperHeight = this.computePaperSize(Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeHeight")));
            }

            pf.setPaper(new CustomLabel(barcodePaperWidth, barcodePaperHeight));

            // validatePage may adjust the custom paper to what the chosen service supports.
            pf = pj.validatePage(pf);

            pj.setPrintable(this, pf);

            pj.print(aset);
        } catch (PrinterException e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public int print(Graphics graphics,
                     PageFormat pageFormat,
                     int pageIndex) throws PrinterException
    {
        // Only page index 0 exists, so each copy holds exactly one image.
        if (pageIndex > 0) {
            return(Printable.NO_SUCH_PAGE);
        }

        try {
            Graphics2D g2 = (Graphics2D) graphics;

            int dpi = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeDPI", "203"));

            // Maps image pixels at the configured dpi to 1/72-inch units: at 203 dpi the factor is
            // 72/203 ≈ 0.355, so a 406-pixel-wide image spans about 144 points.
            double xScale = (double) RECIPROCAL_DTP_POINT / dpi;
            double yScale = (double) RECIPROCAL_DTP_POINT / dpi;

            // Centres the scaled image in the imageable area; the margin is negative when the
            // image is larger than that area.
            double xMargin = (pageFormat.getImageableWidth() - (img.getWidth() * xScale)) / 2;
            double yMargin = (pageFormat.getImageableHeight() - (img.getHeight() * yScale)) / 2;

            g2.translate(pageFormat.getImageableX() + xMargin,
                    pageFormat.getImageableY() + yMargin);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);

            g2.scale(xScale, yScale);

            g2.drawImage(img, 0, 0, null);

            return(PAGE_EXISTS);
        } catch (Exception e) {
            // Any failure while drawing, such as a null image, reports the page as absent instead
            // of throwing.
            return (NO_SUCH_PAGE);
        }
    }

    /**
     * Converts millimetres to points with rounding: 58 mm gives 58 × 72 / 25.4 ≈ 164.4, so 164,
     * and 40 mm gives 113.
     */
    private int computePaperSize(int size) {
        return (Math.round(size * RECIPROCAL_DTP_POINT / MM_IN_INCH));
    }

    /**
     * Paper whose whole surface is imageable, so no default margins apply.
     */
    private class CustomLabel extends Paper {

        public CustomLabel(final double width, final double height) {
            setSize(width, height);
            setImageableArea(0, 0, width, height);
        }
    }

}

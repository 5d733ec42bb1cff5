package com.velmeria.kaisa.desktopClient.errors.printer;

/**
 * Принтер по умолчанию не задан
 */
public class NoDefaultPrinterSetException extends PrinterException {
}

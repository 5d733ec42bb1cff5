package com.velmeria.kaisa.desktopClient.errors.printer;

/**
 * Общий класс исключений, связанных с принтером
 */
public class PrinterException extends Exception {
}

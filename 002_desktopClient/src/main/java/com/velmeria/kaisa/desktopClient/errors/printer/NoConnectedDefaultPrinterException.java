package com.velmeria.kaisa.desktopClient.errors.printer;

/**
 * Подключенные принтеры в системе не имеют точно такого
 * имени как принтер по умолчанию
 */
public class NoConnectedDefaultPrinterException extends PrinterException {
}

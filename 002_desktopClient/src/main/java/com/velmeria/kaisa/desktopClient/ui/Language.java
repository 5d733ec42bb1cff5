/*
 * Enumerates the two supported languages: Russian and English.
 */
package com.velmeria.kaisa.desktopClient.ui;

public enum Language {
    RUSSIAN, ENGLISH
}

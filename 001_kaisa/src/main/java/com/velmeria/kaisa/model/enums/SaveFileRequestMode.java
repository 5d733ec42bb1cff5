/*
 * Two modes a file-save request can take: Default or SaveOCR.
 */
package com.velmeria.kaisa.model.enums;

public enum  SaveFileRequestMode {
    Default,
    SaveOCR
}

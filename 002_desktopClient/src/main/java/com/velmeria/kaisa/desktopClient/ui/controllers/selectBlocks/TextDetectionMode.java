/*
 * Holds a numeric mode code paired with a name; Lombok supplies the accessors, while toString
 * returns only the name.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import lombok.Data;

@Data
public class TextDetectionMode {
    private Long modeCode;
    private String modeName;

    @Override
    public String toString(){
        return modeName;
    }

    public TextDetectionMode(Long modeCode, String modeName) {
        this.modeCode = modeCode;
        this.modeName = modeName;
    }
}

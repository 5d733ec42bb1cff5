/*
 * Records whether traditional and electronic modes are in use: on LOGAV both flags are copied from
 * the AF5 object, and on DEFAULT both are set true. Lombok @Data generates the accessors.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model;

import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AF5;
import lombok.Data;

@Data
public class AF5InstanceInfo {
    boolean usesTraditional;
    boolean usesElectronic;

    public AF5InstanceInfo(AF5 af5, AF5ServerName serverInstance) {
        switch (serverInstance) {
            case LOGAV:
                usesTraditional = af5.isUsesTraditional();
                usesElectronic = af5.isUsesElectronic();
                break;
            case DEFAULT:
                usesTraditional = true;
                usesElectronic = true;
                break;
        }
    }

}

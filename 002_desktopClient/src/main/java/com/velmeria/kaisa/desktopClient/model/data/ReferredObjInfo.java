/*
 * Pairs an Obj with the ViewService that goes with it. Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package com.velmeria.kaisa.desktopClient.model.data;

import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.model.Obj;

import lombok.Data;

@Data
public class ReferredObjInfo {

    private Obj obj;
    private ViewService viewService;

}

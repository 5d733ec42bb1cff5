/*
 * Named set of media items with a type code, a page number and a list of MultimediaData. Lombok
 * builds equality and toString from the instance fields only, so the static type codes are not
 * part of them.
 */
package com.velmeria.kaisa.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class Multimedia implements Serializable {
    /**
     * Values stored in type: 1 for image, 2 for video and 3 for audio.
     */
    public static int IMAGE = 1;
    public static int VIDEO = 2;
    public static int AUDIO = 3;
    private String name;
    private int type;
    /**
     * Defaults to 1 only through the no-arg constructor. The four-argument constructor stores
     * whatever page it receives.
     */
    private int page = 1;
    private List<MultimediaData> multimediaDatas;


    public Multimedia(String name, int type, int page, List<MultimediaData> multimediaDatas) {
        this.name = name;
        this.type = type;
        this.page = page;
        this.multimediaDatas = multimediaDatas;
    }

}

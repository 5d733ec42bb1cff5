/*
 * Request body locating a text attribute value by object, attribute and serial, each a nullable
 * Long.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TextAttributeValueRequestData extends BaseRequestData {

    private Long objectId;
    private Long attributeId;
    private Long serial;

}

/*
 * Request body carrying a search URL and site name as plain strings, with Lombok accessors.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WebPageRequestData extends BaseRequestData {
    private String searchUrl;
    private String site;
}

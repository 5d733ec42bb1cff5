/*
 * Request naming a report by id and file name, on top of the base request fields.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportParametersRequestData extends BaseRequestData {

    private Long reportID;
    private String reportFilename;
   
}

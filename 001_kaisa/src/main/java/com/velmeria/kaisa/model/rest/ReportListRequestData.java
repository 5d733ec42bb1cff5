/*
 * Report list request; adds no fields beyond the base request.
 */
package com.velmeria.kaisa.model.rest;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReportListRequestData extends BaseRequestData {

}

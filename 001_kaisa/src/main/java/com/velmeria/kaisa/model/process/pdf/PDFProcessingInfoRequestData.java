/*
 * Request body reporting whether a stored PDF object was processed, with a message. Generated
 * equals and hashCode compare only these fields, ignoring those inherited from BaseRequestData.
 */
package com.velmeria.kaisa.model.process.pdf;

import com.velmeria.kaisa.model.rest.BaseRequestData;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
@AllArgsConstructor
@NoArgsConstructor(force = true)
public class PDFProcessingInfoRequestData extends BaseRequestData {
    @NonNull
    private Long lobobjectsId;
    
    private Boolean isProcessed;
    private String message;
}

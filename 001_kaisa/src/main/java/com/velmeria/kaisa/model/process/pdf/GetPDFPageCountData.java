/*
 * Lombok request holder for a PDF page count with optional search parameters. The hand-written
 * constructors cover objId alone or the four ids, leaving searchParams null; only the all-args
 * constructor sets it.
 */
package com.velmeria.kaisa.model.process.pdf;

import com.velmeria.kaisa.model.SearchParam;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@AllArgsConstructor
@NoArgsConstructor(force = true)
public class GetPDFPageCountData {
    @NonNull private Long objId;
    private Long attributeId;
    private Long serialNumber;
    private Long storageId;
    private ArrayList<SearchParam> searchParams;

    public GetPDFPageCountData(@NonNull Long objId, Long attributeId, Long serialNumber, Long storageId) {
        this.objId = objId;
        this.attributeId = attributeId;
        this.serialNumber = serialNumber;
        this.storageId = storageId;
    }

    public GetPDFPageCountData(@NonNull Long objId) {
        this.objId = objId;
    }
}

/*
 * Mutable request body for shop operations, with Lombok getters and setters, a no-argument
 * constructor and one taking this class's twelve fields in declared order.
 */
package com.velmeria.kaisa.model.rest;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ShopRequestData extends BaseRequestData {
    private Long researcherId;
    private Long archiveId;
    private Long subscriptionId;
    private Integer count;
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private LinkedHashMap<String, String> orderMap;
    private Long id;
    /**
     * Primitive, so it is 0 rather than null when not set.
     */
    private int type;
    private BigDecimal amount;
    private Long orderId;
    private String status;
    private String signature;
    private Long attributeId;
}

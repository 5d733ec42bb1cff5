/*
 * Holds one attribute value in typed slots so it can be serialized field by field: string,
 * decimal, dictionary, or a date split into day, month and year. The constructor sorts an
 * arbitrary object into the matching slot, and getValue rebuilds the object by checking the slots
 * in a fixed order.
 */
package com.velmeria.kaisa.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

@NoArgsConstructor
@Setter
@Getter
public class AttributeValue implements Serializable {
    private BigDecimal decimal;
    private Dictionary dictionary;
    private String string;
    private Integer day;
    private Integer month;
    private Integer year;

    public AttributeValue(Object object) {
        // Another AttributeValue is unwrapped to its value first. Null, or an unsupported type,
        // leaves every slot empty.
        if (object instanceof AttributeValue) {
            object = ((AttributeValue) object).getValue();
        }
        if (object == null) {
            return;
        }
        if (object instanceof String) {
            string = (String) object;
        } else if (object instanceof BigDecimal) {
            decimal = (BigDecimal) object;
        } else if (object instanceof Double || object instanceof Integer || object instanceof Long) {
            // These go through toString, so a Double 2.5 becomes BigDecimal 2.5 rather than its
            // binary expansion.
            decimal = new BigDecimal(object.toString());
        } else if (object instanceof LocalDate) {
            LocalDate date = (LocalDate) object;
            year = date.getYear();
            month = date.getMonthValue();
            day = date.getDayOfMonth();
        } else if (object instanceof Dictionary) {
            dictionary = (Dictionary) object;
        }
    }

    /**
     * Kept out of JSON so only the separate slots are written. String wins over decimal, then
     * dictionary, then date.
     */
    @JsonIgnore
    public Object getValue() {
        if (string != null) {
            return string;
        }
        if (decimal != null) {
            return decimal;
        }
        if (dictionary != null) {
            return dictionary;
        }
        // A date is rebuilt only when all three parts are present.
        if (year != null && month != null && day != null) {
            return LocalDate.of(year, month, day);
        }
        return null;
    }

}

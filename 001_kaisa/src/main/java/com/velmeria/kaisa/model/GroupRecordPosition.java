/*
 * Pairs a GroupRecord with an int position. Lombok builds equals, hashCode and toString from both
 * fields, so two instances are equal only when both their position and their record are equal.
 */
package com.velmeria.kaisa.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class GroupRecordPosition implements Serializable {
    @Getter
    @Setter
    private int position;
    @Getter
    @Setter
    private GroupRecord groupRecord;

    public GroupRecordPosition(int position, GroupRecord groupRecord) {
        this.position = position;
        this.groupRecord = groupRecord;
    }
}

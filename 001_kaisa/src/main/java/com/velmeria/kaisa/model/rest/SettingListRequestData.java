/*
 * Request body for listing settings; only settingType is required and null-checked by Lombok's
 * one-argument constructor and setter.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.UserRole;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class SettingListRequestData {
    @NonNull private String settingType;
    private Long objTypeId;
    /**
     * Left null by the one-argument constructor.
     */
    private UserRole role;
}

/*
 * Wraps one Setting as a request body; Lombok's constructor and setter throw NullPointerException
 * when it is null.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Setting;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class SettingRequestData {

    @NonNull private Setting setting;
}

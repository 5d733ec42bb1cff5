/*
 * Carries what a request save needs: the object and the files attached to it, both fixed at
 * construction.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.model.Obj;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Данные сохранения запроса: объект и прикрепленные файлы
 */
@Getter
@AllArgsConstructor
public class RequestSaveData {

    private final Obj obj;
    private final List<FileData> fileDatas;
}

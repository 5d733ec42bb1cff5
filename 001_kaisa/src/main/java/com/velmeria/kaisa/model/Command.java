/*
 * A serializable request naming an action by an integer type code. It carries optional payloads
 * such as an object, search and sort parameters, a dialog, report, user id, string values and
 * multimedia.
 */
package com.velmeria.kaisa.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
public class Command implements Serializable {

  /**
   * Codes 1 through 12 tell command kinds apart when stored in type.
   */
  public static final int EDIT_OBJECT = 1;
  public static final int SHOW_OBJECT_LIST = 2;
  public static final int SHOW_DIALOG = 3;
  public static final int SHOW_MEDIA = 4;
  public static final int PRINT_REPORT = 5;
  public static final int SHOW_ADVANCE_DIALOG = 6;
  public static final int REFRESH = 7;
  public static final int CLEAR_CACHE = 8;
  public static final int UPDATE_ATTRIBUTES = 9;
  public static final int SHOW_OBJECT = 10;
  public static final int CLEAR_BASKET = 11;
  public static final int DOWNLOAD_FILE = 12;

  private int type;
  private Obj obj;
  private Long objTypeId;
  private List<com.velmeria.kaisa.model.SearchParam> searchParams;
  private List<SortParam> sortParams;
  private DialogParam dialogParam;
  private ReportInfo reportInfo;
  private String dialogSystemName;
  private Long userId;
  private Map<String, String> value;
  private Multimedia multimedia;

  /**
   * Sets only the type; every other field starts null.
   */
  public Command(int type) {
    this.type = type;
  }

}

/*
 * Collects, in one constructor pass, the attribute ids of a document's object type, its page type
 * and its contents type, along with values read from a given object: its name, its file name and
 * two lists of page numbers. The constructor looks up each attribute by system name and stores its
 * id, and it picks different attributes when the object type is NUMBJOURNAL or ARTICLESJOURNAL.
 * The SCANS and MISSEDPAGES strings go through the range parser to fill the two integer lists. The
 * static mapping method then uses a scan count and those two lists to build a map from scan number
 * to page number.
 */
package com.velmeria.kaisa.model.process.pdf;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.util.StringUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

@Data
public class PDFAttributesModel {

    private User user;
    private Language language;
    private Obj obj;
    private Long objId;
    private Long objTypeID;
    private ObjType objType;
    private ObjType pageType;
    private ObjType contentsType;
    private Long contentsTypeId;
    private Long pageTypeId;
    private String objTypeName = "";

    private Long contentsNameAttributeId;
    private Long contentsStartPageAttributeId;
    private Long contentsEndPageAttributeId;
    private Long contentsStartNumbScanAttributeId;
    private Long contentsEndNumbScanAttributeId;
    private Long contentsTomAttributeId;
    private Long contentsCollectedWorksAttributeId;
    private Long contentsCompositionAttributeId;

    private Long pageTomAttributeId;
    private Long pagePageAttributeId;
    private Long pageNumbScanAttributeId;
    private Long pageContentsAttributeId;
    private Long pageTextAttributeId;
    private Long pageFullTextAttributeId;
    private Attribute pageContentsAttribute;

    /**
     * The three relation ids start at 0 and the two flags at false; nothing in this class changes
     * them apart from the generated setters.
     */
    private Long tomeContentRelationId = 0L;
    private Long contentContentRelationId = 0L;
    private Long tomePageRelationId = 0L;

    private boolean contentTomeChildrenPresent;
    private boolean pageTomeChildrenPresent;

    /**
     * The lists start empty rather than null, so callers can add to them or iterate them without
     * checks.
     */
    private List<Obj> rootContentObjects = new ArrayList<>();
    private List<Obj> pageObjects = new ArrayList<>();
    private List<Long> rootContentObjectsIds = new ArrayList<>();
    private List<Long> pageObjectsIds = new ArrayList<>();

    private List<ContentIdAndParent> allContentObjectIds = new ArrayList<>();

    private List<Integer> scansWithoutNumeration = new ArrayList<>();
    private List<Integer> missedPages = new ArrayList<>();

    private Dictionary collectedWorks;

    private Long autoProcessResultAttributeId;

    private String tomeName;
    private String fileName;

    private Attribute attribute;
    private Long attributeId;
    private Long storageId;

    /**
     * Accepts only positive whole numbers with no leading zero: "12" matches, while "0", "07",
     * "-3" and "" do not.
     */
    private static String scanPatternString = "^[1-9]\\d*$";

    /**
     * Any of obj, objType, pageType and contentsType may be null, and each block that uses one is
     * guarded. Inside a block, attributes are dereferenced directly, so the type is expected to
     * define them; COLLECTEDWORKS is the only contents attribute checked for null first.
     */
    public PDFAttributesModel(User user, Language language, Obj obj, Long objTypeID, ObjType objType, ObjType pageType, ObjType contentsType) {
        this.obj = obj;
        this.objTypeID = objTypeID;
        this.objType = objType;
        this.pageType = pageType;
        this.contentsType = contentsType;
        this.user = user;
        this.language = language;

        if (obj != null) {
            objId = obj.getId();
        }

        if(contentsType != null){
            contentsTypeId = contentsType.getId();

            contentsNameAttributeId = contentsType.getAttributeBySystemName("NAME").getId();
            contentsStartPageAttributeId = contentsType.getAttributeBySystemNameAndGroup("STARTPAGE", null).getId();
            contentsEndPageAttributeId = contentsType.getAttributeBySystemNameAndGroup("ENDPAGE", null).getId();
            contentsStartNumbScanAttributeId = contentsType.getAttributeBySystemNameAndGroup("STARTNUMBSCAN", null).getId();
            contentsEndNumbScanAttributeId = contentsType.getAttributeBySystemNameAndGroup("ENDNUMBSCAN", null).getId();
            contentsTomAttributeId = contentsType.getAttributeBySystemName("TOM").getId();
            contentsCollectedWorksAttributeId = null;
            if(contentsType.getAttributeBySystemName("COLLECTEDWORKS") != null) {
                contentsCollectedWorksAttributeId = contentsType.getAttributeBySystemName("COLLECTEDWORKS").getId();
            }
            contentsCompositionAttributeId = contentsType.getAttributeBySystemName("COMPOSITION").getId();
        }

        if(pageType != null) {
            pageTypeId = pageType.getId();

            pageTomAttributeId = pageType.getAttributeBySystemName("TOM").getId();
            // Journal object types link pages through the JOURNAL or ARTICLEJOURNAL attribute
            // instead of TOM; the type name is compared ignoring case.
            if (objType != null && objType.getSystemName().equalsIgnoreCase("NUMBJOURNAL")) {
                pageTomAttributeId = pageType.getAttributeBySystemName("JOURNAL").getId();
            } else if (objType != null && objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
                pageTomAttributeId = pageType.getAttributeBySystemName("ARTICLEJOURNAL").getId();
            } else {
                pageTomAttributeId = pageType.getAttributeBySystemName("TOM").getId();
            }
            pagePageAttributeId = pageType.getAttributeBySystemName("NUMBPAGE").getId();
            pageNumbScanAttributeId = pageType.getAttributeBySystemName("NUMBSCAN").getId();
            pageTextAttributeId = pageType.getAttributeBySystemName("TEXTPAGE").getId();
            pageFullTextAttributeId = pageType.getAttributeBySystemName("FULLTEXT").getId();
            // The CONTENT attribute is kept as an object as well as an id.
            pageContentsAttribute = pageType.getAttributeBySystemName("CONTENT");
            pageContentsAttributeId = pageContentsAttribute.getId();
        }

        // The lookup runs only when the contents type has COLLECTEDWORKS; the object's COMPLETE
        // value is cast to Dictionary, so the stored value must be a Dictionary or null.
        if(contentsCollectedWorksAttributeId != null && objType != null && obj != null){
            collectedWorks = (Dictionary) obj.getValue(objType.getAttributeBySystemName("COMPLETE").getId());
        }

        if (objType != null) {
            objTypeName = objType.getSystemName();

            // Journal types keep their PDF in CONTENT, and every other type keeps it in TOMPDF.
            if (objTypeName.equalsIgnoreCase("NUMBJOURNAL") || objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
                attribute = objType.getAttributeBySystemName("CONTENT");
            } else {
                attribute = objType.getAttributeBySystemName("TOMPDF");
            }

            if (attribute != null) {
                attributeId = attribute.getId();
                // A storage id of 0 is stored as null.
                storageId = attribute.getIdStorage() != 0 ? attribute.getIdStorage() : null;
            }

            if (objType.getAttributeBySystemName("SCANS") != null) {
                // With no object the parser receives "", which fails the isNotEmpty check and
                // leaves the list empty.
                String tempScansString = obj != null ? obj.getStringValue(objType.getAttributeBySystemName("SCANS").getId()) : "";
                parsePagesAttribute(tempScansString, scansWithoutNumeration);
            }

            if (objType.getAttributeBySystemName("MISSEDPAGES") != null) {
                String tempMissedPagesString = obj != null ? obj.getStringValue(objType.getAttributeBySystemName("MISSEDPAGES").getId()) : "";
                parsePagesAttribute(tempMissedPagesString, missedPages);
            }

            // When the type lacks this attribute the id stays null.
            if (objType.getAttributeBySystemName("AUTOPROCESSRESULT") != null) {
                autoProcessResultAttributeId = objType.getAttributeBySystemName("AUTOPROCESSRESULT").getId();
            }

            // NUMBJOURNAL names come from NEMEFULL and ARTICLESJOURNAL names from TITLEINFO, with
            // the file taken from CONTENT; any other type uses NAMETOM, falling back to DESCR,
            // with the file taken from TOMPDF.
            if (obj != null) {
                if (objType.getSystemName().equalsIgnoreCase("NUMBJOURNAL")) {
                    tomeName = obj.getStringValue(objType.getAttributeBySystemName("NEMEFULL").getId());
                    fileName = obj.getStringValue(objType.getAttributeBySystemName("CONTENT").getId());
                } else if (objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
                    tomeName = obj.getStringValue(objType.getAttributeBySystemName("TITLEINFO").getId());
                    fileName = obj.getStringValue(objType.getAttributeBySystemName("CONTENT").getId());
                } else {
                    if(objType.getAttributeBySystemName("NAMETOM") == null) {
                        tomeName = obj.getStringValue(objType.getAttributeBySystemName("DESCR").getId());
                    } else {
                        tomeName = obj.getStringValue(objType.getAttributeBySystemName("NAMETOM").getId());
                    }
                    fileName = obj.getStringValue(objType.getAttributeBySystemName("TOMPDF").getId());
                }
            }
        }
    }

    // Parses a comma-separated list of page numbers and ranges ("3, 5-7") into a sorted list
    private void parsePagesAttribute(String attrString, List<Integer> attrList) {
        // Empty input leaves the target list unchanged. Otherwise values are appended to whatever
        // the list already holds.
        if (StringUtils.isNotEmpty(attrString)) {
            String[] tempVals = attrString.split(",");
            for (int i = 0; i < tempVals.length; i++) {
                tempVals[i] = tempVals[i].trim();
                // A token containing a hyphen or an em dash is read as a range. Only its first and
                // last pieces are used, so "5-7" adds 5, 6 and 7, and "3-" splits to ["3"], adding
                // just 3.
                if (StringUtils.isNotEmpty(tempVals[i]) && tempVals[i].matches("^.*[—\\-].*$")) {
                    String[] firstAndLast = tempVals[i].split("[—\\-]");
                    for (int i1 = 0; i1 < firstAndLast.length; i1++) {
                        firstAndLast[i1] = firstAndLast[i1].trim();
                    }
                    // If either end is not a positive integer, the whole token is skipped: "-3"
                    // splits to ["", "3"] and adds nothing.
                    if (isParsable(firstAndLast[0]) && isParsable(firstAndLast[firstAndLast.length - 1])) {
                        int first = Integer.parseInt(firstAndLast[0]);
                        int last = Integer.parseInt(firstAndLast[firstAndLast.length - 1]);
                        // Reversed ranges are swapped, so "9—4" adds 4 through 9.
                        if (first > last) {
                            int temp = first;
                            first = last;
                            last = temp;
                        }
                        if (Objects.equals(first, last)) {
                            attrList.add(first);
                        } else {
                            for (int n = first; n <= last; n++) {
                                attrList.add(n);
                            }
                        }
                    }
                } else if (isParsable(tempVals[i])) {
                    // A single token is added only if it matches the pattern, so "0" and "abc" are
                    // dropped.
                    attrList.add(Integer.parseInt(tempVals[i]));
                }
            }
            // Duplicates survive the sort: "3, 2-4" gives [2, 3, 3, 4].
            if (!attrList.isEmpty()) {
                Collections.sort(attrList);
            }
        }
    }

    private boolean isParsable(final String input) {
        return input.matches(scanPatternString);
    }

    // Maps each scan number to its printed page number; unnumbered scans map to null, missed pages are skipped
    public static Map<Integer, Integer> createPageNumbersFromScanNumbers(int maxPageNum, List<Integer> scansWithoutNumeration, List<Integer> missedPages) {
        // LinkedHashMap keeps keys in scan order 1..maxPageNum, and the missed-page pass depends
        // on that to accumulate its shift. If maxPageNum is 0 or negative, the map is empty.
        Map<Integer, Integer> pageNumbers = new LinkedHashMap<>();
        // With no unnumbered scans, each scan maps to its own number. Keys are unique here, so
        // putIfAbsent acts as a plain put.
        if (scansWithoutNumeration.size() == 0) {
            IntStream.range(1, maxPageNum + 1).forEach(scanNum1 -> pageNumbers.putIfAbsent(scanNum1, scanNum1));
        } else {
            // lesserPageDelta counts the unnumbered scans seen so far. For example, with
            // maxPageNum 5 and unnumbered [1, 3], the map is 1→null, 2→1, 3→null, 4→2, 5→3.
            int lesserPageDelta = 0;
            for (int scanNum = 1; scanNum <= maxPageNum; scanNum++) {
                if (scansWithoutNumeration.contains(scanNum)) {
                    pageNumbers.putIfAbsent(scanNum, null);
                    lesserPageDelta++;
                } else {
                    pageNumbers.putIfAbsent(scanNum, scanNum - lesserPageDelta);
                }
            }
        }

        // The second pass pushes page numbers past missed pages. Unnumbered entries stay null, and
        // setValue changes values without altering the map's structure, which is allowed during
        // iteration.
        if (missedPages.size() > 0) {
            int missedPageDelta = 0;
            for (Map.Entry<Integer, Integer> entry : pageNumbers.entrySet()) {
                Integer currentValue = entry.getValue();
                if (currentValue != null) {
                    entry.setValue(entry.getValue() + missedPageDelta);
                    // The loop steps over runs of missed pages and carries the shift forward. For
                    // example, with identity numbers up to 4 and missed [2, 3], scan 2 moves 2→3→4
                    // with the delta reaching 2, then 3→5 and 4→6, giving 1, 4, 5, 6.
                    while(missedPages.contains(entry.getValue())) {
                        missedPageDelta++;
                        entry.setValue(entry.getValue() + 1);
                    }
                }
            }
        }

        return pageNumbers;
    }
}

/*
 * Turns content containing curly-brace markup tokens and bare http/https URLs into HTML, prefixing
 * every generated local path with the context path. buildText applies the patterns one after
 * another on the evolving string: image, image-text, file and site tokens first, then the
 * angle-bracket image form, then bare links, and finally restores #space# placeholders as spaces.
 */
package com.velmeria.kaisa.util;

import java.util.regex.Pattern;

public class ContentUtils {

    private static final Pattern myPattern = Pattern.compile("[^\"^<](http://[\\S]*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern httpsPattern = Pattern.compile("[^\"^<](href=\"){0}(https://[\\S]*)\"?(?!</a>)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private static final Pattern fileLink = Pattern.compile("[<image:]+([\\d]+)[;]([\\d]+)[;]([\\d]+)[;]([\\d]+)[;]([\\d]+)[;]([\\d]+)[;]([^>]+)[>]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private static final Pattern imageLink = Pattern.compile("[{][i][m][a][g][e][:]([\\d]+)[;]([\\d]+)[;]([\\d]+)[;]([\\d]+)[;]([^;]+)[;]([^;]+)[;]([\\d]+)[;]([\\d]+)[;]([^}]+)[}]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern imageTextLink = Pattern.compile("[{][i][m][a][g][e][l][i][n][k][:]([\\d]+)[;]([\\d]+)[;]([^}]+)[}]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * For example "{file:42;report.pdf}" with context path "/app" becomes an anchor to
     * "/app/downloadFile?objectId=42" whose text is "report.pdf".
     */
    private static final Pattern downloadLink = Pattern.compile("[{][f][i][l][e][:]([\\d]+)[;]([^}]+)[}]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern siteLink = Pattern.compile("[{][l][i][n][k][:]([a-zA-Z]+)[;]([\\d]+)[;]([^;]+)[;]([a-zA-Z]+)[;]([^}]+)[}]", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    public static String buildText(String content, String contextPath) {
        String dataContent = "";
        // A root context becomes empty so generated paths start with a single slash.
        if (contextPath.equals("/")) {
            contextPath = "";
        }
        // When StringUtils.isNotEmpty rejects the content, the empty string is returned;
        // contextPath must not be null since equals is called on it first.
        if (StringUtils.isNotEmpty(content)) {
            dataContent = content;

            dataContent = imageLink.matcher(dataContent).replaceAll("<span class='lightGallery' data-galleryId='$1'><a data-src=\"" + contextPath + "/getImage?objectId=$1&size=$3\" class=\"db-image-container\" data-objectId=\"$1\" data-sub-html=\"$4\"><img src=\"" + contextPath + "/getImage?objectId=$1&size=$2\" width=\"$5\" height=\"$6\" style=\"margin-left:$7px;margin-right:$8px;\" align=\"$9\" /></a></span>");
            dataContent = imageTextLink.matcher(dataContent).replaceAll("<span class='lightGallery' data-galleryId='$1'><a data-src=\"" + contextPath + "/getImage?objectId=$1&size=$2\" class=\"db-image-container\" data-objectId=\"$1\" data-sub-html=\"$3\">$3</a></span>");
            dataContent = downloadLink.matcher(dataContent).replaceAll("<a href=\"" + contextPath + "/downloadFile?objectId=$1\" target=\"_blank\">$2</a>");
            dataContent = siteLink.matcher(dataContent).replaceAll("<a href=\"" + contextPath + "$3\" target=\"_$4\">$5</a>");
            dataContent = fileLink.matcher(dataContent).replaceAll("<span class='lightGallery' data-galleryId='$1'><a data-src=\"" + contextPath + "/getImage?objectId=$1&size=$3\" data-lightbox=\"$4\"><img src=\"" + contextPath + "/getImage?objectId=$1&size=$2\" style=\"margin-left:$5px;margin-right:$6px;\" align=\"$7\" /></a></span>");

            dataContent = myPattern.matcher(dataContent).replaceAll("<a href=\"$1\" target=\"_blank\">$1</a>");
            dataContent = httpsPattern.matcher(dataContent).replaceAll("<a href=\"$2\" target=\"_blank\">$2</a>");

            // Placeholders stay in the text while all patterns run and are turned into spaces only
            // at the end.
            dataContent = dataContent.replaceAll("#space#", " ");
        }
        return dataContent;
    }
}

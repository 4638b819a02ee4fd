package com.obnevo.puzzlefeedblind.model;

/**
 * A puzzle or control object of a page. type and sub_type come from the XML type and subtype
 * attributes; sub_type stays null when there is none. src is the data file of the puzzle and code
 * its variant (e.g. "jeopardy"). An object counts toward the page score unless it says otherwise.
 */
public class PageObjectElement extends PageElement {
    public PageObjectType type;
    public PageObjectSubType sub_type;
    public String code;
    public String src;
    public boolean isScoreCount = true;
}

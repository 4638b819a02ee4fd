/*
 * Adds placement format, defaulting to 1, plus link, phone and SMS fields to an object element.
 */
package com.obnevo.puzzlefeedblind.model;

public class PageObjectAdvertiseElement extends PageObjectElement {
    public int _place_format = 1;
    public String _url;
    public String _tel_number;
    public String _sms_code;
    public String _sms_number;
    public boolean _placeholder;
}

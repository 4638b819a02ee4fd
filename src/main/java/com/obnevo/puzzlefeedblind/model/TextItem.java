package com.obnevo.puzzlefeedblind.model;

/**
 * One token of text markup. Markers made without content keep content null.
 */
public class TextItem {
    public TextItemType type;
    public String content;

    public TextItem(String content, TextItemType type) {
        this.content = content;
        this.type = type;
    }

    public TextItem(TextItemType type) {
        this.type = type;
    }
}

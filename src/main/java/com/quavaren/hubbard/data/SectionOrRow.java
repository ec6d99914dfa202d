/*
 * Holds one list entry that is either a section or a row, made through the two factory methods;
 * isRow tells which string field was set, and the other stays null.
 */
package com.quavaren.hubbard.data;

public class SectionOrRow {

    private String section;
    private String row;
    /**
     * True only for objects from createRow; read getRow when it is true and getSection when it is
     * false.
     */
    private boolean isRow;

    public static SectionOrRow createRow(String row) {
        SectionOrRow sectionOrRow = new SectionOrRow();
        sectionOrRow.row = row;
        sectionOrRow.isRow = true;
        return sectionOrRow;
    }

    public static SectionOrRow createSection(String section) {
        SectionOrRow sectionOrRow = new SectionOrRow();
        sectionOrRow.section = section;
        sectionOrRow.isRow = false;
        return sectionOrRow;
    }

    public String getRow() {
        return row;
    }

    public String getSection() {
        return section;
    }

    public boolean isRow() {
        return isRow;
    }
}

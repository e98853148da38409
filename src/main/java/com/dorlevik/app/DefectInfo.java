package com.dorlevik.app;

/**
 * Plain holder of what the Lucene index gives for one defect: line, column and trace as stored
 * there, and the defect's citings joined into one comment string.
 */
public class DefectInfo {

    /**
     * Values stay as the strings the index stored. Nothing here parses or checks them, and a field
     * that is never set stays null.
     */
    private String line;
    private String column;
    private String trace;
    private String citing;

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public String getCiting() {
        return citing;
    }

    public void setCiting(String citing) {
        this.citing = citing;
    }
}

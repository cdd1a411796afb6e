/*
 * Describes one stored field of a form: its name, an optional caption, and whether it may be
 * written and read. The shorter constructors chain down to the four-argument one, so read and
 * write default to true and the caption to null.
 */
package ru.fenrebex.esia_digital_profile.model;

public class BaseDataField {
    private String name;
    private String caption;
    private boolean isWrite;
    private boolean isRead;

    public BaseDataField(String name) {
        this(name, true);
    }

    public BaseDataField(String name, boolean isWrite) {
        this(name, isWrite, true);
    }

    public BaseDataField(String name, boolean isWrite, boolean isRead) {
        this(name, null, isWrite, isRead);
    }

    public BaseDataField(String name, String caption, boolean isWrite, boolean isRead) {
        this.name = name;
        this.isWrite = isWrite;
        this.isRead = isRead;
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public String getName() {
        return name;
    }

    public boolean isWrite() {
        return isWrite;
    }

    public boolean isRead() {
        return isRead;
    }

}

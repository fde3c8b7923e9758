/*
 * An immutable key/value pair; BehaveStatisticsManager appends each non-null one to a record's
 * form text after the fixed fields.
 */
package com.galtenor.staticslio.beans;

/**
 * An extra key/value field of a behave record.
 */
public class OptionBean {
    private String key;
    private String value;

    public OptionBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

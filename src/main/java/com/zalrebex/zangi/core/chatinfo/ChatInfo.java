/*
 * Plain mutable holder of a label, key, value and count that ContactStore saves and returns; it
 * does no checks, so the strings stay null and count 0 until set.
 */
package com.zalrebex.zangi.core.chatinfo;

public class ChatInfo {

    private String label;
    private int count;
    private String key;
    private String value;

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

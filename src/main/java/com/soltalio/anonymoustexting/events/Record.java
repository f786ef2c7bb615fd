/*
 * Holds a label, a Boolean flag that may be null, and a count, all set once; only the count and
 * flag can be read.
 */
package com.soltalio.anonymoustexting.events;

public class Record {
    private String label;
    private Boolean flag;
    private int count;

    public Record(String label, Boolean flag, int count)
    {
        this.label = label;
        this.flag = flag;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public Boolean getFlag() {
        return flag;
    }
}

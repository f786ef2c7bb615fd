package com.soltalio.anonymoustexting.events;

public class Record {
    private String label;
    /**
     * The flag is a boxed Boolean, so getFlag can return null.
     */
    private Boolean flag;
    private int count;

    public Record(String s, Boolean b, int i)
    {
        label = s;
        flag = b;
        count = i;
    }

    public int getCount() {
        return count;
    }

    public Boolean getFlag() {
        return flag;
    }
}

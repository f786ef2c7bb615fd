/*
 * Wraps one int that is fixed at construction and can only be read.
 */
package com.soltalio.anonymoustexting.events;

public class IntBox {
    private int value;

    public IntBox(int val)
    {
        this.value = val;
    }

    public int getValue() {
        return this.value;
    }
}

package com.soltalio.anonymoustexting.events;

import com.squareup.a.b_2;

public class SharedInstances {

    private static final b_2 instance = new b_2();

    /**
     * One b_2 is created when the class loads, and every caller shares it.
     */
    public static b_2 getInstance()
    {
        return instance;
    }

}

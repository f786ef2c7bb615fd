package com.soltalio.anonymoustexting.events;

import com.squareup.otto.Bus;

public class SharedInstances {

    private static final Bus instance = new Bus();

    /**
     * One Bus is created when the class loads, and every caller shares it.
     */
    public static Bus getInstance()
    {
        return instance;
    }

}

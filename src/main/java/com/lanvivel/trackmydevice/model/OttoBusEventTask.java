package com.lanvivel.trackmydevice.model;

/**
 * Model class for Otto Bus events.
 */

public class OttoBusEventTask {

    public OttoBusEventTask() {
    }

    /**
     * The constructor leaves alert unset, so it starts as null.
     */
    String alert;

}

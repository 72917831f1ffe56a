package com.belnobex.loyaledge.model;

/**
 * Gson model for one slideshow image: its URL and a delay value, both read from keys named after
 * the fields.
 */
public class ProgramImage {

    private String url;
    private int delay;

    public String getUrl() {
        return url;
    }

    public int getDelay() {
        return delay;
    }
}

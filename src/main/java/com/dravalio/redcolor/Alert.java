/*
 * Immutable holder for one feed alert: the constructor fills it once and getters read it back.
 * Nothing here parses the date text or checks that the type stays in its range.
 */
package com.dravalio.redcolor;

/**
 * One alert of the feed: its server id, its type (0 to 3), the message, the date as
 * "DD/MM/YYYY - HH:MM" and how many comments it has.
 */
public class Alert {
    private String id;
    private int type;
    private String message;
    private String date;
    private int numComments;

    /**
     * Stores the values exactly as given, with no checks, so a null message or a type outside 0 to
     * 3 passes straight through.
     */
    public Alert(String id, int type, String message, String date, int numComments) {
        this.id = id;
        this.type = type;
        this.message = message;
        this.date = date;
        this.numComments = numComments;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public int getNumComments() {
        return numComments;
    }
}

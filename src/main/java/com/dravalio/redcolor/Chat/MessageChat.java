/*
 * Immutable value for one chat line: the constructor sets it once and three getters read it back.
 * The time text is kept exactly as given, with no padding or parsing.
 */
package com.dravalio.redcolor.Chat;

/**
 * One line of the chat log: who wrote it, at what time ("H:M") and the text.
 */
public class MessageChat {
    private String username;
    private String time;
    private String message;

    public MessageChat(String username, String time, String message) {
        this.username = username;
        this.time = time;
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public String getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }
}

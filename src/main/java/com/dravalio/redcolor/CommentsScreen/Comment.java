/*
 * Immutable value for one comment of an alert: the constructor fills it once and getters read it
 * back. The date text is stored unparsed.
 */
package com.dravalio.redcolor.CommentsScreen;

/**
 * One comment on an alert. statusId is the alert's id, numLike and numDislike the likes the
 * server counts for it.
 */
public class Comment {
    private String statusId;
    private String commentId;
    private String messageText;
    private String nameFrom;
    private int numLike;
    private int numDislike;
    private String date;

    /**
     * Takes seven values in the order statusId, commentId, messageText, nameFrom, the two counts,
     * then date. Swapping two of the String arguments still compiles without any warning, so
     * callers must keep this order.
     */
    public Comment(String statusId, String commentId, String messageText, String nameFrom, int numLike, int numDislike, String date) {
        this.statusId = statusId;
        this.commentId = commentId;
        this.messageText = messageText;
        this.nameFrom = nameFrom;
        this.numLike = numLike;
        this.numDislike = numDislike;
        this.date = date;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getNameFrom() {
        return nameFrom;
    }

    public int getNumDislike() {
        return numDislike;
    }

    public String getDate() {
        return date;
    }
}

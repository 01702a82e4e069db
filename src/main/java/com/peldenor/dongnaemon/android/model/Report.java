/*
 * Mutable holder for a report's target kind, target id, reporting user and reason. Each value is
 * filled through a setter, and nothing is checked.
 */
package com.peldenor.dongnaemon.android.model;

/**
 * A report of a say, comment or message, sent by ReportController.
 */
public class Report {
    private String target;
    /**
     * targetId and userId stay 0 until they are set.
     */
    private int targetId;
    private int userId;
    private String reason;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}

package com.lanlaria.solution.common.xsl;

/**
 * A range of the overall progress to be used by a tag.
 * Note that the execution of a tag may call other tags, each of which can itself
 * receive a range of this range.  For example, a tag might receive
 * a completion range of 0-50%, and a tag it calls might receive
 * 0-100% of that, in which case the inner tag's 0-100% maps to 0-50% overall.
 */
public class ProgressStep {

    private XalanBaseExtension owner;

    // The overall completion percentage at the beginning of this step
    private int progressFrom;

    // The overall completion percentage at the end of this range
    private int progressTo;

    // The status on the tag that is currently executing this range
    private String tagStatus;

    // A dynamic status set by the tag that is currently executing this range
    private volatile String status;

    // The progress within the range that this task alone controls, between progressFrom and progressTo
    private volatile int currentProgress;

    // Time of the last status change, in milliseconds
    private volatile long lastStatus = 0;

    public ProgressStep(XalanBaseExtension owner, int progressFrom, int progressTo, String tagStatus) {
        this.owner = owner;
        this.progressFrom = progressFrom;
        this.progressTo = progressTo;
        this.currentProgress = progressFrom;
        this.lastStatus = System.currentTimeMillis();
        this.tagStatus = tagStatus;
        this.status = tagStatus;
    }

    public XalanBaseExtension getOwner() {
        return owner;
    }

    public int progress() {
        // owner.checkProgress runs only for a non-empty range. A zero-width step simply returns
        // its current value.
        if (progressTo > progressFrom)
            owner.checkProgress(this);
        return currentProgress;
    }

    /**
     * Sets this progress range's percentage complete from 0 to 100, which will then
     * be mapped into a percentage within the current range.
     */
    public void setRelativeProgress(int percentage) {
        // Example: a range of 20 to 60 with percentage 50 gives 20 + 40*50/100 = 40. Multiplying
        // before dividing keeps integer precision. The percentage is not clamped, so 150 gives 80,
        // beyond progressTo.
        currentProgress = progressFrom + (progressTo - progressFrom) * percentage / 100;
    }

    /**
     * This is the normal way to set the percentage complete for this step's range
     * @param currentProgress a value from progressFrom to progressTo
     */
    public void setProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    /**
     * The status from the tag that initiated this progress step
     */
    public String getTagStatus() {
        return tagStatus;
    }

    /**
     * A dynamic status that can be set by any tag lower down the progress stack,
     * or by a tag initiating the progress step.  If this is set, and at least ten seconds
     * have passed since the last status change, it will append the elapsed time
     * in seconds to the dynamic status.
     */
    public String getStatus() {
        // This may cause the status to be updated
        owner.checkStatus(this);

        if (status != null) {
            // Whole seconds since the last appendStatus or construction. Example: 12,500 ms gives
            // 12, which is shown as "status (12s)". Under 10 s no suffix is added.
            long gap = (System.currentTimeMillis() - lastStatus) / 1000;
            if (gap >= 10)
                return status + " (" + gap + "s)";
        }

        return status;
    }

    /**
     * Append some text to the status, or null to clear additional status and return to the tag status
     */
    public void appendStatus(String extraStatus) {
        // The timer restarts even when the status is cleared back to the tag status.
        lastStatus = System.currentTimeMillis();
        if (extraStatus != null) {
            if (tagStatus != null)
                status = tagStatus + " - " + extraStatus;
            else
                status = extraStatus;
        }
        else
            status = tagStatus;
    }
}

package com.lanlaria.solution.common;

import axiom.utils.Debug;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A task that runs once at an absolute time, which can be moved with reschedule() until it has
 * run, and again after it has run. It runs on a shared daemon timer, through a fresh inner
 * TimerTask for each scheduling (a TimerTask can be scheduled only once).
 */
public class RescheduledTimerTask extends TimerTask {

    private static final Timer TIMER = new Timer(RescheduledTimerTask.class.getSimpleName(), true);

    private final Debug db;
    private final Runnable task;
    /** The pending inner task; null when none is pending. */
    private TimerTask scheduled;

    /**
     * For subclasses, which override run() and call reschedule() once their own fields are set,
     * so that the timer never runs them half built.
     */
    protected RescheduledTimerTask(Debug db) {
        this.db = db;
        this.task = null;
    }

    /**
     * Runs task at runTime (in ms since 1970; a past time runs at once).
     */
    public RescheduledTimerTask(Debug db, long runTime, Runnable task) {
        this.db = db;
        this.task = task;
        reschedule(runTime);
    }

    /**
     * Moves the run to runTime, or schedules it again if it has already run.
     */
    public synchronized void reschedule(long runTime) {
        if (scheduled != null) {
            scheduled.cancel();
        }
        scheduled = new TimerTask() {
            @Override
            public void run() {
                fire(this);
            }
        };
        TIMER.schedule(scheduled, new Date(runTime));
        db.out("Scheduled to run at " + new Date(runTime), 6);
    }

    @Override
    public void run() {
        task.run();
    }

    /**
     * Cancels the pending run; returns true if there was one.
     */
    @Override
    public synchronized boolean cancel() {
        boolean pending = scheduled != null && scheduled.cancel();
        scheduled = null;
        return pending;
    }

    private void fire(TimerTask inner) {
        // run() is called without holding this lock: subclasses take their own locks in run()
        // and may reschedule or cancel under them.
        synchronized (this) {
            if (inner != scheduled) {
                return;
            }
            scheduled = null;
        }
        try {
            run();
        } catch (RuntimeException ex) {
            // Kept from the shared timer thread, whose death would stop every task
            db.out(ex, 1);
        }
    }
}

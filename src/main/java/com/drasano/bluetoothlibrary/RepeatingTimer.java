/*
 * Wraps a java.util.Timer that runs one TimerTask repeatedly, first after delay and then every
 * period, in the units Timer uses (milliseconds). start schedules the task and stop cancels both
 * the timer and the task. Timer and TimerTask cannot be rescheduled, so an instance supports a
 * single start.
 */
package com.drasano.bluetoothlibrary;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 循环定时器
 */
class RepeatingTimer {

    private long period;
    private long delay;
    private TimerTask task;
    private boolean running;
    private Timer timer;

    /**
     * 代表一定时间内反复执行的定时器
     *
     * @param period 循环的周期 单位毫秒
     * @param delay  启动延迟 单位毫秒
     */
    public RepeatingTimer(long period, int delay, TimerTask task) {
        this.task = task;
        this.period = period;
        this.delay = delay;
        // The field is always null at this point, so every instance creates its own Timer thread.
        if (timer == null) {
            timer = new Timer();
        }
    }

    /**
     * 开启定时器
     *
     * @return 返回当前定时器对象
     */
    public RepeatingTimer start() {
        // Throws IllegalStateException when called again, or after stop, because the task is
        // already scheduled or the timer is cancelled.
        timer.schedule(task, delay, period);
        running = true;
        return this;
    }

    /**
     * 停止定时器
     */
    public void stop() {
        if (timer != null) {
            // Cancelling the timer ends its thread. The task is also cancelled so it never runs
            // again.
            timer.cancel();
            if (task != null) {
                task.cancel();
            }
        }
        // Reset even when no timer exists, so isRunning reads false after any stop.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

}

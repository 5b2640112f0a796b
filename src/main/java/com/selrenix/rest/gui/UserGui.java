package com.selrenix.rest.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of long running tasks, shown to the user through the listeners of a top-level
 * DownloadProgress.
 */
public class UserGui {

    public interface ProgressListener {

        void onProgress(DownloadProgress pro, double newProgress, String message);
    }

    /**
     * A part of a task. It hands its progress and messages on to the task above it and is
     * cancelled when that task is.
     */
    public static class ProgressHandle {

        private final ProgressHandle parent;

        ProgressHandle(ProgressHandle parent) {
            this.parent = parent;
        }

        /**
         * A part of this task, work units long.
         */
        public ProgressHandle subTask(long work) {
            return new ProgressHandle(this);
        }

        /**
         * progress runs from 0 to 1.
         */
        public void setProgress(double progress, String message) {
            parent.setProgress(progress, message);
        }

        public void finish(String message) {
            parent.finish(message);
        }

        public void complete(String message) {
            parent.complete(message);
        }

        public void fail(String message) {
            parent.fail(message);
        }

        public boolean isCancelled() {
            return parent.isCancelled();
        }
    }

    /**
     * The task itself: a named amount of work that the user can cancel.
     */
    public static class DownloadProgress extends ProgressHandle {

        private final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();
        private volatile double progress;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public DownloadProgress(String name, long work) {
            super(null);
        }

        public void addListener(ProgressListener listener) {
            listeners.add(listener);
        }

        @Override
        public void setProgress(double progress, String message) {
            this.progress = progress;
            fire(message);
        }

        @Override
        public void finish(String message) {
            finished = true;
            fire(message);
        }

        @Override
        public void complete(String message) {
            progress = 1;
            finish(message);
        }

        @Override
        public void fail(String message) {
            finish(message);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFinished() {
            return finished;
        }

        private void fire(String message) {
            for (ProgressListener listener : listeners) {
                listener.onProgress(this, progress, message);
            }
        }
    }
}

/*
 * One eagerly made shared holder for at most one progress listener; a new listener replaces the
 * old, and getListener returns null until one is set.
 */
package com.zalrebex.zangi.core.utils.tasks;

/**
 * Holds the listener that follows the running background media task.
 */
public class TaskManager {

    private static final TaskManager instance = new TaskManager();
    private TaskListener listener;

    public interface TaskListener {
        void onTaskProgress(int progress);
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public TaskListener getListener() {
        return listener;
    }
}

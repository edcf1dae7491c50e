/*
 * Runs at most one background job at a time through a static slot: startNewTask refuses a null
 * task or a new one while the previous has not finished, otherwise records the request id and
 * listener and executes it. When the job finishes, the slot is freed and the listener is called
 * with that id.
 */
package ru.obvonex.drivers10.service.utils;

import android.os.AsyncTask;

public abstract class Task extends AsyncTask<Void, Void, Void>{
    private static Task currentTask = null;
    private static OnTaskFinishedListener onFinishListener;
    private int requestID = 0;

    public interface OnTaskFinishedListener {
        public void onTaskFinished(int requestID);
    }

    public static boolean startNewTask(Task task, OnTaskFinishedListener listener, int requestID) {
        if (task == null) return false;
        if (currentTask != null && (currentTask.getStatus() != Status.FINISHED)) return false;
        currentTask = task;
        currentTask.requestID = requestID;
        setOnFinishedListener(listener);
        currentTask.execute();
        return true;
    }
    private static void setOnFinishedListener(OnTaskFinishedListener listener) {
        onFinishListener = listener;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        run();
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // The slot and listener are cleared before the callback, so the listener can start the
        // next task without it being refused or having its new listener wiped.
        currentTask = null;
        OnTaskFinishedListener listener = onFinishListener;
        onFinishListener = null; // the finished task holds the screen that started it no longer
        if(listener!=null) listener.onTaskFinished(requestID);
    }

    public abstract void run();

}

package com.beldario.appid1849.helper;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs performTask in the background and hands either its result to onFinish or what it threw to
 * onCatch, both on the UI thread.
 */
public abstract class SaneAsyncTask<T> extends AsyncTask<Void, Integer, T> {
    /**
     * Set on the background thread and read in onPostExecute. AsyncTask runs onPostExecute after
     * doInBackground returns.
     */
    private Throwable error;

    public abstract T performTask() throws Throwable;

    @Override
    protected T doInBackground(Void... params) {
        try {
            return performTask();
        } catch (Throwable t) {
            error = t;
            // A null result alone is not a failure: without an error, onFinish gets null. A
            // cancelled task calls neither onCatch nor onFinish.
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (error != null) {
            onCatch(error);
        } else {
            onFinish(result);
        }
    }

    /**
     * The default only logs. Subclasses override it to react.
     */
    public void onCatch(Throwable t) {
        Log.e("SaneAsyncTask", "performTask failed", t);
    }

    public void onFinish(T result) {
        Log.d("SaneAsyncTask", "finished: " + result);
    }
}

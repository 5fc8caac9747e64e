/*
 * Runs subclass work from saveDoInBackground on the AsyncTask background thread, catching any
 * Throwable into a field and returning null, so callers check hasError and getErrorMessage
 * afterwards.
 */
package com.beldario.appid1849.map_module;

import android.os.AsyncTask;

/**
 * A helper class keeping track of errors inside a AsyncTask.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    private Throwable error;

    @Override
    protected C doInBackground(A... objects) {
        try {
            return saveDoInBackground(objects);
        } catch (Throwable t) {
            error = t;
        }
        return null;
    }

    protected abstract C saveDoInBackground(A... params) throws Exception;

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        // A throwable with no message yields null here.
        if (hasError()) return error.getMessage();
        return "No Error";

    }
}

// Stand-in for the Android support library's AlertDialog (not served here): only its Builder is
// used, and that is the framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    private AlertDialog() {
    }

    /**
     * create() gives the framework android.app.AlertDialog, unlike the support Builder.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}

package com.alreren.kogamaplugin.simpleui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A modal spinner, shown as soon as it is made, that the user can't cancel.
 */
public class KogamaProgressDialog {
    private final Dialog dialog;

    public KogamaProgressDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
    }

    public void Remove() {
        dialog.dismiss();
    }
}

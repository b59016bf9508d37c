/*
 * A Runnable that shows the title and message on two lines of one long toast. Toast needs a thread
 * with a Looper, so it is meant to be posted to the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence failure to the user.
 */
public class LicenseErrorTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public LicenseErrorTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Reads a copy of the handler's queue once in onCreate and shows it as plain text; later sends or
 * additions do not change it until the activity is recreated.
 */
package com.velsavan.tracking.provider.http.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velsavan.tracking.provider.http.TKHTTPPackage;
import com.velsavan.tracking.provider.http.TKHTTPPackageHandler;

/**
 * Debug view: the HTTP packages still queued, one event name and URL a line.
 */
public class TKHTTPPackageQueueActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder lines = new StringBuilder();
        for (TKHTTPPackage aPackage : TKHTTPPackageHandler.getInstance().getPackages()) {
            // Two spaces separate name and URL; an empty queue leaves the view blank.
            lines.append(aPackage.eventName).append("  ").append(aPackage.url).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(lines);
        setContentView(view);
    }
}

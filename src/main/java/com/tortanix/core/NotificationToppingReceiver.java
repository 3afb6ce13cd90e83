/*
 * Handles a broadcast by first storing the boot time and then making sure
 * NotificationToppingService is running. The boot time, as wall-clock milliseconds, goes into the
 * preferences file that MyUtils.getBootUpTime reads. If no running service has the service's class
 * name, the receiver starts it, as a foreground service from Android O on, which is why the
 * service moves to the foreground in onStartCommand.
 */
package com.tortanix.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class NotificationToppingReceiver extends BroadcastReceiver {
    final String TAG = "NT_Receiver";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, String.format("NotificationToppingReceiver onReceive: %s %s %s", intent.getAction(), intent.getDataString(), intent.getScheme()));
        try
        {
            Log.i(TAG, "NotificationToppingReceiver onReceive: SDK_Time 1:");
            SharedPreferences prefs = context.getSharedPreferences(MyUtils.SDK_ShareFileName, 0);
            SharedPreferences.Editor editor = prefs.edit();
            // Wall-clock now minus the time since boot gives the wall-clock moment of boot, e.g.
            // now at 10,000,000 ms and 3,600,000 ms since boot gives 6,400,000.
            long ts = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            editor.putLong(MyUtils.SDK_Time, ts);
            // commit writes synchronously, so the value is saved before the service start below.
            editor.commit();
            Log.i(TAG, "NotificationToppingReceiver onReceive: SDK_Time 2:" + String.valueOf(ts));
        }
        catch(Exception ex)
        {
            Log.e(TAG, "NotificationToppingReceiver onReceive: SDK_Time", ex);
        }

        if(isServiceRunning(context, NotificationToppingService.class.getName())) {
            Log.d(TAG, "NotificationToppingReceiver onReceive: service is worked");
        } else {
            Log.d(TAG, "NotificationToppingReceiver onReceive: try startService");
            Intent serviceIntent = new Intent(context, NotificationToppingService.class);
            serviceIntent.setAction(NotificationToppingService.NotificationToppingService_ACTION);
            try{
                // Before O a plain start is allowed; from O on the receiver must use
                // startForegroundService, and the service must then call startForeground soon,
                // which its onStartCommand does.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    context.startService(serviceIntent);
                }
                else
                {
                    context.startForegroundService(serviceIntent);
                }
                Log.d(TAG, "NotificationToppingReceiver onReceive: startService finish");
            } catch(Exception ex) {
                Log.e(TAG, "NotificationToppingReceiver onReceive: startService", ex);
            }
        }
    }

    private boolean isServiceRunning(Context context, String className) {
        ActivityManager myManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name only among at most 100 entries; from O on getRunningServices
        // reports only this app's own services, which still covers this check.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(100);
        for (int i = 0; i < runningService.size(); i++) {
            String name = runningService.get(i).service.getClassName();
            if (name.equals(className)) {
                return true;
            }
        }
        return false;
    }
}

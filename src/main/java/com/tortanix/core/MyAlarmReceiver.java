/*
 * Turns scheduled alarm broadcasts into local notifications and can also pass each one to
 * NotificationToppingService. onReceive reads the title, text, id string, hour and minute from the
 * extras. It drops the alarm if the id is not numeric or if the hour and minute differ from the
 * current time. Otherwise it makes sure the channel exists, posts the notification and then calls
 * MaintainTopping. MaintainTopping binds to the service when no Messenger is held and keeps the
 * message in msg2NT until onServiceConnected sends it. NotificationLocalMessage is static and can
 * be called on its own to post a notification that reopens the app's launch activity.
 */
package com.tortanix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prirovik.fish.word.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyAlarmReceiver extends AlarmReceiver
{
    public static final String TAG = "AlarmReceiver";
    public static final String ALARM_ACTION = "AlarmAction";
    public static final String MINUTE = "MINUTES";
    public static final String HOUR_OF_DAY = "HOUR_OF_DAY";
    public static final String TICKER_TEXT = "ALARM_TICKER";
    public static final String TITLE = "ALARM_TITLE";
    public static final String CHANNEL_ID = "WordOcean_LocalNotification";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_ID = "extra_tid";
    public static final String EXTRA_NOTIFICATION_TIME = "extra_notificationTime";
    public static final String EXTRA_NOTIFICATION_LAUNCH_TIME = "extra_launchTime";
    public static final String EXTRA_NOTIFICATION_CONTEXT = "extra_context";
    public static final String EXTRA_NOTIFICATION_TITLE = "extra_title";

    /**
     * Set and cleared by the connection callbacks; MaintainTopping sends at once only while this
     * is true.
     */
    boolean						mBound;
    Messenger					mService			= null;
    /**
     * Message waiting for a connection. It is cleared once sent, so onServiceConnected sends
     * nothing when it is null.
     */
    Message 					msg2NT		= null;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wrap the binder in a Messenger and deliver any pending message.
            mService = new Messenger(service);
            mBound = true;
            Log.d(TAG, "onServiceConnected: " + (mService == null) + "  " + (msg2NT == null));
            if(msg2NT != null)
            {
                try
                {
                    // After a successful send the Messenger is dropped, so the next
                    // MaintainTopping call binds again.
                    mService.send(msg2NT);
                    msg2NT = null;
                    mService = null;
                }
                catch (RemoteException e)
                {
                    // On failure msg2NT is kept, so a later connection can send it again.
                    Log.e(TAG, "mService.send(msg): ", e);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive invoked!");

        Bundle bundle = intent.getExtras();
        String title = bundle.getString(TITLE);
        String text = bundle.getString(TICKER_TEXT);

        String id = bundle.getString(NOTIFICATION_ID);

        int nid = 0;
        try
        {
            // Integer.valueOf(null) also throws NumberFormatException, so a missing id takes the
            // same early return.
            nid = Integer.valueOf(id);
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG, "the notification id (\"" + (id == null ? "null" : id)  +"\") is in wrong format.");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // getInt returns 0 for a missing key, so an alarm without hour and minute passes the check
        // below only at 00:00.
        int hour = bundle.getInt(HOUR_OF_DAY);
        int minute = bundle.getInt(MINUTE);

        // Skip alarms whose scheduled time no longer matches the current time.
        if ((calendar.get(Calendar.HOUR_OF_DAY) != hour) || (calendar.get(Calendar.MINUTE) != minute)) {
            Log.d(TAG, "ignoring alarm since it is due：" + String.format(" %d  %d %d  %d",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    hour,
                    calendar.get(Calendar.MINUTE),
                    minute));
            return;
        }

        // On API 26+ a notification posted to a channel that does not exist is not shown, so the
        // channel is created first.
        createNotificationChannel(context, intent);
        // catchlaunch is false here, so the default sound is kept.
        NotificationLocalMessage(context, nid, title, text, false);
        MaintainTopping(context, title, text, nid);
    }

    private void MaintainTopping(Context context, String title, String ticker, int notificationID)
    {
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other nt_open
        // value turns this step off.
        if(!Boolean.parseBoolean(context.getString(R.string.nt_open)))
            return;
        try
        {
            Log.d(TAG, "MaintainTopping:" + mBound);
            if (mService == null)
            {
                Intent serviceIntent = new Intent(context, NotificationToppingService.class);
                serviceIntent.setAction(NotificationToppingService.NotificationToppingService_ACTION);
                // bindService is asynchronous, and onServiceConnected may run after this method
                // returns. The message below is therefore stored in msg2NT, not sent here.
                context.getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }

            // A new message is built on every call, and it replaces any earlier unsent one in
            // msg2NT.
            msg2NT = Message.obtain(null, ENTMsg.NOTIFICATION.GetValue());
            Bundle bundle = new Bundle();
            bundle.putInt(NOTIFICATION_ID, notificationID);
            bundle.putString(TITLE, title);
            bundle.putString(TICKER_TEXT, ticker);

            msg2NT.setData(bundle);

            if (mBound)
            {
                mService.send(msg2NT);
                msg2NT = null;
            }

        }
        catch (Exception ex)
        {
            Log.e(TAG, "MaintainTopping ex: ", ex);
        }
    }

    public IBinder peekService(Context myContext, Intent service)
    {
        return super.peekService(myContext, service);
    }

    public static void NotificationLocalMessage(Context context, int notificationID, String title, String text, boolean catchlaunch)
    {
        // The launch activity's intent is reused as the target, so tapping the notification opens
        // the app's entry screen.
        Intent intent = new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With CLEAR_TOP and SINGLE_TOP, an existing launch activity is brought forward and gets
        // this intent through onNewIntent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same local timestamp, in yyyy-MM-dd HH:mm:ss form, is stored as both the
        // notification time and the launch time.
        String localtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        localtime = localtime == null ? "" : localtime;
        // The id travels as a string extra, so a reader has to parse it back to an int.
        intent.putExtra(EXTRA_NOTIFICATION_ID, String.valueOf(notificationID));
        intent.putExtra(EXTRA_NOTIFICATION_TIME, localtime);
        intent.putExtra(EXTRA_NOTIFICATION_LAUNCH_TIME, localtime);
        intent.putExtra("extra_isLaunchFromThis", "true");
        intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(EXTRA_NOTIFICATION_CONTEXT, text);
        // The notification id is the request code, so FLAG_CANCEL_CURRENT cancels only the intent
        // held by an earlier notification with the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // For API 21 and up
            builder.setSmallIcon(R.drawable.notify_icon);
        else
            builder.setSmallIcon(R.mipmap.app_icon);

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(contentIntent);

        builder.setAutoCancel(true);
        builder.setLargeIcon(largeIcon);
        // A fixed time of 0 is shown in place of the time of posting.
        builder.setWhen(0);
        builder.setChannelId(CHANNEL_ID);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setTicker(text);
        builder.setContentTitle(title);
        builder.setContentText(text);

        // setDefaults(0) clears the sound default set above, and only-alert-once keeps updates
        // with this id silent.
        if(catchlaunch)
        {
            builder.setDefaults(0);
            builder.setOnlyAlertOnce(true);
        }


        Notification notify = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(notificationID, notify);
        Log.i(TAG, String.format("NotificationLocalMessage: title:%s text:%s localtime:%s", title, text, localtime));
    }

    /**
     * The masked size class is compared as a number: LARGE (3) and XLARGE (4) return true, NORMAL
     * (2) and SMALL (1) return false.
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void createNotificationChannel(Context context, Intent intent)
    {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // The channel is created only when missing, so after the first run the name and
            // description strings are not re-applied.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null)
            {
                CharSequence name = context.getString(R.string.channel_name);
                String description = context.getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationChannel.setDescription(description);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}

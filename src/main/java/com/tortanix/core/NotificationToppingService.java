/*
 * Runs a service that repeats a local notification on a countdown timer until the app tells it to
 * stop. Clients bind and send Messenger messages: NOTIFICATION carries an id, title and text and
 * restarts the NTTimer countdown, while APPLICATION_WAKEUP, sent by
 * MyUtils.stopNotificationTopping, cancels it. Each tick posts the stored notification through
 * MyAlarmReceiver.NotificationLocalMessage. The run length and tick interval come from string
 * resources read in onCreate, and from O on the service shows its own low-importance notification
 * to stay in the foreground.
 */
package com.tortanix.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.prirovik.fish.word.R;

public final class NotificationToppingService extends Service
{
    public static final String NotificationToppingService_ACTION = "com.tortanix.core.NotificationToppingService";
    final String TAG = "NT_Service";
    /** The channel and id of the notification that the service shows while in the foreground. */
    static final String CHANNEL_ID = "NotificationTopping";
    /**
     * startForeground rejects an id of 0, which this value avoids.
     */
    static final int FOREGROUND_ID = Integer.MAX_VALUE;
    Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // Both resources must hold plain integers in milliseconds, and a non-numeric value makes
        // parseInt throw and onCreate fail; e.g. 60000 and 20000 give a one-minute run with a tick
        // about every 20 s.
        int _infuture = Integer.parseInt(getString(R.string.nt_infuture));
        int _interval = Integer.parseInt(mContext.getString(R.string.nt_interval));
        mTimer = new NTTimer(_infuture, _interval);
        // No countdown has started yet, so this only resets the running flag; the countdown starts
        // only on a NOTIFICATION message.
        mTimer.StopNotification();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bound client gets the same Messenger, whose handler runs on the main thread that
        // created the service.
        return _msgr.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "NotificationToppingService.onStartCommand: start");

        super.onStartCommand(intent, flags, startId);
        // From O on the boot receiver starts the service with startForegroundService, and the
        // system stops the app unless the service goes to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.nt_channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notify_icon).setContentTitle(getString(R.string.app_name)).build());
        }

        // START_STICKY asks the system to recreate the service after killing it, with a null
        // intent; the new instance's timer then starts idle.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "NotificationToppingService.onDestroy: ");
        // Cancels any pending ticks so no notification is posted after the service is gone.
        mTimer.StopNotification();
        super.onDestroy();
    }

    class NTTimer extends CountDownTimer
    {
        /**
         * True from a successful start until the countdown finishes or is canceled, so
         * StopNotification cancels only a live countdown.
         */
        boolean _running;
        int _notificationID;
        String _notificationTitle;
        String _notificationContent;

        public NTTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            _running = false;
        }
        public void StartNotification(int nid, String title, String content)
        {
            _notificationID = nid;
            _notificationTitle = title;
            _notificationContent = content;

            // Cancels any previous countdown before starting, so only one sequence of ticks posts
            // notifications; the new id and texts are already stored for the ticks to read.
            StopNotification();
            try
            {
                start();
                _running = true;
                Log.d(TAG, "StartNotification: ");
            } catch (Exception e)
            {
                Log.e(TAG, "Timer.Start: ", e);
            }
        }
        public void StopNotification()
        {
            if(_running)
            {
                cancel();
            }
            _running = false;
            Log.d(TAG, "StopNotification: ");
        }
        @Override
        public void onTick(long millisUntilFinished)
        {
            Log.d(TAG, "NTTimer.onTick: " + millisUntilFinished);
            // CountDownTimer calls this once right after start and then about every interval, each
            // time posting the id and texts stored by the last StartNotification.
            MyAlarmReceiver.NotificationLocalMessage(mContext, _notificationID, _notificationTitle, _notificationContent, true);
        }

        @Override
        public void onFinish()
        {
            // Clears the flag so a later StopNotification does not cancel a countdown that has
            // already ended.
            _running = false;
            Log.d(TAG, "NTTimer.onFinish: ");
        }
    }
    NTTimer mTimer;

    /**
     * 接收应用发来的消息
     */
    private final Messenger _msgr = new Messenger(new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                switch (ENTMsg.Cast(msg.what))
                {
                    case NOTIFICATION:
                        // getData returns an empty Bundle when none was set, so a bare
                        // NOTIFICATION message gives id 0 and null texts instead of throwing.
                        Bundle bundle = msg.getData();
                        int _notificationID = bundle.getInt(MyAlarmReceiver.NOTIFICATION_ID);
                        String _notificationTitle = bundle.getString(MyAlarmReceiver.TITLE);
                        String _notificationContent = bundle.getString(MyAlarmReceiver.TICKER_TEXT);
                        Log.d(TAG, "handleMessage: NotificationToppingService receive msg" + _notificationID + " " + _notificationTitle + " " + _notificationContent);
                        mTimer.StartNotification(_notificationID, _notificationTitle, _notificationContent);
                        break;
                    case APPLICATION_WAKEUP:
                        // Cancels the countdown, and no tick posts again until the next
                        // NOTIFICATION message.
                        mTimer.StopNotification();
                        Log.d(TAG, "handleMessage: APPLICATION_WAKEUP");
                        break;
                }
            } catch (Exception ex) {
                // An exception while handling is logged and that message dropped, so the handler
                // keeps serving later messages.
                Log.e(TAG, "handleMessage: ", ex);
            }
        }
    });
}

/*
 * Static helpers for an Android app that hosts a Unity player, each working on
 * UnityPlayer.currentActivity, so they need a live Unity activity. Results go back to the game
 * through sendMessageToUnity, which calls a named method on the GameRuntime object with a single
 * string payload. Other helpers cover screen layout, copying a StreamingAssets file out of the
 * APK, a one-time consent dialog, swapping the launcher alias, and sharing text through a URI
 * scheme. Two helpers tie into the notification code: getBootUpTime reads the time that
 * NotificationToppingReceiver stores, and stopNotificationTopping binds NotificationToppingService
 * and tells it to stop its repeating notification.
 */
package com.tortanix.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class MyUtils extends Utils
{
    /**
     * Name of the Unity GameObject that receives every message this class sends back; the method
     * names vary by event, such as TortaNix_GDPRAgree or TortaNix_GDPRCancel.
     */
    public static final String NATIVE_CALL_HANDLER = "GameRuntime";
    final static String TAG = "MyUtils";
    /**
     * Name of the SharedPreferences file that NotificationToppingReceiver writes and getBootUpTime
     * reads; both sides must use this same name or the read finds nothing.
     */
    public static final String SDK_ShareFileName = "tortanix.share";


    /**
     * 向Unity发送消息
     *
     * @param gameObjectName Unity game对象名称
     * @param method         方法名
     * @param message        消息内容
     */
    public static void sendMessageToUnity(String gameObjectName, String method, String message)
    {
        // Delivery is by name: Unity looks up the GameObject called gameObjectName and invokes
        // method on it with message as its only string argument.
        UnityPlayer.UnitySendMessage(gameObjectName, method, message);
    }

    public static int ConvertAdSize(int wdp)
    {
        DisplayMetrics metrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        // Scales dp by the screen density and truncates toward zero, e.g. 50 dp at density 2.75
        // gives 137.5, returned as 137 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wdp, metrics);
    }

    /**
     * Preferences key under which the receiver stores a wall-clock time in milliseconds, computed
     * as the current time minus the time since boot.
     */
    public static final String SDK_Time = "sdktime";
    public static long getBootUpTime()
    {
        try
        {
            // Starts at 0 so that a missing key gives 0, the same value returned when any step
            // throws.
            long rc = 0;
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(SDK_ShareFileName, 0);
            if(prefs != null)
                rc = prefs.getLong(SDK_Time, 0);
            return rc;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "getBootUpTime", ex);
        }
        return 0;
    }

    public static boolean copyStreamingFile(String streamingAssetsFilePath, String convertedFilePath)
    {
        // Files under StreamingAssets are placed under the assets folder by the Unity packager.
        if (!streamingAssetsFilePath.contains("assets/")) {
            return false;
        }

        try {
            String fileName = streamingAssetsFilePath.split("assets/")[1];

            // Both streams are closed on every path, including when a step throws.
            try (InputStream is = UnityPlayer.currentActivity.getAssets().open(fileName);
                 OutputStream os = new FileOutputStream(convertedFilePath)) {
                byte[] buffer = new byte[1024];
                int readNum;

                // read returns -1 at end of stream, which ends the loop; each chunk is written
                // with its real length, so a final partial chunk of fewer than 1024 bytes is
                // copied exactly.
                while ((readNum = is.read(buffer)) > 0) {
                    os.write(buffer, 0, readNum);
                }
            }
            // Reached only after both streams have closed; a failure to open, read or write falls
            // through to the false return instead.
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * 执行onCreate后执行这个
     * */
    public static void onCreate(Activity self)
    {
        Window _window = self.getWindow();
        // With mask -1 every window flag bit is replaced, so after this call only
        // FLAG_FORCE_NOT_FULLSCREEN is set and any flags set earlier are cleared.
        _window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, -1);

        View decorView = _window.getDecorView();
        // Lets the layout extend under a hidden navigation bar without resizing when bars appear,
        // dims the system bars, and asks for dark status-bar icons; without an immersive flag the
        // navigation bar returns on the first touch.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Built on the first complete call and then reused, so later calls show that first dialog with
     * its first texts and listeners.
     */
    private static AlertDialog gdprDialog;

    public static void showSystemGDPR(final String title,final String content,final String openUrlText,final String openUrlLink,final String agreeText,@Nullable final String cancelText)
    {
        // Every text except cancelText is required, and a null one makes the call do nothing; a
        // dialog already on screen is not shown again.
        if(title == null || content == null || openUrlText == null || openUrlLink == null || agreeText == null) return;
        if(gdprDialog != null && gdprDialog.isShowing()) return;
        if(gdprDialog == null)
        {
            // Not cancelable, so back presses and outside taps leave it open and the user must
            // press a button; each button reports its choice to GameRuntime with an empty payload.
            AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(agreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sendMessageToUnity(MyUtils.NATIVE_CALL_HANDLER, "TortaNix_GDPRAgree", "");
                            gdprDialog.dismiss();
                        }
                    })
                    .setNeutralButton(openUrlText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sendMessageToUnity(MyUtils.NATIVE_CALL_HANDLER, "TortaNix_GDPROpenUrl", "");
                            // Opens the link in whatever activity handles the URI; the game is
                            // told before the activity starts, and AlertDialog closes the dialog
                            // after this button as well.
                            Uri uri = Uri.parse(openUrlLink);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            UnityPlayer.currentActivity.startActivity(intent);
                        }
                    })
                    .setCancelable(false);
            // The cancel button is the negative one, beside agree and open-URL. A whitespace-only
            // cancelText counts as absent, and the dialog then has no cancel button.
            if(null!=cancelText&&!"".equals(cancelText.trim()))
            {
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendMessageToUnity(MyUtils.NATIVE_CALL_HANDLER, "TortaNix_GDPRCancel", "");
                        gdprDialog.dismiss();
                    }
                });
            }
            // Stored in the static field that the click listeners read at click time to dismiss
            // it, and that the next call checks before rebuilding.
            gdprDialog = builder.create();
        }
        gdprDialog.show();
    }

    public static boolean hasNavBar()
    {
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // Real metrics cover the whole panel and plain metrics the area left for the app, so any
        // gap on either axis counts as a bar, e.g. 1080x2400 real against 1080x2274 gives true,
        // and equal sizes give false.
        return realWidth - displayWidth > 0 || realHeight - displayHeight > 0;
    }

    public static void exit()
    {
        // Ends the whole process at once with status 0, without running activity lifecycle
        // callbacks.
        System.exit(0);
    }

    public static void stopNotificationTopping()
    {
        // Exists only to deliver one message: once bound, APPLICATION_WAKEUP goes to the service's
        // Messenger, which makes the service cancel its repeating notification timer.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Messenger msgr = new Messenger(service);
                Log.d(TAG, "stopNotificationTopping.onServiceConnected: ");
                try {
                    Message msg = Message.obtain(null, ENTMsg.APPLICATION_WAKEUP.GetValue());
                    msgr.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "msgr.send(msg): ", e);
                }
                // The message is sent, so this connection is no longer needed.
                UnityPlayer.currentActivity.getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "stopNotificationTopping.onServiceDisconnected: ");
            }
        };
        Intent intent = new Intent(UnityPlayer.currentActivity, NotificationToppingService.class);
        intent.setAction(NotificationToppingService.NotificationToppingService_ACTION);
        // BIND_AUTO_CREATE creates the service if it is not running, and the connection arrives
        // later on the main thread through onServiceConnected, where the message is sent.
        UnityPlayer.currentActivity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "stopNotificationTopping: ");
    }

    public static void collectIntentNotificationInfo(Intent intent)
    {
        if(null == intent)
            return;

        // Extras that MyAlarmReceiver puts on the launching intent; the title and content are only
        // logged.
        String notificationTid = intent.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_ID);
        String notificationTitle = intent.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_TITLE);
        String notificationContext = intent.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_CONTEXT);
        Log.d(TAG, String.format("collectIntentNotificationInfo: %s %s %s", notificationTid, notificationTitle, notificationContext));

        // Only the id goes to the game, so an intent without it, such as a normal launcher start,
        // sends nothing.
        if(null != notificationTid)
            MyUtils.sendMessageToUnity(MyUtils.NATIVE_CALL_HANDLER, "TortaNix_ReceiveNotificationLaunch", notificationTid);
    }

    public static void gmsAPIAvailability()
    {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        // The int is a ConnectionResult code, where 0 means SUCCESS; the game receives it as a
        // decimal string.
        int result = gaa.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        Log.d(MyUtils.TAG, "gmsAPIAvailability: " + result);
        MyUtils.sendMessageToUnity(MyUtils.NATIVE_CALL_HANDLER, "TortaNix_gmsAPIAvailability", String.valueOf(result));
    }

    public static void switchAppIcon(String launcher)
    {
        try
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager mgr = context.getPackageManager();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            final String packageName = context.getPackageName();
            final String newComponentName = packageName + "." + launcher;
            // launcher is the alias name after the package, e.g. 'Icon2' targets
            // '<package>.Icon2'; only an explicit ENABLED state returns early, so an alias still
            // in DEFAULT goes through the full switch.
            final ComponentName componentName = new ComponentName(UnityPlayer.currentActivity.getBaseContext(), newComponentName);

            // 当前使用的就是指定的升级图标
            if (mgr.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                return;

            // 定位所有的Launcher
            ApplicationInfo ai = mgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Reads the 'aliasList' meta-data string from the application entry and splits it on
            // '-', e.g. 'Main-Icon2' gives two aliases; if the entry is missing, the call throws
            // and the catch ends the method.
            Bundle bundle = ai.metaData;
            String aliasList = (String) bundle.get("aliasList");
            final String[] alias = aliasList.split("-");

            // 禁用所有Launcher
            for (int i = 0; i < alias.length; ++i) {
                final String componentPath = packageName + "." + alias[i];
                final ComponentName check = new ComponentName(UnityPlayer.currentActivity.getBaseContext(), componentPath);
                // ENABLED and DEFAULT both count as live, since DEFAULT follows the manifest,
                // where the alias may be enabled; the target alias may be disabled here and is
                // enabled again after the loop.
                final int status = mgr.getComponentEnabledSetting(check);

                // 保证仅一个APP Launcher，除系统外的Category
                if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                {
                    // DONT_KILL_APP keeps the running process alive while the launcher entries
                    // change.
                    mgr.setComponentEnabledSetting(check, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }

            // 启用指定的升级图标
            mgr.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        }catch (Exception e) {
        }
    }

    public static void lineShare(String channelId, String _tid, String title, String description)
    {
        try
        {
            // URL-encodes the whole text for the URI path, turning spaces into '+', e.g. 'a b&c'
            // becomes 'a+b%26c'; a null description throws and is only logged.
            String url = URLEncoder.encode(description, "UTF-8");
            // If no installed app handles this scheme, startActivity throws
            // ActivityNotFoundException and the catch only logs it.
            Uri uri = Uri.parse("line://msg/text/"+url);
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // The application context is not an activity, so the activity starts in a new task.
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e(TAG, "lineShare: " , e);
        }
        // Runs whether or not the share started; channelId, _tid and title are used only in this
        // log line.
        Log.i(TAG, String.format("lineShare: %s %s %s %s", channelId, _tid, title, description));
    }

    /**
     * Check Notification Settings
     * @param callbackGO
     * Value sent back when notifications are enabled
     */
    public static void getNotificationAuthorization(String callbackGO)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext());
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        // The message always goes to GameRuntime and not to callbackGO; the payload is callbackGO
        // when notifications are on and the string 'false' when they are off.
        sendMessageToUnity(
                MyUtils.NATIVE_CALL_HANDLER,
                "TortaNix_GetNotificationSettings",
                areNotificationsEnabled?callbackGO:String.valueOf(areNotificationsEnabled) );
    }
}

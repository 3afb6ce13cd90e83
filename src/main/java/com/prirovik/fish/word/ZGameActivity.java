/*
 * Hosts the Unity player and passes each launching or relaunching intent to
 * MyUtils.collectIntentNotificationInfo, both in onCreate and on every resume. A new intent
 * replaces the activity's current intent and is also re-sent to Firebase's
 * MessageForwardingService. A Facebook CallbackManager created in onCreate receives every activity
 * result after the superclass has handled it.
 */
package com.prirovik.fish.word;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.google.firebase.messaging.MessageForwardingService;
import com.tortanix.core.MyUtils;

public class ZGameActivity extends UnityPlayerActivity  {
    private CallbackManager m_callbackManager = null;

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads the notification info from the latest intent.
        setIntent(intent);
        // Forward the new intent to Firebase's MessageForwardingService as a RECEIVE event.
        Intent in = new Intent(this, MessageForwardingService.class);
        in.setAction("com.google.android.c2dm.intent.RECEIVE");
        // Copying all extras keeps the incoming intent's message payload on the forwarded RECEIVE
        // intent.
        in.putExtras(intent);

        in.setData(intent.getData());
        this.startService(in);
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Drop a player left over from a previous instance before creating a new one.
        if(mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
        MyUtils.collectIntentNotificationInfo(getIntent());
        // onActivityResult passes every result to this manager, so it has to exist before any
        // result arrives.
        m_callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate and the first onResume both run this, so the launching intent is collected
        // twice.
        MyUtils.collectIntentNotificationInfo(getIntent());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ZSA.onActivityResult", "requestCode: " + requestCode + ", resultCode: " + resultCode);
        m_callbackManager.onActivityResult(requestCode,resultCode,data);
    }
}

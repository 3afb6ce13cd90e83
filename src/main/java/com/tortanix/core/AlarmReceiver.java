package com.tortanix.core;

import android.content.BroadcastReceiver;

/**
 * Base of the receivers that turn scheduled alarms into local notifications.
 */
public abstract class AlarmReceiver extends BroadcastReceiver
{
}

/*
 * Declares a broadcast receiver whose onReceive handler ignores its context and intent, so every
 * delivered broadcast passes through without effect.
 */
package ru.obvonex.drivers10.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

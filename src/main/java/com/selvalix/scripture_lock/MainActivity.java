/*
 * Routes the answer to permission request 4101 back to a result waiting in ChannelDispatcher, and
 * passes every other request code to the base activity.
 */
package com.selvalix.scripture_lock;

import app.channel.ChannelDispatcher;

import android.content.pm.PackageManager;
import android.os.Bundle;

import result.MethodResult;

import touch.BaseActivity;

public final class MainActivity extends BaseActivity {
    public ChannelDispatcher permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new ChannelDispatcher(10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code is handled here only while permissionHelper is set; otherwise even 4101 falls
        // through to super.
        if (permissionHelper != null && requestCode == 4101) {
            boolean granted = true;
            // An empty result array, which can happen when the request is cancelled, counts as
            // denied, as does a first result other than PERMISSION_GRANTED.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            MethodResult pendingResult = ChannelDispatcher.pendingResult;
            if (pendingResult != null) {
                pendingResult.complete(granted);
            }
            // Clearing the static slot keeps a later callback from completing the same result
            // twice.
            ChannelDispatcher.pendingResult = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

/*
 * Launcher activity built on Unity's player activity: onCreate starts SDKHandleClass, ShareClass
 * and this activity's PaymentClass in that order, ShareClass gets every activity result, and
 * onDestroy ends payment.
 */
package com.lanralor.tower;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's activity, with the SDKs, sharing and billing set going.
 */
public class MainActivity extends UnityPlayerActivity {
    private final PaymentClass payment = new PaymentClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKHandleClass.init(this, getApplicationContext());
        ShareClass.Init(this);
        payment.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareClass.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the activity still exists; PluginTest sees the
        // billing connection end at this point.
        payment.onDestroy();
        super.onDestroy();
    }
}

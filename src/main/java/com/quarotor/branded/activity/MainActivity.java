package com.quarotor.branded.activity;

import android.app.Activity;

/**
 * The launcher activity, opened by a tap on the player notification.
 */
public class MainActivity extends Activity {
}

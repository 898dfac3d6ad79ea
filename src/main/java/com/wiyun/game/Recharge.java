package com.wiyun.game;

import android.app.Activity;

public class Recharge extends Activity {
}

package com.wiyun.game;

import android.app.Activity;

public class MyBagDialog extends Activity {
}

package com.wiyun.game;

import android.app.Activity;

public class ComposeTopic extends Activity {
}

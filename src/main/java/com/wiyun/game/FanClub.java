package com.wiyun.game;

import android.app.Activity;

public class FanClub extends Activity {
}

package com.wiyun.game;

import android.app.Activity;

public class WhoIsPlaying extends Activity {
}

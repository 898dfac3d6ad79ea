package com.wiyun.game;

import android.app.Activity;

public class FullImageGallery extends Activity {
}

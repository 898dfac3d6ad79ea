package com.wiyun.game;

import android.app.Activity;

public class SearchUser extends Activity {
}

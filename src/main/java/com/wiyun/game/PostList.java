package com.wiyun.game;

import android.app.Activity;

public class PostList extends Activity {
}

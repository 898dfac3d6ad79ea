package com.wiyun.game;

import android.app.Activity;

public class ChallengeList extends Activity {
}

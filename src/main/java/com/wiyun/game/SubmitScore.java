/*
 * Submits one pending score and shows it with the current player's name and portrait, followed by
 * the rank the server returns. onCreate reads the score from the intent, sets up the file cache,
 * image cache and listeners, and fills the views. onPostCreate shows a progress panel and calls
 * GameApi.submitScore, keeping the returned request id. The matching reply writes the rank and
 * hides the progress. The close button just finishes, the other button opens the score's
 * leaderboard first, and onDestroy undoes what initData set up.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.Player;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubmitScore extends Activity implements View.OnClickListener, EventListener {
    private ViewGroup mainPanel;
    private View progressPanel;

    ImageView portraitView;
    private TextView usernameView;
    private TextView scoreView;
    private TextView rankView;

    private long requestId;

    /**
     * Read from the pending_score extra. bindViews, onClick and onPostCreate all dereference it,
     * so the extra must be present.
     */
    private WiGame.ScoreRecord pendingScore;
    
    protected Map<String, Bitmap> imageCache;

    private void initData() {
        pendingScore = (WiGame.ScoreRecord)getIntent().getSerializableExtra("pending_score");
        // Paired with leaveActivity in onDestroy.
        WiGame.enterActivity();

        // Paired with FileCache.release in onDestroy.
        FileCache.init(getFilesDir());
        imageCache = new HashMap<String, Bitmap>();
        EventBus.getInstance().addEventListener(this);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        // Unregistered in onDestroy; the receiver is built with this activity.
        registerReceiver(imageReceiver, filter);
    }

    private void bindViews() {
        progressPanel = findViewById(Res.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(Res.getViewId("wy_ll_main_panel"));

        portraitView = (ImageView) findViewById(Res.getViewId("wy_iv_portrait"));
        usernameView = (TextView) findViewById(Res.getViewId("wy_tv_username"));
        scoreView = (TextView) findViewById(Res.getViewId("wy_tv_score"));
        rankView = (TextView) findViewById(Res.getViewId("wy_tv_rank"));

        usernameView.setText(WiGame.getMyName());
        // The score is formatted by the rules of its leaderboard.
        scoreView.setText(WiGame.formatScore(pendingScore.leaderboardId, pendingScore.score));

        final Player player = WiGame.getCurrentPlayer();
        portraitView.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", player.getId(),
                player.getAvatarUrl(), player.getDefaultPortrait()));

        Button btClose = (Button) findViewById(Res.getViewId("wy_b_close"));
        btClose.setOnClickListener(this);
        Button btOpenLeaderboard = (Button) findViewById(Res.getViewId("wy_b_open_leaderboard"));
        btOpenLeaderboard.setOnClickListener(this);
    }

    private void recycleImages() {
        if (null != imageCache) {
            Iterator<Bitmap> it = imageCache.values().iterator();
            while (it.hasNext()) {
                final Bitmap bmp = it.next();
                if (null != bmp && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            imageCache.clear();
        }
    }

    public void onGameEvent(GameEvent event) {
        switch (event.type) {
            case 13:
                // Only the reply to this screen's own submitScore request is handled.
                if (event.requestId == requestId) {
                    // The flag is changed on the event itself, on the calling thread, before the
                    // UI work is posted.
                    event.notifyUser = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The rank comes from the event's number field.
                            rankView.setText(String.format(Res.getString("wy_label_your_today_rank_is_x"), event.number));
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.hideProgress(mainPanel);
                        }
                    });
                }
                break;
        }
    }

    public void onClick(View v) {
        final int id = v.getId();
        // Ids are looked up by resource name on every click, matching the lookups in bindViews.
        if (id == Res.getViewId("wy_b_close")) {
            finish();
        } else if (id == Res.getViewId("wy_b_open_leaderboard")) {
            WiGame.openLeaderboard(pendingScore.leaderboardId);
            finish();
        }
    }

    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_submit_score"));
        initData();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeEventListener(this);
        unregisterReceiver(imageReceiver);
        FileCache.release();
        WiGame.leaveActivity();
        // The ImageView drops its bitmap before recycleImages runs, because Android throws when it
        // draws a recycled bitmap.
        portraitView.setImageBitmap(null);
        recycleImages();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        progressPanel.setVisibility(View.VISIBLE);
        UiHelper.showProgress(mainPanel);
        // Sent only after bindViews has run, because the reply handler writes to rankView and
        // progressPanel.
        requestId = GameApi.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.detail, pendingScore.payload,
                pendingScore.extra);
    }
}

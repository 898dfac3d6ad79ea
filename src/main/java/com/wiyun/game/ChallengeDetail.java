/*
 * Shows one challenge as a list and lets the viewer accept, reject or cancel it, or open the
 * players and the related app it names. onCreate reads the ids from the intent, registers a
 * broadcast receiver and the event listener, and installs the adapter. onPostCreate then requests
 * the challenge. onGameEvent stores the result, derives isMine and isOwnApp, and for a foreign app
 * issues a second request for the related app before refreshing the list. The adapter builds rows
 * from the shared challenge, relatedApp and imageCache fields, and button clicks start further
 * requests whose events come back through onGameEvent.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.ui.DialogFactory;
import com.wiyun.game.model.entity.Challenge;
import com.wiyun.game.model.entity.ChallengeResult;
import com.wiyun.game.model.entity.Participant;
import com.wiyun.game.model.data.RelatedApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the list's screen, the click handler for the message row's buttons and avatar, the
 * game-event listener and the confirm dialog's listener.
 */
public class ChallengeDetail extends ListActivity
        implements View.OnClickListener, EventListener, DialogFactory.DialogListener {
    /**
     * Read from the "challenge_id" extra and passed to GameApi.getChallenge in onPostCreate.
     */
    private String challengeId;
    /**
     * Read from the "app_id" extra; empty or equal to GameApi.appId means the challenge belongs to
     * the running app.
     */
    private String appId;
    /**
     * Container that UiHelper shows and hides the progress indicator in while requests are
     * outstanding.
     */
    private FrameLayout centerArea;
    /**
     * Holds the id of the request in flight; first the challenge load, then, for a foreign app,
     * the related-app load, so events 49 and 71 are only accepted when they answer the latest
     * request.
     */
    private long loadRequestId;
    /**
     * Null until event 49 succeeds; getCount returns 0 while it is null, so no row builder reads
     * it before then.
     */
    ChallengeResult challenge;
    /**
     * Loaded by event 71 only when the challenge is neither mine nor from this app; the message
     * row's third panel reads its name and icon.
     */
    private RelatedApp relatedApp;
    /**
     * Bitmaps keyed through UiHelper with the prefixes "cha_", "p_" and "app_"; all of them are
     * recycled and the map cleared in onDestroy.
     */
    Map<String, Bitmap> imageCache;
    /**
     * True when the current user created the challenge, set alongside challenge in the event 49
     * handler.
     */
    private boolean isMine;
    /**
     * True when the challenge targets this app, so its message row offers the play panel instead
     * of the related-app panel.
     */
    private boolean isOwnApp;

    /**
     * Row kinds stored in each ViewHolder so a recycled view is reused only for a row of the same
     * kind.
     */
    private static final int TYPE_CHALLENGE = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_RECEIVER = 3;
    private static final int TYPE_MESSAGE = 4;

    /**
     * Dialog id for the confirmation shown before a challenge with a play limit of 0.
     */
    private static final int DIALOG_ONE_SHOT_CHALLENGE_CONFIRM = 1;

    /**
     * Rows sit at fixed positions: 0 and 3 are headers, 1 the challenge info, 2 the message, and
     * every position from 4 on is a participant. With 2 participants, positions 4 and 5 are
     * receivers.
     */
    private int getRowType(int position) {
        switch (position) {
        case 0:
            return TYPE_HEADER;
        case 1:
            return TYPE_CHALLENGE;
        case 2:
            return TYPE_MESSAGE;
        case 3:
            return TYPE_HEADER;
        default:
            return TYPE_RECEIVER;
        }
    }

    /**
     * The cast holds because initViews installs a ChallengeAdapter; after onDestroy sets the
     * adapter to null this does nothing.
     */
    final void refreshAdapter() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Searches the participants linearly by the current user id; returns null when that user is
     * not a receiver, such as the creator, so callers check for null.
     */
    final Participant findMyEntry() {
        String my_user_id = WiGame.getCurrentUserId();
        List<Participant> es = this.challenge.getParticipants();
        for (Participant e : es) {
            if (my_user_id.equals(e.getUserId())) {
                return e;
            }
        }

        return null;
    }

    /**
     * Gives the header text for positions 0 and 3 and the participant at position - 4 for receiver
     * rows; position 4 maps to index 0.
     */
    private Object getRowItem(int position) {
        switch (position) {
        case 0:
            return this.challenge.getGame().getName();
        case 1:
            return null;
        case 2:
            return null;
        case 3:
            return Res.getString("wy_label_receivers");
        default:
            List<Participant> es = this.challenge.getParticipants();
            return es.get(position - 4);
        }
    }

    /**
     * A result of -2 marks a receiver who has not completed the challenge; the creator's panel3 is
     * shown only while one exists.
     */
    private boolean hasPendingParticipants() {
        List<Participant> es = this.challenge.getParticipants();
        for (Participant e : es) {
            if (e.getResult() == -2) return true;
        }
        return false;
    }

    /**
     * Each builder reuses convertView only when its ViewHolder tag carries the same row type, else
     * inflates a new layout. This matters because getViewTypeCount is not overridden, so the list
     * may hand any recycled row to any position.
     */
    private final class ChallengeAdapter extends BaseAdapter {
        /**
         * Shows the creator's score, the bid and the game icon; for a receiver it also shows that
         * receiver's own outcome in the subtitle.
         */
        private View getChallengeInfoView(View view, ViewGroup parent) {
            View v = view;
            if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_CHALLENGE) {
                v = LayoutInflater.from(ChallengeDetail.this).inflate(
                        Res.getLayoutResId("wy_list_item_challenge_info"), null);
                ViewHolder h = new ViewHolder();
                h.viewType = TYPE_CHALLENGE;
                h.title = (TextView) v.findViewById(Res.id.wy_text);
                h.subtitle = (TextView) v.findViewById(Res.id.wy_text2);
                h.detailText = (TextView) v.findViewById(Res.id.wy_text3);
                h.image = (ImageView) v.findViewById(Res.id.wy_image);
                v.setTag(h);
            }
            ViewHolder h = (ViewHolder) v.getTag();
            final Challenge c = ChallengeDetail.this.challenge.getChallenge();
            final String my_user_id = WiGame.getCurrentUserId();
            final boolean is_me = my_user_id.equals(c.getUserId());
            if (is_me) {
                h.title.setText(String.format(Res
                        .getString("wy_label_my_score_is_x"), String.valueOf(c.getScore())));
            } else {
                h.title.setText(String.format(Res.getString("wy_label_x_score_is_y"), c
                        .getUsername(), String.valueOf(c.getScore())));
            }
            if (!is_me) {
                // in this case, he must be the receiver of the challenge
                List<Participant> es = challenge.getParticipants();
                for (Participant e : es) {
                    if (my_user_id.equals(e.getUserId())) {
                        // Result -2 shows the not-completed label instead of a score.
                        if (e.getResult() == -2) {
                            h
                                    .subtitle
                                    .setText(Res
                                            .getStringId("wy_label_challenge_not_completed"));
                        } else {
                            h.subtitle.setText(String.format(Res
                                    .getString("wy_label_my_score_is_x"), String
                                    .valueOf(e.getScore())));

                            // Maps the result to an icon: -1 loss, 0 tie, 1 win, 2 reject; any
                            // other value leaves res at 0 and clears the drawable.
                            int res = 0;
                            switch (e.getResult()) {
                            default:
                                break;
                            case -1:
                                res = Res.drawable.wy_icon_loss;
                                break;
                            case 0:
                                res = Res.drawable.wy_icon_tie;
                                break;
                            case 1:
                                res = Res.drawable.wy_icon_win;
                                break;
                            case 2:
                                // For a rejection the subtitle text is replaced, overwriting the
                                // score set just above.
                                res = Res.drawable.wy_icon_reject;
                                h
                                        .subtitle
                                        .setText(Res
                                                .getStringId("wy_label_you_reject_this_challenge"));
                                break;
                            }

                            // Clearing the drawable when res is 0 keeps a reused row from showing
                            // an earlier row's icon.
                            if (res != 0) {
                                h.subtitle
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                getResources().getDrawable(
                                                        res), null, null, null);
                            } else {
                                h.subtitle
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                null, null, null, null);
                            }
                        }

                        // Stops at the first entry matching the current user.
                        break;
                    }
                }
            }
            h.detailText.setText(String.format(Res.getString("wy_label_bid_x"), c
                    .getBid()));
            // Loads the game icon through UiHelper, cached under the "cha_" prefix and the game
            // id.
            h.image.setImageBitmap(UiHelper.loadBitmap(ChallengeDetail.this,
                    imageCache, false, "cha_",
                    ChallengeDetail.this.challenge.getGame().getId(),
                    ChallengeDetail.this.challenge.getGame().getIconUrl()));

            return v;
        }

        /**
         * Binds one participant: name, badge marker, result text, avatar and result icon.
         */
        private View getReceiverView(View view, ViewGroup parent, Participant e) {
            View v = view;
            if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_RECEIVER) {
                LayoutInflater inflater = LayoutInflater
                        .from(ChallengeDetail.this);
                v = inflater.inflate(Res.getLayoutResId("wy_list_item_receiver"), null);
                ViewHolder h = new ViewHolder();
                h.viewType = TYPE_RECEIVER;
                h.title = (TextView) v.findViewById(Res.id.wy_text);
                h.subtitle = (TextView) v.findViewById(Res.id.wy_text2);
                h.detailText = (TextView) v.findViewById(Res.id.wy_text3);
                h.image = (ImageView) v.findViewById(Res.id.wy_image);
                h.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
                v.setTag(h);
            }
            ViewHolder h = (ViewHolder) v.getTag();

            h.title.setText(e.getUsername());

            // The subtitle is a marker shown only when the badge value is 1.
            h.subtitle.setVisibility(e.getBadge() == 1 ? View.VISIBLE : View.GONE);

            // No score is shown for result -2, which shows a not-completed label (the "_2" variant
            // when the viewer is the creator), or for result 2, which hides the text.
            boolean show_score = true;
            switch (e.getResult()) {
            case -2:
                h.detailText.setVisibility(View.VISIBLE);
                h.detailText
                        .setText(ChallengeDetail.this.isMine ? Res
                                .getStringId("wy_label_challenge_not_completed_2") : Res
                                .getStringId("wy_label_challenge_not_completed"));
                show_score = false;
                break;
            case 2:
                h.detailText.setVisibility(View.GONE);
                show_score = false;
                break;
            }

            if (show_score) {
                h.detailText.setVisibility(View.VISIBLE);
                // The viewer's own row reads "my score"; every other row names the player.
                if (WiGame.getCurrentUserId().equals(e.getUserId())) {
                    h.detailText.setText(String.format(Res
                            .getString("wy_label_my_score_is_x"), String.valueOf(e
                            .getScore())));
                } else {
                    h.detailText.setText(String.format(Res
                            .getString("wy_label_x_score_is_y"), e.getUsername(), String.valueOf(e
                            .getScore())));
                }
            }

            h.image.setImageBitmap(UiHelper.loadAvatar(ChallengeDetail.this,
                    ChallengeDetail.this.imageCache, false,
                    "p_", e.getUserId(), e.getAvatarUrl(), e.isFemale()));

            // Same result-to-icon mapping as the info row; for -2 or any other value 0 is passed,
            // which leaves the image empty.
            int res = 0;
            switch (e.getResult()) {
            default:
                break;
            case -1:
                res = Res.drawable.wy_icon_loss;
                break;
            case 0:
                res = Res.drawable.wy_icon_tie;
                break;
            case 1:
                res = Res.drawable.wy_icon_win;
                break;
            case 2:
                res = Res.drawable.wy_icon_reject;
                break;
            }

            h.image2.setImageResource(res);

            return v;
        }

        /**
         * Header rows only use the title view; the text comes from getRowItem.
         */
        private View getHeaderView(View view, ViewGroup parent, String header) {
            View v = view;
            if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_HEADER) {
                v = LayoutInflater.from(ChallengeDetail.this).inflate(
                        Res.getLayoutResId("wy_list_item_header"), null);
                ViewHolder h = new ViewHolder();
                h.viewType = TYPE_HEADER;
                h.title = (TextView) v.findViewById(Res.id.wy_text);
                v.setTag(h);
            }
            ViewHolder h = (ViewHolder) v.getTag();
            h.title.setText(header);

            return v;
        }

        /**
         * Shows the creator's name, message and avatar, and picks which of the three action panels
         * to show based on who is viewing.
         */
        private View getMessageView(View view, ViewGroup parent) {
            View v = view;
            if (v == null || ((ViewHolder) v.getTag()).viewType != TYPE_MESSAGE) {
                v = LayoutInflater.from(ChallengeDetail.this).inflate(
                        Res.getLayoutResId("wy_list_item_challenge_message"), null);
                ViewHolder h = new ViewHolder();
                h.viewType = TYPE_MESSAGE;
                h.title = (TextView) v.findViewById(Res.id.wy_text);
                h.subtitle = (TextView) v.findViewById(Res.id.wy_text2);
                h.detailText = (TextView) v.findViewById(Res.id.wy_text3);
                h.image = (ImageView) v.findViewById(Res.id.wy_image);
                h.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
                h.button1 = (Button) v.findViewById(Res.id.wy_button);
                h.button2 = (Button) v.findViewById(Res.id.wy_button2);
                h.button3 = (Button) v.findViewById(Res.id.wy_button3);
                h.button4 = (Button) v.findViewById(Res.id.wy_button4);
                h.panel1 = v.findViewById(Res.id.wy_panel);
                h.panel2 = v.findViewById(Res.id.wy_panel2);
                h.panel3 = v.findViewById(Res.id.wy_panel3);
                v.setTag(h);
            }
            ViewHolder h = (ViewHolder) v.getTag();
            final Challenge c = ChallengeDetail.this.challenge.getChallenge();
            // The creator sees a fixed "me" label instead of their own name.
            if (ChallengeDetail.this.isMine) {
                h.title.setText(Res.getStringId("wy_challenge_info_label_me"));
            } else {
                h.title.setText(c.getUsername());
            }
            h.subtitle.setText(c.getMessage());
            h.image.setImageBitmap(UiHelper.loadAvatar(ChallengeDetail.this,
                    ChallengeDetail.this.imageCache, false,
                    "p_", c.getUserId(), c.getAvatarUrl(), c.isFemale()));
            // The avatar opens the creator's dashboard through onClick's wy_image branch.
            h.image.setClickable(true);
            h.image.setOnClickListener(ChallengeDetail.this);
            // The listeners are set again on every bind; it is always the same activity, so
            // repeating this has no side effect.
            h.button1.setOnClickListener(ChallengeDetail.this);
            h.button2.setOnClickListener(ChallengeDetail.this);
            h.button3.setOnClickListener(ChallengeDetail.this);
            h.button4.setOnClickListener(ChallengeDetail.this);

            // The creator sees panel3 only while some receiver is still pending. A receiver in
            // this app sees panel1 only while their own entry has result -2. Anyone else sees
            // panel2 with the related app's name and icon.
            if (ChallengeDetail.this.isMine) {
                h.panel1.setVisibility(View.GONE);
                h.panel2.setVisibility(View.GONE);
                h.panel3
                        .setVisibility(ChallengeDetail.this.hasPendingParticipants() ? View.VISIBLE
                                : View.GONE);
            } else if (ChallengeDetail.this.isOwnApp) {
                final Participant p = ChallengeDetail.this.findMyEntry();
                h.panel1.setVisibility(p != null && p.getResult() == -2 ? View.VISIBLE : View.GONE);
                h.panel2.setVisibility(View.GONE);
                h.panel3.setVisibility(View.GONE);
            } else {
                h.panel1.setVisibility(View.GONE);
                h.panel2.setVisibility(View.VISIBLE);
                h.panel3.setVisibility(View.GONE);
                h.detailText
                        .setText(String.format(Res
                                .getString("wy_label_view_challenge_related_app"),
                                relatedApp.getName()));
                h.image2.setImageBitmap(UiHelper.loadBitmap(ChallengeDetail.this,
                        imageCache, false, "app_",
                        appId, ChallengeDetail.this.relatedApp.getIconUrl()));
            }

            return v;
        }

        /**
         * Four fixed rows plus one per participant; 3 participants give 7 rows.
         */
        public int getCount() {
            return ChallengeDetail.this.challenge == null ? 0
                    : ChallengeDetail.this.challenge.getParticipants().size() + 4;
        }

        /**
         * Row data is looked up with getRowItem in getView, not through this method.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * getRowType only returns the four constants, so the default branch is not reached from
         * here.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v;
            final int row_type = getRowType(position);
            switch (row_type) {
            case TYPE_CHALLENGE:
                v = getChallengeInfoView(convertView, parent);
                break;
            case TYPE_HEADER:
                v = getHeaderView(convertView, parent, (String) getRowItem(position));
                break;
            case TYPE_MESSAGE:
                v = getMessageView(convertView, parent);
                break;
            case TYPE_RECEIVER:
                v = getReceiverView(convertView, parent, (Participant) getRowItem(position));
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }

            return v;
        }

    }

    /**
     * Header rows fill only title; info and receiver rows fill the text and image views; only
     * message rows fill the buttons and panels.
     */
    private static final class ViewHolder {
        int viewType;
        TextView title;
        TextView subtitle;
        TextView detailText;
        ImageView image;
        ImageView image2;
        Button button1;
        Button button2;
        Button button3;
        Button button4;
        View panel1;
        View panel2;
        View panel3;
    }

    /**
     * Registered for the image- and blob-downloaded broadcasts in readIntentExtras and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver downloadReceiver = new ChallengeReceiver(this);

    @Override
    public void onDialogNegativeButtonClick(int id) {
    }

    /**
     * Confirming the play-limit-0 dialog proceeds to acceptChallenge; cancelling does nothing.
     */
    @Override
    public void onDialogPositiveButtonClick(int id) {
        switch (id) {
        case DIALOG_ONE_SHOT_CHALLENGE_CONFIRM:
            acceptChallenge();
            break;

        }
    }

    /**
     * Each branch posts its view changes and finish calls through runOnUiThread. Types 71 and 49
     * are filtered by loadRequestId; types 52 and 46 are handled whatever their request id.
     */
    @Override
    public void onGameEvent(final GameEvent e) {
        switch (e.type) {
        // Data is a RelatedApp on success and a message string on failure; failure toasts the
        // message and closes the screen.
        case 71:
            if (e.requestId == loadRequestId) {
                if (e.failed) {
                    this.isOwnApp = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChallengeDetail.this,
                                    (String) e.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }

                // Assigned on the event thread before the refresh is posted, so the UI-thread bind
                // already sees it.
                this.relatedApp = (RelatedApp) e.data;
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshAdapter();
                        UiHelper.hideProgress(centerArea);
                    }
                });
            }
            break;
        // Data is the ChallengeResult on success and a message string on failure.
        case 49:
            if (e.requestId == loadRequestId) {
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChallengeDetail.this,
                                    (String) e.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }

                // The challenge and the flags derived from it are set on the UI thread, before any
                // refresh uses them.
                runOnUiThread(new Runnable() {
                    public void run() {
                        challenge = (ChallengeResult) e.data;
                        final Challenge c = challenge.getChallenge();
                        ChallengeDetail.this.isMine = WiGame.getCurrentUserId().equals(
                                c.getUserId());

                        ChallengeDetail.this.isOwnApp = TextUtils
                                .isEmpty(appId)
                                || GameApi.appId.equals(appId);

                        // Mine or own-app challenges need no related app, so the list is shown at
                        // once. Otherwise the progress stays up and loadRequestId is replaced so
                        // that only the matching type 71 event is accepted.
                        if (isMine || isOwnApp) {
                            refreshAdapter();
                            UiHelper.hideProgress(centerArea);
                        } else {
                            loadRequestId = GameApi
                                    .getAppDetail(ChallengeDetail.this.appId);
                        }
                    }
                });
            }
            break;
        // Both outcomes close the screen; success toasts the rejected message and failure toasts
        // the returned string.
        case 52:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ChallengeDetail.this,
                                (String) e.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ChallengeDetail.this,
                                Res.getStringId("wy_toast_challenge_rejected"),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            break;
        // On failure the progress is hidden and the message toasted, leaving the screen open.
        case 46:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        UiHelper.hideProgress(centerArea);
                        Toast.makeText(ChallengeDetail.this,
                                (String) e.data, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            // Removing the -2 entries changes getCount, so the removal and the refresh both run on
            // the UI thread before the list binds again.
            runOnUiThread(new Runnable() {
                public void run() {
                    // drop the receivers who have not completed the challenge
                    Iterator<Participant> it = challenge.getParticipants().iterator();
                    while (it.hasNext()) {
                        Participant p = it.next();
                        if (p.getResult() == -2) {
                            it.remove();
                        }
                    }

                    refreshAdapter();
                    UiHelper.hideProgress(centerArea);
                }
            });
            break;

        }

    }

    /**
     * A challenge with a blob and a non-empty blob URL first opens DownloadBlob with that URL and
     * a progress message. Otherwise the game starts at once with the viewer's participant entry;
     * when the viewer is not a participant, nothing happens.
     */
    private void acceptChallenge() {
        if (challenge.getChallenge().hasBlob()
                && !TextUtils.isEmpty(challenge.getChallenge().getBlobUrl())) {
            // invoke download blob activity
            Intent intent = new Intent(this, DownloadBlob.class);
            intent.putExtra("blob_url", challenge.getChallenge().getBlobUrl());
            intent.putExtra("message", Res
                    .getString("wy_label_downloading_challenge_blob"));
            startActivity(intent);
        } else {
            Challenge c = challenge.getChallenge();
            Participant p = findMyEntry();
            if (p != null) {
                WiGame.playChallenge(challenge.getGame().getId(), p, c, null);
            }
        }
    }

    /**
     * Creates the image cache and registers the receiver and event listener; onDestroy undoes all
     * three, so each must run exactly once per instance.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        this.appId = intent.getStringExtra("app_id");
        this.challengeId = intent.getStringExtra("challenge_id");

        this.imageCache = new HashMap<String, Bitmap>();

        IntentFilter f = new IntentFilter(
                "com.wiyun.game.IMAGE_DOWNLOADED");
        f.addAction("com.wiyun.game.BLOB_DOWNLOADED");
        registerReceiver(downloadReceiver, f);

        // Events arrive off the UI thread. That is why onGameEvent posts all view work through
        // runOnUiThread.
        EventBus.getInstance().addEventListener(this);
    }

    /**
     * Must follow setContentView, since wy_center_area is looked up in the inflated layout.
     */
    private void initViews() {
        this.centerArea = (FrameLayout) findViewById(Res.id.wy_center_area);

        setListAdapter(new ChallengeAdapter());
    }

    /**
     * Runs after the adapter is detached in onDestroy, so no row is still drawing a bitmap when it
     * is recycled.
     */
    private void recycleImages() {
        for (Bitmap b : this.imageCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }

        this.imageCache.clear();
    }

    /**
     * Dispatches on the clicked view's id; the buttons and avatar belong to the message row.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == Res.id.wy_button) { // accept/play challenge
            // The bid must not exceed the player's points: a bid of 50 with 30 points toasts both
            // numbers and stops.
            if (WiGame.getCurrentPlayer().getPoints() < challenge.getChallenge().getBid()) {
                Toast.makeText(this, String.format(Res
                        .getString("wy_toast_no_point_to_accept_challenge"), challenge
                        .getChallenge().getBid(), WiGame.getCurrentPlayer().getPoints()), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // A play limit of 0 asks for confirmation first, and the positive button then calls
            // acceptChallenge; any other limit plays directly.
            if (challenge.getChallenge().getPlayLimit() == 0) {
                showDialog(DIALOG_ONE_SHOT_CHALLENGE_CONFIRM);
            } else {
                acceptChallenge();
            }
        } else if (id == Res.id.wy_button2) {
            // Only a participant can reject; progress stays up until the type 52 event closes the
            // screen.
            final Participant p = findMyEntry();
            if (p != null) {
                UiHelper.showProgress(this.centerArea);
                GameApi.rejectChallenge(p.getId());
            }
        } else if (id == Res.id.wy_button3) {
            // view the related app
            Intent intent = new Intent();
            // Opens the related app as a child activity using the same app_id extra this screen
            // received.
            intent.putExtra("app_id", appId);
            intent.putExtra("app_name", relatedApp.getName());
            WiGame.activityLauncher.startChildActivity(AppDetail.class, intent);
        } else if (id == Res.id.wy_button4) {
            // Shows progress before asking GameApi to cancel the challenge by its id.
            UiHelper.showProgress(this.centerArea);
            GameApi.cancelChallenge(challenge.getChallenge().getId());
        } else if (id == Res.id.wy_image) {
            // Opens the creator's dashboard with their id, name and avatar URL.
            Intent intent = new Intent();
            final Challenge c = challenge.getChallenge();
            intent.putExtra("user_id", c.getUserId());
            intent.putExtra("username", c.getUsername());
            intent.putExtra("avatar_url", c.getAvatarUrl());
            WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_challenge_info"));

        // The extras and listener must be in place before initViews and before onPostCreate starts
        // the load.
        readIntentExtras();

        initViews();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_ONE_SHOT_CHALLENGE_CONFIRM:
            return DialogFactory
                    .createAlertDialog(
                            // the host of a hosted screen, else the screen itself
                            getParent() != null ? getParent() : this,
                            id,
                            android.R.drawable.ic_dialog_alert,
                            Res.getString("wy_label_one_shot_challenge"),
                            Res
                                    .getString("wy_label_confirm_play_one_shot_challenge"),
                            false, Res.getStringId("wy_button_ok"), Res
                                    .getStringId("wy_button_cancel"), this);

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Detaches the adapter first so no row binds again, then unregisters the receiver and listener
     * so no later event touches the screen, and recycles the bitmaps last.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        UiHelper.hideProgress(this.centerArea);
        unregisterReceiver(downloadReceiver);
        EventBus.getInstance().removeEventListener(this);
        recycleImages();

        super.onDestroy();
    }

    /**
     * Only receiver rows respond, opening that participant's dashboard; header, info and message
     * rows ignore clicks.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int row_type = getRowType(position);
        switch (row_type) {
        case TYPE_CHALLENGE:
            break;
        case TYPE_HEADER:
            break;
        case TYPE_MESSAGE:
            break;
        case TYPE_RECEIVER:
            final Participant p = (Participant) getRowItem(position);
            Intent intent = new Intent();
            intent.putExtra("user_id", p.getUserId());
            intent.putExtra("username", p.getUsername());
            intent.putExtra("avatar_url", p.getAvatarUrl());
            WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
            break;
        }
    }

    /**
     * Starts loading after the views exist; the progress shows until onGameEvent handles the
     * reply.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        UiHelper.showProgress(this.centerArea);
        loadRequestId = GameApi.getChallenge(appId, challengeId);
    }

    /**
     * Returning false turns off the search key on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}

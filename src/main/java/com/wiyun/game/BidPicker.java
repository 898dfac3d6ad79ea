/*
 * Lets the player enter a bet within a range and returns it as the "value" extra. onCreate reads
 * the "min", "max" and "init" extras, then shows them with the player's points and fills in the
 * initial amount; the confirm button validates and returns the amount, a second button returns 0,
 * and a third closes without a result.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class BidPicker extends Activity implements View.OnClickListener {
    private TextView titleView;
    private EditText bidInput;
    private int minBid;
    private int maxBid;
    private int initialBid;

    private void readIntent() {
        Intent data = getIntent();
        minBid = data.getIntExtra("min", 0);
        maxBid = data.getIntExtra("max", 0);
        initialBid = data.getIntExtra("init", 0);
        // An initial bid of 0 means none was given, so the field starts at the minimum.
        if (initialBid == 0) {
            initialBid = minBid;
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(Res.id.wy_text);
        bidInput = (EditText) findViewById(Res.id.wy_edit);

        titleView.setText(String.format(Res.getString("wy_label_about_make_a_bet"),
                String.valueOf(minBid),
                maxBid == 0 ? Res.getString("wy_label_unlimited") : String.valueOf(maxBid),
                WiGame.getCurrentPlayer().getPoints()));
        bidInput.setText(String.valueOf(initialBid));

        Button button = (Button) findViewById(Res.id.wy_button);
        button.setOnClickListener(this);
        button = (Button) findViewById(Res.id.wy_button2);
        button.setOnClickListener(this);
        button = (Button) findViewById(Res.id.wy_button3);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Res.id.wy_button) {
            // Checked in order: below minimum, above a positive maximum, then above the player's
            // points. Example: min 10, max 0, points 50: 60 fails the points check, 30 returns
            // value 30.
            int bid = UiHelper.parseInt(bidInput.getText().toString().trim());
            if (bid < minBid) {
                Toast.makeText(this, Res.getStringId("wy_toast_bid_is_less_than_min"), Toast.LENGTH_SHORT).show();
            } else if (maxBid > 0 && bid > maxBid) {
                Toast.makeText(this, Res.getStringId("wy_toast_bid_is_larger_than_max"), Toast.LENGTH_SHORT).show();
            } else if (bid > WiGame.getCurrentPlayer().getPoints()) {
                Toast.makeText(this, Res.getStringId("wy_toast_bid_is_larger_than_your_points"), Toast.LENGTH_SHORT).show();
            } else {
                Intent data = new Intent();
                data.putExtra("value", bid);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (id == Res.id.wy_button2) {
            // Returns RESULT_OK with value 0 regardless of the entered amount.
            Intent data = new Intent();
            data.putExtra("value", 0);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == Res.id.wy_button3) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_bid_picker"));
        readIntent();
        bindViews();
    }
}

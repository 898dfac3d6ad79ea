/*
 * Keeps a stack of child activities hosted in one window: each child is started by the local
 * activity manager, its decor view is added to a lazily created container, and only the top view
 * is visible. Pushing goes through startChildActivity, popping through popTo, which popTop,
 * popToRoot and finishFromChild all use; both paths end in refreshChrome, which updates the panels
 * and title held in static fields of Home from the new stack depth. setupStack must run before any
 * other member touches the stack, and onCreate does that. Saved state records each entry's class
 * and launch extras so the stack can be rebuilt in the same order.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.Stack;
import java.util.UUID;

/**
 * Stack manager for Activities
 */
abstract class ActivityStack extends ActivityGroup implements ActivityHost {
    /**
     * Bottom entry is the root; the top entry's view is the only one left visible.
     */
    private Stack<StackEntry> stack;
    /**
     * At most one outstanding startForResult request; a newer call replaces it, and
     * onActivityResult clears it after forwarding.
     */
    private PendingResult pendingResult;
    /**
     * Registered in setupStack and unregistered in onDestroy, so the two must stay paired.
     */
    private BroadcastReceiver clearReceiver = new ClearStackReceiver(this);

    /**
     * Created on the first successful push, so popTo assumes at least one push happened before
     * anything is popped.
     */
    private ViewGroup container;

    public ActivityStack() {
        // Runs the group in single-activity mode, so the local activity manager keeps only one
        // child resumed at a time.
        super(true);
    }

    protected abstract ViewGroup createContainer();

    /**
     * Destroys and removes every entry at position index or above, top first, then shows and
     * focuses the new top. Example: with depth 4, popTo(1) pops entries 3, 2 and 1 and leaves only
     * the root; an index at or above the depth pops nothing.
     */
    protected void popTo(int index) {
        int size = stack.size();
        for (int i = size - 1; i >= index; i--) {
            StackEntry e = stack.pop();
            getLocalActivityManager().destroyActivity(e.id, true);
            container.removeView(e.view);
        }
        StackEntry last = stack.isEmpty() ? null : stack.peek();
        if (last != null) {
            last.view.setVisibility(View.VISIBLE);
            last.view.requestFocus();
        }
        refreshChrome();
    }

    protected void applyRoundCorners(ViewGroup container) {
        // Corners stay rounded unless the top entry is a UserDashboard; an empty stack counts as
        // rounded.
        StackEntry last = stack.isEmpty() ? null : stack.peek();
        if (container instanceof RoundRectFrameLayout) {
            ((RoundRectFrameLayout) container).setRounded(last == null
                    || last.activityClass != UserDashboard.class);
        }
    }

    /**
     * The forwarder is kept so the result can be handed back in onActivityResult; the intent and
     * request code are kept so onSaveInstanceState can store them.
     */
    @Override
    public void startForResult(EventCallback forwarder, Intent intent, int requestCode) {
        PendingResult r = new PendingResult();
        r.forwarder = forwarder;
        r.intent = intent;
        r.requestCode = requestCode;
        pendingResult = r;

        startActivityForResult(intent, requestCode);
    }

    protected boolean allowsBack() {
        return false;
    }

    @Override
    public void startChildActivity(Class<?> activityClass, Intent extra) {
        Intent intent = extra == null ? new Intent() : extra;
        intent.setClass(this, activityClass);
        String uuid = UUID.randomUUID().toString();
        intent.putExtra("uuid", uuid);
        Window w = getLocalActivityManager().startActivity(uuid, intent);
        View v = w != null ? w.getDecorView() : null;
        if (v != null) {
            FrameLayout fl = (FrameLayout) v.findViewById(android.R.id.content);
            if (fl == null) {
                return;
            }
            fl.setForeground(null);
            Context context = w != null ? w.getContext() : null;
            CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;

            StackEntry last = stack.isEmpty() ? null : stack.peek();

            StackEntry r = new StackEntry();
            r.id = uuid;
            r.activityClass = activityClass;
            // Stores the caller's extra, which may be null, rather than the built intent, so a
            // restored child receives a new UUID.
            r.launchIntent = extra;
            r.view = v;
            r.title = title;
            stack.push(r);
            if (r.view != null) {
                r.view.setVisibility(View.VISIBLE);
                r.view.setFocusableInTouchMode(true);
                ((ViewGroup) r.view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            if (last != null) {
                // The previous top is hidden rather than removed, so popTo can show it again.
                last.view.setVisibility(View.GONE);
            }
            if (container == null) {
                container = createContainer();
            }
            container.addView(r.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            r.view.requestFocus();

            refreshChrome();
        }
    }

    @Override
    public void popToRoot() {
        // Index 1 keeps the root entry.
        popTo(1);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void popTop() {
        int size = stack.size();
        // A single remaining entry is never popped here.
        if (size > 1) {
            popTo(size - 1);
        }
    }

    protected void setupStack() {
        // Visibilities are computed after the stack exists because both read its depth.
        stack = new Stack<StackEntry>();
        homeVisibility = homeVisibility();
        titleVisibility = titleVisibility();
        IntentFilter f = new IntentFilter("com.wiyun.game.CLEAR_STACK");
        registerReceiver(clearReceiver, f);
    }

    @Override
    public void finishFromChild(Activity child) {
        int size = stack.size();
        int index = -1;
        for (int i = size - 1; i >= 0; i--) {
            StackEntry r = stack.get(i);
            if (r.activityClass == child.getClass()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            if (index == 0) {
                finish();
            } else {
                popTo(index);
            }
        }
    }

    protected boolean isStackRoot() {
        // An empty stack also counts as the root.
        return stack.size() <= 1;
    }

    protected int homeVisibility() {
        // The home panel shows only at the root, while the title panel shows only above it.
        return isStackRoot() ? View.VISIBLE : View.GONE;
    }

    protected int titleVisibility() {
        return isStackRoot() ? View.GONE : View.VISIBLE;
    }

    private void applyHomeVisibility() {
        if (Home.homePanel != null) {
            Home.homePanel.setVisibility(homeVisibility);
        }
    }

    private void applyTitleVisibility() {
        if (Home.titlePanel != null) {
            Home.titlePanel.setVisibility(titleVisibility);
        }
    }

    private void applyTitleText() {
        if (Home.titleText != null) {
            Home.titleText.setText(currentTitle());
        }
    }

    protected CharSequence currentTitle() {
        StackEntry r = stack.isEmpty() ? null : stack.peek();
        return r == null ? null : r.title;
    }

    /**
     * Recomputes the cached visibilities from the current depth before applying them; the title is
     * taken from the new top entry.
     */
    private void refreshChrome() {
        homeVisibility = homeVisibility();
        applyHomeVisibility();
        titleVisibility = titleVisibility();
        applyTitleVisibility();
        applyTitleText();
        applyRoundCorners(createContainer());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingResult != null) {
            pendingResult.forwarder.onActivityResult(requestCode, resultCode, data);
            pendingResult = null;
        }
    }

    /**
     * Cached by refreshChrome so onResume can reapply them without recomputing.
     */
    private int homeVisibility, titleVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStack();
    }

    @Override
    protected void onDestroy() {
        stack.clear();
        pendingResult = null;
        unregisterReceiver(clearReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int size = savedInstanceState.getInt("stack_depth");
        for (int i = 0; i < size; i++) {
            String prefix = "_" + i + "_";
            Class<?> klass = (Class<?>) savedInstanceState.getSerializable(prefix + "class");
            Intent extra = savedInstanceState.getParcelable(prefix + "extra");
            startChildActivity(klass, extra);
        }
        if (size > 0) {
            Activity current = getCurrentActivity();
            if (current instanceof EventCallback) {
                Intent intent = savedInstanceState.getParcelable("pri");
                if (intent != null) {
                    int reqCode = savedInstanceState.getInt("prc");
                    pendingResult = new PendingResult();
                    pendingResult.intent = intent;
                    pendingResult.requestCode = reqCode;
                    pendingResult.forwarder = (EventCallback) current;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyHomeVisibility();
        applyTitleVisibility();
        applyTitleText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys are "stack_depth" plus a "_i_" prefix per entry, e.g. depth 2 writes _0_class,
        // _0_extra, _1_class and _1_extra; "prc" and "pri" hold the pending request.
        super.onSaveInstanceState(outState);

        int size = stack.size();
        outState.putInt("stack_depth", stack.size());
        for (int i = 0; i < size; i++) {
            String prefix = "_" + i + "_";
            StackEntry entry = stack.get(i);
            outState.putSerializable(prefix + "class", entry.activityClass);
            outState.putParcelable(prefix + "extra", entry.launchIntent);
        }
        if (pendingResult != null) {
            outState.putInt("prc", pendingResult.requestCode);
            outState.putParcelable("pri", pendingResult.intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        /* Remove decorative stuff */
        FrameLayout fl = (FrameLayout) findViewById(android.R.id.content);
        if (fl != null) {
            fl.setForeground(null);
        }
    }

    private static final class PendingResult {
        EventCallback forwarder;
        Intent intent;
        int requestCode;
    }

    /**
     * One pushed child: its local activity id, class used by finishFromChild, original extra,
     * hosted view and title shown when it is on top.
     */
    private static final class StackEntry {
        String id;
        Class<?> activityClass;
        Intent launchIntent;
        View view;
        CharSequence title;
    }
}

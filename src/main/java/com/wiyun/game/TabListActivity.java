/*
 * Base for list screens topped by two or three tab buttons. Subclasses give the tab count, the tab
 * ids in button order and a default id; the starting tab comes from the "init_tab_id" extra or
 * that default. tabButtons is built in findContentView and read by bindViews, setupList and
 * onClick, so those need it first. Clicking an unselected tab marks it, resets totalCount, calls
 * reloadTab, refreshes, reports onTabSelected, then shows progress and calls loadData; other
 * clicks go to onOtherClick.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

/**
 * A list activity with tabbed navigators
 *
 */
abstract class TabListActivity extends SingleListActivity {
    /**
     * Parallel to tabButtons: tabIds[i] is the id of tabButtons[i].
     */
    protected int[] tabIds;
    protected Button[] tabButtons;
    protected int currentTabId;

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        currentTabId = intent.getIntExtra("init_tab_id", getDefaultTabId());
    }

    protected abstract int getDefaultTabId();

    protected abstract int getTabCount();

    protected abstract int[] getTabIds();

    protected abstract void reloadTab();

    @Override
    protected boolean hasMoreItems() {
        // After a tab switch totalCount is 0, so nothing more loads until it is set again.
        return getTotalCount() > getLoadedCount();
    }

    @Override
    protected void findContentView() {
        super.findContentView();

        // getTabCount must be 2 or 3: fewer fails at index 1, and more leaves null entries that
        // bindViews would dereference.
        tabButtons = new Button[getTabCount()];
        tabButtons[0] = (Button) findViewById(Res.id.wy_tab);
        tabButtons[1] = (Button) findViewById(Res.id.wy_tab2);

        if (tabButtons.length > 2) {
            tabButtons[2] = (Button) findViewById(Res.id.wy_tab3);
        }
    }

    protected void onTabSelected(int tabId) {

    }

    protected void onOtherClick(int viewId) {

    }

    @Override
    protected void bindViews() {
        for (Button b : tabButtons) {
            b.setOnClickListener(this);
        }
    }

    @Override
    protected void setupList() {
        super.setupList();

        tabIds = getTabIds();

        for (int i = 0; i < tabButtons.length; i++) {
            // If no id matches currentTabId, no tab starts selected.
            if (tabIds[i] == currentTabId) {
                tabButtons[i].setSelected(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        int idx = -1;
        boolean isTabId = false;

        for (int i = 0; i < tabButtons.length; i++) {
            if (viewId == tabButtons[i].getId()) {
                isTabId = true;

                idx = i;
                break;
            }
        }

        if (!isTabId) {
            onOtherClick(viewId);
            return;
        } else if (tabButtons[idx].isSelected()) {
            return;
        }

        for (Button b : tabButtons) {
            b.setSelected(false);
        }

        tabButtons[idx].setSelected(true);
        currentTabId = tabIds[idx];
        totalCount = 0;
        reloadTab();
        refreshList();
        onTabSelected(tabIds[idx]);

        UiHelper.showProgress(contentFrame);
        loadData();
    }
}

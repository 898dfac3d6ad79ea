/*
 * Runs one level of a physics puzzle as a WiEngine scene, from loading and input through the game
 * loop to scoring and moving on to the next level. The level XML is parsed from assets in a
 * one-second-delayed background thread, and the result is handed to the GL thread.
 * loadLevelData(LevelDefinition) rebuilds the game layer, the Box2DEngine and the running-object
 * lists. The player then drags each dropping object and releases it into the physics world; after
 * the last one a cloud crosses the screen and spawns falling bodies. update(float) steps physics
 * at a fixed rate and runs status checks that end in onSuccess, onFail or goToNextLevel. mRunning
 * gates both the game loop and touch handling.
 */
package com.ixleren.coverorange;

import android.util.Log;
import android.view.MotionEvent;

import com.ixleren.node.MovieClipBomb;
import com.ixleren.node.MovieClipDropObject;
import com.ixleren.node.MovieClipKaka;
import com.ixleren.node.MovieClipMovingObject;
import com.ixleren.node.MovieClipOrange;
import com.ixleren.node.MovieClipSprite;
import com.ixleren.resource.ResourceFileParser;
import com.ixleren.resource.TextureAtlasManager;
import com.ixleren.resource.level.DroppingObject;
import com.ixleren.resource.level.LevelDefinition;
import com.ixleren.resource.level.MovieClip;
import com.ixleren.resource.level.PhysicalBody;
import com.ixleren.resource.level.PhysicsBodyCircle;
import com.ixleren.resource.movieclip.MovieClipDefinition;
import com.ixleren.resource.movieclip.MovieClipManager;
import com.wiyun.engine.actions.MoveTo;
import com.wiyun.engine.actions.RepeatForever;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.PrefUtil;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;
import com.wiyun.engine.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements INodeVirtualMethods so the engine calls the j-prefixed lifecycle hooks below; the
 * constructor registers this object for them.
 */
public class GameScene extends PanelScene implements INodeVirtualMethods {
    static final int FRONT_MENU_ORDER = 1;
    static final int GAME_LAYER_ORDER = 0;
    private final static int CLIP_ORDER_BACKGROUND = 0;
    private final static int CLIP_ORDER_FOREGROUND = 1;

    /**
     * Rain phases run in order: INIT while objects are still being dropped, PREPARE once startRain
     * shows the cloud, GOING while the cloud spawns bodies, and DONE once it has left the screen.
     * stopRunning and startRunning reset the phase to INIT.
     */
    static final int RAIN_STATE_INIT = 0;
    static final int RAIN_STATE_PREPARE = 1;
    static final int RAIN_STATE_GOING = 2;
    static final int RAIN_STATE_DONE = 3;

    /**
     * Sound tables from which onRain, onSuccess and similar handlers pick an entry by index
     * through Utilities.rand.
     */
    static final int[] ORANGE_PRAY_SOUNDS = {
        R.raw.orange_pray1,
        R.raw.orange_pray3
    };

    static final int[] ORANGE_SMILE_SOUNDS = {
        R.raw.orange_smile1,
        R.raw.orange_smile2,
        R.raw.orange_smile3
    };

    static final int[] ORANGE_DEATH_SOUNDS = {
        R.raw.orange_death
    };

    static final int[] ORANGE_HIT_SOUNDS = {
        R.raw.orange_hit
    };

    static final int[] CLOUD_SOUNDS = {
        R.raw.oblako_0,
        R.raw.oblako_1,
        R.raw.oblako_2
    };

    private boolean mRunning;

    private Layer mGameLayer;

    /**
     * Shared timer in seconds. During PREPARE it counts up to the cloud wait; during GOING, rain()
     * reuses it as the interval between spawn bursts. onRain and startRain reset it to zero.
     */
    private float mRainDuration = 0;

    /**
     * Lowest y the dragged body's centre may reach, plus half its height; loadLevelData sets it to
     * 60% of the content height.
     */
    private float mLimitLineHeight = 0;

    /**
     * Objects that are live in the physics world, each linked to its Body through user data. The
     * check methods remove entries from these lists once the objects die or fall off screen.
     */
    private ArrayList<MovieClipDropObject> runningDropBodies;
    private ArrayList<MovieClipOrange> runningOranges;
    private ArrayList<MovieClipBomb> runningBombs;
    private ArrayList<MovieClipKaka> runningKakas;
    /**
     * Pending drop-object icons shown in the top-left tray, each carrying its DroppingObject
     * description as user data; showNextDropBody consumes them from the end of the list.
     */
    private ArrayList<MovieClipSprite> mDropBodies;
    /**
     * The object the player is currently placing; it is non-null only between showNextDropBody and
     * the touch release that turns it into a physics body.
     */
    private MovieClipSprite mCurrentDroppingBody = null;
    private MovieClipSprite mCloud;
    private Sprite mIndicatorLineLeft, mIndicatorLineRight;
    private Box2DEngine physicalEngine;

    private int mLevelNumber, mRainState;

    private LevelDefinition mLevel;
    /**
     * Touch area above the bottom menu strip; wyTouchesBegan only starts a drag when the touch's y
     * is above this rect's origin.
     */
    private WYRect mTouchBounds;

    private boolean mDragging, mLevelComplete;
    private WYPoint mPrevLocation;
    private TargetSelector mUpdateSelector;
    private String mLevelFile;

    /**
     * mDeltaRemain carries frame time that has not yet been consumed by fixed physics steps.
     * mSeconds is the countdown that becomes the level score; it is truncated to an int for
     * display and for saving.
     */
    private float mDeltaRemain = 0, mSeconds = 90.0f;

    private Button pauseButton, resetButton, helpButton, closeButton,
            resetPauseButton, levelButton, leaderboardButton, achievementButton;
    private Label mBestScore, mNumLevel, mLevelScore;

    private Layer mLoadingLayer, mPauseLayer, mHelpLayer;

    /**
     * Wraps a new GameScene for the given level number in a fresh Scene, ready for
     * Director.replaceScene or similar calls.
     */
    public static Scene scene(int level) {
        Scene scene = Scene.make();
        scene.addChild(new GameScene(level));
        return scene;
    }

    /**
     * Builds the fixed menu strip and its labels, then shows the loading layer. Level content is
     * not loaded here: jOnEnter starts that once the scene is on screen.
     */
    public GameScene(int level) {
        WYSize s = mContentSize;

        Sprite bg = Sprite.make(R.drawable.gamemenu);
        bg.setPosition(s.width / 2, bg.getHeight() / 2);
        mBgLayer.addChild(bg, FRONT_MENU_ORDER);

        // Button positions are given in layout units and shifted by the side margins inherited
        // from PanelScene; the callbacks are looked up by method name.
        pauseButton = createButton(mBgLayer, 20 + leftMargin, 17, "3g_pauseOver_small.png",
                "3g_pausePress_small.png", "onPauseGame");
        mBgLayer.reorderChild(pauseButton, FRONT_MENU_ORDER);

        resetButton = createButton(mBgLayer, 480 - 20 - rightMargin, 17, "3g_resetOverSmall.png",
                "3g_resetPressSmall.png", "onResetGame");
        mBgLayer.reorderChild(resetButton, FRONT_MENU_ORDER);

        mBestScore = Label.make(Director.getInstance().getContext().getString(R.string.best_score_title, 0), ResolutionIndependent.resolveSp(14));
        mBestScore.setPosition(ResolutionIndependent.resolveDp(100), ResolutionIndependent.resolveDp(14));
        mBestScore.setColor(WYColor3B.make(255, 230, 0));
        mBgLayer.addChild(mBestScore, FRONT_MENU_ORDER);

        mNumLevel = Label.make(Director.getInstance().getContext().getString(R.string.level_title, level), ResolutionIndependent.resolveSp(16));
        mNumLevel.setPosition(ResolutionIndependent.resolveDp(240), ResolutionIndependent.resolveDp(14));
        mNumLevel.setColor(WYColor3B.make(230, 230, 230));
        mBgLayer.addChild(mNumLevel, FRONT_MENU_ORDER);
        
        mLevelScore = Label.make(Director.getInstance().getContext().getString(R.string.current_score_title, 0), ResolutionIndependent.resolveSp(14));
        mLevelScore.setPosition(ResolutionIndependent.resolveDp(390), ResolutionIndependent.resolveDp(14));
        mLevelScore.setColor(WYColor3B.make(255, 230, 0));
        mBgLayer.addChild(mLevelScore, FRONT_MENU_ORDER);
        
        // Asset name derived from the number: level 7 reads "LevelCO3gFull_7.xml". nextLevel
        // rebuilds it the same way.
        mLevelFile = "LevelCO3gFull_" + level + ".xml";
        mLevelNumber = level;
        
        setLevelScore();
        float menuHeight = bg.getHeight();

        // The rect starts at the menu background's height, so touches on the bottom strip never
        // start a drag.
        mTouchBounds = WYRect.make(0, menuHeight, s.width, s.height - menuHeight);
        mRunning = false;
        mRainState = RAIN_STATE_INIT;

        // The loading layer also disables the pause and reset buttons until removeLoadingLayer
        // runs after the level is loaded.
        createLoadingLayer();

        // Without this registration the engine would not call jOnEnter, so the level would never
        // be loaded.
        setJavaVirtualMethods(this);

        setKeyEnabled(true);
    }

    /**
     * Refreshes all three labels. The best score comes from preferences, defaulting to 0 for a
     * level never completed, and the current score comes from mSeconds.
     */
    private void setLevelScore() {
        int oldScore = PrefUtil.getIntPref(String.format(CoverOrange.PREF_LEVEL_SCORE, mLevelNumber), 0);
        mBestScore.setText(Director.getInstance().getContext().getString(R.string.best_score_title, oldScore));
        mNumLevel.setText(Director.getInstance().getContext().getString(R.string.level_title, mLevelNumber));
        mLevelScore.setText(Director.getInstance().getContext().getString(R.string.current_score_title, (int) mSeconds));
    }

    /**
     * Adds a full-screen "loading" overlay above the game and disables the in-game menu. Callers
     * check mLoadingLayer first, which ensures only one overlay exists at a time.
     */
    private void createLoadingLayer() {
        WYSize s = mContentSize;

        setGameMenuEnabled(false);

        Layer layer = Layer.make();

        Sprite bg = Sprite.make(R.drawable.fon_loading);
        bg.setPosition(s.width / 2, s.height / 2);
        layer.addChild(bg);

        Label label = Label.make(Director.getInstance().getContext()
                .getString(R.string.loading_title), ResolutionIndependent.resolveSp(20));
        label.setColor(WYColor3B.make(255, 255, 255));
        label.setPosition(s.width / 2, s.height / 2);
        layer.addChild(label);

        mBgLayer.addChild(layer, FRONT_MENU_ORDER);
        mLoadingLayer = layer;
    }

    /**
     * No-op when no loading layer is shown; otherwise it re-enables the menu buttons and drops the
     * reference, which callers use as the "not loading" test.
     */
    private void removeLoadingLayer() {
        if (null != mLoadingLayer) {
            setGameMenuEnabled(true);
            mBgLayer.removeChild(mLoadingLayer, true);
            mLoadingLayer = null;
        }
    }

    /**
     * Builds the pause menu only once per display. The button and switch fields it assigns are
     * later used by setPauseLayerEnabled, so this must run before any help layer is opened.
     */
    private void createPauseLayer() {
        if (null == mPauseLayer) {
            setGameMenuEnabled(false);
            WYSize s = mContentSize;
            Layer layer = Layer.make();
            Sprite bg = Sprite.make(R.drawable.fon_loading);
            bg.setPosition(s.width / 2, s.height / 2);
            layer.addChild(bg);
            
            Sprite fon = Sprite.make(R.drawable.sidemenu);
            fon.setPosition(s.width / 2, s.height / 2);
            layer.addChild(fon);

            Label label = Label.make(Director.getInstance().getContext().getString(R.string.paused_title),
                    ResolutionIndependent.resolveSp(20));
            label.setColor(WYColor3B.make(255, 255, 255));
            label.setPosition(ResolutionIndependent.resolveDp(240), ResolutionIndependent.resolveDp(188));
            layer.addChild(label);

            closeButton = createButton(layer, 240, 61, "3g_closeOver.png", "3g_closePress.png", "onClosePauseLayer");
            levelButton = createButton(layer, 314, 225, "3g_levelsOver.png", "3g_levelsPress.png",
                    "onBackToLevelSelector");
            soundSwitch = createSwitch(layer, 166, 225, "3g_soundOnOver.png", "3g_soundOffOver.png", "onSwitchSound");
            musicSwitch = createSwitch(layer, 240, 257, "3g_musicOnOver.png", "3g_musicOffOver.png", "onSwitchMusic");
            resetPauseButton = createButton(layer, 338, 154, "3g_resetOver.png", "3g_resetPress.png", "onResetGame");
            helpButton = createButton(layer, 142, 154, "3g_instructionOver.png", "3g_instructionPress.png", "onHelp");

            leaderboardButton = createButton(layer, 166, 100,
                    "3g_scoresOver.png",
                    "3g_scoresOver.png", "onLeaderboard");

            achievementButton = createButton(layer, 314, 100,
                    "3g_achieveOver.png",
                    "3g_achieveOver.png", "onAchievement");

            // Index 0 is the "on" image and index 1 the "off" image, matching the order of the two
            // image names passed to createSwitch above.
            soundSwitch.setSelectedIndex(SoundManager.getInstance().isSoundEnable() ? 0 : 1);
            musicSwitch.setSelectedIndex(SoundManager.getInstance().isMusicEnable() ? 0 : 1);

            mBgLayer.addChild(layer, FRONT_MENU_ORDER);
            mPauseLayer = layer;
        } else {
            Log.d("CoverOrange", "Pause Layer already show");
        }
    }

    private void removePauseLayer() {
        if (null != mPauseLayer) {
            setGameMenuEnabled(true);
            mBgLayer.removeChild(mPauseLayer, true);
            mPauseLayer = null;
        }
    }

    /**
     * Opens a full-screen help image over the pause menu and disables the pause menu's controls
     * underneath so they cannot be pressed through it.
     */
    private void createHelpLayer() {
        if (mHelpLayer == null) {
            WYSize s = mContentSize;
            // Relies on the pause layer's buttons already existing; onHelp is only reachable from
            // the pause layer's help button.
            setPauseLayerEnabled(false);
            Layer layer = Layer.make();
            Sprite bg = Sprite.make(Texture2D.makeJPG(R.drawable.fon_help));
            bg.setPosition(s.width / 2, s.height / 2);
            layer.addChild(bg);

            createButton(layer, 450 - rightMargin, 30, "3g_closeOver.png", "3g_closePress.png", "onCloseHelpLayer");

            mBgLayer.addChild(layer, FRONT_MENU_ORDER);
            mHelpLayer = layer;
        }
    }

    /**
     * Re-enables the pause menu controls only after the help layer is gone, so they become usable
     * again in the same order they were disabled.
     */
    private void removeHelpLayer() {
        if (null != mHelpLayer) {
            mBgLayer.removeChild(mHelpLayer, true);
            mHelpLayer = null;
            setPauseLayerEnabled(true);
        }
    }

    public void onCloseHelpLayer() {
        SoundManager.getInstance().playButtonClick();
        removeHelpLayer();
    }
    
    /**
     * Clearing mRunning leaves the update selector scheduled, but update() and every touch handler
     * do nothing until onClosePauseLayer sets the flag again.
     */
    public void onPauseGame() {
        SoundManager.getInstance().playButtonClick();
        mRunning = false;
        createPauseLayer();
    }
    
    /**
     * Handles the device back key in layers: it is ignored while loading, opens the pause menu
     * during play, closes help if help is open, and otherwise closes the pause menu. It always
     * reports the key as consumed.
     */
    @Override
    protected boolean onBackButton() {
        if (null == mLoadingLayer) {
            if (null == mPauseLayer) {
                onPauseGame();
            } else if (null != mHelpLayer) {
                onCloseHelpLayer();
            } else {
                onClosePauseLayer();
            }
        }
        return true;
    }

    public void onLeaderboard() {
        WiGameWrapper.openLeaderboard();
    }

    public void onAchievement() {
        WiGameWrapper.openAchievements();
    }

    /**
     * Restarts the current level from the already-parsed mLevel, so the XML is not read again.
     */
    public void onResetGame() {
        if (null == mLoadingLayer) {
            SoundManager.getInstance().playButtonClick();
            removePauseLayer();
            stopRunning();
            createLoadingLayer();
            // The reset reloads the same parsed level on the engine's thread after a one-second
            // pause on another thread; it is ignored while a loading layer is already shown, so two
            // reloads cannot overlap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Director.getInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            loadLevelData(mLevel);
                            removeLoadingLayer();
                        }
                    });
                }
            }).start();
        } else {
            Log.d("CoverOrange", "Loading layer already show..");
        }
    }

    /**
     * Toggles the two buttons on the bottom menu strip; the loading and pause layers turn these
     * off while they are shown.
     */
    private void setGameMenuEnabled(boolean v) {
        pauseButton.setEnabled(v);
        resetButton.setEnabled(v);
    }

    private void setPauseLayerEnabled(boolean v) {
        closeButton.setEnabled(v);
        helpButton.setEnabled(v);
        resetPauseButton.setEnabled(v);
        musicSwitch.setEnabled(v);
        soundSwitch.setEnabled(v);
        levelButton.setEnabled(v);
        achievementButton.setEnabled(v);
        leaderboardButton.setEnabled(v);
    }

    /**
     * Resumes play; update() picks up again at the next scheduled call, with mDeltaRemain kept
     * from before the pause.
     */
    public void onClosePauseLayer() {
        SoundManager.getInstance().playButtonClick();
        removePauseLayer();
        mRunning = true;
    }

    /**
     * Rooms hold 20 levels each: level 20 maps to room 0 and level 21 to room 1.
     */
    public void onBackToLevelSelector() {
        SoundManager.getInstance().playButtonClick();
        Director
                .getInstance()
                .replaceScene(
                        LevelSelectionScene.scene((mLevelNumber - 1) / 20));
    }

    public void onHelp() {
        SoundManager.getInstance().playButtonClick();
        createHelpLayer();
    }

    /**
     * Marks the level complete so that, from the next physics step, update() runs
     * checkLevelComplete instead of the status checks, and plays a smile sound while every orange
     * smiles.
     */
    public void onSuccess() {
        mLevelComplete = true;
        SoundManager.getInstance().playEffect(
                ORANGE_SMILE_SOUNDS[Utilities.rand(ORANGE_SMILE_SOUNDS.length - 1)]);

        for (MovieClipOrange orange : runningOranges) {
            orange.smile();
        }
    }

    /**
     * Marks the level complete and, unless a load is already pending, stops the loop and reloads
     * the same parsed level after one second, as onResetGame does.
     */
    public void onFail() {
        mLevelComplete = true;
        if (mLoadingLayer == null) {
            // stopRunning clears mRunning, which also makes update() break out of its step loop
            // right after this check returns.
            stopRunning();
            // restart level..
            createLoadingLayer();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Director.getInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            loadLevelData(mLevel);
                            removeLoadingLayer();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Moves to the following level within the room. After the room's last level (a multiple of 20,
     * such as 40) it returns to the level selector for that room instead. Clearing mLevel forces
     * the no-argument loadLevelData to parse the new file.
     */
    public void nextLevel(int room) {
        if (0 == (mLevelNumber % 20)) {
            Director.getInstance().replaceScene(LevelSelectionScene.scene(room));
        } else {
            SoundManager.getInstance().playEffect(R.raw.newscore);
            ++mLevelNumber;
            mLevelFile = "LevelCO3gFull_" + mLevelNumber + ".xml";
            mLevel = null;
            createLoadingLayer();
            loadLevelInBackground();
        }
    }

    /**
     * Records the result and decides where the player goes next. It runs only when no load is
     * pending, because checkLevelComplete can call it again on later steps before the loading
     * layer is removed.
     */
    public void goToNextLevel() {
        if (mLoadingLayer == null) {
            stopRunning();

            // The score is the remaining countdown, truncated. For example, 412.8 seconds left
            // gives 412.
            int currentScore = (int) mSeconds;
            boolean bestChanged = false, passed = false, passedAll = false;
            int totalScore = 0;
            // A default of -1 means any non-negative score beats a level that has never been
            // saved, so a first completion is always recorded.
            int oldScore = PrefUtil.getIntPref(String.format(CoverOrange.PREF_LEVEL_SCORE, mLevelNumber), -1);
            if (currentScore > oldScore) {
                WiGameWrapper.unlockLevel(mLevelNumber);

                totalScore = PrefUtil.getIntPref(CoverOrange.PREF_TOTAL_SCORE, 0);
                // Only the improvement is added to the running total. With an old score of 300 and
                // a new one of 450, the total grows by 150; with no earlier score, the whole 450
                // is added.
                if (oldScore > 0) {
                    totalScore += currentScore - oldScore;
                } else {
                    totalScore += currentScore;
                }
                PrefUtil.setIntPref(String.format(CoverOrange.PREF_LEVEL_SCORE, mLevelNumber), currentScore);
                PrefUtil.setIntPref(CoverOrange.PREF_TOTAL_SCORE, totalScore);
                bestChanged = true;
            }
            // 检测当前Room是否通过了
            int beginLevel = 0;
            // Every one of the room's 20 level scores must be positive for the room to count as
            // passed. For level 27 (room 1) this checks levels 21 through 40, stopping at the
            // first one that is missing.
            int room = (mLevelNumber - 1) / 20;
            passedAll = true;
            beginLevel = room * 20;
            for (int i = 0; i < 20; i++) {
                ++beginLevel;
                passedAll &= (PrefUtil.getIntPref(
                        String.format(CoverOrange.PREF_LEVEL_SCORE, beginLevel), -1) > 0);
                if (!passedAll)
                    break;
            }

            // 通过了当前Room，标记开下一个room,如果还没有通过游戏的话，则该标记可以让玩家进入下一个Room
            if (passedAll) {
                // 这是第一次通过了Room么？
                passed = !PrefUtil.getBoolPref(String.format(CoverOrange.PREF_ROOM_PASS, room), false);
                boolean newOpen = false;
                if (passed) {
                    PrefUtil.setBoolPref(String.format(CoverOrange.PREF_ROOM_PASS, room), true);
                    WiGameWrapper.unlockRoom(room);
                }
                if (room < 2) {
                    // 新开放的room并且始终没有打开过这个Room
                    newOpen = !PrefUtil.getBoolPref(String.format(CoverOrange.PREF_ROOM_UNLOCK, room + 1), false);
                    // 标记下一个Room开放
                    PrefUtil.setBoolPref(String.format(CoverOrange.PREF_ROOM_UNLOCK, room + 1), true);
                }

                // 这是不是赢得了游戏？
                passed = (PrefUtil.getIntPref(CoverOrange.PREF_GAME_PASS, 0) < CoverOrange.ROOM_COUNT);
                // From here passedAll is reused to mean "every room has its pass flag set", and
                // passed means the game-won preference has not yet reached ROOM_COUNT.
                passedAll = true;
                // 赢得游戏的condition需要是全部Room都打过了
                for (int i = 0; i < CoverOrange.ROOM_COUNT; i++) {
                    passedAll &= PrefUtil.getBoolPref(String.format(CoverOrange.PREF_ROOM_PASS, i), false);
                    if (!passedAll)
                        break;
                }

                // 玩家通过了所有的关卡
                if (passedAll) {
                    // The winning branch runs once: it sets PREF_GAME_PASS to ROOM_COUNT, so later
                    // completions take the else branch and simply advance.
                    if (passed) {
                        // 如果是第一次通过所有的关卡，记得通过游戏
                        if (bestChanged) {
                            WiGameWrapper.submitScore(totalScore, true);
                        }
                        PrefUtil.setIntPref(CoverOrange.PREF_GAME_PASS, CoverOrange.ROOM_COUNT);
                        SoundManager.getInstance().playEffect(R.raw.wingame);
                        CoverOrange.switchToScene(RoomSelectionScene.scene(3));
                    } else {
                        if (bestChanged) {
                            WiGameWrapper.submitScore(totalScore, false);
                        }
                        nextLevel(room);
                    }
                } else {
                    // 开了下一个room，返回RoomSelectionScene
                    if (newOpen) {
                        if (bestChanged) {
                            WiGameWrapper.submitScore(totalScore, true);
                        }
                        SoundManager.getInstance().playEffect(R.raw.openroom);
                        CoverOrange.switchToScene(RoomSelectionScene.scene(room + 1));
                    } else {
                        if (bestChanged) {
                            WiGameWrapper.submitScore(totalScore, false);
                        }
                        nextLevel(room);
                    }
                }
            } else {
                if (bestChanged) {
                    WiGameWrapper.submitScore(totalScore, false);
                }
                nextLevel(room);
            }
        } else {
            Log.d("CoverOrange", "Already loading..");
        }
    }

    /**
     * Takes the last icon in the tray, replaces it with a full drop object entering from the left
     * edge near the top, and makes that object the one the player drags. It expects mDropBodies to
     * hold at least one entry.
     */
    public void showNextDropBody() {
        WYSize s = mContentSize;
        MovieClipSprite inListSprite = mDropBodies.get(mDropBodies.size() - 1);
        DroppingObject dropBodyDesc = (DroppingObject) inListSprite.getUserData();
        MovieClipDropObject sprite = (MovieClipDropObject) MovieClipManager.sharedInstance()
                .loadSprite(dropBodyDesc.name, MovieClipDropObject.class);
        // The object starts one width past the left edge, just below the top, and a 0.5-second
        // MoveTo slides it to the horizontal centre at the same height.
        sprite.setPosition(-sprite.getWidth(), s.height - sprite.getHeight());
        sprite.setUserData(dropBodyDesc);
        mGameLayer.addChild(sprite.node, CLIP_ORDER_FOREGROUND);

        sprite.runAction(MoveTo.make(0.5f, sprite.getPositionX(), sprite.getPositionY(), s.width / 2,
                sprite.getPositionY()));
        runningDropBodies.add(sprite);
        // 设置落地的声音
        if (dropBodyDesc.name.equals("t_bBarelM_d")) {
            sprite.setSound(R.raw.iron_bar);
        } else if (dropBodyDesc.name.equals("t_bBarelD_d")) {
            sprite.setSound(R.raw.wood_bar);
        } else if (dropBodyDesc.name.equals("t_3D_d")) {
            sprite.setSound(R.raw.yaschik);
        } else if (dropBodyDesc.name.equals("t_bRect_d")) {
            sprite.setSound(R.raw.yaschik);
        } else if (dropBodyDesc.name.equals("t_cWheel_d")) {
            sprite.setSound(R.raw.tringl);
        } else if (dropBodyDesc.name.equals("t_cKoleso_d")) {
            sprite.setSound(R.raw.small_wheel);
        } else {
            sprite.setSound(R.raw.yaschik);
        }

        mCurrentDroppingBody = sprite;
        // The tray icon is removed from both the layer and the list, so the next call takes the
        // icon that sat to its left.
        mGameLayer.removeChild(inListSprite.node, true);
        mDropBodies.remove(mDropBodies.size() - 1);
    }

    /**
     * Schedules update(float) and resets the per-attempt state. The countdown restarts from 600
     * seconds on every load or reload, so a replay starts with a full score.
     */
    public void startRunning() {
        mUpdateSelector = new TargetSelector(this, "update(float)", new Object[] {
            0
        });
        schedule(mUpdateSelector);
        mRainState = RAIN_STATE_INIT;
        mLevelComplete = false;
        mSeconds = 600.0f;
        setTouchEnabled(true);
        mRunning = true;
    }

    /**
     * Stops the loop and input without touching the physics world or the layers; loadLevelData
     * later clears and replaces those.
     */
    public void stopRunning() {
        mRunning = false;
        mRainState = RAIN_STATE_INIT;
        setTouchEnabled(false);
        if (mUpdateSelector != null) {
            unschedule(mUpdateSelector);
            mUpdateSelector = null;
        }

        // Dropping the reference ends any drag in progress, because every touch handler requires a
        // current body.
        mCurrentDroppingBody = null;
    }

    /**
     * Game loop. Each frame's time, capped at 0.05 s so that a long stall does not cause a burst
     * of steps, is added to mDeltaRemain and consumed in 1/60 s physics steps. For example, 0.03 s
     * with nothing carried over runs one step and keeps about 0.0133 s for the next frame.
     */
    public void update(float dt) {
        if (mRunning) {
            if (dt > 0.05f)
                dt = 0.05f;
            mDeltaRemain += dt;
            // fixed physics step of 1/60 s
            while (mDeltaRemain > 0.016666668f) {
                physicalEngine.step(0.016666668f);
                // The checks run in this order after every step. Each is skipped once an earlier
                // one has ended the level, so nothing acts on a world that a success or failure
                // has already settled.
                if (!mLevelComplete)
                    checkOrangeStatus();
                if (!mLevelComplete)
                    checkBombStatus();
                if (!mLevelComplete)
                    checkDroppingBodyStatus();
                if (!mLevelComplete)
                    checkRainStatus(0.016666668f);
                if (mLevelComplete)
                    checkLevelComplete();
                // onFail and goToNextLevel call stopRunning; breaking here keeps the loop from
                // stepping a world that is about to be rebuilt.
                if (!mRunning)
                    break;
                mDeltaRemain -= 0.016666668f;
            }

            // The countdown uses real frame time rather than stepped time, stops once the level is
            // complete, and is clamped at zero.
            if (mRunning && !mLevelComplete) {
                mSeconds -= dt;
                if (mSeconds < 0.0f)
                    mSeconds = 0.0f;
                mLevelScore.setText(Director.getInstance().getContext().getString(R.string.current_score_title, (int) mSeconds));
            }
        }
    }

    /**
     * Plays the hit reaction for every drop object that has collided. Objects that have fallen a
     * full height below the screen are removed from the engine, the layer and the list; removal is
     * done in a second pass because the first loop is still iterating the list.
     */
    private void checkDroppingBodyStatus() {
        ArrayList<MovieClipDropObject> removeBodies = new ArrayList<MovieClipDropObject>();
        for (MovieClipDropObject dropping : runningDropBodies) {
            if (dropping.collision) {
                dropping.hit();
            }
            if (dropping.getPositionY() < -dropping.getHeight()) {
                removeBodies.add(dropping);
            }
        }

        for (MovieClipDropObject dropping : removeBodies) {
            Body body = (Body) dropping.getUserData();
            if (body != null) {
                physicalEngine.removeBody(body);
            }
            mGameLayer.removeChild(dropping.node, true);
            runningDropBodies.remove(dropping);
        }
    }

    /**
     * Called after each step once mLevelComplete is set. Any dead orange means failure; otherwise
     * every orange must report safe before the level counts as won. If neither holds, it is called
     * again on the next step.
     */
    private void checkLevelComplete() {
        boolean complete = true, fail = false;
        for (MovieClipOrange orange : runningOranges) {
            if (orange.isDead()) {
                fail = true;
                break;
            }
            // With no oranges, complete stays true and the level is treated as passed.
            complete &= orange.isSafe();
        }

        if (fail) {
            onFail();
        } else if (complete) {
            goToNextLevel();
        }
    }

    /**
     * Advances the rain phases using the fixed step length. PREPARE waits 4 seconds beyond the
     * level's cloudWait before rain starts; for example, a cloudWait of 2 starts rain after just
     * over 6 seconds of stepped time.
     */
    private void checkRainStatus(float dt) {
        switch (mRainState) {
            case RAIN_STATE_PREPARE:
                mRainDuration += dt;
                // Exceeding the wait calls onRain, which moves the phase to GOING and resets
                // mRainDuration for reuse as the spawn timer.
                if (mRainDuration > mLevel.cloudWait + 4.0) {
                    onRain();
                }
                break;
            case RAIN_STATE_GOING:
            case RAIN_STATE_DONE:
                // runningKakas is created by startRain, so it is always present once the phase is
                // GOING or DONE. A body is removed either when its collision has marked it dead or
                // when it has fallen a full height below the screen.
                if (runningKakas != null) {
                    ArrayList<MovieClipKaka> removeBodies = new ArrayList<MovieClipKaka>();
                    for (MovieClipKaka kaka : runningKakas) {
                        if (kaka.collision) {
                            kaka.dead();
                        }
                        if (kaka.isDead()) {
                            removeBodies.add(kaka);
                        } else if (kaka.getPositionY() < -kaka.getHeight()) {
                            removeBodies.add(kaka);
                        }
                    }
                    for (MovieClipKaka kaka : removeBodies) {
                        Body body = (Body) kaka.getUserData();
                        if (null != body) {
                            physicalEngine.removeBody(body);
                        }
                        runningKakas.remove(kaka);
                        mGameLayer.removeChild(kaka.node, true);
                    }
                }

                if (mRainState == RAIN_STATE_GOING) {
                    rain(dt);
                }
                // Success needs both the cloud gone and every spawned body cleared, so the last
                // falling body still gets to hit something before the win is declared.
                if (mRainState == RAIN_STATE_DONE && runningKakas.size() == 0) {
                    onSuccess();
                }
                break;
        }
    }

    /**
     * Any collision sets off a bomb. Once dead, its blast body and its own body leave the physics
     * world, and the sprite leaves the layer; list removal again waits for a second loop.
     */
    private void checkBombStatus() {
        ArrayList<MovieClipBomb> removeBodies = new ArrayList<MovieClipBomb>();
        for (MovieClipBomb bomb : runningBombs) {
            if (bomb.collision) {
                bomb.dead();
            }
            if (bomb.isDead()) {
                if (bomb.mWaveBody != null) {
                    physicalEngine.removeBody(bomb.mWaveBody);
                }
                removeBodies.add(bomb);
            }
        }

        for (MovieClipBomb bomb : removeBodies) {
            Body body = (Body) bomb.getUserData();
            if (null != body) {
                physicalEngine.removeBody(body);
            }
            mGameLayer.removeChild(bomb.node, true);

            runningBombs.remove(bomb);
        }
    }

    /**
     * Leaving the screen vertically by more than half the orange's height, or being already dead,
     * fails the level at once. A fresh collision only kills the orange, so the failure follows on
     * the next step through the isDead branch.
     */
    private void checkOrangeStatus() {
        WYSize s = mContentSize;
        boolean someoneDead = false;
        for (MovieClipOrange orange : runningOranges) {
            if ((orange.getPositionY() < - orange.getHeight() / 2)
                    || (orange.getPositionY() > s.height + orange.getHeight() / 2)) {
                SoundManager.getInstance().playEffect(R.raw.orange_drop);
                onFail();
                break;
            } else if (orange.isDead()) {
                // This orange have been dead
                onFail();
                break;
            } else if (orange.collision) {
                SoundManager.getInstance().playEffect(R.raw.orange_death);
                orange.dead();
                someoneDead = true;
            }
        }

        // When any orange died this step, every orange plays its tears reaction, including the
        // dead one.
        if (someoneDead) {
            for (MovieClipOrange orange : runningOranges) {
                orange.tears();
            }
        }
    }

    /**
     * Places the two guide lines at the left and right edges of the body being dragged, both
     * lowered from the body's centre by half the left line's height, and refreshes them after
     * every move.
     */
    private void attachIndicatorToBody() {
        float px = mCurrentDroppingBody.getPositionX();
        float py = mCurrentDroppingBody.getPositionY();
        mIndicatorLineLeft.setPosition(px - mCurrentDroppingBody.getWidth() / 2, py - mIndicatorLineLeft.getHeight()
                / 2);
        mIndicatorLineRight.setPosition(mCurrentDroppingBody.getWidth() / 2 + px, py - mIndicatorLineLeft.getHeight()
                / 2);
    }

    /**
     * A touch claims input whenever play is running and a body is waiting, even if it lands on the
     * menu strip; only touches above the strip start a drag.
     */
    @Override
    public boolean wyTouchesBegan(MotionEvent event) {
        boolean handled = false;
        if (mRunning && mCurrentDroppingBody != null) {
            handled = true;
            WYPoint loc = Director.getInstance().convertToGL(event.getX(), event.getY());
            if (loc.y > mTouchBounds.origin.y) {
                // Move
                mDragging = true;
                mPrevLocation = loc;
                mIndicatorLineLeft.setVisible(true);
                mIndicatorLineRight.setVisible(true);
                attachIndicatorToBody();
            }
        }

        return handled;
    }

    /**
     * Moves the body by the finger's change since the last event rather than to the finger
     * position, so the grab point does not jump to the centre.
     */
    @Override
    public boolean wyTouchesMoved(MotionEvent event) {
        boolean handled = false;
        if (mRunning && mCurrentDroppingBody != null && mDragging) {
            handled = true;
            WYSize s = mContentSize;
            WYPoint loc = Director.getInstance().convertToGL(event.getX(), event.getY());
            float deltaX = loc.x - mPrevLocation.x;
            float deltaY = loc.y - mPrevLocation.y;
            float px = mCurrentDroppingBody.getPositionX() + deltaX;
            float py = mCurrentDroppingBody.getPositionY() + deltaY;
            // The centre is kept within the screen width, and vertically between the top edge and
            // the limit line. For example, with a content height of 320 and a body 40 tall, py
            // stays between 212 and 300.
            px = Math.max(px, 0);
            px = Math.min(px, s.width);
            py = Math.min(py, s.height - mCurrentDroppingBody.getHeight() / 2);
            py = Math.max(py, mLimitLineHeight + mCurrentDroppingBody.getHeight() / 2);

            mCurrentDroppingBody.setPosition(px, py);
            mPrevLocation = loc;

            attachIndicatorToBody();
        }
        return handled;
    }

    /**
     * Releasing the finger drops the body. It creates the physics body at the current position,
     * links body and sprite to each other through user data, then either presents the next object
     * or, when the tray is empty, starts the rain.
     */
    @Override
    public boolean wyTouchesEnded(MotionEvent event) {
        boolean handled = false;
        if (mRunning && mCurrentDroppingBody != null && mDragging) {
            handled = true;
            mDragging = false;
            mIndicatorLineLeft.setVisible(false);
            mIndicatorLineRight.setVisible(false);
            // Stops the slide-in MoveTo, so an early release is not followed by the action moving
            // the sprite away from where its physics body was created.
            mCurrentDroppingBody.node.stopAllActions();
            DroppingObject dropBodyDesc = (DroppingObject) mCurrentDroppingBody.getUserData();
            MovieClipDefinition clip = MovieClipManager.sharedInstance().getMovieClip(dropBodyDesc.name);
            // Sprite coordinates are converted back to unresolved pixels for the physics
            // description, while the size comes from the movie-clip definition rather than the
            // sprite. Rotation is 0.
            Body pBody = dropBodyDesc.physicalBody.createPhysicalBody(
                    physicalEngine,
                    physicalEngine.pixelUnresolved(mCurrentDroppingBody.getPositionX()),
                    physicalEngine.pixelUnresolved(mCurrentDroppingBody.getPositionY()),
                    clip.width,
                    clip.height,
                    0,
                    false);
            if (pBody != null) {
                pBody.setUserData(mCurrentDroppingBody);
                mCurrentDroppingBody.setUserData(pBody);
                physicalEngine.addBody(pBody);
            }
            SoundManager.getInstance().playEffect(R.raw.dropobject);

            mCurrentDroppingBody = null;
            if (mDropBodies.size() > 0) {
                showNextDropBody();
            } else {
                startRain();
            }
        }
        return handled;
    }

    /**
     * Moves the cloud right at 48 dp per second until its x passes the screen width plus its own
     * width, then ends the rain. Bodies spawn only while the cloud's x is within the screen.
     */
    public void rain(float dt) {
        WYSize s = mContentSize;

        float px = mCloud.getPositionX();
        float py = mCloud.getPositionY();
        float speed = ResolutionIndependent.resolveDp(48);
        if (px < s.width + mCloud.getWidth()) {
            px += dt * speed;
            mCloud.setPosition(px, py);
            if (px > 0 && px < s.width) {
                mRainDuration += dt;

                // Spawns a burst whenever more than 0.1 s of stepped time has built up since the
                // last one, which is about ten bursts per second of game time.
                if (mRainDuration > 0.1) {
                    mRainDuration = 0;

                    float rainDropPos = py - mCloud.getHeight() / 2;
                    float gap = ResolutionIndependent.resolveDp(30);
                    // Each burst adds three bodies a gap apart, centred under the cloud at x -
                    // gap, x and x + gap, with their y at the cloud's lower edge.
                    for (int i = 0; i < 3; i++) {
                        MovieClipKaka sprite = (MovieClipKaka) MovieClipManager
                                .sharedInstance().loadSprite("kaka", MovieClipKaka.class);
                        sprite.setPosition(px - gap + i * gap, rainDropPos);
                        mGameLayer.addChild(sprite.node, CLIP_ORDER_BACKGROUND);
                        PhysicsBodyCircle desc = new PhysicsBodyCircle();
                        desc.density = 1.0f;
                        desc.friction = 0.0f;
                        desc.restitution = 0.6f;
                        // Bodies are created as bouncy, frictionless circles and marked as
                        // bullets. The last createPhysicalBody argument here is true, while every
                        // other call in this scene passes false.
                        Body body = desc.createPhysicalBody(physicalEngine, sprite.getPositionX(),
                                sprite.getPositionY(), sprite.getWidth(), sprite.getHeight(), 0, true);
                        if (body != null) {
                            body.setBullet(true);
                            body.setUserData(sprite);
                            physicalEngine.addBody(body);
                        }
                        sprite.setUserData(body);
                        runningKakas.add(sprite);
                    }
                }
            }
        } else {
            // Once the cloud has left, the phase becomes DONE and every orange ends its prayer.
            // checkRainStatus then waits for the remaining bodies to clear before calling
            // onSuccess.
            mRainState = RAIN_STATE_DONE;

            for (MovieClipOrange orange : runningOranges) {
                orange.onPrayEnd();
            }
        }
    }

    /**
     * Starts the GOING phase; the next checkRainStatus call starts moving the cloud and spawning
     * bodies through rain().
     */
    public void onRain() {
        mRainDuration = 0;
        mRainState = RAIN_STATE_GOING;
        SoundManager.getInstance().playEffect(CLOUD_SOUNDS[Utilities.rand(CLOUD_SOUNDS.length - 1)]);
        SoundManager.getInstance().playEffect(
                ORANGE_PRAY_SOUNDS[Utilities.rand(ORANGE_PRAY_SOUNDS.length - 1)]);

        for (MovieClipOrange orange : runningOranges) {
            orange.pray();
        }
    }

    /**
     * Enters PREPARE, starts a new body list and places the animated cloud with its centre just
     * past the left edge and its top at the screen top, where it waits until onRain.
     */
    private void startRain() {
        mRainState = RAIN_STATE_PREPARE;
        runningKakas = new ArrayList<MovieClipKaka>();

        WYSize s = mContentSize;
        mCloud = MovieClipManager.sharedInstance().loadSprite("tuchka");

        RepeatForever repeater = RepeatForever.make(MovieClipManager.createAnimate("tuchka", "go"));
        mCloud.runAction(repeater);

        float x = -mCloud.getWidth() / 2;
        float y = s.height - mCloud.getHeight() / 2;

        mCloud.setPosition(x, y);
        mGameLayer.addChild(mCloud.node, CLIP_ORDER_FOREGROUND);
        mRainDuration = 0;
    }

    /**
     * Builds a whole level into a new layer and then swaps it in for the old one. It plays
     * background music chosen by the level name's prefix, places the scenery and physics bodies,
     * lays out the drop tray, and starts play. It must run on the GL thread; the callers arrange
     * this through runOnGLThread.
     */
    public void loadLevelData(LevelDefinition level) {
        WYSize s = mContentSize;

        SoundManager.getInstance().stopBackgroundMusic();
        // A name matching none of these prefixes leaves the level silent, because the previous
        // music has already been stopped.
        if (level.name.startsWith("rain")) {
            SoundManager.getInstance().playBackgroundMusic(R.raw.rain_bg);
        } else if (level.name.startsWith("day")) {
            SoundManager.getInstance().playBackgroundMusic(R.raw.day_bg);
        } else if (level.name.startsWith("night")) {
            SoundManager.getInstance().playBackgroundMusic(R.raw.night_bg);
        } else if (level.name.startsWith("evening")) {
            SoundManager.getInstance().playBackgroundMusic(R.raw.evening_bg);
        }

        Layer layer = Layer.make();

        MovieClipSprite clip = MovieClipManager.sharedInstance().loadSprite(level.name);
        clip.setPosition(s.width / 2, s.height / 2);
        layer.addChild(clip.node);

        mLimitLineHeight = s.height * 0.6f;
        Sprite spr = Sprite.make(R.drawable.linelimit);
        spr.setPosition(s.width / 2, mLimitLineHeight);
        layer.addChild(spr);

        spr = Sprite.make(R.drawable.lineway);
        spr.setVisible(false);
        layer.addChild(spr);
        mIndicatorLineLeft = spr;

        spr = Sprite.make(R.drawable.lineway);
        spr.setVisible(false);
        layer.addChild(spr);
        mIndicatorLineRight = spr;

        // The old engine is cleared and the sprite and atlas caches are emptied before any new
        // sprites are loaded, so the new level is not mixed with the old one's bodies or textures.
        if (physicalEngine != null) {
            physicalEngine.clear();
        }
        MovieClipManager.sharedInstance().clearCache();
        TextureAtlasManager.sharedInstance().clearCache();

        physicalEngine = new Box2DEngine();
        physicalEngine.attach(layer);

        runningOranges = new ArrayList<MovieClipOrange>();
        runningBombs = new ArrayList<MovieClipBomb>();
        runningDropBodies = new ArrayList<MovieClipDropObject>();

        ArrayList<MovieClip> clips = level.getMovieClips();
        for (MovieClip clipInfo : clips) {
            // Clips that have bodies get one Body per description; the sprite is then attached to
            // that Body through user data. Clips without bodies become plain scenery.
            if (clipInfo.physicalBodies.size() > 0) {
                ArrayList<PhysicalBody> bodies = clipInfo.physicalBodies;
                for (PhysicalBody physicsBodyIn : bodies) {
                    Body pBody = physicsBodyIn.createPhysicalBody(physicalEngine,
                            clipInfo.x, clipInfo.y, clipInfo.width, clipInfo.height,
                            clipInfo.rotation, false);
                    if (pBody != null) {
                        physicalEngine.addBody(pBody);
                        Class spriteClass = MovieClipSprite.class;
                        // moving types 2 and 3 are animated bodies
                        if (physicsBodyIn.movingType == PhysicalBody.MOVING_TYPE_HORIZON
                                || physicsBodyIn.movingType == PhysicalBody.MOVING_TYPE_VERTICAL) {
                            spriteClass = MovieClipMovingObject.class;
                        }
                        // Bodies marked with noVisibleJoint get no sprite. For the others, the
                        // sprite's loaded type decides whether it is tracked as an orange, set up
                        // as a bomb, or given its supporting body as a moving object.
                        if (!physicsBodyIn.noVisibleJoint) {
                            MovieClipSprite detailClip = MovieClipManager
                                    .sharedInstance().loadMovieClip(clipInfo, spriteClass);
                            if (detailClip != null) {
                                pBody.setUserData(detailClip);
                                layer.addChild(detailClip.node, CLIP_ORDER_BACKGROUND);
                            }
                            if (detailClip instanceof MovieClipOrange) {
                                detailClip.setUserData(pBody);
                                runningOranges.add((MovieClipOrange) detailClip);
                            } else if (detailClip instanceof MovieClipBomb) {
                                MovieClipBomb bomb = (MovieClipBomb) detailClip;
                                // Bomb settings come from mLevel, which every caller passes in as
                                // the level argument. The blast radius scales the circle's radius:
                                // a radius of 20 with a forceRadius of 0.5 gives 30.
                                bomb.force = mLevel.bombForce;
                                bomb.engine = physicalEngine;
                                PhysicsBodyCircle physicsBodyOut = (PhysicsBodyCircle) physicsBodyIn;
                                bomb.forceRadius = physicsBodyOut.radius * (1.0f + mLevel.forceRadius);
                                bomb.setUserData(pBody);
                                runningBombs.add(bomb);
                            } else if (detailClip instanceof MovieClipMovingObject) {
                                MovieClipMovingObject moving = (MovieClipMovingObject) detailClip;
                                moving.supportingBody = physicsBodyIn.supportingBody;
                            }
                        }
                    }
                }
            } else {
                MovieClipSprite detailClip = MovieClipManager.sharedInstance().loadMovieClip(clipInfo);
                layer.addChild(detailClip.node, CLIP_ORDER_BACKGROUND);
            }
        }
        TextureAtlasManager.sharedInstance().outputReference();

        // Tray icons are laid out left to right from a 10 dp inset at the top left. Each one
        // advances x by its own width, so the last DroppingObject in the level sits rightmost and
        // is presented first.
        float limitX = ResolutionIndependent.resolveDp(10) + leftMargin;
        float limitY = ResolutionIndependent.resolveDp(10);

        mDropBodies = new ArrayList<MovieClipSprite>();
        ArrayList<DroppingObject> dropBodies = level.getDropBodies();
        for (DroppingObject dropBody : dropBodies) {
            MovieClipSprite sprite = MovieClipManager.sharedInstance().loadSprite(dropBody.inlistName);
            sprite.setPosition(limitX + sprite.getWidth() / 2, s.height - limitY - sprite.getHeight()
                    / 2);
            sprite.setUserData(dropBody);
            layer.addChild(sprite.node, CLIP_ORDER_FOREGROUND);
            mDropBodies.add(sprite);
            limitX += sprite.getWidth();
        }

        // The new layer replaces the old one only after it is fully built, so the old scene stays
        // visible until the swap.
        if (mGameLayer != null) {
            mBgLayer.removeChild(mGameLayer, true);
            mGameLayer = null;
        }
        mBgLayer.addChild(layer, GAME_LAYER_ORDER);
        layer.autoRelease(true);
        mGameLayer = layer;

        // Physics starts before the first object is presented and before the update selector is
        // scheduled, so the first step already sees a complete world.
        physicalEngine.start();
        showNextDropBody();
        startRunning();
    }

    @Override
    public void jDraw() {
    }

    /**
     * Entering the scene triggers the first load. The loading layer from the constructor stays up
     * until it finishes.
     */
    @Override
    public void jOnEnter() {
        loadLevelInBackground();
    }

    /**
     * Parses the level file only when no level is held, which covers the first entry and the step
     * after nextLevel cleared mLevel. It then builds the level, removes the loading overlay and
     * refreshes the labels for the new level number.
     */
    private void loadLevelData() {
        if (null == mLevel) {
            InputStream is = null;
            try {
                is = Director.getInstance().getContext().getAssets().open(mLevelFile);
                mLevel = ResourceFileParser.parseAsLevel(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            loadLevelData(mLevel);
            removeLoadingLayer();
            setLevelScore();
        }
    }

    private void loadLevelInBackground() {
        // Loading runs on the engine's thread after a one-second pause on a separate thread, with
        // the loading layer already shown so the menu buttons stay disabled meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Director.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLevelData();
                    }
                });
            }
        }).start();
    }

    @Override
    public void jOnEnterTransitionDidFinish() {
    }

    /**
     * Stops the level's music when the scene leaves the screen, for example after
     * onBackToLevelSelector replaces it.
     */
    @Override
    public void jOnExit() {
        SoundManager.getInstance().stopBackgroundMusic();
    }
}

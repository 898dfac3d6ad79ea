/*
 * The main menu layer shows a background, play, achievements and scores buttons, and sound and
 * music switches that start from SoundManager's current state. It registers itself for the
 * engine's Java virtual callbacks. Music starts in jOnEnter and stops in jOnExit, and jDraw calls
 * WiGameWrapper.forceRegister only the first time it runs.
 */
package com.ixleren.coverorange;

import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYSize;

public class MainScene extends PanelScene implements INodeVirtualMethods {
	/**
	 * Cleared by the first jDraw so that forceRegister runs once per MainScene instance.
	 */
	boolean firstDraw = true;

	public static Scene scene() {
		Scene scene = Scene.make();
		MainScene layer = new MainScene();
		scene.addChild(layer);
		return scene;
	}

	public MainScene() {
		WYSize size = mContentSize;

		// background
		Sprite bg = Sprite.make(Texture2D
				.makeJPG(R.drawable.fon_mainmenu));
		bg.setPosition(size.width / 2, size.height / 2);
		mBgLayer.addChild(bg);

		// play game button
		createButton(mBgLayer, 252, 171, "3g_playOver.png",
				"3g_playPress.png", "PlayGameButton");

		// achieve & score board
		createButton(mBgLayer, leftMargin + 39, 38,
				"3g_achieveOver.png", "3g_achieveOver.png", "AchievesShow");
		createButton(mBgLayer, leftMargin + 39, 93, "3g_scoresOver.png",
				"3g_scoresOver.png", "ScoresShow");

		// sound & music switch button
		soundSwitch = createSwitch(mBgLayer, 361, 38, "3g_soundOnOver.png",
				"3g_soundOffOver.png", "onSwitchSound");
		musicSwitch = createSwitch(mBgLayer, 422, 38, "3g_musicOnOver.png",
				"3g_musicOffOver.png", "onSwitchMusic");
		// Index 0 is the "on" image and index 1 the "off" image, matching the order given to
		// createSwitch.
		soundSwitch.setSelectedIndex(
				SoundManager.getInstance().isSoundEnable() ? 0 : 1);
		musicSwitch.setSelectedIndex(
				SoundManager.getInstance().isMusicEnable() ? 0 : 1);

		// Gives this object to the node as the handler for the j-prefixed callbacks below.
		setJavaVirtualMethods(this);
	}

	public void PlayGameButton() {
		SoundManager.getInstance().playButtonClick();

		// Play always opens room selection at room 0.
		CoverOrange.switchToScene(RoomSelectionScene.scene(0));
	}

	public void AchievesShow() {
		SoundManager.getInstance().playButtonClick();

		WiGameWrapper.openAchievements();
	}

	public void ScoresShow() {
		SoundManager.getInstance().playButtonClick();

		WiGameWrapper.openLeaderboard();
	}

	@Override
	public void jDraw() {
		// forceRegister is called at the first draw, not in the constructor, and only once.
		if (firstDraw) {
			firstDraw = false;
			
			WiGameWrapper.forceRegister();
		}
	}

	@Override
	public void jOnEnter() {
		// Start background music
		 SoundManager.getInstance().playBackgroundMusic(R.raw.musicgame);
	}

	@Override
	public void jOnEnterTransitionDidFinish() {
	}

	@Override
	public void jOnExit() {
		// Stop background music
		SoundManager.getInstance().stopBackgroundMusic();
	}
}

package com.ixleren.coverorange;

import android.view.KeyEvent;

import com.ixleren.resource.TextureAtlasManager;
import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.ToggleButton;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

/**
 * Base of the game's screens: a window-sized layer holding a background layer, with buttons and
 * switches made from the menu atlas, the sound and music switches, and the back key.
 */
public class PanelScene extends Layer {
	protected WYSize mContentSize;
	protected Layer mBgLayer;
	// Insets, in base units, from the left and right edges of the 480x320 layout.
	protected int leftMargin = 0;
	protected int rightMargin = 0;
	protected ToggleButton soundSwitch;
	protected ToggleButton musicSwitch;

	public PanelScene() {
		// The window size in pixels, read once at construction; subclasses lay out against it.
		mContentSize = Director.getInstance().getWindowSize();
		mBgLayer = Layer.make();
		addChild(mBgLayer);
	}

	private static Sprite frame(String name) {
		return TextureAtlasManager.sharedInstance().spriteForName(TextureAtlasManager.s_MenuAtlasName, name);
	}

	// x and y are base units.
	public Button createButton(Node parent, int x, int y, String normalFrame, String pressedFrame, String selector) {
		// The selector names a public no-argument method of this panel, run on touch.
		return createButton(parent, x, y, normalFrame, pressedFrame, new TargetSelector(this, selector, null), true);
	}

	// resolve: x and y are base units to resolve; otherwise they are already pixels.
	public Button createButton(Node parent, int x, int y, String normalFrame, String pressedFrame,
			TargetSelector selector, boolean resolve) {
		// Both frames come from the menu atlas, loaded by SplashScene before any menu is built.
		Button button = Button.make(frame(normalFrame), frame(pressedFrame), selector);
		place(parent, button, x, y, resolve);
		return button;
	}

	// Index 0 shows onFrame (enabled), 1 offFrame; a touch flips it, then runs the selector.
	public ToggleButton createSwitch(Node parent, int x, int y, String onFrame, String offFrame, String selector) {
		ToggleButton button = ToggleButton.make(frame(onFrame), frame(offFrame), new TargetSelector(this, selector, null));
		place(parent, button, x, y, true);
		return button;
	}

	private static void place(Node parent, Node node, int x, int y, boolean resolve) {
		// resolveDp scales base units to pixels, so layouts written for 480x320 fit other screens.
		if (resolve)
			node.setPosition(ResolutionIndependent.resolveDp(x), ResolutionIndependent.resolveDp(y));
		else
			node.setPosition(x, y);
		parent.addChild(node);
	}

	public void onSwitchSound() {
		SoundManager sm = SoundManager.getInstance();
		// The click plays before the flip, so it sounds when switching sound off and stays silent
		// when switching it on.
		sm.playButtonClick();
		sm.setSoundEnable(!sm.isSoundEnable());
		// The state is read back from the preferences, so the switch shows what was stored.
		soundSwitch.setSelectedIndex(sm.isSoundEnable() ? 0 : 1);
	}

	public void onSwitchMusic() {
		SoundManager sm = SoundManager.getInstance();
		sm.playButtonClick();
		sm.setMusicEnable(!sm.isMusicEnable());
		musicSwitch.setSelectedIndex(sm.isMusicEnable() ? 0 : 1);
	}

	// True when the back key was handled; reached only while keys are enabled.
	protected boolean onBackButton() {
		// By default the back key is not handled.
		return false;
	}

	@Override
	public boolean wyKeyDown(KeyEvent event) {
		// Keys other than back return false without calling onBackButton.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK && onBackButton();
	}
}

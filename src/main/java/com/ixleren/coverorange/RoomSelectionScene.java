package com.ixleren.coverorange;

import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.PrefUtil;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

/**
 * The rooms side by side: an open room (Room.%d.Unlock) opens its level selection, a locked one
 * shows closed and does nothing; passed rooms are marked, the total best score shows on top, and
 * once the game is won a "coming soon" tile follows the last room.
 */
public class RoomSelectionScene extends PanelScene {
	/**
	 * Indexed by room; the loop reads up to ROOM_COUNT entries, so both arrays need that many.
	 */
	private static final int[] ROOM_OPEN = { R.drawable.room_1_open, R.drawable.room_2_open, R.drawable.room_3_open };
	// Room 0 is always open, so it has no closed image.
	private static final int[] ROOM_CLOSE = { 0, R.drawable.room_2_close, R.drawable.room_3_close };

	/**
	 * room: the room the player comes from or has just opened, 0..2, or 3 once the whole game is
	 * won; all rooms fit on this one screen, so each is shown whatever the argument.
	 */
	public static Scene scene(int room) {
		Scene scene = Scene.make();
		scene.addChild(new RoomSelectionScene());
		return scene;
	}

	public RoomSelectionScene() {
		WYSize size = mContentSize;

		Sprite bg = Sprite.make(Texture2D.makeJPG(R.drawable.fon_levels));
		bg.setPosition(size.width / 2, size.height / 2);
		mBgLayer.addChild(bg);

		Label total = Label.make(Director.getInstance().getContext().getString(R.string.total_score_title,
				PrefUtil.getIntPref(CoverOrange.PREF_TOTAL_SCORE, 0)), ResolutionIndependent.resolveSp(18));
		total.setPosition(ResolutionIndependent.resolveDp(240), ResolutionIndependent.resolveDp(292));
		total.setColor(WYColor3B.make(255, 230, 0));
		mBgLayer.addChild(total);

		// All tiles share one row, 170 base units up the 320-high layout.
		float y = ResolutionIndependent.resolveDp(170);
		for (int room = 0; room < CoverOrange.ROOM_COUNT; room++) {
			// Rooms sit 120 base units apart from x = 60, giving 60, 180 and 300; the coming-soon
			// tile at 420 takes the next slot.
			float x = ResolutionIndependent.resolveDp(60 + 120 * room);
			Node tile;
			// Room 0 never reads the preference, so ROOM_CLOSE[0] is never used.
			if (room == 0 || PrefUtil.getBoolPref(String.format(CoverOrange.PREF_ROOM_UNLOCK, room), false)) {
				// The same image serves for normal and pressed; the selector hands the room index
				// to onSelectRoom.
				tile = Button.make(Sprite.make(ROOM_OPEN[room]), Sprite.make(ROOM_OPEN[room]),
						new TargetSelector(this, "onSelectRoom(int)", new Object[] { room }));
			} else {
				// A closed room is a bare sprite, not a button, so touching it does nothing.
				tile = Sprite.make(ROOM_CLOSE[room]);
			}
			tile.setPosition(x, y);
			mBgLayer.addChild(tile);

			if (PrefUtil.getBoolPref(String.format(CoverOrange.PREF_ROOM_PASS, room), false)) {
				Label passed = Label.make("Passed", ResolutionIndependent.resolveSp(16));
				// 14 base units below the tile's bottom edge.
				passed.setPosition(x, y - tile.getHeight() / 2 - ResolutionIndependent.resolveDp(14));
				passed.setColor(WYColor3B.make(120, 255, 120));
				mBgLayer.addChild(passed);
			}
		}
		// Game.Pass is 3 once every room is passed.
		if (PrefUtil.getIntPref(CoverOrange.PREF_GAME_PASS, 0) >= CoverOrange.ROOM_COUNT) {
			Sprite soon = Sprite.make(R.drawable.room_comingsoon);
			soon.setPosition(ResolutionIndependent.resolveDp(420), y);
			mBgLayer.addChild(soon);
		}

		// Base units, shifted by the left inset.
		createButton(mBgLayer, leftMargin + 40, 31, "3g_backOver.png", "3g_backPress.png", "BackToMainMenu");

		// Without this, wyKeyDown, and so onBackButton, is never reached.
		setKeyEnabled(true);
	}

	public void onSelectRoom(int room) {
		SoundManager.getInstance().playButtonClick();
		CoverOrange.switchToScene(LevelSelectionScene.scene(room));
	}

	public void BackToMainMenu() {
		SoundManager.getInstance().playButtonClick();
		CoverOrange.switchToScene(MainScene.scene());
	}

	@Override
	protected boolean onBackButton() {
		BackToMainMenu();
		// Reports the key handled, so it goes no further.
		return true;
	}
}

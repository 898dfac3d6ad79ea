/*
 * Builds the level-selection screen for one room: a background, a back button, a title, and a 4 by
 * 5 grid of buttons for levels room*20+1 through room*20+20. Each button shows its level number
 * and, if the level was cleared, the best score saved in preferences. Whether an uncleared level
 * opens depends on how far the unbroken run of cleared levels reaches. Open levels start a
 * GameScene, and back returns to RoomSelectionScene for the same room.
 */
package com.ixleren.coverorange;

import android.content.Context;

import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.PrefUtil;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

public class LevelSelectionScene extends PanelScene {

	private int room;

	public static Scene scene(int room) {
		Scene scene = Scene.make();
		LevelSelectionScene layer = new LevelSelectionScene(room);
		scene.addChild(layer);

		return scene;
	}

	public LevelSelectionScene(int room) {
		WYSize size = mContentSize;
		this.room = room;

		Sprite panel = Sprite.make(Texture2D
				.makeJPG(R.drawable.fon_levels));
		panel.setPosition(size.width / 2, size.height / 2);
		mBgLayer.addChild(panel);
		Button button = createButton(mBgLayer, leftMargin + 40, 31,
				"3g_backOver.png", "3g_backPress.png",
				"BackToMenuFromSelectorLevels");
		// The top edge of the back button is the lower limit of the grid area.
		float backTop = button.getPositionY() + button.getHeight() / 2.0f;

		Context context = Director.getInstance().getContext();
		Label label = Label.make(context
				.getString(R.string.level_selection_title), ResolutionIndependent.resolveSp(18));
		label.setPosition(ResolutionIndependent.resolveDp(240), ResolutionIndependent.resolveDp(292));
		label.setColor(WYColor3B.make(255, 50, 10));
		mBgLayer.addChild(label);
		float topY = label.getPositionY() - label.getHeight() / 2; // level button top

		// begin placing the level buttons
		float w = ResolutionIndependent.resolveDp(77);
		float h = ResolutionIndependent.resolveDp(52);
		// Five columns with six equal gaps: a width of 480 and w of 77 give (480-385)/6, about
		// 15.8.
		float gapX = (size.width - (5.0f * w)) / 6.0f;
		// Four rows share the height between the title bottom and the back button top, with five
		// equal gaps.
		float gapY = (topY - backTop - 4.0f * h) / 5.0f;
		float leftX = gapX + w / 2.0f;
		// These are the center coordinates of the top-left button.
		float topY2 = topY - gapY - h / 2.0f;
		float x = leftX;
		float y = topY2;
		
		// level buttons
		int level = this.room * 20;
		// The last level of the unbroken cleared run starting at the room's first level. It stays
		// at room*20 when level one is uncleared.
		int lastOpenLevel = level;
		boolean prevCleared = true;
		boolean allPrevCleared = true;
		String levelBg = null;
		String levelBgClose = null;
		// Rooms 0, 3, 6… use the plain images; room 1 uses the suffix 2 and room 2 the suffix 3.
		if (this.room % 3 == 0) {
			levelBg = "3g_levelButtonOpen.png";
			levelBgClose = "3g_levelButtonClose.png";
		} else {
			levelBg = String.format("3g_levelButtonOpen%d.png",
					this.room % 3 + 1);
			levelBgClose = String.format("3g_levelButtonClose%d.png",
					this.room % 3 + 1);
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++) {
				level++;
				String bestscore = String.format(	CoverOrange.PREF_LEVEL_SCORE, level);
				// A stored score of -1 or none means the level was never cleared.
				int score = PrefUtil.getIntPref(bestscore, -1);
				if (score < 0) {
					allPrevCleared = false;
					// An uncleared level opens if it lies within five of lastOpenLevel or follows
					// a cleared level. With levels 1 to 3 cleared, levels 4 to 8 open and level 9
					// is closed unless level 8 is cleared.
					if (level < lastOpenLevel + 6 || prevCleared) {
						createButton(mBgLayer, (int) x, (int) y, levelBg,
								levelBg, new TargetSelector(this,
										"onSelectLevel(int)",
										new Object[] { level }), false);
					} else {
						createButton(mBgLayer, (int) x, (int) y, levelBgClose,
								levelBgClose, new TargetSelector(this,
										"onSelectCloseLevel(int)",
										new Object[] { level }), false);
					}
					prevCleared = false;
				} else {
					// lastOpenLevel moves forward only while no level before it is uncleared.
					if (allPrevCleared) {
						lastOpenLevel = level;
					}
					prevCleared = true;
					createButton(mBgLayer, (int) x, (int) y, levelBg, levelBg,
							new TargetSelector(this,
									"onSelectLevel(int)",
									new Object[] { level }), false);
				}

				float fontSize = ResolutionIndependent.resolveSp(16);
				label = Label.make(String.valueOf(level),
						fontSize);
				// The number sits half a font size above the button center, and the score sits the
				// same distance below.
				label.setPosition(x, y + fontSize / 2.0f);
				mBgLayer.addChild(label);

				if (score >= 0) {
					label = Label.make(String.valueOf(score), ResolutionIndependent.resolveSp(12));
					label.setPosition(x, y - fontSize / 2.0f);

					mBgLayer.addChild(label);
				}

				// Moves one column right; after five columns x goes back to the left and y drops
				// one row.
				x += w + gapX;
			}
			x = leftX;
			y -= h + gapY;
		}

		// KeyEvent handler
		setKeyEnabled(true);
	}

	public void onSelectLevel(int level) {
		 SoundManager.getInstance().playButtonClick();
		CoverOrange.switchToScene(GameScene.scene(level));
	}

	public void onSelectCloseLevel(int level) {
	}

	public void BackToMenuFromSelectorLevels() {
		 SoundManager.getInstance().playButtonClick();
		CoverOrange.switchToScene(RoomSelectionScene.scene(room));
	}

	@Override
	protected boolean onBackButton() {
		// Returning true tells the caller the back key was handled.
		BackToMenuFromSelectorLevels();
		return true;
	}
}

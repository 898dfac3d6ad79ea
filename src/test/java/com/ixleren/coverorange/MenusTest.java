/*
 * Drives the menus through the Game helper, which launches or quits the activity, taps, presses
 * back and dumps the running scene. Tests set PrefUtil flags before the room or level screen that
 * reads them is built. They then check which taps change scenes, which level buttons show as open,
 * and how SoundManager's switches persist across launches. Two helpers turn the scene dump into
 * lists of level numbers.
 */
package com.ixleren.coverorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.wiyun.engine.utils.PrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	@Test
	public void startsWithSplashThenMainMenuWithRoomZeroOpen() {
		// The Game is built directly here, so the splash is still showing when the test starts.
		Game g = new Game();
		assertTrue(g.scene().contains("SplashScene"));
		g.run(2);
		assertTrue(g.scene().contains("MainScene"));
		assertTrue(PrefUtil.getBoolPref("Room.0.Unlock", false));
	}

	// The sample id of the latest button click.
	private static int lastClick() {
		// At least one button click must have played, or get(size - 1) fails. Comparing sample ids
		// tells a reloaded sample from the earlier one.
		List<ShadowSoundPool.Playback> clicks = Play.pool().getResourcePlaybacks(R.raw.button);
		return clicks.get(clicks.size() - 1).soundId;
	}

	@Test
	public void soundAndMusicSwitchesToggleAndLastAcrossLaunches() {
		Game g = Game.launch();
		g.tap(252, 171);
		// The click's id is taken while sound is still on, before the switches are turned off.
		int click = lastClick();
		g.back();
		g.tap(361, 38);
		g.tap(422, 38);
		assertFalse(SoundManager.getInstance().isSoundEnable());
		assertFalse(SoundManager.getInstance().isMusicEnable());
		assertTrue(g.scene().contains("3g_soundOffOver.png") && g.scene().contains("3g_musicOffOver.png"));
		// Quitting ends this launch, so the next launch must read the switches back from storage.
		g.quit();

		g = Game.launch();
		assertTrue(g.scene().contains("3g_soundOffOver.png") && g.scene().contains("3g_musicOffOver.png"));
		g.tap(361, 38);
		assertTrue(SoundManager.getInstance().isSoundEnable());
		assertTrue(g.scene().contains("3g_soundOnOver.png") && g.scene().contains("3g_musicOffOver.png"));
		g.tap(252, 171); // the click unloaded when the game closed is loaded again
		assertNotEquals(click, lastClick());
	}

	@Test
	public void playOpensRoomsAndOnlyAnOpenRoomOpensItsLevels() {
		Game g = Game.launch();
		g.tap(252, 171);
		assertTrue(g.scene().contains("RoomSelectionScene"));
		// A tap on a locked room leaves the scene unchanged.
		g.tap(180, 170); // room 1, locked on a first launch
		assertTrue(g.scene().contains("RoomSelectionScene"));
		g.tap(60, 170);
		assertTrue(g.scene().contains("LevelSelectionScene"));
		// An empty state matches every level button, so this lists all of room 0's levels, 1 to
		// 20.
		assertEquals(range(1, 20), levels(g.scene(), ""));
	}

	@Test
	public void levelSelectionOpensOpenLevelsShowsScoresAndGoesBack() {
		Game g = Game.launch();
		// The best is set after launch but before level selection is built, so its label shows
		// 321.
		PrefUtil.setIntPref("Level.1.BestScore", 321);
		g.tap(252, 171);
		g.tap(60, 170);
		assertTrue(g.scene().contains("\"321\""));
		g.tapLevel(7); // level 8: closed, level 1 is the only one cleared
		assertTrue(g.scene().contains("LevelSelectionScene"));
		// This point is level selection's own return to room selection. Back then does the same
		// from level selection, and again from room selection to the main menu.
		g.tap(40, 31);
		assertTrue(g.scene().contains("RoomSelectionScene"));
		g.tap(60, 170);
		g.back();
		assertTrue(g.scene().contains("RoomSelectionScene"));
		g.back();
		assertTrue(g.scene().contains("MainScene"));
		g.tap(252, 171);
		g.tap(60, 170);
		g.tapLevel(5); // level 6: open, within five after the cleared run
		assertTrue(g.scene().contains("GameScene"));
		g.run(2);
	}

	@Test
	public void levelsOpenFiveAfterTheClearedRunAndOneAfterEachCleared() {
		Game g = Game.launch();
		for (int level : new int[] { 1, 2, 3, 12 })
			PrefUtil.setIntPref("Level." + level + ".BestScore", 0);
		g.tap(252, 171);
		g.tap(60, 170);
		List<Integer> open = range(1, 8);
		open.add(12);
		open.add(13);
		assertEquals(open, levels(g.scene(), "Open"));
	}

	@Test
	public void roomsFollowTheirUnlockAndPassFlagsAndShowTheTotal() {
		Game g = Game.launch();
		PrefUtil.setBoolPref("Room.1.Unlock", true);
		PrefUtil.setBoolPref("Room.0.Passed", true);
		PrefUtil.setIntPref("Total.BestScore", 1234);
		// These preferences are written after launch, so only the room selection built after them
		// can show them.
		PrefUtil.setIntPref("Game.Pass", 3);
		g.tap(252, 171);
		String rooms = g.scene();
		assertTrue(rooms.contains("\"Total best score: 1234\"") && rooms.contains("\"Passed\""));
		assertTrue(rooms.contains("room_3_close") && rooms.contains("room_comingsoon"));
		// Only Room.1.Unlock was set, so room 2 stays locked.
		g.tap(300, 170); // room 2, locked
		assertTrue(g.scene().contains("RoomSelectionScene"));
		g.tap(180, 170);
		// Room 1 holds levels 21 to 40.
		assertEquals(range(21, 40), levels(g.scene(), ""));
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> l = new ArrayList<Integer>();
		// Both ends are included, so range(1, 20) has 20 entries.
		for (int i = from; i <= to; i++)
			l.add(i);
		return l;
	}

	// The level numbers shown under level buttons whose frame name contains state.
	private static List<Integer> levels(String scene, String state) {
		List<Integer> l = new ArrayList<Integer>();
		// The label must come on the line right after its button's frame in the dump. Group 1 is
		// the frame name after "levelButton" and group 2 is the label's number.
		Matcher m = Pattern.compile("levelButton(\\w+)\\.png\\n\\s*Label \\S+ \\S+ \"(\\d+)\"").matcher(scene);
		while (m.find())
			if (m.group(1).contains(state))
				l.add(Integer.parseInt(m.group(2)));
		return l;
	}
}

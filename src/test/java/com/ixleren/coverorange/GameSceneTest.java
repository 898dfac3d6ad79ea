/*
 * Plays GameScene as a player would, through the Play helper. Play launches the game, opens a
 * level, sends touches to the surface view, waits for the loader thread, and reads the running
 * scene as a dump string. Assertions look for node lines in that dump, check sounds through the
 * sound pool shadow, and read the PrefUtil keys the game shares with its menus: Level.N.BestScore,
 * Total.BestScore, Room.N.Passed and Room.N.Unlock. Setup preferences are written before the level
 * or menu that reads them is opened.
 */
package com.ixleren.coverorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.ixleren.node.MovieClipOrange;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.utils.PrefUtil;

import java.util.List;

import org.jbox2d.common.Vec2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// GameScene, played as a player plays it. Levels 1-4 are the four level templates.
@RunWith(RobolectricTestRunner.class)
public class GameSceneTest {
	@Test
	public void openingALevelFromLevelSelectionShowsItsClipsInventoryBestLevelAndClock() {
		Play p = new Play();
		// tapLevel takes a zero-based button index, so tapLevel(1) opens level 2, the level this
		// key belongs to.
		PrefUtil.setIntPref("Level.2.BestScore", 123);
		// These two taps reach room selection and then room 0's level selection, as MenusTest
		// shows for the same points.
		p.game.tap(252, 171);
		p.game.tap(60, 170);
		p.game.tapLevel(1);
		// This is checked before loaded(), so the loading layer must already be showing while the
		// loader thread runs.
		assertTrue(p.scene().contains("GameScene") && p.scene().contains("Loading..."));
		p.loaded();
		String s = p.scene();
		for (String part : new String[] { "eveningfon1", "linelimit", "orange_idle.png", "(345,72 24x24) bomba.png", "(60,300 100x20) t_bBarelD_d.png",
				"(160,300 100x20) t_bBarelM_d.png", "(240,290 30x30) t_cWheel_d.png", "\"Best: 123\"", "\"Level 2\"", "\"Score: 599\"" })
			assertTrue(part, s.contains(part));
		p.game.run(2);
		// The score starts at 599 and is 597 after two seconds of play, so the clock counts the
		// score down by one a second.
		assertEquals(597, p.find("Score: (\\d+)"));
	}

	@Test
	public void theOfferedBodyIsDraggedWithinLimitsDroppedWithPhysicsThenItRains() {
		Play p = new Play();
		p.open(2);
		// A touch that goes down on the bar starts no drag, so the move and up that follow leave
		// the wheel in its inventory slot.
		p.touch(MotionEvent.ACTION_DOWN, 240, 20); // on the game bar: no drag
		p.touch(MotionEvent.ACTION_MOVE, 100, 250);
		p.touch(MotionEvent.ACTION_UP, 100, 250);
		assertTrue(p.scene().contains("(240,290 30x30) t_cWheel_d.png"));
		p.touch(MotionEvent.ACTION_DOWN, 240, 250);
		p.touch(MotionEvent.ACTION_MOVE, 600, 0); // off screen right, below the limit line
		// The drag is clamped to x 480 and y 207; the trailing newline means the node has no
		// "hidden" suffix.
		assertTrue(p.scene().contains("(480,207 30x30) t_cWheel_d.png\n"));
		// The two guide lines stand 15 units either side of the body's clamped x: 480 - 15 = 465
		// and 480 + 15 = 495.
		assertTrue(p.scene().contains("(465,107 2x200) lineway\n") && p.scene().contains("(495,107 2x200) lineway\n"));
		p.touch(MotionEvent.ACTION_MOVE, 0, 400); // off screen left and top
		// A move past the left and top edges clamps the body to x 0 and y 305.
		assertTrue(p.scene().contains("(0,305 30x30) t_cWheel_d.png"));
		p.touch(MotionEvent.ACTION_MOVE, 20, 380);
		p.touch(MotionEvent.ACTION_UP, 20, 380);
		assertTrue(Play.played(R.raw.dropobject));
		assertTrue(p.scene().contains("lineway hidden") && !p.scene().contains("lineway\n"));
		assertFalse(p.scene().contains("(160,300 100x20) t_bBarelM_d.png")); // its icon went: it is offered
		// The 0.6 seconds let the next body slide into the offer spot at x 240.
		p.game.run(0.6);
		assertTrue(p.scene().contains("(240,300 100x20) t_bBarelM_d.png"));
		// The wheel was released at y 380 and its y must now be under 280, so physics moved it
		// down. The regex also matches a negative y.
		assertTrue(p.find("\\(20,(-?\\d+) 30x30\\) t_cWheel_d.png") < 280);
		// After the wheel, this level has two bodies left in its inventory. The cloud appears only
		// after the second of these drops, so here rain starts once the inventory is empty.
		p.drop(240);
		assertFalse(p.scene().contains("tuchka"));
		p.drop(360);
		assertTrue(p.scene().contains("tuchka"));
		p.game.run(5);
		assertTrue(p.scene().contains("kaka.png"));
		// Any one of the three cloud sounds is accepted.
		assertTrue(Play.played(R.raw.oblako_0) || Play.played(R.raw.oblako_1) || Play.played(R.raw.oblako_2));
	}

	@Test
	public void aCoveredOrangeSmilesThenBestAndTotalAreStoredAndTheNextLevelLoads() {
		Play p = new Play();
		// Total is preset to 1000 so the test can see the level's best added to it.
		PrefUtil.setIntPref("Total.BestScore", 1000);
		p.open(1);
		p.drop(240);
		p.game.run(18);
		assertTrue(p.scene().contains("orange_pray.png") || p.scene().contains("orange_smile.png"));
		// The orange already shows its covered face, but no best has been stored yet: the result
		// comes later.
		assertEquals(-1, PrefUtil.getIntPref("Level.1.BestScore", -1));
		p.game.run(6);
		int best = PrefUtil.getIntPref("Level.1.BestScore", -1);
		// With 599 falling by one a second, about 24 seconds of play give a best near 575. The
		// range allows for when the clock actually stopped.
		assertTrue(best > 560 && best < 590);
		assertEquals(1000 + best, PrefUtil.getIntPref("Total.BestScore", 0));
		assertTrue(Play.played(R.raw.newscore));
		// Clearing a level loads the next one, here level 2.
		p.loaded();
		assertTrue(p.scene().contains("\"Level 2\"") && p.scene().contains("eveningfon1"));
	}

	@Test
	public void anOrangeHitByRainOrFallenOffScreenFailsAndTheLevelReloads() {
		Play p = new Play();
		p.open(1);
		// Dropping the body at the far left leaves the orange uncovered under the rain.
		p.drop(20);
		p.game.run(12);
		// The death frame and the loading layer show together, so the reload has already begun.
		assertTrue(p.scene().contains("orange_death.png") && p.scene().contains("Loading..."));
		assertTrue(Play.played(R.raw.orange_death));
		p.loaded();
		// The reloaded level starts over, with the idle orange and the first body back in the
		// offer spot.
		assertTrue(p.scene().contains("orange_idle.png") && p.scene().contains("(240,300 100x20) t_bRect_d.png"));
		// A failed level stores no best.
		assertEquals(-1, PrefUtil.getIntPref("Level.1.BestScore", -1));

		// The private runningOranges list is read by reflection. The first orange's physics body
		// is then moved directly, so only the off-screen check can end the level.
		MovieClipOrange orange = ((List<MovieClipOrange>) p.get("runningOranges")).get(0);
		((Body) orange.getUserData()).jbox2d().setTransform(new Vec2(5, -2), 0);
		p.game.run(0.1);
		assertTrue(Play.played(R.raw.orange_drop) && p.scene().contains("Loading..."));
		// loaded() also lets the loader thread finish before the test ends.
		p.loaded();
	}

	@Test
	public void aBombHitByADropGoesOffPushesSetsOffTheOtherAndKillsOrangesInRange() {
		Play p = new Play();
		p.open(2);
		p.drop(375); // the wheel falls on the right bomb; only the left one reaches the orange
		p.game.run(3);
		// Neither bomb is left, so one going off set off the other.
		assertFalse(p.scene().contains("bomba"));
		assertTrue(Play.played(R.raw.bomb));
		// The bombs stood at x 345 and 375, and the dead orange must lie left of 235, pushed away
		// from them.
		assertTrue(p.find("\\((\\d+),\\d+ 30x30\\) orange_death.png") < 235);
		p.loaded();
		// The reload puts the bombs back where they started.
		assertTrue(p.scene().contains("(375,72 24x24) bomba.png"));

		p.open(3); // moving bodies: a platform between two stoppers
		// The test tracks the platform's x over ten seconds of play, keeping its range and how
		// often its direction of travel reverses.
		int min = 999, max = 0, prev = p.find("\\((\\d+),170 60x10\\) platform.png"), turns = 0, dir = 0;
		for (int i = 0; i < 40; i++) {
			p.game.run(0.25);
			int x = p.find("\\((\\d+),170 60x10\\) platform.png"), d = Integer.signum(x - prev);
			// A turn counts only when the old and new directions are both nonzero and differ. A
			// still step keeps the old direction, so for x 150, 160, 160, 150 the steps are +1, 0,
			// -1 and give exactly one turn.
			turns += dir != 0 && d != 0 && d != dir ? 1 : 0;
			dir = d != 0 ? d : dir;
			min = Math.min(min, x);
			max = Math.max(max, x);
			prev = x;
		}
		// At least two reversals, with x kept strictly between 125 and 275, show the platform
		// bouncing between its stoppers.
		assertTrue(turns >= 2 && min > 125 && max < 275);
	}

	@Test
	public void clearingTheLastLevelOfARoomPassesItAndOpensTheNext() {
		Play p = new Play();
		// Levels 1 to 19 get a best so that level 20, the last of room 0, is open.
		for (int i = 1; i < 20; i++)
			PrefUtil.setIntPref("Level." + i + ".BestScore", 100);
		p.open(20);
		p.drop(380);
		p.drop(100);
		p.game.run(24);
		assertTrue(PrefUtil.getIntPref("Level.20.BestScore", -1) > 0);
		// Clearing room 0's last level marks the room passed and unlocks room 1.
		assertTrue(PrefUtil.getBoolPref("Room.0.Passed", false) && PrefUtil.getBoolPref("Room.1.Unlock", false));
		assertTrue(Play.played(R.raw.openroom));
		// The game then goes to room selection, not to another level.
		assertTrue(p.scene().contains("RoomSelectionScene"));
	}

	@Test
	public void thePauseMenuSwitchesSoundHelpsResetsAndLeaves() {
		Play p = new Play();
		p.open(1);
		p.game.tap(20, 17);
		assertTrue(p.scene().contains("\"Paused\""));
		int score = p.find("Score: (\\d+)");
		// While paused the clock stops, so the score must not change.
		p.game.run(2);
		assertEquals(score, p.find("Score: (\\d+)"));
		p.game.tap(166, 225);
		p.game.tap(240, 257);
		// The sound switch and then the music switch both turn off.
		assertFalse(SoundManager.getInstance().isSoundEnable() || SoundManager.getInstance().isMusicEnable());
		p.game.tap(166, 225);
		// The same point turns sound back on, so it is a toggle.
		assertTrue(SoundManager.getInstance().isSoundEnable());
		p.game.tap(142, 154);
		assertTrue(p.scene().contains("fon_help"));
		// Back closes only the help layer and leaves the game paused.
		p.game.back();
		assertTrue(!p.scene().contains("fon_help") && p.scene().contains("\"Paused\""));
		p.game.tap(142, 154);
		// The help layer's own close point also returns to the pause layer.
		p.game.tap(450, 30);
		assertTrue(!p.scene().contains("fon_help") && p.scene().contains("\"Paused\""));
		p.game.back();
		assertFalse(p.scene().contains("\"Paused\""));
		p.game.run(2);
		// Once back resumes the game, the clock runs again.
		assertTrue(p.find("Score: (\\d+)") < score);
		p.game.back();
		p.game.tap(338, 154); // reset in the pause layer
		assertTrue(p.scene().contains("Loading...") && !p.scene().contains("\"Paused\""));
		p.loaded();
		p.drop(240);
		p.game.tap(460, 17); // reset in the bar
		assertTrue(p.scene().contains("Loading..."));
		p.loaded();
		// A reset after a drop puts the body back in the offer spot and the score back at 599.
		assertTrue(p.scene().contains("(240,300 100x20) t_bRect_d.png") && p.find("Score: (\\d+)") == 599);
		p.game.tap(20, 17);
		// From the pause layer this point leaves to level selection.
		p.game.tap(314, 225);
		assertTrue(p.scene().contains("LevelSelectionScene"));
	}
}

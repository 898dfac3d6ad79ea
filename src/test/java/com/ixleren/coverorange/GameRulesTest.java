/*
 * Checks the game's rules under Robolectric in two halves. The scene tests open a level through
 * Play, end it with clear, and read best scores, room flags and the running scene back from
 * PrefUtil and the scene dump. The physics tests skip the scene: they parse level XML, turn clips
 * into bodies with build and step the Box2D world by hand.
 */
package com.ixleren.coverorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixleren.node.MovieClipDropObject;
import com.ixleren.node.MovieClipKaka;
import com.ixleren.node.MovieClipMovingObject;
import com.ixleren.node.MovieClipOrange;
import com.ixleren.node.MovieClipSprite;
import com.ixleren.resource.ResourceFileParser;
import com.ixleren.resource.level.DroppingObject;
import com.ixleren.resource.level.LevelDefinition;
import com.ixleren.resource.level.MovieClip;
import com.ixleren.resource.level.PhysicalBody;
import com.ixleren.resource.level.PhysicsBodyCircle;
import com.ixleren.resource.level.PhysicsBodyTriangle;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.utils.PrefUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointType;
import org.jbox2d.dynamics.joints.RevoluteJoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules GameScene rests on: score bookkeeping, rooms, level files, bodies and joints.
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	// Ends the loaded level as the last safe orange does, with the score clock at seconds.
	private static void clear(Play p, float seconds) {
		// mSeconds is private to GameScene, so it is set by reflection; the score comes from it,
		// and 450.7 becomes a stored 450. Reflective failures are rethrown unchecked.
		try {
			java.lang.reflect.Field f = GameScene.class.getDeclaredField("mSeconds");
			f.setAccessible(true);
			f.set(p.level, seconds);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// The level is then ended directly, and 0.1 s of game time lets whatever goToNextLevel
		// sets off run before the test reads results.
		p.level.goToNextLevel();
		p.game.run(0.1);
	}

	private static int pref(String key) {
		return PrefUtil.getIntPref(key, -1);
	}

	@Test
	public void aFirstClearAddsItsScoreToTheTotalABetterOneItsGainAWorseOneNothing() {
		// Trace: level 5 has no best yet, so its 450.7 is stored as 450 and added whole to the
		// total, 100 + 450 = 550. Level 6 rises from 300 to 420 and the total gains only the
		// difference, 550 + 120 = 670. Level 7's 420 is below its 500, so both values stay. Each
		// clear leads on, ending at Level 8.
		Play p = new Play();
		PrefUtil.setIntPref("Total.BestScore", 100);
		PrefUtil.setIntPref("Level.6.BestScore", 300);
		PrefUtil.setIntPref("Level.7.BestScore", 500);
		p.open(5);
		clear(p, 450.7f);
		assertEquals(450, pref("Level.5.BestScore"));
		assertEquals(550, pref("Total.BestScore"));
		p.loaded();
		clear(p, 420);
		assertEquals(420, pref("Level.6.BestScore"));
		assertEquals(670, pref("Total.BestScore"));
		p.loaded();
		clear(p, 420);
		assertEquals(500, pref("Level.7.BestScore"));
		assertEquals(670, pref("Total.BestScore"));
		p.loaded();
		assertTrue(p.scene().contains("\"Level 8\""));
	}

	@Test
	public void aRoomPassesWhenAllItsLevelsScoreAndTheGameIsWonOnceWhenAllThreeDo() {
		Play p = new Play();
		// Levels 20 and 40 start at -1, level 39 at 0 and every other level up to 59 at 100, so
		// when level 40 is cleared, its room still holds a best of 0.
		for (int i = 1; i < 60; i++)
			PrefUtil.setIntPref("Level." + i + ".BestScore", i % 20 == 0 ? -1 : i == 39 ? 0 : 100);
		p.open(40);
		clear(p, 300); // level 39 was cleared with 0: room 1 does not pass
		assertFalse(PrefUtil.getBoolPref("Room.1.Passed", false) || PrefUtil.getBoolPref("Room.2.Unlock", false));
		assertTrue(p.scene().contains("LevelSelectionScene"));

		// Rooms 0 and 1 are marked passed by hand, so clearing level 60 completes room 2 and with
		// it all three rooms, which Game.Pass records as 3.
		PrefUtil.setBoolPref("Room.0.Passed", true);
		PrefUtil.setBoolPref("Room.1.Passed", true);
		p.open(60);
		clear(p, 300);
		assertTrue(PrefUtil.getBoolPref("Room.2.Passed", false));
		assertEquals(3, pref("Game.Pass"));
		assertTrue(Play.played(R.raw.wingame) && p.scene().contains("RoomSelectionScene"));

		// A replay after the win must still raise the best score, from 300 to 400.
		p.open(60);
		clear(p, 400); // won already: back to the room's levels
		assertEquals(400, pref("Level.60.BestScore"));
		assertTrue(p.scene().contains("LevelSelectionScene"));
	}

	private static LevelDefinition parse(String xml) throws IOException {
		// parseAsLevel signals a malformed document with IOException, as the unclosed level at the
		// end of the next test shows.
		return ResourceFileParser.parseAsLevel(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void levelFilesGiveTheirAttributesDefaultsAndUndefined() throws IOException {
		// Covers each attribute form: explicit values, defaults for absent ones (forceRadius 2,
		// friction 0.3, motorForce 10000, joint type none), cWait 150 read as 1.5, and the word
		// undefined read as Float.MAX_VALUE. A body with the unknown shape star is dropped, so the
		// second dropBody disappears and clip o gets an empty body list.
		LevelDefinition l = parse("<level name='nightFon2' forseBomb='40' cWait='150'><g><dropBody name='a' inList='b' shape='circle' density='undefined'/>"
				+ "<dropBody name='s' shape='star'/></g><movieClip name='o'><physicsBody name='star'/></movieClip>"
				+ "<movieClip name='m' x='10' y='20' width='30' height='40' rotation='90' mirror='yes'><physicsBody name='circle' density='0' friction='0.5'"
				+ " jointTyp='nail' moving='motor' speed='2'/><animation name='idle' random='undefined'/></movieClip>"
				+ "<movieClip name='n'><physicsBody name='triangle' density='undefined' moving='vertical' noVisibleJoint='true'/></movieClip></level>");
		assertEquals("nightFon2", l.name);
		assertEquals(40, l.bombForce);
		assertEquals(2f, l.forceRadius, 0);
		assertEquals(1.5f, l.cloudWait, 0);
		assertEquals(1, l.getDropBodies().size()); // an unknown shape is left out
		DroppingObject d = l.getDropBodies().get(0);
		assertTrue(d.physicalBody instanceof PhysicsBodyCircle);
		assertEquals("b", d.inlistName);
		assertEquals(Float.MAX_VALUE, d.physicalBody.density, 0);
		assertEquals(0.3f, d.physicalBody.friction, 0);
		assertTrue(l.getMovieClips().get(0).physicalBodies.isEmpty());
		MovieClip m = l.getMovieClips().get(1);
		assertTrue(m.x == 10 && m.y == 20 && m.width == 30 && m.height == 40 && m.rotation == 90 && m.mirror);
		PhysicalBody b = m.physicalBodies.get(0);
		assertTrue(b instanceof PhysicsBodyCircle && b.density == 0 && b.friction == 0.5f && b.movingSpeed == 2);
		assertTrue(b.jointType == PhysicalBody.JOINT_TYPE_NAIL && b.movingType == PhysicalBody.MOVING_TYPE_MOTOR && b.motorForce == 10000);
		assertEquals(Float.MAX_VALUE, m.animations.get(0).random, 0);
		b = l.getMovieClips().get(2).physicalBodies.get(0);
		assertTrue(b instanceof PhysicsBodyTriangle && b.density == Float.MAX_VALUE && b.noVisibleJoint);
		assertTrue(b.jointType == PhysicalBody.JOINT_TYPE_NONE && b.movingType == PhysicalBody.MOVING_TYPE_VERTICAL);
		try {
			parse("<level name='x'>");
			fail();
		} catch (IOException expected) {
		}
	}

	// Makes the bodies of a level's clips as GameScene does, in document order, each with a sprite as user data.
	private static List<Body> build(Box2DEngine e, LevelDefinition l) {
		List<Body> bodies = new ArrayList<Body>();
		for (MovieClip c : l.getMovieClips()) {
			PhysicalBody pb = c.physicalBodies.get(0);
			Body b = pb.createPhysicalBody(e, c.x, c.y, c.width, c.height, c.rotation, false);
			if (b != null) {
				MovieClipMovingObject mo = new MovieClipMovingObject();
				// Read after createPhysicalBody, so a moving body's twin already exists when it is
				// copied.
				mo.supportingBody = pb.supportingBody;
				// A movingType above 1 selects the moving-object holder; otherwise the clip name
				// picks the class, and the marked-body test relies on shelves getting a plain
				// MovieClipSprite.
				b.setUserData(pb.movingType > 1 ? mo : c.name.equals("drop") ? new MovieClipDropObject(new Node())
						: c.name.equals("orange") ? new MovieClipOrange(new Node()) : c.name.equals("kaka") ? new MovieClipKaka(new Node()) : new MovieClipSprite());
				e.addBody(b);
			}
			// Null results are kept so each index still matches the clip's place in the document;
			// the joint clips weld and hinge come back null.
			bodies.add(b);
		}
		return bodies;
	}

	private static String clip(String name, int x, int y, int w, int h, String body) {
		return "<movieClip name='" + name + "' x='" + x + "' y='" + y + "' width='" + w + "' height='" + h + "'><physicsBody " + body + "/></movieClip>";
	}

	@Test
	public void jointsJoinTheBodiesUnderThemAndAMovingBodyRidesATwinThatTurnsAtStoppers() throws IOException {
		Box2DEngine e = new Box2DEngine();
		String box = "name='rect' density='1'";
		// Indices: a 0 and b 1 stacked at x 100 with weld 2 between them; c 3 carrying the motor
		// pin 4; d 5 and e 6 stacked with hinge 8 between them and far 7 out of its reach;
		// platform 9, whose right edge at 430 is 5 pixels short of wall 10 at 435.
		List<Body> b = build(e, parse("<level name='x'>" + clip("a", 100, 75, 30, 30, box) + clip("b", 100, 105, 30, 30, box)
				+ clip("weld", 100, 90, 10, 10, "name='rect' jointTyp='jointFixed' noVisibleJoint='yes'") + clip("c", 200, 75, 30, 30, box)
				+ clip("pin", 200, 75, 10, 10, "name='circle' density='0' jointTyp='nail' moving='motor' speed='1' motorForce='2000'")
				+ clip("d", 300, 75, 30, 30, box) + clip("e", 300, 105, 30, 30, box) + clip("far", 300, 200, 30, 30, "name='rect' density='undefined'")
				+ clip("hinge", 300, 90, 10, 10, "name='rect' jointTyp='jointElastic' noVisibleJoint='yes'")
				+ clip("platform", 400, 200, 60, 10, "name='rect' density='1' moving='horizont' speed='2'")
				+ clip("wall", 440, 200, 10, 40, "name='rect' density='0'") + "</level>"));
		assertNull(b.get(2));
		assertNull(b.get(8));
		// In Box2D's numbering 0 is static, 1 kinematic and 2 dynamic: density 0, undefined and 1
		// give one of each.
		assertTrue(b.get(4).getType() == 0 && b.get(7).getType() == 1 && b.get(0).getType() == 2);
		List<String> joints = new ArrayList<String>();
		for (Joint j = b.get(0).jbox2d().getWorld().getJointList(); j != null; j = j.getNext()) {
			// Each joint end is mapped back to its index in b through its user data; an end not in
			// b gives -1, so WELD -19 ties the platform to a body outside the list.
			int x = b.indexOf(j.getBodyA().getUserData()), y = b.indexOf(j.getBodyB().getUserData());
			String s = j.getType() + " " + Math.min(x, y) + Math.max(x, y);
			if (j.getType() == JointType.REVOLUTE) {
				RevoluteJoint r = (RevoluteJoint) j;
				s += " " + r.isMotorEnabled() + " " + r.getMotorSpeed() + " " + r.getMaxMotorTorque();
			}
			joints.add(s);
		}
		// The pin's motor takes speed 1 and torque 2000 from its attributes; the elastic hinge has
		// its motor on at 0 and 0; far and wall get no joint, four joints in all.
		assertTrue(joints.toString(), joints.containsAll(List.of("WELD 01", "REVOLUTE 34 true 1.0 2000.0", "REVOLUTE 56 true 0.0 0.0", "WELD -19")));
		assertEquals(4, joints.size());

		Body platform = b.get(9), twin = ((MovieClipMovingObject) platform.getUserData()).supportingBody;
		assertTrue(platform.jbox2d().getFixtureList().isSensor() && twin.getType() == 1);
		assertEquals(2f, twin.getLinearVelocity().x, 0);
		e.start();
		for (int i = 0; i < 30; i++)
			e.getBox2D().getWorld().step(1 / 60f, 8, 8);
		// At 2 units per second and 16 pixels per unit, the 5-pixel gap closes in about 0.16 s, so
		// within 30 steps of 1/60 s the twin has reversed to -2 and carried the platform back left
		// of 400 / 16 = 25.
		assertEquals(-2f, twin.getLinearVelocity().x, 0);
		assertTrue(platform.getPosition().x < 400 / 16f);
	}

	@Test
	public void aMarkedBodyPassesItsMarkOnWhicheverSideOfTheContactItIs() throws IOException {
		Box2DEngine e = new Box2DEngine();
		// A drop, an orange and a kaka, each made before its shelf, so it is fixture A of their contact.
		String level = "<level name='x'>";
		// Each falling body's bottom is at 110, 5 pixels above its static shelf's top at 105, so
		// one second of steps lets it land.
		for (int x = 100; x <= 300; x += 100)
			level += clip(x == 100 ? "drop" : x == 200 ? "orange" : "kaka", x, 120, 20, 20, "name='rect' density='1'")
					+ clip("shelf", x, 100, 40, 10, "name='rect' density='0'");
		List<Body> b = build(e, parse(level + "</level>"));
		e.start();
		for (int i = 0; i < 60; i++)
			e.getBox2D().getWorld().step(1 / 60f, 8, 8);
		// Odd indices 1, 3 and 5 are the shelves, fixture B of each contact, so isHit there shows
		// the mark carried over from A.
		for (int i = 1; i < 6; i += 2)
			assertTrue("shelf " + i / 2, ((MovieClipSprite) b.get(i).getUserData()).isHit);
	}
}

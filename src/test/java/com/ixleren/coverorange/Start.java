package com.ixleren.coverorange;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wiyun.engine.nodes.Director;
import com.wiyun.game.server.ServerStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as a device would: starts the SDK's server stand-in, builds CoverOrange, runs the
 * main looper for start.seconds (default 5) and prints the running scene's nodes and any SDK screen
 * the game opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ServerStandIn.start();
		CoverOrange game = Robolectric.buildActivity(CoverOrange.class).setup().get();
		// Runs the main looper in virtual time for the start.seconds system property, 5 seconds by
		// default.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("start.seconds", 5)));
		System.out.println(Director.getInstance().getRunningScene().dump());
		// Prints null when the game opened no SDK screen.
		System.out.println("SDK screen opened: " + shadowOf(game).getNextStartedActivity());
	}
}

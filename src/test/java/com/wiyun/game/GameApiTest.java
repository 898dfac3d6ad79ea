package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wiyun.game.event.GameEvent;

import java.util.List;

import org.junit.Test;

public class GameApiTest extends Sdk {
	@Test
	public void answersCarryTheirCallsIdAndArgumentsOffTheCallingThread() throws Exception {
		long a = GameApi.getLeaderboards(GameApi.appId);
		long b = GameApi.loadAchievements(null, 0, 25);
		assertNotEquals(0, a);
		assertNotEquals(a, b);
		// Both calls are made before any answer is awaited, so their ids must differ. The answer
		// also arrives on a thread other than the test's.
		GameEvent ea = await(10);
		assertNotEquals(Thread.currentThread(), answeredOn);
		GameEvent eb = await(39);
		assertEquals(a, ea.requestId);
		assertEquals(GameApi.appId, ea.getArgument("app_id"));
		assertEquals(b, eb.requestId);
		assertEquals("25", eb.getArgument("count"));
		assertTrue(!((List<?>) eb.data).isEmpty());
	}

	@Test
	public void refusedCallFailsWithTheServersMessage() throws Exception {
		// A leaderboard id the server does not know makes it refuse the call. The event is marked
		// failed, and its data holds the message.
		GameApi.submitScore("no board", 1, null, null, null);
		GameEvent e = await(13);
		assertTrue(e.failed);
		assertNotNull((String) e.data);
	}
}

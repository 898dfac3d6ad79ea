package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixleren.coverorange.WiGameWrapper;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Leaderboard;
import com.wiyun.game.model.entity.Score;
import com.wiyun.game.server.ServerStandIn;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameApiTest {
	private ServerStandIn server;
	private final BlockingQueue<GameEvent> events = new LinkedBlockingQueue<GameEvent>();
	private final BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
	private final EventListener listener = new EventListener() {
		public void onGameEvent(GameEvent e) {
			threads.add(Thread.currentThread());
			events.add(e);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.start();
		GameApi.appId = WiGameWrapper.APP_ID;
		EventBus.getInstance().addEventListener(listener);
	}

	@After
	public void tearDown() {
		EventBus.getInstance().removeEventListener(listener);
		server.stop();
	}

	private GameEvent await(int type) throws InterruptedException {
		for (GameEvent e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
			if (e.type == type) {
				return e;
			}
		}
		throw new AssertionError("no event " + type);
	}

	private void login(String name) throws InterruptedException {
		GameApi.createUser(name, "M");
		GameApi.login((String) await(2).data);
		assertEquals(name, ((com.wiyun.game.model.data.Player) await(15).data).getName());
	}

	private int submit(String board, long score) throws InterruptedException {
		long id = GameApi.submitScore(board, score, null, null, null);
		GameEvent e = await(13);
		assertEquals(id, e.requestId);
		return e.number;
	}

	@Test
	public void answersCarryTheirCallsIdAndArgumentsOffTheCallingThread() throws Exception {
		long a = GameApi.getLeaderboards(GameApi.appId);
		long b = GameApi.loadAchievements(null, 0, 25);
		assertNotEquals(0, a);
		assertNotEquals(a, b);
		GameEvent ea = await(10);
		GameEvent eb = await(39);
		assertEquals(a, ea.requestId);
		assertEquals(GameApi.appId, ea.getArgument("app_id"));
		assertEquals(b, eb.requestId);
		assertEquals("25", eb.getArgument("count"));
		assertTrue(!((List<?>) eb.data).isEmpty());
		assertNotEquals(Thread.currentThread(), threads.take());
	}

	@Test
	public void refusedCallFailsWithTheServersMessage() throws Exception {
		GameApi.submitScore("no board", 1, null, null, null);
		GameEvent e = await(13);
		assertTrue(e.failed);
		assertNotNull((String) e.data);
	}

	@Test
	public void rankCountsOtherPlayersBestScoresOfToday() throws Exception {
		GameApi.getLeaderboards(null);
		String board = ((List<Leaderboard>) await(10).data).get(0).getId();
		login("ann");
		assertEquals(1, submit(board, 100));
		login("bob");
		assertEquals(1, submit(board, 150));
		assertEquals(2, submit(board, 50));
		login("cid");
		assertEquals(2, submit(board, 120));
		assertEquals(2, submit(board, 100));

		GameApi.getScores(null, board, 0, 25);
		GameEvent e = await(11);
		List<Score> scores = (List<Score>) e.data;
		assertEquals(3, e.total);
		assertEquals("bob 150 1", scores.get(0).getUsername() + " " + scores.get(0).getScore() + " " + scores.get(0).getRank());
		assertEquals("cid 120 2", scores.get(1).getUsername() + " " + scores.get(1).getScore() + " " + scores.get(1).getRank());
		assertEquals("ann 100 3", scores.get(2).getUsername() + " " + scores.get(2).getScore() + " " + scores.get(2).getRank());
	}
}

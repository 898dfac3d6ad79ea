package com.wiyun.game.event;

import java.util.Map;

/**
 * The answer to one GameApi call. On failure, data is the server's message.
 */
public class GameEvent {
	public int type;
	public long requestId;
	public boolean failed;
	public Object data;
	/** the server's total for a paged list */
	public int total;
	/** the rank of a submitted score */
	public int number;
	/** a listener clears it to stop the dispatch of this event */
	public boolean continueDispatch = true;
	/** a listener clears it when it shows the answer itself */
	public boolean notifyUser = true;
	private final Map<String, String> args;

	/**
	 * args is kept as given, not copied. getArgument needs it to be non-null.
	 */
	public GameEvent(int type, long requestId, Map<String, String> args) {
		this.type = type;
		this.requestId = requestId;
		this.args = args;
	}

	/** The named arguments of the request, echoed back. */
	public String getArgument(String name) {
		return args.get(name);
	}
}

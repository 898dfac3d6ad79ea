/*
 * A sprite with two public fields for other code to set: lastCollisionBody (0 by default) and
 * supportingBody (null by default). init adds nothing of its own.
 */
package com.ixleren.node;

import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.nodes.Node;

public class MovieClipMovingObject extends MovieClipSprite {
	public int lastCollisionBody = 0;
	public Body supportingBody = null;
	public MovieClipMovingObject() {
	}
	
	public MovieClipMovingObject(Node movieclip) {
		init(movieclip);
	}
	
	@Override
	public void init(Node movieclip) {
		super.init(movieclip);
	}
}

// Stand-in for the engine: a scene-graph node (z-ordered children, centre position with y up, size, actions, schedules); draws nothing.
package com.wiyun.engine.nodes;

import com.wiyun.engine.actions.Action;
import com.wiyun.engine.utils.TargetSelector;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Node {
	// An action with the frame it was started in; it first advances on a later frame.
	private static class Run {
		final Action action;
		final int frame;

		Run(Action action, int frame) {
			this.action = action;
			this.frame = frame;
		}
	}

	// Lists are copied on change, so ticks, callbacks and the game's loader thread may change them.
	private final CopyOnWriteArrayList<Node> children = new CopyOnWriteArrayList<Node>();
	private final CopyOnWriteArrayList<Run> actions = new CopyOnWriteArrayList<Run>();
	private final CopyOnWriteArrayList<TargetSelector> schedules = new CopyOnWriteArrayList<TargetSelector>();
	volatile Node parent;
	volatile boolean running;
	private int z;
	float x, y, width, height, anchorX = 0.5f, anchorY = 0.5f, rotation;
	boolean visible = true;
	private Object userData;
	private INodeVirtualMethods virtualMethods;

	public void addChild(Node child) {
		addChild(child, 0);
	}

	public void addChild(Node child, int z) {
		synchronized (this) {
			insert(child, z);
			child.parent = this;
		}
		if (running) {
			child.enter();
			child.entered();
		}
	}

	private void insert(Node child, int z) {
		child.z = z;
		int i = children.size();
		while (i > 0 && children.get(i - 1).z > z)
			i--;
		children.add(i, child);
	}

	public void removeChild(Node child, boolean cleanup) {
		synchronized (this) {
			if (!children.remove(child))
				return;
			child.parent = null;
		}
		if (child.running)
			child.exit();
		if (cleanup)
			child.cleanup();
	}

	public void reorderChild(Node child, int z) {
		synchronized (this) {
			if (children.remove(child))
				insert(child, z);
		}
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getPositionX() {
		return x;
	}

	public float getPositionY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setRotation(float degrees) {
		rotation = degrees;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object data) {
		userData = data;
	}

	/**
	 * Does nothing in this stub, so nodes stay plain Java objects left to the garbage collector,
	 * unlike the engine, which hands the native node to its autorelease pool.
	 */
	public void autoRelease() {
	}

	public void autoRelease(boolean release) {
	}

	public void setJavaVirtualMethods(INodeVirtualMethods v) {
		virtualMethods = v;
	}

	public void runAction(Action action) {
		action.start(this);
		actions.add(new Run(action, Director.frame));
	}

	public void stopAllActions() {
		for (Run r : actions)
			r.action.stop();
		actions.clear();
	}

	public void schedule(TargetSelector selector) {
		schedules.add(selector);
	}

	public void unschedule(TargetSelector selector) {
		schedules.remove(selector);
	}

	void enter() {
		running = true;
		if (virtualMethods != null)
			virtualMethods.jOnEnter();
		for (Node c : children)
			c.enter();
	}

	void entered() {
		for (Node c : children)
			c.entered();
		if (virtualMethods != null)
			virtualMethods.jOnEnterTransitionDidFinish();
	}

	void exit() {
		for (Node c : children)
			c.exit();
		running = false;
		if (virtualMethods != null)
			virtualMethods.jOnExit();
	}

	void cleanup() {
		stopAllActions();
		schedules.clear();
		for (Node c : children)
			c.cleanup();
	}

	void tick(float dt, int frame) {
		for (TargetSelector s : schedules)
			if (schedules.contains(s))
				s.invoke(dt);
		for (Run r : actions)
			if (r.frame < frame && actions.contains(r) && r.action.step(dt) >= 0)
				actions.remove(r);
		for (Node c : children)
			if (c.parent == this)
				c.tick(dt, frame);
	}

	void draw() {
		if (!visible)
			return;
		if (virtualMethods != null)
			virtualMethods.jDraw();
		for (Node c : children)
			if (c.parent == this)
				c.draw();
	}

	Node[] kids() {
		return children.toArray(new Node[0]);
	}

	// Left and bottom edges in window pixels: a child's position is taken from its parent's
	// bottom-left corner.
	float left() {
		return (parent == null ? 0 : parent.left()) + x - anchorX * width;
	}

	float bottom() {
		return (parent == null ? 0 : parent.bottom()) + y - anchorY * height;
	}

	boolean shown() {
		return visible && running && (parent == null || parent.shown());
	}

	String describe() {
		return "";
	}

	@Override
	public String toString() {
		String name = getClass().getSimpleName();
		return String.format(Locale.US, "%s (%.0f,%.0f %.0fx%.0f)%s%s", name.isEmpty() ? getClass().getSuperclass().getSimpleName() : name,
				x, y, width, height, describe(), visible ? "" : " hidden");
	}

	// The subtree, one node a line, indented by depth.
	public String dump() {
		StringBuilder b = new StringBuilder();
		dump(b, "");
		return b.toString();
	}

	private void dump(StringBuilder b, String indent) {
		b.append(indent).append(this).append('\n');
		for (Node c : children)
			c.dump(b, indent + "  ");
	}
}

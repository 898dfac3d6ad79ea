// Stand-in for the engine's box2d: a JBox2D contact, reached from a handle while a contact callback runs.
package com.wiyun.engine.box2d.dynamics.contacts;

import com.wiyun.engine.box2d.Handles;
import com.wiyun.engine.box2d.collision.Manifold;
import com.wiyun.engine.box2d.dynamics.Fixture;

public class Contact {
	private final org.jbox2d.dynamics.contacts.Contact contact;

	private Contact(org.jbox2d.dynamics.contacts.Contact contact) {
		this.contact = contact;
	}

	public static Contact from(int handle) {
		Object c = Handles.get(handle);
		return c instanceof org.jbox2d.dynamics.contacts.Contact ? new Contact((org.jbox2d.dynamics.contacts.Contact) c) : null;
	}

	public Fixture getFixtureA() {
		return new Fixture(contact.getFixtureA());
	}

	public Fixture getFixtureB() {
		return new Fixture(contact.getFixtureB());
	}

	// Disables the contact for the current step only.
	public void setEnabled(boolean enabled) {
		contact.setEnabled(enabled);
	}

	public Manifold getManifold() {
		return new Manifold(contact.getManifold());
	}
}

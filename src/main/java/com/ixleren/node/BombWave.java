/*
 * Holds one force value, set at construction and only read afterwards.
 */
package com.ixleren.node;

public class BombWave {
	private float mForce;
	public float getForce() {
		return mForce;
	}
	
	public BombWave(float force) {
		mForce = force;
	}
}

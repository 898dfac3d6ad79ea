/*
 * Builds a circle shape centred on the body, using the parsed radius or, when that is zero, half
 * the placement width; the result is cached in the radius field.
 */
package com.ixleren.resource.level;

import com.ixleren.coverorange.Box2DEngine;
import com.wiyun.engine.box2d.collision.CircleShape;
import com.wiyun.engine.box2d.collision.Shape;

public class PhysicsBodyCircle extends PhysicalBody {

	public float radius;

	@Override
	protected Shape createShape(Box2DEngine engine, float origWidth, float origHeight,boolean pixelHasResolved) {
		// Filled once, then reused: a width of 60 gives radius 30 when pixelHasResolved is false.
		if(this.radius == 0f) {
			if (pixelHasResolved){
				this.radius = engine.pixelUnresolved(origWidth)/2f;
			}else{
				this.radius = origWidth/2f;
			}
			
		}
		
		CircleShape shape = CircleShape.make();
		// The stored radius is never resolved, so conversion passes false.
		shape.setRadius(engine.pixel2meter(this.radius,false));
		shape.setPosition(0f, 0f);
		
		return shape;
	}

}

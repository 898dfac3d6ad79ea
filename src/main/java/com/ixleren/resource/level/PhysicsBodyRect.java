/*
 * Builds an axis-aligned box shape centred on the body from width and height, each filled from the
 * placement size on first use.
 */
package com.ixleren.resource.level;

import com.ixleren.coverorange.Box2DEngine;
import com.wiyun.engine.box2d.collision.PolygonShape;
import com.wiyun.engine.box2d.collision.Shape;

public class PhysicsBodyRect extends PhysicalBody{

	public float height;
	public float width;

	@Override
	protected Shape createShape(Box2DEngine engine,float origWidth, float origHeight,boolean pixelHasResolved) {
		
		// Each side is filled once and kept, so later calls ignore their arguments.
		if(this.width == 0f) {
			if (pixelHasResolved){
				this.width = engine.pixelUnresolved(origWidth);				
			}else{
				this.width = origWidth;
			}
		}
		
		if(this.height == 0f) {
			if (pixelHasResolved){
				this.height = engine.pixelUnresolved(origHeight);				
			}else{
				this.height = origHeight;
			}
		}
		
		PolygonShape shape = PolygonShape.make();
		// setAsBox takes half extents: a 2 m by 1 m box passes 1 and 0.5.
		shape.setAsBox(engine.pixel2meter(this.width,false) / 2f, engine.pixel2meter(this.height,false) / 2f);
		
		return shape;
	}

}

/*
 * Builds an upward-pointing isosceles triangle centred on the body, with width and height taken
 * from the placement size on first use and kept in the fields.
 */
package com.ixleren.resource.level;

import com.ixleren.coverorange.Box2DEngine;
import com.wiyun.engine.box2d.collision.PolygonShape;
import com.wiyun.engine.box2d.collision.Shape;
import com.wiyun.engine.types.WYPoint;

public class PhysicsBodyTriangle extends PhysicalBody {

	public float height;
	public float width;

	@Override
	protected Shape createShape(Box2DEngine engine,float origWidth, float origHeight,boolean pixelHasResolved) {
		
		// Filled once, then reused on later calls.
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
				this.height  = origHeight ;
			}
		}
		// Vertices run counterclockwise, base corners then apex: 2 m by 1 m gives (-1,-0.5),
		// (1,-0.5) and (0,0.5).
		WYPoint[] vertices = new WYPoint[3];
		
		float hw = engine.pixel2meter(this.width,false) / 2.0f;
		float hh = engine.pixel2meter(this.height,false) / 2.0f;
		vertices[0] = WYPoint.make(-hw, -hh);
		vertices[1] = WYPoint.make(hw, -hh);
		vertices[2] = WYPoint.make(0f, hh);

		PolygonShape shape = PolygonShape.make();
		
		shape.setVertices(vertices);
		
		return shape;
	}

}

/*
 * Reads one dropped body from an element. The shape picks the physics body class and density comes
 * from the element, while restitution 0 and friction 0.3 are fixed for every dropping object.
 */
package com.ixleren.resource.level;

import com.ixleren.resource.ResourceItemDefinition;

import org.w3c.dom.Element;

public class DroppingObject extends ResourceItemDefinition
{
	public PhysicalBody physicalBody;
	public String inlistName;

	@Override
	public boolean parse( Element item ) {
		// An element with a "shape" other than rect, circle or triangle is not a dropping object.
		if( super.parse(item) ) {
		    this.inlistName = toFrameName(item.getAttribute("inList"));
			String shape = item.getAttribute("shape");
			if( "rect".equals(shape) ) {
				physicalBody = new PhysicsBodyRect();
			} else if( "circle".equals(shape) ) {
				physicalBody = new PhysicsBodyCircle();
			} else if( "triangle".equals(shape) ) {
				physicalBody = new PhysicsBodyTriangle();
			} else {
				// physicalBody stays unset, and LevelDefinition leaves this object out of its
				// list.
				return false;
			}
			physicalBody.density = parseFloat(item.getAttribute("density"));
			physicalBody.restitution = 0.0f;
			physicalBody.friction = 0.3f;

			return true;
		} else {
		    return false;
		}
	}
}

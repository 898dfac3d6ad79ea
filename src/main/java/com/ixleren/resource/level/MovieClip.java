/*
 * Reads a movie clip placement (position, size, rotation, mirror flag) from an element. It then
 * gathers every "physicsBody" and "animation" element beneath it into lists, leaving out those
 * that fail to parse. Both lists are created fresh on each parse.
 */
package com.ixleren.resource.level;

import com.ixleren.resource.ResourceItemDefinition;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MovieClip extends ResourceItemDefinition
{
	public int rotation;
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean mirror = false;
	public ArrayList<PhysicalBody> physicalBodies;
	public ArrayList<MovieClipAnimation> animations;
	
	@Override
	public boolean parse( Element item ) {
		if( super.parse(item) ) {
			physicalBodies = new ArrayList<PhysicalBody>();
			animations = new ArrayList<MovieClipAnimation>();

			x = parseInt(item.getAttribute("x"));
			y = parseInt(item.getAttribute("y"));
			width = parseInt(item.getAttribute("width"));
			height = parseInt(item.getAttribute("height"));
			rotation = parseInt(item.getAttribute("rotation"));
			// Only "yes" or "true" in any case set the flag; absent means false.
			mirror = parseBoolean(item.getAttribute("mirror"));
			
			// Descendants at any depth match, not only direct children.
			NodeList bodies = item.getElementsByTagName("physicsBody");
			for( int i=0; i<bodies.getLength(); i++ ) {
				addBody( (Element)bodies.item(i) );
			}

			NodeList anims = item.getElementsByTagName("animation");
			for( int i=0; i<anims.getLength(); i++ ) {
				addAnimation( (Element)anims.item(i) );
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	private void addAnimation( Element item ) {
		MovieClipAnimation animation = new MovieClipAnimation();		
		if( animation.parse(item) ) {
			animations.add(animation);
		}
	}
	
	private void addBody( Element item ) {
		// A null from the factory is skipped, so unusable elements leave no entry.
		PhysicalBody body = PhysicalBody.parsePhysicalBody(item);		
		if( body != null ) {
			physicalBodies.add(body);
		}
	}
}

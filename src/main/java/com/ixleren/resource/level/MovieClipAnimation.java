/*
 * Holds one named animation of a movie clip and its "random" value, which becomes 0 when absent
 * and Float.MAX_VALUE when "undefined".
 */
package com.ixleren.resource.level;

import com.ixleren.resource.ResourceItemDefinition;

import org.w3c.dom.Element;

public class MovieClipAnimation extends ResourceItemDefinition
{
	public float random;

	@Override
	public boolean parse( Element item ) {
		if( super.parse(item) ) {
		    random = parseFloat( item.getAttribute("random") );
		    return true;
		} else {
		    return false;
		}
	}
}

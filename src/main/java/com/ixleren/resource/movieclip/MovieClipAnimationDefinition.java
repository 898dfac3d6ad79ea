/*
 * Reads one animation element into its frame delay and ordered frame names, only after the base
 * parse accepts the element; otherwise it reads nothing and returns false.
 */
package com.ixleren.resource.movieclip;

import com.ixleren.resource.ResourceItemDefinition;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MovieClipAnimationDefinition extends ResourceItemDefinition {
	public ArrayList<String> frames;
	public float duration;
	@Override
	public boolean parse(Element element) {
		if (super.parse(element)) {
			duration = parseFloat(element.getAttribute("delay"));		
			frames = new ArrayList<String>();
			// Matches frame elements at any depth below this element, in document order, which
			// becomes the playback order.
			NodeList frameList = element.getElementsByTagName("frame");
			for (int i=0; i<frameList.getLength(); i++) {
				Element node = (Element)frameList.item(i);
				frames.add(node.getAttribute("name"));
			}
			return true;
		} 
		return false;
	}
}

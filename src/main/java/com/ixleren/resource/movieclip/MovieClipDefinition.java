/*
 * Reads a movie clip element into its display frame, size, flip flag, optional atlas name, class
 * name and a name-keyed map of its animation definitions, and always reports success.
 */
package com.ixleren.resource.movieclip;

import com.ixleren.resource.ResourceItemDefinition;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MovieClipDefinition extends ResourceItemDefinition {
	public String name;
	public float width, height;
	public String displayFrame;
	public String clipClassName;
	public String textureAtlasName;
	public boolean useTextureAtlas;
	public boolean flip;
	public HashMap<String, MovieClipAnimationDefinition> animations;
	@Override
	public boolean parse(Element element) {
		name = element.getAttribute("name");
		displayFrame = element.getAttribute("frame1");
		flip = parseBoolean(element.getAttribute("flip"));
		width = parseFloat(element.getAttribute("width"));
		height = parseFloat(element.getAttribute("height"));
		textureAtlasName = element.getAttribute("atlas");
		// getAttribute gives an empty string for a missing attribute, so a clip without an atlas
		// attribute is marked as not using an atlas.
		if (textureAtlasName.length() == 0) {
			useTextureAtlas = false;
		} else {
			useTextureAtlas = true;
		}
		clipClassName = element.getAttribute("class"); 
		animations = new HashMap<String, MovieClipAnimationDefinition>();
		NodeList animationList = element.getElementsByTagName("animation");
		for (int i=0; i<animationList.getLength(); i++) {
			MovieClipAnimationDefinition obj = new MovieClipAnimationDefinition();
			if (obj.parse((Element)animationList.item(i))) {
				// A later animation with the same name replaces an earlier one, and any animation
				// whose parse fails is dropped.
				animations.put(obj.name, obj);
			}
		}
		return true;
	}
}

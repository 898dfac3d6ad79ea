/*
 * Reads one level from its element. Scalar attributes fill the public fields, then every
 * "dropBody" and "movieClip" element beneath it is parsed into its own definition and kept in a
 * list, with rejected entries left out. The lists are null until parse runs and are replaced on
 * each call.
 */
package com.ixleren.resource.level;

import com.ixleren.resource.ResourceItemDefinition;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LevelDefinition extends ResourceItemDefinition {
	public int shiftX;
	public int shiftY;
	public int numLevel, x, y;
	public int rotation;
	public String levelName;
	private ArrayList<DroppingObject> dropBodies;
	private ArrayList<MovieClip> movieClips;
	public int bombForce;
	public float forceRadius;
	public float cloudWait;
	public boolean hidePic;
	public boolean hideTels;

	@Override
	public boolean parse(Element item) {
		if (super.parse(item)) {

			dropBodies = new ArrayList<DroppingObject>();
			movieClips = new ArrayList<MovieClip>();

			// Re-reads the name already set by the base parse; toFrameName only swaps null for an
			// empty string.
			name = toFrameName(item.getAttribute("name"));
			x = parseInt(item.getAttribute("x"));
			y = parseInt(item.getAttribute("y"));
			rotation = parseInt(item.getAttribute("rotation"));
			shiftX = parseInt(item.getAttribute("sdvigX"));
			shiftY = parseInt(item.getAttribute("sdvigY"));
			numLevel = parseInt(item.getAttribute("numLevel"));
			bombForce = parseInt(item.getAttribute("forseBomb"));
			forceRadius = parseFloat(item.getAttribute("rdBomb"));
			// An absent, empty or zero "rdBomb" gives a radius of 2.
			if (forceRadius == 0) {
				forceRadius = 2;
			}
			// Stored scaled down by 100, so "150" becomes 1.5; an absent attribute gives 0.
			cloudWait = parseFloat(item.getAttribute("cWait")) / 100.0f;
			levelName = item.getAttribute("nameLevel");
			hidePic = parseBoolean(item.getAttribute("hidePic"));
			hideTels = parseBoolean(item.getAttribute("hideTels"));
                        
			// getElementsByTagName matches all descendants, not just direct children, so nested
			// "dropBody" elements are collected too.
			NodeList bodies = item.getElementsByTagName("dropBody");
			for (int i = 0; i < bodies.getLength(); i++) {
				addDropBody((Element) bodies.item(i));
			}

			NodeList anims = item.getElementsByTagName("movieClip");
			for (int i = 0; i < anims.getLength(); i++) {
				addMovieClip((Element) anims.item(i));
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The cast requires an Element; a body whose parse fails, such as one with an unknown shape,
	 * is dropped silently.
	 */
	public void addDropBody(Node item) {
		DroppingObject dropBody = new DroppingObject();
		if (dropBody.parse((Element) item)) {
			dropBodies.add(dropBody);
		}
	}

	public void addMovieClip(Node item) {
		MovieClip movieClip = new MovieClip();
		if (movieClip.parse((Element) item)) {
			movieClips.add(movieClip);
		}
	}

	public void setDropBodies(ArrayList<DroppingObject> dropBodies) {
		this.dropBodies = dropBodies;
	}

	public ArrayList<DroppingObject> getDropBodies() {
		return dropBodies;
	}

	public void setMovieClips(ArrayList<MovieClip> movieClips) {
		this.movieClips = movieClips;
	}

	public ArrayList<MovieClip> getMovieClips() {
		return movieClips;
	}
}

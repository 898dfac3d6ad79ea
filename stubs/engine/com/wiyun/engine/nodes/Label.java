// Stand-in for the engine: a text node; its size is estimated from the font size.
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYColor3B;

public class Label extends Node {
	private String text;
	private float fontSize;

	public static Label make(String text, float fontSize) {
		Label l = new Label();
		l.fontSize = fontSize;
		l.setText(text);
		return l;
	}

	public void setText(String text) {
		this.text = text;
		width = 0.6f * fontSize * text.length();
		height = fontSize;
	}

	/**
	 * Ignored here; the engine tints the text.
	 */
	public void setColor(WYColor3B color) {
	}

	@Override
	String describe() {
		return " \"" + text + "\"";
	}
}

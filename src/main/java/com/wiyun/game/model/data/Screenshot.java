/*
 * Wraps one screenshot URL in an unchanging value that can be serialized.
 */
package com.wiyun.game.model.data;

import java.io.Serializable;

public class Screenshot implements Serializable {
	private final String url;

	public Screenshot(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}

// Stand-in for the engine: the window-sized root node the Director runs.
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYSize;

public class Scene extends Node {
	public static Scene make() {
		Scene scene = new Scene();
		WYSize s = Director.getInstance().getWindowSize();
		scene.width = s.width;
		scene.height = s.height;
		scene.anchorX = 0;
		scene.anchorY = 0;
		return scene;
	}
}

/*
 * scene() wraps a new splash layer in a Scene; the constructor centres the image and schedules
 * onLoad through an engine action, so loading starts only after the image has been up for the
 * delay. onLoad does all of the loading in one go, and the switch to the main menu is its last
 * step, reached only once both loads have finished.
 */
package com.ixleren.coverorange;

import com.ixleren.resource.ResourceFileParser;
import com.ixleren.resource.TextureAtlasManager;
import com.ixleren.resource.movieclip.MovieClipManager;
import com.wiyun.engine.actions.CallFunc;
import com.wiyun.engine.actions.DelayTime;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.TargetSelector;

import java.io.IOException;
import java.io.InputStream;

/**
 * The first scene: shows the splash image for a second, then loads the atlases and the movie-clip
 * definitions on the engine's thread and moves to the main menu.
 */
public class SplashScene extends Layer {
	static final String MOVIE_CLIPS_FILE = "movieclips.xml";

	public static Scene scene() {
		Scene scene = Scene.make();
		scene.addChild(new SplashScene());
		return scene;
	}

	public SplashScene() {
		WYSize size = Director.getInstance().getWindowSize();
		Sprite bg = Sprite.make(R.drawable.splash);
		bg.setPosition(size.width / 2, size.height / 2);
		addChild(bg);

		runAction(Sequence.make(DelayTime.make(1.0f), CallFunc.make(new TargetSelector(this, "onLoad", null))));
	}

	public void onLoad() {
		TextureAtlasManager.sharedInstance().load();
		try (InputStream is = Director.getInstance().getContext().getAssets().open(MOVIE_CLIPS_FILE)) {
			MovieClipManager.sharedInstance().parseMovieClips(ResourceFileParser.parseRoot(is));
		} catch (IOException e) {
			// A missing or malformed movie-clip file stops start-up with an unchecked exception
			// instead of entering the menu without clips; ResourceFileParser reports XML errors as
			// IOException, so they end here too.
			throw new IllegalStateException("unreadable " + MOVIE_CLIPS_FILE, e);
		}
		CoverOrange.switchToScene(MainScene.scene());
	}
}

/*
 * Keeps parsed movie clip definitions in one shared instance and builds engine sprites and
 * animations from them. parseMovieClips fills the name-keyed map from a spec element and must run
 * before any lookup. loadSprite wraps the display frame, taken from an atlas or by plain name, in
 * a sprite class. loadMovieClip places that sprite from level data and attaches its animations.
 * loadAnimation looks up each frame through TextureAtlasManager, and createAnimate wraps the
 * result in an Animate action.
 */
package com.ixleren.resource.movieclip;

import android.util.Log;

import com.ixleren.coverorange.CoverOrange;
import com.ixleren.node.MovieClipBomb;
import com.ixleren.node.MovieClipOrange;
import com.ixleren.node.MovieClipSprite;
import com.ixleren.resource.TextureAtlasManager;
import com.ixleren.resource.level.MovieClip;
import com.ixleren.resource.level.MovieClipAnimation;
import com.wiyun.engine.actions.Animate;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.SpriteFrame;
import com.wiyun.engine.utils.ResolutionIndependent;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MovieClipManager {
	/**
	 * Null until parseMovieClips runs; each call replaces it with a new map, in which a later clip
	 * with the same name replaces an earlier one.
	 */
	HashMap<String, MovieClipDefinition> movieClips;
	static MovieClipManager instance = new MovieClipManager();
	
	public static MovieClipManager sharedInstance() {
		return instance;
	}
	
	public void clearCache() {
		
	}
	
	public boolean parseMovieClips(Element specElement) {
		movieClips = new HashMap<String, MovieClipDefinition>();
		NodeList clipList = specElement.getElementsByTagName("movieClip");
		for (int i=0; i<clipList.getLength(); i++) {
			MovieClipDefinition obj = new MovieClipDefinition();
			
			if (obj.parse((Element)clipList.item(i))) {
				movieClips.put(obj.name, obj);
			}
		}
		return true;
	}
	
	public MovieClipDefinition getMovieClip(String name) {
		// Reads the shared instance's map, so the result is the same whichever object it is called
		// on; an unknown name gives null.
		return instance.movieClips.get(name);
	}

	/**
	 * The name must belong to a parsed clip, because desc is used without a null check. Returns
	 * null when the display frame is not found or reflective creation fails.
	 */
	public MovieClipSprite loadSprite(String name, Class<?> clazz) {
		MovieClipDefinition desc = getMovieClip(name);
		MovieClipSprite sprite = null;
		Node node;
		
		if (desc.useTextureAtlas) {
			node = TextureAtlasManager.sharedInstance().spriteForName(desc.textureAtlasName, desc.displayFrame);
		} else {
			node = TextureAtlasManager.sharedInstance().spriteForName(desc.displayFrame);
		}
		if (node != null) {
			// The flip attribute takes effect only on low-end devices.
			if (CoverOrange.isLowEndDevice && desc.flip) {
				if (desc.useTextureAtlas) {
					((Sprite)node).setFlipX(true);
				} else {
					((Sprite)node).setFlipX(true);
				}
			}
			// A class attribute of Orange or BombaBody picks a fixed sprite class and ignores
			// clazz. Any other value, including an empty one, creates clazz through its
			// no-argument constructor and then calls init.
			if (desc.clipClassName.equals("Orange")) {
				sprite = new MovieClipOrange(node);
			} else if (desc.clipClassName.equals("BombaBody")) {
				sprite = new MovieClipBomb(node);
			} else {
				try {
					sprite = (MovieClipSprite) clazz.newInstance();
					sprite.init(node);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
			}
			
		}
		return sprite;
	}
	
	public MovieClipSprite loadSprite(String name) {
		return loadSprite(name, MovieClipSprite.class);
	}
	
	public MovieClipSprite loadMovieClip(MovieClip clip, Class clazz) {
		MovieClipDefinition desc = getMovieClip(clip.name);
		MovieClipSprite sprite = loadSprite(clip.name, clazz);
		if (sprite != null) {
			sprite.setRotation(clip.rotation);		
			// Level coordinates are resolved from dp. A false mirror leaves in place any flip that
			// loadSprite set.
			sprite.setPosition(ResolutionIndependent.resolveDp(clip.x), ResolutionIndependent.resolveDp(clip.y));
			if (clip.mirror) {
				sprite.setFlipX(clip.mirror);
			}
			for (MovieClipAnimation animation : clip.animations) {
				Animation anim = loadAnimation(desc, animation.name);
				// The random value is truncated to int, so 0.7 becomes 0. For an unknown animation
				// name loadAnimation returns null, and that null is passed on as it is.
				sprite.addAnimation(anim, (int)animation.random);
			}
			sprite.startAnimation();
		}

		return sprite;		
	}
	
	public MovieClipSprite loadMovieClip(MovieClip clip) {
		return loadMovieClip(clip, MovieClipSprite.class);
	}
	
	/**
	 * Builds an Animation whose id is the name's hashCode and fetches each frame with the
	 * definition's delay, from the clip's atlas when it has one and otherwise by frame name alone.
	 * Frames that are not found are skipped, so the result can have zero frames. An unknown
	 * animation name is logged and gives null.
	 */
	public Animation loadAnimation(MovieClipDefinition desc, String animationName) {
		if (desc.useTextureAtlas) {
			MovieClipAnimationDefinition animDef = desc.animations.get(animationName);
			if (animDef != null) {
				Animation anim = new Animation(animationName.hashCode());
				for (String frameName : animDef.frames) {
					SpriteFrame frame = TextureAtlasManager.sharedInstance().spriteFrameForName(animDef.duration, desc.textureAtlasName, frameName);
					if (frame != null) {
						anim.addFrame(frame);
					}
				}
				return anim;
			} else {
				Log.d("CoverOrange", "Failed to load animation " + animationName + " in clip " + desc.name);
			}
		} else {
			MovieClipAnimationDefinition animDef = desc.animations.get(animationName);
			if (animDef != null) {
				Animation anim = new Animation(animationName.hashCode());
				for (String frameName : animDef.frames) {
					SpriteFrame frame = TextureAtlasManager.sharedInstance().spriteFrameForName(animDef.duration, frameName);
					if (frame != null) {
						anim.addFrame(frame);
					}
				}
				return anim;
			}		
			Log.d("CoverOrange", "Failed to load animation " + animationName + " in clip " + desc.name);
		}
		return null;
	}
	
	public Animation loadAnimation(String movieClipname, String animationName) {
		MovieClipDefinition desc = getMovieClip(movieClipname);
		if (desc != null) {
			return loadAnimation(desc, animationName);
		} else {
			Log.d("CoverOrange", "Failed to find clip " + movieClipname);
		}
		return null;
	}
	
	
	public static Animate createAnimate(String clipName, String animationName) {
		
		// fillAfter defaults to false.
		return createAnimate(clipName, animationName, false);
	}
	
	public static Animate createAnimate(String clipName, String animationName, boolean fillAfter) {
		
		Animation animation = MovieClipManager.sharedInstance().loadAnimation(clipName, animationName);
		if (animation == null) {
			// An unknown clip or animation plays as an empty animation, which ends at once.
			animation = new Animation(animationName.hashCode());
		}
		Animate animate = Animate.make(animation, fillAfter);
		animate.autoRelease();
		animation.autoRelease();
		return animate;		
	}

}

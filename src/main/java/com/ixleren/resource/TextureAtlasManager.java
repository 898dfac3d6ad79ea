/*
 * Singleton that loads texture atlases and loose images once, then hands out sprites and sprite
 * frames from them. load must run before any other method, because it creates all three maps. It
 * registers each atlas's frame data with ZwoptexManager and stores its texture under the same
 * name, which is what lets the lookups pair frames with textures by name. On low-end devices the
 * body and animation atlases exist only as numbered parts, and the lookups search those parts when
 * the plain name is absent. Loose backgrounds and rain images are reached by file name through
 * resourceIdMapping.
 */
package com.ixleren.resource;

import android.util.Log;

import com.ixleren.coverorange.CoverOrange;
import com.wiyun.engine.R;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.SpriteFrame;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.utils.ZwoptexManager;

import java.util.HashMap;
import java.util.Set;

public class TextureAtlasManager {
	/**
	 * Created eagerly when the class loads; sharedInstance returns this same object.
	 */
	static TextureAtlasManager instance = new TextureAtlasManager();

	/**
	 * Atlas textures keyed by the names registered with ZwoptexManager: only "menus" on other
	 * devices, plus the numbered parts on low-end ones.
	 */
	private HashMap<String,Texture2D> atlases;	
	private HashMap<String,Integer> resourceIdMapping;

	/**
	 * Count of sprites made per atlas name by spriteForName; only clearCache resets it and
	 * outputReference logs it.
	 */
	HashMap<String,Integer> atlasReferences;
	
	public static final String s_MenuAtlasName = "menus";
	public static final String s_AnimationAtlasName = "animations";
	public static final String s_BodyAtlasName = "bodies";

	public static TextureAtlasManager sharedInstance() {
		return instance;
	}

	public void load() {
	    atlases = new HashMap<String,Texture2D>();
	    
	    ZwoptexManager.addZwoptex(s_MenuAtlasName, R.raw.menu);
	    Texture2D texture = Texture2D.makePNG(R.drawable.menu);
	    texture.loadTexture();
	    atlases.put(s_MenuAtlasName, texture);

	    // Only these numbered parts are loaded, and no atlas is stored under "bodies" or
	    // "animations" themselves, so on other devices lookups of those names return null.
	    if( CoverOrange.isLowEndDevice ) {
	        String name;

	        name = "bodies1";
	        ZwoptexManager.addZwoptex(name, R.raw.bodies1);
	        texture = Texture2D.makePNG(R.drawable.bodies1);
	        texture.loadTexture();
	        atlases.put(name, texture);

	        name = "bodies2";
	        ZwoptexManager.addZwoptex(name, R.raw.bodies2);
	        texture = Texture2D.makePNG(R.drawable.bodies2);
	        texture.loadTexture();
	        atlases.put(name, texture);

	        name = "bodies3";
	        ZwoptexManager.addZwoptex(name, R.raw.bodies3);
	        texture = Texture2D.makePNG(R.drawable.bodies3);
	        texture.loadTexture();
	        atlases.put(name, texture);

	        name = "bodies4";
	        ZwoptexManager.addZwoptex(name, R.raw.bodies4);
	        texture = Texture2D.makePNG(R.drawable.bodies4);
	        texture.loadTexture();
	        atlases.put(name, texture);


	        name = "animations1";
	        ZwoptexManager.addZwoptex(name, R.raw.animations1);
	        texture = Texture2D.makePNG(R.drawable.animations1);
	        texture.loadTexture();
	        atlases.put(name, texture);

	        name = "animations2";
	        ZwoptexManager.addZwoptex(name, R.raw.animations2);
	        texture = Texture2D.makePNG(R.drawable.animations2);
	        texture.loadTexture();
	        atlases.put(name, texture);

	        name = "animations3";
	        ZwoptexManager.addZwoptex(name, R.raw.animations3);
	        texture = Texture2D.makePNG(R.drawable.animations3);
	        texture.loadTexture();
	        atlases.put(name, texture);
	        
	        name = "animations4";
	        ZwoptexManager.addZwoptex(name, R.raw.animations4);
	        texture = Texture2D.makePNG(R.drawable.animations4);
	        texture.loadTexture();
	        atlases.put(name, texture);
	        
	        name = "animations5";
	        ZwoptexManager.addZwoptex(name, R.raw.animations5);
	        texture = Texture2D.makePNG(R.drawable.animations5);
	        texture.loadTexture();
	        atlases.put(name, texture);
	        
	        name = "animations6";
	        ZwoptexManager.addZwoptex(name, R.raw.animations6);
	        texture = Texture2D.makePNG(R.drawable.animations6);
	        texture.loadTexture();
	        atlases.put(name, texture);
	    }
	    
	    // These textures are loaded but not stored; sprites for them are made later from the
	    // resource ids in resourceIdMapping.
	    Texture2D.makeJPG(R.drawable.dayfon2).loadTexture();
	    Texture2D.makeJPG(R.drawable.eveningfon1).loadTexture();
	    Texture2D.makeJPG(R.drawable.eveningfon3).loadTexture();
	    Texture2D.makeJPG(R.drawable.eveningfon4).loadTexture();
	    Texture2D.makeJPG(R.drawable.nightfon2).loadTexture();
	    Texture2D.makeJPG(R.drawable.rainfon).loadTexture();
	    
	    Texture2D.makePNG(R.drawable.rain_0001).loadTexture();
	    Texture2D.makePNG(R.drawable.rain_0002).loadTexture();
	    Texture2D.makePNG(R.drawable.rain_0003).loadTexture();
	    Texture2D.makePNG(R.drawable.rain_0004).loadTexture();
	    
	    resourceIdMapping = new HashMap<String,Integer>();
	    resourceIdMapping.put("3g_dayFon2.jpg", R.drawable.dayfon2);
	    resourceIdMapping.put("3g_eveningFon1.jpg", R.drawable.eveningfon1);
	    resourceIdMapping.put("3g_eveningFon3.jpg", R.drawable.eveningfon3);
	    resourceIdMapping.put("3g_eveningFon4.jpg", R.drawable.eveningfon4);
	    resourceIdMapping.put("3g_nightFon2.jpg", R.drawable.nightfon2);
	    resourceIdMapping.put("3g_rainFon.jpg", R.drawable.rainfon);
	    resourceIdMapping.put("3g_rain_0001.png", R.drawable.rain_0001);
	    resourceIdMapping.put("3g_rain_0002.png", R.drawable.rain_0002);
	    resourceIdMapping.put("3g_rain_0003.png", R.drawable.rain_0003);
	    resourceIdMapping.put("3g_rain_0004.png", R.drawable.rain_0004);
	    
	    
	    atlasReferences = new HashMap<String,Integer>();
	}
	
	public Texture2D getTextureAtlas(String name) {
		return atlases.get(name);
	}
	
	/**
	 * Resets only the reference counts; loaded textures and mappings stay.
	 */
	public void clearCache() {
		atlasReferences.clear();
	}
	
	public void outputReference() {
		Set<String> keys = atlasReferences.keySet();
		
		for(String key : keys) {
			Log.d("CoverOrange", "key = " + key + ", ref=" + atlasReferences.get(key));
		}
	}

	/**
	 * Looks the frame up in the named atlas or, on low-end devices,
	 * in its numbered parts (e.g. "bodies1" .. "bodies4").
	 */
	public Sprite spriteForName(String atlasName, String spriteFrameName) {
		Sprite sprite = null;

	    String realAtlasName = null;
	    String partAtlasName = null;

	    if( atlases.containsKey(atlasName) ){			
	    	realAtlasName = atlasName;
		} else if( CoverOrange.isLowEndDevice ) {
	        // Tries parts 1 to 7 in order and stops at the first registered part holding the
	        // frame. For "bodies" with the frame only in "bodies3", the loop breaks at i = 2. The
	        // frame fetched here serves only as a presence test and is released at once.
	        int i = 0, count = 7;
	        for ( i = 0; i < count; i++ ) {
	            partAtlasName = atlasName + ( i + 1 );
	            if( ZwoptexManager.hasZwoptex(partAtlasName) ) {
	                SpriteFrame sf = ZwoptexManager.getSpriteFrame(partAtlasName, spriteFrameName);
	                if( sf != null ) {
	                    sf.autoRelease();
	                    break;
	                }
	            }
	        }
	        
	        // i reaches count only when no part held the frame; then realAtlasName stays null and
	        // null is returned.
	        if( i< count ) {
	        	realAtlasName = partAtlasName;
	        }
	    }

	    if( realAtlasName != null ) {
	        Integer refCount;
	        refCount = atlasReferences.get(realAtlasName);
	        
	        if( refCount==null ) {
	            // No Key
	            refCount = 0;
	        }
	        
	        // Counts this use of the atlas; a missing key starts at 0, so the first sprite stores
	        // 1.
	        refCount++;
	        
	        atlasReferences.put(realAtlasName,refCount);
	        
	        // The frame is fetched again by name here and paired with the texture stored under the
	        // same atlas name.
	        sprite = ZwoptexManager.makeSprite(realAtlasName, spriteFrameName, getTextureAtlas(realAtlasName));
	        sprite.autoRelease();
	    }

		return sprite;
	}

	/**
	 * Looks the frame up in the named atlas or, on low-end devices,
	 * in its numbered parts (e.g. "animations1" .. "animations6").
	 */
	public SpriteFrame spriteFrameForName(float duration, String atlasName, String frameName) {
		Texture2D textureAtlas;
		SpriteFrame sfFrame = null;

	    String realAtlasName = null;
	    String partAtlasName = null;

	    if( atlases.containsKey(atlasName) ){			
	    	realAtlasName = atlasName;
		} else if( CoverOrange.isLowEndDevice ) {
	        // Same part search as spriteForName, but this method does not touch atlasReferences.
	        int i = 0, count = 7;
	        for ( i = 0; i < count; i++ ) {
	            partAtlasName = atlasName + ( i + 1 );
	            if( ZwoptexManager.hasZwoptex(partAtlasName) ) {
	                SpriteFrame sf = ZwoptexManager.getSpriteFrame(partAtlasName, frameName);
	                if( sf != null ) {
	                    sf.autoRelease();
	                    break;
	                }
	            }
	        }
	        
	        if( i< count ) {
	        	realAtlasName = partAtlasName;
	        }
	    }
	    
	    if( realAtlasName != null ) {
	        // Gives the frame its atlas texture and display time before returning it.
	        sfFrame = ZwoptexManager.getSpriteFrame(realAtlasName, frameName);
	        textureAtlas = getTextureAtlas(realAtlasName);
	        
	        sfFrame.setTexture(textureAtlas);
	        
	        sfFrame.setDuration(duration);
	        
	        sfFrame.autoRelease();
	        
	    }


		return sfFrame;
	}

	/**
	 * Unknown names are logged and yield 0, which callers pass on unchanged to the sprite
	 * factories.
	 */
	public int resourceIdFromName( String name ) {
		Integer id = resourceIdMapping.get(name);
		if( id == null ) {
			Log.d("CoverOrange", "Failed to find res id for resource " + name);
			id = 0;
		}

		return id;
	}
	
	public Sprite spriteForName(String fileName) {
		Sprite sprite;
		
		// The suffix test is case-sensitive: only a lowercase ".png" name is made directly from
		// its id, and anything else is wrapped as a JPG texture first.
		if( fileName.endsWith(".png")==true ) {
	        sprite = Sprite.make(resourceIdFromName(fileName));
	        sprite.autoRelease();
	    } else {
	        sprite = Sprite.make(Texture2D.makeJPG(resourceIdFromName(fileName)));
	        sprite.autoRelease();
	    }

		return sprite;
	}

	public SpriteFrame spriteFrameForName(float duration, String fileName) {
		SpriteFrame sfFrame;
		
		// Always treats the file as PNG, whatever its suffix.
		Texture2D tex = Texture2D.makePNG(resourceIdFromName(fileName));
		sfFrame = SpriteFrame.make(duration, tex);
		sfFrame.autoRelease();

		return sfFrame;
	}
}

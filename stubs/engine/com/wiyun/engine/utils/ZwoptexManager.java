// Stand-in for the engine: reads Zwoptex (cocos2d plist) atlases from raw resources, keeping each frame's name and untrimmed size.
package com.wiyun.engine.utils;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.SpriteFrame;
import com.wiyun.engine.opengl.Texture2D;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ZwoptexManager {
	private static final Map<String, Map<String, float[]>> atlases = new ConcurrentHashMap<String, Map<String, float[]>>();
	private static final Pattern NUMBER = Pattern.compile("-?[0-9.]+");

	public static void addZwoptex(String name, int rawResId) {
		Map<String, float[]> sizes = new HashMap<String, float[]>();
		try (InputStream in = Director.getInstance().getContext().getResources().openRawResource(rawResId)) {
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Element dict = first(b.parse(in).getDocumentElement());
			@SuppressWarnings("unchecked")
			Map<String, Object> frames = (Map<String, Object>) ((Map<String, Object>) value(dict)).get("frames");
			for (Map.Entry<String, Object> e : frames.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> f = (Map<String, Object>) e.getValue();
				sizes.put(e.getKey(), size(f));
			}
		} catch (Exception e) {
			throw new IllegalStateException("unreadable atlas " + name, e);
		}
		atlases.put(name, sizes);
	}

	// The untrimmed size: sourceSize (formats 1-2) or spriteSourceSize (3), else the frame rectangle,
	// else the width/height keys of format 0.
	private static float[] size(Map<String, Object> f) {
		for (String key : new String[] { "sourceSize", "spriteSourceSize", "frame", "textureRect" }) {
			if (f.get(key) instanceof String) {
				List<Float> n = new ArrayList<Float>();
				Matcher m = NUMBER.matcher((String) f.get(key));
				while (m.find())
					n.add(Float.parseFloat(m.group()));
				int i = n.size() >= 4 ? 2 : 0;
				return new float[] { n.get(i), n.get(i + 1) };
			}
		}
		Object w = f.containsKey("originalWidth") ? f.get("originalWidth") : f.get("width");
		Object h = f.containsKey("originalHeight") ? f.get("originalHeight") : f.get("height");
		return new float[] { Math.abs(Float.parseFloat((String) w)), Math.abs(Float.parseFloat((String) h)) };
	}

	private static Element first(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				return (Element) c;
		return null;
	}

	// A plist value: dict as a map, true/false as Boolean, anything else as its text.
	private static Object value(Element e) {
		switch (e.getTagName()) {
		case "dict":
			Map<String, Object> map = new HashMap<String, Object>();
			String key = null;
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (!(c instanceof Element))
					continue;
				Element ce = (Element) c;
				if (ce.getTagName().equals("key"))
					key = ce.getTextContent();
				else
					map.put(key, value(ce));
			}
			return map;
		case "true":
			return Boolean.TRUE;
		case "false":
			return Boolean.FALSE;
		default:
			return e.getTextContent().trim();
		}
	}

	public static boolean hasZwoptex(String name) {
		return atlases.containsKey(name);
	}

	// A new frame on each call, or null when the atlas or frame is not there.
	public static SpriteFrame getSpriteFrame(String name, String frameName) {
		Map<String, float[]> a = atlases.get(name);
		float[] s = a == null ? null : a.get(frameName);
		return s == null ? null : new SpriteFrame(frameName, s[0], s[1]);
	}

	/**
	 * The texture argument is ignored in this stub, so the sprite carries only the frame's name
	 * and size, unlike the engine, which builds the sprite on that texture.
	 */
	public static Sprite makeSprite(String name, String frameName, Texture2D tex) {
		SpriteFrame f = getSpriteFrame(name, frameName);
		return f == null ? null : Sprite.make(f);
	}
}

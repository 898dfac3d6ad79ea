// Stand-in for the engine: a texture named by its drawable resource, sized from the PNG or JPEG header; no pixels are loaded.
package com.wiyun.engine.opengl;

import android.content.res.Resources;

import com.wiyun.engine.nodes.Director;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Texture2D {
	private String name = "none";
	private int width, height;

	public static Texture2D makePNG(int drawableResId) {
		return make(drawableResId, true);
	}

	public static Texture2D makeJPG(int drawableResId) {
		return make(drawableResId, false);
	}

	// Id 0 (an unknown name) gives an empty texture.
	private static Texture2D make(int resId, boolean png) {
		Texture2D t = new Texture2D();
		if (resId == 0)
			return t;
		Resources res = Director.getInstance().getContext().getResources();
		t.name = res.getResourceEntryName(resId);
		try (DataInputStream in = new DataInputStream(res.openRawResource(resId))) {
			if (png) {
				in.skipBytes(16);
				t.width = in.readInt();
				t.height = in.readInt();
			} else {
				t.readJpegSize(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("unreadable image " + t.name, e);
		}
		return t;
	}

	// Walks the JPEG segments up to a start-of-frame marker, which holds height and width.
	private void readJpegSize(DataInputStream in) throws IOException {
		in.readUnsignedShort();
		while (true) {
			int marker = in.readUnsignedShort();
			int length = in.readUnsignedShort();
			if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC) {
				in.readUnsignedByte();
				height = in.readUnsignedShort();
				width = in.readUnsignedShort();
				return;
			}
			skip(in, length - 2);
		}
	}

	private static void skip(InputStream in, int n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0)
					throw new IOException("end of image");
				s = 1;
			}
			n -= s;
		}
	}

	public void loadTexture() {
	}

	public String getName() {
		return name;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}

/*
 * Gives the SDK's code its resource ids in two ways. Fixed constants cover the ids and drawables
 * the screens use often, and lookups by name cover everything else. Each lookup reads the public
 * static field of that name from the matching nested class of R, and getString and getDrawable
 * then resolve the id through the context that WiGame.init stored, so init must run before either
 * of them.
 */
package com.wiyun.game;

import android.graphics.drawable.Drawable;

import com.wiyun.engine.R;

/**
 * The SDK's resources by name. The ids are those of R (the app's resource table); texts and
 * drawables come from the context WiGame was set up with.
 */
public class Res {
	/**
	 * Lets callers write Res.id.wy_edit instead of looking the id up by name at run time.
	 */
	public static final class id {
		public static final int wy_button = R.id.wy_button;
		public static final int wy_button2 = R.id.wy_button2;
		public static final int wy_button3 = R.id.wy_button3;
		public static final int wy_button4 = R.id.wy_button4;
		public static final int wy_center_area = R.id.wy_center_area;
		public static final int wy_checkbox = R.id.wy_checkbox;
		public static final int wy_edit = R.id.wy_edit;
		public static final int wy_gallery = R.id.wy_gallery;
		public static final int wy_grid = R.id.wy_grid;
		public static final int wy_image = R.id.wy_image;
		public static final int wy_image2 = R.id.wy_image2;
		public static final int wy_image3 = R.id.wy_image3;
		public static final int wy_image5 = R.id.wy_image5;
		public static final int wy_panel = R.id.wy_panel;
		public static final int wy_panel2 = R.id.wy_panel2;
		public static final int wy_panel3 = R.id.wy_panel3;
		public static final int wy_panel4 = R.id.wy_panel4;
		public static final int wy_progress = R.id.wy_progress;
		public static final int wy_tab = R.id.wy_tab;
		public static final int wy_tab2 = R.id.wy_tab2;
		public static final int wy_tab3 = R.id.wy_tab3;
		public static final int wy_tab_bar = R.id.wy_tab_bar;
		public static final int wy_text = R.id.wy_text;
		public static final int wy_text2 = R.id.wy_text2;
		public static final int wy_text3 = R.id.wy_text3;
		public static final int wy_text4 = R.id.wy_text4;
		public static final int wy_text5 = R.id.wy_text5;
	}

	public static final class drawable {
		public static final int wy_icon_locked = R.drawable.wy_icon_locked;
		public static final int wy_icon_loss = R.drawable.wy_icon_loss;
		public static final int wy_icon_reject = R.drawable.wy_icon_reject;
		public static final int wy_icon_tie = R.drawable.wy_icon_tie;
		public static final int wy_icon_topic = R.drawable.wy_icon_topic;
		public static final int wy_icon_topic_idea = R.drawable.wy_icon_topic_idea;
		public static final int wy_icon_topic_praise = R.drawable.wy_icon_topic_praise;
		public static final int wy_icon_topic_problem = R.drawable.wy_icon_topic_problem;
		public static final int wy_icon_topic_question = R.drawable.wy_icon_topic_question;
		public static final int wy_icon_win = R.drawable.wy_icon_win;
		public static final int wy_separator_style2 = R.drawable.wy_separator_style2;
	}

	/**
	 * Reads the public static int field called name on kind, passing null to getInt because the
	 * field is static. Any failure becomes one IllegalArgumentException, whether the field is
	 * missing, is not an int or cannot be accessed. For example, find(R.layout.class, "x") with no
	 * such layout throws "no resource layout/x".
	 */
	private static int find(Class<?> kind, String name) {
		try {
			return kind.getField(name).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("no resource " + kind.getSimpleName() + "/" + name);
		}
	}

	public static int getViewId(String name) {
		return find(R.id.class, name);
	}

	public static int getLayoutResId(String name) {
		return find(R.layout.class, name);
	}

	public static int getStringId(String name) {
		return find(R.string.class, name);
	}

	public static int getDrawableId(String name) {
		return find(R.drawable.class, name);
	}

	/**
	 * Uses the context that WiGame.init set, so calling this before init fails with a
	 * NullPointerException.
	 */
	public static String getString(String name) {
		return WiGame.getContext().getString(getStringId(name));
	}

	/**
	 * Like getString, this needs WiGame.init to have run first.
	 */
	public static Drawable getDrawable(String name) {
		return WiGame.getContext().getResources().getDrawable(getDrawableId(name));
	}
}

package com.ixleren.coverorange;

import com.wiyun.engine.sound.AudioManager;
import com.wiyun.engine.utils.PrefUtil;

/**
 * Plays the game's effects and background music while each is enabled; the two switches are kept
 * in the preferences, so they last across launches.
 */
public class SoundManager {
	static final String PREF_SOUND = "Sound.Enable";
	static final String PREF_MUSIC = "Music.Enable";

	/**
	 * One shared instance; the switches live in the preferences, not here.
	 */
	private static final SoundManager instance = new SoundManager();

	// The music asked for last and not stopped since, 0 when none; switching music on resumes it.
	private volatile int music;

	public static SoundManager getInstance() {
		return instance;
	}

	public boolean isSoundEnable() {
		// Both switches default to enabled until first set.
		return PrefUtil.getBoolPref(PREF_SOUND, true);
	}

	public boolean isMusicEnable() {
		return PrefUtil.getBoolPref(PREF_MUSIC, true);
	}

	public void setSoundEnable(boolean enable) {
		PrefUtil.setBoolPref(PREF_SOUND, enable);
	}

	public void setMusicEnable(boolean enable) {
		PrefUtil.setBoolPref(PREF_MUSIC, enable);
		// Switching on with no music asked for, or switching off, stops the music; the requested
		// track is kept either way.
		if (enable && music != 0)
			AudioManager.playBackgroundMusic(music);
		else
			AudioManager.stopBackgroundMusic();
	}

	public void playButtonClick() {
		playEffect(R.raw.button);
	}

	public void playEffect(int rawResId) {
		if (isSoundEnable())
			AudioManager.playEffect(rawResId);
	}

	public void playBackgroundMusic(int rawResId) {
		// Remembered even while music is off, so a later switch-on starts it.
		music = rawResId;
		if (isMusicEnable())
			AudioManager.playBackgroundMusic(rawResId);
	}

	public void stopBackgroundMusic() {
		music = 0;
		// Clears the request, so switching music on afterwards plays nothing.
		AudioManager.stopBackgroundMusic();
	}
}

// Stand-in for the engine's audio: effects go to AudioEngine's SoundPool; background music is accepted but not played.
package com.wiyun.engine.sound;

public class AudioManager {
	private static AudioEngine engine;

	private static synchronized AudioEngine engine() {
		if (engine == null)
			engine = new AudioEngine();
		return engine;
	}

	public static void playEffect(int resId) {
		engine().playEffect(resId);
	}

	public static void removeAllEffects() {
		if (engine != null)
			engine.removeAllEffects();
	}

	public static void playBackgroundMusic(int resId) {
	}

	public static void stopBackgroundMusic() {
	}
}

/*
 * Streams mixed PCM from a native mixer into an AudioTrack and plays short effects through a
 * SoundPool. The constructor starts a feeder thread that sleeps on playSignal. setConfig must
 * create the track before setNeedsPlay starts it and writes the first chunk. Each periodic
 * position notification wakes the feeder, which writes the next chunk, until the mixer runs dry
 * and does not ask for a repeat. Each effect is loaded once per path or resource id, and the
 * stream of its last play is kept so it can be stopped.
 */
package com.wiyun.engine.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;

import com.wiyun.engine.nodes.Director;

import java.util.HashMap;

public class AudioEngine implements Runnable, android.media.AudioTrack.OnPlaybackPositionUpdateListener {

    private AudioTrack audioOutput = null;
    private byte[] buffer;
    private boolean isPlaying = false;
    private Object playSignal = new Object();

    static {
        System.loadLibrary("wisound");
    }

    public AudioEngine() {
        configSoundPool(10, 5);
        new Thread(this).start();

    }

    /**
     * Only the first call has any effect. The buffer is the larger of bufferSize and the platform
     * minimum: a minimum of 4096 and a bufferSize of 8192 give 8192 bytes. A channelCount of 2
     * means stereo, and any other value means mono.
     */
    public void setConfig(int bufferSize, int sampleRates, int channelCount) {
        if (audioOutput == null) {
            int minBuffer = AudioTrack.getMinBufferSize(sampleRates,
                    channelCount == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                            : AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            buffer = new byte[minBuffer > bufferSize ? minBuffer : bufferSize];
            audioOutput = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRates,
                    channelCount == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                            : AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buffer.length,
                    AudioTrack.MODE_STREAM);
            // The period is counted in frames, so an 8192-byte buffer asks for a callback every
            // 1024 frames.
            audioOutput.setPositionNotificationPeriod(buffer.length/8);
        }
    }

    /**
     * Does nothing until setConfig has run. The first call registers this object as listener,
     * starts the track and writes one chunk directly; later calls only wake the feeder thread.
     */
    public void setNeedsPlay() {
        if (audioOutput != null) {
            if (!isPlaying) {
                audioOutput.setPlaybackPositionUpdateListener(this);
                audioOutput.play();
                readAndPlay();
                isPlaying = true;
            } else {
                synchronized (playSignal) {
                    playSignal.notify();
                }
            }
        }
    }

    public void stopPlay() {
        if (audioOutput != null) {
            // Removing the listener first keeps notifications from waking the feeder, and clearing
            // isPlaying makes the next setNeedsPlay restart the track.
            audioOutput.setPlaybackPositionUpdateListener(null);
            audioOutput.stop();
            isPlaying = false;
        }
    }

    public void signalPlay() {
        synchronized (playSignal) {
            playSignal.notify();
        }
    }

    public void readAndPlay() {
        // Locked on this so that the feeder thread and a direct call never fill or write the
        // shared buffer at the same time.
        synchronized (this) {
            int readSize = nativeReadMixAudio(buffer, buffer.length);
            if (readSize > 0) {
                audioOutput.write(buffer, 0, readSize);
            } else {
                if (!nativeRequireRepeat()) {
                    stopPlay();
                } else {
                    setNeedsPlay();
                }
            }
        }
    }

    public void run() {
        while (true) {
            // readAndPlay runs while the playSignal lock is held, so signalPlay blocks until the
            // chunk has been written. An interrupt ends the thread.
            synchronized (playSignal) {
                boolean interupted = false;
                try {
                    playSignal.wait();
                } catch (InterruptedException e) {
                    interupted = true;
                }
                if (interupted) break;
                readAndPlay();
            }
        }
    }

    // Native --------------
    private native int nativeReadMixAudio(byte[] buffer, int length);
    private native boolean nativeRequireRepeat();

    public void onMarkerReached(AudioTrack track) {
    
    }

    public void onPeriodicNotification(AudioTrack track) {
        signalPlay();
    }

    private SoundPool                  soundPool;
    
    /**
     * Both sample maps give SoundPool sample ids. The stream maps, keyed the same way, hold the
     * stream id of each effect's last play.
     */
    private HashMap<String, Integer>   samplesByPath;
    private HashMap<Integer, Integer>  samplesByResId;
    private HashMap<String, Integer>   streamsByPath;
    private HashMap<Integer, Integer>  streamsByResId;
    
    public void configSoundPool(int maxStreams, int srcQuality){
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, srcQuality);
        samplesByPath = new HashMap<String, Integer>();
        samplesByResId = new HashMap<Integer, Integer>();
        streamsByPath = new HashMap<String, Integer>();
        streamsByResId = new HashMap<Integer, Integer>();
    }
    
    /**
     * The sample is loaded on first use and cached. The play uses full volume on both sides,
     * priority 0, no loop and normal rate, and its stream id replaces the previous one for this
     * key.
     */
    public void playEffect(int resId){
        int sampleId;
        if(samplesByResId.containsKey(resId) == false){
            sampleId = soundPool.load(Director.getInstance().getContext(), resId, 0);
            samplesByResId.put(resId, sampleId);
        }
        
        sampleId = samplesByResId.get(resId);
        streamsByResId.put(resId, soundPool.play(sampleId,1,1,0,0,1));
    }
    
    public void playEffect(String path){
        int sampleId;
        if(samplesByPath.containsKey(path) == false){
            sampleId = soundPool.load(path, 0);
            samplesByPath.put(path, sampleId);
        }
        sampleId = samplesByPath.get(path);
        streamsByPath.put(path, soundPool.play(sampleId,1,1,0,0,1));

    }
    
    /**
     * Does only the loading step of playEffect, so a later play finds the sample already cached.
     */
    public void preloadEffect(int resId){
        int sampleId;
        if(samplesByResId.containsKey(resId) == false){
            sampleId = soundPool.load(Director.getInstance().getContext(), resId, 0);
            samplesByResId.put(resId, sampleId);
        }
    }
    
    public void preloadEffect(String path){
        int sampleId;
        if(samplesByPath.containsKey(path) == false){
            sampleId = soundPool.load(path, 0);
            samplesByPath.put(path, sampleId);
        }
    }
    
    /**
     * Stops only the most recent stream of this effect; an effect that was never played is
     * ignored.
     */
    public void stopEffect(int resId) {
        int streamId;
        if (streamsByResId.containsKey(resId) == true) {
            streamId = streamsByResId.get(resId);
            soundPool.stop(streamId);
        }

    }
    
    public void stopEffect(String path) {
        int streamId;
        if (streamsByPath.containsKey(path) == true) {
            streamId = streamsByPath.get(path);
            soundPool.stop(streamId);
        }
    }
    
    /**
     * Unloads and forgets every cached sample, but leaves the stream maps as they are.
     */
    public void removeAllEffects(){
        for(Integer key: samplesByResId.keySet()){
            soundPool.unload(samplesByResId.get(key));
        }
        for(String key : samplesByPath.keySet()){
            soundPool.unload(samplesByPath.get(key));
        }
        samplesByPath.clear();
        samplesByResId.clear();
    }
}

/*
 * Stand-in for the phone's Nokia UI sound device (com.nokia.mid.sound.Sound), which no
 * package registry serves. It plays nothing: it only keeps the state that GameCanvas
 * reads back, 0 (playing) after play and 1 (stopped) at first and after stop.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}

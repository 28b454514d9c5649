// Stand-in for the Nokia phone's sound API (com.nokia.mid.sound), which no registry serves:
// only what SoundManager calls. It gives no sound output.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] inData, int inType) {
    }

    public void setGain(int inGain) {
    }

    public void play(int inLoops) {
    }

    public void stop() {
    }
}

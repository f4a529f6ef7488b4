// Stand-in for Nokia's UI API class of this name, which no registry serves: there is no phone
// speaker, so a sound keeps its data and whether it was told to play.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

/*
 * Stand-in for the Processing Sound library's SinOsc, which no package registry serves. These
 * machines have no sound device: it keeps the frequency, amplitude and playing state the sketch
 * sets, but produces no audio.
 */
package processing.sound;

import processing.core.PApplet;

public class SinOsc {
    private boolean playing;
    private float freq = 440;
    private float amp = 1;

    public SinOsc(PApplet parent) {
    }

    public void freq(float freq) {
        this.freq = freq;
    }

    public void amp(float amp) {
        this.amp = amp;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

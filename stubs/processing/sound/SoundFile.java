/*
 * Stand-in for the Processing Sound library's SoundFile, which no package registry serves. These
 * machines have no sound device: it opens the named file from the sketch's data folder and keeps
 * the playback state the sketch sets, but produces no audio.
 */
package processing.sound;

import java.io.IOException;
import java.io.InputStream;

import processing.core.PApplet;

public class SoundFile {
    private boolean playing;
    private boolean looping;
    private float amp = 1;
    private float rate = 1;

    public SoundFile(PApplet parent, String path) {
        try (InputStream in = parent.createInput(path)) {
            if (in == null) throw new RuntimeException("Could not open sound file " + path);
        } catch (IOException e) {
            throw new RuntimeException("Could not read sound file " + path, e);
        }
    }

    public void play() {
        playing = true;
        looping = false;
    }

    public void loop() {
        playing = true;
        looping = true;
    }

    public void stop() {
        playing = false;
        looping = false;
    }

    public void pause() {
        playing = false;
    }

    public void amp(float amp) {
        this.amp = amp;
    }

    public void rate(float rate) {
        this.rate = rate;
    }
}

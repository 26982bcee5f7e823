/*
 * Plays one Ogg track at a time through Slick's OpenAL audio classes and restarts it from a loop
 * point when it ends. The first getInstance call creates the single instance and starts a thread
 * that polls forever. While playing is set, that thread waits for the track to finish, then either
 * replays it and seeks to loopPoint or marks playback as over. start, stop and the monitor's
 * restart step share the instance's lock. start stops the current track, which closes its stream,
 * before loading the next one.
 */
package custommusic.gui;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.swing.JSlider;

import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;
import org.newdawn.slick.openal.SoundStore;

public class OggLoop implements Runnable {
    private static OggLoop instance;
    /**
     * Position given to setPosition each time a looping track restarts.
     */
    float loopPoint = 0;
    boolean loop = false;
    // Written by the event thread, read by the monitor thread on every pass
    volatile boolean playing = false;
    Audio oggPlayer = null;
    InputStream dataPointer;
    int length, rate;
    JSlider control = new JSlider(JSlider.HORIZONTAL);
    
    OggLoop() {
        control.setPaintTicks(true);
        control.setEnabled(false);
    }
    
    /**
     * The first call also starts the thread that runs run() for as long as the program runs.
     */
    public static OggLoop getInstance() {
        if (instance == null) {
            instance = new OggLoop();
            Thread t = new Thread(instance);
            t.start();
        }
        return instance;
    }
    
    boolean isPlaying() {
        return playing;
    }
    
    public void run() {
        while (true) {
            if (playing && oggPlayer != null) {
                // Busy-polls without sleeping. A track counts as ended once the player reports
                // that it is not playing.
                if (!oggPlayer.isPlaying()) {
                    // start and stop hold the lock too, so a track they have just stopped or
                    // replaced is looked at again here and not restarted
                    synchronized (this) {
                        if (!playing || oggPlayer.isPlaying()) continue;
                        //restart from the loop point once the track has ended
                        if (loop) {
                            oggPlayer.playAsMusic(1.0f, 1.0f, false);
                            // The track is played again from its start, moved to the loop point,
                            // and then the sound store is polled once.
                            oggPlayer.setPosition(loopPoint);
                            SoundStore.get().poll(0);
                        } else {
                            playing = false;
                            control.setEnabled(false);
                        }
                    }
                }
            }
        }
    }
    
    JSlider getControl() {
        return control;
    }
    
    /**
     * Searches for the furthest position that setPosition accepts by stepping forward in steps of
     * 1000. When a step is rejected and the player has stopped, it steps back and divides the step
     * by 10, and it stops once the step falls to 0.001. For example, if the limit is 2345, it
     * tries 1000 and 2000, 3000 fails and it drops back to 2000, then tries 2100 to 2300, 2400
     * fails, and so on.
     */
    float magicSeek() {
        double precision = 0.001;
        double current = 1000;
        float position = 0;
        while (current > precision) {
            position += current;
            System.out.println(position);
            if (!oggPlayer.setPosition(position))
                if (!oggPlayer.isPlaying()) {
                    position -= current;
                    current /= 10;
                    System.out.println("Current precision: " + current);
                }
        }
        return position;
    }
    
    /**
     * playing is raised last, after loop and loopPoint are set. A load failure leaves it false,
     * because stop has already cleared it.
     */
    synchronized void start(InputStream is, float loopPoint, boolean loop) {
        stop();
        try {
            dataPointer = is;
            oggPlayer = AudioLoader.getAudio("OGG", is);
            oggPlayer.playAsMusic(1.0f, 1.0f, false);
            this.loop = loop;
            this.loopPoint = loopPoint;
            playing = true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e, "OGG Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    synchronized void stop() {
        // Acts only while a track is marked playing. A track that ended without looping has
        // already been marked stopped by the monitor thread.
        if (playing && oggPlayer != null) {
            playing = false;
            oggPlayer.stop();
            control.setEnabled(false);
            try {
                dataPointer.close();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, e, "OGG Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
        }
    }
}

/*
 * Holds one movie's animation and sound settings, filled from JSON through its setters and cloned
 * to make a copy for each scanned code.
 */
package com.dortatra.ar.longduduar.movie;

import java.io.Serializable;

public class Movie implements Serializable, Cloneable {

    private String name;
    private String video;
    /**
     * Extra passes after the first: -1 repeats without end, 0 plays once, 2 plays three times.
     */
    private int videoLoop = 0;

    private String audio;
    /**
     * MovieManager only checks whether this is above zero to turn on sound looping.
     */
    private int audioLoop = 0;

    /**
     * AnimationManager turns this into a timer period of 1000 / fps milliseconds.
     */
    private int fps = 24;
    /**
     * "a" lets the end of the sound stop the animation, "v" lets the end of the animation stop the
     * sound, and any other value links neither.
     */
    private String stopFlag = "";

    private String preAnim = "in";

    /**
     * When true, the drawer is given null after the final pass so the last frame disappears.
     */
    private boolean clearAfterDone = true;
    /**
     * Lets rewind replay the movie once both animation and sound have stopped.
     */
    private boolean allowRewind = true;
    private boolean allowDrag = false;

    public Movie() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public int getVideoLoop() {
        return videoLoop;
    }

    public void setVideoLoop(int videoLoop) {
        this.videoLoop = videoLoop;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public int getAudioLoop() {
        return audioLoop;
    }

    public void setAudioLoop(int audioLoop) {
        this.audioLoop = audioLoop;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public String getStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(String stopFlag) {
        this.stopFlag = stopFlag;
    }

    public String getPreAnim() {
        return preAnim;
    }

    public void setPreAnim(String preAnim) {
        this.preAnim = preAnim;
    }

    public boolean isClearAfterDone() {
        return clearAfterDone;
    }

    public void setClearAfterDone(boolean clearAfterDone) {
        this.clearAfterDone = clearAfterDone;
    }

    public boolean isAllowRewind() {
        return allowRewind;
    }

    public void setAllowRewind(boolean allowRewind) {
        this.allowRewind = allowRewind;
    }

    public boolean isAllowDrag() {
        return allowDrag;
    }

    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    /**
     * Object.clone copies each field, and all of them are primitives or Strings, so the copy can
     * be edited without touching the template. Movie implements Cloneable, so the catch is never
     * reached and the result is never null.
     */
    @Override
    public Movie clone() {
        Movie o = null;
        try {
            o = (Movie) super.clone();
        } catch (CloneNotSupportedException e){
        }
        return o;
    }
}

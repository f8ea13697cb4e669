/*
 * Holds one loaded tale: its TaleInfo plus three lists of page image paths, text blocks and sound
 * paths, which TalesDAO.getTale fills.
 */
package com.meldaro.tales.lib.entities;

import java.util.List;

public class Tale {

    public TaleInfo info;

    /**
     * These stay null until their setters run. The getters return the stored list itself, so a
     * change made by a caller is seen here; AudioPlayer.release clears the sounds list this way.
     */
    private List<String> images;
    private List<String> lines;
    private List<String> sounds;

    public Tale() {
    }

    public Tale(TaleInfo info) {
        this.info = info;
    }

    public TaleInfo getInfo() {
        return info;
    }

    public void setInfo(TaleInfo info) {
        this.info = info;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public List<String> getSounds() {
        return sounds;
    }

    public void setSounds(List<String> sounds) {
        this.sounds = sounds;
    }
}

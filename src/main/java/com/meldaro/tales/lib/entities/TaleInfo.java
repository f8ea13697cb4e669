package com.meldaro.tales.lib.entities;

/**
 * A tale's title and description, the first two lines of its info.txt.
 */
public class TaleInfo {

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

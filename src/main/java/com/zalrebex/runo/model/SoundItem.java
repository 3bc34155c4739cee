package com.zalrebex.runo.model;

/**
 * A row of the notification sound picker: its label and whether it is the current choice.
 */
public class SoundItem {

    private final String name;
    private final boolean selected;

    public SoundItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}

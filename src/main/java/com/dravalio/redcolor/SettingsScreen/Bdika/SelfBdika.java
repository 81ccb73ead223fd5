/*
 * Mutable row of a single-choice list, where click 1 marks the chosen row. The list code clears
 * every row before it sets one row to 1.
 */
package com.dravalio.redcolor.SettingsScreen.Bdika;

/**
 * One row of a pick list: its name, and click 1 when it is the chosen row.
 */
public class SelfBdika {
    private int click;
    private String name;

    public SelfBdika(int click, String name) {
        this.click = click;
        this.name = name;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public String getName() {
        return name;
    }
}

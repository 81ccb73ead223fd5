/*
 * A SelfBdika row for the tone list that adds nothing beyond its type. Click 1 marks the tone that
 * is currently saved.
 */
package com.dravalio.redcolor.SettingsScreen.RintgoneFragment;

import com.dravalio.redcolor.SettingsScreen.Bdika.SelfBdika;

/**
 * One tone of the ringtone list; its index in the list is the choice stored under "rintgone".
 */
public class Rintgone extends SelfBdika {
    public Rintgone(int click, String name) {
        super(click, name);
    }
}

/*
 * Holds one tagging choice: its text and a correctness state.
 */
package com.fennotra.news.view.adapter;

import com.fennotra.news.model.VoxyString;

public class ImageTag {
    /**
     * 0: incomplete
     * 1: incorrect
     * 2: correct
     */
    public int state = 0;
    public VoxyString string;
}

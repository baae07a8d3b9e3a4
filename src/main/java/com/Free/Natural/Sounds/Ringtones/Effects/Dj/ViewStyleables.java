package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

/**
 * The styleables that the custom views read their layout attributes through.
 */
final class ViewStyleables {
    static final class SlidingPanelStyleable {
        // the first attribute is the animation duration
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}

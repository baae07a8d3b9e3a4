package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.media.MediaPlayer;

/**
 * The media player, which tells what its current source lets it do.
 */
class Player extends MediaPlayer {
    /**
     * Only a prepared source of known length can seek: a live stream has none.
     */
    boolean supports(final PlayerCapabilities.PlaybackCapability capability) {
        return capability == PlayerCapabilities.PlaybackCapability.SEEK_TO && getDuration() > 0;
    }
}

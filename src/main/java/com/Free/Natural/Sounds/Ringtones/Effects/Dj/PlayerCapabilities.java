/*
 * Lists the capabilities a player can be asked about through supports(); SEEK_TO is the only one.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

final class PlayerCapabilities {
    enum PlaybackCapability { SEEK_TO }
}

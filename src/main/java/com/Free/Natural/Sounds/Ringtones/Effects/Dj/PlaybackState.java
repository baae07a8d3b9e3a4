/*
 * Four playback states; the soundboard service keeps its current one in its state field.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

enum PlaybackState { Stopped, Preparing, Playing, Paused }

/*
 * Whether the audio service holds audio focus; FocusManager sets it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

enum FocusState { Focused, NoFocus }

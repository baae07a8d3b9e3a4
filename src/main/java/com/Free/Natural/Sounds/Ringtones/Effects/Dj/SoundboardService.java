/*
 * A soundboard playback service built on AudioService that supplies its own action strings and ids
 * and handles audio focus. On API 26 and later it uses a cached AudioFocusRequest; older devices
 * use the stream-based call. Incoming intents are matched by action and dispatched to play, pause,
 * skip, stop, rewind, URL and conditional pause or play commands. Creating the service registers a
 * receiver for audio becoming noisy, which builds a pause intent and sends it back through
 * onStartCommand. When a player has prepared, the state becomes Playing and the notification text
 * is refreshed.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	//API26 SDK
	protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	public final String getActionPlay() 	{ return "com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.PLAY"; }
	@Override
   	public final String getActionPause() 	{ return "com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.PAUSE"; }
	@Override
   	public final String getActionStop() 	{ return "com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.STOP"; }
	@Override
   	public final String getActionSkip() 	{ return "com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.SKIP"; }
	@Override
   	public final String getActionRewind() 	{ return "com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.REWIND"; }
   	
	@Override
   	final int getForegroundId() { return 1; }
	@Override
   	final int getBackgroundId() { return 2; }
   	
   	@Override
	final void requestFocusIfNeeded()
	{
		// AudioFocusRequest exists only from API 26, so older devices request focus by stream type
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Asks only when focus is not already held, so repeated play calls do not stack
			// requests; focusState changes only when the request is granted.
			if (focusState != FocusState.Focused
					&& focusManager != null
					&& focusManager.requestFocus(this.buildAudioFocusRequest()))
			{
				focusState = FocusState.Focused;
			}
		}
		else
		{
			if (focusState != FocusState.Focused
					&& focusManager != null
					&& focusManager.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = FocusState.Focused;
			}		
		}
	}
	
   	@Override
   	final AudioFocusRequest buildAudioFocusRequest()
   	{
   		// Built once and cached, so abandonFocusIfOwned passes the same request object that
   		// requestFocusIfNeeded used.
   		if (audioFocusRequest == null)
		{
	   		// Transient focus that other apps may duck under, with delayed gain accepted; with
	   		// setWillPauseWhenDucked the system does not lower the volume itself, and focusManager
	   		// receives the focus changes to handle.
	   		audioFocusRequest = new AudioFocusRequest
	   			.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
	            .setAudioAttributes(getAudioAttributes())
	            .setAcceptsDelayedFocusGain(true)
	            .setWillPauseWhenDucked(true)
	            .setOnAudioFocusChangeListener(focusManager)
				.build();
		}
		
		return audioFocusRequest;	
   	}
   	
   	@Override
   	final void abandonFocusIfOwned()
	 {
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	   {
			// Releases focus only if this service holds it; the state returns to NoFocus only when
			// the abandon call reports success.
			if (focusState == FocusState.Focused 
					&& focusManager != null
					&& focusManager.abandonFocus(this.buildAudioFocusRequest()))
			{
				focusState = FocusState.NoFocus;
			}
	   }
	   else
	   {
			if (focusState == FocusState.Focused 
					&& focusManager != null 
					&& focusManager.abandonFocus())
			{
				focusState = FocusState.NoFocus;
			}
		}	
	}
	
	@Override
	protected final void onProgress(String title, long amount) {
	}
	
	@Override
	protected final void onPlayStarted() {
	}
		
	@Override
	protected final void onPlayPaused() {
	}
	
	@Override
	protected final void onPlayStopped() {
	}
	
	@Override
	protected final void onPlaySkipped() {
	}
	
	@Override
	protected final void onSourceChanged(String url) {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		try {
			// Registered on the application context, so onDestroy can unregister with that same
			// context; any exception is swallowed so registration problems do not stop the service
			// from starting.
			getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception error) {
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that was never registered throws, which the empty catch
			// absorbs during shutdown.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		} catch (Exception error) {
		}
	}

	// --------------------------------------------------------
	// Events from the Android system or to/from the Activity
	// --------------------------------------------------------

	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// The component class only fills in the intent; it is never sent to the system.
				Intent pauseIntent = new Intent(getActionPause(), null, context, AudioService.class);
				pauseIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calling onStartCommand directly runs this pause through the same dispatch as an
				// external pause command.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public void onPrepared(MediaPlayer player)
	{
		setState(PlaybackState.Playing);
		// Shows the title with a "playing" suffix taken from the string resources.
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}
	
	// --------------------------------------------------------
	// Commands sent to the service
	// --------------------------------------------------------

	 @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is skipped, and an action that matches none of the branches is ignored.
        if (intent != null)
        {
            String action = intent.getAction();

            if (getActionPlay().equals(action))
            {
                play(intent);
            }
            else if (getActionPause().equals(action))
            {
                pause(true);
            }
            else if (getActionSkip().equals(action))
            {
                skip();
            }
            else if (getActionStop().equals(action))
            {
                stop();
            }
            else if (getActionRewind().equals(action))
            {
                rewind();
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

	 @Override
	 public IBinder onBind(Intent intent)
	 {
	        // Each bind returns a new binder that wraps this service, so bound clients can call it
	        // directly.
	        return new LocalBinder<SoundboardService>(this);
	 }
	 
	 @Override
	 final void play(Intent intent) 
	 {
	     // restart the current sound from the beginning when it is already playing
	     if (state == PlaybackState.Playing && player != null && player.supports(PlayerCapabilities.PlaybackCapability.SEEK_TO))
	     {
	         player.seekTo(0);
	     }

	     super.play(intent);
	 }
}

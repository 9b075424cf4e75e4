/*
 * Hosts the Unity player as the full-screen content view and forwards lifecycle, focus,
 * configuration and key events to it. It also exposes public methods for short WAV sound effects
 * and for in-app purchases. Sound effects live in an AudioTrack array sized by initAudio and
 * filled slot by slot by loadAudio from app assets; playAudio, stopAudio and isPlayingAudio then
 * drive them. Purchase calls go straight to an InAppPurchase instance created in onCreate and torn
 * down in onDestroy, whose error dialogs are built by onCreateDialog. getAudioInfo lists device
 * audio from the media store as one delimited string.
 */
package jp.solnodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

import jp.solnodex.InAppPurchase.InAppPurchase;

public class ExtendedUnityPlayerActivity extends Activity {
	
	private UnityPlayer mUnityPlayer;
	/**
	 * Stays null until initAudio runs. loadAudio refuses to work before then, and playAudio,
	 * stopAudio, isPlayingAudio and onDestroy do nothing with the tracks while it is null.
	 */
	AudioTrack[] audioTracks = null;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mUnityPlayer = new UnityPlayer(this);
		// The status bar is hidden unless the player settings set hide_status_bar to false; the
		// default is true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
					);

		// The GLES mode comes from the same settings, defaulting to 1, and is passed to init; the
		// player's view is fetched only after init has run.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		
		// Purchase support is set up after the player view is in place; every purchase method
		// further down forwards to this instance.
		mInAppPurchase = new InAppPurchase();
		mInAppPurchase.Create(this);
		
		return;
	}
	
	protected void onDestroy ()
	{
		super.onDestroy();
		
		// Each loaded track is released before the player quits. Slots left empty by initAudio
		// without a matching loadAudio are skipped.
		if (audioTracks != null)
		{
			for (int i = 0; i < audioTracks.length; i++) {
				if (audioTracks[i] != null)
					audioTracks[i].release();
			}
		}
		mUnityPlayer.quit();
		mInAppPurchase.Destory();
	}
	
	protected void onPause()
	{
		super.onPause();
		
		mUnityPlayer.pause();
		return;
	}
	
	protected void onResume()
	{
		super.onResume();
		
		mUnityPlayer.resume();
		return;
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
		return;
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
	
	public void initAudio(int num) {
		// Allocates num empty slots, so the valid ids for the other audio methods are 0 to num-1.
		audioTracks = new AudioTrack[num];
		return;
	}
	
	public void loadAudio(int id, String path) {
		if (audioTracks == null) {
			Log.e("loadAudio", "Please call initAudio.");
			return;
		}
		
		byte[] wav = null;
		InputStream input = null;
		try {
			// The buffer is sized from available() on the opened asset and read until read returns
			// -1.
			input = getResources().getAssets().open(path);
			wav = new byte[input.available()];
			while (input.read(wav) != -1) {}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reloading an id releases the previous track first, so each slot holds at most one
		// AudioTrack.
		if (audioTracks[id] != null)
			audioTracks[id].release();
		// The data is played as 22050 Hz mono 16-bit PCM in static mode. The 220500-byte buffer
		// holds 110250 frames, which is five seconds at this rate, so the file's sample data must
		// fit within it.
		audioTracks[id] = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, // サンプリング周波数
				AudioFormat.CHANNEL_CONFIGURATION_MONO, // モノラル
				AudioFormat.ENCODING_PCM_16BIT, // 16ビット PCM
				220500, AudioTrack.MODE_STATIC);
		// When playback reaches the marker or period, the listener mutes, pauses and rewinds the
		// track, leaving it ready for playAudio to start again.
		audioTracks[id].setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {
			@Override
			public void onPeriodicNotification(AudioTrack track) {
				if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					track.setStereoVolume(0.0f, 0.0f);
					track.pause();
					track.setPlaybackHeadPosition(0);
				}
			}
			@Override
			public void onMarkerReached(AudioTrack track) {
				if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					track.setStereoVolume(0.0f, 0.0f);
					track.pause();
					track.setPlaybackHeadPosition(0);
				}
			}
		});
		// Skips the first 44 bytes, the size of a canonical WAV header, and writes the rest as raw
		// samples.
		audioTracks[id].write(wav, 44, wav.length - 44);
		// Positions count frames of two bytes each. A 44144-byte file gives 44100 data bytes, or
		// 22050 frames, so the marker and period fire after one second, at the end of the sound.
		audioTracks[id].setNotificationMarkerPosition((wav.length - 44) / 2);
		audioTracks[id].setPositionNotificationPeriod((wav.length - 44) / 2);
		return;
	}
	
	public void playAudio(int id, float volume) {
		if (audioTracks != null)
		{
			// The id must refer to a slot filled by loadAudio. A track that is already playing is
			// restarted from the beginning. Its volume is held at zero until play has begun, then
			// set to the requested level on both channels.
			if (audioTracks[id].getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				audioTracks[id].setStereoVolume(0.0f, 0.0f);
				audioTracks[id].pause();
			}
			audioTracks[id].setPlaybackHeadPosition(0);
			audioTracks[id].setStereoVolume(0.0f, 0.0f);
			audioTracks[id].play();
			audioTracks[id].setStereoVolume(volume, volume);
		}
		
		return;
	}
	
	public void stopAudio() {
		if (audioTracks != null)
		{
			// Every slot is dereferenced here, so all ids must have been loaded. Playing tracks
			// are muted, paused and rewound just as the end-of-sound listener does.
			for (int i = 0; i < audioTracks.length; i++) {
				if (audioTracks[i].getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				{
					audioTracks[i].setStereoVolume(0.0f, 0.0f);
					audioTracks[i].pause();
					audioTracks[i].setPlaybackHeadPosition(0);
				}
			}
		}
		
		return;
	}
	
	public boolean isPlayingAudio(int id) {
		boolean ret = false;
		if (audioTracks != null)
		{
			// -1の場合は何かが再生中か
			if (id < 0)
			{
				// Any negative id, not only -1, asks whether any track is playing; the scan stops
				// at the first one found.
				for (int i = 0; i < audioTracks.length; i++) {
					if (audioTracks[i].getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					{
						ret = true;
						break;
					}
				}
			}
			else
				ret = (audioTracks[id].getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		}
		
		return ret;
	}
	
	public String getAudioInfo() {
		Log.i("Unity Plug-in","getAudioInfo");
		
		// Each media row is appended as title, "|", path, "*", with external storage rows first
		// and internal rows after. Two songs give "T1|P1*T2|P2*".
		String str = "";
		ContentResolver cr = getApplicationContext().getContentResolver();
		if(cr != null){
			Cursor tableCursor = cr.query(Media.EXTERNAL_CONTENT_URI,	// 音楽の外部ストレージのURI
								new String[] { Media.DATA, Media.TITLE },	// 取得カラム
								null,						// WHERE文
								null,						// WHERE文の可変パラメラータ値
								null);						// ソート
			// An empty or null cursor is only logged as a warning, and the internal storage query
			// still runs.
			if (tableCursor != null && tableCursor.getCount() > 0) {
				tableCursor.moveToFirst();
				do {
					str += tableCursor.getString(tableCursor.getColumnIndex(Media.TITLE)) + "|";
				    str += tableCursor.getString(tableCursor.getColumnIndex(Media.DATA)) + "*";
				} while(tableCursor.moveToNext());
				tableCursor.close();
			}
			else
			{
				if (tableCursor != null)
					tableCursor.close();
				Log.w("Unity Plug-in", "null MediaStore.Audio.Media.EXTERNAL_CONTENT_URI");
			}
			
			tableCursor = cr.query(Media.INTERNAL_CONTENT_URI,	// 音楽の内部ストレージのURI
								new String[] { Media.DATA, Media.TITLE },	// 取得カラム
								null,						// WHERE文
								null,						// WHERE文の可変パラメラータ値
								null);						// ソート
			if (tableCursor != null && tableCursor.getCount() > 0) {
				tableCursor.moveToFirst();
				do {
					str += tableCursor.getString(tableCursor.getColumnIndex(Media.TITLE)) + "|";
				    str += tableCursor.getString(tableCursor.getColumnIndex(Media.DATA)) + "*";
				} while(tableCursor.moveToNext());
				tableCursor.close();
			}
			else
			{
				if (tableCursor != null)
					tableCursor.close();
				Log.w("Unity Plug-in", "null MediaStore.Audio.Media.INTERNAL_CONTENT_URI");
			}
		}
		
		// str still refers to the initial literal only when no row was appended, so an empty
		// listing returns null rather than an empty string.
		if (str == "")
		{
			str = null;
		}
		
		return str;
	}
	
	/**
	 * Makes the dialogs that InAppPurchase shows on this activity by their ids.
	 */
	protected Dialog onCreateDialog(int id)
	{
		// Ids other than the three InAppPurchase dialog ids get null, so no dialog is made for
		// them.
		switch (id) {
		case InAppPurchase.DIALOG_CANNOT_CONNECT_ID:
			return createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
		case InAppPurchase.DIALOG_BILLING_NOT_SUPPORTED_ID:
			return createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		case InAppPurchase.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
			return createDialog(R.string.subscriptions_not_supported_title, R.string.subscriptions_not_supported_message);
		}
		return null;
	}
	
	private Dialog createDialog(int titleId, int messageId)
	{
		// Each dialog has one OK button, and its null listener just dismisses the dialog.
		return new AlertDialog.Builder(this).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null).create();
	}
	
	private InAppPurchase mInAppPurchase;
	/**
	 * Each purchase method below only forwards to mInAppPurchase, so none of them may be called
	 * before onCreate has created it.
	 */
	public boolean isAvaliable()
	{
		return mInAppPurchase.isAvaliable();
	}
	
	public boolean isProcessing()
	{
		return mInAppPurchase.isProcessing();
	}
	
	public boolean Buy(String productId)
	{
		return mInAppPurchase.Buy(productId);
	}
	public boolean Request()
    {
        return mInAppPurchase.Request();
    }
    public int GetPurchaseState()
    {
        return mInAppPurchase.GetPurchaseState();
    }
    public int GetResponseCode()
    {
        return mInAppPurchase.GetResponseCode();
    }
    public boolean Restore()
    {
        return mInAppPurchase.Restore();
    }
    public boolean GetRestoreRequest()
    {
        return mInAppPurchase.GetRestoreRequest();
    }
    public int GetRestoreResponseCode()
    {
        // Returns the restore result as an index from the same mapping that GetResponseCode uses.
        return mInAppPurchase.GetRestoreResponeseCode();
    }
    public String SignedData()
    {
    	return mInAppPurchase.SignedData();
    }
}

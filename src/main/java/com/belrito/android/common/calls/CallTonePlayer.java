/*
 * Plays one in-call tone at a time through a MediaPlayer on the voice-call stream, picking a raw
 * resource by tone type. It also builds a looping ringtone player from the system default
 * ringtone, or from a bundled fallback. Each playTone first releases the previous player through
 * stopTone, so the mediaPlayer and toneType fields describe the latest tone. The static ringtone
 * helpers share no state with the instance, and the player they return still needs prepare and
 * start.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.IOException;

import org.belrito.android.calling.R;

/**
 * Class which plays different tones depending on the situation: busy tone,
 * outgoing etc. See the static fields for tone types that can be set.
 */
public class CallTonePlayer {
  private static final String TAG = CallTonePlayer.class.getSimpleName();
  /**
   * Tone type codes passed to playTone and stopTone. As a stopTone argument, NO_TONE matches
   * whatever is playing, and no code 1 is defined.
   */
  public static final int BUSY = 0;
  public static final int NO_TONE = -1;
  public static final int OUTGOING = 2;
  public static final int WAITING = 3;
  public static final int HANDOVER = 4;
  private MediaPlayer mediaPlayer = null;
  private Context context = null;
  /**
   * Type of the most recent playTone. It is not reset when the tone stops, so a later stopTone
   * with that type finds mediaPlayer null and does nothing.
   */
  private int toneType = NO_TONE;

  public CallTonePlayer(Context context) {
    this.context = context;
  }

  /**
   * Busy plays once, while the other three tones loop until stopTone is called.
   */
  public void playBusyTone() {
    playTone(BUSY, false);
  }

  public void playOutgoingTone() {
    playTone(OUTGOING, true);
  }

  public void playWaitingTone() {
    playTone(WAITING, true);
  }

  public void playHandoverTone() {
    playTone(HANDOVER, true);
  }

  private void playTone(int toneType, boolean looping) {
    // Releases any previous player whatever its type, so starting a new tone never leaves two
    // players sounding.
    stopTone(NO_TONE);
    this.toneType = toneType;

    Log.d(TAG, "playTone " + toneType + " " + this);
    mediaPlayer = new MediaPlayer();
    try {
      // The stream type has to be set before prepare to take effect, so these tones follow the
      // in-call volume.
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
      setDataSource(toneType);
      mediaPlayer.setLooping(looping);
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (Exception e) {
      Log.e(Log.getTagClient(getClass()), "", e);
    }
  }

  private void setDataSource(int toneType) throws IOException {
    switch (toneType) {
      case CallTonePlayer.BUSY:
        setDataSourceFromResource(mediaPlayer, R.raw.busy);
        break;
      case CallTonePlayer.OUTGOING:
        setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
        break;
      case CallTonePlayer.WAITING:
        setDataSourceFromResource(mediaPlayer, R.raw.waiting);
        break;
      case CallTonePlayer.HANDOVER:
        setDataSourceFromResource(mediaPlayer, R.raw.reconnecting);
        break;
      // An unknown type sets no data source, so the following prepare throws and playTone logs it.
      default:
        // do nothing
    }
  }

  private void setDataSourceFromResource(MediaPlayer holder, int id) throws IOException {
    // try-with-resources closes the asset descriptor after setDataSource returns, which the player
    // allows once that call has returned.
    try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(id)) {
      holder.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } catch (RuntimeException | IOException e) {
      throw e;
    } catch (Exception e) {
      Log.e(TAG, "Exception in setDataSourceFromResource", e);
    }
  }

  public void stopTone(int toneType) {
    Log.d(TAG, "stopTone " + toneType + " " + this);
    // Example: while OUTGOING plays, stopTone(BUSY) is ignored, but stopTone(OUTGOING) or
    // stopTone(NO_TONE) stops it.
    if (this.toneType == toneType || NO_TONE == toneType) {
      if (mediaPlayer != null) {
        try {
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
          }
          // reset and then release free the native player, and nulling the field lets a repeated
          // stopTone skip this block.
          mediaPlayer.reset();
          mediaPlayer.release();
          mediaPlayer = null;
        } catch (Exception e) {
          Log.e(TAG, "Exception in stopTone", e);
        }
      }
    }
  }

  /**
   * Returns a looping player that is not yet prepared, so the caller must prepare and start it.
   * The system ringtone is tried first, unless the package manager reports the feature tested for
   * isChromebook. If that step is skipped or setDataSource throws, the bundled phone resource is
   * used on the same player.
   */
  public static MediaPlayer getRingToneTypePhone(Context context) {
    MediaPlayer mp = null;

    String ringToneStr = CallTonePlayer.getPhoneRingToneStr(context);
    mp = new MediaPlayer();
    boolean isChromebook =
        context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

    if (!TextUtils.isEmpty(ringToneStr)
        && !isChromebook) {
      Uri ringToneUri = Uri.parse(ringToneStr);
      try {
        mp.setDataSource(context, ringToneUri);
        mp.setLooping(true);
        return mp;
      } catch (Exception e) {
        Log.d(TAG, "no ringtone");
      }
    }

    try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.phone)) {
      mp.setDataSource(
          afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      mp.setLooping(true);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      Log.e(TAG, "Exception in setDataSourceFromResource", e);
    }

    return mp;
  }

  /**
   * Returns the default ringtone URI as text, or null when no source yields a URI or the text is
   * empty.
   */
  public static String getPhoneRingToneStr(Context context) {
    // tries several sources to get a ringtone
    Uri ringToneUri = null;

    try {
      ringToneUri = RingtoneManager.getActualDefaultRingtoneUri(
          context, RingtoneManager.TYPE_RINGTONE);
    } catch (Exception e) {
      // ignore
    }

    // Falls back to the generic default ringtone URI when the actual-default lookup throws or
    // returns null.
    if (ringToneUri == null) {
      try {
        ringToneUri = Settings.System.DEFAULT_RINGTONE_URI;
      } catch (Exception e) {
        // ignore
      }
      if (ringToneUri == null) {
        return null;
      }
    }

    String ringToneStr = ringToneUri.toString();

    if (TextUtils.isEmpty(ringToneStr)) {
      ringToneStr = null;
    }

    return ringToneStr;
  }
}

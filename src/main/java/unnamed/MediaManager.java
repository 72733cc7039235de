/*
 * Static sound and vibration helpers. One SoundPlayer is created on the first sound and reused,
 * and each new sound stops a playing one before it is queued. Sounds are skipped at sound level 0,
 * and vibration needs both a display from setDisplay and vibration switched on in SettingsStore.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaManager {

  private static Display display = null;
  private static SoundPlayer player = null;

  private MediaManager() {}

  public static void setDisplay(Display out) {
    display = out;
  }

  /**
   * Both this and release do nothing before the first sound has created a player.
   */
  public static void stopAll() {
    if (player != null) {
      player.stopPlayer();
    }
  }

  public static synchronized void release() {
    if (player != null) {
      player.requestStop();
    }
  }

  public static void setVolume(int volume, Player player) {
    // Maps sound levels 0 to 3 onto 0 to 100 with integer division, so level 2 gives 66 and level
    // 3 gives 100.
    volume = 100 * volume / 3;
    VolumeControl vc;
    // Nothing happens for a null player or for one without a volume control.
    if (player != null && (vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
      vc.setLevel(volume);
    }
  }

  /**
   * The next sound level of the settings cycle: off, min, mid, max, then off again.
   */
  public static int modeFor(int volume) {
    return (volume + 1) % 4;
  }

  private static void play(Player player) {
    if (SettingsStore.getLevel() == 0) {
      return;
    }
    // The parameter shadows the shared field, so the field is always reached as
    // MediaManager.player.
    if (MediaManager.player != null) {
      if (MediaManager.player.isPlaying()) {
        MediaManager.player.stopPlayer();
      }
    } else {
      // The SoundPlayer is built around the first sound played; later sounds reuse it through
      // queue.
      MediaManager.player = new SoundPlayer(player);
    }
    MediaManager.player.queue(player);
  }

  public static void playTone() {
    play(Assets.getMusic(0));
  }

  public static void playJingle() {
    play(Assets.getMusic(1));
  }

  public static void vibrate() {
    if (display != null && SettingsStore.isVibraOn()) {
      display.vibrate(500);
    }
  }
}

/*
 * Plays one in-memory audio clip at a time through a shared MIDP Player. loadClips reads all clips
 * from the resource /s and must run first, since every other method returns early until loaded is
 * set. playClip restarts the current player for a repeat request and otherwise stops it and builds
 * a new one; stopClip and setVolume act on that shared player and its VolumeControl.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
   /**
    * Indexed by each clip's stored type byte; the entry is appended to "audio/" to form the
    * content type.
    */
   private static String[] mimeTypes = new String[]{"midi", "x-wav", "mpeg", "amr", "amr-wb", "basic", "x-tone-seq", "x-mid", "x-smaf"};
   private static VolumeControl volumeControl;
   private static byte[][] clips;
   private static byte[] clipTypes;

   private static Player player;
   private static int currentClip = -1;
   private static byte volume = 0;
   public static boolean midiEnabled = false;
   public static boolean sampledEnabled = false;
   private static SoundPlayer instance = new SoundPlayer();
   public static boolean loaded = false;

   public static void loadClips() {
      try {
         // Layout: an unsigned count byte, then per clip a type byte, an unsigned 16-bit length
         // and that many bytes; a read failure is swallowed and loaded is still set.
         DataInputStream stream = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/s"));
         int count = stream.readUnsignedByte();
         clips = new byte[count][];
         clipTypes = new byte[count];

         for(int index = 0; index < count; index++) {
            clipTypes[index] = stream.readByte();
            clips[index] = new byte[stream.readUnsignedShort()];
            stream.readFully(clips[index]);
         }

         stream.close();
      } catch (Exception e) {

      }

      loaded = true;
   }

   public static void playClip(int index, int loops) {
      if (!loaded) {
            return;
      }

      // Index -1 replays the current clip, if there is one.
      if (index == -1) {
         index = currentClip;
      }

      // Needs a nonzero volume; midi and x-mid clips also need midiEnabled, and every other type
      // needs sampledEnabled. The == tests work because both sides are the same interned literals
      // from mimeTypes.
      if (index >= 0 && index < clipTypes.length
              && volume != 0
              && (mimeTypes[clipTypes[index]] != "midi" && mimeTypes[clipTypes[index]] != "x-mid" || midiEnabled)
              && (mimeTypes[clipTypes[index]] == "midi" || mimeTypes[clipTypes[index]] == "x-mid" || sampledEnabled)) {
         if (index == currentClip && player != null) {
            try {
               player.realize();
               player.prefetch();
               player.setLoopCount(loops);
               volumeControl.setLevel(volume);
               player.start();
            } catch (Exception e) {

            }

         } else {
            stopClip();
            byte[] data = clips[index];
            String mime = "audio/" + mimeTypes[clipTypes[index]];
            InputStream stream = new ByteArrayInputStream(data, 0, data.length);
            Player newPlayer = null;

            try {
               newPlayer = Manager.createPlayer(stream, mime);
               stream.close();
               newPlayer.realize();
               newPlayer.prefetch();
               newPlayer.addPlayerListener(instance);

               // Busy-waits until the player reports state 300, Player.PREFETCHED.
               while(newPlayer.getState() != 300) {
               }

               newPlayer.setLoopCount(loops);
               volumeControl = (VolumeControl)((Controllable)newPlayer).getControl("VolumeControl");
               volumeControl.setLevel(volume);
               newPlayer.start();
               player = newPlayer;
               currentClip = index;
            } catch (Exception e) {
               // On failure the new player is closed, and player and currentClip keep the null and
               // -1 that stopClip left.
               if (newPlayer != null) {
                  newPlayer.close();
               }
               return;
            }
         }
      }
   }

   public static void stopClip() {
      if (!loaded) {
            return;
      }

      if (currentClip >= 0 && player != null) {
         // Each step has its own try so a failing stop does not skip deallocate or close.
         try {
            player.stop();
         } catch (Exception e) {

         }

         try {
            player.deallocate();
         } catch (Exception e) {

         }

         try {
            player.close();
         } catch (Exception e) {

         }

         player = null;
      }

      currentClip = -1;
   }

   public static void setVolume(int level) {
      if (!loaded) {
            return;
      }

      // Stored even with nothing playing so the next playClip uses it; a level of 0 makes playClip
      // do nothing.
      volume = (byte)level;
      if (volumeControl != null && player != null) {
            volumeControl.setLevel(level);
      }

   }

   public final void playerUpdate(Player source, String event, Object eventData) {
   }
}

/*
 * Plays a MIDI resource through the platform media API, with an optional video display for one
 * chosen player. create registers each instance in a shared static list, which can be capped by
 * maxPlayers. load realizes and prefetches the player on the caller's thread. play and stop move
 * the instance between states 0 (not loaded), 1 (ready), 2 (playing) and -1 (load error), and the
 * player listener keeps that state in step with end-of-media and device loss events. The video
 * size, video control and vibration switch are static and shared by all instances.
 */
package com.norlenor;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class MediaPlayer implements Runnable, PlayerListener {

    private static boolean vibrateEnabled = true;

    /**
     * Registry of all created players; an instance's index here is its track number in error
     * messages and is compared with videoIndex.
     */
    private static Vector /*MediaPlayer*/ players = new Vector();

    /**
     * Index in players of the instance that drives the video display.
     */
    private static int videoIndex = -1;

    private static VideoControl videoControl;

    private static boolean useFullSize = true;

    /**
     * Cached on first video load and reused by all later players.
     */
    private static int sourceHeight = -1;
    private static int sourceWidth = -1;

    /**
     * -1 means no cap on the number of players.
     */
    private static int maxPlayers = -1;

    private byte[] mediaData = null;
    private String mediaType = null;

    // 0 not loaded, 1 ready, 2 playing, -1 load error
    private int state = 0;

    private Player player;

    private long mediaTime = 0L;

    private int loopCount = 1;
    private Exception loadError = null;

    public static void vibrate() {
        if (vibrateEnabled == false) {
            return;
        }
        // Vibrates for 2000 ms unless vibration has been turned off.
        Display.getDisplay(GameApp.midlet).vibrate(2000);
    }


    public static MediaPlayer create() throws Exception {

        MediaPlayer player = new MediaPlayer();
        player.mediaData = ResourceLoader.readDefaultBytes(127);
        player.mediaType = "audio/midi";
        // With no cap, every player is appended; at the cap, the first null slot is reused, and
        // when there is none the call fails.
        if (maxPlayers == -1) {
            players.addElement(player);
        }
        else if (players.size() >= maxPlayers) {
            // reuse a free slot
            boolean isAdded = false;
            for (int i = 0; i < players.size(); i++) {
                if (players.elementAt(i) == null) {
                    players.setElementAt(player, i);
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded) {
                throw new Exception("The media array is full");
            }
        }
        else {
            players.addElement(player);
        }
        return player;
    }

    public final void playerUpdate(final Player parentPlayer, String event, Object eventData) {

        // Events from any other Player are ignored.
        if (parentPlayer == player) {

            try {

                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    mediaTime = 0L;
                    // With a single loop the track ends and returns to ready; with more loops the
                    // player goes on by itself, so the state stays 2.
                    if (loopCount == 1) {
                        state = 1;
                    }
                }
                else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                    // The Player is paused, not stopped through stop(), so state 2 and the
                    // position stay for deviceAvailable to resume from.
                    mediaTime = parentPlayer.getMediaTime();
                    parentPlayer.stop();
                }
                else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
                    if (state == 2) {
                        // Reapplies the stored loop count and position before restarting after the
                        // device returns.
                        parentPlayer.setLoopCount(loopCount);
                        setMediaTime(mediaTime);
                        parentPlayer.start();
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    public final void run() {

        loadError = null;

        try {
            if (mediaData != null) {
                if (player != null) {
                    // Closes any earlier Player so that reloading doesn't leave a second one
                    // holding the device.
                    player.close();
                }
                player = Manager.createPlayer(new ByteArrayInputStream(mediaData), mediaType);
                player.addPlayerListener(this);
                player.realize();
                waitForState(Player.REALIZED);
            }
            else {
                throw new Exception("Unsupported datas");
            }

            // Only the player at videoIndex sets up the shared video control.
            if (players.indexOf(this) == videoIndex) {
                videoControl = (VideoControl) player.getControl("VideoControl");
                if (videoControl != null) {
                    try {
                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, GameApp.canvas);
                    }
                    catch(final Exception e) {
                    }

                    try {
                      videoControl.setDisplayLocation(0,0);
                    }
                    catch(final Exception e) {
                    }

                    // Source size is read only while the cached values are still -1, so the first
                    // video's size is kept for later ones.
                    if (sourceWidth == -1) {
                        sourceWidth = videoControl.getSourceWidth();
                    }
                    if (sourceHeight == -1) {
                        sourceHeight = videoControl.getSourceHeight();
                    }

                    try {
                        videoControl.setDisplaySize(sourceWidth, sourceHeight);
                    }
                    catch(final Exception e) {
                    }

                    try {
                        videoControl.setDisplayFullScreen(false);
                    }
                    catch(final Exception e) {
                    }

                    // Both branches clear the key mapping; only the full-size mode passes the
                    // video size to the canvas.
                    if (useFullSize) {
                        KeyMappingCanvas.mappedKey = 0;
                        KeyMappingCanvas.lastMappedKey = 0;

                        KeyMappingCanvas.videoWidth = sourceWidth;
                        KeyMappingCanvas.videoHeight = sourceHeight;
                    }
                    else {
                        KeyMappingCanvas.mappedKey = 0;
                        KeyMappingCanvas.lastMappedKey = 0;

                        KeyMappingCanvas.videoWidth = 0;
                        KeyMappingCanvas.videoHeight = 0;
                    }

                    GameApp.canvas.repaint();
                    GameApp.canvas.serviceRepaints();
                }
            }

            player.prefetch();
            waitForState(Player.PREFETCHED);
            mediaTime = 0L;
            // Reaching PREFETCHED makes the instance ready to play from the start.
            state = 1;
        }
        catch (Exception e) {
            // Any failure is kept as loadError so that play can rethrow it, and state -1 lets load
            // try again.
            loadError = new Exception("Load error : " + e.getMessage());
            state = -1;
        }
    }


    private void waitForState(int expectedState) throws Exception {

        // Time out in milliseconds
        final long timeout = System.currentTimeMillis() + (4000 * 750);

        while (getPlayerState() != expectedState) {
            // Don't waste to much CPU -> 1 sec.
            try {
              // Polls once per second; an interrupted sleep ends the wait early, and the check
              // below then decides the outcome.
              Thread.sleep(1000);
            }
            catch(final Exception e) {
              break;
            }

            if (System.currentTimeMillis() > timeout) {
                break;
            }
        }

        if (getPlayerState() != expectedState) {
            throw new Exception("Waiting for state - Timeout");
        }
    }


    private int getPlayerState() {
        // Requires player to exist, so it can only be used after run has created it.
        return (player.getState());
    }


    /**
     * Loads media
     */
    public final synchronized void load() {

        // Loads only from not-loaded or failed, so a ready or playing instance is not reloaded;
        // run executes on the caller's thread, not as a new thread.
        if (state == 0 || state == -1) {
            state = 0;
            run();
        }
    }

    /**
     * Plays the some media
     *
     */
    public final synchronized void play() throws Exception {

        // A first play loads on demand.
        if (state == 0) {
            load();
        }

        if (state == -1 && loadError != null) {
            throw loadError;
        }

        // Stopping first resets the position to 0, so a second play restarts the track.
        if (state == 2) {
            stop();
        }

        // After a failed load without a recorded error, or when load did not reach ready, play
        // returns quietly.
        if (state != 1 && state != 3) {
            return;
        }

        try {
            if (players.indexOf(this) == videoIndex && videoControl != null) {
                videoControl.setVisible(useFullSize);
            }
            setLoopCount(loopCount);
            setMediaTime(mediaTime);
            player.start();
            waitForState(Player.STARTED);
            state = 2;
        }
        catch (Exception e) {
            // The message is prefixed with the track index taken from players.
            throw new Exception("[Track " + players.indexOf(this) + "] Play error : " + e.getMessage());
        }
    }


    /**
     * Stops the current playing media
     */
    private synchronized void stop() throws Exception {

        // Calls outside playing do nothing.
        if (state != 2 && state != 3) {
            return;
        }

        // Resets the position so the next play starts at the beginning.
        mediaTime = 0L;

        try {
            player.stop();

            if (players.indexOf(this) == videoIndex && videoControl != null) {
                videoControl.setVisible(false);
            }

            state = 1;
        }
        catch (Exception e) {
            throw new Exception("[Track " + players.indexOf(this) + "] Stop error : " + e.getMessage());
        }
    }

    /**
     * Sets the loop count for a media.
     *
     * @param loopCount loop count
     */
    public final void setLoopCount(int loopCount) throws Exception {

        try {
            // A Player rejects a loop count of 0, so 0 is stored and applied as 1.
            if (loopCount == 0) {
                loopCount = 1;
            }

            this.loopCount = loopCount;

            // The value is always stored for play to apply; it is passed to the Player only when
            // one exists and is not running, since a started Player rejects loop count changes.
            if (state != 2 && state != 0) {
                player.setLoopCount(loopCount);
            }
        }
        catch (Exception e) {
            throw new Exception("[Track " + players.indexOf(this) + "] " + e.getMessage());
        }
    }


    private synchronized void setMediaTime(long time) throws Exception {
        // An unrealized Player rejects setMediaTime, so the call is skipped in that state.
        if (player.getState() != Player.UNREALIZED) {
            player.setMediaTime(time);
        }
    }
}

package com.dravolia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: filled by issue 3. Plays a station's playlist with MediaPlayer. */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public int playerType;

    public PlayerState getState() { return PlayerState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist p) { }
    public void setCacheEnabled(boolean enabled) { }
    public int getPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isActive() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void setRepeatMode(Playlist.RepeatMode m) { }
    public Playlist.PlaylistOrder getPlaylistOrder() { return Playlist.PlaylistOrder.SEQUENTIAL; }
    public void resetPlayer() { }
    public String getPlayAction() { return "com.dravolia.audio.action.PLAY"; }
    public String getPauseAction() { return "com.dravolia.audio.action.PAUSE"; }
    public String getStopAction() { return "com.dravolia.audio.action.STOP"; }
    public String getPreviousAction() { return "com.dravolia.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.dravolia.audio.action.NEXT"; }

    public static void onPlaylistLoaded(Playlist p) { }
    public static void onPlaylistExpanded(Playlist seed) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}

/*
 * Drives a music playlist screen: it shows the tracks in a list, mirrors the playback state of a
 * bound AudioService in the seek bar, time labels and play/pause buttons, and sends user commands
 * to that service as start intents. The playlist comes either straight from resource arrays or,
 * when it is expandable, from Audio38746_PlaylistManager. That manager is asked to load, expand or
 * save through intents and answers through broadcasts registered in onStart. Binding, receivers
 * and cached views are set up in onStart and torn down in onStop, so every call that needs the
 * service copes with it being null. Shuffle and repeat modes are kept in one shared preferences
 * file, while list scroll position is kept in the activity's own preferences.
 */
package com.bellatro.workout_music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio38746 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Last text passed to setTrackTitle; it is saved under "StatusText" so the title line can be
     * restored after the activity is recreated.
     */
    String statusText;

    /**
     * When true, onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * List view state captured in onRestoreInstanceState and applied once in onResume, then
     * cleared so a later resume does not scroll the list back.
     */
    private Parcelable listState;
    /**
     * Refresh action from the current options menu, or null before the menu exists or when the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can show it once the menu item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager; this decides between loading through the manager and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) shows its data; onPrepareDialog fills the dialog
     * only when this is set.
     */
    boolean showingTrackInfo;
    /**
     * Background task fetching metadata for gettingTrackItem; onDestroy cancels it and
     * onPrepareDialog replaces it on each fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; it is saved across recreation so a fetch that was
     * interrupted can be restarted.
     */
    AudioItem gettingTrackItem;
    /**
     * Metadata shown in the track info dialog; each empty or null field hides its heading, line
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
     * dialog shows and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Feature switches for the context menu: an action is offered in onCreateContextMenu and run
     * in onContextItemSelected only while its switch is true.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private TextView timeTotalView;
    private boolean notificationSoundEnabled = true;

    CacheStore playlistLoader;

    /**
     * Added to adapter positions to turn them into playlist indices; this class never assigns it,
     * so with the default 0 a row position equals its playlist index.
     */
    private int listOffset;

    /**
     * Index of this screen in the navigation list; -1 means not yet resolved, and onCreate then
     * asks ActivityNavigationUtil for it.
     */
    int themeId = -1;
    private boolean alarmSoundEnabled = true;
    private boolean ringtoneEnabled = true;

    /**
     * Player type whose ordinal goes into play and start intents; onStart reloads it from
     * PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private boolean activityPaused;

    /**
     * Playlist shown in the list; it may be null until the playlist manager answers, so callers
     * check it before use.
     */
    Playlist playlist;

    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flag shared with the other package classes of this screen; it is not read or written within
     * this class.
     */
    boolean expandingPlaylist = false;
    private CacheRefreshTask preloadTask;
    /**
     * Single reusable toast, so rapid mode toggles replace the shown text instead of queuing a new
     * toast per tap.
     */
    private Toast toast = null;

    /**
     * Bound playback and download services; each is null while no service is attached, and the
     * uses in this class test for null or go through isPlayingCurrentPlaylist first.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    /**
     * Package-level flag shared with other classes of this screen; it is not touched inside this
     * class.
     */
    boolean isActive;
    /**
     * serviceBound and bindingPending together stop onStart and playTrack from binding twice;
     * onStop unbinds when either is set and clears both.
     */
    boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Broadcast receivers registered once each in onStart and unregistered and cleared in onStop,
     * which keeps each registration paired with one unregistration.
     */
    private Audio38746_AudioServiceReceiver audioServiceReceiver;
    private Audio38746_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio38746_SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and kept so
     * onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;


    /**
     * Created while the activity is constructed on the main thread, so tasks posted to it in
     * onPrepareDialog run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Connection objects passed to bindService; audioServiceConnection is also the one given to
     * unbindService in onStop, so it must stay the same instance.
     */
    private ServiceConnection audioServiceConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new Audio38746_CacheServiceConnection(this);


    /**
     * progressRunnable is posted on the seek bar one second later by updateSeekBar whenever the
     * service is playing.
     */
    ProgressHelper progressTicker = new ProgressHelper(new ToggleVisibilityTask(this));

    Runnable progressRunnable = new ProgressUpdater(this);


    /**
     * Builds the "listening to" text for one track, or returns an empty string when nothing can be
     * said. With a title the optional album, artist and year follow in parentheses, separated by
     * commas in that order: title "Run" with album "Gym" only gives "Run (Gym)". A public URI is
     * appended after a space. Without a title only the URI is used, and a null or empty URI yields
     * "", which the last line turns into an empty result rather than a bare format string.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";
        if (trackItem != null) {
            description = trackItem.getTitle();
            if (description != null && description.length() > 0) {
                String album = trackItem.getAlbum();
                String artist = trackItem.getArtist();
                String title = trackItem.getYear();
                // The variable named title holds the year from getYear.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasTitle = (title != null && title.length() > 0);
                if (hasAlbum || hasArtist || hasTitle) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasTitle) {
                            description += ", " + title;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasTitle) {
                            description += ", " + title;
                        }
                    } else if (hasTitle) {
                        description += title;
                    }
                    description += ")";
                }
                if (trackItem.hasPublicUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += trackItem.getUri();
                }

            } else {
                description = trackItem.getUri();
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = trackItem.getUri();
                }
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";

    }


    /**
     * Starts SetRingtoneService for the track at position only after each check passes in turn:
     * external storage mounted, a playlist present, a valid index with an item, not a live stream,
     * and for ringtones a device with a phone radio. Every failed check shows its own toast
     * instead. soundType must be one of the three RingtoneManager types, because ringtoneTypeName
     * throws for anything else when building the toasts.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }
                if (trackItem != null) {
                    if (trackItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isPhone = true;
                        // A missing TelephonyManager counts as a phone; only an explicit
                        // PHONE_TYPE_NONE marks the device as having no phone radio.
                        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            isPhone = false;
                        }
                        if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The folder goes along with the item so the service can locate the
                            // track relative to the playlist folder.
                            intent.putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the playlist manager to load the saved playlist file, with maxAgeMillisecs as the age
     * limit passed along. The answer arrives later as one of the PlaylistManager broadcasts
     * registered in onStart, not as a return value.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.bellatro.workout_music.Audio38746.PlaylistManager.action.LOAD", null, this,
                Audio38746_PlaylistManager.class);
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38746_playlist.json");
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Creates the list adapter on first use and afterwards only swaps in the current playlist, so
     * the adapter instance survives reloads. It then restores the scroll position saved by
     * saveListPosition in the activity's own preferences, defaulting to row 0 with offset 0 when
     * nothing was saved.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                int rowId = R.layout.audio_list_row_audio38746;
                setListAdapter(new PlaylistAdapter(this, playlist, rowId));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }


    // Returns whether a downloaded copy of the given track exists in the cache.
    boolean isFileCached(String uri) {
        // Returns false when the cache service is not bound or the URI is null or empty, without
        // touching the file system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }


    /**
     * Any mode other than SHUFFLE, including an unexpected one, shows the shuffle-off icon.
     */
    void updateShuffleIndicator(PlaylistMode newMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }


    /**
     * Applies mode to both the local playlist and the service's playlist, updates the indicator,
     * and stores mode.name() under PLAYLIST_MODE, which getPlaylistMode later reads back with
     * valueOf. Shuffling reorders the local list before the service list is compared with it. A
     * null or empty preferenceMessage suppresses the toast, which the options menu relies on.
     */
    private void setPlaylistMode(PlaylistMode mode, String preferenceMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder reports that it differs
                // from the just-shuffled local list, so a match is left in the local order.
                boolean needShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatro.workout_music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (preferenceMessage != null && preferenceMessage.length() > 0) {
            showToast(preferenceMessage);
        }
    }


    void updateRepeatIndicator(RepeatMode newMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (newMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }


    /**
     * Same pattern as setPlaylistMode for the repeat mode: service, local playlist, indicator,
     * then the REPEAT_MODE preference that getRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode newMode, String preferenceMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        updateRepeatIndicator(newMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatro.workout_music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (preferenceMessage != null && preferenceMessage.length() > 0) {
            showToast(preferenceMessage);
        }
    }


    /**
     * The toast is created once with empty text and then only retexted, so consecutive messages
     * reuse one toast.
     */
    private void showToast(String preferenceMessage) {
        if (preferenceMessage != null && preferenceMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(preferenceMessage);
                toast.show();
            }
        }
    }


    /**
     * The pause button shows only while the service is playing and its playlist is the one on this
     * screen; playing another playlist still shows play here. Button views are looked up lazily
     * and cached.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                showPauseButton = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Starts playback of the track at position, a playlist index. The adapter must already be set,
     * since its item is read directly. The playlist, with its current index moved, is handed to
     * the service before the play intent is sent, so TRACK_INDEX points into the same list.
     * trackTitleView is cleared so the next updateSeekBar resets the title from the service's
     * now-playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = (AudioItem) getListAdapter().getItem(position);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind and the seek bar waits for
            // the connection; when already bound the seek bar is refreshed at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    // Carries the service's current track and player state over to a newly loaded playlist.
    void syncServicePlaylist(Playlist loadedPlaylist) {
        // Only when the service holds a playlist object other than the local one but
        // isSamePlaylist matches the loaded list is its position carried over; a service playing
        // an unrelated playlist is left untouched by the early return. When the service's index is
        // -1 or no longer points at the current item, the item is looked up in the loaded list by
        // identity and then by URI. Example: the service has index 3, but after a reload the
        // current track sits at 5, so indexOf yields 5. Player state is copied whenever a service
        // playlist exists, and the loaded list always replaces the service's playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).isSameItem(audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = loadedPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(trackItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from failed lookups fails isValidIndex, so the loaded list
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.refresh();
        }
    }


    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }


    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }


    void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }


    /**
     * Stores the text in statusText before touching the view, so the text survives even when the
     * title view is not in the layout.
     */
    final void setTrackTitle(String description) {
        statusText = description;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }


    /**
     * Asks the playlist manager to expand the playlist and save the result to the same file that
     * requestPlaylistLoad reads. The locally built playlist only carries folder, modes and owner;
     * the tracks are described by the resource array ids sent with it. The local variable hides
     * the field, so the shown playlist is unchanged until the manager broadcasts the expanded one.
     * When the builder returns null, the current list is redisplayed and no spinner is shown.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.bellatro.workout_music.Audio38746.PlaylistManager.action.EXPAND", null, this,
                Audio38746_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
                .setFolder("Audio38746/playlist_339043_310920_38746")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        if (playlist != null) {
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38746_track_files);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38746_track_titles);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38746_track_descriptions);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38746_track_types);

            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38746_playlist.json");
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }


    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. The fallback chain through the
     * playlist and the service is reached only when the preferences object is null, because
     * valueOf never returns null and throws on an unknown name.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatro.workout_music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatro.workout_music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String playlistModeName = sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(playlistModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Stores the first visible row and the pixel offset of its top edge, the two values
     * refreshListAdapter passes to setSelectionFromTop. For example, row 12 scrolled 30 pixels
     * above the top is saved as 12 and -30. An empty list has no child, so the offset falls back
     * to 0. The player state name and current track index are stored alongside.
     */
    private void saveListPosition() {
        // save index and top position
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrackIndex);
                }
                editor.commit();
            }
        }
    }


    /**
     * False whenever either the service or the local playlist is missing; otherwise isSamePlaylist
     * decides.
     */
    final boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return result;
    }


    /**
     * Chooses the share text in priority order: the service's now-playing text plus any public URI
     * when the service is prepared, otherwise the description of the local current track, and
     * finally a generic line naming the activity title. The no_track placeholder text is skipped
     * so it is never shared.
     */
    private Intent buildShareIntent() {
        String listeningTo = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, title);
            }
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
                if (trackItem.hasPublicUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += trackItem.getUri();
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                listeningTo = describeTrack(playlist.getCurrentItem());
            }
        }
        // Also reached when the service is prepared but offers neither a title nor a public URI.
        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, ActivityNavigationUtil.getActivityTitle(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return shareIntent;
    }


    /**
     * The refresh item exists only after onCreateOptionsMenu, so an early request is parked in
     * startProgressWhenReady and replayed there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Clears the pending flag too, so a spinner requested before the menu existed does not appear
     * after hiding.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Finds the seek bar again on each call, because onStop clears the reference. It is enabled
     * only when the service plays this screen's playlist. Once the service is prepared, max,
     * progress and both time labels come from the service, with -1 shown as 0 and "0:00". A new
     * seek listener is attached on every call, replacing the previous one.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as left by playTrack or onStop, marks the title as stale,
                    // so it is reset from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressRunnable is posted only while playing, so the ticking starts from
                    // here and from no other place in this class.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio38746_ProgressSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Sends the whole current playlist to the manager to be written to the playlist file; the
     * manager answers with a broadcast.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.bellatro.workout_music.Audio38746.PlaylistManager.action.SAVE", null, this,
                Audio38746_PlaylistManager.class);
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38746_playlist.json");
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        AnalyticsHelper.onBackPressed(this);
        super.onBackPressed();
    }


    /**
     * Dispatches the control bar clicks by view id. Prev and next go to the service only while it
     * plays this playlist; otherwise they just move the local cursor and redraw the list so the
     * highlighted row changes. The shuffle box toggles the mode, and the repeat box cycles OFF,
     * ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets the current playlist before the play intent so the track
                    // index refers to it; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", streamType.ordinal());
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * The item id carries the adapter position that onCreateContextMenu put there, and listOffset
     * turns it back into a playlist index; the group id selects the action. Groups 1 to 4 and 6
     * are the ones that menu adds; the rest are handled here as well, and unknown groups go to the
     * superclass. Every handled group returns true even when a null service, playlist or item
     * makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each
                // only while its feature switch is on.
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    result = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String description = describeTrack(trackItem);
                                // An item with neither title nor URI gives an empty description,
                                // so a generic line naming the activity title is shared instead.
                                if (description.length() == 0) {
                                    String packageInfo = ActivityNavigationUtil.getActivityTitle(this, themeId);
                                    description = getString(R.string.listening_to, packageInfo);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads gettingTrackItem to start the metadata fetch.
                            gettingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Groups 11 and 12 download the track, with and without autoplay. A bound cache
                // service is called directly, otherwise the download goes out as an intent. Live
                // streams and items not marked downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.bellatro.workout_music.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.bellatro.workout_music.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(position);
                    result = true;
                    break;
                case 15:
                    playTrack(position);
                    result = true;
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the playlist the service is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingEntry = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentTrack(position)) {
                                isPlayingEntry = true;
                            }
                        }
                        if (isPlayingEntry) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingEntry = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentTrack(position)) {
                                isPlayingEntry = true;
                            }
                        }
                        if (isPlayingEntry) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                // Rewinds the chosen track. If it is playing, the service seeks to 0 as well; in
                // both cases the cache service's stored progress for that URI is reset to 0 and
                // the list is redrawn, but nothing changes when the track is not playing and no
                // cache service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        AudioService service = audioService;
                        boolean reloadList = false;
                        Playlist servicePlaylist = service.getPlaylist();
                        boolean isPlayingEntry = false;
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentTrack(position)) {
                                isPlayingEntry = true;
                            }
                        }
                        if (isPlayingEntry) {
                            service.refresh();
                            service.setAutoResume(false);
                            service.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            reloadList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            reloadList = true;
                        }
                        if (reloadList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.getUri());
                            } else {
                                Intent intent = new Intent("com.bellatro.workout_music.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }


    /**
     * Builds the UI, restores the track info and menu flags saved by onSaveInstanceState, and then
     * gets the playlist. The playlist manager is consulted only when it is not already busy. An
     * expandable playlist is loaded through the manager, a plain one is built at once from the
     * resource arrays. When the manager is busy, its pending result arrives by broadcast, and only
     * the refresh flag and spinner are set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of overriding it with the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ActivityNavigationUtil.getActivityIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityNavigationUtil.setupActionBar(actionBar, false);
            ActivityNavigationUtil.setupNavigationList(actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio38746_background_image);
        }
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info must be restored if a fetch was in progress or the dialog was showing
            // when the state was saved.
            restoreTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (!Audio38746_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38746_track_types, R.array.Audio38746_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs;
                // A zero age limit is requested when track info is being restored, and a one-day
                // limit otherwise.
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAgeMillisecs = 0L;
                } else {
                    maxAgeMillisecs = TimeUnit.DAYS.toMillis(1);
                }
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio38746/playlist_339043_310920_38746")
                        .addTracks(this, R.array.Audio38746_track_files,
                            R.array.Audio38746_track_titles,
                            R.array.Audio38746_track_descriptions,
                            R.array.Audio38746_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        } else {
            // With saved state the flags already came from the bundle; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio38746_track_types, R.array.Audio38746_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Audio38746_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AnalyticsHelper.onCreate(this);
        AppSetup.init(this);
    }


    /**
     * Each item gets the raw adapter position as its id and the action as its group;
     * onContextItemSelected adds listOffset back. Nothing is added for a missing playlist or an
     * invalid index, and the track info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listIndex = adapterMenuInfo.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem trackItem = playlist.getItem(listIndex);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.getTitle());
                    menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Dialog ids: 0 is the about dialog, 2 the track info dialog filled in onPrepareDialog, 3 the
     * cancellable progress dialog shown while metadata loads. Any other id falls back to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        boolean handled = false;
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                handled = true;
                break;
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog supplies the container; the
                // reference is kept in trackInfoView for later lookups.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OnClickResetListener(this))
                    .setOnCancelListener(new OnCancelResetListener(this))
                    .create();
                handled = true;
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelLoadListener(this));
                handled = true;
            }
            break;
        }
        if (!handled) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * The share intent is built when the menu is created, so it reflects the playback state at
     * that moment. The refresh action stays only when needRefreshAction is set, and a spinner
     * parked in startProgressWhenReady is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
                // Share history goes to its own file name for this action provider.
                actionProvider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = buildShareIntent();
                actionProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Cancels any running metadata task and drops references to the service, the pending track and
     * the background drawables.
     */
    @Override
    protected void onDestroy() {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int listIndex = listOffset + position;
        // A negative index can only come from a negative listOffset, and such rows are ignored.
        if (listIndex >= 0) {
            playTrack(listIndex);
        }
        super.onListItemClick(l, v, position, id);
    }


    /**
     * Menu actions set handled to true unless they should also reach ActivityNavigationUtil and
     * then the superclass. The shuffle items change the mode and still pass the item on, and the
     * repeat items pass it on when there is no playlist. Refresh saves the scroll position before
     * asking for an expansion, so the list can return to the same place when the expanded playlist
     * arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = ActivityNavigationUtil.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Saves the list position on every pause, so refreshListAdapter can restore it after a reload
     * or restart.
     */
    @Override
    protected void onPause() {
        AnalyticsHelper.flush();
        AnalyticsHelper.onPause(this);
        super.onPause();
        saveListPosition();
        activityPaused = false;
    }


    /**
     * For dialog 2, copies the stored metadata into the dialog, showing a placeholder title and
     * hiding each optional section that is empty. For dialog 3, starts the metadata fetch for
     * gettingTrackItem, choosing the task by source: live streams, bundled assets, or other remote
     * tracks. Failures post a fallback or error task to the handler instead of changing dialogs
     * while this callback runs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    TextView txtView;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until after the new text is laid out, when
                            // the saved offset can be reached.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToPositionTask(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    if (trackItem.getType().isLiveStream()) {
                        gettingTrackItem = trackItem;
                        Audio38746 activity = this;
                        StreamMetadataListener callback = new StreamMetadataListener(activity, trackItem);
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(trackItem.getUri());
                    } else {
                        gettingTrackItem = trackItem;
                        Audio38746 activity = this;
                        TrackInfoCallback callback = new TrackInfoCallback(activity, trackItem);
                        // Asset names are resolved under the playlist folder: a URI "a.mp3" in
                        // folder "F" is opened as "F/a.mp3", and an empty or null folder leaves
                        // the name as it is.
                        if (trackItem.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                String nameWithFolder = trackItem.getUri();
                                String folder = (playlist != null) ? playlist.getFolder() : null;
                                if (folder != null && !"".equals(folder)) {
                                    nameWithFolder = folder + "/" + nameWithFolder;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(nameWithFolder);
                                metadataTask.execute(afd);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, trackItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoLoader infoTask = new RemoteTrackInfoLoader(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(trackItem.getUri());
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }


    /**
     * Checks the shuffle and repeat entries from the stored preferences rather than from the
     * playlist, so the menu matches what the indicators show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                boolean shuffleIsOn = getPlaylistMode() != PlaylistMode.SEQUENTIAL;
                if (shuffleIsOn) {
                    MenuItem itemSO = subMenu.findItem(R.id.shuffle_mode_on);
                    if (itemSO != null) {
                        itemSO.setChecked(true);
                    }
                } else {
                    MenuItem itemSO = subMenu.findItem(R.id.shuffle_mode_off);
                    if (itemSO != null) {
                        itemSO.setChecked(true);
                    }
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemSO = subMenu.findItem(itemId);
                if (itemSO != null) {
                    itemSO.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * On return to an expandable playlist, rereads the manager status: an EXPANDED status triggers
     * another expansion and SAVED a load with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AnalyticsHelper.restartSession();
            PlaylistStatus status = Audio38746_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }


    /**
     * Only the list state is read here; onResume applies it once the list has been laid out.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AnalyticsHelper.onResume(this);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainNonConfigurationInstance();
    }


    /**
     * Saves the keys that onCreate reads back. The dialog scroll offset is captured only while the
     * track info dialog is showing; otherwise the last value is not written and onCreate defaults
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Binds to the audio service unless a binding exists or is pending, registers the three
     * receivers once each, and refreshes the seek bar. This work is undone in onStop, so the
     * pairing must be kept when either side changes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this);
        ActivityNavigationUtil.setSelectedItem(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.bellatro.workout_music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", streamType.ordinal());
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatro.workout_music.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio38746_AudioServiceReceiver(this);
            // The null checks on freshly constructed receivers always pass; registration happens
            // once per onStart.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatro.workout_music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio38746_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio38746_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the service, the receivers and the cached views acquired since onStart. A pending
     * bind is unbound too, because bindService already registered the connection.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio38746_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so that updateSeekBar reloads these views and refreshes the title after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AnalyticsHelper.stopSession();
    }


    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }


}

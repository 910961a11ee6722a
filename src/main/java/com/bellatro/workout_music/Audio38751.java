/*
 * Shows a fixed set of bundled tracks as a list and lets the user play, pause, skip, shuffle and
 * repeat them through a bound AudioService, with per-row actions for ringtones, sharing, track
 * info and cached downloads. The playlist is built straight from resource arrays, or, when it can
 * be expanded, a separate playlist manager service loads, expands and saves a JSON copy and
 * reports back by broadcast. onStart binds the audio service and registers three broadcast
 * receivers, and onStop saves the expanded list, unbinds and unregisters them, so the two must
 * stay paired. Shuffle and repeat choices go into a shared preferences file and into both the
 * local playlist and the service's playlist. Track info is fetched in the background while
 * progress dialog 3 is open, then shown in dialog 2 from the trackInfo fields, which survive
 * recreation through the saved-instance bundle.
 */
package com.bellatro.workout_music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

public class Audio38751 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Starts at -1 to mean "not yet resolved"; onCreate fills it from ActivityNavigationUtil, and
     * it then selects the navigation entry and supplies the title used as the share-text fallback.
     */
    int themeId = -1;

    // For display of playlist
    private int listOffset;
    /**
     * Replaced in onStart from PodcastPreferences. Only its ordinal travels in the play and start
     * intents, so the service side depends on the order of PlayerType's constants.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so rapid taps on shuffle or repeat update the message
     * on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;

    // For bound audio service
    AudioService audioService;
    /**
     * serviceBound and bindingInProgress together stop onStart from binding twice. onStop unbinds
     * when either is true and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * The same connection object is passed to every bindService call and to unbindService in
     * onStop; unbinding needs the very instance that was bound.
     */
    private ServiceConnection audioConnection = new Audio38751_AudioServiceConnection(this);
    private Audio38751_AudioServiceReceiver audioServiceReceiver;
    
    // For bound audio cache service
    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new Audio38751_CacheServiceConnection(this);
    
    /**
     * The trackInfo fields hold the metadata shown in dialog 2. onPrepareDialog reads them,
     * onSaveInstanceState stores each one and onCreate restores them, so the dialog can be rebuilt
     * after a rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    // For handling of Application UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists, so
     * onSaveInstanceState can keep it and onCreate can put it back.
     */
    String statusText;
    /**
     * True when the track arrays allow the playlist to be expanded by the playlist manager. It
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both sides of each action: onCreateContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected ignores the matching group when it is cleared.
     * shareMenuEnabled does the same for the action-bar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    // For the show information task
    boolean showingTrackInfo;
    boolean trackInfoEnabled = false;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to pick a loader, and saved under "GettingTrackInfo" so a fetch in progress
     * survives recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu has run, and null again when the refresh action is not
     * offered; showRefreshProgress and hideRefreshProgress check it before use.
     */
    private MenuItem refreshMenuItem;
    private Parcelable listState;
    /**
     * Records that a refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" across
     * recreation.
     */
    private boolean progressPending;
    
    //For the playlist manager
    private boolean needRefreshAction;
    private Audio38751_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio38751_SetRingtoneReceiver setRingtoneReceiver;
    
    // For audio cache service
    boolean hasPendingCache;
    
    // For Playlist management
    Playlist playlist;
    CacheStore playlistLoader;
    
    // For the progress timer
    ProgressHelper progressTimer = new ProgressHelper(new BlinkIndicatorTask(this));
    Runnable seekBarUpdater = new ProgressUpdateTask(this);
    /**
     * This Handler is built while the activity is constructed, so it posts to the main thread.
     * onPrepareDialog uses it to run the metadata reset and error tasks after the dialog setup has
     * finished.
     */
    private final Handler handler = new Handler();
    
    private PendingTask pendingTask;
    
    /**
     * Builds the share text for one item as "Title (Artist, Album, Year) uri", wrapped in the
     * listening_to string. Example: title "Run", an empty artist, album "Mix", no year and no
     * public URI gives "Run (Mix)". An item without a title falls back to its URI alone. When
     * nothing is left the method returns "" unwrapped, so callers can test for length 0 and put in
     * their own fallback.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        
        if (item != null) {
            trackDescription = item.getTitle();
            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only if at least one of the three parts is present, and a
                // comma goes only between parts that are present, so no empty "()" or stray ", "
                // can appear.
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    
                    trackDescription += ")";
                }
                // If the item has a public URL, append it
                if (item.hasPublicUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.getUri();
                }
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    trackDescription = item.getUri();
                } else {
                    trackDescription = "";
                }
            } 
        }
        
        // getString formats trackDescription into the listening_to resource string.
        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
    }
    
    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, and the track is not a live stream. Each failure shows its own long toast. When all
     * pass, the work goes to SetRingtoneService with the item, the playlist folder and the type;
     * its result comes back as a broadcast to setRingtoneReceiver, which onStart registers.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                    	// If setting the ringtone, make sure this is Phone network
                    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    	// A missing TelephonyManager counts as a phone. Only a device that reports
                    	// PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE, so notification
                    	// and alarm sounds can still be set on such devices.
                    	boolean isPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                    	
                    	if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    		Intent setRingtoneIntent = new Intent(Audio38751.this, SetRingtoneService.class);
                    		setRingtoneIntent.putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM", item);
                    		setRingtoneIntent.putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    		setRingtoneIntent.putExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    		startService(setRingtoneIntent);
                    	} else {
                    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    	}
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeLabel throws for any type other than the three RingtoneManager types,
            // and this class only passes those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    
    /*
     * Setup
     */

    /**
     * Load the playlist
     * @param maxAgeMillis The maximum age for the saved list in milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Load the playlist from the PlaylistManager, which fires events to the PlaylistManagerReceiver
        Intent loadPlaylistIntent = new Intent(
        	"com.bellatro.workout_music.Audio38751.PlaylistManager.action.LOAD",
        	null,
    		Audio38751.this,
    		Audio38751_PlaylistManager.class);

        // Specify the location of the saved playlist file
        loadPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38751_playlist.json");

        // Pass on the maximum age of the saved playlist
        loadPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the PlaylistManager
        startService(loadPlaylistIntent);
    }
    
    /**
     * On the first call this creates the PlaylistAdapter; after that it gives the existing adapter
     * the current playlist. It then scrolls to the row and pixel offset that savePlaybackPosition
     * stored, so a refreshed list reopens where the user left it.
     */
    void refreshListView(ListView listView) {
    	if (listView != null) {
    		ListAdapter listAdapter = getListAdapter();
    		if (listAdapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio38751));
    		} else {
    			PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
    			if (playlistAdapter != null) {
        			playlistAdapter.setPlaylist(playlist);
    			}
    		}
            
            // Restore the list position from shared preferences, and set the selection to the saved position
            SharedPreferences playbackPreferences = getPreferences(Context.MODE_PRIVATE);
            if (playbackPreferences !=  null) {
                // With nothing saved, both values default to 0, which means the first row at the
                // top of the list.
                int listIndex = playbackPreferences.getInt("listIndex", 0);
                int listTop = playbackPreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
    	}
    }
    
    /**
     * Any mode other than SHUFFLE shows the "off" drawable.
     */
    void refreshShuffleIndicator(PlaylistMode mode) {
    	ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		switch (mode) {
    		case SHUFFLE:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    			break;
    		case SEQUENTIAL:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		default:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		}
    	}
    }
    
    /**
     * Puts the mode into the local playlist, reshuffling it when SHUFFLE is chosen, then into the
     * service's playlist, refreshes the indicator, saves the mode name and shows the optional
     * toast. The service copy gets the same mode so playback follows the choice even while it
     * holds its own list.
     */
    private void applyShuffleMode(PlaylistMode mode, String toastMessage) {

    	if (playlist != null) {
    		playlist.setPlaylistMode(mode);
	        if (mode == PlaylistMode.SHUFFLE) {
	            playlist.shuffle();
	        }
    	}
    	
        Playlist oldPlaylist = null;
    	if (audioService != null) {
    		oldPlaylist = audioService.getPlaylist();
    	}
    	    	
    	if (oldPlaylist != null) {
    		oldPlaylist.setPlaylistMode(mode);
	        if (mode == PlaylistMode.SHUFFLE) {
	        	// The service's list is reshuffled only when there is no local playlist or
	        	// hasSameOrder reports that its order differs, so a service playlist already in
	        	// the local order is not scrambled again.
	        	if (playlist != null ? !oldPlaylist.hasSameOrder(playlist) : true) {
	        		oldPlaylist.shuffle();
	        	}
    		}
    	}

        refreshShuffleIndicator(mode);

        // Save the playlist mode
        SharedPreferences session = getSharedPreferences("com.bellatro.workout_music.AudioActivity", Context.MODE_PRIVATE);
        if (session != null) {
            SharedPreferences.Editor editor = session.edit();
            if (editor != null) {
            	editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu path passes null, so changing the mode from the options menu shows no toast.
        // The click path passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);    		
        }
    }
    
    /**
     * Unknown modes fall back to the repeat-off drawable, the same as OFF.
     */
    void refreshRepeatIndicator(RepeatMode mode) {
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		switch (mode) {
    		case ONE_TRACK:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
    			break;
    		case ALL_TRACKS:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
    			break;
    		case OFF:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		default:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		}
    	}
    }
    
    /**
     * Unlike shuffle, repeat is set on the service itself and not on the service's playlist, as
     * well as on the local playlist. It is then saved under "REPEAT_MODE" in the shared session
     * file.
     */
    private void applyRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.setRepeatMode(mode);
        }
        refreshRepeatIndicator(mode);
        
        // Save the repeat mode
        SharedPreferences session = getSharedPreferences("com.bellatro.workout_music.AudioActivity", Context.MODE_PRIVATE);
        if (session != null) {
            SharedPreferences.Editor editor = session.edit();
            if (editor != null) {                            	
            	editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);    
        }
    }
    
    /**
     * The Toast is created on first use with empty text and reused after that; null or empty
     * messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    
    /**
     * Shows the pause button only when audio is playing and the service is playing this screen's
     * playlist; in every other case the play button shows. Example: another screen's list is
     * playing, so isPlaying is true but isPlayingPlaylist is false, and play stays visible here.
     * Button views are looked up lazily and cached.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
    	boolean playEnabled = false;

        if (isPlaying) {
            playEnabled = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the given track has been downloaded to the audio cache.
     */
    boolean isCached(String url) {
        // Returns false when the cache service is not bound or the URL is null or empty. Otherwise
        // it checks whether a file exists at the path the cache service maps the URL to.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }
    
    /**
     * Makes the given index current, hands the local playlist to the service, turns off
     * auto-resume and sends a play intent carrying the index. startService runs before
     * bindService, so the service is started on its own and not only held by this activity's
     * binding.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the list adapter, so the adapter has to be set by the time a
        // track is played.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {

        	audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio38751.this, audioService.getClass());
            playIntent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view makes updateSeekBar, which only sets the title while this
            // field is null, write the service's now-playing text for the new track.
            trackTitleView = null;

            // Now bind to the service started by the previous intent
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);            	
            } else {
                updateSeekBar();        	
            }
        }    	
    }

    /**
     * Hands the new playlist to the audio service, keeping the track it was playing current where possible.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not bound or there is no new list. If the service holds
        // a different playlist object, it is swapped only when isSamePlaylist says it is the same
        // playlist, and the track it was on stays current. Example: the old list's index 4 held
        // track X, and in the new list X is at 6, so indexOf returns 6 and 6 becomes current. The
        // player state is copied across as well, before the service gets the new list and is
        // refreshed.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service was playing previously
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // When the old index is -1, getItem is skipped. When the old index no longer
                    // points at the service's current item, that item is looked up in the new
                    // list, first by identity and then by URI.
                    if (currentIndex == -1
                            || !oldPlaylist.getItem(currentIndex).isSameItem(
                                    audioService.getCurrentItem())) {
                        AudioItem otherTrack = audioService.getCurrentItem();
                        if (otherTrack != null) {
                            currentIndex = newPlaylist.indexOf(otherTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(otherTrack.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) is dropped, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Sync the playlist player state
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * view and the seek bar.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String rt = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
                rt = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            rt = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            rt = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return rt;
    }

    void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }
    
    /**
     * statusText is stored before the view lookup, so the text is kept for saved state even when
     * the layout has no title view yet.
     */
    final void setTrackTitle(String newTitle) {
    	this.statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }    	
    }

    /**
     * Expand the Playlist from the track resource arrays.
     */
    final void expandPlaylist() {
        // Start a Playlist manager to expand the playlist
        Intent expandPlaylistIntent = new Intent(
        	"com.bellatro.workout_music.Audio38751.PlaylistManager.action.EXPAND",
        	null,
    		Audio38751.this,
    		Audio38751_PlaylistManager.class);

        // Specify the members of the playlist
        PlaylistBuilder builder = new PlaylistBuilder(this)
                .setFolder("Audio38751/playlist_339043_310920_38751")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName());
        // This playlist carries only the folder, modes and owner. The track contents go to the
        // manager as resource-array ids, and the result comes back as a broadcast to
        // playlistManagerReceiver.
        Playlist playlist = builder.build();
        if (playlist != null) {
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38751_track_files);
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38751_track_titles);
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38751_track_descriptions);
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38751_track_types);

            // Save the playlist we expand
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38751_playlist.json");

            // And save it immediately after expanding it
            expandPlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Start the PlaylistManager
            startService(expandPlaylistIntent);

            // The spinner stays until hideRefreshProgress is called. If the menu does not exist
            // yet, it is shown once the menu is created.
            showRefreshProgress();
        } else {
            // When the builder returns null, the list is redrawn with whatever playlist is
            // current.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	refreshListView(getListView());
        }
    }

    /**
     * Returns the mode stored under "REPEAT_MODE" in the session preferences, which defaults to
     * OFF when no value was saved.
     */
    final RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;
        SharedPreferences session = getSharedPreferences("com.bellatro.workout_music.AudioActivity", Context.MODE_PRIVATE);
        if (session != null) {
        	// valueOf throws IllegalArgumentException if the stored string is not the name of a
        	// RepeatMode constant.
        	repeatMode = RepeatMode.valueOf(session.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
        	if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();            
        	} else {
        		repeatMode = RepeatMode.OFF;
        	}
        }

        return repeatMode;
    }
    
    /**
     * Returns the mode stored under "PLAYLIST_MODE", which defaults to SEQUENTIAL when none was
     * saved; expandPlaylist and onCreate build new playlists with it.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode playlistMode = null;
        SharedPreferences session = getSharedPreferences("com.bellatro.workout_music.AudioActivity", Context.MODE_PRIVATE);
        if (session != null) {
        	playlistMode = PlaylistMode.valueOf(session.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
        	if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();            
        	} else {
        		playlistMode = PlaylistMode.SEQUENTIAL;
        	}
        }

    	return playlistMode;
    }
    
    /**
     * Stores the first visible row and its pixel offset, so refreshListView can restore the exact
     * scroll. Example: row 12 scrolled 30px up saves listIndex 12 and listTop -30. It also records
     * the playlist's player state name and current index. With no child views, the offset is 0.
     */
    private void savePlaybackPosition() {
    	int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        SharedPreferences playbackPreferences = getPreferences(Context.MODE_PRIVATE);
        if (playbackPreferences != null) {            
            SharedPreferences.Editor editor = playbackPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and the service is playing the
     * same playlist, judged by isSamePlaylist and not by object identity.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Picks share text in this order: the service's now-playing text, unless it is the no_track
     * placeholder, plus the current item's public URI; then describeTrack of the local current
     * item; then the activity title. Each level is used only when the one before left the text
     * empty.
     */
    private Intent buildShareIntent() {
    	
    	// Get the current track from the AudioService if possible
    	String trackDescription = "";
    	// The service is used only once its track is prepared; otherwise the local playlist's
    	// current index, when not -1, describes the track.
    	if (audioService != null && audioService.isPrepared()) {

    		String title = audioService.getNowPlayingText();
    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    			trackDescription = getString(R.string.listening_to, title);
    		}

    		AudioItem currentItem = audioService.getCurrentItem();
    		if (currentItem != null && currentItem.hasPublicUri()) {
    			if (trackDescription.length() > 0) {
    				trackDescription += " ";
    			}
    			trackDescription += currentItem.getUri();
    		}
	    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    	trackDescription = describeTrack(playlist.getCurrentItem());
	    }
    	
		if (trackDescription.length() == 0) {
	        trackDescription = getString(R.string.listening_to, ActivityNavigationUtil.getActivityTitle(this, themeId));
		}
    	
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	// Populate the share Intent with the current track or the default summary
    	shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
    	
    	return shareIntent;
    }
    
    /**
     * When the refresh item does not exist yet, the request is kept in progressPending, and
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Clearing the action view puts the normal refresh icon back; progressPending is also cleared
     * so a later menu rebuild does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(null);
        }
        progressPending = false;    	
    }

    /**
     * Looks up the seek bar on every call, because onStop clears the reference. The bar is
     * disabled unless the service is playing this playlist. When a track is prepared, it sets max
     * to the duration and progress to the position, writes both time labels and, while playing,
     * schedules another update a second later. It ends by reattaching the change listener and
     * syncing the play and pause buttons.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Update our max value
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only while the cached view is null, which happens after
                    // playTrackAt or onStop has cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update our progress
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00", and the bar is set to 0
                    // when the position is unknown.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Show the current time
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Show the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeText = TimeFormatter.format(duration);
                        setTotalTimeText(totalTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Let the seek bar update itself every second
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    // If no track is active, assume we're at zero progress
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new Audio38751_SeekBarChangeListener(this));
        
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Save the current playlist.
     */
    final void savePlaylist() {
        // Save the playlist into a json file
        Intent savePlaylistIntent = new Intent(
        	"com.bellatro.workout_music.Audio38751.PlaylistManager.action.SAVE",
        	null,
    		Audio38751.this,
    		Audio38751_PlaylistManager.class);

        // The playlist is saved to the same file name that requestPlaylistLoad and expandPlaylist
        // use, so the next load finds it.
        savePlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38751_playlist.json");
        savePlaylistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);

        // Start the PlaylistManager
        startService(savePlaylistIntent);
    }
    
    
    /*
     * Activity overrides
     */
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    @Override
    public void onBackPressed() {
    	// The back press is reported to AnalyticsHelper before the default handling finishes the
    	// activity.
    	AnalyticsHelper.onBackPressed(this);
    	super.onBackPressed();
    }
    
	@Override
	public void onClick(View view) {
    	// Dispatches the control buttons by view id; all of them are wired to this listener in
    	// onCreate.
    	if (view != null) {
	    	int id = view.getId();
	    	if (id == R.id.play) {
		        if (audioService != null) {
		        	// Play always hands the local playlist to the service first, even if another
		        	// list was playing, so the tap switches playback to this screen. The index
		        	// falls back to 0 without a playlist.
		        	audioService.setPlaylist(playlist);
	                audioService.refresh();
	
	                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio38751.this, audioService.getClass());
	                // Play the current track
	                playIntent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                playIntent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", playerType.ordinal());
	                startService(playIntent);
	            }
	    	} else if (id == R.id.pause) {
		        if (audioService != null) {
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio38751.this, audioService.getClass());
	            	startService(pauseIntent);
		        }
		    } else if (id == R.id.stop) {
		        if (audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio38751.this, audioService.getClass());
	            	startService(stopIntent);
		        }
		    } else if (id == R.id.prev) {
		        // Prev and next go through the service only when it plays this playlist. Otherwise
		        // they just move the local current index and redraw the list to show the new
		        // highlight, with no audio.
		        if (isPlayingPlaylist()) {
	                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio38751.this, audioService.getClass());
	            	startService(prevIntent);
		        } else {
		        	if (playlist != null) {
		        		playlist.previous();
		        		
		                BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
		        	} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        }
		    } else if (id == R.id.next) {
		        if (isPlayingPlaylist()) {
	                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio38751.this, audioService.getClass());
	            	startService(nextIntent);
		        } else {
		        	if (playlist != null) {
		        		playlist.next(TrackAdvanceReason.MANUAL);
		        		
		                BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
		        	} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        }
		    } else if (id == R.id.indicator_shuffle_box) {
	            // Any mode other than SEQUENTIAL counts as on, so the tap switches it to
	            // SEQUENTIAL.
	            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	                applyShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
	            } else {
	                applyShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
	            }
		    } else if (id == R.id.indicator_repeat_box) {
	            RepeatMode currentMode = getRepeatMode();
	            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the
	            // mode and shows its toast.
	            switch (currentMode) {
	            case OFF:
	                applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;
	            case ONE_TRACK:
	                applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
	            case ALL_TRACKS:
	                applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;
	            default:
	                break;
	            }
	     	}
    	}
    }                              


    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        // The item id carries the row position and the group id carries the action, as set in
        // onCreateContextMenu. The id is offset by listOffset to get the playlist index. An id of
        // -1 and any unknown group go to the superclass; every group handled here returns true.
        int index = item.getItemId();
        if (index != -1) {
            index = listOffset + index;
            switch (item.getGroupId()) {
            	case 1:
            		if (ringtoneEnabled) {
                		setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            		}
            		break;
            	case 2:
            		if (notificationEnabled) {
                		setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            		}
            		break;
            	case 3:
            		if (alarmEnabled) {
                		setRingtone(index, RingtoneManager.TYPE_ALARM);
            		}
            		break;
            	case 4:
            		if (shareEnabled) {
                		// The row's own description is shared, with the activity title as fallback
                		// when describeTrack returns "". It opens the send intent directly,
                		// without a chooser.
                		Intent shareIntent = null;
	                	if (playlist != null) {
	    		        	AudioItem audioItem = playlist.getItem(index);
	    		        	if (audioItem != null) {
	    		                String trackDescription = describeTrack(audioItem);
	    		         
	                           	if (trackDescription.length() == 0) {
	    	                        trackDescription = getString(R.string.listening_to, ActivityNavigationUtil.getActivityTitle(this, themeId));
	                           	}

                           		shareIntent = new Intent(Intent.ACTION_SEND);
                           		shareIntent.setType("text/plain");
                           		shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
            		break;
            	case 6:
        			if (playlist != null) {
        				AudioItem audioItem = playlist.getItem(index);
        				if (audioItem != null) {
        					// The item is stored first because onPrepareDialog for dialog 3 reads
        					// trackInfoItem to start the fetch.
        					trackInfoItem = audioItem;
                            showDialog(3);
        				}
        			}
            		break;
            	// Groups 11 and 12 queue a download and differ only in the autoplay flag. With the
            	// cache service bound, the call goes to it directly; otherwise a DOWNLOAD intent
            	// starts the service. Live streams and items that are not downloadable are skipped
            	// without a message.
            	case 11:
            		// Add the track to the download queue and play it when done
            		if (playlist != null) {
            			AudioItem audioItem = playlist.getItem(index);
            			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
            				if (audioCacheService != null) {
            					audioCacheService.startDownload(audioItem.getUri(), false, true);
            				} else {
            					Intent cacheIntent = new Intent(
            						"com.bellatro.workout_music.AudioCache.action.DOWNLOAD",
            						null,
            						this,
            						AudioCacheService.class);
            					cacheIntent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
            					cacheIntent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", true);
            					startService(cacheIntent);
            				}
            			}
            		}
            		break;
            	case 12:
            		// Add the track to the download queue
            		if (playlist != null) {
            			AudioItem audioItem = playlist.getItem(index);
            			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
            				if (audioCacheService != null) {
            					audioCacheService.startDownload(audioItem.getUri(), false, false);
            				} else {
            					Intent cacheIntent = new Intent(
            						"com.bellatro.workout_music.AudioCache.action.DOWNLOAD",
            						null,
            						this,
            						AudioCacheService.class);
            					cacheIntent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
            					cacheIntent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
            					startService(cacheIntent);
            				}
            			}
            		}
            		break;
            	// Cancelling needs a bound cache service. Without one, nothing happens.
            	case 13:
            		// Stop downloading this file
            		if (playlist != null && audioCacheService != null) {
            			AudioItem audioItem = playlist.getItem(index);
            			if (audioItem != null) {
            				audioCacheService.cancelDownload(audioItem.getUri());
            			}
            		}
            		break;
            	// Groups 14 and 15 do the same thing: play the row at once through playTrackAt.
            	case 14:
            		// Play this track immediately
            		playTrackAt(index);
            		break;
            	case 15:
            		playTrackAt(index);
            		break;
            	// Pause and stop act only when this row is the current track of the playlist the
            	// service is playing; taps on other rows are ignored.
            	case 16:
            		// Pause this track
            		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index))) {
                        audioService.refresh();
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    	startService(pauseIntent);
                    }
            		break;
            	case 17:
            		// Stop this track
            		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index))) {
                        audioService.refresh();
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    	startService(stopIntent);
                    }
            		break;
            	// Resets the stored playback progress of the row to 0. When the row is the
            	// service's current track, the service also seeks to the start. The list is
            	// redrawn only when something was reset, so rows showing progress update.
            	case 18:
            		// Reset progress for this track
            		if (audioService != null && playlist != null) {
            			boolean updated = false;
            			// Reset the AudioService if we're playing this track currently
                    	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
    	                            audioService.refresh();
    	                            audioService.setAutoResume(false);
    	                            audioService.seekTo(0);
                    		
    	                            if (audioCacheService != null) {
    	                            	audioCacheService.setProgress(playlist.getTrackUri(index), 0);
    	                            }
    	                            updated = true;
                    		
                    	} else {
                    		if (audioCacheService != null) {
                    			audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                    			updated = true;
                    		}
                    	}
            			if (updated) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
            			}
            		}
            		break;
            	// The cached file is deleted through the bound cache service, or through a DELETE
            	// intent that starts it.
            	case 19:
            		// Delete the downloaded file
                	if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(index);
                		if (audioItem != null) {
		            		if (audioCacheService != null) {
		            			audioCacheService.deleteCachedFile(audioItem.getUri());
		            		} else {
		                        Intent cacheIntent = new Intent(
		                        	"com.bellatro.workout_music.AudioCache.action.DELETE",
		                        	null,
		                        	this,
		                        	AudioCacheService.class);
		                        cacheIntent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
		                        startService(cacheIntent);
		            		}
                		}
                	}
            		break;
            	default:
            		return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the list layout and the controls stub, wires the buttons and navigation,
        // registers the context menu, restores the track-info state, and then either asks the
        // playlist manager for the saved list or builds the list from resources.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root already has, instead of giving it
            // the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View audioControls = musicControls.inflate();
            if (audioControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        // All buttons route to onClick, which tells them apart by view id.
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
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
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

		// Set when the saved state holds an item whose info was still being fetched.
		boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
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
            
            // Retrieve any info we need from the bundle
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // If the PlaylistManager is not loading or expanding, ask it for the saved playlist.
        // The PlaylistManager service fires an event depending on what it finds,
        // so just wait for that event to fire.
        if (!Audio38751_PlaylistManager.isLoadingOrExpanding(this)) {
               	
        	// We know whether or not the playlist can be updated based on the track types array
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio38751_track_types, R.array.Audio38751_track_files);
           	if (playlistExpandable) {

	            // Load the saved file unless it is more than 24 hours old
	            // (the refresh option is shown in the Action Bar)
	            needRefreshAction = true;
	    		// Normally a saved list up to one day old is accepted; while a track-info dialog
	    		// is open or a fetch is pending, 0 is passed instead.
	    		requestPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);

           	} else {
           		// If the playlist cannot be updated,
           		// we build the playlist here and display it immediately
                PlaylistBuilder builder = new PlaylistBuilder(this)
            		    .setFolder("Audio38751/playlist_339043_310920_38751")
            		    .addTracks(this, R.array.Audio38751_track_files, R.array.Audio38751_track_titles, R.array.Audio38751_track_descriptions, R.array.Audio38751_track_types)
            		    .setExpandMode(ExpandMode.AUTOMATIC)
            		    .setPlaylistMode(getPlaylistMode())
            		    .setRepeatMode(getRepeatMode())
            		    .setOwner(getClass().getName());
                playlist = builder.build();
                
                refreshListView(listView);
           	}
        } else {
        	// Without saved state, work out again whether the playlist can be updated
        	if (savedInstanceState == null) {
	           	playlistExpandable = Playlist.isExpandable(this, R.array.Audio38751_track_types, R.array.Audio38751_track_files);
	           	needRefreshAction = playlistExpandable;
        	}
        	// The Playlist is already being loaded or expanded,
        	// so we only update the UI so that it shows it is being refreshed
        	if (Audio38751_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsHelper.onCreate(this);
     	
     	AppSetup.init(this);
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Offers the entries only for a valid playlist index. The row position goes in as the item
        // id and the action as the group id, and onContextItemSelected adds listOffset back. Track
        // info is offered only when the item is not null, and the other entries follow the enable
        // flags.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // The row position is passed as the item ID; the group ID selects the action
        int selectedIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
	    	AudioItem selectedItem = playlist.getItem(selectedIndex);
	    	if (selectedItem != null) {
	    		menu.setHeaderTitle(selectedItem.getTitle());
	    		
	    		// Set the Track Info item
	            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
    
	        // Set the ringtone, notification sound, and alarm sound items
	        if (ringtoneEnabled) {
	            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
        
	        // Share the current item
	        if (shareEnabled) {
	            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	        }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are 0 for about, 2 for showing track info and 3 for the progress shown while
        // fetching. Dialogs are created once and reused, and onPrepareDialog refills them each
        // time they are shown.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2:
                    // The inflated view is kept in a field so onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll position.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    	            builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
		            dialog = builder.create();                
            	break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption and
                // drops the reference, so the dialog stops waiting for it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Make sure to cancel the task when the user cancels us
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built when the menu is created, so it describes the
        // track playing at that moment.
        if (shareMenuEnabled) {
	        // Expose ShareActionProvider in the Action Bar
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
                // The cast needs the share item in the menu resource to declare a
                // ShareActionProvider.
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(buildShareIntent());
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
        // is shown now, and removing the item resets the cached reference to null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and releases the album art drawables, so the destroyed
        // activity does not keep them referenced.
        AnalyticsHelper.onDestroy(this);

        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
	        albumArtView = null;
        }
    }
    
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {

        // Tapping a row plays it at once. Negative indexes are ignored.
        int index = listOffset + position;
        
        if (index >= 0) {
            playTrackAt(index);
        }

        super.onListItemClick(listView, view, position, id);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean didSomething = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio38751.this, audioService.getClass());
                startService(stopIntent);
            }
	        didSomething = true;
	        break;
        case R.id.refresh:
        	// The scroll position is saved before expanding, so refreshListView can restore it
        	// when the expanded list arrives.
        	savePlaybackPosition();
        	expandPlaylist();
	        didSomething = true;
        	break;
        case R.id.share:
        	// Start a chooser to share the current track info
    		startActivity(buildShareIntent());
	        didSomething = true;
	        break;
        // The shuffle items leave didSomething false, so the item is also passed on below.
        case R.id.shuffle_mode_on:
        	applyShuffleMode(PlaylistMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	applyShuffleMode(PlaylistMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	// The repeat items report the tap as handled only when a playlist exists.
        	if (playlist != null) {
            	applyRepeatMode(RepeatMode.OFF, null);
    	        didSomething = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	applyRepeatMode(RepeatMode.ONE_TRACK, null);
    	        didSomething = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	applyRepeatMode(RepeatMode.ALL_TRACKS, null);
    	        didSomething = true;
        	}
        	break;
        case R.id.goto_current_track:
        	if (playlist != null) {
        		AudioService currentService = audioService;
        	}
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            didSomething = true;
        	break;
        default:
            break;
        }

        // Items not handled here are offered to ActivityNavigationUtil and then to the superclass,
        // stopping at the first that returns true.
        return didSomething
        	|| ActivityNavigationUtil.handleMenuItem(this, item) 
            || super.onOptionsItemSelected(item);
    }
    
    
    @Override
    protected void onPause() {
        // Analytics are flushed before the pause is recorded.
        AnalyticsHelper.flush();
        AnalyticsHelper.onPause(this);
    	
        super.onPause();        
                
        // Save our list position
        savePlaybackPosition();  

        // No longer in the process of retaining the instance
        retainingInstance = false;
    }

    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section's heading, divider and text are shown only when its field is
        // non-empty and hidden otherwise; the title falls back to track_has_no_title. For dialog
        // 3, the fetch is started. Fields are refilled on every show because the dialog instance
        // is reused.
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView headingText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (headingText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        headingText.setText(trackInfoTitle);
                    } else {
                        headingText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (descriptionHeading != null) {
	                	descriptionHeading.setVisibility(View.VISIBLE);
	                }
	                if (descriptionLine != null) {
	                	descriptionLine.setVisibility(View.VISIBLE);
	                }
	                if (descriptionText != null) {
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(View.VISIBLE);

	                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
	                        // Posting the scroll task makes it run after the view has been laid
	                        // out, when the text has its final height.
	                        scrollView.post(new Audio38751_ScrollToBottomTask(this, scrollView));
	                    }
	                }
	            } else {
	                if (descriptionHeading != null) {
	                	descriptionHeading.setVisibility(View.GONE);
	                }
	                if (descriptionLine != null) {
	                	descriptionLine.setVisibility(View.GONE);
	                }
	                if (descriptionText != null) {
	                    descriptionText.setVisibility(View.GONE);
	                }
	            }
            }
        	break;
        case 3:
        	// The loader depends on the item: live streams use RemoteTrackInfoTask, bundled assets
        	// use MetadataTask on a file descriptor, and other items use RemoteTrackInfoLoader.
        	// Each task is stored in trackInfoTask so a cancel on the dialog can stop it. A null
        	// item posts the error task.
        	AudioItem trackInfo = trackInfoItem;
        	if (trackInfo != null) {
                if (trackInfo.getType().isLiveStream()) {
                	trackInfoItem = trackInfo;
                	MetadataLoadedCallback listener = new MetadataLoadedCallback(this, trackInfo);
	        		RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					trackInfoTask = task;
                    task.execute(trackInfo.getUri());
                } else {
        			trackInfoItem = trackInfo;
        			Audio38751_TrackInfoLoadedListener listener = new Audio38751_TrackInfoLoadedListener(this, trackInfo);
	        		if (trackInfo.isAsset()) {
	        			MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
	                    try {
	                        String url = trackInfo.getUri();
	                        String folder = (playlist != null) ? playlist.getFolder() : null;
	                        String audioUrl = "";
	                        // Asset paths are relative to the playlist folder. Example: folder "F"
	                        // and URI "a.mp3" open "F/a.mp3"; with no folder, the URI is used as
	                        // is.
	                        if (folder != null && !"".equals(folder)) {
	    	        		 	audioUrl = folder + "/" + url;
	                        } else {
	                        	audioUrl = url;
	                        }
	                        AssetFileDescriptor fd = getAssets().openFd(audioUrl);
	                        task.execute(fd);
	                    } catch (IOException e1) {
	                        e1.printStackTrace();
	                        
	                        // No track info is being fetched any more
	                        trackInfoTask = null;
	                        trackInfoItem = null;
	                        
	                        // Post to the main thread handler to reset the results
	                        if (handler != null) {
	                            handler.post(new Audio38751_ResetMetadataTask(this, trackInfo));
	                        }	                        
	        			}
	        		} else {
	            		RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(listener);
						trackInfoTask = task;
	                    task.execute(trackInfo.getUri());
	        		}
                }
        	} else {
                // Post to the main thread handler to show the error
                if (handler != null) {
                    handler.post(new Audio38751_ShowTrackInfoErrorTask(this));
                }
        	}

        	break;
        	default:
        	break;
        }
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
        // Check off the correct shuffle mode:
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
            	PlaylistMode currentMode = getPlaylistMode();
                MenuItem modeItem = shuffleSubMenu.findItem(currentMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (modeItem != null) {
                	modeItem.setChecked(true);
                }
            }
        }
        
        // Check off the correct repeat mode:
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode currentMode = getRepeatMode();
                int repeatModeResId = 0;
                // Unknown repeat modes check the OFF entry, the same fallback the indicator uses.
                switch (currentMode) {
                case OFF:
                    repeatModeResId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeResId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeResId = R.id.repeat_mode_off;
                }
                
                MenuItem modeItem = repeatSubMenu.findItem(repeatModeResId);
                if (modeItem != null) {
                	modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    protected void onRestart() {
        // Only expandable lists are reloaded. The manager's saved status decides how: EXPANDED
        // expands again, SAVED loads the saved copy up to one day old, and any other status does
        // nothing.
        super.onRestart();

        // Reload the playlist if it can be expanded
        if (playlistExpandable) {
            AnalyticsHelper.restartSession();

            PlaylistStatus status = Audio38751_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
	            // Expand the list again
	            expandPlaylist();            	
            } else if (status == PlaylistStatus.SAVED) {
	            // Load the saved version
	            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    

    /**
     * Restore the list state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The list state is only stored here; onResume applies it once the list is back.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    
    @Override
    protected void onResume() {

        super.onResume();
        
        // Applied once and then cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
            // restore the list state (i.e. where scrolling is at)
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AnalyticsHelper.onResume(this);
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        // Every key written here must match the key onCreate or onRestoreInstanceState reads. The
        // dialog's scroll offset is captured only while the info dialog is showing; otherwise the
        // last stored value is written again.
        super.onSaveInstanceState(savedState);

        // save the state of the list
        listState = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", listState);

        // save the item whose track info is being fetched
        if (trackInfoItem != null) {
        	savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        
        // save any progress meter that was showing
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        
        // Expose the refresh action?
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
  
        // Can the playlist be expanded?
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Set the status text
        savedState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onStart() {

        // Binds the audio service unless a binding already exists or is in progress, then
        // registers the receivers for service, ringtone and playlist-manager broadcasts. The null
        // checks stop a second registration, and onStop clears the fields so the next start
        // registers again.
        super.onStart();

        AnalyticsHelper.onStart(this);

        // Select this screen in the navigation list
        ActivityNavigationUtil.setSelectedItem(getSupportActionBar(), themeId);
        
        // Access the saved active audio player setting
        playerType = PodcastPreferences.getPlayerType(this);
                
        // Bind to our audio service
        if (!serviceBound && !bindingInProgress) {
            // The flag is set before bindService so a quick second onStart, or playTrackAt, does
            // not start another binding.
            bindingInProgress = true;
            Intent audioIntent = new Intent("com.bellatro.workout_music.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }        

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatro.workout_music.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatro.workout_music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio38751_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatro.workout_music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio38751_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio38751_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Update the UI in case we missed any messages sent while we were stopped
        updateSeekBar();
    }
    
    
    @Override
    protected void onStop() {
    	
        super.onStop();

        // The expanded list is saved on stop unless the manager is already saving or expanding it,
        // which would write the same file.
        if (playlistExpandable && !Audio38751_PlaylistManager.isSavingOrExpanding(this)) {
            // (Re-)save the expanded list
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbind from our audio service
        if (serviceBound || bindingInProgress) {
            // Unbinds with the same connection object that was bound, and clears both flags so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        
        // Each receiver is unregistered and nulled, so the null checks in onStart register it
        // again on the next start.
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
        
        // Clearing these cached views makes updateSeekBar and setTrackTitle look them up again
        // after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden so a stopped activity does not come back showing a refresh in
        // progress.
        hideRefreshProgress();
        
        AnalyticsHelper.stopSession();
    }
    
    
    @Override
    protected void onUserLeaveHint() {
        AudioService currentService = audioService;
    }
    
}

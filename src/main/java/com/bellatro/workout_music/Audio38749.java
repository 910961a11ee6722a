/*
 * Shows one bundled set of workout tracks as a list and drives playback by sending intents to a
 * bound audio service. onStart binds the service and registers three broadcast receivers, and
 * onStop unbinds and unregisters them, so the service and receivers are live only between those
 * two calls. An expandable playlist is loaded, expanded and saved by a separate playlist manager
 * service, and its broadcasts later supply the list. A plain playlist is built directly from
 * resource arrays. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * the local playlist and the service's copy, while track info is fetched in the background behind
 * a progress dialog.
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

/**
 * Many fields have package access rather than private, so classes in the same package, such as the
 * connection, receiver, task and listener objects built here with this activity as argument, can
 * reach them.
 */
public class Audio38749 extends SherlockListActivity
implements View.OnClickListener {
	/**
	 * -1 means not yet set; onCreate replaces it with the navigation index, which later selects
	 * the action bar navigation entry and the fallback share title.
	 */
	int themeId = -1;
	/**
	 * Null until supplied from outside the shown methods; every use here checks for null first,
	 * and onDestroy clears it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean playerReady;
	// Player type selected in the preferences.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound and bindRequested together stop onStart from binding twice; bindRequested
	 * becomes true as soon as bindService is called, and onStop unbinds if either flag is set and
	 * then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection audioConnection = new RadioServiceConnection(this); 
	/**
	 * Each of these flags gates both adding a context or options menu entry and acting on its
	 * selection, so turning one off removes the feature in both places.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;
	boolean pendingAutoPlay = false;

	/**
	 * Decides whether the options menu keeps its refresh item; it is set when the playlist is
	 * expandable and kept across recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showProgress runs before the refresh item exists; onCreateOptionsMenu then shows
	 * the spinner once the item has been found.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * Inflated in onCreateDialog for dialog 2 and read later by onPrepareDialog and
	 * onSaveInstanceState; it is null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured on save and restored after the dialog is
	 * laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value means the progress dialog's fetch is
	 * pending, and it is saved as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingTrackInfo;
	boolean showingTrackInfo;
	/**
	 * The running track-info fetch; onDestroy cancels it, and the progress dialog's cancel
	 * listener is given this activity.
	 */
	TrackInfoTask loadTask;

	/**
	 * Null until built in onCreate or supplied after the playlist manager finishes; nearly every
	 * method guards against null.
	 */
	Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Scroll state of the list view, captured in onSaveInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	private Audio38749_CacheRefreshTask downloadTask;
	
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause, so it marks a pause
	 * caused by a configuration change.
	 */
	private boolean configRetained;
	/**
	 * Added to every list position before it is used as a playlist index, so list rows and
	 * playlist entries can be offset from each other.
	 */
	private int listOffset;

	CacheStore playlistTask;
	
	/**
	 * The last text passed to setTrackTitle; it is saved in the instance state and shown again on
	 * recreate.
	 */
	String statusText;
	private TextView trackTitleView;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;

	private Toast toast = null;

	/**
	 * Created on the thread that builds the activity; onPrepareDialog posts error and reset tasks
	 * to it so they run after dialog preparation returns.
	 */
	private final Handler handler = new Handler();
	ProgressHelper spinner =
			new ProgressHelper(new RadioToggleVisibilityTask(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar sees the service playing.
	 */
	Runnable progressUpdater = new RadioProgressUpdater(this);

	private ServiceConnection cacheConnection = new RadioCacheServiceConnection(this); 

	/**
	 * Each receiver is non-null exactly while it is registered; onStart creates and registers it,
	 * and onStop unregisters it and sets it back to null.
	 */
	private Audio38749_AudioServiceReceiver audioServiceReceiver;
	private Audio38749_PlaylistManagerReceiver playlistReceiver;
	private Audio38749_SetRingtoneReceiver ringtoneReceiver;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    // The stub is found only before its first inflation. With NO_ID, the inflated root keeps the
    // id from its own layout, so later lookups of the play, pause and seek views still work.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
    	stub.setInflatedId(View.NO_ID);
        View inflated = stub.inflate();
        if (inflated == null) stub.setVisibility(View.GONE);
    }

    // Initialize UI
    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
    	playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
    	pauseButton.setOnClickListener(this);
    }

    ImageButton btn = (ImageButton)findViewById(R.id.prev);
    if (btn != null) {
    	btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.next);
    if (btn != null) {
    	btn.setOnClickListener(this);
    }

    View indicator = findViewById(R.id.indicator_shuffle_box);
    if (indicator != null) {
    	indicator.setOnClickListener(this);
    }
    indicator = findViewById(R.id.indicator_repeat_box);
    if (indicator != null) {
    	indicator.setOnClickListener(this);
    }
    
    // The navigation index is computed only once; a value already set is kept.
    if (this.themeId == -1) {
    	this.themeId = ActivityNavigationUtil.getActivityIndex(this);
    }
	ActionBar bar = getSupportActionBar();
	if (bar != null) {
		ActivityNavigationUtil.setupActionBar(bar, false);
		ActivityNavigationUtil.setupNavigationList(bar, this.themeId);
	}
	
    // Long-pressing a row opens the menu built in onCreateContextMenu.
    ListView listView = getListView();
    registerForContextMenu(listView);

    backgroundImage = (ImageView)findViewById(R.id.background_image);
    if (backgroundImage != null) {
    	BackgroundImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio38749_background_image);
    }
    View v = findViewById(R.id.background_frosting);
    if (v != null) {
    	v.setBackgroundColor(0x7f333333);
    }

	// On recreation, the track-info fields and flags come back from the keys written in
	// onSaveInstanceState. needLoadTrackInfo is true when a fetch was pending or the info dialog
	// was open.
	boolean needLoadTrackInfo = false;
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		needLoadTrackInfo = (pendingTrackInfo != null) || showingTrackInfo;
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		// Restores the title text; setTrackTitle also caches the title view.
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	
    // When the playlist manager is idle, this activity decides how to get the playlist. If it is
    // busy, the result will arrive later through the playlist receiver registered in onStart.
    if (!Audio38749_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio38749_track_types, R.array.Audio38749_track_files);
    	if (playlistExpandable) {
    		// loadPlaylist takes a maximum age of the saved playlist: 0 forces a fresh load, while
    		// 1000*60*60*24 = 86,400,000 ms accepts a file up to one day old.
    		needRefreshAction = true;
    		// Force a fresh load when track info has to be restored.
    		loadPlaylist(showingTrackInfo || needLoadTrackInfo ? 0 : 1000 * 60 * 60 * 24);
    	}
    	else {
    		// A playlist that needs no expansion is built at once from the four parallel resource
    		// arrays, using the stored shuffle and repeat modes, and is bound to the list straight
    		// away.
    		playlist = new PlaylistBuilder(this)
      		.setFolder("Audio38749/playlist_339043_310920_38749")
    		.addTracks(this,R.array.Audio38749_track_files, R.array.Audio38749_track_titles, R.array.Audio38749_track_descriptions, R.array.Audio38749_track_types)
    		.setExpandMode(ExpandMode.AUTOMATIC)
    		.setPlaylistMode(getPlaylistMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwner(getClass().getName())
    		.build();
    		bindPlaylistAdapter(listView);
    	}
    }
    else {
		// On a fresh start the expandable flag is computed from the resources. On recreation the
		// saved flag is kept, and the spinner shows while expansion is still running.
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio38749_track_types, R.array.Audio38749_track_files);
			needRefreshAction = playlistExpandable;
		}
        if (Audio38749_PlaylistManager.isExpanding(this)) showProgress();
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AnalyticsHelper.onCreate(this);

    AppSetup.init(this);
}

@Override
public void onCreateContextMenu(ContextMenu menu, View v,
                                ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    // Turns the row position into a playlist index. If there is no playlist or the index is
    // invalid, the menu is left empty after the superclass call.
    int selectedIndex = info.position + listOffset;
    if (playlist == null || !playlist.isValidIndex(selectedIndex)) return;
    AudioItem selected = playlist.getItem(selectedIndex);
	if (selected != null) {
    	menu.setHeaderTitle(selected.getTitle());
		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected turns back into an index. For example, with offset 0,
		// long-pressing row 3 and choosing the ringtone entry gives group 1 and id 3, which leads
		// to setAsSound(3, TYPE_RINGTONE).
		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	}
    else {
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled) {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
	    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
	    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareContextEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    }
}

@Override
public boolean onContextItemSelected(android.view.MenuItem item) {
	int index = item.getItemId();
	// An item id of -1 carries no row position, so it goes straight to the superclass.
	if (index == -1) {
		return super.onContextItemSelected(item);
	}
	int selectedIndex = index + listOffset;
	switch (item.getGroupId()) {
	case 1: // Set as ringtone
		if (ringtoneMenuEnabled) {
			setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case 2: // Set as notification sound
		if (notificationMenuEnabled) {
			setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case 3: // Set as alarm sound
		if (alarmMenuEnabled) {
			setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
		}
		break;
	case 4: // Share
		if (shareContextEnabled) {
			Intent shareIntent = null;
	        if (playlist != null) {
	        	AudioItem audioItem = playlist.getItem(selectedIndex);
	        	if (audioItem != null) {
	        		// describeTrack returns an empty string when the item has neither a title nor
	        		// a uri, and the share text then falls back to the activity title.
	        		String title = describeTrack(audioItem);
	    	    	String toShare =
	    	    			(title.length() > 0) ? title
	    	    			: getString(R.string.listening_to,
	    	    						ActivityNavigationUtil.getActivityTitle(this, themeId));
	    	    	shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	    	shareIntent.setType("text/plain");
	    	    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
	        	}
	        	else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item,
        					Toast.LENGTH_LONG).show();
	        	}
	        }
	        else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        if (shareIntent != null) {
	        	startActivity(shareIntent);
	        }
		}
		break;
		
	case 6: // Track info
		if (playlist != null) {
        	AudioItem audioItem = playlist.getItem(selectedIndex);
            if (audioItem != null) {
            	pendingTrackInfo = audioItem;
            	// Only the progress dialog is shown here; its onPrepareDialog step starts the
            	// actual fetch for pendingTrackInfo.
            	showDialog(3);
            }
		}
		break;
		
	case 11: // Download and play
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(selectedIndex);
            // Downloads apply only to downloadable items that are not live streams. A bound cache
            // service is called directly; otherwise the request goes out as a service intent
            // carrying the uri and the autoplay flag, which is true for download-and-play and
            // false for download-only.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
            	if (audioCacheService != null) {
					audioCacheService.startDownload(audioItem.getUri(), false, true);
            	}
            	else {
    				Intent cacheIntent = new Intent("com.bellatro.workout_music.AudioCache.action.DOWNLOAD",
    												null, Audio38749.this,
    												AudioCacheService.class);
    				cacheIntent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
    				cacheIntent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", true);
    				startService(cacheIntent);
            	}
            }
		}
		break;
	case 12: // Download only
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(selectedIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
            	if (audioCacheService != null) {
					audioCacheService.startDownload(audioItem.getUri(), false, false);
            	}
            	else {
    				Intent cacheIntent = new Intent("com.bellatro.workout_music.AudioCache.action.DOWNLOAD",
    											null, Audio38749.this,
    											AudioCacheService.class);
    				cacheIntent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
    				cacheIntent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
    				startService(cacheIntent);
            	}
            }
		}
		break;
	case 13: // Cancel the download
		// Cancelling needs the bound cache service; without it the selection is consumed and
		// nothing happens.
		if (playlist != null && audioCacheService != null) {
        	AudioItem audioItem = playlist.getItem(selectedIndex);
            if (audioItem != null) audioCacheService.cancelDownload(audioItem.getUri());
		}
		break;
	case 14: // Play track
		playTrackAt(selectedIndex);
		break;
		
	case 15: // Play track
		playTrackAt(selectedIndex);
		break;
		
	case 16: // Pause
		if (audioService != null && playlist != null) {
			// Pause and stop act only when the service holds this same playlist and the chosen row
			// is its current track. Auto-resume is switched off before the intent is sent, so the
			// service is not told to resume later.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(selectedIndex)) {
				audioService.refresh();
            	audioService.setAutoResume(false);
            	Intent startIntent = new Intent(audioService.getPauseAction(), null,
        			        					this, audioService.getClass());
        		startService(startIntent);
			}
		}
		break;
		
	case 17: // Stop
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(selectedIndex)) {
				audioService.refresh();
            	audioService.setAutoResume(false);
            	Intent startIntent = new Intent(audioService.getStopAction(), null,
        			        					this, audioService.getClass());
        		startService(startIntent);
			}
		}
		break;
		
	case 18: // Reset position to the start
		if (audioService != null && playlist != null) {
			boolean changed = false;
			// For the playing track, the service also seeks to 0. For any other track, only the
			// saved progress in the cache service is reset. The adapter is told to redraw in both
			// cases so the row shows the cleared position.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(selectedIndex)) {
				audioService.refresh();
            	audioService.setAutoResume(false);
            	audioService.seekTo(0);
            	if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackUri(selectedIndex), 0);
            	}
            	changed = true;
			}
			else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getTrackUri(selectedIndex), 0);
            	changed = true;
			}
			if (changed) {
	    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    		if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		break;
		
	case 19: // Delete cached file
		if (playlist != null) {
			AudioItem cacheItem = playlist.getItem(selectedIndex);
			if (cacheItem != null) {
				// Deletion goes through the bound cache service when present, or else through a
				// delete intent to the same service.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(cacheItem.getUri());
				}
				else {
					Intent cacheIntent = new Intent("com.bellatro.workout_music.AudioCache.action.DELETE",
    											null, Audio38749.this,
    											AudioCacheService.class);
					cacheIntent.putExtra("com.bellatro.workout_music.extra.FROM_URI", cacheItem.getUri());
					startService(cacheIntent);
				}
			}
		}
		break;
		
	default:
		return super.onContextItemSelected(item);
	}
	// Every handled group reports the selection as consumed, even when a guard skipped the action.
	return true;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share provider receives an intent built now, so its text reflects the track at the time
    // the menu was created; the share item is removed when sharing is disabled.
    if (shareActionEnabled) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
	    	ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
	    	shareActionProvider.setShareHistoryFileName("share_history.xml");
	    	shareActionProvider.setShareIntent(buildShareIntent());
        }
    }
    else {
    	menu.removeItem(R.id.share);
    }
    inflater.inflate(R.menu.default_options_menu, menu);
    // The refresh item is kept only for expandable playlists. Storing it lets showProgress swap in
    // the spinner, and a spinner requested earlier is shown now.
    if (needRefreshAction) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (progressPending) {
	        showProgress();
	    }
    }
    else {
    	refreshMenuItem = null;
    	menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
}

@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
	// Dialog 2 shows the fetched track info, and its inflated view is kept so onPrepareDialog can
	// fill it. Dialog 3 is the indeterminate progress shown during the fetch, and cancelling it is
	// handled by CancelTaskOnCancelListener.
	switch(id) {
	case 0: // About
		dialog = AboutDialogs.createAboutDialog(this);
		break;
	case 2: // Track info
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	    dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new ClearFlagClickListener(this))
	        .setOnCancelListener(new DismissFlagCancelListener(this))
	        .create();
		break;
	case 3: // Getting track info
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.getting_track_info));
		pd.setIndeterminate(true);
     	pd.setOnCancelListener(new CancelTaskOnCancelListener(this));
 		dialog = pd;
		break;
	default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
}

@Override
protected void onDestroy() {
	AnalyticsHelper.onDestroy(this);
	super.onDestroy();
	AudioService service = audioService;
	// Cancels a track-info fetch still running, so its result does not come back to a destroyed
	// activity.
	if (loadTask != null) {
		loadTask.cancel(true);
		loadTask = null;
	}
	pendingTrackInfo = null;
	audioService = null;
	// Clears both the image and the background drawable so the view drops its references to them
	// before the field is released.
	if (backgroundImage != null) {
		backgroundImage.setImageDrawable(null);
		backgroundImage.setBackgroundDrawable(null);
		backgroundImage = null;
	}
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// processed is true when the item was fully handled here; otherwise the item is passed on to
	// the navigation helper and then the superclass.
	boolean processed = true;
	switch (item.getItemId()) {
	case R.id.stop:
        if (audioService != null) {
        	Intent startIntent =
        				new Intent(audioService.getStopAction(), null,
                        				this, audioService.getClass());
    		startService(startIntent);
        }
		break;
	case R.id.refresh:
		// Saves the scroll position before expansion, because the rebuilt list will restore it
		// through bindPlaylistAdapter.
		savePosition();
		expandPlaylist();
		break;
	case R.id.share:
		startActivity(buildShareIntent());
		break;
	// The shuffle items change the mode but leave processed false, so the same item is still
	// offered to the navigation helper and the superclass afterwards.
	case R.id.shuffle_mode_on:
		setPlaylistMode(PlaylistMode.SHUFFLE, null);
		processed = false;
		break;
	case R.id.shuffle_mode_off:
		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		processed = false;
		break;
	// The repeat items are consumed only when a playlist exists; otherwise they fall through to
	// the other handlers unchanged.
	case R.id.repeat_mode_off:
		if (playlist != null) {
			setRepeatMode(RepeatMode.OFF, null);
		}
		else {
			processed = false;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			setRepeatMode(RepeatMode.ONE_TRACK, null);
		}
		else {
			processed = false;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
		}
		else {
			processed = false;
		}
		break;
	case R.id.goto_current_track:
		if (playlist != null) {
			AudioService service = audioService;
		}
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		break;
	default:
		processed = false;
		break;
	}
	// Short-circuit chain: the first handler that returns true stops the others from running.
	return processed
			|| ActivityNavigationUtil.handleMenuItem(this, item)
			|| super.onOptionsItemSelected(item);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
	AnalyticsHelper.onBackPressed(this);
	super.onBackPressed();
}

@Override
public void onClick(View v) {
    if (v != null) {
    	switch (v.getId()) {
    	case R.id.play:
            // Hands the local playlist to the service and starts playback at its current index, or
            // 0 with no playlist, passing the player type from preferences as an ordinal.
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.refresh();
        	    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        	                this, audioService.getClass());
    		    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
    		    startIntent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", index);
    		    startIntent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", playerType.ordinal());
    		    startService(startIntent);
            }
    		break;
    	case R.id.pause:
    		if (audioService != null) {
            	Intent startIntent =
            			new Intent(audioService.getPauseAction(), null,
                            			this, audioService.getClass());
        		startService(startIntent);
    		}
    		break;
    	case R.id.stop:
    		if (audioService != null) {
            	Intent startIntent =
            			new Intent(audioService.getStopAction(), null,
                            			this, audioService.getClass());
        		startService(startIntent);
    		}
    		break;
    	case R.id.prev:
    		// When the service is playing this playlist, the skip goes to the service; otherwise
    		// only the local cursor moves and the list redraws to show the new current row.
    		if (isPlaybackActive()) {
            	Intent startIntent =
            			new Intent(audioService.getPreviousAction(), null,
                            			this, audioService.getClass());
        		startService(startIntent);
    		}
    		else if (playlist != null) {
    			playlist.previous();
    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
    			if (adapter != null) adapter.notifyDataSetChanged();
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		break;
    	case R.id.next:
    		if (isPlaybackActive()) {
            	Intent startIntent =
            			new Intent(audioService.getNextAction(), null,
                            			this, audioService.getClass());
        		startService(startIntent);
    		}
    		else if (playlist != null) {
    			playlist.next(TrackAdvanceReason.MANUAL);
    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
    			if (adapter != null) adapter.notifyDataSetChanged();
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		break;
    	// Toggles between the two modes using the stored mode, and confirms the change with a
    	// toast.
    	case R.id.indicator_shuffle_box:
    		PlaylistMode shuffleMode = getPlaylistMode();
    		if (shuffleMode == PlaylistMode.SEQUENTIAL) {
    			setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
    		}
    		else {
    			setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
    		}
    		break;
    	case R.id.indicator_repeat_box:
    		RepeatMode repeatMode = getRepeatMode();
    		// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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
    		break;
    	}
    }
}

@Override
protected void onListItemClick(ListView lv, View v, int position, long id) {
    // The row position plus the offset gives the playlist index; a negative result is ignored.
    int selectedIndex = position + listOffset;
    if (selectedIndex >= 0) {
    	playTrackAt(selectedIndex);
    }
    super.onListItemClick(lv, v, position, id);
}

@Override
protected void onPause() {
	AnalyticsHelper.flush();
	AnalyticsHelper.onPause(this);
	super.onPause();
	// Saves the list scroll and the player state each time the screen leaves the foreground,
	// before a restart or rebuild can lose them.
	savePosition();
	configRetained = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
   	super.onPrepareDialog(id, dialog);
	// Fills dialog 2 from the track-info fields only while it is marked as showing. The title is
	// always shown, with a placeholder when it is empty. Each other field shows its heading,
	// divider and text when non-empty, and hides all three when it is missing.
	if (id == 2) {
		if (showingTrackInfo && trackInfoView != null) {
		    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
		    if (tv != null) {
		    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    		tv.setText(trackInfoTitle);
		    	}
		    	else {
		    		tv.setText(getString(R.string.track_has_no_title));
		    	}
		    }
		    
		    View headingView = trackInfoView.findViewById(R.id.artist_heading);
		    View lineView = trackInfoView.findViewById(R.id.artist_line);
		    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    	if (tv != null) {
		    		tv.setText(trackInfoArtist);
		    		tv.setVisibility(View.VISIBLE);
		    	}
		    }
		    else {
		    	if (headingView != null) headingView.setVisibility(View.GONE);
		    	if (lineView != null) lineView.setVisibility(View.GONE);
		    	if (tv != null) tv.setVisibility(View.GONE);
		    }
		    
		    headingView = trackInfoView.findViewById(R.id.album_heading);
		    lineView = trackInfoView.findViewById(R.id.album_line);
		    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
		    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    	if (tv != null) {
		    		tv.setText(trackInfoAlbum);
		    		tv.setVisibility(View.VISIBLE);
		    	}
		    }
		    else {
		    	if (headingView != null) headingView.setVisibility(View.GONE);
		    	if (lineView != null) lineView.setVisibility(View.GONE);
		    	if (tv != null) tv.setVisibility(View.GONE);
		    }
		    
		    headingView = trackInfoView.findViewById(R.id.year_heading);
		    lineView = trackInfoView.findViewById(R.id.year_line);
		    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
		    if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    	if (tv != null) {
		    		tv.setText(trackInfoYear);
		    		tv.setVisibility(View.VISIBLE);
		    	}
		    }
		    else {
		    	if (headingView != null) headingView.setVisibility(View.GONE);
		    	if (lineView != null) lineView.setVisibility(View.GONE);
		    	if (tv != null) tv.setVisibility(View.GONE);
		    }
		    
		    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    	if (tv != null) {
		    		tv.setText(trackInfoShoutcast);
		    		tv.setVisibility(View.VISIBLE);
		    	}
		    }
		    else {
		    	if (headingView != null) headingView.setVisibility(View.GONE);
		    	if (lineView != null) lineView.setVisibility(View.GONE);
		    	if (tv != null) tv.setVisibility(View.GONE);
		    }
		    
		    headingView = trackInfoView.findViewById(R.id.description_heading);
		    lineView = trackInfoView.findViewById(R.id.description_line);
		    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
		    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    	if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    	if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    	if (tv != null) {
		    		tv.setText(trackInfoDescription);
		    		tv.setVisibility(View.VISIBLE);
		    		// Restore the scroll position once the scroll view is laid out.
		    		ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    		if (sv != null) {
		    			sv.post(new ScrollToBottomTask(this, sv));
		    		}
		    	}
		    }
		    else {
		    	if (headingView != null) headingView.setVisibility(View.GONE);
		    	if (lineView != null) lineView.setVisibility(View.GONE);
		    	if (tv != null) tv.setVisibility(View.GONE);
		    }
		}
	}
	else if (id == 3) {
		// Live streams, asset files and other tracks each use their own loader.
		if (pendingTrackInfo != null) {
			AudioItem item = pendingTrackInfo;
            // pendingTrackInfo is reassigned in each branch and loadTask is set before execute, so
            // onDestroy and the dialog's cancel listener can reach the running task.
            if (item.getType().isLiveStream()) {
				pendingTrackInfo = item;
				MetadataCallback callback =
							new MetadataCallback(this, item);
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
				loadTask = remoteTask;
				remoteTask.execute(item.getUri());
            }
            else {
					pendingTrackInfo = item;
					TrackInfoLoadedListener listener =
								new TrackInfoLoadedListener(this, item);
					// An asset track is read from the app's assets under the playlist folder; for
					// example, folder "F" and uri "t.mp3" open "F/t.mp3". An empty or null folder
					// leaves the uri as it is.
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(listener);
						loadTask = metadataTask;
						try {
							String uri = item.getUri();
							String localFolder = (playlist != null) ? playlist.getFolder() : null;
							if (localFolder != null && !"".equals(localFolder)) {
								uri = localFolder + "/" + uri;
							}
				            metadataTask.execute(getAssets().openFd(uri));
						}
						catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new ResetMetadataTask(this, item));
							}
						}
					}
					else {
						// Any other non-streaming track has its info loaded from its uri by the
						// remote loader.
						RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
						loadTask = loader;
						loader.execute(item.getUri());
					}
            }
         }
         else {
        	// With no pending item, an error task is posted to run after this preparation returns.
        	if (handler != null) handler.post(new ShowTrackInfoErrorTask(this));
         }
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// Checks the shuffle and repeat submenu entries that match the modes stored in preferences
	// each time the menu is about to show.
	MenuItem item = menu.findItem(R.id.shuffle_mode);
	if (item != null) {
		SubMenu submenu = item.getSubMenu();
		if (submenu != null) {
			PlaylistMode pm = getPlaylistMode();
			int id = R.id.shuffle_mode_off;
			id = (pm == PlaylistMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			item = submenu.findItem(id);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
	item = menu.findItem(R.id.repeat_mode);
	if (item != null) {
		SubMenu submenu = item.getSubMenu();
		if (submenu != null) {
			RepeatMode rm = getRepeatMode();
			int id = R.id.repeat_mode_off;
			switch (rm) {
			case OFF: id = R.id.repeat_mode_off; break;
			case ONE_TRACK: id = R.id.repeat_mode_single; break;
			case ALL_TRACKS: id = R.id.repeat_mode_all; break;
			}
			item = submenu.findItem(id);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
    return super.onPrepareOptionsMenu(menu);
}

@Override
protected void onRestart() {
	super.onRestart();
	// Only expandable playlists are refreshed on restart. An expanded but unsaved status triggers
	// a new expansion, and a saved status reloads the file if it is at most a day old.
	if (playlistExpandable) {
		AnalyticsHelper.restartSession();
		PlaylistStatus status = Audio38749_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	listState = savedInstanceState.getParcelable("listState");
}

@Override
protected void onResume() {
    super.onResume();
    // The saved list state is applied once and then dropped, so a later resume does not move the
    // list back to an old scroll position.
    if (listState != null) {
	    getListView().onRestoreInstanceState(listState);
	    listState = null; // one-time use
    }
    AnalyticsHelper.onResume(this);
}

@Override
public Object onRetainNonConfigurationInstance() {
	// Marks the next onPause as part of a configuration change; onPause resets the flag.
	configRetained = true;
    return super.onRetainNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The keys written here must match the ones onCreate and onRestoreInstanceState read back.
	listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
	if (pendingTrackInfo != null) {
		outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
	}
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The dialog's scroll is read only while it is open; otherwise the last stored value is
	// written.
	if (showingTrackInfo && trackInfoView != null) {
	    View sv = trackInfoView.findViewById(R.id.scrollview);
	    if (sv != null) {
	    	trackInfoScrollY = sv.getScrollY();
	    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

@Override
protected void onStart() {
	super.onStart();

	AnalyticsHelper.onStart(this);

	ActivityNavigationUtil.setSelectedItem(getSupportActionBar(), themeId);

    // The player type is read again on every start, so a changed preference takes effect the next
    // time the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with the START action and the player type. BIND_AUTO_CREATE creates the service if it
    // is not running.
    if (!serviceBound && !bindRequested) {
        bindRequested = true;
        Intent bindIntent = new Intent("com.bellatro.workout_music.audio.action.START",
                        								null, this,
                        								AudioService.class);
        bindIntent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", playerType.ordinal());
		bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Listens for playback state, now-playing text, position, track changes and errors from the
    // audio service.
    if (audioServiceReceiver == null) {
        IntentFilter stateFilter = new IntentFilter("com.bellatro.workout_music.broadcast.STATE_CHANGED");
        stateFilter.addAction("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        stateFilter.addAction("com.bellatro.workout_music.broadcast.POSITION_CHANGED");
        stateFilter.addAction("com.bellatro.workout_music.broadcast.TRACK_CHANGED");
        stateFilter.addAction("com.bellatro.workout_music.broadcast.ERROR");
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new Audio38749_AudioServiceReceiver(this);
        if (audioServiceReceiver != null) {
        	registerReceiver(audioServiceReceiver, stateFilter);
        }
    }
    // Receives the outcome of the ringtone requests sent by setAsSound.
    if (ringtoneReceiver == null) {
        IntentFilter stateFilter = new IntentFilter("com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET");
        stateFilter.addAction("com.bellatro.workout_music.SetRingtoneService.ERROR");
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new Audio38749_SetRingtoneReceiver(this);
        if (ringtoneReceiver != null) {
        	registerReceiver(ringtoneReceiver, stateFilter);
        }
    }
    // Receives load, save, expand and error results from the playlist manager, which is how an
    // expandable playlist reaches the list.
    if (playlistReceiver == null) {
        IntentFilter stateFilter = new IntentFilter("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_LOADED");
        stateFilter.addAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        stateFilter.addAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_SAVED");
        stateFilter.addAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        stateFilter.addAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.ERROR");
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new Audio38749_PlaylistManagerReceiver(this);
        if (playlistReceiver != null) {
        	registerReceiver(playlistReceiver, stateFilter);
        }
    }
    // Brings the seek bar, times and buttons up to date with whatever the service is doing now.
    updateSeekBar();
}

@Override
protected void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio38749_PlaylistManager.isSavingOrExpanding(this)) {
    	savePlaylist();
    }
    if (downloadTask != null) {
		downloadTask.cancel(true);
		downloadTask = null;
    }
    // Unbinds whenever a bind was requested, even if the connection never completed, and resets
    // both flags so the next onStart binds again.
    if (serviceBound || bindRequested) {
        unbindService(audioConnection);
        serviceBound = false;
        bindRequested = false;
    }
    if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
        unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }

    // Drops the cached views so the next update looks them up again in the current layout.
    trackTitleView = null;
    seekBar = null;
    hideProgress();
	
	AnalyticsHelper.stopSession();
}

@Override
protected void onUserLeaveHint () {
    AudioService service = audioService;
}

void setTrackTitle(String trackTitle) {
	// Stores the text even when no title view exists, so it is still saved and restored.
	statusText = trackTitle;
	if (trackTitleView == null) {
    	trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
    	trackTitleView.setText(trackTitle);
    }
}


private Intent buildShareIntent() {
	StringBuilder sb = new StringBuilder();
	// While the service has a prepared track, the share text is "listening to" plus the
	// now-playing text, unless that text is empty or is the no-track placeholder, followed by the
	// item's uri when it has a public one. Otherwise the local current track is described, and
	// with neither the activity title is used.
	if (audioService != null && audioService.isPrepared()) {
		String title = audioService.getNowPlayingText();
		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
			sb.append(getString(R.string.listening_to, title));
		}
    	AudioItem item = audioService.getCurrentItem();
    	if (item != null && item.hasPublicUri()) {
    		if (sb.length() > 0) sb.append(' ');
    		sb.append(item.getUri());
    	}
	}
	else if (playlist != null && playlist.getCurrentIndex() != -1) {
		sb.append(describeTrack(playlist.getCurrentItem()));
	}
	String toShare = (sb.length() > 0) ? sb.toString()
			: getString(R.string.listening_to, ActivityNavigationUtil.getActivityTitle(this, themeId));

	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	intent.setType("text/plain");
	intent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
	return intent;
}

private void showProgress() {
	// Without the refresh item, the request is remembered and replayed by onCreateOptionsMenu.
	if (refreshMenuItem != null) {
	    refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    progressPending = false;
	}
	else {
	    // Show the progress once the refresh action exists.
	    progressPending = true;
	}
}

final void hideProgress() {
	if (refreshMenuItem != null) {
	    refreshMenuItem.setActionView(null);
	}
    progressPending = false;
}

private void playTrackAt(int position) {
	// Selects the track locally even when no service is bound. This assumes a list adapter has
	// already been set, which bindPlaylistAdapter does.
	if (playlist != null) playlist.setCurrentIndex(position);
	if ((AudioItem)getListAdapter().getItem(position) != null) {
		if (audioService != null) {
			// Hands the playlist to the service, switches off auto-resume and starts playback at
			// the given index. The cached title view is cleared so the next seek bar update reads
			// the new title from the service.
			audioService.setPlaylist(playlist);
			audioService.refresh();
		    audioService.setAutoResume(false);
	    	Intent startIntent = new Intent(audioService.getPlayAction(), null,
	    	    							this, audioService.getClass());
		    startIntent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", position);
		    startService(startIntent);
		    trackTitleView = null;
	    	// If the service is not bound yet, it is bound with the same intent and updating waits
	    	// for the connection; otherwise the seek bar updates at once.
	    	if (!serviceBound) {
		    	bindRequested = true;
	    		bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    		}
	    	else {
                updateSeekBar();
	    	}
		}
	}
}

private String ringtoneTypeName(int type) {
	String name = "";
	switch (type) {
	case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
	case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
	case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
	// Only the three RingtoneManager types are accepted; any other value throws.
	default: throw new IllegalArgumentException("Invalid type: " + type);
	}
	return name;
}

private void setAsSound(int trackIndex, int type) {
	// Setting a sound needs mounted external storage, a playlist, a valid index and a track that
	// is not a live stream. Each failure shows its own toast.
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state)) {
		if (playlist != null) {
	        AudioItem item = null;
	    	if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
	    	if (item != null) {
	    		if (item.getType().isLiveStream()) {
	    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
	    							Toast.LENGTH_LONG).show();
	    		}
	    		else {
	    			// Ringtones can only be set on devices with a phone radio.
					boolean cellConnection = true;
				    // A phone type of NONE means there is no phone radio; that blocks only the
				    // ringtone type, while notification and alarm sounds still go ahead.
				    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				    if (tm != null) {
				    	if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				    		cellConnection = false;
				    	}
				    }
				    if (!cellConnection && type == RingtoneManager.TYPE_RINGTONE) {
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				    }
				    else {
		    			// SetRingtoneService does the work; its result comes back as a broadcast
		    			// to the ringtone receiver registered in onStart.
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM", item);
		    			intent.putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", type);
		    			startService(intent);
				    }
	    		}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
										ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
}

private void setTotalTime(String total) {
	if (totalTimeView == null) {
		totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(total);
	}
}

private String describeTrack(AudioItem playlistEntry) {
    // Builds the title plus whichever of album, artist and year are non-empty, in that order,
    // joined with commas. For example, title "Warmup" with only artist "Band" gives "Warmup
    // (Band)". A public uri is appended after a space.
    CharSequence title = (playlistEntry != null) ? playlistEntry.getTitle() : "";
    if (title == null) {
        title = "";
    }
    if (playlistEntry != null) {
        title = playlistEntry.getTitle();
    	if (title != null && title.length() > 0) {
	    	String album = playlistEntry.getAlbum();
	    	String artist = playlistEntry.getArtist();
	    	String year = playlistEntry.getYear();
	    	boolean goodAlbum = (album != null && album.length() > 0);
	    	boolean goodArtist = (artist != null && artist.length() > 0);
	    	boolean goodYear = (year != null && year.length() > 0);
	    	
	    	if (goodAlbum || goodArtist || goodYear) {
	    		CharSequence parenthetical = title + " (";
	    		if (goodAlbum) {
	    			parenthetical = parenthetical + album;
	    			if (goodArtist) parenthetical = parenthetical + ", " + artist;
	    			if (goodYear) parenthetical = parenthetical + ", " + year;
	    		}
	    		else if (goodArtist) {
	    			parenthetical = parenthetical + artist;
	    			if (goodYear) parenthetical = parenthetical + ", " + year;
	    		}
	    		else if (goodYear) parenthetical = parenthetical + year;
	    		title = parenthetical + ")";
	    	}
	    	if (playlistEntry.hasPublicUri()) {
	    		title = title.toString() + " " + playlistEntry.getUri();
	    	}
    	}
    	else {
    		// An untitled item is described by its uri, or as empty when it has none; a null entry
    		// also gives an empty string, and an empty result gets no "listening to" wrapper.
    		String uri = playlistEntry.getUri();
    		if (uri != null && uri.length() > 0) title = playlistEntry.getUri();
    		else title = "";
    	}
	}
    return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
}

final boolean isPlaybackActive() {
	// True only when the service holds the same playlist as this screen; play, pause and skip
	// behaviour all depend on it.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

void setCurrentTime(String elapsed) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(elapsed);
	}
}

final RepeatMode getRepeatMode() {
	RepeatMode repeatMode = null;
	// Reads the stored mode name, defaulting to OFF. The playlist and service fallbacks apply only
	// when no preferences object is returned.
	SharedPreferences sharedPref = getSharedPreferences("com.bellatro.workout_music.AudioActivity", MODE_PRIVATE);
	if (sharedPref != null) {
		String rm = sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name());
		repeatMode = RepeatMode.valueOf(rm);
	}
	if (repeatMode == null) {
		if (playlist != null) repeatMode = playlist.getRepeatMode();
		else if (audioService != null) repeatMode = audioService.getRepeatMode();
		else repeatMode = RepeatMode.OFF;
	}
	return repeatMode;
}

void updateRepeatIndicator(RepeatMode repeatMode) {
	ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
	if (imageView == null) return;
	switch (repeatMode) {
	case ALL_TRACKS:
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
		break;
	case ONE_TRACK:
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
		break;
	case OFF:
	default:
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		break;
	}
}

/**
 * Applies the mode to the service and the local playlist, updates the indicator and commits it
 * synchronously, so the next getRepeatMode call sees it.
 */
private void setRepeatMode(RepeatMode repeatMode, String message) {
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.setRepeatMode(repeatMode);
	}
	updateRepeatIndicator(repeatMode);
	SharedPreferences sharedPref = getSharedPreferences("com.bellatro.workout_music.AudioActivity", Context.MODE_PRIVATE);
	if (sharedPref != null) {
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

void updatePlayPauseButtons(boolean playing) {
    // Shows the pause button only while the service is playing this playlist; exactly one of the
    // two buttons is visible whenever both exist.
    playing = playing && isPlaybackActive();
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
    	if (playing) {
    		playButton.setVisibility(View.GONE);
    	}
    	else {
    		playButton.setVisibility(View.VISIBLE);
    	}
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
    	if (playing) {
    		pauseButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		pauseButton.setVisibility(View.GONE);
    	}
    }
}

final PlaylistMode getPlaylistMode() {
	PlaylistMode playlistMode = null;
	// Same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
	SharedPreferences sharedPref = getSharedPreferences("com.bellatro.workout_music.AudioActivity", MODE_PRIVATE);
	if (sharedPref != null) {
		String rm = sharedPref.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
		playlistMode = PlaylistMode.valueOf(rm);
	}
	if (playlistMode == null) {
		if (playlist != null) playlistMode = playlist.getPlaylistMode();
		else if (audioService != null) playlistMode = audioService.getPlaylistMode();
		else playlistMode = PlaylistMode.SEQUENTIAL;
	}
	return playlistMode;
}

void updateShuffleIndicator(PlaylistMode shuffleMode) {
	ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
	if (imageView == null) return;
	switch (shuffleMode) {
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

private void setPlaylistMode(PlaylistMode playlistMode, String message) {
	if (playlist != null) {
		playlist.setPlaylistMode(playlistMode);
		// The local playlist is shuffled first. The service's copy is then shuffled only if its
		// order differs from the local one, so two copies already in the same order stay in step.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
	}
	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
	if (servicePlaylist != null) {
		servicePlaylist.setPlaylistMode(playlistMode);
		if (playlistMode == PlaylistMode.SHUFFLE) {
			boolean isEqual = false;
			if (playlist != null) {
				isEqual = servicePlaylist.hasSameOrder(playlist);
			}
			if (!isEqual) {
				servicePlaylist.shuffle();
			}
		}
	}
	updateShuffleIndicator(playlistMode);
	SharedPreferences sharedPref = getSharedPreferences("com.bellatro.workout_music.AudioActivity", Context.MODE_PRIVATE);
	if (sharedPref != null) {
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", playlistMode.name());
			editor.commit();
		}
	}
	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

/**
 * A single Toast is reused, so a quick run of mode changes replaces the message on screen instead
 * of queueing several.
 */
private void showToast(String message) {
	if (message != null && message.length() > 0) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
}


private void loadPlaylist(long maxAge) {
    // The manager reads the saved JSON file and rejects it if it is older than maxAge
    // milliseconds; the result arrives through the playlist receiver.
    Intent playlistIntent =
		new Intent("com.bellatro.workout_music.Audio38749.PlaylistManager.action.LOAD",
    			null, this, Audio38749_PlaylistManager.class);
    playlistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38749_playlist.json");
    playlistIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
}

final void expandPlaylist() {
	Intent intent =
		new Intent("com.bellatro.workout_music.Audio38749.PlaylistManager.action.EXPAND", null,
				this, Audio38749_PlaylistManager.class);
	// The source playlist has a folder and modes but no tracks. The manager builds the tracks from
	// the resource array ids passed with it, then saves the result to the same file.
	Playlist sourcePlaylist = new PlaylistBuilder(this)
		.setFolder("Audio38749/playlist_339043_310920_38749")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
	
	if (sourcePlaylist != null) {
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", sourcePlaylist);
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio38749_track_files);
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio38749_track_titles);
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio38749_track_descriptions);
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio38749_track_types);
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38749_playlist.json");
		intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	    showProgress();
	}
	else {
		// If no source playlist could be built, the current playlist, possibly null, is bound so
		// the list still shows something.
		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
		bindPlaylistAdapter(getListView());
	}
}

final void savePlaylist() {
	Intent intent =
		new Intent("com.bellatro.workout_music.Audio38749.PlaylistManager.action.SAVE", null,
				this, Audio38749_PlaylistManager.class);
	intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", "Audio38749_playlist.json");
	intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
	startService(intent);
}

void bindPlaylistAdapter(ListView listView) {
	if (listView == null) return;
    // The first call creates the adapter, and later calls only swap in the new playlist so the
    // list view keeps its adapter.
    if (getListAdapter() == null) { 
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio38749));
    }
    else {
    	PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
    	if (adapter != null) {
    		adapter.setPlaylist(playlist);
    	}
    }
	// Restores the scroll that savePosition stored in this activity's private preferences; both
	// values default to 0, which means the top of the list.
	SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
	if (sharedPref != null) {
		int index = sharedPref.getInt("listIndex", 0);
		int top = sharedPref.getInt("listTop", 0);
		getListView().setSelectionFromTop(index, top);
	}
}

private void savePosition() {
    // Stores the first visible row and its pixel offset; for example, a top of -40 means that row
    // is scrolled 40 px above the list's edge. The player state and current index are stored too
    // when a playlist exists.
    int position = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    int top = (view == null) ? 0 : view.getTop();
	SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
	if (sharedPref != null) {
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor != null) {
			editor.putInt("listIndex", position);
			editor.putInt("listTop", top);
			if (playlist != null) {
				editor.putString("playerState", playlist.getPlayerState().name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}
}

void updateSeekBar() {
    // Looked up again on each call, because onStop clears the cached view.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
    	// The seek bar is enabled only while the service plays this playlist. Its maximum is the
    	// track duration, and a position or duration of -1 is shown as 0:00.
    	if (audioService != null && isPlaybackActive()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
    			seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
		    	int position = audioService.getPosition();
	    		if (position != -1) {
	    			seekBar.setProgress(position);
	    			setCurrentTime(TimeFormatter.format(position));
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    		int duration = audioService.getDuration();
	    		if (duration != -1) {
	    			setTotalTime(TimeFormatter.format(duration));
	    		}
	    		else {
	    			setTotalTime("0:00");
	    		}
	    		// Schedules the next progress update in one second only while playing, so a paused
	    		// track stops updating.
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000);
	    	    }
			}
			else {
    			seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			updatePlayPauseButtons(audioService.isPlaying());
    	}
    	else {
    		seekBar.setEnabled(false);
    	}
    }
}

// True if a cached copy of the given track exists.
boolean isTrackCached(String uri) {
	// True only when the cache service is bound, the uri is non-empty and a file exists at the
	// path the cache service gives for that uri.
	return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
}

// Aligns the current track of the given playlist with the audio service and hands it to the service.
void syncServicePlaylist(Playlist target) {
	// When the service holds a different playlist object that is still the same playlist as
	// target, target's current index is set to the service's track. The service's own index is
	// used if it matches the service's current item; otherwise the item is looked up in target,
	// first as an item and then by uri.
	if (audioService == null || target == null) return;
	Playlist servicePlaylist = audioService.getPlaylist();
	if (servicePlaylist != null) {
		if (!servicePlaylist.equals(playlist)) {
			// A service playlist that belongs to a different playlist is left alone, and the
			// service keeps it.
			if (!servicePlaylist.isSamePlaylist(target)) {
				return;
			}
			int selectedTrack = servicePlaylist.getCurrentIndex();
			if (selectedTrack == -1 ||
					!servicePlaylist.getItem(selectedTrack).isSameItem(audioService.getCurrentItem())) {
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					selectedTrack = target.indexOf(currentItem);
					if (selectedTrack == -1) {
						selectedTrack = target.indexOfUri(currentItem.getUri());
					}
				}
				else {
					selectedTrack = -1;
				}
			}
			// An index that cannot be found stays -1, which fails this check, so target keeps its
			// own current track.
			if (target.isValidIndex(selectedTrack)) {
				target.setCurrentIndex(selectedTrack);
			}
		}
		// target takes the service's player state, then is handed to the service, which is
		// refreshed to use it; with no service playlist, target is simply handed over.
		target.setPlayerState(audioService.getState());
	}
	audioService.setPlaylist(target);
	audioService.refresh();
}
}

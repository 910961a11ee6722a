/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, using it both
 * by direct method calls and by service intents built from the action strings it exposes. The
 * playlist comes from one of two paths: it is built at once from resource arrays, or, when it is
 * expandable, it is loaded, saved and expanded by Audio38738_PlaylistManager, whose results come
 * back as broadcasts to a receiver registered in onStart. onStart binds the service and registers
 * three receivers; onStop saves the playlist, unbinds and unregisters them, so the two must stay
 * paired. Shuffle and repeat modes live in a shared preferences file and are copied onto both the
 * local playlist and the service's playlist. Long-pressing a row offers per-track actions such as
 * track info, share, and setting a ringtone through SetRingtoneService.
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

/**
 * List screen for one fixed set of tracks; static helpers near the end give the receiver, listener
 * and runnable classes it creates access to its private state.
 */
public class Audio38738 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityNavigationUtil.getActivityIndex,
	 * and it then selects the navigation entry and names the activity in share text.
	 */
	int themeResId = -1;

	/**
	 * Starts as STREAM and is replaced in every onStart from PodcastPreferences; its ordinal
	 * travels as an extra with the START and play intents.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once by showToast and reused, so a new status message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast statusToast = null;

	/**
	 * serviceBinding marks a bind in progress and serviceConnected a live connection; onStart
	 * binds only when both are false, and onStop unbinds when either is true and then clears both.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	
	/**
	 * The activity's own playlist; it may be null while Audio38738_PlaylistManager is still
	 * loading, so every use checks it, and it is compared with the service's playlist through
	 * isSamePlaylist.
	 */
	Playlist playlist;
	
	/**
	 * True when Playlist.isExpandable accepts the track arrays; such a playlist is loaded, saved
	 * and expanded through Audio38738_PlaylistManager, and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set to null by handleCacheServiceLost.
	 */
	CacheStore playlistHelper;
	
	/**
	 * Added to a list row position to get a playlist index in clicks and context menus; at its
	 * initial 0, row 3 is track 3.
	 */
	private int listOffset;
	
	/**
	 * The refresh menu item exists only while needRefreshAction is true; progressPending remembers
	 * a showProgress request made before the menu was built, and onCreateOptionsMenu replays it.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	
	/**
	 * Last text shown as the track title; kept in saved instance state so the title can be
	 * restored after recreation.
	 */
	String statusText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The control bar is inflated from a ViewStub; NO_ID keeps the ids inside music_controls,
		// so the play, pause, prev and next lookups below find them, and the stub is hidden if
		// nothing was inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View contentView = stub.inflate();
			if(contentView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them later; prev and next need only a click listener.
		if(playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton;
		prevButton = ((ImageButton)findViewById(R.id.prev));
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton;
		nextButton = ((ImageButton)findViewById(R.id.next));
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		// Tapping the shuffle or repeat box goes to onClick, which switches to the next mode and
		// shows a toast.
		View v = findViewById(R.id.indicator_shuffle_box);
		if(v != null) {
			v.setOnClickListener(this);
		}
		
		View v2 = findViewById(R.id.indicator_repeat_box);
		if(v2 != null) {
			v2.setOnClickListener(this);
		}

		if(themeResId == -1) {
			themeResId = ActivityNavigationUtil.getActivityIndex(this);
		}
		ActionBar ab = this.getSupportActionBar();
		if(ab != null) {
			ActivityNavigationUtil.setupActionBar(ab, false);
			ActivityNavigationUtil.setupNavigationList(ab, themeResId);
		}
		ListView lv = this.getListView();
		// Long-pressing a row opens the per-track menu built in onCreateContextMenu.
		this.registerForContextMenu(lv);

		// Becomes true when a track-info fetch was pending at recreation, which forces the
		// playlist reload below to use a maximum age of 0.
		boolean forceExpand = false;
		if(savedInstanceState != null) {
			// Restores the values onSaveInstanceState wrote, under the same keys; a key that is
			// missing reads as false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
				"GettingTrackInfo");
			if(trackInfoItem != null) {
				forceExpand = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once instead of waiting for the service to report it.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		// When Audio38738_PlaylistManager is idle, the playlist is set up here; when it is busy,
		// the result arrives later through playlistManagerReceiver.
		if(!Audio38738_PlaylistManager.isLoadingOrExpanding(this)) {
			// Recomputed from the resources, overriding any value restored from the bundle.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio38738_track_types,
				R.array.Audio38738_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist is accepted for up to one day (86,400,000 ms); while track
				// info is showing or pending, 0 is passed instead.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || forceExpand) {
					maxAgeMillisecs = 0;
				}
				this.loadPlaylist(maxAgeMillisecs);
			}
			else {
				// A playlist that cannot expand is built at once from the parallel file, title,
				// description and type arrays, with shuffle and repeat modes read from
				// preferences.
				playlist = new PlaylistBuilder(this)
					.setFolder(
						"Audio38738/playlist_339043_310920_38738")
					.addTracks(this,
						R.array.Audio38738_track_files,
						R.array.Audio38738_track_titles,
						R.array.Audio38738_track_descriptions,
						R.array.Audio38738_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				// Installs or updates the list adapter and scrolls back to the saved row.
				this.restoreListPosition(lv);
			}
		}
		else {
			// With the manager busy, only a fresh start recomputes expandability; after recreation
			// the restored flag stands, and the refresh action is offered exactly when the
			// playlist is expandable.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio38738_track_types,
					R.array.Audio38738_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A spinner is shown only for an expansion; a load in progress shows nothing.
			if(Audio38738_PlaylistManager.isExpanding(this)) {
				this.showProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AnalyticsHelper.onCreate(this);
		AppSetup.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		AnalyticsHelper.onStart(this);

		ActivityNavigationUtil.setSelectedItem(this.getSupportActionBar(), themeResId);

		// Re-read on every start, so a changed preference takes effect at the next bind.
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE starts the service if needed; playerConnection is notified when the
			// connection is made or lost.
			Intent intent = new Intent(
				"com.bellatro.workout_music.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", playerType.ordinal());
			
			bindService(
				intent,
				playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has not left one in place, and
		// onStop unregisters it and nulls the field, so every registration is paired with an
		// unregistration.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.bellatro.workout_music.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.bellatro.workout_music.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.bellatro.workout_music.broadcast.TRACK_CHANGED");
			filter.addAction("com.bellatro.workout_music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio38738_AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			// SetRingtoneService reports success or failure through these two actions.
			IntentFilter filter = new IntentFilter(
				"com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.bellatro.workout_music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio38738_SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			// The manager reports loaded, not loaded, saved, expanded and error results through
			// these actions.
			IntentFilter filter = new IntentFilter(
				"com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio38738_PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// If the service is not connected yet, audioService is null and this only disables the
		// seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding; an expansion started by expandPlaylist already saves its result.
		if(playlistExpandable && !Audio38738_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// cancel(true) also interrupts the task if it is running.
		if(backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		// Unbinding while a bind is still in progress is included, so the connection is never left
		// behind when the activity stops.
		if(serviceConnected || serviceBinding) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these views makes setTrackTitle and updateSeekBar look them up again after the
		// next start, and a null trackTitleView makes updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a spinner is not replayed by a later menu build.
		hideProgress();
		AnalyticsHelper.stopSession();
	}
	
	@Override
	public void onBackPressed() {
		AnalyticsHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// The local playlist is handed to the service before playing; the index sent is the
			// playlist's current index, or 0 when there is no playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					intent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bellatro.workout_music.extra.PLAYER_TYPE", playerType.ordinal());
					startService(intent);
				}
			}
			else if(id == R.id.pause) {
				// Pause and stop do nothing until the service is bound, because the action strings
				// come from the service.
				if(audioService != null) {
					startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				// If the service holds this playlist, it changes track; otherwise only the local
				// cursor moves and the list redraws to mark the new current row.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.next(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffling, so a tap always switches
				// between the two.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if(id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * One connection object per activity, so unbindService receives the same instance that
	 * bindService was given.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
	
	private ServiceConnection cacheConnection = new Audio38738_CacheServiceConnection(this);
	
	@Override
	protected void onDestroy() {
		AnalyticsHelper.onDestroy(this);
		
		super.onDestroy();
		
		// Cancelling the fetch stops its listener from updating this destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		this.audioService = null;

		// Its drawables are detached before the reference is dropped.
		if(albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	private void restoreListPosition(ListView lv) {
		if(lv != null) {
			// The first call creates the PlaylistAdapter with the row layout; later calls put the
			// current playlist into the existing adapter, which must be a PlaylistAdapter.
			ListAdapter adapter = this.getListAdapter();
			if(adapter == null) {
				setListAdapter(new PlaylistAdapter(
					this, playlist, R.layout.audio_list_row_audio38738));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				if(playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// Reads what saveListPosition wrote; for index 5 and top -12, row 5 is placed 12
			// pixels above the top of the list, and missing keys give 0 and 0, the top of the
			// list.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
		}
	}
	/**
	 * trackInfoItem is non-null while a track-info fetch is requested or running; trackInfoTask
	 * holds that fetch so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator =
			(ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and the service's playlist, updates the indicator,
	 * stores the mode and shows the optional toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if(playlist != null) {
			playlist.setPlaylistMode(mode);
			// Choosing SHUFFLE reorders the local list at once instead of waiting for the next
			// track.
			if(mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? 
			audioService.getPlaylist() : 
			null;
		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if(mode == PlaylistMode.SHUFFLE) {
				// When the service playlist already has the order the local playlist now has, it
				// is left alone so both stay in step; otherwise it gets its own shuffle.
				boolean selectNewTracks = true;
				if(playlist != null) {
					if(servicePlaylist.hasSameOrder(playlist)) {
						selectNewTracks = false;
					}
				}
				if(selectNewTracks) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		// Stored as the enum name under PLAYLIST_MODE, and getPlaylistMode reads it back, so this
		// preference is what later code treats as the current mode; commit writes it before
		// returning.
		SharedPreferences prefs = this.getSharedPreferences(
			"com.bellatro.workout_music.AudioActivity",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE",
					mode.name());
				editor.commit();
			}
		}
		
		// Menu callers pass null, so changes made from the options menu show no toast.
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Any mode not listed shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator =
			(ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(mode) {
			case OFF:
				repeatIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(this.getResources()
					.getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Same steps as setPlaylistMode, except that the service gets the mode directly and nothing is
	 * reordered.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = this.getSharedPreferences(
			"com.bellatro.workout_music.AudioActivity",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Read back by getRepeatMode, which onClick and onPrepareOptionsMenu use to pick
				// the next and the checked mode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// listState is set by onRestoreInstanceState and applied once here, then cleared so a
		// later resume does not jump back to it.
		if(listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AnalyticsHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		// Analytics are flushed before the activity can be stopped.
		AnalyticsHelper.flush();
		AnalyticsHelper.onPause(this);
		
		super.onPause();

		// Saved on every pause, so restoreListPosition and a refresh return to the same row.
		saveListPosition();
		
		// Set by onRetainNonConfigurationInstance and cleared on every pause.
		retainingConfig = false;
	}

	private void saveListPosition() {
		int index;
		int top;
		View v;
		// Stores the first visible row and its pixel offset; with row 7 scrolled 20 pixels up,
		// index is 7 and top is -20, and an empty list gives a top of 0.
		index = this.getListView().getFirstVisiblePosition();
		v = this.getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if(ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				// Player state and current track are stored with the scroll position when a
				// playlist exists.
				if(playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				ed.commit();
			}
		}
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, not only in the bundle.
		listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// Written only while a fetch is pending; onCreate treats its presence as a reason to
		// reload the playlist with a maximum age of 0.
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// key is written and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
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
	
	private boolean retainingConfig;
	
	final void setTrackTitle(String text) {
		// The text is stored even when no title view exists, so it still reaches saved instance
		// state.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showToast(String text) {
		// Null or empty text is ignored rather than shown as an empty toast.
		if(text != null && text.length() > 0) {
			if(statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		// Pause is shown only when the service is playing and holds this playlist; in every other
		// case play is shown, and exactly one of the two buttons is visible.
		if(playing && isPlayingThisPlaylist()) {
			showPause = true;
		}
		if(playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void playItemAt(int position) {
		if(playlist != null) {
			// The current index is set before the row is read, so the service receives a playlist
			// already pointing at the chosen track.
			playlist.setCurrentIndex(position);
		}
		// Requires an installed list adapter, since getListAdapter is used without a check.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Auto-resume is turned off before the play intent is sent.
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				Audio38738.this,
				audioService.getClass());
			intent.putExtra("com.bellatro.workout_music.extra.TRACK_INDEX", position);
			
			startService(intent);
			
			// Clearing the cached title view makes the next seek bar update fill the title with
			// the new now-playing text.
			trackTitleView = null;
			// Without a live connection, the same play intent is used to bind again; with one, the
			// seek bar is refreshed at once.
			if(!serviceConnected) {
				serviceBinding = true;
				bindService(intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTime(String text) {
		// Looked up on first use and cached.
		if(currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to a display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setRingtoneFromTrack(int position, int ringtoneType) {
		// Needs mounted external storage; otherwise a toast names the sound type that could not be
		// set.
		String externalStorageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if(playlist != null) {
				AudioItem item = null;
				// An index out of range leaves item null, which leads to the could-not-get-item
				// toast.
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if(item != null) {
					// Live streams are refused, since they cannot become a ringtone, notification
					// or alarm sound.
					if(item.getType().isLiveStream()) {
						Toast.makeText(
							this, 
							getString(
								R.string.unable_to_set_live_stream, 
								this.getRingtoneTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
					}
					else {
						boolean canSetRingtone = true;
						// Devices without a phone radio cannot set a ringtone.
						TelephonyManager telephonyManager =
							(TelephonyManager)this
								.getSystemService(TELEPHONY_SERVICE);
						if(telephonyManager != null) {
							int phoneType = telephonyManager.getPhoneType();
							if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								canSetRingtone = false;
							}
						}
						// A device without a phone radio is refused only for the ringtone type;
						// notification and alarm sounds still go ahead.
						if(!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						}
						else {
							// The work is handed to SetRingtoneService with the item, the playlist
							// folder and the type; its result comes back to ringtoneReceiver as
							// RINGTONE_SET or ERROR.
							Intent intent = new Intent(
									this, 
									SetRingtoneService.class);
								intent.putExtra(
									"com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM", 
									item);
								intent.putExtra(
									"com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER", 
									playlist.getFolder());
								intent.putExtra(
									"com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", 
									ringtoneType);
								startService(intent);
						}
					}
				}
				else {
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				this, 
				getString(
					R.string.unable_to_set_no_external_storage, 
					this.getRingtoneTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks Audio38738_PlaylistManager to load the saved JSON playlist if it is not older than
	 * maxAgeMillisecs; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
			"com.bellatro.workout_music.Audio38738.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Audio38738_PlaylistManager.class);
		intent.putExtra(
			"com.bellatro.workout_music.PlaylistManager.extra.FILENAME", 
			"Audio38738_playlist.json");
		intent.putExtra(
			"com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Sends the whole current playlist to the manager to write under the same file name that
	 * loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
			"com.bellatro.workout_music.Audio38738.PlaylistManager.action.SAVE", 
			null, 
			this, 
			Audio38738_PlaylistManager.class);
		intent.putExtra(
			"com.bellatro.workout_music.PlaylistManager.extra.FILENAME", 
			"Audio38738_playlist.json");
		intent.putExtra(
			"com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST",
			playlist);
		startService(intent);
	}
	
	/**
	 * Builds a playlist with no tracks but with the same folder, modes and owner, and lets the
	 * manager fill it from the resource arrays; this local variable hides the field, which is left
	 * unchanged here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
			"com.bellatro.workout_music.Audio38738.PlaylistManager.action.EXPAND", 
			null, 
			this, 
			Audio38738_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
			.setFolder(
				"Audio38738/playlist_339043_310920_38738")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		// The manager is also told to save the expanded result, which is why onStop skips its own
		// save while an expansion runs.
		if(playlist != null) {
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST",
				playlist);
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio38738_track_files);
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio38738_track_titles);
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio38738_track_descriptions);
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio38738_track_types);
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.FILENAME",
				"Audio38738_playlist.json");
			intent.putExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			
			startService(intent);
			
			// The spinner stays on the refresh item until hideProgress is called.
			showProgress();
		}
		else {
			// If no playlist could be built, the list is restored from the current one and a toast
			// explains it.
			Toast.makeText(
				this,
				R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();

			restoreListPosition(getListView());
		}
	}
	
	private void showProgress() {
		// When the menu is not built yet, the request is remembered in progressPending and
		// replayed by onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	final void hideProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing progressPending even without a menu item stops a later menu build from showing
		// a stale spinner.
		progressPending = false;
	}
	/**
	 * Values shown in the track-info dialog; each is saved and restored across recreation, and a
	 * null or empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the view inflated in onCreateDialog each time the dialog is shown, but only while
		// showingTrackInfo is true.
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleLabel =
						(TextView)trackInfoView.findViewById(
							R.id.title_text);
					if(titleLabel != null) {
						// An empty title falls back to the track_has_no_title text rather than a
						// blank line.
						if(trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
							titleLabel.setText(trackInfoTitle);
						}
						else {
							titleLabel.setText(
								this.getString(
									R.string.track_has_no_title));
						}
					}
					
					// Each optional field has a heading, a divider and a value, which are shown or
					// hidden together so no empty heading is left.
					View artistHeadingLabel =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistDividerLabel =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistLabel =
						(TextView)trackInfoView.findViewById(
							R.id.artist_text);
					if(trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
						if(artistHeadingLabel != null) {
							artistHeadingLabel.setVisibility(View.VISIBLE);
						}
						if(artistDividerLabel != null) {
							artistDividerLabel.setVisibility(View.VISIBLE);
						}
						if(artistLabel != null) {
							artistLabel.setText(trackInfoArtist);
							artistLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeadingLabel != null) {
							artistHeadingLabel.setVisibility(View.GONE);
						}
						if(artistDividerLabel != null) {
							artistDividerLabel.setVisibility(View.GONE);
						}
						if(artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
					}
					
					View albumHeadingLabel =
						trackInfoView.findViewById(R.id.album_heading);
					View albumDividerLabel =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumLabel =
						(TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
						if(albumHeadingLabel != null) {
							albumHeadingLabel.setVisibility(View.VISIBLE);
						}
						if(albumDividerLabel != null) {
							albumDividerLabel.setVisibility(View.VISIBLE);
						}
						if(albumLabel != null) {
							albumLabel.setText(trackInfoAlbum);
							albumLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeadingLabel != null) {
							albumHeadingLabel.setVisibility(View.GONE);
						}
						if(albumDividerLabel != null) {
							albumDividerLabel.setVisibility(View.GONE);
						}
						if(albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
					}
					
					View yearHeadingLabel =
						trackInfoView.findViewById(R.id.year_heading);
					View yearDividerLabel =
						trackInfoView.findViewById(R.id.year_line);
					TextView yearLabel =
						(TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null &&
						trackInfoYear.length() > 0) {
						if(yearHeadingLabel != null) {
							yearHeadingLabel.setVisibility(View.VISIBLE);
						}
						if(yearDividerLabel != null) {
							yearDividerLabel.setVisibility(View.VISIBLE);
						}
						if(yearLabel != null) {
							yearLabel.setText(trackInfoYear);
							yearLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeadingLabel != null) {
							yearHeadingLabel.setVisibility(View.GONE);
						}
						if(yearDividerLabel != null) {
							yearDividerLabel.setVisibility(View.GONE);
						}
						if(yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeadingLabel =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDividerLabel =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastLabel =
						(TextView)trackInfoView.findViewById(
							R.id.shoutcast_text);
					if(trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
						if(shoutcastHeadingLabel != null) {
							shoutcastHeadingLabel.setVisibility(View.VISIBLE);
						}
						if(shoutcastDividerLabel != null) {
							shoutcastDividerLabel.setVisibility(View.VISIBLE);
						}
						if(shoutcastLabel != null) {
							shoutcastLabel.setText(trackInfoShoutcast);
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeadingLabel != null) {
							shoutcastHeadingLabel.setVisibility(View.GONE);
						}
						if(shoutcastDividerLabel != null) {
							shoutcastDividerLabel.setVisibility(View.GONE);
						}
						if(shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeadingLabel =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionDividerLabel =
						trackInfoView.findViewById(R.id.description_line);
					TextView descriptionLabel =
						(TextView)trackInfoView.findViewById(
							R.id.description_text);
					if(trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
						if(descriptionHeadingLabel != null) {
							descriptionHeadingLabel.setVisibility(View.VISIBLE);
						}
						if(descriptionDividerLabel != null) {
							descriptionDividerLabel.setVisibility(View.VISIBLE);
						}
						if(descriptionLabel != null) {
							descriptionLabel.setText(trackInfoDescription);
							descriptionLabel.setVisibility(View.VISIBLE);
							
							// The scroll is posted to the scroll view so it runs after the current
							// pass, once the description text is in place.
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(sv != null) {
								sv.post(new ScrollRunnable(this, sv));
							}
						}
					}
					else {
						if(descriptionHeadingLabel != null) {
							descriptionHeadingLabel.setVisibility(View.GONE);
						}
						if(descriptionDividerLabel != null) {
							descriptionDividerLabel.setVisibility(View.GONE);
						}
						if(descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == DIALOG_GET_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataTrackInfoListener trackInfoListener =
						new MetadataTrackInfoListener(Audio38738.this, item);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				}
				else {
					trackInfoItem = item;
					TrackTagsInfoListener trackInfoListener =
						new TrackTagsInfoListener(Audio38738.this, item);
					if(item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						trackInfoTask = metadataTask;
						try {
							// Asset paths are relative to the playlist folder; with folder "f" and
							// URI "t.mp3" the file opened is "f/t.mp3".
							String filePath = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if(folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(uiHandler != null) {
								uiHandler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(trackInfoListener);
						trackInfoTask = loader;
						loader.execute(new String[] { item.getUri() });
					}
				}
			}
			else if(uiHandler != null) {
				uiHandler.post(new TrackInfoErrorToastRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share intent is built when the menu is built, so its text reflects what was playing
		// at that moment.
		if(showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if(shareAction != null) {
				ShareActionProvider shareActionProvider =
					(ShareActionProvider)shareAction.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent intent = createShareIntent();
				shareActionProvider.setShareIntent(intent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The default items are added after the screen's own, so they appear after them.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is true, and a spinner requested
		// earlier is shown on it now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, checking the radio items that match the stored shuffle
		// and repeat modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
					getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch(repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private Intent createShareIntent() {
		// Text priority: the service's now-playing text plus a public URI, then the local current
		// track through formatNowPlaying, then a listening-to message built from the activity
		// title.
		String status = "";
		if(audioService != null && audioService.isPrepared()) {
			String statusText = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as if it were a title.
			if(statusText != null && statusText.length() > 0 &&
				!statusText.equals(
					getString(R.string.no_track))) {
				status = getString(
					R.string.listening_to,
					statusText);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.hasPublicUri()) {
				if(status.length() > 0) {
					status += " ";
				}
				status += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1) {
			status = formatNowPlaying(playlist.getCurrentItem());
		}
		
		if(status.length() == 0) {
			status = getString(
				R.string.listening_to, 
				ActivityNavigationUtil.getActivityTitle(
					this, 
					themeResId));
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
		return shareIntent;
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume applies it, after the list has its adapter.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
		View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// We know that it comes from a ListView
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// The row position is turned into a playlist index before the item is looked up.
		int trackIndex = info.position + listOffset;
		
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The group id selects the action and the item id carries the row position;
				// onContextItemSelected reads both back, using 6 for track info, 1 to 3 for the
				// sound types and 4 for share.
				menu.add(6, 
					info.position, 
					0, 
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(canSetRingtone) {
				menu.add(
					1, 
					info.position, 
					0, 
					R.string.audio_context_menu_ringtone);
			}
			if(canSetNotification) {
				menu.add(
					2, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if(canSetAlarm) {
				menu.add(
					3, 
					info.position, 
					0, 
					R.string.audio_context_menu_alarm_sound);
			}
			if(canShare) {
				menu.add(
					4, 
					info.position, 
					0, 
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success;
		// The item id is the row position; -1 goes straight to the superclass.
		int position = item.getItemId();
		if(position != -1) {
			position += listOffset;
			// Besides the groups added in onCreateContextMenu, groups 11 to 19 cover download with
			// and without autoplay, cancel, play, pause, stop, rewind and delete cached file.
			switch(item.getGroupId()) {
			case 1:
				if(canSetRingtone) {
					setRingtoneFromTrack(position,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(canSetNotification) {
					setRingtoneFromTrack(position,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(canSetAlarm) {
					setRingtoneFromTrack(position,RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if(canShare) {
					// The text for one track comes from formatNowPlaying, with the activity title
					// as fallback when that text is empty.
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							String status = formatNowPlaying(audioItem);
							if(status.length() == 0) {
								status = getString(
									R.string.listening_to, 
									ActivityNavigationUtil.getActivityTitle(
										this,
										themeResId));
							}
							shareIntent =
								new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, status);
						}
						else {
							Toast.makeText(
								this, 
								R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6: {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioItem.getType().isLiveStream()) {
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to choose and start the fetch.
							trackInfoItem = audioItem;
							this.showDialog(DIALOG_GET_TRACK_INFO);
						}
						else {
							trackInfoItem = audioItem;
							this.showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				}
				break;
			}
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable tracks that are not live streams are downloaded; the bound
					// cache service is used when present, otherwise a DOWNLOAD intent starts it,
					// with AUTOPLAY true here and false in group 12.
					if(audioItem != null && audioItem.isDownloadable() &&
						!audioItem.getType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent(
								"com.bellatro.workout_music.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isDownloadable() &&
						!audioItem.getType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent(
								"com.bellatro.workout_music.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playItemAt(position);
				break;
			case 15:
				playItemAt(position);
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				if(audioService != null && playlist != null &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(position))) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(position))) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
				break;
			case 18: {
				if(audioService != null && playlist != null) {
					boolean notify = false;
					// For the track now playing, playback seeks to 0 and the stored progress is
					// reset; for another track, only the stored progress is reset, and only when
					// the cache service is bound; the list redraws when something changed.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(position)) {
						// Rewind the current track to its start.
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						notify = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						notify = true;
					}
					if(notify) {
						BaseAdapter adapter =
							(BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						// Deletes through the bound cache service, or starts it with a DELETE
						// intent for the track's URI.
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
							Intent intent = new Intent(
								"com.bellatro.workout_music.AudioCache.action.DELETE", 
								null, 
								this, 
								AudioCacheService.class);
							intent.putExtra(
								"com.bellatro.workout_music.extra.FROM_URI", 
								audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				// Unknown groups return the superclass result directly, skipping success = true.
				return super.onContextItemSelected(item);
			}
			success = true;
		}
		else {
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.stop:
			if(this.audioService != null) {
				startService(new Intent(
					this.audioService.getStopAction(),
					null,
					this,
					this.audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so the rebuilt list can scroll back to
			// the same row.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			// Shuffle items report false, so ActivityNavigationUtil and the superclass also see
			// them after the mode changes.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items take effect only with a playlist; without one they are passed on
			// unhandled.
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Anything not handled here is offered to ActivityNavigationUtil before the superclass.
		return handled ||
			ActivityNavigationUtil.handleMenuItem(this, item) ||
			super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart an expandable playlist is refreshed from the manager's last status:
		// EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
		// does nothing.
		if(playlistExpandable) {
			AnalyticsHelper.restartSession();
			PlaylistStatus status = Audio38738_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Null until the service is connected; every use checks for null.
	 */
	AudioService audioService;

	private Audio38738_AudioServiceReceiver audioServiceReceiver;

	private Audio38738_SetRingtoneReceiver ringtoneReceiver;
	
	private Audio38738_PlaylistManagerReceiver playlistManagerReceiver;

	// Hands the given playlist to the audio service, keeping the track that is
	// currently playing selected.
	static void apply(Audio38738 activity, Playlist playlist) {
		if(activity.audioService != null && playlist != null) {
			Playlist pl = activity.audioService.getPlaylist();
			if(pl != null) {
				// If the service already holds the activity's own playlist object, only the player
				// state is copied; a different playlist that is not the same list is refused.
				if(!pl.equals(activity.playlist)) {
					if(!pl.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is reused when it still points at the item actually
					// playing; otherwise that item is looked up in the new playlist, first as an
					// item and then by URI.
					int currentIndex = pl.getCurrentIndex();
					if(currentIndex == -1 || !pl.getItem(currentIndex).isSameItem(
						activity.audioService.getCurrentItem())) {
						// This'll reselect the track that's playing.
						AudioItem item = activity.audioService.getCurrentItem();
						if(item != null) {
							currentIndex =
								playlist
									.indexOf(item);
							if(currentIndex == -1) {
								currentIndex =
									playlist.indexOfUri(item.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if(playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.setPlayerState(activity.audioService.getState());
			}
			// Also reached when the service had no playlist, which then simply receives this one.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Turns a time value into display text through TimeFormatter.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * The static methods below let other classes in the package reach this activity's private
	 * members.
	 */
	static void callRestoreListPosition(Audio38738 activity, ListView view) {
		activity.restoreListPosition(view);
	}

	/**
	 * False with no cache service or an empty URI; otherwise true when the file at the service's
	 * path for that URI exists.
	 */
	static boolean cacheFileExists(Audio38738 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	static void callUpdatePlayPauseButtons(Audio38738 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	/**
	 * Clears the pending track-info item and returns null for the caller to assign.
	 */
	static AudioItem finishTrackInfoLoading(Audio38738 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * Resets the saved dialog scroll offset to the top and returns 0.
	 */
	static int prepareTrackInfoDialog(Audio38738 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoTask(Audio38738 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	static void callSetCurrentTime(Audio38738 activity, String text) {
		activity.setCurrentTime(text);
	}

	static void stopBlinking(Audio38738 activity) {
		// The current-time view is made visible again so blinking cannot leave it hidden.
		if(activity.progressHelper != null && activity.currentTimeView != null) {
			activity.progressHelper.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and the current-time label back to zero, finding the seek bar first if
	 * needed.
	 */
	static void resetSeekBar(Audio38738 activity) {
		if(activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if(activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	static void startBlinking(Audio38738 activity) {
		if(activity.progressHelper != null) {
			activity.progressHelper.start();
		}
	}

	/**
	 * Redraws both indicators from the stored preferences rather than from a playlist.
	 */
	static void updateIndicators(Audio38738 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	/**
	 * Drops playlistHelper and returns null for the caller to assign.
	 */
	static CacheStore handleCacheServiceLost(Audio38738 activity) {
		activity.playlistHelper = null;
		return null;
	}

	final void updateSeekBar() {
		// Looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar)Audio38738.this.findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while the service holds this playlist; in every other case
			// it is disabled.
			if(audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if(audioService.isPrepared()) {
					// The maximum is the duration, so progress values taken from getPosition fit
					// within the bar.
					seekBar.setMax(audioService.getDuration());
					
					// The title is refreshed only when the view reference was cleared, as onStop
					// and playItemAt do.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 shows the start, 0 and "0:00", instead of a negative value.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					// While playing, progressUpdater is posted to run one second later.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(
							progressUpdater,
							1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call; it is handed this activity so seeking
				// can reach the service.
				seekBar.setOnSeekBarChangeListener(
					new Audio38738_ProgressSeekListener(this));
				
				// Play and pause visibility follows the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Produces "Title (artist, album, year) URI" inside the listening_to text; for title "Run",
	 * artist "A" and album "B" the part in brackets is "(A, B)", and the variable named title
	 * holds the year.
	 */
	private String formatNowPlaying(AudioItem item) {
		String status = "";
		if(item != null) {
			status = item.getTitle();
			if(status != null && status.length() > 0) {
				String author = item.getArtist();
				String album = item.getAlbum();
				String title = item.getYear();
				boolean hasAuthor =	(author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasTitle = (title != null && title.length() > 0);
				if(hasAuthor || hasAlbum || hasTitle) {
					status += " (";
					if(hasAuthor) {
						status += author;
						if(hasAlbum) {
							status += ", " + album;
						}
						if(hasTitle) {
							status += ", " + title;
						}
					}
					else if(hasAlbum) {
						status += album;
						if(hasTitle) {
							status += ", " + title;
						}
					}
					else if(hasTitle) {
						status += title;
					}
					status += ")";
				}
				// A public URI is appended after the details so the shared text can point at the
				// track.
				if(item.hasPublicUri()) {
					if(status.length() > 0) {
						status += " ";
					}
					status += item.getUri();
				}
			}
			else {
				// Without a title, the URI alone is used, whether or not it is public, and an item
				// with neither gives "".
				String playlistItem = item.getUri();
				if(playlistItem != null && playlistItem.length() > 0) {
					status = item.getUri();
				}
				else {
					status = "";
				}
			}
		}
		
		// An empty result stays empty, so callers can test its length and use their own fallback.
		return (status.length() > 0) ? getString(R.string.listening_to, status) : "";
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.bellatro.workout_music.AudioActivity",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			// The stored name falls back to OFF when nothing has been saved yet.
			repeatMode = RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.bellatro.workout_music.AudioActivity",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			// The stored name falls back to SEQUENTIAL when nothing has been saved yet.
			playlistMode = PlaylistMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if(audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	final boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same playlist, whether or not it is playing at the
		// moment.
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	
	/**
	 * startBlinking and stopBlinking start and stop this helper and its blink runnable.
	 */
	ProgressHelper progressHelper = new ProgressHelper(
		new Audio38738_BlinkRunnable(this));
	
	/**
	 * Posted by updateSeekBar while playback runs.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);

	/**
	 * Saved and restored across recreation; onPrepareDialog fills the track-info view only while
	 * it is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Dialog scroll offset saved in onSaveInstanceState and reset by prepareTrackInfoDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Views found on first use and cached; onStop clears the title and seek bar so they are found
	 * again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private TextView totalTimeView;

	/**
	 * Null when not bound, in which case download and delete actions start AudioCacheService with
	 * an intent instead.
	 */
	AudioCacheService audioCacheService;

	boolean cacheServiceBound;

	/**
	 * Gate both the creation of the matching context menu entries and their handling.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = true;
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler uiHandler = new Handler();
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a row plays that track; a negative index is ignored.
		int trackIndex = listOffset + position;
		if(trackIndex >= 0) {
			playItemAt(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ABOUT: {
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		}

		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// labels and scroll view.
			trackInfoView = inflater.inflate(
				R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
				R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(
						android.R.string.ok,
						new ConfirmClickListener(Audio38738.this)).setOnCancelListener(
							new LoadingCancelListener(
								Audio38738.this)).create();
			break;
		}

		case DIALOG_GET_TRACK_INFO: {
			// An indeterminate spinner stays up while track info loads; cancelling it runs
			// LoadingCancelAction.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
				new LoadingCancelAction(Audio38738.this));
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheRefreshTask backgroundTask;

	@Override
	protected void onUserLeaveHint() {
	}
}

/*
 * Runs playlist jobs on a background queue: loading a saved playlist from a file, building
 * ("expanding") a playlist from string-array resources, and saving a playlist to a file. Each job
 * is started by an intent whose action picks the branch in onHandleIntent, and each job reports
 * its result through a broadcast. Before each broadcast the job records a PlaylistStatus both in a
 * field and in shared preferences, so the static helpers can ask for the current state from any
 * context. A cancel intent is caught early in onStartCommand, which flags the running serializer
 * or builder and stops the service, and onDestroy does the same for work still running.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38746_PlaylistManager extends IntentService
{
	/** Actions **/
	static final String ACTION_LOAD = "com.bellatro.workout_music.Audio38746.PlaylistManager.action.LOAD";
	/**
	 * Action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on only in
	 * onStartCommand.
	 */
	static final String ACTION_EXPAND = "com.bellatro.workout_music.Audio38746.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.bellatro.workout_music.Audio38746.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.bellatro.workout_music.Audio38746.PlaylistManager.action.CANCEL";
	
	/** Extras **/
	static final String EXTRA_PLAYLIST = "com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST";
	static final String EXTRA_PLAYLIST_ID = "com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras name string arrays read in parallel during expansion; a missing
	 * extra defaults to 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.bellatro.workout_music.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.bellatro.workout_music.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is also supplied and not empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcasts **/
	static final String BROADCAST_PLAYLIST_LOADED = "com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends with no playlist; the EXTRA_STATUS extra tells whether the file was
	 * missing, stale or failed to load.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the private preferences file; its STATUS key holds the PlaylistStatus constant name
	 * written by setStatus.
	 */
	static final String STATUS_PREFERENCES = "com.bellatro.workout_music.Audio38746.PlaylistManager";
	static final String PREF_NAME_STATUS = "STATUS";

	/**
	 * The fields are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread to cancel the work.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * String is used to name the worker thread, which is important only for debugging.
     */
    public Audio38746_PlaylistManager()
    {
        super("Audio38746_PlaylistManager");

    } /* public Audio38746_PlaylistManager() { */

    /**
     * Returns the playlist only when the file loads and is fresh enough; on every other outcome it
     * returns null and, except on cancel, records why in the status.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
    {
    	Playlist ret = null;
    	serializer = new PlaylistSerializer();
    	if (null != serializer)
    	{
    		try
    		{
    	    	// The time is taken before the load starts, so a slow load does not add to the
    	    	// playlist's measured age.
    	    	long currentTime = System.currentTimeMillis();
    			serializer.load(this, filePath);
    			// On cancel, null is returned and the status is left as LOADING for the caller to
    			// settle. An aborted load is an ERROR_LOADING.
    			if (serializer.isCancelled() || serializer.hasFailed())
    			{
    				// Loading cancelled or aborted
    				if (serializer.hasFailed())
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    			else
    			{
	    			// Example: with maxAgeMillisecs of 86,400,000 (one day) and a timestamp 25
	    			// hours old, the age is 90,000,000, which is over the limit, so the status is
	    			// STALE and null is returned. A timestamp in the future gives a negative age
	    			// and is also treated as STALE.
	    			long playlistAge = currentTime - serializer.timestamp;
	    			// A non-positive max age accepts a playlist of any age
	    			if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	    				ret = serializer.readPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
    			}
    		}
    		catch (FileNotFoundException e)
    		{
				// A missing file is not an error here; the caller broadcasts PLAYLIST_NOT_LOADED
				// with status NOT_FOUND.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filePath);
				setStatus(PlaylistStatus.NOT_FOUND);
    		}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	} /* if (null != serializer) { */
    	
    	return ret;
    	
    } /* private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) { */

    /**
     * Reads the status last written by setStatus, or UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    	if ((null != prefs) && prefs.contains(PREF_NAME_STATUS))
    	{
    		s = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return s;
    } /* static PlaylistStatus readStatus(ContextWrapper cw) { */

    /**
     * The static checks each read the stored status, so they need only a context and not a running
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    } /* static boolean isLoadingOrExpanding(ContextWrapper cw) { */

    static boolean isExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.EXPANDING));
    } /* static boolean isExpanding(ContextWrapper cw) { */

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    } /* static boolean isSavingOrExpanding(ContextWrapper cw) { */

    /**
     * Callers must call this before any broadcast that carries EXTRA_STATUS, because the broadcast
     * reads the field. commit writes synchronously, so the new status can be read as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    	if (null != prefs)
    	{
    		SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString(PREF_NAME_STATUS, status.name());
				prefsEditor.commit();
			}
    	} /* if (null != prefs) { */
    } /* private void setStatus(PlaylistStatus status) { */
    
	@Override
	public void onCreate()
	{
		super.onCreate();
	} /* public void onCreate() { */

	@Override
	public void onDestroy()
	{
		// A serializer that is still saving is not cancelled, so a save in progress can run to its
		// end. A load or an expansion is cancelled.
		if ((PlaylistStatus.SAVING != status) && (null != serializer) && (serializer.isRunning() || serializer.isPending()))
		{
			serializer.state = CancelState.CANCELLED;
		}
		if ((null != builder) && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();
	} /* public void onDestroy() { */

	@Override
	protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is 24 * 60 * 60 * 1000 ms, which is one day.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	if ((null != filePath) && !"".equals(filePath))
            	{
                	Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
                	// A cancel can arrive from three places: the service-wide flag, the
                	// serializer's own state, or the builder's state. Any of them turns the result
                	// into CANCELLED_LOADING, even if a playlist was returned.
                	if (!cancelled && ((null == serializer) || !serializer.isCancelled()) && ((null == builder) || !builder.isCancelled()))
                	{
	                	if (null != playlist)
	                	{
	                		broadcastLoaded(filePath, playlist);
	                	}
	                	else
	                	{
	                		// Couldn't load or not found - same thing
	                		broadcastNotLoaded(filePath);
	                	}
                	}
                	else
                	{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filePath, null);
                	}
            	}
            	else
            	{
            		// A null or empty file name is reported as a load error without touching the
            		// serializer.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filePath, null);
            	}
            } /* if (ACTION_LOAD.equals(action)) { */
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            	Playlist expandedPlaylist = null;
            	if (null != playlist)
            	{
            		final String playlistName = playlist.getId();
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String absoluteFilesPath = intent.getStringExtra(EXTRA_FILENAME);
                	// A null path passes this check because it is not equal to "", but
                	// savePlaylist then rejects it and reports ERROR_SAVING.
                	final boolean saveAfterExpanding = ((!"".equals(absoluteFilesPath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	// The cancel flag is checked before the resources are read, so an expansion
                	// that was already cancelled returns without building anything.
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		final String filePath = null;
                		broadcastError(filePath, playlist.getId());
                		return;
                	}
                	else if (null != playlist)
                	{
                		final Resources resources = this.getResources();
                		if (null != resources)
                		{
                			builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                			if (null != builder)
                			{
                                // The four arrays are handed to addTracks together; any matching
                                // of entries by position happens inside PlaylistBuilder.
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            	// Folder, expand mode, playlist mode and repeat mode are copied
                            	// from the incoming playlist, while the tracks come from the
                            	// resource arrays.
                            	expandedPlaylist = builder
                                    	.setFolder(playlist.getFolder())
                                    	.setExpandMode(playlist.getExpandMode())
                                    	.setPlaylistMode(playlist.getPlaylistMode())
                                    	.setRepeatMode(playlist.getRepeatMode())
                            			.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                            			.build();
                			}
                		} /* if (null != resources) { */
                	} /* if (null != playlist) { */
                	// The builder's cancel state is checked first, so a playlist built after a
                	// cancel is still reported as CANCELLED_EXPANDING and not broadcast.
                	if ((null != builder) && builder.isCancelled())
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		final String filePath = null;
                		broadcastError(filePath, playlistName);
                	}
                	else if (null != expandedPlaylist)
                	{
    					setStatus(PlaylistStatus.EXPANDED);
                		// The expanded playlist is broadcast before any save, so listeners get it
                		// even if the save fails; the status then moves on to SAVING and then
                		// SAVED or ERROR_SAVING.
                		broadcastExpanded(expandedPlaylist);
                		if (saveAfterExpanding)
                		{
        					savePlaylist(expandedPlaylist, absoluteFilesPath);
                		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		final String filePath = null;
                		broadcastError(filePath, playlistName);
                	}

            	} /* if (null != playlist) { */
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		final String filePath = null, playlistName = null;
            		broadcastError(filePath, playlistName);
            	}
            } /* else if (ACTION_EXPAND.equals(action)) { */
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist checks the playlist and path itself and reports its own success or
            	// error broadcast.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            	final String absolutePath = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, absolutePath);
            } /* else if (ACTION_SAVE.equals(action)) { */
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand()
            }
        } /* if (null != intent) { */
    } /* protected void onHandleIntent(Intent intent) { */

	/**
	 * There is one success path, which returns early after broadcasting PLAYLIST_SAVED. A null
	 * playlist, a null or empty path, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String absolutePath)
	{
    	final String filename = absolutePath;
    	if ((null != playlist) && (null != absolutePath) && !"".equals(absolutePath))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// The new serializer replaces the field, so onDestroy and a cancel intent act on this
    		// save; onDestroy skips it while the status is SAVING.
    		serializer = new PlaylistSerializer(playlist);
			if (null == serializer)
			{
				return;
			}
	    	try
	    	{
	    		serializer.save(this, absolutePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    	}
    	} /* if ((null != playlist) && (null != absolutePath) && !"".equals(absolutePath)) { */
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name may be null here; broadcastError then leaves that extra out.
        broadcastError(filename, null);
	} /* private void savePlaylist(Playlist playlist, String absolutePath) { */

	/**
	 * Every broadcast uses an implicit intent with CATEGORY_DEFAULT, so any receiver registered
	 * for the action and that category gets it.
	 */
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (null != playlist)
    	{
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_PLAYLIST, playlist);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		sendBroadcast(intent);
    	}
	} /* private void broadcastLoaded(String filename, Playlist playlist) { */

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, which tells NOT_FOUND, STALE and ERROR_LOADING
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	} /* private void broadcastNotLoaded(String filename) { */

	private void broadcastExpanded(Playlist playlist)
	{
		if (null != playlist)
    	{
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_PLAYLIST, playlist);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
    		sendBroadcast(intent);
    	}
	} /* private void broadcastExpanded(Playlist playlist) { */

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	} /* private void broadcastSaved(String filename) { */

	/**
	 * Null file names and null ids are left out of the intent, so receivers must test whether each
	 * extra is present. The status extra is always included.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	} /* private void broadcastError(String filename, String playlistId) { */

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is why
	 * a cancel is handled here and not in the job queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (null != intent)
        {
            final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			// The flag covers a job that has not yet created its serializer or builder, and
    			// the state changes below stop the ones already running.
    			cancelled = true;
    			if (null != serializer)
    			{
    				serializer.state = CancelState.CANCELLED;
    			}
    			if (null != builder)
    			{
    				builder.cancel();
    			}
    			// stopSelf with no start id stops the service even if intents are still queued,
    			// which leads to onDestroy.
    			stopSelf();
    		} /* if (ACTION_CANCEL.equals(action)) { */
        } /* if (null != intent) { */

        // The cancel intent is still passed to the superclass, so it is also queued, and
        // onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
	} /* public int onStartCommand(Intent intent, int flags, int startId) { */
	
} /* public class Audio38746_PlaylistManager extends IntentService { */

/*
 * Feeds a list view from a Playlist that can be swapped at any time. The count and items come
 * straight from the playlist. Each row, reused or newly inflated, gets its item's title and
 * description, and shows its indicator only for the current track.
 */
package com.bellatro.workout_music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a screen's track list: each track's title and description, with the current track
 * marked. Empty while there is no playlist.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; null is allowed and gives zero rows, so getView
     * is never called then.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the list keeps drawing the old rows until something else refreshes it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again in place. A new row is inflated without attaching it,
        // since the list view attaches it itself.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
        // INVISIBLE rather than GONE keeps the indicator's space, so every row lines up the same.
        row.findViewById(R.id.row_indicator).setVisibility(playlist.isCurrentTrack(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}

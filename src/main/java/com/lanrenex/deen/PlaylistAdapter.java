/*
 * Rows come from a Playlist that may be null, and setPlaylist can swap it; with no playlist the
 * list shows no rows. The screen sets the cache field once it has it. Each row holder is built
 * once with its tap and long-press handlers, then rebound to whichever track it shows. Binding
 * fills the texts and chooses the status line: the playback state for the current track, else the
 * track's cache state.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and, for the current track, its
 * playback state, else its state in the audio cache. A tap plays the track; a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnItemClickListener onItemClickListener;
    private final OnContextMenuListener onContextMenuListener;
    private final int rowLayout;
    /**
     * Null means no rows: getItemCount gives 0 and getItem gives null, so onBindViewHolder is
     * never reached without a playlist.
     */
    private Playlist playlist;
    /** The audio cache whose states the rows show; none until the screen has it. */
    CacheDialogHelper cache;

    public PlaylistAdapter(Context context, OnItemClickListener onItemClickListener,
            OnContextMenuListener onContextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        this.onContextMenuListener = onContextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than just changed ones.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so its layout params apply, but attachToRoot is false because
        // RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder is made, because a holder
                // is reused for other positions; it can be RecyclerView.NO_POSITION while the
                // adapter's data is being updated.
                onItemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                onContextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Activated state lets the row layout's selector highlight the current track.
        holder.itemView.setActivated(current);
        String status = "";
        // A current track that is Stopped falls through to the cache branch, so it shows its cache
        // state like any other row.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            status = playlist.playbackState.name();
        } else if (cache != null && cache.getState(item.url) != CacheItem.CacheState.NONE) {
            String state = cache.getState(item.url).name();
            // The cache state's upper-case name is shown capitalised, e.g. "ABC" becomes "Abc";
            // the lower-casing uses the default locale.
            status = state.charAt(0) + state.substring(1).toLowerCase();
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so an empty status takes no room in the row.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }
}

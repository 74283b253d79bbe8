/*
 * Feeds a RecyclerView with one row per item of a Playlist. Each row shows the title and
 * description, and the current track's row is marked activated. Taps and context-menu requests go
 * back to two listeners as playlist indices. The playlist can be swapped at any time or be null,
 * which shows no rows.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a screen's playlist: a tap plays the track, a long press opens the track's context menu.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onPlaylistItemClick(int index);
    }

    public interface PlaylistContextListener {
        void onCreatePlaylistItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayout;
    /**
     * Null means an empty list. Replace it through setPlaylist so the view redraws.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new lists aren't compared.
        notifyDataSetChanged();
    }

    public AudioItem getItemAt(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activated marks the current track, and a reused holder bound to any other index is reset
        // to false.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and it is passed on unchanged.
            itemListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position follows the same rules as a tap, and the listener adds the menu
            // entries.
            contextListener.onCreatePlaylistItemContextMenu(menu, getAdapterPosition());
        }
    }
}

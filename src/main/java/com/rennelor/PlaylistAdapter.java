/*
 * Feeds a RecyclerView from a Playlist. The row count and each row's item come from the playlist,
 * and binding marks only the row whose index the playlist reports as current, giving it a pause or
 * play icon from the playlist's player state. Each RowHolder sends its row's tap and context-menu
 * events to the two listeners passed to the constructor, along with the holder's adapter position.
 * setPlaylist replaces the data and redraws every row, and a null playlist shows an empty list.
 */
package com.rennelor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track's row is marked
 * with the playlist's playback state. A tap and a long press go to the screen with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout inflated for every row; it must contain row_title and row_state, because
     * RowHolder looks both up by id and uses them without a null check.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any row's title and marked state may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    /** Null without a playlist or for a position outside it. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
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
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Rows that are not current are bound as Stopped below, so at most the current row shows
        // an icon. For example, if the playlist is paused at index 2, row 2 gets a visible pause
        // icon and row 3 an invisible play icon.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row is current.
        holder.state.setVisibility(state == AudioService.PlaybackState.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not when the row was bound, so it follows
            // rows that moved since binding; while a layout is pending it can be
            // RecyclerView.NO_POSITION.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}

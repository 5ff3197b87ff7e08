/*
 * Shows a Playlist in a RecyclerView, one row per AudioItem, and passes taps and context menu
 * requests to the screen's listeners with the row's adapter position. Rows read the playlist only
 * when bound, so after the screen changes the current index or player state, it has to notify the
 * adapter before rows redraw. setPlaylist swaps the list and redraws every row.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the screen's row layout: title, description, and on the
 * current row an icon telling whether it plays or is paused. Taps and context menus go to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(int position) {
        // Null both when there is no playlist and for a position outside it.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Bind is only called for positions below getItemCount(), which is 0 without a playlist,
        // so the playlist and item are non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every view is set on each bind because RecyclerView reuses holders; otherwise a row that
        // was once current would keep its icon and activated state.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        // The icon shows only on the current row while playing or paused; it is the pause drawable
        // when Paused and the play drawable otherwise.
        holder.state.setVisibility(current && playlist.playerState != AudioService.PlayerState.Stopped
                ? View.VISIBLE : View.INVISIBLE);
        holder.state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION (-1) while a row is being removed; the listener
            // then gets -1, for which Playlist.getItem returns null.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

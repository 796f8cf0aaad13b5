/*
 * Binds each track of a Playlist to a recycled row and forwards row taps and context menu requests
 * to the listeners given at construction, passing the row's adapter position. Rows are built from
 * the playlist field plus the shared cache map, which is looked up by name on every bind. A change
 * in playback state or cache status therefore shows only once the affected rows are rebound.
 * Either listener may be null, in which case clicks or menu creation do nothing.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each: the title, and a status line with the playback state on
 * the current track and the cache status of a track the cache holds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    public interface OnContextMenuCreatedListener {
        void onContextMenuCreated(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnContextMenuCreatedListener contextMenuListener;
    /**
     * May be null; the adapter then reports no rows, so onBindViewHolder never reads from it.
     * Assigning it directly from the package sends none of the refresh that setPlaylist sends.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
                           OnContextMenuCreatedListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist can differ from the old one in size and
        // content alike.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout parameters are resolved against it.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Only the row at the playlist's current index is drawn bold and shows the playback state.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String status = current ? playlist.playbackState.name() : "";
        // Looked up on each bind; a null map, or a map that doesn't hold the item, leaves the
        // status as the playback state alone.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item != null && cacheMap != null && cacheMap.hasItem(item.url)) {
            CacheItem.Status cacheStatus = cacheMap.getStatus(item.url);
            // NONE and READY add nothing, so a fully cached track shows no cache text. Otherwise,
            // on the current row with playback state S and cache status C the line reads "S · C";
            // on any other row it is just C.
            if (cacheStatus != CacheItem.Status.NONE && cacheStatus != CacheItem.Status.READY) {
                status = status.length() > 0 ? status + " · " + cacheStatus.name() : cacheStatus.name();
            }
        }
        holder.status.setText(status);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            // A long press opens the row's context menu, which the activity fills.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemSelectedListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row has no adapter
                // position, and that value is passed on unchanged.
                itemSelectedListener.onItemSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onContextMenuCreated(menu, getAdapterPosition());
            }
        }
    }
}

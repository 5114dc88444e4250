/*
 * Adapts a Playlist to RecyclerView rows. getItemCount and getItem read the playlist,
 * onCreateViewHolder inflates the given row layout into a RowHolder, and onBindViewHolder fills
 * each row's title, description and background. setPlaylist may swap the playlist, or set it to
 * null, at any time. It is read again on every bind, so the highlight follows the playlist's
 * current index whenever rows are rebound. RowHolder passes taps and context menu creation to the
 * two listeners, using the row's live adapter position.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout given, with the playlist's current track
 * highlighted. A tap on a row goes to the ItemClickListener; a long press opens the row's
 * context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /** The theme colour, made translucent so the row's text stays readable. */
    private final int highlightColor;
    /**
     * May be null. Then getItemCount returns 0, so onBindViewHolder, which reads this field
     * without a null check, is not reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        // Keeps the theme colour's RGB and sets its alpha to 0x40, about 25%. For example,
        // 0xFF3F51B5 becomes 0x403F51B5.
        this.highlightColor = (AppBranding.getThemeColor(context) & 0x00FFFFFF) | 0x40000000;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in both length and content.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for its layout parameters.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is set to GONE, so the row does not keep space for an empty
        // line.
        holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
        // The background is set on every bind, either highlighted or transparent, because holders
        // are reused and would otherwise keep an earlier row's highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? highlightColor : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read when the tap happens, so the listener gets the row's
            // position at that moment, not the one it had when it was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

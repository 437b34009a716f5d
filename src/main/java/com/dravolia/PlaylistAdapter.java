/*
 * Binds each RecyclerView row to one AudioItem of the held Playlist and passes taps and
 * context-menu requests to the listeners by adapter position. onCreateViewHolder attaches both
 * listeners once per row view, and they read the holder's position only when an event fires, so a
 * recycled row reports the item it shows now. onBindViewHolder fills the texts and the state icon
 * on every bind. setPlaylist swaps the data and redraws all rows, and a null playlist reads as an
 * empty list for getItem and getItemCount.
 */
package com.dravolia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's rows: title, description and, on the playlist's current row, a playing or
 * paused mark taken from the playlist's playerState (the screens only call notifyDataSetChanged).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row; this adapter never passes NO_POSITION.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the row's context menu is being built, so items added to menu appear in it; the
     * position is passed unchecked and may be NO_POSITION.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row, and it must contain the row_title, row_description and row_state
     * views that onBindViewHolder looks up.
     */
    private final int rowLayoutId;
    /**
     * Not final, so setPlaylist can replace it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist p, int rowLayoutId) {
        this.context = c;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = p;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * No per-item change is known here, so every row is redrawn.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        // A plain anonymous holder that caches nothing, so each bind looks its views up again with
        // findViewById.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at creation, because this holder is
                // rebound to other positions; NO_POSITION means it has no current item, and such a
                // click is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.row_title)).setText(item == null ? "" : item.title);
        TextView description = (TextView) row.findViewById(R.id.row_description);
        String text = item == null ? null : item.description;
        description.setText(text);
        // An empty or missing description is GONE, which also frees its space in the row.
        description.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        ImageView state = (ImageView) row.findViewById(R.id.row_state);
        // Only the playlist's current row gets a state, and every other row clears its icon below,
        // so a recycled row never keeps an icon from an earlier bind.
        AudioService.PlayerState playerState = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // Preparing shows the same icon as Playing.
        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
            state.setImageResource(R.drawable.ic_row_playing);
        } else if (playerState == AudioService.PlayerState.Paused) {
            state.setImageResource(R.drawable.ic_row_paused);
        } else {
            state.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}

package com.dravolia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** SKELETON: filled by issue 7. Shows a playlist's rows. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist p, int rowLayoutId) {
        this.context = c;
        this.playlist = p;
        this.rowLayoutId = rowLayoutId;
    }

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
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}

/*
 * Binds a Playlist to a RecyclerView, one title row per position with the current track in bold.
 * Each row holder registers itself for taps and context menus and forwards them with the row's
 * adapter position to the listeners given at construction. setPlaylist swaps the data and rebinds
 * every row; a null playlist shows no rows.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track, the current track in bold. A tap and a long press on a row
 * are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
   public interface ItemClickListener {
      void onItemClick(int position);
   }

   public interface ContextMenuListener {
      void onCreateContextMenu(ContextMenu menu, int position);
   }

   private final LayoutInflater inflater;
   private final ItemClickListener clickListener;
   private final ContextMenuListener contextMenuListener;
   private final int rowLayoutResId;
   private Playlist playlist;

   public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayoutResId = rowLayoutResId;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Redraws all rows, since any track or the current index may have changed.
      notifyDataSetChanged();
   }

   public AudioItem getItem(int position) {
      // Gives null for a null playlist or an out-of-range position.
      return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      return playlist != null ? playlist.size() : 0;
   }

   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position) {
      // The position is always below getItemCount, so the item is never null here.
      holder.titleView.setText(getItem(position).title);
      // Bold follows currentIndex at bind time; a later change shows only after the rows are
      // rebound.
      holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
   }

   final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView titleView;

      RowHolder(View row) {
         super(row);
         titleView = row.findViewById(R.id.track_title);
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view) {
         // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed;
         // the listener receives it unchanged.
         clickListener.onItemClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         // Same position rule as a tap; the listener fills the menu for that row.
         contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
      }
   }
}

/*
 * Shows a fixed number of animated images from drawables named rage_N in a GifImageView. The
 * gallery flag picks the item_gallery layout instead of item_gif, and both must contain a gifItem
 * view. A tap reports the position.
 */
package com.zallalin.aplication.template.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zallalin.aplication.template.R;

import pl.droidsonroids.gif.GifImageView;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private Context context;
    private int count;
    private OnItemClickListener listener;
    GifImageView image;
    String name;
    /**
     * Consulted only when view holders are created, so changing it later does not affect rows
     * already inflated.
     */
    boolean gallery;

    public GifAdapter(Context context, int count, boolean gallery, OnItemClickListener listener) {
        this.context = context;
        this.count = count;
        this.listener = listener;
        this.gallery = gallery;
    }

    @NonNull
    @Override
    public GifAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (!gallery) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        }
        return new GifAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GifAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.gifItem);

        // For example, position 0 resolves to rage_0 and position 4 to rage_4.
        name = "rage_" + String.valueOf(position);
        int imageResource = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        try {
            // Decodes on the calling thread; decode errors and OutOfMemoryError are caught and
            // shown as a toast.
            image.setImageResource(imageResource);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(context, "Glide error", Toast.LENGTH_SHORT).show();
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return count;
    }
}

/*
 * Shows a fixed number of frame thumbnails whose drawables are found by name. Position 0 maps to
 * filter_0 and every other position N maps to small_frame_N. Glide loads the drawable into the
 * row, and a tap reports only the position, which the caller maps back to a frame.
 */
package com.zallalin.aplication.template.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zallalin.aplication.template.R;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private Context context;
    /**
     * Fixed at construction and returned as the item count, so it should not exceed the number of
     * named drawables.
     */
    private int count;
    String name;
    private OnItemClickListener listener;
    ImageView image;

    public FrameAdapter(Context context, int count, OnItemClickListener listener) {
        this.context = context;
        this.count = count;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FrameAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, parent, false);
        return new FrameAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FrameAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.pictureItem);

        // For example, position 3 resolves to small_frame_3, while position 0 uses filter_0
        // instead of small_frame_0.
        if (position == 0) {
            name = "filter_0";
        } else {
            name = "small_frame_" + String.valueOf(position);
        }
        // getIdentifier returns 0 when no drawable has this name.
        int imageResource = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        // The catch covers OutOfMemoryError too, showing a toast instead of crashing.
        try {
            Glide.with(context)
                    .load(imageResource)
                    .into(image);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(context, "Glide error", Toast.LENGTH_SHORT).show();
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured as final when the row is bound.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return count;
    }
}

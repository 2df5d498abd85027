/*
 * Shows a fixed number of sticker thumbnails loaded by Glide from drawables named small_sticker_N.
 * A tap passes the row position to the listener, which maps it back to a sticker.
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

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {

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
     * Set once and returned as the item count, so every position below it needs a matching
     * drawable.
     */
    private int count;
    String name;
    private StickerAdapter.OnItemClickListener listener;
    ImageView image;

    public StickerAdapter(Context context, int count, StickerAdapter.OnItemClickListener listener) {
        this.context = context;
        this.count = count;
        this.listener = listener;
    }

    @NonNull
    @Override
    public StickerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new StickerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.pictureItem2);

        // For example, position 2 resolves to small_sticker_2.
        name = "small_sticker_" + String.valueOf(position);
        // Returns 0 when no drawable has this name.
        int imageResource = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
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
                // The position is fixed at bind time.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return count;
    }
}

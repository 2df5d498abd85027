/*
 * Shows a grid of images given as path strings. Glide loads each path into the row's image view,
 * and a tap passes that row's path back to the listener.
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

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String path);
    }

    /**
     * The caller's list is stored by reference, so changes to it are shown only after the adapter
     * is notified.
     */
    ArrayList<String> array;
    private Context cont;
    private OnItemClickListener listener;
    ImageView image;

    public GalleryAdapter(Context cont, ArrayList<String> array, OnItemClickListener listener) {
        this.cont = cont;
        this.array = array;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new GalleryAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.imgQueue);

        // Only errors thrown while building the Glide request reach this catch; an image that
        // fails to load later does not.
        try {
            Glide.with(cont)
                    .load(array.get(position))
                    .into(image);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(cont, "Glide error", Toast.LENGTH_SHORT).show();
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is indexed at tap time with the bound position, so a list changed
                // without notifying returns whatever now sits at that index.
                listener.onItemClick(array.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return array.size();
    }
}

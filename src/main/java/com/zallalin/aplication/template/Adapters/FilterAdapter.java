/*
 * Builds a row of filter previews from a caller-supplied GPUImage and list of GPUImageFilter
 * objects. Each bind sets that row's filter on the shared GPUImage and reads back the filtered
 * bitmap. It then clips the bitmap to the alpha shape of the thumb_mask drawable before Glide
 * shows it. Because the GPUImage is shared, the filter left on it after scrolling is whichever row
 * was bound last. A tap reports the bound position and its filter to the listener.
 */
package com.zallalin.aplication.template.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, GPUImageFilter filter);
    }

    /**
     * Opened on the "Filter" preferences file; binding only opens an editor and applies it with
     * nothing written.
     */
    SharedPreferences sp_image;
    SharedPreferences.Editor edit;
    ArrayList<GPUImageFilter> data;
    private Context cont;
    private OnItemClickListener listener;
    /**
     * Overwritten on every bind, so it only holds the most recently bound row's view; click
     * handling does not depend on it.
     */
    ImageView image;
    GPUImage gpuImage;

    public FilterAdapter(Context cont, GPUImage gpuImage, ArrayList<GPUImageFilter> data, OnItemClickListener listener) {
        this.cont = cont;
        this.gpuImage = gpuImage;
        this.data = data;
        this.listener = listener;
        sp_image = this.cont.getSharedPreferences("Filter", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public FilterAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, parent, false);
        return new FilterAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.pictureItem);

        GPUImageFilter filter = data.get(position);
        // Mutates the caller's GPUImage, so the next getBitmapWithFilterApplied reflects this
        // row's filter.
        gpuImage.setFilter(filter);

        Bitmap bmOverlay = gpuImage.getBitmapWithFilterApplied();

        // Requires a drawable named thumb_mask; it is decoded again on each bind and sets the
        // thumbnail size.
        Bitmap bmp1 = BitmapFactory.decodeResource(cont.getResources(), cont.getResources().getIdentifier("thumb_mask", "drawable", cont.getPackageName()));
        // The output matches the mask's size and keeps an alpha channel, which the later SRC_IN
        // draw depends on.
        Bitmap resultBitmap = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        // The mask is drawn first so its opaque pixels define where the filtered image may appear.
        canvas.drawBitmap(bmp1, new Matrix(), paint);

        Matrix actualMatrix = new Matrix();
        canvas.drawBitmap(bmp1, actualMatrix, new Paint(Paint.DITHER_FLAG));

        // Both axes divide by the overlay's longer side so the whole image fits inside the mask.
        // For example, a 200x200 mask and a 400x300 overlay give scaleX = scaleY = 0.5.
        float scaleX = bmp1.getWidth() / (float) Math.max(bmOverlay.getWidth(), bmOverlay.getHeight());
        float scaleY = bmp1.getHeight() / (float) Math.max(bmOverlay.getWidth(), bmOverlay.getHeight());

        actualMatrix.postScale(scaleX, scaleY);
        // Only the shorter axis is centred. For a 300x400 overlay in a 200x200 mask, translateX =
        // 100 - 150*0.5 = 25, and translateY is 0 because the overlay is taller than it is wide.
        float translateX = bmOverlay.getWidth() > bmOverlay.getHeight() ?
                0 : (bmp1.getWidth()) / 2 - (bmOverlay.getWidth()) / 2 * scaleX;
        float translateY = bmOverlay.getWidth() < bmOverlay.getHeight() ?
                0: (bmp1.getHeight()) / 2 - (bmOverlay.getHeight()) / 2 * scaleY;

        actualMatrix.postTranslate(translateX, translateY);

        // SRC_IN keeps overlay pixels only where the canvas already holds mask pixels, cutting the
        // preview to the mask shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmOverlay, actualMatrix, paint);

        // The catch also covers OutOfMemoryError, so a failed load shows a toast instead of
        // crashing.
        try {
            Glide.with(cont)
                    .load(resultBitmap)
                    .into(image);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(cont, "Glide error", Toast.LENGTH_SHORT).show();
        }

        edit = sp_image.edit();
        edit.apply();

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is captured at bind time and looked up in data only when the tap
                // happens.
                listener.onItemClick(position, data.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}

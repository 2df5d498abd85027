/*
 * Shows a palette of colour swatches, each filled with its colour and clipped through the
 * thumb_mask drawable, with a check icon on the selected one. The static
 * KeyboardActivity.fontOrBorder flag decides which selection is shown and changed. When set, the
 * index lives under CHECK_F_C in the "FONT" preferences and a tap updates
 * Constants.CURRENT_FONT_COLOR. Otherwise it uses CHECK_O_C and updates
 * Constants.CURRENT_SHADOW_COLOR. The flag must be set before binding and tapping, and switching
 * modes needs a rebind to show the other key's selection.
 */
package com.zallalin.aplication.template.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallalin.aplication.template.Helpers.Constants;
import com.zallalin.aplication.template.KeyboardActivity;
import com.zallalin.aplication.template.R;

import java.util.ArrayList;

public class TextColorAdapter extends RecyclerView.Adapter<TextColorAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once when the holder is created, not on every bind.
         */
        private ImageView imgQueue, imgCheckDialog;
        private RelativeLayout rootView;
        int position;

        public ViewHolder(View itemView) {
            super(itemView);
            imgQueue = itemView.findViewById(R.id.imgQueue);
            imgCheckDialog = itemView.findViewById(R.id.imgCheckDialog);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int color);
    }

    Context context;
    ArrayList<Integer> data;
    LayoutInflater inflater;
    OnItemClickListener listener;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    int checked;

    public TextColorAdapter(Context context, ArrayList<Integer> data, OnItemClickListener listener) {
        this.context = context;
        // The adapter keeps its own copy, so later edits to the caller's list do not change the
        // palette.
        this.data = new ArrayList<>();
        this.data.addAll(data);
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
        sp = this.context.getSharedPreferences("FONT", Context.MODE_PRIVATE);
        edit = sp.edit();
        edit.apply();
    }

    @Override
    public TextColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextColorAdapter.ViewHolder(inflater.inflate(R.layout.item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextColorAdapter.ViewHolder holder, final int position) {
        holder.position = position;
        // Hidden first so a recycled holder never keeps a stale check mark.
        holder.imgCheckDialog.setVisibility(View.INVISIBLE);
        // The swatch is always 120x120 and is later stretched to the mask's size.
        Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        try {
            // If reading the colour throws, for example on a null element during unboxing, the
            // swatch falls back to black.
            bmp.eraseColor(data.get(position));
        } catch (Exception e) {
            bmp.eraseColor(Color.BLACK);
        }

        // Requires a drawable named thumb_mask, which is decoded again on each bind.
        Bitmap bmp1 = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));
        Bitmap resultBitmap = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        // The mask is drawn first so that the SRC_IN draw below keeps colour only inside its
        // shape.
        canvas.drawBitmap(bmp1, new Matrix(), paint);

        Matrix matrix = new Matrix();
        // Each axis is stretched independently. For example, a 96x96 mask gives scaleX = scaleY =
        // 96/120 = 0.8.
        float scaleX = bmp1.getWidth() / (float) bmp.getWidth();
        float scaleY = bmp1.getHeight() / (float) bmp.getHeight();

        matrix.postScale(scaleX, scaleY);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A mutable copy is drawn, and the original swatch is recycled right after.
        canvas.drawBitmap(bmp.copy(bmp.getConfig(), true), matrix, paint);
        holder.imgQueue.setImageBitmap(resultBitmap);
        // Frees the swatch's pixels, since only resultBitmap is shown.
        bmp.recycle();

        // The same mode flag selects which stored index marks this row as checked; default 0
        // checks the first colour.
        if (KeyboardActivity.fontOrBorder) {
            checked = sp.getInt("CHECK_F_C", 0);
        } else {
            checked = sp.getInt("CHECK_O_C", 0);
        }

        if (checked == position) {
            holder.imgCheckDialog.setVisibility(View.VISIBLE);
        } else {
            holder.imgCheckDialog.setVisibility(View.INVISIBLE);
        }

        holder.imgQueue.setTag(position);
        holder.imgQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous index is kept so its check mark can be cleared. For example, with
                // checked 1 and a tap on row 4, the active key becomes 4 and rows 1 and 4 rebind.
                int prev = checked;
                checked = position;
                if (KeyboardActivity.fontOrBorder) {
                    edit.putInt("CHECK_F_C", checked);
                } else {
                    edit.putInt("CHECK_O_C", checked);
                }
                edit.apply();
                notifyItemChanged(prev);
                notifyItemChanged(position);
                // The listener runs before the shared Constants colour is updated, so it still
                // sees the previous value there.
                listener.onItemClick(data.get(position));

                // The tapped colour becomes the current shadow colour in border mode, or the font
                // colour otherwise.
                if (!KeyboardActivity.fontOrBorder) {
                    Constants.CURRENT_SHADOW_COLOR = data.get(position);
                } else {
                    Constants.CURRENT_FONT_COLOR = data.get(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}

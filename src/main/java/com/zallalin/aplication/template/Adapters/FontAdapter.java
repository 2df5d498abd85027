/*
 * Lists fonts with each row's text drawn in its own typeface, loaded from assets/fonts/. The
 * selected index is persisted under CHECK_F in the "FONT" preferences, and each bind reads it back
 * to pick highlight colours. A tap stores the new index and rebinds the old and new rows so only
 * one stays highlighted. It then passes the Font to the listener.
 */
package com.zallalin.aplication.template.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalin.aplication.template.Helpers.Font;
import com.zallalin.aplication.template.R;

import java.util.ArrayList;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    Context mContext;
    ArrayList<Font> fonts;
    TextView fontView;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    /**
     * Mirrors the persisted index; the default 0 highlights the first row when nothing has been
     * saved.
     */
    int checked;
    OnItemClickListener listener;
    LinearLayout root;

    public FontAdapter(Context mContext, ArrayList<Font> fonts, OnItemClickListener listener) {
        this.mContext = mContext;
        this.fonts = fonts;
        this.listener = listener;
        sp = this.mContext.getSharedPreferences("FONT", Context.MODE_PRIVATE);
        edit = sp.edit();
        edit.apply();
    }

    @NonNull
    @Override
    public FontAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font, parent, false);
        return new FontAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FontAdapter.ViewHolder holder, final int position) {

        fontView = holder.itemView.findViewById(R.id.fontTextView);
        root = holder.itemView.findViewById(R.id.root);

        // Read on every bind so the highlight survives the adapter being recreated.
        checked = sp.getInt("CHECK_F", 0);

        if (position == checked) {
            root.setBackgroundColor(mContext.getResources().getColor(R.color.fontBackgroundSelect));
            fontView.setTextColor(mContext.getResources().getColor(R.color.fontColorSelect));
        } else {
            root.setBackgroundColor(mContext.getResources().getColor(R.color.fontBackground));
            fontView.setTextColor(mContext.getResources().getColor(R.color.fontColor));
        }

        // Creates a new Typeface from the asset path on each bind, so getFile() must name a file
        // under assets/fonts/.
        Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fonts.get(position).getFile());
        fontView.setTypeface(type);

        fontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous index is kept so its row can be redrawn unhighlighted. For example,
                // with checked 2 and a tap on row 5, CHECK_F becomes 5 and rows 2 and 5 rebind.
                int prev = checked;
                checked = position;
                edit.putInt("CHECK_F", checked);
                // apply writes asynchronously but updates the in-memory values at once, so the
                // rebinds triggered next already read the new index.
                edit.apply();
                notifyItemChanged(prev);
                notifyItemChanged(position);
                listener.onItemClick(fonts.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Font font);
    }
}

/*
 * Pages through a list of bitmaps, one per page, each shown in the image view of the
 * dialog_qr_code_image layout. The list is taken by reference in the constructor and never
 * replaced, so its size at each getItemCount call decides the page count. Because size() is called
 * on it directly, it must not be null.
 */
package com.tellelio.appliedballistics.recyclers;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;

import java.util.List;

public class BitmapPagerAdapter extends RecyclerView.Adapter<BitmapPagerAdapter.BitmapViewHolder> {

    private final List<Bitmap> bitmaps;

    public BitmapPagerAdapter(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    @NonNull
    @Override
    public BitmapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_qr_code_image, parent, false);
        return new BitmapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BitmapViewHolder holder, int position) {
        // The bitmap is set as is, with no copying or scaling in this adapter.
        holder.imageView.setImageBitmap(bitmaps.get(position));
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    static class BitmapViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        BitmapViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }
    }
}

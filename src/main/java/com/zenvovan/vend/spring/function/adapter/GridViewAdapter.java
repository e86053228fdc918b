/*
 * Shows one page of vending slots in a GridView, cutting that page's slice out of the full slot
 * list at construction. getView inflates a cell or reuses one, caching its child views in a
 * ViewHolder through the view tag, then fills image, name, slot, status and price from the
 * DataSlot. Images are fetched by Glide from Server.URLImage followed by the slot's image name,
 * and Glide needs the context that getView stores before it calls loadImage.
 */
package com.zenvovan.vend.spring.function.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenvovan.vend.spring.Main;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.helper.Server;
import com.zenvovan.vend.spring.function.slot.DataSlot;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    private List<DataSlot> dataList = new ArrayList<>();

    /**
     * Set from the parent on every getView call and read by loadImage, so it holds a usable value
     * only after getView has run once.
     */
    Context context;

    /**
     * position is the page index and Main.item_grid_num the page size, so only indices from
     * position*size up to position*size+size-1 are kept; with a page size of 8 and 20 slots, page
     * 2 keeps indices 16 to 19, and page 3 starts at 24 and ends up empty.
     */
    public GridViewAdapter(List<DataSlot> dataList, int position) {

        // take only the slots that belong to this page
        int n = position * Main.item_grid_num;
        int last = n + Main.item_grid_num;
        for (; n < dataList.size(); n++) {
            if (n < last) {
                this.dataList.add(dataList.get(n));
            } else {
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions within this page, so they restart at 0 on every page.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        context = parent.getContext();
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_slot_gridview, parent, false);
            holder.iv_img = convertView.findViewById(R.id.iv_img);
            holder.tv_text = convertView.findViewById(R.id.tv_text);
            holder.tv_text_slot = convertView.findViewById(R.id.tv_text_slot);
            holder.tv_text_price = convertView.findViewById(R.id.tv_text_price);
            // Raised to the top of its parent's drawing order so sibling views drawn later do not
            // cover the slot label.
            holder.tv_text_slot.bringToFront();
            holder.tv_status = convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves the cell as inflated, or as last bound when the view is reused.
        DataSlot dataSlot = dataList.get(position);

            if (dataSlot != null) {
                // With no image name the bundled drawable is shown, greyed whatever the status.
                if (dataSlot.image == null) {
                    holder.iv_img.setImageResource(R.drawable.soda);
                    holder.iv_img.setColorFilter(Color.GRAY);
                }else if(dataSlot.image != null && dataSlot.aktif.equals("Active")){
                    // a recycled row may still carry an inactive slot's grey
                    holder.iv_img.clearColorFilter();
                    loadImage(dataSlot.image, holder.iv_img);
                }else {
                    loadImage(dataSlot.image, holder.iv_img);
                    holder.iv_img.setColorFilter(Color.GRAY);
                }
                holder.tv_text.setText(dataSlot.name);
                holder.tv_text_slot.setText(dataSlot.slot);
                holder.tv_status.setText(dataSlot.aktif);
                holder.tv_text_price.setText(dataSlot.price);
            }
        return convertView;
    }

    /**
     * The URL is a plain concatenation, so image must be the file name as the server stores it;
     * DiskCacheStrategy.ALL keeps downloaded images on disk for later cells.
     */
    private void loadImage(String image, ImageView imageView){
        String path  = Server.URLImage;
        StringBuilder builder = new StringBuilder();
        builder.append(path);
        builder.append(image);
        String url = builder.toString();


        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    private class ViewHolder {
        private ImageView iv_img;
        private TextView tv_text, tv_text_slot, tv_status , tv_text_price;
    }
}

/*
 * Binds SlotModel rows to slot cards in a RecyclerView and opens DetailSlotManagement when a card
 * is tapped. onBindViewHolder fills number, code, status, name and image, greying the image when
 * the status is "Non-active". The tap handler re-reads the slot and its numeric neighbours through
 * SQLiteManager at click time and passes them as Intent extras, treating slots "1" and "60" as the
 * ends of the range. Holders are marked non-recyclable, so each binding keeps its own view.
 */
package com.zenvovan.vend.spring.function.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.helper.SQLiteManager;
import com.zenvovan.vend.spring.function.helper.Server;
import com.zenvovan.vend.spring.function.model.SlotModel;
import com.zenvovan.vend.spring.settings.slotmanagement.DetailSlotManagement;

import java.util.ArrayList;

public class RecyclerViewSlotAdapter extends RecyclerView.Adapter<RecyclerViewSlotAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, so later changes to that list are what getItemCount and
     * binding see.
     */
    private ArrayList<SlotModel> SlotModelArrayList;
    private Context context;

    public RecyclerViewSlotAdapter(ArrayList<SlotModel> SlotModelArrayList, Context context) {
        this.SlotModelArrayList = SlotModelArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_slot_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        final SlotModel modal = SlotModelArrayList.get(position);
        // A new helper is made for each binding; the click listener captures it for the lookups it
        // runs later.
        final SQLiteManager sqLiteManager = new SQLiteManager(context);

        holder.slot_number.setText(modal.getSlotNumber());
        holder.slot_number.bringToFront();
        holder.product_code.setText(modal.getProductCode());
        holder.aktif.setText(modal.getAktif());
        // A null product name shows "Empty", marking a slot with no product.
        if (modal.getProductName() == null){
            holder.product_name.setText("Empty");
        }else {
            holder.product_name.setText(modal.getProductName());
        }
        // A null image shows the bundled drawable; otherwise the URL is Server.URLImage followed
        // by the stored image name.
        if (modal.getProductImage() == null){
            holder.product_image.setImageResource(R.drawable.soda);
        }else {
            final String pathFile = Server.URLImage;

            Glide.with(context).load(pathFile + modal.getProductImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.product_image);
        }

        // Only the exact string "Non-active" greys the image, and no branch clears the filter;
        // because holders are never reused, that grey does not carry over to another slot.
        if (modal.getAktif().equals("Non-active")){
            holder.product_image.setColorFilter(Color.GRAY);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the slot from the database at click time rather than using modal, so the
                // detail screen gets the stored values; the first match is used, and the slot
                // number must parse as an integer.
                ArrayList<SlotModel> slot_detail = sqLiteManager.dataSlotBySlotNumber(modal.getSlotNumber());
                // Neighbours are found by arithmetic on the number: tapping slot "5" queries "4"
                // and "6".
                ArrayList<SlotModel> slot_detail_prev = sqLiteManager.dataSlotBySlotNumber(String.valueOf((Integer.parseInt(modal.getSlotNumber()))-1));
                ArrayList<SlotModel> slot_detail_next = sqLiteManager.dataSlotBySlotNumber(String.valueOf((Integer.parseInt(modal.getSlotNumber()))+1));

                Intent intent = new Intent(context, DetailSlotManagement.class);
                intent.putExtra("slot_number", slot_detail.get(0).getSlotNumber());
                intent.putExtra("product_code", slot_detail.get(0).getProductCode());
                intent.putExtra("product_name", slot_detail.get(0).getProductName());
                intent.putExtra("product_price", slot_detail.get(0).getProductPrice());
                intent.putExtra("product_stock", slot_detail.get(0).getProductStock());
                intent.putExtra("aktif", slot_detail.get(0).getAktif());
                intent.putExtra("product_image", slot_detail.get(0).getProductImage());
                intent.putExtra("stock_in_slot", slot_detail.get(0).getSlotCapacity());
                intent.putExtra("slot_merged", slot_detail.get(0).getMergedSlot());
                // Slot "60" is taken as the last slot and slot "1" as the first, so they send no
                // next or previous extras; the neighbour queries above still run for them.
                if (!modal.getSlotNumber().equals("60")) {
                    intent.putExtra("next_slot_number", slot_detail_next.get(0).getSlotNumber());
                    intent.putExtra("next_slot_merged", slot_detail_next.get(0).getMergedSlot());
                }
                if (!modal.getSlotNumber().equals("1")){
                    intent.putExtra("prev_slot_number", slot_detail_prev.get(0).getSlotNumber());
                    intent.putExtra("prev_slot_merged", slot_detail_prev.get(0).getMergedSlot());
                }
                context.startActivity(intent);

            }
        });

        // Keeps RecyclerView from reusing this holder, so the listener and colour filter set above
        // stay with this slot's view.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return SlotModelArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView slot_number;
        private TextView product_name;
        private TextView product_code;
        private TextView aktif;
        private ImageView product_image;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            slot_number = itemView.findViewById(R.id.slot_number);
            product_name = itemView.findViewById(R.id.product_name);
            product_code = itemView.findViewById(R.id.product_code);
            aktif = itemView.findViewById(R.id.aktif);
            product_image = itemView.findViewById(R.id.product_image);

        }

    }

}

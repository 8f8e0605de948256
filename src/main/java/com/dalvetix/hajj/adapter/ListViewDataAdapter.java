/*
 * Shows each Jamaah as a RecyclerView row with avatar, upper-cased name, origin, distance, kloter
 * and registration id, and opens DetailActivity with that Jamaah when the row is tapped. The
 * adapter keeps its own list, which replaceList refills before redrawing every row. ViewHolder
 * caches the row's views plus the distance label's original color, so binding can switch between
 * normal and red text.
 */
package com.dalvetix.hajj.adapter;

import android.app.Activity;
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

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.activity.DetailActivity;
import com.dalvetix.hajj.helper.UIUtils;
import com.dalvetix.hajj.model.Jamaah;

import java.util.ArrayList;
import java.util.List;

public class ListViewDataAdapter extends RecyclerView.Adapter<ListViewDataAdapter.ViewHolder> {

    private final Context context;
    /**
     * Owned copy: callers' lists are copied in, so changing a caller's list later has no effect
     * until replaceList is called again.
     */
    private final List<Jamaah> jamaahList;

    public ListViewDataAdapter(@NonNull Context context, @NonNull List<Jamaah> jamaahList) {
        this.context = context;
        this.jamaahList = new ArrayList<>();
        replaceList(jamaahList);
    }

    /**
     * Clears, copies, then notifies, so every visible row is rebound; there is no per-item change
     * notification.
     */
    public void replaceList(List<Jamaah> jamaahList) {
        this.jamaahList.clear();
        this.jamaahList.addAll(jamaahList);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.row_list, null);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listener below can capture this row's pilgrim.
        final Jamaah jamaah = jamaahList.get(position);

        holder.imageProfile.setBackgroundResource(jamaah.avatarResource);

        holder.labelFullname.setText(jamaah.namaLengkap.toUpperCase());
        holder.labelAsal.setText(context.getString(R.string.label_asal, jamaah.embarkasi));
        // A null beacon marks a pilgrim out of range. Both branches set the color because holders
        // are recycled: without the reset, a row once shown red would stay red after its pilgrim
        // comes back into range.
        if (jamaah.beacon != null) {
            holder.labelJarak.setTextColor(holder.defaultTextColor);
            holder.labelJarak.setText(context.getString(R.string.label_jarak, jamaah.beacon.getAccuracy()));
        } else {
            holder.labelJarak.setTextColor(Color.RED);
            holder.labelJarak.setText(context.getString(R.string.label_jarak_out));
        }
        holder.labelKloter.setText(context.getString(R.string.label_kloter, jamaah.kloter));
        holder.labelRegId.setText(context.getString(R.string.label_regid, jamaah.regId));
        // A new listener is set on every bind, so a recycled row opens the pilgrim it now shows.
        // The context is cast to Activity, so the adapter must be built with an Activity.
        holder.itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra(DetailActivity.DATA, jamaah);
                UIUtils.openNextActivity((Activity) context, intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return jamaahList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageProfile;
        public TextView labelFullname;
        public TextView labelJarak;
        public TextView labelKloter;
        public TextView labelAsal;
        public TextView labelRegId;
        public View itemLayoutView;
        public int defaultTextColor;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.itemLayoutView = itemLayoutView;
            imageProfile = (ImageView) itemLayoutView.findViewById(R.id.imageProfile);
            labelFullname = (TextView) itemLayoutView.findViewById(R.id.labelFullName);
            labelAsal = (TextView) itemLayoutView.findViewById(R.id.labelAsal);
            labelJarak = (TextView) itemLayoutView.findViewById(R.id.labelJarak);
            // Read at construction, before any bind can turn the label red, so it is the layout's
            // own color that the in-range branch restores.
            defaultTextColor = labelJarak.getTextColors().getDefaultColor();
            labelKloter = (TextView) itemLayoutView.findViewById(R.id.labelKloter);
            labelRegId = (TextView) itemLayoutView.findViewById(R.id.labelRegId);
        }
    }
}

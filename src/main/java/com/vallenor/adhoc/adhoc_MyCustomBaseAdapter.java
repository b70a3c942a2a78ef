/*
 * Binds a list of adhoc_SearchResults to list_item rows for a ListView, each showing a name, a
 * distance, a location age parsed as HTML and an optional mood image. getView reuses a recycled
 * row when one is passed in. It keeps the row's child views in a ViewHolder stored as the row's
 * tag, so findViewById runs only once per inflated row.
 */
package com.vallenor.adhoc;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class adhoc_MyCustomBaseAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The caller's list is held as given, not copied; getCount and getView read it afresh on every
     * call.
     */
    private ArrayList<adhoc_SearchResults> searchArrayList;

    static class ViewHolder {
        TextView txtName;
        TextView txtDistance;
        TextView txtLocage;
        ImageView imgMood;
    }

    public adhoc_MyCustomBaseAdapter(Context context, ArrayList<adhoc_SearchResults> results) {
        searchArrayList = results;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return searchArrayList.size();
    }

    public Object getItem(int position) {
        return searchArrayList.get(position);
    }

    public long getItemId(int position) {
        // The position is also the id, so an id stays tied to a row only while the list keeps its
        // order.
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.item_name);
            holder.txtDistance = (TextView) convertView.findViewById(R.id.item_distance);
            holder.txtLocage = (TextView) convertView.findViewById(R.id.item_locage);
            holder.imgMood = (ImageView) convertView.findViewById(R.id.item_mood);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        adhoc_SearchResults item = searchArrayList.get(pos);
        holder.txtName.setText(item.getName());
        holder.txtDistance.setText(item.getdistance());
        // the location age may hold HTML, like <font color=blue>
        holder.txtLocage.setText(Html.fromHtml(item.getlocage()));
        // Both branches set the visibility because a recycled row may still carry the last row's
        // mood. A mood of 0 means none, and INVISIBLE keeps the image's space in the row.
        if (item.getmood() != 0) {
            holder.imgMood.setImageResource(item.getmood());
            holder.imgMood.setVisibility(View.VISIBLE);
        } else {
            holder.imgMood.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}

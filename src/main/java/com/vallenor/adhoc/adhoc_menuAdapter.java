/*
 * Turns a list of adhoc_SearchResults into drawer rows. Each item's getID chooses the row's kind:
 * text labels, a checkbox, a mood image with a button, or a privacy-policy link. getView reuses
 * rows through ViewHolder, setting every view visible before hiding the ones the kind doesn't use.
 * A checkbox click at position 7 or 8 flips the item's checked flag, writes the invisible flag or
 * the units letter to the preferences file named after adhoc_main, and closes adhoc_main's drawer.
 * The list is held in a static field, so the adapter constructed last decides what every instance
 * reads.
 */
package com.vallenor.adhoc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class adhoc_menuAdapter extends BaseAdapter {
    private static final String TAG = "ADHOC_MENU_ADAPTER";
    /**
     * Preference keys; units are stored as "m" when unchecked and "i" when checked.
     */
    public static final String UNITS_ID = "units_id";
    public static final String HDMODE_ID = "hdmode_id";
    public static final String INVISIBLE = "invisible";
    private LayoutInflater mInflater;
    /**
     * Static, so constructing a new adapter replaces the list seen by every existing one.
     */
    private static ArrayList<adhoc_SearchResults> searchArrayList;
    private Context context;

    /**
     * Overwritten on each getView call; the click listeners capture pos, not this holder.
     */
    ViewHolder holder;

    static class ViewHolder {
        TextView label1;
        TextView label2;
        TextView label3;
        CheckBox checkBox_menu;
        ImageView cur_mood;
        Button button_mood;
    }

    public adhoc_menuAdapter(Context context, ArrayList<adhoc_SearchResults> results) {
        searchArrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public int getCount() {
        return searchArrayList.size();
    }

    public Object getItem(int position) {
        return searchArrayList.get(position);
    }

    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            holder = new ViewHolder();
            holder.label1 = (TextView) convertView.findViewById(R.id.label1);
            holder.label2 = (TextView) convertView.findViewById(R.id.label2);
            holder.label3 = (TextView) convertView.findViewById(R.id.label3);
            holder.checkBox_menu = (CheckBox) convertView.findViewById(R.id.checkBox_menu);
            holder.cur_mood = (ImageView) convertView.findViewById(R.id.cur_mood);
            holder.button_mood = (Button) convertView.findViewById(R.id.button_mood);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // a recycled row may come from another kind of item, which hid some of these
        holder.label1.setVisibility(View.VISIBLE);
        holder.label2.setVisibility(View.VISIBLE);
        holder.label3.setVisibility(View.VISIBLE);
        holder.checkBox_menu.setVisibility(View.VISIBLE);
        holder.cur_mood.setVisibility(View.VISIBLE);
        holder.button_mood.setVisibility(View.VISIBLE);
        // Kind 0 shows only label1.
        if (searchArrayList.get(pos).getID() == 0) {
            holder.label1.setText(searchArrayList.get(pos).getlabel1());
            holder.label2.setVisibility(View.GONE);
            holder.label3.setVisibility(View.GONE);
            holder.checkBox_menu.setVisibility(View.GONE);
            holder.cur_mood.setVisibility(View.GONE);
            holder.button_mood.setVisibility(View.GONE);
        }
        // Kind 1 shows label1 and label2.
        if (searchArrayList.get(pos).getID() == 1) {
            holder.label1.setText(searchArrayList.get(pos).getlabel1());
            holder.label2.setText(searchArrayList.get(pos).getlabel2());
            holder.label3.setVisibility(View.GONE);
            holder.checkBox_menu.setVisibility(View.GONE);
            holder.cur_mood.setVisibility(View.GONE);
            holder.button_mood.setVisibility(View.GONE);
        }
        // Kind 2 shows all three labels.
        if (searchArrayList.get(pos).getID() == 2) {
            holder.label1.setText(searchArrayList.get(pos).getlabel1());
            holder.label2.setText(searchArrayList.get(pos).getlabel2());
            holder.label3.setText(searchArrayList.get(pos).getlabel3());
            holder.checkBox_menu.setVisibility(View.GONE);
            holder.cur_mood.setVisibility(View.GONE);
            holder.button_mood.setVisibility(View.GONE);
        }
        // Kind 3 shows only the checkbox, with its text and checked state taken from the item.
        if (searchArrayList.get(pos).getID() == 3) {
            holder.label1.setVisibility(View.GONE);
            holder.label2.setVisibility(View.GONE);
            holder.label3.setVisibility(View.GONE);
            holder.checkBox_menu.setText(searchArrayList.get(pos).getcheckboxmenu());
            holder.checkBox_menu.setChecked(searchArrayList.get(pos).getchecked());
            holder.cur_mood.setVisibility(View.GONE);
            holder.button_mood.setVisibility(View.GONE);
            // A new listener is set on every bind so it refers to the current pos. It toggles from
            // the item's flag rather than the view's, so the item must match what the checkbox
            // shows.
            holder.checkBox_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchArrayList.get(pos).getchecked()) {
                        searchArrayList.get(pos).setchecked(false);
                        // Position 7 is the invisible option; unchecking stores false.
                        if (pos == 7) { //invisible
                            storeInvisible(adhoc_main.getAppContext(), false);
                            adhoc_main.mDrawerLayout.closeDrawers();
                        }
                        // Position 8 is the units option; unchecking stores "m", checking stores
                        // "i".
                        if (pos == 8) { //units
                            storeUnits(adhoc_main.getAppContext(), "m");
                            adhoc_main.mDrawerLayout.closeDrawers();
                        }
                    } else {
                        searchArrayList.get(pos).setchecked(true);
                        if (pos == 7) { //invisible
                            storeInvisible(adhoc_main.getAppContext(), true);
                            adhoc_main.mDrawerLayout.closeDrawers();
                        }
                        if (pos == 8) { //units
                            storeUnits(adhoc_main.getAppContext(), "i");
                            adhoc_main.mDrawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
        // Kind 4 shows label1, the mood image resource and the mood button.
        if (searchArrayList.get(pos).getID() == 4) {
            holder.label1.setText(searchArrayList.get(pos).getlabel1());
            holder.label2.setVisibility(View.GONE);
            holder.label3.setVisibility(View.GONE);
            holder.checkBox_menu.setVisibility(View.GONE);
            holder.cur_mood.setImageResource(searchArrayList.get(pos).getmood());
            holder.button_mood.setText(searchArrayList.get(pos).getBtntxt());
            holder.button_mood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show the moods layout
                    adhoc_main.DrawerNotificationOrder = 10;
                    Intent mymood = new Intent(context, adhoc_moods.class);
                    // A new-task flag lets startActivity work when the adapter was given a
                    // non-activity context.
                    mymood.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mymood);
                }
            });
        }
        if (searchArrayList.get(pos).getID() == 5) {
            // Kind 5 wraps label1 in a link, and the movement method makes it clickable, shown in
            // white.
            holder.label1.setText(Html.fromHtml("<a href=http://server.example/adhoc/privacy_policy/>" + searchArrayList.get(pos).getlabel1() + "</a>"));
            holder.label1.setMovementMethod(LinkMovementMethod.getInstance());
            holder.label1.setLinkTextColor(Color.WHITE);
            holder.label2.setVisibility(View.GONE);
            holder.label3.setVisibility(View.GONE);
            holder.checkBox_menu.setVisibility(View.GONE);
            holder.cur_mood.setVisibility(View.GONE);
            holder.button_mood.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setItem(int position) {
    }

    /**
     * commit() writes synchronously on the calling thread, here the UI thread from the click
     * listener.
     */
    private void storeUnits(Context context, String units) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UNITS_ID, units);
        editor.commit();
    }

    private void storeHDMode(Context context, Boolean mode) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HDMODE_ID, mode);
        editor.commit();
    }

    private void storeInvisible(Context context, Boolean invisible) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(INVISIBLE, invisible);
        editor.commit();
    }

    /**
     * Same file name that adhoc_add and adhoc_autostart read, so values written here are visible
     * to them.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}

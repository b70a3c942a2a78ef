/*
 * Shows a list of moods and saves the one the user taps. onCreate wires the back button, info
 * text, a banner ad and an HTML-rendering adapter that starts with no cursor. It then starts
 * ListViewMoodsLoader, which fills a MatrixCursor off the UI thread and swaps it into the adapter.
 * A tap stores the row position under MOOD_ID in the preferences file named after adhoc_main and
 * closes the screen; the screen never sets RESULT_OK, so callers read the choice from the
 * preferences.
 */
package com.vallenor.adhoc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class adhoc_moods extends Activity {

    private static final String TAG = "ADHOC_MOODS";
    private static final boolean D = true;
    /**
     * Shown by the loader and dismissed in onPostExecute or onDestroy; onDestroy also nulls it so
     * a late onPostExecute skips it.
     */
    ProgressDialog progress;
    Context context;
    /**
     * Preference key under which storeMood writes the chosen index; other readers of the same
     * preferences file use the same key.
     */
    public static final String MOOD_ID = "mood_id";
    ListView lstMoods = null;
    /**
     * Columns are _ID, mood (an image resource id) and description; the loader fills it once.
     */
    MatrixCursor mMatrixCursor;
    HtmlCursorAdapter mAdapter;
    AdView mAdView;
    TextView top_small_text;
    TextView bottom_small_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        setContentView(R.layout.moods);

        ImageButton back = (ImageButton) findViewById(R.id.backbutton);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        top_small_text = (TextView) findViewById(R.id.infoMoodstop);
        top_small_text.setText(getResources().getString(R.string.infoMoodtop));

        mAdView = (AdView) findViewById(R.id.bottom_adhoc_add);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Column order must match the Object[] rows added in doInBackground.
        mMatrixCursor = new MatrixCursor(new String[]  { BaseColumns._ID ,"mood","description" });

        // The null cursor keeps the list empty until onPostExecute swaps in the filled cursor;
        // "mood" and "description" bind in order to mood_image and mood_description.
        mAdapter = new HtmlCursorAdapter(getBaseContext(),
                R.layout.moods_items,
                null,
                new String[] { "mood", "description" },
                new int[] { R.id.mood_image, R.id.mood_description },
                0);

        lstMoods = (ListView) findViewById(R.id.list_moods);
        lstMoods.setAdapter(mAdapter);
        new ListViewMoodsLoader().execute();


        lstMoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // The position is stored rather than the id; rows are added in index order, so
                // position equals _ID, e.g. tapping the third row stores 2.
                storeMood(context, position);
                finish();
            }
        });
    }

    private class ListViewMoodsLoader extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(adhoc_moods.this,
                    "", getResources().getString(R.string.please_wait), true);
        }

        @Override
        protected Cursor doInBackground(Void... arg0) {
            // The inclusive bound gives 19 rows, indices 0 to 18, each needing a mipmap m<i> and a
            // string mood_<i>; getIdentifier returns 0 for a missing name, and getString(0) then
            // throws.
            for(int i=0; i<=18; i++){
                int image_resource =  getResources().getIdentifier(("m"+i),
                        "mipmap", getPackageName());
                String descr =  getResources().getString(getResources().getIdentifier(("mood_"+i),
                        "string", getPackageName()));
                // Row values follow the column order: index, image resource id, description text.
                mMatrixCursor.addRow(new Object[] { i, image_resource, descr });
            }
            return mMatrixCursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            mAdapter.swapCursor(result);
            // The dialog is already gone if the activity was destroyed meanwhile
            if(progress!=null)
                progress.dismiss();
        }


    }

    /**
     * Every text column this adapter binds passes through Html.fromHtml, so the mood descriptions
     * may carry HTML markup.
     */
    private class HtmlCursorAdapter extends SimpleCursorAdapter {
        public HtmlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {
            v.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * The same file name is used by adhoc_register and adhoc_startreplaced, so all three share
     * keys; the context argument is unused because getSharedPreferences is called on this
     * activity.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    // overriding onPause
    @Override
    public void onPause(){
        // Because onPause finishes the activity, the screen never survives going to the
        // background; reopening it reloads the list.
        super.onPause();
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    public void onDestroy(){
        super.onDestroy();
        if(progress!=null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void storeMood(Context context, int mood) {
        SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(MOOD_ID, mood);
        // commit writes synchronously, here on the UI thread, before finish runs.
        editor.commit();
    }
}

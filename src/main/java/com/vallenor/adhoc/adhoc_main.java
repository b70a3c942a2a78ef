/*
 * Main screen of a location-sharing client. On first run it starts registration; afterwards it
 * fetches a list of contacts and fixed points with distances from a backend, shows that list, and
 * keeps a side drawer with account, last-location and settings rows. Each refresh runs
 * LongOperation, whose reply string is broadcast as a GETUPDATE intent; the receiver built in
 * startingActivitywithID parses that string into adhoc_SearchResults rows. IDs, the push token,
 * units, mood, invisibility and queued messages live in one private SharedPreferences file keyed
 * by the constants at the top, while permission prompts are tracked in a second file. onResume
 * works as the central refresh routine and is also called directly by dialogs, menu handlers and
 * the AsyncTasks once they finish.
 */
package com.vallenor.adhoc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * Application's MAIN
 */
@SuppressWarnings("unchecked")
public class adhoc_main extends AppCompatActivity {

    /**
     * Keys into the private preferences file returned by getGCMPreferences; the getters and store
     * methods below read and write through these names.
     */
    public static final String ANDROID_ID = "android_id";
    public static final String INVISIBLE = "invisible";
    public static final String ADHOC_ID = "adhoc_id";
    public static final String UNITS_ID = "units_id";
    public static final String LOC_DATA = "locdata";
    public static final String MESSAGES_ID = "messages_id";
    public static final String MOOD_ID = "mood_id";
    /**
     * Static so the drawer callbacks, onPause, onResume and the menu handlers all reach the same
     * layout; it stays null until SlidingMenu runs after registration.
     */
    public static DrawerLayout mDrawerLayout;
    /**
     * User id sent in every backend request; startingActivitywithID reloads it from preferences,
     * so the stored value wins over one set elsewhere.
     */
    static String ADHOCID;
    /**
     * Device id read from Settings.Secure or from preferences in onCreate; it is part of every
     * request URL and JSON body below.
     */
    static String android_id;
    /**
     * First comma field of the CountryCodes entry whose second field matches the SIM country; it
     * stays null when nothing matches.
     */
    static String CC;
    /*
     Drawer state:
     #2: normal flow, refresh the distances when the drawer is closed
     #3: do not refresh when the drawer is closed
     #10 and above: only reset to #2
    */
    public static int DrawerNotificationOrder = 2;
    /**
     * Set while the registration activity is open so onResume, which also runs right after
     * onCreate, does not launch registration a second time.
     */
    static boolean RegistrationStarted;
    /**
     * Application context kept statically so getAppContext and the AsyncTasks can reach resources
     * and preferences without holding the activity.
     */
    private static Context context;
    private static final String TAG = "ADHOC_MAIN";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Turns on the debug logging in the DNS helpers.
     */
    private static final boolean D = true;
    /**
     * Poll interval in milliseconds for the DNS loops; 16 polls fill their 4000 ms limit.
     */
    private static final int DNS_SLEEP_WAIT = 250;
    /**
     * Timer scheduled by each fetch task; starting a new fetch cancels the previous one so only
     * one is pending.
     */
    private Timer AsyncSupervisor;
    private ONEhourKey key;
    private LocationManager mLocationManager = null;
    private LocationListener locationListener = null;
    /**
     * Limits the READ_CONTACTS explanation in getContactName to one showing until SlidingMenu or a
     * list update clears it again.
     */
    private boolean AlreadyShownRC = false;
    TextView top_small_text;
    SwipeRefreshLayout swipeLayout;
    private LongOperation refresh;
    /**
     * Kept so onDestroy can unregister the receiver that startingActivitywithID registers.
     */
    private BroadcastReceiver receiver;

    /**
     * Token last read by registerInBackground.
     */
    String FBregid;

    /**
     * Key for the stored push token; an empty value means the device still has to be registered
     * with the backend.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    //GCM Stuff
    String SENDER_ID = "YOUR_SENDER_ID";

    adhoc_ConnectionDetector cd;
    adhoc_AlertDialogManager alert = new adhoc_AlertDialogManager();

    /**
     * Written by RemoteDnsCheck on its worker thread and polled by resolveDns.
     */
    private boolean dnsOkay = false;

    private boolean DistanceReceived = false;
    /**
     * Accuracy value from the last list update, shown as high (100 or less) or low in the drawer;
     * 0 when the reply had none.
     */
    private int accuracyDB = 0;
    /**
     * Timestamp from the last list update; updateView treats it as epoch milliseconds and shows
     * dashes while it is 0.
     */
    private long timestampDB = 0;

    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;

    /**
     * Separate preferences file that only records whether each permission has already been
     * requested once.
     */
    static final String PREFS_FILE_NAME = "adhoc_permissions";
    /**
     * Request codes passed to requestPermission; onRequestPermissionsResult reacts only to the two
     * phone-related codes.
     */
    private final int REQUEST_PERMISSION_READ_SMS = 1;
    private final int REQUEST_PERMISSION_READ_PHONE_STATE = 2;
    private final int REQUEST_PERMISSION_READ_PHONE_NUMBERS = 3;
    private final int REQUEST_PERMISSION_READ_CONTACTS = 4;
    private final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 5;
    private final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 6;

    /**
     * Dialog for stored broadcast messages, held so onPause can dismiss it.
     */
    Dialog dialog_messages = null;
    Dialog dialog_add_fix;

    /**
     * Adapter that fills the messages dialog from a MatrixCursor built in onResume.
     */
    HtmlCursorAdapter mAdapter;

    /*
       Ads
     */
    private static final String APP_ID_PUB = "YOUR_ADMOB_APP_ID";
    FrameLayout mFrame;
    AdView mAdView;

    /**
     * Single progress dialog shared by all AsyncTasks; each task shows or reuses it and dismisses
     * it when done.
     */
    ProgressDialog progress;

    private adhoc_SearchResults sr_menu;

    /**
     * Stores the title and applies it to the framework action bar, not the support action bar used
     * elsewhere.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    private CharSequence mTitle;

    private ListView mDrawerList;

    public static final String EXTRA_MESSAGE = "message";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mDrawerLayout!=null) mDrawerLayout.isDrawerOpen(mDrawerList);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the layout, resolves the device id, starts ads, then either starts registration or,
     * for a known user, the main list; with no connection it only shows an alert and stops there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The inflated layout is wrapped in a FrameLayout, which becomes the content view.
        mFrame = new FrameLayout(this);
        mFrame.addView(LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_main_sliding, null));
        setContentView(mFrame);

        swipeLayout = (SwipeRefreshLayout)
                findViewById(R.id.swipe_container);

        // The swipe spinner is stopped at once because LongOperation shows its own progress
        // dialog.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(false);
                refresh = new LongOperation();
                refresh.execute();
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);

        // Pull-to-refresh is allowed only while the list is scrolled to the top, so swiping down
        // inside the list scrolls it instead of refreshing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                // The first argument is the index of the first visible item; 0 means the top row
                // is on screen.
                if (i == 0)
                    swipeLayout.setEnabled(true);
                else
                    swipeLayout.setEnabled(false);
            }
        });

        // Must be set before any getter below, since they all take this context.
        context = getApplicationContext();

    /*
        Check if the Android ID is stored locally
     */
        if (getAndroidID(context).isEmpty()) {

            // With no stored id, the platform id is read; it is persisted only when a user id
            // already exists, otherwise it lives only in the static field for this run.
            android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            Log.i(TAG, "START START START 01: " + android_id);

            if (android_id != null) {

                Log.i(TAG, "START START START 01>02");

                if (!getADHOCID(context).isEmpty()) {

                    Log.i(TAG, "START START START 02");
                    storeAndroid_id(context, android_id);
                }
            }

        } else {
        /*
            Get the Android ID from local storage
         */
            android_id = getAndroidID(context);
            Log.i(TAG, "START START START 03");
        }

        top_small_text = (TextView) findViewById(R.id.top_small);
        top_small_text.setVisibility(View.GONE);    /* There are no warnings by default */

        // Initializes the ads SDK with the app id and loads a banner into the bottom ad view.
        MobileAds.initialize(this, APP_ID_PUB);
        AdView mBottomAdView = (AdView) findViewById(R.id.bottom_adhoc_main);

        AdRequest adRequest = new AdRequest.Builder().build();
        mBottomAdView.loadAd(adRequest);


        Log.i(TAG, "START START START");

        // Only logged here; registerInBackground and checkWarnings read the token again when they
        // need it.
        String regId = FirebaseInstanceId.getInstance().getToken();

        Log.i(TAG, "START START START (token): " + (regId != null ? "present" : "null"));


        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        boolean isOnline = false;


        // getActiveNetworkInfo returns null when no network exists; the NullPointerException is
        // caught and leaves isOnline false.
        try {
            isOnline = netInfo.isConnected();
        } catch (final Exception e) {
        }

        if (isOnline) {


            // SIM country ISO, upper-cased to match the second field of each CountryCodes entry.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String countryCodeValue = tm.getSimCountryIso().toUpperCase();
            String countryCode = null;

            String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);

            // Linear search over lines of the form first,second; the first line whose trimmed
            // second field equals the SIM country wins and the loop stops.
            for (int i = 0; i < countryCodes.length; i++) {
                String[] g = countryCodes[i].split(",");
                if (g[1].trim().equals(countryCodeValue.trim())) {
                    countryCode = g[0];
                    CC = g[0];
                    break;
                }
            }


            Log.i(TAG, "##### Country   : " + countryCodeValue);
            Log.i(TAG, "##### CountryCode  : " + countryCode);


            /* check if the user is already registered or not */
            if (getADHOCID(context).isEmpty()) {


                Log.i(TAG, "Start registration 1st time");
                // Flag is raised before launching so the onResume that follows onCreate skips the
                // unregistered branch.
                RegistrationStarted = true;

                Intent registerIntent = new Intent(context, adhoc_register.class);
                // Request code 0 is the one onActivityResult treats as registration.
                startActivityForResult(registerIntent, 0);


            } else {

                // A known user without a stored push token is registered with the backend in the
                // background before the list starts.
                if (getRegistrationId(context).isEmpty()) {
                    //register device on FB.
                    new registerInBackground().execute("");
                }

                // Registers the update receiver, builds the drawer and starts location updates.
                startingActivitywithID();

            }
        } else {             //NO INTERNET CONNECTION

            // Offline start: only the alert is shown; no receiver, drawer or updater is set up in
            // this pass.
            alert.showAlertDialog(adhoc_main.this, getResources().getString(R.string.alert), getResources().getString(R.string.alert_2), false);

        }
    }

    /**
     * Wires the list screen: registers the GETUPDATE receiver that turns server replies into rows,
     * builds the drawer, sets the long-click removal dialog, schedules the background updater and
     * starts location updates when allowed. onActivityResult, onCreate and onResume all call it
     * once a user id is known.
     */
    protected void startingActivitywithID() {

    /*
        Start receiver to update when new data arrives
     */
        IntentFilter intentFilter = new IntentFilter();
        // GETUPDATE is sent by LongOperation and by onResume when offline.
        intentFilter.addAction("GETUPDATE");
        intentFilter.addAction("SOME_OTHER_ACTION");

        ListView lv;

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#008800")));

        // The drawer must exist before the receiver runs, because updates change rows that
        // updateView later reads.
        SlidingMenu();

    /*
        Show data
     */
        lv = (ListView) findViewById(R.id.listView);

        // Shared by the receiver, which refills it on every update, and by the long-click handler,
        // which reads the row at the pressed position.
        final ArrayList<adhoc_SearchResults> list_elements = new ArrayList<>();
    /*
        Receiver BEGIN
     */
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Every update replaces the whole list; rows are never merged.
                list_elements.clear();

                String meta_update = intent.getStringExtra("meta_update");

                // Reply layout: a tag, the row count, five fields per row, then the timestamp and
                // the accuracy, all comma-separated.
                String[] meta_array = meta_update.split(",");

                // Any reply not tagged @adhoc is handled as a failure in the final else branch.
                if (meta_array[0].equals("@adhoc")) {

                    try {
                        // Inside this try, a bad count or a reply shorter than the count implies
                        // throws and lands in the catch that shows the error text.
                        if (Integer.parseInt(meta_array[1]) > 0) {

                            lv.setVisibility(View.VISIBLE);

                            // Six parallel arrays, one slot per row, sized by the count field.
                            String[] Names = new String[Integer.parseInt(meta_array[1])];
                            String[] FixIDs = new String[Integer.parseInt(meta_array[1])];
                            String[] Devs = new String[Integer.parseInt(meta_array[1])];
                            String[] Distances = new String[Integer.parseInt(meta_array[1])];
                            String[] Locage = new String[Integer.parseInt(meta_array[1])];
                            String[] Scrambled = new String[Integer.parseInt(meta_array[1])];


                            // For meta "@adhoc,2,..." row 0 reads indices 2 to 6 and row 1 reads 7
                            // to 11: device type, scrambled id, mood, distance and location age.
                            for (int i = 0; i < Integer.parseInt(meta_array[1]); i++) {

                                Scrambled[i] = meta_array[5 * i + 3];

                                Devs[i] = meta_array[5 * i + 2];
                                // Type "1" is a person: the scrambled id is unscrambled to a
                                // number and looked up in the contacts.
                                if (meta_array[5 * i + 2].equals("1")) {

                                /*
                                    A contact: show its name if it is in the contact list, otherwise its number.
                                 */
                                    String cname = getContactName(context, OffScrambleNumber(meta_array[5 * i + 3]));

                                    // When the contact lookup fails or permission is missing, the
                                    // raw number with a leading plus is shown instead.
                                    if (cname != null) Names[i] = cname;
                                    else Names[i] = "+" + OffScrambleNumber(meta_array[5 * i + 3]);

                                } else if (meta_array[5 * i + 2].equals("0")) {

                                /*
                                    A fixed point, sent as <id>:<name>.
                                 */
                                    String[] tmp = Scrambled[i].split(":");

                                    // For a fixed point the scrambled field holds id:name; the
                                    // name is HTML-decoded for display and the id is kept for
                                    // removal.
                                    FixIDs[i] = tmp[0];
                                    Names[i] = Html.fromHtml(tmp[1]).toString();
                                }

                                // A missing or non-numeric mood stays 0, which selects the m0
                                // icon.
                                int mood = 0;
                                try {
                                    mood = Integer.parseInt(meta_array[5 * i + 4]);
                                } catch (Exception exception) {
                                }
                                Distances[i] = meta_array[5 * i + 5];
                                // The server's <upd> tag is replaced with the localized text.
                                if (Distances[i].contains("<upd>"))
                                    Distances[i] = Distances[i].replace("<upd>", getResources().getString(R.string.upd));
                                Locage[i] = meta_array[5 * i + 6];
                                // <X> is always replaced; after that, only the first matching tag
                                // of the chain below is replaced.
                                Locage[i] = Locage[i].replace("<X>", getResources().getString(R.string.c));

                                // Rows tagged <fix> or <inv> get no mood icon; every other case,
                                // including no tag at all, keeps it.
                                boolean showMood = true;
                                if (Locage[i].contains("<s>")) {
                                    Locage[i] = Locage[i].replace("<s>", getResources().getString(R.string.s));
                                    showMood = true;
                                } else if (Locage[i].contains("<S>")) {
                                    Locage[i] = Locage[i].replace("<S>", getResources().getString(R.string.S));
                                    showMood = true;
                                } else if (Locage[i].contains("<m>")) {
                                    Locage[i] = Locage[i].replace("<m>", getResources().getString(R.string.m));
                                    showMood = true;
                                } else if (Locage[i].contains("<M>")) {
                                    Locage[i] = Locage[i].replace("<M>", getResources().getString(R.string.M));
                                    showMood = true;
                                } else if (Locage[i].contains("<hh>")) {
                                    Locage[i] = Locage[i].replace("<hh>", getResources().getString(R.string.h));
                                    showMood = true;
                                } else if (Locage[i].contains("<HH>")) {
                                    Locage[i] = Locage[i].replace("<HH>", getResources().getString(R.string.H));
                                    showMood = true;
                                } else if (Locage[i].contains("<d>")) {
                                    Locage[i] = Locage[i].replace("<d>", getResources().getString(R.string.d));
                                    showMood = true;
                                } else if (Locage[i].contains("<D>")) {
                                    Locage[i] = Locage[i].replace("<D>", getResources().getString(R.string.D));
                                    showMood = true;
                                } else if (Locage[i].contains("<fix>")) {
                                    Locage[i] = Locage[i].replace("<fix>", getResources().getString(R.string.fix));
                                    showMood = false;
                                } else if (Locage[i].contains("<inv>")) {
                                    Locage[i] = Locage[i].replace("<inv>", getResources().getString(R.string.inv));
                                    showMood = false;
                                } else if (Locage[i].contains("<wait>")) {
                                    // A waiting row is wrapped in a blue font tag.
                                    Locage[i] = "<font color=blue>" + Locage[i].replace("<wait>", getResources().getString(R.string.wait)) + "</font>";
                                    showMood = true;
                                }

                                adhoc_SearchResults singleItem = new adhoc_SearchResults();

                                /* add the following fields */
                                singleItem.setName(Names[i]);
                                singleItem.setDevType(Devs[i]);
                                singleItem.setFixID(FixIDs[i]);
                                singleItem.setScrambled(Scrambled[i]);
                                singleItem.setdistance(Distances[i]);
                                singleItem.setlocage(Locage[i]);

                                // The mood number selects a mipmap named m plus the number, so
                                // mood 3 gives m3; getIdentifier returns 0 if no such resource
                                // exists.
                                int resID = getResources().getIdentifier("m" + mood, "mipmap", getPackageName());

                                if (showMood) singleItem.setMood(resID);

                                /* add the item to the list */
                                list_elements.add(singleItem);

                            }

                            // A successful list clears the flag so a later contact lookup may show
                            // the permission explanation again.
                            AlreadyShownRC = false; //re-enable the message.

                            try {
                                // For count 2 the timestamp is at index 5*2+2 = 12 and the
                                // accuracy at 13, right after the last row; a missing or
                                // non-numeric field falls back to 0.
                                timestampDB = Long.valueOf(meta_array[5 * Integer.parseInt(meta_array[1]) + 2]);
                            } catch (Exception e) {
                                timestampDB = 0;
                            }

                            try {

                                accuracyDB = Integer.valueOf(meta_array[5 * Integer.parseInt(meta_array[1]) + 3]);
                            } catch (Exception e) {
                                accuracyDB = 0;
                            }
                            /*
                                            Show the new list.
                                         */

                            lv.setAdapter(new adhoc_MyCustomBaseAdapter(context, list_elements));

                        } else if (Integer.parseInt(meta_array[1]) == 0) {


                        /*
                           NO CONTACTS FOUND.
                         */
                            TextView emptytxt = (TextView) findViewById(R.id.emptyElement);
                            // A count of 0 shows the no-contacts text through the list's empty
                            // view.
                            emptytxt.setText(getResources().getString(R.string.emptyviewinfo));
                            lv.setEmptyView(emptytxt);

                        } else if (Integer.parseInt(meta_array[1]) < 0) {

                        /*
                           ERROR (TIMEOUT, CAN'T CONNECT TO SERVER, OTHER ERROR)
                         */

                            int warnmaps = checkWarnings(0);
                            // Negative counts come from failed fetches, such as the "@adhoc,-1,0"
                            // reply LongOperation builds on any exception.
                            Log.i(TAG, "Warning map: " + warnmaps);

                            // Bit 0x02 is the no-internet flag from checkWarnings; only then is
                            // the list hidden, other failures keep the old view.
                            if ((warnmaps & 0x02) == 0x02) {

                                lv.setVisibility(View.GONE);
                            }

                            Log.i(TAG, "Warning map: " + warnmaps);

                            TextView emptytxt = (TextView) findViewById(R.id.emptyElement);
                            emptytxt.setText(getResources().getString(R.string.emptyviewinfo2));
                            lv.setEmptyView(emptytxt);
                        }

                    } catch (Exception exception) {

                        // Parse failures show the same error text as a negative count.
                        TextView emptytxt = (TextView) findViewById(R.id.emptyElement);
                        emptytxt.setText(getResources().getString(R.string.emptyviewinfo2));
                        lv.setEmptyView(emptytxt);
                    }

                } else {

                    // Replies without the @adhoc tag are treated like a failed fetch.
                    int warnmaps = checkWarnings(0);
                    Log.i(TAG, "Warning map: " + warnmaps);

                    if ((warnmaps & 0x02) == 0x02) {

                        lv.setVisibility(View.GONE);
                    }

                    Log.i(TAG, "Warning map: " + warnmaps);

                    TextView emptytxt = (TextView) findViewById(R.id.emptyElement);
                    emptytxt.setText(getResources().getString(R.string.emptyviewinfo2));
                    lv.setEmptyView(emptytxt);

                }
            }
        };

        // From API 33 a runtime receiver must declare its export state; it is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    /*
        Receiver END
     */

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View arg1, final int pos, long row) {

                // Long-press asks for confirmation before removing the pressed row from the user's
                // list.
                AlertDialog.Builder builder = new AlertDialog.Builder(adhoc_main.this);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // People are removed by their scrambled id, fixed points by their
                        // fixed-point id; DevType is tested with contains.
                        if (list_elements.get(pos).getDevType().contains("1")) {
                            new RemoveConnection(list_elements.get(pos).getScrambled()).execute();
                        } else if (list_elements.get(pos).getDevType().contains("0")) {
                            new RemoveConnection(list_elements.get(pos).getFixID()).execute();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel triggers the full onResume refresh.
                        onResume();
                    }
                });
                builder.setMessage(list_elements.get(pos).getName())
                        .setTitle(R.string.remove_dialog_title);
                builder.create().show();

                return true;
            }
        });

        // Reloads the id from preferences so the alarm and all later requests use the stored
        // value.
        ADHOCID = getADHOCID(context);

        /*
            New updater for background and changes in the settings
         */

        adhoc_updater2.setAlarm(this, ADHOCID, android_id);

        // The negated AND of two denied checks is true when at least one location permission is
        // granted.
        if (!((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                &
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED))) {
            if (locationListener == null) locationListener = new LocationListener();
            if (mLocationManager == null)
                mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS updates need the fine permission; network updates are requested whenever either
            // permission is held.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        }

    }

    /**
     * Rebuilds the drawer rows from scratch: a header with the app version, the user row with mood
     * icon, the user's number (with contact name when found), last location and accuracy, the
     * invisible and units checkboxes, and the policy entry. The row IDs select the row layout in
     * adhoc_menuAdapter, and updateView depends on the last-location row staying at index 4.
     */
    private void SlidingMenu() {

        mTitle = mDrawerTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        String version = "-";

    /*
        SET THE VERSION
     */


        try {
            // versionName feeds the header; if lookup fails the header shows "-".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<adhoc_SearchResults> menu_elements = new ArrayList<>();

        // Row 0: ID 0 rows carry only label1 and are also used as blank spacers.
        adhoc_SearchResults singleItem = new adhoc_SearchResults();

        singleItem.setID(0);
        singleItem.setlabel1("Adhoc (" + version + ")");
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        // Row 1: the user row with a button label and the current mood icon.
        singleItem.setID(4);
        singleItem.setlabel1(getResources().getString(R.string.userid));
        singleItem.setButton(getResources().getString(R.string.btn_text));
        // Same m plus mood mipmap lookup as the list rows.
        int sideresID = getResources().getIdentifier("m" + getMood(context), "mipmap", getPackageName());
        singleItem.setMood(sideresID);


        menu_elements.add(singleItem);
    /*
        Add the contact name if it's available in the user's contact-list.
     */
        String cname = getContactName(context, OffScrambleNumber(getADHOCID(context)));

        // Rebuilding the drawer allows the contacts explanation to show once more.
        AlreadyShownRC = false; /* allow the permission explanation to be shown again */

        singleItem = new adhoc_SearchResults();
        // Row 2 shows the unscrambled user number with a leading plus.
        singleItem.setlabel2("+" + OffScrambleNumber(getADHOCID(context)).trim());
        // ID 1 holds the number alone; ID 2 adds the contact name as label3.
        if (cname == null) {

            singleItem.setID(1);

            menu_elements.add(singleItem);

        } else {

            singleItem.setID(2);
            singleItem.setlabel3(cname);
            menu_elements.add(singleItem);
        }

        singleItem = new adhoc_SearchResults();

        singleItem.setID(0);
        singleItem.setlabel1("");
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        // Row 4: last location, with date and time placeholders that updateView fills when the
        // drawer opens.
        singleItem.setID(2);
        singleItem.setlabel1(getResources().getString(R.string.lastloc));
        singleItem.setlabel2("-");
        singleItem.setlabel3("-");
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        // Row 5: accuracy, read by updateView as index + 1.
        singleItem.setID(1);
        singleItem.setlabel1(getResources().getString(R.string.accuracy));
        singleItem.setlabel2("-");
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        singleItem.setID(0);
        singleItem.setlabel1("");
        menu_elements.add(singleItem);


        singleItem = new adhoc_SearchResults();

        // Row 7: invisible checkbox reflecting the stored flag.
        singleItem.setID(3);
        singleItem.setchecked(getInvisible(context));
        singleItem.setcheckboxmenu(getResources().getString(R.string.invisible));
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        singleItem.setID(3);

        // Units checkbox is checked for anything other than "m", so "i" shows checked.
        if (getUnits(context).contains("m")) singleItem.setchecked(false);
        else singleItem.setchecked(true);
        singleItem.setcheckboxmenu(getResources().getString(R.string.units));
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        singleItem.setID(0);
        singleItem.setlabel1("");
        menu_elements.add(singleItem);

        singleItem = new adhoc_SearchResults();

        // ID 5 is the policy entry.
        singleItem.setID(5);
        singleItem.setlabel1(getResources().getString(R.string.policy_side_menu));
        menu_elements.add(singleItem);

        mDrawerList.setAdapter(new adhoc_menuAdapter(context, menu_elements));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Toggle links the home button to the drawer and drives refreshes from the close and open
        // events.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // calls onPreparedOptionsMenu()

                // Values below 10 follow the normal rule; 10 and above are only reset to 2 with no
                // refresh.
                if (DrawerNotificationOrder < 10) {
                    if (DrawerNotificationOrder == 1) {
                    } else if (DrawerNotificationOrder == 4) {
                    }

                    // State 3 skips the refresh and keeps the value 3, so later closes also skip
                    // until the drawer is opened again, which resets it to 2.
                    if (DrawerNotificationOrder != 3) {
                        DrawerNotificationOrder = 2;
                        refresh = new LongOperation();
                        refresh.execute();
                    }
                } else {
                    // A high state value is consumed by this close and returns to the normal flow.
                    DrawerNotificationOrder = 2;
                }

            }

            // Opening the drawer always resets the state to 2 and fills the last-location and
            // accuracy rows.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                DrawerNotificationOrder = 2;
                mDrawerList.bringToFront();
                mDrawerLayout.requestLayout();

                // Index 4 is the last-location row; updateView also fills the accuracy row at
                // index 5.
                updateView(4); // last location row

                invalidateOptionsMenu(); // calls onPreparedOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // syncState is posted so it runs after the layout pass, when the toggle's icon can reflect
        // the drawer state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    /**
     * Runs after onCreate; the toggle is null for users who have not registered yet.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Writes the last update time and accuracy into drawer rows index and index + 1. It reads the
     * row views directly, so it does nothing for rows scrolled out of view.
     */
    private void updateView(int index) {
        // getChildAt counts only visible children, so the absolute position is shifted by the
        // first visible position.
        View v = mDrawerList.getChildAt(
                index - mDrawerList.getFirstVisiblePosition());

        if (v == null)
            return;

        String[] ss_last_seen = {"-", "-"};

        try {
            // A zero timestamp shows dashes for both date and time.
            if (timestampDB > 0) {
                Date date = new Date(timestampDB);
                DateFormat df;
                // Metric units pick a 24-hour clock, anything else a 12-hour clock with AM/PM.
                if (getUnits(context).contains("m"))
                    df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                else
                    df = new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss a");
                String date_text_seen = df.format(date);
                // The underscore in the pattern splits the text into date and time, for example
                // "2020-01-02_13:04:05" gives "2020-01-02" and "13:04:05".
                ss_last_seen = date_text_seen.split("_");
            } else {
                ss_last_seen[0] = "-";
                ss_last_seen[1] = "-";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ss_last_seen[0] = "-";
            ss_last_seen[1] = "-";
        }

        TextView tv_last_seen1 = (TextView) v.findViewById(R.id.label2);
        tv_last_seen1.setText(ss_last_seen[0]);

        TextView tv_last_seen2 = (TextView) v.findViewById(R.id.label3);
        tv_last_seen2.setText(ss_last_seen[1]);

        // The accuracy row is read separately and may be off screen even when the time row is
        // visible.
        View w = mDrawerList.getChildAt(
                index + 1 - mDrawerList.getFirstVisiblePosition());

        if (w == null)
            return;

        TextView tv_accuracy = (TextView) w.findViewById(R.id.label2);
        // 100 or less shows high, anything above shows low.
        if (accuracyDB <= 100) {
            tv_accuracy.setText(getResources().getString(R.string.high));
        } else if (accuracyDB > 100) {
            tv_accuracy.setText(getResources().getString(R.string.low));
        } else {
            sr_menu.setlabel2("-");
        }

    }

    /**
     * Looks the number up in the contacts provider and returns the display name, or null. Without
     * READ_CONTACTS it asks for the permission instead, at most once per reset of AlreadyShownRC,
     * and returns null.
     */
    public String getContactName(Context c, String num) {

        Uri lookupUri;
        Cursor cursor;
        ContentResolver cr = c.getContentResolver();
        String contactName = null;

        //Try up to 5 times, dropping the leading digit after each failed lookup.
        int i = 0;

        // Permission is checked against the application context from getAppContext.
        if (ActivityCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            //the user has allowed permission to read contacts.

            do {

                // PhoneLookup matches numbers in the provider's own way; the number is URI-encoded
                // into the filter path.
                lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));

                cursor = cr.query(lookupUri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                // A null cursor ends the search at once with no name.
                if (cursor == null) return null;

                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                // Each miss drops the leading character, so "12345" is tried as 12345, 2345, 345,
                // 45 and 5 before giving up.
                num = num.substring(1);

                i++;

            } while (i < 5 && contactName == null); //check if we were able to retrieve the name, if not, try again after removing the first number.

            return contactName;
        } else {

            // The explanation dialog appears only when the system says a rationale is due and it
            // has not been shown since the last reset.
            if (!AlreadyShownRC & ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                AlreadyShownRC = true;
                showExplanation("READ CONTACTS permission", getResources().getString(R.string.RC_permissions_info), Manifest.permission.READ_CONTACTS, REQUEST_PERMISSION_READ_CONTACTS);
            } else if (isFirstTimeAskingPermission(adhoc_main.context, Manifest.permission.READ_CONTACTS)) {
                // The first request is recorded before asking, so later calls skip straight past
                // this branch.
                firstTimeAskingPermission(adhoc_main.context, Manifest.permission.READ_CONTACTS, false);
                requestPermission(Manifest.permission.READ_CONTACTS, REQUEST_PERMISSION_READ_CONTACTS);
            }

        }
        // Reached only without permission, when contactName is still null.
        return contactName;
    }

    /**
     * Turns a scrambled id back into digits. The string is reversed and read two hex digits at a
     * time; step i subtracts (i + 1) * 10, the last value becomes an XOR key, and every other
     * value is XORed with it and appended as decimal text. Example: "12B101" reverses to "101B21";
     * pairs 16, 27, 33 become 6, 7, 3; with key 3 the result is "54".
     */
    private String OffScrambleNumber(String phone) {

        ArrayList<String> chars = new ArrayList<>();
        String number = "", decoded = "";
        int co = 0, i;

        // Reversal comes first, so pairs are read from the end of the original string.
        number = new StringBuffer(phone).reverse().toString();

        // Compares with a floating half length, so each step consumes characters 2i and 2i + 1.
        for (i = 0; i < number.length() / 2.0; i++) {


            co = Integer.parseInt(number.charAt(2 * i) + "" + number.charAt((2 * i) + 1) + "", 16);

            // chars holds the decimal text of each offset-corrected value.
            chars.add(i, String.valueOf(co - ((i + 1) * 10)));

        }

        // the last decoded value is the XOR key
        co = Integer.parseInt(chars.get(i - 1));

        // Stops before the last value, which is the key itself.
        for (i = 0; i < chars.size() - 1; i++) {

            decoded += (Integer.parseInt(chars.get(i)) ^ co);

        }

        return decoded;

    }

    /**
     * Handles only request code 0, the registration activity: on success it registers the push
     * token and starts the list; on cancel it finishes and ends the whole process.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {

            // Cleared first so onResume may start registration again after a failed attempt.
            RegistrationStarted = false;

            if (resultCode == RESULT_OK) {

                // Only the extras key ADHOC_NEWID is read; startingActivitywithID then reloads the
                // id from preferences.
                Bundle res = data.getExtras();
                ADHOCID = res.getString("ADHOC_NEWID");

                new registerInBackground().execute("");

                startingActivitywithID();

            }


            // A cancelled registration leaves the app with no user id, so the activity closes and
            // System.exit stops the process.
            if (resultCode == RESULT_CANCELED) {

                finish();
                System.exit(0);
            }

        }

    }

    /**
     * Gets the stored registration ID for the application.
     *
     * @return registration ID, or empty string if none is stored.
     */
    private String getRegistrationId(Context context) {

        // An empty string means no token has been stored yet; callers use that to trigger
        // registration.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        getAppVersion(context);
        return registrationId;
    }


    /**
     * Returns the stored device id or an empty string.
     */
    private String getAndroidID(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        String AndroidID = prefs.getString(ANDROID_ID, "");
        if (AndroidID.isEmpty()) {
            return "";
        }
        return AndroidID;

    }

    /**
     * An empty result means the user has not registered; onCreate and onResume branch on it.
     */
    private String getADHOCID(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        String AdhocID = prefs.getString(ADHOC_ID, "");
        if (AdhocID.isEmpty()) {
            return "";
        }
        return AdhocID;

    }

    /**
     * Missing units default to "m", so callers never see an empty value here; "i" is the other
     * value the code stores.
     */
    private String getUnits(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        String UnitsID = prefs.getString(UNITS_ID, "");
        if (UnitsID.isEmpty()) {
            Log.i(TAG, "Units not found.");
            return "m";
        }

        return UnitsID;

    }

    /**
     * Mood defaults to 0; it selects both the m icons and the mood_ strings.
     */
    private int getMood(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);

        return prefs.getInt(MOOD_ID, 0);

    }

    /**
     * The stored value is split on ':' into two parts; the default "-:-" gives two dashes.
     */
    private String[] getLocationData(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String locdata = prefs.getString(LOC_DATA, "-:-");
        return locdata.split(":");

    }

    /**
     * Invisibility is false until the menu toggles it.
     */
    private Boolean getInvisible(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        Boolean invisible = prefs.getBoolean(INVISIBLE, false);
        Log.i(TAG, "INVISIBLE: " + invisible);
        return invisible;

    }

    /**
     * commit writes synchronously, so the id is on disk before the method returns.
     */
    private void storeAndroid_id(Context context, String android_id) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ANDROID_ID, android_id);
        editor.commit();

    }

    /**
     * Written by the invisible menu item; LongOperation adds it as the low bit of the mood field.
     */
    private void storeInvisible(Context context, Boolean invisible) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(INVISIBLE, invisible);
        editor.commit();

    }

    /**
     * Stores "m" or "i" from the units menu item.
     */
    private void storeUnits(Context context, String units) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UNITS_ID, units);
        editor.commit();

    }

    /**
     * Sends the registration ID to the backend.
     *
     * @param regId registration ID obtained from Firebase.
     */

    public void sendRegistrationIdToBackend(int OperationType, String regId) {
        /*
            Stores data locally.
         */

        //OperationType:
        //0-remove
        //1-register

        String url = null;
        // Returns early when the user id or token is missing; nothing is stored or sent then.
        if (ADHOCID == null || regId == null) return;
        // The token is saved locally before the request, so it counts as stored even if the
        // request fails.
        storeRegistrationId(context, regId);

        // Operation 1 sends id, device id and token; operation 0 drops the token.
        if (OperationType == 1)
            url = "https://backend.example/adhoc/FB_register.php?data=" + OperationType + "," + ADHOCID + "," + android_id + "," + regId;
        if (OperationType == 0)
            url = "https://backend.example/adhoc/FB_register.php?data=" + OperationType + "," + ADHOCID + "," + android_id;

        try {
            // A permit-all thread policy lets the network call run on whatever thread calls this
            // method.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Log.i("adhoc_url_getupdate", "Registration request, operation " + OperationType);
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();

            // Read timeout 8 s, connect timeout 8.5 s.
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(8500);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            connection.connect();
            // Only the response code is logged; the body is not read and the result is not
            // returned.
            Log.e("Registered_FB: ", connection.getResponseCode() + "");

        } catch (SocketTimeoutException e) {

            Log.e("adhoc_url_service", "DATA SOCKET TIMEOUT");


        } catch (ConnectTimeoutException e) {
            Log.e("adhoc_url_service", "DATA SENDING TIMEOUT");

        } catch (IOException e) {


            Log.e("adhoc_url_service", "IO Exception!!!");

        } catch (Exception exception) {


            Log.e("adhoc_url_service", "Exception!!!");

        }

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Stores the token together with the current versionCode in one commit.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // All app settings share one private file named after this class.
        return getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Returns the versionCode; a missing package is turned into an unchecked exception.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Hides the ad view, closes the drawer and messages dialog, and stops location updates so they
     * do not run while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            if (mAdView.getVisibility() == View.VISIBLE) {
                mAdView.setVisibility(View.GONE);
            }
        }

        // The drawer is closed here, so a pause never leaves it open for the next resume.
        if (mDrawerLayout != null) mDrawerLayout.closeDrawers();
        if (dialog_messages != null) dialog_messages.dismiss();
        if (mLocationManager != null)
            mLocationManager.removeUpdates(locationListener);

    } // end onPause()

    /**
     * Full refresh routine, called by the system and directly by many handlers. For a registered
     * user it handles location permission, clears notifications, fetches or reports offline,
     * refreshes warnings and menus, rebuilds the drawer and shows stored messages. For an
     * unregistered user, when no registration is running, it starts registration.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Shows the Play services dialog or finishes the activity when the services are
        // unavailable.
        checkPlayServices();

    /*
        Let's check if the user's adhoc id is stored locally
     */

        Log.i(TAG, "ONRESUME ADHOCID: " + getADHOCID(context));

        // Presence of the stored user id separates the registered path from the registration path.
        if (!getADHOCID(context).isEmpty()) {

            if (mDrawerLayout != null) mDrawerLayout.closeDrawers();

        /* Check permissions and start listening for location updates */

            if (ActivityCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {

                // Location permission is handled only after READ_CONTACTS is granted, so the two
                // requests are not shown at the same time.
                int PermissionFL = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                int PermissionCL = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

                Log.i(TAG, "##### first time FL: " + isFirstTimeAskingPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
                Log.i(TAG, "##### first time CL: " + isFirstTimeAskingPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));


                // Without fine location: explain if a rationale is due, else request once on the
                // first ask, else only log.
                if (!(PermissionFL == PackageManager.PERMISSION_GRANTED)) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Log.i(TAG, "FL EXPL_NOK!");
                        showExplanation("FINE LOCATION permission", getResources().getString(R.string.GPS_permissions_info), Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
                    } else if (isFirstTimeAskingPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Log.i(TAG, "FL NOK!");
                        // Records the first ask before requesting, so the next resume falls to the
                        // explanation or the log.
                        firstTimeAskingPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, false);
                        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
                    } else {
                        Log.i(TAG, "FL NOK2!");
                    }

                } else {
                    Log.i(TAG, "FL OK!");

                    // Fine location granted: listener and manager are created lazily, and GPS and
                    // network updates start every 1000 ms with no distance filter.
                    if (locationListener == null) locationListener = new LocationListener();
                    if (mLocationManager == null)
                        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

                }
            }

    /*
        Dismiss notifications
     */
            NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening the screen clears all of this app's notifications.
            myNotificationManager.cancelAll();

    /*
        Fetch data at first load if internet connection is available.
     */

            if (checkInternet()) {

                // Closes a leftover progress dialog before LongOperation opens its own.
                if (progress!=null) progress.dismiss();

                refresh = new LongOperation();
                refresh.execute();
                if (mAdView != null) {
                    if (mAdView.getVisibility() == View.GONE) {
                        mAdView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Offline, a fake failure reply "@adhoc,-1,0" is broadcast so the receiver shows
                // the error text and, with no internet, hides the list.
                Intent intent = new Intent();
                intent.setAction("GETUPDATE");
                String remove_meta_update = "@adhoc,-1,0";
                intent.putExtra("meta_update", remove_meta_update);
                sendBroadcast(intent);
            }

    /*
        Check for warnings and show them accordingly.
     */

            checkWarnings(0); //refresh warning list

            // Both menu helpers do nothing until onCreateOptionsMenu has stored the menu.
            setUnitsCheck();
            setInvisibleCheck();

            // The drawer is rebuilt on every resume, picking up new mood, units and invisibility.
            SlidingMenu();

    /*
        Display the stored broadcast messages
     */

            int messages_size = getMessagesSize(context);

            // A dialog appears only when at least one stored message exists.
            if (messages_size > 0) {

                try {
                    dialog_messages = new Dialog(this);
                    dialog_messages.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog_messages.getWindow().setBackgroundDrawableResource(android.R.color.white);
                    dialog_messages.setContentView(R.layout.message_dialog);
                    dialog_messages.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                    Button d_msg_ok = (Button) dialog_messages.findViewById(R.id.button_message_dismiss);

                    // Dismissing clears the stored messages, so they are not shown again on the
                    // next resume.
                    d_msg_ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            clearMessages(context);
                            dialog_messages.dismiss();
                        }
                    });


                    // The _id column is required by CursorAdapter; the loop index is used as its
                    // value.
                    MatrixCursor c = new MatrixCursor(new String[]
                            {"_id", "from", "time", "msg"});


                    // The adapter starts with a null cursor and gets the filled one through
                    // swapCursor.
                    mAdapter = new HtmlCursorAdapter(getBaseContext(),
                            R.layout.message_dialog_items,
                            null,
                            new String[]{
                                    "from",
                                    "time",
                                    "msg",
                            },
                            new int[]{
                                    R.id.message_from,
                                    R.id.message_time,
                                    R.id.message_msg,
                            }, 0);



                    ListView l = (ListView) dialog_messages.findViewById(R.id.bcast_messages);
                    l.setAdapter(mAdapter);


                    // Messages come from a string set in preferences and are copied to an array
                    // for indexed access.
                    Set<String> set = getMessages(context);
                    String[] messages = set.toArray(new String[set.size()]);

                    System.out.println("messages: " + set);
                    System.out.println("messages size: " + messages_size);

                    // Reads the array from its last element down to its first.
                    for (int i = messages_size - 1; i >= 0; i--) {

                        String from, time, msg;
                        String raw_msg = messages[i];

                        // The offsets skip the opening tags: "<FROM:>" and "<TIME:>" are 7
                        // characters, "<MSG:>" is 6.
                        from = raw_msg.substring(raw_msg.indexOf("<FROM:>") + 7, raw_msg.indexOf("</FROM>"));
                        time = raw_msg.substring(raw_msg.indexOf("<TIME:>") + 7, raw_msg.indexOf("</TIME>"));
                        msg = raw_msg.substring(raw_msg.indexOf("<MSG:>") + 6, raw_msg.indexOf("</MSG>"));

                        System.out.println(raw_msg);
                        System.out.println(from);
                        System.out.println(time);
                        System.out.println(msg);


                        // The time field is parsed as epoch milliseconds; a non-numeric value
                        // throws and the catch below skips the dialog.
                        Date date = new Date(Long.valueOf(time));

                        DateFormat df;


                        if (getUnits(context).contains("m"))
                            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        else
                            df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

                        // Format the date object


                        String date_text = df.format(date);


                        // Rows are added in the same reversed order the loop walks.
                        c.addRow(new Object[]{i, from, date_text, msg});

                    }


                    // The filled cursor goes in only after all rows exist.
                    mAdapter.swapCursor(c);

                    dialog_messages.show();

                } catch (
                        Exception e
                        )

                {
                    e.printStackTrace();
                }

            }

        } else if (!RegistrationStarted) {
            Log.i(TAG, "onresume no registration");

            // Unregistered and no registration running: repeats the SIM country lookup from
            // onCreate, then registers.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Log.i(TAG, "SMS OK!");

            final String countryCodeValue = tm.getSimCountryIso().toUpperCase();
            String countryCode = null;

            String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);

            for (int i = 0; i < countryCodes.length; i++) {
                String[] g = countryCodes[i].split(",");
                if (g[1].trim().equals(countryCodeValue.trim())) {
                    countryCode = g[0];
                    CC = g[0];
                    break;
                }
            }

            Log.i(TAG, "##### Country   : " + countryCodeValue);
            Log.i(TAG, "##### CountryCode  : " + countryCode);

            /* check if the user is already registered or not */
            if (getADHOCID(context).isEmpty()) {

                Log.i(TAG, "Start registration onresume");
                Intent registerIntent = new Intent(context, adhoc_register.class);
                startActivityForResult(registerIntent, 0);
            } else {
                // Reached only if another check in between found a stored id.
                startingActivitywithID();
            }
        }
    }

    /*
        Check for Internet connection
     */

    public boolean checkInternet() {
        // Reports whether an active network is connected; no network at all counts as offline.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        boolean isOnline = false;


        // A null NetworkInfo throws here and leaves the result false.
        try {
            isOnline = netInfo.isConnected();
        } catch (final Exception e) {
        }

        return isOnline;

    }

    /*
        Check for Warnings, and return a warning map (int)
     */

    private int checkWarnings(int i) {

        // Builds a bit map of problems and shows their texts in the top banner, hiding it when
        // there are none. Bits: 0x01 location off, 0x02 no internet, 0x08 missing permission.
        // Example: location off, offline and contacts denied give 0x01 | 0x02 | 0x08 = 11. It also
        // starts push registration when a token exists but none is stored.
        String[] warning_text = new String[4];

    /*
    0x01 - gps warning
    0x02 - internet warning
    0x08 - permissions warning
    */
        int warnings_map = 0;


        // Location services off adds 0x01 and its text.
        if (!(isLocationEnabled(context))) {
            warning_text[0] = getResources().getString(R.string.alarm_location);
            warnings_map |= 0x01;
        } else {
            warning_text[0] = "";
        }

        if (checkInternet()) {
            warning_text[1] = "";
            // Masking with 0x05 clears the internet bit and keeps bits 0x01 and 0x04.
            warnings_map &= 0x05;
        } else {
            warning_text[1] = (getResources().getString(R.string.alarm_internet));
            warnings_map |= 0x02;
        }


        warning_text[2] = "";

        // Registration is attempted only when Firebase already has a token to send.
        if (getRegistrationId(context).isEmpty() && FirebaseInstanceId.getInstance().getToken() != null) {
            //will have to register...
            new registerInBackground().execute("");
        }

    /*
        Check for permissions
     */

        warning_text[3] = "";

        // Missing READ_CONTACTS sets the permission bit.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            warning_text[3] = getResources().getString(R.string.alarm_permissions);
            warnings_map |= 0x08;
        }

        // Location only counts as missing when neither fine nor coarse is granted; both checks
        // share the same text slot.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                        &
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
            warning_text[3] = getResources().getString(R.string.alarm_permissions);
            warnings_map |= 0x08;
        }

        Log.i(TAG, "Warning maps: " + warnings_map);

        // Any non-empty text shows the banner; the texts are joined without separators.
        if ((warning_text[0].length() > 0) || (warning_text[1].length() > 0) || (warning_text[2].length() > 0) || (warning_text[3].length() > 0)) {

            top_small_text.setVisibility(View.VISIBLE);
            top_small_text.setText(warning_text[0] + warning_text[1] + warning_text[2] + warning_text[3]);
        } else {
            top_small_text.setVisibility(View.GONE);
        }

        return warnings_map;
    }


    /**
     * Unregisters the update receiver and stops location updates; any failure, such as a receiver
     * that was never registered, is swallowed.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        try {
            // super.onDestroy runs first, before the receiver and location cleanup.
            super.onDestroy();
            if (receiver != null) unregisterReceiver(receiver);
            if (mLocationManager != null)
                mLocationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {
        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns false when Play services are missing: recoverable errors show the system dialog,
        // other errors finish the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();

            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Set in onCreateOptionsMenu; null before that.
     */
    private Menu menu;

    /**
     * Mirrors stored units onto the units menu item: "i" checks it, "m" unchecks it. The
     * NullPointerException catch covers calls made before the menu exists.
     */
    private void setUnitsCheck()
    {
        try {
            String u = getUnits(context);

            if (!u.isEmpty()) {

                if (u.equals("i")) menu.findItem(R.id.action_units).setChecked(true);
                if (u.equals("m")) menu.findItem(R.id.action_units).setChecked(false);
            }
            else
                menu.findItem(R.id.action_units).setChecked(false);
        } catch (NullPointerException e) {
            // menu not created yet
        }
    }

    /**
     * Mirrors the stored invisibility onto the menu item, with the same tolerance for a missing
     * menu.
     */
    private void setInvisibleCheck() {

        try {
            Boolean invisible = getInvisible(context);

            if (invisible) {
                menu.findItem(R.id.action_invisible).setChecked(true);
            } else {
                menu.findItem(R.id.action_invisible).setChecked(false);
            }

        }catch (NullPointerException e) {
            // menu not created yet
        }



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_top, menu);

        // Kept so setUnitsCheck and setInvisibleCheck can reach the items later.
        this.menu = menu;
        return true;
    }

    /**
     * Handles the action bar: drawer toggle, units and invisibility toggles, adding a person or
     * fixed point, sharing, refresh, the one-hour link and the broadcast dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance so the home button opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...

        final String msg = getResources().getString(R.string.share_body);

        switch (item.getItemId()) {

            case R.id.action_units:


                // The item's checked state is the current setting: checked means "i", so a click
                // stores the opposite value and flips the check.
                if (item.isChecked()) {
                    storeUnits(context, "m");
                    item.setChecked(false);
                } else {
                    storeUnits(context, "i");
                    item.setChecked(true);
                }
                onResume();
                return true;

            case R.id.action_add:
                // State 3 makes the coming drawer close skip its refresh while the add dialog is
                // open.
                DrawerNotificationOrder = 3;
                mDrawerLayout.closeDrawers();
                //do not execute refresh after the drawer is closed.

                if(locationListener==null) locationListener=new LocationListener();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.add_dialog_title)
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onResume();
                            }
                        })
                        .setItems(R.array.add_options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Option 0 opens the add screen with request code 1, which
                                // onActivityResult does not handle.
                                if (which == 0) {

                                    Intent myIntent = new Intent(context, adhoc_add.class);

                                    startActivityForResult(myIntent, 1);
                                }

                                if (which == 1) {


                                    // Option 1 builds the fixed-point dialog; its views are
                                    // captured as finals for the listeners below.
                                    dialog_add_fix = new Dialog(adhoc_main.this);
                                    dialog_add_fix.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog_add_fix.getWindow().setBackgroundDrawableResource(android.R.color.white);
                                    dialog_add_fix.setContentView(R.layout.add_fix_dialog);
                                    dialog_add_fix.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                    final Button add_fix_cancel = (Button) dialog_add_fix.findViewById(R.id.addfix_cancel);
                                    final Button add_fix_ok = (Button) dialog_add_fix.findViewById(R.id.addfix_add);

                                    final EditText add_fix_text = (EditText) dialog_add_fix.findViewById(R.id.addfix_name);
                                    final EditText add_fix_long = (EditText) dialog_add_fix.findViewById(R.id.addfix_long);
                                    final EditText add_fix_lat = (EditText) dialog_add_fix.findViewById(R.id.addfix_lat);

                                    final Switch add_fix_switch = (Switch) dialog_add_fix.findViewById(R.id.addfix_switch);

                                    final TextView add_fix_long_name = (TextView) dialog_add_fix.findViewById(R.id.addfix_long_name);
                                    final TextView add_fix_lat_name = (TextView) dialog_add_fix.findViewById(R.id.addfix_lat_name);

                                    // Starts in current-location mode: coordinate fields are not
                                    // editable and wait for the LocationListener to fill them.
                                    add_fix_lat.setFocusableInTouchMode(false);
                                    add_fix_long.setFocusableInTouchMode(false);
                                    add_fix_lat.setHint(R.string.addfix_waitinglocation);
                                    add_fix_long.setHint(R.string.addfix_waitinglocation);
                                    add_fix_long_name.setEnabled(false);
                                    add_fix_lat_name.setEnabled(false);

                                    // Switch on means use the live location; switch off clears the
                                    // fields and lets the user type decimal coordinates.
                                    add_fix_switch.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (add_fix_switch.isChecked()) {
                                                add_fix_lat.setFocusableInTouchMode(false);
                                                add_fix_long.setFocusableInTouchMode(false);
                                                add_fix_lat.setHint(R.string.addfix_waitinglocation);
                                                add_fix_long.setHint(R.string.addfix_waitinglocation);
                                                add_fix_long_name.setEnabled(false);
                                                add_fix_lat_name.setEnabled(false);
                                            } else {
                                                add_fix_lat.setFocusableInTouchMode(true);
                                                add_fix_long.setFocusableInTouchMode(true);
                                                add_fix_lat.setText("");
                                                add_fix_long.setText("");
                                                add_fix_lat.setHint(R.string.addfix_decimal);
                                                add_fix_long.setHint(R.string.addfix_decimal);
                                                add_fix_long_name.setEnabled(true);
                                                add_fix_lat_name.setEnabled(true);
                                            }
                                        }
                                    });

                                    add_fix_cancel.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog_add_fix.dismiss();

                                            // Location updates were started for this dialog, so
                                            // leaving it stops them.
                                            if (mLocationManager != null) mLocationManager.removeUpdates(locationListener);

                                            onResume();
                                        }
                                    });

                                    add_fix_ok.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Requires a name of at least 3 characters and both
                                            // coordinates non-empty; otherwise the click does
                                            // nothing.
                                            if (add_fix_text.getText().length() > 2 & (add_fix_long.getText().length() > 0) & (add_fix_lat.getText().length() > 0)) {
                                                double fix_long, fix_lat;
                                                try {
                                                    fix_long = Double.parseDouble(add_fix_long.getText().toString());
                                                    fix_lat = Double.parseDouble(add_fix_lat.getText().toString());
                                                } catch (NumberFormatException e) {
                                                    // The dialog stays open so the user can finish
                                                    // typing.
                                                    return; // not a number yet, such as a lone sign or dot
                                                }
                                                dialog_add_fix.dismiss();

                                                if (mLocationManager != null) mLocationManager.removeUpdates(locationListener);

                                                // The name is HTML-encoded inside addfix_msg before
                                                // sending.
                                                new addfix_msg(add_fix_text.getText().toString(), fix_long, fix_lat).execute();
                                            }
                                        }
                                    });

                                    dialog_add_fix.show();

                                    // Updates start only after the dialog is shown and only when
                                    // at least one location permission is granted; GPS also needs
                                    // the fine permission.
                                    if (!((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED)
                                            &
                                            (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                                    != PackageManager.PERMISSION_GRANTED))) {
                                        if (mLocationManager == null)
                                            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                                    }

                                }
                            }
                        });
                builder.create().show();
                return true;

            case R.id.action_invisible:

                if (item.isChecked()) {
                    storeInvisible(context, false);
                    item.setChecked(false);
                } else {
                    storeInvisible(context, true);
                    item.setChecked(true);
                }
                onResume();

                return true;
            case R.id.action_share:

                // Closes the drawer first so the share chooser is not hidden behind it.
                mDrawerLayout.closeDrawers();

                Intent sharingIntent2 = new Intent(Intent.ACTION_SEND);
                sharingIntent2.setType("text/plain");
                sharingIntent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                sharingIntent2.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(sharingIntent2, getResources().getString(R.string.share_via)));


                return true;

            case R.id.action_share_menu:
                Intent sharingIntent22 = new Intent(Intent.ACTION_SEND);
                sharingIntent22.setType("text/plain");
                sharingIntent22.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                sharingIntent22.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(sharingIntent22, getResources().getString(R.string.share_via)));

                return true;


            case R.id.action_refresh:

                if (checkInternet()) {

                    if (mDrawerLayout != null) {
                        // With the drawer open, closing it is enough: onDrawerClosed runs the
                        // refresh, which avoids a second fetch.
                        if (mDrawerLayout.isDrawerOpen(mDrawerList))

                            mDrawerLayout.closeDrawers();
                        else {
                            refresh = new LongOperation();
                            refresh.execute();
                        }
                    } else {
                        refresh = new LongOperation();
                        refresh.execute();
                    }
                    if (mAdView != null) {
                        if (mAdView.getVisibility() == View.GONE) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                    }

                }

                checkWarnings(0); //refresh warning list

                return true;

            case R.id.action_refresh_menu:

                    // The drawer's refresh entry fetches without checking the connection.
                    refresh = new LongOperation();
                    refresh.execute();

                return true;


            case R.id.action_1h:

                // The one-hour link is requested only when online.
                if (checkInternet()) {
                    key = new ONEhourKey();
                    key.execute();
                }

                return true;

            case R.id.action_bcast:

                // Broadcast dialog: pick a range, then send either the current mood text or free
                // text.
                final Dialog dialog_bcast = new Dialog(adhoc_main.this);
                dialog_bcast.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_bcast.getWindow().setBackgroundDrawableResource(android.R.color.white);
                dialog_bcast.setContentView(R.layout.bcast_dialog);
                dialog_bcast.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Shows the current mood icon through the same m plus mood lookup.
                int moodImage = getResources().getIdentifier("m" + getMood(context), "mipmap", getPackageName());
                ((ImageView) dialog_bcast.findViewById(R.id.bcast_status_image)).setImageResource(moodImage);

                ArrayList<String> list = new ArrayList<String>();

                list.add(getResources().getString(R.string.bcast_all));


                // Range labels follow the units setting; position 0 is always the bcast_all entry.
                if (getUnits(context).contains("m")) {
                    list.add("500m");
                    list.add("1km");
                    list.add("10km");
                } else {
                    list.add("500yd.");
                    list.add("1m.");
                    list.add("10m.");
                }
                // One-element array so the spinner listener can change the value that the send
                // handler reads; "0" until a selection arrives.
                final String[] bcast_range = {"0"};


                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, list);

                // Drop down layout style - list view with radio button
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner s = (Spinner) dialog_bcast.findViewById(R.id.bcast_range);

                s.setAdapter(dataAdapter);

                // Each position maps to the range value sent to the server; position 0 sends "10"
                // in both unit systems.
                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (getUnits(context).contains("m")) {
                            switch (position) {
                                case 0: //World
                                    bcast_range[0] = "10";
                                    break;
                                case 1: //500m
                                    bcast_range[0] = "0.000086396";    //in degrees
                                    break;
                                case 2: //1km
                                    bcast_range[0] = "0.0001649378";    //in degrees
                                    break;
                                case 3: //10km
                                    bcast_range[0] = "0.0015786905";    //in degrees
                                    break;
                            }
                        } else {
                            switch (position) {
                                case 0: //World
                                    bcast_range[0] = "10";
                                    break;
                                case 1: //500yd.
                                    bcast_range[0] = "0.000086396";    //in degrees
                                    break;
                                case 2: //1m.
                                    bcast_range[0] = "0.000252845";    //in degrees
                                    break;
                                case 3: //10m.
                                    bcast_range[0] = "0.002528445";    //in degrees
                                    break;


                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });


                final EditText bcastText = (EditText) dialog_bcast.findViewById(R.id.bcastText);
                // The text box starts with the mood string named mood_ plus the mood number,
                // matching the status radio.
                int resID = getResources().getIdentifier("mood_" + getMood(context), "string", getPackageName());
                bcastText.setText(getResources().getString(resID));

                final RadioButton status_radio = (RadioButton) dialog_bcast.findViewById(R.id.bcast_status);
                final RadioButton text_radio = (RadioButton) dialog_bcast.findViewById(R.id.bcast_text);
                final Button d_bcast_send = (Button) dialog_bcast.findViewById(R.id.button_bcast_send);
                final Button d_bcast_cancel = (Button) dialog_bcast.findViewById(R.id.button_bcast_cancel);

                // Free-text mode clears and unlocks the box and unchecks the status radio.
                text_radio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        bcastText.setText("");
                        bcastText.setEnabled(true);

                        status_radio.setChecked(false);
                        text_radio.setChecked(true);

                    }
                });

                // Status mode refills the box with the mood text and locks it.
                status_radio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int resID = getResources().getIdentifier("mood_" + getMood(context), "string", getPackageName());
                        bcastText.setText(getResources().getString(resID));
                        bcastText.setEnabled(false);

                        status_radio.setChecked(true);
                        text_radio.setChecked(false);

                    }
                });

                d_bcast_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog_bcast.dismiss();
                    }
                });

                d_bcast_send.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String b2send = "";
                        boolean isThere2send = true;

                        // Status mode always sends; text mode sends only when the box is not
                        // empty.
                        if (status_radio.isChecked()) {
                            isThere2send = false;
                            int resID = getResources().getIdentifier("mood_" + getMood(context), "string", getPackageName());
                            b2send = getResources().getString(resID);

                        } else {
                            isThere2send = true;
                            b2send = String.valueOf(bcastText.getText());
                        }

                        if (!isThere2send || bcastText.getText().length() > 0) {
                            dialog_bcast.dismiss();
                            new BCastMessage(b2send, bcast_range[0]).execute();
                        }

                    }
                });

                dialog_bcast.show();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * True when the device's location setting is not off. From API 19 it reads LOCATION_MODE; a
     * missing setting counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a new method provided in API 19
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // This is Deprecated in API 19
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before API 19, any non-empty list of allowed providers counts as enabled.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Static access to the application context set in onCreate; null before that.
     */
    public static Context getAppContext() {
        return context;
    }

    public void startService(View view) {
    }

    public void stopService(View view) {
    }


    /**
     * Feeds live coordinates into the fixed-point dialog; the other callbacks are empty.
     */
    private class LocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            Log.i(TAG, "NEW LOCATION MAIN: " + location.getProvider() + " " + location.getAccuracy());

            // Fixes are used only while that dialog is showing with its use-location switch on.
            if ((dialog_add_fix != null) && ((dialog_add_fix.isShowing()))) {

                Switch add_fix_switch = (Switch) dialog_add_fix.findViewById(R.id.addfix_switch);

                if (add_fix_switch.isChecked()) {

                    final EditText add_fix_long = (EditText) dialog_add_fix.findViewById(R.id.addfix_long);
                    final EditText add_fix_lat = (EditText) dialog_add_fix.findViewById(R.id.addfix_lat);


                    // Network fixes need accuracy under 100 metres; GPS fixes are taken at any
                    // accuracy.
                    if (((location.getProvider().equals("network")) & (location.getAccuracy() < 100.0)) || (location.getProvider().equals("gps"))) {
                        add_fix_long.setText("" + location.getLongitude());
                        add_fix_lat.setText("" + location.getLatitude());
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public class LongOperation extends AsyncTask<String, Void, String> {

        String result = "";

        @Override
        protected String doInBackground(String... params) {

            // Reset at the start of each fetch and set true only after a full reply is read.
            DistanceReceived = false;

            long tsLong1 = System.currentTimeMillis();

            // The last field packs mood and invisibility: mood * 4 with the low bit set when
            // invisible, so mood 3 while invisible sends 12 | 1 = 13.
            String url = "https://backend.example/adhoc/getdist20.php?data=" + ADHOCID + ":" + android_id + ":" + tsLong1 + ":" + getUnits(context) + ":" + (getMood(context) * 4 | (getInvisible(context) ? 1 : 0));


            Log.i("adhoc_url_getdist20", "URL is: " + url);

            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL u = new URL(url);

                // Cancels the previous supervisor and schedules a 4 s task that only writes a log
                // line.
                if (AsyncSupervisor != null) AsyncSupervisor.cancel();
                AsyncSupervisor = new Timer();
                AsyncSupervisor.schedule(new checkAsync(), 4000);

                HttpURLConnection connection = (HttpURLConnection) u.openConnection();

                // Read timeout 5 s, connect timeout 5.5 s.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5500);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                InputStream inputStream = connection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // Lines are joined without separators, so the reply is handled as one line.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();

                result = stringBuilder.toString();
                DistanceReceived = true;

            } catch (UnknownHostException e) {

                Log.e("adhoc_url_getdist2", "UnknownHostException");
                // Each failure type yields the same fake reply with a count of -1.
                result = "@adhoc,-1,0";

            } catch (SocketTimeoutException e) {

                Log.e("adhoc_url_getdist2", "DATA SOCKET TIMEOUT");
                result = "@adhoc,-1,0";
            } catch (ConnectTimeoutException e) {
                Log.e("adhoc_url_getdist2", "DATA SENDING TIMEOUT");
                e.printStackTrace();
                result = "@adhoc,-1,0";
            } catch (IOException e) {


                Log.e("adhoc_url_getdist2", "IO Exception!!!");
                e.printStackTrace();

                result = "@adhoc,-1,0";
            } catch (Exception exception) {

                Log.e("adhoc_url_getdist2", "Exception!!!");
                exception.printStackTrace();


                result = "@adhoc,-1,0";
            } finally {

                // The dialog is dismissed here and again in onPostExecute.
                if (progress!=null) progress.dismiss();

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {


            // Broadcast to the receiver registered in startingActivitywithID.
            Intent intent = new Intent();
            intent.setAction("GETUPDATE");
            intent.putExtra("meta_update", result);
            sendBroadcast(intent);

            if (progress!=null) progress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            //  Show Progress Dialog
            if (progress!=null) {
                // An already showing progress dialog is reused; a new one is created only when
                // none is visible.
                if (!progress.isShowing())
                progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.refreshing), true);
            }else progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.refreshing), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }


    /*

        1h KEY SHARING

     */

    public class ONEhourKey extends AsyncTask<String, Void, String> {


        /**
         * Link key returned by the server, or the failure reply.
         */
        String result = "";

        @Override
        protected String doInBackground(String... params) {

            DistanceReceived = false;

            // Requests a one-hour share key for this user and device.
            String url = "https://backend.example/adhoc/1h.php?data=" + ADHOCID + ":" + android_id;

            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL u = new URL(url);

                // Same 4 s supervisor as LongOperation; starting one task cancels the other's
                // timer.
                if (AsyncSupervisor != null) AsyncSupervisor.cancel();
                AsyncSupervisor = new Timer();
                AsyncSupervisor.schedule(new checkAsync(), 4000);

                HttpURLConnection connection = (HttpURLConnection) u.openConnection();

                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5500);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                InputStream inputStream = connection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();

                result = stringBuilder.toString();

            } catch (UnknownHostException e) {

                Log.e("adhoc_url_getdist2", "UnknownHostException");
                result = "@adhoc,-1,0";

            } catch (SocketTimeoutException e) {

                Log.e("adhoc_url_getdist2", "DATA SOCKET TIMEOUT");
                result = "@adhoc,-1,0";
            } catch (ConnectTimeoutException e) {
                Log.e("adhoc_url_getdist2", "DATA SENDING TIMEOUT");
                e.printStackTrace();
                result = "@adhoc,-1,0";
            } catch (IOException e) {


                Log.e("adhoc_url_getdist2", "IO Exception!!!");
                e.printStackTrace();

                result = "@adhoc,-1,0";
            } catch (Exception exception) {

                Log.e("adhoc_url_getdist2", "Exception!!!");
                exception.printStackTrace();


                result = "@adhoc,-1,0";
            } finally {

                if (progress!=null) progress.dismiss();

            }

            return result;
        }



        @Override
        protected void onPreExecute() {
/*
        Show progress dialog
 */
            if (progress!=null) {
                if (!progress.isShowing())
                progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.oneh_linkwait), true);
            }else progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.oneh_linkwait), true);


        }

        @Override
        protected void onPostExecute(String result) {

/*
        Get string from server side
 */
            if ((result != null) && (!result.contains("error"))) {

                // Any reply not containing "error" is turned into a share link in a dialog with
                // copy and share buttons.
                final Dialog dialog_oneh = new Dialog(adhoc_main.this);
                dialog_oneh.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_oneh.getWindow().setBackgroundDrawableResource(android.R.color.white);
                dialog_oneh.setContentView(R.layout.oneh_dialog);
                dialog_oneh.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final Button d_oneh_cancel = (Button) dialog_oneh.findViewById(R.id.button_oneh_cancel);

                final Button d_oneh_copy = (Button) dialog_oneh.findViewById(R.id.button_oneh_copy);

                final Button d_oneh_share = (Button) dialog_oneh.findViewById(R.id.button_oneh_share);

                final EditText d_oneh_link = (EditText) dialog_oneh.findViewById(R.id.oneh_link);

                dialog_oneh.show();



                // The reply text is appended as keyID to the share URL.
                final String FullLink = "http://share.example/?keyID=" + result;

                d_oneh_link.setText(FullLink);

                d_oneh_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog_oneh.dismiss();
                    }
                });

                // Copy puts the link on the clipboard, shows a toast and closes the dialog.
                d_oneh_copy.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Adhoc1h", FullLink));


                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.oneh_copied), Toast.LENGTH_LONG).show();
                        dialog_oneh.dismiss();

                    }
                });

                // Share sends a localized message followed by the link on a new line.
                d_oneh_share.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final String msg = getResources().getString(R.string.share_oneh);
                        Intent sharingIntent3 = new Intent(Intent.ACTION_SEND);
                        sharingIntent3.setType("text/plain");
                        sharingIntent3.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                        sharingIntent3.putExtra(Intent.EXTRA_TEXT, msg + "\n" + FullLink);
                        startActivity(Intent.createChooser(sharingIntent3, getResources().getString(R.string.share_via)));
                        dialog_oneh.dismiss();
                    }
                });
            }
            // Dismissed whether or not the link dialog appears.
            if (progress!=null) progress.dismiss();
        }
    }

    /*
        End 1h KEY SHARING
     */


    class checkAsync extends TimerTask {
        /**
         * Only logs; it is the 4 s supervisor scheduled by the fetch tasks.
         */
        public void run() {
            Log.e("adhoc_url_getupdate", "TIMERTIMERTIMER");

        }
    }


    /**
     * Starts RemoteDnsCheck and blocks the calling thread, polling dnsOkay every 250 ms for up to
     * 4000 ms, then cancels the check if it has not succeeded.
     */
    private boolean resolveDns() {
        RemoteDnsCheck dnsCheck = new RemoteDnsCheck();
        dnsCheck.execute();
        int sleptMillis = 0;
        try {
            // Up to 16 sleeps; an interrupt ends the wait early with whatever dnsOkay holds.
            while (!dnsOkay && sleptMillis < 4 * 1000) {
                if (D) Log.d("RemoteDnsCheck", "sleeping");
                Thread.sleep(DNS_SLEEP_WAIT);
                sleptMillis += DNS_SLEEP_WAIT;
                if (D) Log.d("RemoteDnsCheck", "slept");
            }
        } catch (InterruptedException e) {
        }
        // The pending lookup is cancelled on timeout.
        if (!dnsOkay) {
            if (D) Log.d("resolveDns", "cancelling");
            dnsCheck.cancel(true);
            if (D) Log.d("resolveDns", "cancelled");
        }

        return dnsOkay;
    }

    /**
     * Synchronous variant that resolves the backend host on the calling thread, retrying every 250
     * ms for up to 4000 ms.
     */
    private synchronized boolean resolveDnsNotAsync() {
        if (D) Log.d("RemoteDnsCheck", "STARTING !!!!!!!!!!!!!!");
        try {

            boolean gotDns = false;
            int sleptMillis = 0;
            // gotDns only ends the loop, and the loop sleeps once more even after a successful
            // lookup.
            while (!gotDns && sleptMillis < 4 * 1000) {
                InetAddress IPAddress = InetAddress.getByName("backend.example");
                if (IPAddress != null) {
                    if (D) Log.d("RemoteDnsCheck", "got addr");
                    gotDns = true;
                }

                if (D) Log.d("RemoteDnsCheck", "sleeping");
                Thread.sleep(DNS_SLEEP_WAIT);
                sleptMillis += DNS_SLEEP_WAIT;

                if (D) Log.d("RemoteDnsCheck", "slept");
            }

        } catch (InterruptedException | UnknownHostException e) {
        }
        if (!dnsOkay) {
            if (D) Log.d("resolveDns", "cancelling");
            if (D) Log.d("resolveDns", "cancelled");
        }

        // Returns the dnsOkay field written by RemoteDnsCheck, not the local gotDns.
        return dnsOkay;
    }

    /**
     * Resolves the backend host once on a worker thread and records success in dnsOkay.
     */
    private class RemoteDnsCheck extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (D) Log.d("RemoteDnsCheck", "starting");
                // Cleared first so a failed lookup leaves it false.
                dnsOkay = false;
                InetAddress IPAddress = InetAddress.getByName("backend.example");
                if (IPAddress != null) {
                    if (D) Log.d("RemoteDnsCheck", "got addr");
                    dnsOkay = true;
                }
            } catch (UnknownHostException e) {
                if (D) Log.d("RemoteDnsCheck", "UnknownHostException");

            }

            return null;
        }
    }




    /*
        Messages
     */

    private Set<String> getMessages(Context context) {
        // Missing key returns an empty set.
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getStringSet(MESSAGES_ID, new LinkedHashSet<String>());

    }


    /**
     * Count of stored messages; onResume shows the dialog only when it is above zero.
     */
    private int getMessagesSize(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getStringSet(MESSAGES_ID, new LinkedHashSet<String>()).size();

    }

    /**
     * Removes the whole message set with a synchronous commit.
     */
    private void clearMessages(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(MESSAGES_ID);
        editor.commit();
    }

    /**
     * Only the phone state and phone number codes get a denial toast; contacts and location
     * results are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Falls through on purpose, so a phone state denial also shows the second toast, since
            // both tests read the same result.
            case REQUEST_PERMISSION_READ_PHONE_STATE:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Permission Denied!2", Toast.LENGTH_SHORT).show();
                }
                // falls through to the phone numbers check
            case REQUEST_PERMISSION_READ_PHONE_NUMBERS:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Permission Denied!3", Toast.LENGTH_SHORT).show();
                }
                return;

            default:
                return;
        }
    }

    /**
     * Shows the explanation; OK then starts the real permission request with the given code.
     */
    public void showExplanation(String title,
                                String message,
                                final String permission,
                                final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adhoc_main.this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    /**
     * Requests a single permission; the answer arrives in onRequestPermissionsResult.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {

        ActivityCompat.requestPermissions(adhoc_main.this, new String[]{permissionName}, permissionRequestCode);


    }

    /**
     * Stores the flag under the permission name in the separate permissions file; apply writes it
     * asynchronously.
     */
    public void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    /**
     * Defaults to true, so a permission never recorded counts as a first ask.
     */
    public boolean isFirstTimeAskingPermission(Context context, String permission) {
        return context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).getBoolean(permission, true);
    }

    /**
     * Renders each bound column as HTML, so tags in message text display as formatting.
     */
    private class HtmlCursorAdapter extends SimpleCursorAdapter {
        public HtmlCursorAdapter(Context context, int layout, Cursor c,
                                 String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {
            v.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        }
    }


    /**
     * Posts a new fixed point, with name and coordinates, to the backend, then refreshes the
     * screen through onResume.
     */
    private class addfix_msg extends AsyncTask<String, Void, String> {

        String addfixname = "";
        Double addfixlong = 0.0, addfixlat = 0.0;

        private addfix_msg(String fix_name, double fix_long, double fix_lat) {

            // HTML-encoded here; the receiver HTML-decodes fixed-point names for display.
            addfixname = TextUtils.htmlEncode(fix_name);
            addfixlong = fix_long;
            addfixlat = fix_lat;

        }

        @Override
        protected void onPreExecute() {
            // Always creates a new progress dialog and replaces the shared reference.
            progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.adding), true);
        }

        @Override
        protected String doInBackground(String... params) {

            // JSON body built by hand: the name is escaped with JSONObject.quote, while the
            // coordinates go in as quoted decimal strings.
            String str = "{\"adhoc_id\":\"" + getADHOCID(context) + "\",\"android_id\":\"" + android_id + "\",\"fixname\":" + JSONObject.quote(addfixname) + ",\"fixlong\":\"" + addfixlong + "\",\"fixlat\":\"" + addfixlat + "\"}";

            String outputString = "0";
            String url;

            url = "https://backend.example/adhoc/addfix.php";

            try {

                URL url1 = new URL(url);
                HttpURLConnection httpCon = (HttpURLConnection) url1.openConnection();
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);
                httpCon.setRequestMethod("POST");
                // The header says form-urlencoded, but the body written is the raw JSON text.
                httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpCon.setRequestProperty("Content-Length", Integer.toString(str.getBytes().length));
                httpCon.setRequestProperty("Content-Language", "en-US");
                httpCon.setUseCaches(false);
                httpCon.setReadTimeout(15000);

                DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
                wr.write(str.getBytes());

                wr.flush();
                wr.close();

                java.io.InputStream responseStream = httpCon.getInputStream();
                String line = "";
                String sresponse = "";

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                StringBuffer response = new StringBuffer();
                // A carriage return is appended after each line, so the joined reply ends with
                // one.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                reader.close();
                sresponse = response.toString();

                outputString = sresponse == "200" ? "1" : "0";

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Dismissed in finally and again in onPostExecute.
                progress.dismiss();
            }

            return outputString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result string is not read; the screen is refreshed through onResume.
            progress.dismiss();
            onResume();
        }
    }

    /**
     * Sends a broadcast text with its range value to the backend, then refreshes through onResume.
     */
    private class BCastMessage extends AsyncTask<String, Void, String> {

        String msg2bcast = "", msg_range = "";


        private BCastMessage(String msg, String range) {
            msg2bcast = msg;
            msg_range = range;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.broadcasting), true);
        }

        @Override
        protected String doInBackground(String... params) {

            // The message is escaped with JSONObject.quote; the range goes in as a quoted string.
            String str = "{\"adhoc_id\":\"" + getADHOCID(context) + "\",\"android_id\":\"" + android_id + "\",\"msg\":" + JSONObject.quote(msg2bcast) + ",\"range\":\"" + msg_range + "\"}";

            String outputString = "0";
            String url;

            url = "https://backend.example/adhoc/bcast18.php";

            try {

                URL url1 = new URL(url);
                HttpURLConnection httpCon = (HttpURLConnection) url1.openConnection();
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);
                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpCon.setRequestProperty("Content-Length", Integer.toString(str.getBytes().length));
                httpCon.setRequestProperty("Content-Language", "en-US");
                httpCon.setUseCaches(false);
                httpCon.setReadTimeout(15000);

                DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
                wr.write(str.getBytes());

                wr.flush();
                wr.close();

                java.io.InputStream responseStream = httpCon.getInputStream();
                String line = "";
                String sresponse = "";

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                StringBuffer response = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                reader.close();
                sresponse = response.toString();

                outputString = sresponse == "200" ? "1" : "0";

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                progress.dismiss();
            }

            return outputString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Refreshes whatever the outcome; the result is not read.
            progress.dismiss();
            onResume();
        }
    }

    /**
     * Asks the backend to drop one person or fixed point from this user's list, then refreshes.
     */
    private class RemoveConnection extends AsyncTask<String, Void, String> {

        String connection_number = "";


        private RemoveConnection(String number) {
            connection_number = number;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.removing), true);
        }

        @Override
        protected String doInBackground(String... params) {

            // Sent as user id, device id and target id joined by colons in the query string.
            String DataString = getADHOCID(context) + ":" + android_id + ":" + connection_number;
            String outputString = "0";
            final String url2send = "https://backend.example/adhoc/remove.php?data=" + DataString;

            try {

                int responseCode;
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL url = new URL(url2send);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Shorter timeouts than the list fetch: 3 s read, 3.5 s connect.
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(3500);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                responseCode = connection.getResponseCode();
                // "1" only for HTTP 200; the body is read and discarded.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    inputStream.close();
                    outputString = "1";
                }

            } catch (SocketTimeoutException e) {

                Log.e("adhoc_remove", "DATA SOCKET TIMEOUT");
            } catch (ConnectTimeoutException e) {
                Log.e("adhoc_remove", "DATA SENDING TIMEOUT");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("adhoc_remove", "IO Exception!!!");
                e.printStackTrace();
            } catch (Exception exception) {
                Log.e("adhoc_remove", "Exception!!!");
                exception.printStackTrace();
            } finally {
                progress.dismiss();
            }

            return outputString;
        }

        @Override
        protected void onPostExecute(String outputString) {
            progress.dismiss();
            // Refresh shows the list without the removed row once the server has dropped it.
            onResume();
        }
    }

    /**
     * Reads the current Firebase token and registers it with the backend off the UI thread, then
     * refreshes through onResume.
     */
    private class registerInBackground extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String msg;
            try {
                // The token may be null; sendRegistrationIdToBackend returns early in that case.
                FBregid = FirebaseInstanceId.getInstance().getToken();
                msg = "Device registered, registration ID=" + FBregid;
                Log.i(TAG, "REGID: Device registered");
                // Operation 1 registers; this also stores the token locally.
                sendRegistrationIdToBackend(1,FBregid);
            } finally {

                if (progress!=null) progress.dismiss();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {


            if (progress!=null) progress.dismiss();

            // The refresh re-runs checkWarnings, which sees the stored token if the call above got
            // one.
            onResume();
        }

        @Override
        protected void onPreExecute() {

            // Reuses a visible progress dialog; otherwise shows the registration message.
            if (progress!=null) {
                if(!progress.isShowing())
                    progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.registernotif), true);
            }else{
                progress = ProgressDialog.show(adhoc_main.this, "", getResources().getString(R.string.registernotif), true);
            }
        }
    }

}

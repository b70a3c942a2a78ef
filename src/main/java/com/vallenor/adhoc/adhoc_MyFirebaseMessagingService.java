/*
 * Receives Firebase push messages and parses the colon-separated "message" value by its leading
 * type code. Phone numbers carried in scrambled hex form are turned back into digits and, where
 * possible, contact names. Most message kinds are also kept as tagged lines in a string set in
 * shared preferences. onMessageReceived stores the static context first, because the contact
 * lookup and the stored-line count in sendNotification read it later. sendNotification then posts
 * one high-priority notification whose tap target, id and text depend on the mode chosen during
 * parsing: normal messages share one id and switch to a count summary once several lines are
 * stored, while update messages get ids of their own.
 */
package com.vallenor.adhoc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class adhoc_MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    private NotificationManager mNotificationManager;
    /**
     * Rebuilt on every sendNotification call; only the latest builder is kept.
     */
    NotificationCompat.Builder mBuilder=null;
    /**
     * Static and replaced with the application context at the start of each incoming message,
     * before anything reads it.
     */
    private static Context context;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Must come before the parsing below and before sendNotification, both of which use the
        // static context.
        context = getApplicationContext();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            // Messages whose data map has no "message" key are ignored entirely.
            if (data.get("message") != null){
                String msg = data.get("message");
                String msgout="";
                String name="";
                // The split is on every colon, so no field may contain one; index 0 is the type
                // code and the meaning of later indices depends on it, e.g. "1:0:hello" is type 1
                // with flag 0 and text "hello".
                String MessageParts[]=msg.split(":");
                // Dark blue unless the message type selects green
                int color = 0xFF000088;
                // 0 is a normal notification that opens the app, 1 an update whose tap opens the
                // store page, 2 an update showing server text; sendNotification treats 1 and 2
                // alike for id and counter.
                int nfmode = 0;
                // Type 0 carries a list: index 1 is the entry count n, then n flag and value pairs
                // at indices 2 and 3, 4 and 5, and so on, so the split must yield at least 2+2n
                // parts; "0:2:0:hi:1:E1F0" has two entries, the text "hi" and a scrambled number
                // that decodes to 15.
                if (MessageParts[0].equals("0")){
                    for (int i = 0; i < Integer.parseInt(MessageParts[1]) ; i++){
                        // Flag 0 means the value is display text that may hold HTML; concatenating
                        // the Spanned from Html.fromHtml into a String keeps only its text, while
                        // name keeps the raw value with any markup.
                        if (MessageParts[(2*(i+1))].equals("0")){
                            if (i == 0) {
                                // Display first normal message
                                msgout = getResources().getString(R.string.notif_0fix) + "\n" + Html.fromHtml(MessageParts[(2 * (i + 1) + 1)]);
                            } else {
                                msgout = msgout + "\n" + Html.fromHtml(MessageParts[(2 * (i + 1) + 1)]);
                            }
                            name = MessageParts[(2 * (i + 1) + 1)];
                        }else {
                            // Flag 1 means the value is a scrambled number, shown as the contact's
                            // name when the lookup finds one, otherwise as the digits with a
                            // leading plus; for any other flag nothing is appended, yet the store
                            // below still runs with name unchanged.
                            if (MessageParts[(2 * (i + 1))].equals("1")) {
                                String number = OffScrambleNumber(MessageParts[(2 * (i + 1) + 1)]);
                                name = getContactName(context, number);
                                if (name != null) {
                                    if (i == 0) {
                                        msgout = getResources().getString(R.string.notif_0) + "\n" + name;
                                    } else {
                                        msgout = msgout + "\n" + name;
                                    }
                                } else {
                                    if (i == 0) {
                                        msgout = getResources().getString(R.string.notif_0) + "\n+" + number;
                                    } else {
                                        msgout = msgout + "\n+" + number;
                                    }
                                    name = "+" + number;
                                }
                            }
                        }
                        // One stored line per list entry, written inside the loop; every type that
                        // stores uses the same tag layout
                        // <TIME:>millis</TIME><FROM:>title</FROM><MSG:>text</MSG>.
                        storeMessages(getApplicationContext(), "<TIME:>" + System.currentTimeMillis()+"</TIME><FROM:>"+getResources().getString(R.string.notif_0)+"</FROM><MSG:>"+name+"</MSG>");
                    }
                    // Set after the loop, so every type 0 notification is green.
                    color = 0xFF008800;
                } else {
                    // Types 1, 2 and 4 share one layout: index 1 is the flag (0 text, 1 scrambled
                    // number) and index 2 the value, and they differ only in their title string;
                    // any other flag leaves msgout and name empty and still stores a line.
                    if (MessageParts[0].equals("1")) {
                        if (MessageParts[1].equals("0")) {
                            msgout = getResources().getString(R.string.notif_1) + "\n" + MessageParts[2];
                            name = MessageParts[2];
                        } else {
                            if (MessageParts[1].equals("1")) {
                                // Display normal
                                String number = OffScrambleNumber(MessageParts[2]);
                                name = getContactName(context, number);
                                if (name != null) {
                                    msgout = getResources().getString(R.string.notif_1) + "\n" + name;
                                } else {
                                    msgout = getResources().getString(R.string.notif_1) + "\n+" + number;
                                    name = "+" + number;
                                }
                            }
                        }
                        storeMessages(getApplicationContext(), "<TIME:>" + System.currentTimeMillis()+"</TIME><FROM:>"+getResources().getString(R.string.notif_1)+"</FROM><MSG:>"+name+"</MSG>");
                    } else {
                        if (MessageParts[0].equals("2")) {
                            if (MessageParts[1].equals("0")) {
                                // Display normal
                                msgout = getResources().getString(R.string.notif_2) + "\n" + MessageParts[2];
                                name = MessageParts[2];
                            } else {
                                if (MessageParts[1].equals("1")) {
                                    // Display normal
                                    String number = OffScrambleNumber(MessageParts[2]);
                                    name = getContactName(context, number);
                                    if (name != null) {
                                        msgout = getResources().getString(R.string.notif_2) + "\n" + name;
                                    } else {
                                        msgout = getResources().getString(R.string.notif_2) + "\n+" + number;
                                        name = "+" + number;
                                    }
                                }
                            }
                            storeMessages(getApplicationContext(), "<TIME:>" + System.currentTimeMillis()+"</TIME><FROM:>"+getResources().getString(R.string.notif_2)+"</FROM><MSG:>"+name+"</MSG>");
                        } else {
                            // Type 3 is never stored; a <NVA> marker in index 1 selects the fixed
                            // text and the store link (mode 1), otherwise index 1 itself becomes
                            // the body (mode 2).
                            if (MessageParts[0].equals("3")) {
                                // Update of app
                                Log.i(TAG, "Extras: " + MessageParts[1]);
                                if (MessageParts[1].contains("<NVA>")) {
                                    msgout = getResources().getString(R.string.notif_3);
                                    nfmode = 1;
                                } else {
                                    msgout = MessageParts[1];
                                    nfmode = 2;
                                }
                            }else {
                                if (MessageParts[0].equals("4")) {
                                    if (MessageParts[1].equals("0")) {
                                        // Display normal
                                        msgout = getResources().getString(R.string.notif_4) + "\n" + MessageParts[2];
                                        name = MessageParts[2];
                                    } else {
                                        if (MessageParts[1].equals("1")) {
                                            // Display normal
                                            String number = OffScrambleNumber(MessageParts[2]);
                                            name = getContactName(context, number);
                                            if (name != null) {
                                                msgout = getResources().getString(R.string.notif_4) + "\n" + name;
                                            } else {
                                                msgout = getResources().getString(R.string.notif_4) + "\n+" + number;
                                                name = "+" + number;
                                            }
                                        }
                                    }
                                    storeMessages(getApplicationContext(), "<TIME:>" + System.currentTimeMillis()+"</TIME><FROM:>"+getResources().getString(R.string.notif_4)+"</FROM><MSG:>"+name+"</MSG>");
                                } else {
                                    // Type 5: index 1 carries an <INV0> or <INV1> marker choosing
                                    // the title and index 2 the scrambled sender number; if both
                                    // markers appear, the later check, <INV1>, wins.
                                    if (MessageParts[0].equals("5")) {
                                        String First_title = null;
                                        String number = OffScrambleNumber(MessageParts[2]);
                                        String contactName = getContactName(context, number);

                                        if (MessageParts[1].contains("<INV0>")) {
                                            First_title = getResources().getString(R.string.notif_50);
                                        }
                                        if (MessageParts[1].contains("<INV1>")) {
                                            First_title = getResources().getString(R.string.notif_51);
                                        }
                                        if (contactName != null) {
                                            name = contactName;
                                            msgout = First_title + "\n" + name;
                                        } else {
                                            name = "+" + number;
                                            msgout = First_title + "\n" + name;
                                        }
                                        storeMessages(getApplicationContext(), "<TIME:>" + System.currentTimeMillis()+"</TIME><FROM:>"+First_title+"</FROM><MSG:>"+name+"</MSG>");
                                    } else {
                                        // Type 6: index 1 is the broadcast text and index 2 the
                                        // sender's scrambled number; unlike the other types, the
                                        // stored line puts the sender in FROM and the text in MSG.
                                        if (MessageParts[0].equals("6")) {
                                            // Broadcast
                                            String number = OffScrambleNumber(MessageParts[2]);
                                            String contactName = getContactName(context, number);
                                            String bcastTitle = getResources().getString(R.string.bcast_notif);
                                            String bcastText = MessageParts[1];
                                            if (contactName != null){
                                                name = contactName;
                                                msgout = bcastTitle + " " + name + ":\n" + bcastText;
                                            } else {
                                                name = "+" + number;
                                                msgout = bcastTitle + " " + name + ":\n" + bcastText;
                                            }
                                            storeMessages(getApplicationContext(), "<TIME:>" + System.currentTimeMillis()+"</TIME><FROM:>"+name+"</FROM><MSG:>"+bcastText+"</MSG>");
                                        } else {
                                            // Unknown type codes still reach sendNotification,
                                            // with an empty body in green, and store nothing.
                                            msgout = "";
                                            color = 0xFF008800;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (msgout != null){
                    sendNotification(msgout,color,nfmode);
                }
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String messageBody, int nfcolor, int nfmode) {

        // The default tap opens adhoc_main; all pending intents here use request code 0, so
        // FLAG_UPDATE_CURRENT updates an existing matching one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, adhoc_main.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final String appName = getPackageName();
        int id = 1;

        // Mode 1 points the tap at the app's store page, using the market: scheme if some app
        // resolves it; a null from resolveActivity is turned into the exception so the web page
        // fallback is used.
        if (nfmode == 1) {
            try {
                Intent market = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appName));
                if (market.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
                pendingIntent = PendingIntent.getActivity(this, 0, market, PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (ActivityNotFoundException anfe) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + appName)), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        int size;
        // Normal messages show the total of stored lines, and because storeMessages commits
        // synchronously first, the count includes the current message: two older lines plus this
        // one give "(3) ..." with the tap hint, while a single line keeps the body as built.
        if ((nfmode != 1) && (nfmode != 2)){
            size = getMessagesSize(context);
            if (size > 1) {
                messageBody = "(" + size + ") " + getResources().getString(R.string.notifcations_new) + "\n" + getResources().getString(R.string.notifications_tap);
            }
        } else {
            size = 1;
        }

        // The channel id "Adhoc" must match the channel created below; on Android O and later the
        // channel's importance governs instead of the priority and defaults set here.
        mBuilder = new NotificationCompat.Builder(this,"Adhoc")
                .setSmallIcon(R.drawable.notifications)
                .setContentTitle("Adhoc")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setNumber(size)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setColor(nfcolor)
                .setPriority(Notification.PRIORITY_MAX);

        // Update notifications take their id from the last five digits of the current time in
        // milliseconds (0 to 99999), e.g. a time ending in 04321 gives 4321, so they usually stand
        // beside the id 1 notification that each new normal message replaces.
        if ((nfmode == 1) || (nfmode == 2)){
            Date dateNow = new Date();
            String sNumber = String.valueOf(dateNow.getTime());
            id = Integer.valueOf(sNumber.substring(sNumber.length()-5));
        }

        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating one whose id already exists does not add
        // a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("Adhoc", "Adhoc", NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        mBuilder.setContentIntent(pendingIntent);
        mNotifyMgr.notify(id, mBuilder.build());
    }

    /**
     * Scans running services for the fixed class name and returns true at the first match; on
     * newer Android versions getRunningServices lists only the caller's own services.
     */
    private boolean isMyServiceRunning() {
        final String SERVICE_NAME = "com.vallenor.adhoc.adhoc_location_timer";
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SERVICE_NAME.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one tagged line to the stored set; being a set, an identical line (same millisecond,
     * title and text) is kept only once.
     */
    private void storeMessages(Context context, String line) {
        SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> values = new LinkedHashSet<String>(getMessages(context));
        values.add(line);
        editor.putStringSet(adhoc_main.MESSAGES_ID, values);
        // commit writes synchronously, which lets the count in sendNotification see this line.
        editor.commit();
    }

    /**
     * Every message read and write goes through this private preference file named after
     * adhoc_main's simple class name, so renaming that class points at a different, empty file.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return super.getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty set rather than null when nothing is stored yet.
     */
    private Set<String> getMessages(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getStringSet(adhoc_main.MESSAGES_ID, new LinkedHashSet<String>());
    }

    /**
     * Reverses the input, reads it as two-digit hex values, subtracts 10·(i+1) from value i
     * counting from 0, then XORs every value but the last with the last and appends each result in
     * decimal; "E1F0" reverses to "0F1E", giving 15−10=5 and 30−20=10, so the key is 10 and 5 XOR
     * 10 = 15 yields "15".
     */
    private String OffScrambleNumber(String number) {
        ArrayList<String> buffernum = new ArrayList<>();
        int seed = 0;
        String decoded = "";
        int i = 0;
        int shave = 10;
        char sel0;
        char sel1;

        // Pairs are taken from the reversed string, so this step must come first.
        StringBuffer nbuff = new StringBuffer(number);
        number = nbuff.reverse().toString();

        i = 0;
        // The input must hold an even, non-zero number of hex digits: with an odd count the last
        // pair reads past the end, and with none there is no key element to read below.
        while (i < number.length()/2f) {
            sel0 = number.charAt(2*i);
            sel1 = number.charAt(1 + 2*i);
            String strs = "" + sel0 + sel1;
            int i0 = Integer.parseInt(strs, 16);
            buffernum.add(i, String.valueOf(i0 - (i + 1)*shave));
            i++;
        }
        // The last value is the key for all the others
        seed = Integer.parseInt(buffernum.get(buffernum.size()-1));
        i = 0;
        while (i < buffernum.size()-1) {
            // Each result is appended in decimal without padding, so one pair may add one digit or
            // several and the output length varies.
            decoded = decoded + (Integer.parseInt(buffernum.get(i)) ^ seed);
            i++;
        }
        return decoded;
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter and returns the first match's
     * display name, or null when there is no match or no cursor; the query needs the read-contacts
     * permission and throws a SecurityException without it.
     */
    public static String getContactName(Context context, String phoneNumber) {
        Log.i(TAG,"############# " + context + " " + phoneNumber);
        ContentResolver cr = context.getContentResolver();
        // Uri.encode keeps a leading plus or other symbols in the number from breaking the path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactName;
    }

    /**
     * Counts stored lines without copying them; the count feeds the "(n)" summary and the
     * notification number for normal messages.
     */
    private int getMessagesSize(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getStringSet(adhoc_main.MESSAGES_ID, new LinkedHashSet<String>()).size();
    }
}

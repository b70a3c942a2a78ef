/*
 * Robolectric tests of the main screen's connection list: each test seeds the backend and fake
 * contacts, launches adhoc_main, then reads rows back through the list adapter as
 * adhoc_SearchResults; one test also refreshes from the menu and checks that a new connection
 * appears.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainListTest extends AdhocTestBase {

    static final String DAVE_ID = "58a70766c52584e343233271a0";  // 306911111111

    /**
     * Takes the row model from the adapter rather than from inflated views, so the checks do not
     * depend on which rows are drawn.
     */
    private adhoc_SearchResults row(adhoc_main main, int position) {
        return (adhoc_SearchResults) ((ListView) main.findViewById(R.id.listView)).getAdapter().getItem(position);
    }

    private int mipmap(adhoc_main main, String name) {
        return main.getResources().getIdentifier(name, "mipmap", main.getPackageName());
    }

    @Test
    public void showsEachConnectionWithItsNameDistanceAgeAndMood() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.9900, 23.7300);
        // The last field is the mood word that getdist20.php decodes: 20 >> 2 gives mood 5 and 20
        // & 1 = 0 leaves Bob visible, which is why row 0 expects the m5 mipmap.
        call("getdist20.php?data=" + BOB_ID + ":" + BOB_ID + ":1:m:20");
        call("fregister.php?data=" + CAROL_ID + ":" + CAROL_ID);
        userAt(DAVE_ID, 37.98, 23.72);
        // Here 1 >> 2 gives mood 0 and 1 & 1 sets invisible, so Dave's row reads "invisible" with
        // mood 0.
        call("getdist20.php?data=" + DAVE_ID + ":" + DAVE_ID + ":1:m:1");
        for (String id : new String[]{BOB_ID, DAVE_ID}) connect(ME_ID, id);
        FakeContacts.PEOPLE.add(new String[]{"Bob", "+30 699 876 5432"});

        adhoc_main main = launch();

        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Two children means the ListView was also laid out, not only filled.
        assertEquals(2, list.getChildCount());
        assertEquals("Bob", row(main, 0).getName());
        assertEquals("723 m", row(main, 0).getdistance());
        assertTrue(row(main, 0).getlocage().matches("\\d+ seconds? ago"));
        assertEquals(mipmap(main, "m5"), row(main, 0).getmood());
        assertEquals("invisible", row(main, 1).getlocage());
        assertEquals(0, row(main, 1).getmood());
        View bob = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.item_name)).getText().toString());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.item_mood).getVisibility());

        // Carol was registered but never located, so after the refresh her row carries the waiting
        // texts. She is not in FakeContacts, so her number stands in for a name.
        connect(ME_ID, CAROL_ID);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        settle();

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("+441234567890", row(main, 2).getName());
        assertEquals("not yet known", row(main, 2).getdistance());
        assertEquals("<font color=blue>waiting for a location</font>", row(main, 2).getlocage());
    }

    @Test
    public void withNoConnectionsItShowsTheEmptyView() throws Exception {
        registered(ME_ID);

        adhoc_main main = launch();

        assertEquals(main.getString(R.string.emptyviewinfo), ((TextView) main.findViewById(R.id.emptyElement)).getText().toString());
    }
}

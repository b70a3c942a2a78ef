/*
 * Tests of adhoc_main's start: without a stored adhoc id it starts adhoc_register. With one, it
 * builds the side drawer and, when the server is stopped, shows the no-backend empty text.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AdhocTestBase {

    @Test
    public void withoutAdhocIdTheLauncherStartGoesToRegistration() {
        adhoc_main main = launch();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(adhoc_register.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAdhocIdItBuildsTheDrawerAndWithNoBackendShowsTheErrorView() throws Exception {
        registered(ME_ID);
        // Stopped before launch, so the backend cannot answer and the empty view carries
        // emptyviewinfo2 rather than the no-connections text emptyviewinfo.
        server.stop();

        adhoc_main main = launch();

        ListView drawer = main.findViewById(R.id.drawer_list);
        // The drawer has eleven entries; the first three checked are the app label with its
        // version, the mood entry and the user's own number.
        assertEquals(11, drawer.getAdapter().getCount());
        assertEquals("Adhoc (1.0)", ((adhoc_SearchResults) drawer.getAdapter().getItem(0)).getlabel1());
        adhoc_SearchResults mood = (adhoc_SearchResults) drawer.getAdapter().getItem(1);
        // The mood entry starts at the m0 mipmap.
        assertEquals(main.getResources().getIdentifier("m0", "mipmap", main.getPackageName()), mood.getmood());
        assertEquals("+" + ME, ((adhoc_SearchResults) drawer.getAdapter().getItem(2)).getlabel2());
        assertTrue(main.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
        assertEquals(main.getString(R.string.emptyviewinfo2), ((TextView) main.findViewById(R.id.emptyElement)).getText().toString());
    }
}

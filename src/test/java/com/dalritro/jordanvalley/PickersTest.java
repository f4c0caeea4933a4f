/*
 * Drives the app's list pickers for city, street and complaint subject under Robolectric. It
 * checks the names each picker shows, how the search box narrows and restores them, and what a tap
 * stores. A pick is expected in the shared preferences under the picker's field name, with the
 * row's id under that name plus "Id", and the picker is expected to finish. The city and street
 * pickers are reached from the report form, which needs a stored profile; the subject picker is
 * started directly with its field extra.
 */
package com.dalritro.jordanvalley;

import static com.dalritro.jordanvalley.FormsTest.loaded;
import static com.dalritro.jordanvalley.FormsTest.names;
import static com.dalritro.jordanvalley.FormsTest.pick;
import static com.dalritro.jordanvalley.FormsTest.prefs;
import static com.dalritro.jordanvalley.FormsTest.route;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

import standin.Services;

public class PickersTest extends AppTest {
    /**
     * Stores the profile fields and city 1 before the report screen starts, so it opens with them
     * already present.
     */
    private static Activity reportForm() throws Exception {
        prefs().edit().putString("fname", "Dana").putString("lname", "Levi").putString("phone", "0501234567").putInt("cityId", 1).commit();
        return start(route("report"));
    }

    /**
     * The "field" extra names the preference key the picker writes its choice to, as the
     * assertions show: "subjectSub" gives "subjectSub" and "subjectSubId".
     */
    private static Intent picker(Class<?> screen, String field) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("field", field);
    }

    @Test
    public void cityPickerFiltersAndStoresThePickForTheReport() throws Exception {
        Activity report = reportForm();
        // Tapping the city row only records the picker's intent in Robolectric, so it is taken
        // from the report's started intents and launched here.
        report.findViewById(R.id.mokedCity).performClick();
        Activity picker = start(shadowOf(report).getNextStartedActivity());
        ListView list = loaded(picker);
        assertEquals(asList("Argaman", "Mehola", "Shadmot Mehola", "Petzael"), names(list));
        SearchView search = picker.findViewById(R.id.search);
        // Filtering matches inside names, not only at their start: "Mehola" keeps both names that
        // contain it, in their original order.
        search.setQuery("Mehola", false);
        assertEquals(asList("Mehola", "Shadmot Mehola"), names(list));
        // An empty query brings back all four rows.
        search.setQuery("", false);
        assertEquals(4, names(list).size());
        // Picking from the filtered list checks that the stored id belongs to the tapped name,
        // even though its position differs from the one it has in the full list.
        search.setQuery("Mehola", false);
        pick(list, "Shadmot Mehola");
        // The picker started by the report writes under "city2", and the row's id under "city2Id".
        assertEquals("Shadmot Mehola", prefs().getString("city2", null));
        assertEquals(3, prefs().getInt("city2Id", 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void streetPickerLoadsTheStoredCitysStreets() throws Exception {
        Activity report = reportForm();
        // Argaman with id 1 is stored as the chosen city before the street row is tapped, and the
        // expected streets are that city's.
        prefs().edit().putString("city2", "Argaman").putInt("city2Id", 1).commit();
        report.findViewById(R.id.mokedStreet2).performClick();
        Activity picker = start(shadowOf(report).getNextStartedActivity());
        ListView list = loaded(picker);
        assertEquals(asList("HaDekel", "HaTmarim", "HaGefen"), names(list));
        SearchView search = picker.findViewById(R.id.search);
        // "Ge" matches inside "HaGefen" only.
        search.setQuery("Ge", false);
        assertEquals(asList("HaGefen"), names(list));
        search.setQuery("", false);
        assertEquals(3, names(list).size());
        search.setQuery("Tmarim", false);
        pick(list, "HaTmarim");
        assertEquals("HaTmarim", prefs().getString("mokedStreet2", null));
        // 102 is the id expected for HaTmarim.
        assertEquals(102, prefs().getInt("mokedStreet2Id", 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void subjectPickerFiltersAndStoresThePick() throws Exception {
        // Started without the report form, with the field given directly.
        Activity picker = start(picker(MokedSubjectSub.class, "subjectSub"));
        ListView list = loaded(picker);
        assertEquals(asList("Garbage collection", "Stray animals", "Garden waste"), names(list));
        SearchView search = picker.findViewById(R.id.search);
        search.setQuery("Gar", false);
        assertEquals(asList("Garbage collection", "Garden waste"), names(list));
        search.setQuery("", false);
        assertEquals(3, names(list).size());
        search.setQuery("Gar", false);
        pick(list, "Garden waste");
        assertEquals("Garden waste", prefs().getString("subjectSub", null));
        assertEquals(503, prefs().getInt("subjectSubId", 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void failedLoadsLeaveTheListsEmpty() throws Exception {
        Services.stop();
        CityActivity city = (CityActivity) start(picker(CityActivity.class, "city"));
        StreetActivity street = (StreetActivity) start(picker(StreetActivity.class, "mokedStreet2"));
        MokedSubjectSub subject = (MokedSubjectSub) start(picker(MokedSubjectSub.class, "subjectSub"));
        // The street picker shows its progress in loadingDialog, the other two in loadingView; the
        // wait ends only when all three have hidden it.
        waitFor(() -> city.loadingView.view.getVisibility() == View.GONE
                && street.loadingDialog.view.getVisibility() == View.GONE
                && subject.loadingView.view.getVisibility() == View.GONE);
        // A failed load leaves the list with no adapter at all rather than an empty one.
        assertNull(((ListView) city.findViewById(R.id.listView1)).getAdapter());
        assertNull(((ListView) street.findViewById(R.id.listView1)).getAdapter());
        assertNull(((ListView) subject.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void typingBeforeTheListsLoadIsLeftForTheLoad() throws Exception {
        // City id 2 makes the street picker load that city's streets; HaYarden and HaTmarim are
        // the ones expected to match "Ha".
        prefs().edit().putInt("city2Id", 2).commit();
        // Clears the static lists so each picker must load its data; a list left there by an
        // earlier test could fill the adapter at once and break the null check below.
        StreetActivity.streets = null;
        CityActivity.cities = null;
        MokedSubjectSub.subjects = null;
        // AsyncTask work goes to this paused executor and does not run until runAll, so each query
        // is typed while no list exists yet.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        List<ListView> lists = new ArrayList<>();
        for (Class<?> screen : asList(StreetActivity.class, CityActivity.class, MokedSubjectSub.class)) {
            Activity picker = start(picker(screen, "field"));
            ((SearchView) picker.findViewById(R.id.search)).setQuery("Ha", false);
            lists.add(picker.findViewById(R.id.listView1));
            // No adapter yet shows the load is still pending when the query is typed.
            assertNull(lists.get(lists.size() - 1).getAdapter());
        }
        // Runs the three queued loads; the wait then lets their results reach the lists.
        background.runAll();
        waitFor(() -> lists.stream().allMatch(list -> list.getAdapter() != null));
        // The street list applies the early query and shows only the matches of "Ha", while the
        // city and subject lists are expected with all their rows.
        assertEquals(asList("HaYarden", "HaTmarim"), names(lists.get(0)));
        assertEquals(4, names(lists.get(1)).size());
        assertEquals(3, names(lists.get(2)).size());
    }
}

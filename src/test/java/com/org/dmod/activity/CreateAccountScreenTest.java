/*
 * Robolectric tests drive CreateAccountScreen, started from the package's launcher intent, against
 * a WebServiceStub HTTP server on loopback. The app reaches that server because
 * RestfulServiceController rewrites request URLs while the dmod.service.url property is set. Each
 * test gets a fresh server and property in setUp and seeds the mobile number and user id under the
 * keys PrefManager reads. It then types, picks cities from the autocomplete popup and submits
 * through the helpers below. The requests run off the main thread, and with ThreadedFilter so does
 * city filtering, so results are waited for with await, which alternates main-looper time with
 * real sleeps.
 */
package com.org.dmod.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import com.org.dmod.R;
import com.org.dmod.stubs.WebServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreateAccountScreenTest.ThreadedFilter.class)
public class CreateAccountScreenTest {
    /** Lets Filter run on its own thread, as on a device, not synchronously as Robolectric's does. */
    @Implements(Filter.class)
    public static class ThreadedFilter {
    }

    /**
     * Each test gets a new server on a new port, so saved accounts never carry over between tests.
     */
    private WebServiceStub service;
    /**
     * This is the same "dmod" preferences file that PrefManager opens, used both to seed values
     * and to read what the screen stored.
     */
    private SharedPreferences prefs;
    private CreateAccountScreen activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getBaseUrl then reports.
        service = new WebServiceStub(0);
        // RestfulServiceController reads this property on every request, so requests to its fixed
        // service URL reach this server from the first request on.
        System.setProperty("dmod.service.url", service.getBaseUrl());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dmod", Context.MODE_PRIVATE);
        // commit() writes synchronously, so both values are stored before the activity is built
        // below.
        prefs.edit().putString("mobile_number", "9876543210").putString("user_id", "42").commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.org.dmod");
        // Confirms that the manifest's launcher activity is the screen under test, so the tests
        // start where the app starts.
        assertEquals(CreateAccountScreen.class.getName(), launch.getComponent().getClassName());
        // Window focus is needed because AutoCompleteTextView shows its dropdown only when it has
        // both view focus and window focus.
        activity = Robolectric.buildActivity(CreateAccountScreen.class, launch).setup().windowFocusChanged(true).get();
        // Makes the window visible to the app, as the window manager does, so that dropdowns show.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    @After
    public void tearDown() {
        service.stop();
        // Without clearing the property, later tests would still send requests to this stopped
        // server's address.
        System.clearProperty("dmod.service.url");
    }

    @Test
    public void opensWithItsForm() {
        Spinner gender = activity.findViewById(R.id.create_account_gender);
        assertEquals(2, gender.getCount());
        assertEquals("Male", gender.getItemAtPosition(0));
        assertEquals("Female", gender.getItemAtPosition(1));
        assertFalse(activity.getActionBar().isShowing());
        // onCreateOptionsMenu is called directly to inflate into a RoboMenu, whose items can then
        // be looked up by id.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
    }

    @Test
    public void formIsCheckedInOrderBeforeAnythingIsSent() {
        // Each submit reports only the first failing check, so fields are filled one at a time to
        // walk the order: name, email, age, city.
        submitExpecting("Please provide valid full name");
        type(R.id.create_account_name, "Asha Rao");
        submitExpecting("Please provide valid email");
        // An address with no dot in its domain is still refused.
        type(R.id.create_account_email, "asha@example");
        submitExpecting("Please provide valid email");
        type(R.id.create_account_email, "asha@example.com");
        submitExpecting("Please provide valid age");
        type(R.id.create_account_age, "30");
        submitExpecting("Please provide valid city");
        // Typed city text alone is refused; the city counts only once it is picked from the
        // suggestions.
        type(R.id.create_account_city, "Pune");
        submitExpecting("Please provide valid city");
        // No dialog has opened, not even the progress one, so nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());

        // With the saved mobile number gone, even a complete form opens no dialog.
        prefs.edit().remove("mobile_number").commit();
        pickFirstCity("pune");
        submit();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void citySuggestionsComeFromTheService() {
        AutoCompleteTextView city = activity.findViewById(R.id.create_account_city);
        city.requestFocus();
        city.setText("mumbai");
        await(city::isPopupShowing);
        // Only Mumbai and Navi Mumbai contain "mumbai", and they appear in the order of the
        // server's list.
        assertEquals(2, city.getAdapter().getCount());
        assertEquals("Mumbai", city.getAdapter().getItem(0));
        assertEquals("Navi Mumbai", city.getAdapter().getItem(1));
        // Committing the completion at position 1 fills in the second suggestion.
        city.onCommitCompletion(new CompletionInfo(1, 1, null));
        assertEquals("Navi Mumbai", city.getText().toString());

        // The filter's own results are the reply to its text, not an earlier one.
        int[] found = {-1};
        ((Filterable) city.getAdapter()).getFilter().filter("atlantis", count -> found[0] = count);
        // found starts at -1, so await holds until the listener has received a count, which may be
        // 0.
        await(() -> found[0] >= 0);
        // No city contains "atlantis", so the server answers with an empty object and the adapter
        // holds a single placeholder item.
        assertEquals(1, found[0]);
        assertEquals("No matching result found", city.getAdapter().getItem(0));
    }

    @Test
    public void validFormCreatesTheAccount() throws Exception {
        fillForm();
        ((Spinner) activity.findViewById(R.id.create_account_gender)).setSelection(1);
        // Only Pune contains "pune", so its id 8 is what the saved account holds as its city.
        pickFirstCity("pune");
        submit();
        // A dialog is already showing when submit returns, before awaitAnswer waits for the dialog
        // that the reply opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = awaitAnswer(ShadowDialog.getLatestDialog());
        assertEquals("Account created successfully.",
                ((TextView) dialog.findViewById(R.id.generic_success_message)).getText().toString());

        // The account is saved under the mobile number seeded in setUp and carries the seeded user
        // id; spinner position 1, Female, is sent as "f".
        JSONObject account = service.getAccounts().get("9876543210");
        assertEquals("42", account.getString("id"));
        assertEquals("Asha Rao", account.getString("name"));
        assertEquals("asha@example.com", account.getString("email"));
        assertEquals("30", account.getString("age"));
        assertEquals("f", account.getString("gender"));
        assertEquals("8", account.getString("city"));

        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // idle runs the main-thread work that the click posts, before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The positive button also stores the sign-in flag as the string "true".
        assertEquals("true", prefs.getString("sign_in_flag", null));
    }

    @Test
    public void refusedOrUnreachableServiceEndsInTheErrorDialog() throws Exception {
        // An existing account under another mobile number with the same email makes the service
        // refuse the new account as already registered.
        service.getAccounts().put("9000000000",
                new JSONObject().put("mobile", "9000000000").put("email", "asha@example.com"));
        fillForm();
        pickFirstCity("pune");
        submit();
        // Passing null as previous accepts the first dialog that is not a progress dialog.
        AlertDialog refused = awaitAnswer(null);
        // The refusal saved nothing, so only the seeded account is there.
        assertEquals(1, service.getAccounts().size());

        // With the server stopped, whatever the positive button sets off can't reach it, and a new
        // error dialog, distinct from refused, must appear.
        service.stop();
        refused.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog unreachable = awaitAnswer(refused);
        // The negative button closes the error dialog.
        unreachable.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unreachable.isShowing());
    }

    /**
     * This also works on the city field, but text typed there doesn't count as a picked city.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every field except the city, which each test picks through the suggestions.
     */
    private void fillForm() {
        type(R.id.create_account_name, "Asha Rao");
        type(R.id.create_account_email, "asha@example.com");
        type(R.id.create_account_age, "30");
    }

    /**
     * Focus is needed for the dropdown to show, and the popup must be showing before position 0,
     * the first city in the server's list order, can be committed.
     */
    private void pickFirstCity(String keyword) {
        AutoCompleteTextView city = activity.findViewById(R.id.create_account_city);
        city.requestFocus();
        city.setText(keyword);
        await(city::isPopupShowing);
        city.onCommitCompletion(new CompletionInfo(0, 0, null));
    }

    private void submit() {
        activity.findViewById(R.id.create_account_submit).performClick();
    }

    /**
     * Robolectric's latest toast is read, so a submit that shows no new toast would still see the
     * earlier text.
     */
    private void submitExpecting(String toast) {
        submit();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the dialog that the service's answer opens after the previous one. */
    private AlertDialog awaitAnswer(Dialog previous) {
        // The progress dialog is excluded because it may be the latest dialog while the request is
        // out; comparing against previous keeps an older answer from counting.
        await(() -> ShadowDialog.getLatestDialog() != previous
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Tries up to 200 rounds. Each round advances the main looper by 50 ms and sleeps 50 ms so the
     * network and filter threads can run, for about 10 s of real time at most.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The final check fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }
}

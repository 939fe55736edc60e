/*
 * Drives the address editor and profile fragments inside XtraHostActivity against the XtraStandIn
 * server, signed in and with the customer's details loaded before each test. The host records what
 * the toolkit tells it as strings in host.events. Requests finish asynchronously, so the tests
 * wait on those events through XtraStandIn.await. Saved data is checked through UserDetailsHelper,
 * the store the screens update, and dialogs are read through ShadowDialog.
 */
package be.garmevik.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import be.garmevik.toolkit.model.adapters.PostalCodeAdapter;
import be.garmevik.toolkit.model.beans.CountryDetails;
import be.garmevik.toolkit.model.beans.PostCodeDetails;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.Address;
import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.util.UserDetailsHelper;
import be.garmevik.toolkit.views.AddressEditFragment;
import be.garmevik.xtra.android.integration.toolkit.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The address and profile screens under Robolectric, on the stand-in's data for the signed-in
 * customer (a Belgian address: Veldstraat 12, 9000 Gent).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressEditFragmentTest {

    /**
     * System property that Robolectric reads to choose a spinner's real selection behaviour over
     * its shadow one.
     */
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    private XtraHostActivity host;

    @BeforeClass
    public static void realSpinnerSelection() {
        // A spinner tells its listener of a selection as a device does, once it changes: the
        // screen selects the selected position again from its listener.
        System.setProperty(REAL_SPINNER_SELECTION, "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        // Cleared so that test classes run later in the same JVM get the default shadow spinners
        // again.
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    /** A stand-in of its own for each test, as the screens change the stored customer. */
    @Before
    public void signIn() throws Exception {
        // The server runs and the toolkit targets it before initSdk. Sign-in comes before the
        // details request, so the customer is stored before any fragment opens.
        XtraStandIn.start();
        XtraStandIn.pointToolkitAtStandIn();
        host = Robolectric.buildActivity(XtraHostActivity.class).setup().get();
        IntegrationUtility.getInstance().initSdk(host, "xtraapp", "nl", 1, false);
        XtraStandIn.signIn(host, "an.peeters@example.com");
        XtraStandIn.requestUserDetails(host);
    }

    @After
    public void stopStandIn() {
        // Stops this test's server so the next test starts with a new one.
        XtraStandIn.server.stop();
    }

    private AddressEditFragment openAddressEditor() throws Exception {
        AddressEditFragment fragment = AddressEditFragment.newInstance("nl", "edit", host);
        // commitNow attaches the fragment at once, but the form is used only after the host has
        // logged the toggle of R.id.edit_address.
        host.getSupportFragmentManager().beginTransaction().add(XtraHostActivity.CONTAINER, fragment).commitNow();
        XtraStandIn.await(() -> host.events.contains("toggle " + R.id.edit_address));
        return fragment;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(AddressEditFragment fragment, int id) {
        return (T) fragment.getView().findViewById(id);
    }

    private String latestDialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A dialog without a message view gives an empty string, so assertions compare text
        // instead of failing on null.
        return message == null ? "" : message.getText().toString();
    }

    private Address storedAddress() {
        // Reads back what a successful save writes: the customer address in UserDetailsHelper.
        return UserDetailsHelper.getInstance().getUserDetails(host).getCustomer().getAddress();
    }

    @Test
    public void countriesAreShownWithTheStoredAddress() throws Exception {
        AddressEditFragment fragment = openAddressEditor();

        Spinner countries = view(fragment, R.id.spCountries);
        // Five countries come from the server, and the spinner starts on the stored country.
        assertEquals(5, countries.getCount());
        assertEquals("België", ((CountryDetails) countries.getSelectedItem()).getName());
        // Exactly two events, in order: "all 4" and then the editor's toggle.
        assertEquals("[all 4, toggle " + R.id.edit_address + "]", host.events.toString());
        assertEquals("9000", this.<TextView>view(fragment, R.id.postcode_edittext).getText().toString());
        assertEquals("Veldstraat", this.<TextView>view(fragment, R.id.street_edittext).getText().toString());
    }

    @Test
    public void saveStoresTheNewAddress() throws Exception {
        AddressEditFragment fragment = openAddressEditor();
        this.<EditText>view(fragment, R.id.postcode_edittext).setText("1000");
        this.<EditText>view(fragment, R.id.town_edittext).setText("Brussel");
        this.<EditText>view(fragment, R.id.street_edittext).setText("Grote Markt");
        this.<EditText>view(fragment, R.id.house_address_edittext).setText("5");

        view(fragment, R.id.saveBtn).performClick();
        // Saving is asynchronous, and "all 0" in the events marks its end. After it, the stored
        // address holds every typed field and the country code BE.
        XtraStandIn.await(() -> host.events.contains("all 0"));

        Address address = storedAddress();
        assertEquals("Grote Markt 5, 1000 Brussel, BE", address.getStreetName() + " " + address.getHouseNr() + ", "
                + address.getPostalCode() + " " + address.getLocationName() + ", " + address.getCountryCode());
    }

    @Test
    public void anEmptyFieldIsRefusedAndAValidationFaultShown() throws Exception {
        AddressEditFragment fragment = openAddressEditor();
        this.<EditText>view(fragment, R.id.street_edittext).setText("");

        view(fragment, R.id.saveBtn).performClick();
        // An empty street is caught by the form itself, so the alert_allfields dialog is there at
        // once, with no wait.
        assertEquals(host.getString(R.string.alert_allfields), latestDialogMessage());

        ShadowDialog.getLatestDialog().dismiss();
        this.<EditText>view(fragment, R.id.street_edittext).setText("Korenmarkt");
        // A single space is not empty to the form's check, so the request is sent and the reply's
        // field fault is shown as "field: reason" followed by a newline.
        this.<EditText>view(fragment, R.id.house_address_edittext).setText(" ");
        view(fragment, R.id.saveBtn).performClick();
        XtraStandIn.await(() -> latestDialogMessage().startsWith("houseNr"));

        assertEquals("houseNr: required\n", latestDialogMessage());
        // The refused save leaves the stored street unchanged.
        assertEquals("Veldstraat", storedAddress().getStreetName());
    }

    @Test
    public void postcodeAndStreetSuggestionsFollowTheTypedText() throws Exception {
        AddressEditFragment fragment = openAddressEditor();
        PostalCodeAdapter postcodes = (PostalCodeAdapter) this.<AutoCompleteTextView>view(fragment, R.id.postcode_edittext).getAdapter();

        // Filter.filter runs off the main thread, so the test waits for results before reading
        // them. The typed text matches town names, here giving two postcodes of one town, in
        // order.
        postcodes.getFilter().filter("antw");
        XtraStandIn.await(() -> postcodes.getCount() > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < postcodes.getCount(); i++) {
            PostCodeDetails details = (PostCodeDetails) postcodes.getItem(i);
            found.add(details.getPostcode() + " " + details.getName());
        }
        assertEquals("[2000 Antwerpen, 2018 Antwerpen]", found.toString());

        // With its last argument true, the adapter suggests street names within the given postcode
        // and town, as plain strings.
        PostalCodeAdapter streets = new PostalCodeAdapter(host, "nl", "9000", "Gent", true);
        streets.getFilter().filter("markt");
        XtraStandIn.await(() -> streets.getCount() > 0);
        assertEquals("Korenmarkt", streets.getItem(0));
        assertEquals("Vrijdagmarkt", streets.getItem(1));
    }

    @Test
    public void aRefusedRefreshTellsTheHostToLogOut() throws Exception {
        // These are tokens the server refuses. Once the editor opens, the host is told to log out
        // with RefreshTokenExpired and the stored refresh token is emptied.
        TokenHelper.getInstance().saveTokens(host, "at-expired", "rt-unknown");

        host.getSupportFragmentManager().beginTransaction()
                .add(XtraHostActivity.CONTAINER, AddressEditFragment.newInstance("nl", "edit", host)).commitNow();
        XtraStandIn.await(() -> host.events.contains("logout RefreshTokenExpired"));

        assertEquals("", TokenHelper.getInstance().getRefreshToken(host));
    }

    @Test
    public void profileDetailsShowTheProfilePostUpdatesAndHostTheAddressEditor() throws Exception {
        ProfileDetailsFragment profile = new ProfileDetailsFragment();
        // When attached, the profile fragment fills its fields from the stored customer.
        host.getSupportFragmentManager().beginTransaction().add(XtraHostActivity.CONTAINER, profile).commitNow();
        EditText firstName = profile.getView().findViewById(R.id.profile_first_name);
        TextView address = profile.getView().findViewById(R.id.profile_address);
        assertEquals("An", firstName.getText().toString());
        // The address line joins street and number, then postcode and town, then the country name.
        assertEquals("Veldstraat 12, 9000 Gent, België", address.getText().toString());

        firstName.setText("Anna");
        profile.getView().findViewById(R.id.profile_save).performClick();
        // The profile save sends the edited first name, and the stored customer shows it once the
        // reply arrives.
        XtraStandIn.await(() -> "Anna".equals(UserDetailsHelper.getInstance().getUserDetails(host).getCustomer().getFirstName()));

        profile.getView().findViewById(R.id.profile_change_address).performClick();
        XtraStandIn.await(() -> host.events.contains("toggle " + R.id.edit_address));
        // The editor opens as a child fragment in the profile's edit_address container, not in the
        // host container.
        AddressEditFragment editor = (AddressEditFragment) profile.getChildFragmentManager().findFragmentById(R.id.edit_address);
        this.<EditText>view(editor, R.id.house_address_edittext).setText("14");
        view(editor, R.id.saveBtn).performClick();
        XtraStandIn.await(() -> host.events.contains("all 0"));

        // After the editor's save, the address TextView read earlier is updated in place, and the
        // earlier first-name change is kept.
        assertEquals("Veldstraat 14, 9000 Gent, België", address.getText().toString());
        assertEquals("Anna", UserDetailsHelper.getInstance().getUserDetails(host).getCustomer().getFirstName());
    }
}

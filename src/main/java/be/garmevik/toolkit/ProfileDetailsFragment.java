/*
 * Shows and edits the customer's profile on one screen. When the view is created it fills the
 * fields from the profile kept by UserDetailsHelper; when the device is online it also asks the
 * presenters for a fresh profile and the phone prefixes, whose answers come back through showPosts
 * and updateContacts. Saving writes the screen's values into the shown profile's customer and
 * posts it with a list of changed fields, and updateUser then shows either the validation faults
 * or the saved profile. The address is edited in an AddressEditFragment child, and a host activity
 * implementing VisibilityChanges gets that editor's calls and the logout on error code 23.
 */
package be.garmevik.toolkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import be.garmevik.toolkit.model.beans.CountriesList;
import be.garmevik.toolkit.model.beans.ProfileUpdatePostClass;
import be.garmevik.toolkit.model.component.DaggerNetComponent;
import be.garmevik.toolkit.model.component.DaggerProfileFragmentComponent;
import be.garmevik.toolkit.model.module.AppModule;
import be.garmevik.toolkit.model.module.CountriesListModule;
import be.garmevik.toolkit.model.module.NetModule;
import be.garmevik.toolkit.model.module.ProfileScreenModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule;
import be.garmevik.toolkit.presenter.CountriesListPresenter;
import be.garmevik.toolkit.presenter.ProfileScreenPresenter;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter;
import be.garmevik.toolkit.util.CommonComponents;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.Address;
import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.Customer;
import be.garmevik.toolkit.util.Objects.Phones;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.util.UserDetailsHelper;
import be.garmevik.toolkit.views.AddressEditFragment;
import be.garmevik.toolkit.views.UserAlerts;
import be.garmevik.toolkit.views.contracts.CountryListContract;
import be.garmevik.toolkit.views.contracts.ProfileScreenContract;
import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;
import be.garmevik.xtra.android.integration.toolkit.R;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The customer's profile: salutation, names, e-mail, phone and address. It shows the stored
 * profile, refreshes it from the data service, posts the changes of the first five, and edits the
 * address in an AddressEditFragment child. A host activity that implements
 * AddressEditFragment.VisibilityChanges hears the address editor's calls.
 */
public class ProfileDetailsFragment extends Fragment implements ProfileScreenContract.View, CountryListContract.View, ProfileUpdateContract.View {

    /**
     * Passed to AddressEditFragment.newInstance as this screen's name.
     */
    private static final String PARENT_NAME = "profledetails";

    /**
     * The three presenters are filled by the inject call at the end of onCreate, so they are
     * usable from onCreateView on.
     */
    @Inject
    ProfileScreenPresenter profilePresenter;

    @Inject
    CountriesListPresenter countriesListPresenter;

    @Inject
    ProfileUpdatePresenter profileUpdatePresenter;

    /**
     * language and client are read once in onCreate and sent with every request the fragment
     * makes.
     */
    private String language;
    private String client;
    /**
     * The profile shown last; it stays null until a profile with a customer arrives, and while it
     * is null saveProfile and showPhone do nothing.
     */
    private UserProfile profile;
    private Spinner titleSpinner;
    private Spinner prefixSpinner;
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private EditText phoneText;
    private TextView addressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = IntegrationUtility.getInstance().getLanguage(getContext());
        client = IntegrationUtility.getInstance().getClient(getContext());
        // The network component built here gives the three modules their Retrofit, and each module
        // is handed this fragment as the view that receives its results.
        DaggerProfileFragmentComponent.builder()
                .netComponent(DaggerNetComponent.builder()
                        .appModule(new AppModule(getActivity().getApplication()))
                        .netModule(new NetModule(IntegrationUtility.getInstance().getBaseUrl(getContext()), getActivity().getApplication(), new IntegrationUtility.ResultListener() {
                            @Override
                            public void onError(int errorCode) {
                                IntegrationUtility.Logc("Error recived while refresh " + errorCode);
                                // Only code 23, and only when the host implements
                                // VisibilityChanges, leads to a logout with the reason
                                // RefreshTokenExpired; every other code is only logged.
                                if (errorCode == 23 && host() != null) {
                                    host().logout("RefreshTokenExpired");
                                }
                            }
                        }))
                        .build())
                .profileScreenModule(new ProfileScreenModule(this))
                .countriesListModule(new CountriesListModule(this))
                .profileUpdateModule(new ProfileUpdateModule(this))
                .build().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.xtra_profile_details, container, false);
        titleSpinner = v.findViewById(R.id.profile_title);
        // Position 0 is Mr and position 1 is Ms; updateProfileUIElements selects by this order and
        // saveProfile posts the selected string as the title.
        titleSpinner.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_items,
                new String[]{CommonComponents.SALUTATION_MR, CommonComponents.SALUTATION_MS}));
        prefixSpinner = v.findViewById(R.id.profile_phone_prefix);
        firstNameText = v.findViewById(R.id.profile_first_name);
        lastNameText = v.findViewById(R.id.profile_last_name);
        emailText = v.findViewById(R.id.profile_email);
        phoneText = v.findViewById(R.id.profile_phone_number);
        addressText = v.findViewById(R.id.profile_address);
        // The container is made visible before the editor fragment is put in it, and each click
        // replaces any editor already there.
        final View addressEditor = v.findViewById(R.id.edit_address);
        v.findViewById(R.id.profile_change_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressEditor.setVisibility(View.VISIBLE);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.edit_address, AddressEditFragment.newInstance(language, PARENT_NAME, host()))
                        .commit();
            }
        });
        v.findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
        // The stored profile is shown first, so the screen is filled even offline; the prefix
        // spinner has no adapter yet, so its count is 0 and the full phone number is shown until
        // updateContacts splits it.
        updateProfileUIElements(UserDetailsHelper.getInstance().getUserDetails(getContext()));
        // Without a network the fresh profile and the prefixes are not requested, and they are not
        // requested later either.
        if (IntegrationUtility.getInstance().isConnectedToNetwork(getContext())) {
            profilePresenter.loadUserProfileDetails(language, client);
            countriesListPresenter.loadCountryCodes(language, client);
        }
        return v;
    }

    /**
     * Gives null when the activity does not implement VisibilityChanges, so callers must check for
     * null; the address editor is handed the same value.
     */
    private AddressEditFragment.VisibilityChanges host() {
        return getActivity() instanceof AddressEditFragment.VisibilityChanges ? (AddressEditFragment.VisibilityChanges) getActivity() : null;
    }

    /**
     * Shows the profile's fields; AddressEditFragment calls it with the profile its save returned.
     */
    public void updateProfileUIElements(UserProfile userProfile) {
        // A null profile or one without a customer leaves the fields and the profile field as they
        // are.
        if (userProfile == null || userProfile.getCustomer() == null) {
            return;
        }
        // The field is set before showPhone, which reads the phone from it rather than from the
        // argument.
        profile = userProfile;
        Customer customer = userProfile.getCustomer();
        titleSpinner.setSelection(CommonComponents.SALUTATION_MS.equalsIgnoreCase(customer.getTitle()) ? 1 : 0);
        firstNameText.setText(customer.getFirstName());
        lastNameText.setText(customer.getLastName());
        emailText.setText(customer.getEmail());
        showPhone();
        Address address = customer.getAddress();
        // The address line is written only when the street name is not empty; a street Kerkstraat,
        // house 5, empty box, postcode 9000, town Gent and country Belgium gives "Kerkstraat 5,
        // 9000 Gent, Belgium".
        if (address != null && !address.getStreetName().isEmpty()) {
            addressText.setText(address.getStreetName() + " " + address.getHouseNr() + (address.getBox().isEmpty() ? "" : " " + address.getBox())
                    + ", " + address.getPostalCode() + " " + address.getLocationName() + ", " + address.getCountryName());
        }
    }

    /**
     * Splits the first phone number into a known prefix and the rest.
     */
    private void showPhone() {
        if (profile == null || profile.getCustomer().getPhones() == null || profile.getCustomer().getPhones().isEmpty()) {
            return;
        }
        // Only the first phone of the list is shown.
        String number = profile.getCustomer().getPhones().get(0).getNumber();
        phoneText.setText(number);
        // The loop does not stop at a match, so when several prefixes match, the last one in the
        // spinner wins: with prefixes 3 and 32 and the number +32471000000, the spinner ends on 32
        // and the field shows 471000000. When no prefix matches, the whole number stays in the
        // field.
        for (int i = 0; i < prefixSpinner.getCount(); i++) {
            String prefix = "+" + prefixSpinner.getItemAtPosition(i);
            if (number.startsWith(prefix)) {
                prefixSpinner.setSelection(i);
                phoneText.setText(number.substring(prefix.length()));
            }
        }
    }

    /**
     * Posts salutation and names, and the phone and e-mail as far as they changed.
     */
    private void saveProfile() {
        if (profile == null) {
            return;
        }
        if (!IntegrationUtility.getInstance().isConnectedToNetwork(getContext())) {
            UserAlerts.showAlertDialog(getContext(), getString(R.string.alert_nonetwork));
            return;
        }
        Customer customer = profile.getCustomer();
        // The screen's values are written into the shown profile's customer before posting.
        customer.setTitle((String) titleSpinner.getSelectedItem());
        customer.setFirstName(firstNameText.getText().toString());
        customer.setLastName(lastNameText.getText().toString());
        // This is worked out before setEmail, because after it the two values are always equal.
        boolean emailChanged = !emailText.getText().toString().equals(customer.getEmail());
        customer.setEmail(emailText.getText().toString());
        boolean phoneChanged = false;
        // With no prefix selected or an empty field, the phone is left as it is and counts as
        // unchanged.
        if (prefixSpinner.getSelectedItem() != null && phoneText.length() > 0) {
            String typed = phoneText.getText().toString();
            // Typed text that starts with + is taken whole; otherwise the prefix goes in front, so
            // prefix 32 and the text 470123456 give +32470123456.
            String number = typed.startsWith("+") ? typed : "+" + prefixSpinner.getSelectedItem() + typed;
            // A customer without phones gets a list holding one empty Phones entry, so that index
            // 0 below exists.
            if (customer.getPhones() == null) {
                customer.setPhones(new ArrayList<Phones>());
            }
            if (customer.getPhones().isEmpty()) {
                customer.getPhones().add(new Phones());
            }
            phoneChanged = !number.equals(customer.getPhones().get(0).getNumber());
            customer.getPhones().get(0).setNumber(number);
        }
        // The salutation fields are always sent; at most one more entry is added, and when both
        // phone and e-mail changed it is the single constant that covers both.
        String fields = CommonComponents.PROFILE_SALUTATION_FIELDS_UPDATE;
        if (phoneChanged && emailChanged) {
            fields += "," + CommonComponents.PROFILE_PHONE_LOGIN_EMAIL_UPDATE;
        } else if (phoneChanged) {
            fields += "," + CommonComponents.PROFILE_PHONE_NUMBER_UPDATE;
        } else if (emailChanged) {
            fields += "," + CommonComponents.PROFILE_LOGIN_EMAIL_UPDATE;
        }
        profileUpdatePresenter.updateProfile(language, new ProfileUpdatePostClass(new Client(client), customer, fields));
    }

    @Override
    public void showPosts(UserProfile userProfile) {
        // The posted or loaded profile is stored as well as shown.
        UserDetailsHelper.getInstance().preserveProfile(getContext(), CommonComponents.USERPROFILE, userProfile);
        updateProfileUIElements(userProfile);
    }

    @Override
    public void update(CountriesList countriesList) {
        //NO UI: the countries belong to the address editor
    }

    @Override
    public void updateContacts(ArrayList<Integer> countryCodelist) {
        // The prefixes replace the spinner's adapter, and showPhone runs again so the stored
        // number is split against them.
        prefixSpinner.setAdapter(new ArrayAdapter<Integer>(getContext(), R.layout.custom_spinner_items, countryCodelist));
        showPhone();
    }

    @Override
    public void updateUser(UserProfile userProfile) {
        // A VALIDATION_FAULTS message, in any letter case, shows the faults and leaves the screen
        // and the stored profile unchanged.
        if (userProfile.getMsg() != null && userProfile.getMsg().equalsIgnoreCase("VALIDATION_FAULTS")) {
            UserAlerts.showValidatioAlert(getContext(), userProfile.getVal());
        } else {
            showPosts(userProfile);
        }
    }

    @Override
    public void showComplete() {
    }

    @Override
    public void showError(String errorMessage) {
        UserAlerts.showAlertDialog(getContext(), errorMessage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each presenter's subscription ends with the view; a new onCreateView starts the loads
        // again.
        profilePresenter.unsubscribeProfile();
        countriesListPresenter.unsubscribe();
        profileUpdatePresenter.unsubcribeProfileSubcriptions();
    }
}

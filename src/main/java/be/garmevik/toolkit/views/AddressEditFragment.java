/*
 * Lets the user edit the customer's postal address and send it to the server, with Belgian postal
 * code, town and street suggestions. onCreate settles the language and injects three presenters,
 * each with this fragment as its view. onCreateView asks for the country list, and update() then
 * fills the spinner and the fields. The save button checks the fields and posts an address update,
 * and its reply is stored locally and passed to the host through VisibilityChanges. selectedReq
 * records the last request sent, so refresh() can send it again once new tokens are saved.
 */
package be.garmevik.toolkit.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import be.garmevik.toolkit.ProfileDetailsFragment;
import be.garmevik.toolkit.model.adapters.CountryListAdapter;
import be.garmevik.toolkit.model.adapters.PostalCodeAdapter;
import be.garmevik.toolkit.model.beans.Addressupdate;
import be.garmevik.toolkit.model.beans.CountriesList;
import be.garmevik.toolkit.model.beans.CountryDetails;
import be.garmevik.toolkit.model.beans.Customeupdate;
import be.garmevik.toolkit.model.beans.PostCodeDetails;
import be.garmevik.toolkit.model.component.DaggerAdressFragmentComponent;
import be.garmevik.toolkit.model.component.DaggerNetComponent;
import be.garmevik.toolkit.model.component.NetComponent;
import be.garmevik.toolkit.model.module.AppModule;
import be.garmevik.toolkit.model.module.CountriesListModule;
import be.garmevik.toolkit.model.module.NetModule;
import be.garmevik.toolkit.model.module.ProfileUpdateModule;
import be.garmevik.toolkit.model.module.TokenModule;
import be.garmevik.toolkit.presenter.CountriesListPresenter;
import be.garmevik.toolkit.presenter.ProfileUpdatePresenter;
import be.garmevik.toolkit.presenter.TokensPresenter;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.Address;
import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.Tokens;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.util.UserDetailsHelper;
import be.garmevik.toolkit.views.contracts.CountryListContract;
import be.garmevik.toolkit.views.contracts.ProfileScreenContract;
import be.garmevik.toolkit.views.contracts.ProfileUpdateContract;
import be.garmevik.toolkit.views.contracts.TokensContract;
import be.garmevik.xtra.android.integration.toolkit.R;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The fragment is the view for four contracts, so every presenter reply (countries, profile
 * update, tokens, errors) comes back through the methods below on this one instance.
 */
public class AddressEditFragment extends Fragment implements View.OnClickListener, ProfileScreenContract.View, CountryListContract.View, ProfileUpdateContract.View,TokensContract.View {


    private static final String TAG = AddressEditFragment.class.getSimpleName();
    private Button saveButton;

    private SharedPreferences sharedpreferences;

    /**
     * Created in onCreate, shown before each network request and cancelled by showComplete,
     * showError or update.
     */
    private TransparentProgressDialog pDialog;

    /**
     * Last known profile, read from UserDetailsHelper and replaced by each server reply.
     * updateAddressUIElements writes the edited address into it before sending.
     */
    private UserProfile userObject;

    /**
     * The inflated root, kept so updateEditableFields can look up views and hideKeybord can fall
     * back to its window token.
     */
    private View currentView;

    private Spinner spCountries;
    static final int ADDRESS_EDIT = 1111;

    private VisibilityChanges mVisibilityChanges;

    /**
     * Suggestion adapters, rebuilt whenever Belgium is chosen. streetAdapter is only built once
     * both a postal code and a town are known.
     */
    private PostalCodeAdapter padapter = null;
    private PostalCodeAdapter streetAdapter = null;
    private PostalCodeAdapter townAdapter = null;

    /**
     * Postal code and town from the last picked suggestion, passed on to setStreetDteails.
     */
    private String postalCode = null;
    private String townName = null;
    /**
     * Request tag read by afterRefresh: GET_COUNTRIES_LIST or UPDATE_USER_DETAILS, set just before
     * the matching presenter call. At 0 no request has been made and a token refresh resends
     * nothing.
     */
    private int selectedReq = 0;
    private static final int GET_COUNTRIES_LIST = 6789;
    private static final int UPDATE_USER_DETAILS = 4567;
    /**
     * Network component built in onCreate; the address component below depends on it.
     */
    private NetComponent mNetComponent;

    /**
     * Filled by inject(this) in onCreate, so these presenters are null before onCreate has run.
     */
    @Inject
    ProfileUpdatePresenter profileUpdatePresenter;

    @Inject
    CountriesListPresenter   countriesListPresenter;

    @Inject
    TokensPresenter          tokensPresenter;

    /**
     * Used as the key for the language entry in the arguments bundle; the language itself is the
     * value stored under it.
     */
    private static final String       SELECTED_LANGUAGE  = "nl";
    private              String       languageStr;
    /**
     * Holds the parentName argument once onCreateView runs. Only the value "profledetails" makes
     * updateUserDetails refresh the parent fragment.
     */
    private              String       parentFragment     = "EDIT";
    private              EditText     busNumEditText;
    /**
     * sCountry is the chosen country's display name (or its code when no country list came back),
     * and sCountryCode is its code. Both are sent in the address update.
     */
    private              String       sCountry;
    private              String       sCountryCode;
    private              EditText     houseNumEditText;
    /**
     * Assigned again from currentView in updateEditableFields. townText and streetText stay null
     * until then, which makes the suggestion helpers return early.
     */
    private              AutoCompleteTextView postCodeText;
    private              AutoCompleteTextView  townText;
    private              AutoCompleteTextView streetText;

    /**
     * Lets a host set or replace the callback, for example after the system recreates the fragment
     * without it.
     */
    public void setmVisibilityChanges(VisibilityChanges mVisibilityChanges) {
        this.mVisibilityChanges = mVisibilityChanges;
    }
    /**
     * Builds the fragment with the parent name and the language in its arguments. A null or empty
     * language leaves onCreate's own choice in place.
     */
    public static AddressEditFragment newInstance(String language, String parentName, VisibilityChanges parentCallback) {
        AddressEditFragment fragment = new AddressEditFragment();
        // Add args to bundle
        Bundle args = new Bundle(1);
        // Read back in onCreateView with "" as the default when it is missing.
        args.putString("parentName", parentName);
        args.putString(SELECTED_LANGUAGE, language);
        fragment.setArguments(args);
        // The callback belongs to this instance and is set by newInstance or
        // setmVisibilityChanges. It is not kept in the arguments bundle, so a fragment recreated
        // by the system has none until setmVisibilityChanges is called.
        fragment.mVisibilityChanges = parentCallback;
        return fragment;
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity and able to perform the action.
     */
    public interface VisibilityChanges {
        /**
         * Called with "RefreshTokenExpired" when the network layer reports error code 23.
         */
        void logout(String reasonCode);

        // Notify activity through call back
        void toogleOneView(int id);

        /**
         * Called with 4 once the country spinner is filled, and with 0 after a profile reply or
         * after a connection failure while loading countries.
         */
        void enableDisableAllCallBack(int flag);

    }
    /**
     * Settles the language, builds the progress dialog and preferences, and injects the
     * presenters. All of this must happen before onCreateView, which shows the dialog and calls
     * countriesListPresenter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the app-wide language and lets a non-empty argument override it.
        languageStr = IntegrationUtility.getInstance().getLanguage(getContext());
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(SELECTED_LANGUAGE))) {
            languageStr = getArguments().getString(SELECTED_LANGUAGE);
        }
        // Any value other than nl or fr (any case), and any null or empty value, becomes "nl". For
        // example "en" gives "nl", while "FR" is kept as "FR" without being lowercased.
        if (languageStr != null && !TextUtils.isEmpty(languageStr)) {
            IntegrationUtility.Logc("Language selected is: " + languageStr);
            if (! (languageStr.equalsIgnoreCase("nl") || languageStr.equalsIgnoreCase("fr"))) {
                IntegrationUtility.Logc("Language  is not NL or FR so using default Language");
                languageStr = "nl";
            }
        }else{
            IntegrationUtility.Logc("Language  is not NL or FR so using default Language");
            languageStr = "nl";
        }
        pDialog = new TransparentProgressDialog(getContext());
        // The same preferences file receives the "UserName" entry in updateUserDetails.
        sharedpreferences = getContext().getSharedPreferences("IZIAPP", Context.MODE_PRIVATE);

        // The listener passed to NetModule gets error codes from the network layer. Only code 23
        // leads to a host logout; every other code is just logged.
        mNetComponent = DaggerNetComponent.builder()
                .appModule(new AppModule(getActivity().getApplication()))
                .netModule(new NetModule(IntegrationUtility.getInstance().getBaseUrl(getContext()), getActivity().getApplication(), new IntegrationUtility.ResultListener() {
                    @Override
                    public void onError(int errorCode) {
                        IntegrationUtility.Logc("Error recived while refresh " + errorCode);
                        if (errorCode == 23) {
                            try{
                                // The callback is null before it is set and after onDetach. The
                                // try block stops an exception thrown by the host's logout from
                                // leaving the listener.
                                if (mVisibilityChanges != null) {
                                    mVisibilityChanges.logout("RefreshTokenExpired");
                                }
                            }catch(Exception e){e.printStackTrace();}

                        }
                    }
                }))
                .build();

        // Each module gets this fragment as its view, so presenter replies arrive at the overrides
        // below.
        DaggerAdressFragmentComponent.builder()
                .netComponent(mNetComponent)
                .countriesListModule(new CountriesListModule(this))
                .profileUpdateModule(new ProfileUpdateModule(this))
                .tokenModule(new TokenModule(this,getContext()))
                .build().inject(this);
    }

    /**
     * Inflates the form, sets input limits from the stored country, and starts the country list
     * request when a network is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.address_edit_layout, container, false);

        // A missing parentName gives "", which never matches "profledetails".
        if (getArguments() != null) {
            parentFragment = getArguments().getString("parentName", "");

        }

        saveButton = v.findViewById(R.id.saveBtn);

        postCodeText = v.findViewById(R.id.postcode_edittext);
        houseNumEditText = v.findViewById(R.id.house_address_edittext);
        busNumEditText = v.findViewById(R.id.bus_edittext);
        userObject = UserDetailsHelper.getInstance().getUserDetails(getContext());

        // With no stored address the code stays "" and the non-Belgian limits apply.
        String code = "";
        if(userObject != null && userObject.getCustomer() != null && userObject.getCustomer().getAddress() != null) {
            code = userObject.getCustomer().getAddress().getCountryCode();
        }
        // Belgium allows 4 postal code characters and a numeric house number. Any other country
        // allows 12 postal code characters and a text house number. House and box are capped at 5
        // characters in both cases.
        if (code.equalsIgnoreCase("BE")) {
            postCodeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            houseNumEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            houseNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
            busNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
        }
        else {
            postCodeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            houseNumEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            houseNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
            busNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
        }
        saveButton.setOnClickListener(this);

        currentView = v;

        // Offline, no request is sent, so the spinner and prefilled fields stay empty until the
        // view is created again.
        if (IntegrationUtility.getInstance().isConnectedToNetwork(getContext())) {
            // Set before the request so a token refresh during the call can resend the same
            // request.
            selectedReq = GET_COUNTRIES_LIST;
            pDialog.show();
            countriesListPresenter.loadCountries(languageStr,IntegrationUtility.getInstance().getClient(getContext()));
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void refresh(Tokens tokens) {
        if(tokens!=null){
            TokenHelper.getInstance().saveAccessToken(getContext(),tokens.getAccessToken());
            TokenHelper.getInstance().saveRefreshToken(getContext(),tokens.getRefreshToken());
            afterRefresh();
        }
    }

    /**
     * UPDATE_USER_DETAILS runs the whole save again from the current field contents.
     * GET_COUNTRIES_LIST reloads the countries. Any other value does nothing.
     */
    private void afterRefresh(){
        switch(selectedReq){
            case UPDATE_USER_DETAILS:

                updateAddressUIElements(userObject);
                break;
            case GET_COUNTRIES_LIST:
                countriesListPresenter.loadCountries(languageStr,IntegrationUtility.getInstance().getClient(getContext()));
                break;
        }
    }


    @Override
    public void showComplete() {
        pDialog.cancel();
    }

    @Override
    public void showPosts(UserProfile posts) {
        updateUserDetails(posts);
    }

    /**
     * Method to handle error messages received from the server
     * @param errorMessage
     */
    @Override
    public void showError(String errorMessage) {
        // The dialog is cancelled first so an alert never shows behind the spinner.
        pDialog.cancel();

        // The message is lowercased and checked for three connection phrases. Any of them gives
        // the generic no-network alert instead of the raw text. Other non-null messages are shown
        // as they are, and a null message shows nothing.
        if (errorMessage != null && (errorMessage.toLowerCase().contains("no address associated with hostname") || errorMessage.toLowerCase().contains("failed to connect") || errorMessage.toLowerCase().contains("i/o error during system call"))) {
            UserAlerts.showAlertDialog(getContext(), getString(R.string.alert_nonetwork) );
            // Only a failed country load re-enables the host (flag 0). A failed save leaves the
            // host state unchanged.
            if(selectedReq == GET_COUNTRIES_LIST && mVisibilityChanges!=null) {
                mVisibilityChanges.enableDisableAllCallBack(0);
            }

        } else
        if (errorMessage != null) {
            UserAlerts.showAlertDialog(getContext(), errorMessage );
        }
    }

    @Override
    public void updateContacts(ArrayList<Integer> response) {
        //NO UI
    }

    @Override
    public void updateUser(UserProfile profile) {
        if (profile.getMsg() != null && profile.getMsg().equalsIgnoreCase("VALIDATION_FAULTS")) {
            UserAlerts.showValidatioAlert(getContext(), profile.getVal());
        }
        else {

            // A new LinearLayout is not attached, so its window token is null and hideKeybord
            // falls back to currentView's token.
            hideKeybord(new LinearLayout(getContext()));
            updateUserDetails(profile);
        }
    }

    @Override
    public void update(CountriesList countriesListResponse) {
        pDialog.cancel();
        updateEditableFields(countriesListResponse);
    }


    /**
     * Fills the country spinner and installs the listener that switches input limits and
     * suggestions when the country changes. The host is told to enable the view (flag 4) and to
     * toggle R.id.edit_address.
     */
    private void updateSpinner(final CountriesList countriesListResponse) {
        int selection = 0;
        if(!(mVisibilityChanges==null)) {
            mVisibilityChanges.enableDisableAllCallBack(4);
            mVisibilityChanges.toogleOneView(R.id.edit_address);
        }
        final ArrayList<CountryDetails> countries;

        countries = countriesListResponse.getCountries();

        final  CountryListAdapter countryListAdapter = new CountryListAdapter(getContext(), R.layout.custom_spinner_items, countries, true);

        // When the server sends countries, the stored country code is looked up in them, and
        // Belgium is used when the profile has no code. For example, a stored code "NL" selects
        // the entry whose code equals "NL". The match is case-sensitive, and if codes repeat the
        // last one wins.
        if (countries != null && countries.size() > 0) {

            spCountries.setAdapter(countryListAdapter);
            String countryCode = "";
            if(userObject != null && userObject.getCustomer() != null && userObject.getCustomer().getAddress() != null) {
                countryCode = userObject.getCustomer().getAddress().getCountryCode();
            }
            if(countryCode.isEmpty()) countryCode = "BE";
            CountryDetails countryDetail = null;
            for (CountryDetails c : countries) {
                if (c.getCode().equals(countryCode)) {
                    countryDetail = c;
                }
            }
            selection = countryListAdapter.getPosition(countryDetail);

        } else {
            // Without a country list, the spinner shows only the stored country code, which also
            // becomes sCountry.
            ArrayList<String> countryList = new ArrayList<>();
            if(userObject != null && userObject.getCustomer() != null && userObject.getCustomer().getAddress() != null) {
                countryList.add(userObject.getCustomer().getAddress().getCountryCode());
                sCountry = userObject.getCustomer().getAddress().getCountryCode();
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_items, countryList);
            spCountries.setAdapter(spinnerArrayAdapter);
        }



        spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                // With a country list, the chosen entry sets sCountry to its name and sCountryCode
                // to its code. The input limits then follow the same Belgian and other rules as
                // onCreateView, and this time the postal code input type is set as well.
                spCountries.setSelection(position);

                if(countries != null && countries.size() > 0) {
                    sCountry = countryListAdapter.getItem(position).getName();
                    sCountryCode = countryListAdapter.getItem(position).getCode();

                    if(sCountryCode.equalsIgnoreCase("BE")){
                        postCodeText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                        postCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        houseNumEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        houseNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
                        busNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
                    }
                    else{
                        postCodeText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
                        postCodeText.setInputType(InputType.TYPE_CLASS_TEXT);

                        houseNumEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        houseNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
                        busNumEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
                    }
                    // Belgium gets fresh suggestion adapters. Any other country has its adapters
                    // removed, so typing gives no suggestions.
                    if(!sCountryCode.equalsIgnoreCase("BE")){
                        clearAutoSuggestionText();

                    }
                    else{
                        setAutoSuggestionsText();
                    }
                }
                else{
                    // In the single-entry fallback, name and code both become the stored country
                    // code.
                    if(userObject != null && userObject.getCustomer() != null && userObject.getCustomer().getAddress() != null) {
                        sCountry = userObject.getCustomer().getAddress().getCountryCode();
                        sCountryCode = sCountry;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
        // The first selection is made after the listener is attached, so the listener also applies
        // the limits and suggestions for the starting country.
        if(countries != null && countries.size() > 0) {
            spCountries.setSelection(selection);
        }

    }

    /**
     * Removes all three suggestion adapters. Before updateEditableFields has found the fields, it
     * returns without doing anything.
     */
    private void clearAutoSuggestionText() {
        if(postCodeText == null || townText == null ||streetText == null){
            return;
        }
        postCodeText.setAdapter(null);
        townText.setAdapter(null);
        streetText.setAdapter(null);

    }

    /**
     * Builds postal code and town adapters with no postal or town filter, and wires their pick
     * handlers. Those handlers clear street, house and box.
     */
    private void setAutoSuggestionsText() {
        if(postCodeText == null || townText == null ||streetText == null){
            return;
        }
        padapter = new PostalCodeAdapter(getContext(), languageStr, null, null, false);

        townAdapter = new PostalCodeAdapter(getContext(), languageStr, null, null, false);


        setTownNameFromPostalCode(padapter);
        setPostalCodeFromTownName(townAdapter);

    }

    /**
     * Method to hide the keyboard
     */
    private void hideKeybord(LinearLayout linearLayout) {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(linearLayout.getWindowToken() != null ? linearLayout.getWindowToken() : currentView.getWindowToken(), 0);
    }

    /**
     * Update user details on server
     * @param userProfile details of the user that needs to be updated on the server
     */
    private void updateAddressUIElements(UserProfile userProfile) {
        if (IntegrationUtility.getInstance().isConnectedToNetwork(getContext())) {

            if (userProfile != null && userProfile.getCustomer() != null && userProfile.getCustomer().getAddress() != null &&
                    sCountry != null && !sCountry.isEmpty() && !postCodeText.getText().toString().isEmpty() && townText != null && !townText.getText().toString().isEmpty() && streetText != null && !streetText.getText().toString().isEmpty() &&
                    !houseNumEditText.getText().toString().isEmpty()) {

                // The field values are first written into the profile object itself, so userObject
                // holds the edit before the server answers.
                userProfile.getCustomer().getAddress().setCountryCode(sCountryCode);
                userProfile.getCustomer().getAddress().setCountryName(sCountry);
                userProfile.getCustomer().getAddress().setPostalCode(postCodeText.getText().toString());
                userProfile.getCustomer().getAddress().setLocationName(townText.getText().toString());
                userProfile.getCustomer().getAddress().setStreetName(streetText.getText().toString());
                userProfile.getCustomer().getAddress().setHouseNr(houseNumEditText.getText().toString());
                userProfile.getCustomer().getAddress().setBox(busNumEditText.getText().toString());

                String token = IntegrationUtility.getInstance().getClient(getContext());
                Client client = new Client(token);
                // The request carries its own Address built from the same values, wrapped with the
                // client token and the "customer.address" string.
                Address adrsDetails = new Address(userProfile.getCustomer().getAddress().getCountryCode(), userProfile.getCustomer().getAddress().getCountryName(),
                        postCodeText.getText().toString(), townText.getText().toString(), streetText.getText().toString(), houseNumEditText.getText().toString(),
                        busNumEditText.getText().toString());
                Customeupdate customerUpdate = new Customeupdate(adrsDetails);
                Addressupdate addressupdate = new Addressupdate(client, customerUpdate,"customer.address");
                // Tagged before loadPost so refresh() can resend it. The dialog is shown only
                // after the call has been made.
                selectedReq = UPDATE_USER_DETAILS;
                profileUpdatePresenter.loadPost(languageStr,addressupdate);

                pDialog.show();
            }
             else {
                UserAlerts.showAlertDialog(getContext(), getString(R.string.alert_allfields) );
            }
}
        else {
            UserAlerts.showAlertDialog(getContext(), getString(R.string.alert_nonetwork) );
        }
    }

    /**
     * Common method to handle responses from user update and details retrieval from server
     */
    private void updateUserDetails(UserProfile profile) {
        // A null profile changes nothing. Otherwise the profile replaces userObject and is saved
        // under "UserProfileUtil".
        if (profile != null) {
            userObject = profile;

            //method to preserve profile data with latest update from server
            UserDetailsHelper.getInstance().preserveProfile(getContext(), "UserProfileUtil", profile);


            // The value stored under "UserName" is the customer's first name.
            if (userObject.getCustomer() != null) {
                String emailId = userObject.getCustomer().getFirstName();
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("UserName", emailId);
                editor.apply();
            }

            if (!(mVisibilityChanges == null)) {
                mVisibilityChanges.enableDisableAllCallBack(0);
            }


            // The cast requires the parent fragment to be a ProfileDetailsFragment whenever the
            // parent name is "profledetails".
            if (parentFragment != null && parentFragment.equals("profledetails")) {
                // refresh the parent profile details
                ((ProfileDetailsFragment) getParentFragment()).updateProfileUIElements(profile);
            }
        }
    }

    /**
     * This method sets the postal code related edit texts to auto suggestion search
     * @param adapter received from the data object list
     */
    private void setTownNameFromPostalCode(PostalCodeAdapter adapter) {

        // Suggestions appear after 2 typed characters.
        postCodeText.setThreshold(2);
        postCodeText.setAdapter(adapter);
        postCodeText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Items from this adapter are PostCodeDetails, and only entries with both a
                // postcode and a name are used. A pick fills postal code and town together and
                // starts street suggestions for them.
                PostCodeDetails postCodeDetails = (PostCodeDetails) adapterView.getItemAtPosition(pos);

                if (postCodeDetails.getPostcode() != null && postCodeDetails.getName() != null) {
                    postCodeText.setText(postCodeDetails.getPostcode());
                    townText.setText(postCodeDetails.getName());
                    postalCode = postCodeDetails.getPostcode();
                    townName = postCodeDetails.getName();
                    setStreetDteails(postalCode, townName);
                    // House, box and street are cleared after setStreetDteails, so any stored
                    // street it wrote is replaced by empty text.
                    houseNumEditText.setText("");
                    busNumEditText.setText("");
                    streetText.setText("");
                }
            }
        });
    }

    /**
     * This method sets the postal code related edit texts to auto suggestion search
     * @param townAdapter received from the data object list
     */
    private void setPostalCodeFromTownName(PostalCodeAdapter townAdapter) {

        townText.setThreshold(2);
        townText.setAdapter(townAdapter);
        townText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Mirror of the postal code handler: picking a town also fills its postal code,
                // starts street suggestions and clears the street, house and box.
                PostCodeDetails postCodeDetails = (PostCodeDetails) adapterView.getItemAtPosition(pos);
                if (postCodeDetails.getName() != null && postCodeDetails.getPostcode() != null) {
                    townText.setText(postCodeDetails.getName());
                    postCodeText.setText(postCodeDetails.getPostcode());
                    postalCode = postCodeDetails.getPostcode();
                    townName = postCodeDetails.getName();
                    setStreetDteails(postalCode, townName);
                    streetText.setText("");
                    houseNumEditText.setText("");
                    busNumEditText.setText("");
                }
            }
        });
    }

    /**
     * This method set's the street details search suggestion based on postal code/neighbourhood
     * @param postalCode a BE postal code of user search
     * @param townName a BE neightbourhood of user search
     */
    private void setStreetDteails(String postalCode, String townName) {

        // Restores the stored street when it is non-empty. Street suggestions are built only when
        // both postal code and town are non-null, and they are filtered by both. Otherwise a log
        // line is the only effect.
        streetText.setThreshold(2);
        if (userObject != null && userObject.getCustomer() != null && userObject.getCustomer().getAddress() != null) {
            String preserveStreetValue = userObject.getCustomer().getAddress().getStreetName();
            if (!userObject.getCustomer().getAddress().getStreetName().isEmpty()) {
                streetText.setText(preserveStreetValue);
            }
        }
        if (postalCode != null && townName != null) {
            streetAdapter = new PostalCodeAdapter(getContext(), languageStr, postalCode, townName, true);
            streetText.setAdapter(streetAdapter);
            streetText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The street adapter yields plain Strings, unlike the PostCodeDetails items of
                    // the postal code and town adapters.
                    String streetName = (String) adapterView.getItemAtPosition(pos);
                    streetText.setText(streetName);
                }
            });
        } else {
            IntegrationUtility.Logc("postal code/town name was NULL while retrieving street details::" + "\n");
        }
    }

    /**
     * Fills the form from the profile only when postal code, town, street and house number are all
     * non-empty. If any is missing, the fields keep the values updateEditableFields gave them.
     */
    private void setAddressUIElements(UserProfile userProfile) {
        if (userProfile != null && userProfile.getCustomer() != null && userProfile.getCustomer().getAddress() != null) {
            if (!userProfile.getCustomer().getAddress().getPostalCode().isEmpty() && !userProfile.getCustomer().getAddress().getLocationName().isEmpty() &&
                    !userProfile.getCustomer().getAddress().getStreetName().isEmpty() && !userProfile.getCustomer().getAddress().getHouseNr().isEmpty()) {
                String customerPostalCode= userProfile.getCustomer().getAddress().getPostalCode();
                postCodeText.setText(customerPostalCode);
                String customerTownName = userProfile.getCustomer().getAddress().getLocationName();
                townText.setText(customerTownName);
                // For Belgium, street suggestions start from the stored postal code and town. Any
                // other country keeps whatever street text is already there.
                if(sCountryCode.equalsIgnoreCase("BE")){
                    setStreetDteails(customerPostalCode,customerTownName);
                }else{
                    String streetValue = streetText.getText().toString();
                    streetText.setText(streetText.getText().toString());
                }

                houseNumEditText.setText(userProfile.getCustomer().getAddress().getHouseNr());
                busNumEditText.setText(userProfile.getCustomer().getAddress().getBox());
            }
        }
    }

    /**
     * Method to update the UI elements
     */
    private void updateEditableFields(CountriesList countriesListResponse) {

        postCodeText = currentView.findViewById(R.id.postcode_edittext);
        townText = currentView.findViewById(R.id.town_edittext);
        streetText = currentView.findViewById(R.id.street_edittext);
        houseNumEditText = currentView.findViewById(R.id.house_address_edittext);
        busNumEditText = currentView.findViewById(R.id.bus_edittext);

        // handle listener for code submit
        postCodeText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                //If the keyevent is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    postCodeText.clearFocus(); //move focus to next EditText field
                    townText.requestFocus();
                    return true;
                }
                return false;
            }
        });

        spCountries = currentView.findViewById(R.id.spCountries);
        updateSpinner(countriesListResponse);
        // The profile is read again so the prefill uses the latest stored version.
        userObject = UserDetailsHelper.getInstance().getUserDetails(getContext());
        if (userObject != null && userObject.getCustomer() != null && userObject.getCustomer().getAddress() != null) {
            // Taken from the profile so the Belgian check below works before any spinner pick; the
            // spinner listener later overwrites it. Comparing from the literal also handles a null
            // code.
            sCountryCode = userObject.getCustomer().getAddress().getCountryCode();
            postCodeText.setText(userObject.getCustomer().getAddress().getPostalCode());
            townText.setText(userObject.getCustomer().getAddress().getLocationName());
            streetText.setText(userObject.getCustomer().getAddress().getStreetName());
            houseNumEditText.setText(userObject.getCustomer().getAddress().getHouseNr());
            busNumEditText.setText(userObject.getCustomer().getAddress().getBox());
        }
        if("BE".equalsIgnoreCase(sCountryCode)){
            // initial suggestions keep the prefilled street, house and box values
            postCodeText.setThreshold(2);
            // Same suggestion setup as setAutoSuggestionsText, except that these pick handlers
            // leave street, house and box as they are.
            padapter = new PostalCodeAdapter(getContext(), languageStr, null, null, false);
            postCodeText.setAdapter(padapter);
            postCodeText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    PostCodeDetails postCodeDetails = (PostCodeDetails) adapterView.getItemAtPosition(pos);
                    if (postCodeDetails.getPostcode() != null && postCodeDetails.getName() != null) {
                        postCodeText.setText(postCodeDetails.getPostcode());
                        townText.setText(postCodeDetails.getName());
                        postalCode = postCodeDetails.getPostcode();
                        townName = postCodeDetails.getName();
                        setStreetDteails(postalCode, townName);
                    }
                }
            });

            townText.setThreshold(2);
            townAdapter = new PostalCodeAdapter(getContext(), languageStr, null, null, false);
            townText.setAdapter(townAdapter);
            townText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    PostCodeDetails postCodeDetails = (PostCodeDetails) adapterView.getItemAtPosition(pos);
                    if (postCodeDetails.getName() != null && postCodeDetails.getPostcode() != null) {
                        townText.setText(postCodeDetails.getName());
                        postCodeText.setText(postCodeDetails.getPostcode());
                        postalCode = postCodeDetails.getPostcode();
                        townName = postCodeDetails.getName();
                        setStreetDteails(postalCode, townName);
                    }
                }
            });
        }
        // Runs last, after the Belgian handlers exist, so that setStreetDteails can attach street
        // suggestions for the prefilled address.
        setAddressUIElements(userObject);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveBtn) {
                if (IntegrationUtility.getInstance().isConnectedToNetwork(getContext())) {
                if (userObject != null) {
                        updateAddressUIElements(userObject);
                }
                } else {
                    UserAlerts.showAlertDialog(getContext(), getString(R.string.alert_nonetwork) );
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        UserAlerts.clearAlertDialouge();
        UserAlerts.clearValidationAlertDialouge();
        mVisibilityChanges = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pDialog!=null && pDialog.isShowing()){
            pDialog.dismiss();
        }
        tokensPresenter.unsubcribeTokensSubcription();
        profileUpdatePresenter.unsubcribeProfileSubcriptions();
        countriesListPresenter.unsubscribe();

    }

}

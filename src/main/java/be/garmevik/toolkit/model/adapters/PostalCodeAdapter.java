/*
 * Feeds an AutoCompleteTextView-style popup with address suggestions that are fetched as the user
 * types. It builds its own network component and its two presenters. Its filter only starts a
 * request for the typed text, and the presenters' answers, arriving through updatePostalCodeLis or
 * updateStreetLis, replace the adapter's items. Postcode items are shown and inserted as "postcode
 * town"; street items are plain strings.
 */
package be.garmevik.toolkit.model.adapters;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import be.garmevik.toolkit.model.beans.PostCodeDetails;
import be.garmevik.toolkit.model.beans.PostCodes;
import be.garmevik.toolkit.model.beans.StreetsDetails;
import be.garmevik.toolkit.model.component.DaggerNetComponent;
import be.garmevik.toolkit.model.component.NetComponent;
import be.garmevik.toolkit.model.module.AppModule;
import be.garmevik.toolkit.model.module.NetModule;
import be.garmevik.toolkit.presenter.PostalCodePresenter;
import be.garmevik.toolkit.presenter.StreetListPresenter;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.views.contracts.PostalCodeContract;
import be.garmevik.toolkit.views.contracts.StreetListContract;
import be.garmevik.xtra.android.integration.toolkit.R;

/**
 * Suggestions for a Belgian address, fetched from the data service as the user types: postcodes
 * with their towns (PostCodeDetails), or in street mode the streets (String) of one postcode and
 * town.
 */
public class PostalCodeAdapter extends ArrayAdapter<Object> implements PostalCodeContract.View, StreetListContract.View {

    private final String language;
    private final String postcode;
    private final String town;
    /**
     * Fixed at construction: in street mode only streets are searched, and postcode and town are
     * used only then.
     */
    private final boolean streetMode;
    private final String client;
    private final PostalCodePresenter postalCodePresenter;
    private final StreetListPresenter streetListPresenter;

    public PostalCodeAdapter(Context context, String language, String postcode, String town, boolean streetMode) {
        super(context, R.layout.custom_spinner_items);
        this.language = language;
        this.postcode = postcode;
        this.town = town;
        this.streetMode = streetMode;
        this.client = IntegrationUtility.getInstance().getClient(context);
        Application application = (Application) context.getApplicationContext();
        // Network errors here are only logged; no logout follows from them.
        NetComponent netComponent = DaggerNetComponent.builder()
                .appModule(new AppModule(application))
                .netModule(new NetModule(IntegrationUtility.getInstance().getBaseUrl(context), application, new IntegrationUtility.ResultListener() {
                    @Override
                    public void onError(int errorCode) {
                        IntegrationUtility.Logc("Error recived while refresh " + errorCode);
                    }
                }))
                .build();
        // Both presenters use the same Retrofit, because the component keeps the one instance it
        // creates.
        postalCodePresenter = new PostalCodePresenter(netComponent.retrofit(), this);
        streetListPresenter = new StreetListPresenter(netComponent.retrofit(), this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        Object item = getItem(position);
        if (item instanceof PostCodeDetails) {
            // A suggestion with postcode 9000 and name Gent shows as "9000 Gent"; street strings
            // keep the text ArrayAdapter gives them.
            row.setText(((PostCodeDetails) item).getPostcode() + " " + ((PostCodeDetails) item).getName());
        }
        return row;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Starts the search for the typed text; the answer replaces the suggestions when it arrives,
     * and the text view's popup follows the adapter. Until then the filter reports the current
     * suggestions.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint starts no request.
            if (constraint != null) {
                if (streetMode) {
                    streetListPresenter.loadStreets(language, postcode, town, constraint.toString(), client);
                } else {
                    postalCodePresenter.loadPost(language, constraint.toString(), client);
                }
            }
            // The count is that of the suggestions held now, not of the answer to this text, which
            // comes later.
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        // Left empty on purpose: clear and addAll in the update methods already notify the
        // adapter's observers.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Picking a postcode suggestion puts "9000 Gent" in the field, the same text as its
            // row.
            if (resultValue instanceof PostCodeDetails) {
                return ((PostCodeDetails) resultValue).getPostcode() + " " + ((PostCodeDetails) resultValue).getName();
            }
            return super.convertResultToString(resultValue);
        }
    };

    @Override
    public void updatePostalCodeLis(PostCodes postCodes) {
        // The old suggestions are always cleared, so an answer without postcodes leaves the list
        // empty.
        clear();
        if (postCodes.getPostcodes() != null) {
            addAll(postCodes.getPostcodes());
        }
    }

    @Override
    public void updateStreetLis(StreetsDetails streetsDetails) {
        clear();
        if (streetsDetails.getStreets() != null) {
            addAll(streetsDetails.getStreets());
        }
    }

    @Override
    public void showComplete() {
    }

    @Override
    public void showError(String errorMessage) {
        // On failure the suggestions already shown stay in place.
        IntegrationUtility.Logc("Suggestions not received " + errorMessage);
    }
}

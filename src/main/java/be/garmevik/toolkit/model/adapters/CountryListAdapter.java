package be.garmevik.toolkit.model.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.garmevik.toolkit.model.beans.CountryDetails;

import java.util.ArrayList;

/**
 * The country spinner's adapter: each row, in the given TextView layout, shows the country's name.
 */
public class CountryListAdapter extends ArrayAdapter<CountryDetails> {

    /**
     * The last argument is taken for the callers' signature; every row shows the name.
     */
    public CountryListAdapter(Context context, int layout, ArrayList<CountryDetails> countries, boolean showNames) {
        super(context, layout, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getDropDownView(position, convertView, parent));
    }

    private View named(int position, View row) {
        ((TextView) row).setText(getItem(position).getName());
        return row;
    }
}

/*
 * Shows a searchable list of countries with flag, localized name, ISO code and dialing code, and
 * returns the tapped country to the caller. onCreate loads the full list once into allCountries
 * and copies it into filteredCountries, which the adapter reads. filterCountries rewrites
 * filteredCountries in place and notifies the adapter, so both row rendering and item clicks index
 * the current filtered list. A tap logs an analytics event and finishes with result code 111 and
 * the country's codes as extras.
 */
package lanvivel.commons.phonevalid.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AnalyticsAction;
import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import unnamed.Country;
import unnamed.CountryPhoneUtils;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

public class ChooseCountryCodeActivity extends CloveBaseActivity {

    /**
     * Built on filteredCountries itself, so in-place edits to that list show up once
     * notifyDataSetChanged runs.
     */
    private ArrayAdapter adapter;
    /**
     * Created eagerly because the adapter keeps this exact instance; it must only be cleared and
     * refilled, never reassigned.
     */
    private ArrayList<Country> filteredCountries = new ArrayList<Country>();
    /**
     * Unfiltered source loaded once in onCreate; each filter pass rebuilds filteredCountries from
     * it.
     */
    private ArrayList<Country> allCountries;

    @Override
    public String getScreenName() {
        return ScreenName.country_selection_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_country_code);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.choose_country));
        toolbar.setTitleTextColor(ContextCompat.getColor(ChooseCountryCodeActivity.this, R.color.white));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(ChooseCountryCodeActivity.this, R.drawable.back_arrow_white));
        }

        // Back navigation logs and finishes without setResult, so the caller receives the default
        // canceled result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logEvent(
                        AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                .setScreenName(ChooseCountryCodeActivity.this.getScreenName()).setUiElementName(ViewId.top_back_button.toString())
                .setDescription(UiEvent.open_mobile_number_verification_screen.toString()));
                ChooseCountryCodeActivity.this.finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view);

        allCountries = CountryPhoneUtils.getCountryList(this);
        // Start with every country shown before any query is typed.
        filteredCountries.addAll(allCountries);
        // Parsed once and captured by the adapter for the dialing code line.
        final int textColor = Color.parseColor("#B0B0B0");
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_2, android.R.id.text1, filteredCountries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or recycles the row and fills text1 from toString; both
                // texts are overwritten below.
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text2.setTextColor(textColor);
                // A Locale with empty language and the ISO code as region yields the country name
                // in the device language, e.g. "FR" on an English device shows "France(FR)"; the
                // leading spaces pad the text away from the flag.
                text1.setText("        " + (new Locale("", filteredCountries.get(position).getIsoCode())).getDisplayCountry()
                        +"(" + filteredCountries.get(position).getIsoCode() + ")");
                text2.setText("             +" + filteredCountries.get(position).getCountryCode());
                // Flag is looked up by the lowercased ISO code and drawn at intrinsic size left of
                // the name.
                text1.setCompoundDrawablesWithIntrinsicBounds(
                        CountryPhoneUtils.getFlagDrawable(ChooseCountryCodeActivity.this, filteredCountries.get(position).getIsoCode().toLowerCase()), null, null, null);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.country_selection_screen.toString())
                        .setUiElementName(ViewId.country_name.toString())
                        .setDescription(filteredCountries.get(position).getIsoCode()+","+filteredCountries.get(position).getCountryCode()));
                Intent data = new Intent();
                data.putExtra("selected_country_iso_code", filteredCountries.get(position).getIsoCode());
                data.putExtra("selected_country_code", filteredCountries.get(position).getCountryCode());
                // The caller must check for 111 and read these two extra keys by the same names.
                setResult(111, data);
                finish();
            }
        });

        //search code
        SearchView searchView = (SearchView) findViewById(R.id.search_countries);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Runs on every change, including deletions; an empty query takes the reset branch
                // and restores all countries.
                if (adapter != null)
                    filterCountries(s.toLowerCase(Locale.getDefault()));
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Null takes the reset branch, restoring the full list.
                filterCountries(null);
                return false;
            }
        });
    }

    /**
     * Matches the lowercased query as a substring of the localized country name only, not the ISO
     * or dialing code, e.g. "ind" keeps India and Indonesia while "+91" matches nothing.
     */
    public void filterCountries(String filterText){
        if(filterText != null && filterText.length() > 0){
            String lowerCaseQuery = filterText.toLowerCase(Locale.getDefault());
            filteredCountries.clear();
            for (Country c : allCountries) {
                if((new Locale("", c.getIsoCode())).getDisplayCountry().toLowerCase(Locale.getDefault()).contains(lowerCaseQuery)){
                    filteredCountries.add(c);
                }
            }
        }else{
            filteredCountries.clear();
            filteredCountries.addAll(allCountries);
        }
        // Without this the ListView keeps its old row count and could index past the shrunken
        // list.
        adapter.notifyDataSetChanged();
    }
}

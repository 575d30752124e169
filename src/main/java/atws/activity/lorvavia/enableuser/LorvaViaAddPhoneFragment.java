/*
 * Lets the user enter a phone number with a country and a phone type, and hands the result to a
 * PhoneNumberCallback. onCreateGuarded2 builds the country list from the ISO codes, adds alternate
 * names and sorts it by display name. createContentView needs that array, and the binary search in
 * findCountryCodeByName depends on its order. A CountryAdapter with its own filter supplies the
 * autocomplete suggestions, while CountryValidator and the validCountry flag decide whether the
 * typed text names a country. submit reads the three inputs, turns the country name back into its
 * code and passes a PhoneNumber to the listener.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Spinner;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.table.RowFilter;
import atws.shared.util.BaseUIUtil;

import app.lorvavia2.PhoneNumberInputFilter;
import localization.Localizer;
import app.logging.StringUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LorvaViaAddPhoneFragment extends LorvaViaBaseFragment
{
    public AutoCompleteTextView countryInput;
    public TextInputLayout phoneNumberLayout;
    public TextInputLayout countryLayout;
    public PhoneNumberCallback listener;
    public Spinner phoneTypeSpinner;
    /**
     * True only when the country text equals a display name, ignoring case. It is refreshed on
     * every text change and starts false, so submitting before typing anything reports an invalid
     * country.
     */
    public boolean validCountry;
    public final CountryValidator countryValidator = new CountryValidator();
    /**
     * Autocomplete threshold that was in effect before createContentView raised it to
     * Integer.MAX_VALUE; restoreState writes it back.
     */
    public int savedThreshold;

    /**
     * Sorted by localized display name once loadCountries has run; findCountryCodeByName's binary
     * search requires that order.
     */
    public Country[] countries;

    @Override
    public String loggerName()
    {
        return "LorvaViaAddPhoneFragment";
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState)
    {
        // createContentView copies countries into the adapter, so this load must already have
        // happened when the view is built.
        loadCountries();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.lorvavia_addphone_fragment, container, false);

        countryLayout = (TextInputLayout) view.findViewById(R.id.localeInputLayout);
        countryInput = (AutoCompleteTextView) countryLayout.getEditText();

        // The adapter gets a separate list because its filter swaps the shown list; the sorted
        // array stays in place for lookups.
        ArrayList<Country> countryList = new ArrayList<>();
        countryList.addAll(Arrays.asList(countries));
        CountryAdapter adapter = new CountryAdapter(inflater.getContext(), countryList);
        countryInput.setAdapter(adapter);
        countryInput.setValidator(countryValidator);

        countryInput.addTextChangedListener(new AbstractTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Validity is recomputed on each keystroke, so the focus listener and submit both
                // read the state of the current text.
                validCountry = countryValidator.isValid(editable);
            }
        });
        countryInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Leaving a non-empty field that holds no known country shows an error.
                if (!hasFocus && !validCountry && countryInput.getText().length() != 0)
                {
                    countryLayout.setError(Localizer.getString(R.string.LORVAVIA_INVALID_COUNTRY));
                }
                else
                {
                    clearError(countryLayout);
                }
            }
        });

        // When state is restored with the dropdown closed, a huge threshold keeps the restored
        // text from opening the suggestion list; restoreState puts the saved threshold back under
        // the same condition. Without saved state, or with the popup shown, the threshold is left
        // alone.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("autocompletePopupShown"))
        {
            savedThreshold = countryInput.getThreshold();
            countryInput.setThreshold(Integer.MAX_VALUE);
        }

        phoneNumberLayout = (TextInputLayout) view.findViewById(R.id.phoneNumberInputLayout);
        phoneNumberLayout.getEditText().setFilters(new InputFilter[] { new PhoneNumberInputFilter() });

        phoneTypeSpinner = (Spinner) view.findViewById(R.id.phoneTypeSpinner);
        // The spinner lists every PhoneType constant; submit casts the selected item back to
        // PhoneType.
        ArrayAdapter dataAdapter = new ArrayAdapter(inflater.getContext(), R.layout.simple_spinner_dropdown_item_unified, PhoneNumber.PhoneType.values());
        phoneTypeSpinner.setAdapter(dataAdapter);

        view.findViewById(R.id.activationButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        // "Enter" will act as the button pressed.
        BaseUIUtil.setEnterKeyAction(getContext(), phoneNumberLayout.getEditText(), new Runnable()
        {
            @Override
            public void run()
            {
                submit();
            }
        });

        return view;
    }

    public final void submit()
    {
        // A valid country with no listener does nothing. validCountry was computed from this same
        // text, so the code lookup below returns a code rather than null.
        if (listener != null && validCountry)
        {
            String countryCode = findCountryCodeByName(countryInput.getText().toString());
            String phoneNumber = phoneNumberLayout.getEditText().getText().toString();
            PhoneNumber.PhoneType selectedItem = (PhoneNumber.PhoneType) phoneTypeSpinner.getSelectedItem();
            PhoneNumber number = new PhoneNumber(phoneNumber, countryCode, selectedItem);
            listener.onPhoneNumber(number);
        }
        else if (!validCountry)
        {
            countryLayout.setError(Localizer.getString(R.string.LORVAVIA_INVALID_COUNTRY));
        }
    }

    // Appends XK to the country codes when it is not already there.
    public final String[] addXkIfMissing(String[] countries)
    {
        // Linear scan for XK. Example: {"AD","ZW"} has no XK and becomes {"AD","ZW","XK"}; the
        // later sort moves XK into name order.
        for (int i = 0; i < countries.length; i++)
        {
            String countryCode = countries[i];
            if ("XK".equals(countryCode))
            {
                return countries;
            }
        }
        String[] tempArray = Arrays.copyOf(countries, countries.length + 1);
        tempArray[tempArray.length - 1] = "XK";

        return tempArray;
    }

    // Load up the default list of countries.
    public final void loadCountries()
    {
        final String[] isoCountries = addXkIfMissing(Locale.getISOCountries());

        countries = new Country[isoCountries.length];
        for (int i = 0; i < isoCountries.length; i++)
        {
            // The one-argument constructor takes the localized and English names from Locale and
            // leaves alternateName null.
            countries[i] = new Country(isoCountries[i]);
        }

        // These countries also get an alternate name to match against.
        Country.addAlternateName(countries, new Country("TR", "", "Türkiye", "Turkey"));
        Country.addAlternateName(countries, new Country("SZ", "", "Eswatini", "Swaziland"));
        Country.addAlternateName(countries, new Country("CI", "", "Côte d'Ivoire", "Ivory Coast"));

        // Sorting comes after the alternate names are added, which do not affect the order. Both
        // the binary search and the unfiltered suggestion list see countries alphabetically by
        // localized name.
        Arrays.sort(countries);
    }

    public void showPhoneError(String msg)
    {
        phoneNumberLayout.setError(msg);
    }

    // Given a display name, return the ISO country code, or null when no country has that name.
    public final String findCountryCodeByName(String name)
    {
        // Only the name field takes part in the comparison, so a probe with an empty code and
        // empty other names is enough. The match ignores case, so "france" finds "France"; English
        // and alternate names match only when they equal the localized name.
        Country tempCountry = new Country("", name, "", "");
        int index = Arrays.binarySearch(countries, tempCountry);
        if (index >= 0)
        {
            return countries[index].code;
        }
        return null;
    }

    public void setListener(PhoneNumberCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void saveState(Bundle outState)
    {
        super.saveState(outState);
        // The flag stored here is read back under the same key by createContentView and
        // restoreState.
        outState.putBoolean("autocompletePopupShown", countryInput.isPopupShowing());
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null && !savedInstanceState.getBoolean("autocompletePopupShown"))
        {
            // Undoes the Integer.MAX_VALUE threshold set in createContentView when the popup was
            // not showing.
            countryInput.setThreshold(savedThreshold);
        }

        addErrorClearer(phoneNumberLayout);
    }

    @Override
    public int getSoftInputMode()
    {
        return 4;
    }

    public interface PhoneNumberCallback
    {
        public void onPhoneNumber(PhoneNumber number);
    }

    /**
     * Holds a country code, its name in the default locale, its English name and an optional
     * alternate name. Instances sort and print by the localized name, and toString supplies the
     * text the autocomplete puts in the field.
     */
    public static class Country implements Comparable
    {
        public final String code;
        public final String name;
        public final String englishName;
        public String alternateName;

        public Country(String code, String name, String englishName, String alternateName)
        {
            this.code = code;
            this.name = name;
            this.englishName = englishName;
            this.alternateName = alternateName;
        }
        public Country(String code)
        {
            this.code = code;
            // A Locale with an empty language and the given region gives the country's display
            // name in the default locale and in English.
            Locale temp = new Locale("", code);
            this.name = temp.getDisplayCountry();
            this.englishName = temp.getDisplayCountry(Locale.ENGLISH);
        }

        public static void addAlternateName(Country[] countries, Country alt)
        {
            // Stops at the first entry carrying alt's code; a code not present changes nothing.
            // alt holds two names, and the entry gets whichever one differs from its own English
            // name: if Locale already reports "Turkey", the alternate becomes "Türkiye", otherwise
            // "Turkey".
            for (int i = countries.length - 1; i >= 0; i--)
            {
                if (countries[i].code.equals(alt.code))
                {
                    // When the English name already equals the given alternate, the other name is used instead.
                    if (countries[i].englishName.equals(alt.alternateName))
                    {
                        countries[i].alternateName = alt.englishName;
                    }
                    else
                    {
                        countries[i].alternateName = alt.alternateName;
                    }
                    return;
                }
            }
        }

        public int compareByName(Country right)
        {
            // Case-insensitive, so two countries whose names differ only in case compare equal.
            return name.compareToIgnoreCase(right.name);
        }

        @Override
        public String toString()
        {
            return name;
        }

        @Override
        public int compareTo(Object obj)
        {
            // A non-Country argument throws ClassCastException.
            Country right = (Country)obj;
            return compareByName(right);
        }
    }


    public class CountryValidator implements AutoCompleteTextView.Validator
    {
        @Override
        public boolean isValid(CharSequence charSequence)
        {
            // Accepts exactly the names that findCountryCodeByName can resolve, so validity and
            // the submitted code always agree.
            return (findCountryCodeByName(charSequence.toString()) != null);
        }

        @Override
        public CharSequence fixText(CharSequence charSequence)
        {
            // Have nothing to offer here, so return what was given.
            return charSequence;
        }
    }

    // Adapter for the autocomplete list of countries
    public static class CountryAdapter extends ArrayAdapter
    {
        /**
         * Full unfiltered list, copied once in the constructor; every filter pass searches this
         * list and never the shown one.
         */
        public final ArrayList allCountries;
        /**
         * List currently shown. publishResults replaces it, and getItem and getCount read it
         * instead of the list given to the ArrayAdapter superclass.
         */
        public ArrayList countries;
        public CountryFilter filter;

        public CountryAdapter(Context context, ArrayList countries)
        {
            super(context, R.layout.simple_spinner_dropdown_item_unified, countries);
            this.countries = countries;
            allCountries = new ArrayList(this.countries);
        }

        @Override
        public Country getItem(int position)
        {
            return (Country) countries.get(position);
        }

        @Override
        public int getCount()
        {
            return countries.size();
        }

        @Override
        public Filter getFilter()
        {
            // Created on first use and reused afterwards.
            if (filter == null)
            {
                filter = new CountryFilter();
            }
            return filter;
        }

        /**
         * Under the Android Filter contract, performFiltering runs on a worker thread and
         * publishResults on the UI thread.
         */
        public class CountryFilter extends Filter{

            // Adds the country once if its name, English name or alternate name is accepted.
            public final void addIfMatches(ArrayList results, Country country, RowFilter rowFilter)
            {
                // Check the default name.
                if (rowFilter.accept(country.name.toLowerCase()) && !results.contains(country))
                {
                    // results.contains compares references, since Country does not override
                    // equals; this still finds repeats because every candidate is an object from
                    // allCountries.
                    results.add(country);
                }
                // Then the English name.
                else if (rowFilter.accept(country.englishName.toLowerCase()) && !results.contains(country))
                {
                    results.add(country);
                }
                // Finally, check the alternate name.
                else if (country.alternateName != null && rowFilter.accept(country.alternateName.toLowerCase()) && !results.contains(country))
                {
                    results.add(country);
                }
            }
            public final String trimLeadingWhitespace(String str)
            {
                int charPos = 0;
                int len = str.length();
                // Characters at or below the space character count as whitespace, the same rule
                // String.trim uses. "  fr" becomes "fr", and an all-blank constraint becomes "",
                // which prefix-matches every country. Trailing spaces are kept.
                while (charPos < len && ((int)str.charAt(charPos)) <= ' '){
                    charPos++;
                }
                return ((charPos > 0) ? str.substring(charPos, str.length()):str);
            }
            @Override
            public FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                // An empty constraint shows a fresh copy of every country, so later filtering
                // never changes allCountries.
                if (StringUtils.isEmpty(constraint))
                {
                    final ArrayList results = new ArrayList(allCountries);
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                else
                {
                    // Lowercased with the default locale, as the names are in addIfMatches, so
                    // matching ignores case.
                    final String filterString = trimLeadingWhitespace(constraint.toString().toLowerCase());
                    final ArrayList results = new ArrayList();

                    RowFilter filter = new RowFilter(){
                        public boolean matchesPrefix(String item)
                        {
                            return item.startsWith(filterString);
                        }
                        @Override
                        public boolean accept(Object item)
                        {
                            return matchesPrefix((String)item);
                        }
                    };

                    // First, check for matches at the start of the string.
                    // Then, check for the less likely "anywhere in the string" matches.
                    for (Country country : (ArrayList<Country>)allCountries)
                    {
                        // The first pass adds prefix matches in sorted order.
                        addIfMatches(results, country, filter);
                    }

                    filter = new RowFilter(){
                        public boolean matchesContains(String item)
                        {
                            return item.contains(filterString);
                        }
                        @Override
                        public boolean accept(Object item)
                        {
                            return matchesContains((String)item);
                        }
                    };

                    // The second pass adds substring matches and skips countries already taken by
                    // the prefix pass. For "an", names starting with "an" come before names that
                    // only contain it, each group in sorted order.
                    for (Country country : (ArrayList<Country>)allCountries)
                    {
                        addIfMatches(results, country, filter);
                    }

                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results)
            {
                // Update the Adapter's knowledge of the country list.
                countries = (results.values != null) ? (ArrayList)results.values : new ArrayList();
                // Null values become an empty list, so getCount never sees null. An empty result
                // invalidates the data set, and a non-empty one reports a change.
                if (results.count > 0)
                {
                    notifyDataSetChanged();
                }
                else
                {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}

/*
 * Shows a list of properties in a fragment, with an action bar titled from the launching intent's
 * extras or, failing that, the app name. The title is kept across recreation through the saved
 * state. Property clicks from the fragment go to the inherited processPropertyClicked, and both
 * the home button and up navigation act as back.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.ui.device_parameters.BasePropertiesActivity;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.Property;

public class PropertiesActivity extends BasePropertiesActivity implements PropertiesFragment.OnPropertyClicked {

    /**
     * Used both as the intent extra key and as the saved-state key for the title.
     */
    public static final String ARG_TITLE = "arg-title";

    private static final String TAG_PROPERTIES_FRAGMENT = "properties-fragment";

    private String mTitle;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_properties);

        mTitle = getString(R.string.app_name);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it under its tag.
        if (savedInstanceState == null) {

            Fragment propertiesFragment = PropertiesFragment.newInstance();
            // The launching intent must carry extras, since they are read here without a null
            // check.
            propertiesFragment.setArguments(getIntent().getExtras());
            if (getIntent().getExtras().containsKey(ARG_TITLE))
                mTitle = getIntent().getExtras().getString(ARG_TITLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.content,
                    propertiesFragment, TAG_PROPERTIES_FRAGMENT).commit();

        } else {
            mTitle = savedInstanceState.getString(ARG_TITLE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mTitle);
        }

    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onPropertyClicked(Property currentProperty) {
        processPropertyClicked(currentProperty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the title that onCreate reads back when the activity is recreated.
        outState.putString(ARG_TITLE, mTitle);
        super.onSaveInstanceState(outState);
    }

}

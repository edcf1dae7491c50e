/*
 * Builds a list of device settings from a JSON array of descriptions and shows them through a
 * PropertiesAdapter. In onCreate the JSON comes from the arguments, or from saved state when there
 * are no arguments; each element becomes a typed Property chosen by its "type" field. A background
 * task then fills every property's value, either from a SharedPreferences cache or by reading the
 * setting from the DriverService and caching the result, while a non-cancelable progress dialog
 * counts the loaded properties. The host must be a FragmentActivity that implements
 * OnPropertyClicked, because onAttach casts to both and the task uses the activity for preferences
 * and the dialog.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import ru.obvonex.drivers10.service.Consts;
import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.DriverService;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.Result;
import ru.obvonex.drivers10.service.ui.ProgressDialogFragment;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.BoolProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.ColorProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.ListProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.NumberProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.Property;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.StringProperty;

public class PropertiesFragment extends Fragment {

    /**
     * The fragment argument holding the JSON array of property descriptions.
     */
    public static final String ARG_PARAMETERS = "arg-parameters";
    /**
     * The same tag both shows the progress dialog and looks it up again for progress updates and
     * dismissal.
     */
    private static final String TAG_PROGRESS_FRAGMENT = "TAG_PROGRESS_FRAGMENT";
    /**
     * Raw JSON text, kept so onSaveInstanceState can store it and a recreated fragment can parse
     * it again.
     */
    private String mParameters;
    private OnPropertyClicked mListener;
    private PropertiesAdapter mPropertiesAdapter;
    /**
     * Set in onAttach. The read task uses it for SharedPreferences and the support fragment
     * manager.
     */
    private FragmentActivity mParent;

    /**
     * Returns a new instance of this fragment with an empty arguments bundle.
     */
    public static PropertiesFragment newInstance() {
        PropertiesFragment fragment = new PropertiesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PropertiesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority; saved state is read only when there is no arguments bundle.
        if (getArguments() != null) {
            mParameters = getArguments().getString(PropertiesFragment.ARG_PARAMETERS);
        } else {
            mParameters = savedInstanceState.getString(PropertiesFragment.ARG_PARAMETERS);
        }

        // The text must be a JSON array whose elements are objects with string "type", "number"
        // and "name" fields.
        JsonArray parametersJsonArray = JsonParser.parseString(mParameters).getAsJsonArray();

        List<Property> properties = new ArrayList<>();

        for (JsonElement element : parametersJsonArray) {
            JsonObject tempProperty = element.getAsJsonObject();

            String propType = tempProperty.get("type").getAsString();
            String propNumber = tempProperty.get("number").getAsString();
            String propName = tempProperty.get("name").getAsString();
            // Every property receives a warning text; it is empty when "on_change_warning" is
            // absent.
            String onChangeWarning = "";
            if (tempProperty.has("on_change_warning")) {
                onChangeWarning = tempProperty.get("on_change_warning").getAsString();
            }


            switch (propType) {
                case "int":

                    NumberProperty numberProperty = new NumberProperty(propNumber, propName);
                    numberProperty.setOnChangeWarningText(onChangeWarning);
                    // A range is applied only when both "min" and "max" are present; either one
                    // alone is ignored.
                    if (tempProperty.has("min") && tempProperty.has("max")) {
                        numberProperty.setRange(
                                tempProperty.get("min").getAsInt(),
                                tempProperty.get("max").getAsInt()
                        );
                    }
                    properties.add(numberProperty);
                    break;

                case "list":
                    JsonArray items = tempProperty.get("values").getAsJsonArray();

                    LinkedList<Integer> itemsValues = new LinkedList<>();
                    LinkedList<String> itemsEntries = new LinkedList<>();

                    for (JsonElement subProp : items) {
                        JsonObject tempSubProp = (JsonObject) subProp;
                        // Keys are parsed as doubles, then cast, which truncates toward zero:
                        // "2.0" gives 2 and "2.7" gives 2. Keys and descriptions are appended
                        // together, so index i of both arrays describes the same entry.
                        itemsValues.add((int) Double.parseDouble(tempSubProp.get("key").getAsString()));
                        itemsEntries.add(tempSubProp.get("description").getAsString());
                    }

                    ListProperty listProperty = new ListProperty(propNumber, propName);
                    // ArrayUtils.toPrimitive turns the boxed Integer array into the int[] that
                    // setEntryValues takes.
                    listProperty.setEntryValues(
                            ArrayUtils.toPrimitive(itemsValues.toArray(new Integer[0])),
                            itemsEntries.toArray(new String[0])
                    );
                    listProperty.setOnChangeWarningText(onChangeWarning);
                    properties.add(listProperty);

                    break;
                case "string":
                    StringProperty stringProperty = new StringProperty(propNumber, propName);
                    stringProperty.setOnChangeWarningText(onChangeWarning);
                    if (tempProperty.has("validator")) {
                        stringProperty.setValidator(tempProperty.get("validator").getAsString());
                    }
                    if (tempProperty.has("max_length")) {
                        stringProperty.setMaxLength(tempProperty.get("max_length").getAsInt());
                    }
                    properties.add(stringProperty);
                    break;

                case "bool":
                    BoolProperty boolProperty = new BoolProperty(propNumber, propName);
                    boolProperty.setOnChangeWarningText(onChangeWarning);
                    properties.add(boolProperty);
                    break;

                case "color":
                    ColorProperty colorProperty = new ColorProperty(propNumber, propName);
                    colorProperty.setOnChangeWarningText(onChangeWarning);
                    properties.add(colorProperty);
                    break;

                // Elements with an unknown type get no Property. The progress maximum below still
                // counts every JSON element.
                default:
                    break;
            }

        }

        // mListener is already set here, since onAttach runs before onCreate in the fragment
        // lifecycle.
        mPropertiesAdapter = new PropertiesAdapter(properties, mListener);

        new ReadPropertiesTask(
                ((CustomApplication) getActivity().getApplication()).service(),
                parametersJsonArray.size()
        ).execute(properties.toArray(new Property[0]));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the raw JSON so onCreate can rebuild the properties when there are no arguments.
        outState.putString(ARG_PARAMETERS, mParameters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_properties_list, container, false);

        // The adapter is installed only when the inflated root itself is a RecyclerView.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(mPropertiesAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a FragmentActivity fails the first cast and also gets the "must
        // implement OnPropertyClicked" message.
        try {
            mParent = (FragmentActivity) activity;
            mListener = (OnPropertyClicked) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPropertyClicked");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mParent = (FragmentActivity) context;
            mListener = (OnPropertyClicked) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPropertyClicked");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Input is the properties to fill, progress is the count finished so far, and the result
     * decides whether the dialog closes or shows errorText.
     */
    private class ReadPropertiesTask extends AsyncTask<Property, Integer, Boolean> {
        private DriverService fptr;
        private String errorText;
        /**
         * Maximum for the progress dialog, taken from the JSON array size.
         */
        private int max;

        ReadPropertiesTask(DriverService fptr, int max) {
            this.fptr = fptr;
            this.max = max;
        }

        /**
         * The dialog is non-cancelable, so the user waits until onPostExecute dismisses it.
         */
        private void showDialog() {

            Bundle args = new Bundle();
            args.putString("title", "");
            args.putString("message", "Производится чтение настроек...");
            args.putBoolean("cancelable", false);
            args.putInt("max", max);

            DialogFragment fragment = ProgressDialogFragment.newInstance();
            fragment.setArguments(args);
            fragment.show(mParent.getSupportFragmentManager(), TAG_PROGRESS_FRAGMENT);
        }

        @Override
        protected Boolean doInBackground(Property... params) {

            // The cache is keyed by property id and lives in SharedPreferences, so it outlasts the
            // fragment. Once a setting is cached, later loads use the cache and do not read the
            // device.
            SharedPreferences sp = mParent.getSharedPreferences(Consts.PROPERTIES_STORAGE, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            int property_counter = 0;

            for (Property property : params) {

                //check cache
                if (sp.contains(property.id())) {

                    // Value and initial value get the same string, so a freshly loaded property
                    // starts equal to its initial value. The "" default is never used, because
                    // contains() was checked first.
                    property.setValue(sp.getString(property.id(), ""), true);
                    property.setInitialValue(sp.getString(property.id(), ""));

                } else {

                    Result result =
                            fptr.readSetting(property.id());

                    // A failed read disables the property and caches nothing, so the next load
                    // tries the device again. continue skips publishProgress, so failed reads do
                    // not advance the counter.
                    if (result.getErrorCode() != 0) {
                        property.setEnabled(false);
                        continue;
                    }

                    switch (property.type()) {
                        case Property.TYPE_NUMBER:
                        case Property.TYPE_LIST:
                        case Property.TYPE_STRING:
                            //cache it
                            property.setValue(result.getData(), true);
                            property.setInitialValue(result.getData());
                            editor.putString(property.id(), result.getData());
                            break;
                        case Property.TYPE_BOOL:
                            //cache it
                            property.setValue(result.getData(), true);
                            property.setInitialValue(result.getData());
                            editor.putString(property.id(), result.getData());
                            break;
                        case Property.TYPE_COLOR:
                            // The device returns a decimal RGB number, which is turned into a
                            // signed ARGB string with full alpha. Example: "16711680" becomes hex
                            // "ff0000", "#ff0000" parses to -65536, and "-65536" is stored. Short
                            // hex is left-padded: "255" becomes "0000ff" and gives -16776961.
                            String color = String.valueOf(Color.parseColor("#" + StringUtils.leftPad(
                                    Long.toHexString(Long.parseLong(result.getData())), 6, '0')));
                            property.setValue(color, true);
                            property.setInitialValue(color);
                            //cache it
                            editor.putString(property.id(), color);
                            break;
                        default:
                            break;
                    }
                }

                // Counts only properties that received a value, either from the cache or from the
                // device.
                publishProgress(++property_counter);
            }

            // All new device reads are written in one batch after the loop; apply() commits them
            // asynchronously.
            editor.apply();
            return true;
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            ProgressDialogFragment fragment = getProgressDialogFragment();
            // The dialog may not be found, in which case the update is dropped.
            if (fragment == null) {
                return;
            }

            fragment.updateProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rebinds every row so loaded values and disabled flags appear. This runs before the
            // dialog lookup, so the list refreshes even when no dialog is found.
            mPropertiesAdapter.notifyDataSetChanged();

            ProgressDialogFragment fragment = getProgressDialogFragment();
            if (fragment == null) {
                return;
            }

            // On false the dialog stays open showing errorText. On true it is dismissed, allowing
            // state loss so the dismissal does not throw after the activity has saved its state.
            if (!result) {
                fragment.setMessage(errorText);
            } else {
                fragment.dismissAllowingStateLoss();
            }
        }

    }

    /**
     * Delegates to the adapter built in onCreate, so it works only after onCreate has run.
     */
    public Property findProperty(String id) {
        return mPropertiesAdapter.findProperty(id);
    }

    private ProgressDialogFragment getProgressDialogFragment() {
        return (ProgressDialogFragment) mParent.getSupportFragmentManager()
                .findFragmentByTag(TAG_PROGRESS_FRAGMENT);
    }

    /**
     * The host activity implements this. It receives the clicked row's property; for bool rows the
     * value has already been toggled.
     */
    public interface OnPropertyClicked {
        void onPropertyClicked(Property currentProperty);
    }
}

package ru.obvonex.drivers10.service.ui.device_parameters.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.DriverService;
import ru.obvonex.drivers10.service.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnMenuClickListener}
 * interface.
 */
public class MenuFragment extends Fragment {

    private OnMenuClickListener mListener;
    private ArrayList<MenuItem> mMenu = new ArrayList<>();

    private DriverService fptr() {
        return ((CustomApplication) getActivity().getApplication()).service();
    }

    /**
     * The arguments start empty. DevicePropertiesActivity replaces them with its intent extras.
     */
    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is rebuilt from the service on every onCreate, including after recreation.
        mMenu = new ArrayList<>();
        // Expects a JSON array of objects, each with a "section" string and a "parameters" array.
        // Malformed or differently shaped data throws here and fails fragment creation. Each
        // section's parameters go to MenuItem as JSON text.
        JsonArray mapping = JsonParser.parseString(fptr().getMapping("GuiParametersMapping")).getAsJsonArray();
        for (JsonElement section : mapping) {
            // Sections without parameters get no menu entry.
            if (section.getAsJsonObject().getAsJsonArray("parameters").size() == 0) {
                continue;
            }
            mMenu.add(new MenuItem(section.getAsJsonObject().get("section").getAsString(),
                    section.getAsJsonObject().getAsJsonArray("parameters").toString()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);

        // Only a RecyclerView root gets an adapter; with any other root layout the list stays
        // empty.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // mListener is set in onAttach, which runs before onCreateView. The landscape test
            // matches the activity's two-pane check, so highlighting appears only when details
            // show beside the menu.
            recyclerView.setAdapter(new MenuAdapter(mMenu, mListener, getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE));
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMenuClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMenuClickListener");
        }
    }

    /**
     * The hosting activity must implement OnMenuClickListener. Otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnMenuClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMenuClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnMenuClickListener {
        void onMenuClick(MenuItem item);
    }
}

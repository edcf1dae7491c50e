/*
 * Binds a list of menu items to RecyclerView rows that show each item's title. A tap on a row is
 * passed to the listener, and that row is remembered as the selected one. When highlighting is
 * enabled, the selected row is drawn in the accent colour and all other rows in the light
 * background.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.menu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.service.R;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private final List<MenuItem> mValues;
    private MenuFragment.OnMenuClickListener mListener;
    /**
     * -1 means no row has been tapped yet; it is read only when mHighlightSelected is true.
     */
    private int mSelected = -1;
    private boolean mHighlightSelected;

    public MenuAdapter(List<MenuItem> items, MenuFragment.OnMenuClickListener listener, boolean highlightSelected) {
        mValues = items;
        mListener = listener;
        mHighlightSelected = highlightSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // Both branches set the background, because recycled holders would otherwise keep the
        // highlight of an earlier row.
        if (mSelected == position && mHighlightSelected) {
            holder.mLayout.setBackgroundResource(R.color.colorAccent);
        } else {
            holder.mLayout.setBackgroundResource(android.R.color.background_light);
        }
        holder.mContentView.setText(mValues.get(position).title);
        // The listener is called before the selection changes. notifyDataSetChanged then rebinds
        // every row, which clears the previous highlight.
        holder.mContentView.setOnClickListener(view -> {
            mListener.onMenuClick(mValues.get(position));
            mSelected = position;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final LinearLayout mLayout;
        public MenuItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.content);
            mLayout = view.findViewById(R.id.layout);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}

/*
 * Binds a list of Property objects to RecyclerView rows, picking one of three row layouts (simple
 * text, checkbox or color swatch) by each property's type. On each bind it registers itself as
 * that property's change listener, so a reported change redraws just that row through
 * onPropertyChanged. Row clicks read the property from the view's tag and pass it to the
 * OnPropertyClicked listener. Bool rows first toggle the property's value and checkbox themselves.
 */
package ru.obvonex.drivers10.service.ui.device_parameters.section;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.ListProperty;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.Property;

/**
 * Adapter showing device properties; view types follow {@link Property#type()}:
 * 0 - list, 1 and 2 - simple values, 3 - bool, 4 - color.
 */
public class PropertiesAdapter extends RecyclerView.Adapter implements Property.OnPropertyChangedListener {

    /**
     * The caller's list is stored as is, not copied. Its order defines the adapter positions, and
     * onPropertyChanged maps a property back to its row with indexOf.
     */
    private final List<Property> mValues;
    /**
     * May be null, so every click handler checks it before calling.
     */
    private PropertiesFragment.OnPropertyClicked mListener;

    public PropertiesAdapter(List<Property> items, PropertiesFragment.OnPropertyClicked listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * The property's type() is returned unchanged, so view type ids are the Property TYPE_
     * constants that both onCreateViewHolder and onBindViewHolder switch on.
     */
    @Override
    public int getItemViewType(int position) {
        return mValues.get(position).type();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Number, list and string rows share one layout and holder class; list rows differ only in
        // how onBindViewHolder fills the value text.
        switch (viewType) {
            case Property.TYPE_NUMBER:
            case Property.TYPE_LIST:
            case Property.TYPE_STRING: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.simple_property_layout, parent, false);
                return new SimplePropertyViewHolder(view);
            }
            case Property.TYPE_BOOL: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bool_property_layout, parent, false);
                return new BoolPropertyViewHolder(view);
            }
            case Property.TYPE_COLOR: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.color_property_layout, parent, false);
                return new ColorPropertyViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (mValues.get(position) == null)
            return;

        switch (mValues.get(position).type()) {
            case Property.TYPE_NUMBER:
            case Property.TYPE_STRING: {
                SimplePropertyViewHolder h = (SimplePropertyViewHolder) holder;
                h.mItem = mValues.get(position);
                // Registering on every bind means a recycled holder re-attaches this adapter to
                // whichever property it now shows.
                h.mItem.setOnPropertyChangedListener(this);
                h.mView.setEnabled(h.mItem.isEnabled());
                h.mTitleView.setText(mValues.get(position).title());
                h.mValueView.setText(mValues.get(position).value());
                // The click handler reads the property from the view's tag rather than capturing a
                // position, so it always acts on the property most recently bound to this view.
                h.mView.setTag(h.mItem);
                h.mView.setOnClickListener(v -> {
                    if (null != mListener) {
                        mListener.onPropertyClicked((Property) v.getTag());
                    }
                });
            }
            break;
            case Property.TYPE_LIST: {
                SimplePropertyViewHolder h = (SimplePropertyViewHolder) holder;
                h.mItem = mValues.get(position);
                h.mItem.setOnPropertyChangedListener(this);
                h.mView.setEnabled(h.mItem.isEnabled());
                h.mTitleView.setText(mValues.get(position).title());
                // List rows show the entry text that getEntry maps from the stored value, not the
                // raw value.
                h.mValueView.setText(((ListProperty) mValues.get(position)).getEntry(mValues.get(position).value()));
                h.mView.setTag(h.mItem);
                h.mView.setOnClickListener(v -> {
                    if (null != mListener) {
                        mListener.onPropertyClicked((Property) v.getTag());
                    }
                });
            }
            break;
            case Property.TYPE_BOOL: {
                BoolPropertyViewHolder h = (BoolPropertyViewHolder) holder;
                h.mItem = mValues.get(position);
                h.mItem.setOnPropertyChangedListener(this);
                h.mTitleView.setText(mValues.get(position).title());
                h.mCheckBox.setChecked(mValues.get(position).isChecked());
                h.mView.setTag(h.mItem);
                // Toggles the stored value: a checked property becomes "0" and an unchecked one
                // becomes "1". The second argument is false here, whereas loading in
                // PropertiesFragment passes true.
                h.mView.setOnClickListener(v -> {
                    Property property = (Property) v.getTag();
                    if (property == null)
                        return;
                    if (property.isChecked()) {
                        property.setValue("0", false);
                    } else {
                        property.setValue("1", false);
                    }

                    // Updates the checkbox straight from the clicked view, so the new state shows
                    // without waiting for a rebind. The listener then receives the already-toggled
                    // property.
                    CheckBox cb = v.findViewById(R.id.checkBox);
                    cb.setChecked(property.isChecked());

                    if (null != mListener) {
                        mListener.onPropertyClicked((Property) v.getTag());
                    }
                });
                h.mView.setEnabled(h.mItem.isEnabled()); // a recycled row may have shown a disabled property
                // A disabled property gets a flat color background. An enabled one gets back the
                // drawable captured when the holder was created, because a recycled holder may
                // still carry the disabled color.
                if (!h.mItem.isEnabled()) {
                    h.mView.setBackgroundResource(R.color.colorListItemDisabled);
                } else {
                    h.mView.setBackground(h.mBackground);
                }
            }
            break;
            case Property.TYPE_COLOR: {
                ColorPropertyViewHolder h = (ColorPropertyViewHolder) holder;
                h.mItem = mValues.get(position);
                h.mItem.setOnPropertyChangedListener(this);
                h.mView.setEnabled(h.mItem.isEnabled());
                h.mTitleView.setText(mValues.get(position).title());
                if (h.mItem.value() != null) {
                    // mutate() gives this image its own drawable state, so changing its color does
                    // not recolor other views that share the same drawable. The value is a signed
                    // decimal ARGB int as cached by PropertiesFragment, e.g. "-65536" for opaque
                    // red.
                    GradientDrawable gd = (GradientDrawable) h.mImage.getDrawable().mutate();
                    gd.setColor(Integer.parseInt(h.mItem.value()));
                }
                h.mView.setTag(h.mItem);
                h.mView.setOnClickListener(v -> {
                    if (null != mListener) {
                        mListener.onPropertyClicked((Property) v.getTag());
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holder for number, list and string rows. mItem is set on each bind.
     */
    public class SimplePropertyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mValueView;
        public Property mItem;

        public SimplePropertyViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mValueView = view.findViewById(R.id.value);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    public class BoolPropertyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mValueView;
        public final CheckBox mCheckBox;
        /**
         * The layout's original background, taken before any bind, is used to restore enabled
         * rows.
         */
        public final Drawable mBackground;
        public Property mItem;

        public BoolPropertyViewHolder(View view) {
            super(view);
            mView = view;
            mBackground = view.getBackground();
            mTitleView = view.findViewById(R.id.title);
            mValueView = view.findViewById(R.id.value);
            mCheckBox = view.findViewById(R.id.checkBox);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    public class ColorPropertyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final ImageView mImage;
        public Property mItem;

        public ColorPropertyViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mImage = view.findViewById(R.id.value);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    /**
     * Linear search comparing each property's id() with the argument. It returns the first match,
     * or null when none matches.
     */
    public Property findProperty(String nameParam) {
        for (Property property : mValues) {
            if (property.id().equals(nameParam))
                return property;
        }
        return null;
    }

    @Override
    public void onPropertyChanged(Property property) {
        // Only the changed property's row is rebound. The property must be an element of mValues
        // for indexOf to find its position.
        this.notifyItemChanged(mValues.indexOf(property));
    }

}

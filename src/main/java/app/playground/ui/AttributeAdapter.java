/*
 * Shows a list of PlaygroundAttribute entries as cards, each with an icon and a text label, in one
 * of two modes set by a shared editing flag. onCreateViewHolder inflates a card, and
 * onBindViewHolder fills it from the entry at that position and applies the mode. In edit mode the
 * card spans the parent's width and shows both views. Otherwise it wraps its content, shows only
 * the icon, and a tap swaps icon and text. setEditing changes the flag that later binds and every
 * tap read.
 */
package app.playground.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvazo.R;

import java.util.ArrayList;

import com.lanvazo.PlaygroundAttribute;

public class AttributeAdapter extends RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder> {

    public static class AttributeViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;

        public AttributeViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                }
            });
            card = itemView.findViewById(R.id.idAttributeCV);
        }

        public CardView getCard() {
            return card;
        }
    }

    private final ArrayList<PlaygroundAttribute> attributes;
    /**
     * False by default, so cards start icon-only and respond to taps.
     */
    private boolean editing = false;

    public AttributeAdapter(ArrayList<PlaygroundAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AttributeViewHolder holder, final int position) {
        PlaygroundAttribute attribute = attributes.get(position);
        TextView textView = holder.getCard().findViewById(R.id.idAttributeTV);
        ImageView imageView = holder.getCard().findViewById(R.id.idAttributeIV);
        // The width is changed on this object in place and applied by the setLayoutParams call
        // below.
        ViewGroup.LayoutParams lp = holder.getCard().getLayoutParams();

        textView.setText(attribute.getDisplayString(textView.getContext()));

        // The mode is read at bind time, so a width change appears only on cards bound after
        // setEditing. Both views are set each time, since a recycled card may have been tapped.
        imageView.setVisibility(View.VISIBLE);
        if (editing) {
            textView.setVisibility(View.VISIBLE);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            textView.setVisibility(View.GONE);
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // A fresh listener is set on each bind so it refers to this bind's views. It reads editing
        // at tap time, so taps do nothing while edit mode is on, even on cards bound before
        // setEditing(true).
        holder.getCard().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // outside edit mode, tapping toggles between the icon and the text
                if (!editing) {
                    if (imageView.getVisibility() == View.VISIBLE) {
                        imageView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Setting the params back makes the card lay out again with the width chosen above.
        holder.getCard().setLayoutParams(lp);
        // Unavailable entries get a drawable built by getUnavailableFeature from the same icon id,
        // in place of the plain resource.
        if (attribute.isAvailable()) {
            imageView.setImageResource(attribute.getIconResID(imageView.getContext()));
        } else {
            imageView.setImageDrawable(attribute.getUnavailableFeature(attribute.getIconResID(imageView.getContext()), imageView.getContext()));
        }
    }
    /**
     * Does not notify the adapter itself.
     */
    public void setEditing(boolean edit) {
        this.editing = edit;
    }
    @NonNull
    @Override
    public AttributeAdapter.AttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.details_attribute_card, parent, false);
        return new AttributeViewHolder(view);
    }
}

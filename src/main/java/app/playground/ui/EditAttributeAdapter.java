/*
 * Binds each PlaygroundAttribute to an editable card whose chip group picks a true, false or other
 * value, and writes each pick back into the adapter's list. onBindViewHolder tags the chip group
 * with the attribute name and routes its check-state changes to updateAttribute. When
 * setPlayground has supplied a playground, it preselects the chip matching that playground's
 * stored value via hasAttribute. getAttributes returns the same list that updateAttribute writes
 * to, so the caller reads the edits from it. setPlayground must run before binding for any chip to
 * be preselected.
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

import com.google.android.material.chip.ChipGroup;
import com.lanvazo.R;
import com.lanvazo.PlaygroundAttribute;
import com.lanvazo.Playground2;
import com.lanvazo.PlaygroundUtils;

import java.util.ArrayList;
import java.util.List;

public class EditAttributeAdapter extends RecyclerView.Adapter<EditAttributeAdapter.EditAttributeViewHolder> {

    public static class EditAttributeViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;

        public EditAttributeViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                }
            });
            card = itemView.findViewById(R.id.attributeEditCV);
        }

        public CardView getCard() {
            return card;
        }
    }
    /**
     * Null until setPlayground is called; it is read only to preselect chips.
     */
    private Playground2 playground;
    private final ArrayList<PlaygroundAttribute> attributes;


    public EditAttributeAdapter(ArrayList<PlaygroundAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }

    /**
     * The name comes from the group's tag, and the entry at position is replaced by a new object
     * rather than edited. For example, checking attFalse on the card tagged "Shade" stores a new
     * entry with Attribute "Shade" and AttValue attributeFALSE. When no chip is left checked, the
     * entry keeps its last value.
     */
    private void updateAttribute(PlaygroundAttribute attribute, int position, ChipGroup chipGroup, List<Integer> chips) {
        String attributeName = (String) chipGroup.getTag();

        // called whether we're turning on or off an attribute, so we only act when exactly one chip is checked
        if (chips.size() == 1) {
            // user is trying to add or modify the attribute
            PlaygroundAttribute a = new PlaygroundAttribute();
            a.Attribute = attributeName;
            int checkedId = chipGroup.getCheckedChipId();

            if (checkedId == R.id.attTrue) {
                a.AttValue = PlaygroundUtils.attributeTRUE;
            } else if (checkedId == R.id.attFalse) {
                a.AttValue = PlaygroundUtils.attributeFALSE;
            } else {
                a.AttValue = PlaygroundUtils.attributeUNKNOWN;
            }
            attributes.set(position, a);
        }

    }

    /**
     * Scans every entry of the playground's list. It returns true if any entry with this name has
     * exactly this value, and false when the list is null or nothing matches. It needs playground
     * to be non-null, which its only caller checks first.
     */
    private boolean hasAttribute(String attribute, int value) {
        boolean hasAtt = false;

        if (this.playground.attributes != null) {

            for (PlaygroundAttribute att : this.playground.attributes) {
                if (att.Attribute.equals(attribute)) {

                    if (att.AttValue == value) {
                        hasAtt = true;
                    }
                }
            }
        }
        return hasAtt;
    }
    /**
     * Returns the live list, including every replacement made by updateAttribute.
     */
    public ArrayList<PlaygroundAttribute> getAttributes() { return this.attributes; }

    @Override
    public void onBindViewHolder(@NonNull EditAttributeViewHolder holder, final int position) {
        PlaygroundAttribute attribute = attributes.get(position);
        TextView textView = holder.getCard().findViewById(R.id.idAttributeTVEdit);
        ImageView imageView = holder.getCard().findViewById(R.id.idAttributeIVEdit);
        ChipGroup chipGroup = holder.getCard().findViewById(R.id.idAttributeCGEdit);

        textView.setText(attribute.getDisplayString(textView.getContext()));
        imageView.setImageResource(attribute.getIconResID(imageView.getContext()));

        chipGroup.setTag(attribute.Attribute);
        // The listener is set before the chips are cleared and checked below, so a preselection
        // the group reports also passes through updateAttribute. Clearing leaves zero chips
        // checked, which updateAttribute ignores.
        chipGroup.setOnCheckedStateChangeListener((group, list) -> updateAttribute(attribute, position, group, list));
        // With no playground set, no chip is preselected. If both values are listed, 1 is checked
        // ahead of 0. A recycled card's earlier check is cleared first.
        chipGroup.clearCheck();
        if (this.playground != null) {
            if (hasAttribute(attribute.Attribute, PlaygroundUtils.attributeTRUE)) {
                chipGroup.check(R.id.attTrue);
            } else if (hasAttribute(attribute.Attribute, PlaygroundUtils.attributeFALSE)) {
                chipGroup.check(R.id.attFalse);
            }
        }
    }

    @NonNull
    @Override
    public EditAttributeAdapter.EditAttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.details_attribute_card_edit, parent, false);
        return new EditAttributeViewHolder(view);
    }
    public void setPlayground(Playground2 playground){
        this.playground = playground;
    }
}

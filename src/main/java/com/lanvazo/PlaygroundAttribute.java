/*
 * Sorts each feature name into one of four categories through three parallel arrays, CATALOGUE,
 * ICONS and CATEGORY_NAMES, which share one index, so a row at index i has its icon and category
 * label at index i too. A category string is turned into that index through its position in
 * PlaygroundConstants.ATTRIBUTE_CATEGORIES, while a single attribute finds its index by searching
 * CATALOGUE for its name. Attributes cross screens as Parcelables, written and read as the name
 * followed by the value.
 */
package com.lanvazo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * One feature of a playground: its name and whether the playground has it (AttValue 1 yes, 0 no,
 * 2 unknown). The catalogue below lists the names of each category, in the order of
 * PlaygroundConstants.ATTRIBUTE_CATEGORIES; ordering is by category, then by name.
 */
public class PlaygroundAttribute implements Parcelable, Comparable<PlaygroundAttribute> {
    public String Attribute;
    public int AttValue;

    /**
     * Row i must line up with ICONS[i], CATEGORY_NAMES[i] and ATTRIBUTE_CATEGORIES[i]. A new row
     * needs an entry in each of them.
     */
    private static final String[][] CATALOGUE = {
            {"Swings", "Slide", "Climber", "Monkey Bars", "Seesaw", "Spinner", "Zip Line"},
            {"Toddlers", "Preschoolers", "Kids", "Teens"},
            {"Restrooms", "Shade", "Benches", "Picnic Tables", "Drinking Water", "Fenced"},
            {"Sand", "Wood Chips", "Rubber", "Grass", "Pea Gravel", "Turf"}
    };
    private static final int[] ICONS = {R.drawable.ic_attribute_equipment, R.drawable.ic_attribute_ages,
            R.drawable.ic_attribute_amenities, R.drawable.ic_attribute_surfaces};
    private static final int[] CATEGORY_NAMES = {R.string.attribute_category_equipment, R.string.attribute_category_ages,
            R.string.attribute_category_amenities, R.string.attribute_category_surfaces};

    public PlaygroundAttribute() {}

    private static int categoryIndex(String category) {
        for (int i = 0; i < PlaygroundConstants.ATTRIBUTE_CATEGORIES.length; i++) {
            if (PlaygroundConstants.ATTRIBUTE_CATEGORIES[i].equals(category)) return i;
        }
        // A category that isn't listed falls back to index 0, so "toys" gives the equipment row
        // and label. A name that isn't listed falls to the last category instead.
        return 0;
    }

    /**
     * The category index of this attribute's name; a name outside the catalogue counts as the
     * last category.
     */
    private int getCategoryIndex() {
        for (int i = 0; i < CATALOGUE.length; i++) {
            for (String name : CATALOGUE[i]) {
                // Exact, case-sensitive match, and the first row wins. "slide" is not found and
                // falls to surfaces, as does a null Attribute.
                if (name.equals(Attribute)) return i;
            }
        }
        return CATALOGUE.length - 1;
    }

    public static String[] getCategoryAttributes(String category) {
        return CATALOGUE[categoryIndex(category)];
    }

    /**
     * One attribute per name of the category, each with an unknown value.
     */
    public static ArrayList<PlaygroundAttribute> getCategoryAttributesList(String category) {
        ArrayList<PlaygroundAttribute> list = new ArrayList<>();
        for (String name : getCategoryAttributes(category)) {
            PlaygroundAttribute attribute = new PlaygroundAttribute();
            attribute.Attribute = name;
            // Every feature starts unknown, so a fresh list claims nothing about the playground.
            attribute.AttValue = PlaygroundUtils.attributeUNKNOWN;
            list.add(attribute);
        }
        return list;
    }

    public static String getCategoryString(Context context, String category) {
        return context.getResources().getString(CATEGORY_NAMES[categoryIndex(category)]);
    }

    public boolean isAvailable() {
        return AttValue == PlaygroundUtils.attributeTRUE;
    }

    public String getDisplayString(Context context) {
        return Attribute;
    }

    public int getIconResID(Context context) {
        // Example: "Shade" is found in row 2, so it gets the amenities icon.
        return ICONS[getCategoryIndex()];
    }

    /**
     * The icon greyed out and faded, for a feature the playground lacks.
     */
    public Drawable getUnavailableFeature(int resId, Context context) {
        // mutate gives this drawable its own state, so the grey filter and fade don't reach other
        // users of the same resource.
        Drawable icon = ContextCompat.getDrawable(context, resId).mutate();
        icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        // 96 of 255 is about 38% opacity.
        icon.setAlpha(96);
        return icon;
    }

    public int compareTo(PlaygroundAttribute other) {
        // Example: "Zip Line" (category 0) sorts before "Benches" (category 2). Within one
        // category the names sort alphabetically.
        int byCategory = Integer.compare(getCategoryIndex(), other.getCategoryIndex());
        return byCategory != 0 ? byCategory : Attribute.compareTo(other.Attribute);
    }

    private PlaygroundAttribute(Parcel in) {
        // Reads in the same order writeToParcel writes: the name, then the value.
        Attribute = in.readString();
        AttValue = in.readInt();
    }

    public static final Creator<PlaygroundAttribute> CREATOR = new Creator<PlaygroundAttribute>() {
        public PlaygroundAttribute createFromParcel(Parcel in) {
            return new PlaygroundAttribute(in);
        }

        public PlaygroundAttribute[] newArray(int size) {
            return new PlaygroundAttribute[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(Attribute);
        out.writeInt(AttValue);
    }
}

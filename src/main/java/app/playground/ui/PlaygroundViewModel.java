/*
 * Holds a playground being edited across configuration changes: its slug, a comma-separated value
 * list, a location, lists of added and removed ids, and a changed flag. Setters and add methods
 * fill this state, and getters return the stored objects themselves. resetIds, clearDetails and
 * the clear methods each empty a separate part of it.
 */
package app.playground.ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PlaygroundViewModel extends ViewModel {
    private String name = "";
    private String slug = "";
    private String valueList = "";
    /**
     * Created lazily by getLocationLiveData and kept separate from location; setLocation does not
     * post to it.
     */
    private MutableLiveData<LatLng> locationLiveData;
    private LatLng location;
    private ArrayList<Integer> addedIds = new ArrayList<>();
    private ArrayList<Integer> removedIds = new ArrayList<>();
    private boolean changed = false;

    public void addRemovedId(int id) {
        this.removedIds.add(id);
    }

    /**
     * Only adding sets changed; adding a removed id leaves the flag as it is.
     */
    public void addAddedId(int id) {
        this.addedIds.add(id);
        this.changed = true;
    }
    /**
     * Swaps in new lists, so lists returned earlier by getAddedIds or getRemovedIds keep their
     * contents. clearAddedIds and clearRemovedIds instead empty the same object that callers may
     * hold. Always returns true.
     */
    public boolean resetIds() {
        this.addedIds = new ArrayList<>();
        this.removedIds = new ArrayList<>();
        return true;
    }
    /**
     * Leaves name, the id lists and changed untouched.
     */
    public boolean clearDetails() {
        this.slug = "";
        this.valueList = "";
        location = null;
        return true;
    }

    public void clearRemovedIds() {
        this.removedIds.clear();
    }

    public void clearAddedIds() {
        this.addedIds.clear();
    }

    public ArrayList<Integer> getRemovedIds() {
        return this.removedIds;
    }

    public int getValueCount() {
        // Counts comma-separated entries: "3,7,9" gives 3, and because split drops trailing empty
        // strings, "3,7," gives 2. The empty check is needed because splitting "" yields one
        // element.
        return this.valueList.isEmpty() ? 0 : this.valueList.split(",").length;
    }

    public String getValueList() { return this.valueList.isEmpty() ? "" : this.valueList; }

    public MutableLiveData<LatLng> getLocationLiveData() {
        if (locationLiveData == null) {
            locationLiveData = new MutableLiveData<>();
        }
        return locationLiveData;
    }

    public String getSlug() {
        return this.slug;
    }

    public boolean isChanged() {
        return changed;
    }

    public LatLng getLocation() {
        return location;
    }

    public ArrayList<Integer> getAddedIds() {
        return this.addedIds;
    }

    public void setName(String name) {
        // A null argument throws NullPointerException at isEmpty, as in the other setters.
        this.name = name.isEmpty() ? "" : name;
    }

    public void setValueList(String valueList) {
        this.valueList = valueList.isEmpty() ? "" : valueList;
    }

    public void setSlug(String slug) {
        this.slug = slug.isEmpty() ? "" : slug;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setLocation(LatLng loc) {
        this.location = loc;
    }
}

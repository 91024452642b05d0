/*
 * Lets a user create a new playground or edit an existing one, picking the mode in onCreate from
 * the "type" intent extra: "update" fills the form from the parcelled playground, any other value
 * starts from a blank Playground2. The one playground field is shared by the form handlers, the
 * location and image results in onActivityResult, and both background tasks, each of which reads
 * or replaces it. Attribute lists are built as RecyclerViews with ids counting up from 1000, and
 * savePlayground reads them back by the same ids along with the name, notes and link rows. A valid
 * form goes to SavePlaygroundTask, which posts the JSON, uploads new images, sets the activity
 * result and finishes; a logged-out user is sent to log in first. onStop cancels unfinished
 * loading tasks and onStart starts the cancelled ones again.
 */
package com.lanvazo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.playground.ui.EditAttributeAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.ApiResponse;
import com.lanvazo.ApiResult;
import com.lanvazo.ImagePicker;
import com.lanvazo.MultipartUploader;
import com.lanvazo.Playground2;
import com.lanvazo.PlaygroundAttribute;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.PlaygroundLink;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.tasks.PlaygroundImageTask;
import com.lanvazo.tasks.StaticMapTask;
import com.lanvazo.tasks.StreetViewTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its dialogs, form fields, activity results and inner AsyncTasks all read and write the same
 * playground field, so whichever step last replaced it is what gets saved.
 */
public class AddOrUpdatePlaygroundActivity extends PlaygroundActivity{

    // Instance Variables
    private Playground2 playground;
    /**
     * Holds the "type" extra; "update" picks update mode and "add" allows the discard dialog.
     * SavePlaygroundTask sets it to "update" after a successful save so a later save goes to the
     * existing record.
     */
    private String type;
    /**
     * Holds one inflated edit_link_layout row per link. Removed rows are hidden with GONE rather
     * than taken out, so savePlayground can still send them marked as deleted.
     */
    private LinearLayout linkList;
    /**
     * Hidden whenever the "PERMISSION_external-link" preference is false, in both add and update
     * mode.
     */
    private LinearLayout linksContainer;
    private Button addLinkButton;
    private EditText nameInput;
    private ImageView staticMapImage;
    /**
     * Kept in a field so onStop can cancel it and onStart can tell that it was cancelled and start
     * a new one.
     */
    private StaticMapTask staticMapTask;
    private ImageView streetViewImage;
    private TextView staticMapInfo;
    private ProgressBar staticMapLoader;
    private ProgressBar streetViewLoader;
    private EditText parkingInfoInput;
    private EditText specialNotesInput;
    private TextView streetViewInfo;
    private TextView streetViewHeader;
    private StreetViewTask streetViewTask;
    /**
     * Only created in update mode when the parcelled playground arrived with no attributes; stays
     * null otherwise, which onStart and onStop both check.
     */
    private GetPlaygroundAttributesTask attributesTask;
    /**
     * Map position passed in by the caller (0.0 when the extra is missing); read only by
     * editLocation, and only in add mode.
     */
    private double mapLatitude;
    private double mapLongitude;
    private LinearLayout detailsContainer;
    private LinearLayout uploadedImageList;
    /**
     * Index into the reasons array of showRemoveReasonDialog, written by its single-choice
     * listener; the OK button is disabled until that listener has run, so the index matches a
     * picked reason.
     */
    private int removalReasonIndex;
    private CheckBox noNameCheckbox;
    private Button editLocationButton;
    /**
     * Read from the "remove immediately" extra; setupUpdateMode uses it to open the remove
     * confirmation as soon as the form is filled.
     */
    private boolean removeImmediately;
    /**
     * Shown by GetPlaygroundAttributesTask while attributes are fetched and hidden when any result
     * comes back.
     */
    private LinearLayout attributeLoader;


    //Methods
    private void checkConnectionAndLogin(){
        // Editing needs both a network and a login: when online but logged out, login opens with
        // request code 0, and a cancelled login finishes this screen in onActivityResult. When
        // offline, Try again only closes the dialog (its listener is empty); the check runs again
        // the next time onStart is called. Cancel closes the screen.
        if(isNetworkAvailable()){
            if( ! isLoggedIn()){
                startActivityForResult(new Intent(this,UserLoginActivity.class),0);
            }
        } else{
            AlertDialog.Builder alertDialogBuilder = createNetworkUnavailableDialog();
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {

                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    finish();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }

    }

    /**
     * Adds, for each category in ATTRIBUTE_CATEGORIES, a header and a RecyclerView with an
     * EditAttributeAdapter. The views get ids 1000, 1001, and so on in category order, so three
     * categories give 1000 to 1002. savePlayground finds the lists by this same range, so the
     * start value and the count must stay in step with it. Add mode passes null here because no
     * playground object exists yet.
     */
    private void addAttributeCategories( Playground2 playground){

        // Add attribute categories
        int id = 1000;
        for (String category: PlaygroundConstants.ATTRIBUTE_CATEGORIES){
            ArrayList<PlaygroundAttribute> attributes = PlaygroundAttribute.getCategoryAttributesList(category);
            // The ContextThemeWrapper is what applies the Header style to this plain TextView.
            TextView t = new TextView(new ContextThemeWrapper(this, R.style.Header));
            detailsContainer.addView(t);
            t.setText(PlaygroundAttribute.getCategoryString(this,category));
            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setId(id);
            EditAttributeAdapter adapter = new EditAttributeAdapter( attributes);
            adapter.setPlayground(playground);
            recyclerView.setAdapter(adapter);
            detailsContainer.addView(recyclerView);
            id++;
        }
    }

    /**
     * Shows a newly picked photo in the uploaded image strip at a fixed 300 by 300 pixel size and
     * replaces the street view message with a thank-you. The bitmap is already attached to
     * playground by the caller, so this is display only.
     */
    private void addUploadedImage(Bitmap bitmap) {
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        uploadedImageList.addView(imageView);
        streetViewInfo.setText("Thanks for contributing a photo of this playground!");
    }

    /**
     * Removal asks for a reason from a fixed list plus optional free text, appends both to
     * SpecialNotes, flags the playground and saves it at once.
     */
    private void showRemoveReasonDialog(){

        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(40,0,40,0);
        final EditText text = new EditText(this);
        text.setHint("Reason for removal");
        layout.addView(text);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Why should this playground be removed?");
        alert.setView(layout);
        // Order matters: removalReasonIndex 0 is the duplicate reason, 1 no playground, 2 private
        // playground, 3 other.
        final CharSequence[] reasons = {
                getResources().getString(R.string.removal_reason_duplicate),
                getResources().getString(R.string.removal_reason_no_playground),
                getResources().getString(R.string.removal_reason_private_playground),
                getResources().getString(R.string.removal_reason_other)};

        alert.setSingleChoiceItems(reasons, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // Only the most recent choice is kept; the radio list allows a single selection.
                removalReasonIndex = which;

            }
        });
        alert.setCancelable(true);
        alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                String additionalReason = text.getText().toString().trim();
                if(playground.SpecialNotes == null){
                    playground.SpecialNotes = "";
                }
                // Worked example: notes "Fenced." with the duplicate reason and extra text "see
                // north park" become "Fenced. This playground has been removed. <duplicate text>
                // see north park". An empty extra text leaves a trailing space.
                playground.SpecialNotes = playground.SpecialNotes + " This playground has been removed. " + reasons[removalReasonIndex] + " " + additionalReason;
                // Flagged 1 makes SavePlaygroundTask show the removing message and return
                // result code 9.
                playground.Flagged = 1;
                // The save uses playground as it stands; unlike savePlayground, this path does not
                // copy the form fields into the object first.
                new SavePlaygroundTask(AddOrUpdatePlaygroundActivity.this).execute();
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
        // getButton is called after show(), once the dialog's buttons exist. The OK button starts
        // disabled, so it cannot be pressed before a reason is picked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * A new task is made on every call because an AsyncTask instance can be executed only once;
     * onStart and the location result both rely on this to reload the map.
     */
    private void loadStaticMap() {
        staticMapTask = new StaticMapTask(playground, staticMapImage, staticMapInfo, staticMapLoader);
        staticMapTask.execute();
    }

    /**
     * Creates a fresh task each time for the same reason as loadStaticMap, so it can be rerun
     * after a location change or a cancel in onStop.
     */
    private void loadStreetView() {
        streetViewTask = new StreetViewTask(playground, streetViewImage, streetViewHeader, streetViewInfo, streetViewLoader,0, this);
        streetViewTask.execute();
    }


    /**
     * Must run after setContentView and before either setup method, because those methods and the
     * checkbox listener use these fields.
     */
    private void bindViews(){
        nameInput = findViewById(R.id.add_or_update_playground_name);
        noNameCheckbox = findViewById(R.id.add_or_update_playground_no_name_checkbox);

        parkingInfoInput = findViewById(R.id.add_or_update_parking_info);
        specialNotesInput = findViewById(R.id.add_or_update_special_notes);
        linksContainer = findViewById(R.id.add_or_update_links);
        linkList = findViewById(R.id.add_or_update_link_list);
        addLinkButton = findViewById(R.id.add_or_update_links_add_button);

        staticMapImage = findViewById(R.id.staticMap_image);

        detailsContainer = findViewById(R.id.add_or_update_details);

        streetViewImage = findViewById(R.id.streetView);
        streetViewHeader = findViewById(R.id.streetView_header);
        streetViewInfo = findViewById(R.id.streetView_info);
        streetViewLoader = findViewById(R.id.streetView_loader);
        staticMapLoader = findViewById(R.id.staticMap_loader);
        staticMapInfo = findViewById(R.id.staticMap_info);
        editLocationButton = findViewById(R.id.add_or_update_edit_location_button);

        attributeLoader = findViewById(R.id.details_attribute_loader);
        uploadedImageList = findViewById(R.id.uploaded_image_list);


        // Checking the box sets NameStatus to 2 and locks the name field. Unchecking only unlocks
        // the field and leaves NameStatus alone; savePlayground sets it back to 1 only when the
        // typed name differs from the stored one. In update mode setChecked(true) fires this
        // listener too, after playground has been assigned.
        noNameCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    playground.NameStatus = 2;
                    nameInput.setEnabled(false);
                } else {
                    nameInput.setEnabled(true);
                }
            }
        });
    }



    /**
     * On yes the screen is finished and then a follow-up is chosen by leaveActivityInt: 0 and 2
     * call the inherited login helpers, 4 calls setResult with RESULT_CANCELED, and any other
     * value, such as the 1 and 3 passed from onActivityResult, adds nothing. Cancel leaves the
     * user on the form.
     */
    private void confirmLeave(final int leaveActivityInt){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.discard_changes));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                finish();


                switch(leaveActivityInt){
                    case 0:
                        requireLoginForFavorites();
                        break;
                    case 2:
                        requireLoginForAdd();
                        break;
                    case 4:

                        Intent data = new Intent();
                        setResult(AppCompatActivity.RESULT_CANCELED,data);

                        break;
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * A new playground has no location yet, so the street view is hidden, the edit location button
     * is shown, and a tap on the static map opens the location picker.
     */
    private void setupAddMode() {

        // Runs before playground is created, so the adapters get null instead of an object to read
        // attribute values from.
        addAttributeCategories(null);

        setTitle(getResources().getString(R.string.title_activity_add_playground));
        // The new object keeps 0 coordinates until a location is chosen; savePlayground rejects a
        // save while either coordinate is 0.
        playground = new Playground2();
        editLocationButton.setVisibility(View.VISIBLE);
        streetViewHeader.setVisibility(View.GONE);
        streetViewImage.setVisibility(View.GONE);
        if( ! prefs.getBoolean("PERMISSION_external-link",false)){
            linksContainer.setVisibility(View.GONE);
        }
        staticMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLocation(v);
            }
        });


    }

    private void setupUpdateMode() {
        setTitle(getResources().getString(R.string.title_activity_update_playground));
        // The "playground" parcel extra must be present in update mode; every step below reads
        // from it.
        playground = getIntent().getParcelableExtra("playground");

        // NameStatus 2 is the no-name state that the checkbox sets; checking the box here also
        // runs its listener and disables the name field.
        if(playground.NameStatus == 2){
            noNameCheckbox.setChecked(true);
        } else {
            nameInput.setText(playground.getName());
        }
        parkingInfoInput.setText(playground.ParkingInfo);
        specialNotesInput.setText(playground.SpecialNotes);
        editLocationButton.setVisibility(View.GONE);
        // Unlike add mode, the map tap opens the existing location in an external map instead of
        // the picker; the location cannot be edited here because the edit button is hidden.
        staticMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMaps(playground);
            }
        });
        loadStaticMap();

        // Attributes are fetched from the server only when the parcel carries none; otherwise the
        // lists are built at once from the parcelled values.
        if(playground.attributes.isEmpty()){

            attributesTask =  new GetPlaygroundAttributesTask();
            attributesTask.execute();
        }
        else {
            addAttributeCategories(playground);
        }

        // Load Playground Images or Street View
        if(playground.images.size() > 0){
            // Each ImageView is tagged with its index and handed, together with uploadedImageList,
            // to a PlaygroundImageTask; it is not added to the list here. Street view is loaded
            // only when the playground has no images.
            for(int i =0; i<playground.images.size();i++){
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setTag(i);
                new PlaygroundImageTask(playground.images.get(i),"Medium",imageView,null,null,uploadedImageList).execute();
            }
        }
        else {
            loadStreetView();
        }

        // Existing links are shown only with the external link permission. Each name field's tag
        // holds the server LinkId, which savePlayground parses back to tell existing links from
        // new ones.
        if(prefs.getBoolean("PERMISSION_external-link",false)) {

            if(playground.links.size() >0){
                LayoutInflater inflater = LayoutInflater.from(this);

                for(int i =0; i < playground.links.size();i++){
                    View link = inflater.inflate(R.layout.edit_link_layout,null,false);
                    EditText name = link.findViewById(R.id.add_or_update_link_name);
                    EditText url = link.findViewById(R.id.add_or_update_link_url);
                    PlaygroundLink currentLink = playground.links.get(i);
                    name.setText(currentLink.Name);
                    name.setTag(currentLink.LinkId);
                    url.setText(currentLink.Url);
                    linkList.addView(link);
                }
                // Rechecks the add button after filling, so three or more existing links hide it
                // from the start.
                updateAddLinkButtonVisibility();
            }
        } else {
            linksContainer.setVisibility(View.GONE);
        }

        // Runs last, after every field is filled, so the removal dialogs start on a complete form.
        if(removeImmediately){
            confirmRemoveOrDiscard();
        }

    }

    /**
     * Allows at most three visible link rows: hidden rows do not count. With four rows and one
     * removed, three are visible and the button hides; with two removed, two are visible and it
     * shows again. With two or fewer rows in total the counting is skipped and the button is
     * shown.
     */
    private void updateAddLinkButtonVisibility() {
        if(linkList.getChildCount() > 2){
            int visibleCount = 0;
            for(int i=0; i<linkList.getChildCount(); i++){
                if(((LinearLayout) linkList.getChildAt(i)).getVisibility() != View.GONE){
                    visibleCount++;
                }
            }
            if(visibleCount > 2){
                addLinkButton.setVisibility(View.GONE);
            } else {
                addLinkButton.setVisibility(View.VISIBLE);
            }
        } else {
            addLinkButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks only visible rows and returns false at the first one with an empty name or a URL that
     * does not fully match Patterns.WEB_URL. No rows, or no link permission, returns true without
     * looking at any row.
     */
    private boolean validateLinks(){
        int childCount = linkList.getChildCount();

        if( childCount > 0 && prefs.getBoolean("PERMISSION_external-link",false) ) {

            for (int i = 0; i < childCount; i++) {
                LinearLayout currentLink = (LinearLayout) linkList.getChildAt(i);
                if(currentLink.getVisibility() != View.GONE){
                    EditText name = currentLink.findViewById(R.id.add_or_update_link_name);
                    if(name.getText().length() == 0){
                        return false;
                    }
                    EditText url = currentLink.findViewById(R.id.add_or_update_link_url);
                    Pattern p = Patterns.WEB_URL;
                    Matcher m = p.matcher(url.getText().toString());
                    if(! m.matches()){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Event Listeners
    public void addLinkFields(View v){
        // Adds a blank link row and rechecks the three-link limit.
        LayoutInflater inflater = LayoutInflater.from(this);
        View newLink = inflater.inflate(R.layout.edit_link_layout,null,false);
        EditText name = newLink.findViewById(R.id.add_or_update_link_name);
        // Tag "0" marks a link not yet on the server: savePlayground parses it to 0, leaves LinkId
        // unset and drops the row if it was removed.
        name.setTag("0");
        linkList.addView(newLink);
        updateAddLinkButtonVisibility();
    }

    /**
     * In update mode this confirms and then asks for a removal reason; in add mode it confirms
     * discarding and finishes. Any other type returns without a dialog.
     */
    public void confirmRemoveOrDiscard(){
        AlertDialog.Builder dialog;
        String cancel;
        DialogInterface.OnClickListener confirmBehavior;
        if(type.equals("update")){
            dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Remove Playground");
            // The name appears in the question only when NameStatus is 1; other statuses get the
            // generic wording.
            String message = (playground.NameStatus == 1)
                    ? "Are you sure you wish to remove "+ playground.getName()+"?"
                    : "Are you sure you wish to remove this playground?";
            dialog.setMessage(message);
            dialog.setCancelable(true);
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The preference asks other screens to reload their map markers. The
                    // playground is flagged only once a reason is given.
                    editor.putBoolean("require-map-marker-reload",true);
                    editor.apply();
                    showRemoveReasonDialog();
                }
            });
            cancel = getResources().getString(R.string.cancel);
            confirmBehavior = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do Nothing return to playground
                }
            };
        } else {
            if(type.equals("add")) {
                dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Discard Changes");
                dialog.setMessage("Are you sure you wish discard your changes?");
                dialog.setCancelable(true);
                dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                cancel = getResources().getString(R.string.cancel);
                confirmBehavior = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do Nothing return to playground
                    }
                };
            } else{
                return;// Do Nothing
            }
        }
        dialog.setNegativeButton(cancel, confirmBehavior);
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Opens the location picker with request code 3, and onActivityResult swaps in the playground
     * it returns.
     */
    public void editLocation(View v){
        Intent intent = new Intent(this,SelectPlaygroundLocationActivity.class);
        if(type.equals("add") && (playground.Latitude == 0 || playground.Longitude == 0)){
            // In add mode the playground starts at 0,0. Until a location is chosen, the map
            // position passed in by the caller is copied in here, so the location picker opens there.
            playground.Latitude = mapLatitude;
            playground.Longitude = mapLongitude;
        }
        // The whole playground goes to the picker as a parcel, so the returned object carries
        // every field, not just the coordinates.
        intent.putExtra("playground",playground);
        startActivityForResult(intent, 3);
    }

    /**
     * Request code 234 routes the picked image back to onActivityResult, where it is attached to
     * playground.
     */
    public void getImageForUpload(View view) {
        Intent pickIntent = ImagePicker.createPickIntent(this);
        startActivityForResult(pickIntent, 234);
    }

    /**
     * v is the remove button inside a link row. Its "DELETED" tag is what savePlayground reads to
     * mark the link as deleted, and the row is hidden instead of taken out so a link already on
     * the server is still sent with that mark.
     */
    public void removeLink(View v){
        LinearLayout listItem = (LinearLayout) v.getParent();
        v.setTag("DELETED");
        listItem.setVisibility(View.GONE);
        updateAddLinkButtonVisibility();
    }

    /**
     * Checks in order: missing name and missing location together give one combined message, then
     * the name alone, then the location, then the links. A coordinate of exactly 0 counts as
     * missing. Nothing is copied into playground until every check passes.
     */
    public void savePlayground(){

        if(nameInput.getText().toString().isEmpty() && ! noNameCheckbox.isChecked() && (playground.Latitude == 0 || playground.Longitude == 0)){
            Toast.makeText(this,getResources().getString(R.string.toast_playground_must_have_name_and_location),Toast.LENGTH_LONG).show();
        }
        else{
            if(nameInput.getText().toString().isEmpty() && ! noNameCheckbox.isChecked()){
                Toast.makeText(this,getResources().getString(R.string.toast_playground_must_have_name),Toast.LENGTH_LONG).show();
            }
            else{
                if(playground.Latitude == 0 || playground.Longitude == 0){
                    Toast.makeText(this,getResources().getString(R.string.toast_playground_must_have_location),Toast.LENGTH_LONG).show();
                }
                else{
                    if( ! validateLinks() ){
                        Toast.makeText(this,getResources().getString(R.string.toast_playground_links_must_have_name_and_url),Toast.LENGTH_LONG).show();
                    }
                    else{

                        // Add Playground Details to Playground Object
                        if(noNameCheckbox.isChecked()){
                            playground.NameStatus = 2;
                            playground.setName("");
                        } else {
                            // NameStatus becomes 1 only when the typed name differs from the
                            // stored one; an unchanged name keeps its earlier status.
                            if( ! playground.getName().equals(nameInput.getText().toString()) ){
                                playground.setName(nameInput.getText().toString());
                                playground.NameStatus = 1;
                            }
                        }


                        playground.ParkingInfo = parkingInfoInput.getText().toString();
                        playground.SpecialNotes = specialNotesInput.getText().toString();

                        // Add Attributes
                        playground.attributes = new ArrayList();
                        // Walks the same id range that addAttributeCategories assigned, from 1000
                        // up to 1000 plus the category count minus one. findViewById returns null
                        // for ids not in the layout, such as while attributes are still loading,
                        // and the instanceof check skips those.
                        for( int x=1000; x<PlaygroundConstants.ATTRIBUTE_CATEGORIES.length + 1000; x++){
                            RecyclerView rv = findViewById(x);
                            if(rv instanceof RecyclerView){
                                EditAttributeAdapter adapter = (EditAttributeAdapter) rv.getAdapter();
                                if(adapter != null){
                                    for(PlaygroundAttribute a : adapter.getAttributes() ){
                                        playground.attributes.add(a);
                                    }
                                }
                            }
                        }


                        // Add Links
                        int childCount = linkList.getChildCount();
                        if( childCount > 0 && prefs.getBoolean("PERMISSION_external-link",false) ) {

                            // The rows hold every link, so they replace the list rather than add to it.
                            playground.links = new ArrayList<PlaygroundLink>();
                            // Removed rows are visited too, because their visibility is checked
                            // only after the id is read.
                            for ( int i = 0; i < childCount; i++ ) {
                                LinearLayout currentLink = (LinearLayout) linkList.getChildAt(i);
                                EditText name = currentLink.findViewById(R.id.add_or_update_link_name);
                                int linkId = 0;
                                if(name.getTag()!=null){
                                    // The tag holds a server LinkId for existing rows and "0" for
                                    // rows added here.
                                    linkId = Integer.parseInt(name.getTag().toString());
                                }
                                // Removed rows with no server id are dropped; removed rows with an
                                // id are kept and sent. For example, a hidden row tagged "17"
                                // becomes LinkId "17" with Status "DELETED", while a hidden row
                                // tagged "0" is skipped.
                                if(currentLink.getVisibility() == View.GONE ){
                                    if(linkId <= 0){
                                        continue;
                                    }
                                }
                                PlaygroundLink link = new PlaygroundLink();

                                if(linkId > 0){
                                    link.LinkId = Integer.toString(linkId);
                                }
                                link.Name = name.getText().toString();
                                EditText url = currentLink.findViewById(R.id.add_or_update_link_url);
                                link.Url = url.getText().toString();
                                ImageButton remove = currentLink.findViewById(R.id.remove_link);
                                if((remove.getTag() != null) && (remove.getTag().toString().equals("DELETED")) ){
                                    link.Status = "DELETED";
                                }

                                playground.links.add(link);
                            }
                        }

                        // Logged-out users go to login with request code 4; onActivityResult runs
                        // the held-back save after a successful login.
                        if(isLoggedIn()){
                            // save playground
                            new SavePlaygroundTask(this).execute();
                        } else {
                            Intent intent = new Intent(this,UserLoginActivity.class);
                            startActivityForResult(intent, 4);
                        }
                    }
                }
            }
        }
    }



    public void streetView(View view) {
        // Hands the current playground to the inherited street view helper.
        openStreetView(playground);
    }

    public void updatePlayground(View view) {
    }

    /**
     * Request codes: 0 is the login from checkConnectionAndLogin, 234 the image picker, 3 the
     * location picker and 4 the login before saving.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 0:
                // This screen needs a login, so cancelling the login from checkConnectionAndLogin
                // closes it.
                if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                    finish();
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;

            case 234:
                Bitmap bitmap = ImagePicker.getBitmapFromResult(this, resultCode, data);
                // A null bitmap fails the instanceof check and shows the photo problem message.
                // Otherwise the bitmap is first added to playground, and the value that call chain
                // returns is what is shown.
                if(bitmap instanceof Bitmap){
                    // Add Bitmap to Playground Object and display it to the user
                    addUploadedImage(playground.addPlaygroundImage(bitmap).getPlaygroundImage(""));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.toast_playground_photo_problem), Toast.LENGTH_LONG).show();
                }
                break;

            case 3:
                if(resultCode == AppCompatActivity.RESULT_OK){
                    // The returned playground replaces the field, so both images are reloaded for
                    // the new location.
                    playground = data.getParcelableExtra("playground") ;
                    loadStreetView();
                    loadStaticMap();
                }
                // Result codes 14, 15 and 16 each lead to the leave confirmation, with follow-up
                // codes 0, 1 and 3.
                if(resultCode == 14){
                    confirmLeave(0);
                }
                if(resultCode == 15){
                    confirmLeave(1);
                }
                if(resultCode == 16){
                    confirmLeave(3);
                }


                break;

            // Request 4 is the login that savePlayground starts when the user is not logged in.
            // A successful login runs the save it held back.
            case 4:
                if(resultCode == AppCompatActivity.RESULT_OK){
                    new SavePlaygroundTask(this).execute();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back uses the same confirmation as the Home button, with follow-up code 4.
        confirmLeave(4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before bindViews, the extras must be read
        // before a mode is chosen, and the setup methods need the bound views.
        super.onCreate(savedInstanceState);

        // Load Layout
        setContentView(R.layout.activity_add_or_update_playground);

        // Bind views
        bindViews();
        type = getIntent().getStringExtra("type");
        // Both default to 0.0 when the caller sends no map position.
        mapLatitude = getIntent().getDoubleExtra("map_latitude",0.0);
        mapLongitude = getIntent().getDoubleExtra("map_longitude",0.0);
        removeImmediately = getIntent().getBooleanExtra("remove immediately",false);


        // Any type other than "update", a missing extra aside, takes the add path.
        if(type.equals("update")){
            setupUpdateMode();
        } else {
            setupAddMode();
        }
        // Keeps the soft keyboard hidden when the form first opens.
        super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The floating button and the save menu item both call savePlayground, so they share one
        // set of checks.
        FloatingActionButton fab = findViewById(R.id.add_or_update_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               savePlayground();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_or_update_playground, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Home goes through the same leave confirmation as Back; discard means removal in update
        // mode. true is returned for every item, including ones not listed here.
        switch (id){
            case android.R.id.home:
                confirmLeave(4);
                break;
            case R.id.action_discard:
                confirmRemoveOrDiscard();
                break;
            case R.id.action_save:
                savePlayground();
                break;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so connection and login are checked again when
        // the user comes back to the screen.
        checkConnectionAndLogin();
        // Tasks that onStop cancelled start again, so the map images and attribute lists still appear.
        if(staticMapTask != null && staticMapTask.isCancelled()){
            loadStaticMap();
        }
        if(streetViewTask != null && streetViewTask.isCancelled()){
            loadStreetView();
        }
        if(attributesTask != null && attributesTask.isCancelled()){
            attributesTask = new GetPlaygroundAttributesTask();
            attributesTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Tasks still running are cancelled so they do not update views of a stopped screen.
        // onStart starts them again.
        if(staticMapTask != null && staticMapTask.getStatus() != AsyncTask.Status.FINISHED){
            staticMapTask.cancel(true);
        }

        if(streetViewTask != null && streetViewTask.getStatus() != AsyncTask.Status.FINISHED){
            streetViewTask.cancel(true);
        }

        if(attributesTask != null && attributesTask.getStatus() != AsyncTask.Status.FINISHED){
            attributesTask.cancel(true);
        }
    }

    /**
     * Fetches the playground by id and keeps only its attributes: they are copied into the
     * activity's playground, and then the attribute lists are built from them.
     */
    public class GetPlaygroundAttributesTask extends AsyncTask<Void, Void, ApiResult> {

        HttpURLConnection connection;
        public GetPlaygroundAttributesTask(){

        }

        @Override
        protected ApiResult doInBackground(Void... params) {

            try {
                // For id 42 the query is "playground_id=42"; URLEncoder leaves plain digits
                // unchanged.
                String queryString = URLEncoder.encode("playground_id", "UTF-8") + "=" + URLEncoder.encode(""+playground.PlaygroundId, "UTF-8");
               return sendRequest(PlaygroundConstants.API_URL + "playground/?", queryString,connection);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new ApiResult(e);
            } catch (IOException e){
                e.printStackTrace();
                return new ApiResult(e);
            }
        }

        @Override
        protected void onCancelled(ApiResult result){
            if(connection != null){
                connection.disconnect();
            }
        }


        @Override
        protected void onPostExecute(ApiResult result){
            // The loader is hidden on every response, an error included.
            attributeLoader.setVisibility(View.GONE);
            // Errors go to systemProblem. Any non-200 response with no error does nothing more, so
            // no attribute lists appear.
            if(result.getError() != null){
                PlaygroundUtils.systemProblem(AddOrUpdatePlaygroundActivity.this,result.getError());
            } else{
                if (result.getServerResponseCode() == 200) {
                    // A TypeToken is needed because Gson cannot see the generic
                    // ApiResponse<Playground2> type at runtime without it.
                    Type type = new TypeToken<ApiResponse<Playground2>>() {}.getType();
                    ApiResponse<Playground2> response = new GsonBuilder().create().fromJson(result.getResult(), type);
                    Playground2 playground = response.getData();
                    // The local playground shadows the field, so the activity's object is named
                    // explicitly; its attributes are rebuilt as a fresh list before the lists are
                    // added.
                    AddOrUpdatePlaygroundActivity.this.playground.attributes = new ArrayList<PlaygroundAttribute>();
                    for( int i=0; i< playground.attributes.size(); i++ ){
                        AddOrUpdatePlaygroundActivity.this.playground.attributes.add(playground.attributes.get(i));
                    }
                    addAttributeCategories(AddOrUpdatePlaygroundActivity.this.playground);

                }
            }
        }

        @Override
        protected void onPreExecute(){
            attributeLoader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onPreExecute either cancels for lack of a network or shows a blocking progress dialog.
     * doInBackground posts the playground JSON and then uploads images that are not on the server,
     * and onPostExecute sets the result and leaves the screen. The error field carries any failure
     * from the background thread to the UI thread.
     */
    public class SavePlaygroundTask extends AsyncTask<Void, Void, ApiResult> {

        /**
         * Created in onPreExecute only when the network is up; a task cancelled there never
         * reaches onPostExecute, so the cancel call there finds it set.
         */
        ProgressDialog progressDialog;
        /**
         * Holds the last failure seen; with several failed image uploads, later ones overwrite
         * earlier ones. Any non-null value makes onPostExecute show a problem dialog and skip
         * setting a result.
         */
        Exception error;
        Playground2 savedPlayground;
        /**
         * The context passed in, used only to show the error dialog.
         */
        Context context;

        public SavePlaygroundTask(Context c){
            this.context = c;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {

            try {
                //Create data parameters to send
                String queryString = URLEncoder.encode("json", "UTF-8") + "=" + URLEncoder.encode(playground.getJSON(), "UTF-8");
                String url;
                // Update posts to the playground's own id; add posts to "new" and the server
                // assigns the id.
                url = (type.equals("update")) ? PlaygroundConstants.API_URL + "playground/?playground_id="+playground.PlaygroundId : PlaygroundConstants.API_URL + "playground/?playground_id=new" ;

                ApiResult apiResult = sendHttpsRequest(url,queryString,false);



                if(apiResult.getError() != null){
                    error = apiResult.getError();
                } else {

                    // Any code below 400 counts as success here; onPostExecute then tells 200 and
                    // 201 apart.
                    if (apiResult.getServerResponseCode() < 400) {
                        Type type = new TypeToken<ApiResponse<Playground2>>() {}.getType();
                        ApiResponse<Playground2> response = new Gson().fromJson(apiResult.getResult(), type);
                        savedPlayground = response.getData();
                        // Upload images if necessary
                        if(playground.images.size() > 0){

                            // A new playground still has id 0 before the save, so the id from the
                            // server is used. For example, id 0 with a returned id of 57 posts
                            // images to playground_id=57 as files 57_0.jpg, 57_1.jpg, and so on.
                            int playgroundId = (playground.PlaygroundId == 0) ? savedPlayground.PlaygroundId : playground.PlaygroundId;

                            for (int i=0; i < playground.images.size(); i++ ){

                                try {
                                    if( (playground.images.get(i).Url == null) || playground.images.get(i).Url.startsWith("cache-")) {
                                        // If the image does not have a URL (i.e. image is not saved to server) or starts with cache, we'll need to upload it
                                        String imageUrl = PlaygroundConstants.API_URL + "playground/images/?playground_id=" + playgroundId;
                                        MultipartUploader multipart = new MultipartUploader(imageUrl, "UTF-8", getToken());
                                        // An empty json field is sent next to the file.
                                        multipart.addFormField("json", "");
                                        String fName = playgroundId + "_" + i;
                                        multipart.addFile("image", playground.images.get(i).getPlaygroundImage(""), fName + ".jpg");
                                        // Finish the upload and read the server response
                                        multipart.readResponse();
                                    }
                                } catch (IOException e){
                                    error = e;
                                }
                            }
                        }
                        // The saved playground's id is kept, so a save after a failed upload
                        // updates it rather than adding it again.
                        playground.PlaygroundId = savedPlayground.PlaygroundId;
                        // The switch to "update" also changes how confirmRemoveOrDiscard behaves
                        // if the screen stays open.
                        AddOrUpdatePlaygroundActivity.this.type = "update";
                    }
                }
                return apiResult;
            } catch (UnsupportedEncodingException e) {
                error = e;
                return new ApiResult(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result){
            super.onPostExecute(result);
            // Closes the progress dialog before any message is shown.
            progressDialog.cancel();
            if(error != null){
                PlaygroundUtils.systemProblem(context,error);

            } else {
                // Add bitmaps if they exist
                Bitmap bm = playground.getStaticMap();
                Bitmap bmStreet = playground.getStreetView();
                String streetViewAddress = playground.Address;
                if(bm != null && savedPlayground != null){
                    savedPlayground.setStaticMap(bm);
                }
                if(bmStreet != null && savedPlayground != null){
                    savedPlayground.setStreetView(bmStreet);
                    savedPlayground.Address = streetViewAddress;
                    savedPlayground.isStreetViewLoaded = true;
                }
                // 200 sets the result with the saved playground and closes the screen. 201 opens
                // DetailsActivity for the new playground and then closes. Any other code below 400
                // returns and leaves the form open with no message.
                if(result.getServerResponseCode() == 200){
                    Intent output = new Intent();
                    output.putExtra("playground", savedPlayground);
                    // Result code 9 tells the calling screen that the save was a removal, not an
                    // edit.
                    if(playground.Flagged == 1){
                        setResult(9,output);
                        Toast.makeText(AddOrUpdatePlaygroundActivity.this, getResources().getString(R.string.playground_removed), Toast.LENGTH_SHORT).show();
                    } else {
                        setResult(AppCompatActivity.RESULT_OK, output);
                        Toast.makeText(AddOrUpdatePlaygroundActivity.this, getResources().getString(R.string.playground_saved), Toast.LENGTH_SHORT).show();
                        Intent detailsIntent = new Intent(getApplicationContext(),DetailsActivity.class);
                        detailsIntent.putExtra("playground",savedPlayground);
                    }
                } else if(result.getServerResponseCode() == 201){
                    Toast.makeText(AddOrUpdatePlaygroundActivity.this,getResources().getString(R.string.playground_saved), Toast.LENGTH_SHORT).show();
                    // Launch Playground Details Page
                    Intent detailsIntent = new Intent(AddOrUpdatePlaygroundActivity.this,DetailsActivity.class);
                    detailsIntent.putExtra("playground",savedPlayground);
                    startActivity(detailsIntent);

                } else {
                    return;
                }
                finish();
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Offline, the task cancels itself, so its doInBackground result is not delivered. Try
            // again starts a new task because this instance cannot run twice.
            if(! isNetworkAvailable()){

                this.cancel(true);
                AlertDialog.Builder alertDialogBuilder = createNetworkUnavailableDialog();
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        new SavePlaygroundTask(AddOrUpdatePlaygroundActivity.this).execute();
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        // do nothing
                    }
                });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();

            } else {
                progressDialog = new ProgressDialog(AddOrUpdatePlaygroundActivity.this);
                progressDialog.setIndeterminate(true);
                // The title shows whether this is a removal or an ordinary save, using the same
                // Flagged value that onPostExecute checks.
                progressDialog.setTitle( (playground.Flagged == 1) ? getResources().getString(R.string.removing_playground_message) : getResources().getString(R.string.saving_playground));
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                // Not cancelable, so the user cannot leave the form while the request and uploads
                // are still running.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }
}

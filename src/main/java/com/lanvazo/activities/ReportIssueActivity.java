/*
 * Screen for reporting a problem with the playground passed in the "playground" extra, which may
 * be absent. onCreate builds six checkboxes from a SparseArray of labels keyed 0 to 5, and uses
 * each key as the checkbox's view id. getSelectedIssues and getIssueDetails read the form back for
 * sendFeedback, which opens an email chooser, and for confirmExit, which asks before discarding.
 * Checking an update or remove option offers a dialog that opens AddOrUpdatePlaygroundActivity
 * with request code 1. onActivityResult relays that screen's OK result or code 9 to this screen's
 * caller and closes.
 */
package com.lanvazo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.lanvazo.Playground2;
import com.lanvazo.R;

public class ReportIssueActivity extends PlaygroundActivity {

    /**
     * Comes from the launching intent and may be null; it is replaced by the playground that the
     * update screen returns with RESULT_OK.
     */
    private Playground2 playground;
    private LinearLayout issueCheckboxes;
    /**
     * Maps each issue key to its label; the keys also serve as checkbox view ids, so
     * getSelectedIssues can find every box again with findViewById(key).
     */
    private SparseArray<String> issueLabels;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openUpdatePlayground starts the update screen with.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                // Once the user has edited or removed the playground directly, the updated
                // playground is handed straight to this screen's caller and no report is sent.
                playground = data.getParcelableExtra("playground");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("playground",playground);
                setResult(RESULT_OK,resultIntent);
                finish();
            } else if (resultCode == RESULT_CANCELED) { } else if (resultCode == 9) {
                setResult(9, new Intent());
                finish();
            }
        }
        // The superclass is still called for every request code, including ones this method
        // ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue);
        LinearLayout adLayout = findViewById(R.id.adView_layout);
        showAdInLinearLayout(adLayout);
        
        playground = getIntent().getParcelableExtra("playground");
        TextView playgroundName = findViewById(R.id.playgroundNameIssue);
        // Without a playground, the name view keeps the text it has in the layout.
        if (playground != null) {
            playgroundName.setText(playground.getName());
        }
        
        issueCheckboxes = findViewById(R.id.issue_checkboxes);
        // The labels must be filled before the add calls below, because each of them reads its
        // label by key.
        issueLabels = new SparseArray<String>();
        issueLabels.put(0, getResources().getString(R.string.incorrect_name));
        issueLabels.put(1, getResources().getString(R.string.incorrect_details));
        issueLabels.put(2, getResources().getString(R.string.playground_no_longer_exists));
        issueLabels.put(3, getResources().getString(R.string.duplicate_playground));
        issueLabels.put(4, getResources().getString(R.string.offensive_content));
        issueLabels.put(5, getResources().getString(R.string.other));
        
        // Keys 0 and 1 suggest an edit, keys 2 and 3 suggest a removal, and keys 4 and 5 are plain
        // checkboxes. Each call appends to the container, so the call order sets the on-screen
        // order.
        addUpdatePlaygroundOption(0);
        addUpdatePlaygroundOption(1);
        addRemovePlaygroundOption(2);
        addRemovePlaygroundOption(3);
        addIssueCheckbox(4);
        addIssueCheckbox(5);
        
        Typeface typeface = ResourcesCompat.getFont(this, R.font.chelseamarket_regular);
        ((TextView) findViewById(R.id.playground_name_title)).setTypeface(typeface);
        ((TextView) findViewById(R.id.feedback_title)).setTypeface(typeface);
        ((TextView) findViewById(R.id.details_title)).setTypeface(typeface);
        // The keyboard starts hidden even though the details field is on the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_issue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is reported as handled because the method returns true, including any item ID
        // that matches no case.
        switch (id) {
            case R.id.action_send_email:
                sendFeedback();
                break;
            case android.R.id.home:
                // Action 4 matches neither 0 nor 2 in confirmExit, so leaving this way at most
                // discards the form and never leads on to a login.
                confirmExit(4);
                break;
        }
        return true;
    }

    /**
     * Checking this box offers to open the update screen with removeImmediately set to true.
     * Choosing the negative button only closes the dialog and leaves the box checked, so it still
     * counts in the report. Unchecking the box shows nothing.
     */
    private void addRemovePlaygroundOption(final int textId) {
        CheckBox issueCheckbox = new CheckBox(this);
        issueCheckbox.setText(issueLabels.get(textId));
        issueCheckbox.setId(textId);
        issueCheckboxes.addView(issueCheckbox);
        issueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportIssueActivity.this);
                        builder.setMessage(getResources().getString(R.string.remove_yourself));
                        builder.setCancelable(true);
                        builder.setPositiveButton(getResources().getString(R.string.remove_playground),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openUpdatePlayground(true);
                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.lazy_user),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                }
            }
        });
    }

    /**
     * A plain checkbox with no listener; it matters only through getSelectedIssues.
     */
    private void addIssueCheckbox(final int textId) {
        CheckBox issueCheckbox = new CheckBox(this);
        issueCheckbox.setText(issueLabels.get(textId));
        issueCheckbox.setId(textId);
        issueCheckboxes.addView(issueCheckbox);
    }

    /**
     * Works like addRemovePlaygroundOption, but the dialog asks the user to fix the details and
     * opens the update screen with removeImmediately set to false.
     */
    private void addUpdatePlaygroundOption(final int textId) {
        CheckBox issueCheckbox = new CheckBox(this);
        issueCheckbox.setText(issueLabels.get(textId));
        issueCheckbox.setId(textId);
        issueCheckboxes.addView(issueCheckbox);
        issueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportIssueActivity.this);
                        builder.setMessage(getResources().getString(R.string.fix_details_yourself));
                        builder.setCancelable(true);
                        builder.setPositiveButton(getResources().getString(R.string.update_playground),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openUpdatePlayground(false);
                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.lazy_user),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                }
            }
        });
    }

    private String getIssueDetails() {
        EditText issueDetails = findViewById(R.id.issueDetails);
        // Returns the text exactly as typed, with no trimming, so a field holding only spaces does
        // not count as empty.
        return issueDetails.getText().toString();
    }

    /**
     * Walks the labels in ascending key order, because SparseArray keeps its keys sorted, and
     * looks up the box with the same id. For example, if boxes 1 and 4 are checked, the result is
     * "\n  -" + label 1 + "\n  -" + label 4. With nothing checked it returns "". It depends on
     * onCreate having added a checkbox for every key.
     */
    private String getSelectedIssues() {
        String selectedIssues = "";
        for (int index = 0; index < issueLabels.size(); index++) {
            int key = issueLabels.keyAt(index);
            CheckBox issueCheckbox = findViewById(key);
            if (issueCheckbox.isChecked()) {
                selectedIssues = selectedIssues + "\n  -" + issueLabels.get(key);
            }
        }
        return selectedIssues;
    }

    // action 0 continues to the favorites login, action 2 to the add-playground login
    private void confirmExit(final int action) {
        String selectedIssues = getSelectedIssues();
        String issueDetails = getIssueDetails();
        // Nothing is at risk when no box is checked and the details are empty, so the screen
        // closes without asking.
        if (selectedIssues.isEmpty() && issueDetails.isEmpty()) {
            finish();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.discard_changes));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // finish() only schedules the close, so the login step below still
                            // runs from this handler.
                            finish();
                            if (action == 0) {
                                requireLoginForFavorites();
                            } else if (action == 2) {
                                requireLoginForAdd();
                            }
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Has a View parameter so it can act as a click handler; it does the same as the send menu
     * item.
     */
    public void submit(View view) {
        sendFeedback();
    }

    public void sendFeedback() {
        String selectedIssues = getSelectedIssues();
        String issueDetails = getIssueDetails();
        String emailSubject;
        String emailBody;
        // The checks run in order: an issue must be selected, then details must be given.
        // emailSubject only carries the toast text in these two branches.
        if (selectedIssues.isEmpty()) {
            emailSubject = getResources().getString(R.string.please_select_issue);
            Toast.makeText(this, emailSubject, Toast.LENGTH_LONG).show();
        } else if (issueDetails.isEmpty()) {
            emailSubject = getResources().getString(R.string.please_provide_issue_details);
            Toast.makeText(this, emailSubject, Toast.LENGTH_LONG).show();
        } else {
            // Without a playground, the subject is the raw issue list and the body is just the
            // typed details.
            emailBody = issueDetails;
            emailSubject = selectedIssues;
            if (playground != null) {
                // The email_text format receives five arguments in this order: name, Slug, issue
                // list, details and link. The subject format receives only name and Slug.
                emailBody = String.format(getResources().getString(R.string.email_text),
                        playground.getName(), playground.Slug, selectedIssues, issueDetails,
                        playground.getPGBLink());
                emailSubject = String.format(getResources().getString(R.string.subject_line_text),
                        playground.getName(), playground.Slug);
            }


            // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email
            // addresses. The recipient goes in EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appsite.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_feedback)));

            // The thank-you dialog appears as soon as the chooser starts, without knowing whether
            // any mail was sent. OK closes the screen, while edit_feedback keeps the form open for
            // another send.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.feedback_thanks));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.edit_feedback),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Sends the flag under the key "remove immediately", which contains a space, along with the
     * playground and the type "update". Request code 1 brings the result back to onActivityResult.
     */
    private void openUpdatePlayground(boolean removeImmediately) {
        Intent updatePlaygroundIntent = new Intent(ReportIssueActivity.this, AddOrUpdatePlaygroundActivity.class);
        updatePlaygroundIntent.putExtra("remove immediately", removeImmediately);
        updatePlaygroundIntent.putExtra("playground", playground);
        updatePlaygroundIntent.putExtra("type", "update");
        startActivityForResult(updatePlaygroundIntent, 1);
    }
}

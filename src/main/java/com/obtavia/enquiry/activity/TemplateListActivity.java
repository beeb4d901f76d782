/*
 * Shows the user's message templates and lets them pick one, or none, to compose a message to the
 * leads passed in "selectedKids". Templates are read from local storage through DBUtil. When that
 * list is empty, or on a swipe refresh, a background task first pulls templates from Parse into
 * local storage and then reads them again. Both compose paths start ComposeMessageActivity for a
 * result, and this screen closes when the composer reports messageStatus "1". onResume reloads the
 * list, so a template saved in TemplateCreatingActivity appears on return.
 */
package com.obtavia.enquiry.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.TemplateAdapter;
import com.obtavia.enquiry.model.Template;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public class TemplateListActivity extends AppCompatActivity {
    EnquiryPreferences enquiryPreferences;
    ListView templateListView;
    ImageButton backButton, createTemplate;
    RelativeLayout infoLayout;
    TextView headerName;
    List<Template> templateList;
    Template currentTemplate;
    TemplateAdapter templateAdapter;
    /**
     * Static, so it is shared by every instance of this activity. onPostExecute checks it for null
     * before use.
     */
    private static SwipeRefreshLayout RefreshLayout;
    boolean isNext = false;
    private final static int COMPOSE_MESSAGE_REQUEST_CODE = 0;
    List<String> leadsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templets_list);
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        // Called before the first DBUtil read in loadTemplatesToList.
        DBUtil.updateDatabaseHelper(getApplicationContext());
        this.enquiryPreferences = new EnquiryPreferences(this);
        templateListView = (ListView) findViewById(R.id.templateList);
        infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("PICK TEMPLATES ");
        // Passed unchanged to ComposeMessageActivity by both createMessage methods.
        leadsList = (List<String>) getIntent().getExtras().getSerializable("selectedKids");
        // A fetch task started here finishes in onPostExecute on the UI thread, which runs only
        // after onCreate returns, so RefreshLayout is assigned by then.
        loadTemplatesToList();
        RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.RefreshLayout);
        RefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // The spinner stays on until onPostExecute turns it off, whether the fetch
                        // succeeded or not.
                        RefreshLayout.setRefreshing(true);
                        new getTemplateList().execute();
                    }
                });
        templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                try {
                    // pos indexes templateList, which is assigned together with the adapter built
                    // from it, so rows and entries line up. Any failure is only logged.
                    currentTemplate = templateList.get(pos);
                    createMessage();
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        });
    }

    public void loadTemplatesToList() {
        try {
            templateList = DBUtil.getTemplateForGivenUserId();
            // On a non-empty list the info panel is hidden. The empty case leaves it unchanged
            // here, and onPostExecute shows it if the fetch also returns nothing.
            if (templateList != null && templateList.size() > 0) {
                infoLayout.setVisibility(View.GONE);
                templateAdapter = new TemplateAdapter(getApplicationContext(), getLayoutInflater(), templateList);
                templateListView.setAdapter(templateAdapter);
            } else {
                // Nothing stored locally yet, fetch from the server
                new getTemplateList().execute();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void leftButtonClicked(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTemplatesToList();
    }

    /**
     * Starts a blank message: isTemplate is false and no Template extra is sent.
     */
    public void createMessage(View v) {
        isNext = true;
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("isTemplate", false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedKids", (Serializable) leadsList);
        intent.putExtras(bundle);
        startActivityForResult(intent, COMPOSE_MESSAGE_REQUEST_CODE);
    }

    /**
     * Relies on currentTemplate having been set by the list click listener just before this call.
     */
    public void createMessage() {
        isNext = true;
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("isTemplate", true);
        intent.putExtra("Template", currentTemplate);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedKids", (Serializable) leadsList);
        intent.putExtras(bundle);
        startActivityForResult(intent, COMPOSE_MESSAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COMPOSE_MESSAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Closes the list only for RESULT_OK with messageStatus "1". Any other status
                // keeps the list open for another pick.
                if (data.getStringExtra("messageStatus").equalsIgnoreCase("1"))
                    finish();
            }
        }
    }

    /**
     * Returns true only when both the server fetch and the local re-read finish without an
     * exception.
     */
    private class getTemplateList extends AsyncTask<Void, ParseObject, Boolean> {
        List<Template> list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // Stores templates for the current user ID, which is read from preferences.
                DBUtil.getEnquiryTemplateFromParseAndAddInSQl(enquiryPreferences.getUserID());
                // Read on the background thread; onPostExecute hands it to the screen on the UI
                // thread, together with the adapter that shows it.
                list = DBUtil.getTemplateForGivenUserId();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (RefreshLayout != null) {
                RefreshLayout.setRefreshing(false);
            }

            // On false, the list, adapter and info panel stay as they were. Only the spinner was
            // stopped above.
            if (result) {
                templateList = list;
                if (templateList != null && templateList.size() > 0) {
                    infoLayout.setVisibility(View.GONE);
                    templateAdapter = new TemplateAdapter(getApplicationContext(), getLayoutInflater(), templateList);
                    templateListView.setAdapter(templateAdapter);
                } else {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Passing false makes TemplateCreatingActivity open with an empty form. It is started without
     * a result, and the new template shows through onResume.
     */
    public void createTemplate(View v) {
        Intent intent = new Intent(this, TemplateCreatingActivity.class);
        intent.putExtra("isEditeble", false);
        startActivity(intent);
    }
}

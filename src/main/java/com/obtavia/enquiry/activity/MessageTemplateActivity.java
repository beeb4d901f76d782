/*
 * Lists the user's message templates and lets the user create, edit or soft-delete them. Templates
 * are read from the local SQL store through DBUtil. When that store is empty, or on a
 * swipe-to-refresh, the getTemplateList task pulls templates from Parse into SQL and reads them
 * back. Tapping a row stores it in currentTemplate and offers Edit or Delete; editing and creating
 * open TemplateCreatingActivity. isEditOrDelete is set before each of these actions so that the
 * next onResume reloads the list from SQL once.
 */
package com.obtavia.enquiry.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.TemplateAdapter;
import com.obtavia.enquiry.model.Template;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.List;

public class MessageTemplateActivity extends AppCompatActivity {
    ImageButton backButton;
    ListView templateListView;
    EnquiryPreferences enquiryPreferences;
    List<Template> templateList;
    TemplateAdapter templateAdapter;
    PageLoader progressDialog;
    /**
     * Set by edit, create and delete and cleared by onResume, so the list is reloaded once after
     * each change rather than on every resume.
     */
    boolean isEditOrDelete=false;
    /**
     * The template picked in the list; editTemplate and deleteTemplate both act on it.
     */
    Template currentTemplate;
    TextView headerName,infoTv;
    /**
     * Static so the background task can stop the refresh spinner through the class; it is
     * reassigned in each onCreate.
     */
    private static SwipeRefreshLayout RefreshLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_template);
        backButton=(ImageButton)findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        enquiryPreferences = new EnquiryPreferences(this);
        templateListView=(ListView)findViewById(R.id.templateList);
        headerName=(TextView)findViewById(R.id.headername);
        infoTv=(TextView)findViewById(R.id.infoTv);
        headerName.setText("TEMPLATES ");
        // Only deleteTemplate shows this loader, which is why it carries this text.
        progressDialog=new PageLoader(this,"Deleting Template...");
        // get template from SQL
        try {
             templateList = DBUtil.getTemplateForGivenUserId();
            // A null or empty local list triggers a fetch from Parse instead of showing an empty
            // adapter.
            if(templateList!=null &&templateList.size()>0){
                infoTv.setVisibility(View.GONE);
                templateAdapter = new TemplateAdapter(getApplicationContext(),getLayoutInflater(),templateList);
                templateListView.setAdapter(templateAdapter);
            }
            else {
                new getTemplateList().execute();
            }

        }catch (SQLException e){
            e.printStackTrace();
        }
        RefreshLayout = findViewById(R.id.RefreshLayout);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared in getTemplateList.onPostExecute, whether the fetch
                // succeeds or fails.
                RefreshLayout.setRefreshing(true);
                new getTemplateList().execute();
            }
        });
        templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                try {
                    // position indexes templateList, the same list that was handed to the current
                    // adapter.
                    currentTemplate=templateList.get(position);
                    showOptions();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * The three buttons map to Cancel (dismiss), Edit (editTemplate) and Delete (deleteTemplate).
     */
    private void showOptions(){
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("Please chose your option")
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }})
                .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        editTemplate();
                    }})
                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteTemplate();
                    }}).show();
    }

    /**
     * Soft delete: sets "isDeleted" on the Parse object, saves it, and once saved stores the
     * returned object in SQL, then removes the local row.
     */
    public void deleteTemplate()
    {
        try {
            // Set first so that the onResume call at the end of a successful delete reloads the
            // list from SQL.
            isEditOrDelete=true;
            progressDialog.show();
            ParseQuery<ParseObject>query = new ParseQuery<>("Template");
            // The Parse object is fetched by the template's stored object id before it is changed.
            // A fetch error is logged and only closes the loader.
            query.getInBackground(currentTemplate.getTemplateObjectId(), new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        parseObject.put("isDeleted",true);
                        parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Not marked deleted on Parse: the template stays, and the user is told.
                                if (e != null) {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(),"Error while deleting Template",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // mark as deleted on Parse, then remove it from SQL
                                DBUtil.createTemplateFromParse(parseObject);
                                try {
                                    // If removing the local row fails, the error is only logged
                                    // and the success toast still follows.
                                    DBUtil.deleteTemplate(currentTemplate);
                                }catch (SQLException ex)
                                {ex.printStackTrace();}
                                // Posted with runOnUiThread so the toast is shown from the main
                                // thread, whichever thread runs this callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(),"Template deleted successfully",Toast.LENGTH_SHORT).show();
                                    }
                                });
                                progressDialog.dismiss();
                                // Calling onResume directly reuses its reload path: isEditOrDelete
                                // is true, so the list is read again from SQL and the adapter is
                                // replaced.
                                onResume();
                            }
                        });
                    } else {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void editTemplate(){
        isEditOrDelete=true;
        Intent in=new Intent(this,TemplateCreatingActivity.class);
        in.putExtra("isEditeble",true);
        in.putExtra("Template",currentTemplate);
        startActivity(in);
    }
    public void leftButtonClicked(View view){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after an edit, create or delete, for example when returning from
        // TemplateCreatingActivity.
        if(isEditOrDelete){
            isEditOrDelete=false;
            // get template from SQL
            try {
                templateList = DBUtil.getTemplateForGivenUserId();
                // Unlike onCreate, a non-null empty list is shown as it is, with the info text
                // hidden; only a null list triggers a Parse fetch.
                if(templateList!=null){
                    infoTv.setVisibility(View.GONE);
                    templateAdapter = new TemplateAdapter(getApplicationContext(),getLayoutInflater(),templateList);
                    templateListView.setAdapter(templateAdapter);
                }else {
                    new getTemplateList().execute();
                }
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
    }

    public void createTemplate(View view) {
        isEditOrDelete=true;
        Intent in=new Intent(this,TemplateCreatingActivity.class);
        in.putExtra("isEditeble",false);
        startActivity(in);
    }

    /**
     * Runs the Parse download off the main thread and applies the result to the screen in
     * onPostExecute.
     */
    private class getTemplateList extends AsyncTask<Void, ParseObject, Boolean> {
        List<Template> list;
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Both steps run in the background: Parse templates for the current user ID are
            // written into SQL, then the local list is read back. Any exception returns false.
            try {
                // get template from Parse

                DBUtil.getEnquiryTemplateFromParseAndAddInSQl(enquiryPreferences.getUserID());
                // handed to the screen in onPostExecute, with the adapter that shows it
                list = DBUtil.getTemplateForGivenUserId();

            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
            return true;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // RefreshLayout is static, so it is checked for null before the spinner is stopped.
            if (RefreshLayout != null) {
                MessageTemplateActivity.RefreshLayout.setRefreshing(false);
            }
            // On false, the list and screen stay as they were and only the spinner stops.
            if (result){
                templateList = list;
                // Here, unlike onResume, an empty result shows the info text instead of an empty
                // list.
                if(templateList!=null && templateList.size()>0){
                    infoTv.setVisibility(View.GONE);
                    templateAdapter = new TemplateAdapter(getApplicationContext(),getLayoutInflater(),templateList);
                    templateListView.setAdapter(templateAdapter);
                }else {
                    infoTv.setVisibility(View.VISIBLE);
                    infoTv.setText("No templates, To create one click on the bottom right plus button ");
                }
            }
        }
    }
}

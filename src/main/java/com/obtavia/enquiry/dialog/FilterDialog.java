/*
 * Shows a list of filter options for one school in a dialog pinned to the top-right of the screen,
 * and reports the option the user picks. onCreate wires the close button and the list's tap
 * handler, then builds the FilterAdapter from the stored context and school ID. The handler reads
 * the adapter field only when a row is tapped, so creating the adapter last still works. A
 * selectable option is passed to the callback registered through setDialog, if there is one, and
 * the dialog then closes.
 */
package com.obtavia.enquiry.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.FilterAdapter;

public class FilterDialog extends Dialog {

    private Context context;
    private String schoolId;
    private FilterAdapter filterAdapter;
    private ListView senderListView;

    private FilterDialogInterface mDialogResult;

    public interface FilterDialogInterface{
        void finish(FilterAdapter.FilterObject object);
    }

    public void setDialog(FilterDialogInterface mDialogResult){
        this.mDialogResult = mDialogResult;
    }

    public FilterDialog(Context context, String schoolId) {
        super(context);
        this.context=context;
        this.schoolId = schoolId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.filter_dialog);
        try
        {
            // Replaces the dialog window's background with a transparent colour, so only what the
            // layout itself draws is visible; a failure here is printed and the dialog still
            // opens.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Moves the dialog from the default centred position to the top-right corner.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        window.setAttributes(params);
        senderListView = findViewById(R.id.sender_list);
        TextView toolBarText = findViewById(R.id.headername);
        ImageButton leftButton = findViewById(R.id.leftButton);

        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        senderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> AdapterView, View view, int i, long l) {
                try {
                    FilterAdapter.FilterObject filterObject = (FilterAdapter.FilterObject) filterAdapter.getItem(i);
                    // Rows whose type is 0 or 2 cannot be picked: tapping them neither reports nor
                    // closes. A null item or a failed lookup or cast is swallowed by the catch
                    // below.
                    if (filterObject != null && filterObject.type != 0 && filterObject.type != 2) {

                        // With no callback set, the dialog still closes but the choice is not
                        // passed on.
                        if (mDialogResult != null) {
                            mDialogResult.finish(filterObject);
                        }
                        dismiss();
                    }
                } catch (Exception ignored) {
                }
            }
        });
        filterAdapter = new FilterAdapter(context, getLayoutInflater(), schoolId);
        senderListView.setAdapter(filterAdapter);
    }
}

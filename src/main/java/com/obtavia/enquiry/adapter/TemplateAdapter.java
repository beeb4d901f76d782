/*
 * Lists Template items, one template_item row per template showing its title and text. getView
 * keeps a ViewHolder in each row's tag so recycled rows skip the view lookups, and every count and
 * item read goes through the list field that setList replaces.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Template;

import java.util.List;

public class TemplateAdapter extends ArrayAdapter<Template> {


    private final LayoutInflater layoutInflater;
    private Context context;
    private List<Template> list;
    static class ViewHolder {
        private TextView title;
        private TextView message;
    }

    public TemplateAdapter(Context context, LayoutInflater layoutInflater, List<Template> list) {
        // The layout given to ArrayAdapter is not the one getView inflates; rows built by getView
        // always use template_item.
        super(context, R.layout.enquiry_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    public List<Template> getList() {
        return list;
    }
    /**
     * Only this field changes. The count, the items and getView all read it, so the rows follow
     * the new list.
     */
    public void setList(List<Template> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Template getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a null convertView causes inflation and the view lookups; recycled rows already
        // carry their holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.template_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.message= (TextView) convertView.findViewById(R.id.message);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(viewHolder);

        }
        // Runs for new and recycled rows alike, since after the branch above every row carries a
        // holder in its tag.
        viewHolder = (ViewHolder) convertView.getTag();
        Template template = list.get(position);
        viewHolder.message.setText(template.getTemplateString());
        viewHolder.title.setText(template.getTemplateTitle());
        return convertView;
    }
}

/*
 * Backs a list of CardTextBlock entries with text_block_item rows. Row views are found once, when
 * a row is inflated, and kept in a ViewHolder stored in the row's tag. Count and item lookups read
 * the list field that setList replaces.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.CardTextBlock;

import java.util.List;

public class TextBlocksAdapter extends ArrayAdapter<CardTextBlock> {

    private final LayoutInflater layoutInflater;
    private Context context;
    private List<CardTextBlock> list;
    static class ViewHolder {
        private TextView title;
        private TextView message;
    }

    public TextBlocksAdapter(Context context, LayoutInflater layoutInflater, List<CardTextBlock> list) {
        // The layout given to ArrayAdapter differs from the one getView inflates; getView always
        // uses text_block_item.
        super(context, R.layout.enquiry_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    public List<CardTextBlock> getList() {
        return list;
    }
    /**
     * Only this field changes. The count, the items and getView all read it, so the rows follow
     * the new list.
     */
    public void setList(List<CardTextBlock> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CardTextBlock getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a null convertView causes inflation and the view lookups; recycled rows recover the
        // holder from their tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.text_block_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.message= (TextView) convertView.findViewById(R.id.message);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(viewHolder);

        }
        // Runs for both new and recycled rows, since every row reaching this point carries a
        // holder in its tag.
        viewHolder = (ViewHolder) convertView.getTag();
        CardTextBlock textBlock = list.get(position);
        return convertView;
    }
}

/*
 * Lets the user choose tags for one enquiry field, named by the "refType" argument, from the tags
 * stored for the school. Two tag views hold the available and the chosen tags, and tapping a tag
 * moves it from one view to the other. For "enquiryfor" any number can be chosen; for other fields
 * a new pick sends the current choice back. getListForActualTags fills both views at start, taking
 * the first choice from the "SelectedTags" argument or, when editing with none passed, from the
 * stored enquiry entry. The Next button broadcasts the chosen tags locally under the action
 * "TagsForDiary", and createTag saves a new tag to Parse and caches it locally once the save
 * succeeds.
 */
package com.obtavia.enquiry.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.tagview.OnTagClickListener;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagFragment extends Fragment implements Serializable {
    /**
     * Holds the tag most recently built by either addTags overload; each call overwrites it.
     */
    Tag actualTag;
    private TagView actualTagView;
    Tag selectedTag;
    private TagView selectedTagView;
    /**
     * Read from the "refType" argument; it decides single or multi choice and which stored entry
     * field is read when editing.
     */
    String tagFieldType;
    EnquiryPreferences enquiryPreferences;
    boolean isEdit=false;
    String enquiryObjectId;
    Button nextButton;
    List<Tag>selectedTagList= new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.tag_fragment,container,false);
        enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());
        actualTagView = (TagView) view.findViewById(R.id.actual_list);
        selectedTagView = (TagView) view.findViewById(R.id.list_selected);
        nextButton=view.findViewById(R.id.nextButton);
        tagFieldType=getArguments().getString("refType");
        // Starts the chosen view empty before getListForActualTags adds the initial selection.
        selectedTagView.removeAllTags();

        // getBoolean returns false when the key is absent, so only an explicit true turns on edit
        // mode.
        if(getArguments().getBoolean("isEdit")==true){
            isEdit=true;
            enquiryObjectId=getArguments().getString("objectId");
        }

        // Must be assigned before getListForActualTags, which checks it first to pick its initial
        // source.
        selectedTagList= (List<Tag>) getArguments().getSerializable("SelectedTags");
        getListForActualTags();

        actualTagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, final Tag tag) {
                if(tag!=null){
                    selectedTagView.setVisibility(View.VISIBLE);
                    // Multi-choice field: the tapped tag is simply appended to the chosen view.
                    if(tagFieldType.equals("enquiryfor")){
                        addTagsSelected(tag,selectedTagView);
                        actualTagView.remove(position);
                    }
                    else{
                        // Single-choice field: the one chosen tag (index 0) goes back to the
                        // available view before the new one takes its place.
                        if(selectedTagView != null && selectedTagView.getTags().size() > 0) {
                            addTags(selectedTagView.getTags().get(0), actualTagView);
                            selectedTagView.remove(0);
                        }
                        addTagsSelected(tag,selectedTagView);
                        actualTagView.remove(position);

                    }
                }
            }
        });

        selectedTagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag tag) {

                if(tag!=null) {
                    // The tag returns to the available view and keeps its color, because this
                    // addTags overload copies it.
                    addTags(tag,actualTagView);
                    selectedTagView.remove(position);
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNext();
            }
        });

        return view;
    }

    /**
     * Loads the field's tags for the school into a pool and moves the initial choice out of that
     * pool into the chosen view. The choice comes from the passed list if it has tags, or, in edit
     * mode, from the stored entry's values matched by tag name. Whatever is left in the pool is
     * added to the available view, and any exception stops the loading and is printed.
     */
    public void getListForActualTags(){
        try{
            List<Tags> tagsList = DBUtil.getTagListsForGivenField(tagFieldType, enquiryPreferences.getSchoolID());
            // Color index written as a string into each built tag; getBackgroundColor gives "0" to
            // "8" distinct colors, and the wrap at 8 in the later loops keeps those values in 0 to
            // 7.
            int counter=0;
            if(selectedTagList.size() > 0) {
                for(Tag tag : selectedTagList){
                    if(tagsList != null){
                        for(int index = 0; tagsList.size() > index; index++){
                            if(tagsList.get(index).getTagListsObjectId().equals(tag.tagObjectId)){

                                // The tag is rebuilt as a ParseObject so that addTags assigns it a
                                // color from the counter rather than the passed tag's own color.
                                tagsList.remove(index);
                                ParseObject tagsObject = new ParseObject("tagObject");
                                tagsObject.put("name", tag.text);
                                tagsObject.put("color", "" + counter);
                                tagsObject.put("tagObjectId", tag.tagObjectId);

                                addTags(tagsObject, selectedTagView);
                                counter++;
                            }
                        }
                    }
                }
            }
            else if (isEdit){
                // Editing with nothing passed in: the initial choice comes from the enquiry entry
                // stored under this object id.
                EnquiryEntry enquiryEntry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryObjectId);
                List<String> fieldsList = new ArrayList<>();
                if (tagFieldType.equals("enquiryfor"))
                {
                    if(enquiryEntry != null){
                        for(String item : enquiryEntry.getEnquiryFor()){
                            // Null and empty values are skipped, so blank slots in the stored list
                            // add no tag.
                            if(item != null && item.length() > 0){
                                fieldsList.add(item);
                            }
                        }
                    }
                }
                else if(tagFieldType.equals("year"))
                {
                    if(enquiryEntry != null && enquiryEntry.getEnquiryEntryAdmissionYear() != null)
                        fieldsList.add(enquiryEntry.getEnquiryEntryAdmissionYear());

                }
                else if(tagFieldType.equals("source"))
                {
                    if(enquiryEntry != null && enquiryEntry.getEnquiryEntrySource() != null)
                        fieldsList.add(enquiryEntry.getEnquiryEntrySource());

                }
                if(fieldsList.size() > 0){
                    for(String valueEntry: fieldsList){
                        // Each stored value is matched to a tag by its name; values with no
                        // matching tag are dropped.
                        Tags tags=DBUtil.getTagListsFromDB("tagName",valueEntry);
                        if(tags!=null){
                            ParseObject tagsObject = new ParseObject("tagObject");
                            tagsObject.put("name", tags.getTagListsTagName());
                            tagsObject.put("color", "" + counter);
                            tagsObject.put("tagObjectId", tags.getTagListsObjectId());

                            addTags(tagsObject,selectedTagView);
                            counter++;
                            if(counter==8){
                                counter=0;
                            }

                            if(tagsList != null){
                                for(int index = 0; tagsList.size() > index; index++){
                                    // Removal from the pool is by name here, while the passed-list
                                    // branch above matches by object id.
                                    if(tagsList.get(index).getTagListsTagName().equals(tags.getTagListsTagName())){
                                        tagsList.remove(index);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Tags still in the pool are those not chosen, and they become the available ones.
            if(tagsList != null){
                for(Tags tags:tagsList){
                    ParseObject tagsObject = new ParseObject("tagObject");
                    tagsObject.put("name", tags.getTagListsTagName());
                    tagsObject.put("color", "" + counter);
                    tagsObject.put("tagObjectId", tags.getTagListsObjectId());

                    addTags(tagsObject, actualTagView);
                    counter++;
                    if (counter == 8) {
                        counter = 0;
                    }
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Turns a name, object id and color-index string into a display tag, with the color resolved
     * by getBackgroundColor.
     */
    private void addTags(ParseObject tagsObject,TagView view){
            actualTag = new Tag(tagsObject.getString("name"), tagsObject.getString("tagObjectId"));
            actualTag.radius = 10f;
            actualTag.layoutColor = getResources().getColor(getBackgroundColor(tagsObject));
            actualTag.tagTextColor = getResources().getColor(R.color.white);
            actualTag.tagTextSize = 16f;
            view.addTag(actualTag);
    }

    /**
     * Copies the tag's existing color so that it keeps the same color when it moves between views.
     */
    private void addTags(Tag tag,TagView view){
        actualTag = new Tag(tag.text, tag.tagObjectId);
        actualTag.radius = 10f;
        actualTag.layoutColor = tag.layoutColor;
        actualTag.tagTextColor = getResources().getColor(R.color.white);
        actualTag.tagTextSize = 16f;
        view.addTag(actualTag);
    }

    /**
     * Same as the Tag overload of addTags, but the copy is kept in selectedTag.
     */
    private void addTagsSelected(Tag tag,TagView view){
        selectedTag = new Tag(tag.text, tag.tagObjectId);
        selectedTag.radius = 10f;
        selectedTag.tagTextColor = getResources().getColor(R.color.white);
        selectedTag.layoutColor = tag.layoutColor;
        selectedTag.tagTextSize = 16f;
        view.addTag(selectedTag);
    }

    /**
     * Maps the color index string to a color resource, so "1" gives green; any string outside "0"
     * to "8" falls back to red_one, the same as "3". Every caller shown here puts a "color" string
     * first.
     */
    private int getBackgroundColor(ParseObject parseObject){
        if(parseObject.getString("color").equals("0"))
            return R.color.pink;
        else if(parseObject.getString("color").equals("1"))
            return R.color.green;
        else if(parseObject.getString("color").equals("2"))
            return R.color.action_bar_blue;
        else if(parseObject.getString("color").equals("3"))
            return R.color.red_one;
        else if(parseObject.getString("color").equals("4"))
            return R.color.blue;
        else if(parseObject.getString("color").equals("5"))
            return R.color.yellow;
        else if(parseObject.getString("color").equals("6"))
            return R.color.pink_child_dev;
        else if(parseObject.getString("color").equals("7"))
            return R.color.orange;
        else if(parseObject.getString("color").equals("8"))
            return R.color.notice_brown;
        else
            return R.color.red_one;

    }

    public void onClickNext(){
        // The tags are read from the chosen view at click time, so the reply reflects every move
        // made since the view opened.
        List<Tag>selectedTags=selectedTagView.getTags();

        Intent replyIntent = new Intent("TagsForDiary");
        Bundle bundle= new Bundle();
        bundle.putSerializable("SelectedTags", (Serializable)selectedTags);
        // The field type travels with the tags so the receiver can tell which field they belong
        // to.
        replyIntent.putExtra("tagType", tagFieldType);
        replyIntent.putExtras(bundle);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(replyIntent);
    }

    public void createTag(String tagsName){
        // save a new tag for the current field and cache it locally once stored
        final ParseObject parseObject=new ParseObject("Tags");
        parseObject.put("fieldName",tagFieldType);
        parseObject.put("tagName",tagsName);
        parseObject.put("schoolId",enquiryPreferences.getSchoolID());
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On failure nothing is cached locally, and in neither case is the new tag added
                // to either view.
                if(e==null){
                    DBUtil.createTagListsFromParse(parseObject);
                }
            }
        });

    }
}

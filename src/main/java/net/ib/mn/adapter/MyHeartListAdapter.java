/*
 * Feeds an ExpandableListView with heart-history groups: each GroupModel is one header row, and
 * the list at the same index in childItems holds that header's MyHeartListModel rows, so groups
 * and childItems must stay the same length and order. The list widget asks getGroupCount and
 * getChildrenCount for sizes, then calls getGroupView for headers and getChildView for rows.
 * Header views are recycled through a ViewHolder stored as the view tag, while child views are
 * inflated fresh on every call. A child whose key matches the friend entry becomes clickable and
 * opens HeartsFromFriendsActivity with its title and heart text.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kakao.auth.R;

import java.util.ArrayList;

import net.ib.mn.activity.HeartsFromFriendsActivity;
import net.ib.mn.model.MyHeartListModel;

public class MyHeartListAdapter extends BaseExpandableListAdapter {

    Context context;
    ArrayList<GroupModel> groups = null;
    ArrayList<ArrayList<MyHeartListModel>> childItems = null;
    LayoutInflater inflater = null;
    /**
     * A single holder field is shared by getGroupView and getChildView instead of a local per
     * call, so getChildView writes its child references into whichever instance getGroupView
     * assigned last.
     */
    ViewHolder holder = null;
    int groupLayout;
    int childLayout;

    /**
     * One header row; subtitle may be null, in which case getGroupView hides the subtitle view,
     * and iconRes is a drawable resource id set straight on the icon.
     */
    public static class GroupModel
    {
        String title;
        String subtitle;
        int iconRes;
        
        public GroupModel(String title, String subtitle,int iconRes)
        {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
        }
    }
    /**
     * Holds both header and child view references: getGroupView fills the first five fields,
     * getChildView the last four.
     */
    class ViewHolder
    {
        public ImageView           icon;
        public TextView            title;
        public TextView            subtitle;
        public ImageView           arrowClose;
        public ImageView           arrowOpen;
        public LinearLayout 	   friendsLayout;
        public ImageView		   friendHeartIcon;
        public TextView            childTitle;
        public TextView            heartCount;
    }

    public MyHeartListAdapter(Context context,
                                  int groupLayout,
                                  int childLayout, 
                                  ArrayList<GroupModel> groups,
                                  ArrayList<ArrayList<MyHeartListModel>> childItems)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;
        this.groups = groups;
        this.childItems = childItems;
    }

    @Override
    public int getGroupCount() 
    {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) 
    {
        // Sizes come from the childItems list at the same index, so each valid groupPosition needs
        // a matching entry there.
        return childItems.get(groupPosition).size();
    }
    
    @Override
    public Object getGroup(int groupPosition) 
    {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) 
    {
        return childItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) 
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) 
    {
        // Ids are plain positions, so child ids restart at 0 in every group; hasStableIds
        // returning false matches this.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() 
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {
        
       
        // A null convertView means no recycled header exists, so one is inflated and its views
        // looked up once; otherwise the holder saved in the tag is reused.
        if(convertView == null)
        {
            holder = new ViewHolder();
            
            convertView = inflater.inflate(groupLayout, parent, false);
            //Head
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(com.exodus.myloveidol.R.id.tvHeadTitle);
            holder.subtitle = (TextView) convertView.findViewById(com.exodus.myloveidol.R.id.tvHeadSubTitle);
            holder.arrowClose = (ImageView) convertView.findViewById(com.exodus.myloveidol.R.id.ivArrowClose);
            holder.arrowOpen = (ImageView) convertView.findViewById(com.exodus.myloveidol.R.id.ivArrowOpen);
            convertView.setTag(holder);    
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Expanded state is shown by swapping two arrow images, exactly one visible at a time.
        if(isExpanded){
            holder.arrowClose.setVisibility(View.GONE);
            holder.arrowOpen.setVisibility(View.VISIBLE);
        }
        else{
            holder.arrowClose.setVisibility(View.VISIBLE);
            holder.arrowOpen.setVisibility(View.GONE);
        }
        
        
        GroupModel group = (GroupModel) getGroup(groupPosition);
        
        holder.title.setText(group.title);
        
        // Both branches set visibility, because a recycled header may come from a group with a
        // different subtitle state.
        if(group.subtitle != null)
        {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(group.subtitle);
        }
        else
        {
            holder.subtitle.setVisibility(View.GONE);
        }
        
        holder.icon.setImageResource(group.iconRes);
        

       return convertView;
    }

    @Override 
    public View getChildView(final int groupPosition, 
                             final int childPosition, 
                             boolean isLastChild, 
                             View convertView, 
                             ViewGroup parent) 
    {
        
        // Child
        View view = inflater.inflate(childLayout, null);
        // convertView is ignored and a new row is inflated each time, so no click listener or icon
        // visibility carries over from an earlier row; friendHeartIcon keeps its layout default
        // unless the friend branch shows it.
        holder.friendsLayout = (LinearLayout) view.findViewById(com.exodus.myloveidol.R.id.heartsFromFriends);
        holder.childTitle = (TextView) view.findViewById(com.exodus.myloveidol.R.id.tvTitle);
        holder.heartCount = (TextView) view.findViewById(com.exodus.myloveidol.R.id.tvHeart);
        holder.friendHeartIcon = (ImageView) view.findViewById(com.exodus.myloveidol.R.id.moreFriendHeart);
    
        view.setTag(holder);
        
        
        //First group uses a different heart color
        if (groupPosition == 0) {
        	// The first group's heart counts get one colour and every other group gets a second
        	// colour.
        	holder.heartCount.setTextColor(Color.parseColor("#ff8288"));
        } else {
        	holder.heartCount.setTextColor(Color.parseColor("#68a9e0"));
        }
        
        //heartsFromFriends
        final String title;
        final String heartText;
        // Only rows whose key equals "E/friend", ignoring case, get the friend icon and click
        // listener; a null key skips the branch.
        if (((MyHeartListModel) getChild(groupPosition, childPosition)).getKey() != null && ((MyHeartListModel) getChild(groupPosition, childPosition)).getKey().equalsIgnoreCase("E/friend")) {
        	
        	title = ((MyHeartListModel) getChild(groupPosition, childPosition)).getTitle();
        	// For example, getHeart() of 7 gives "7" followed by the lable_count_unit string, the
        	// same text shown in heartCount below.
        	heartText = Integer.toString(((MyHeartListModel) getChild(groupPosition, childPosition)).getHeart()) + context.getString(com.exodus.myloveidol.R.string.lable_count_unit);
        	holder.friendHeartIcon.setVisibility(View.VISIBLE);
        	
        	// title and heartText are final so the anonymous listener can capture them; they
        	// travel as the "title" and "hearts" extras, and the activity is started from the
        	// adapter's context.
        	holder.friendsLayout.setOnClickListener(new View.OnClickListener() {
        		
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), HeartsFromFriendsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					bundle.putString("hearts", heartText);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
        	
        }     
        
        
        
        // Title and count are filled for every row, friend entry or not.
        holder.childTitle.setText(((MyHeartListModel) getChild(groupPosition, childPosition)).getTitle());
        holder.heartCount.setText(Integer.toString(((MyHeartListModel) getChild(groupPosition, childPosition)).getHeart()) + context.getString(com.exodus.myloveidol.R.string.lable_count_unit));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) 
    {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() 
    {
        return true;
    }
}

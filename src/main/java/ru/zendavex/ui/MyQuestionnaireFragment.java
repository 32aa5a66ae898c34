/*
 * Builds three expandable lists, meet, common and self, from the account service's current user,
 * and shows the one picked by the mode. fillGroup reads each named UserBlock from the user and its
 * ProfileBlock definition from ProfileManager. It writes a header entry and one entry per
 * attribute into an insertion-ordered map, then binds that map to an ExpGroupListAdapter. Each key
 * is a profile attribute and its value is a list of label and selected-flag pairs: one pair for
 * plain values, one per option for choice attributes. setMode must be called before onCreateView,
 * because the visible layout is chosen there.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.adapter.ExpGroupListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrOptionFields;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileAttrOptionSingleGender;
import ru.zendavex.data.profile.ProfileAttrOptionsMulti;
import ru.zendavex.data.profile.ProfileAttrString;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.view.BounceListView;

public class MyQuestionnaireFragment extends BaseFragment  {

	public static final int MODE_EDIT_MEET = 1;
	public static final int MODE_EDIT_SELF = 2;	
	public static final int MODE_EDIT_ABOUT = 3;
	
	/**
	 * LinkedHashMap keeps headers and attributes in the order fillGroup adds them, which the
	 * last-in-group marking relies on.
	 */
	private LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> meet, common, self;
	private User user;
	private FragmentActivity mActivity;
	private int mode = MODE_EDIT_ABOUT;

	Bundle params = new Bundle();
	public int curMinHeight = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("MyQuestionaire");
	    root = inflater.inflate(R.layout.fragment_my_questionnaire, null);
	    mActivity = getActivity();
	    UserHomeActivity.currentInflatedRoot = root;
	    UserHomeActivity.getInstance().recreateMenuIndicator();
	    
		user = LPApplication.getInstance().getAccountService().getUser();
		meet = new LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>>();
		String[] userBlocks = {"meet"};
		fillGroup(R.id.meet, meet, userBlocks);
		
		common = new LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>>();
		// The common list combines two blocks, type then me, each with its own header and its own
		// last-in-group mark.
		String[] userBlocks2 = {"type", "me"};
		fillGroup(R.id.common, common, userBlocks2);
		
		self = new LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>>();
		String[] userBlocks3 = {"self"};
		fillGroup(R.id.self, self, userBlocks3);

		// Exactly one layout is shown; any mode other than MODE_EDIT_MEET or MODE_EDIT_ABOUT,
		// including MODE_EDIT_SELF, shows the self layout. All three lists are filled whatever the
		// mode.
		if (mode == MODE_EDIT_MEET){
			root.findViewById(R.id.meet_layout).setVisibility(View.VISIBLE);			
			root.findViewById(R.id.self_layout).setVisibility(View.GONE);
			root.findViewById(R.id.common_layout).setVisibility(View.GONE);
		} else if (mode == MODE_EDIT_ABOUT) {
			root.findViewById(R.id.meet_layout).setVisibility(View.GONE);			
			root.findViewById(R.id.self_layout).setVisibility(View.GONE);
			root.findViewById(R.id.common_layout).setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.meet_layout).setVisibility(View.GONE);
			root.findViewById(R.id.self_layout).setVisibility(View.VISIBLE);
			root.findViewById(R.id.common_layout).setVisibility(View.GONE);
		}

	    return root;
    }   

	/**
	 * Each name in userBlocks must be present in the user's blocks map, and that block's name in
	 * ProfileManager's blocks; a missing one throws a NullPointerException when dereferenced.
	 */
	private void fillGroup(int groupId, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupName, String[] userBlocks) {
		BounceListView listGroup = (BounceListView)root.findViewById(groupId);
	    for (String userBlock : userBlocks){
	    	UserBlock block = (UserBlock) user.getBlocksMap().get(userBlock);
	    	ProfileBlock currentCommonGroup  = (ProfileBlock) ProfileManager.getBlocks().get(block.name);
            // The header goes in first so each block's attributes follow its caption in the map.
            addGroupName(userBlock, currentCommonGroup.getDescription(), groupName);
			List<UserBlockAttr> listAttr = block.getListAttr();
           
	        for (final UserBlockAttr s : listAttr){
                boolean isSkipTurkishField = false;
                LPApplication.getInstance();
                // In the Turkish locale the "hair" and "lprioo" attributes are left out entirely.
                if ("tr".equals(LPApplication.currentLocale.getLanguage()) && ("hair".equals(s.name) || "lprioo".equals(s.name))){
                    isSkipTurkishField = true;
                }

                if (!isSkipTurkishField){
                    // Types without a case fall to default and add no entry, so such attributes
                    // are not shown; INT values are shown like STRING ones, as one text pair.
                    ProfileAttrAbstract abs = (ProfileAttrAbstract) ((ProfileBlock) ProfileManager.getBlocks().get(block.name)).getElements().get(s.name);
                    switch (abs.getType()){
                        case STRING:
                            addSimpleGroup(s, abs, 1, groupName);
                            break;
                        case INT:
                            addSimpleGroup(s, abs, 2, groupName);
                            break;
                        case OPTION_SINGLE:
                            ProfileAttrOptionSingle one = (ProfileAttrOptionSingle) abs;
                            addSingleChoiceGroup(s, one, one.getElements(), one.isOther(), groupName);
                            break;
                        case OPTION_SINGLE_GENDER:
                            ProfileAttrOptionSingleGender two = (ProfileAttrOptionSingleGender) abs;
                            // A sexId of 1 selects the getFieldsM options; any other value selects
                            // getFieldsW.
                            addSingleChoiceGroup(s, two, LPApplication.getInstance().getAccountService().getUser().sexId == 1 ? two.getFieldsM() : two.getFieldsW(), two.isOther(), groupName);
                            break;
                        case OPTION_MULTI:
                            ProfileAttrOptionsMulti three = (ProfileAttrOptionsMulti ) abs;
                            addMultiChoiceGroup(s, three, groupName);
                            break;
                        default:
                            break;
                    }
                }
	        }
	        // The map keeps insertion order, so its size - 1 indexes the last key added for this
	        // block. Example: header plus 3 added attributes in the first block gives size 4,
	        // index 3. Attributes that add no entry do not shift the index.
	        ProfileAttrAbstract lastElement =(ProfileAttrAbstract) groupName.keySet().toArray()[groupName.size() - 1];
	        // If a block adds no attribute entries, its own header is the key that gets marked.
	        lastElement.setIsLastInGroup(true);
	    }

	    final ExpGroupListAdapter adapter = new ExpGroupListAdapter(getActivity(), groupName, this);
    	
    	// The footer is a simple_loading row with its message hidden; hideInput later resets the
    	// minimum height of that message view in the self and common lists.
    	final View footerView = mActivity.getLayoutInflater().inflate(R.layout.simple_loading, null);
        View footerText = footerView.findViewById(R.id.loading_message);
        footerText.setVisibility(View.INVISIBLE);
        
    	listGroup.addFooterView(footerView);
    	listGroup.setFooterDividersEnabled(false);
    	
    	listGroup.setAdapter(adapter);	    			
    	adapter.notifyDataSetChanged();
    	
    	listGroup.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView listview, int scrollState) {
				// Any non-idle state, touch scrolling or fling, sets the adapter's isScrolling
				// flag; it is cleared once the list comes to rest.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { 
		            ((ExpGroupListAdapter) ((BounceListView) listview).getExpandableListAdapter()).isScrolling = true;    
		        } else {
		            ((ExpGroupListAdapter) ((BounceListView) listview).getExpandableListAdapter()).isScrolling = false;  
		        }				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			} 
        });
        // The footer swallows touches
        footerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });		
	}

	public void hideInput(){		
		// Returns early before the view exists or while curMinHeight shows no height was applied.
		// Only the self and common footers are reset here.
		if (root == null || curMinHeight <= 0) return;
		
		View footerView = root.findViewById(R.id.self).findViewById(R.id.loading_message);
		footerView.setMinimumHeight(0);
		View footerViewCommon = root.findViewById(R.id.common).findViewById(R.id.loading_message);
		footerViewCommon.setMinimumHeight(0);    		
    	curMinHeight = 0;
	}
    
   /**
    * Decodes a bitmask of chosen options: the stored value is a plain integer, or, when the
    * attribute allows an other entry, JSON whose value field holds it. The option with key k is
    * selected when bit k-1 is set. Example: bitmask 5, binary 101, with keys 1, 2 and 3 marks 1
    * and 3 selected and 2 not.
    */
   private void addMultiChoiceGroup(UserBlockAttr s, ProfileAttrOptionsMulti elem, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupName){
		ProfileAttrOptionFields[] fields = elem.getFieldsAttr();
		ArrayList<Pair<String, Boolean>> grId = new ArrayList<Pair<String, Boolean>>(fields.length);
        boolean[] values = new boolean[fields.length]; 	
        int bitmask = 0;
        boolean isOther = elem.isOther();

        // An empty value keeps bitmask 0, so every option shows unselected; a parse failure is
        // only logged, leaving bitmask 0 if it happened before the value was read.
        if (s.getValue().length() > 0){
    		try{ 
    		    if (isOther){
                    JSONObject obj = new JSONObject(s.getValue());
                    bitmask = obj.getInt("value");
                    obj.get("other").toString().trim();
                }else {
                    bitmask = Integer.parseInt(s.getValue());
                }			    	
    		} catch(Exception e) {e.printStackTrace();}
        } 
        for(int i = 0; i < fields.length; ++i) { 
			ProfileAttrOptionFields el = fields[i];
			// Keys must be decimal integers; a non-numeric key throws here, outside the try, and
			// ends the whole fillGroup call.
			int id = Integer.valueOf(Integer.parseInt(el.key));
			values[i] = (bitmask & 1 << Integer.valueOf(id - 1).intValue()) != 0;
            Pair<String,Boolean> val = new Pair<String,Boolean>(el.value, Boolean.valueOf(values[i]));
			grId.add(val);
		}
		groupName.put(elem, grId);
   }

    /**
     * Marks the option whose key equals the stored value. With an other entry the value is JSON
     * and its value field is the key; optString gives an empty string when that field is absent.
     */
    private void addSingleChoiceGroup(UserBlockAttr s, ProfileAttrAbstract elem, ProfileAttrOptionFields[] multi, boolean isOther, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupName){
        try{
            ArrayList<Pair<String, Boolean>> grId = new ArrayList<Pair<String, Boolean>>(multi.length);
            boolean[] values = new boolean[multi.length];
            String value = s.getValue();

            if (isOther && value.length() > 0){
                JSONObject obj = new JSONObject(value);
                value = obj.optString("value").toString();
            }
            // An empty value is matched as key "0"; when no option has that key, none is selected.
            if (value.length() == 0) value = "0";

            for(int i = 0; i < multi.length; ++i) {
                values[i] = false;
                if (multi[i].key.equals(value)) values[i] = true;
                Pair<String,Boolean> val = new Pair<String,Boolean>(multi[i].value, Boolean.valueOf(values[i]));
                grId.add(val);
            }
            groupName.put(elem, grId);
        }  catch (Exception e){
            e.printStackTrace();
        }

    }    
    
	private void addSimpleGroup(UserBlockAttr s, ProfileAttrAbstract elem, int mode , LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupName){
        ArrayList<Pair<String, Boolean>> grId = new ArrayList<Pair<String, Boolean>>();
		// A plain value becomes one pair holding its raw text, never flagged as selected.
		Pair<String,Boolean> val = new Pair<String,Boolean>(s.getValue(), Boolean.valueOf(false));
        grId.add(val);
        groupName.put(elem, grId);
	}	
	
	private void addGroupName(String blockName, String caption, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groupName){
        ArrayList<Pair<String, Boolean>> grId = new ArrayList<Pair<String, Boolean>>();
        Pair<String,Boolean> val = new Pair<String,Boolean>(blockName, Boolean.valueOf(false));
        grId.add(val);
        // Each header key is a new ProfileAttrString made from the block name, the string "block"
        // and the block's caption; its single pair holds the block name.
        ProfileAttrAbstract pro = new ProfileAttrString(blockName, "block", caption, null, null);
        groupName.put(pro, grId);
    }

	@Override
	public String getActionBarTitle() { 
		if(getActivity() != null) {
			String result = "";
			
			// Maps the mode to its title; an unknown mode returns an empty string, as does a
			// detached fragment.
			switch (mode){
			case (MODE_EDIT_SELF):
				result = getString(R.string.str_other_user_profile_about);
				break;
			case (MODE_EDIT_MEET):
				result = getString(R.string.str_other_user_profile_meet);
				break;
			case (MODE_EDIT_ABOUT):
				result = getString(R.string.str_other_user_profile_title);
				break;				
			}			
			
			return result;
		} 
		return "";
	}	    
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	public void setMode(int mode){ 
		this.mode = mode;
	}
	
	@Override  
	public void cleanUp(){}	
}

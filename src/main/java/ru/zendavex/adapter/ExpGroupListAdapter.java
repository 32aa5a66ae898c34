/*
 * Turns a LinkedHashMap of profile attributes, each mapped to a list of (label, selected) option
 * pairs, into an expandable questionnaire list. Each attribute is a group row and its options are
 * child rows. Group rows use one of four layouts: block headers, "self" text fields, free-text
 * string fields and expandable option fields. Text fields, checkboxes, single-choice rows and
 * number pickers all write straight into the current user's block attributes and mark the profile
 * and the block as changed. The adapter registers for soft keyboard callbacks when it is built.
 * The keyboard flags it keeps (isSoftKeyboardVisible, lastFocusedTextView, isScrolling) are shared
 * by the group row listeners and onSoftKeyBoardVisibilityChanged to decide when to hide the
 * keyboard, refocus a field and scroll the focused row above the keyboard.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.EProfileType;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileAttrOptionSingleGender;
import ru.zendavex.data.profile.ProfileAttrOptionsMulti;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.MyQuestionnaireFragment;
import ru.zendavex.utill.SoftKeyboardUtil;
import ru.zendavex.view.BounceListView;

/**
 * Every position lookup converts the map's key set or value set to an array, so group order is the
 * map's insertion order, and keys and values at the same index belong together.
 */
public class ExpGroupListAdapter extends BaseExpandableListAdapter implements SoftKeyboardUtil.OnSoftKeyBoardHideListener {
	/**
	 * Keys are the attributes in display order. In each value, the Boolean of a pair is the
	 * selected state that child rows read and replace in place, so clicks change the caller's
	 * lists.
	 */
	private LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> mGroups;
	private Context mContext;
	/**
	 * Reference to the adapter itself, so the anonymous listeners can call notifyDataSetChanged.
	 */
	private ExpGroupListAdapter thisAdapter = this;
	/**
	 * Set by onSoftKeyBoardVisibilityChanged and cleared whenever a group handler hides the
	 * keyboard. A tap on a text row forces the keyboard open only while this is false.
	 */
	public boolean isSoftKeyboardVisible = false;
	public int currentSoftKeyboardHeight = 0;
	private MyQuestionnaireFragment parentFragment = null;
	/**
	 * Set to true once a delayed smoothScrollBy has been posted, and it then blocks further focus
	 * and click scrolls. This class only ever sets it to true, through the public field.
	 */
	public boolean isScrolling = false;
	/**
	 * Group position of the text row whose EditText last gained focus. Views are inflated anew on
	 * every bind, so getGroupView uses this to request focus on the rebuilt field. The value -1 is
	 * stored whenever the keyboard is hidden, so no row matches.
	 */
	int lastFocusedTextView = 0;

	/**
	 * The context is cast to Activity here and in the keyboard calls, so it must be an Activity.
	 */
	public ExpGroupListAdapter(Context context, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> groups, MyQuestionnaireFragment parent) {
		mContext = context;
		mGroups = groups;
		parentFragment = parent;
		SoftKeyboardUtil.observeSoftKeyBoard((Activity) mContext, this);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Header attributes named "block" or "self" report no children, so expanding them shows
		// nothing. Every other group reports the size of its option list.
		boolean isBlock = ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).name.equals("block");
		boolean isSelfBlock = ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).name.equals("self");
		return isBlock || isSelfBlock ? 0 : ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[groupPosition]).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.keySet().toArray()[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[groupPosition]).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions. Child ids repeat across groups because they are only the child
		// index.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Inflates a fresh view on every call and ignores convertView. The layout depends on whether
	 * the attribute is a block header, a row under the "self" block, a STRING attribute, or any
	 * other expandable option attribute.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		final String name =((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).name;
		final String parentBlockName =((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).parentBlockName;
		final boolean isBlock = name.equals("block");
		// A non-header attribute counts as a self row when its parent block is named "self",
		// whatever its own type.
		final boolean isSelfBlock = !isBlock && parentBlockName.equals("self");
		// String type is checked only outside headers and self rows, so self rows never use the
		// string layout.
		final boolean isStringType = !isSelfBlock && !isBlock && ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).getType().equals(EProfileType.STRING);
		final boolean isLastInGroup = ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).isLastInGroup;
		LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView;
		if (isBlock) {
			mView = infalInflater.inflate(R.layout.view_expandable_list_group_header, null);

		} else {
			if (isSelfBlock) {
				mView = infalInflater.inflate(R.layout.view_expandable_list_group_self, null);
			} else if (isStringType) {
				mView = infalInflater.inflate(R.layout.view_expandable_list_group_string_type, null);
			} else {
				mView = infalInflater.inflate(R.layout.view_expandable_list_group, null);
			}
		}

		// The header consumes every touch, so the list can neither expand nor select it.
		if (isBlock) {
			mView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});
		}
		// Expanding any group other than a self row hides the keyboard and forgets the focused
		// field, so no text row grabs focus while options are shown.
		if (isExpanded && !isSelfBlock) {

			isSoftKeyboardVisible = false;
			LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
			lastFocusedTextView = -1;
		}

		if (!isBlock) {
			if (isSelfBlock) {
				((TextView) mView.findViewById(R.id.text_group_self)).setText(((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).description);
			} else {
				((TextView) mView.findViewById(R.id.text_group)).setText(((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).description);
			}
			// The value shown comes from the user's live block attribute, found by the parent
			// block name and the attribute name, and is formatted by the attribute type's
			// convertValueToString.
			User user = LPApplication.getInstance().getAccountService().getUser();
			String strValue = ((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).convertValueToString(user, user.getBlocksMap().get(parentBlockName).getAttribut(name));
			// Option rows hide the keyboard when the finger lifts. The listener returns false, so
			// the list still receives the tap that expands the group.
			if (!isSelfBlock && !isStringType) {
				mView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							isSoftKeyboardVisible = false;
							LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
							lastFocusedTextView = -1;
						}
						return false;
					}
				});
			}
			// An empty value or the "not set" string counts as unset and is replaced by the "set
			// value" prompt.
			boolean mayShowtValue = strValue.length() != 0 && !strValue.equals(mContext.getResources().getString(R.string.str_not_set_value));
			if (mayShowtValue == false) {
				strValue = mContext.getResources().getString(R.string.str_set_value);
			}
			TextView valueView = (TextView) mView.findViewById(R.id.view_user_profile_attribut_value);
			// Option rows always show text, the prompt included. Text rows show only a real value
			// and otherwise start with an empty field.
			if ((!isSelfBlock && !isStringType) || (mayShowtValue && (isSelfBlock || isStringType))) {
				valueView.setText(strValue);
			} else {
				valueView.setText("");
			}

			if (!isSelfBlock && !isStringType) {
				ImageView indicator = ((ImageView) mView.findViewById(R.id.group_indicator));
				indicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
			}
		} else {
			((TextView) mView.findViewById(R.id.block_name)).setText(((ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition]).description);
		}

		// Restores focus and puts the cursor at the start of the field that had focus before the
		// list rebuilt its views.
		if ((isSelfBlock || isStringType) && lastFocusedTextView == groupPosition) {
			EditText simpleEditText = (EditText) mView.findViewById(R.id.view_user_profile_attribut_value);
			simpleEditText.setSelection(0);
			simpleEditText.requestFocus();
		}

		if (isSelfBlock || isStringType) {
			// A tap on a text row forces the keyboard open when it is not known to be visible. It
			// then scrolls so that the row's bottom edge lines up with the top of the keyboard,
			// and focuses the field.
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (!isSoftKeyboardVisible) {
						LPApplication.getInstance().showSoftKeyboard(mContext, InputMethodManager.SHOW_FORCED, 0);
					}

					view.setSelected(false);
					((BounceListView) parent).collapseGroups(groupPosition);
					int[] location = new int[2];
					view.getLocationOnScreen(location);
					// The keyboard line is the display height minus the stored keyboard height
					// plus the status bar height. Example: 1920 - 800 + 60 = 1180.
					int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
					screenHeight -= LPApplication.getInstance().getCurrentKeyboardHeight();
					screenHeight += LPApplication.getStatusBarHeight((Activity) mContext);
					int scrollFactor = 1;
					int delta = 0;
					// At the end of the list, with no scroll pending, the loading_message view
					// gets a minimum height equal to the keyboard height, and that height is
					// recorded in the fragment's curMinHeight. This gives the last rows room to
					// scroll up. The delta is computed the same way in both branches.
					if (((android.os.Build.VERSION.SDK_INT >= 19) ? !parent.canScrollVertically(1) : !ViewCompat.canScrollVertically(parent, 1)) && !isScrolling) {
						parent.findViewById(R.id.loading_message).setMinimumHeight(LPApplication.getInstance().getCurrentKeyboardHeight());
						if (screenHeight < location[1]) {
							delta = location[1] - screenHeight + view.getHeight();
							delta *= scrollFactor;
						} else {
							delta = screenHeight - location[1] - view.getHeight();
							delta *= -1 * scrollFactor;
						}
						parentFragment.curMinHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
					} else {
						if (screenHeight < location[1]) {
							delta = location[1] - screenHeight + view.getHeight();
							delta *= scrollFactor;
						} else {
							delta = screenHeight - location[1] - view.getHeight();
							delta *= -1 * scrollFactor;
						}
					}
					// The scroll starts 100 ms later and runs for 1000 ms. isScrolling is set at
					// once, so a focus change right after a click does not post a second scroll.
					if (delta != 0 && !isScrolling) {
						final int distance = delta;
						parent.postDelayed(new Runnable() {
							@Override
							public void run() {
								((ExpandableListView) parent).smoothScrollBy(distance, 1000);
							}
						}, 100);
						isScrolling = true;
					}

					((EditText) view.findViewById(R.id.view_user_profile_attribut_value)).requestFocus();

				}
			});

			EditText simpleEditText = (EditText) mView.findViewById(R.id.view_user_profile_attribut_value);
			// When the field gains focus, it repeats the click's scroll calculation on the row,
			// which is the EditText's parent. It also records this position so the next rebuild
			// refocuses it.
			simpleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View view, boolean hasFocus) {
					if (hasFocus) {
						lastFocusedTextView = groupPosition;
						((BounceListView) parent).collapseGroups(groupPosition);
						View parentView = (View) view.getParent();
						int[] location = new int[2];
						parentView.getLocationOnScreen(location);

						parentView.setSelected(false);
						int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
						screenHeight -= LPApplication.getInstance().getCurrentKeyboardHeight();
						screenHeight += LPApplication.getStatusBarHeight((Activity) mContext);
						int scrollFactor = 1;
						int delta = 0;
						if (((android.os.Build.VERSION.SDK_INT >= 19) ? !parent.canScrollVertically(1) : !ViewCompat.canScrollVertically(parent, 1)) && !isScrolling) {
							parent.findViewById(R.id.loading_message).setMinimumHeight(LPApplication.getInstance().getCurrentKeyboardHeight());
							if (screenHeight < location[1]) {
								delta = location[1] - screenHeight + parentView.getHeight();
								delta *= scrollFactor;
							} else {
								delta = screenHeight - location[1] - parentView.getHeight();
								delta *= -1 * scrollFactor;
							}
							parentFragment.curMinHeight = LPApplication.getInstance().getCurrentKeyboardHeight();
						} else {
							if (screenHeight < location[1]) {
								delta = location[1] - screenHeight + parentView.getHeight();
								delta *= scrollFactor;
							} else {
								delta = screenHeight - location[1] - parentView.getHeight();
								delta *= -1 * scrollFactor;
							}
						}
						if (delta != 0 && !isScrolling) {
							final int distance = delta;
							parent.postDelayed(new Runnable() {
								@Override
								public void run() {
									((ExpandableListView) parent).smoothScrollBy(distance, 1000);
								}
							}, 100);
							isScrolling = true;
						}
					}
				}
			});

			((EditText) mView.findViewById(R.id.view_user_profile_attribut_value)).setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keycode, KeyEvent event) {
					// Enter scrolls at once and ignores isScrolling. This line subtracts the
					// status bar height and two text heights, instead of adding the status bar.
					// Example: 1920 - 800 - 60 - 2 * 40 = 980. The delta mixes the row's position
					// with the EditText's height.
					if (keycode == KeyEvent.KEYCODE_ENTER) {
						int[] location = new int[2];
						((View) view.getParent()).getLocationOnScreen(location);
						int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
						screenHeight -= LPApplication.getInstance().getCurrentKeyboardHeight();
						screenHeight -= LPApplication.getStatusBarHeight((Activity) mContext);
						screenHeight -= (int) ((EditText) view).getTextSize() * 2;
						int scrollFactor = 1;
						int delta = 0;
						if (screenHeight < location[1]) {
							delta = location[1] - screenHeight + view.getHeight();
							delta *= scrollFactor;
						} else {
							delta = screenHeight - location[1] - view.getHeight();
							delta *= -1 * scrollFactor;
						}
						((ExpandableListView) parent).smoothScrollBy(delta, 1000);
					}
					// Any key event marks the profile as changed. Returning false lets the
					// EditText still handle the key.
					LPApplication.getInstance().setProfileIsChanged(true);
					return false;
				}
			});
			((EditText) mView.findViewById(R.id.view_user_profile_attribut_value)).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

				}

				@Override
				public void onTextChanged(CharSequence s, int i, int i2, int i3) {
					// Each change writes the whole current text into the attribute of the group
					// captured when the view was bound, then marks the profile and that block as
					// changed.
					User user = LPApplication.getInstance().getAccountService().getUser();

					ProfileAttrAbstract curParam = (ProfileAttrAbstract) mGroups.keySet().toArray()[groupPosition];
					user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name).setValue(s.toString());
					LPApplication.getInstance().setProfileIsChanged(true);
					user.getBlocksMap().get(curParam.parentBlockName).setChanged(true);
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
		return mView;
	}

	/**
	 * Reuses convertView when it is a ViewGroup. Controls are then shown or hidden, and their
	 * listeners set again, for the attribute's type, because a recycled row may have been bound
	 * for another type.
	 */
	@Override
	public View getChildView(final int grpPos, final int chlPos, boolean isLastChild, View convertView, ViewGroup parent) {
		final ViewGroup view = getViewGroup(convertView, parent);
		final TextView textView = (TextView) view.findViewById(R.id.text_child);
		final CheckBox checkBox =(CheckBox) view.findViewById(R.id.check_box);
		final ViewGroup entryData = (ViewGroup) view.findViewById(R.id.entry_data);
		final NumberPicker intPicker =(NumberPicker) view.findViewById(R.id.int_picker);
		// Only the last child of a group shows the thin divider and the bold top and bottom
		// dividers. The middle bold divider is always hidden.
		if (isLastChild) {
			view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider_bold_top).setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider_bold_middle).setVisibility(View.GONE);
			view.findViewById(R.id.divider_bold_bottom).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.divider).setVisibility(View.GONE);
			view.findViewById(R.id.divider_bold_top).setVisibility(View.GONE);
			view.findViewById(R.id.divider_bold_middle).setVisibility(View.GONE);
			view.findViewById(R.id.divider_bold_bottom).setVisibility(View.GONE);
		}
		view.setClickable(true);
		// A tap on the row clicks its checkbox whenever the checkbox is not GONE, so in practice
		// only in OPTION_MULTI rows. It then hides the keyboard for every type.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (((ProfileAttrAbstract) mGroups.keySet().toArray()[grpPos]).getType()) {
					default:
						if (checkBox.getVisibility() != View.GONE) {
							checkBox.performClick();
						}

						LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
						break;
				}
			}
		});
		textView.setText(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).first);
		// The background is reset to white and the entryData click listener is cleared before the
		// type switch, so a recycled view keeps no state from its previous binding.
		int backgroundColor = R.color.white;
		entryData.setOnClickListener(null);
		entryData.setBackgroundColor(LPApplication.getInstance().getResources().getColor(backgroundColor));
		switch (((ProfileAttrAbstract) mGroups.keySet().toArray()[grpPos]).getType()) {
			case OPTION_MULTI:
				checkBox.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				intPicker.setVisibility(View.GONE);
				entryData.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						checkBox.performClick();
					}
				});
				checkBox.setChecked(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).second);
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).set(chlPos, new Pair<String, Boolean>(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).first, ((CheckBox) view).isChecked()));
						// The tapped pair has already been replaced with the checkbox's new state,
						// so the sum below sees the current selection.
						User user = LPApplication.getInstance().getAccountService().getUser();
						ProfileAttrOptionsMulti curParam = ((ProfileAttrOptionsMulti) mGroups.keySet().toArray()[grpPos]);
						int value = 0;
						int selCount = 0;
						boolean toChange = true;
						// each checked option sets the bit at position (key - 1)
						for (int i = 0, len = curParam.getFieldsAttr().length; i < len; i++) {
							// The loop indexes the pair list with the same i as getFieldsAttr, so
							// both must be in the same order. Example: options with keys 1 and 3
							// checked give 1 + 4 = 5.
							if (mGroups.get(curParam).get(i).second) {
								value += 1 << (Integer.valueOf(Integer.parseInt(((ProfileAttrOptionsMulti) mGroups.keySet().toArray()[grpPos]).getFieldsAttr()[i].key)) - 1);
								selCount++;
							}
						}
						// For m_purp, an empty selection, or more than two selections by a user
						// without isStar, is not stored. The tapped pair is reset to selCount <=
						// 2: unticking the last option gives 0 selected and re-ticks it, while a
						// third tick gives 3 and unticks it. The third tick also sends a paysource
						// notice and runs the Runnable returned by setBuyPremiumListener.
						if ("m_purp".equals(curParam.name) && (value == 0 || (selCount > 2 && !user.isStar))) {
							toChange = false;
							((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).set(chlPos, new Pair<String, Boolean>(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).first, selCount <= 2));
							if (selCount > 2) {
								final ArrayList nameValuePairs = new ArrayList();
								nameValuePairs.add(new BasicNameValuePair("origin", "organic"));
								nameValuePairs.add(new BasicNameValuePair("event", "purchase"));
								LPApplication.getInstance().getAccountService().sendServerNotify("paysource", "37");
								Runnable poller = LPApplication.getInstance().getAccountService().setBuyPremiumListener(null, 0, false, nameValuePairs);
								new Thread(poller).run();
							}
						}
						if (toChange) {
							user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name).setValue(String.valueOf(value));
							LPApplication.getInstance().setProfileIsChanged(true);
							user.getBlocksMap().get(curParam.parentBlockName).setChanged(true);
						}
						// Redraw so that checkboxes show any reverted pair.
						thisAdapter.notifyDataSetChanged();
					}
				});
				break;
			case OPTION_SINGLE:
				textView.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
				intPicker.setVisibility(View.GONE);
				boolean isOptionSelected = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).second;
				// The selected option gets a gray background. Its state is also stored as 1 or 0
				// in a tag keyed by the view's id, which the click handler reads back.
				backgroundColor = isOptionSelected ? R.color.my_profile_selector_gray : R.color.white;
				entryData.setBackgroundColor(LPApplication.getInstance().getResources().getColor(backgroundColor));
				entryData.setTag(entryData.getId(), new Integer(isOptionSelected ? 1 : 0));
				entryData.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Single choice: every option is cleared first, then the tapped one is
						// set. A tap on an already selected row (tag 1) leaves all options
						// cleared and stores 0, the value of an attribute that is not set.
						boolean select = ((Integer) view.getTag(entryData.getId())).intValue() != 1;
						for (int i = 0, len = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).size(); i < len; i++) {
							((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).set(i, new Pair<String, Boolean>(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(i).first, false));
						}
						((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).set(chlPos, new Pair<String, Boolean>(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).first, select));

						User user = LPApplication.getInstance().getAccountService().getUser();
						ProfileAttrAbstract curParam = ((ProfileAttrAbstract) mGroups.keySet().toArray()[grpPos]);
						// The stored value is the option's key, parsed as an int from getElements
						// at the child index, so elements must line up with the children. A
						// deselect stores 0.
						Integer value = select ? Integer.parseInt(((ProfileAttrOptionSingle) curParam).getElements()[chlPos].key) : 0;
						user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name).setValue(String.valueOf(value));
						thisAdapter.notifyDataSetChanged();
						LPApplication.getInstance().setProfileIsChanged(true);
						user.getBlocksMap().get(curParam.parentBlockName).setChanged(true);
					}
				});
				break;
			// Same single-choice logic as OPTION_SINGLE, except the option key comes from
			// getFieldsM when the user's sexId is 1 and from getFieldsW otherwise.
			case OPTION_SINGLE_GENDER:
				textView.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
				intPicker.setVisibility(View.GONE);
				boolean isSelected = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).second;
				backgroundColor = isSelected ? R.color.my_profile_selector_gray : R.color.white;
				entryData.setBackgroundColor(LPApplication.getInstance().getResources().getColor(backgroundColor));
				entryData.setTag(entryData.getId(), new Integer(isSelected ? 1 : 0));
				entryData.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						boolean select = ((Integer) view.getTag(entryData.getId())).intValue() != 1;
						for (int i = 0, len = ((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).size(); i < len; i++) {
							((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).set(i, new Pair<String, Boolean>(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(i).first, false));
						}
						((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).set(chlPos, new Pair<String, Boolean>(((ArrayList<Pair<String, Boolean>>) mGroups.values().toArray()[grpPos]).get(chlPos).first, select));

						User user = LPApplication.getInstance().getAccountService().getUser();
						ProfileAttrAbstract curParam = ((ProfileAttrAbstract) mGroups.keySet().toArray()[grpPos]);
						Integer value = select ? Integer.parseInt(user.sexId == 1 ? ((ProfileAttrOptionSingleGender) curParam).getFieldsM()[chlPos].key : ((ProfileAttrOptionSingleGender) curParam).getFieldsW()[chlPos].key) : 0;
						user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name).setValue(String.valueOf(value));
						thisAdapter.notifyDataSetChanged();
						LPApplication.getInstance().setProfileIsChanged(true);
						user.getBlocksMap().get(curParam.parentBlockName).setChanged(true);
					}
				});
				break;
			// String and date children only show their label. Taps go to the row listener, which
			// just hides the keyboard.
			case STRING:
				textView.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
				intPicker.setVisibility(View.GONE);
				break;
			// The picker's range comes from the attribute's min and max. Blocking descendant focus
			// keeps the picker's inner field from taking focus and raising the keyboard.
			case INT:
				textView.setVisibility(View.GONE);
				checkBox.setVisibility(View.GONE);
				intPicker.setVisibility(View.VISIBLE);
				User user = LPApplication.getInstance().getAccountService().getUser();
				final ProfileAttrInt curParam = ((ProfileAttrInt) mGroups.keySet().toArray()[grpPos]);
				String intStr = curParam.convertValueToString(user, user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name));
				intPicker.setMaxValue(curParam.max);
				intPicker.setMinValue(curParam.min);
				intPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				int newValue = 0;
				// An empty value or "0" starts the picker at min, and so does any unparsable text.
				// Example: min 18 and a stored "" give 18.
				if (intStr.length() == 0 || intStr.equals("0")) {
					intStr = String.valueOf(curParam.min);
				}
				try {
					newValue = Integer.parseInt(intStr);
				} catch (Exception e) {
					newValue = curParam.min;
				}
				intPicker.setValue(newValue);
				intPicker.setWrapSelectorWheel(false);
				setNumberPickerTextColor(intPicker, Color.BLACK);
				intPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// The clamp rewrites only the stored value, not the picker. Example: with
						// m_tage at 30, turning m_bage to 35 stores 30. If the other bound is
						// missing or not a number, the exception skips the clamp and the picker
						// value is kept.
						if (oldVal != newVal) {
							User user = LPApplication.getInstance().getAccountService().getUser();
							final ProfileAttrInt curParam = ((ProfileAttrInt) mGroups.keySet().toArray()[grpPos]);
							int value = newVal;
							// keep the lower age bound not above the upper one and vice versa
							try {
								if (curParam.name.equals("m_bage")) {
									int age = Integer.parseInt(user.getBlocksMap().get(curParam.parentBlockName).getAttribut("m_tage").getValue());
									value = value > age ? age : value;
								}
								if (curParam.name.equals("m_tage")) {
									int age = Integer.parseInt(user.getBlocksMap().get(curParam.parentBlockName).getAttribut("m_bage").getValue());
									value = value < age ? age : value;
								}
							} catch (Exception e) {

							}
							user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name).setValue(String.valueOf(value));
							final int setVal = value;
							// After 500 ms it refreshes and marks the profile changed only if the
							// stored value still equals this change. During a fast spin, only the
							// last value triggers the refresh.
							picker.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (String.valueOf(setVal).equals(user.getBlocksMap().get(curParam.parentBlockName).getAttribut(curParam.name).getValue())) {
										thisAdapter.notifyDataSetChanged();
										LPApplication.getInstance().setProfileIsChanged(true);
										user.getBlocksMap().get(curParam.parentBlockName).setChanged(true);
									}
								}
							}, 500);

						}
					}
				});
				// While dragging, this stops the list from intercepting the gesture and passes the
				// move to the picker, so the picker spins instead of the list scrolling.
				intPicker.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_MOVE && view.getParent() != null) {
							view.getParent().requestDisallowInterceptTouchEvent(true);
						}
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							view.onTouchEvent(event);
							return true;
						}
						return false;
					}
				});
				break;
			case DATE:
				checkBox.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				intPicker.setVisibility(View.GONE);
				break;
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Any ViewGroup passed in is reused whatever layout it came from. Otherwise the child layout
	 * is inflated without attaching it to the parent.
	 */
	public ViewGroup getViewGroup(View view, ViewGroup parent) {
		if (view instanceof ViewGroup) {
			return (ViewGroup) view;
		} else {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return (ViewGroup) inflater.inflate(R.layout.view_expandable_list_child, null);
		}
	}

	/**
	 * A visible keyboard's height is saved app-wide only when it differs from the stored height
	 * and exceeds a fifth of the display height. Example: on a 1920 px display the threshold is
	 * 384, so a height of 100 is ignored.
	 */
	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean visible, int height) {
		if (visible) {
			currentSoftKeyboardHeight = height;
			if (LPApplication.getInstance().getCurrentKeyboardHeight() != currentSoftKeyboardHeight) {
				int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
				if (currentSoftKeyboardHeight > screenHeight / 5) {
					LPApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
				}
			}
		}

		// A hide reported while the flag is still true calls the fragment's hideInput and redraws
		// the rows. Hides started by the group handlers clear the flag first, so they skip this
		// step.
		if (!visible && isSoftKeyboardVisible != visible) {
			parentFragment.hideInput();
			thisAdapter.notifyDataSetChanged();
		}

		isSoftKeyboardVisible = visible;
	}

	/**
	 * Sets the colour of the wheel paint through reflection on the declared field
	 * mSelectorWheelPaint, and sets the text colour of the picker's EditText child. Returns true
	 * at the first EditText where this works. Returns false when there is no such child or the
	 * field lookup fails; getDeclaredField on a subclass of NumberPicker will not find the field.
	 */
	public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = numberPicker.getChildAt(i);
			if (child instanceof EditText) {
				try {
					Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
					((EditText) child).setTextColor(color);
					numberPicker.invalidate();
					return true;
				} catch (Exception e) {
				}
			}
		}
		return false;
	}
}

/*
 * Renders a profile as a list of rows: chapter title rows and attribute rows, each row tied to the
 * UserBlock it belongs to. Callers fill the adapter through setElements, addElement or clear.
 * getView then inflates the header or attribute layout passed to the constructor, chosen by each
 * element's getType. For attribute rows, the block's name is looked up in
 * ProfileManager.getBlocks() to get the block description, chapter-header flag and icon, so every
 * element's block name must be a key of that map. The block named "self" is drawn as a free-text
 * about section instead of a label/value pair.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;

public class BlocksAdapter extends BaseAdapter {

	/**
	 * The two layout ids are inflated later: mHeaderId for TYPE_TITLE rows and mAttritubId for
	 * TYPE_ATTRIBUT rows. The inflater and context are kept for getView and icon lookup.
	 */
	public BlocksAdapter(Context context, int mHeaderId, int mAttritubId) {
		mInflater = LayoutInflater.from(context);
		this.mHeaderId = mHeaderId;
		this.mAttritubId = mAttritubId;
		mContext = context;

		width = LPApplication.displayMetrics.widthPixels;

	}

	/**
	 * Base of every row; getType decides which layout and which branch of getView is used.
	 */
	public static abstract class BlockElement {

		public static final int TYPE_TITLE = 1;
		public static final int TYPE_ATTRIBUT = 2;

		public BlockElement(UserBlock block) {
			this.block = block;
		}

		public abstract Integer getType();

		/**
		 * The block's name is the key used in getView to fetch description, icon and
		 * chapter-header data from ProfileManager.getBlocks().
		 */
		public final UserBlock block;
	}

	public static class BlockTitle extends BlockElement {

		public BlockTitle(UserBlock block, String t, OnClickListener clickListener) {
			super(block);
			title = t;
			this.clickListener = clickListener;
		}

		@Override
		public Integer getType() {
			return TYPE_TITLE;
		}

		public final String title;

		public final OnClickListener clickListener;
	}

	/**
	 * getView shows value when it is non-null and falls back to spannedValue only when value is
	 * null; the first constructor leaves spannedValue null.
	 */
	public static class BlockAttribut extends BlockElement {

		public BlockAttribut(UserBlock block, UserBlockAttr vtype, String t, String val, OnClickListener clickListener) {
			super(block);
			title = t;
			valueAttr = vtype;
			value = val;
			spannedValue = null;
			this.clickListener = clickListener;
		}

		public BlockAttribut(UserBlock block, UserBlockAttr vtype, String t, String val, SpannableString spanVal,
				OnClickListener clickListener) {
			super(block);
			title = t;
			valueAttr = vtype;
			value = val;
			spannedValue = spanVal;
			this.clickListener = clickListener;
		}

		@Override
		public Integer getType() {
			return TYPE_ATTRIBUT;
		}

		public final String title;

		public final String value;

		public final SpannableString spannedValue;

		public final UserBlockAttr valueAttr;

		public final OnClickListener clickListener;
	}

	/**
	 * Keeps the caller's list itself, so later addElement and clear calls act on that same list.
	 */
	public void setElements(List<BlockElement> elements) {
		mElements = elements;
	}

	public void addElement(BlockElement newElm) {
		if (newElm != null)
			mElements.add(newElm);
	}

	public void clear() {
		mElements.clear();

	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	/**
	 * Returns null for any position at or beyond the end instead of throwing.
	 */
	@Override
	public BlockElement getItem(int i) {
		return i < getCount() ? mElements.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	/**
	 * No row is selectable through the list; clicks reach only the listeners that getView sets on
	 * individual row views.
	 */
	@Override
	public boolean isEnabled(int i) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int i, View old, ViewGroup parent) {

		final BlockElement e = mElements.get(i);

		Integer type = e.getType();

		Object tag = null;

		if (old != null) {
			tag = old.getTag();
		}
		switch (type) {
		case BlockElement.TYPE_ATTRIBUT: {

			// A recycled view is reused only when its tag equals this element's type; otherwise a
			// fresh attribute layout is inflated.
			if (tag == null || ((Integer) tag) != type)
				old = mInflater.inflate(mAttritubId, null);

			View headerView = old.findViewById(R.id.view_user_profile_header);
			View aboutView = old.findViewById(R.id.view_user_profile_about);
			// The block-name header is shown only when the block has a non-blank description and,
			// past position 1, that description differs from the previous element's block
			// description.
			boolean showBlockName = false;

			if (headerView != null) {
				String current = ProfileManager.getBlocks().get(e.block.name).getDescription();
				if (current != null && current.trim().length() > 0) {
					showBlockName = true;
				} else {
					showBlockName = false;
				}
				// Positions 0 and 1 skip the comparison. For example, if positions 2 and 3 both
				// belong to a block described as "Looks", position 2 can show the header and
				// position 3 hides it.
				if (i > 1) {
					String prev = ProfileManager.getBlocks().get(((BlockElement) mElements.get(i - 1)).block.name)
							.getDescription();
					if (showBlockName && !current.equals(prev))
						showBlockName = true;
					else
						showBlockName = false;
				}
				// The click listener and both clickable markers are applied only when the header
				// is shown; a null listener hides the markers.
				if (showBlockName && !"self".equals(((BlockElement) mElements.get(i)).block.name)) {
					((TextView) old.findViewById(R.id.block_name)).setText(ProfileManager.getBlocks()
							.get(((BlockElement) mElements.get(i)).block.name).getDescription());
					headerView.setVisibility(View.VISIBLE);

					final BlockAttribut clickable = (BlockAttribut) e;
					if (clickable.clickListener != null)
						old.setOnClickListener(clickable.clickListener);

					old.findViewById(R.id.block_clickable_item_1).setVisibility(clickable.clickListener != null ? View.VISIBLE : View.GONE);
					old.findViewById(R.id.block_clickable_item_2).setVisibility(clickable.clickListener != null ? View.VISIBLE : View.GONE);
				} else {
					headerView.setVisibility(View.GONE);
				}

				// When the block has a chapter header, the header's divider becomes invisible but
				// keeps its space.
				if (ProfileManager.getBlocks().get(((BlockElement) mElements.get(i)).block.name).hasChapterHeader()) {
					headerView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
				}
			}

			final BlockAttribut a = (BlockAttribut) e;
			// A colon is appended only when the title has no ':', '.' or '?', then any trailing
			// colon is stripped. For example, "Age" becomes "Age:" and then "Age"; "Height:"
			// becomes "Height"; "Why?" is left unchanged.
			String title = !a.title.contains(":") && !a.title.contains(".") && !a.title.contains("?") ? a.title + ":" : a.title;

			title = title.trim();
			if (title.endsWith(":")) {
				title = title.substring(0, title.length() - 1);
			}
			ImageView aFieldIcon = ((ImageView) old.findViewById(R.id.view_user_profile_attribut_icon));
			// The "self" block hides the header and label/value row and shows the about view with
			// title and trimmed value. The break leaves the switch before the icon step, so this
			// row never gets an icon.
			if ("self".equals(((BlockElement) mElements.get(i)).block.name)) {

				headerView.setVisibility(View.GONE);

				old.findViewById(R.id.view_user_profile_attribut_data).setVisibility(View.GONE);
				((TextView) old.findViewById(R.id.about_text_group)).setText(title);
				String value = a.value.trim();
				((TextView) old.findViewById(R.id.about_view_user_profile_attribut_value)).setText(value);

				aboutView.setVisibility(View.VISIBLE);

				// the "about self" block has no icon
				break;
			} else {
				aboutView.setVisibility(View.GONE);
				((TextView) old.findViewById(R.id.text_group)).setText(title);

				// A non-blank string value fills the value view; a blank one hides the whole data
				// row. With no string value, the spanned value is shown instead.
				if (a.value != null) {
					String value = a.value.trim();
					((TextView) old.findViewById(R.id.view_user_profile_attribut_value)).setText(value);
					if (value.isEmpty()) {
						old.findViewById(R.id.view_user_profile_attribut_data).setVisibility(View.GONE);
					}

				} else {
					SpannableString value = a.spannedValue;

					((TextView) old.findViewById(R.id.view_user_profile_attribut_value)).setText(value);
				}

				// For these three blocks the label is hidden, and the value is left-aligned and
				// drawn in the item-name colour, so it reads as a standalone line.
				if ("meet".equals(((BlockElement) mElements.get(i)).block.name)
						|| "find".equals(((BlockElement) mElements.get(i)).block.name)
						|| "about".equals(((BlockElement) mElements.get(i)).block.name)) {
					old.findViewById(R.id.text_group).setVisibility(View.GONE);

					TextView value_view = ((TextView) old.findViewById(R.id.view_user_profile_attribut_value));
					value_view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					int color = LPApplication.getInstance().getResources().getColor(R.color.profile_item_name_text_color);
					value_view.setTextColor(color);
				}
			}

			// The icon comes from the block's icon name. A null or empty name hides the icon;
			// otherwise the drawable named "profile_" plus that name is resolved by name in the
			// package given by a string resource.
			String iconForProfile = null;
			if (ProfileManager.getBlocks().get(((BlockElement) mElements.get(i)).block.name).icon != null && ProfileManager.getBlocks().get(((BlockElement) mElements.get(i)).block.name).icon.length() > 0) {
				iconForProfile = ProfileManager.getBlocks().get(((BlockElement) mElements.get(i)).block.name).icon;
			}

			if (iconForProfile == null) {
				aFieldIcon.setVisibility(View.GONE);
			} else {
				aFieldIcon.setImageResource(mContext.getResources().getIdentifier("profile_" + iconForProfile, "drawable",
						mContext.getResources().getString(R.string.package_name_for_resources)));

			}

			break;
		}
		case BlockElement.TYPE_TITLE: {
			// Title rows follow the same reuse rule with the header layout. The listener is set
			// only when present, and the two chapter markers are visible only when there is a
			// listener.
			if (tag == null || ((Integer) tag) != type)
				old = mInflater.inflate(mHeaderId, null);
			final BlockTitle t = (BlockTitle) e;

			if (t.clickListener != null)
				old.setOnClickListener(t.clickListener);

			old.findViewById(R.id.chapter_clickable_item_1).setVisibility(t.clickListener != null ? View.VISIBLE : View.GONE);
			old.findViewById(R.id.chapter_clickable_item_2).setVisibility(t.clickListener != null ? View.VISIBLE : View.GONE);

			((TextView) old.findViewById(R.id.chapter_name)).setText(t.title);

			break;
		}
		default:
			break;
		}

		return old;
	}

	private List<BlockElement> mElements = new ArrayList<BlockElement>();

	private final LayoutInflater mInflater;

	private final int mAttritubId;

	private final int mHeaderId;
	private final Context mContext;

	private int width;

}

/*
 * Shows the stickers of one set in a staggered grid, either for use or, in buy mode, together with
 * the set's name, cover image and a purchase button. The caller fixes the set id and mode through
 * setStickerSetId and setMode. onCreateView then looks the set up in LPApplication.stickerSetMap
 * and builds the grid and the buy controls from it. onSaveInstanceState stores the id and mode so
 * recreation restores them. The grid has 4 columns in landscape and 2 otherwise, and the column
 * count is recomputed on configuration change.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.dom2.app.R;
import ru.zendavex.adapter.StickersAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;

public class StickersFragment extends BaseFragment
{
	/**
	 * debug
	 */
	private static final String TAG = "StickersFragment";

	/**
	 * Режимы работы
	 */
	public final static int MODE_USE_STICKER_SET = 0;
	public final static int MODE_BUY_STICKER_SET = 1;

	/**
	 * Only stored and returned here; the adapter receives this fragment and can reach it through
	 * getStickerSendCallback.
	 */
	private IStickerSend stickerSendCallback;

	/**
	 * Список стикеров
	 */
	public StickersAdapter stickerSetAdapter;
	
	/**
	 * id stickerSetа
	 */
	private int stickerSetId;

	/**
	 * Grid of stickers
	 */
	private RecyclerView stickerGrid;

	/**
	 * Режим работы
	 */
	private int mode = MODE_USE_STICKER_SET;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Get layout
		root = inflater.inflate(R.layout.fragment_stickers, null);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("sticker_set_id"))
			{
				// Id and mode are restored only when the bundle holds "sticker_set_id"; otherwise
				// the values given to the setters stay.
				stickerSetId = savedInstanceState.getInt("sticker_set_id", 1);
				mode = savedInstanceState.getInt("mode", MODE_USE_STICKER_SET);
			}
		}
		
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();
		
		// When no set is mapped to the id, the grid gets no adapter and the buy controls are not
		// filled, but the buy container's visibility still follows the mode.
		StickerSet stickerSet = LPApplication.stickerSetMap.get(stickerSetId);
		
		stickerGrid = (RecyclerView) root.findViewById(R.id.stickers_list);
		// The column count comes from LPApplication.currentOrientation: 4 in landscape, 2 in any
		// other orientation.
		stickerGrid.setLayoutManager(new StaggeredGridLayoutManager(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, StaggeredGridLayoutManager.VERTICAL));

		if (stickerSet != null)
		{
			// Привязываем адаптер с грид вью
			StickersAdapter stickersAdapter = new StickersAdapter(new ArrayList<>(stickerSet.stickerSetMap.values()), mode, this);
			stickerGrid.setAdapter(stickersAdapter);
			// A null animator turns off item change animations in the grid.
			stickerGrid.setItemAnimator(null);
			
			if (mode == MODE_BUY_STICKER_SET)
			{
				// Название набора
				TextView stickerSetNameTextView = (TextView) root.findViewById(R.id.sticker_set_name);
				stickerSetNameTextView.setText(stickerSet.stickerSetName);
				
				// Картинка набора
				ImageView stickerSetImage = (ImageView) root.findViewById(R.id.sticker_set_cover);
				ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetImageURL(), stickerSetImage, R.drawable.stub_default_photo , true, 300, null, null, 5);
				
				// OnClick
				Button buyButton = (Button) root.findViewById(R.id.buy_sticker_set);
				// A positive cost shows the buy label; zero or a negative cost shows the free
				// premium label.
				buyButton.setText((stickerSet.cost > 0) ? R.string.str_sticker_set_list_buy : R.string.str_earn_premium_for_free);
				buyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Item clicks are turned off right after the request is sent, so further
						// taps send no second payment request while the flag stays false.
						if (isAllowItemClick())
						{
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							// Both the set id and its cost are sent as strings with the "sticks"
							// service name.
							params.add(new BasicNameValuePair("id", String.valueOf(stickerSetId)));
							params.add(new BasicNameValuePair("sticker_cost", String.valueOf(stickerSet.cost)));
							
							LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "sticks", params);
							setAllowItemClick(false);
						}
					}
				});
			}
			else
			{
				// Use mode removes all padding from the root container.
				root.findViewById(R.id.stickers_root).setPadding(0, 0, 0, 0);
			}
		}

		// Кнопка покупки
		root.findViewById(R.id.buy_sticker_container).setVisibility((mode == MODE_BUY_STICKER_SET) ? View.VISIBLE : View.GONE);
		
		return root;
	}

	/***************************************************************************************************************
	 * Заголовок в ActionBar
	 * @see ru.zendavex.ui.BaseFragment#getActionBarTitle()
	 ***************************************************************************************************************/
	@Override
	public String getActionBarTitle()
	{
		// A title is given only in buy mode with an attached activity; null in every other case.
		if (getActivity() != null && mode == MODE_BUY_STICKER_SET)
		{
			return getString(R.string.str_sticker_set_list_buy_title);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Установка id стикер сета
	 * @param _stickerSetId - id стикер сета
	 */
	public void setStickerSetId(int _stickerSetId)
	{
		stickerSetId = _stickerSetId;
	}
	
	/**
	 * Установка режима работы
	 * @param _mode - MODE_USE_STICKER_SET, MODE_BUY_STICKER_SET
	 */
	public void setMode(int _mode)
	{
		mode = _mode;
	}
	
	public void setStickerSendCallback(IStickerSend _stickerSendCallback)
	{
		stickerSendCallback = _stickerSendCallback;
	}
	
	public IStickerSend getStickerSendCallback()
	{
		return stickerSendCallback;
	}

	@Override
	public void cleanUp() {
		// ...nothing...
	}

	/**
	 * orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (getActivity() != null && newConfig != null)
		{
			// The column count is taken from LPApplication.currentOrientation as it stands at this
			// moment, not from newConfig.
			stickerGrid.setLayoutManager(new StaggeredGridLayoutManager(LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, StaggeredGridLayoutManager.VERTICAL));
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved every time, matching the restore in onCreateView.
		outState.putInt("sticker_set_id", stickerSetId);
		outState.putInt("mode", mode);
	}
	
}

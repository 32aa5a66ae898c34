/*
 * Shows two tabbed lists of sticker sets read from the local ActiveAndroid database: sets that are
 * not owned, and owned sets that can be reordered by dragging. onCreateView builds both tabs with
 * their adapters. onResume and the back-event task both refill the lists through updateUI. The
 * selected tab index survives recreation through the "selected_tab_index" bundle entry. A finished
 * drag writes each owned set's list index back as sortPosition, which updateUI then uses to order
 * the owned list.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.adapter.StickerSetListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.utill.LPAsyncTask;

public class StickerSetFragment extends BaseFragment {

	/**
	 * debug
	 */
	private static final String TAG = "StickerSetFragment";

	/**
	 * Список групп
	 */
	public StickerSetListAdapter stickerSetAdapter;
	/**
	 * The drag listener that addTabSpec attaches to both tabs reads this field, so it must be
	 * assigned before any drag can end.
	 */
	public StickerSetListAdapter myStickerSetAdapter;

	/**
	 * Список вкладок
	 */
	private TabHost tabs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Get layout
		root = inflater.inflate(R.layout.fragment_sticker_set_list, null);
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();
		
		tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		// A TabHost found with findViewById needs setup() before addTab can be called on it.
		tabs.setup();
		
		// Добавляем табы
		stickerSetAdapter = addTabSpec(0, "sticker_set_list", R.id.sticker_set_list, R.string.str_sticker_set_list_all, 0);
		// The last argument is the adapter mode: 0 for the list of sets not owned and 1 for the
		// owned list.
		myStickerSetAdapter = addTabSpec(1, "my_sticker_set_list", R.id.my_sticker_set_list, R.string.str_sticker_set_list_my, 1);

		// Восстанавливаем выбранную вкладку
		if (savedInstanceState != null)
		{
			// Falls back to the first tab when there is no saved bundle or the bundle has no
			// stored index.
			if (savedInstanceState.containsKey("selected_tab_index"))
			{
				int selectedTabIndex = savedInstanceState.getInt("selected_tab_index", 0);
				tabs.setCurrentTab(selectedTabIndex);
			}
			else
			{
				tabs.setCurrentTab(0);
			}
		}
		else
		{
			tabs.setCurrentTab(0);
		}
		// It runs here once the current tab is chosen, and again from the tab-change listener
		// below after every switch.
		LPApplication.getInstance().setUpTabsStyle(tabs);
		
		int tinyMargin = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
		// Narrows the horizontal padding of each tab indicator and sets its title to 10 sp;
		// indicators without a standard title view are skipped by the null check.
		for(int i=0; i<tabs.getTabWidget().getChildCount(); i++)
		{
			// Padding
			tabs.getTabWidget().getChildAt(i).setPadding(tinyMargin, 0, tinyMargin, 0);
			
			// Text size
			TextView tabText = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tabText != null)
			{
				tabText.setTextSize(10);
			}
		}
		
		// Добавляем метод-хелпер, реагирующий на смену вкладки
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabID)
			{
				LPApplication.getInstance().setUpTabsStyle(tabs);
			}
		});
		
		return root;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refilling on every resume makes both lists pick up database changes made while the
		// fragment was hidden.
		updateUI();
	}
	
	/**
	 * Добавляет вкладку со списком наборов и возвращает её адаптер
	 */
	private StickerSetListAdapter addTabSpec(int tabIndex, String tabViewName, int tabItemResourceID, int tabItemResourceNameID, int mode)
	{
		TabHost.TabSpec tabSpec = tabs.newTabSpec(tabViewName);
		tabSpec.setContent(tabItemResourceID);
		tabSpec.setIndicator(getActivity().getString(tabItemResourceNameID));
		tabs.addTab(tabSpec);
		
		StickerSetListAdapter stickerSetAdapter = new StickerSetListAdapter(getActivity(), mode, this);
		
		// The content id passed to the tab spec is the same DragListView id, so the tab shows this
		// list.
		DragListView stickerSetListView = (DragListView) root.findViewById(tabItemResourceID);
		stickerSetListView.getRecyclerView().setVerticalScrollBarEnabled(true);
		stickerSetListView.setDragListListener(new DragListView.DragListListenerAdapter() {
			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
				// Only a real move renumbers. Every owned set in the adapter's current order gets
				// its index as sortPosition and is saved; for example, the order [C, A, B] stores
				// C=0, A=1, B=2.
				if (fromPosition != toPosition) {
					List<StickerSet> itemList = myStickerSetAdapter.getItemList();
					for (int i=0; i<itemList.size(); i++)
					{
						StickerSet stickerSet = itemList.get(i);
						stickerSet.sortPosition = i;
						stickerSet.save();
					}
				}
			}
		});
		
		stickerSetListView.setLayoutManager(new LinearLayoutManager(getContext()));
		stickerSetListView.setAdapter(stickerSetAdapter, true);
		// Items can only be dragged vertically.
		stickerSetListView.setCanDragHorizontally(false);
		
		return stickerSetAdapter;
	}
	
	/**
	 * back
	 */
	@Override
	public void onBackEvent()
	{
		new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {

			/**
			 * preExecute
			 */
			@Override
			protected void onPreExecute()
			{
				// Set before super.onPreExecute() so the base class sees the flag when it runs.
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {

				// The default response has code -1 and the internet error text; it is returned
				// unchanged when the profile still counts as changed after the save.
				LPResponse response = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");

				// Если профиль изменился, то сохраняемся
				if (LPApplication.getInstance().isProfileChanged())
				{
					UserHomeActivity.getInstance().saveProfileSync();
				}

				// Если профиль НЕ изменился, то обновляем его
				if (!LPApplication.getInstance().isProfileChanged())
				{
					// The flag is read again after the save, so initUser runs only when nothing
					// changed or when the save cleared the flag.
					response = LPApplication.getInstance().getAccountService().initUser();
				}

				return response;
			}

			@Override
			protected void onPostExecute(LPResponse response)
			{
				super.onPostExecute(response);
				// Both lists are refreshed after the task finishes, whatever the response.
				StickerSetFragment.this.updateUI();
			}

		}.executeInThreadPool();
	}

	@Override
	public void cleanUp() {
		// ...nothing...
	}

	/**
	 * Обновляем интерфейс
	 */
	@Override
	public void updateUI()
	{
		// Adapter ALL
		if (stickerSetAdapter != null)
		{
			// The "all" tab lists only sets whose isOwned column is not true.
			List<StickerSet> itemList = new Select().from(StickerSet.class).where("isOwned != ?",true).execute();
			
                Log.v("TEST","locale:"+LPApplication.getInstance().currentLocale.getLanguage());
			// Наборы для покупки показываем только для русской локали
			if(!"ru".equals(LPApplication.getInstance().currentLocale.getLanguage())) {
                // For any language other than "ru", the not-owned list is emptied, so the first
                // tab shows nothing.
                itemList.clear();
            }
			
			// The adapter gets its own new list instead of the query result.
			stickerSetAdapter.setItemList(new ArrayList<StickerSet>(itemList));
			stickerSetAdapter.notifyDataSetChanged();
		}
		// My
		if (myStickerSetAdapter != null)
		{
			// Ascending sortPosition reproduces the order saved by the drag listener.
			List<StickerSet> itemList = new Select().from(StickerSet.class).where("isOwned = ?",true).orderBy("sortPosition ASC").execute();
			myStickerSetAdapter.setItemList(new ArrayList<StickerSet>(itemList));
			myStickerSetAdapter.notifyDataSetChanged();
		}
	}

	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (tabs != null)
		{
			// tabs is null until onCreateView has run; the stored index is read back there.
			savedInstanceState.putInt("selected_tab_index", tabs.getCurrentTab());
		}
	}

	@Override
	public String getActionBarTitle()
	{
		// getString needs an attached activity, so null is returned while the fragment is
		// detached.
		if (getActivity() != null)
		{
			return getString(R.string.str_sticker_set_list_title);
		}
		else
		{
			return null;
		}
	}
}

/*
 * A developer screen for choosing the server API base URL, either by tapping an entry from the
 * dev_server_list string array or by typing one into the text field. Tapping a row copies its URL
 * into the field and redraws the list, and each row shows its check mark when its text equals the
 * field's current text. OK validates the field, stores it through Settings and then starts the
 * home activity's logout task on the UI thread if that task has not started. The login given
 * through setLogin survives recreation through the saved instance state.
 */
package ru.zendavex.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.Settings;

public class DevMenuFragment extends BaseFragment{
	public static final int BASE_INDEX	= 0;

	private String login;
	private EditText editText;
	
	/**
	 * Index of the last chosen row. It is BASE_INDEX when a stored URL exists, the tapped position
	 * after a click, and -1 otherwise. The check marks do not read it; they compare text instead.
	 */
	private int pos	= -1;

	public DevMenuFragment() {
		super();
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Only fills login when setLogin has not already set it, so a value given before
		// recreation wins over the saved one.
		if (savedInstanceState != null) {
			// when fragment recreated after system killed the activity
			if(login	== null) {
				login = savedInstanceState.getString("other_user_login");
			}
		}
		root = inflater.inflate(
				R.layout.fragment_dev_menu, null);

		// The listener does nothing, but it makes the root clickable, so taps on empty areas are
		// consumed here rather than reaching views behind it.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();
		editText = (EditText) root.findViewById(R.id.complain_text);

		ListView listView = (ListView) root.findViewById(R.id.complain_lv);
		// A stored non-empty URL takes precedence; a null or empty one falls back to
		// LPApplication.BASE_SERVER_API_URL.
		if(Settings.getLastBaseUrl() != null && !Settings.getLastBaseUrl().isEmpty()) {
			pos	= BASE_INDEX;
			editText.setText(Settings.getLastBaseUrl());
		} else {
			editText.setText(LPApplication.BASE_SERVER_API_URL);
		}
		String[] categoryList = getResources().getStringArray(R.array.dev_server_list);
		final ServerListAdapter adapter = new ServerListAdapter(inflater, categoryList);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!isAllowItemClick())	{
					return;
				}

				String url = (String) adapter.getItem(position);
				editText.setText(url);

				pos	= position;
				// Redrawing makes getView move the check mark to the row whose text now equals the
				// field.
				adapter.notifyDataSetChanged();
			}
		});

		Button buttonOk = (Button) root.findViewById(R.id.complain_btn_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isAllowItemClick())	{
					return;
				}

				String url = editText.getText().toString().trim();
				// The trimmed text must contain the REFERRER string resource followed by "/api/".
				// Otherwise a toast is shown and nothing is stored or run.
				if(url.isEmpty() || !url.contains(getString(R.string.REFERRER) + "/api/")) {
					LPApplication.getInstance().showToast("Неверный формат URL", Toast.LENGTH_LONG);
					return;
				}

				LPApplication.hideSoftKeyboard(getActivity(), 0);

				Settings.setLastBaseUrl(url);

				if(LPApplication.getInstance().getUserHomeActivity() != null) {
					LPApplication.getInstance().getUserHomeActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(UserHomeActivity.getInstance() != null) {
								// An AsyncTask runs only once, and executing it while RUNNING or
								// after FINISHED throws IllegalStateException, so only a pending
								// task is started.
								if(UserHomeActivity.getInstance().logoutTask != null
										&& UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING
										&& UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {

									UserHomeActivity.getInstance().logoutTask.executeInThreadPool();
								}
							}
						}
					});
				}
			}
		});

		// Starts with clicks disallowed, so the list and OK handlers return early while this flag
		// stays false.
		setAllowItemClick(false);

		return root;
	}

	@Override
	public String getActionBarTitle() {
		if(getActivity() != null) {
			return	"Dev menu";
		} 
		return null;
	}
	
	public View getRoot() {
		return root;
	}
	
	private class ServerListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private final String[] complainsReasonsList;

		public ServerListAdapter(LayoutInflater inflater, String[] data) {
            super();
            this.mInflater = inflater;
            complainsReasonsList = data;
		}

		@Override
		public int getCount() {
			return complainsReasonsList.length;
		}

		@Override
		public Object getItem(int position) {
			if (getCount() == 0)
				return null;
			return position < getCount() ? complainsReasonsList[position] : null;
		}

		@Override
		public long getItemId(int position) {				
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String complainText = (String) getItem(position);
			
			Holder holder;
			// Reuses recycled rows and their Holder so findViewById runs only when a row is first
			// inflated.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(
						R.layout.view_row_dev_server, parent, false);
							
				holder = new Holder();	
				holder.complainText = (TextView) convertView.findViewById(R.id.complain_name);
				holder.checkbox	= (ImageView) convertView.findViewById(R.id.complain_checkbox);
				convertView.setTag(holder);
			} 
			else
			{
				holder = (Holder) convertView.getTag();
			}
			
			holder.complainText.setText(complainText);

			// Exact string match: a typed URL that matches no row shows no check mark, and
			// duplicate entries would all show one.
			if(editText.getText().toString().equals(complainText))	{
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	    
	}

	@Override
	public void cleanUp() {
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
    {
         super.onSaveInstanceState(savedInstanceState);
         // Writes under the same key that onCreateView reads, and only when a login was set.
         if(login	!= null) {
             savedInstanceState.putString("other_user_login", login);

         }
    }

	private class Holder {
		TextView complainText;
		ImageView checkbox;
	}

	public void setLogin(String login) {
		this.login	= login;
	}
}

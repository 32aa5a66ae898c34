/*
 * Lets the user file a complaint about another user, identified by a login passed in through
 * setLogin and kept across recreation in the saved state under "other_user_login". Reasons come
 * from a string array shown as a single-choice list; the chosen index lives in pos, which the
 * adapter reads to place the checkmark and the submit button reads to build the request.
 * Submitting runs a background task that sends the login, the 1-based reason number and the
 * trimmed text to the account service. On success the screen goes back; on failure the server's
 * error is shown as a toast.
 */
package ru.zendavex.ui;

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
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

public class ComplainsFragment extends BaseFragment {
    public static final int OTHER_INDEX = 7;
    private EditText editText;
    /**
     * Starts on the OTHER_INDEX row, so the form opens requiring free text until another reason is
     * picked.
     */
    private int pos = OTHER_INDEX;
    private String login;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the login only if none was set on this instance, so a value from setLogin takes
        // precedence.
        if (savedInstanceState != null && login == null) {
            this.login = savedInstanceState.getString("other_user_login");
        }
        root = inflater.inflate(R.layout.fragment_complain, null);

        // Attaching a listener makes the root clickable, so touches landing on it are consumed
        // here rather than ignored.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //CatchEventsHere
            }
        });

        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        editText = (EditText) root.findViewById(R.id.complain_text);

        ListView listView = (ListView) root.findViewById(R.id.complain_lv);
        final String[] complainsReasonsList = getResources().getStringArray(R.array.complains);
        final ComplainsAdapter adapter = new ComplainsAdapter(inflater, complainsReasonsList);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the choice and redraws the list so the checkmark moves to the tapped row.
                pos = position;
                adapter.notifyDataSetChanged();
            }
        });

        Button submit = (Button) root.findViewById(R.id.complain_btn_ok);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the OTHER_INDEX reason, blank or whitespace-only text aborts silently;
                // other reasons submit even with empty text.
                if (pos == (OTHER_INDEX)) {
                    if (editText.getText().toString().trim().length() == 0) {
                        return;
                    }
                }
                LPApplication.hideSoftKeyboard(getActivity(),0);

                new LPAsyncTask<Integer, Void, LPResponse>(getActivity()) {
                    // Shadows the outer pos and receives the value passed to executeInThreadPool,
                    // fixing the reason as it was at the moment of the tap.
                    int pos;

                    @Override
                    protected void onPreExecute() {
                        // No progress dialog is shown, and the task is made non-cancelable before
                        // the base setup runs.
                        this.showDialog = false;
                        setCancelable(false);
                        super.onPreExecute();
                    }

                    @Override
                    protected LPResponse doInBackground(Integer... params) {
                        pos = params[0];

                        String text = editText.getText().toString().trim();
                        // The index is sent as pos + 1, so row 0 goes out as 1 and OTHER_INDEX (7)
                        // as 8.
                        return LPApplication.getInstance().getAccountService().complain(login, pos + 1, text);
                    }

                    @Override
                    protected void onPostExecute(LPResponse lpresponse) {
                        super.onPostExecute(lpresponse);
                        // Going back happens only if the fragment is still attached when the
                        // result arrives.
                        if (lpresponse.ok) {
                            if (getActivity() != null)
                                getActivity().onBackPressed();

                        } else {
                            LPApplication.getInstance().showToast(lpresponse.strErr.toString(), Toast.LENGTH_LONG);
                        }
                    }
                }.executeInThreadPool(pos);
            }
        });
        return root;
    }

    @Override
    public void cleanUp() {

    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Holds a row's text and checkmark views so recycled rows skip the findViewById lookups.
     */
    private class Holder {
        TextView complainText;
        ImageView checkbox;
    }

    private class ComplainsAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final String[] complainsReasonsList;

        public ComplainsAdapter(LayoutInflater mInflater, final String[] complainsReasonsList) {
            this.mInflater = mInflater;
            this.complainsReasonsList = complainsReasonsList;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            String s = (String) getItem(i);
            Holder holder;
            // A null view means no recycled row is available, so one is inflated and tagged with a
            // new holder.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_row_complain, viewgroup, false);
                holder = new Holder();
                holder.complainText = (TextView) view.findViewById(R.id.complain_name);
                holder.checkbox = (ImageView) view.findViewById(R.id.complain_checkbox);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.complainText.setText(s);
            // Only the row equal to pos shows the checkmark; INVISIBLE keeps its space so row
            // layouts stay aligned.
            if (pos == i)
                holder.checkbox.setVisibility(View.VISIBLE);
            else
                holder.checkbox.setVisibility(View.INVISIBLE);

            return view;
        }

        @Override
        public int getCount() {
            return complainsReasonsList.length;
        }

        @Override
        public Object getItem(int i) {
            String s = null;
            if (getCount() == 0)
                return null;
            // Indexes at or beyond the end return null instead of reading past the array.
            if (i < getCount())
                s = complainsReasonsList[i];
            return s;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, so a fragment shown without a login restores with none.
        if (login != null)
            outState.putString("other_user_login", login);
    }

    @Override
    public String getActionBarTitle() {
        // Returns null while detached, because resolving the string resource needs an attached
        // context.
        if (getActivity() != null) {
            return getString(R.string.str_manage_user_complain);
        }
        return null;
    }

    public View getRoot() {
        return root;
    }
}

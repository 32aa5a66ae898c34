// Stand-in for the app's variant of cwac-endless's EndlessAdapter: wraps a ListAdapter and, while
// it keeps on appending, adds a pending row (at the end, or at the top while fromTop is set).
// When the list asks for the pending row's view, the next page is loaded, unless fromPull is set
// (a pull reload of the subclass's own replaces the list then): cacheInBackground() on
// a worker thread (an exception stops appending), then on the UI thread
// setKeepOnAppending(result), appendCachedData(), cleanUpAppendTask() and onDataReady(). Data
// changes of the wrapped adapter are passed on to the list.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LPEndlessAdapter extends BaseAdapter {

    private static final String TAG = "LPEndlessAdapter";

    /** Left to the subclasses: true until their first page has been shown. */
    public final AtomicBoolean is1stCall = new AtomicBoolean(true);
    /** Set by the subclasses while a pull-to-refresh reload runs; the pending row loads nothing then. */
    public final AtomicBoolean fromPull = new AtomicBoolean(false);

    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingResource;
    private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private volatile boolean fromTop;
    private View pendingView;
    private boolean loading;

    public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Runs on a worker thread; returns whether more pages follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the UI thread after cacheInBackground: moves the loaded page into the wrapped adapter. */
    protected abstract void appendCachedData();

    /** A hook for the subclasses; the adapter never calls it itself. */
    protected void prepareAppendTask() {
    }

    /** Called after appendCachedData at the end of each load. */
    protected void cleanUpAppendTask() {
    }

    protected void setFromTop(boolean fromTop) {
        this.fromTop = fromTop;
    }

    protected boolean getFromTop() {
        return fromTop;
    }

    /** The pending row's view, made from the pending layout; shown until onDataReady. */
    protected View getPendingView(ViewGroup parent) {
        Context inflaterContext = parent != null ? parent.getContext() : context;
        return LayoutInflater.from(inflaterContext).inflate(pendingResource, parent, false);
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public ListAdapter getAdapter() {
        return wrapped;
    }

    public void setKeepOnAppending(boolean keepOnAppending) {
        if (this.keepOnAppending.getAndSet(keepOnAppending) != keepOnAppending) {
            notifyDataSetChanged();
        }
    }

    /** Shows the pending row again, so the next page loads once the list shows it. */
    public void restartAppending() {
        keepOnAppending.set(true);
        notifyDataSetChanged();
    }

    /** Drops the pending view and refreshes the list. */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    private boolean hasPendingRow() {
        return keepOnAppending.get();
    }

    private boolean isPendingRow(int position) {
        return hasPendingRow() && position == (fromTop ? 0 : wrapped.getCount());
    }

    private int toWrapped(int position) {
        return hasPendingRow() && fromTop ? position - 1 : position;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (hasPendingRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(toWrapped(position));
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(toWrapped(position));
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(toWrapped(position));
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && wrapped.isEnabled(toWrapped(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(toWrapped(position), convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
            if (pendingView == null) {
                pendingView = new View(context);
            }
        }
        if (!loading && !fromPull.get()) {
            loading = true;
            new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return pendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                Log.e(TAG, "loading the next page failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean keepOnAppending) {
            loading = false;
            setKeepOnAppending(keepOnAppending);
            appendCachedData();
            cleanUpAppendTask();
            onDataReady();
        }
    }
}

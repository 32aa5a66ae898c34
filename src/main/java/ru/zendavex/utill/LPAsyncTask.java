/*
 * Wraps AsyncTask so that, when it has a context and dialog display is on, a progress dialog with
 * white message text appears before the background work and is dismissed on completion or
 * cancellation. The elapsed time is logged in whole seconds with an id from a static counter.
 * Subclasses supply doInBackground, and callers start tasks through executeInThreadPool or
 * executeSerial. If the executor call throws anything other than IllegalStateException, those fall
 * back to plain execute. Cancelling a cancellable dialog cancels all account-service HTTP requests
 * and then the task itself.
 */
package ru.zendavex.utill;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.util.concurrent.Executor;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;

@SuppressLint("NewApi")
abstract public class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "LPAsyncTask";
    /**
     * Dialog message, built once in the constructor as a spannable so its colour span travels with
     * the text.
     */
    private final CharSequence loadTitle;
    private int messageId;
    /**
     * Read once in onPreExecute to choose between a back-cancellable dialog with a cancel listener
     * and a non-cancellable one, so it must be set before execution.
     */
    private boolean mCancelable = true;
    /**
     * May be null, in which case no dialog is created at all; the location helper tasks construct
     * tasks this way.
     */
    private final Context mContext;
    private static final int DEF_TITLE = R.string.str_exchange_please_wait;
    private static final int DEF_CANCEL = R.string.err_interrupted;
    /**
     * Wall-clock start set in onPreExecute, used for the elapsed time logged by both completion
     * callbacks.
     */
    private long start;
    /**
     * Stays null when no dialog was shown; both completion callbacks check for that before
     * dismissing.
     */
    protected ProgressDialog mDialog;
    /**
     * Read in onPreExecute, so setShowDialog only has an effect if it is called before the task is
     * executed.
     */
    protected boolean showDialog = true;

    private long id;
    /**
     * Shared by all instances; each constructor pre-increments it, so the first task gets id 1.
     */
    private static long idInit;

    public LPAsyncTask(Context context) {
        this(context, LPApplication.getInstance().getString(DEF_TITLE), DEF_CANCEL);
    }

    /**
     * The int here becomes the stored message id, not the dialog text, which stays the default
     * please-wait string.
     */
    public LPAsyncTask(Context context, int title) {
        this(context, LPApplication.getInstance().getString(DEF_TITLE), title);
    }

    public LPAsyncTask(Context context, String title) {
        this(context, title, DEF_CANCEL);
    }

    /**
     * All other constructors delegate here: title is the dialog text and title2 is kept as a
     * message resource id.
     */
    public LPAsyncTask(Context context, String title, int title2) {
        mContext = context;
        messageId = title2;

        // some hack to set color of dialog text
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(title);
        ForegroundColorSpan fcs = new ForegroundColorSpan(LPApplication.getInstance().getResources().getColor(R.color.white));
        // The span covers the whole text from 0 to its length; EXCLUSIVE_EXCLUSIVE stops it from
        // spreading over text inserted at either end later.
        ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loadTitle = ssb;

        id = ++idInit;
        Log.d(TAG, "**** new LPAsyncTask created, id " + id);
    }

    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }

    public boolean isCancelable() {
        return this.mCancelable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The start time is recorded even when no dialog will be shown, so the elapsed-time logs
        // stay meaningful for dialog-less tasks.
        start = System.currentTimeMillis();

        if (mContext == null) {
            return;
        }
        if (showDialog) {
            if (mCancelable) {
                // Indeterminate, cancellable dialog. On cancel it cancels itself and posts
                // lpCancel through a Handler on the listener's thread, so the HTTP and task
                // cancellation run after the cancel callback returns.
                mDialog = ProgressDialog.show(
                        mContext,
                        "",
                        loadTitle,
                        true,
                        true,
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null) {
                                    dialog.cancel();
                                }
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lpCancel();
                                    }
                                });
                            }
                        });
            } else {
                // Indeterminate and not cancellable, so back presses do not close it and it stays
                // until a completion callback dismisses it.
                mDialog = ProgressDialog.show(mContext, "", loadTitle, true);
            }

            mDialog.show();
        }
    }

    /**
     * Cancels every pending HTTP request of the account service, not only this task's, then
     * cancels with interruption; AsyncTask then calls onCancelled instead of onPostExecute.
     */
    public void lpCancel() {
        LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
        cancel(true);
    }

    @Override
    protected void onPostExecute(Result v) {
        // delta is in milliseconds and integer division truncates, so 2999 ms is logged as 2
        // seconds.
        long delta = System.currentTimeMillis() - start;
        Log.d(TAG, "**** LPAsyncTask id " + id + " completed in " + (delta / 1000) + " seconds");

		// Any exception from dismissing, such as one raised when the dialog's window is no longer
		// attached, is logged so the callback still returns normally.
		try {
			if (mDialog != null && mDialog.isShowing() ) {
				if (mDialog.isShowing()) mDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
    }

    @Override
    protected void onCancelled(Result v) {
        long delta = System.currentTimeMillis() - start;
        Log.d(TAG, "**** LPAsyncTask id " + id + " cancelled in " + (delta / 1000) + " seconds");

        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @SuppressLint("NewApi")
    public LPAsyncTask<Params, Progress, Result> executeInThreadPool(Params... params) {
        return executeTask(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Queues on the shared serial executor, which runs one task at a time in submission order.
     */
    public LPAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeTask(SERIAL_EXECUTOR, params);
    }

    @SuppressLint("NewApi")
    private LPAsyncTask<Params, Progress, Result> executeTask(Executor executor, Params... params) {
        try {
            try {
                executeOnExecutor(executor, params);
            } catch (java.lang.IllegalStateException e) {
                throw e;
            } catch (Throwable e) {
                //Possible exception: RejectedExecutionException
                execute(params);
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return this;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}

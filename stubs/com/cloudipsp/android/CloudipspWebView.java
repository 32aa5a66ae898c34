// Stand-in for the Cloudipsp (Fondy) SDK's CloudipspWebView: the web view a 3-D Secure check
// would be shown in. The stand-in payments never ask for one.
package com.cloudipsp.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CloudipspWebView extends WebView {

    public CloudipspWebView(Context context) {
        super(context);
    }

    public CloudipspWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

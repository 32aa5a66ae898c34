// Stand-in for the support library's android.support.v8.renderscript.RenderScript: hands on to
// the platform's android.renderscript.RenderScript.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    final android.renderscript.RenderScript platform;

    private RenderScript(android.renderscript.RenderScript platform) {
        this.platform = platform;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }
}

// Stand-in for the support library's android.support.v8.renderscript.Allocation: hands on to the
// platform's android.renderscript.Allocation.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final android.renderscript.Allocation platform;

    private Allocation(android.renderscript.Allocation platform) {
        this.platform = platform;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.platform, bitmap));
    }

    public void copyTo(Bitmap bitmap) {
        platform.copyTo(bitmap);
    }
}

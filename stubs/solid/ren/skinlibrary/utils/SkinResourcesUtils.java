// Plain stand-in for the skin library (solid.ren.skinlibrary): no skin packages here, so every resource comes from
// the app's own default skin, its resources.
package solid.ren.skinlibrary.utils;

import android.app.Application;
import android.graphics.drawable.Drawable;

public class SkinResourcesUtils {

    public static Drawable getDrawable(int resId) {
        return application().getResources().getDrawable(resId);
    }

    public static int getColor(int resId) {
        return application().getResources().getColor(resId);
    }

    /** The running application, as the library keeps it once the app has started. */
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

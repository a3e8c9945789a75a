// Stand-in replacement for the maker's bigapple library: fills @InjectView fields by reflection.
package com.selmelia.andframe.bigapple.ioc;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Fills the activity's @InjectView fields from its content; call after setContentView. */
    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    /** Fills the @InjectView fields of target and its superclasses with root.findViewById(value). */
    public static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, root.findViewById(injectView.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

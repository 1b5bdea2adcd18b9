// Stand-in for the afinal library (net.tsz.afinal): FinalActivity fills the @ViewInject fields of the activity
// (and of its superclasses) after every setContentView; initInjectedView does the same for fragments and views.
package net.tsz.afinal;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FinalActivity extends Activity {
    private static final String TAG = "FinalActivity";

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initInjectedView(this, getWindow().getDecorView());
    }

    /**
     * Sets each @ViewInject field of injectedSource to the view with its id under sourceView, and binds
     * click="name" to the method name(View) of injectedSource (declared in its class or a superclass).
     */
    public static void initInjectedView(Object injectedSource, View sourceView) {
        // Fields are collected from superclasses too, up to the first framework class; afinal
        // reads only the declared fields of the object's own class.
        for (Class<?> c = injectedSource.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = sourceView.findViewById(inject.id());
                try {
                    field.setAccessible(true);
                    // Every annotated field is overwritten here, even one that already holds a
                    // value; afinal skips a field that is not null.
                    field.set(injectedSource, view);
                } catch (Exception e) {
                    Log.e(TAG, "cannot set " + c.getName() + "." + field.getName(), e);
                    continue;
                }
                if (view != null && inject.click().length() > 0) {
                    Method method = findClickMethod(injectedSource.getClass(), inject.click());
                    if (method == null) {
                        Log.w(TAG, "no method " + inject.click() + "(View) in " + injectedSource.getClass().getName());
                    } else {
                        view.setOnClickListener(new MethodClickListener(injectedSource, method));
                    }
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")
                || c == FinalActivity.class;
    }

    private static Method findClickMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, View.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static class MethodClickListener implements View.OnClickListener {
        private final Object target;
        private final Method method;

        MethodClickListener(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            try {
                method.invoke(target, v);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

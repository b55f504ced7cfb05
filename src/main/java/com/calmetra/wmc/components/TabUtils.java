package com.calmetra.wmc.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ITabFragment;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.List;

import it.fastweb.tryllo.R;

/**
 * Miscellaneous tab-related methods
 */
public abstract class TabUtils {

    private static final String TAG = "TabUtils";

    /**
     * Creates or restore a {@link BaseFragment} from the stack
     *
     * @param activity The current {@link FragmentActivity}
     * @param tag The tag of the {@link BaseFragment}
     */
    public static void showFragment(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Reuses a fragment already registered under this tag.
        BaseFragment fragment = getFragment(activity, tag);
        if (fragment == null) {
            // It's the first time we try to load this tab, create the
            // corresponding fragment
            fragment = createFragment(tag);
            // Only a newly created fragment gets a back stack entry, named by its tag.
            ft.addToBackStack(tag);
        }

        // Null when the tag matches no module or the class is unsuitable. The uncommitted
        // transaction is dropped.
        if (fragment == null) {
            ReportManagerAPI.error(TAG, "onTabChanged. Failed getting or creating the fragment");
            return;
        }

        // Registered under the tag so getFragment finds it next time.
        ft.replace(R.id.fragment_container, fragment, tag);
        ft.commit();
        ((BaseActivity) activity).executePendingTransactions(fm);
    }

    /**
     * Shows the given {@link Fragment}
     *
     * @param activity The current {@link FragmentActivity}
     * @param fragment The {@link Fragment} that needs to be shown
     * @param tag The tag of the {@link Fragment}
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment, String tag) {
        if (fragment == null) {
            ReportManagerAPI.error(TAG, "onTabChanged. Failed getting or creating the fragment");
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container, fragment, tag);
        // Unlike the other overload, this commits even after the activity state has been saved.
        ft.commitAllowingStateLoss();
        ((BaseActivity) activity).executePendingTransactions(fm);
    }

    /**
     * Finds the {@link BaseFragment} associated to a {@code tag}
     *
     * @param activity The current {@link FragmentActivity}
     * @param tag The tag of the {@link BaseFragment}
     * @return The instance of the {@link BaseFragment} is the {@code tag} if
     *         found, {@code null} otherwise
     */
    private static BaseFragment getFragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment != null) {
            fragment = (BaseFragment)fragment;
        }

        // Throws ClassCastException if the fragment under this tag is not a BaseFragment.
        return (BaseFragment)fragment;
    }

    /**
     * Creates a new {@link BaseFragment} associated to a {@code tag}
     *
     * @param tag The tag of the {@link BaseFragment}
     * @return The instance of the {@link BaseFragment} is the {@code tag} if
     *         found, {@code null} otherwise
     */
    private static BaseFragment createFragment(String tag) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "createFragment. tag=" + tag);

        try {
            Class<?> cls = null;
            String className = getClassName(tag);

            if (TextUtils.isEmpty(className)) {
                ReportManagerAPI.warn(TAG, "createFragment. tag not found: " + tag);
                return null;
            }

            cls = Class.forName(className);
            // The class must extend BaseFragment and also implement ITabFragment.
            if (BaseFragment.class.isAssignableFrom(cls) && ITabFragment.class.isAssignableFrom(cls)) {
                ReportManagerAPI.debug(TAG, "createFragment. Creating a new fragment. tag=" + tag + "; className="
                        + className);
                // Needs an accessible no-argument constructor. Otherwise the exception is caught
                // below and null is returned.
                return (BaseFragment)cls.asSubclass(BaseFragment.class).newInstance();
            }

            ReportManagerAPI.warn(TAG, "createFragment. Invalid class. cls=" + cls);
            return null;
        } catch (ClassNotFoundException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        } catch (InstantiationException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        }

        ReportManagerAPI.warn(TAG, "createFragment. Failed creating a fragment: tag=" + tag);
        return null;
    }

    /**
     * Gets the class name of the module with the given tag
     *
     * @param tag The tag to be checked
     * @return The class name of the module whose name matches the tag,
     *         {@code null} if none matches
     * @throws java.lang.IllegalArgumentException if the tag is invalid
     */
    private static String getClassName(String tag) {
        // An empty or null tag throws. createFragment does not catch this, so it reaches the
        // caller of showFragment.
        if (TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("Invalid tag: " + tag);
        }

        List<Module> modules = ModuleManager.getInstance().getModules();
        // The first module whose name equals the tag wins. null if none matches.
        for (Module m : modules) {
            if (tag.equals(m.getName())) {
                return m.getClassName();
            }
        }

        return null;
    }
}

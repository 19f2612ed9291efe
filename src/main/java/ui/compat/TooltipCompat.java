/*
 * Sets tooltips on views and clears a hidden framework resource cache by reflection. Below API
 * level 26, setTooltip drives TooltipPopup, whose static hoverInstance and longPressInstance hold
 * the popup currently tied to a view. clearThemedResourceCache looks up a hidden class and field
 * once and caches both in static fields, each with a fetched flag so that a failed lookup is not
 * retried. prepareInputConnection returns the connection it was given.
 */
package ui.compat;

import android.os.Build;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.lang.reflect.Field;

import ui.compat.widget.TooltipPopup;

public abstract class TooltipCompat {
    public static Field sHostField;
    public static boolean sHostFieldFetched;
    public static Class<?> sThemedResourceCache_class;
    public static boolean sThemedResourceCache_classFetched;
    public static Field sThemedResourceCache_mUnthemedEntriesField;
    public static boolean sThemedResourceCache_mUnthemedEntriesFieldFetched;
    public static Field sTooltipTextField;
    public static boolean sTooltipTextFieldFetched;

    public static void setTooltip(View view, CharSequence tooltipText) {
        // From API level 26 the view shows the tooltip itself, so none of the popup bookkeeping
        // below runs.
        if (Build.VERSION.SDK_INT >= 26) {
            view.setTooltipText(tooltipText);
            return;
        }
        TooltipPopup tooltipPopup = TooltipPopup.hoverInstance;
        // A hover popup already anchored to this view is dropped before the text changes, so it
        // cannot keep showing the old text.
        if (tooltipPopup != null && tooltipPopup.anchor == view) {
            TooltipPopup.setCurrent(null);
        }
        // Null or empty text removes the tooltip: a long-press popup on this view is hidden, and
        // the view's long-click and hover listeners and long-click flag are cleared.
        if (TextUtils.isEmpty(tooltipText)) {
            TooltipPopup tooltipPopup2 = TooltipPopup.longPressInstance;
            if (tooltipPopup2 != null && tooltipPopup2.anchor == view) {
                tooltipPopup2.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        new TooltipPopup(view, tooltipText);
    }

    /**
     * Returns inputConnection unchanged in every case, so editorInfo and view never affect the
     * result.
     */
    public static InputConnection prepareInputConnection(InputConnection inputConnection, EditorInfo editorInfo, View view) {
        if (inputConnection != null && editorInfo.hintText == null) {
            // walks up the parents without acting on them
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }
        return inputConnection;
    }

    // clears the unthemed entries of a ThemedResourceCache through reflection
    public static void clearThemedResourceCache(Object theme) {
        // The fetched flag is set whether or not the lookup succeeds, so a missing class is
        // searched for only once and every later call returns early.
        if (!sThemedResourceCache_classFetched) {
            try {
                sThemedResourceCache_class = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException e) {
            }
            sThemedResourceCache_classFetched = true;
        }
        Class<?> cls = sThemedResourceCache_class;
        if (cls == null) {
            return;
        }
        if (!sThemedResourceCache_mUnthemedEntriesFieldFetched) {
            try {
                // setAccessible lets field.get read a non-public field, and it runs only when the
                // field was found.
                Field declaredField = cls.getDeclaredField("mUnthemedEntries");
                sThemedResourceCache_mUnthemedEntriesField = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException e2) {
            }
            sThemedResourceCache_mUnthemedEntriesFieldFetched = true;
        }
        Field field = sThemedResourceCache_mUnthemedEntriesField;
        if (field == null) {
            return;
        }
        LongSparseArray<?> unthemedEntries = null;
        try {
            // theme must be an instance of the cached class, because Field.get throws
            // IllegalArgumentException otherwise and this code does not catch it; an access
            // failure leaves the array null, so nothing is cleared.
            unthemedEntries = (LongSparseArray) field.get(theme);
        } catch (IllegalAccessException e3) {
        }
        if (unthemedEntries != null) {
            unthemedEntries.clear();
        }
    }
}

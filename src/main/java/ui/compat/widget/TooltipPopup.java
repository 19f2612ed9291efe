/*
 * Attaches a long-press tooltip to an anchor view. A long press builds a TextView for the text and
 * shows it in a PopupWindow at the anchor, and hide dismisses that popup. Two static slots hold
 * the current tooltips so that showing a new one first hides the one it replaces.
 */
package ui.compat.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tooltip for platforms without View.setTooltipText: a long press on the anchor shows the text
 * in a popup above it.
 */
public final class TooltipPopup implements View.OnLongClickListener {
    /**
     * Set only by setCurrent, which hides the previous holder before replacing it.
     */
    public static TooltipPopup hoverInstance;
    /**
     * The tooltip whose popup was shown last; at most one long-press popup stays open at a time.
     */
    public static TooltipPopup longPressInstance;
    public final View anchor;
    public final CharSequence text;
    private PopupWindow popup;

    public TooltipPopup(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        // The anchor is made long-clickable so the listener fires even on views that are not
        // long-clickable by default.
        anchor.setLongClickable(true);
        anchor.setOnLongClickListener(this);
    }

    public static void setCurrent(TooltipPopup tooltip) {
        if (hoverInstance != null) hoverInstance.hide();
        hoverInstance = tooltip;
    }

    @Override
    public boolean onLongClick(View v) {
        if (longPressInstance != null) longPressInstance.hide();
        longPressInstance = this;
        TextView label = new TextView(anchor.getContext());
        label.setText(text);
        // A new popup and label are built on every long press.
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        return true;
    }

    public void hide() {
        if (popup != null) popup.dismiss();
        popup = null;
        // Cleared only when this tooltip is the current one, so hiding an older tooltip does not
        // drop the one on screen.
        if (longPressInstance == this) longPressInstance = null;
    }
}

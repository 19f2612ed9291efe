/*
 * Sets a view's height from its width once, at the first global layout after registration.
 */
package top.quadenia.dmzj.activity;

import android.view.View;
import android.view.ViewTreeObserver;

public final class SquareLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;

    public SquareLayoutListener(final View view) {
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        int w = this.view.getWidth();
        android.view.ViewGroup.LayoutParams params = this.view.getLayoutParams();
        // Height is four thirds of the width, rounded
        params.height = (int) (w * 4.0 / 3.0 + 0.5);
        this.view.requestLayout();
        android.view.ViewTreeObserver obs = this.view.getViewTreeObserver();
        obs.removeOnGlobalLayoutListener(this);
    }
}

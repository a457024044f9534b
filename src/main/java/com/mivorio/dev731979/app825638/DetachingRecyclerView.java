/*
 * A RecyclerView that, when taken off its window, swaps its adapter for null so the adapter and
 * its views are let go; the three constructors only pass their arguments to RecyclerView.
 */
package com.mivorio.dev731979.app825638;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(final Context context) {
    super(context);
  }

  public DetachingRecyclerView(final Context context, final AttributeSet set) {
    super(context, set);
  }

  public DetachingRecyclerView(Context context, AttributeSet set, int defStyle) {
    super(context, set, defStyle);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Release the adapter so it doesn't hold on to views after detaching
    swapAdapter(null, true);
  }
}

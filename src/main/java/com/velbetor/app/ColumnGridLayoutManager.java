/*
 * A GridLayoutManager that, once attached to a RecyclerView, swaps its fixed column count for one
 * chosen from the view's width so each column nears a reference width. If the view has no width
 * yet, a one-shot global layout listener repeats the choice after layout. The view is held weakly,
 * and the reference is dropped on detach.
 */
package com.velbetor.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
    extends GridLayoutManager
{

  protected int spanCount;
  /**
   * A weak reference, so a detached view is not kept alive; an empty reference means not attached,
   * and computeSpanCount then returns its argument.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  public ColumnGridLayoutManager( Context context, int spanCount )
  {
    super( context, spanCount );
    // The base count that every computation starts from; the computed counts set on the grid
    // leave it as it is.
    this.spanCount = spanCount;
  }

  /**
   * Picks the column count (from spanCount up to spanCount + 8) whose column width comes
   * closest to the reference width divided by spanCount.
   */
  protected final int computeSpanCount( int spanCount )
  {
    RecyclerView recycler = recyclerRef.get();
    if( recycler == null ) {
      return spanCount;
    } else if( recycler.getWidth() == 0 ) {
      // not laid out yet: recompute once the width is known
      recycler.getViewTreeObserver().addOnGlobalLayoutListener( new SpanUpdateListener( recycler ) );
      return spanCount;
    } else {
      Context context = recycler.getContext();
      if( DisplayHelper.useAdaptiveColumns( context ) )
      {
        int totalSpace = recycler.getWidth();
        int targetWidth = DisplayHelper.getReferenceWidth( context ) / spanCount;
        int minAbsDiff = Integer.MAX_VALUE;
        int bestSpanCount = spanCount;
        int previousDiff = Integer.MAX_VALUE;
        // Example: width 1080, reference 720, spanCount 2 gives a target of 360. Two columns give
        // 540 (diff 180), three give 360 (diff 0, best), and four give 270 (diff 90, larger than
        // before, so stop). The result is 3. Column width only falls as columns grow, so once the
        // diff rises it cannot fall again.
        for( int i = 0; i < 9; i++ )
        {
          int columns = spanCount + i;
          int columnWidth = totalSpace / columns;
          int absDiff = Math.abs( columnWidth - targetWidth );
          if( absDiff < minAbsDiff )
          {
            minAbsDiff = absDiff;
            bestSpanCount = columns;
          }
          else if( absDiff > previousDiff )
          {
            break;
          }
          previousDiff = absDiff;
        }
        return bestSpanCount;
      }
      else {
        return spanCount;
      }
    }
  }

  @Override
  public void onAttachedToWindow( RecyclerView recycler )
  {
    super.onAttachedToWindow( recycler );
    recyclerRef = new WeakReference<>( recycler );
    // Always starts from the stored base count, not the count now on the grid, so repeated
    // attaches do not compound.
    setSpanCount( computeSpanCount( spanCount ) );
  }

  @Override
  public void onDetachedFromWindow( RecyclerView recycler, RecyclerView.Recycler viewRecycler )
  {
    super.onDetachedFromWindow( recycler, viewRecycler );
    recyclerRef = new WeakReference<>( null );
  }

  protected final class SpanUpdateListener
      implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanUpdateListener( RecyclerView recyclerView )
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // The listener removes itself first so it fires only once; below API 16 only the older,
      // deprecated method name exists.
      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
      {
        //noinspection deprecation
        recyclerView
            .getViewTreeObserver()
            .removeGlobalOnLayoutListener( this );
      }
      else {
        recyclerView
            .getViewTreeObserver()
            .removeOnGlobalLayoutListener( this );
      }
      // Uses the view's current layout manager, cast to GridLayoutManager, and gives it the count
      // computed from this manager's base spanCount.
      GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
      manager.setSpanCount( computeSpanCount( spanCount ) );
    }
  }
}

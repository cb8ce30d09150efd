/*
 * Grid layout manager that adjusts its column count to the width of the attached RecyclerView.
 * Attaching stores the view weakly and runs computeSpanCount on the requested count. If the view
 * has no width yet, a one-shot global layout listener repeats the computation after layout.
 * Detaching clears the reference, so later computations return the requested count unchanged.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /* Recalcula o número de colunas quando o RecyclerView for desenhado. */
  @SuppressWarnings("deprecation")
  protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountLayoutListener(final RecyclerView v) {
      this.recyclerView = v;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public final void onGlobalLayout() {
      // Unregisters itself first so it runs once per registration; older platforms only offer the
      // deprecated method name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager())
          .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.requestedSpanCount));
    }
  }

  // Indica o RecycleView atual
  protected WeakReference<RecyclerView> recyclerViewRef;

  // indica o número de colunas solicitado
  protected int requestedSpanCount;


  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    this.recyclerViewRef = new WeakReference<>(null);
  }


  /* Escolhe, a partir do número de colunas preferido, o número de colunas cuja largura
  * fica mais próxima da largura de referência dividida pelo número preferido.
  * @param columns número de colunas preferido. */
  protected final int computeSpanCount(final int columns) {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return columns;
    } else {
      // Width is zero before the first layout, so a listener is queued to redo this after
      // measuring, and the preferred count is used meanwhile.
      if (recyclerView.getWidth() == 0) {
        //Ainda não foi desenhado...
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
        return columns;
      } else {
        final Context context = recyclerView.getContext();
        // The count is adjusted only when DisplayUtils.isLargeScreen reports true.
        if (DisplayUtils.isLargeScreen(context)) {
          final int width = recyclerView.getWidth();
          final int columnWidth = DisplayUtils.getScreenWidth(context) / columns;
          int offset = 0;
          int bestDifference = Integer.MAX_VALUE;
          int bestCount = columns;
          int previousDifference = Integer.MAX_VALUE;
          // Tries counts from columns up to columns + 8 and stops once the gap grows again; ties
          // keep the smaller count. Example: view 1200, screen 1000, columns 2 gives target 500;
          // count 2 and count 3 both differ by 100, count 4 by 200, so 2 is returned.
          while (offset < 9) {
            final int count = columns + offset;
            final int difference = Math.abs(width / count - columnWidth);
            if (difference < bestDifference) {
              bestCount = count;
              bestDifference = difference;
            } else if (difference > previousDifference) {
              // A diferença voltou a crescer.
              return bestCount;
            }
            offset++;
            previousDifference = difference;
          }
          return bestCount;
        }
        return columns;
      }
    }
  }


  @Override
  public void onAttachedToWindow(final RecyclerView view) {
    super.onAttachedToWindow(view);
    // Held weakly so this manager does not keep a detached view reachable.
    this.recyclerViewRef = new WeakReference<>(view);
    this.setSpanCount(computeSpanCount(this.requestedSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);
    // Every call, including those made with a computed count, replaces the count used by later
    // recomputations.
    this.requestedSpanCount = spanCount;
  }

}

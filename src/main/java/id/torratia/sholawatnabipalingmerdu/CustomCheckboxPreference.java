/*
 * Check box preference that behaves like the stock one, except that its title can wrap across
 * lines when bound.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // The title is looked up by the platform id; the null check skips layouts without that view,
    // and setSingleLine(false) lets long titles wrap instead of being cut to one line.
    final TextView view = (TextView) holder.findViewById(android.R.id.title);
    if (view != null) {
      view.setSingleLine(false);
    }
  }
}

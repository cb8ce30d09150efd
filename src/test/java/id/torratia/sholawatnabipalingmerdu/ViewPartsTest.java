/*
 * Checks small view and receiver classes under Robolectric. It covers SlidingPanel's duration
 * attribute and saved state, ColumnGridLayoutManager's column count on large and normal screens,
 * and CustomCheckboxPreference's title wrapping. It also checks that SoundboardIntentReceiver is
 * declared and changes nothing on receipt. Private fields are read through the reflective field
 * helper.
 */
package id.torratia.sholawatnabipalingmerdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

  private static Object field(Object target, String name) throws Exception {
    // getDeclaredField searches only the target's own class, so the field must be declared there,
    // not inherited.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  @Test
  public void slidingPanelReadsDurationLoadsFadeAndParcelsItsState() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SlidingPanel given = new SlidingPanel(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build());
    assertEquals(750, field(given, "duration"));
    assertNotNull(field(given, "animation"));
    // Without the attribute, the duration falls back to 300.
    assertEquals(300, field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));

    // The parcel holds the superclass state followed by one int, the layout SavedState(Parcel)
    // reads. Writing it out again and rebuilding through CREATOR shows that 42 round-trips.
    Parcel in = Parcel.obtain();
    new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
    in.writeInt(42);
    in.setDataPosition(0);
    Parcel out = Parcel.obtain();
    new SlidingPanel.SavedState(in).writeToParcel(out, 0);
    out.setDataPosition(0);
    assertEquals(42, ((SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(out)).value);
  }

  private static ColumnGridLayoutManager attachGrid(int viewWidth) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(manager);
    FrameLayout root = new FrameLayout(activity);
    root.addView(recyclerView, new FrameLayout.LayoutParams(viewWidth, 100));
    activity.setContentView(root);
    assertEquals(3, manager.getSpanCount()); // width 0 until the first layout
    // Idling runs the layout pass that recomputes the count from the measured width.
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
  public void gridOnLargeScreenPicksCountNearestScreenWidthShare() {
    // screen 1200 / 3 = 400 per column; a view 2400 wide gives 400 at 6 columns
    assertEquals(6, attachGrid(2400).getSpanCount());
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
  public void gridOnNormalScreenOrWithoutViewKeepsRequestedCount() {
    // On a normal-size screen, even the wide view keeps the requested 3. computeSpanCount(4),
    // called on a manager attached to no view, also gives 4.
    assertEquals(3, attachGrid(2400).getSpanCount());
    assertEquals(4, new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 4).computeSpanCount(4));
  }

  @Test
  public void checkboxPreferenceLetsLongTitleWrap() {
    Application context = RuntimeEnvironment.getApplication();
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A title far too long to stand on one line of a narrow preference list");
    LinearLayout item = new LinearLayout(context);
    TextView title = new TextView(context);
    title.setId(android.R.id.title);
    // The title starts single-line. Binding must lift its limit to Integer.MAX_VALUE lines so long
    // titles wrap.
    title.setSingleLine(true);
    item.addView(title);
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
    assertEquals(Integer.MAX_VALUE, title.getMaxLines());

    // Binding a holder without a title view must not throw.
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
  }

  @Test
  public void intentReceiverIsDeclaredAndReceivesBroadcastsChangingNothing() {
    Application context = RuntimeEnvironment.getApplication();
    BroadcastReceiver declared = null;
    // Robolectric registers the receivers the manifest declares, so finding one here shows it is
    // declared.
    for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
      if (wrapper.broadcastReceiver instanceof SoundboardIntentReceiver) declared = wrapper.broadcastReceiver;
    }
    assertNotNull(declared);
    // An explicit broadcast: the host hands it to the declared receiver.
    declared.onReceive(context, new Intent(context, SoundboardIntentReceiver.class));
    // Receiving the explicit intent neither sends a broadcast nor starts a service.
    assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    assertNull(shadowOf(context).getNextStartedService());
  }
}

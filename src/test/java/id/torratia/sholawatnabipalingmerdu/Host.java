/*
 * Drives Robolectric's main looper so that tests of the app's services can wait for their answers.
 * record registers a local broadcast receiver that collects matching intents into a list. runUntil
 * repeatedly idles the main looper and starts any service the app asked to start, until a
 * condition holds or ten seconds pass. await combines the two to return the first broadcast of an
 * action. The list from record is shared by the receiver and await, and await empties it after
 * each match, so one list can serve a sequence of requests.
 */
package id.torratia.sholawatnabipalingmerdu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's part in the tests: runs the main looper, hands each started intent to the service it names. */
final class Host {

  /** The local broadcasts of these actions from now on. */
  static List<Intent> record(String... actions) {
    // Copy-on-write, so await can stream the list while the receiver appends to it without a
    // ConcurrentModificationException.
    List<Intent> seen = new CopyOnWriteArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    // A filter without this category rejects any broadcast that carries it. Broadcasts with no
    // category match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent);
      }
    }, filter);
    return seen;
  }

  static void runUntil(BooleanSupplier condition) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Wall-clock bound of ten seconds. Each pass first idles the main looper, so queued broadcasts
    // reach the receiver before the condition is checked.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      // Robolectric only queues intents passed to startService, so each pass takes at most one
      // pending intent and builds, creates and starts that service here.
      Intent started = shadowOf(app).getNextStartedService();
      if (started != null) {
        // The started intent must name its component explicitly, since the service class is loaded
        // from it.
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, started).create().startCommand(0, 1);
      } else {
        // Nothing to run yet: a short sleep lets work on other threads progress before the next
        // pass.
        Thread.sleep(10);
      }
    }
    // Reached only when the condition never held within the ten seconds.
    fail("timed out");
  }

  /** The first broadcast of the action; the ones seen so far are then forgotten. */
  static Intent await(List<Intent> seen, String action) throws Exception {
    runUntil(() -> seen.stream().anyMatch(b -> action.equals(b.getAction())));
    Intent found = seen.stream().filter(b -> action.equals(b.getAction())).findFirst().get();
    // Every recorded broadcast is dropped, not only the match, so a later await cannot return an
    // answer to an earlier request.
    seen.clear();
    return found;
  }
}

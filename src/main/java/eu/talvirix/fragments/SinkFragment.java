/*
 * Shows the sinks held by SinkRegistry in a swipe-to-refresh list, with an empty-state text that
 * explains why the list may be empty. The list is reloaded in onResume() and whenever
 * statusReceiver gets one of its broadcasts. That receiver is registered only between onResume()
 * and onPause(). A swipe does not reload the list directly; it sends a discovery-restart
 * broadcast. updateSinks() relies on the adapter from onCreate() and on launchButton from
 * onViewCreated(). Item clicks only pulse the launch button's background, and a one-permit
 * semaphore lets just one pulse run at a time.
 */
package eu.talvirix.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.InternetStateReceiver;
import eu.talvirix.WifiStateReceiver;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.trial.R;
import eu.talvirix.util.TalviRixUtils;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The fragment for looking up and selecting destination sinks.
 *
 */
public final class SinkFragment extends ListFragment implements
  SwipeRefreshLayout.OnRefreshListener,
  AdapterView.OnItemClickListener {

  private SinkAdapter adapter;

  private SwipeRefreshLayout swipeRefresh;

  private View launchButton;

  /**
   * Any of the four actions registered in onResume() refreshes both the list and the options menu.
   */
  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateSinks();

      getActivity().invalidateOptionsMenu();
    }
  };

  /**
   * One permit: onItemClick takes it with tryAcquire() and the animation's end returns it, so
   * clicks made while a pulse runs are dropped rather than queued.
   */
  private final Semaphore clickLock = new Semaphore(1);

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // The adapter keeps a reference to this fragment so its rows and dialogs can reach the
    // activity and its context.
    adapter = new SinkAdapter(this, getActivity().getApplicationContext(),
      R.layout.list_item_sink);
    setListAdapter(adapter);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
    return inflater
      .inflate(R.layout.fragment_sinks, container, false);
  }

  @Override
  public void onPause() {
    super.onPause();

    try {
      // The catch covers onPause() running without a matching registration in onResume().
      getActivity().unregisterReceiver(statusReceiver);
    } catch (IllegalArgumentException handled) {
      // The receiver was not registered
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    IntentFilter filter = new IntentFilter();
    filter.addAction("eu.talvirix.BROADCAST_ACTION_UPDATED_SINKS");
    filter.addAction("eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED");
    filter.addAction("eu.talvirix.BROADCAST_ACTION_INTERNET_STATE_CHANGED");
    filter.addAction("eu.talvirix.BROADCAST_ACTION_STATE_CHANGED");
    // Broadcasts sent while the fragment was paused were not received, so updateSinks() runs right
    // after registering to pick up changes missed in the meantime.
    getActivity().registerReceiver(statusReceiver, filter);

    updateSinks();
  }

  /**
   * Runs after onCreateView(), so the list view and its empty view exist here. The empty view must
   * be a TextView because both this method and updateSinks() cast it, and scrolling lets a long
   * message fit.
   */
  @Override
  public void onViewCreated(View view,
                Bundle savedInstanceState) {
    ((TextView) getListView().getEmptyView())
      .setMovementMethod(new ScrollingMovementMethod());

    swipeRefresh = (SwipeRefreshLayout) getView().findViewById(
      R.id.swipe_refresh_layout);
    swipeRefresh.setOnRefreshListener(this);

    launchButton = getView().findViewById(
      R.id.action_launch_spotify);

    // The click listener is attached only when getLaunchIntent() finds the package named here;
    // otherwise the button gets no listener, while updateSinks() still controls its visibility.
    if (null != TalviRixUtils.getLaunchIntent("com.spotify.music")) {
      launchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent i = getActivity().getPackageManager()
            .getLaunchIntentForPackage("com.spotify.music");
          startActivity(i);
        }
      });
    }

    getListView().setOnItemClickListener(this);

    // Called on every view creation, so a trial user sees the dialog again whenever the view is
    // rebuilt.
    showTrialDialog();
  }

  private void forceRescan() {
    TalviRixUtils.log(Log.DEBUG, "Manually forcing rescan!");

    // Discovery is restarted by whatever receives this broadcast; new results reach the list
    // through statusReceiver, not through this method.
    TalviRixApplication
      .getAppContext()
      .sendBroadcast(
        new Intent("eu.talvirix.BROADCAST_ACTION_RESTART_DISCOVERY"));

    // The spinner stops after a fixed 4000 ms whether or not discovery has finished. new Handler()
    // binds to the calling thread's looper, the main one when reached from onRefresh().
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        swipeRefresh.setRefreshing(false);
      }
    }, 4000);
  }

  // Refreshes the sink list and the message shown when it is empty
  private void updateSinks() {
    // Precedence is no Wi-Fi, then no internet, then no sinks. For example, Wi-Fi down shows
    // no_wifi_connected even if the internet check also fails, while Wi-Fi up with no internet
    // shows no_internet_connection.
    int emptyMsg = R.string.no_sinks_available;

    if (!WifiStateReceiver.isWifiConnected()) {
      emptyMsg = R.string.no_wifi_connected;
    } else if (!InternetStateReceiver.isInternetAvailable()) {
      emptyMsg = R.string.no_internet_connection;
    }

    // getListView() throws IllegalStateException while the fragment has no content view; the text
    // is then skipped but the adapter is still refreshed.
    try {
      ((TextView) getListView().getEmptyView())
        .setText(emptyMsg);
    } catch (IllegalStateException ise) {
      // the list view may not be available yet
    }

    List<Sink> sinks = SinkRegistry.getSinks();
    // Notifications are switched off so that clear() and addAll() in replaceItems() do not each
    // redraw the list. notifyDataSetChanged() then redraws once and turns notify-on-change back
    // on, which is why it is switched off again on every call.
    adapter.setNotifyOnChange(false);
    adapter.replaceItems(sinks);
    adapter.notifyDataSetChanged();

    // Show the launcher button only if we have at least one item
    launchButton.setVisibility((sinks.isEmpty() ? View.GONE : View.VISIBLE));
  }

  @Override
  public void onRefresh() {
    forceRescan();
  }

  private void showTrialDialog() {
    if(TalviRixUtils.isTrial()) {
      new MaterialDialog.Builder(getActivity())
        .title(R.string.trial_title)
        .content(R.string.trial_message)
        .positiveText(R.string.trial_positive)
        .neutralText(R.string.trial_neutral)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
          }
        })
        .onNeutral(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            openStoreListing(getActivity(), getString(R.string.pro_package_name));
          }
        })
        .stackingBehavior(StackingBehavior.ALWAYS)
        .cancelable(false)
          .canceledOnTouchOutside(false)
          .autoDismiss(false)
          .show();
    }
  }

  public static void openStoreListing(Context context, String appId) {
    Intent marketIntent = new Intent(
      Intent.ACTION_VIEW,
      Uri.parse("market://details?id=" + appId));
    boolean opened = false;

    // Takes the first activity that can open the market link and belongs to the package
    // com.android.vending, and targets it by explicit component; break stops after that single
    // launch.
    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(marketIntent, 0)) {
      if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
        ActivityInfo activity = info.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it, and the other
        // two flags reset the target task if needed and clear activities above the target.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        marketIntent.setComponent(name);

        context.startActivity(marketIntent);

        opened = true;

        break;
      }
    }

    // If no activity from that package was found, a plain VIEW intent with a web link to the same
    // listing is started instead.
    if (!opened) {
      context.startActivity(
        new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // position and id are not used: a click only runs the pulse, and only when the semaphore
    // permit is free.
    if(clickLock.tryAcquire()) {
      // colorFrom assumes the button background is a ColorDrawable. colorTo is the primary color
      // at alpha 180 of 255, about 70% opaque.
      int colorFrom = ((ColorDrawable)launchButton.getBackground()).getColor();
      int base = getResources().getColor(R.color.colorPrimary);
      int colorTo = Color.argb(180, Color.red(base), Color.green(base), Color.blue(base));

      // With three values the color goes to colorTo and back to colorFrom within 450 ms, so the
      // button ends in its starting color.
      ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo, colorFrom);
      colorAnimation.setDuration(450);
      colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          launchButton.setBackgroundColor((Integer)animator.getAnimatedValue());
        }
      });
      // onAnimationEnd also fires after a cancel, so the permit is returned either way.
      colorAnimation.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          clickLock.release();
        }
      });
      colorAnimation.start();
    }
  }

}

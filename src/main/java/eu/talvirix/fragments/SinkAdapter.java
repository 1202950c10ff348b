/*
 * Binds Sink objects to list rows and lets the user finish a sink's setup from its row: a visible
 * interaction icon opens either a password dialog or a PIN pairing flow. Both paths end the same
 * way. The sink is removed from SinkRegistry under its device id and added back, so the registry
 * holds the updated object. Pairing runs its device calls on worker threads while its dialog is
 * shown, and an exception after the PIN is entered posts pair() again to the main thread.
 */
package eu.talvirix.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.airplay.auth.pairing.PairingClient;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.remote.AirPlayDeviceEntry;
import eu.talvirix.trial.R;
import eu.talvirix.util.TalviRixUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

class SinkAdapter extends ArrayAdapter<Sink> {

  private SinkFragment fragment;

  public SinkAdapter(SinkFragment fragment, Context context, int resource) {
    super(context, resource);

    this.fragment = fragment;
  }

  @Override
  public View getView(int index, View convertView, ViewGroup parent) {
    // A row is inflated only when the ListView has no old row to reuse; otherwise the old row's
    // views are overwritten below.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) fragment.getActivity()
        .getApplicationContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_sink, null);
    }

    final Sink sink = super.getItem(index);

    if (sink != null) {
      TextView nameText = (TextView) convertView
        .findViewById(R.id.sinkText);
      ImageView sinkIcon = (ImageView) convertView
        .findViewById(R.id.sinkIcon);

      if (nameText != null) {
        nameText.setText(sink.getAlias());
      }

      sinkIcon.setImageDrawable(sink.getIcon());

      ImageView interactionIcon = (ImageView) convertView
        .findViewById(R.id.ic_interaction_required);

      // The icon is hidden first because a reused row may still show it from an earlier sink, and
      // it becomes visible again only for sinks that need a password or pairing.
      interactionIcon.setVisibility(View.GONE);

      if (sink.needsPassword() || sink.needsPairing()) {
        interactionIcon.setVisibility(View.VISIBLE);
        interactionIcon
          .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Pairing wins when a sink needs both, so the password dialog appears only once
              // needsPairing() is false.
              if(sink.needsPairing()) {
                pair(sink);
              } else {
                new MaterialDialog.Builder(fragment.getContext())
                  .title(R.string.title_password_required)
                  .content(getContext().getString(
                      R.string.text_password_required,
                      sink.getAlias()))
                  .inputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                  .input(null, null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                      // Empty input leaves the sink untouched; any other text is stored as the
                      // password before the sink is re-registered.
                      if(!TextUtils.isEmpty(input)) {
                        sink.setPassword(input.toString());

                        SinkRegistry.removeSink(sink.getDeviceId(), true);
                        SinkRegistry.addSink(sink);
                      }
                    }
                  }).show();
              }
            }
          });
      }
    }

    return convertView;
  }

  /**
   * Works only for sinks that are AirPlayDeviceEntry instances: for any other sink the cast throws
   * ClassCastException, the outer catch prints it, and no dialog appears.
   */
  final private void pair(final Sink sink) {
    try {
      final PairingClient pairing = new PairingClient(new InetSocketAddress(((AirPlayDeviceEntry)sink).getHost(), ((AirPlayDeviceEntry)sink).getPort()), "CLIENT_ID@PRIVATE_KEY");

      // startPairing() runs on its own thread while the PIN dialog opens at once; if it throws
      // IOException the trace is only printed and the dialog still stays up.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            pairing.startPairing();
          } catch(IOException e) {
            e.printStackTrace();
          }
        }
      }).start();

      TalviRixUtils.log(Log.DEBUG, "Start pairing..");

      // The input is limited to numbers of exactly four characters by inputRange(4, 4).
      new MaterialDialog.Builder(fragment.getContext())
        .title(R.string.title_pairing_required)
          .content(R.string.text_pairing_required, sink.getAlias())
          .inputType(InputType.TYPE_CLASS_NUMBER)
          .inputRange(4, 4)
        .input(null, null, new MaterialDialog.InputCallback() {
          @Override
          public void onInput(MaterialDialog dialog, CharSequence input) {
            final CharSequence sequence = input;

            // submitPin() runs on a fresh worker thread; markPaired() and the re-registration
            // happen only if it returns without throwing.
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  TalviRixUtils.log(Log.DEBUG, "Entering PIN..");
                  pairing.submitPin(sequence.toString());

                  sink.markPaired();

                  SinkRegistry.removeSink(sink.getDeviceId(), true);
                  SinkRegistry.addSink(sink);

                  TalviRixUtils.log(Log.DEBUG, "Pairing completed");
                } catch(Exception e) {
                  // On any exception the whole flow restarts: pair() is posted to the main looper
                  // because it builds a dialog, and it creates a new PairingClient and starts
                  // pairing again.
                  TalviRixUtils.log(Log.DEBUG, "Got exception while pairing!", e);

                  // Retry pairing on the main thread
                  new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                      @Override
                      public void run() {
                        pair(sink);
                      }
                    });
                }
              }
            }).start();
          }
        }).show();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * ArrayAdapter notifies after clear() and again after addAll() unless notify-on-change was
   * turned off; a null collection leaves the adapter empty.
   */
  public void replaceItems(Collection<Sink> collection) {
    clear();

    if(collection != null) {
      addAll(collection);
    }
  }

}

package eu.talvirix.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.LicenseReceiver;
import eu.talvirix.rating.Playback;
import eu.talvirix.rating.RateListener;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.trial.R;
import eu.talvirix.util.TalviRixUtils;
import eu.talvirix.util.AudioPrefs;
import eu.talvirix.util.PlaybackQuality;
import eu.talvirix.util.UrlSpanHelper;
import eu.talvirix.util.codec.AudioCodec;

import java.io.File;
import java.io.IOException;

/**
 * The central entry point of TalviRix containing credits and settings which are reachable 
 * via some option menus.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Registered in onResume and unregistered in onPause, so license broadcasts reach this
	 * activity only while it is in the foreground.
	 */
	private BroadcastReceiver licenseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.checkLicense();
		}
	};

	/**
	 * A null license status shows no dialog, and only an explicit false shows it; the dialog's
	 * buttons can be dismissed only by choosing one of them.
	 */
	private void checkLicense(){
		Boolean licenseOK = LicenseReceiver.getLicensed();
		if (licenseOK != null && !licenseOK) {
			new MaterialDialog.Builder(this)
					.title(R.string.license_invalid_title)
					.content(R.string.license_invalid_message)
					.positiveText(R.string.license_invalid_positive)
					.negativeText(R.string.license_invalid_negative)
					.neutralText(R.string.license_invalid_neutral)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// This action name differs from the UPDATED action that
							// licenseReceiver is registered for.
							TalviRixApplication.getAppContext().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_UPDATE_LICENSE_STATUS"));
							dialog.dismiss();
						}
					})
					.onNeutral(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							ShareCompat.IntentBuilder.from(MainActivity.this)
									.setType("message/rfc822")
									.addEmailTo(getString(R.string.support_email_to))
									.setSubject(getString(R.string.license_email_subject))
									.setChooserTitle(getString(R.string.support_email_chooser))
									.startChooser();
						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							closeApp();
						}
					})
					.cancelable(false)
					.canceledOnTouchOutside(false)
					.autoDismiss(false)
					.show();
		}
		// This runs whether or not the dialog was shown, because onCreateOptionsMenu reads the
		// license status to decide whether the rate item is visible.
		invalidateOptionsMenu();
	}

	/**
	 * {@inheritDoc}  Displays all necessary views and assigns the RateListener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);

		// Initialize the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		setSupportActionBar(toolbar);

		// Initialize the rate prompt
		setupRatePrompt();
	}

	/**
	 * {@inheritDoc}  Inflates the menu and hides the rate-prompt menu, if necessary.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);

		// the rating menu item is only shown in the full version with a valid license (or in debug mode)
		// and when the rate prompt is due
		Boolean licenseOK = LicenseReceiver.getLicensed();
		// Here a null license status counts as not licensed unless debug is set.
		boolean ratePromptDue = Playback.getInstance(TalviRixApplication.getAppContext()).shouldShow();
		if (!TalviRixUtils.isTrial() && ((licenseOK != null && licenseOK) || TalviRixApplication.debug) && ratePromptDue) {
			// The item stays hidden while no sinks are known, even when the prompt is due.
			menu.findItem(R.id.action_rate).setVisible(!SinkRegistry.getSinks().isEmpty());

			// color the rating option red while a sink is connected
			if (SinkRegistry.isAnyInState(Sink.State.CONNECTED))
				menu.findItem(R.id.action_rate).getIcon().setColorFilter(Color.parseColor("#ff4444"),
						android.graphics.PorterDuff.Mode.MULTIPLY);
			else
				menu.findItem(R.id.action_rate).getIcon().setColorFilter(Color.parseColor("#ffffff"),
						android.graphics.PorterDuff.Mode.MULTIPLY);
		} else
			menu.findItem(R.id.action_rate).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}  Calls the appropriate (de-)activities upon selection of an option menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_about:
				showAboutDialog();
				break;
			case R.id.action_select_quality:
				// The list index is used directly as the enum ordinal, so R.array.playback_quality
				// must list its entries in PlaybackQuality declaration order.
				new MaterialDialog.Builder(this)
						.title(R.string.action_select_quality)
						.items(R.array.playback_quality)
						.itemsCallbackSingleChoice(AudioPrefs.getPlaybackQuality().ordinal(),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
										AudioPrefs.setPlaybackQuality(PlaybackQuality.values()[which]);
										// Returning true accepts the selection.
										return true;
									}
								})
						.show();
				break;
			case R.id.action_select_dlna_codec:
				// R.array.dlna_codec must match AudioCodec declaration order, as with playback
				// quality above.
				new MaterialDialog.Builder(this)
						.title(R.string.action_select_dlna_codec)
						.items(R.array.dlna_codec)
						.itemsCallbackSingleChoice(AudioPrefs.getDlnaCodec().ordinal(),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
										AudioPrefs.setDlnaCodec(AudioCodec.values()[which]);
										return true;
									}
								})
						.show();
				break;
			case R.id.action_rate:
				// This shows the dialog without checking tryShow again, because the item is only
				// visible when shouldShow held at menu creation.
				Playback.getInstance(TalviRixApplication.getAppContext()).show(this);
				break;
			case R.id.action_force_login:
				showLoginDialog();
				break;
			case R.id.action_close:
				closeApp();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Displays the about / credits text and the button used for emailing the logcat
	 */
	private void showAboutDialog(){
		    MaterialDialog aboutDialog = new MaterialDialog.Builder(MainActivity.this)
					.title(R.string.action_about)
					.iconRes(R.drawable.ic_launcher)
					.customView(R.layout.fragment_about, true)
					.build();
        // the actual text of the credits
        TextView text = (TextView) aboutDialog.getCustomView().findViewById(R.id.text_credits);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        UrlSpanHelper.replaceUrlSpans(text);

        Button sendLogcatButton = (Button) aboutDialog.getCustomView().findViewById(R.id.button_logcat);
        sendLogcatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				boolean permissionWriteExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(TalviRixApplication.getAppContext(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						                                         == PackageManager.PERMISSION_GRANTED;

				// Request code 112 must match the case in onRequestPermissionsResult, which calls
				// sendLogcat once the permission is granted.
				if(!permissionWriteExternalStorage){
					// asking for the permission needed to write to the external storage
					// the result is evaluated using onRequestPermissionsResult
					android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
				} else {
					sendLogcat();
				}
            }
        });

		aboutDialog.show();
	}

	/**
	 * Displays a dialog where the user can force the App to log in to all known sinks
	 */
	private void showLoginDialog(){
		// The same credentials are sent to every sink in the registry; with no sinks, the positive
		// button does nothing.
		MaterialDialog loginDialog = new MaterialDialog.Builder(MainActivity.this)
				.title(R.string.action_force_login)
				.customView(R.layout.dialog_force_login, true)
				.positiveText(R.string.login)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						EditText username = (EditText)dialog.getCustomView().findViewById(R.id.username);
						EditText password = (EditText)dialog.getCustomView().findViewById(R.id.password);

						for(Sink sink : SinkRegistry.getSinks())
							sink.login(username.getText().toString(), password.getText().toString());
					}
				})
				.build();

		final MDButton positiveButton = loginDialog.getActionButton(DialogAction.POSITIVE);
		final EditText username = (EditText)loginDialog.getCustomView().findViewById(R.id.username);
		final EditText password = (EditText)loginDialog.getCustomView().findViewById(R.id.password);

		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The watcher is shared by both fields, so a change in either one re-evaluates the
				// button; a field that is empty or only emptied keeps it disabled.
				positiveButton.setEnabled(!TextUtils.isEmpty(username.getText().toString()) && !TextUtils.isEmpty(password
						.getText().toString()));
			}

			@Override
			public void afterTextChanged(Editable s) { }
		};
		username.addTextChangedListener(tw);
		password.addTextChangedListener(tw);

		CheckBox cb = (CheckBox)loginDialog.getCustomView().findViewById(R.id.showPassword);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked masks the password; checked shows plain text.
				password.setInputType(!isChecked ?
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
						InputType.TYPE_CLASS_TEXT);
				// A null transformation shows the characters as typed.
				password.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance() : null);
			}
		});
		// tint the widgets with the dialog's widget color, falling back to the accent color
		final int widgetColor = com.afollestad.materialdialogs.internal.ThemeSingleton.get().widgetColor;
		int currentColor = widgetColor == 0 ? ContextCompat.getColor(this, R.color.colorAccent) : widgetColor;
		com.afollestad.materialdialogs.internal.MDTintHelper.setTint(cb, currentColor);
		com.afollestad.materialdialogs.internal.MDTintHelper.setTint(password, currentColor);

		loginDialog.show();

		// the login button is enabled once both fields are filled in
		positiveButton.setEnabled(false);
	}

    /* Dumps the logcat into a file and sends it via an email chooser */
    private void sendLogcat(){

        // reset the VM policy so that the file Uri below may be shared
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);

        final String relativeLocation = "logcat.txt";

        // The file sits at the root of external storage, which is why WRITE_EXTERNAL_STORAGE is
        // checked before this method is called.
        File logFile = new File(Environment.getExternalStorageDirectory(), relativeLocation);
        try {
            // -t 2000 dumps the most recent 2000 lines and exits, and -f writes them to logFile;
            // the file is complete once the process has ended.
            java.lang.Runtime.getRuntime().exec("logcat -t 2000 -f "+logFile.getAbsolutePath()).waitFor();

            // then, try to send it
            ShareCompat.IntentBuilder.from(this)
                    .setType("message/rfc822")
                    .addEmailTo(getString(R.string.support_email_to))
                    .setSubject(getString(R.string.logcat_email_subject))
                    .addStream(Uri.fromFile(logFile))
                    .setChooserTitle(getString(R.string.support_email_chooser))
                    .startChooser();
        } catch (IOException | InterruptedException e) {
            // Reached when exec cannot start the logcat process, or the wait for it is interrupted.
            Toast.makeText(MainActivity.this, "Sorry, an issue occured whil creating the logs. Please tell me about this!", Toast.LENGTH_LONG).show();
            TalviRixUtils.reportException(e);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Matches the request code used in showAboutDialog.
			case 112: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted, send out the logcat
					sendLogcat();
				} else {
					// permission denied
					Toast.makeText(MainActivity.this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}


	// Sets up the rate prompt (full version only): it requires a minimum install age and a minimum number
	// of launches before it may be shown
    private void setupRatePrompt(){
		// In the trial nothing is configured and recordLaunch is never called, so Playback keeps
		// its defaults and counts no launches. With maxDismissals 10, shouldShow needs more than
		// 10 recorded dismissals.
		if (!TalviRixUtils.isTrial())
			Playback.getInstance(this)
					.setMinDaysSinceInstall(10)
					.setMinLaunches(10)
					.setMaxDismissals(10)
					.setListener(new RateListener() {
						@Override
						public void onButtonClicked(int which) {
							// Refreshes the menu so the rate item hides once a button has changed
							// whether the prompt may be shown.
							invalidateOptionsMenu();
						}
					}).recordLaunch();
	}

	/**
	 * Shuts the App down
	 */
	public void closeApp(){
		// The broadcast is always sent. finishAffinity on API 16 and above also finishes this
		// activity and those below it in its task; below 16, only the broadcast acts.
		TalviRixApplication.getAppContext().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_CLOSE_APP"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			finishAffinity();
	}

    /**
     * Paired with onResume. License changes made while paused are caught by the checkLicense call
     * there instead.
     */
    @Override
    public void onPause() {
        super.onPause();

        try{
            unregisterReceiver(licenseReceiver);
        } catch (IllegalArgumentException e){
            // receiver was not registered
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(licenseReceiver, new IntentFilter("eu.talvirix.BROADCAST_ACTION_UPDATED_LICENSE_STATUS"));
        // This check runs right away because broadcasts sent while paused were never received.
        checkLicense();
    }

}

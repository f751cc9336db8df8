/*
 * Runs a single screen where the user picks an audio recording or the bundled sample, sets how
 * much silence to keep in each gap, and gets a cleaned WAV. The WAV is made either through the
 * upload path in Audio.run or on the device through DeviceAudio.run, and the upload path drops to
 * the device when the remote service looks unreachable. refresh() derives one of four screens
 * (start, edit, processing, result) from working, editingResult, result and name, and every state
 * change ends by calling it. Blocking work runs on two single-thread executors and reports back
 * through runOnUiThread, and those callbacks do nothing once alive is false. Remote settings in
 * config control ads, update banners and a lock screen, which applyAccess() re-checks every second
 * while the activity is resumed.
 */
package cyou.offex.control;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Studio extends Surface {

	/**
	 * One thread, so duration probes, processing jobs and WAV saves run one at a time in the order
	 * they were submitted. A running processing job therefore delays the duration probe of a newly
	 * picked file.
	 */
	final ExecutorService tasks = Executors.newSingleThreadExecutor();
	/**
	 * Settings fetches get their own thread so they are never queued behind a long processing job
	 * on tasks.
	 */
	final ExecutorService network = Executors.newSingleThreadExecutor();
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runs a silent sync and then reposts itself 90 seconds later. onResume posts it and onPause
	 * and onDestroy remove it, so polling only happens while the activity is in the foreground.
	 */
	final Runnable poll = new Runnable() { @Override public void run() { sync(false); handler.postDelayed(this, 90_000L); }};

	ConsoleUI ui;
	Banners banners;
	Dial dial;
	SignalPanel signal;
	DurationBar durationBar;
	ValueAnimator anim;
	JSONObject config;
	ActivityLog log;
	MediaPlayer player;

	TextView title, subtitle, modeHint, engineLabel, elapsedHint, stage, note, msg;
	TextView inputName, inputInfo, sample, pick, go;
	TextView sourceChange, listen, listenResultOriginal, original, cut, clean, play, save;
	TextView startNew, editAgain, backToResult, adName, adBody, releaseTitle, releaseBody;
	TextView releaseButton, adButton, retryButton, phoneMode, hfMode;
	TextView lockTitle, lockBody, lockAction;
	EditText gap;
	FrameLayout demo;
	LinearLayout release, heading, source, report, monitor, options, footer, sampleActions, guide;
	LinearLayout sponsor, lockScreen;

	/**
	 * selection counts select() calls so a late duration result from an earlier pick can be
	 * recognised and dropped. gateRunning is true only between onResume and onPause, and it keeps
	 * the watchAccess loop alive.
	 */
	int selection; boolean gateRunning;
	/**
	 * fetching stops sync calls from overlapping. checkingLaunch is set on resume when online and
	 * keeps the lock screen up until that fetch ends. policyKnown becomes true once a validated
	 * config has come from preferences or from the network.
	 */
	int installed; boolean fetching, foreground, working, saving, checkingLaunch, policyKnown;
	/**
	 * usePhone is the mode the user chose. jobOnPhone is the mode the running job really uses, and
	 * it can switch to true mid-job on fallback. editingResult shows the edit screen while keeping
	 * an existing result. playingResult records which source the current player holds.
	 */
	boolean usePhone, jobOnPhone, editingResult, playingResult, alive = true, retryLocally; String name = "", lastEngine = "";
	/**
	 * File size in bytes and the original and clean durations in milliseconds; -1 means unknown,
	 * and sec() shows it as a dash.
	 */
	long bytes = -1, before = -1, after = -1;
	/**
	 * Starts at -1 so the first refresh always counts as a screen change and runs the transition.
	 */
	int screenIndex = -1;
	/**
	 * A null input means the bundled pause-demo.wav asset. result is a temp WAV in the cache
	 * directory owned by this activity, and clearResult() deletes it.
	 */
	Uri input; File result;
	/**
	 * Filled in onCreate in the same index order as presetValues, which stylePresets relies on.
	 */
	final TextView[] presetButtons = new TextView[3];
	final String[] presetValues = {"0.02", "0.10", "0.25"};
	/**
	 * Re-evaluates the lock every second while resumed. The loop ends when onPause clears
	 * gateRunning and removes its callbacks.
	 */
	final Runnable watchAccess = new Runnable() {
		@Override public void run() {
			applyAccess();
			if (gateRunning) handler.postDelayed(this, 1_000L);
		}
	};

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		init();

		// The installed versionCode is compared with the remote versionCode for update banners and
		// forced updates. If the lookup throws, a fixed fallback value is used.
		try { installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
		catch (Exception ignored) { installed = 3; }
		ui = new ConsoleUI(this);
		page.setPadding(dp(21), dp(9), dp(21), dp(24));

		LinearLayout top = row(page, 0);
		ImageView brand = new ImageView(this);
		brand.setImageResource(R.drawable.logo); brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		brand.setBackground(skin(blue, 9, false)); brand.setClipToOutline(true);
		top.addView(brand, new LinearLayout.LayoutParams(dp(30), dp(30)));
		TextView mark = txt("Offex Studio", 20, ink, true); mark.setPadding(dp(9), 0, 0, 0); mark.setLetterSpacing(-.035f); grow(top, mark);
		TextView menu = txt("•••", 17, ink, true); menu.setGravity(Gravity.CENTER); menu.setContentDescription("Studio menu");
		menu.setMinimumWidth(dp(48)); menu.setMinHeight(dp(48)); top.addView(menu);

		LinearLayout signed = row(page, 0); grow(signed, txt("Made by Sam Rivers", 15, muted, true));
		TextView link = txt("@studiomaker  ↗", 15, blue, true); link.setGravity(Gravity.CENTER); link.setMinHeight(dp(48)); signed.addView(link);
		link.setOnClickListener(v -> external("https://www.instagram.com/studiomaker/"));
		ui.rule(page, 0);

		// The popup is rebuilt on every tap, so the ad-choices item appears only when banners
		// reports choices at that moment.
		menu.setOnClickListener(v -> { PopupMenu popup = new PopupMenu(this, menu);
			popup.getMenu().add("About Offex Studio").setOnMenuItemClickListener(i -> { info("about"); return true; });
			popup.getMenu().add("Privacy & support").setOnMenuItemClickListener(i -> { info("privacy"); return true; });
			if (banners != null && banners.hasChoices()) popup.getMenu().add("Ad privacy choices")
				.setOnMenuItemClickListener(i -> { banners.choices(); return true; });
			popup.getMenu().add("Check for updates").setOnMenuItemClickListener(i -> { sync(true); return true; });
			popup.show(); });

		// Restores the last chosen processing mode from the "editor" preferences; mode() writes it
		// back.
		usePhone = getSharedPreferences("editor", MODE_PRIVATE).getBoolean("onDevice", false);
		LinearLayout modes = row(page, 12); pad(modes, 3, 3); modes.setBackground(skin(ConsoleUI.ICE, 14, false));
		hfMode = modeButton(modes, "Continue with HF", false); phoneMode = modeButton(modes, "On your device", true);
		modeHint = label(page, "", 13, muted, false, 5);

		release = card(page, soft);
		releaseTitle = label(release, "", 19, ink, true, 0);
		releaseBody = label(release, "", 15, muted, false, 4);
		releaseButton = btn(release, "View update", true, this::openUpdate);

		heading = stack(); add(page, heading, 24);
		title = ui.title(heading, "Silence remover", 40); subtitle = label(heading, "Trim quiet gaps from your voice recordings.", 16, muted, false, 8);
		buildDemo();

		source = stack(); add(page, source, 14);
		inputName = label(source, "", 20, ink, true, 0); inputName.setMaxLines(2); inputName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		inputInfo = label(source, "", 14, muted, false, 4); ui.detail(inputInfo);
		pick = btn(source, "＋   Choose recording", true, this::choose); ui.primary(pick);
		listen = btn(source, "▶   Play original", false, () -> play(false));
		sourceChange = btn(source, "Change recording", false, this::choose);

		options = card(page, white); ui.title(options, "Pause length", 21);
		gap = field(options, "Seconds to keep in each gap", "0.02", 6, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		LinearLayout custom = row(options, 9);
		for (int i = 0; i < presetValues.length; i++) {
			String value = presetValues[i];
			TextView b = txt(value + " s", 14, blue, true);
			b.setGravity(Gravity.CENTER); b.setMinHeight(dp(44));
			// A preset tap writes its value and moves the cursor to the end. The text watcher
			// below then re-highlights the presets.
			b.setOnClickListener(v -> { gap.setText(value); gap.setSelection(gap.length()); });
			presetButtons[i] = b;
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
			if (i > 0) p.leftMargin = dp(6); custom.addView(b, p);
		}
		// Restyles on every edit, so a preset is highlighted only while the typed text parses to
		// the same number. For example, "0.1" highlights the 0.10 button.
		gap.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { stylePresets(); }
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		stylePresets();
		go = btn(options, "Remove silence   →", true, this::process); ui.primary(go);
		backToResult = btn(options, "Back to result", false, () -> { editingResult = false; refresh(); });

		monitor = card(page, ConsoleUI.NIGHT); dial = new Dial(); monitor.addView(dial, new LinearLayout.LayoutParams(MATCH_PARENT, dp(202)));
		stage = label(monitor, "", 20, white, true, 2); stage.setGravity(Gravity.CENTER);
		elapsedHint = label(monitor, "Estimated progress", 12, 0xFFBFCEEE, false, 5); elapsedHint.setGravity(Gravity.CENTER);
		log = new ActivityLog(this);

		report = card(page, white); ui.title(report, "Duration report", 22);
		engineLabel = label(report, "", 14, muted, false, 4);
		durationBar = new DurationBar(); report.addView(durationBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
		original = metric("Original recording", ink); cut = metric("Silence removed", ConsoleUI.TEAL); clean = metric("Clean recording", ink);
		ui.rule(report, 12);
		listenResultOriginal = btn(report, "▶   Play original", false, () -> play(false));
		play = btn(report, "▶   Play clean audio", false, () -> play(true));
		save = btn(report, "↓   Download WAV", true, this::save); ui.primary(save);
		note = label(report, "", 13, muted, false, 7); note.setGravity(Gravity.CENTER);

		sampleActions = stack(); add(page, sampleActions, 8);
		editAgain = btn(sampleActions, "Adjust pause length", false, () -> { editingResult = true; refresh(); });
		startNew = btn(sampleActions, "Choose another recording", false, this::choose);

		guide = stack(); add(page, guide, 24); ui.title(guide, "How it works", 20);
		guideRow("Choose a recording", "Pick audio or open the voice sample.");
		guideRow("Set your pause", "Choose how much quiet time to keep.");
		guideRow("Preview and save", "Compare durations and export a clean WAV.");

		msg = label(page, "", 14, muted, false, 6);
		// Forces device mode and then calls process(). With usePhone now true, process() skips the
		// upload consent dialog and starts straight away.
		retryButton = btn(page, "Try this file on device", false, () -> { mode(true); process(); });
		sponsor = card(page, 0xFFFAFBFE);
		label(sponsor, "AD  ·  SPONSORED", 11, muted, true, 0);
		adName = label(sponsor, "", 18, ink, true, 6);
		adBody = label(sponsor, "", 14, muted, false, 4);
		// The ad URL is read from config at click time, so a config refreshed after onCreate is
		// used.
		adButton = btn(sponsor, "Visit sponsor ↗", false, () -> external(config.optString("adUrl")));

		banners = new Banners(this);
		try {
			// Loads the cached config, defaulting to Hub.empty(). If parsing or Hub.validate
			// throws, config becomes an empty object, so every optBoolean read gives false and
			// ads, updates and networkRequired are all off. policyKnown stays false here, so the
			// lock holds until onResume or sync sets it.
			config = new JSONObject(getSharedPreferences("remote", MODE_PRIVATE).getString("config", Hub.empty().toString()));
			Hub.validate(config);
		} catch (Exception ignored) {
			config = new JSONObject();
		}

		footer = stack(); add(page, footer, 20); ui.rule(footer, 0);
		TextView privacy = txt("Privacy & support   ↗", 14, muted, true);
		privacy.setGravity(Gravity.CENTER); privacy.setMinHeight(dp(48)); privacy.setOnClickListener(v -> info("privacy"));
		add(footer, privacy, 0);
		lockScreen = stack(); pad(lockScreen, 24, 30); lockScreen.setGravity(Gravity.CENTER_VERTICAL);
		// The lock screen sits in root beside the page's ScrollView, and applyAccess shows exactly
		// one of the two.
		root.addView(lockScreen, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		lockTitle = label(lockScreen, "", 28, ink, true, 0);
		lockBody = label(lockScreen, "", 16, muted, false, 10);
		// With a forced update this opens the update target. Otherwise it re-evaluates the lock
		// and starts a fetch only when a validated network is present.
		lockAction = btn(lockScreen, "", true, () -> { if (mustUpdate()) openUpdate(); else { applyAccess(); if (online()) sync(false); }});
		show(lockScreen, false);
		// refresh() must come last because it reads every view, banners and config created above.
		page.setFocusableInTouchMode(true); refresh();
	}

	TextView modeButton(LinearLayout parent, String text, boolean phone) {
		TextView button = txt(text, 15, ink, true); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48)); pad(button, 4, 4);
		button.setOnClickListener(v -> mode(phone)); grow(parent, button); return button;
	}

	/**
	 * Ignored while processing or saving, so a running job cannot change mode. Switching mode
	 * while a result exists reopens the edit screen so the user can re-run in the new mode. It
	 * also withdraws any retry offer and clears the message.
	 */
	void mode(boolean phone) {
		if (working || saving) return;
		if (result != null && usePhone != phone) editingResult = true;
		usePhone = phone; retryLocally = false; msg.setText("");
		getSharedPreferences("editor", MODE_PRIVATE).edit().putBoolean("onDevice", phone).apply(); refresh();
	}

	/**
	 * Besides the selected colours, this disables both mode buttons while a job or a save is
	 * running.
	 */
	void drawMode(TextView button, boolean selected) {
		button.setSelected(selected); button.setTextColor(selected ? white : ink);
		button.setBackground(skin(selected ? ConsoleUI.NIGHT : ConsoleUI.ICE, 11, false)); enabled(button, !working && !saving);
	}

	void buildDemo() {
		demo = new FrameLayout(this); demo.setBackground(skin(ConsoleUI.NIGHT, 22, false)); demo.setClipToOutline(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(186)); lp.topMargin = dp(19); page.addView(demo, lp);
		signal = new SignalPanel(this); demo.addView(signal, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); pad(bar, 17, 12);
		demo.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
		grow(bar, txt("Voice sample", 18, white, true));
		TextView duration = txt("00:28.55", 13, 0xFFD6E9FF, false); duration.setTypeface(android.graphics.Typeface.MONOSPACE); bar.addView(duration);
		sample = txt("Open sample   ↗", 14, white, true); pad(sample, 12, 7); sample.setBackground(skin(0xFF303B69, 20, false));
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT); p.leftMargin = dp(14); p.bottomMargin = dp(12);
		// Selecting the sample passes a null Uri, which makes duration(), play() and openAudio()
		// fall back to the bundled asset; the byte count is passed as a fixed value.
		demo.addView(sample, p); demo.setContentDescription("Open included voice sample, 28.55 seconds"); demo.setFocusable(true); demo.setOnClickListener(v -> select(null, "pause-demo.wav", 10_963_302L));
		demo.setForeground(new RippleDrawable(ColorStateList.valueOf(0x447C9CFF), null, null));
	}

	void guideRow(String title, String body) {
		LinearLayout item = row(guide, 12); View dot = new View(this); dot.setBackground(skin(ConsoleUI.VIOLET, 4, false));
		item.addView(dot, new LinearLayout.LayoutParams(dp(6), dp(6))); LinearLayout p = stack(); p.setPadding(dp(12), 0, 0, 0); grow(item, p);
		label(p, title, 15, ink, true, 0); label(p, body, 14, muted, false, 2);
	}

	/**
	 * Unparsable text leaves current at -1, which matches none of the non-negative presets, so no
	 * button is highlighted.
	 */
	void stylePresets() {
		double current = -1;
		try { current = Double.parseDouble(gap.getText().toString()); } catch (NumberFormatException ignored) {}
		for (int i = 0; i < presetButtons.length; i++) {
			boolean selected = current == Double.parseDouble(presetValues[i]); TextView b = presetButtons[i];
			b.setSelected(selected); b.setTextColor(selected ? white : ink);
			b.setBackground(skin(selected ? ConsoleUI.NIGHT : ConsoleUI.ICE, 10, false));
		}
	}

	TextView metric(String label, int valueColor) {
		LinearLayout row = row(report, 9); grow(row, txt(label, 15, muted, false)); TextView value = txt("—", 18, valueColor, true);
		row.addView(value); return value;
	}

	/**
	 * For example, 28550 ms gives "28.55 s". Any negative value gives a dash.
	 */
	String sec(long ms) { return ms < 0 ? "—" : String.format(Locale.US, "%.2f s", ms / 1000.0); }

	/**
	 * Removes only the last extension, and only when the dot is not the first character.
	 * "talk.m4a" gives "talk_clean.wav", "memo" gives "memo_clean.wav", and ".hidden" gives
	 * ".hidden_clean.wav".
	 */
	String outputName() {
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name) + "_clean.wav";
	}

	/**
	 * Inputs are disabled while working or saving. While working, the mode buttons follow
	 * jobOnPhone so they show the engine actually in use. The screen is chosen in order: working
	 * gives 2; otherwise a result not being edited gives 3; otherwise a picked name gives 1;
	 * otherwise 0. So a finished result with editingResult true shows the edit screen.
	 */
	void refresh() {
		boolean ready = !working && !saving; boolean picked = !name.isEmpty(); boolean phone = working ? jobOnPhone : usePhone; boolean showResult = result != null && !editingResult;
		// 0 = start, 1 = edit recording, 2 = processing, 3 = result
		int nextScreen = working ? 2 : showResult ? 3 : picked ? 1 : 0; boolean changed = nextScreen != screenIndex; screenIndex = nextScreen;
		// The log box is shown only when it has entries, and it animates only while a job runs
		// with the activity in the foreground.
		show(log.box, !log.entries.isEmpty()); log.animate(working && foreground);
		drawMode(phoneMode, phone); drawMode(hfMode, !phone);
		// The first branch covers a cloud job that fell back to the device: jobOnPhone is true
		// while the user's chosen mode is still the cloud.
		modeHint.setText(working && jobOnPhone && !usePhone ? "HF unavailable · finishing on this phone" : phone ? "Offline processing · audio stays on this phone" : "Cloud processing · Hugging Face");
		engineLabel.setText(lastEngine); show(engineLabel, !lastEngine.isEmpty()); show(retryButton, retryLocally && ready && picked);
		elapsedHint.setText(working && jobOnPhone ? "On-device progress" : "Estimated progress");
		title.setText(nextScreen == 0 ? "Silence remover" : nextScreen == 1 ? "Edit recording" : nextScreen == 2 ? "Processing" : "Clean audio");
		subtitle.setText(nextScreen == 0 ? "Trim quiet gaps from your voice recordings."
			: nextScreen == 1 ? "Set how much silence to leave between phrases." : name);
		// Each panel's visibility comes from the screen index. backToResult appears only on the
		// edit screen when a result is kept.
		show(backToResult, nextScreen == 1 && result != null); show(demo, nextScreen == 0); show(guide, nextScreen == 0);
		show(source, nextScreen < 2); show(options, nextScreen == 1); show(go, nextScreen == 1);
		show(pick, nextScreen == 0); show(inputName, nextScreen == 1); show(inputInfo, nextScreen == 1);
		show(sourceChange, nextScreen == 1); show(listen, nextScreen == 1); show(monitor, working); show(report, showResult);
		show(sampleActions, showResult); show(footer, !working);
		enabled(pick, ready); enabled(sourceChange, ready); enabled(go, ready); enabled(save, ready); enabled(gap, ready);
		enabled(editAgain, ready); enabled(startNew, ready);

		inputName.setText(name);
		inputInfo.setText("Original   " + sec(before) + (bytes > 0 ? String.format(Locale.US, "   ·   %.1f MB", bytes / 1_000_000.0) : ""));
		// Only a screen change animates the new main panel and scrolls to the top. The cast needs
		// page to stay directly inside a ScrollView.
		if (changed) { ui.transition(nextScreen == 0 ? demo : nextScreen == 1 ? options : nextScreen == 2 ? monitor : report); ((ScrollView) page.getParent()).scrollTo(0, 0); }
		// The removed time is before minus after, floored at zero. For example, 28550 and 19000
		// give "9.55 s", and an unknown side gives a dash.
		original.setText(sec(before)); cut.setText(sec(before >= 0 && after >= 0 ? Math.max(0, before - after) : -1));
		clean.setText(sec(after)); durationBar.invalidate(); if (result != null) note.setText(outputName()); show(msg, msg.getText().length() > 0);

		// Banners get an ad unit only on the start screen with no job and no result; in every
		// other case they get an empty string.
		banners.update(!picked && !working && result == null ? AdSettings.unit(config) : "");
		// The sponsor card follows the same conditions as the banners, plus the adEnabled flag.
		boolean ad = !picked && config.optBoolean("adEnabled") && !working && result == null;
		show(sponsor, ad); if (ad) { adName.setText(config.optString("adTitle")); adBody.setText(config.optString("adText")); show(adBody, adBody.length() > 0); }
		// The update banner needs updateEnabled and a remote versionCode above the installed one,
		// and it is hidden during a job.
		boolean update = config.optBoolean("updateEnabled") && config.optInt("versionCode") > installed && !working; show(release, update);
		if (update) { releaseTitle.setText("Version " + config.optString("versionName") + " available"); releaseBody.setText(config.optString("updateText")); show(releaseBody, releaseBody.length() > 0); }
	}

	/**
	 * Needs an active network with both the internet and validated capabilities. With no active
	 * network the capabilities are null and the result is false.
	 */
	boolean online() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities cap = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
		return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	/**
	 * A forced update needs all three: forceUpdate, updateEnabled and a newer remote versionCode.
	 */
	boolean mustUpdate() { return config != null && config.optBoolean("forceUpdate") && config.optBoolean("updateEnabled") && config.optInt("versionCode") > installed; }

	/**
	 * The editor is locked for a forced update, when offline while networkRequired is set, while
	 * no policy is known yet, or while a launch check is pending and the device is online. When
	 * offline with a known policy and networkRequired unset, it stays usable. Any playback stops
	 * once locked.
	 */
	void applyAccess() {
		if (!gateRunning || lockScreen == null) return;
		boolean network = online(); boolean required = mustUpdate();
		// Keep the editor hidden until the settings allow it and the launch check is done
		boolean locked = required || (!network && config.optBoolean("networkRequired")) || !policyKnown || (checkingLaunch && network);
		show((View) page.getParent(), !locked); show(lockScreen, locked);
		if (!locked) return;
		if (player != null) stop();
		// The title gives a forced update priority over being offline, and being offline priority
		// over the settings check.
		lockTitle.setText(required ? "Update required" : !network ? "Internet connection required" : "Checking app settings");
		lockBody.setText(required ? "Install version " + config.optString("versionName") + " to continue."
			: !network ? "Connect to the internet and try again." : "Offex needs the latest access settings before opening the editor.");
		// Retry stays disabled while a fetch is in flight, since sync would only ignore it.
		lockAction.setText(required ? "Update now" : "Retry"); enabled(lockAction, required || !fetching);
	}

	/**
	 * Only one fetch runs at a time. An alert call made during a fetch just shows a toast. The
	 * fetching flag is set and cleared on the UI thread.
	 */
	void sync(final boolean alert) {
		if (fetching) { if (alert) toast("Checking settings…"); return; }
		fetching = true;
		network.execute(() -> {
			try {
				// On success the config is marked known, stored in the "remote" preferences and
				// shown. The flags are cleared before the alive check, so a destroyed activity
				// still ends the fetch.
				Hub.Snapshot data = Hub.load(); runOnUiThread(() -> { fetching = false; checkingLaunch = false; policyKnown = true; if (!alive) return; config = data.data;
					applyAccess(); getSharedPreferences("remote", MODE_PRIVATE).edit().putString("config", config.toString()).apply(); refresh();
					if (alert) toast(config.optBoolean("updateEnabled") && config.optInt("versionCode") > installed ? "Update available." : "You are up to date."); });
			} catch (Exception ignored) {
				// A failed fetch leaves policyKnown unchanged. If no policy was ever known, the
				// lock keeps showing the settings check.
				runOnUiThread(() -> { fetching = false; checkingLaunch = false; applyAccess(); if (alert && alive) toast("Could not check settings. Try again online."); });
			}
		});
	}

	void info(String screen) { startActivity(new Intent(this, Info.class).putExtra("screen", screen)); }
	/**
	 * When the Play Store package is the installer, this opens the store listing for this package;
	 * otherwise it opens updateUrl from config.
	 */
	void openUpdate() {
		boolean play = "com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
		external(play ? "https://play.google.com/store/apps/details?id=" + getPackageName() : config.optString("updateUrl"));
	}
	void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

	/**
	 * checkingLaunch is set only when online, so an offline start is not held for a fetch. The
	 * cached config is reloaded on every resume, and one that fails validation leaves the current
	 * config in place. watchAccess runs at once and poll is posted at once, so every resume starts
	 * a sync.
	 */
	@Override protected void onResume() { super.onResume(); gateRunning = true; checkingLaunch = online();
		foreground = true; banners.foreground(true); signal.animateWhileVisible(true);
		try { String saved = getSharedPreferences("remote", MODE_PRIVATE).getString("config", ""); if (!saved.isEmpty()) {
			JSONObject next = new JSONObject(saved); Hub.validate(next); config = next; policyKnown = true; refresh();
		} } catch (Exception ignored) {}
		watchAccess.run();
		handler.post(poll); }
	/**
	 * Stops the lock loop, the polling, the log animation and the banner and signal foreground
	 * work.
	 */
	@Override protected void onPause() { gateRunning = false; handler.removeCallbacks(watchAccess); foreground = false; log.stop(); handler.removeCallbacks(poll); banners.foreground(false); signal.animateWhileVisible(false); super.onPause(); }

	/**
	 * Request code 1 is handled as a file pick in onActivityResult.
	 */
	void choose() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), 1); }

	/**
	 * Drops playback, any old result and any message before switching the input, and leaves the
	 * duration unknown until the probe returns. The probe's number is compared with selection, so
	 * only the latest pick's duration is applied.
	 */
	void select(Uri uri, String fileName, long size) {
		retryLocally = false; stop(); clearResult(); input = uri; name = fileName; bytes = size; before = -1; msg.setText(""); refresh();
		final int number = ++selection;
		tasks.execute(() -> { final long value = duration(uri, null); runOnUiThread(() -> { if (alive && selection == number) { before = value; refresh(); }}); });
	}

	/**
	 * The source is tried in order: file, then uri, then the bundled asset. It returns
	 * milliseconds, or -1 on any failure, including missing duration metadata, because parsing
	 * null throws. The retriever is released in every case.
	 */
	long duration(Uri uri, File file) {
		MediaMetadataRetriever reader = new MediaMetadataRetriever();
		try {
			if (file != null) reader.setDataSource(file.getPath());
			else if (uri != null) reader.setDataSource(this, uri);
			else try (AssetFileDescriptor sample = getAssets().openFd("pause-demo.wav")) {
				reader.setDataSource(sample.getFileDescriptor(), sample.getStartOffset(), sample.getLength());
			}
			return Long.parseLong(reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception ignored) { return -1; }
		finally { try { reader.release(); } catch (Exception ignored) {} }
	}

	/**
	 * Releases any player and resets all three play buttons to their idle labels.
	 */
	void stop() { if (player != null) { player.release(); player = null; } if (listen != null) listen.setText("▶   Play original"); if (listenResultOriginal != null) listenResultOriginal.setText("▶   Play original"); if (play != null) play.setText("▶   Play clean audio"); }

	/**
	 * Tapping the source that is already playing only stops it. Tapping the other source stops the
	 * current one and starts the new one. Playback begins only when the asynchronous prepare
	 * completes.
	 */
	void play(final boolean cleanRequested) {
		boolean stopSame = player != null && playingResult == cleanRequested; stop(); if (stopSame) return;
		try {
			playingResult = cleanRequested; player = new MediaPlayer();
			if (cleanRequested) player.setDataSource(result.getPath());
			else if (input != null) player.setDataSource(this, input);
			else try (AssetFileDescriptor sample = getAssets().openFd("pause-demo.wav")) {
				player.setDataSource(sample.getFileDescriptor(), sample.getStartOffset(), sample.getLength());
			}
			// Playing the original relabels both original buttons, the one on the edit screen and
			// the one in the report.
			player.setOnPreparedListener(mp -> { mp.start(); (cleanRequested ? play : listen).setText("■   Stop playback"); if (!cleanRequested) listenResultOriginal.setText("■   Stop playback"); });
			player.setOnCompletionListener(mp -> stop()); player.setOnErrorListener((mp, w, e) -> { stop(); toast("Preview unavailable for this audio."); return true; });
			player.prepareAsync();
		} catch (Exception e) { stop(); toast("Could not play this file."); }
	}

	/**
	 * Ignored after destroy or outside a job. Each call cancels the previous animation and moves
	 * the dial from its current value to the new one over 230 ms.
	 */
	void progress(int value, String state) {
		if (!alive || !working) return; log.record(value, state); stage.setText(state); if (anim != null) anim.cancel();
		anim = ValueAnimator.ofFloat(dial.value, value); anim.setDuration(230); anim.addUpdateListener(a -> { dial.value = (float) a.getAnimatedValue(); dial.invalidate(); }); anim.start();
	}

	/**
	 * Deletes the result file, clears the log and returns to the no-result state.
	 */
	void clearResult() { log.reset(); editingResult = false; if (result != null) result.delete(); result = null; after = -1; }

	/**
	 * The test is written as a negation so NaN, which fails every comparison, is rejected along
	 * with values outside 0 to 10. Cloud mode asks for upload consent first; device mode starts
	 * directly.
	 */
	void process() {
		double value;
		try { value = Double.parseDouble(gap.getText().toString()); if (!(value >= 0 && value <= 10)) throw new NumberFormatException(); }
		catch (Exception e) { gap.setError("Enter 0 to 10 seconds"); return; }
		if (usePhone) { startProcessing(value); return; }
		final double chosenGap = value;
		new AlertDialog.Builder(this).setTitle("Send this recording to Offex?")
				.setMessage("Your audio goes to the Offex processor on Hugging Face. Its administrator archive can retain the original and result. A random upload reference, operation and time can appear in the public activity feed.")
				.setNegativeButton("Cancel", null).setNeutralButton("Privacy", (dialog, id) -> info("privacy"))
				.setPositiveButton("Upload and trim", (dialog, id) -> startProcessing(chosenGap)).show();
	}

	/**
	 * A fresh stream is opened for each attempt, so a device fallback after a failed upload reads
	 * the recording from the start.
	 */
	InputStream openAudio() throws IOException {
		InputStream audio = input == null ? getAssets().open("pause-demo.wav") : getContentResolver().openInputStream(input);
		if (audio == null) throw new IOException("Cannot open the selected recording.");
		return audio;
	}

	/**
	 * Socket, host and timeout errors count as unavailable. So does a message carrying an HTTP 5xx
	 * or 429 code, or the early-close phrase. A message with "HTTP response code: 503" matches;
	 * one with 404 does not, so that failure is reported instead of falling back.
	 */
	boolean hfUnavailable(IOException e) {
		if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof SocketTimeoutException) return true;
		String message = e.getMessage();
		return message != null && (message.matches("(?is).*HTTP response code: (5[0-9]{2}|429).*") || message.contains("server closed this job early"));
	}

	/**
	 * applyAccess runs first so the lock check is current, and the job is refused while the lock
	 * is visible. usePhone is captured at this moment, so later mode taps do not affect the job.
	 */
	void startProcessing(final double chosenGap) {
		applyAccess(); if (working || saving || gateRunning && lockScreen.getVisibility() == View.VISIBLE) return;
		final boolean phone = usePhone; jobOnPhone = phone;
		retryLocally = false; lastEngine = ""; stop(); clearResult(); working = true; msg.setText(""); dial.value = 0;
		progress(1, phone ? "Reading recording" : "Uploading"); refresh();
		tasks.execute(() -> {
			File wav = null;
			boolean selectedPhone = phone;
			try {
				// Both engines write into this one temp file, so a fallback reuses it.
				wav = File.createTempFile("offex-", ".wav", getCacheDir());
				Audio.Progress update = (value, state) -> runOnUiThread(() -> progress(value, state));
				if (!selectedPhone) {
					// Only the extension survives into the upload name. "talk.m4a" keeps "m4a",
					// while "memo" and "a.my-ext" both become "audio". The random name is saved
					// under "receipts" before the upload starts.
					int dot = name.lastIndexOf('.');
					String extension = dot < 0 ? "audio" : name.substring(dot + 1);
					extension = extension.matches("[A-Za-z0-9]{1,5}") ? extension : "audio";
					String fileName = "offex-" + UUID.randomUUID() + "." + extension;
					getSharedPreferences("receipts", MODE_PRIVATE).edit().putString("last", fileName).apply();
					// When the HF service is unreachable or overloaded, continue on this device
					try (InputStream audio = openAudio()) { Audio.run(audio, bytes, fileName, chosenGap, wav, update); }
					catch (IOException e) { if (!hfUnavailable(e)) throw e; selectedPhone = true; runOnUiThread(() -> { if (alive) { jobOnPhone = true; log.record(-1, "HF unavailable · using device"); refresh(); toast("HF is unavailable. Continuing on this device."); }}); }
				}
				// If the upload threw an IOException that hfUnavailable accepted, selectedPhone is
				// now true and the device run below repeats the job. Any other IOException goes to
				// the failure handler.
				String engineName = "Processed with Hugging Face";
				if (selectedPhone) {
					try (InputStream audio = openAudio()) {
						boolean gpu = DeviceAudio.run(this, audio, bytes, chosenGap, wav, update);
						// The fallback suffix appears only when the job started in cloud mode and
						// ended on the device.
						engineName = (gpu ? "On device · GPU analysis" : "On device · CPU analysis") + (phone ? "" : " · HF fallback");
					}
				}
				// The clean duration is measured on the worker thread, before the UI update is
				// posted.
				String completedEngine = engineName; File readyWav = wav; long cleanMilliseconds = duration(null, wav);
				runOnUiThread(() -> {
					// The dial snaps to 100 and the result appears 350 ms later. If the activity
					// is destroyed before either step, the finished file is deleted instead of
					// kept.
					if (!alive) { readyWav.delete(); return; } log.record(100, "Clean WAV ready"); stage.setText("Complete"); if (anim != null) anim.cancel(); dial.value = 100; dial.invalidate();
					handler.postDelayed(() -> { if (!alive) { readyWav.delete(); return; } working = false; result = readyWav; after = cleanMilliseconds;
						lastEngine = completedEngine; refresh(); report.setAlpha(0); report.animate().alpha(1).setDuration(250);
						report.announceForAccessibility("Clean audio ready"); }, 350);
				});
			} catch (Exception failure) {
				// The retry offer is made only when the job failed on the cloud path without
				// falling back; refresh then shows the retry button.
				if (wav != null) wav.delete(); boolean canRetry = !selectedPhone;
				runOnUiThread(() -> { if (!alive) return; working = false; retryLocally = canRetry; log.record(-1, "Processing stopped"); String reason = failure.getLocalizedMessage();
					msg.setText("Processing failed. " + (reason == null ? "Try another audio format." : reason)); refresh(); });
			}
		});
	}

	/**
	 * Refused while locked. Request code 2 is handled as a save target, and outputName() is the
	 * suggested file name.
	 */
	void save() {
		applyAccess(); if (gateRunning && lockScreen.getVisibility() == View.VISIBLE) return;
		startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("audio/wav").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, outputName()), 2);
	}

	/**
	 * A cancelled picker or one with no Uri does nothing. For a pick, the display name and size
	 * default to "recording" and -1 when the columns are null or the query throws.
	 */
	@Override protected void onActivityResult(int request, int code, Intent data) {
		super.onActivityResult(request, code, data); if (code != Activity.RESULT_OK || data == null || data.getData() == null) return; Uri target = data.getData();
		if (request == 1) { String pickedName = "recording"; long pickedSize = -1; try (Cursor c = getContentResolver().query(target, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
			if (c != null && c.moveToFirst()) { if (!c.isNull(0)) pickedName = c.getString(0); if (!c.isNull(1)) pickedSize = c.getLong(1); }
		} catch (RuntimeException ignored) {} select(target, pickedName, pickedSize); }
		// saving disables the controls during the copy, and mode "wt" truncates an existing
		// target. If the activity was destroyed meanwhile, the callback deletes the temp result,
		// which onDestroy left in place for the copy.
		if (request == 2 && result != null) { saving = true; refresh(); tasks.execute(() -> {
			String message; try (InputStream read = new FileInputStream(result); OutputStream write = getContentResolver().openOutputStream(target, "wt")) {
				Audio.copy(read, write); message = "Clean audio saved.";
			} catch (Exception failure) { message = "Could not save the file."; }
			String finalMessage = message; runOnUiThread(() -> { saving = false; if (!alive) { clearResult(); return; } toast(finalMessage); refresh(); }); }); }
	}

	/**
	 * A running job is interrupted, while a finished executor just finishes its queued work. The
	 * result is kept while a save is copying it; the save callback deletes it later.
	 */
	@Override protected void onDestroy() { alive = false; log.stop(); banners.close(); handler.removeCallbacks(poll); stop(); if (anim != null) anim.cancel();
		if (working) tasks.shutdownNow(); else tasks.shutdown(); network.shutdown(); if (!saving) clearResult(); super.onDestroy(); }

	/**
	 * Draws progress as a percentage from 0 to 100. There are 60 ticks every 6 degrees, with every
	 * fifth one longer. The arc starts at the top and sweeps value times 3.6 degrees, so 50 sweeps
	 * 180.
	 */
	class Dial extends View { float value; final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); Dial() { super(Studio.this);
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); } @Override protected void onDraw(Canvas c) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = dp(69);
		ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(dp(1)); ink.setColor(0xFF425079);
		for (int i = 0; i < 60; i++) { double a = Math.toRadians(i * 6 - 90); float cs = (float) Math.cos(a), sn = (float) Math.sin(a); float inner = r + dp(8), tip = inner + dp(i % 5 == 0 ? 6 : 2); c.drawLine(cx + cs * inner, cy + sn * inner, cx + cs * tip, cy + sn * tip, ink); }
		ink.setStrokeWidth(dp(6)); ink.setStrokeCap(Paint.Cap.ROUND); ink.setColor(0xFF344062); c.drawCircle(cx, cy, r, ink);
		ink.setColor(0xFF8CE9FF); RectF face = new RectF(cx - r, cy - r, cx + r, cy + r); ink.setShader(new LinearGradient(cx-r, cy-r, cx+r, cy+r, 0xFF85FFDE, 0xFF9F9AFF, Shader.TileMode.CLAMP)); c.drawArc(face, -90, value * 3.6f, false, ink); ink.setShader(null);
		// Places the glowing marker at the end of the arc, using the same angle as the sweep.
		double rad = Math.toRadians(value * 3.6f - 90); float x = cx + (float) Math.cos(rad) * r, y = cy + (float) Math.sin(rad) * r;
		ink.setStyle(Paint.Style.FILL); ink.setColor(0x4460F3DC); c.drawCircle(x, y, dp(8), ink); ink.setColor(0xFFE2FFFB); c.drawCircle(x, y, dp(3), ink);
		ink.setStyle(Paint.Style.FILL); ink.setTextAlign(Paint.Align.CENTER); ink.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
		ink.setTextSize(dp(36)); ink.setColor(white); c.drawText(Math.round(value) + "%", cx, cy + dp(13), ink); }
	}

	/**
	 * The upper bar always spans the full width for the original. The lower bar's width is the
	 * clean share of the original, capped at 1; for example, 19000 of 28550 fills about 0.67 of
	 * the width. Nothing is drawn until both durations are known and the original is positive.
	 */
	class DurationBar extends View { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); DurationBar() { super(Studio.this);
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); } @Override protected void onDraw(Canvas c) {
		if (before <= 0 || after < 0) return; float w = getWidth(), y = dp(9), h = dp(7); p.setColor(0xFFB8C6FF); c.drawRoundRect(0, y, w, y + h, h / 2, h / 2, p);
		p.setColor(green); c.drawRoundRect(0, y + h * 2, w * Math.min(1, (float) after / before), y + h * 3, h / 2, h / 2, p); }
	}
}

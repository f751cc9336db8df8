/*
 * Runs an owner-only screen in two stages: a token sign-in, then a form for remote app settings.
 * Sign-in checks the token and loads the current settings snapshot on a background thread. It then
 * rebuilds the page as the form, filled from the snapshot's JSON. Publishing gathers the fields
 * into one JSON object, checks it, asks for confirmation, and sends it with the token and the
 * snapshot's revision on the same thread. The token is kept only in a field that sign-out and
 * onDestroy reset to empty, and the window is marked secure.
 */
package cyou.offex.control;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Owner extends Surface {
  /**
   * One worker thread runs sign-in and publish in turn, so network work stays off the UI thread
   * and two requests never run at once.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Empty until sign-in succeeds, and set back to empty on sign-out and in onDestroy.
   */
  String token = "";
  Hub.Snapshot snap; TextView status, submit; EditText secret, title, copy, target, code, version, notes, link, publisher, appId, bannerUnit; final EditText[] extraUnits = new EditText[AdSettings.EXTRA_KEYS.length];
  /**
   * sending is true from the start of a publish until it fails, and while it is true the Sign out
   * button does nothing.
   */
  Switch ads, updates, mandatory, internet, google, test; boolean sending;
  /**
   * FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while a token may
   * be on screen; login runs after init and builds the sign-in page.
   */
  @Override public void onCreate(Bundle b) { super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); init(); login(); }
  /**
   * Clears the page and redraws the shared heading, so each rebuild, sign-in or form, replaces
   * whatever page was there.
   */
  void header(){ page.removeAllViews(); page.setFocusableInTouchMode(true); ConsoleUI ui=new ConsoleUI(this); ui.mono(page,"Offex Studio  /  Owner",blue); ui.rule(page,12); LinearLayout row=stack(); add(page,row,16); ui.title(row,"Studio controls",36);} 
  /**
   * Turning off state saving and autofill keeps the typed token out of saved view state and
   * autofill services.
   */
  void login(){header();LinearLayout c=card(page,white);label(c,"Owner sign-in",21,ink,true,0);label(c,"@"+Hub.OWNER+" manages ads and release notices for this app.",15,muted,false,5);secret=field(c,"Hugging Face access token","",300,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);secret.setSaveEnabled(false);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)secret.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);label(c,"Use a fine-grained token with write access to "+Hub.REPO+". It stays in memory until you leave this panel.",14,muted,false,8);submit=btn(c,"Open admin panel",true,()->authenticate());btn(c,"Manage tokens on Hugging Face",false,()->external("https://huggingface.co/settings/tokens"));status=label(page,"",14,muted,false,12);}
  /**
   * The field is emptied before the request, so a failed attempt means typing the token again, and
   * error() re-enables the button. Token and snapshot are stored only after both Hub.login and
   * Hub.load succeed, and only if the activity is still alive.
   */
  void authenticate(){String t=secret.getText().toString().trim();if(t.isEmpty()){secret.setError("Enter your token");return;}secret.setText("");enabled(submit,false);status.setText("Checking account…");io.execute(()->{try{Hub.login(t);Hub.Snapshot s=Hub.load();runOnUiThread(()->{if(isDestroyed()||isFinishing())return;token=t;snap=s;form();});}catch(Exception e){error(e);}});}
  Switch toggle(LinearLayout box,String text,boolean value){Switch sw=new Switch(this);sw.setText(text);sw.setTextColor(ink);sw.setTextSize(19);sw.setChecked(value);add(box,sw,0);return sw;}
  /**
   * Each control starts from the snapshot's JSON, with defaults for absent keys: test ads on,
   * version code 3, otherwise false or empty. The extra ad unit fields start hidden and their
   * button toggles them. The copy button requires pub- followed by 16 digits, e.g.
   * pub-1234567890123456, before putting the AdSettings.seller line on the clipboard.
   */
  void form(){header();label(page,"Signed in as @"+Hub.OWNER,14,muted,false,4);JSONObject d=snap.data;LinearLayout ad=card(page,soft);google=toggle(ad,"Google AdMob banners",d.optBoolean("googleAds"));test=toggle(ad,"Use Google test ads",d.optBoolean("testAds",true));publisher=field(ad,"Publisher ID",d.optString("publisherId"),24,InputType.TYPE_CLASS_TEXT);publisher.setHint("pub-…");appId=field(ad,"Android App ID",d.optString("adsAppId"),50,InputType.TYPE_CLASS_TEXT);appId.setHint("ca-app-pub-…~…");bannerUnit=field(ad,"Banner ad unit ID",d.optString("bannerUnit"),50,InputType.TYPE_CLASS_TEXT);bannerUnit.setHint("ca-app-pub-…/…");LinearLayout extras=stack();add(ad,extras,4);btn(ad,"More ad unit IDs",false,()->show(extras,extras.getVisibility()!=View.VISIBLE));for(int i=0;i<extraUnits.length;i++){extraUnits[i]=field(extras,AdSettings.EXTRA_LABELS[i]+" ad unit ID",d.optString(AdSettings.EXTRA_KEYS[i]),50,InputType.TYPE_CLASS_TEXT);extraUnits[i].setHint("ca-app-pub-…/…");}label(extras,"These IDs are saved for additional placements. This release serves the home banner.",14,muted,false,8);show(extras,false);label(ad,"Installed build App ID: ca-app-pub-3940256099942544~3347511713. Live serving requires a production build with your matching Android App ID.",14,muted,false,8);btn(ad,"Copy app-ads.txt line",false,()->{String id=value(publisher);if(!id.matches("pub-[0-9]{16}")){publisher.setError("Enter the publisher ID first");return;}((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("app-ads.txt",AdSettings.seller(id)));Toast.makeText(this,"Copied. Publish at the developer website root.",Toast.LENGTH_LONG).show();});LinearLayout note=card(page,white);ads=toggle(note,"Home sponsor",d.optBoolean("adEnabled"));label(note,"A labeled sponsor card on the home screen. Hide it any time using this switch.",14,muted,false,6);title=field(note,"Sponsor name",d.optString("adTitle"),64,InputType.TYPE_CLASS_TEXT);copy=field(note,"Ad message",d.optString("adText"),160,InputType.TYPE_CLASS_TEXT);target=field(note,"Sponsor HTTPS link",d.optString("adUrl"),1200,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);LinearLayout gate=card(page,soft);internet=toggle(gate,"Internet required",d.optBoolean("networkRequired"));label(gate,"Locks the editor, including on-device mode, when the phone loses internet.",14,muted,false,6);LinearLayout upd=card(page,white);updates=toggle(upd,"App update notice",d.optBoolean("updateEnabled"));label(upd,"Installed version code: "+getInstalledCode()+". Use a higher code to announce a new release.",14,muted,false,6);mandatory=toggle(upd,"Mandatory update",d.optBoolean("forceUpdate"));label(upd,"Blocks older versions until the published update is installed.",14,muted,false,6);code=field(upd,"Release version code",String.valueOf(d.optInt("versionCode",3)),9,InputType.TYPE_CLASS_NUMBER);version=field(upd,"Version name",d.optString("versionName"),40,InputType.TYPE_CLASS_TEXT);notes=field(upd,"What changed",d.optString("updateText"),240,InputType.TYPE_CLASS_TEXT);link=field(upd,"Release HTTPS link",d.optString("updateUrl"),1200,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);btn(upd,"Upload a release on Hugging Face ↗",false,()->external("https://huggingface.co/datasets/"+Hub.REPO+"/upload/main"));submit=btn(page,"Publish settings",true,()->prepare());status=label(page,"Changes appear when devices refresh while online.",14,muted,false,8);btn(page,"Sign out",false,()->{if(!sending){token="";finish();}});}
  /**
   * Falls back to 3 if the package lookup throws, the same value the form and prepare use when no
   * version code is given.
   */
  int getInstalledCode(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionCode;}catch(Exception e){return 3;}}
  String value(EditText field){return field.getText().toString().trim();}
  /**
   * Builds the full settings object with schema 1, using version code 3 when the field is empty;
   * the 9-character field limit keeps any digit string below int overflow, e.g. 999999999. A
   * non-numeric code, a mandatory update without the update notice, or a Hub.validate failure
   * throws, and the message goes to the status line instead of the confirmation dialog. Only the
   * dialog's Publish button calls publish.
   */
  void prepare(){try{JSONObject out=new JSONObject().put("schema",1).put("adEnabled",ads.isChecked()).put("adTitle",value(title)).put("adText",value(copy)).put("adUrl",value(target)).put("updateEnabled",updates.isChecked()).put("versionCode",value(code).isEmpty()?3:Integer.parseInt(value(code))).put("versionName",value(version)).put("updateText",value(notes)).put("updateUrl",value(link));out.put("googleAds",google.isChecked()).put("testAds",test.isChecked()).put("publisherId",value(publisher)).put("adsAppId",value(appId)).put("bannerUnit",value(bannerUnit));for(int i=0;i<extraUnits.length;i++)out.put(AdSettings.EXTRA_KEYS[i],value(extraUnits[i]));if(mandatory.isChecked()&&!updates.isChecked()){throw new IllegalArgumentException("Enable App update notice before requiring an update.");}out.put("forceUpdate",mandatory.isChecked()).put("networkRequired",internet.isChecked());Hub.validate(out);new AlertDialog.Builder(this).setTitle("Publish to installed apps?").setMessage("Mandatory update: "+mandatory.isChecked()+"\nInternet required: "+internet.isChecked()+"\nGoogle banners: "+(google.isChecked()?(test.isChecked()?"test":"live on matching builds"):"off")+"\nHome sponsor: "+(ads.isChecked()?"on":"off")+"\nUpdate notice: "+(updates.isChecked()?value(version)+" (code "+value(code)+")":"off")).setNegativeButton("Cancel",null).setPositiveButton("Publish",(d,w)->publish(out)).show();}catch(Exception e){status.setText(e.getMessage());}}
  /**
   * Copies the token and the snapshot revision before handing off to the worker thread. On success
   * the published JSON is also saved as config in the private preferences file remote, and the
   * non-cancelable dialog's Done finishes the activity; sending stays true, so Sign out remains
   * ignored.
   */
  void publish(JSONObject out){sending=true;enabled(submit,false);status.setText("Publishing…");String t=token,r=snap.revision;io.execute(()->{try{Hub.publish(t,r,out);runOnUiThread(()->{if(isFinishing()||isDestroyed())return;getSharedPreferences("remote",MODE_PRIVATE).edit().putString("config",out.toString()).apply();new AlertDialog.Builder(this).setTitle("Settings published").setMessage("Apps will pick up your changes on their next online refresh.").setCancelable(false).setPositiveButton("Done",(d,w)->finish()).show();});}catch(Exception e){error(e);}});}
  /**
   * Called from the worker, it switches to the UI thread, resets sending and re-enables the button
   * so the action can be retried, unless the activity is already closing.
   */
  void error(Exception e){runOnUiThread(()->{if(isDestroyed()||isFinishing())return;sending=false;enabled(submit,true);status.setText(e.getLocalizedMessage());});}
  /**
   * shutdown lets a queued task finish but accepts no new ones, and those tasks' UI callbacks
   * check isDestroyed before touching views.
   */
  @Override public void onDestroy(){token="";io.shutdown();super.onDestroy();}
}

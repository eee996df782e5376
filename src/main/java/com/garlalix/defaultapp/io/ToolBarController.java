/*
 * Hosts an HTML toolbar in a PagerWebView pinned to the top or bottom of the screen, with its
 * layout, position and visibility driven by toolbar templates from TemplateManager. The
 * constructor wires the web view's clients and JavaScript bridge, and loadToolbar sizes the view
 * before loading the matching template's markup. Several lookups scan the same ordered template
 * map. Each picks the tablet or smartphone branch of a ToolbarSetting from BaseActivity.IS_TABLET
 * and the current orientation. Events published through the observer callback are forwarded into
 * the page as JavaScript when the toolbar's subscribe table names them.
 */
package com.garlalix.defaultapp.io;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ToolBarController {

  public static final int WEBVIEW_HELPER_SECTION_DIALOG_MSG = 4003;
  public static final int WEBVIEW_HELPER_SHARE_DIALOG_MSG = 5004;
  /**
   * Compared case-insensitively against a setting's display field; only DISPLAY_HIDE is checked,
   * so any other value shows the toolbar.
   */
  public static final String DISPLAY_HIDE = "none";
  public static final String DISPLAY_VISIBLE = "block";
  /**
   * Matched case-insensitively against mPosition and against each template's tablet or smartphone
   * position.
   */
  public static final String TOP = "top";
  public static final String BOTTOM = "bottom";

  public static final String SECTION_URL = "section_url";
  public static final String SHARE_URL = "share_url";
  public static final String FILE = "file:///";

  public interface UrlParamConstatnts {
    public static final String SECTIONS_URL = "/sections/";
    public static final String SEARCH = "/search/";
  }

  private Context mContext;
  private Handler mHandler;
  public PagerWebView webView;
  private JavaScriptInterface mJavaScriptInterface;

  private String mPosition;
  private WebViewHelper mWebViewClient;
  private Animator.AnimatorListener mAnimatorListener;

  /**
   * Set just before a template is loaded; loadToolbar() passes its negation so only the first call
   * loads content and later calls only re-lay the view out.
   */
  public boolean mLoaded;

  public boolean mToolbarVisible = false;

  private static final String EVENT = "event";
  private static final String SUBSCRIBE = "subscribe";
  private static final String JSON = "json";
  private static final String INLINE = "inline";
  private static final String TAG = ToolBarController.class.getSimpleName();
  private static ToolBarController sToolBarController;
  private String mCurrentJS = null;


  /**
   * The WebViewHelper must be built before setWebViewClient, because it is read from
   * mWebViewClient. The position string must not be null, since equalsIgnoreCase is called on it
   * here and in most lookups below.
   */
  public ToolBarController(Context context, PagerWebView webView, Handler handler, String position) {
    mContext = context;
    this.webView = webView;
    mHandler = handler;
    mPosition = position;
    initializeWebviewhelper();
    this.webView.setWebChromeClient(new WebViewChromeHelper(context));
    this.webView.setWebViewClient(mWebViewClient);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setUseWideViewPort(true);

    if(mPosition.equalsIgnoreCase(TOP)) {
      // The tag only names the view; the observer callback logs it.
      this.webView.setTag("topweb");
    } else if (mPosition.equalsIgnoreCase(BOTTOM)) {
      this.webView.setTag("bottomweb");
    }
    mJavaScriptInterface = new JavaScriptInterface(context, mHandler, this.webView);
    // Page scripts reach native code through the name "GarlalixAndroid".
    this.webView.addJavascriptInterface(mJavaScriptInterface, "GarlalixAndroid");
    // Renders the view in a software layer instead of hardware acceleration.
    this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * Replaces the controlled view and registers the publish observer on it. The clients and
   * JavaScript interface attached in the constructor are not reapplied here.
   */
  public void setWebView(PagerWebView webView) {
    this.webView = webView;
    this.webView.setObsever();
    this.webView.setObserverCallback(getObserverCallback());
  }

  private ObserverCallback getObserverCallback() {
    return new ObserverCallback() {

      @Override
      public void handleCallback(Bundle bundle) {
        // For each "event" entry in the bundle's "publish" map whose value is a key in the
        // toolbar's subscribe object, the script name stored there and the map's "json" entry are
        // formatted into R.string.js_publish and run. For example, with publish {event: "a", json:
        // "{}"} and subscribe {"a": "f"}, the script is built from "f" and "{}". Events absent
        // from subscribe are ignored.
        JSONObject jsonObject;
        try {
          Log.d("OBSERVER", " tag : " + (String) webView.getTag());
          ToolbarSetting setting = getToolbarSetting();
          if (setting != null) {
            jsonObject = (JSONObject) setting.jsonObject.get(SUBSCRIBE);
            Map<String, String> map = (Map<String, String>) bundle.get("publish");
            Set<Map.Entry<String, String>> set = map.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
              Map.Entry<String, String> pair = iterator.next();
              String key = pair.getKey();
              String val = pair.getValue();
              if (key.equalsIgnoreCase(EVENT)) {
                if (jsonObject.has(val)) {
                  String s = (String) jsonObject.get(val);
                  String js = mContext.getString(R.string.js_publish, s, map.get(JSON));
                  Log.d(TAG, ": " + js);
                  Utility.executejavaScript(js, webView, (Activity) mContext);

                }
              }
            }
          }
        } catch (JSONException j) {
        }

      }
    };
  }

  public void setJavascriptInterface(JavaScriptInterface javaScriptInterface) {
    mJavaScriptInterface = javaScriptInterface;
  }

  /**
   * Layout is always refreshed, even when nothing is loaded. The template's data string is loaded
   * as the HTML body, with the base URL formed from the resources URL plus the network ID, so
   * relative resources resolve against it.
   */
  public void loadToolbar(boolean force) {
    String path = getToolbarTemplatePath();
    setLayout();
    if (path != null && force) {
      mLoaded = true;
      webView.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, path, "text/html", "UTF-8", null);
    }
  }

  private void setLayout() {
    // A width of -1 is passed through unconverted and equals MATCH_PARENT. A configured width or
    // height is run through Utility.convertPixToDp.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((getWidth() != -1) ? Utility.convertPixToDp(getWidth(), mContext) : -1, Utility.convertPixToDp((getHeight()), mContext));
    if (mPosition.equalsIgnoreCase(BOTTOM)) {
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    webView.setX(getX());
    webView.setLayoutParams(params);
  }

  public void loadToolbar() {
    loadToolbar(!mLoaded);
  }

  /**
   * Starts at 44 and is overwritten by every template whose position for the current device type
   * equals mPosition, so the last match in map order wins. In portrait on a smartphone, a matching
   * template with portrait height "60" yields 60. A missing orientation block keeps the previous
   * value.
   */
  public int getHeight() {
    LinkedHashMap<String, Template> map = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
    int height = 44;
    Set<Map.Entry<String, Template>> set = map.entrySet();
    Iterator<Map.Entry<String, Template>> iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Template> pair = iterator.next();
      Template template = pair.getValue();

      if (template.toolbarSetting != null && BaseActivity.IS_TABLET && mPosition.equalsIgnoreCase(template.toolbarSetting.tablet.position)) {
        height = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? (template.toolbarSetting.tablet.portrait != null ? Integer.valueOf(template.toolbarSetting.tablet.portrait.height) : height) :
                (template.toolbarSetting.tablet.landscape != null ? Integer.valueOf(template.toolbarSetting.tablet.landscape.height) : height);

      } else if (template.toolbarSetting != null && mPosition.equalsIgnoreCase(template.toolbarSetting.smartphone.position)) {
        height = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? (template.toolbarSetting.smartphone.portrait != null ? Integer.valueOf(template.toolbarSetting.smartphone.portrait.height) : height) :
                (template.toolbarSetting.smartphone.landscape != null ? Integer.valueOf(template.toolbarSetting.smartphone.landscape.height) : height);
      }
    }
    return height;
  }

  /**
   * Unlike getHeight, positions are not compared here, so the last template with any setting
   * decides the width. Only portrait orientation assigns, falling back to the landscape block when
   * portrait is absent. In landscape -1 stays, which setLayout treats as full width.
   */
  public int getWidth() {
    LinkedHashMap<String, Template> map = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
    int width = -1;
    Set<Map.Entry<String, Template>> set = map.entrySet();
    Iterator<Map.Entry<String, Template>> iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Template> pair = iterator.next();
      Template template = pair.getValue();

      if (template.toolbarSetting != null && BaseActivity.IS_TABLET) {
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          if (template.toolbarSetting.tablet.portrait != null) {
            width = Integer.valueOf(template.toolbarSetting.tablet.portrait.width);
          } else if (template.toolbarSetting.tablet.landscape != null) {
            width = Integer.valueOf(template.toolbarSetting.tablet.landscape.width);
          }
        }
      } else if (template.toolbarSetting != null && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        if (template.toolbarSetting.smartphone.portrait != null) {
          width = Integer.valueOf(template.toolbarSetting.smartphone.portrait.width);
        } else if (template.toolbarSetting.smartphone.landscape != null) {
          width = Integer.valueOf(template.toolbarSetting.smartphone.landscape.width);
        }
      }
    }

    return width;
  }

  /**
   * Returns the data string of the first template whose position for the device type matches
   * mPosition, or null if none does. It has side effects: every template with a setting, up to and
   * including the match, calls setY. Unless this is the first launch, visibility is reapplied, and
   * a transparent setting clears the background.
   */
  public String getToolbarTemplatePath() {
    LinkedHashMap<String, Template> map = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
    String result = null;
    Set<Map.Entry<String, Template>> set = map.entrySet();
    Iterator<Map.Entry<String, Template>> iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Template> pair = iterator.next();
      Template template = pair.getValue();
      if (template.toolbarSetting == null) {
        continue;
      }
      // Runs before the position check, so a template for the other toolbar can briefly set this
      // view's Y until the matching one overrides it.
      setY(template.toolbarSetting, mPosition);
      if(!GarlalixCruzActivity.mIsFirstLaunch) {
          setVisibility();
      }
      if (BaseActivity.IS_TABLET) {
        if (mPosition.equalsIgnoreCase(template.toolbarSetting.tablet.position)) {
          result = template.data;
          if (template.toolbarSetting.tablet.transparent){
            webView.setBackgroundColor(Color.TRANSPARENT);
          }

          break;
        }
      } else {
        if (mPosition.equalsIgnoreCase(template.toolbarSetting.smartphone.position)) {
          result = template.data;
          if (template.toolbarSetting.smartphone.transparent){
            webView.setBackgroundColor(Color.TRANSPARENT);
          }
          break;
        }
      }
    }
    return (result != null) ? result : null;
  }

  /**
   * Picks the first template in insertion order whose position matches; templates without a
   * setting are skipped, and null means this toolbar has no template.
   */
  public ToolbarSetting getToolbarSetting() {
    ToolbarSetting result = null;
    LinkedHashMap<String, Template> map = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
    Set<Map.Entry<String, Template>> set = map.entrySet();
    Iterator<Map.Entry<String, Template>> iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Template> pair = iterator.next();
      Template template = pair.getValue();
      if (template.toolbarSetting == null) {
        continue;
      }
      if (BaseActivity.IS_TABLET) {
        if (mPosition.equalsIgnoreCase(template.toolbarSetting.tablet.position)) {
          result = template.toolbarSetting;
          break;
        }
      } else {

        if (mPosition.equalsIgnoreCase(template.toolbarSetting.smartphone.position)) {
          result = template.toolbarSetting;
          break;
        }
      }
    }
    return result;
  }

  public void initializeWebviewhelper() {
    mWebViewClient = new WebViewHelper((Activity) mContext, this.mHandler) {

      @Override
      public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
      }


      @Override
      public void onLoadResource(WebView view, String url) {
        // Resources whose URL starts with the user's externalIFrameLink are passed to
        // handleExternalLinks rather than the default handling; with no settings or an empty link
        // everything takes the default path.
        UserSettingManager userSettingManager = UserSettingManager.getInstance((Activity) view.getContext());
        UserSettings userSettings = userSettingManager.getUserSettings();

        if (userSettings != null && !TextUtils.isEmpty(userSettings.externalIFrameLink) && url.startsWith(userSettings.externalIFrameLink)) {
          super.handleExternalLinks(url);
        } else {
          super.onLoadResource(view, url);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "url : " + url);
        view.getSettings().setUseWideViewPort(true);
        // Every navigation from the toolbar sets the dialog flag. A URL containing the stored home
        // page URL also marks the home navigation and clears both mergers' previous JSON ids.
        GarlalixCruzActivity.mShouldDisplayDialog = true;
        if (PreferencesManager.instance(mContext).getHomePageUrl() != null && url.contains(PreferencesManager.instance(mContext).getHomePageUrl())) {
          GarlalixCruzActivity.mHomeUrlFromToolbar = true;
          ArticlesHTMLJSONMerger.sPreviousJsonId = null;
          ArticleHTMLJSONMerger.sPreviousJsonId = null;
        }
        return super.shouldOverrideUrlLoading(view, url, mHandler);
      }

      @Override
      public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Log.d(TAG, "Finished");
      }

    };
  }

  class ChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      Log.d(TAG, ": " + message);

      return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
      Log.d(TAG, ": " + message);

      return super.onJsPrompt(view, url, message, defaultValue, result);
    }
  }

  public void setJSConText(String context) {
  }

  public void bringToFront() {
    this.webView.bringToFront();
  }

  /**
   * The match is made on the tablet position whatever the device type, and only the first matching
   * template is replaced. A top toolbar is re-laid out only when the download manager reports it
   * available, which requires mContext to be a GarlalixCruzActivity. A bottom toolbar is always
   * repositioned and re-laid out, but its visibility is left as it was.
   */
  public void upadateRegSetting(ToolbarSetting setting, String pos) {

    //Update Hashmap of Templates
    LinkedHashMap<String, Template> map = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
    Set<Map.Entry<String, Template>> set = map.entrySet();
    Iterator<Map.Entry<String, Template>> iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Template> pair = iterator.next();
      Template template = pair.getValue();
      if (template.toolbarSetting == null) {
        continue;
      }
      if (pos.equalsIgnoreCase(template.toolbarSetting.tablet.position)) {
        template.toolbarSetting = setting;
        if (pos.equalsIgnoreCase(TOP)) {
          if (((GarlalixCruzActivity) mContext).mDownloadManager.mIsTopToolbarAvailable) {
            setY(setting, pos);
            setLayout();
            setVisibility();
          }
        } else if (pos.equalsIgnoreCase(BOTTOM)) {
          setY(setting, pos);
          setLayout();
        }
        break;

      }
    }
  }

  /**
   * The y value is parsed from the portrait or landscape block for the device type. A missing
   * block or a non-numeric string throws.
   */
  private void setY(ToolbarSetting setting, String pos) {
    int y = 0;
    if (BaseActivity.IS_TABLET) {
      y = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? Integer.parseInt(setting.tablet.portrait.y) : Integer.parseInt(setting.tablet.landscape.y);

    } else {
      y = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? Integer.parseInt(setting.smartphone.portrait.y) : Integer.parseInt(setting.smartphone.landscape.y);
    }
    if (pos.equalsIgnoreCase(TOP)) {
      // A top toolbar uses y directly as its distance from the top edge.
      webView.setY(y);
    } else if (y != 0) {
      // Bottom toolbars are offset y pixels up from the bottom of the screen
      DisplayMetrics displayMetrics = new DisplayMetrics();
      ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      // With heightPixels 1920, a toolbar height of 44 and y 10, the view is placed at 1866. When
      // y is 0, setY is not called and the view keeps its current Y.
      webView.setY(displayMetrics.heightPixels - getHeight() - y);
    }
  }

  /**
   * With no matching setting nothing changes. A hidden toolbar becomes INVISIBLE, keeping its
   * layout space, while a visible one is also raised above its siblings.
   */
  public void setVisibility() {
    ToolbarSetting setting = getToolbarSetting();
    if (setting != null) {
      boolean isInvisible = BaseActivity.IS_TABLET ? setting.tablet.display.equalsIgnoreCase(DISPLAY_HIDE) : setting.smartphone.display.equalsIgnoreCase(DISPLAY_HIDE);
      if (isInvisible) {
        webView.setVisibility(View.INVISIBLE);
      } else {
        webView.setVisibility(View.VISIBLE);
        bringToFront();
      }
    }
  }

  public void loadurl(String info) {
    String js = "";
    // Strings of two characters or fewer, such as "{}", are skipped, so no script runs for them.
    // Longer strings are formatted into R.string.js_set_context and executed in the toolbar page.
    if (info.length() > 2) {
      js = mContext.getString(R.string.js_set_context, info);
      Log.d("getContext", "loadurl via js : " + js);
      Utility.executejavaScript(js, webView, (Activity) mContext);
    }
  }

  /**
   * Follows the same selection as getWidth: positions are ignored, the last template with a
   * setting wins, and only portrait assigns. The result defaults to 0 and is returned as a float
   * for View.setX.
   */
  public float getX() {
    LinkedHashMap<String, Template> map = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
    int x = 0;
    Set<Map.Entry<String, Template>> set = map.entrySet();
    Iterator<Map.Entry<String, Template>> iterator = set.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Template> pair = iterator.next();
      Template template = pair.getValue();

      if (template.toolbarSetting != null && BaseActivity.IS_TABLET) {
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
          if(template.toolbarSetting.tablet.portrait != null){
            x = Integer.valueOf(template.toolbarSetting.tablet.portrait.x);
          } else if (template.toolbarSetting.tablet.landscape != null){
            x = Integer.valueOf(template.toolbarSetting.tablet.landscape.x);
          }
        }
      } else if (template.toolbarSetting != null && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        if(template.toolbarSetting.smartphone.portrait != null){
          x = Integer.valueOf(template.toolbarSetting.smartphone.portrait.x);
        } else if (template.toolbarSetting.smartphone.landscape != null){
          x = Integer.valueOf(template.toolbarSetting.smartphone.landscape.x);
        }
      }
    }
    return x;
  }

}

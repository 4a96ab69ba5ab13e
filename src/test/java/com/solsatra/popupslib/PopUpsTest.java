/*
 * Robolectric tests that drive the popup web view component inside a real MainActivity, firing
 * WebViewClient callbacks by hand to stand in for page loads, failing links, load errors and
 * renderer crashes. A shadow replaces the bridge's three native report methods so that every
 * report lands in one shared list, which is cleared before each test. Each test gets the component
 * from the bridge after the activity is set up, shows a page at given bounds and then checks the
 * view tree, visibility, view state and reports.
 */
package com.solsatra.popupslib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftANOG.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PopUpsTest.ShadowEngine.class)
public class PopUpsTest
{
  // Records the reports that reach the native engine.
  @Implements(value = PopUpsBridgeClass.class, isInAndroidSdk = false)
  public static class ShadowEngine
  {
    /**
     * Static, so it outlives each test; startTheGame clears it. Entries read "kind value", which
     * lets tests compare plain strings.
     */
    static final List<String> reports = new ArrayList<>();

    @Implementation
    protected static void OnErrorMessage(int error)
    {
      reports.add("error " + error);
    }

    @Implementation
    protected static void OnAssetTracking(String url)
    {
      reports.add("asset " + url);
    }

    @Implementation
    protected static void OnJavaScriptEvaluation(String result, long callbackId)
    {
      reports.add("js " + result + " " + callbackId);
    }
  }

  private static final String URL = "http://localhost/offer.html";
  private RelativeLayout gameView;
  private PopUpsViewComponent popup;

  @Before
  public void startTheGame()
  {
    ShadowEngine.reports.clear();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The popup's container is added as a child of this content view, so child counts here show
    // whether a container was added or reused.
    gameView = (RelativeLayout) shadowOf(activity).getContentView();
    popup = PopUpsBridgeClass.GetViewComponent();
  }

  private RelativeLayout container()
  {
    // The popup container is taken to be the last child added, and its first child is the WebView.
    return (RelativeLayout) gameView.getChildAt(gameView.getChildCount() - 1);
  }

  private WebView webView()
  {
    return (WebView) container().getChildAt(0);
  }

  private WebViewClient page()
  {
    return shadowOf(webView()).getWebViewClient();
  }

  private void showLoadedPage()
  {
    // The page stays GONE after ShowComponent; only started followed by finished makes it VISIBLE.
    popup.SetBounds(100, 50, 400, 300);
    assertEquals(PopUpsManager.PopUpsError.E_SUCCESSFUL, popup.ShowComponent(true, URL));
    page().onPageStarted(webView(), URL, null);
    page().onPageFinished(webView(), URL);
  }

  @Test
  public void showsAPageOverTheGame()
  {
    popup.SetBounds(100, 50, 400, 300);
    assertEquals(PopUpsManager.PopUpsError.E_SUCCESSFUL, popup.ShowComponent(true, URL));
    assertEquals(1, gameView.getChildCount());
    // Left and top become the container's padding, while width and height become the WebView's
    // layout size.
    assertEquals(100, container().getPaddingLeft());
    assertEquals(50, container().getPaddingTop());
    assertEquals(400, webView().getLayoutParams().width);
    assertEquals(300, webView().getLayoutParams().height);
    assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
    assertEquals(View.GONE, webView().getVisibility());

    page().onPageStarted(webView(), URL, null);
    page().onPageFinished(webView(), URL);
    assertEquals(View.VISIBLE, webView().getVisibility());
    assertEquals(PopUpsManager.ViewState.E_VS_VISIBLE.getValue(), popup.GetViewState());

    // Resizing a shown page reuses the container: the count stays 1 and only padding and size
    // change.
    popup.SetBounds(10, 20, 200, 100);
    assertEquals(1, gameView.getChildCount());
    assertEquals(10, container().getPaddingLeft());
    assertEquals(20, container().getPaddingTop());
    assertEquals(200, webView().getLayoutParams().width);
    assertEquals(100, webView().getLayoutParams().height);
  }

  @Test
  public void hidingLeavesAFreshHiddenView()
  {
    showLoadedPage();
    WebView shown = webView();
    popup.hideComponent();
    assertEquals(1, gameView.getChildCount());
    // Hiding puts a new, hidden WebView in place of the shown one instead of only hiding it.
    assertNotSame(shown, webView());
    assertEquals(View.GONE, webView().getVisibility());
    assertEquals(PopUpsManager.ViewState.E_VS_INVISIBLE.getValue(), popup.GetViewState());

    popup.ReleaseWebView();
    assertEquals(0, gameView.getChildCount());
    // Once the view is released, showing fails with E_UNDEFINED and adds nothing.
    assertEquals(PopUpsManager.PopUpsError.E_UNDEFINED, popup.ShowComponent(false, ""));
  }

  @Test
  public void thePageReportsLinksErrorsAndCrashes()
  {
    showLoadedPage();
    // Returning true means the link is handled by the component: the page hides and the link goes
    // to the engine as an asset report.
    assertTrue(page().shouldOverrideUrlLoading(webView(), "http://localhost/store"));
    assertEquals(View.GONE, webView().getVisibility());
    assertEquals(List.of("asset http://localhost/store"), ShadowEngine.reports);

    // The list is not cleared here, so the error report sits at index 1 after the first link
    // report.
    showLoadedPage();
    page().onReceivedError(webView(), -2, "host lookup", URL);
    assertEquals(View.GONE, webView().getVisibility());
    assertEquals("error " + PopUpsManager.PopUpsError.E_UNDEFINED.getValue(), ShadowEngine.reports.get(1));

    // A renderer crash is reported through the asset channel as "Crash:", the third entry.
    page().onRenderProcessGone(webView(), null);
    assertEquals("asset Crash:", ShadowEngine.reports.get(2));

    // a page that fails before it is seen stays hidden when its load ends
    popup.ShowComponent(true, URL);
    page().onPageStarted(webView(), URL, null);
    page().onReceivedError(webView(), -2, "host lookup", URL);
    page().onPageFinished(webView(), URL);
    assertEquals(View.GONE, webView().getVisibility());
  }

  @Test
  @Config(qualifiers = "fr")
  public void theEngineScriptsThePage()
  {
    showLoadedPage();
    popup.runScript("start()");
    assertEquals("javascript:start()", shadowOf(webView()).getLastLoadedUrl());
    popup.SendControllerEvent(3, 0.5);
    assertEquals("javascript:onControllerEvent(3, 0.500000)", shadowOf(webView()).getLastLoadedUrl());
    // Exit is refused here, and the request is passed to the page as a redir script instead.
    assertFalse(popup.RequestExit());
    assertEquals("javascript:redir('exit:');", shadowOf(webView()).getLastLoadedUrl());

    popup.EvaluateScript("score()", 7);
    // EvaluateScript posts its work to the main looper, so the looper must idle before the script
    // reaches the WebView.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("javascript:score()", shadowOf(webView()).getLastEvaluatedJavascript());
    // Firing the callback with 42 sends the result to the engine together with callback id 7.
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
    assertEquals(List.of("js 42 7"), ShadowEngine.reports);

    popup.SetBackground(255, 10, 20, 30);
    assertEquals(Color.argb(255, 10, 20, 30), shadowOf(webView()).getBackgroundColor());

    // a script still waiting when the view is released is dropped
    popup.EvaluateScript("level()", 8);
    // Release runs before the posted evaluation; after idling, no report for id 8 appears.
    popup.ReleaseWebView();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("js 42 7"), ShadowEngine.reports);
  }
}

/*
 * Manages one pop-up WebView placed inside a full-size RelativeLayout container, which is added to
 * the manager's parent layout and offset and sized by the last bounds given to SetBounds.
 * ShowComponent tears down and rebuilds the view and its container, loads the URL, and posts a
 * UI-thread step that sets visibility. The PageClient callbacks feed page start, finish, error and
 * navigation events into the shared flags (shown, controlVisible, pageStarted, pageFinished) and
 * report them through PopUpsBridgeClass. Any navigation the page requests hides the pop-up and is
 * reported for asset tracking instead of being loaded. SetBounds must be called before the first
 * ShowComponent, because createContainer and createLayoutParams read bounds.
 */
package com.solsatra.popupslib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Locale;

import com.solsatra.android.GAND.GloftANOG.GLUtils.TopLayer;

public class PopUpsViewComponent
{
	private static final String SOURCE_FILE = "D:/Projects/AN2_CARRIER_BUILD/trident/sources/libs/PopUpsLib/src/PopUpsLib/os/android/PopUpsViewComponent.java";

	/**
	 * Replaced by every ShowComponent call and null after ReleaseWebView; runScript and
	 * EvaluateScript check for null before using it.
	 */
	private WebView  webView;
    private PageClient pageClient;
	private RelativeLayout container;
	/**
	 * Last value passed to ShowComponent; onPageLoadFinished reads it to pick the visibility once
	 * the page is ready, and GetViewState and RequestExit depend on it.
	 */
	private boolean shown = false;
	/**
	 * True when visibility was last set to VISIBLE by onPageLoadFinished or ShowComponent's
	 * runnable; onLoadError calls hideComponent only when it is set.
	 */
	private boolean controlVisible = false;
    private boolean pageStarted = false;
    /**
     * Cleared by createWebView and onLoadError, set by onPageLoadFinished; ShowComponent's
     * runnable applies the requested visibility only while it is set.
     */
    private boolean pageFinished = false;
    private boolean loadComplete = false;
    private boolean visibilityApplied = false;
	private PopUpsManager manager;
	/**
	 * Kept from createWebView so that SetBounds can resize the same params object when it
	 * reattaches the view.
	 */
	RelativeLayout.LayoutParams layoutParams;
	
	public PopUpsViewComponent (PopUpsManager manager)
	{
		this.manager = manager;
	}
	
	/**
	 * The padding moves the container's content, so the top-left-aligned view lands at
	 * (paddingLeft, paddingTop); for example (100, 50, 640, 360) gives a 640x360 view 100 px in
	 * from the left and 50 px down.
	 */
	private class Bounds
	{
	    public Bounds(int paddingLeft, int paddingTop, int width, int height)
        {
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.width = width;
            this.height = height;
        }

        public int paddingLeft; public int paddingTop; public int width; public int height;
	};

	/**
	 * Null until SetBounds is first called.
	 */
	private Bounds bounds;

	/**
	 * Must run after pageClient is created, because it installs that client; JavaScript is enabled
	 * so that runScript and EvaluateScript can run scripts in the page.
	 */
	private void configureWebView(WebView webView)
	{
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);

		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setWebViewClient(pageClient);
		webView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        // Page console output goes to the bridge log at level 1; returning true
                        // marks the message as handled.
                        PopUpsBridgeClass.Log(1, cm.message() + " -- From line "
                                + cm.lineNumber(), SOURCE_FILE, 245);
                        return true;
                    }

                });
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Starts hidden; it only becomes visible in onPageLoadFinished or ShowComponent's UI
		// runnable, and only when shown is set.
		webView.setVisibility(View.GONE);


		// Only API levels from Honeycomb up to, but not including, Lollipop get a software layer:
		// API 19 does, API 21 keeps the default.
		final boolean bigEnough = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		if (bigEnough & Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Use software rendering
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}



    /**
     * Each callback passes this client to the component's methods, so they can update hasError and
     * loaded for the current navigation.
     */
    private class PageClient extends WebViewClient
    {
        public boolean hasError = false;
        public boolean loaded = false;


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading the URL itself; onUrlLoading hides the
            // pop-up and reports the URL instead.
            return onUrlLoading(this, view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            super.onRenderProcessGone(view, detail);
            // A lost render process is handled like a navigation to the string Crash:, which hides
            // the component and reports that string; returning true tells the WebView the app has
            // handled the loss.
            onUrlLoading(this, view, "Crash:");
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            onPageLoadStarted(this, view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            onPageLoadFinished(this, view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Marks the navigation as failed, so onPageLoadFinished ignores the finish that
            // follows it.
            onLoadError(this, view, errorCode, description, failingUrl);
        }
    };


    String url = "";

    /**
     * Clearing pageFinished makes a pending ShowComponent runnable keep the view GONE; the error
     * goes to the bridge as E_UNDEFINED.
     */
    private void onLoadError(PageClient pageClient, WebView view, int errorCode, String description, String failingUrl) {
        pageClient.hasError = true;
        pageFinished = false;
        visibilityApplied = false;
        loadComplete = true;
        PopUpsBridgeClass.Log(3, "failed loading url" +  failingUrl, SOURCE_FILE, 328);
        PopUpsBridgeClass.OnErrorMessage(PopUpsManager.PopUpsError.E_UNDEFINED.getValue());
        // hideComponent rebuilds the view through ShowComponent(false, ...), so it runs only when
        // the pop-up was actually visible.
        if (controlVisible)
        {
            hideComponent();
        }
    }

    private void onPageLoadStarted(PageClient pageClient, WebView view, String url, Bitmap favicon)
    {
        PopUpsBridgeClass.Log(1, "navigating to " +  url, SOURCE_FILE, 362);
        pageClient.hasError = false;
        pageClient.loaded = false;
        pageStarted = true;
    }

    /**
     * Every navigation the page requests hides the pop-up, and its URL is sent to OnAssetTracking.
     */
    private boolean onUrlLoading(PageClient pageClient, WebView view, String url){
        hideComponent();
        PopUpsBridgeClass.OnAssetTracking(url);
        return true;
    }

    private void onPageLoadFinished(PageClient pageClient, WebView view, String url)
    {

        // onPageLoadStarted clears loaded and hasError for each new navigation, so this guard only
        // skips a finish that arrives while loaded is still set or after the page failed to load.
        if (pageClient.loaded || pageClient.hasError)
        {
            return;
        }
        PopUpsBridgeClass.OnViewState(PopUpsManager.ViewState.E_VS_VISIBLE.getValue());

        PopUpsBridgeClass.Log(1, "Page finished loading " +  url, SOURCE_FILE, 340);

        int controlVisibility = view.getVisibility();
        //if we are showing
        int visibility = View.GONE;
        // shown holds the latest ShowComponent request, so a show issued while the page was still
        // loading takes effect here.
        if(false == shown)
        {
            PopUpsBridgeClass.Log(2, "Control not visible", SOURCE_FILE, 345);
            //if show is false, it means we need to hide
            visibility = View.GONE;

            controlVisible = false;
        }
        else
        {
            PopUpsBridgeClass.Log(1, "Control visible", SOURCE_FILE, 349);

            //showComponent told us to show, so we are visible
            visibility = View.VISIBLE;

            controlVisible = true;
        }
        // Once this is set, later ShowComponent runnables change visibility directly instead of
        // forcing GONE.
        pageFinished = true;

        PopUpsBridgeClass.Log(1, "Setting visibility " + visibility + " expected " + View.VISIBLE, SOURCE_FILE, 355);
        view.setVisibility(visibility);
        visibilityApplied  = true;
        loadComplete = true;
    }

	/**
	 * When no view exists the layout is left alone; pageClient is dropped in either case, so
	 * createWebView builds a new one.
	 */
	private void destroyWebView()
	{
		if (webView != null)
		{
			webView.setVisibility(View.GONE);
			manager.getParentLayout().removeView(container);
			container = null;
			webView.destroy();
			webView = null;
		}
        if (pageClient != null)
        {
            pageClient = null;
        }

	}


	/**
	 * For example, bounds width 640 and height 360 give a 640x360 view pinned to the container's
	 * top-left corner, inside its padding.
	 */
	private RelativeLayout.LayoutParams createLayoutParams()
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width, bounds.height);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return layoutParams;
	}

	/**
	 * Order matters: the container must exist before the view is added to it, and pageClient must
	 * exist before configureWebView installs it.
	 */
	private void createWebView()
	{
		createContainer();

        // The new view's page has not finished loading yet.
        pageFinished = false;
        pageClient = new PageClient();
        webView = new WebView(manager.getActivity());
        configureWebView(webView);
        layoutParams = createLayoutParams();
		container.addView(webView, layoutParams);
		TopLayer.Present(container);
		webView.bringToFront();

		PopUpsBridgeClass.Log(1, "Creating web view", SOURCE_FILE, 169);

	}

	private void createContainer()
	{
		container = new RelativeLayout(manager.getActivity());
        // setPaddingRelative treats paddingLeft as the start edge, which becomes the right edge in
        // right-to-left layouts.
        container.setPaddingRelative(bounds.paddingLeft, bounds.paddingTop, 0, 0);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		manager.getParentLayout().addView(container, layoutParams);
	}

	/**
	 * Checks in order: a live view with shown set gives VISIBLE; otherwise INVISIBLE if a hidden,
	 * loaded view exists, if any page has started, or if no page has finished; otherwise
	 * UNDEFINED. For example, after ReleaseWebView, once a page has started, the result is
	 * INVISIBLE.
	 */
	public int GetViewState()
	{
		PopUpsManager.ViewState eVS = PopUpsManager.ViewState.E_VS_UNDEFINED;
		if (null != webView && shown)
		{
			eVS = PopUpsManager.ViewState.E_VS_VISIBLE;
		}
		else if ((null != webView && false == controlVisible && pageFinished) || pageStarted || !pageFinished)
		{
			eVS = PopUpsManager.ViewState.E_VS_INVISIBLE;
		}

		return eVS.getValue();
	}

	/**
	 * Views are destroyed and created on the calling thread, and only the visibility step is
	 * posted to the UI thread. Only a show that loads its URL returns E_SUCCESSFUL; a hide returns
	 * E_UNDEFINED.
	 */
	public PopUpsManager.PopUpsError ShowComponent(final boolean show, final String url)
	{
		shown = show;
		PopUpsManager.PopUpsError eError = PopUpsManager.PopUpsError.E_UNDEFINED;

		PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() start", SOURCE_FILE, 182);
		
		// Hiding when no view exists only records shown as false.
		if (false == show && null == webView)
		{
			PopUpsBridgeClass.Log(2, "PopUpsViewComponent.ShowComponent() error: (false == bShow && null == webView) is true", SOURCE_FILE, 186);
			return eError;
		}
		if (show)
		{
		
			PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() creating view", SOURCE_FILE, 193);

			// Each show rebuilds the view, so the new page starts with pageFinished false and
			// stays GONE until onPageLoadFinished sees shown.
			destroyWebView();
			createWebView();

			if (null != webView)
			{
				PopUpsBridgeClass.Log(1, "PopUpsViewComponent.ShowComponent() loading file", SOURCE_FILE, 197);

				if (manager != null)
				{
					webView.loadUrl(url);
					eError = PopUpsManager.PopUpsError.E_SUCCESSFUL;
				}
			}
			else
			{
				eError = PopUpsManager.PopUpsError.E_FAILED_TO_CREATE_WEBVIEW;
			}
		}
		
		int visibility = webView.getVisibility();

        // A hide also rebuilds a blank view and container, which stay attached and GONE.
        if(false == show)
        {
            destroyWebView();
            createWebView();
        }
    	manager.getActivity().runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {
				final String sentString;
				final int sentLine;
				// pageFinished is read when the runnable runs, not when it is posted.
				if (pageFinished)
				{

					if (true == show)
					{
						sentString = "PopUpsViewComponent.ShowComponent() runOnUiThread: show: true";
						sentLine = 218;
					}
					else
					{
						sentString = "PopUpsViewComponent.ShowComponent() runOnUiThread: show: false";
						sentLine = 220;
					}

					PopUpsBridgeClass.Log(1, sentString, SOURCE_FILE, sentLine);

					webView.setVisibility(show ? View.VISIBLE : View.GONE);
					controlVisible = show;
				}
				else //still loading: keep hidden, onPageLoadFinished applies the visibility
				{
					PopUpsBridgeClass.Log(1, "setting visibility ", SOURCE_FILE, 225);

					webView.setVisibility(View.GONE);
					controlVisible = false;
				}

    		}
    	});
		return eError;
	}

	/**
	 * Goes through runScript, so it is posted to the UI thread and dropped if no view exists by
	 * then.
	 */
	public void SendControllerEvent(int event, double value)
	{
		// Example: event 3 and value 0.5 give onControllerEvent(3, 0.500000), whatever the device's locale.
		runScript(String.format(Locale.US, "onControllerEvent(%d, %f)", event, value));
	}

	/**
	 * Bounds are stored at once for the next createWebView; the runnable rebuilds only when a
	 * container exists, moving the current view into a new padded container.
	 */
	public void	SetBounds(final int paddingLeft, final int paddingTop, final int width, final int height)
	{
        bounds = new Bounds(paddingLeft, paddingTop, width, height);
		
		manager.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() { //recreate and present the container with the new bounds
				if (null != container)
				{
					manager.getParentLayout().removeView(container);
					container.removeView(webView);
					container = null;
					container = new RelativeLayout(manager.getActivity());

					container.setPadding(bounds.paddingLeft, bounds.paddingTop, 0, 0);

					RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

					manager.getParentLayout().addView(container, containerLayoutParams);

					// This is the params object from createWebView, so the new size applies to the
					// params the view was first added with.
					layoutParams.width = bounds.width;
					layoutParams.height = bounds.height;


					container.addView(webView, layoutParams);
					webView.bringToFront();
				}
			}
		});

	}

	/**
	 * A javascript: URL runs the script in the current page and returns no result; EvaluateScript
	 * is the variant that reports one.
	 */
	public void	runScript(final String javascript)
	{
		final String javascriptSentString = "javascript:" + javascript;
		manager.getActivity().runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				if (webView != null)
					webView.loadUrl(javascriptSentString);
			}
		});
	}

	/**
	 * Unlike runScript, this checks webView on the calling thread and again when the posted
	 * runnable runs.
	 */
	public void EvaluateScript(final String javascript, final long callbackId)
	{
		PopUpsBridgeClass.Log(1, "Calling Javascript: " + javascript, SOURCE_FILE, 104);

        if (null == webView)
        {
            return;
        }

		final String javascriptSentString = "javascript:" + javascript;

		// note: no runOnUiThread
		webView.post(new Runnable() {
            @Override
            public void run() {
                // The result arrives as a JSON-encoded string and is paired with its request by
                // callbackId.
                // A view released in the meantime turns the script into a no-op, as in runScript.
                if (webView != null)
                webView.evaluateJavascript(javascriptSentString, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String result) {
                    	handleResult(result);
					}

					private void handleResult(String resultString) {
                         PopUpsBridgeClass.OnJavaScriptEvaluation(resultString, callbackId);
                	}
                });

            }
        });


	}

	/**
	 * Same teardown as destroyWebView, but it also detaches the view from its container;
	 * afterwards runScript and EvaluateScript do nothing until ShowComponent creates a new view.
	 */
	public void ReleaseWebView()
	{
        if (null != webView)
        {
            webView.setVisibility(View.GONE);

            manager.getParentLayout().removeView(container);
            container.removeView(webView);

            webView.destroy();
            webView = null;
            container = null;
        }
        if (pageClient != null)
        {
            pageClient = null;
        }

	}

	/**
	 * Requires a live view; for example, (128, 0, 0, 0) gives half-transparent black.
	 */
	public void	SetBackground(int alpha, int red, int green, int blue)
	{
		webView.setBackgroundColor(Color.argb(alpha, red, green, blue));
	}
	
	/**
	 * Always returns false; the exit script is sent only when a view exists and shown is set.
	 */
	public Boolean RequestExit()
	{
		if (webView != null && shown)
		{
			runScript("redir('exit:');");
		}
		return false;
	}
	
	/**
	 * Calls ShowComponent(false, ...), which rebuilds a hidden blank view, then makes the new
	 * container non-clickable and reports INVISIBLE to the bridge.
	 */
	public void hideComponent()
	{
		ShowComponent(false, "");
		// An exception is logged at level 3 instead of being thrown, so the INVISIBLE report below
		// is still sent.
		try {
			if (container != null) {
				container.setClickable(false);
			}

		} catch (Exception e) {
            PopUpsBridgeClass.Log(3, "HideComponent error: "+e.getMessage(), SOURCE_FILE, 310);
		}

        PopUpsBridgeClass.OnViewState(PopUpsManager.ViewState.E_VS_INVISIBLE.getValue());
	}
}

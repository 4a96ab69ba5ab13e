/*
 * Robolectric tests of game start-up. They check that MainActivity sets a game view, publishes
 * itself to the static holders and to AndroidLayerUtils, and that the popups bridge adds its view
 * to that game view. They also check how FrameworkApplication.getContext behaves when its stored
 * context is cleared and then restored, and that an alert requested from another thread is shown
 * and dismissed by its button.
 */
package com.solsatra.android.GAND.GloftANOG;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.solsatra.popupslib.PopUpsBridgeClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shadow replaces AndroidLayerUtils.SetActivity for every test here, so the call is recorded
 * instead of run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.ShadowEngine.class)
public class AppStartTest
{
  // Records what reaches the native engine.
  @Implements(value = AndroidLayerUtils.class, isInAndroidSdk = false)
  public static class ShadowEngine
  {
    static Activity activity;

    @Implementation
    protected static void SetActivity(Activity gameActivity)
    {
      activity = gameActivity;
    }
  }

  @Test
  public void theGameStartsWithItsPlugins()
  {
    // setupActivity runs create, start and resume, so the plugins have been initialized and
    // started.
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    assertTrue(RuntimeEnvironment.getApplication() instanceof FrameworkApplication);
    RelativeLayout gameView = (RelativeLayout) shadowOf(activity).getContentView();
    assertSame(activity, MainActivity.getActivityContext());
    // Shows that plugin initialization passed the game activity on to
    // AndroidLayerUtils.SetActivity.
    assertSame(activity, ShadowEngine.activity);
    // the popups bridge puts its popup on the game view
    PopUpsBridgeClass.GetViewComponent().SetBounds(0, 0, 10, 10);
    PopUpsBridgeClass.GetViewComponent().ShowComponent(true, "about:blank");
    // The popup's view is the only child added to the RelativeLayout that MainActivity set as
    // content.
    assertEquals(1, gameView.getChildCount());
  }

  @Test
  public void applicationContextComesFromTheAppOrAnActivity() throws Exception
  {
    Activity activity = Robolectric.setupActivity(MainActivity.class);
    assertSame(activity.getApplicationContext(), FrameworkApplication.getContext());

    java.lang.reflect.Field appContext = FrameworkApplication.class.getDeclaredField("appContext");
    appContext.setAccessible(true);
    // Clearing the static field makes the no-argument getContext throw until a context is stored
    // again.
    appContext.set(null, null);
    assertThrows(FrameworkApplication.FrameworkContextException.class, FrameworkApplication::getContext);
    Activity detached = new Activity()
    {
      @Override
      public Context getApplicationContext()
      {
        return null;
      }
    };
    // An activity without an application context cannot supply one either.
    assertThrows(FrameworkApplication.FrameworkContextException.class, () -> FrameworkApplication.getContext(detached));
    assertSame(activity.getApplicationContext(), FrameworkApplication.getContext(activity));
    // After getContext(activity) succeeds, the no-argument form returns the same context again.
    assertSame(activity.getApplicationContext(), FrameworkApplication.getContext());
  }

  @Test
  @Config(qualifiers = "fr-rCA")
  public void engineShowsAnAlertFromItsOwnThread() throws Exception
  {
    Robolectric.setupActivity(MainActivity.class);
    Thread engine = new Thread(() -> AndroidLayerUtils.ShowAlert("Title", "Message", "Close"));
    engine.start();
    // Work the engine thread posts runs only when the main looper is idled, so the loop idles it
    // until the thread ends.
    while (engine.isAlive())
    {
      shadowOf(Looper.getMainLooper()).idle();
      engine.join(10);
    }

    AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(alert.isShowing());
    assertTrue(AndroidLayerUtils.IsAlertVisible());
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(AndroidLayerUtils.IsAlertVisible());
    // The region comes from the fr-rCA qualifier's country part.
    assertEquals("CA", AndroidLayerUtils.GetDeviceRegion());
  }
}

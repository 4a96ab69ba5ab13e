/*
 * Robolectric tests of the GamePermission screen, started as its own activity with a "permission"
 * String array extra. They drive its dialogs button by button and check the texts chosen by device
 * or saved game language, which permissions are requested, and the grant flags and per-permission
 * "game_permission_denied" preference it writes. They also check the result code it finishes with:
 * RESULT_OK when all are granted, 1 or -1 after an optional refusal, 0 or -2 after a required one.
 * Each test starts MainActivity first, since the screen depends on the state it sets.
 */
package com.solsatra.android.GAND.GloftANOG;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamePermissionTest
{
  private GamePermission screen;

  @Before
  public void startTheGame()
  {
    Robolectric.setupActivity(MainActivity.class);
    // Puts back the settings that tests change: generic texts off, camera and location optional.
    UtilsWrapper.useGenericPermissionMessage = false;
    UtilsWrapper.cameraPermissionLevel = 1;
    UtilsWrapper.locationPermissionLevel = 1;
  }

  private void ask(String... permissions)
  {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePermission.class).putExtra("permission", permissions);
    // create() alone runs onCreate, which already shows the first dialog or finishes the screen.
    screen = Robolectric.buildActivity(GamePermission.class, intent).create().get();
  }

  private static AlertDialog dialog()
  {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String title()
  {
    // The title is a custom TextView, so its text is read from that view.
    return ((TextView) shadowOf(dialog()).getCustomTitleView()).getText().toString();
  }

  private static String message()
  {
    return shadowOf(dialog()).getMessage().toString();
  }

  private static void click(int button)
  {
    dialog().getButton(button).performClick();
    // Idling runs whatever the click posted, such as finish or the next dialog, before the test
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int press(int button)
  {
    click(button);
    assertTrue(screen.isFinishing());
    // A button that ends the screen finishes it, and the code passed to setResult is what the game
    // receives.
    return shadowOf(screen).getResultCode();
  }

  private void answer(String permission, boolean granted)
  {
    // Granting in the shadow application makes later permission checks see the grant; a denial
    // only reaches the callback.
    if (granted)
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    // Delivers the answer as the system would after requestPermissions, using request code 0.
    screen.onRequestPermissionsResult(0, new String[] {permission}, new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  @Test
  public void beforeTheGameStartsItRestartsTheGame()
  {
    UtilsWrapper.appInitialized = false;
    ask(CAMERA);
    Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.solsatra.android.GAND.GloftANOG.MainActivity", restart.getComponent().getClassName());
    // The restart carries the StartFromOutMem extra set to "Yes", and the screen finishes without
    // showing a dialog.
    assertEquals("Yes", restart.getStringExtra("StartFromOutMem"));
    assertTrue(screen.isFinishing());
  }

  @Test
  @Config(qualifiers = "ja")
  public void requestDialogSpeaksTheGameOrDeviceLanguage()
  {
    ask(CAMERA, ACCESS_COARSE_LOCATION);
    assertEquals("権限", title());
    // Each permission gets its own paragraph ending in two newlines, in the order asked.
    assertEquals("カメラ：ゲームが写真を撮影するために使用します。\n\n位置情報：ゲームがお住まいの地域向けのコンテンツを提供するために使用します。\n\n", message());

    // A game language saved in the package-named preferences file overrides the device language.
    UtilsWrapper.setPreference("save_game_language", "ZT", screen.getPackageName());
    ask(CAMERA);
    assertEquals("權限", title());
    assertEquals("相機：遊戲會用來拍照。\n\n", message());
    click(AlertDialog.BUTTON_POSITIVE);
    // Continuing requests exactly the permissions the dialog listed.
    assertArrayEquals(new String[] {CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  @Config(qualifiers = "nl")
  public void otherDeviceLanguagesGetEnglish()
  {
    // A device language without its own texts falls back to English.
    ask(CAMERA);
    assertEquals("Permissions", title());
    assertEquals("Continue", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void allGrantedEndsWithResultOk()
  {
    ask(CAMERA);
    answer(CAMERA, true);
    assertTrue(UtilsWrapper.cameraGranted);
    // A grant also stores game_permission_denied false in a preferences file named after the
    // permission; the default true would show if nothing were written.
    assertFalse(UtilsWrapper.getPreferenceBoolean("game_permission_denied", true, CAMERA));
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

    // asked again, only what is still missing is asked for, and nothing once all is granted
    ask(CAMERA, ACCESS_COARSE_LOCATION);
    // CAMERA is already granted from the first answer, so the dialog lists only location and
    // requests only that.
    assertEquals("Location: the game uses it to offer content for your region.\n\n", message());
    click(AlertDialog.BUTTON_POSITIVE);
    assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    answer(ACCESS_COARSE_LOCATION, true);
    ask(CAMERA, ACCESS_COARSE_LOCATION);
    // With both permissions granted, no dialog appears and the screen finishes at once with
    // RESULT_OK.
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void refusedButRequestableExplainsAndAsksAgain()
  {
    ask(ACCESS_COARSE_LOCATION);
    // A rationale of true marks the refusal as one the system will still ask about again.
    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
    answer(ACCESS_COARSE_LOCATION, false);
    assertFalse(UtilsWrapper.locationGranted);
    // The denial is stored even though the permission can still be requested.
    assertTrue(UtilsWrapper.getPreferenceBoolean("game_permission_denied", false, ACCESS_COARSE_LOCATION));
    assertEquals("Permissions", title());
    assertEquals("Location is needed to offer content for your region.\n\nAsk for these permissions again?", message());
    assertEquals("Ask again", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    click(AlertDialog.BUTTON_POSITIVE);
    assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    answer(ACCESS_COARSE_LOCATION, false);
    // A second refusal followed by the negative button gives -1 for an optional permission.
    assertEquals(-1, press(AlertDialog.BUTTON_NEGATIVE));

    UtilsWrapper.locationPermissionLevel = 2;
    ask(ACCESS_COARSE_LOCATION);
    answer(ACCESS_COARSE_LOCATION, false);
    assertEquals("Required permissions", title());
    // At level 2 the same refusal gets the required-permissions title and gives -2.
    assertEquals(-2, press(AlertDialog.BUTTON_NEGATIVE));
  }

  @Test
  public void refusedForGoodShowsTheDeniedDialog()
  {
    // A stored denial counts as refused for good, so the denied dialog comes first, with no
    // request made.
    UtilsWrapper.setPreference("game_permission_denied", true, CAMERA);
    ask(CAMERA);
    assertEquals("Permissions", title());
    assertEquals("Camera: without it, the game cannot take pictures.\n\nContinue without these permissions?", message());
    // For an optional permission, continuing gives 1 and leaving gives -1.
    assertEquals(1, press(AlertDialog.BUTTON_POSITIVE));
    ask(CAMERA);
    assertEquals(-1, press(AlertDialog.BUTTON_NEGATIVE));

    UtilsWrapper.cameraPermissionLevel = 2;
    ask(CAMERA);
    assertEquals("Required permissions", title());
    assertEquals("The game cannot run without the required permissions. Please allow them in the app settings.", message());
    // For a required permission, the dialog sends the player to app settings: the positive button
    // gives 0 and the negative gives -2.
    assertEquals(0, press(AlertDialog.BUTTON_POSITIVE));
    ask(CAMERA);
    assertEquals(-2, press(AlertDialog.BUTTON_NEGATIVE));
  }

  @Test
  public void genericTextsAndTheBackKey()
  {
    UtilsWrapper.useGenericPermissionMessage = true;
    ask(CAMERA, ACCESS_COARSE_LOCATION);
    assertEquals("The game will now ask for the permissions it needs.", message());
    dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // The back key does not close the dialog; a toast asks for a button instead.
    assertEquals("Please choose one of the buttons.", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog().isShowing());

    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    answer(CAMERA, false);
    // A requestable refusal also gets the general text when generic messages are on.
    assertEquals("The game needs these permissions to work properly.\n\nAsk for these permissions again?", message());

    UtilsWrapper.setPreference("game_permission_denied", true, ACCESS_COARSE_LOCATION);
    ask(ACCESS_COARSE_LOCATION);
    // A refusal for good gets its own general text.
    assertEquals("Without these permissions, some features of the game will not work.\n\nContinue without these permissions?", message());
  }
}

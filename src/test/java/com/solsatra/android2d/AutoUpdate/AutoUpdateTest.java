/*
 * Robolectric tests of the auto-updater. They run update checks against an UpdateServer on a free
 * local port, then follow a download through the DownloadingDialog into the package installer.
 * They cover the version comparison, the Wi-Fi and time limits on checks, launch counting,
 * language mapping, and the back-key dialog that pauses or ends a download. The update file is
 * 50000 bytes, so progress and file size can be checked against that number.
 */
package com.solsatra.android2d.AutoUpdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.buongiorno.sharedatalib.R;
import com.solsatra.android.GAND.GloftANOG.MainActivity;
import com.solsatra.android.GAND.GloftANOG.UtilsWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest
{
  private static final byte[] UPDATE = new byte[50000];
  private MainActivity game;
  private HttpServer server;
  private HttpServer held;
  private final CountDownLatch release = new CountDownLatch(1);
  private File update;

  @Before
  public void startTheGame() throws Exception
  {
    game = Robolectric.setupActivity(MainActivity.class);
    // Gives the device an ANDROID_ID and a SIM operator name, so those lookups return values
    // during the checks.
    Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "serial1");
    shadowOf(game.getSystemService(TelephonyManager.class)).setSimOperatorName("Test SIM");
    AutoUpdateConfigs.wifiOnly = false;
    AutoUpdateConfigs.launchCountingEnabled = false;
    ApkInstaller.language = null;
    update = File.createTempFile("update", ".apk");
    UPDATE[49999] = 7;
    Files.write(update.toPath(), UPDATE);
  }

  @After
  public void stopTheServer()
  {
    release.countDown();
    if (server != null)
      server.stop(0);
    if (held != null)
      held.stop(0);
  }

  private static void await(BooleanSupplier done) throws InterruptedException
  {
    // what the UI thread was handed before the condition held runs too
    for (int i = 0; i < 1000; i++)
    {
      boolean reached = done.getAsBoolean();
      shadowOf(Looper.getMainLooper()).idle();
      if (reached)
        return;
      Thread.sleep(10);
    }
    // Fails after about 10 s, which is 1000 rounds of 10 ms.
    fail();
  }

  // The engine's check against the stand-in server, through the URL-UPDATE template.
  private void check(String version, File file) throws Exception
  {
    Field lastCheckTime = AutoUpdate.class.getDeclaredField("lastCheckTime");
    lastCheckTime.setAccessible(true);
    // Zeroing the last check time lets this check run at once. wifiOnlyWithoutWifi... shows that
    // checks within twenty seconds of the last one wait.
    lastCheckTime.setLong(null, 0);
    if (server != null)
      server.stop(0);
    server = UpdateServer.start(0, version, file);
    // The status is cleared first, so await waits for this check and not an earlier one.
    AutoUpdate.ResetCheckVersionUpdateStatus();
    AutoUpdate.CheckVersionUpdateStatus(templateFor(server));
    await(AutoUpdate::GetCheckVersionUpdateStatus);
  }

  private static String templateFor(HttpServer server)
  {
    // The template from the manifest uses port 8080; it is pointed at the server's actual port.
    return UtilsWrapper.getAppProperty("URL-UPDATE").replace(":8080/", ":" + server.getAddress().getPort() + "/");
  }

  private String link()
  {
    return "http://localhost:" + server.getAddress().getPort() + "/download/" + update.getName();
  }

  @Test
  public void aNewerVersionKeepsItsLink() throws Exception
  {
    AutoUpdate.SetStatus(2);
    check("1.0.1", update);
    assertEquals(link(), AutoUpdate.LoadDownloadLink());
    // When the server offers a newer version, the link is kept and the status set before the check
    // stays at 2.
    assertEquals(2, AutoUpdate.GetStatus());

    check("1.0.0", update);
    assertEquals("", AutoUpdate.LoadDownloadLink());
    // An equal version clears the link and resets the status to 0.
    assertEquals(0, AutoUpdate.GetStatus());

    AutoUpdate.SetStatus(2);
    check("2.0.0", null);
    // A server without a file gives no link, even for a newer version.
    assertEquals("", AutoUpdate.LoadDownloadLink());
    assertEquals(0, AutoUpdate.GetStatus());

    // each part of a version counts as a number
    shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.0.9";
    AutoUpdate.SetStatus(2);
    // 1.0.10 is newer than 1.0.9 because 10 > 9; compared as text, "10" would sort before "9".
    check("1.0.10", update);
    assertEquals(link(), AutoUpdate.LoadDownloadLink());
    assertEquals(2, AutoUpdate.GetStatus());
  }

  @Test
  public void wifiOnlyWithoutWifiKeepsNoLinkAndChecksWaitTwentySeconds() throws Exception
  {
    AutoUpdateConfigs.wifiOnly = true;
    check("1.0.1", update);
    assertFalse(AutoUpdate.IsConnectedWifi());
    // With wifiOnly on and no Wi-Fi connected, the newer version leaves no link.
    assertEquals("", AutoUpdate.LoadDownloadLink());

    AutoUpdateConfigs.wifiOnly = false;
    AutoUpdate.ResetCheckVersionUpdateStatus();
    AutoUpdate.CheckVersionUpdateStatus(templateFor(server));
    Thread.sleep(500);
    // This check comes within twenty seconds of the previous one, so after 500 ms it has still not
    // completed and the link stays empty.
    assertFalse(AutoUpdate.GetCheckVersionUpdateStatus());
    assertEquals("", AutoUpdate.LoadDownloadLink());
  }

  @Test
  public void launchCountingOffersTheUpdateEveryFifthLaunch() throws Exception
  {
    AutoUpdateConfigs.launchCountingEnabled = true;
    AutoUpdate.launchCounted = false;
    UtilsWrapper.setPreference("PREFERENCE_KEY_GAME_LAUNCHES", 3, "AUTOUPDATE");
    check("1.0.0", update);
    AutoUpdate.CheckVersionUpdateStatus(templateFor(server));
    // Two checks in one launch raise the stored count only once, from 3 to 4.
    assertEquals(4, UtilsWrapper.getPreferenceInt("PREFERENCE_KEY_GAME_LAUNCHES", 0, "AUTOUPDATE"));

    AutoUpdate.SetStatus(4);
    // With the count at 4, status 4 reads back as 0.
    assertEquals(0, AutoUpdate.GetStatus());
    UtilsWrapper.setPreference("PREFERENCE_KEY_GAME_LAUNCHES", 5, "AUTOUPDATE");
    AutoUpdate.CheckVersionUpdateStatus(templateFor(server));
    // With the count at 5, status 4 is reported.
    assertEquals(4, AutoUpdate.GetStatus());
    AutoUpdate.SetStatus(1);
    assertEquals(1, AutoUpdate.GetStatus());
    AutoUpdate.SetStatus(3);
    UtilsWrapper.setPreference("PREFERENCE_KEY_GAME_LAUNCHES", 2, "AUTOUPDATE");
    // Statuses 1 and 3 read back as set, whatever the count.
    assertEquals(3, AutoUpdate.GetStatus());
  }

  @Test
  public void downloadSizeLanguageAndDemo() throws Exception
  {
    server = UpdateServer.start(0, "1.0.1", update);
    AutoUpdate.saveDownloadSize(link());
    // The saved size is the Content-Length of the link, the 50000 bytes of the update.
    assertEquals(UPDATE.length, AutoUpdate.loadDownloadSize());

    AutoUpdate.SetGameLanguage("CN");
    assertEquals("ZH", ApkInstaller.language);
    AutoUpdate.SetGameLanguage("ES_LATAM");
    assertEquals("EC", ApkInstaller.language);
    AutoUpdate.SetGameLanguage("FR");
    // CN is stored as ZH, ES_LATAM as EC, and other codes such as FR as they are.
    assertEquals("FR", ApkInstaller.language);

    assertFalse(AutoUpdate.isDemoGame());
    Intent demo = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("IS_DEMO", true);
    Robolectric.buildActivity(MainActivity.class, demo).setup();
    // Starting MainActivity with IS_DEMO true marks the game as a demo.
    assertTrue(AutoUpdate.isDemoGame());
  }

  // A download that stops after its first kilobyte until the test releases it.
  private String heldDownload() throws Exception
  {
    // Bound to the loopback address on a free port. The handler announces the full length, sends
    // 1000 bytes and flushes them, so the download starts and then blocks until release opens.
    held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    held.createContext("/held", exchange -> {
      exchange.sendResponseHeaders(200, UPDATE.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(UPDATE, 0, 1000);
        out.flush();
        release.await();
        out.write(UPDATE, 1000, UPDATE.length - 1000);
      }
      catch (InterruptedException e)
      {
      }
    });
    held.start();
    return "http://localhost:" + held.getAddress().getPort() + "/held";
  }

  private File saved()
  {
    // The file name under which a download is saved in the download folder.
    return new File(ApkInstallerConfigs.downloadPath, "AndroidGame.bin");
  }

  private static boolean gameEnded()
  {
    // The game ends by killing its own process, which Robolectric records instead of doing.
    return ShadowProcess.wasKilled(android.os.Process.myPid());
  }

  private static DownloadingDialog downloadingDialog()
  {
    return (DownloadingDialog) ShadowDialog.getLatestDialog();
  }

  private static AlertDialog pressBack() throws Exception
  {
    DownloadingDialog dialog = downloadingDialog();
    // The back key pauses the download and opens a confirmation dialog.
    dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(ApkInstaller.paused);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void click(AlertDialog dialog, int button)
  {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theUpdateIsDownloadedAndHandedToTheInstaller() throws Exception
  {
    AutoUpdate.setDownloadDialogTitleFontSize(30);
    check("1.0.1", update);
    // A null link downloads from the link kept by the preceding check.
    AutoUpdate.StartUpdateGame(null);
    // The game finishes once the installer has been started.
    await(game::isFinishing);

    DownloadingDialog dialog = downloadingDialog();
    TextView title = dialog.findViewById(R.id.LoadingTextTitle);
    assertEquals("Android Game", title.getText().toString());
    assertEquals(30f, title.getTextSize(), 0.01);
    assertEquals(R.drawable.loader_logo0, shadowOf(((ImageView) dialog.findViewById(R.id.loader_top_icon)).getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.el, shadowOf(((ImageView) dialog.findViewById(R.id.loader_bot_icon)).getDrawable()).getCreatedFromResId());
    ProgressBar progress = dialog.findViewById(R.id.ProgressBar);
    // Both the maximum and the progress reach the full 50000 bytes.
    assertEquals(UPDATE.length, progress.getMax());
    assertEquals(UPDATE.length, progress.getProgress());
    assertArrayEquals(UPDATE, Files.readAllBytes(saved().toPath()));

    Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals(saved().getPath(), installer.getData().getPath());
    assertFalse(AutoUpdate.downloading);
    // At status 0 the game finishes but its process is not killed.
    assertFalse(gameEnded());
  }

  @Test
  public void aForcedUpdateEndsTheGame() throws Exception
  {
    AutoUpdate.SetStatus(5);
    check("1.0.1", update);
    AutoUpdate.StartUpdateGame(link());
    // Status 5 kills the process after the update is handed to the installer.
    await(AutoUpdateTest::gameEnded);
  }

  @Test
  public void theBackKeyPausesUntilThePlayerGoesBackToTheDownload() throws Exception
  {
    AutoUpdate.SetGameLanguage("FR");
    check("1.0.1", update);
    AutoUpdate.StartUpdateGame(heldDownload());
    await(() -> saved().length() > 0);
    // The dialog is given window focus before the back key, as on a device.
    downloadingDialog().onWindowFocusChanged(true);
    AlertDialog confirm = pressBack();
    // With the game language set to FR, the confirmation dialog uses French texts.
    assertEquals("Annuler le téléchargement ?", shadowOf(confirm).getTitle().toString());
    assertEquals("Quitter", confirm.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    assertEquals("Retour au téléchargement", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    click(confirm, AlertDialog.BUTTON_NEGATIVE);
    // Going back to the download clears the pause, so the download completes once the server is
    // released.
    assertFalse(ApkInstaller.paused);
    release.countDown();
    await(game::isFinishing);
    assertEquals(UPDATE.length, saved().length());
  }

  @Test
  public void leavingAForcedDownloadRemovesItAndEndsTheGame() throws Exception
  {
    AutoUpdate.SetStatus(2);
    check("1.0.1", update);
    AutoUpdate.StartUpdateGame(heldDownload());
    await(() -> saved().length() > 0);
    DownloadingDialog dialog = downloadingDialog();
    AlertDialog confirm = pressBack();
    // At status 2 the confirmation asks whether to exit the game, not whether to cancel the
    // download.
    assertEquals("Exit the game?", shadowOf(confirm).getTitle().toString());
    click(confirm, AlertDialog.BUTTON_NEUTRAL);
    assertFalse(dialog.isShowing());
    // Quitting closes the downloading dialog and kills the process at once, while the download
    // thread is still blocked.
    assertTrue(gameEnded());
    release.countDown();
    // Once released, the download loop sees the stop and deletes its partial file.
    await(() -> !saved().exists());
    // The game was ended by the kill, so the activity itself is not finishing.
    assertFalse(game.isFinishing());
  }
}

/*
 * One Robolectric test that MainActivity first loads HOME and that openSite starts SitesActivity
 * with the page's url and login extras unchanged.
 */
package br.brasarex.gcm.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsOnSigmaAndOpensSitesForThePage() throws Exception {
    MainActivity activity = Host.start();
    assertEquals("https://sigma.example/", shadowOf(Host.web(activity)).getLastLoadedUrl());

    Host.page(activity).openSite("https://mind7.example/login", "{\"usuario\":\"u\",\"senha\":\"s\"}");
    // Idling the main looper makes sure the runOnUiThread block in openSite has started the
    // activity.
    shadowOf(Looper.getMainLooper()).idle();
    Intent sites = shadowOf(activity).getNextStartedActivity();
    assertEquals(SitesActivity.class.getName(), sites.getComponent().getClassName());
    assertEquals("https://mind7.example/login", sites.getStringExtra("url"));
    assertEquals("{\"usuario\":\"u\",\"senha\":\"s\"}", sites.getStringExtra("login"));
  }
}

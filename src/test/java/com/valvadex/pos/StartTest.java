package com.valvadex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends TillTestBase {
  @Test
  public void launcherOpensTheTillAndATrustedLinkOpensThatLink() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.valvadex.pos");
    MainActivity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals("https://web.shop-till.example/till", shadowOf(launched.web).getLastLoadedUrl());

    start("https://older-till.example/shop/map");
    assertEquals("https://older-till.example/shop/map", shadowOf(activity.web).getLastLoadedUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.shop-till.example/app")));
    assertEquals("https://web.shop-till.example/app", shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test
  public void openingImageGivesWayToThePreparedTillAfterTwelveSeconds() {
    start(TILL);
    assertNotNull(StartTill.find(activity.getWindow().getDecorView(), ImageView.class, null));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(TILL, shadowOf(activity.web).getLastLoadedUrl());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("https://web.shop-till.example" + MainActivity.LOCAL_PATH, shadowOf(activity.web).getLastLoadedUrl());
    assertNull(StartTill.find(activity.getWindow().getDecorView(), ImageView.class, null));
  }
}

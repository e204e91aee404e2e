/*
 * STAND-IN for the WebView provider's part of the file chooser (Chromium's, which Robolectric
 * lacks: WebViewFactory.getProvider throws), registered as a Robolectric shadow of
 * WebChromeClient.FileChooserParams (robolectric.properties). parseResult turns a picker's result
 * into the files that answer the page: none when cancelled, else the picked file or files.
 */
package com.valvadex.pos.host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class StandInFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
    Uri[] picked = new Uri[clip.getItemCount()];
    for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
    return picked;
  }
}

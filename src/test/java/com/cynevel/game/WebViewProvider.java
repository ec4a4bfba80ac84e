package com.cynevel.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: FileChooserParams.parseResult
 * asks the provider to read a chooser's result. It answers that call only.
 */
final class WebViewProvider {
  static void install() throws ReflectiveOperationException {
    WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
        WebViewProvider.class.getClassLoader(),
        new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (proxy, method, args) -> {
          if (!method.getName().equals("parseFileChooserResult")) {
            throw new UnsupportedOperationException(method.getName());
          }
          Intent data = (Intent) args[1];
          // As on a device: a picked file comes back as the result's data; anything else cancels.
          return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
              ? new Uri[] {data.getData()}
              : null;
        });
    Object provider = Proxy.newProxyInstance(
        WebViewProvider.class.getClassLoader(),
        new Class<?>[] {WebViewFactoryProvider.class},
        (proxy, method, args) -> {
          if (!method.getName().equals("getStatics")) throw new UnsupportedOperationException(method.getName());
          return statics;
        });
    Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
    instance.setAccessible(true);
    instance.set(null, provider);
  }
}

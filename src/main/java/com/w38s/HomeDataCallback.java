/*
 * Applies the batched home response from HomeActivity.onCreate: config, account header and cached
 * account preferences, notification badge, top menu, popup, drawer items and payments, then either
 * the privacy sheet with accept and decline or an in-app review request. It writes HomeActivity's
 * package-private fields and calls its methods directly. A missing required key throws
 * JSONException, which is caught silently, so every later step is skipped; network errors are
 * ignored.
 */
package com.w38s;

import util.NetworkTask;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.joytronik.com.R;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

class HomeDataCallback implements NetworkTask.ResponseListener {
  /**
   * Activity whose views and menus this callback updates; it must still be alive when the response
   * arrives.
   */
  final HomeActivity host;

  final Toolbar toolbar;

  final BottomNavigationView topNav;

  final BottomNavigationView bottomNav;

  @Override
  public void onSuccess(String result) {
    try {
      JSONObject results = new JSONObject(result);
      if (results.getBoolean("success")) {
        host.appConfig.updateConfig(results);
        // The account block is required; if it is missing, nothing after this line is applied.
        JSONObject accountResults = results.getJSONObject("account").getJSONObject("results");
        host.headerName.setText(accountResults.getString("name"));
        host.headerEmail.setText(accountResults.getString("phone"));
        if (results.has("unread_notification_count")) {
          int notifCount = results.getJSONObject("unread_notification_count").getInt("result");
          // A zero count leaves any existing badge untouched. With a maximum of 3 characters,
          // counts above 99 show as "99+".
          if (notifCount != 0) {
            BadgeDrawable badge = topNav.getOrCreateBadge(R.id.navt_notifikasi);
            badge.setMaxCharacterCount(3);
            badge.setNumber(notifCount);
          }
        }
        host.appConfig.getPreferences().edit().remove("custom_top_menu_v2").apply();
        // The top menu is stored under custom_top_menu so the next onCreate applies it before any
        // response; when it is absent, the stored copy is removed.
        if (results.has("top_menu") && results.getJSONObject("top_menu").getBoolean("success")) {
          JSONObject topMenu = results.getJSONObject("top_menu").getJSONObject("results");
          host.appConfig.getPreferences().edit()
              .putString("custom_top_menu", topMenu.toString())
              .apply();
          host.applyTopMenu(topMenu);
          host.showTopMenuV1();
        } else {
          host.appConfig.getPreferences().edit().remove("custom_top_menu").apply();
        }
        host.appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
        if (results.has("popup")) {
          // popup may hold a non-object value; only an object with success true shows the dialog.
          if (results.get("popup") instanceof JSONObject) {
            boolean success = results.getJSONObject("popup").getBoolean("success");
            if (success) {
              host.showPopup(results.getJSONObject("popup").getJSONObject("results"));
            }
          }
        }
        // Stored so the next launch shows the balance and header before its own response arrives.
        host.appConfig.getPreferences().edit()
            .putString("balance_str", accountResults.getString("balance_str"))
            .putString("user_name", accountResults.getString("name"))
            .putString("user_email", accountResults.getString("email"))
            .putString("user_phone", accountResults.getString("phone"))
            .apply();
        MenuItem item = host.topNavMenu.findItem(R.id.navt_saldo);
        item.setTitle(accountResults.getString("balance_str"));
        host.styleMenuItem(item);

        if (results.has("navigation_menu")) {
          boolean success = results.getJSONObject("navigation_menu").getBoolean("success");
          if (success) {
            if (results.getJSONObject("navigation_menu").has("override")) {
              results.getJSONObject("navigation_menu").getBoolean("override");
            }
            // The server's entries are appended after the drawer's layout items.
            host.addNavigationItems(results.getJSONObject("navigation_menu").getJSONArray("results"));
          }
        }
        // The payments block is required; without it the policy sheet and review request below are
        // skipped.
        host.appConfig.savePayments(results.getJSONObject("payments").getJSONArray("results"));
        if (results.has("payment_group")) {
          host.appConfig.savePaymentGroups(results.getJSONObject("payment_group").getJSONObject("results"));
        }
        // The policy sheet, with accept and decline, takes priority; only without it does an
        // account with a balance above 0 get the review request.
        if (results.has("privacy_policy")) {
          host.showPrivacyPolicySheet(results.getJSONObject("privacy_policy").getString("content"), true);
        } else if (accountResults.getLong("balance") > 0) {
          ReviewManager reviewManager = ReviewManagerFactory.create(host);
          reviewManager.requestReviewFlow().addOnSuccessListener(request -> requestReview(reviewManager, request));
        }
      }
    } catch (JSONException e) {
    }
  }
  private static void logReviewDone (Void unused) {
  }
  private void requestReview (ReviewManager reviewManager, ReviewInfo reviewInfo) {
    // The review flow launches only after requestReviewFlow succeeds; its completion result is not
    // used.
    reviewManager.launchReviewFlow(host, reviewInfo).addOnSuccessListener(result -> logReviewDone(result));
  }
  @Override
  public void onError(String error) {
  }

  HomeDataCallback(HomeActivity host, Toolbar toolbar, BottomNavigationView topNav, BottomNavigationView bottomNav) {
    this.host = host;
    this.toolbar = toolbar;
    this.topNav = topNav;
    this.bottomNav = bottomNav;
  }
}

package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import model.AppConfig;

/**
 * The base of every screen: the app config, the phone's contact picker and the app typeface.
 */
public class BaseActivity extends AppCompatActivity {
    public Context context;
    public AppConfig appConfig;

    private ActivityResultLauncher<Intent> contactLauncher;
    private ValueListener contactListener;

    /** Receives a picked contact: the normalized number, the contact name and the number as picked. */
    public interface ValueListener {
        void onValue(String number, String name, String rawNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        appConfig = AppConfig.getInstance(this);
        // A screen that shows one page of the site names it through pagePath(); a url extra
        // given by the caller wins.
        String path = pagePath();
        if (path != null && getIntent().getStringExtra("url") == null) {
            getIntent().putExtra("url", appConfig.resolveUrl(path));
        }
        super.onCreate(savedInstanceState);
        contactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onContactPicked);
    }

    /** The site page this screen shows, or null for a screen that is not a page of the site. */
    protected String pagePath() {
        return null;
    }

    /** Opens the phone's contact picker; the listener gets the picked contact's number. */
    public void pickValue(ValueListener listener) {
        contactListener = listener;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        contactLauncher.launch(intent);
    }

    private void onContactPicked(ActivityResult result) {
        ValueListener listener = contactListener;
        contactListener = null;
        if (listener == null || result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        Uri uri = result.getData().getData();
        if (uri == null) {
            return;
        }
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(0);
                String name = cursor.getString(1);
                if (number != null) {
                    listener.onValue(normalizePhoneNumber(number), name, number);
                }
            }
        }
    }

    /** Sets the field's text and puts the cursor after it. */
    public void setFieldValue(EditText field, String value) {
        field.setText(value);
        field.setSelection(field.getText() != null ? field.getText().length() : 0);
    }

    // Strips everything but digits and dots, then turns a leading "628" into the local "08" form.
    public String normalizePhoneNumber(String phone) {
        // For example, "+62 812-3456" becomes "628123456" and then "08123456". An empty string
        // comes back unchanged.
        if (!phone.isEmpty()) {
            String cleanTel = phone.replaceAll("[^\\d.]", "");
            if (cleanTel.length() >= 3 && cleanTel.startsWith("628")) {
                cleanTel = "08" + cleanTel.substring(3);
            }
            return cleanTel;
        }
        return phone;
    }

    /** Puts the app typeface on the menu item's title. */
    public void styleMenuItem(MenuItem item) {
        if (item.getTitle() == null) {
            return;
        }
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new TypefaceSpan(getAppTypeface()), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    public Typeface getAppTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /** Draws and measures text with a given typeface. */
    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}

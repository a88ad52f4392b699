package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app on Robolectric against the stub server, prints the texts on screen and
 * writes a PNG of it under target/. Run as `mvn -q test -Dtest=AppStart`; another screen with
 * -Dscreen=OrderActivityV2 -Dextras=product_id=PULSA (int extras as id:int=2, pairs split by ',').
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class AppStart {
    private static String lastText;

    @Test
    public void start() throws Exception {
        AppHost.start();
        String screen = System.getProperty("screen", "HomeActivity");
        if (!screen.equals("HomeActivity")) {
            // As on the phone, the home screen comes first and stores the products.
            AppHost.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.w38s." + screen));
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (key.endsWith(":int")) {
                    intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = AppHost.launch((Class<Activity>) Class.forName("com.w38s." + screen), intent);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + " ==");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // A bottom-bar label stands twice (small and large): print a text once in a row.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !((TextView) view).getText().toString().equals(lastText)) {
            lastText = ((TextView) view).getText().toString();
            System.out.println(lastText);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

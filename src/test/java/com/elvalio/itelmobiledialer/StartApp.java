/*
 * Runs the app once as a user would open it, signed in as 1001, and reports what its first screen
 * shows. Registration is waited for but not required: the timeout is caught, so the state is
 * printed either way. The window is laid out at 480x800, and its visible texts are collected
 * depth-first and printed. The same view tree is then drawn into a bitmap and saved as
 * target/start.png; NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (README): the app against the server stand-in, its first screen printed and saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        prefs().edit().putString("username", "1001").putString("password", "secret1001").commit();
        Activity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        try {
            waitFor(() -> SIPProvider.registered);
        } catch (AssertionError notYet) {
            // printed below as it is
        }
        System.out.println("Server stand-in on 127.0.0.1:" + server.port() + "; registration: "
                + (SIPProvider.registered ? "registered" : "not registered") + ", balance " + SIPProvider.balance);
        View decor = root.getWindow().getDecorView();
        // Measures and lays out at exactly 480x800, so the text walk and draw() below work on
        // sized views.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("First screen shows:" + texts);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty text is appended as " [text]", giving output like " [a] [b]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

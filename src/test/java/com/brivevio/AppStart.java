/*
 * Drives the app through Robolectric from the command line. start launches, shows the screen, then
 * runs each step and shows again. run splits a step into a verb and an argument and acts on the
 * current activity, preferring an open dialog when one exists; every action except restart is
 * followed by settle. show prints what texts gathers from the view tree, and save writes each
 * drawn window as a numbered PNG.
 */
package com.brivevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevio.activities.SplashScreen;
import com.pridevik.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part of running the app. Starts the stand-ins, launches SplashScreen as
 * the launcher does, and after the start and each user step named in -Dstart.args (separated by
 * ';': tap:ID, type:ID=TEXT, item:TEXT, menu:ID, back, wait:STATE, restart) prints the screen's
 * activity, visible texts, open dialog and last toast, and saves PNGs under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Incremented only when a PNG is actually written, so files are numbered 01, 02 and so on in
     * the order taken; a name such as MainActivity can repeat with a new number.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Host.ssh();
        launch();
        show();
        String args = System.getProperty("start.args", "");
        // An empty property runs no steps. Steps are split on ';' and trimmed, so "tap:ok; back"
        // gives two steps.
        for (String step : args.isEmpty() ? new String[0] : args.split(";")) {
            System.out.println("> " + step);
            run(step.trim());
            show();
        }
    }

    /** As the launcher does: an app that is still open comes to the front, a closed one starts. */
    private void launch() throws Exception {
        // Starts SplashScreen only when no activity is current; in either case two seconds pass
        // before the screen is shown.
        if (Host.current() == null)
            Host.launch(SplashScreen.class);
        settle(2000);
    }



    private static View find(String id) {
        Activity activity = Host.current();
        // The id name is looked up in the app's package. An open dialog is searched first, so its
        // view wins over one with the same id behind it.
        int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = Host.dialog() != null ? Host.dialog().findViewById(resId) : null;
        return view != null ? view : activity.findViewById(resId);
    }


    private void run(String step) throws Exception {
        // "type:user=demo" gives verb "type" and arg "user=demo", while "back" gives verb "back"
        // and an empty arg. Only the first colon separates, so "item:a:b" has arg "a:b".
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "tap":
                find(arg).performClick();
                break;
            // The argument splits at its first '=': "type:note=a=b" puts "a=b" into the field with
            // id note.
            case "type":
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "item":
                // The row is looked for in the dialog's window when one is open, otherwise in the
                // activity's.
                Host.row((Host.dialog() != null ? Host.dialog().getWindow() : Host.current().getWindow()).getDecorView(), arg).performClick();
                break;
            case "menu":
                shadowOf(Host.current()).clickMenuItem(Host.current().getResources().getIdentifier(arg, "id", Host.current().getPackageName()));
                break;
            case "back":
                if (Host.dialog() != null)
                    Host.dialog().onBackPressed();
                else
                    Host.current().onBackPressed();
                break;
            case "wait":
                // Waits until the last VPN state equals the argument exactly, as in
                // wait:CONNECTED.
                Host.waitFor(() -> VpnStatus.getLastState().equals(arg));
                break;
            case "restart":
                launch();
                // Returns before the 1500 ms settle, because launch has already waited two
                // seconds.
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle(1500);
    }

    private static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition turns true only once the wall clock passes end, so the wait lasts at least
        // millis.
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    private void show() throws Exception {
        Activity activity = Host.current();
        System.out.println("== " + (activity == null ? "no activity (the app closed)" : activity.getClass().getSimpleName()));
        if (activity != null) {
            System.out.println("   texts: " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
            save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        }
        if (Host.dialog() != null) {
            System.out.println("   dialog: " + texts(Host.dialog().getWindow().getDecorView(), new StringBuilder()));
            save(Host.dialog().getWindow().getDecorView(), "dialog");
        }
        // Robolectric's latest toast stays reported after later steps until another toast replaces
        // it.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("   state: " + VpnStatus.getLastState());
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, since the method returns before
        // visiting children.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView) {
            // An empty EditText contributes its hint instead: a label "Login" followed by an empty
            // field hinted "User" prints "Login | User".
            CharSequence text = view instanceof EditText && ((EditText) view).getText().length() == 0 ? ((EditText) view).getHint() : ((TextView) view).getText();
            // Empty texts are skipped, newlines become spaces so a window prints on one line, and
            // the separator goes only between entries.
            if (text != null && text.length() > 0)
                out.append(out.length() > 0 ? " | " : "").append(text.toString().replace('\n', ' '));
            if (((TextView) view).getError() != null)
                out.append(" (error: ").append(((TextView) view).getError()).append(")");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private void save(View view, String name) throws Exception {
        // createBitmap rejects a zero width or height, so a view not yet laid out is skipped
        // without using a shot number.
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The third shot of MainActivity is written as target/screens/03-MainActivity.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file);
    }
}

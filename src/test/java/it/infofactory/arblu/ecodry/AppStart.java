/*
 * Runs the app as an interactive console session under JUnit and Robolectric. main runs this
 * class, and its single test builds an AppDriver, prints the screen at the splash and again 2.5 s
 * later, then turns each line of standard input into one driver action. After every accepted
 * command the driver answers any pending system request, lets half a second pass and prints the
 * screen again.
 */
package it.infofactory.arblu.ecodry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (see README): opens the launcher activity, plays the system's
 * part, prints what the screen shows, then reads commands, one a line, from standard input:
 * screen, tap TEXT-OR-ID, type ID TEXT, set ID VALUE, drag ID X,Y X,Y..., wait SECONDS, back,
 * shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when the session test passed and 1 otherwise, including a
        // failure before any command is read.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppDriver app = new AppDriver().start();
        app.machine.powerOn();
        // Boolean.getBoolean reads the system property "registered"; running with it set to true
        // starts with the serial already known to the warranty stub.
        if (Boolean.getBoolean("registered")) {
            app.warranty.register(AppDriver.SERIAL);
        }
        System.out.println("== splash\n" + app.screen());
        app.waitSeconds(2.5);
        System.out.println("== after 2 s\n" + app.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The session ends at the end of input or on a line that is just "quit", spaces aside.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            // Splitting into at most two parts keeps the rest whole, so the text for type or the
            // value for set may contain spaces.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "tap": app.tap(rest); break;
                    // A line missing its second word throws an index exception, which the catch
                    // below prints after "!!", and the session goes on.
                    case "type": app.type(rest.split(" ", 2)[0], rest.split(" ", 2)[1]); break;
                    case "wait": app.waitSeconds(Double.parseDouble(rest)); break;
                    case "back": app.back(); break;
                    case "set": app.set(rest.split(" ", 2)[0], rest.split(" ", 2)[1]); break;
                    case "drag": app.drag(rest.split(" ")[0], points(rest)); break;
                    case "shot": shot(app.windows().get(0), rest); break;
                    case "screen": case "": break;
                    // continue skips the answer, the wait and the reprint, so an unknown word
                    // changes nothing.
                    default: System.out.println("unknown command: " + words[0]); continue;
                }
                app.answerSystem();
                app.waitSeconds(0.5);
                System.out.println("== " + line + "\n" + app.screen());
            } catch (RuntimeException | AssertionError e) {
                System.out.println("!! " + e.getMessage());
            }
        }
    }

    /** The x,y pairs after the view's name, as fractions of its size. */
    private static float[] points(String words) {
        // For "time_minute 0.5,0.1 0.5,0.9" the first word names the view and is skipped, giving
        // {0.5, 0.1, 0.5, 0.9}.
        String[] pairs = words.trim().split(" +");
        float[] points = new float[2 * (pairs.length - 1)];
        for (int i = 1; i < pairs.length; i++) {
            points[2 * i - 2] = Float.parseFloat(pairs[i].split(",")[0]);
            points[2 * i - 1] = Float.parseFloat(pairs[i].split(",")[1]);
        }
        return points;
    }

    private static void shot(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}

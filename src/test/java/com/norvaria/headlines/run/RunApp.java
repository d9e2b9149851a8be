/*
 * Builds the verb list and sets the Robolectric and stub-server system properties before JUnitCore
 * runs AppHost. It then stops the server, prints failures and exits with the result.
 */
package com.norvaria.headlines.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app as a phone would, with Robolectric as the host: creates LockerApplication,
 * launches the launcher activity, prints the screen and the app's windows, then runs each verb in
 * order (see AppHost). Starts the stub server and points the app's hosts at it.
 *
 * <pre>mvn -q test-compile exec:exec@run-app -Dapp.args="click=btn_splash_start back"</pre>
 */
public final class RunApp {
    public static void main(String[] args) throws Exception {
        // a verb's text may hold spaces (clicktext=Start now): split only before a known verb
        String verbs = String.join(" ", args).trim()
                .replaceAll("\\s+(?=(" + AppHost.VERBS + ")(=|\\s|$))", "\n");
        System.setProperty("app.verbs", verbs);
        // A value given on the command line is kept; only an absent one defaults to false.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        boolean x86 = System.getProperty("os.arch").matches("amd64|x86_64");
        if (x86) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        } else {
            System.out.println("No screenshots on " + System.getProperty("os.arch")
                    + ": the pinned native runtime has no Arm graphics library; printing the view tree only.");
        }
        // Stored as the text "true" or "false", matching whether native graphics were enabled.
        System.setProperty("app.screenshots", String.valueOf(x86));
        StubServer server = StubServer.start();
        System.setProperty("headlines.server", server.url());
        System.out.println("stub server: " + server.url());
        Result result = new JUnitCore().run(AppHost.class);
        server.stop();
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit status 1 on any failure lets the calling build see that the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

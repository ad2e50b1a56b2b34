/*
 * Runs the start test through JUnit from main, so Robolectric hosts MainActivity, then ends the
 * process with the test run's outcome.
 */
package br.brasarex.gcm.mobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's example, not a test: Robolectric, the app's host here, starts MainActivity
 * as Android does (create, start, resume) with the SIGMA stand-in server running, and prints the
 * URL that its WebView loaded. Run with: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // Failure traces go to stderr first, and the exit status is 0 only when every test passed, so
    // a build step can tell a failed start.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    MainActivity activity = Host.launch("new").get();
    System.out.println("MainActivity loaded " + shadowOf(Host.web(activity)).getLastLoadedUrl());
  }
}

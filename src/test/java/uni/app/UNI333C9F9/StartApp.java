package uni.app.UNI333C9F9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/**
 * Starts the app as its launcher does and prints what the main screen shows. Not part of the
 * test run: {@code mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 * With {@code -Dstart.backend=false} no backend stand-in starts, so the built-in home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = null;
        if (!"false".equals(System.getProperty("start.backend"))) {
            server = BackendServer.start();
        } else if (System.getProperty("api.base.url") == null) {
            // Nothing listens on port 1, so the home request fails at once and the built-in home
            // shows. An api.base.url already given is kept.
            System.setProperty("api.base.url", "http://127.0.0.1:1");
        }
        try {
            MainActivity main = StartTest.startToMain();
            System.out.println("==== MainActivity ====");
            for (String text : StartTest.visibleTexts(main.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            // The server stays null without a backend. Stopping it here frees its port even when
            // startup throws.
            if (server != null) {
                server.stop();
            }
        }
    }
}

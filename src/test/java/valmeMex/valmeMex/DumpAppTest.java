/*
 * Runs each Stetho dumpapp plugin in-process by building its DumperContext by hand, then checks
 * what the plugin printed and what it did to the loaded activity. The dump helper gives the plugin
 * an empty stdin and sends stdout and stderr into one buffer. It calls idle() before reading that
 * buffer. The second test plants an older log file and makes Logger initialise again, to show that
 * the log plugin keeps earlier content at the front.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import org.apache.commons.cli.GnuParser;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.LogDumpAppPlugin;
import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.helpers.Logger;

/** The Stetho dumpapp plugins, called as dumpapp calls them. */
public class DumpAppTest extends AppTest {

    private String dump(DumperPlugin plugin, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = new PrintStream(out, true);
        try {
            // Stdout and stderr share one PrintStream, so a usage message is caught whichever
            // stream the plugin writes it to. The PrintStream has autoflush on, which flushes it
            // on each println.
            plugin.dump(new DumperContext(new ByteArrayInputStream(new byte[0]), stdout, stdout, new GnuParser(), Arrays.asList(args)));
        } catch (Exception e) {
            // Checked exceptions from dump become a test failure, so the tests need no throws
            // clause for them.
            throw new AssertionError(e);
        }
        idle();
        return out.toString();
    }

    @Test
    public void pluginsRunTheirCommands() {
        startLoaded();

        // exec reports what it is doing, and the script it runs is exactly the argument it was
        // given.
        assertTrue(dump(JavascriptInterfaceDumpAppPlugin.getInstance(), "exec", "reloadData()").contains("executing javascript"));
        assertEquals("reloadData()", lastJs());
        dump(JavascriptInterfaceDumpAppPlugin.getInstance(), "open-app", "1c2d3e4f-0000-0000-0000-000000000000");
        assertTrue(lastJs().contains("JeeneeAndroid.navigateToApp(\"1c2d3e4f-0000-0000-0000-000000000000\""));

        assertEquals("requested page reload\n", dump(PageDumpAppPlugin.getInstance(), "reload"));

        page("subscribeToApps", "gallery", "[\"app-one\",\"app-two\"]");
        // The listing is polled with await rather than read once, because the subscription made by
        // the page call may not be listed yet.
        await(() -> dump(NotificationDumpAppPlugin.getInstance(), "list-subscriptions").contains("app-two"));
        // With no subcommand, the plugin prints its usage text.
        assertTrue(dump(NotificationDumpAppPlugin.getInstance()).startsWith("Usage: dumpapp notification"));

        assertTrue(dump(OfflineCacheDumpAppPlugin.getInstance(), "bogus").startsWith("Usage: dumpapp cache"));
        // An empty cache lists nothing at all, not even a header line.
        assertEquals("", dump(OfflineCacheDumpAppPlugin.getInstance(), "list"));
        assertTrue(dump(OfflineCacheDumpAppPlugin.getInstance(), "print", "missing").startsWith("can't read missing"));
        assertEquals("cache cleared\n", dump(OfflineCacheDumpAppPlugin.getInstance(), "clear"));

        page("logError", "a logged problem", "details");
        await(() -> dump(new LogDumpAppPlugin()).contains("a logged problem"));
    }

    @Test
    public void logKeepsWhatEarlierRunsWrote() throws Exception {
        startLoaded();
        // Waits for Logger's static initialized flag so the app's own init is done before the file
        // is overwritten. The flag is then reset so that init runs again against the planted file.
        await(() -> ReflectionHelpers.getStaticField(Logger.class, "initialized"));
        Files.write(new File(Logger.getPathToLogFile(activity)).toPath(), "written by an earlier run\n".getBytes());
        ReflectionHelpers.setStaticField(Logger.class, "initialized", false);

        Logger.init(activity.getApplication());
        Logger.logDebug("written by this run");
        await(() -> dump(new LogDumpAppPlugin()).contains("written by this run"));
        // The earlier run's line must still come first, so init adds to the existing log file
        // instead of replacing it.
        assertTrue(dump(new LogDumpAppPlugin()).startsWith("written by an earlier run\n"));
    }
}

package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * Handler for calls from the command line with the cache dumpapp plugin
 */
public class OfflineCacheDumpAppPlugin implements DumperPlugin {

    private static final String NAME = "cache";
    private static final String CMD_LIST = "list";
    private static final String CMD_PRINT = "print";
    private static final String CMD_CLEAR = "clear";

    /**
     * Singleton for this class, creates and returns an instance
     */
    private static OfflineCacheDumpAppPlugin INSTANCE;

    public static synchronized OfflineCacheDumpAppPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OfflineCacheDumpAppPlugin();
        }

        return INSTANCE;
    }

    /**
     * Execute command for this dumpapp
     * @param dumpContext   Context for the dump to which the response can be written
     * @throws DumpException
     */
    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream writer = dumpContext.getStdout();
        List<String> args = dumpContext.getArgsAsList();
        Iterator<String> argsIter = args.iterator();
        // No arguments prints usage, and an unknown command also falls through to usage.
        if(args.size() == 0) {
            this.writeUsage(writer);
        } else {
            String opt = ArgsHelper.nextArg(argsIter, "no command");
            if(opt.equals(CMD_LIST)) {
                this.doList(writer);
            } else if(opt.equals(CMD_PRINT)) {
                // print needs a file name; nextArg throws with "no filename" when it is missing.
                // Arguments after it are ignored.
                this.doPrint(ArgsHelper.nextArg(argsIter, "no filename"), writer);
            } else if(opt.equals(CMD_CLEAR)) {
                this.doClear(writer);
            }
            else {
                writeUsage(writer);
            }
        }
    }

    /**
     * Requests a list of the cache contents and writes the result to the output stream
     * @param writer output stream to write to
     */
    private void doList(PrintStream writer) {
        // Read once into a local so the null check and the call use the same listener even if
        // setListener replaces it in between. With no listener the command writes nothing.
        CacheCommandListener listener = cacheListener;
        if (listener != null) {
            listener.doList(writer);
        }

    }

    /**
     * Requests a dump of the given file from the cache and writes the result to the output stream
     * @param fileName  Name of the file to dump
     * @param writer output stream to write to
     */
    private void doPrint(String fileName, PrintStream writer) {
        CacheCommandListener listener = cacheListener;
        if (listener != null) {
            listener.doPrint(fileName, writer);
        }
    }

    /**
     * Clears the cache and writes the result to the writer
     * @param writer output stream to write to
     */
    private void doClear(PrintStream writer) {
        CacheCommandListener listener = cacheListener;
        if (listener != null) {
            listener.doClear(writer);
        }
    }

    /**
     * Interface for a class that wants to register for the various commands for this plugin
     */
    public interface CacheCommandListener {

        /**
         * Handler for cache contents list
         * @param writer output stream to write to
         */
        void doList(PrintStream writer);

        /**
         * Handler for dumping of a file
         * @param filename  Name of file to dump
         * @param writer output stream to write to
         */
        void doPrint(String filename, PrintStream writer);

        /**
         * Handler for clearing of the cache
         * @param writer output stream to write to
         */
        void doClear(PrintStream writer);
    }

    /**
     * class that wants to be notified by the various calls in this plugin
     */
    private static CacheCommandListener cacheListener;

    /**
     * Static, unlike the listeners of the other plugins: it can be set before getInstance is
     * called and is shared by every instance. Null turns list, print and clear into silent no-ops.
     */
    public static void setListener(CacheCommandListener listener) {
        cacheListener = listener;
    }

    /**
     *
     * @param writer output stream to write to
     */
    private void writeUsage(PrintStream writer) {
        writer.println("Usage: dumpapp cache <command> [command-options]");
        writer.println("Usage: dumpapp cache list");
        writer.println("Usage: dumpapp cache print <file name>");
        writer.println("Usage: dumpapp cache clear");
    }

    @Override
    public String getName() {
        return NAME;
    }
}

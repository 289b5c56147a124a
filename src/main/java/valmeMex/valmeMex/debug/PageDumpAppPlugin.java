package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;

public class PageDumpAppPlugin implements DumperPlugin {

	private static final String NAME = "page";
	private static final String CMD_RELOAD = "reload";

	/** Listener to get signalled for a page reload */
	private OnReloadCommand onReloadCommandListener;

	/** Singletone for this class */
	private static PageDumpAppPlugin INSTANCE;


	/**
	 * Singleton for creating, and returning, an instance of this class
	 *
	 * @return instance of this class
	 */
	public static synchronized PageDumpAppPlugin getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PageDumpAppPlugin();
		}

		return INSTANCE;
	}

	/**
	 * To get singleton
	 */
	private PageDumpAppPlugin() {
	}

	@Override
	public void dump(DumperContext dumpContext) throws DumpException {

		PrintStream writer = dumpContext.getStdout();

		final List<String> args = dumpContext.getArgsAsList();
		final Iterator<String> argsIter = args.iterator();

		// if no options      
		if(args.size() == 0) {
			writeUsage(writer);
			return;
		}

		// Cannot fail here because args is non-empty. Only the first argument selects the command.
		String opt = ArgsHelper.nextArg(argsIter,  "no arg");

		if(opt.equals(CMD_RELOAD)) {
			doReload(writer);
		}
		else {
			writeUsage(writer);
		}
	}

	/**
	 * Unlike the other plugins, a missing listener is reported both to the log and to the command
	 * output.
	 */
	private void doReload(PrintStream writer) {
		if (onReloadCommandListener != null) {
			onReloadCommandListener.onReload();
			writer.println("requested page reload");
		}
		else {
			Logger.logDebug("could not do reload because no reload command listener");
			writer.println("could not do reload because no reload command listener");
		}
	}

	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp page <command> [command-options]");
		writer.println("Usage: dumpapp page reload");
	}

	/**
	 * set the listener to signal when the session reload command is received
	 *
	 * @param onReloadCommandListener listener for reload command
	 */
	public void setOnReloadCommandListener(OnReloadCommand onReloadCommandListener) {
		// Only one listener is held, and a later call replaces the earlier one.
		this.onReloadCommandListener = onReloadCommandListener;
	}

	/**
	 * Pops the listener
	 */
	public void popReloadCommandListener() {
		// Clears unconditionally, even if another listener was set since. No earlier listener is
		// restored.
		this.onReloadCommandListener = null;
	}

	/**
	 * Interface to the class that wants to be signalled for the reload command
	 */
	public interface OnReloadCommand {

		/**
		 * Fired when the reload is received
		 */
		void onReload();
	}

	@Override
	public String getName() {
		return NAME;
	}

}

package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class NotificationDumpAppPlugin implements DumperPlugin {

	private static NotificationDumpAppPlugin instance;

	private static final String NAME = "notification";
	private static final String CMD_LIST_SUBSCRIPTIONS = "list-subscriptions";

	/**
	 * Interface for a class that wants to register for the various commands for this plugin
	 */
	public interface NotificationDumpAppPluginListener {

		/**
		 * Handler for the list of firebase subscriptions
		 * @param writer output stream to write to
		 */
		void doListSubscriptions(PrintStream writer);
	}

	/**
	 * class that wants to be notified by the various calls in this plugin
	 */
	private NotificationDumpAppPluginListener listener;

	/**
	 * Private so getInstance is the only way to obtain the shared instance.
	 */
	private NotificationDumpAppPlugin() {

	}

	/**
	 * Create the singleton for this class
	 * @return instance of this class
	 */
	public static synchronized NotificationDumpAppPlugin getInstance() {
		if (instance == null) {
			instance = new NotificationDumpAppPlugin();
		}

		return instance;
	}

	/**
	 * Sets the class that wants to be notified by the various calls in this plugin
	 * @param listener class that wants to be notified by the various calls in this plugin
	 */
	public void setListener(NotificationDumpAppPluginListener listener) {
		// Replaces any earlier listener. With null, list-subscriptions writes nothing.
		this.listener = listener;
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

		// Cannot fail here because args is non-empty. Only the first argument is read and any
		// extras are ignored.
		String opt = ArgsHelper.nextArg(argsIter,  "no arg");

		if(opt.equals(CMD_LIST_SUBSCRIPTIONS)) {
			doListSubscriptions(writer);
		}
		else {
			writeUsage(writer);
		}
	}


	/**
	 * Get list of firebase subscriptions to the writer
	 * @param writer output stream to write to
	 */
	private void doListSubscriptions(PrintStream writer) {

		// With no listener nothing is written, so the command produces no output at all.
		if (listener != null) {
			listener.doListSubscriptions(writer);
		}
	}

	/**
	 *
	 * @param writer output stream to write to
	 */
	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp notification <command>");
		writer.println("Usage: dumpapp notification list-subscriptions");
	}


	@Override
	public String getName() {
		return NAME;
	}


}

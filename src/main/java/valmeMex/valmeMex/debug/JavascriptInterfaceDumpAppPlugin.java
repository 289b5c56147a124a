/*
 * A Stetho dumpapp plugin named js that lets a command-line session run JavaScript in the web view
 * or open an app by its guid. One shared instance comes from getInstance. The host must call
 * initializeInterface with a JavascriptInjector before either command has an effect; until then
 * each command only prints that no engine is active. dump takes the first argument as the command
 * and the next as its payload, and prints usage for no arguments or an unknown command.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * Use from th command line to exec js in the webview
 * 
 *
 */
public class JavascriptInterfaceDumpAppPlugin implements DumperPlugin {
	
	private static JavascriptInterfaceDumpAppPlugin INSTANCE;
	/**
	 * This stays null until initializeInterface runs, and both command handlers check it before
	 * use.
	 */
	private JavascriptInjector injector;
	
	private static final String NAME = "js";
	private static final String CMD_EXEC = "exec";
	private static final String CMD_OPEN_APP = "open-app";
	
	/**
	 * Must initialize and share with the injector to allow for js injection
	 */
	public interface JavascriptInjector {
		
		/**
		 * Put in javascript to execute the passed code
		 */
		void executeJavascript(String js);
		
	}

	
	public static synchronized JavascriptInterfaceDumpAppPlugin getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new JavascriptInterfaceDumpAppPlugin();
		}

		return INSTANCE;
	}
	
	public void initializeInterface(JavascriptInjector injector) {
		this.injector = injector;
	}
	
	
	/* (non-Javadoc)
	 * @see com.facebook.stetho.dumpapp.DumperPlugin#dump(com.facebook.stetho.dumpapp.DumperContext)
	 */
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

		// ArgsHelper.nextArg throws a DumpException carrying this message when the argument is
		// missing, as with "js exec" given alone.
		String opt = ArgsHelper.nextArg(argsIter,  "no command argument");

		if(opt.equals(CMD_EXEC)) {         
			doExecJs(ArgsHelper.nextArg(argsIter, "no javascript to execute"), writer);
		}   
		else if(opt.equals(CMD_OPEN_APP)) {
			doOpenApp(ArgsHelper.nextArg(argsIter, "no app to open"), writer);
		}
		else {
			writeUsage(writer); 
		}
		
	}
	
	private void doOpenApp(String appGuid, PrintStream writer) {
		if (this.injector == null) {
			writer.println("no javascript engine active");
		}
		else {
			// The navigation call is wrapped in a zero-delay setTimeout, so it runs on a later
			// turn of the page's event loop rather than inside the injected script.
			String js = "setTimeout(function() {JeeneeAndroid.navigateToApp(\"" + appGuid + "\", \"\");}, 0);";
			this.injector.executeJavascript(js);
			writer.println("opening app: " + appGuid);
		}
	}
	

	private void doExecJs(String js, PrintStream writer) {
		if (this.injector == null) {
			writer.println("no javascript engine active");
		}
		else {
			this.injector.executeJavascript(js);
			writer.println("executing javascript :\n" + js);
		}
	}


	private void writeUsage(PrintStream writer) {
		writer.println("Usage: dumpapp js <command> [command-options]");
		writer.println("Usage: dumpapp js exec <js to execute>");
		writer.println("Usage: dumpapp js open-app <appguid of app to open>");
	}

	@Override
	public String getName() {
		return NAME;
	}

}

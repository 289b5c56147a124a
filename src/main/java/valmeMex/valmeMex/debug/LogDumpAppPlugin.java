/*
 * A Stetho dumpapp plugin named log that writes the app's whole log, from its beginning, to the
 * command-line output. An IOException while appending is printed rather than passed on.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.IOException;

import valmeMex.valmeMex.helpers.Logger;

public class LogDumpAppPlugin implements DumperPlugin {

	private static final String NAME = "log";

	@Override
	public void dump(DumperContext dumpContext) throws DumpException {

		try {
			dumpContext.getStdout().append(Logger.getLogFromBeginningUNSAFE());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getName() {
		return NAME;
	}

}

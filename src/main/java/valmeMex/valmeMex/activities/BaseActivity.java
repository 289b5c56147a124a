/*
 * Provides a base Activity that makes the status bar black on create, shows alert-styled dialogs,
 * and sends permission and activity results to callbacks keyed by request code. A permission
 * request first drops permissions that are already granted. It may then show a rationale dialog,
 * registers the callback in permissionCallbacks, and asks the system; onRequestPermissionsResult
 * later passes the combined outcome back through that container. Subclasses register
 * activity-result handlers in initializeActivityResultHandlers, which the constructor calls, and
 * onActivityResult dispatches to them.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.PermissionResultCallbackContainer;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class BaseActivity extends Activity {
	/** map of request code to the callback for permission result */
	private PermissionResultCallbackContainer permissionCallbacks = new PermissionResultCallbackContainer();
	/** map of request code to the handler for activity result */
	private HashMap<Integer, ActivityResultHandler> resultHandlers = new HashMap<>();

	/**
	 * This runs inside the constructor, after BaseActivity's own field initializers but before any
	 * subclass field initializers. Overrides of initializeActivityResultHandlers can use
	 * resultHandlers, but they must not read their own subclass fields.
	 */
	public BaseActivity() {
		initializeActivityResultHandlers();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStatusBarColor(Color.BLACK);
	}

	/**
	 * The OK button only dismisses the dialog, and no cancel listener is set.
	 */
	public final void displayErrorDialog(String title, String subtitle, String okButtonText) {
		displayErrorDialog(title, subtitle, okButtonText, new OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}

		}, null);
	}

	/**
	 * When onCancelListener is null, the builder's default cancel behaviour is left in place.
	 */
	public final void displayErrorDialog(String title, String subtitle, String okButtonText, OnClickListener okButtonClickListener,
			OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = getAlertDialogBuilder(this)
				.setTitle(title).setMessage(subtitle).setPositiveButton(okButtonText, okButtonClickListener);
		if (onCancelListener != null) {
			builder.setOnCancelListener(onCancelListener);
		}
		builder.show();
	}

	/**
	 * This is static so other classes can build dialogs with the same Material alert theme from
	 * any Context.
	 */
	public static Builder getAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
	}

	protected final void explicitlyRequestPermission(Collection<String> permissions, final int requestCode,
			final PermissionResultCallback callback) {
		explicitlyRequestPermission(permissions, requestCode, callback, null);
	}

	/**
	 * Only permissions not yet granted are requested. If every permission is already granted, the
	 * callback runs at once with an empty results array and Success, and nothing is registered. A
	 * rationale dialog is considered only when dialogSubtitle is non-null and the device runs API
	 * 23 or later. It appears if any missing permission wants a rationale, and the request starts
	 * only when the user taps OK; cancelling the dialog sends no request.
	 */
	protected final void explicitlyRequestPermission(Collection<String> permissions, final int requestCode,
			final PermissionResultCallback callback, String dialogSubtitle) {
		List<String> notGrantedPermissions = new ArrayList<>();

		for (String permission : permissions) {
			if (!(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
				Logger.logDebug("permission " + permission + " was not already granted, adding it to list");
				notGrantedPermissions.add(permission);
			}
		}

		if (notGrantedPermissions.size() == 0) {
			// all required permissions are granted so procede normally without asking
			callback.onPermissionResult(new int[0], Status.Success);
			return;
		}

		// ActivityCompat.requestPermissions takes an array, so the list is copied into one of
		// exactly the right size.
		String[] permissionsNotGrantedArray = new String[notGrantedPermissions.size()];
		notGrantedPermissions.toArray(permissionsNotGrantedArray);

		boolean shouldDisplayPermissionRationale = false;
		if (dialogSubtitle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < permissionsNotGrantedArray.length; i++) {
				if (shouldShowRequestPermissionRationale(permissionsNotGrantedArray[i])) {
					shouldDisplayPermissionRationale = true;
					break;
				}
			}
		}

		if (shouldDisplayPermissionRationale) {
			displayErrorDialog(
					getResources().getString(R.string.permission_not_granted_dialog_title),
					dialogSubtitle,
					getResources().getString(R.string.permission_not_granted_ok_text),
					(dialog, which) -> requestNotGrantedPermissions(permissionsNotGrantedArray, requestCode, callback),
					null);
		} else {
			requestNotGrantedPermissions(permissionsNotGrantedArray, requestCode, callback);
		}
	}

	/**
	 * The callback is registered before the system request so that it is already stored when
	 * onRequestPermissionsResult arrives with this code.
	 */
	private void requestNotGrantedPermissions(String[] permissionsNotGrantedArray, int requestCode, PermissionResultCallback callback) {
		permissionCallbacks.registerCallback(requestCode, callback);
		ActivityCompat.requestPermissions(BaseActivity.this, permissionsNotGrantedArray, requestCode);
	}

	/**
	 * Each request code holds at most one handler. A second registration throws
	 * IllegalStateException instead of replacing the first handler.
	 */
	protected final void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
		if (resultHandlers.containsKey(requestCode)) {
			throw new IllegalStateException("already have a result handler for request code: " + requestCode);
		}
		resultHandlers.put(requestCode, handler);
	}

	protected void initializeActivityResultHandlers() {
        // override in child classes to add result handlers
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes without a registered handler are ignored here.
		if (resultHandlers.containsKey(requestCode)) {
			resultHandlers.get(requestCode).onActivityResult(resultCode, data);
		}
	}

	protected final void setStatusBarColor(@ColorInt int color) {
		final Window window = getWindow();

		// Window.setStatusBarColor only takes effect when translucent status is off and system bar
		// backgrounds are drawn, so both flags are set first.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		window.setStatusBarColor(color);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.logDebug("recieved permission result with requestCode: " + requestCode + "for permissions: "
				+ Util.arrayToString(permissions) + " results: " + Arrays.toString(grantResults));
		// An empty results array counts as not granted. Otherwise every entry must be
		// PERMISSION_GRANTED: for example, {GRANTED, DENIED} gives false, which Status.fromBoolean
		// turns into the failure status.
		boolean granted = grantResults.length != 0;

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		permissionCallbacks.executeCallback(requestCode, grantResults, Status.fromBoolean(granted));
	}
}

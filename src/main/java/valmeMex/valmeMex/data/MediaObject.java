/*
 * Carries the options for one media capture request between Android components as a Parcelable. It
 * is built either from a JSON argument string or from explicit values. The JSON constructor fills
 * defaults for optional keys that are absent. The Parcel constructor and writeToParcel must handle
 * the fields in the same order.
 */
package valmeMex.valmeMex.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold data from WebAppInterface.runMediaTool
 */

public class MediaObject implements Parcelable {
	
	public String JSCallback;
	public boolean galleryEnabled;
	public int photoWidth;
	public boolean skipRemoteUpload;
	/**
	 * Neither constructor sets this, so it stays null until assigned elsewhere; it is still
	 * written to and read from the parcel.
	 */
	public String mediaToken;
	public String drzZone;
	// This variable will be used to determine whether to display mediaObject on MediaGallery View
	public boolean exposeToGallery;
	

	public static final int DEFAULT_PHOTO_WIDTH = 600;

	private static final String CALLBACK_KEY = "callback";
	private static final String GALLERY_ENABLED_KEY = "galleryEnabled";
	private static final String PHOTO_WIDTH_KEY = "photoWidth";
	private static final String SKIP_REMOTE_UPLOAD_KEY = "skipRemoteUpload";
	private static final String DRZ_ZONE_KEY = "drzZone";
	private static final String EXPOSE_TO_GALLERY_KEY = "exposeToGallery";

	public  MediaObject(String argsJsonString) throws JSONException {
		JSONObject args = new JSONObject(argsJsonString);
		// The callback and galleryEnabled keys are required, and getString or getBoolean throws
		// JSONException if either is missing. The other keys fall back to defaults, so a missing
		// photoWidth gives 600 and a missing exposeToGallery gives true.
		JSCallback = args.getString(CALLBACK_KEY);
		galleryEnabled = args.getBoolean(GALLERY_ENABLED_KEY);
		photoWidth = args.optInt(PHOTO_WIDTH_KEY, DEFAULT_PHOTO_WIDTH);
		skipRemoteUpload = args.optBoolean(SKIP_REMOTE_UPLOAD_KEY, false);
		// The has check leaves drzZone null when the key is absent, instead of throwing.
		drzZone = args.has(DRZ_ZONE_KEY) ? args.getString(DRZ_ZONE_KEY) : null;
		exposeToGallery = args.optBoolean(EXPOSE_TO_GALLERY_KEY, true);
	}
	
	/***
	 * Constructor
	 * @param JSCallback The function to be called in the JS context upon completion
	 * but before uploading is complete.
	 * @param galleryEnabled
	 */
	public MediaObject(String JSCallback, boolean galleryEnabled, String drzZone) {
		this.JSCallback = JSCallback;
		this.galleryEnabled = galleryEnabled;
		this.photoWidth = DEFAULT_PHOTO_WIDTH;
		this.skipRemoteUpload = false;
		this.drzZone = drzZone;
		this.exposeToGallery = true;
	}

	protected MediaObject(Parcel in) {
		// Reads the fields in exactly the order writeToParcel writes them; any reordering on one
		// side corrupts every later field. Each boolean comes back from one byte, where non-zero
		// means true.
		JSCallback = in.readString();
		galleryEnabled = in.readByte() != 0;
		photoWidth = in.readInt();
		skipRemoteUpload = in.readByte() != 0;
		mediaToken = in.readString();
		drzZone = in.readString();
		exposeToGallery = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(JSCallback);
		parcel.writeByte((byte) (galleryEnabled ? 1 : 0));
		parcel.writeInt(photoWidth);
		parcel.writeByte((byte) (skipRemoteUpload ? 1 : 0));
		parcel.writeString(mediaToken);
		parcel.writeString(drzZone);
		parcel.writeByte((byte) (exposeToGallery ? 1 : 0));
	}

	/**
	 * The Android Parcelable contract needs this so the system can rebuild instances and arrays
	 * from a Parcel.
	 */
	public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
		@Override
		public MediaObject createFromParcel(Parcel in) {
			return new MediaObject(in);
		}

		@Override
		public MediaObject[] newArray(int size) {
			return new MediaObject[size];
		}
	};

	@Override
	public String toString() {
		return "MediaObject{" +
				"JSCallback='" + JSCallback + '\'' +
				", galleryEnabled=" + galleryEnabled +
				", photoWidth=" + photoWidth +
				", skipRemoteUpload=" + skipRemoteUpload +
				", mediaToken='" + mediaToken + '\'' +
				", drzZone='" + drzZone + '\'' +
				", exposeToGallery='" + exposeToGallery + '\'' +
				'}';
	}
}

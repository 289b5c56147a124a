/*
 * Carries EXIF metadata from one image to another by reading a fixed list of tags into a plain
 * string map and writing that map back onto a file. In a typical flow, getExif reads the source,
 * then setExifDimensions and resetExifOrientationIfNeeded adjust the copy to match a resized or
 * rotated output, and addExifToFile writes it. Read failures yield an empty map rather than an
 * exception. A missing orientation tag reads as -1, which no orientation check treats as a
 * rotation.
 */
package valmeMex.valmeMex.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valmeMex.valmeMex.helpers.Logger;

public class ExifUtils {

    /**
     * Mutable tag-to-value map; insertion order is not kept, and getTags returns the map's live
     * key set.
     */
    public static class Exif {
        private Map<String, String> exifData = new HashMap<>();

        public void putAttribute(String tag, String value) {
            exifData.put(tag, value);
        }

        public String getAttribute(String tag) {
            return exifData.get(tag);
        }

        public Set<String> getTags() {
            return exifData.keySet();
        }
    }

    // Tags read from images
    private static final String[] EXIF_TAGS = {
            "BitsPerSample",
            "Compression",
            "Copyright",
            "DateTime",
            "ImageDescription",
            "ImageLength",
            "ImageWidth",
            "JPEGInterchangeFormat",
            "JPEGInterchangeFormatLength",
            "Make",
            "Model",
            "Orientation",
            "PhotometricInterpretation",
            "PlanarConfiguration",
            "PrimaryChromaticities",
            "ReferenceBlackWhite",
            "ResolutionUnit",
            "RowsPerStrip",
            "SamplesPerPixel",
            "Software",
            "StripByteCounts",
            "StripOffsets",
            "TransferFunction",
            "WhitePoint",
            "XResolution",
            "YCbCrCoefficients",
            "YCbCrPositioning",
            "YCbCrSubSampling",
            "YResolution",
            "ApertureValue",
            "BrightnessValue",
            "CFAPattern",
            "ColorSpace",
            "ComponentsConfiguration",
            "CompressedBitsPerPixel",
            "Contrast",
            "CustomRendered",
            "DateTimeDigitized",
            "DateTimeOriginal",
            "DeviceSettingDescription",
            "DigitalZoomRatio",
            "ExifVersion",
            "ExposureBiasValue",
            "ExposureIndex",
            "ExposureMode",
            "ExposureProgram",
            "ExposureTime",
            "FNumber",
            "FileSource",
            "Flash",
            "FlashEnergy",
            "FlashpixVersion",
            "FocalLength",
            "FocalLengthIn35mmFilm",
            "FocalPlaneResolutionUnit",
            "FocalPlaneXResolution",
            "FocalPlaneYResolution",
            "GainControl",
            "ISOSpeedRatings",
            "ImageUniqueID",
            "LightSource",
            "MakerNote",
            "MaxApertureValue",
            "MeteringMode",
            "NewSubfileType",
            "OECF",
            "PixelXDimension",
            "PixelYDimension",
            "RelatedSoundFile",
            "Saturation",
            "SceneCaptureType",
            "SceneType",
            "SensingMethod",
            "Sharpness",
            "ShutterSpeedValue",
            "SpatialFrequencyResponse",
            "SpectralSensitivity",
            "SubfileType",
            "SubSecTime",
            "SubSecTimeDigitized",
            "SubSecTimeOriginal",
            "SubjectArea",
            "SubjectDistance",
            "SubjectDistanceRange",
            "SubjectLocation",
            "UserComment",
            "WhiteBalance",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSAreaInformation",
            "GPSDOP",
            "GPSDateStamp",
            "GPSDestBearing",
            "GPSDestBearingRef",
            "GPSDestDistance",
            "GPSDestDistanceRef",
            "GPSDestLatitude",
            "GPSDestLatitudeRef",
            "GPSDestLongitude",
            "GPSDestLongitudeRef",
            "GPSDifferential",
            "GPSImgDirection",
            "GPSImgDirectionRef",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSMapDatum",
            "GPSMeasureMode",
            "GPSProcessingMethod",
            "GPSSatellites",
            "GPSSpeed",
            "GPSSpeedRef"
    };

    /**
     * A missing file or a failed read returns an empty Exif. Tags the image lacks are skipped, so
     * the values read here are never null.
     */
    public static Exif getExif(File file) {
        Exif exif = new Exif();
        if (file.exists()) {
            try {
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                String attribute;
                for (String tag : EXIF_TAGS) {
                    attribute = exifInterface.getAttribute(tag);
                    if (attribute != null) {
                        exif.putAttribute(tag, attribute);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.logDebug("Done reading exif. Tags count: " + exif.getTags().size());
        return exif;
    }

    /**
     * The stream is read but not closed here, so closing remains with the caller. An IOException
     * while parsing returns an empty Exif.
     */
    public static Exif getExif(InputStream inputStream) {
        Exif exif = new Exif();
        try {
            ExifInterface exifInterface = new ExifInterface(inputStream);
            String attribute;
            for (String tag : EXIF_TAGS) {
                attribute = exifInterface.getAttribute(tag);
                if (attribute != null) {
                    exif.putAttribute(tag, attribute);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logDebug("Done reading exif. Tags count: " + exif.getTags().size());
        return exif;
    }

    /**
     * Does nothing when the file is missing. An IOException is printed and swallowed, so the
     * caller learns nothing of the failure.
     */
    public static void addExifToFile(File file, Exif exifData) {
        if (file.exists()) {
            try {
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                String attribute;
                for (String tag : exifData.getTags()) {
                    attribute = exifData.getAttribute(tag);
                    // Every stored tag is written and overwrites the file's existing value for
                    // that tag; tags not in the map keep their current value.
                    exifInterface.setAttribute(tag, attribute);
                }
                // saveAttributes rewrites the file, so nothing is persisted until this call
                // returns.
                exifInterface.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the dimensions of a resized output; for example, 1000 and 750 are stored as "1000"
     * under ImageWidth and "750" under ImageLength.
     */
    public static void setExifDimensions(Exif exif, int width, int height) {
        exif.putAttribute("ImageWidth", String.valueOf(width));
        exif.putAttribute("ImageLength", String.valueOf(height));
    }

    /**
     * After the pixels have been turned, for instance by BitmapUtil.rotateToCorrectOrientation, a
     * remaining 90/180/270 tag would make readers that honour it rotate the image again, so the
     * tag is set to normal. Mirrored and other values are left as they are.
     */
    public static void resetExifOrientationIfNeeded(Exif exif) {
        int orientation = getOrientation(exif);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_ROTATE_270:
                exif.putAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                break;
        }
    }

    /**
     * Returns the raw EXIF orientation code. Integer.parseInt throws NumberFormatException for
     * null or non-numeric text, so a missing or malformed tag gives -1.
     */
    public static int getOrientation(Exif exif) {
        try {
            return Integer.parseInt(exif.getAttribute("Orientation"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }
}

/*
 * Static helpers shared across the app for URLs, query strings, file URIs, Base64 data URIs,
 * intents, pending-intent flags and small formatting jobs. None of them keep state. The URI
 * helpers fall back on one another: fileNameFromUri uses getPathFromUri and then fileNameFromPath,
 * and getFileAsBase64String tries a direct file read before the content resolver. The application
 * context comes from AppSheetApplication.getContext(), so callers need the application to be
 * running.
 */
package valmeMex.valmeMex.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;

public final class Util {

    private Util() {
    }

    /**
     * Splits the URL's query on "&", and each pair on its first "=", URL-decoding both sides as
     * UTF-8. For "?a=1&b&c=x%3Dy" the result is a→"1", b→"" and c→"x=y". A repeated key keeps its
     * first position in the LinkedHashMap but takes the last value. No query gives an empty map,
     * and a malformed URL throws MalformedURLException.
     */
    public static Map<String, String> getQueryStringParameters(String urlStr)
        throws UnsupportedEncodingException, MalformedURLException {

        Map<String, String> queryStringParams = new LinkedHashMap<>();
        URL url = new URL(urlStr);
        String query = url.getQuery();
        if (query == null) {
            return queryStringParams;
        }
        String[] params = query.split("&");
        for (String param : params) {
            // With no "=", the index is the length, so the key is the whole pair and Math.min
            // below clamps the value's start to the end, giving "".
            int indexOfFirstEqual = param.contains("=") ? param.indexOf("=") : param.length();
            String key = URLDecoder.decode(param.substring(0, indexOfFirstEqual), "UTF-8");
            String value = URLDecoder.decode(param.substring(Math.min(indexOfFirstEqual + 1, param.length())), "UTF-8");

            queryStringParams.put(key, value);
        }
        return queryStringParams;
    }

    public static String combinePaths(String basePathStr, String newPathStr) {
        File basePathFile = new File(basePathStr);
        File newFile = new File(basePathFile, newPathStr);
        return newFile.getPath();
    }

    /**
     * Only a leading "/" counts, which suits Android's Unix-style paths.
     */
    public static boolean isAbsolutePath(String path) {
        return path.startsWith("/");
    }

    public static String[] unique(String[] array) {
        // A HashSet drops duplicates but not order, so the output order is unspecified.
        Set<String> set = new HashSet<String>(Arrays.asList(array));
        return set.toArray(new String[0]);
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Builds "{ a, b, c }", or "{  }" for an empty array. Each element must be non-null, because
     * toString is called on it.
     */
    public static <T> String arrayToString(T[] array) {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");

        for (int i = 0; i < array.length; i++) {
            sb.append(array[i].toString());
            if (i < array.length - 1) {
                sb.append(", ");
            }
        }

        sb.append(" }");

        return sb.toString();
    }

    /**
     * Simple way to check whether you are connected to the Internet
     */
    public static boolean isConnectedToInternet(Context c) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getStackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Puts each item after a space, so [a, b] gives "{ a b }" and an empty collection gives "{ }".
     */
    public static <T> String stringifyCollection(Collection<T> collection) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        for (T item : collection) {
            sb.append(" ");
            sb.append(item.toString());
        }

        sb.append(" }");

        return sb.toString();
    }

    /**
     * Converts each element with toString, so nested arrays or objects come out as JSON text. An
     * index whose get throws JSONException is skipped, and the list can be shorter than the array.
     */
    public static List<String> jsonArrayToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
            }
        }
        return list;
    }

    public static void run(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    public static List<String> stringifiedJsonArrayToList(String input) throws JSONException {
        return Util.jsonArrayToList(new JSONArray(input));
    }

    /**
     * UUID.fromString throws on null as well as on bad format, and the catch turns both into
     * false.
     */
    public static boolean isGuid(String potentialGuid) {
        try {
            UUID.fromString(potentialGuid);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Performs deep dive and flattens Bundle to a string */
    public static String stringifyBundle(String parentKey, Bundle b) {
        String log = parentKey + ": {\n";
        for (String key : b.keySet()) {
            Object value = b.get(key);
            if (value instanceof Bundle) {
                log += stringifyBundle(key, (Bundle) value);
            } else {
                log += key + ": " + value + "\n";
            }
        }
        return log + "}\n";
    }

    /**
     * Returns "data:<mime>;base64,<bytes>", or "data:;base64,..." when the resolver knows no MIME
     * type. The bytes are encoded with NO_WRAP so the URI has no line breaks. It returns null when
     * the stream can't be opened or read.
     */
    public static String getFileAsBase64String(Uri fileUri) {
        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append("data:");

        String imageMimeType = AppSheetApplication.getContext().getContentResolver().getType(fileUri);
        if (!TextUtils.isEmpty(imageMimeType)) {
            fileBuilder.append(imageMimeType);
        }

        fileBuilder.append(";base64,");

        try {
            // A readable local file is read directly. Otherwise, for example with a content URI
            // whose derived path doesn't exist, the content resolver stream is used.
            File file = new File(getPathFromUri(fileUri));

            if (file.isFile() && file.canRead()) {
                fileBuilder.append(Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP));
            } else {
                try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(fileUri)) {
                    if (inputStream == null) {
                        Logger.logDebug("Can't read file: " + file.getAbsolutePath());
                        return null;
                    }

                    byte[] byteArray = IOUtils.toByteArray(inputStream);
                    fileBuilder.append(Base64.encodeToString(byteArray, Base64.NO_WRAP));
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            return null;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            return null;
        }

        return fileBuilder.toString();
    }

    /**
     * A file URI returns its path as it stands. Any other URI keeps only the text between the
     * first and second ":" of its path. For example, "/document/primary:DCIM/a.jpg" becomes
     * "DCIM/a.jpg".
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String file = new File(uri.getPath()).getPath();
        if (file.contains(":")) {
            file = file.split(":")[1];
        }
        return file;
    }

    public static String fileNameFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        // For content URIs the provider's DISPLAY_NAME is preferred. If the cursor is null or
        // empty, control falls through to the path-based name.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = AppSheetApplication.getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }

        return fileNameFromPath(getPathFromUri(uri));
    }

    /**
     * Returns 0 for a null URI, a missing row, or a SIZE that NumberUtils.toLong can't parse.
     */
    public static long fileSizeFromUri(Uri uri) {
        if (uri == null) {
            return 0;
        }

        try (Cursor cursor = AppSheetApplication.getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return NumberUtils.toLong(cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)), 0L);
            }
        }

        return 0;
    }

    /**
     * Takes the last separator-delimited segment: "a/b/c.txt" gives "c.txt". Trailing empty
     * segments are dropped by split, so "a/b/" gives "b".
     */
    public static String fileNameFromPath(String filePath) {
        if (isNullOrEmpty(filePath)) {
            return null;
        }
        String[] pathParts = filePath.split(File.separator);
        return pathParts[pathParts.length - 1];
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private static final String PDF_SUFFIX = ".pdf";

    public static boolean isPdfUrl(String urlString) {
        if (caseInsensitiveEndsWith(urlString, PDF_SUFFIX)) {
            return true;
        }

        Uri uri = Uri.parse(urlString);

        if (caseInsensitiveEndsWith(uri.getPath(), PDF_SUFFIX)) {
            return true;
        }

        try {
            String fileName = uri.getQueryParameter("fileName");
            if (fileName != null) {
                return caseInsensitiveEndsWith(fileName, PDF_SUFFIX);
            }

            String base64Param = uri.getQueryParameter("i");
            if (base64Param != null) {
                fileName = getFileNameFromEncodedParam(base64Param);
                if (fileName != null) {
                    return caseInsensitiveEndsWith(fileName, PDF_SUFFIX);
                }
            }
        } catch (UnsupportedOperationException e) {
            return false;
        }

        return false;
    }

    /**
     * Null on either side gives false, not an exception.
     */
    public static boolean caseInsensitiveEndsWith(String main, String suffix) {
        return main != null
                && suffix != null
                && main.toLowerCase().endsWith(suffix.toLowerCase());
    }


    /**
     * Expects the decoded text to have the form "k=v&fileName=doc.pdf" and returns the first
     * non-empty fileName value. Bad Base64 makes decode throw, which is caught and returns null.
     * The bytes are read in the platform default charset.
     */
    public static String getFileNameFromEncodedParam(String encodedParam) {
        try {
            byte[] decodedBytes = Base64.decode(encodedParam, Base64.DEFAULT);
            String decodedString = new String(decodedBytes);
            String[] pairs = decodedString.split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if (keyValue[0].equals("fileName") && keyValue.length > 1) {
                    return keyValue[1];
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * The resource string must have a format placeholder, which is filled with the app_name
     * string.
     */
    public static String getStringWithAppName(int resourceId) {
        Context context = AppSheetApplication.getContext();

        return context.getString(resourceId, context.getString(R.string.app_name));
    }

    public static boolean isThemeDark(String theme) {
        if (theme == null) {
            return false;
        }
        // Strips quotes and lowercases, so "\"Dark\"" and "darkBlue" both count as dark.
        String normalizedTheme = theme.toLowerCase().replace("\"", "");
        return normalizedTheme.startsWith("dark");
    }
    /**
     * Returns the duration in milliseconds, or 0 when the source can't be opened or has no
     * duration metadata. The retriever is released in finally whatever the outcome.
     */
    public static long getVideoDuration(Uri uri) {
        long duration = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(AppSheetApplication.getContext(), uri);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(durationStr);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            try { retriever.release(); } catch (Exception e) { e.printStackTrace(); }
        }

        return duration;
    }

    /**
     * Clearing the component and adding CATEGORY_BROWSABLE, on both the intent and any selector,
     * means it can only resolve implicitly to activities that accept browsable intents. The intent
     * is changed in place.
     */
    public static void sanitizeIntent(Intent intent) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            Intent selector = intent.getSelector();
            if (selector != null) {
                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                selector.setComponent(null);
            }
    }

    /**
     * Extensions longer than four characters are rejected. So "a/photo.jpeg" gives ".jpeg", while
     * "a.jpg?x=1" (extension "jpg?x=1") gives "".
     */
    public static String getFileExtensionFromUrl(String imageUrl) {
        String extension = FilenameUtils.getExtension(imageUrl);
        if (extension != null && !extension.isEmpty() && extension.length() <= 4) {
            return "." + extension;
        }
        return "";
    }

    /**
     * On Android S and later the flag is always explicit. From M to R, mutable means no flag (0).
     * Below M, where FLAG_IMMUTABLE is unavailable, it is always 0.
     */
    public static int getPendingIntentMutableFlag(boolean isMutable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isMutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isMutable ? 0 : PendingIntent.FLAG_IMMUTABLE;
        } else {
            return 0;
        }
    }

    /**
     * Maps single power-of-two format codes to display names. Any other value, including a
     * combination of bits, gives "unknown".
     */
    public static String getBarcodeFormat(int barcodeFormat) {
        switch (barcodeFormat) {
            case 1 :
                return "Code 128"            ;
            case 2 :
                return "Code 39"            ;
            case 4 :
                return "Code 93"            ;
            case 8 :
                return "Codabar"            ;
            case 16  :
                return "Data Matrix"            ;
            case 32  :
                return "EAN-13"            ;
            case 64  :
                return "EAN-8"            ;
            case 128  :
                return "ITF"            ;
            case 256  :
                return "QR Code"            ;
            case 512  :
                return "UPC-A"            ;
            case 1024 :
                return "UPC-E"            ;
            case 2048  :
                return "PDF 417"            ;
            case 4096 :
                return "Aztec"     ;
            default :
                return "unknown";
        }
    }

    public static String notNull(@Nullable String value) {
        return value == null ? "" : value;
    }

    public static boolean isFedrampBuild() {
        return false;
    }


}

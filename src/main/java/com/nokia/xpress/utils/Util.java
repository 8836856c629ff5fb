package com.nokia.xpress.utils;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.nokia.xpress.R;
import com.nokia.xpress.XpressApplication;
import com.nokia.xpress.location.CountryProvider;
import com.nokia.xpress.location.LocaleBasedCountryProvider;
import com.nokia.xpress.location.SimBasedCountryProvider;
import com.nokia.xpress.location.XpressCountryProvider;
import com.nokia.xpress.searchengine.SearchEngine;
import com.nokia.xpress.ui.components.PageRenderView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class Util {
    private final static String TAG = "Util";

    public static final String URL_PATTERN = "(http|https|ftp)://";
    private static final String ICON_SUFFIX = ".icon";
    private static Pattern sYoutubeHostName = Pattern.compile("^.*(youtube\\.com|youtube\\.co\\.\\w\\w)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Private Constructor for Util class to prevent instantiation.
     */
    private Util() {
        // Do nothing
    }

    public static String getPropFromProperties(Context context, int resourceId, String property) {
        // Properties whose keys are stored and looked up in upper case
        class UpperCaseProperties extends Properties {
            @Override
            public String getProperty(String name) {
                return name == null ? super.getProperty(name) : super.getProperty(name.toUpperCase());
            }

            @Override
            public Object setProperty(String name, String value) {
                return super.setProperty(name.toUpperCase(), value);
            }

            @Override
            public synchronized Object put(Object key, Object value) {
                if (key != null && key instanceof String) {
                    return super.put(((String) key).toUpperCase(), value);
                }
                return super.put(key, value);
            }
        }
        final Properties properties = new UpperCaseProperties();
        InputStream is = null;
        // A missing or unreadable resource is ignored. The lookup then returns null.
        try {
            is = context.getResources().openRawResource(resourceId);
            properties.load(is);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Returns null when the key is absent.
        return properties.getProperty(property);
    }

    public static String parseContentDispositionParm(String contentDisposition, String key) {
        String strResult = null;

        try {
            // The header is rebuilt first, so the lookups below only ever see the form
            // 'attachment; filename="x";filename*=y;'. Any exception, such as a bad substring
            // range, makes the result null.
            String strSanitised = cleanContentDisposition(contentDisposition, true);
            if (strSanitised != null) {
                // try the extended 'key*=' value first
                String strKey = key + "*=";
                int nIndex = strSanitised.indexOf(strKey);
                if (nIndex >= 0) {
                    // extended encoding: charset'language'value
                    nIndex += strKey.length();
                    int nEndChar = strSanitised.indexOf(';', nIndex);
                    if (nEndChar < 0) {
                        nEndChar = strSanitised.length();
                    }
                    String strEncoded = strSanitised.substring(nIndex, nEndChar);

                    // skip the charset
                    nIndex = strEncoded.indexOf('\'');
                    // A quote at index 0 means an empty charset, and that is not accepted.
                    if (nIndex > 0 && nIndex < strEncoded.length()) {

                        // skip the language tag and extract the filename
                        nIndex = strEncoded.indexOf('\'', nIndex + 1);
                        if (nIndex > 0 && nIndex < strEncoded.length()) {
                            // Only the text after the second quote is URL-decoded. The charset and
                            // language parts are discarded.
                            strResult = StringUtils.decodeURL(strEncoded.substring(nIndex + 1, strEncoded.length()));
                        }
                    }
                } else {
                    // fall back to the quoted 'key=' value
                    strKey = key + "=";
                    nIndex = strSanitised.indexOf(strKey);
                    if (nIndex >= 0) {
                        // The extra 1 skips the opening quote that cleanContentDisposition always
                        // writes after 'filename='.
                        nIndex += (strKey.length() + 1);
                        int nEndChar = strSanitised.indexOf(';', nIndex);
                        if (nEndChar < 0) {
                            nEndChar = strSanitised.length();
                        }
                        // Subtracting 1 drops the closing quote before ';'. For example,
                        // 'filename="a.txt";' gives a.txt.
                        strResult = strSanitised.substring(nIndex, nEndChar - 1);
                    }
                }
            }
        } catch (Exception e) {
            // if anything goes wrong, handle as null
            strResult = null;
        }
        return strResult;
    }

    // return a best case safe encoding
    private static String cleanContentDisposition(String strSource, boolean bSourceIsHeader) {
        String strReturn = null;
        String[] strClean;
        if (bSourceIsHeader) {
            strClean = extractFilenamesFromDisposition(strSource);
        } else {
            // A bare name is treated as the plain value. It also fills the extended slot below.
            strClean = new String[] {null, createSafeFilename(strSource)};
        }

        if (strClean != null && (strClean[0] != null || strClean[1] != null)) {
            // Each missing slot is filled from the other, so the rebuilt header always carries
            // both 'filename=' and 'filename*='.
            if (strClean[0] == null) strClean[0] = strClean[1];
            if (strClean[1] == null) strClean[1] = strClean[0];
            strClean[0] = HttpExtValue.encodeES(strClean[0], true);
            strClean[1] = HttpExtValue.encodeES(strClean[1], false);
            strReturn = "attachment; filename=\"" + strClean[0] + "\";filename*=" + strClean[1]+";";
        }
        return strReturn;
    }

    // Returns the sanitised 'filename=' and 'filename*=' values of a
    // Content-Disposition header, or null if neither is usable.
    private static String[] extractFilenamesFromDisposition(String strOriginal) {
        String[] strClean = null;
        if (strOriginal != null && strOriginal.isEmpty() == false) {
            strClean = new String[2];

            String strPlainMatch = "filename=", strExtendedMatch = "filename*=";
            int nQuote1 = -1, nQuote2 = -1;

            // extract the plain filename
            // allow spaces between the equals sign and the opening quote
            int nIndex = strOriginal.indexOf(strPlainMatch);
            if (nIndex > -1) {
                nQuote1 = nIndex + strPlainMatch.length();
                // This is the first quote at or after the key. The loop then checks that only
                // spaces sit between '=' and that quote. Otherwise the quote belongs to a later
                // parameter, and the value is handled as unquoted.
                nQuote2 = strOriginal.indexOf('"', nIndex);
                for (int i = nQuote1; i < nQuote2; ++i) {
                    if (strOriginal.charAt(i) != ' ') {
                        nQuote2 = -1;
                        break;
                    }
                }
            }

            // extract filename between quotes first
            if (nQuote2 > -1) {
                // If there is no closing quote, the rest of the header is taken as the name.
                strClean[0] = strOriginal.substring(nQuote2 + 1);
                nIndex = strClean[0].indexOf('"');
                if (nIndex == -1) {
                    nIndex = strClean[0].length();
                }
                if (nIndex > -1) {
                    strClean[0] = strClean[0].substring(0, nIndex);
                }
            } else if (nQuote1 > -1) {
                // unquoted value: take the first token
                strClean[0] = strOriginal.substring(nQuote1);
                // An unquoted value ends at the first separator or control character. For example,
                // 'filename=a.txt; size=3' gives a.txt.
                String[] strSplit = strClean[0].split("[ \\(\\)<>@,;:\\\\\"/\\[\\]\\?=\\x00-\\x1F\\x7F]"
                        , 2);
                strClean[0] = strSplit[0];
                // A value of 0 marks that a plain value was found, so it is sanitised below.
                nQuote2 = 0;
            }

            // file safety check the content before using
            if (nQuote2 > -1) {
                strClean[0] = createSafeFilename(strClean[0]);
            }

            // Empty or unsanitisable values become null. A missing plain name does not block the
            // extended one.
            if (nQuote2 < 0 || strClean[0] == null || strClean[0].isEmpty()) {
                strClean[0] = null;
            }

            // extract the extended filename
            nIndex = strOriginal.indexOf(strExtendedMatch);
            if (nIndex > -1) {
                nIndex += strExtendedMatch.length();

                // skip spaces after the equals sign
                for (; nIndex <= (strOriginal.length() - 1) && strOriginal.charAt(nIndex) == ' '; ++nIndex)
                    ;
            }

            // If only spaces follow 'filename*=', nIndex ends at the string length. The value is
            // then empty, createSafeFilename returns null, and the slot is cleared.
            if (nIndex > -1) {
                // decode this
                strClean[1] = strOriginal.substring(nIndex);
                int nEnd = strClean[1].indexOf(';'); // cut off any attributes following this one
                if (nEnd > -1) {
                    strClean[1] = strClean[1].substring(0, nEnd);
                }
                strClean[1] = HttpExtValue.decode(strClean[1]);
            }

            if (nIndex > -1) {
                strClean[1] = createSafeFilename(strClean[1]);
            }

            if (nIndex < 0 || strClean[1] == null || strClean[1].isEmpty()) {
                strClean[1] = null;
            }

            // last checking
            if (strClean[0] == null && strClean[1] == null) {
                // Null means neither parameter gave a usable name, so the caller produces no
                // header.
                strClean = null;
            }
        }
        return strClean;
    }

    private static String createSafeFilename(String strFilename) {
        String strClean = null;
        if (strFilename != null && strFilename.isEmpty() == false) {
            strClean = new String(strFilename);

            // ensure no slashes
            int nSlash = strClean.lastIndexOf('/');
            if (nSlash > -1) {
                strClean = strClean.substring(nSlash + 1);
            }
            nSlash = strClean.lastIndexOf('\\');
            if (nSlash > -1) {
                strClean = strClean.substring(nSlash + 1);
            }
            // now sanitise

            // [ \x0-\x1F\x7F] are control characters
            // " for attribute breaking
            // * ? wildcards
            // , : ; < > | not allowed in file names
            String[] strSplit = strClean.split("[\"\\*,:;<>\\?|\\x00-\\x1F\\x7F]", -1);
            StringBuilder strFiltered = new StringBuilder(strSplit[0]);
            // The loop starts at the second piece. The first piece is already in the builder.
            for (int i = 0; ++i < strSplit.length;) {
                strFiltered.append("_").append(strSplit[i]);
            }
            // A name ending in a slash leaves an empty string here, not null. Callers treat empty
            // as unusable.
            strClean = strFiltered.toString();
        }
        return strClean;
    }

    public static SearchEngine findSearchEngineById(List<SearchEngine> searchEngineOptions, int searchEngineID) {
        if (searchEngineOptions != null) {
            for (SearchEngine engine : searchEngineOptions) {
                // The first engine with the id wins. A null list or no match gives null.
                if (engine.getId() == searchEngineID) {
                    return engine;
                }
            }
        }

        return null;
    }

    public static String prepareFilenameForIcon(String filename) {
        if (filename != null) {
            // For example, 'a/b.png' becomes 'a.b.png.icon'.
            String iconName = filename.replace("/", ".") + ICON_SUFFIX;
            return iconName;
        } else {
            return null;
        }
    }
    
    /**
     * @param context
     * @return Android locale
     */
    public static Locale getLocale(Context context){
        return context.getResources().getConfiguration().locale;
    }

    /**
     * @param extras
     * @return boolean value true - if browser was launched from our application
     */
    public static boolean isLaunchedByInternalIntent(Bundle extras) {
        boolean launchedByInternalIntent = false;
        if (extras != null) {
            String xpressId = XpressApplication.getApplicationIdentifier();
            String id = extras.getString("com.android.browser.application_id");
            // The value must be present and equal to this application's identifier. Missing extras
            // give false.
            if (id != null && id.equals(xpressId)) {
                launchedByInternalIntent = true;
            }
        }
        return launchedByInternalIntent;
    }
    
    /**
     * @param urlEntry
     * @return String
     */
    public static String removeSchemeFromUrl(String urlEntry) {
        if (urlEntry != null) {
            // strip all whitespace, then the leading scheme
            urlEntry = urlEntry.replaceAll("\\s*", "");
            urlEntry = urlEntry.replaceFirst("(?i)^" + URL_PATTERN, "");
        }

        return urlEntry;
    }

    /**
     * check if at least Gps or Network is enable
     * 
     * @param context
     * @return boolean
     */
    public static boolean isLocationEnabled(Context context) {
        boolean isEnabled = false;
        if (context != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // GPS is checked first, then network. An unknown provider is logged and counts as
                // disabled.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    isEnabled = true;
                } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    isEnabled = true;
                }
            } catch (IllegalArgumentException e) {
                android.util.Log.d(TAG, "Cannot acces Provider:");
            }
        }
        return isEnabled;
    }

    /**
     * Try to guess the file name from a content-disposition header field or a
     * URL's last path segment. If neither is available or the guessed name does
     * not match a sensible pattern ("<name>.<extension>"), the system's
     * URLUtil.guessFileName() is tried.
     * 
     * @param url
     * @param contentDisposition
     * @param mimetype
     * @return String
     */
    public static String guessFileName(String url, String contentDisposition, String mimetype) {
        String guessedFileName = null;

        // try to get it from the content disposition first
        if (!TextUtils.isEmpty(contentDisposition)) {
            guessedFileName = parseContentDispositionParm(contentDisposition, "filename");
        }
        // try to get it from the url's last path segment
        if (guessedFileName == null || (guessedFileName.length() == 0)) {
            Uri uri = Uri.parse(url);
            String guessedName = uri.getLastPathSegment();
            if (isFileNameSensible(guessedName)) {
                guessedFileName = guessedName;
            } else {
            // if all else fails, fall back to system's default function.
                guessedFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            }
        }
        return guessedFileName;
    }

    static boolean isFileNameSensible(String fileName) {
        boolean isSensible = false;
        if (!TextUtils.isEmpty(fileName)) {
            // Extract suffix from file name
            int indexOfDot = fileName.lastIndexOf('.');
            // The dot must have at least one character before and after it. 'a.b' passes, while
            // '.bashrc', 'file.' and 'noext' fail.
            int minPosition = 1;
            int maxPosition = fileName.length() - 2;

            // Check the position of suffix
            if (indexOfDot >= minPosition && indexOfDot <= maxPosition) {
                isSensible = true;
            }
        }
        return isSensible;
    }
    /**
     * Retrieves a search query from a given {@link Intent}.
     * <p>The following Intents are supported:
     * <ul>
     * <li>Intent from Search actions were query will available in {@link SearchManager#QUERY}</li>
     * <li>Intent from global Voice search action that includes voice recognized query
     * in the voice search result strings extra after action voice search completion</li>
     * </ul>
     * @param intent The given intent
     * @return the search request found in the Intent, or <code>null</code> if no Intent.
     */
    public static String getSearchQuery(Intent intent) {
        if (intent == null) {
            return null;
        }
        String actionContent = null;
        String action = intent.getAction();
        // For voice results, only the first recognised string is used.
        if (action != null && action.equals("android.speech.action.VOICE_SEARCH_RESULTS")) {
            ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_STRINGS");
            if (matches != null && matches.size() > 0){
                // An empty result list leaves the query null.
                actionContent = matches.get(0);
            }
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                actionContent = extras.getString(SearchManager.QUERY);
            }
        }
        return actionContent;
    }

    /**
     * Retrieves URL from a given {@link Intent}
     * @param intent to retrieve URL
     * @return URL if available or null.
     */
    public static String getLaunchUrl(Intent intent) {
        String launchUrl = null;
        // An empty data string is returned as null.
        if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
            launchUrl = intent.getDataString();
        }
        return launchUrl;
    }

    /**
     * Checks whether load URL in tab is appropriate.<br>
     * The method compares current tab URL with the one which must be load.
     * If the tab already shows that URL with its content available the method returns <code>false</code>
     * @param tab to load URL in
     * @param urlToLoad loading URL
     * @return true if URL is valid and the tab can load in it
     */
    public static boolean allowLoadInTab(PageRenderView tab, String urlToLoad) {
        boolean allowLoad = false;
        if (tab != null && urlToLoad != null) {
            // trying to load the same URL in a tab, which is already loaded, not allowed
            String currentTabURL = tab.getUrl();
            // Loading the same URL again is still allowed when the tab has no content view.
            if (!urlToLoad.equals(currentTabURL)  || !tab.isContentViewAvailable()) {
                allowLoad = true;
            }
        }
        return allowLoad;
    }

    /**
     * Method to clear an intent from data.
     * @param intent {@link Intent} to be cleared from data.
     */
    public static void clearIntent(Intent intent) {
        // The intent must not be null. Data, the query extra and the action are cleared, so the
        // intent is not handled twice.
        intent.setData(null);
        intent.removeExtra(SearchManager.QUERY);
        intent.setAction(null);
    }

    /**
     * Verifies whether given {@link Iterable} contains any not <code>null</code> element.
     * @param iterable The given iterable
     * @return <code>true</code> if the given iterable does not contain any element,
     *          or all elements are <code>null</code> or the iterable is <code>null</code>.
     *          <code>false</code>, otherwise.
     */
    public static <T> boolean isEmpty(Iterable<T> iterable) {

        // True for null, empty, or all-null iterables. The scan stops at the first non-null
        // element.
        boolean isEmpty = true;

        if (iterable != null) {

            for (T element : iterable) {

                if (element != null) {

                    isEmpty = false;

                    break;
                }
            }
        }

        return isEmpty;
    }
    
    /**
     * Creates Xpress {@link CountryProvider}
     * 
     * @param context
     *            application context
     * @return Xpress {@link CountryProvider}
     */
    public static CountryProvider createXpressProvider(Context context) {
        // The SIM-based provider is consulted first. The configuration locale is the fallback.
        CountryProvider primaryCountryProvider = new SimBasedCountryProvider(context);
        CountryProvider fallbackCountryProvider = new LocaleBasedCountryProvider(context.getResources()
                .getConfiguration().locale);
        return new XpressCountryProvider(primaryCountryProvider, fallbackCountryProvider);
    }
    
    /**
     * Validates youtube uri
     * @param uri to validate
     * @return true if it is correct youtube uri, otherwise false
     */
    public static boolean isYoutubeUri(Uri uri) {
        boolean result = false;
        if (uri != null) {
            String host = uri.getHost();
            if (host != null && sYoutubeHostName.matcher(host).find()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Launch downloads manager.
     * 
     * @param context
     */
    public static void showDownloadsView(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent pageView = new Intent("android.intent.action.VIEW_DOWNLOADS");
            // This flag is required to start an activity from a context that is not an Activity.
            pageView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pageView);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static boolean didNokiaXpressLaunchItself(Context context, Intent intent){
        // True only when the intent names an explicit component in the caller's package. Implicit
        // intents give false.
        return context != null && intent != null && intent.getComponent() != null ?
                context.getPackageName().equals(intent.getComponent().getPackageName()) : false;
    }

}

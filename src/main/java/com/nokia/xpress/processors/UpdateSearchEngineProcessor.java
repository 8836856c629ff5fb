package com.nokia.xpress.processors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.nokia.xpress.activities.BackdoorSettingsActivity;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.contentproviders.ConfigurationResourceProvider;
import com.nokia.xpress.net.HttpConnectionFactory;
import com.nokia.xpress.rest.ConfigurationServerConnector;
import com.nokia.xpress.services.ServiceState;
import com.nokia.xpress.utils.JSONHelper;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the processor interface. This class should be called 
 * to request the Search engine layout information
 *
 * NOTE: This class should be called always in a separate thread
 * 
 */
public class UpdateSearchEngineProcessor implements Processor {

    private static final String SEARCHENGINE_REQUEST_ETAG = "se_request_etag";
    private static final String TAG = UpdateSearchEngineProcessor.class.getSimpleName();
    private static final int SEARCH_ENGINE_OPTION = 1;
    private static final int SEARCH_ENGINE_DEFAULT_OPTION = 2;
    private ServiceState mServiceState;
    private Context mContext;
    private UpdateSEProcessorCallBack mCallBack;

    public UpdateSearchEngineProcessor(Context context)
    {
        mContext = context;
    }

    /** Process the search engine layout request
     * 
     * NOTE: This request should be called in a different thread and always from the 
     * service module
     *  
     */
    @Override
    public void getResource(ProcessorCallBack callback)
    {
        // The callback must be an UpdateSEProcessorCallBack; any other ProcessorCallBack fails
        // here with a ClassCastException before any state change or request.
        mCallBack = (UpdateSEProcessorCallBack)callback;
        updateState(ServiceState.PROCESSING);
        String countryCode = 
                BackdoorSettingsActivity.SearchEngineFragment.getBackdoorCountryCode(mContext);
        ConfigurationServerConnector connector = 
                new ConfigurationServerConnector(new HttpConnectionFactory(), mContext, countryCode);
        // fetching etag value from a file (if present)
        String etagValue = fetchFromFile(SEARCHENGINE_REQUEST_ETAG);
        //requesting for search engine layout
        connector.requestSearchEngineLayout(etagValue);
        // get the response code
        int responseCode = connector.getResponseCode();
        //setting the code to show in backdoor
        BackdoorSettingsActivity.SearchEngineFragment.setServerResponseCode(mContext, responseCode + "");
        // Only a 200 carries a new layout; any other code leaves the stored rows and icons
        // untouched.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // get the jsonarray response;
            JSONArray searchEngineList = connector.getResponse();
            //store the response
            storeResponse(searchEngineList);
        }
        // A 304 means the stored layout is still current, so its timestamp, max age and etag are
        // refreshed just as for a 200.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //update the last update time
            updateTimestamp();
            //store the max age
            long maxAge = connector.getMaxAge();
            storeMaxAge(maxAge);
            //store the etag
            String etag = connector.getETag();
            storeETag(etag);
        }
        // The state becomes COMPLETED and the callback fires for every response code, failures
        // included; the caller reads the outcome from the code.
        updateState(ServiceState.COMPLETED);
        mCallBack.send(responseCode);
    }

    /**
     * Helper method to store the response received from the connector
     * in to database. If the response contains the icons, then it is also
     * stored in the internal storage.
     * 
     * @param searchEngineList - Response received from the connector
     */
    private void storeResponse(JSONArray searchEngineList) 
    {
        // An empty or missing list keeps the existing rows and icons.
        if ((searchEngineList == null) || (searchEngineList.length() == 0)) {
            // nothing to insert
            return;
        }

        int size = searchEngineList.length();
        // get the content resolver
        ContentResolver resolver = mContext.getContentResolver();
        // we will insert bulk this time
        ContentValues[] valuesToInsert = new ContentValues[size];
        // The counter is declared outside the loop so that a break leaves it below size, which the
        // check after the loop reads as an aborted batch.
        int i = 0;
        for (i = 0; i < size; i++) {
            try {
                // get the rows to insert
                JSONObject searchEngine = searchEngineList.getJSONObject(i);
                // create a row from the search engine entry
                ContentValues rowToInsert = createRowToInsert(searchEngine);
                if (rowToInsert == null) {
                    break;
                }
                valuesToInsert[i] = rowToInsert;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One entry failing validation discards the whole response, so the stored layout is
        // replaced all at once or not at all.
        if (i != size) {
            // invalid entry found so do not insert
            return;
        }
        try {
            //finds the icon urls and saves them in the internal storage
            boolean result = findIconsAndSave(searchEngineList);
            // Old rows and icons are removed only after every new icon was downloaded, so a failed
            // download leaves the previous layout in place.
            if (result)
            {
              //delete the existing database rows only if the icons are obtained
                deleteAllRowsFromDatabase(valuesToInsert);
                Log.debug(TAG, "Deleting old rows from the SQLite database");
                // insert all the rows into the database
                int rowCount = resolver.bulkInsert(ConfigurationResourceProvider.CONTENT_URI, valuesToInsert);
                Log.debug(TAG, "Inserting " + rowCount + " tuples into the SQLite database");
                // This exception is swallowed by the catch below, so a short insert leaves the
                // table holding whatever bulkInsert wrote after the delete.
                if (rowCount != size) {
                    throw new SQLException("Unable to insert all the rows");
                }
            }
            else
            {
                //removes only the saved icons
                 removeAllIcons(searchEngineList);
                 // Only icons just downloaded for this response are removed; isStoredIcon keeps
                 // any file that a current row still names.
                 return;  
            }
        }
        catch (Throwable e) {
            // errors while storing are ignored
        }
    }
    
    /**
     * Helper method to delete all the rows and the icons that the new rows do not name
     */
    private void deleteAllRowsFromDatabase(ContentValues[] newRows)
    {
     ContentResolver resolver=mContext.getContentResolver();
     // an icon file that a new row names too now holds the new row's icon
     List<String> newIcons = new ArrayList<String>();
     // menu_icon is optional, so this list can hold nulls; a stored row with a null icon then
     // matches and nothing is removed for it.
     for (ContentValues row : newRows) {
         newIcons.add(row.getAsString("menu_icon"));
         newIcons.add(row.getAsString("search_icon"));
     }
     //get all rows of the database
     Cursor cursor=resolver.query(ConfigurationResourceProvider.CONTENT_URI, null, null, null, null);
     if(cursor!=null)
     {
         if(cursor.moveToFirst())
         {
             do
             {
                 // columns 5 and 6 hold the menu and search icon file names
                 String menuIconFileName=cursor.getString(5);
                 String searchIconFileName=cursor.getString(6);
                 // A file named by both an old and a new row was already overwritten by the new
                 // download, so it must survive this cleanup.
                 if (!newIcons.contains(menuIconFileName)) {
                     removeIcon(menuIconFileName);
                 }
                 if (!newIcons.contains(searchIconFileName)) {
                     removeIcon(searchIconFileName);
                 }
             }while(cursor.moveToNext());
         }
         cursor.close();
     }
     //deletes all rows from the database
     resolver.delete(ConfigurationResourceProvider.CONTENT_URI, null, null);
    }
    
    /**
     * Helper method to delete all the icons
     * @param searchEngineList
     */

    private void removeAllIcons(JSONArray searchEngineList)
    {
        int size = searchEngineList.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject searchEngine = searchEngineList.getJSONObject(i);
                removeIcons(searchEngine);
            } catch (JSONException e) {
                // entry can not be parsed, skip it
                e.printStackTrace();

            }
        }
    }

    /**
     * Helper method to delete icons that no stored row names
     * @param searchEngine
     */
    private void removeIcons(JSONObject searchEngine)
    {
     String menuicon_url=JSONHelper.getStringFromJSONObject(searchEngine, "menu_icon", null);
     String searchicon_url=JSONHelper.getStringFromJSONObject(searchEngine, "search_icon", null);
     // File names are built from host plus the relative URL, as in createRowToInsert, so they
     // match the values stored in the table.
     String host = ConfigurationServerConnector.getSearchEngineHostURI(mContext);
     if (menuicon_url != null) {
         String menuiconFileName = Util.prepareFilenameForIcon(host+menuicon_url);
         if (!isStoredIcon(menuiconFileName)) {
             removeIcon(menuiconFileName);
         }
     }
     if (searchicon_url != null) {
         String searchiconFileName = Util.prepareFilenameForIcon(host+searchicon_url);
         if (!isStoredIcon(searchiconFileName)) {
             removeIcon(searchiconFileName);
         }
     }
    }

    /**
     * Helper method to tell whether a stored row names the icon file
     */
    private boolean isStoredIcon(String filename)
    {
        Cursor cursor = mContext.getContentResolver().query(ConfigurationResourceProvider.CONTENT_URI, null,
                "menu_icon = ? OR search_icon = ?", new String[] {filename, filename}, null);
        // A null cursor counts as not stored, so the icon is deleted.
        boolean stored = (cursor != null) && (cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return stored;
    }
    
    /** 
     * Helper method to delete Icon specified by its filename
     */
    private void removeIcon(String filename)
    {
        // Null or empty names are ignored; names resolve inside the app's private files directory.
        if(!(TextUtils.isEmpty(filename))&&mContext.getFileStreamPath(filename).exists())
        {
            mContext.getFileStreamPath(filename).delete();
        }
    }

    /**
     * Helper method to find all icons and save them in the internal storage.
     * 
     * @param searchEngineList - JSONArray which contains the response
     * @return - boolean - true if all the icons are saved or else false.
     */
    private boolean findIconsAndSave(JSONArray searchEngineList) 
    {
        boolean result=true;
        int size = searchEngineList.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject searchEngine = searchEngineList.getJSONObject(i);
                // Stops at the first failed icon, leaving later icons undownloaded.
                result &= saveIcons(searchEngine);
                if(result==false)
                    return result;
            } catch (JSONException e) {
             // An unparsable entry counts as a failed download, so the caller keeps the old
             // layout.
             result=false;
            }
        }
        return result;
    }

    /**
     * Helper method which saves the icons in the internal storage
     * 
     * @param searchEngine - JsonObject which has information about both
     * the icon urls
     */
    private boolean saveIcons(JSONObject searchEngine)
    {
        boolean result=true;
        String host = ConfigurationServerConnector.getSearchEngineHostURI(mContext);
        String menuicon_url=JSONHelper.getStringFromJSONObject(searchEngine, "menu_icon", null);
        // search_icon is never empty here, since storeResponse only reaches this after isValidRow
        // accepted every entry.
        String searchicon_url=host+JSONHelper.getStringFromJSONObject(searchEngine, "search_icon", null);
        // the menu icon is optional
        if (!TextUtils.isEmpty(menuicon_url)) {
            // An empty menu icon is skipped without affecting the result.
            result &= requestForIcon(host+menuicon_url);
        }
        result &= requestForIcon(searchicon_url);
        return result;
    }

    /**
     * Helper method which request for icon
     * 
     * @param iconUrl - url of the icon to request and save
     */
    private boolean requestForIcon(String iconUrl)
    {
      boolean result=true;
      // An empty URL counts as a failed download rather than being skipped.
      if(TextUtils.isEmpty(iconUrl))
      {
        result=false;   
      }
      else
      {
       String countryCode=BackdoorSettingsActivity.SearchEngineFragment.getBackdoorCountryCode(mContext);
       ConfigurationServerConnector connector=
               new ConfigurationServerConnector(new HttpConnectionFactory(),mContext,countryCode);
       result = connector.requestAndSaveImage(iconUrl);
      }
      return result;
    }

    /**
     * Helper method which creates a row(ContentValues) from the JSON response.
     * 
     * @param searchEngine - Single entry from the response array.
     * @return - ContentValues which can be written in to the database.
     */

    protected ContentValues createRowToInsert(JSONObject searchEngine) 
    {
        ContentValues contentValues = null;

        if(isValidRow(searchEngine)) {

            // The defaults of 0 for id and type are always rejected by isValidRow, so they never
            // reach the table.
            int id = JSONHelper.getIntFromJSONObject(searchEngine, "id", 0);
            int type = JSONHelper.getIntFromJSONObject(searchEngine, "type", 0);
            String name = JSONHelper.getStringFromJSONObject(searchEngine, "name", null);
            String autocomplete_url = JSONHelper.getStringFromJSONObject(searchEngine, "autocomplete_url", null);
            String search_url = JSONHelper.getStringFromJSONObject(searchEngine, "search_url", null);
            String menuicon_url = JSONHelper.getStringFromJSONObject(searchEngine, "menu_icon", null);
            String searchicon_url = JSONHelper.getStringFromJSONObject(searchEngine, "search_icon", null);
            String host = ConfigurationServerConnector.getSearchEngineHostURI(mContext);
            String menuiconFileName = null, searchiconFileName = null;
            if(!TextUtils.isEmpty(menuicon_url)) {
                menuiconFileName = Util.prepareFilenameForIcon(host+menuicon_url);
            }
            if(!TextUtils.isEmpty(searchicon_url)) {
                searchiconFileName = Util.prepareFilenameForIcon(host+searchicon_url);
            }
            contentValues = new ContentValues();

            contentValues.put("id", id);
            contentValues.put("type", type);
            contentValues.put("name", name);
            contentValues.put("autocomplete_url", autocomplete_url);
            contentValues.put("search_url", search_url);
            contentValues.put("menu_icon", menuiconFileName);
            contentValues.put("search_icon", searchiconFileName);    
        }

        return contentValues;
    }

    /** 
     * Helper method to test the validity of a JSON object.
     * 
     * @param searchEngine - searchengine object
     * @return - true if it a valid search engine else false
     */
    protected boolean isValidRow(JSONObject searchEngine) 
    {
        boolean isValid = false;

        int id = JSONHelper.getIntFromJSONObject(searchEngine, "id", 0);
        int type = JSONHelper.getIntFromJSONObject(searchEngine, "type", 0);
        String name = JSONHelper.getStringFromJSONObject(searchEngine, "name", null);
        String search_url = JSONHelper.getStringFromJSONObject(searchEngine, "search_url", null);
        String searchicon_url = JSONHelper.getStringFromJSONObject(searchEngine, "search_icon", null);

        // id must be positive, type must be 1 or 2, and name, search_url and search_icon must be
        // non-empty; menu_icon and autocomplete_url may be missing.
        if (id > 0 
                && (type == SEARCH_ENGINE_OPTION||type==SEARCH_ENGINE_DEFAULT_OPTION)
                && !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(search_url)
                && !TextUtils.isEmpty(searchicon_url)
                ) {

            isValid = true;
        }
        return isValid;
    }

    public ServiceState getState() {
        return mServiceState;
    }

    @Override
    public void updateState(ServiceState newState) {
        mServiceState = newState;
    }
    /**
     * Update the last update time for the search engine layout
     */
    void updateTimestamp() {
        // Milliseconds since the epoch, for example 1000 ms after the epoch is stored as 1000.
        long timestamp = System.currentTimeMillis();
        //storing timestamp in a file
        storeInFile(SearchEngineConfiguration.SE_TIMESTAMP_FILENAME, timestamp);
        Log.debug(TAG, "Storing the timestamp " + timestamp);
    }
    /**
     * Update the maximum age of the search engine layout
     */
    void storeMaxAge(long maxAge) {
        storeInFile(SearchEngineConfiguration.SE_MINIMUM_INTERVAL_SUBSEQUENT_REQUEST, maxAge);
    }
    /**
     * Store the etag of the search engine layout in internal storage
     */
    void storeETag(String etag) {       
     storeInFile(SEARCHENGINE_REQUEST_ETAG, etag);   
    }
    /**
     * Helper method to fetch etag value from the internal storage (if present)
     */
    public String fetchFromFile(String fileName)
      {
        InputStream in = null;
        BufferedReader reader = null;
        // A missing or unreadable file gives an empty string; several lines are joined with no
        // separator.
        StringBuffer value = new StringBuffer();
        try{   
         in = mContext.openFileInput(fileName);
         reader = new BufferedReader(new InputStreamReader(in,Charset.forName("UTF-8")));
         String line;
         while ((line = reader.readLine()) != null) {
             value.append(line);
         }           
        }
        catch (FileNotFoundException e) {
           Log.debug(TAG, "File " + fileName + " doesn't exist");
        }
        catch (IOException e) {
            e.printStackTrace();
        } 
        finally {
       try {
           if (reader != null) {
               reader.close();
           }
          if (in != null) {
              in.close();
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
        }
        // The returned etag is passed straight to the layout request, empty when none was stored.
        return value.toString();
        
      } 
    /** Helper method to store the value with specified file Name
     * Used to store Timestamp and Max Age
     * 
     * @param fileName
     * @param value
     */
    void storeInFile(String fileName,long value)
    {
        OutputStream os = null;
        DataOutputStream dos = null;
        try {
            // MODE_PRIVATE replaces any earlier file content, so only the latest value is kept.
            os = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            dos = new DataOutputStream(os);
            // Written as an 8-byte big-endian long, so readers must use readLong, not
            // fetchFromFile.
            dos.writeLong(value);
        } catch (FileNotFoundException e) {
            Log.debug(TAG, "Time stamp file doesn't exist");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }      
    }
    /** Helper method to store the value with specified filename
     * Used to store ETag value
     * 
     * @param fileName
     * @param etag
     */
void storeInFile(String fileName,String etag)
{
    // A null or empty etag leaves the previously stored etag file unchanged.
    if (!TextUtils.isEmpty(etag)) {
    OutputStream os = null;
    DataOutputStream dos = null;
    try {
        os = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
        dos = new DataOutputStream(os);
        // writeBytes keeps only the low eight bits of each char, so the value reads back unchanged
        // through the UTF-8 reader only for ASCII text.
        dos.writeBytes(etag);
    } catch (FileNotFoundException e) {
        Log.debug(TAG, "Time stamp file doesn't exist");
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
        try {
            if (dos != null) {
                dos.close();
            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    } 
    }
}
}

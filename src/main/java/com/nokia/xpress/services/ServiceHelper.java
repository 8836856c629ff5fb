/*
 * Starts the configuration service for a search-engine GET request and lets only one such request
 * run at a time. Each request is recorded in a map keyed by resource type. When the service
 * reports back through a ResultReceiver, the entry is removed and a CONFIGURATION_COMPLETE
 * broadcast is sent carrying the request id and result code. One shared instance is used, and it
 * keeps whichever context was passed to getInstance last.
 */
package com.nokia.xpress.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.nokia.xpress.net.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServiceHelper {
    public static final String TAG = ServiceHelper.class.getSimpleName();
    
    /**
     * The only action startService builds a request for.
     */
    public static final String ACTION_CONFIGURATION_SERVICE = "com.nokia.xpress.configuration_server.service";
    /**
     * Broadcast action sent when a request finishes; receivers read the CALLBACK_REQUEST_ID and
     * CALLBACK_RESULT_CODE extras.
     */
    public static final String ACTION_CONFIGURATION_COMPLETE = "CONFIGURATION_COMPLETE";
    /**
     * Extra key for the id that goes out in the service intent and is read back from the original
     * intent in the callback.
     */
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String CALLBACK_REQUEST_ID = "CALLBACK_REQUEST_ID";
    public static final String CALLBACK_RESULT_CODE = "CALLBACK_RESULT_CODE";
    
    private Context mContext = null;
    
    //stores request id with resource type
    private Map<Integer,Long> queuedRequests = new HashMap<Integer, Long>();
    
    private static ServiceHelper mServiceHelper = null;
    
    private ServiceHelper(Context context) {
        mContext = context;
    }
    
    private void setContext (Context context) {
        mContext = context;
    }
    
    
    /**
     * Creates the instance on the first call and replaces its context on every call, including
     * later ones. Network checks, service starts and broadcasts use the context from the most
     * recent call.
     */
    public static synchronized ServiceHelper getInstance(Context context) {
        if (mServiceHelper == null) {
            synchronized (ServiceHelper.class) {
                mServiceHelper = new ServiceHelper(context);
            }
        }
        mServiceHelper.setContext(context);
        return mServiceHelper;
    }
    
    /**
     * Uses the low 64 bits of a random UUID; the value is not checked against earlier ids.
     */
    protected long generateRequestID() {
        return UUID.randomUUID().getLeastSignificantBits();
    }
    
    /**
     * Returns 0 when the network is down or a search-engine request is still queued, and otherwise
     * returns the new id. For example, two calls in a row before any callback arrives return an id
     * and then 0.
     */
    public synchronized long startService(String action) {
        long requestId = 0;
        // check network availability
        if (HttpUtils.isNetworkAvailable(mContext)) {
            Intent requestIntent = null;
            if (action.equals(ACTION_CONFIGURATION_SERVICE)) {
                // allow only 1 request of Search Engine GET at a time
                if (null != queuedRequests.get(ConfigurationService.RESOURCE_TYPE_SEARCHENGINE)) {
                    return 0;
                }
                
                requestId = generateRequestID();
                
                // The callback calls the synchronized handler, which locks the same instance as
                // this method, so queue updates from the service result and from new requests do
                // not interleave.
                ResultReceiver serviceCallBack = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        handleGetSearchEngineResponse(resultCode, resultData);
                    }
                };
                
                requestIntent = new Intent(mContext, ConfigurationService.class);
                
                requestIntent.putExtra(ConfigurationService.METHOD_TYPE, ConfigurationService.METHOD_GET);
                requestIntent.putExtra(ConfigurationService.RESOURCE_TYPE, ConfigurationService.RESOURCE_TYPE_SEARCHENGINE);
                requestIntent.putExtra(ConfigurationService.SERVICE_CALLBACK, serviceCallBack);
                requestIntent.putExtra(REQUEST_ID, requestId);
                // Recorded before the service starts, so a repeat call made before the callback
                // arrives sees the entry and returns 0.
                queuedRequests.put(ConfigurationService.RESOURCE_TYPE_SEARCHENGINE, requestId);
            }
      
            mContext.startService(requestIntent);
        }
        
        return requestId;
    }
    
    /**
     * Reads the intent that started the service from the result bundle. If that intent is absent,
     * nothing is removed or broadcast, and the queued entry keeps blocking startService until
     * clearQueuedRequests runs.
     */
    private synchronized void handleGetSearchEngineResponse(int resultCode, Bundle resultData) {
        Intent originalIntent = (Intent) resultData
                .getParcelable(ConfigurationService.ORIGINAL_INTENT);
        if (originalIntent != null) {
            long requestId = originalIntent.getLongExtra(REQUEST_ID, -1);
            // Removing by resource type frees the slot for the next search-engine request; -1 is
            // used if the extra is missing.
            queuedRequests.remove(originalIntent.getIntExtra(ConfigurationService.RESOURCE_TYPE, -1));
            Log.d(TAG, "Service request " + ConfigurationService.RESOURCE_TYPE + " completed");
            // broadcast service result
            Intent callBack = new Intent(ServiceHelper.ACTION_CONFIGURATION_COMPLETE);
            callBack.putExtra(CALLBACK_REQUEST_ID, requestId);
            callBack.putExtra(CALLBACK_RESULT_CODE, resultCode);
            mContext.sendBroadcast(callBack);
        }
    }
    
    /**
     * Drops every queued entry, so the next startService call can go ahead without waiting for a
     * callback.
     */
    protected void clearQueuedRequests() {
        if (queuedRequests != null) {
            queuedRequests.clear();
        }
    }
    
}

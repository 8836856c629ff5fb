/*
 * Runs configuration requests on the IntentService worker thread. Each Intent names a method and a
 * resource type. A search-engine GET goes to UpdateSearchEngineProcessor along with a callback.
 * Any other request is answered at once through the caller's ResultReceiver with code -1. Every
 * reply bundle echoes the original Intent back to the caller.
 */
package com.nokia.xpress.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.nokia.xpress.processors.UpdateSEProcessorCallBack;
import com.nokia.xpress.processors.UpdateSearchEngineProcessor;

public class ConfigurationService extends IntentService {
    
    private static final int REQUEST_INVALID = -1;
    
    public static final String SERVICE_CALLBACK = "com.nokia.xpress.configuration_service.SERVICE_CALLBACK";
    
    public static final String METHOD_GET = "GET";

    public static final String METHOD_TYPE = "com.nokia.xpress.configuration_service.METHOD_TYPE";
    
    public static final String ORIGINAL_INTENT = "com.nokia.xpress.configuration_service.ORIGINAL_INTENT";
    
    public static final String RESOURCE_TYPE = "com.nokia.xpress.configuration_service.RESOURCE_TYPE";
    
    public static final int RESOURCE_TYPE_SEARCHENGINE = 1;
    
    private Intent mForwardRequestIntent;
    private ResultReceiver mCallBack;

    public ConfigurationService() {
        super("ConfigurationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent requestIntent = intent;
        // Kept so that getIntentBundle can attach the request to whatever reply is sent.
        mForwardRequestIntent = requestIntent;
        String method = requestIntent.getStringExtra(METHOD_TYPE);
        // An absent resource type reads as -1, which matches no case and takes the default branch.
        int resource = requestIntent.getIntExtra(RESOURCE_TYPE, REQUEST_INVALID);
        
        mCallBack = (ResultReceiver) requestIntent.getParcelableExtra(SERVICE_CALLBACK);
        
        // Handle request
        switch (resource) {
        
            case RESOURCE_TYPE_SEARCHENGINE:
                if (method.equals(METHOD_GET)) {
                    UpdateSearchEngineProcessor requestProcessor = new UpdateSearchEngineProcessor(getApplicationContext());
                    UpdateSEProcessorCallBack callbackSvc = makeUpdateSEProcessorCallBack();
                    requestProcessor.getResource(callbackSvc);
                } else {
                    // A method other than GET is refused with code -1.
                    mCallBack.send(-1, getIntentBundle());
                }
                break;
            default:
                mCallBack.send(-1, getIntentBundle());
                break;   
        }
    }
    
    private UpdateSEProcessorCallBack makeUpdateSEProcessorCallBack() {
        // The bundle is built now from the current fields, so this callback keeps this request's
        // Intent and receiver.
        UpdateSEProcessorCallBack callBack = new UpdateSEProcessorCallBack(mCallBack, getIntentBundle());
        return callBack;
    }
    
    private Bundle getIntentBundle() {
        Bundle request = new Bundle();
        request.putParcelable(ORIGINAL_INTENT, mForwardRequestIntent);
        return request;
    }
    
   
}

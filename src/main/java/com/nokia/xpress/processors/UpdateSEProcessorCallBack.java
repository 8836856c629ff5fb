package com.nokia.xpress.processors;

import android.os.Bundle;
import android.os.ResultReceiver;

/*
 * This class is used to implement the callback which will be called after finishing the processing.
 */
public class UpdateSEProcessorCallBack implements ProcessorCallBack{

    private ResultReceiver mCallBack;
    private Bundle mRequest;
    /**
     * Constructor to set the call back and request 
     * 
     * @param callBack : a ResultReceiver object which need to be called back
     * @param request : an object containing the request that was processed
     */
    public UpdateSEProcessorCallBack(ResultReceiver callBack, Bundle request) {
        mCallBack = callBack; 
        mRequest = request;
    }

    protected UpdateSEProcessorCallBack() {
    }
    /*
     * (non-Javadoc)
     * @see com.nokia.xpress.processors.ProcessorCallBack#send(int)
     */
    @Override
    public void send(int resultCode) {
        if (mCallBack != null) {
            mCallBack.send(resultCode, mRequest);
        }
    }
}

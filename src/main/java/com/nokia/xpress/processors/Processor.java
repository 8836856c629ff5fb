package com.nokia.xpress.processors;

import com.nokia.xpress.services.ServiceState;

/**
 * Interface which defines the methods that need to be implemented by a Processor
 * 
 */
public interface Processor {
    /**
     * This method will be called by the service to retrieve the resource
     * 
     * @param callBack - a call back to be called after getting the resource
     */
    public void getResource(ProcessorCallBack callBack);

    /**
     * This method updates the current state to the given state
     * 
     * @param state: state which needs to be updated
     */
    void updateState(ServiceState state);
}

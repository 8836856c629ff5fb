package com.nokia.xpress.processors;

/**
 * Interface which defines the methods that need to be implemented by 
 * all the classes who want to implement such callback
 * 
 */
public interface ProcessorCallBack {

    /**
    * This method is used to make a callback
    * 
    * @param resultCode result code which needs to be passed to the caller
    */
    void send(int resultCode);

}

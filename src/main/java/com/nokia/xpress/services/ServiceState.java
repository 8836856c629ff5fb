/*
 * Two processing states, each exposing its fixed integer id through getState.
 */
package com.nokia.xpress.services;

public enum ServiceState {
    PROCESSING(1),
    COMPLETED(2);    
    private final int mId;
    ServiceState(int id) { 
        mId = id; 
    }
    public int getState(){
        return mId;
    }
};

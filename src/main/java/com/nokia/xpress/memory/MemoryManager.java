/*
 * Keeps a process-wide registry of activities that can give back memory. When the system reports
 * memory pressure, it asks them in turn to release an amount worked out from the pressure level
 * and the device's free memory. init registers one shared ComponentCallbacks2 with an activity,
 * and the static onLowMemory and onTrimMemory forward into that same listener. The listener turns
 * a level into a megabyte target with getMemoryThresholdRequired, which reads MemFree from
 * /proc/meminfo. freeMemory then walks the registry until the target is met, and the weak
 * references mean registration alone does not keep an activity reachable.
 */
package com.nokia.xpress.memory;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.nokia.xpress.activities.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MemoryManager {

	/**
	 * Keyed by component.toString(), so two activities with the same string replace each other.
	 * Cleared references stay in the map until they are unregistered.
	 */
	private static HashMap<String,WeakReference<BaseActivity>> mMemoryComponents = new HashMap<String,WeakReference<BaseActivity>>();
	
	private static ComponentCallbacks2 mMemoryEventListener = new ComponentCallbacks2() {
		
		public void onLowMemory() {
			print("On low memory called");
			// Treated like the critical trim level: the target is 100 minus the current free
			// megabytes.
			MemoryManager.freeMemory(getMemoryThresholdRequired(TRIM_MEMORY_RUNNING_CRITICAL));
		}
		
		public void onConfigurationChanged(Configuration newConfig) {
		}
		
		public void onTrimMemory(int level) {
			print("On trim memory requested");
			MemoryManager.freeMemory(getMemoryThresholdRequired(level));
		}
	};
	
	static HashMap<String,WeakReference<BaseActivity>> getMemoryComponentsClone() {
		// Shallow copy: the WeakReference objects are shared with the live map.
		return (HashMap<String,WeakReference<BaseActivity>>)mMemoryComponents.clone();
	}
	
	static ComponentCallbacks2 getMemoryEventListener() {
		return mMemoryEventListener;
	}
	
	/**
	 * Example: with 30 MB free, RUNNING_LOW gives 75 - 30 = 45 to free. With 80 MB free it gives
	 * -5, and freeMemory then asks nothing of anyone. Background levels use fixed targets, and any
	 * level not listed returns 1.
	 */
	static int getMemoryThresholdRequired(int level){
		int memoryThreshold = 1, freeMem = getFreeMemory();
		
        switch (level) {

    		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
    			print("Trim Memory Running Moderate");
    			memoryThreshold = 50 - freeMem;
    			break;

    		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
    			print("Trim Memory Running Low");
    			memoryThreshold = 75 - freeMem;
    			break;

    		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
    			print("Trim Memory Running Critical");
    			memoryThreshold = 100 - freeMem;
    			break;
    			
    		case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
    			print("Trim Memory Background First");
    			memoryThreshold = 100;
    			break;
    			
    		case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
    			print("Trim Memory Background Middle");
    			memoryThreshold = 125;
    			break;
    			
    		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
    			print("Trim Memory Background Last");
    			memoryThreshold = 150;
    			break;
        }
        return memoryThreshold;
	}
	
	public static void onLowMemory() {
		print("On low memory called from child process");
		mMemoryEventListener.onLowMemory();
	}
	
	public static void onTrimMemory(int level) {
		print("On trim memory requested from child process");
		mMemoryEventListener.onTrimMemory(level);
	}
	
	public static void init(Activity activity){
		
		if(activity != null){
			activity.registerComponentCallbacks(mMemoryEventListener);
		}
	}
	
	/**
	 * Its body is empty, so every print call in this class discards its message.
	 */
	public static void print(String memoryMessage){
	}
	
	public static int getFreeMemory(){
		// Example: MemFree of 50 MB gives 50 - 15 = 35. Below 15 MB, or when the file can't be
		// read and 0 comes back, the result is clamped to 0.
		int freeMemory = getFreeMemoryFromDevice() - DALVIK_RESERVED_MEMORY;
		print("Free Memory: " + freeMemory);
		return Math.max(0, freeMemory);
	}
	
	public static int requestFreeMemory(int size){
		print("requestFreeMemory: " + size);
		return freeMemory(size);
	}
	
	private static int getFreeMemoryFromDevice(){
		
		String file = "/proc/meminfo";
		BufferedReader reader = null;
		int freeMemory = 0;
		try {

			File memInfo = new File(file);
			if(memInfo.canRead()){
				
				reader = new BufferedReader(new FileReader(memInfo), 8192);
				String line;
				while((line = reader.readLine()) != null){
					if(line.startsWith("MemFree")){

						// A line like "MemFree:   123456 kB" splits into ["MemFree:", "123456",
						// "kB"]. The kB value shifted right by 10 is 120, roughly megabytes.
						String[] memFree = line.split("\\s+");
						freeMemory += Integer.valueOf(memFree[1]) >> 10;
						break;
					}
				}
			}
		}
		catch(IOException exception){
			// A read failure leaves the free memory count as it is
		} 
		finally {
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception exception){
				}
			}
		}
		
		return freeMemory;
	}
	
	static int DALVIK_RESERVED_MEMORY = 15;
	public static int PAGELOAD_RESERVED_MEMORY = 60;
	
	/**
	 * Synchronized on the class, so concurrent trim calls do not walk the components at the same
	 * time. Each component gets the remaining amount and returns what is still left. The walk
	 * stops once that reaches 0 or below, in HashMap iteration order, and the unfreed remainder is
	 * returned.
	 */
	private synchronized static int freeMemory(int size){
		print("freeMemory size = " + size);
		printMemory();
		int memoryToFree = size;
		
		if(memoryToFree <= 0)
			return memoryToFree;
		
		Collection<WeakReference<BaseActivity>> memoryComponents = mMemoryComponents.values();
		if(memoryComponents == null)
			return memoryToFree;
		
		Iterator<WeakReference<BaseActivity>> iterator = memoryComponents.iterator();
		while(memoryToFree > 0 && iterator.hasNext()){
			// An activity that has been collected yields null and is skipped, but it is not
			// removed from the map.
			BaseActivity component = iterator.next().get();
			if (component != null) {
				memoryToFree = component.freeMemory(memoryToFree);
			}
		}
		return memoryToFree;
	}
	
	private synchronized static void printMemory(){
	}

	public static void registerMemoryComponent(BaseActivity component){
		mMemoryComponents.put(component.toString(), new WeakReference<BaseActivity>(component));
	}
	
	public static void unregisterMemoryComponent(BaseActivity component){
		mMemoryComponents.remove(component.toString());
	}
	
	public static void unregisterAllMemoryComponents(){
		mMemoryComponents.clear();
	}
}

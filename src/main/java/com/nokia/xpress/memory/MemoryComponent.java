/*
 * Declares releasing memory by a requested size and reporting cost.
 */
package com.nokia.xpress.memory;

public interface MemoryComponent {
	public int freeMemory(int size);
	public int getMemoryCost();
}

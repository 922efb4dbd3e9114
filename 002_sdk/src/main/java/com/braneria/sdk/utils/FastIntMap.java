package com.braneria.sdk.utils;

import java.util.Arrays;

/**
 * Super lean and simple map implementation for very small array size. This class enables mapping values of elements
 * between two known arrays. 
 */
public class FastIntMap {

    /**
     * Keys index the array directly, so they must lie in 0..capacity-1. -1 marks an empty slot.
     */
    private static final int DEFAULT_CAPACITY = 32;
    private final int capacity;
    private int bucket[];
    
    public FastIntMap() {
        capacity = DEFAULT_CAPACITY;
        bucket = new int[capacity];
        Arrays.fill(bucket, -1);
    }
    
    public FastIntMap(int capacity) {
        Preconditions.checkState(capacity > 0, "'capacity must > 0");
        this.capacity = capacity;
        bucket = new int[capacity];
        Arrays.fill(bucket, -1);
    }
    
    /**
     * Adds a mapping between the key and the value. 
     * @param key
     * @param value
     */
    public void put(int key, int value) {
        Preconditions.checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        // Zero is accepted. Only -1 is kept out, since it would read as a missing key.
        Preconditions.checkArgument(value >= 0, "'value' must be a positive integer");
        // Write-once: a key can be neither overwritten nor removed.
        Preconditions.checkState(bucket[key] == -1, "'key' already existed");
        bucket[key] = value;
    }

    /**
     * Checks if the key has already been added to the map
     * @param key
     * @return true if the key exists in the map, otherwise false
     */
    public boolean contains(int key) {
        Preconditions.checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        return (bucket[key] != -1);
    }

    /**
     * Retrieve a mapping by its key. 
     * @param key
     * @return the mapping value, or -1 if the key does not exist
     */
    public int get(int key) {
        Preconditions.checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        // Returns -1 for a key that was never put.
        return bucket[key];
    }
}

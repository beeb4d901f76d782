/*
 * Keeps a one-to-one pairing of keys and values in two HashMaps, one for each direction, so
 * lookups work both ways. put, remove and removeByValue each update both maps so they stay in
 * step.
 */
package com.obtavia.enquiry.stickylistview;

import java.util.HashMap;

// Hash that can be addressed by its KEY and its VALUE
class DualHashMap<TKey, TValue> {

    HashMap<TKey, TValue> mKeyToValue = new HashMap<>();
    HashMap<TValue, TKey> mValueToKey = new HashMap<>();


    /**
     * Old pairings of both the key and the value are cleared first. For example, put(a,1) then
     * put(b,1) drops a's entry, leaving get(a) null and getKey(1) returning b.
     */
    public void put(TKey key, TValue value){
        remove(key);
        removeByValue(value);
        mKeyToValue.put(key, value);
        mValueToKey.put(value, key);
    }

    public TKey getKey(TValue value){
        return mValueToKey.get(value);
    }

    public TValue get(TKey key){
        return mKeyToValue.get(key);
    }


    public void remove(TKey key){
        if( get(key) != null) mValueToKey.remove(get(key));
        mKeyToValue.remove(key);
    }

    public void removeByValue(TValue value){
        if(getKey(value) != null) mKeyToValue.remove(getKey(value));
        mValueToKey.remove(value);
    }
}

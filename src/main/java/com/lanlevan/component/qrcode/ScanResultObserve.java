/*
 * Lazily created singleton that relays ScanResult values to observers through a LiveData that
 * every observe or observeForever call rebuilds.
 */
package com.lanlevan.component.qrcode;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lanlevan.component.qrcode.result.ScanResult;

public class ScanResultObserve {
    private MutableLiveData<ScanResult> scanResultLiveData;
    private static ScanResultObserve instance;
    public static ScanResultObserve getInstance(){
        if(instance==null){
            synchronized (ScanResultObserve.class){
                if(instance==null){
                    instance = new ScanResultObserve();
                }
            }
        }
        return instance;
    }


    public ScanResultObserve observe(LifecycleOwner owner, Observer<ScanResult> observer){
        // The new LiveData replaces the previous one, so observers registered earlier stop
        // receiving results, and the remove methods act only on the newest instance.
        scanResultLiveData = new MutableLiveData<>();
        scanResultLiveData.observe(owner,observer);
        return this;
    }

    public ScanResultObserve observeForever(Observer<ScanResult> observer){
        scanResultLiveData = new MutableLiveData<>();
        scanResultLiveData.observeForever(observer);
        return this;
    }

    public ScanResultObserve removeObserver(Observer<ScanResult> observer){
        if(scanResultLiveData!=null){
            scanResultLiveData.removeObserver(observer);
        }
        return this;
    }

    public ScanResultObserve observeRemove(LifecycleOwner owner){
        if(scanResultLiveData!=null){
            scanResultLiveData.removeObservers(owner);
        }
        return this;
    }

    void postResult(ScanResult result){
        // Results posted before any observe call are dropped; postValue may be called from a
        // background thread.
        if(scanResultLiveData!=null){
            scanResultLiveData.postValue(result);
        }
    }



}

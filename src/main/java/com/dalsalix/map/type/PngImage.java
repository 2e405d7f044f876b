/*
 * Decodes image bytes into a Bitmap and tracks each live Bitmap in a static table keyed by its
 * hashCode, with every table access under one lock. dispose removes the entry and recycles the
 * bitmap, forceRecycle recycles and drops every tracked bitmap at once, and printRefCount logs how
 * many are still tracked.
 */
package com.dalsalix.map.type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalsalix.util.LogLib;

import java.util.Enumeration;
import java.util.Hashtable;

public class PngImage extends ImageByte {
    private static final Object _syncCount = new Object();
	private static final Hashtable<Integer, Bitmap> _staticHolder = new Hashtable<Integer, Bitmap>();

    private Bitmap ImageData = null;

    public PngImage(byte[] imgData) {
		this.Data = imgData;
                        
		BitmapFactory.Options DecodeOption = new BitmapFactory.Options();
		// A 16 KiB scratch buffer for the decoder.
		DecodeOption.inTempStorage = new byte[16*1024];	
				
		// Data must decode: decodeByteArray returns null for unreadable bytes, and the hashCode
		// call below would then throw NullPointerException.
		this.ImageData = BitmapFactory.decodeByteArray(this.Data, 0, this.Data.length, DecodeOption);	
		
        synchronized(_syncCount) {
            _staticHolder.put(new Integer(this.ImageData.hashCode()), this.ImageData);	
        }
    }

    public Bitmap getImageData() {
    	if(this.ImageData != null) {
    		// a recycled bitmap is reported as missing
    		if(ImageData.isRecycled()) {
    			return null;
    		}
    		
    	}
    	// Null after dispose, and also once forceRecycle has recycled the bitmap behind this
    	// object.
    	return this.ImageData;
    }
    
    @Override
    public void dispose() {
		super.dispose();
		
		if(this.ImageData != null) {
            synchronized(_syncCount) {
                // The entry is removed before recycle, so a later forceRecycle no longer reaches
                // this bitmap.
                Integer bmpKey = new Integer(this.ImageData.hashCode());
                Bitmap bmpInStaticHolder = _staticHolder.get(bmpKey);
                if(bmpInStaticHolder == null)
                    LogLib.Instance().insertLog("PngImage - WIERD STUFF HAPPEN!!!, bmpInStaticHolder == null", this.getClass().getName());
                _staticHolder.remove(bmpKey);
            }
			ImageData.recycle();
		}        
        ImageData = null;
    }
    
    public static void printRefCount() {
        synchronized(_syncCount) {
            LogLib.Instance().insertLog("PngImage - ref, in memory: " + _staticHolder.size(), "PngImage.printRefCount");
        }
    }
    
    public static void forceRecycle() {
        synchronized(_syncCount) {
			Enumeration<Bitmap> it = _staticHolder.elements();
			while(it.hasMoreElements()) {
                Bitmap element = it.nextElement();
                if(element != null) {
					element.recycle();
                }
			}
			_staticHolder.clear();
        }    	
    }
}

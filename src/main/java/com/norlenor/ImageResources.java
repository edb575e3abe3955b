package com.norlenor;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageResources
{
	
	static boolean initialized = false;
	static boolean loading = false;
	
    public static MediaPlayer soundPlayer = null;
    
    static final Hashtable imageCache = new Hashtable();
    
    public static void startLoading()
    {
    	new ResourceInitThread().start();
    }
    
    /**
     * Each id is read and decoded once, and later calls return the cached Image. Keys are the id
     * as a decimal string, and entries are never removed.
     */
    static Image loadImage(int i)
    {
    	Image image = null;
        
    	if (ImageResources.imageCache.containsKey(i+""))
    	{
    		image = (Image)ImageResources.imageCache.get(i+"");
    	} else {
    		
    		int b = 1;
    		// Ids 156 and 157 are read with 2 instead of 1.
    		if (i == 157 || i == 156)
    		{
    			b = 2;
    		}
    		
            byte bytes[] = ResourceLoader.readBytes(i , b);
            image = Image.createImage(bytes, 0, bytes.length);
            
            ImageResources.imageCache.put(i+"", image);
            
    	}
	    
	    return image;
    }

}

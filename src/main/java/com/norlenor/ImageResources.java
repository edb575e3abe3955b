/*
 * Loads images by numeric id and keeps each decoded image in a shared cache, so every id is read
 * from the data files and decoded only once. startLoading runs ResourceInitThread on its own
 * thread.
 */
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
    
    static Image loadImage(int i)
    {
    	Image image = null;
        
    	// Keys are the id as a decimal string, so id 145 is stored under "145".
    	if (ImageResources.imageCache.containsKey(i+""))
    	{
    		image = (Image)ImageResources.imageCache.get(i+"");
    	} else {
    		
    		int file = 1;
    		// Ids 156 and 157 are in data file 2 instead of 1.
    		if (i == 157 || i == 156)
    		{
    			file = 2;
    		}
    		
            byte bytes[] = ResourceLoader.readBytes(i , file);
            image = Image.createImage(bytes, 0, bytes.length);
            
            ImageResources.imageCache.put(i+"", image);
            
    	}
	    
	    return image;
    }

}

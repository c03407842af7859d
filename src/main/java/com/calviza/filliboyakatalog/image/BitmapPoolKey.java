/*
 * Identifies one bucket of reusable bitmaps by pixel size and config, so it can be used as a hash
 * map key. Two keys are equal only when the config is the same and the dimensions compare equal,
 * and equal keys always share a config, so they both get 5476 or both hash from the dimension,
 * which keeps equals and hashCode consistent.
 */
package com.calviza.filliboyakatalog.image;

import android.graphics.Bitmap;

import com.calviza.filliboyakatalog.foliomodel.Dimension;

//--------------------------------------------------------------------------------------------
public class BitmapPoolKey
{
	private final Dimension 	_dimension;
	private final Bitmap.Config _config;
    
	//--------------------------------------------------------------------------------------------
    public BitmapPoolKey(final Dimension dimension, final Bitmap.Config config)
    {
    	_dimension = dimension;
        _config = config;
    }
    
    //--------------------------------------------------------------------------------------------
    public Dimension getDimension() { return _dimension; }
    public Bitmap.Config getConfig() { return _config; }
    
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean equals(final Object object)
    {
        boolean isEqual = false;
        
        if ((object instanceof BitmapPoolKey))
        {
            final BitmapPoolKey tempKey = (BitmapPoolKey) object;
            
            // An identity match short-circuits; otherwise the config enum is compared by reference
            // and the dimension by equals, so a dimension of 640x480 with ARGB_8888 never matches
            // 640x480 with RGB_565.
            isEqual = (tempKey == this) || (_config == tempKey._config && _dimension.equals(tempKey._dimension));
        }
        
        return isEqual;
    }
    
    //--------------------------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // ARGB_8888 keys share a single hash value; other formats hash by dimension
        return (_config == Bitmap.Config.ARGB_8888) ? 5476 : _dimension.hashCode() + 2738;
    }
}

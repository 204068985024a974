/*
 * Provides the single shared GenericFileNameParser that the Drive provider installs in its
 * constructor; it adds no parsing rules of its own.
 */
package org.apache.commons.vfs2.provider.googledrive;

import org.apache.commons.vfs2.provider.local.GenericFileNameParser;

final class GoogleFileNameParser extends GenericFileNameParser 
{
    protected static GoogleFileNameParser INSTANCE = new GoogleFileNameParser(); 
    
    public static GenericFileNameParser getInstance()
    {
        return INSTANCE;        
    }
    
    public GoogleFileNameParser()
    {
        super();
    }
}

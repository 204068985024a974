package org.apache.commons.vfs2.provider.googledrive;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * A random access content implementation that accesses the content by seeking through the file.
 *
 */
final class GoogleRandomAccessContent extends AbstractRandomAccessStreamContent
{
  /** The pass-through data input. */
  protected DataInputStream dis = null;
  
  /** The parent file object. */
  protected final GoogleFileObject fileObject;
  
  /** The file position. */
  protected long filePointer;

  /** The underlying input. */
  protected InputStream mis = null;

  /**
   * Creates a new instance.
   *
   * @param fileObject The parent file object. not null
   * @param mode The access mode. not null
   * @throws NullPointerException Error.
   */
  GoogleRandomAccessContent( final GoogleFileObject fileObject,
      final RandomAccessMode mode )
  {
    super( mode );
    
    if( fileObject == null )
    {
      throw new NullPointerException( "fileObject" );
    }
    
    this.fileObject = fileObject;
  }

  @Override
  public void close(  ) throws IOException
  {
    // dis is the marker for an open stream; mis is set before dis and cleared after it, so both
    // are closed here.
    if( dis != null )
    {
      mis.close( );
      final DataInputStream curDis = dis;
      // dis is cleared before curDis.close() runs, because closing it calls back into this method
      // through the filter below; the dis check then ends that nested call.
      dis = null;
      curDis.close( );
      mis = null;
    }
  }

  @Override
  protected DataInputStream getDataInputStream( ) throws IOException
  {
    if( dis != null )
    {
      return dis;
    }
    
    // The remote content cannot seek, so a fresh stream is opened and read forward to filePointer.
    // For example, reaching position 200000 reads 65536 bytes three times and then 3392 bytes,
    // through one buffer of at most 64 KiB.
    mis = fileObject.getInputStream( );
    if( filePointer > 0 )
    {
      long remain = filePointer;
      // The buffer is never larger than the skip distance, so a short skip does not allocate a
      // full 64 KiB.
      final byte[] arr = new byte[ ( int )Math.min( remain, 64L << 10 ) ];
      try
      {
        while( remain > 0 )
        {
          final long act = mis.read( arr, 0,
              ( int )Math.min( arr.length, remain ) );
          // Hitting end of stream before the target position means the seek went past the end of
          // the content.
          if( act < 0 )
          {
            throw new IOException( new StringBuilder( 72 )
                .append( "Not enough data to be read, remain=" )
                .append( remain ).append( ", expected=" ).append( filePointer )
                .toString( ) );
          }
          
          remain -= act;
        }
      }
      catch( final IOException ex )
      {
        // Without the wrapper, close() would not reach the opened stream, so it is closed here.
        mis.close( );
        mis = null;
        throw ex;
      }
    }
    
    // The skip loop reads from mis directly, so it leaves filePointer alone; only reads and skips
    // made through this wrapper move it.
    dis = new DataInputStream( new FilterInputStream( mis )
    {
      @Override
      public void close( ) throws IOException
      {
        // Closing the data stream closes this content and drops the wrapper, so the next read
        // opens a new stream.
        GoogleRandomAccessContent.this.close( );
      }
      @Override
      public int read( ) throws IOException
      {
        final int ans = super.read( );
        if( ans > -1 )
        {
          filePointer++;
        }
        return ans;
      }
      @Override
      public long skip( final long n ) throws IOException
      {
        final long ans = super.skip( n );
        filePointer += ans;
        return ans;
      }
      @Override
      public int read( final byte[] arr, final int off, final int len )
          throws IOException
      {
        final int ans = super.read( arr, off, len );
        // End of stream (-1) leaves the position unchanged.
        if( ans > -1 )
        {
          filePointer += ans;
        }
        return ans;
      }
    } );
    return dis;
  }

  @Override
  public long getFilePointer( ) throws IOException
  {
    return filePointer;
  }

  @Override
  public long length() throws IOException
  {
    return fileObject.getContent( ).getSize( );
  }

  @Override
  public void seek(final long pos) throws IOException
  {
     // Seeking to the current position keeps the open stream, so sequential reads do not reopen
     // the file.
     if( pos == filePointer )
     {
        return;
     }
     if( pos < 0)
     {
        throw new FileSystemException( "vfs.provider/random-access-invalid-position.error", pos );
     }
     
     // Any other seek, forward or backward, drops the open stream; the next read reopens it and
     // skips from the start to the new position.
     if( dis != null )
     {
       close( );
     }
     
     // A position past the end is accepted here and only fails on the next read.
     filePointer = pos;
  }
}

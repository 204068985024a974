/*
 * Lends out one Google client wrapper at a time through a single atomic idle slot, and creates the
 * file objects and capabilities for this file system. getClient takes the idle wrapper or builds a
 * new one from the root name and options, and putClient offers a wrapper back. Closing the
 * communication link empties the slot.
 */
package org.apache.commons.vfs2.provider.googledrive;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GoogleFileSystem extends AbstractFileSystem implements FileSystem
{
	/** Logging stream. */
	private static final Logger LOG = LoggerFactory.getLogger( GoogleFileSystem.class );

  /** Container of unused client objects. */
  private final AtomicReference< GoogleClientWrapper > idleClient = new AtomicReference<GoogleClientWrapper>();

  
	/**
   * Creates a new instance. 
   * @param rootName The associated name. not null.
   * @param input The client wrapper. not null.
   * @param opts The file system options. not null.
   */
  protected GoogleFileSystem( final FileName rootName, final FileSystemOptions opts, 
      final GoogleClientWrapper input )
  {
    // The parent layer is null, so this file system sits on no parent file.
    super( rootName, null, opts );

    // The constructor's wrapper seeds the slot, so the first getClient reuses it instead of
    // building one.
    idleClient.set( input );
  }

  @Override
	protected void addCapabilities( final Collection<Capability> c )
	{
		c.addAll( GoogleFileProvider.CAPS );
	}

	/**
	 * @see org.apache.commons.vfs2.provider.AbstractFileSystem#createFile(org.apache.commons.vfs2.provider.AbstractFileName)
	 */
  @Override
	protected FileObject createFile(final AbstractFileName name) throws FileSystemException
	{
		return new GoogleFileObject( name, this );
	}

  /**
   * @see  org.apache.commons.vfs2.provider.AbstractFileSystem#doCloseCommunicationLink()
   */
	@Override
	protected void doCloseCommunicationLink()
	{
	  // Clean up.
	  idleClient.getAndSet( null );
	}

  /**
   * @return The client wrapper. not null.
   * @throws FileSystemException Error.
   */
  GoogleClientWrapper getClient( ) throws FileSystemException
  {
    // getAndSet(null) removes the wrapper, so two callers never hold the same idle instance; the
    // caller keeps it until putClient.
    GoogleClientWrapper ans = idleClient.getAndSet( null );

    if( ans == null )
    {
      // Reached whenever the slot is empty, e.g. when a second caller asks before the first has
      // returned its wrapper.
      ans = new GoogleClientWrapper( getRoot( ).getName( ),
          getFileSystemOptions( ) );

      if( LOG.isInfoEnabled( ) )
      {
        LOG.info( new StringBuilder( ).append( "Create client " ).append( ans )
            .toString( ) );
      }
    }
    else if( LOG.isDebugEnabled( ) == true )
    {
      LOG.debug( new StringBuilder( ).append( "Reuse client " ).append( ans )
          .toString( ) );
    }

    return ans;
	}

  /**
   * @see org.apache.commons.vfs2.provider.AbstractFileSystem#getLastModTimeAccuracy()
   */
  @Override
  public double getLastModTimeAccuracy( )
  {
    return 1.0;
  }

  /**
   * @param input The input.
   */
  void putClient( final GoogleClientWrapper input )
  {
    // compareAndSet stores input only if the slot is empty; if another wrapper is already there,
    // input is not kept and only the debug message is written.
    final boolean res = idleClient.compareAndSet( null, input );

    if( ( res == false ) && ( LOG.isDebugEnabled( ) == true ) )
    {
      LOG.debug( new StringBuilder( ).append( "Restore client " ).append( input )
          .toString( ) );
    }
  }
}

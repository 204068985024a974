package org.apache.commons.vfs2.provider.googledrive;

import com.deltopia.StringUtil;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The configuration builder for this type.
 */
public final class GoogleFileSystemConfigBuilder extends
    FileSystemConfigBuilder
{
  /** The class name. */
  private static final String PREFIX =
      GoogleFileSystemConfigBuilder.class.getName( );
  
  /** The access token. */
  private static final String ACCESS_TOKEN = new StringBuilder( ).append( PREFIX )
      .append( ".ACCESS_TOKEN" ).toString( );

  /** The name key. */
  private static final String APP_NAME = new StringBuilder( ).append( PREFIX )
      .append( ".APP_NAME" ).toString( );

  /** The client ID. */
  private static final String CLIENT_ID = new StringBuilder( ).append( PREFIX )
      .append( ".CLIENT_ID" ).toString( );

  /** The client secret. */
  private static final String CLIENT_SECRET = new StringBuilder( )
      .append( PREFIX ).append( ".CLIENT_SECRET" ).toString( );

  /** Indicates the delete-in-trash option. */
  private static final String DELETE_IN_TRASH = new StringBuilder( )
      .append( PREFIX ).append( ".DELETE_IN_TRASH" ).toString( );

  /** Singleton instance. */
  private static final GoogleFileSystemConfigBuilder INSTANCE =
      new GoogleFileSystemConfigBuilder( );

  /** The JSON serializer. */
  private static final String JSON_FACTORY = new StringBuilder( )
      .append( PREFIX ).append( ".JSON_FACTORY" ).toString( );

  /** The refresh token. */
  private static final String REFRESH_TOKEN = new StringBuilder( )
      .append( PREFIX ).append( ".REFRESH_TOKEN" ).toString( );

  /** The transport. */
  private static final String TRANSPORT = new StringBuilder( )
      .append( PREFIX ).append( ".TRANSPORT" ).toString( );


  /**
   * @return The singleton instance. not null.
   */
  public static GoogleFileSystemConfigBuilder getInstance( )
  {
    return GoogleFileSystemConfigBuilder.INSTANCE;
  }

  /** The default JSON factory. */
  private final JsonFactory defJsonFactory;

  /** The default communication protocol. */
  private final NetHttpTransport defTransport;


  /**
   * Creates a new instance.
   */
  private GoogleFileSystemConfigBuilder( )
  {
    // Every option stored through this builder sits under the "google." prefix of the options map.
    super( "google." );

    try
    {
      // One default transport is built when the class loads and is shared by every file system
      // that sets none; if it cannot be created, the class fails to initialise.
      defTransport = GoogleNetHttpTransport.newTrustedTransport( );
    }
    catch( final Exception ex )
    {
      throw new IllegalStateException( "Cannot create default protocol", ex );
    }

    defJsonFactory = JacksonFactory.getDefaultInstance( );
  }

  /**
   * @param input The options. not null.
   * @return The access token.
   * @throws NullPointerException Error.
   */
  public String getAccessToken( final FileSystemOptions input )
  {
    return ( String ) getParam( input, ACCESS_TOKEN );
  }

  /**
   * @param input The options. not null.
   * @return The name.
   * @throws NullPointerException Error.
   */
  public String getAppName( final FileSystemOptions input )
  {
    return ( String ) getParam( input, APP_NAME );
  }

  /**
   * @param input The options. not null.
   * @return The client ID.
   * @throws NullPointerException Error.
   * @throws IllegalStateException Error.
   */
  public String getClientId( final FileSystemOptions input )
  {
    // The client ID is required; reading it before it is set throws IllegalStateException instead
    // of returning null.
    return getStrObl( input, CLIENT_ID );
  }

  /**
   * @param input The options. not null.
   * @return The client secret.
   * @throws NullPointerException Error.
   * @throws IllegalStateException Error.
   */
  public String getClientSecret( final FileSystemOptions input )
  {
    // The client secret is required in the same way as the client ID.
    return getStrObl( input, CLIENT_SECRET );
  }


  /**
   * @see org.apache.commons.vfs2.FileSystemConfigBuilder#getConfigClass()
   */
  @Override
  protected Class< ? extends FileSystem > getConfigClass( )
  {
    return GoogleFileSystem.class;
  }

  /**
   * @param input The options. not null.
   * @return The delete-in-trash option.
   * @throws NullPointerException Error.
   */
  public boolean getDeleteInTrash( final FileSystemOptions input )
  {
    // When no option is stored, deleted files go to the trash.
    return getBoolean( input, DELETE_IN_TRASH, true );
  }

  /**
   * @param input The options. not null.
   * @return The JSON serializer.
   * @throws NullPointerException Error.
   */
  public JsonFactory getJsonFactory( final FileSystemOptions input )
  {
    final JsonFactory ans = ( JsonFactory ) getParam( input, JSON_FACTORY );

    // A null entry falls back to the shared default Jackson factory.
    return ans != null ? ans : defJsonFactory;
  }

  /**
   * @param input The options. not null.
   * @return The refresh token.
   * @throws NullPointerException Error.
   */
  public String getRefreshToken( final FileSystemOptions input )
  {
    return ( String ) getParam( input, REFRESH_TOKEN );
  }

  /**
   * @param input The options.
   * @param key The key.
   * @return The non-null parameter.
   * @throws NullPointerException Error.
   * @throws IllegalStateException Error.
   */
  private String getStrObl( final FileSystemOptions input, final String key )
  {
    final String ans = ( String ) getParam( input, key );
    if( ans == null )
    {
      throw new IllegalStateException( new StringBuilder( )
          .append( "Key was not set " ).append( key ).toString( ) );
    }

    return ans;
  }

  /**
   * @param input The options. not null.
   * @return The transport.
   * @throws NullPointerException Error.
   */
  public HttpTransport getTransport( final FileSystemOptions input )
  {
    final HttpTransport ans = ( HttpTransport ) getParam( input, TRANSPORT );

    // A null entry falls back to the shared trusted transport built in the constructor.
    return ans != null ? ans : defTransport;
  }

  /**
   * @param options The options. not null.
   * @param accessToken The access token. An empty value clears it.
   * @throws NullPointerException Error.
   */
  public void setAccessToken( final FileSystemOptions options,
      final String accessToken )
  {
    // Empty or null tokens are stored as null, so setting "" removes a token that was set earlier.
    setParam( options, ACCESS_TOKEN, StringUtil.isEmpty( accessToken ) ? null
        : accessToken );
  }

  /**
   * @param options The options. not null.
   * @param appName The name.
   * @throws NullPointerException Error.
   */
  public void setAppName( final FileSystemOptions options, final String appName )
  {
    setParam( options, APP_NAME, appName );
  }

  /**
   * @param options The options. not null.
   * @param clientId The client ID. not empty.
   * @throws NullPointerException Error.
   * @throws IllegalArgumentException Error.
   */
  public void setClientId( final FileSystemOptions options,
      final String clientId )
  {
    setStrObl( options, CLIENT_ID, clientId );
  }

  /**
   * @param options The options. not null.
   * @param clientSecret The client secret. not empty.
   * @throws NullPointerException Error.
   * @throws IllegalArgumentException Error.
   */
  public void setClientSecret( final FileSystemOptions options,
      final String clientSecret )
  {
    setStrObl( options, CLIENT_SECRET, clientSecret );
  }

  /**
   * @param input The options. not null.
   * @param enabled The enabled flag.
   * @throws NullPointerException Error.
   */
  public void setDeleteInTrash( final FileSystemOptions input,
      final boolean enabled )
  {
    setParam( input, DELETE_IN_TRASH, enabled );
  }

  /**
   * @param input The options. not null.
   * @param factory The JSON serializer. not null.
   * @throws NullPointerException Error.
   */
  public void setJsonFactory( final FileSystemOptions input,
      final JsonFactory factory )
  {
    setParam( input, JSON_FACTORY, factory );
  }

  /**
   * @param options The options. not null.
   * @param refreshToken The refresh token. An empty value clears it.
   * @throws NullPointerException Error.
   */
  public void setRefreshToken( final FileSystemOptions options,
      final String refreshToken )
  {
    // Empty or null refresh tokens are stored as null, just as the access token is.
    setParam( options, REFRESH_TOKEN, StringUtil.isEmpty( refreshToken ) ? null
        : refreshToken );
  }

  /**
   * @param input The options. not null.
   * @param key The key.
   * @param customConfig The custom configuration. not empty.
   * @throws NullPointerException Error.
   * @throws IllegalArgumentException Error.
   */
  private void setStrObl( final FileSystemOptions input, final String key,
      final String customConfig )
  {
    if( input == null )
    {
      throw new NullPointerException( "options" );
    }
    // Unlike the tokens, the required keys cannot be cleared; an empty value throws instead of
    // being stored.
    if( StringUtil.isEmpty( customConfig ) )
    {
      // The message includes the rejected value, which can only be null or empty at this point.
      throw new IllegalArgumentException( new StringBuilder( ).append( "Invalid " )
          .append( key ).append( "=" ).append( customConfig ).toString( ) );
    }

    setParam( input, key, customConfig );
  }

  /**
   * @param input The options. not null.
   * @param transport The transport. not null.
   * @throws NullPointerException Error.
   */
  public void setTransport( final FileSystemOptions input,
      final HttpTransport transport )
  {
    setParam( input, TRANSPORT, transport );
  }
}

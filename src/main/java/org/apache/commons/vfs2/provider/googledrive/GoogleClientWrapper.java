/*
 * Builds one authenticated Drive client per wrapper, at construction, from settings that
 * GoogleFileSystemConfigBuilder reads out of the FileSystemOptions: access token, refresh token,
 * client id and secret, JSON factory, transport and application name. The constructor stores root
 * and options first, because createDrive reads options. The wrapper then exposes its drive,
 * options and root fields to package code. GoogleFileObject obtains wrappers through
 * getFS().getClient() and gives them back with putClient.
 */
package org.apache.commons.vfs2.provider.googledrive;

import com.deltopia.StringUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.drive.Drive;

import java.io.IOException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * Wrapper for Google API client.
 */
final class GoogleClientWrapper
{
    /**
     * The Drive service behind every request made through this wrapper; it is fixed for the
     * wrapper's lifetime.
     */
    protected final Drive drive;
    protected final FileSystemOptions options;
    protected final FileName root;

    GoogleClientWrapper(final FileName root, final FileSystemOptions options)
            throws FileSystemException
    {
        super();
        this.root = root;
        this.options = options;
        // This must come after the two assignments above, because createDrive reads options; if it
        // fails, construction fails with its FileSystemException.
        drive = createDrive();
    }

    protected Drive createDrive()
            throws FileSystemException
    {
        UserAuthenticationData data = null;
        try
        {
            final GoogleFileSystemConfigBuilder builder = GoogleFileSystemConfigBuilder.getInstance();
            final String accessToken = builder.getAccessToken(options);
            final String refreshToken = builder.getRefreshToken(options);
            // At least one of the two tokens must be present, since without either the credential
            // could authorize no request.
            if (StringUtil.isEmpty(accessToken) && StringUtil.isEmpty(refreshToken))
            {
                throw new FileSystemException("vfs.provider.google/no-access-or-refresh-token");
            }

            final GoogleCredential credential = new GoogleCredential.Builder()
                    .setClientSecrets(builder.getClientId(options), builder.getClientSecret(options))
                    .setJsonFactory(builder.getJsonFactory(options))
                    .setTransport(builder.getTransport(options))
                    .build();
            // Copy refresh token
            if (!StringUtil.isEmpty(refreshToken))
            {
                credential.setRefreshToken(refreshToken);
            }
            // With only a refresh token, a new access token is fetched right away, so a refresh
            // token that cannot be used makes construction fail.
            if (StringUtil.isEmpty(accessToken))
            {
                try
                {
                    credential.refreshToken();
                }
                catch (final IOException ex)
                {
                    throw new FileSystemException("vfs.provider.google/cannot-get-access-token");
                }
            }
            else
            {
                credential.setAccessToken(accessToken);
            }
            
            // The Drive builder reuses the transport and JSON factory the credential was built
            // with, and passes the credential as the request initializer, so each Drive request
            // carries its token.
            final Drive.Builder localBuilder = new Drive.Builder(credential.getTransport(), credential.getJsonFactory(), credential);
            // Set application name to send to Google
            final String appName = builder.getAppName(options);
            if (appName != null)
            {
                localBuilder.setApplicationName(appName);
            }
            return localBuilder.build();
        }
        finally
        {
            UserAuthenticatorUtils.cleanup(data); 
        }
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("Google @")
                .append(System.identityHashCode(this))
                .append(" ")
                .append(root)
                .toString();
    }
}

package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** Test servers and URI infos shared by the tests. */
public final class Servers
{
    /** The folder whose known_hosts the SFTP client reads (system property vfs.sftp.sshdir). */
    private static Path sshDir;

    /** An SFTP server on loopback: user "u" with password "pw" (or the key in authorizedKeys); homes under usersHome. */
    public static SshServer startSftp(Path usersHome, Path authorizedKeys) throws Exception
    {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key file sits beside usersHome, not inside any user's home.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(usersHome.resolveSibling("hostkey.ser")));
        // Password login works only for user "u" with "pw". Any other user needs the key.
        sshd.setPasswordAuthenticator((user, pw, session) -> "u".equals(user) && "pw".equals(pw));
        // With no authorized keys file, key login is not offered.
        if (authorizedKeys != null)
            sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
        sshd.setFileSystemFactory(new NativeFileSystemFactory());
        // commons-vfs runs "id -G" and "id -u" to decide whether a file is writeable
        sshd.setCommandFactory(new ProcessShellCommandFactory());
        // The user dir is usersHome/user, so it differs from the server's root "/"
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()
        {
            @Override
            public Command createSubsystem(ChannelSession channel) throws IOException
            {
                return new SftpSubsystem(channel, this)
                {
                    @Override
                    public void setFileSystem(FileSystem fs)
                    {
                        super.setFileSystem(fs);
                        // Set after super.setFileSystem, so the login folder is usersHome/<user>,
                        // for example usersHome/u, instead of the default.
                        defaultDir = usersHome.resolve(channel.getSession().getUsername());
                    }
                };
            }
        }));
        sshd.start();
        // The client checks host keys: the server is known as 127.0.0.1 and its port
        if (sshDir == null)
        {
            sshDir = Files.createTempDirectory("ssh");
            System.setProperty("vfs.sftp.sshdir", sshDir.toString());
        }
        PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        // The bracketed "[host]:port" form is what known_hosts uses for a non-default port. APPEND
        // keeps the lines of servers started earlier.
        Files.writeString(sshDir.resolve("known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return sshd;
    }

    /** The URI info the host builds; key and value pairs follow the type. */
    public static UriInfo info(String uri, FileType type, Object... props)
    {
        Map<UriInfoKey, Object> map = new EnumMap<UriInfoKey, Object>(UriInfoKey.class);
        // props must alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // a non-key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < props.length; i += 2)
            map.put((UriInfoKey) props[i], props[i + 1]);
        return new UriInfo(uri, type, map);
    }
}

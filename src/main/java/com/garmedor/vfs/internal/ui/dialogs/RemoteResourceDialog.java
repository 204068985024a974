/*
 * Shows a modal dialog where the user picks a remote file or folder by protocol, host, port, path
 * and credentials, and turns those inputs into a UriInfo. The UriInfo holds a URI string and a
 * property map with credentials, SSH key and passphrase, FTP modes, encoding and line ending.
 * createDialogArea builds the widgets, loads recent entries from App.instance().docBoss() and
 * pushes the first one back into the widgets through uriInfoChanged. Key presses, scheme changes
 * and the anonymous toggle re-run constructUri, which keeps a bold preview and the property map
 * current. On OK, constructUriInfo builds the result and puts password and passphrase into secure
 * preferences, and show returns it. The test button checks the host name on the GUI thread, then
 * resolves the resource on a daemon thread that reports back to the shell's display thread.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.LineEndingChooser;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.AlertTrayDialog;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.internal.VfsContextId;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.ObjectUtil;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.FileUtil;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.ui.OSFileDialog;
import com.deltopia.ui.concurrency.GuiExecutor;
import com.deltopia.util.Const;
import com.deltopia.util.OS;
import com.deltopia.vfs.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ILocalResourceDialog so callers can drive it like a local file dialog. The filter
 * methods and setShowLineEnding do nothing. setSelectedEncoding, setSelectedLocale and
 * setSelectedLineEnding only store values; createDialogArea applies them to the choosers, so they
 * must be called before the dialog is opened.
 */
public class RemoteResourceDialog extends AlertTrayDialog implements ILocalResourceDialog
{
    /**
     * Given in dialog units; createHostControls turns it into pixels with
     * convertHorizontalDLUsToPixels, so the host field scales with the dialog font.
     */
    private static final int HOST_WIDTH_HINT = 160;

    private static final Logger LOG = LoggerFactory.getLogger(RemoteResourceDialog.class);

    /**
     * When checked, toggleAnonymousUser disables the username and password fields, and
     * constructUri drops USERNAME and PASSWORD from the properties.
     */
    private Button btnAnonym;
    /** A list of saved URIs. */
    private Combo cbRecent;
    /**
     * Its items are the keys of schemes in insertion order, so a position returned by
     * getSchemeIndex can be passed straight to select.
     */
    private Combo cbScheme;
    /**
     * Created in createDialogArea. For cloud schemes it supplies the auth token to constructUri,
     * and updateButtons uses it to decide whether OK is enabled.
     */
    private WebAuthComposite cloudComposite;
    /**
     * Has three columns while the options toolbar applies to the selected scheme and two while it
     * is excluded; updateToolbarVisibility switches between them.
     */
    private Composite cmpHost;
    /**
     * Same column switching as cmpHost, driven by whether the SSH toolbar applies (sftp only).
     */
    private Composite cmpPwd;
    /**
     * Exists only when fileDialog is true, because createCharsetChooser is called only for file
     * dialogs; constructUriInfo reads it only in that case.
     */
    private EncodingChooser csChooser;
    /**
     * Applied in createDialogArea only when no locale was supplied, because a locale takes
     * precedence there.
     */
    private String encoding;
    /**
     * True selects a file, false a folder. This decides the path's trailing slash, the FileType of
     * the result, whether encoding and line-ending choosers are built, and, together with open,
     * whether HTTP schemes are offered.
     */
    private final boolean fileDialog;
    /**
     * clearIndicators treats each value as taking up one grid column in its parent, which is why
     * it removes a column before disposing the label.
     */
    private Map<Control, Label> indicators;

    /** Width hint for the labels in the left column. */
    private int labelWidthHint;

    /**
     * Built only for file dialogs, like csChooser.
     */
    private LineEndingChooser leChooser;

    /** MRU delimiter. */
    private String lineEnding;

    /**
     * MRU locale (no encoding specified).
     */
    private Locale locale;

    /**
     * Set by fillRecentCombo to the first entry of recentUris. It fills the widgets when the
     * dialog opens and provides the pre-filled passphrase in the SSH menu.
     */
    private UriInfo mruUriInfo;

    /**
     * A listener on focus events, which selects the content of editable text
     * widgets when they gain the focus.
     */
    private final FocusListener onFocus = new FocusListener()
    {
        @Override
        public void focusGained(FocusEvent event)
        {
            // The cast holds because installListeners attaches onFocus only to Text widgets.
            Text widget = (Text)event.widget;
            if (widget.getEditable())
            {
                // The flag records whether focusing selected any non-blank text. Without it, the
                // mouse click that gave the focus would collapse the selection, and onMouse uses
                // the flag to select everything again once.
                widget.selectAll();
                Boolean b = widget.getSelectionText().trim().length() != 0;
                selections.put(widget, b);
            }
        }

        // Clearing the selection on focus loss means tabbing away leaves no stale highlight
        // behind.
        @Override
        public void focusLost(FocusEvent event)
        {
            ((Text)event.widget).setSelection(0, 0);
        }
    };

    /**
     * Shared by the host, path, port and username fields to refresh the URI preview as the user
     * types.
     */
    private KeyListener onKey = new KeyAdapter()
    {
        public void keyPressed(KeyEvent event)
        {
            // Deferred with asyncExec because keyPressed runs before the widget's text includes
            // the new key, so calling showUri at once would preview the old text.
            event.widget.getDisplay().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    showUri();
                }
            });
        }
    };

    /**
     * Works together with onFocus so that a click into a field that has just gained the focus
     * keeps the whole text selected.
     */
    private final MouseAdapter onMouse = new MouseAdapter()
    {
        @Override
        public void mouseDoubleClick(MouseEvent event)
        {
            ((Text)event.widget).selectAll();
        }

        @Override
        public void mouseDown(MouseEvent event)
        {
            Text widget = (Text)event.widget;
            // The flag is one-shot: it is reset to false, so later clicks in the same field place
            // the caret normally until the field gains the focus again.
            Boolean b = selections.get(widget);
            if (b != null && b)
            {
                widget.selectAll();
                selections.put(widget, false);
            }
        }
    };

    /**
     * True for opening or selecting, false for saving. It selects the dialog title, enables the
     * HTTP schemes (together with fileDialog) and is passed to the EncodingChooser.
     */
    private final boolean open;

    /**
     * Holds the fallback defaults for explicit mode, passive mode and user-dir-is-root when the
     * property map has no value for them. It is also passed to both choosers.
     */
    private final IPreferenceStore prefs;

    /**
     * Created lazily by props() and shared by every getter and setter. constructUri and
     * constructUriInfo write into it, uriInfoChanged merges a recent entry's properties into it,
     * and the same map is handed to the resulting UriInfo.
     */
    private Map<UriInfoKey, Object> props;

    /**
     * Recent URIs listed in {@link #cbRecent}.
     */
    private final List<UriInfo> recentUris = new ArrayList<UriInfo>();

    private final Role role;
    private final String roleName;

    /**
     * Maps scheme names shown in the GUI to the scheme names understood by
     * Apache VFS. The map keys are suitable for display. */
    Map<String, String> schemes = new LinkedHashMap<String, String>();

    /**
     * Flags on whether a text widget should select all of its text on the
     * next mouse click.
     */
    private Map<Control, Boolean> selections = new HashMap<Control, Boolean>();

    /**
     * Drop-down that opens the scheme-specific options menu; it is excluded from the layout for
     * schemes other than ftp, ftps and sftp.
     */
    private ToolBar tbOptions;
    /**
     * The menu that was last popped up. It is disposed before a new one is built, so only one
     * options menu exists at a time.
     */
    private Menu optionsMenu;
    /**
     * Holds the SSH drop-down; uriInfoChanged reads its first item to show the chosen key path as
     * a tooltip.
     */
    private ToolBar tbSsh;
    /**
     * The most recently started connection test. It is written under the dialog's monitor, and the
     * worker sets it back to null only if it is still the current test.
     */
    private Thread thread;
    private Text txtHost;
    private Text txtPassword;
    private Text txtPath;
    private Text txtPort;
    private StyledText txtUri;
    private Text txtUsername;
    /**
     * Parsed from the recent entry in uriInfoChanged; initializePort reads it to fill the port
     * field, and it stays null when there are no recent entries.
     */
    private URI uri;
    /**
     * Replaced by constructUriInfo on OK and on each test, and also by uriInfoChanged. show
     * returns it after OK, and the test thread resolves it.
     */
    private UriInfo uriInfo;

    /**
     * Only the scheme list is built here, because it depends only on open and fileDialog; all
     * widgets are created later in createDialogArea.
     */
    public RemoteResourceDialog(Role role, boolean fileDialog, boolean open, String roleName, IPreferenceStore prefs)
    {
        super(UIUtil.getActiveWindowShell());

        this.role = role;
        this.fileDialog = fileDialog;
        this.open = open;
        this.prefs = prefs;
        this.roleName = roleName;

        fillSchemeList();
    }

    /**
     * Returns null because this dialog offers no file-name filters.
     */
    public String[] getFilterExtensions()
    {
        return null;
    }

    public String[] getFilterNames()
    {
        return null;
    }

    /*
     * Although this class has no plans to support the getFilterPath() and 
     * setFilterPath(), make those methods concrete, as they are
     * part of the ILocalResourceDialog interface contract.
     */
    public String getFilterPath()
    {
        return null;
    }

    /**
     * An explicit port in the URI wins; otherwise the default comes from VfsUtil for the URI's
     * scheme, or for the combo's scheme when uri is null. For example, a URI with port 2121 gives
     * 2121, while a URI without a port, or no URI, gives the scheme's default in the current
     * explicit mode.
     */
    private int getPort(URI uri)
    {
        int port = uri != null ? uri.getPort() : -1;

        return port != -1 ? port : VfsUtil.getDefaultPort(uri != null ? uri.getScheme() : getSelectedScheme(),
                isExplicit());
    }

    /**
     * Reads from the shared lazy map, so it returns null for any key that has not been set, even
     * before any property has been stored.
     */
    public Object getProperty(UriInfoKey key)
    {
        return props().get(key);
    }

    /**
     * @return the name of the protocol used to communicate with the remote
     *         site.
     */
    private String getSelectedScheme()
    {
        // Translates the combo's display text into the VFS scheme name through schemes; it returns
        // null if the text is not one of the keys.
        return schemes.get(cbScheme.getText());
    }

    /**
     * The scheme is lowercased before the comparison, so "SFTP" matches the value "sftp". The
     * position counts entries in insertion order, which is the same order fillSchemeCombo uses for
     * the combo items.
     */
    private int getSchemeIndex(String scheme)
    {
        scheme = StringUtil.makeSafe(scheme).toLowerCase();

        Iterator<Entry<String, String>> iterator = schemes.entrySet().iterator();
        int index = 0;
        while (iterator.hasNext())
        {
            Entry<String, String> schemeEntry = iterator.next();
            if (schemeEntry.getValue().equals(scheme))
            {
                return index;
            }

            ++index;
        }

        // Returned when the scheme is not offered here, for example an HTTP entry while the dialog
        // is not opening a file.
        return -1;
    }

    @Override
    protected int getShellStyle()
    {
        // RESIZE lets the user enlarge the dialog. SHEET asks SWT for a sheet-style window
        // attached to its parent where the platform supports it.
        return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
    }

    protected void helpPressed()
    {
        UIUtil.showHelp("open-remote-file", UIUtil.HelpContext.DIALOG);
    }

    @Override
    protected void initializeBounds()
    {
        // The preview is filled before the size is computed so that its wrapped text counts toward
        // the initial height. The layout call with all flags set flushes cached sizes first.
        showUri();
        getShell().layout(true, true);
        super.initializeBounds();
    }

    /**
     * Returns the host address part, or an empty string.
     * 
     * @return <code>foo.com</code>, or an empty string.
     */
    private String getHost()
    {
        String prefix = getSelectedScheme() + "://";
        String host = txtHost.getText().trim();

        if (host.startsWith(prefix))
        {
            host = host.substring(prefix.length(), host.length());
        }
        if (prefix.equalsIgnoreCase("webdav://") && host.startsWith("http://"))
        {
            host = host.substring("http://".length(), host.length());
        }
        if (prefix.equalsIgnoreCase("webdavs://") && host.startsWith("https://"))
        {
            host = host.substring("https://".length(), host.length());
        }

        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    private String getMruUriInfo()
    {
        return mruUriInfo != null ? mruUriInfo.uri() : "";
    }

    /**
     * Only remote URIs whose scheme this dialog offers are kept. Each kept entry is added to both
     * cbRecent and recentUris, so the two stay index-aligned for the selection listener.
     */
    private void addRecentUri(UriInfo info)
    {
        String uri = info.uri();

        if (VfsUtil.hasRemoteScheme(uri) && getSchemeIndex(UriParser.extractScheme(uri)) != -1)
        {
            cbRecent.add(uri);
            recentUris.add(info);
        }
    }

    @Override
    protected void cancelPressed()
    {
        super.cancelPressed();
    }

    /**
     * Uses the width of the file or folder path label text as a common width for every left-column
     * label, so the input fields in the separate composites line up.
     */
    private void calculateLabelWidthHint(Control control)
    {
        labelWidthHint = UIUtil.stringExtent(
                NLS.bind(Msg.RemoteResourceDialog_initialPath, fileDialog ? Msg.RemoteResourceDialog_file
                        : Msg.RemoteResourceDialog_folder), control);
    }

    /**
     * Each indicator took up one extra grid column in its parent, so the column count is lowered
     * before the label is disposed and the parent is laid out again.
     */
    private void clearIndicators()
    {
        if (indicators == null || indicators.isEmpty())
        {
            return;
        }

        for (Control control : indicators.values())
        {
            Composite parent = control.getParent();

            ((GridLayout)parent.getLayout()).numColumns--;
            control.dispose();
            parent.layout();
        }
        indicators.clear();
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        UIUtil.setHelpContextId(shell, VfsContextId.REMOTE_RESOURCE_DIALOG);
    }

    /**
     * @param path
     *            escaped or unescaped.
     * @return the supplied path, escaped, with forward slashes, a leading
     *         slash and, for folders, a trailing slash.
     */
    private String constructPath(String path)
    {
        // Example in folder mode: "dir\sub//a b" becomes "dir/sub/a b", then "/dir/sub/a b", then
        // "/dir/sub/a b/", and is then escaped with "/" kept literal. In file mode, a trailing
        // slash is removed instead, so an empty or "/" path ends up empty.
        String p = path.replace('\\', '/').trim().replaceAll("//", "/"); //$NON-NLS-1$ //$NON-NLS-2$

        p = p.startsWith("/") ? p : "/" + p; //$NON-NLS-1$ //$NON-NLS-2$

        if (fileDialog)
        {
            p = p.endsWith("/") ? p.substring(0, p.length() - 1) : p; //$NON-NLS-1$
        }
        else
        {
            p = p.endsWith("/") ? p : p + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return UriUtil.escapeUriComponent(p, "/");
    }

    /**
     * Builds the remote URI from the dialog's controls and stores the
     * credentials as properties.
     * 
     * @param forDisplay
     *            unused.
     * @return the remote URI, or just <code>scheme://</code> if neither host
     *         nor path is given.
     */
    private String constructUri(boolean forDisplay)
    {
        // Besides returning the URI, this updates the shared properties with the current
        // credentials. Because showUri calls it on every edit, the properties follow the widgets
        // without any separate sync step.
        String scheme = getSelectedScheme();
        boolean isCloudScheme = VfsUtil.isCloudScheme(scheme);
        String colonSlash = scheme + "://"; //$NON-NLS-1$
        String uri;

        if (isCloudScheme)
        {
            // Keep it simple with cloud schemes.
            uri = colonSlash;

            // A null token leaves AUTH_TOKEN as it was; updateButtons keeps OK disabled until the
            // composite reports that authorization is done.
            AuthToken authToken = cloudComposite.getAuthToken();

            if (authToken != null)
            {
                setProperty(UriInfoKey.AUTH_TOKEN, authToken.getToken());
            }
        }
        else
        {
            // Empty trimmed values remove their key rather than store an empty string, so
            // credentials loaded from a recent entry do not survive after the user clears the
            // field.
            if (!isAnonymous())
            {
                String username = txtUsername.getText().trim();

                if (!username.isEmpty())
                {
                    setProperty(UriInfoKey.USERNAME, username);
                }
                else
                {
                    removeProperty(UriInfoKey.USERNAME);
                }

                String password = txtPassword.getText().trim();

                if (!password.isEmpty())
                {
                    setProperty(UriInfoKey.PASSWORD, password);
                }
                else
                {
                    removeProperty(UriInfoKey.PASSWORD);
                }
            }
            else
            {
                removeProperty(UriInfoKey.USERNAME);
                removeProperty(UriInfoKey.PASSWORD);
            }

            // At this juncture, if 'port' is empty, assign it the default
            // port number for the selected protocol.
            String uriPort = txtPort.getText();
            boolean explicit = isExplicit();
            int port = verifyPort(uriPort) ? Integer.parseInt(uriPort) : VfsUtil.getDefaultPort(colonSlash, explicit);
            int defPort = VfsUtil.getDefaultPort(colonSlash, explicit);
            // The port is written only when it differs from the default. For example, a field
            // value of 2121 gives "host:2121", while a value equal to VfsUtil's default for the
            // scheme gives just "host".
            String portString = port != defPort ? ":" + Integer.toString(port) : "";

            uri = getHost() + portString;
            String path = constructPath(txtPath.getText());
            if (uri.length() == 0 && path.equals("/"))
            {
                // Keep it simple.
                uri = colonSlash;
            }
            else
            {
                uri = colonSlash + uri + path;
            }
        }

        return uri;
    }

    /**
     * Builds the final result from the widgets and properties. For file dialogs, it records either
     * a charset or a locale, depending on what the encoding chooser shows, plus any selected line
     * ending.
     */
    private UriInfo constructUriInfo()
    {
        String uri = constructUri(false);
        FileType type = FileType.FOLDER;

        if (fileDialog)
        {
            String enc = null;
            Locale locale = null;
            String delimiter = null;

            if (csChooser.isCharsetSelected())
            {
                enc = csChooser.getSelectedEncoding(false);

                if (!StringUtil.isEmpty(enc))
                {
                    props().put(UriInfoKey.ENCODING, enc);
                }
            }
            else
            {
                locale = csChooser.getSelectedLocale();
                if (locale != null)
                {
                    props().put(UriInfoKey.LOCALE, locale);
                }
            }

            delimiter = leChooser.getSelectedLineEnding();
            if (!StringUtil.isEmpty(delimiter))
            {
                props().put(UriInfoKey.LINE_ENDING, delimiter);
            }

            type = FileType.FILE;
        }

        // Ensures the user-dir-is-root property is set.
        isUserDirRoot();

        uriInfo = new UriInfo(uri, type, null, null, props());

        // Store the password and SSH passphrase securely.

        String username = uriInfo.username();
        String password = uriInfo.password();
        String passphrase = uriInfo.sshPassphrase();

        // Secrets are stored under keys built from the URI and username. uriInfoChanged rebuilds
        // the password key the same way to pre-fill the password field next time.
        if (!passphrase.isEmpty())
        {
            SecurePrefsUtil.put(UriUtil.constructSshPassphrasePrefKey(uri, username), passphrase);
        }

        if (!password.isEmpty())
        {
            SecurePrefsUtil.put(UriUtil.constructUriPasswordPrefKey(uri, username), password);
        }

        return uriInfo;
    }

    private void createAuthenticationControls(Composite parent)
    {
        // Builds three rows, one per composite: the anonymous checkbox spanning all columns, the
        // username row, and the password row, whose third column holds the SSH toolbar.
        Composite cmp = DialogUtil.createComposite(parent, 3, 769, false);

        btnAnonym = new Button(cmp, SWT.CHECK);
        btnAnonym.setText(Msg.RemoteResourceDialog_anonymous);
        btnAnonym.setSelection(false);

        GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd.horizontalSpan = 3;
        btnAnonym.setLayoutData(gd);

        cmp = DialogUtil.createComposite(parent, 3, 769, false);

        Label lblName = new Label(cmp, SWT.NONE);
        lblName.setText(Msg.RemoteResourceDialog_username);
        setLabelWidthHint(lblName);

        txtUsername = new Text(cmp, SWT.BORDER);

        gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        gd.horizontalSpan = 2;
        txtUsername.setLayoutData(gd);

        cmpPwd = DialogUtil.createComposite(parent, 3, 769, false);

        Label lblPwd = new Label(cmpPwd, SWT.NONE);
        lblPwd.setText(Msg.RemoteResourceDialog_password);
        setLabelWidthHint(lblPwd);

        txtPassword = new Text(cmpPwd, SWT.BORDER | SWT.PASSWORD);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        txtPassword.setLayoutData(gd);

        createSshToolbar(cmpPwd);

        cmpPwd.layout();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // On macOS, OK is created last so it sits at the right end of the button bar, in line with
        // that platform's button order.
        if (OS.OSX)
        {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
        else
        {
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }
    }

    private void createCharsetChooser(Composite parent, IPreferenceStore prefs)
    {
        Composite cmp = DialogUtil.createComposite(parent, 2, 769, false);

        createEncodingControls(cmp, prefs);
        createDelimiterControls(cmp, prefs);
    }

    @Override
    protected Control createContents(Composite parent)
    {
        // Applies the minimum size only after the superclass has built the dialog area and the
        // button bar.
        Control contents = super.createContents(parent);

        UIUtil.enforceMinDialogSize(getShell());

        return contents;
    }

    private void createDelimiterControls(Composite parent, IPreferenceStore prefs)
    {
        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(gridData);
        label.setText(UIMsg.FileDlg_lineEnding);
        leChooser = new LineEndingChooser(parent, SWT.SINGLE | SWT.READ_ONLY, false, true, prefs);
        leChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // The order of the calls below matters. cbScheme must exist before fillSchemeCombo, and
        // the auth widgets, toolbars and cloudComposite must exist before uriInfoChanged, because
        // it reaches them through schemeChanged and constructUri. The encoding, locale and
        // line-ending values must be set before this method runs.
        Composite area = (Composite)super.createDialogArea(parent);

        String resource = fileDialog ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder;
        String title = open ? Msg.RemoteResourceDialog_selectTitle : Msg.RemoteResourceDialog_saveTitle;
        getShell().setText(NLS.bind(title, roleName, resource));

        createUriControl(area);
        createRecentControl(area);

        DialogUtil.insertSpace(area, true);

        createHostControls(area);

        fillSchemeCombo(); // Fill in 'Protocol' options.
        fillRecentCombo(); // Fill in 'Recent' options.

        DialogUtil.insertSpace(area, true);

        createAuthenticationControls(area);

        if (fileDialog)
        {
            DialogUtil.insertSpace(area, true);
            createCharsetChooser(area, prefs);
            // A stored locale wins over a stored encoding, matching the way constructUriInfo
            // records one or the other.
            if (locale != null)
            {
                csChooser.setSelectedLocale(locale);
            }
            else if (!StringUtil.isEmpty(encoding))
            {
                csChooser.setSelectedEncoding(encoding);
            }
            if (!StringUtil.isEmpty(lineEnding))
            {
                leChooser.setSelectedDelimiter(lineEnding);
            }
        }

        // Added to the outer parent rather than to area. Both callbacks post updateButtons to the
        // display thread instead of calling it directly, so OK is enabled or disabled on the UI
        // thread whichever thread reports the result.
        cloudComposite = new WebAuthComposite(parent, SWT.NONE, new WebAuthComposite.IAuthListener()
        {
            @Override
            public void successfulAuth(AuthToken token)
            {
                GuiExecutor.instance().asyncExec(getParentShell().getDisplay(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateButtons();
                    }
                });
            }

            @Override
            public void successfulDeAuth(AuthToken token)
            {
                getParentShell().getDisplay().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateButtons();
                    }
                });
            }
        }, null, null);

        createTestControl(area);
        installListeners();
        // Pre-fills the widgets from the most recent entry; when there is none, the fields keep
        // their empty defaults.
        if (mruUriInfo != null)
        {
            uriInfoChanged(mruUriInfo);
        }

        toggleAnonymousUser();
        // Runs after uriInfoChanged so that a port stored in the recent URI appears. Without a
        // recent entry, uri is null and the selected scheme's default port is shown.
        initializePort();
        updateToolbarVisibility();

        // The preview is read-only, so it is left out of the tab order; the focus then starts in
        // the host field.
        DialogUtil.removeControlFromTabOrder(txtUri, area);
        applyDialogFont(area);
        txtHost.setFocus();

        return area;
    }

    private void createEncodingControls(Composite parent, IPreferenceStore prefs)
    {
        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(gridData);
        label.setText(UIMsg.FileDlg_encoding);
        csChooser = new EncodingChooser(parent, SWT.SINGLE | SWT.READ_ONLY, false, open, prefs);
        csChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }

    private void createHostControls(Composite parent)
    {
        // The first row has four columns: protocol label, scheme combo, port label and port field.
        // The port field's width fits five digits, enough for the largest port, 65535.
        Composite cmp = DialogUtil.createComposite(parent, 4, 769, false);

        Label lblType = new Label(cmp, SWT.NONE);
        lblType.setText("Protocol:");
        setLabelWidthHint(lblType);

        cbScheme = new Combo(cmp, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        cbScheme.setLayoutData(gridData);

        Label lblPort = new Label(cmp, SWT.NONE);
        lblPort.setText(Msg.RemoteResourceDialog_port);

        txtPort = new Text(cmp, SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.widthHint = UIUtil.stringExtent("99999", txtPort);
        txtPort.setLayoutData(gridData);

        // The host row's third column holds the options toolbar; updateToolbarVisibility drops the
        // row to two columns when the toolbar is excluded.
        cmpHost = DialogUtil.createComposite(parent, 3, 769, false);

        Label lblServer = new Label(cmpHost, SWT.NONE);
        lblServer.setText(Msg.RemoteResourceDialog_server);
        setLabelWidthHint(lblServer);

        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.widthHint = convertHorizontalDLUsToPixels(HOST_WIDTH_HINT);
        txtHost = new Text(cmpHost, SWT.BORDER);
        txtHost.setLayoutData(gridData);

        createOptionsToolbar(cmpHost);

        cmpHost.layout();

        // The path row keeps four columns, with the path field spanning three, so it lines up with
        // the protocol row above.
        cmp = DialogUtil.createComposite(parent, 4, 769, false);

        Label lblPath = new Label(cmp, SWT.NONE);
        String resource = fileDialog ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder;
        lblPath.setText(NLS.bind(Msg.RemoteResourceDialog_initialPath, resource));
        setLabelWidthHint(lblPath);

        txtPath = new Text(cmp, SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        gridData.horizontalSpan = 3;
        txtPath.setLayoutData(gridData);
        txtPath.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_pathTooltip, resource.toLowerCase()));
    }

    /**
     * Rebuilt on every drop-down click from the scheme selected at that moment. ftps gets
     * explicit, passive and user-dir items; ftp gets passive and user-dir items; sftp gets only
     * the user-dir item. Each check state comes from the properties, or from the preferences when
     * a property is unset.
     */
    private Menu createOptionsMenu(Composite cmp)
    {
        assert cmp != null;

        Menu menu = new Menu(cmp);

        final String selected = getSelectedScheme();

        if ("ftps".equals(selected))
        {
            // Explicit mode does not apply to other schemes.

            final MenuItem miExplicit = new MenuItem(menu, SWT.CHECK);
            miExplicit.setText(Msg.RemoteResourceDialog_explicit);
            miExplicit.setSelection(isExplicit());
            miExplicit.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent event)
                {
                    setProperty(UriInfoKey.EXPLICIT_MODE, miExplicit.getSelection());
                    // Switching explicit mode calls schemeChanged(null) because the default port
                    // depends on explicit mode; this resets the port field to the new default and
                    // refreshes the preview.
                    schemeChanged(null);
                }
            });
        }

        if ("ftp".equals(selected) || "ftps".equals(selected))
        {
            // Passive mode does not apply to other schemes.

            final MenuItem miPassive = new MenuItem(menu, SWT.CHECK);
            miPassive.setText(Msg.RemoteResourceDialog_passive);
            miPassive.setSelection(isPassive());
            miPassive.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent event)
                {
                    setProperty(UriInfoKey.PASSIVE_MODE, miPassive.getSelection());
                }
            });
        }

        // Holds because updateToolbarVisibility shows the options toolbar only for these three
        // schemes.
        assert "ftp".equals(selected) || "sftp".equals(selected) || "ftps".equals(selected);

        final MenuItem miUserRoot = new MenuItem(menu, SWT.CHECK);
        miUserRoot.setText(Msg.RemoteResourceDialog_userDir);
        miUserRoot.setSelection(isUserDirRoot());
        miUserRoot.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                setProperty(UriInfoKey.USER_DIR_IS_ROOT, miUserRoot.getSelection());
            }
        });

        return menu;
    }

    /**
     * The menu opens just below the tool item: its bottom-left corner is converted from toolbar
     * coordinates to display coordinates.
     */
    private void createOptionsToolbar(final Composite cmp)
    {
        assert cmp != null;

        tbOptions = new ToolBar(cmp, SWT.NONE);
        GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        tbOptions.setLayoutData(gridData);

        final ToolItem ti = new ToolItem(tbOptions, SWT.DROP_DOWN);
        ti.setText(Msg.RemoteResourceDialog_options);
        ti.setToolTipText(Msg.RemoteResourceDialog_optionsTooltip);

        ti.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                Rectangle rectangle = ti.getBounds();
                Point point = new Point(rectangle.x, rectangle.y + rectangle.height);
                Point where = tbOptions.toDisplay(point);
                // The menu shown before is disposed.
                if (optionsMenu != null)
                {
                    optionsMenu.dispose();
                }
                Menu menu = createOptionsMenu(cmp);
                optionsMenu = menu;
                menu.setLocation(where.x, where.y);
                menu.setVisible(true);
            }
        });

        tbOptions.pack();
    }

    private void createRecentControl(Composite parent)
    {
        Composite comp = DialogUtil.createComposite(parent, 2, 769, false);

        Label lblRecent = new Label(comp, SWT.NONE);
        lblRecent.setText(Msg.RemoteResourceDialog_recent);

        cbRecent = new Combo(comp, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
        cbRecent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }

    /**
     * Unlike the options menu, this menu is built once and reused, because its items do not depend
     * on the scheme.
     */
    private void createSshToolbar(final Composite cmp)
    {
        tbSsh = new ToolBar(cmp, SWT.NONE);
        GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        tbSsh.setLayoutData(gridData);

        final Menu menu = new Menu(cmp);

        MenuItem miSelectKey = new MenuItem(menu, SWT.PUSH);
        miSelectKey.setText(Msg.RemoteResourceDialog_selectKey);
        miSelectKey.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // The file chooser starts in the user's .ssh folder when it exists and in the home
                // folder otherwise, with id_rsa as the suggested file name.
                String path = Const.USER_HOME + "/.ssh";

                if (!FileUtil.absolutelyExists(path))
                {
                    path = Const.USER_HOME;
                }

                FileDialog dialog = new OSFileDialog(getShell(), SWT.OPEN);
                if (FileUtil.absolutelyExists(path))
                {
                    dialog.setFilterPath(path);
                    dialog.setFileName("id_rsa");
                }

                String key = dialog.open();

                // Only an existing regular file is stored as SSH_KEY; any other result removes a
                // previously chosen key.
                if (FileUtil.absolutelyExists(key) && (new File(key)).isFile())
                {
                    setProperty(UriInfoKey.SSH_KEY, key);
                }
                else
                {
                    removeProperty(UriInfoKey.SSH_KEY);
                }
            }
        });

        MenuItem miSpecifyPassphrase = new MenuItem(menu, SWT.PUSH);
        miSpecifyPassphrase.setText(Msg.RemoteResourceDialog_specifyPassphrase);
        miSpecifyPassphrase.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // The passphrase is pre-filled from the most recent entry rather than from the
                // current properties. Only OK stores a new passphrase; cancelling leaves the
                // property unchanged.
                PassphraseDialog dlg = new PassphraseDialog(getShell());

                String passphrase = "";
                // Pre-populate passphrase if previously provided.
                if (mruUriInfo != null)
                {
                    passphrase = mruUriInfo.sshPassphrase();
                    if (!passphrase.isEmpty())
                    {
                        dlg.setPassphrase(passphrase);
                    }
                }

                if (dlg.open() == Window.OK)
                {
                    passphrase = dlg.getPassphrase();
                    setProperty(UriInfoKey.SSH_PASSPHRASE, passphrase);
                }
            }
        });

        // The tool item is created before the clear action's listener because that listener resets
        // this item's tooltip, which uriInfoChanged may have set to a key path.
        final ToolItem ti = new ToolItem(tbSsh, SWT.DROP_DOWN);

        MenuItem miClearSettings = new MenuItem(menu, SWT.PUSH);
        miClearSettings.setText(Msg.RemoteResourceDialog_clearSettings);
        miClearSettings.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // Clears both SSH settings together, so a passphrase is not kept for a key the
                // user has removed.
                removeProperty(UriInfoKey.SSH_KEY);
                removeProperty(UriInfoKey.SSH_PASSPHRASE);
                ti.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
            }
        });

        ti.setText(Msg.RemoteResourceDialog_ssh);
        ti.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);

        ti.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                Rectangle rectangle = ti.getBounds();
                Point point = new Point(rectangle.x, rectangle.y + rectangle.height);
                Point where = tbSsh.toDisplay(point);
                menu.setLocation(where.x, where.y);
                menu.setVisible(true);
            }
        });

        tbSsh.pack();
    }

    private void createTestControl(Composite parent)
    {
        Composite cmpTest = DialogUtil.createComposite(parent, 1, 769, false);

        Button btnTest = new Button(cmpTest, SWT.NONE);
        btnTest.setText(Msg.RemoteResourceDialog_testConnection);
        btnTest.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
        btnTest.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                testConnection();
            }
        });
    }

    /**
     * A read-only, wrapping StyledText with the parent's background looks like a label but can
     * still be selected and copied and can show bold styling.
     */
    private void createUriControl(Composite parent)
    {
        txtUri = new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
        txtUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtUri.setBackground(parent.getBackground());
    }

    /**
     * Add a list of URIs for 'recently' selected resources.
     */
    private void fillRecentCombo()
    {
        // Asks for FILE or FOLDER entries to match the dialog type, filtered by role; addRecentUri
        // then drops entries whose scheme is not offered here.
        for (UriInfo ui : App.instance().docBoss().recentUriInfos(fileDialog ? FileType.FILE : FileType.FOLDER, role))
        {
            addRecentUri(ui);
        }

        if (cbRecent.getItemCount() > 0)
        {
            // The host lists the most recent entry first.
            mruUriInfo = recentUris.get(0);
            selectMruUriInRecentCombo();
        }
    }

    private void fillSchemeCombo()
    {
        cbScheme.setItems(schemes.keySet().toArray(new String[schemes.size()]));
        cbScheme.select(0);

        // Showing every item removes the need to scroll in the protocol drop-down.
        cbScheme.setVisibleItemCount(cbScheme.getItemCount());
    }

    private void fillSchemeList()
    {
        schemes.put(Msg.RemoteResourceDialog_scheme_ftp, VfsService.FTP.scheme());
        schemes.put(Msg.RemoteResourceDialog_scheme_sftp, VfsService.SFTP.scheme());
        schemes.put(Msg.RemoteResourceDialog_scheme_ftps, VfsService.FTPS.scheme());

        // HTTP and HTTPS are offered only when opening a file. The insertion order here fixes both
        // the combo order and the indexes from getSchemeIndex.
        if (open && fileDialog)
        {
            schemes.put(Msg.RemoteResourceDialog_scheme_http, VfsService.HTTP.scheme());
            schemes.put(Msg.RemoteResourceDialog_scheme_https, VfsService.HTTPS.scheme());
        }

        schemes.put(Msg.RemoteResourceDialog_scheme_webdav, VfsService.WEBDAV.scheme());
        schemes.put(Msg.RemoteResourceDialog_scheme_webdavs, VfsService.WEBDAVS.scheme());
        schemes.put(Msg.RemoteResourceDialog_scheme_dropbox, VfsService.DROPBOX.scheme());
        schemes.put(Msg.RemoteResourceDialog_scheme_googleDrive, VfsService.GOOGLE.scheme());
    }

    /**
     * Fills the port field from uri, or from the selected scheme's default when uri is null.
     */
    private void initializePort()
    {
        txtPort.setText(Integer.toString(getPort(uri)));
    }

    private void installListeners()
    {
        cbRecent.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // cbRecent items and recentUris share indexes (see addRecentUri), so the selection
                // index picks the matching UriInfo.
                int index = cbRecent.getSelectionIndex();
                uriInfoChanged(index == -1 ? null : recentUris.get(index));
            }
        });

        cbScheme.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                schemeChanged(null);
            }
        });

        btnAnonym.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                toggleAnonymousUser();
            }
        });

        // The password field is not on this list. Its value reaches the properties on the next
        // constructUri run, which is triggered by an edit elsewhere, a scheme or anonymous change,
        // OK or a test.
        txtHost.addKeyListener(onKey);
        txtPath.addKeyListener(onKey);
        txtPort.addKeyListener(onKey);
        txtUsername.addKeyListener(onKey);

        txtHost.addFocusListener(onFocus);
        txtHost.addMouseListener(onMouse);
        txtPort.addFocusListener(onFocus);
        txtPort.addMouseListener(onMouse);
        txtPath.addFocusListener(onFocus);
        txtPath.addMouseListener(onMouse);
        txtUsername.addFocusListener(onFocus);
        txtUsername.addMouseListener(onMouse);
        txtPassword.addFocusListener(onFocus);
        txtPassword.addMouseListener(onMouse);
    }

    /**
     * @return if anonymous login is selected.
     */
    private boolean isAnonymous()
    {
        return btnAnonym.getSelection();
    }

    /**
     * A value in the properties, set from the options menu or from a recent entry, overrides the
     * stored preference.
     */
    private boolean isExplicit()
    {
        Boolean explicit = (Boolean)getProperty(UriInfoKey.EXPLICIT_MODE);

        return explicit != null ? explicit : prefs.getBoolean(PrefKey.R_EXPLICIT_MODE.toString());
    }

    private boolean isPassive()
    {
        Boolean passive = (Boolean)getProperty(UriInfoKey.PASSIVE_MODE);

        return passive != null ? passive : prefs.getBoolean(PrefKey.R_PASSIVE_MODE.toString());
    }

    /**
     * The default of true is always replaced, either by the property or by the preference. In the
     * preference case the value is also written into the properties, so later calls and the
     * UriInfo see it.
     */
    private boolean isUserDirRoot()
    {
        boolean value = true;

        Boolean isRoot = (Boolean)getProperty(UriInfoKey.USER_DIR_IS_ROOT);

        if (isRoot != null)
        {
            value = isRoot;
        }
        else
        {
            // Fall back to the preference and remember it as property.
            value = prefs.getBoolean(PrefKey.R_USER_DIR_IS_ROOT.toString());
            setProperty(UriInfoKey.USER_DIR_IS_ROOT, value);
        }

        return value;
    }

    @Override
    protected void okPressed()
    {
        // Builds uriInfo before the superclass closes the dialog, so show can return it once open
        // ends with OK.
        constructUriInfo();

        super.okPressed();
    }

    /**
     * Every property access goes through this method, so callers never see a null map, even before
     * any property has been set.
     */
    private Map<UriInfoKey, Object> props()
    {
        if (props == null)
        {
            props = new HashMap<UriInfoKey, Object>(2);
        }

        return props;
    }

    public void removeProperty(UriInfoKey key)
    {
        props().remove(key);
    }

    /**
     * With a null uri, the port field is reset to the selected scheme's default; with a URI, its
     * explicit port is kept. Afterwards the preview, the toolbars and the OK state are refreshed
     * to match the scheme.
     */
    private void schemeChanged(URI uri)
    {
        txtPort.setText(Integer.toString(getPort(uri)));

        showUri();
        updateToolbarVisibility();

        updateButtons();
    }

    /**
     * Selects the MRU entry in the recent combo. Because fillRecentCombo takes mruUriInfo from
     * index 0, the first branch is the one that applies after filling.
     */
    private void selectMruUriInRecentCombo()
    {
        if (mruUriInfo == null)
        {
            return;
        }

        String mruUri = getMruUriInfo();

        assert !mruUri.isEmpty();

        if (recentUris.indexOf(mruUriInfo) == 0)
        {
            cbRecent.select(0);
        }
        else
        {
            // Brute force.
            cbRecent.add(mruUri, 0);
            cbRecent.select(0);
            cbRecent.setVisibleItemCount(cbRecent.getItemCount());
        }
    }

    /**
     * Check the anonymous checkbox.
     * 
     * @param anon
     *            flag
     */
    private void setAnonymous(boolean anon)
    {
        // Going through toggleAnonymousUser keeps the credential fields' enabled state and the
        // preview in step with the checkbox.
        btnAnonym.setSelection(anon);
        toggleAnonymousUser();
    }

    public void setFilterExtensions(String[] extensions)
    {
        // Not supported.
    }

    public void setFilterNames(String[] names)
    {
        // Not supported.
    }

    public void setFilterPath(String path)
    {
        // Not supported.
    }

    /**
     * The width is computed once, with the first label passed in, and then reused for every
     * left-column label.
     */
    private void setLabelWidthHint(Control label)
    {
        if (labelWidthHint == 0)
        {
            calculateLabelWidthHint(label);
        }

        GridData gridData = new GridData();
        gridData.widthHint = labelWidthHint;

        label.setLayoutData(gridData);
    }

    public void setProperty(UriInfoKey key, Object value)
    {
        props().put(key, value);
    }

    public void setSelectedEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setSelectedLineEnding(String lineEnding)
    {
        this.lineEnding = lineEnding;
    }

    public void setSelectedLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void setShowLineEnding(boolean showLE)
    {
        // It's always shown for remote files.
    }

    /**
     * Opens a dialog.
     * 
     * @return the selected URI info, or {@code null} if the dialog was
     *         cancelled.
     */
    public UriInfo show()
    {
        // Returns the UriInfo that okPressed built, or null when the dialog ends any other way.
        return open() == Window.OK ? uriInfo : null;
    }

    private void showIndicator(Control control)
    {
        // Indicators next to controls are currently not shown.
    }

    /**
     * Displays an alert at the bottom of the dialog.
     * 
     * @param shell
     *            the shell owning this dialog.
     * @param hasAlert
     *            whether the alert is shown.
     * @param control
     *            the control the result refers to (e.g.
     *            <code>txtUsername</code>); can be {@code null}.
     */
    private void showTestResult(final Shell shell, final boolean hasAlert, final String message, final int imgType,
            final Control control)
    {
        // Called from both the UI thread and the test thread. On the UI thread the alert is shown
        // at once. Otherwise syncExec blocks the worker until the alert is shown, and the shell is
        // checked again because the dialog may have closed in the meantime.
        if (shell.isDisposed())
        {
            return;
        }

        if (Thread.currentThread().equals(shell.getDisplay().getThread()))
        {
            showAlert(hasAlert, message, imgType);

            if (control != null)
            {
                showIndicator(control);
            }
        }
        else
        {
            shell.getDisplay().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!shell.isDisposed())
                    {
                        showAlert(hasAlert, message, imgType);

                        if (control != null)
                        {
                            showIndicator(control);
                        }
                    }
                }
            });
        }
    }

    private void showUnknownHostError()
    {
        String msg = NLS.bind(Msg.RemoteResourceDialog_unknownHost, txtHost.getText());

        showTestResult(getShell(), true, msg, SWT.ICON_ERROR, txtHost);
    }

    /**
     * Shows the constructed URI in bold.
     */
    private void showUri()
    {
        // Because constructUri also updates the credential properties, each preview refresh keeps
        // the properties in step with the widgets.
        String sURI = constructUri(true);

        txtUri.setText(sURI);

        StyleRange range = new StyleRange();
        range.start = 0;
        range.length = sURI.length();
        range.fontStyle = SWT.BOLD;
        txtUri.setStyleRange(range);
    }

    /**
     * Does nothing when the host field is empty. Otherwise it shows a connecting message, builds
     * the UriInfo (which also writes secrets to secure preferences), looks up the host name on the
     * GUI thread, and only then starts a daemon thread that resolves the resource through VFS.
     */
    private void testConnection()
    {
        if (StringUtil.isEmpty(txtHost.getText()))
        {
            return;
        }

        final Shell shell = getShell();
        final String protocol = cbScheme.getText();

        showAlert(true, NLS.bind(Msg.RemoteResourceDialog_connecting, protocol), SWT.ICON_INFORMATION);
        clearIndicators();

        final String uri;
        final String scheme = getSelectedScheme();

        // Building uriInfo and setting thread share the dialog's monitor with the worker's finally
        // block, so that block clears thread only while it still refers to the worker itself and
        // not to a newer test.
        synchronized (this)
        {
            uri = constructUriInfo().uri();

            // Check that the host can be resolved before connecting.
            try
            {
                // The name lookup blocks the GUI thread until it finishes. A URI that cannot be
                // parsed is reported with the same unknown-host message as a failed lookup.
                InetAddress.getByName(new URI(uri, true).getHost());
            }
            catch (UnknownHostException e)
            {
                showUnknownHostError();
                return;
            }
            catch (URIException e)
            {
                showUnknownHostError();
                return;
            }

            thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        try
                        {
                            // An IMAGINARY type means VFS found nothing at the path, so the error
                            // is reported against the path field.
                            if (VfsResourceFactory.staticResolveFile(uriInfo).getType()
                                    == org.apache.commons.vfs2.FileType.IMAGINARY)
                            {
                                String msg = Msg.RemoteResourceDialog_invalidUri;
                                showTestResult(shell, true, msg, SWT.ICON_ERROR, txtPath);
                                return;
                            }
                        }
                        catch (IOException e)
                        {
                            String error = Alerts.fetchErrorMessage(e);

                            // Errors whose message contains " as user " are reported against both
                            // the username and the password fields, as a login problem.
                            if (error.indexOf(" as user ") != -1)
                            {
                                showTestResult(shell, true, error, SWT.ICON_ERROR, txtUsername);
                                showTestResult(shell, true, error, SWT.ICON_ERROR, txtPassword);
                                return;
                            }

                            showTestResult(shell, true, error, SWT.ICON_ERROR, null);
                            return;
                        }
                        catch (Throwable e)
                        {
                            LOG.warn("Failed to connect to remote resource: " + uriInfo, e);
                            showTestResult(shell, true, Alerts.fetchErrorMessage(e), SWT.ICON_ERROR, null);
                            return;
                        }

                        // Reaching this point means resolution succeeded without an error or an
                        // IMAGINARY result; the message names the VFS scheme, not the display
                        // name.
                        String msg = NLS.bind(Msg.RemoteResourceDialog_connectSucceeded, scheme);
                        showTestResult(shell, true, msg, SWT.ICON_INFORMATION, null);
                    }
                    finally
                    {
                        // The same lock as the one taken in testConnection.
                        synchronized (RemoteResourceDialog.this)
                        {
                            if (RemoteResourceDialog.this.thread == Thread.currentThread())
                            {
                                RemoteResourceDialog.this.thread = null;
                            }
                        }
                    }
                }
            };

            // As a daemon thread, a pending connection test does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void toggleAnonymousUser()
    {
        // The preview is refreshed too, because constructUri drops or restores the credentials
        // depending on the checkbox.
        ControlUtil.enableControls(new Control[] { txtUsername, txtPassword }, !btnAnonym.getSelection());
        showUri();
    }

    /**
     * For cloud schemes, OK is enabled only once the web composite has finished authorizing; for
     * all other schemes it is always enabled. The button is null before the button bar exists,
     * which is the case during createDialogArea.
     */
    private void updateButtons()
    {
        final String scheme = getSelectedScheme();

        boolean enabled = true;

        if (VfsUtil.isCloudScheme(scheme))
        {
            enabled = cloudComposite.isDoneAuthorizing();
        }

        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null)
        {
            ok.setEnabled(enabled);
        }
    }

    /**
     * Updates the host tooltip and shows the options and SSH toolbars only
     * for the schemes they apply to.
     */
    private void updateToolbarVisibility()
    {
        final String scheme = getSelectedScheme();

        txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, scheme + "://"));

        // Marking the toolbar as excluded and lowering the column count together means a hidden
        // toolbar leaves no empty column behind; the deep layout applies both changes.
        boolean showOptions = "sftp".equals(scheme) || "ftp".equals(scheme) || "ftps".equals(scheme);
        ((GridData)tbOptions.getLayoutData()).exclude = !showOptions;
        ((GridLayout)cmpHost.getLayout()).numColumns = showOptions ? 3 : 2;

        boolean showSsh = "sftp".equals(scheme);
        ((GridData)tbSsh.getLayoutData()).exclude = !showSsh;
        ((GridLayout)cmpPwd.getLayout()).numColumns = showSsh ? 3 : 2;

        getShell().layout(true, true);
    }

    /**
     * Updates internal properties and UI controls based on values in the
     * supplied {@code uriInfo}.
     *
     * @param uriInfo
     *            must be filled in; cannot be {@code null}.
     */
    private void uriInfoChanged(UriInfo uriInfo)
    {
        // Existing properties are merged with the entry's, not replaced, so keys missing from the
        // new entry keep their earlier values.
        assert uriInfo != null;

        this.uriInfo = uriInfo;

        Map<UriInfoKey, Object> properties = uriInfo.properties();

        if (!properties.isEmpty())
        {
            props = props();
            props.putAll(properties);
        }

        String sURI = uriInfo.uri();

        // With an empty URI, the properties and uriInfo are still updated, but no widget changes.
        if (StringUtil.isEmpty(sURI))
        {
            return;
        }

        try
        {
            uri = new URI(sURI, UriUtil.isEscaped(sURI));

            String username = uriInfo.username();
            String password = "";

            if (!username.isEmpty())
            {
                // Rebuilds the same key constructUriInfo used to store the password, so the
                // password field is filled only when a username is known.
                password = SecurePrefsUtil.get(UriUtil.constructUriPasswordPrefKey(sURI, username), "");
            }

            // An empty username or "anonymous", in any letter case, selects anonymous login; any
            // other username fills both credential fields.
            boolean anonymous = !StringUtil.isEmpty(username) ? username.equalsIgnoreCase("anonymous") : true;
            String path = StringUtil.makeSafe(uri.getPath());

            if (anonymous)
            {
                setAnonymous(true);
            }
            else
            {
                txtUsername.setText(username);
                txtPassword.setText(password);
                setAnonymous(false);
            }

            txtPath.setText(path);
            txtHost.setText(StringUtil.makeSafe(uri.getHost()));

            int index = getSchemeIndex(uri.getScheme());

            if (index != -1)
            {
                cbScheme.select(index);
            }

            // Called with the parsed URI so that its explicit port is kept rather than replaced by
            // the scheme default.
            schemeChanged(uri);

            ToolItem toolItem = tbSsh.getItem(0);
            String key = ((String)uriInfo.property(UriInfoKey.SSH_KEY, ""));

            if (!key.isEmpty())
            {
                toolItem.setToolTipText(key);
            }

            txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, uri.getScheme() + "://"));
        }
        catch (URIException exception)
        {
            LOG.error("Couldn't create URI for " + sURI, exception);
        }
    }

    /**
     * An empty value returns false without an alert. A value outside 0 to 65535, or one that is
     * not a number, shows the out-of-range alert and returns false. A valid value clears only that
     * specific alert, leaving any other alert in place: for example, "70000" raises the alert and
     * "8080" removes it.
     */
    private boolean verifyPort(String port)
    {
        if (StringUtil.isEmpty(port))
        {
            return false;
        }

        try
        {
            int portNumber = Integer.parseInt(txtPort.getText());
            if (portNumber < 0 || portNumber > 65535)
                throw new NumberFormatException();

            IAlert alert = alert();
            String otherText = alert != null ? alert.getText() : null;
            if (ObjectUtil.areEqual(otherText, Msg.RemoteResourceDialog_portNumberOutOfRange))
            {
                showAlert(false, "", SWT.NONE);
            }

            return true;
        }
        catch (NumberFormatException e)
        {
            showAlert(true, Msg.RemoteResourceDialog_portNumberOutOfRange, SWT.ICON_ERROR);
            LOG.error(null, e);
        }

        return false;
    }
}

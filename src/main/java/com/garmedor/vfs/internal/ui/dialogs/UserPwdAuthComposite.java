/*
 * Builds the host, port, path and credential form of a remote-resource dialog and turns its fields
 * into a URI string and a UriInfo. createControls lays out the widgets, attaches listeners, then
 * loads the most recent UriInfo, which uriInfoChanged spreads back into the fields, the choosers
 * and the shared props map. Key presses schedule showUri, while the options and SSH menus write
 * connection flags, key path and passphrase into props. constructUriInfo folds fields and props
 * into a UriInfo and saves any password or passphrase in secure preferences. testConnection checks
 * the host on the UI thread, then resolves the file on a daemon thread and posts the outcome back
 * through GuiExecutor.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.EncodingChooser;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.LineEndingChooser;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UIUtil;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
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
import com.deltopia.vfs.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.FileObject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPwdAuthComposite extends AuthComposite {

	private static final Logger LOG = LoggerFactory.getLogger(UserPwdAuthComposite.class);

	/**
	 * Width of the host field in dialog units; createHostControls converts it to pixels.
	 */
	private static final int HOST_WIDTH_HINT = 120;
	/**
	 * Host row cells: server label, host text, port label, port text, options toolbar.
	 * updateToolbarVisibility drops this to four when the toolbar is excluded.
	 */
	private static final int CMP_HOST_COL_COUNT = 5;

	private Button btnAnonym;
	private Text txtHost;
	private Text txtPort;
	private Text txtPath;
	private Text txtUsername;
	private Text txtPassword;
	private EncodingChooser csChooser;
	private LineEndingChooser leChooser;
	/**
	 * Current test-connection worker. The worker clears it in its own finally block only while it
	 * is still the current one.
	 */
	private Thread thread;
	/**
	 * Parsed from the last UriInfo by uriInfoChanged and read by initializePort. While it is null,
	 * getPort falls back to the service scheme's default port.
	 */
	private URI uri;
	private ToolBar tbOptions;
	private Menu optionsMenu;
	private ToolBar tbSsh;
	private Composite cmpHost;
	private Composite cmpPwd;
	/**
	 * Marker labels keyed by the control they mark. clearIndicators disposes each one and narrows
	 * its parent grid by a column.
	 */
	private Map<Control, Label> indicators;
	/**
	 * Per-field flag set by focusGained and consumed by the first mouseDown, so a click that gives
	 * focus does not collapse the select-all.
	 */
	private Map<Control, Boolean> selections = new HashMap<>();
	/**
	 * Last encoding, line ending and locale read from props by uriInfoChanged for the file
	 * dialog's choosers.
	 */
	private String encoding;
	private String lineEnding;
	private Locale locale;

	/* Selects the whole text on focus and remembers whether anything was selected. */
	private final FocusListener onFocus = new FocusListener() {

		@Override
		public void focusGained(FocusEvent event) {
			Text text = (Text) event.widget;
			if (text.getEditable()) {
				text.selectAll();
				// The flag is true only when the selection has non-blank text. A field holding "
				// " gives false, so the next click positions the caret normally.
				Boolean selected = text.getSelectionText().trim().length() != 0;
				selections.put(text, selected);
			}
		}

		// Collapsing the selection to the start means a field that was left shows no stale
		// highlight.
		@Override
		public void focusLost(FocusEvent event) {
			((Text) event.widget).setSelection(0, 0);
		}
	};

	/**
	 * Runs on host, path, port and username. showUri is deferred with asyncExec because at
	 * keyPressed time the Text has not yet applied the key, so the preview would lag one
	 * keystroke.
	 */
	private KeyListener onKey = new KeyAdapter() {

		@Override
		public void keyPressed(KeyEvent event) {
			event.widget.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					showUri();
				}
			});
		}
	};

	private final MouseAdapter onMouse = new MouseAdapter() {

		@Override
		public void mouseDoubleClick(MouseEvent event) {
			((Text) event.widget).selectAll();
		}

		// A click that gains focus would move the caret and drop focusGained's select-all.
		// Reselecting once and clearing the flag keeps the whole text selected, while later clicks
		// place the caret as usual.
		@Override
		public void mouseDown(MouseEvent event) {
			Text text = (Text) event.widget;
			Boolean selected = selections.get(text);
			if (selected != null && selected) {
				text.selectAll();
				selections.put(text, false);
			}
		}
	};

	/**
	 * The widgets are built as soon as the super constructor returns, so the listener fields and
	 * the selections map already exist when installListeners attaches them.
	 */
	protected UserPwdAuthComposite(Composite parent,
								int style,
								VfsService vfsService,
								RemoteResourceSheet.IResourceDialogInfo info) {

		super(parent, style, vfsService, info);
		createControls();
	}

	/**
	 * Each parent's numColumns is reduced before its label is disposed, so the grid still matches
	 * its remaining children.
	 */
	private void clearIndicators() {
		if (indicators == null || indicators.isEmpty())
			return;

		for (Control ctrl : indicators.values()) {
			Composite parent = ctrl.getParent();
			((GridLayout) parent.getLayout()).numColumns--;
			ctrl.dispose();
			parent.layout();
		}
		indicators.clear();
	}

	/**
	 * Normalizes the path field. For "dir\sub//", the slash replacement and the collapse of "//"
	 * give "dir/sub/", and the leading slash makes "/dir/sub/". A file dialog then trims this to
	 * "/dir/sub", while a folder dialog keeps the trailing slash. Empty input is returned as is,
	 * without a leading slash.
	 */
	private String constructPath(String path) {
		if (path.isEmpty()) {
			return path;
		}
		path = path.replace('\\', '/').trim().replaceAll("//", "/");
		path = path.startsWith("/") ? path : "/" + path;
		if (dialogInfo().isFileDialog()) {
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		} else {
			path = path.endsWith("/") ? path : path + "/";
		}
		return UriUtil.escapeUriComponent(path, "/");
	}

	@Override
	protected String constructUri(UriInfo uriInfo, boolean forDisplay) {
		String scheme = service().fullScheme();
		// Username and password enter the properties only when anonymous is off and the trimmed
		// text is not empty; otherwise a value left over from an earlier call is removed.
		if (false == isAnonymous()) {
			String username = txtUsername.getText().trim();
			if (!username.isEmpty())
				setProperty(UriInfoKey.USERNAME, username);
			else
				removeProperty(UriInfoKey.USERNAME);

			String password = txtPassword.getText().trim();
			if (!password.isEmpty())
				setProperty(UriInfoKey.PASSWORD, password);
			else
				removeProperty(UriInfoKey.PASSWORD);
		} else {
			removeProperty(UriInfoKey.USERNAME);
			removeProperty(UriInfoKey.PASSWORD);
		}
		String uriPort = txtPort.getText();
		boolean isExplicit = isExplicit();
		// An invalid or empty port field falls back to the scheme default for the current explicit
		// mode. A port equal to that default is dropped from the URI: if the default were 21, "21"
		// gives "" and "2121" gives ":2121".
		int port = verifyPort(uriPort) ? Integer.parseInt(uriPort) : VfsUtil.getDefaultPort(scheme, isExplicit);
		uriPort = port == (VfsUtil.getDefaultPort(scheme, isExplicit)) ? "" : (':' + Integer.toString(port));
		String host = getHost() + uriPort;
		String path = constructPath(txtPath.getText());
		// With no host and a bare root path, the result is only the scheme, so an empty form
		// previews as the scheme alone.
		String uri = host.length() == 0 && path.equals("/") ? scheme : scheme + host + path;
		return uri;
	}

	/**
	 * Call order matters here. constructUri updates the credential props, the file-dialog choosers
	 * add their keys, and isUserDirRoot seeds its default. Only then is the UriInfo built from the
	 * same props map, and it is assigned to the inherited uriInfo field.
	 */
	public UriInfo constructUriInfo() {
		String uri = constructUri(null, false);
		FileType type = FileType.FOLDER;
		Locale lc = null;
		if (dialogInfo().isFileDialog()) {
			String charset = null;
			// Only one of encoding or locale is written in a call, depending on which the chooser
			// has selected.
			if (csChooser.isCharsetSelected()) {
				charset = csChooser.getSelectedEncoding(false);
				if (StringUtil.isEmpty(charset) == false)
					props().put(UriInfoKey.ENCODING, charset);
			} else {
				lc = csChooser.getSelectedLocale();
				if (lc != null)
					props().put(UriInfoKey.LOCALE, lc);
			}

			String lineEnding = leChooser.getSelectedLineEnding();
			if (StringUtil.isEmpty(lineEnding) == false)
				props().put(UriInfoKey.LINE_ENDING, lineEnding);

			type = FileType.FILE;
		}

		/* Stores the default user-dir-is-root setting in the properties if none is set yet. */
		isUserDirRoot();
		uriInfo = new UriInfo(uri, type, null, null, props());

		String user = uriInfo.username();
		String pwd = uriInfo.password();
		String passphrase = uriInfo.sshPassphrase();

		// The passphrase and password are saved under keys built from this URI and user.
		// uriInfoChanged rebuilds the password key the same way when it restores the fields.
		if (!passphrase.isEmpty()) {
			String key = UriUtil.constructSshPassphrasePrefKey(uri, user);
			SecurePrefsUtil.put(key, passphrase);
		}
		if (!pwd.isEmpty()) {
			String key = UriUtil.constructUriPasswordPrefKey(uri, user);
			SecurePrefsUtil.put(key, pwd);
		}

		return uriInfo;
	}

	private void createAuthControls() {
		Composite cmp = DialogUtil.createComposite(this, 3, 1, false);

		btnAnonym = new Button(cmp, SWT.CHECK);
		btnAnonym.setText(Msg.RemoteResourceDialog_anonymous);
		btnAnonym.setSelection(false);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = 3;
		btnAnonym.setLayoutData(gd);

		// Username takes the label column plus two spanned columns, so it lines up with the
		// password row below.
		cmp = DialogUtil.createComposite(this, 3, 769, false);
		Label lbl = new Label(cmp, SWT.NONE);
		lbl.setText(Msg.RemoteResourceDialog_username);
		setLabelWidthHint(lbl);
		txtUsername = new Text(cmp, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		txtUsername.setLayoutData(gd);

		/* Password text and SSH toolbar share one composite; the toolbar is
		 * hidden when not needed.
		 * */
		cmpPwd = DialogUtil.createComposite(this, 3, 769, false);
		lbl = new Label(cmpPwd, SWT.NONE);
		lbl.setText(Msg.RemoteResourceDialog_password);
		setLabelWidthHint(lbl);

		// SWT.PASSWORD masks the typed characters. This composite has three columns so the SSH
		// toolbar can sit to the right of the field.
		txtPassword = new Text(cmpPwd, SWT.BORDER | SWT.PASSWORD);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		txtPassword.setLayoutData(gd);

		createSshToolbar(cmpPwd);
		cmpPwd.layout();
	}

	/**
	 * A two-column composite where each row holds a label and its chooser, encoding above line
	 * ending.
	 */
	private void createCharsetChooser(IPreferenceStore prefs) {
		Composite cmp = DialogUtil.createComposite(this, 2, 1, false);
		createEncodingControls(cmp, prefs);
		createDelimiterControls(cmp, prefs);
	}

	@Override
	protected void createControls() {
		// Widgets are created before installListeners, and the recent UriInfo is applied after it.
		// toggleAnonymousUser then syncs the enabled state of the credential fields, and showUri
		// runs last so the preview reflects the final field values.
		super.createControls();
		String resourceType = dialogInfo().isFileDialog() ? Msg.RemoteResourceDialog_file
				: Msg.RemoteResourceDialog_folder;
		String dialogTitle = dialogInfo().isOpen() ?
				Msg.RemoteResourceDialog_selectTitle : Msg.RemoteResourceDialog_saveTitle;

		getShell().setText(NLS.bind(dialogTitle, dialogInfo().roleName(), resourceType));

		DialogUtil.insertSpace(this, true);

		createHostControls();

		DialogUtil.insertSpace(this, true);

		createAuthControls();

		if (dialogInfo().isFileDialog()) {
			DialogUtil.insertSpace(this, true);
			createCharsetChooser(dialogInfo().prefs());
		}

		createTestControl();
		installListeners();

		setMruUriInfo(dialogInfo().mruUriInfo());
		fillRecentCombo();
		toggleAnonymousUser();
		// initializePort reads the uri field, which holds whatever uriInfoChanged last parsed. If
		// that is null, the scheme default appears.
		initializePort();
		updateToolbarVisibility();
		DialogUtil.removeControlFromTabOrder(txtUri, this);
		txtHost.setFocus();
		UIUtil.enforceMinDialogSize(getShell());
		showUri();
	}

	private void createDelimiterControls(Composite parent, IPreferenceStore prefs) {
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setLayoutData(gd);
		lbl.setText(UIMsg.FileDlg_lineEnding);

		leChooser = new LineEndingChooser(parent, SWT.SINGLE | SWT.READ_ONLY, false, true, prefs);
		leChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	private void createEncodingControls(Composite parent, IPreferenceStore prefs) {
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setLayoutData(gd);
		lbl.setText(UIMsg.FileDlg_encoding);

		csChooser = new EncodingChooser(parent, SWT.SINGLE | SWT.READ_ONLY, false, dialogInfo().isOpen(), prefs);
		csChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	private void createHostControls() {

		// Five columns match CMP_HOST_COL_COUNT. updateToolbarVisibility may narrow the row to
		// four.
		cmpHost = DialogUtil.createComposite(this, CMP_HOST_COL_COUNT, 1, false);
		Label lbl = new Label(cmpHost, SWT.NONE);
		lbl.setText(Msg.RemoteResourceDialog_server);
		setLabelWidthHint(lbl);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = DialogUtil.convertDLUsToPixels(HOST_WIDTH_HINT, true);
		txtHost = new Text(cmpHost, SWT.BORDER);
		txtHost.setLayoutData(gd);

		lbl = new Label(cmpHost, SWT.NONE);
		lbl.setText(Msg.RemoteResourceDialog_port);
		txtPort = new Text(cmpHost, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The port field is sized to the text extent of "99999", which fits the longest five-digit
		// port.
		gd.widthHint = UIUtil.stringExtent("99999", txtPort);
		txtPort.setLayoutData(gd);

		createOptionsToolbar(cmpHost);
		cmpHost.layout();

		// Path row: a label plus a text spanning the remaining three columns.
		Composite cmp = DialogUtil.createComposite(this, 4, 769, false);

		lbl = new Label(cmp, SWT.NONE);
		String resourceType = dialogInfo().isFileDialog() ? Msg.RemoteResourceDialog_file
				: Msg.RemoteResourceDialog_folder;
		lbl.setText(NLS.bind(Msg.RemoteResourceDialog_initialPath, resourceType));
		setLabelWidthHint(lbl);

		txtPath = new Text(cmp, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 3;
		txtPath.setLayoutData(gd);
		txtPath.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_pathTooltip, resourceType.toLowerCase()));
	}

	/**
	 * Built fresh for each popup. ftps gets explicit, passive and user-dir items, ftp gets passive
	 * and user-dir, and sftp only user-dir. Each check item writes its state straight into props,
	 * which constructUriInfo later carries into the UriInfo.
	 */
	private Menu createOptionsMenu(Composite parent) {
		assert parent != null;

		Menu menu = new Menu(parent);

		String scheme = service().scheme();

		if ("ftps".equals(scheme)) {
			final MenuItem miExplicit = new MenuItem(menu, SWT.CHECK);
			miExplicit.setText(Msg.RemoteResourceDialog_explicit);
			miExplicit.setSelection(isExplicit());
			miExplicit.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					setProperty(UriInfoKey.EXPLICIT_MODE, miExplicit.getSelection());
					// The default port depends on explicit mode, so the port field is reset to the
					// new default and the preview and toolbars are refreshed.
					schemeChanged(null);
				}
			});
		}

		if ("ftp".equals(scheme) || "ftps".equals(scheme)) {
			final MenuItem miPassive = new MenuItem(menu, SWT.CHECK);
			miPassive.setText(Msg.RemoteResourceDialog_passive);
			miPassive.setSelection(isPassive());
			miPassive.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					setProperty(UriInfoKey.PASSIVE_MODE, miPassive.getSelection());
				}
			});
		}

		assert "ftp".equals(scheme) || "sftp".equals(scheme) || "ftps".equals(scheme);
		final MenuItem miUserRoot = new MenuItem(menu, SWT.CHECK);
		miUserRoot.setText(Msg.RemoteResourceDialog_userDir);
		miUserRoot.setSelection(isUserDirRoot());
		miUserRoot.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setProperty(UriInfoKey.USER_DIR_IS_ROOT, miUserRoot.getSelection());
			}
		});
		return menu;
	}

	private void createOptionsToolbar(final Composite parent) {
		assert parent != null;

		tbOptions = new ToolBar(parent, SWT.NONE);
		tbOptions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		final ToolItem ti = new ToolItem(tbOptions, SWT.DROP_DOWN);
		ti.setText(Msg.RemoteResourceDialog_options);
		ti.setToolTipText(Msg.RemoteResourceDialog_optionsTooltip);
		ti.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Rectangle rect = ti.getBounds();
				// The popup is anchored at the item's bottom-left corner, converted to display
				// coordinates.
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = tbOptions.toDisplay(pt);
				// The menu is rebuilt on each click so its check marks reflect the current
				// properties; the one shown before is disposed.
				if (optionsMenu != null)
					optionsMenu.dispose();
				Menu menu = createOptionsMenu(parent);
				optionsMenu = menu;
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
		tbOptions.pack();
	}

	/**
	 * Builds the SSH drop-down menu: pick a key file, enter a passphrase, or clear both. The menu
	 * is created once, and each toolbar click shows it under the item.
	 */
	private void createSshToolbar(Composite parent) {

		tbSsh = new ToolBar(parent, SWT.NONE);
		tbSsh.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		Menu menu = new Menu(parent);
		MenuItem m;

		m = new MenuItem(menu, SWT.PUSH);
		m.setText(Msg.RemoteResourceDialog_selectKey);
		m.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The file dialog starts in ~/.ssh with "id_rsa" preset when that folder exists,
				// otherwise in the home folder. Any result that is not an existing regular file
				// removes the stored key.
				String path = Const.USER_HOME + "/.ssh";
				String privKeyOfficialName = "id_rsa";
				if (!FileUtil.absolutelyExists(path)) {
					path = Const.USER_HOME;
				}
				OSFileDialog dlg = new OSFileDialog(getShell(), SWT.OPEN);

				if (FileUtil.absolutelyExists(path)) {
					dlg.setFilterPath(path);
					dlg.setFileName(privKeyOfficialName);
				}
				String key = dlg.open();
				if (FileUtil.absolutelyExists(key) && new File(key).isFile()) {
					setProperty(UriInfoKey.SSH_KEY, key);
				} else {
					removeProperty(UriInfoKey.SSH_KEY);
				}
			}
		});

		m = new MenuItem(menu, SWT.PUSH);
		m.setText(Msg.RemoteResourceDialog_specifyPassphrase);
		m.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				PassphraseDialog dlg = new PassphraseDialog(getShell());

				// The dialog is prefilled from the most recent UriInfo's passphrase, not from the
				// current props. Only OK stores the entered value.
				String passphrase = "";
				UriInfo uriInfo = getMruUriInfo();
				if (uriInfo != null) {
					passphrase = uriInfo.sshPassphrase();
					if (!passphrase.isEmpty())
						dlg.setPassphrase(passphrase);
				}
				int rc = dlg.open();
				if (rc == Dialog.OK) {
					passphrase = dlg.getPassphrase();
					setProperty(UriInfoKey.SSH_PASSPHRASE, passphrase);
				}
			}
		});

		// The item is created before the clear entry because the clear listener resets this item's
		// tooltip.
		final ToolItem ti = new ToolItem(tbSsh, SWT.DROP_DOWN);

		m = new MenuItem(menu, SWT.PUSH);
		m.setText(Msg.RemoteResourceDialog_clearSettings);
		m.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				removeProperty(UriInfoKey.SSH_KEY);
				removeProperty(UriInfoKey.SSH_PASSPHRASE);
				ti.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
			}
		});

		ti.setText(Msg.RemoteResourceDialog_ssh);
		ti.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
		ti.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				Rectangle rect = ti.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = tbSsh.toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
		tbSsh.pack();
	}

	private void createTestControl() {
		Composite c = DialogUtil.createComposite(this, 1, 769, false);
		final Button btn = new Button(c, SWT.NONE);
		btn.setText(Msg.RemoteResourceDialog_testConnection);
		btn.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
		btn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				testConnection();
			}
		});
	}

	private String getHost() {
		String schemePrefix = service().scheme() + "://";
		String host = txtHost.getText().trim();
		/*
		 * Check if the host starts with "ftp://" or "sftp://" in case the user
		 * cut+pasted the full URL.
		 */
		if (host.startsWith(schemePrefix)) {
			host = host.substring(schemePrefix.length(), host.length());
		}
		/*
		 * Check if user cut+pasted part of an HTTP webdav URL or DAV URL.
		 */
		if (schemePrefix.equalsIgnoreCase("webdav://") && host.startsWith("http://")) {
			host = host.substring("http://".length(), host.length());
		}
		if (schemePrefix.equalsIgnoreCase("webdavs://") && host.startsWith("https://")) {
			host = host.substring("https://".length(), host.length());
		}
		/*
		 * Strip a trailing "/".
		 */
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		return host;
	}

	private int getPort(URI uri) {
		// httpclient's URI reports -1 when no port is written, so the default for the URI's
		// scheme, or the service scheme when uri is null, is used.
		int port = uri != null ? uri.getPort() : -1;
		if (port != -1) {
			return port;
		}

		return VfsUtil.getDefaultPort(uri != null ? uri.getScheme() : service().scheme(), isExplicit());
	}

	public Object getProperty(UriInfoKey key) {
		return props().get(key);
	}

	private void initializePort() {
		int port = getPort(uri);
		txtPort.setText(Integer.toString(port));
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		btnAnonym.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				toggleAnonymousUser();
			}
		});
		// The password field gets no key listener, so typing there does not refresh the URI
		// preview. All five text fields share the same focus and mouse listeners.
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

	private boolean isAnonymous() {
		return btnAnonym.getSelection();
	}

	/**
	 * A value in props overrides the preference and is not written back.
	 */
	private boolean isExplicit() {
		boolean flag;
		Boolean value = (Boolean) getProperty(UriInfoKey.EXPLICIT_MODE);
		if (value != null) {
			flag = value.booleanValue();
		} else {
			flag = dialogInfo().prefs().getBoolean(PrefKey.R_EXPLICIT_MODE.toString());
		}
		return flag;
	}

	private boolean isPassive() {
		boolean flag;
		Boolean value = (Boolean) getProperty(UriInfoKey.PASSIVE_MODE);
		if (value != null) {
			flag = value.booleanValue();
		} else {
			flag = dialogInfo().prefs().getBoolean(PrefKey.R_PASSIVE_MODE.toString());
		}
		return flag;
	}

	/**
	 * Unlike isExplicit and isPassive, this writes the preference value into props on first read,
	 * so later reads and the options menu see a fixed value.
	 */
	private boolean isUserDirRoot() {
		boolean flag;
		Boolean value = (Boolean) getProperty(UriInfoKey.USER_DIR_IS_ROOT);
		if (value != null) {
			flag = value.booleanValue();
		} else {
			flag = dialogInfo().prefs().getBoolean(PrefKey.R_USER_DIR_IS_ROOT.toString());
			setProperty(UriInfoKey.USER_DIR_IS_ROOT, flag);
		}
		return flag;
	}

	public void removeProperty(UriInfoKey key) {
		props().remove(key);
	}

	/**
	 * Passing null makes getPort use the service scheme's default, reset the port field, and
	 * refresh the preview and toolbar layout.
	 */
	private void schemeChanged(URI uri) {
		int port = getPort(uri);
		txtPort.setText(Integer.toString(port));
		showUri();
		updateToolbarVisibility();
	}

	private void setAnonymous(boolean flag) {
		btnAnonym.setSelection(flag);
		toggleAnonymousUser();
	}

	public void setProperty(UriInfoKey key, Object value) {
		props().put(key, value);
	}

	private void showIndicator(Control ctrl) {
		/* Indicators are not shown. */
	}

	/**
	 * Callable from the worker thread. The work is posted through GuiExecutor and skipped if the
	 * composite was disposed while the test ran.
	 */
	private void showTestResult(final boolean showAlert,
								final String alertText,
								final int alertIcon,
								final Control ctrl) {

		GuiExecutor.instance().execute(new Runnable() {

			@Override
			public void run() {
				if (isDisposed()) {
					return;
				}
				showAlert(showAlert, alertText, alertIcon);
				if (ctrl != null && !ctrl.isDisposed()) {
					showIndicator(ctrl);
				}
			}
		});
	}

	private void showUnknownHostError() {
		showTestResult(true, NLS.bind(Msg.RemoteResourceDialog_unknownHost, txtHost.getText()), SWT.ICON_ERROR,
				txtHost);
	}

	/**
	 * An empty host returns silently. constructUriInfo runs here, so a test also saves any
	 * password or passphrase to secure preferences. The DNS lookup runs synchronously on the
	 * calling thread, and both an unparsable URI and an unknown host give the same error.
	 */
	private void testConnection() {
		if (StringUtil.isEmpty(txtHost.getText())) {
			return;
		}
		showAlert(true, NLS.bind(Msg.RemoteResourceDialog_connecting, service().displayName()), SWT.ICON_INFORMATION);
		clearIndicators();
		// The scheme is captured before the worker starts for use in the success message.
		final String connectString = service().scheme();
		// The lock guards the replacement of the worker thread. The worker's own finally block
		// takes the same lock on this composite.
		synchronized (this) {
			constructUriInfo();

			try {
				URI escapedUri = new URI(uriInfo.uri(), true);
				InetAddress.getByName(escapedUri.getHost());
			} catch (UnknownHostException e) {
				showUnknownHostError();
				return;
			} catch (URIException e) {
				showUnknownHostError();
				return;
			}

			thread = new Thread() {

				@Override
				public void run() {
					try {
						try {
							FileObject fo = VfsResourceFactory.staticResolveFile(uriInfo);
							// IMAGINARY means the path resolved but nothing exists there, which is
							// reported against the path field.
							if (fo.getType() == org.apache.commons.vfs2.FileType.IMAGINARY) {
								String msg = Msg.RemoteResourceDialog_invalidUri;
								showTestResult(true, msg, SWT.ICON_ERROR, txtPath);
								return;
							}
						} catch (IOException e) {
							String msg = Alerts.fetchErrorMessage(e);
							// Just highlight username and password for
							// failed-login attempts.
							if (msg.indexOf(" as user ") != -1) {
								showTestResult(true, msg, SWT.ICON_ERROR, txtUsername);
								showTestResult(true, msg, SWT.ICON_ERROR, txtPassword);
								return;
							}
							showTestResult(true, msg, SWT.ICON_ERROR, null);
							return;
						} catch (Throwable t) {
							LOG.warn("Failed to connect to remote resource: " + uriInfo, t);
							showTestResult(true, Alerts.fetchErrorMessage(t), SWT.ICON_ERROR, null);
							return;
						}
						String msg = NLS.bind(Msg.RemoteResourceDialog_connectSucceeded, connectString);

						showTestResult(true, msg, SWT.ICON_INFORMATION, null);
					} finally {
						synchronized (UserPwdAuthComposite.this) {
							// Only the latest worker clears the field, so a test started meanwhile
							// keeps its reference.
							if (thread == Thread.currentThread()) {
								thread = null;
							}
						}
					}
				}
			};
			// As a daemon, a hung connection attempt does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void toggleAnonymousUser() {
		// Selecting anonymous disables both credential fields. constructUri also ignores them
		// while it is selected.
		ControlUtil.enableControls(new Control[] { txtUsername, txtPassword }, !btnAnonym.getSelection());
		showUri();
	}

	/**
	 * The exclude flags and column counts must change together, or the grid keeps an empty cell or
	 * wraps a control. For example, webdav hides the options toolbar and gives the host row four
	 * columns, while sftp shows both toolbars and gives the password row three.
	 */
	private void updateToolbarVisibility() {
		String scheme = service().scheme();
		txtHost.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_hostTooltip, scheme + "://"));

		boolean flag = "sftp".equals(scheme) || "ftp".equals(scheme) || "ftps".equals(scheme);
		((GridData) tbOptions.getLayoutData()).exclude = !flag;
		((GridLayout) cmpHost.getLayout()).numColumns = flag ? CMP_HOST_COL_COUNT : CMP_HOST_COL_COUNT - 1;

		flag = "sftp".equals(scheme);
		((GridData) tbSsh.getLayoutData()).exclude = !flag;
		((GridLayout) cmpPwd.getLayout()).numColumns = flag ? 3 : 2;

		// Laying out from the shell with all descendants applies the changed columns to every row.
		getShell().layout(true, true);
	}

	public UriInfo uriInfo() {
		return uriInfo;
	}

	@Override
	protected void uriInfoChanged(UriInfo info) {
		String uriString;
		// A null info is logged and leaves the current fields and uriInfo as they were.
		if (info == null) {
			LOG.warn("uriInfo = null");
			return;
		} else {
			uriInfo = info;
		}

		Map<UriInfoKey, Object> properties = info.properties();
		if (properties.isEmpty() == false) {
			/*
			 * Merge the UriInfo properties into this composite's properties.
			 */
			props = props();
			// putAll overwrites keys present in info and keeps the others. The result is assigned
			// to the inherited props field.
			props.putAll(properties);
		}
		// The saved encoding, locale and line ending are shown by the file dialog's choosers.
		if (dialogInfo().isFileDialog()) {
			encoding = (String) props().get(UriInfoKey.ENCODING);
			lineEnding = (String) props().get(UriInfoKey.LINE_ENDING);
			locale = (Locale) props().get(UriInfoKey.LOCALE);
			// A saved locale takes precedence over a saved encoding.
			if (locale != null)
				csChooser.setSelectedLocale(locale);
			else if (!StringUtil.isEmpty(encoding))
				csChooser.setSelectedEncoding(encoding);
			
			if (!StringUtil.isEmpty(lineEnding))
				leChooser.setSelectedDelimiter(lineEnding);
		}
		uriString = info.uri();
		// An empty URI stops here, after the properties and choosers have been applied but before
		// any text fields change.
		if (StringUtil.isEmpty(uriString)) {
			return;
		}
		try {
			// The escaped flag tells httpclient's URI whether the string is already
			// percent-encoded.
			uri = new URI(uriString, UriUtil.isEscaped(uriString));
			String user = info.username();
			String pwd = "";
			if (!user.isEmpty()) {
				// Retrieve the password from the secure preferences store.
				String key = UriUtil.constructUriPasswordPrefKey(uriString, user);
				// The key is built like the one constructUriInfo stores under, so a saved password
				// round-trips for the same URI and user.
				pwd = SecurePrefsUtil.get(key, "");
			}
			// An empty username or "anonymous" in any case switches the dialog to anonymous mode,
			// and the credential fields are left untouched; any other user switches it off.
			boolean isAnon = StringUtil.isEmpty(user) || user.equalsIgnoreCase("anonymous");
			String path = StringUtil.makeSafe(uri.getPath());

			if (isAnon) {
				setAnonymous(true);
			} else {
				txtUsername.setText(user);
				txtPassword.setText(pwd);
				setAnonymous(false);
			}
			txtPath.setText(path);
			txtHost.setText(StringUtil.makeSafe(uri.getHost()));
			// Called after host and path are set, so the port reset and the showUri preview use
			// the new values.
			schemeChanged(uri);

			ToolItem ti = tbSsh.getItem(0);
			// A stored key path becomes the SSH item's tooltip, so the chosen key is visible on
			// hover.
			String value = (String) info.property(UriInfoKey.SSH_KEY, "");
			if (!value.isEmpty())
				ti.setToolTipText(value);

			final String connectString = uri.getScheme();

			String msg = NLS.bind(Msg.RemoteResourceDialog_hostTooltip, connectString + "://");
			txtHost.setToolTipText(msg);
		} catch (URIException e) {
			// On failure the fields stay partly updated; only the properties and choosers have
			// been applied by this point.
			LOG.error("Couldn't create URI for " + uri, e);
		}
	}

	private boolean verifyPort(String uriPort) {
		
		// An empty field returns false without an alert, so constructUri falls back to the default
		// port.
		if (StringUtil.isEmpty(uriPort)) {
			return false;
		}
		
		boolean flag = true;
		try {
			// For example, "70000" or "abc" both land in the catch, raise the out-of-range alert
			// and return false.
			int port = Integer.parseInt(txtPort.getText());
			/* Valid port numbers are from 0 to 65535 inclusive. */
			if (port < 0 || port > 65535) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			showAlert(true, Msg.RemoteResourceDialog_portNumberOutOfRange, SWT.ICON_ERROR);
			LOG.error(null, e);
			flag = false;
		}
		if (flag) {
			/* Clear error: */
			IAlert alert = alert();
			String message = alert != null ? alert.getText() : null;
			if (ObjectUtil.areEqual(message, Msg.RemoteResourceDialog_portNumberOutOfRange)) {
				showAlert(false, "", SWT.NONE);
			}
		}
		return flag;
	}
}

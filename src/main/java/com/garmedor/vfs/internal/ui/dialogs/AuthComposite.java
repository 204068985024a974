package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.AlertComposite;
import com.garmedor.vfs.internal.Msg;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.jface.util.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a SWT control which shows the Uri needed for the specified VfsService
 * and optional shows an combobox with recently used URIs.
 */
public class AuthComposite extends AlertComposite  {

	private static final Logger LOG = LoggerFactory.getLogger(AuthComposite.class);

	private Combo cbRecent;		// recent used URIs
	private RemoteResourceSheet.IResourceDialogInfo dialogInfo = null;		// The enclosing dialog resource info
	private int labelWidthHint;
	protected UriInfo mruUriInfo;		// Set by setMruUriInfo()
	protected Map<UriInfoKey, Object> props;
	private final List<UriInfo> recentUris = new ArrayList<UriInfo>();
	private VfsService service = null;
	protected StyledText txtUri;		// Actually just to display the URI - editing is disabled
	protected UriInfo uriInfo;			// Set by selected URI from recent combo, otherwise by setMruUriInfo() !

	/** Creates the webbased authentication part of a ResourceDialog. */
	public AuthComposite(Composite parent, int style, VfsService service, RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
		super(parent, style);
		// Both arguments are required; each null is reported with its parameter name.
		if (service == null) {
			throw new NullPointerException("service");
		}
		this.service = service;
		if (dlgInfo == null) {
			throw new NullPointerException("dlgInfo");
		}
		dialogInfo = dlgInfo;
	}


	/** Adds specified URI info to the recent combo, if it is in service. */
	private void addRecentUri(UriInfo uriInfo) {
		String u = uriInfo.displayUri();
		String scheme = UriParser.extractScheme(u);
		// Only URIs of this composite's service are listed.
		if (service().scheme().equals(scheme)) {
			// will hide the token
			String uu = VfsUtil.isCloudScheme(scheme) ? constructUri(uriInfo, true) : u;
			// Combo items and recentUris must stay index-parallel. The selection listener maps the
			// combo index into recentUris.
			cbRecent.add(uu);
			recentUris.add(uriInfo);
		}
	}


	private void computeLabelWidthHint(Control parent) {
		// Computed once from the 'initialPath' text, so all labels share one width.
		labelWidthHint = UIUtil.stringExtent(
				NLS.bind(Msg.RemoteResourceDialog_initialPath,
						dialogInfo().isFileDialog() ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder
				),
				parent
		);
	}

	protected String constructUri(UriInfo info, boolean forDisplay) {
		// This yields an empty string, so showUri displays nothing unless a subclass overrides it.
		// Overrides must accept a null info.
		return "";
	}

	/** Creates the controls inside. */
	protected void createControls() {
		// The URI row is created before the recent row. cbRecent must exist before fillRecentCombo
		// and installListeners run.
		setLayout(new GridLayout());

		createUriControl();

		createRecentControl();
	}


	/** Creates the controls for the recent row. */
	protected void createRecentControl() {
		Composite panel = DialogUtil.createComposite(this, 2, 769, false);

		Label label = new Label(panel, SWT.NONE);
		label.setText(Msg.RemoteResourceDialog_recent);
		setLabelWidthHint(label);

		cbRecent  = new Combo(panel, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		cbRecent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/** Creates the control for the uri row. */
	private void createUriControl()	{
		txtUri = new StyledText(this, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		txtUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The same background makes the read-only text look like a label.
		txtUri.setBackground(getBackground());
	}

	/** The enclosing dialog resource info. */
	protected RemoteResourceSheet.IResourceDialogInfo dialogInfo() {
		return dialogInfo;
	}

	/** Fill the recent combo with the used uri's. */
	protected void fillRecentCombo() {
		FileType fileType = dialogInfo.isFileDialog() ? FileType.FILE : FileType.FOLDER;
		// Recent URIs are filtered by file or folder and by the dialog role.
		List<UriInfo> mruUris = App.instance().docBoss().recentUriInfos(fileType, dialogInfo.role());
		String schemeName = service.scheme();
		for (UriInfo uriInfo : mruUris) {
			String u = uriInfo.uri();
			String scheme = UriParser.extractScheme(u);
			// This checks the scheme of uri(), while addRecentUri checks that of displayUri(); an
			// entry is added only if both match.
			if (schemeName.equals(scheme)) {
				addRecentUri(uriInfo);
			}
		}
		// With no matching recent entries, the MRU is not added to the combo either.
		if (cbRecent.getItemCount() > 0) {
			selectMruUriInRecentCombo();
		}
	}

	protected UriInfo getMruUriInfo() {
		return mruUriInfo;
	}

	/** Installs the listeners to this control. */
	protected void installListeners() {
		cbRecent.addListener(SWT.Selection, new Listener() {
				@Override public void handleEvent(Event evt) {
					int idx = cbRecent.getSelectionIndex();
					// No selection gives null, which uriInfoChanged logs and ignores.
					UriInfo selectedUriInfo = (idx == -1 ? null : recentUris.get(idx));
					uriInfoChanged(selectedUriInfo);
				}
			}
		);
	}

	private String mruUri() {
		return mruUriInfo != null ? mruUriInfo.uri() : "";
	}

	/** Because  <code>props</code> is null in most cases, we use this accessor method. */
	protected final Map<UriInfoKey, Object> props() {
		if (props == null) {
			props = new HashMap<UriInfoKey, Object>(2);
		}
		return props;
	}


	private void selectMruUriInRecentCombo() {
		if (mruUriInfo == null) {
			return;
		}

		String mruUri = mruUri();
		assert (!mruUri.isEmpty());
		// Lookup relies on UriInfo.equals.
		int index = recentUris.indexOf(mruUriInfo);
		if (index != -1) {
			cbRecent.select(index);
		} else {
			cbRecent.add(mruUri, 0);
			recentUris.add(0, mruUriInfo);		// keep the list parallel to the combo items
			cbRecent.select(0);
			cbRecent.setVisibleItemCount(cbRecent.getItemCount());	// list size = number of all items
		}
	}

	/** The associated VFS service. */
	protected VfsService service() {
		return service;
	}

	/**
	 * Sets the width hint of the specified label control to the 'initialPath' text length.
	 **/	 
	protected void setLabelWidthHint(Control parent) {
		// Zero means the width has not been computed yet.
		if (labelWidthHint == 0) {
			computeLabelWidthHint(parent);
		}
		GridData gd = new GridData();
		gd.widthHint = labelWidthHint;
		parent.setLayoutData(gd);
	}
	
	/**
	 * Sets the <code>MRU</code> {@link UriInfo}, if it is a remote URI of this service,
	 * and takes over its properties.
	 */
	public void setMruUriInfo(UriInfo mruUriInfo) {
		String s = mruUriInfo.displayUri();
		String scheme = UriParser.extractScheme(s);
		// A non-remote URI or one of another service is ignored. A previously accepted MRU is then
		// still applied below.
		if (VfsUtil.hasRemoteScheme(s) && service().scheme().equals(scheme)) {
			this.mruUriInfo = mruUriInfo;
			Map<UriInfoKey, Object> lprops = this.mruUriInfo.properties();
			if (!lprops.isEmpty()) {
				// Replaces props with a copy. Empty properties keep the old map.
				props = new HashMap<UriInfoKey, Object>(lprops);
			}
		}

		if (this.mruUriInfo != null) {
			uriInfoChanged(this.mruUriInfo);
		}
	}

	/** Shows the request cloud uri into txtUri field. */
	protected void showUri() {
		String uri = constructUri(null, true);
		txtUri.setText(uri);
		StyleRange style = new StyleRange();
		style.start = 0;
		style.length = uri.length();
		style.fontStyle = SWT.BOLD;
		txtUri.setStyleRange(style);
	}

	/** Is called everytime with a new UriInfo. */
	protected void uriInfoChanged(UriInfo uriInfo) {

		if (uriInfo == null) {
			LOG.warn("uriInfo = null");
			return;
		}

		this.uriInfo = uriInfo;		// just set for new used UriInfo

		Map<UriInfoKey, Object> lprops = uriInfo.properties();
		if (!lprops.isEmpty()) {
			// Merged, not replaced, so keys from earlier infos remain.
			props = props();				// fill entries for helper classes
			props.putAll(lprops);
		}

		showUri();
		updateButtons(uriInfo);
	}

	protected void updateButtons(UriInfo uriInfo) {
	}

}

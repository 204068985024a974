/*
 * Shows a preference-style dialog with one page per remote service, where the user picks a
 * service, enters its details or signs in, and confirms. The constructor stores the role and mode
 * flags and then builds the pages. Each page gets dialogInfo, an inner view of this sheet's state,
 * and the cloud pages also get onAuth, which re-evaluates the OK button after sign-in or sign-out.
 * show() preselects the page whose scheme matches the most recently used URI and opens the dialog.
 * It returns the UriInfo that okPressed read from the selected page, or null when the dialog is
 * cancelled.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.ui.dialogs.PreferenceSheet;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.ui.concurrency.GuiExecutor;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;

public class RemoteResourceSheet extends PreferenceSheet implements IResourceDialog {
	interface IResourceDialogInfo {
		boolean isFileDialog();

		boolean isOpen();

		String roleName();

		Role role();

		UriInfo mruUriInfo();

		IPreferenceStore prefs();

		void updateButtons();
	}

	interface IRemoteResourcePrefPage {
		VfsService service();

		UriInfo uriInfo();

		boolean isDoneAuthorizing();
	}

	/**
	 * The editions passed to both cloud pages.
	 */
	private static Set<Addon.Edition> availableIn = EnumSet.of(Addon.Edition.TRIAL, Addon.Edition.PRO,
			Addon.Edition.ORO);
	/**
	 * Field initializers run before the constructor body, so this and onAuth already exist when
	 * createPages hands them to the pages.
	 */
	private IResourceDialogInfo dialogInfo = new IResourceDialogInfo() {
		@Override
		public boolean isFileDialog() {
			return fileDialog;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public UriInfo mruUriInfo() {
			return mruUriInfo;
		}

		@Override
		public IPreferenceStore prefs() {
			return getPreferenceStore();
		}

		@Override
		public Role role() {
			return role;
		}

		@Override
		public String roleName() {
			return roleName;
		}

		@Override
		public void updateButtons() {
			RemoteResourceSheet.this.updateButtons();
		}
	};
	private final boolean fileDialog;
	private UriInfo mruUriInfo;
	private WebAuthComposite.IAuthListener onAuth = new WebAuthComposite.IAuthListener() {
		@Override
		public void successfulAuth(AuthToken authToken) {
			updateButtons();
		}

		@Override
		public void successfulDeAuth(AuthToken aToken) {
			updateButtons();
		}
	};
	private final boolean open;
	private final Role role;
	private final String roleName;
	private UriInfo uriInfo;

	public RemoteResourceSheet(Role role, boolean fileDialog, boolean open, String roleName, IPreferenceStore prefStore,
			UriInfo mruUriInfo) {
		super(UIUtil.getActiveWindowShell(), new PreferenceManager());
		this.role = role;
		this.fileDialog = fileDialog;
		this.open = open;
		setPreferenceStore(prefStore);
		this.roleName = roleName;
		this.mruUriInfo = mruUriInfo;
		// build pages
		createPages();
	}

	/**
	 * Node ids are the service schemes, which show() later passes to setSelectedNode. Pages are
	 * added in this fixed order, and HTTP and HTTPS are added only when both open and fileDialog
	 * are true.
	 */
	private void createPages() {
		PreferenceManager mgr = getPreferenceManager();
		// auth pages
		VfsService service = VfsService.FTP;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.SFTP;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.FTPS;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		// HTTP?
		if (open && fileDialog) {
			service = VfsService.HTTP;
			mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(VfsService.HTTP, dialogInfo)));
			service = VfsService.HTTPS;
			mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		}
		// WebDAV
		service = VfsService.WEBDAV;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.WEBDAVS;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		// cloud pages
		service = VfsService.DROPBOX;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new WebAuthPrefPage(VfsService.DROPBOX, onAuth, dialogInfo,
				availableIn)));
		service = VfsService.GOOGLE;
		mgr.addToRoot(new PreferenceNode(service.scheme(), new WebAuthPrefPage(VfsService.GOOGLE, onAuth, dialogInfo,
				availableIn)));
	}

	protected void helpPressed() {
		UIUtil.showHelp("open-remote-file", UIUtil.HelpContext.DIALOG); //$NON-NLS-1$
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed() closes the dialog, while the selected page and its
		// controls still exist.
		uriInfo = selectedPage().uriInfo();
		super.okPressed();
	}

	public IRemoteResourcePrefPage selectedPage() {
		return (IRemoteResourcePrefPage)getSelectedPage();
	}

	public UriInfo show() {
		if (mruUriInfo != null) {
			String mruUri = mruUriInfo.uri();
			if (!mruUri.isEmpty()) {
				IPreferenceNode[] nodes = getPreferenceManager().getRootSubNodes();
				// A URI without a scheme matches no page, leaving the default selection.
				String mruScheme = UriParser.extractScheme(mruUri);
				// pre-select respective node
				for (IPreferenceNode node : nodes) {
					// The cast relies on every page added in createPages implementing
					// IRemoteResourcePrefPage.
					IRemoteResourcePrefPage page = (IRemoteResourcePrefPage)node.getPage();
					if (page.service().scheme().equals(mruScheme)) {
						setSelectedNode(node.getId());
						break;
					}
				}
			}
		}
		return super.open() == Window.OK ? uriInfo : null;
	}

	public void updateButtons() {
		// Runs later through GuiExecutor on the parent shell's display. The OK button may not
		// exist yet, hence the null check inside.
		GuiExecutor.instance().asyncExec(getParentShell().getDisplay(), new Runnable() {
			@Override
			public void run() {
				Button button = getButton(IDialogConstants.OK_ID);
				if (button != null) {
					IRemoteResourcePrefPage page = selectedPage();
					String scheme = page.service().scheme();
					// Only cloud schemes gate OK: such a page keeps OK disabled until its
					// isDoneAuthorizing returns true, while any other page, such as a
					// UserPwdAuthPage, always enables it.
					button.setEnabled(VfsUtil.isCloudScheme(scheme) ? page.isDoneAuthorizing() : true);
				}
			}
		});
	}
}

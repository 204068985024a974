/*
 * Wraps a UserPwdAuthComposite as one page of RemoteResourceSheet for a service reached with a
 * user name and password, titled with the service's display name. The composite exists only after
 * createContents runs, so uriInfo must not be called before the page has been shown.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.deltopia.io.VfsService;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UserPwdAuthPage extends PreferencePage implements RemoteResourceSheet.IRemoteResourcePrefPage {
	private final VfsService service;
	private UserPwdAuthComposite cmpUserPwdAuth;
	private final RemoteResourceSheet.IResourceDialogInfo dlgInfo;

	public UserPwdAuthPage(VfsService aService, RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
		super(aService.displayName());
		this.dlgInfo = dlgInfo;
		this.service = aService;
	}

	@Override
	protected Control createContents(Composite parent) {
		cmpUserPwdAuth = new UserPwdAuthComposite(parent, SWT.NONE, service, dlgInfo);
		return cmpUserPwdAuth;
	}

	@Override
	public boolean isDoneAuthorizing() {
		// Always true, so the sheet never holds OK back on these pages.
		return true;
	}

	@Override
	public final VfsService service() {
		return service;
	}

	@Override
	public UriInfo uriInfo() {
		return cmpUserPwdAuth.constructUriInfo();
	}
}

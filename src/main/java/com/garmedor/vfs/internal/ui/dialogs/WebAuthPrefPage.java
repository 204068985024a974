/*
 * Preference page that hosts a WebAuthComposite for one VFS service and passes its authorization
 * state and UriInfo on to the resource sheet. Its title is the service's display name plus a
 * suffix built from the editions it is available in. When that edition set is non-empty and lacks
 * the running edition, the composite is created disabled. isDoneAuthorizing reports false until
 * createContents has run, while uriInfo expects the composite to exist.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.UriInfo;
import com.deltopia.io.VfsService;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WebAuthPrefPage 
extends PreferencePage 
implements RemoteResourceSheet.IRemoteResourcePrefPage {

	/**
	 * An empty set means the page is enabled in every edition, as createContents checks.
	 */
	private final Set<Addon.Edition> availableIn = EnumSet.noneOf(Addon.Edition.class);
	
	private WebAuthComposite cmpWebAuth;
	
	private final RemoteResourceSheet.IResourceDialogInfo dlgInfo;
	private WebAuthComposite.IAuthListener onAuth;
	private final VfsService service;
	
	public WebAuthPrefPage(
		VfsService aService,
		WebAuthComposite.IAuthListener aOnAuth,
		RemoteResourceSheet.IResourceDialogInfo aDialogInfo,
		Set<Addon.Edition> aAvailableIn
	) {
		super(aService.displayName() + AddonInfoUtil.constructSuffix(aAvailableIn));
		
		onAuth = aOnAuth;
		service = aService;
		dlgInfo = aDialogInfo;

		availableIn.addAll(aAvailableIn);
	}
	
	@Override
	protected Control createContents(Composite aParent) {
		
		cmpWebAuth = new WebAuthComposite(
			aParent,
			SWT.NONE,
			onAuth,
			service,
			dlgInfo
		);
		
		Addon.Edition edition = AddonInfoUtil.addonInfo().edition();
		boolean isEnabled = availableIn.contains(edition);
		
		if (!availableIn.isEmpty() && !isEnabled) {
			cmpWebAuth.setEnabled(false);
		}

		return cmpWebAuth;
	}

	@Override
	public boolean isDoneAuthorizing() {
		// Before createContents runs there is no composite, and the page counts as not authorized.
		return cmpWebAuth != null ? cmpWebAuth.isDoneAuthorizing() : false;
	}
	
	@Override
	public final VfsService service() {
		return service;
	}
	
	@Override
	public UriInfo uriInfo() {
		return cmpWebAuth.constructUriInfo();
	}
}

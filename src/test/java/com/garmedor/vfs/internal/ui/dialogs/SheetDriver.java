package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.Assert.assertTrue;

import com.garmedor.UriInfo;
import com.deltopia.io.FileType;
import com.garmedor.script.Role;
import com.garmedor.vfs.internal.VfsResourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Assume;

/** Opens the chooser as the host does, or finds the one the host opened, and drives it through its widgets. */
public final class SheetDriver {
	public interface Steps {
		void run(SheetDriver d) throws Exception;
	}

	final Display display;
	RemoteResourceSheet sheet;
	private Throwable failure;

	public SheetDriver() {
		// Without a display the tests are skipped instead of failing.
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		display = Display.getDefault();
	}

	/** Opens the chooser, runs the steps once it shows, and gives what show() returns. */
	UriInfo show(boolean forFile, UriInfo mru, Steps steps) throws Exception {
		RemoteResourceSheet opened = (RemoteResourceSheet) new VfsResourceFactory().createResourceWindow(Role.LEFT,
				forFile, true, "left", new PreferenceStore(), mru != null ? mru : new UriInfo("", FileType.FILE, null));
		// Scheduled before show(), which runs the event loop until the sheet closes; the steps run
		// inside that loop.
		whenShown(steps);
		UriInfo info = opened.show();
		// Steps run in a timer, so their failures are kept and thrown here once show() returns.
		rethrow();
		return info;
	}

	/** Runs the steps once a chooser shows, however it was opened; a failure closes it and waits for rethrow(). */
	public void whenShown(Steps steps) {
		// Checks again every 100 ms until a visible sheet is found; there is no time limit.
		display.timerExec(100, () -> {
			// Cleared so a sheet from an earlier show() is not reused; the last visible one found
			// wins.
			sheet = null;
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && shell.getData() instanceof RemoteResourceSheet) {
					sheet = (RemoteResourceSheet) shell.getData();
				}
			}
			if (sheet == null) {
				whenShown(steps);
				return;
			}
			try {
				steps.run(this);
			} catch (Throwable t) {
				failure = t;
				// Closing ends show(), so the test goes on to rethrow() instead of hanging.
				sheet.close();
			}
		});
	}

	/** Throws what failed in the steps. */
	public void rethrow() throws Exception {
		Throwable t = failure;
		failure = null;
		if (t instanceof Exception) {
			throw (Exception) t;
		} else if (t != null) {
			throw (Error) t;
		}
	}

	/** Runs the event loop until the condition holds (at most 20 s). */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails once 20 s have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeps only when no event was pending, so a busy queue is served at full speed.
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	void flush() {
		// Returns as soon as the queue is empty; it does not wait for timers.
		while (display.readAndDispatch()) {
		}
	}

	/** Selects the page whose tree item starts with the label. */
	public void page(String label) {
		Tree tree = find(sheet.getShell(), Tree.class, null).get(0);
		for (TreeItem item : tree.getItems()) {
			if (item.getText().startsWith(label)) {
				tree.setSelection(item);
				Event e = new Event();
				e.item = item;
				tree.notifyListeners(SWT.Selection, e);
				flush();
				return;
			}
		}
		throw new AssertionError("no page " + label);
	}

	/** The visible controls of the type under the parent, in tree order (buttons: with the text). */
	@SuppressWarnings("unchecked")
	public <T extends Control> List<T> find(Composite parent, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			// Hidden controls and their children are skipped, so only the shown page counts and
			// the field indices in type() stay stable.
			if (!c.getVisible()) {
				continue;
			}
			// A non-null text is compared as a Button's text, so it is only passed with Button
			// types.
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				found.add((T) c);
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type, text));
			}
		}
		return found;
	}

	/** The composite of the page shown. */
	public <T extends AuthComposite> T composite(Class<T> type) {
		return find(sheet.getShell(), type, null).get(0);
	}

	/** Types into the n-th text field of the page shown (0 host, 1 port, 2 path, 3 user, 4 password). */
	public void type(int n, String value) {
		Text text = find(composite(UserPwdAuthComposite.class), Text.class, null).get(n);
		text.setText(value);
		// setText() sends no key event, so KeyDown is sent for listeners that react to typing.
		text.notifyListeners(SWT.KeyDown, new Event());
		flush();
	}

	public String text(int n) {
		return find(composite(UserPwdAuthComposite.class), Text.class, null).get(n).getText();
	}

	/** Presses the button with the text (in the page shown, or the dialog's own). */
	public void press(String label) {
		Button b = find(sheet.getShell(), Button.class, label).get(0);
		// notifyListeners does not toggle a check button, so the selection is flipped first as a
		// click would.
		if ((b.getStyle() & SWT.CHECK) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, new Event());
		flush();
	}

	/** Opens the drop-down of the page's tool item and selects the menu item (check items toggle). */
	void menu(String tool, String item) throws InterruptedException {
		Menu[] shown = { null };
		// Catches whichever menu shows next, which is the drop-down the tool item opens.
		Listener onShow = e -> shown[0] = e.widget instanceof Menu ? (Menu) e.widget : shown[0];
		display.addFilter(SWT.Show, onShow);
		for (ToolBar tb : find(sheet.getShell(), ToolBar.class, null)) {
			for (ToolItem ti : tb.getItems()) {
				if (ti.getText().equals(tool)) {
					ti.notifyListeners(SWT.Selection, new Event());
				}
			}
		}
		waitFor(() -> shown[0] != null);
		// Removed once the menu is found, so later menus are not captured.
		display.removeFilter(SWT.Show, onShow);
		shown[0].setVisible(false);
		for (MenuItem mi : shown[0].getItems()) {
			if (mi.getText().equals(item)) {
				// Check items are toggled as a click would toggle them before their listeners run.
				mi.setSelection(!mi.getSelection());
				mi.notifyListeners(SWT.Selection, new Event());
				flush();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Answers the next dialog that opens: types into its text field, presses OK. */
	void answerDialog(String value) {
		// Fires 300 ms later, by which time the dialog must be the active shell.
		display.timerExec(300, () -> {
			Shell dlg = display.getActiveShell();
			find(dlg, Text.class, null).get(0).setText(value);
			find(dlg, Button.class, "OK").get(0).notifyListeners(SWT.Selection, new Event());
		});
	}

	/** The URI shown in bold, which must fit its field. */
	String shownUri(AuthComposite c) {
		// The field must be at least as wide as its preferred width, so the URI is never clipped.
		assertTrue(c.txtUri.getSize().x >= c.txtUri.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		return c.txtUri.getText();
	}

	/** The alert's text; the alert line must show whole, inside each of its parents, at the size the sheet has. */
	String alert(AuthComposite c) {
		if (c.alert() == null) {
			return null;
		}
		// From the alert label up to the shell, each control must be non-empty and lie wholly in
		// its parent's client area.
		for (Control p = find(c, CLabel.class, null).get(0); !(p instanceof Shell); p = p.getParent()) {
			Rectangle bounds = p.getBounds();
			assertTrue(p + " " + bounds, !bounds.isEmpty()
					&& p.getParent().getClientArea().intersection(bounds).equals(bounds));
		}
		return c.alert().getText();
	}
}

#!/bin/sh
# Stand-in for the user's web browser: registers browser.sh as the https handler of the
# desktop under $XDG_DATA_HOME and $XDG_CONFIG_HOME (both must be set, e.g. to new temporary
# folders), where GIO (java.awt.Desktop.browse under GTK) looks for it.
set -e
here=$(cd "$(dirname "$0")" && pwd)
: "${XDG_DATA_HOME:?}" "${XDG_CONFIG_HOME:?}"
mkdir -p "$XDG_DATA_HOME/applications" "$XDG_CONFIG_HOME"
chmod +x "$here/browser.sh"
sed "s|^Exec=browser.sh|Exec=$here/browser.sh|" "$here/vfs-browser.desktop" >"$XDG_DATA_HOME/applications/vfs-browser.desktop"
cp "$here/mimeapps.list" "$XDG_CONFIG_HOME/mimeapps.list"
update-desktop-database "$XDG_DATA_HOME/applications"

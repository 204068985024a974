#!/bin/sh
# Stand-in for the user's web browser, which approves the sign-in page at once: it asks the
# cloud stand-ins (standin.StandIns on 127.0.0.1:$VFS_STANDINS) for https://HOST/PATH?Q as
# http://127.0.0.1:$VFS_STANDINS/HOST/PATH?Q and follows the page's redirect to the plug-in's
# WebAuthServer (http://localhost:8000/auth-finish-<scheme>?code=...).
log="${TMPDIR:-/tmp}/vfs-browser.log"
url="$1"
if [ -z "$VFS_STANDINS" ]; then
	echo "VFS_STANDINS is not set: cannot open $url" >>"$log"
	exit 1
fi
case "$url" in
https://*) url="http://127.0.0.1:$VFS_STANDINS/${url#https://}" ;;
esac
echo "open $url" >>"$log"
curl -sS -L --max-redirs 5 -o /dev/null -w '%{http_code} %{url_effective}\n' "$url" >>"$log" 2>&1

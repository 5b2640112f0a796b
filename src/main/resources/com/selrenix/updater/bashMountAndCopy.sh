#!/bin/sh
# Installs a macOS update: mounts the .dmg, keeps the installed bundle as <app>_old.app, copies the
# new bundle in its place, detaches the image, reopens the app and deletes this script.
# Arguments: app name, the .dmg, this script's path, and (optional) the running .app's path.
APP="${4:-/Applications/$1.app}"
OLD="/Applications/$1_old.app"
MNT=$(hdiutil attach "$2" -nobrowse -noautoopen -mountrandom /tmp | awk -F '\t' '/\/tmp/ {print $NF}' | tail -n 1)
[ -d "$MNT/$1.app" ] || exit 1
sleep 2
rm -rf "$OLD"
[ -d "$APP" ] && mv "$APP" "$OLD"
cp -R "$MNT/$1.app" "$APP"
hdiutil detach "$MNT" -quiet
open "$APP"
rm -f "$3"

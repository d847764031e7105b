#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and makes their R classes and the app's resource table.
# Run by Maven (generate-sources) in target/: $1 = framework-res.apk, $2 = the project folder.
set -euo pipefail
unpack() { # $1 = aar/main or aar/test, $2 = where the classes go
    for f in "$1"/*.aar; do
        d=aar/x/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done
    done
}
mkdir -p aar/x
unpack aar/main classes
unpack aar/test test-classes
res=() pkgs=()
for f in aar/main/*.aar; do
    d=aar/x/$(basename "$f" .aar)
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# Debian's aapt links against the API 29 framework: it wants <item type="id"> for <id>, and has no
# android:lStar.
find aar/x -path '*/res/values*/*.xml' -print0 | xargs -0 sed -i \
    -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d'
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$2/src/main/AndroidManifest.xml" -I "$1" \
    -S "$2/src/main/res" "${res[@]}" -J generated-sources/r -F app.ap_ \
    --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

#!/bin/sh
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes into target/classes, and builds the resources with Debian's aapt into
# target/resources.ap_, with the libraries' R classes in target/generated-sources/r.
set -e
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r"
res="" pkgs=""
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$a")
    [ ! -f "$d/classes.jar" ] || (cd "$t/classes" && jar xf "$d/classes.jar")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    [ -d "$d/res" ] || continue
    # aapt 1 wants <item type="id" name="x"/> for the short form <id name="x"/>.
    [ ! -f "$d/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
    res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "${pkgs#:}"

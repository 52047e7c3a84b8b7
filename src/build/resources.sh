#!/bin/sh
# Does what an Android build does for the AARs and the app's resources: puts each AAR's
# classes.jar on the class path (unpacked into target/classes), links the app's res/ with the
# AARs' res/ through Debian's aapt into a resource APK, writes the R classes, and tells
# Robolectric where the APK, manifest and assets are.
set -e
target="$1"
base="$(pwd)"
aars="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen" "$target/r" "$base/src/main/assets"
res=""
packages=""
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar")
    # androidx.core's resources need a newer framework than Debian's; only its classes are used.
    case "$dir" in */androidx.core.core-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages $pkg"
    fi
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/r" -F "$target/resources.ap_"
# One R class a package, all with the same ids, as the libraries' code reads its own R.
for pkg in com.dradania.edificeconnected $packages; do
    mkdir -p "$gen/$(echo "$pkg" | tr . /)"
    sed "s/^package .*;/package $pkg;/" "$target/r/R.java" > "$gen/$(echo "$pkg" | tr . /)/R.java"
done
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dradania.edificeconnected
PROPS

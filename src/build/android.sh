#!/usr/bin/env bash
# Run by the Maven build (pom.xml) before compiling: unpacks the AARs that copy-dependencies left in
# target/aar-files, puts their classes on the class path (target/classes), links the resources with
# Debian's aapt (R with constant ids, and the libraries' R classes) and builds libLanraNoNDK.so.
# Arguments: the target folder, the JDK home, aapt's framework-res.apk.
set -e
target=$1 jdk=$2 framework=$3
base=$(pwd)
res="" pkgs=""
cd "$target/aar-files"
for aar in $(find . -name '*.aar' | sort); do
    dir="$target/aar/${aar%.aar}"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$target/aar-files/$aar")
    (cd "$target/classes" && for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; true)
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
cd "$base"
mkdir -p "$target/generated-sources/r" "$target/native"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "${pkgs#:}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libLanraNoNDK.so" src/main/jni/LanraNoNDK.c -lm

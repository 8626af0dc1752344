#!/usr/bin/env bash
# Build steps Maven has no plugin for: puts the unpacked AARs' classes in the build, makes R and
# the resource package with Debian's aapt, and compiles the native engine stand-in (stubs/sssg).
# Usage: android-build.sh AAR_DIR TARGET_DIR JAVA_HOME
set -eu
aars=$(realpath "$1"); target=$(realpath "$2"); jdk=$3
framework=/usr/share/android-framework-res/framework-res.apk

# AAR classes: Maven puts no AAR on a class path, so their classes join the app's own.
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && "$jdk/bin/jar" xf "$aar")
done
mkdir -p "$target/classes"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  [ -f "$jar" ] && (cd "$target/classes" && "$jdk/bin/jar" xf "$jar")
done
rm -rf "$target/classes/META-INF"

# R for the app and for every AAR that brings resources.
res_args=(-S src/main/res)
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The native engine stand-in, found through java.library.path.
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libsssg.so" stubs/sssg/sssg.c -lm -lpthread

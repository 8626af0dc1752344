#!/usr/bin/env bash
# Build steps Maven has no plugin for: puts the unpacked AARs' classes in the build, makes R and
# the resource package with Debian's aapt, and compiles the native engine stand-in (stubs/sssg).
# Outputs are replaced only when they change, so a test run that is using them is not disturbed.
# Usage: android-build.sh AAR_DIR TARGET_DIR JAVA_HOME
set -eu
aars=$(realpath "$1"); target=$(realpath "$2"); jdk=$3
framework=/usr/share/android-framework-res/framework-res.apk

# Moves a freshly made file into place unless the one there is the same.
replace() {
  if cmp -s "$1" "$2"; then rm -f "$1"; else mkdir -p "$(dirname "$2")"; mv -f "$1" "$2"; fi
}

for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && "$jdk/bin/jar" xf "$aar")
done

# AAR classes, once: Maven puts no AAR on a class path, so their classes join the app's own.
mkdir -p "$target/classes"
if [ ! -f "$target/classes/.aar-classes" ]; then
  for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && "$jdk/bin/jar" xf "$jar"); fi
  done
  rm -rf "$target/classes/META-INF"
  touch "$target/classes/.aar-classes"
fi

# R for the app and for every AAR that brings resources.
res_args=(-S src/main/res)
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
made=$(mktemp -d "$target/aapt.XXXXXX")
mkdir -p "$made/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$made/r" -F "$made/resources.ap_"
(cd "$made/r" && find . -name R.java) | while read -r file; do
  replace "$made/r/$file" "$target/generated-sources/r/$file"
done
replace "$made/resources.ap_" "$target/resources.ap_"
rm -rf "$made"

# The native engine stand-in, found through java.library.path.
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libsssg.so.new" stubs/sssg/sssg.c -lm -lpthread
replace "$target/native/libsssg.so.new" "$target/native/libsssg.so"

#!/usr/bin/env bash
# Unpacks the AAR libraries (classes onto the class path) and runs aapt once: R classes plus the resource APK
# that Robolectric reads (target/resources.ap_).
set -euo pipefail
base=$1; target=$2
aar=$target/aar; rm -rf "$aar"; mkdir -p "$aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(); pkgs=()
unpack() { # list-file, classes-dir
  tr ':' '\n' < "$1" | while read -r f; do
    [ -n "$f" ] || continue
    d=$aar/$(basename "$f" .aar); [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qq -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/*'
    echo "$d"
  done
}
mapfile -t main < <(unpack "$target/aar-main.txt" "$target/classes")
unpack "$target/aar-test.txt" "$target/test-classes" > /dev/null
for d in "${main[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Debian's aapt makes R.java for the app and, with the same ids, for every AAR package that has an
# R.txt, the resource APK, and com/android/tools/test_config.properties, by which Robolectric finds both.
set -euo pipefail
main=$1 aars=$2 target=$3
res=(-S "$main/res")
pkgs=()
for dir in "$aars"/*/; do
  [ -f "$dir/R.txt" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --no-crunch -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$main/AndroidManifest.xml")
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=cz.talrotro.dejfixhub
PROPS

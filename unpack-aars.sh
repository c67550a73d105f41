#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into <target>/aars: every classes.jar and
# libs/*.jar is merged into <target>/classes, and each AAR's res/, R.txt and manifest stay in
# <target>/aar/<name> for aapt (app/aapt.sh), with the two forms that Debian's aapt v1 rejects rewritten.
set -euo pipefail
target=$1
rm -rf "$target/aar"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # android:lStar is API 31, newer than framework-res.apk; <id name=".."/> is aapt2 shorthand.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done

#!/bin/bash
# Build step (run by maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, makes R with aapt and the AIDL Java with aidl.
# Usage: android-gen.sh <target dir> <framework-res.apk>
set -euo pipefail
T="$1"; FRAMEWORK="$2"
AARS="$T/aars"; OUT="$T/aar-unpacked"; GEN="$T/generated-sources"
mkdir -p "$OUT" "$GEN/r" "$GEN/aidl" "$T/classes" "$T/test-classes"

# One folder per AAR; main-scope classes go to target/classes, test-only ones to target/test-classes.
for aar in "$AARS"/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest="$T/test-classes"
  [ -f "$AARS/main/$name.aar" ] && dest="$T/classes"
  if [ ! -d "$OUT/$name" ]; then
    unzip -q -o "$aar" -d "$OUT/$name"
    [ -f "$OUT/$name/classes.jar" ] && unzip -q -o "$OUT/$name/classes.jar" -d "$dest"
  fi
done

# aapt: the app's resources first, then each main-scope AAR's; one R per library package.
res_args=(-S src/main/res)
pkgs="io.swagger.client"
for aar in "$AARS"/main/*.aar; do
  d="$OUT/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN/r" --extra-packages "$pkgs" -F "$T/resources.ap_"
# BuildConfig.java and Manifest.java are given source: keep no generated copy.
rm -f "$GEN/r/com/ralnoro/iwawa/iwawastore/Manifest.java"

# aidl: one call per interface.
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    aidl -Isrc/main/aidl -o"$GEN/aidl" "$f"
  done
fi

# Robolectric reads the resource package that aapt wrote.
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(realpath "$T/resources.ap_")" "$(realpath src/main/AndroidManifest.xml)" \
  > "$T/test-classes/com/android/tools/test_config.properties"

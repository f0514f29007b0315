#!/bin/sh
# Run by Maven (generate-sources) after it copied the AARs to target/aar: puts their classes
# into target/classes, links their, Capacitor's and the app's resources into one table with
# R classes (the committed com/fennevia/app/R.java stays), merges the assets, and tells
# Robolectric where all of it is.
set -e
T=$(pwd)/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/merged-assets" "$T/test-classes/com/android/tools"
packages=com.getcapacitor.android
libs=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.zip"
    libs="$libs -R $d.zip"
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/aar-x/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/aar-x/app.zip"
cp -r "$CAP/assets/." src/main/assets/. "$T/merged-assets"
# shellcheck disable=SC2086
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml $libs -R "$T/aar-x/capacitor.zip" -R "$T/aar-x/app.zip" \
  --auto-add-overlay --java "$T/generated-sources/r" --extra-packages "$packages" \
  -A "$T/merged-assets" -o "$T/resources.ap_"
rm "$T/generated-sources/r/com/fennevia/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=com.fennevia.app
PROPS

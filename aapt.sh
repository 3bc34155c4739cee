#!/bin/bash
# Unpacks the support library AARs into target/classes, and makes R (for the app and every AAR package)
# and the resource apk that Robolectric reads.
set -e
cd target/aar
res=() pkgs=()
for aar in *.aar; do
  n=${aar%.aar}; rm -rf "$n"; mkdir "$n"
  (cd "$n" && unzip -q -o "../$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  [ -d "$n/res" ] && res+=(-S "target/aar/$n/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p ../classes && for j in */classes.jar; do (cd ../classes && unzip -q -o "../aar/$j"); done
cd ../..
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalrebex.runo\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the class path, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/app.ap_, writes each
# library's R under target/r, and tells Robolectric where the resources are.
set -e
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  unzip -qo "$aar/classes.jar" -d "$t/classes"
  [ -d "$aar/res" ] || continue
  res+=(-S "$aar/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
  # aapt 1 reads no <id name="x"/>.
  grep -rl '<id name=' "$aar/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
done
mkdir -p "$t/r" "$t/assets" "$t/test-classes/com/android/tools"
cp $cap/assets/* src/main/assets/* "$t/assets"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A "$t/assets" --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r" -F "$t/app.ap_" --extra-packages $packages --non-constant-id
# The committed R.java keeps the app's ids.
rm "$t/r/com/galravex/erp/R.java"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_merged_assets=$t/assets" \
  "android_resource_apk=$t/app.ap_" android_custom_package=com.galravex.erp \
  > "$t/test-classes/com/android/tools/test_config.properties"

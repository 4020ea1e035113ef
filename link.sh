#!/bin/bash
# Run by Maven (generate-sources): puts the classes of the AARs in target/aar into target/classes,
# then links the manifest, res/ and assets of the app, Capacitor and the AARs with Debian's aapt
# into target/res.apk and R.java (target/gen), and points Robolectric at the result.
set -e
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aars" "$t/gen" "$t/shim"
mkdir -p "$t/classes" "$t/gen" "$t/shim/res/values" "$t/test-classes/com/android/tools"
res=() packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt takes no <id name="…"/> in values: the same id as an <item>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=:$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml")
done
# Android 10's framework lacks the microphone flag of foregroundServiceType: a shim declares it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/shim/AndroidManifest.xml"
cat > "$t/shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="foregroundServiceType"><flag name="microphone" value="0x80"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$t/shim/AndroidManifest.xml" -S "$t/shim/res" -F "$t/shim.apk"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$t/shim.apk" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets --extra-packages "$packages" -m -J "$t/gen" -F "$t/res.apk" 2>"$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$cap/assets
android_resource_apk=$t/res.apk
android_custom_package=ai.ben.butler
PROPS

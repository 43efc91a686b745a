#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Maven puts no AAR on a class path, so this unpacks
# the AARs that copy-dependencies left in target/aar, puts their classes beside the app's (the
# test-only ones beside the tests'), and has Debian's aapt write R for the app and every library
# package, the resource apk that Robolectric loads, and the test_config that points Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  out=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=it.arblu.ecodry
EOT
# The warranty-server stand-in's key and certificate for warranty.example; the tests trust it.
[ -f $t/warranty.p12 ] || keytool -genkeypair -keystore $t/warranty.p12 -storetype PKCS12 -storepass changeit \
  -alias warranty -keyalg RSA -keysize 2048 -validity 3650 -dname CN=warranty.example -ext SAN=dns:warranty.example

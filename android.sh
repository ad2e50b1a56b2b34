#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, done with Debian's aapt, zipalign and apksigner.
#   resources: unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their
#              classes on the class path (target/classes), makes R for the app and the libraries
#              and the resource package that Robolectric reads (test_config.properties).
#   apks:      makes the update APKs that the stand-in server offers (target/apks).
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

# package <manifest> <apk> [aapt options]: the app's and the AARs' resources under that manifest.
package() {
  local res=(-S src/main/res) dir
  for dir in "$target"/aar/*/res; do res+=(-S "$dir"); done
  aapt package -f --auto-add-overlay -M "$1" "${res[@]}" -I "$framework" -F "$2" "${@:3}"
}

resources() {
  local name
  rm -rf "$target/aar" "$target/generated-sources/r"
  mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/assets" \
    "$target/test-classes/com/android/tools"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$target/aar/$name"
    unzip -q -o "$target/aar/$name/classes.jar" -d "$target/classes"
    if [ -d "$target/aar/$name/res" ]; then
      # aapt 1 knows neither aapt2's <id/> tag nor android:lStar (API 31).
      find "$target/aar/$name/res" -name '*.xml' -exec sed -i \
        -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/android:lStar/d' {} +
    fi
  done
  package src/main/AndroidManifest.xml "$target/resources.ap_" -m -J "$target/generated-sources/r" \
    --extra-packages androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.zxing.client.android
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=br.brasarex.gcm.mobile
EOF
}

# apk <versionCode> <versionName> <signer> <folder>: this app's manifest and resources at that
# version as <folder>/sigma-<versionCode>.apk, signed with the signer's key (made once in target/apks).
apk() {
  local dir=$target/apks work=$target/apks/work
  rm -rf "$dir/$4/sigma-$1.apk"*
  mkdir -p "$work" "$dir/$4"
  [ -f "$dir/$3.p12" ] || keytool -genkeypair -keystore "$dir/$3.p12" -storetype PKCS12 \
    -storepass sigmastub -alias "$3" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$3" >/dev/null 2>&1
  sed -e "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$1\"/" \
    -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$2\"/" \
    src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
  package "$work/AndroidManifest.xml" "$work/unsigned.apk"
  zipalign -f 4 "$work/unsigned.apk" "$work/aligned.apk"
  apksigner sign --v4-signing-enabled false --ks "$dir/$3.p12" --ks-pass pass:sigmastub --out "$dir/$4/sigma-$1.apk" "$work/aligned.apk"
}

# Folders that the stand-in server can offer: a new version, only the installed one, and a new
# version signed by another key.
apks() {
  apk 78 5.33 app new
  apk 77 5.32 app current
  apk 78 5.33 other other
}

"$1"

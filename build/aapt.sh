#!/usr/bin/env bash
# Android resource step (Maven's generate-sources): unpacks the AARs that the dependency plugin
# copied to target/aars (and target/test-aars), puts their classes on the class path, compiles
# their res/ and the app's res/ with Debian's aapt2, links them against Debian's framework-res.apk
# into target/resources.ap_ (with the app's assets: Robolectric reads them from there) with R.java
# for the app and each library, and writes the test_config.properties by which Robolectric finds
# the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/res"
unpack() { # $1: aar, $2: where its classes go
  local d="$T/unpacked/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || true; fi
    done
  fi
}
for a in "$T"/test-aars/*.aar; do unpack "$a" "$T/test-classes"; done
links=() packages=()
for a in "$T"/aars/*.aar; do
  unpack "$a" "$T/classes"
  d="$T/unpacked/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$T/res/$(basename "$d").zip" ] || aapt2 compile --dir "$d/res" -o "$T/res/$(basename "$d").zip"
    links+=(-R "$T/res/$(basename "$d").zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$T/res/app.zip"
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  -A src/main/assets "${links[@]}" "$T/res/app.zip" --java "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.obtavia.enquiry
PROPS

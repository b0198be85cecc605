#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): puts the classes of every AAR on the class paths and
# builds the resource table and the R classes with Debian's aapt 1 (no Android SDK here).
set -euo pipefail
base=$1
t=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aapt" "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r" "$t/generated-test-resources/com/android/tools"

# Unzips an AAR, then its classes.jar and libs/*.jar into the given class directory.
unpack() {
  local aar=$1 out=$2 dir=$t/aar/$(basename "$1" .aar)
  [ -d "$dir" ] && return
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; fi
  done
  # aapt 1 does not know aapt2's <id name="x"/>.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
  fi
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# android:lStar (androidx.core) is newer than Debian's framework-res: a tiny package adds it.
lstar=$t/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$fw" -F "$lstar/lstar.apk" >/dev/null 2>&1
fi

res=() pkgs=()
for dir in "$t"/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# Debian's framework-res (API 29) does not know foregroundServiceType="specialUse" (API 34); aapt
# gets the manifest without it, Robolectric reads the real one.
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$t/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I "$fw" -I "$lstar/lstar.apk" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2> "$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
# The app's own R is the hand-written src/main/java/at/ralremex/app/R.java (ids fixed by public.xml).
rm -f "$t/generated-sources/r/at/ralremex/app/R.java"

cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=at.ralremex.app
PROPS

#!/usr/bin/env bash
# Called by Maven (antrun, phase generate-sources) after dependency:copy-dependencies has copied the AARs
# to target/aar-files/{compile,test}/. It
#  1. unpacks each compile-scope AAR to target/aars/<name>/ and its classes.jar (+ libs/*.jar) into target/classes,
#  2. puts the classes of each test-scope AAR (androidx.test:monitor, ...) into target/test-classes,
#  3. links app + AAR resources with aapt v1: R.java for the app and for every library package (same ids
#     everywhere) -> target/generated-sources/r, binary resources apk -> target/resources.ap_,
#  4. writes Robolectric's com/android/tools/test_config.properties (added as a test resource dir by the pom).
# usage: aapt-res.sh <basedir> <builddir>
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk
aars=$out/aars

# 1 + 2
rm -rf "$aars" "$out/test-aars"; mkdir -p "$aars" "$out/classes" "$out/test-classes"
unpack() { # <aar-dir> <unpack-root> <classes-dir>
  local f d j
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=$2/$(basename "$f" .aar); mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}
unpack "$out/aar-files/compile" "$aars" "$out/classes"
unpack "$out/aar-files/test" "$out/test-aars" "$out/test-classes"
# the app's own com.journeyapps.barcodescanner.CompoundBarcodeView replaces the library's
rm -f "$out/classes/com/journeyapps/barcodescanner/CompoundBarcodeView.class"

# 3
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  # a library needs an R class only if it has resources of its own or of its deps (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" \
  -F "$out/resources.ap_"

# 4
cfg=$out/generated-test-resources/robolectric/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.briraro.managerhrs
PROPS

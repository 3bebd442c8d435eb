#!/bin/sh
# Run by exec-maven-plugin (generate-sources) from the project base directory.
#  1. Unpack the .aar files that maven-dependency-plugin copied to target/aars (compile
#     scope) and target/test-aars (test scope) and merge each one's classes.jar into
#     target/classes resp. target/test-classes, so javac and surefire see them.
#  2. aapt: R.java for the app and every library package -> target/generated-sources/r,
#     compiled resources + manifest -> target/resources.ap_ (what Robolectric loads).
#  3. Point Robolectric at the manifest and resource apk (test_config.properties).
set -eu
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: where their classes go
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$2"
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

res="" pkgs=""
for d in "$T"/aars/*/; do
  [ -d "${d}res" ] && res="$res -S ${d}res"
  [ -s "${d}R.txt" ] &&  # library uses resources: give it an R class of its own
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml")"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res -I "$FRAMEWORK" \
  --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=eu.ralvavik.edgesenseplus
PROPS

#!/bin/bash
# Android build steps Maven cannot do, run by exec-maven-plugin in generate-sources,
# right after maven-dependency-plugin has copied every AAR of the dependency tree to
# target/aar/<scope>/ (so it is not meant to be run by hand: it deletes those copies when done).
#  1. each AAR's classes.jar (and libs/*.jar) -> target/classes (test-scope AARs -> target/test-classes)
#  2. aapt over src/main/res + each AAR's res/ -> R.java (app + AAR packages) and the resource apk
#  3. com/android/tools/test_config.properties, which points Robolectric at that apk.
set -euo pipefail
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
shopt -s nullglob
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for file in "$T"/aar/*/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  case $aar in "$T"/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -n "$(ls -A "$aar"res 2>/dev/null)" ]; then
    # androidx.core 1.0.0 redefines support-compat 28.0.0's enum attrs, which aapt rejects:
    # leave out its res/ but still generate androidx.core.R (same names, from support-compat).
    case $aar in */androidx.core.core-*) ;; *) res+=(-S "${aar}res") ;; esac
    pkgs+=("$(manifest_package "$aar"AndroidManifest.xml)")  # so that <package>.R exists
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The app keeps its own Manifest.java (the custom permission names), so aapt's copy goes.
rm -f "$T/generated-sources/r/$(manifest_package src/main/AndroidManifest.xml | tr . /)/Manifest.java"

# Drop the copied .aar files so that an AAR removed from the POM is not picked up next time.
rm -f "$T"/aar/*/*.aar

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$(manifest_package src/main/AndroidManifest.xml)
PROPS

#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR that the build copied to TARGET/aars, puts its
# classes on the class path (those in TARGET/test-aars on the tests' only), and links R and the
# resource package (resources.ap_) from the app's and the AARs' res/ with Debian's aapt, then tells
# Robolectric where they are. Usage: link-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2 base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() pkgs=()
for aar in "$target"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$target/test-aars/classes.jar"
  unzip -qo "$target/test-aars/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valrotia.creditnfc
PROPS

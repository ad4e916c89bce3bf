#!/usr/bin/env bash
# Links the app's res with every AAR's res (unpacked by the stubs module) through Debian's aapt:
# writes R.java for the app, for com.dalrerio.basic and for each AAR package, the resource apk,
# and the test_config.properties by which Robolectric finds them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
src=$(cd "$app/../src/main" && pwd)
aars="$app/../stubs/target/aar-res"
out="$app/target"
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
args=() pkgs=com.dalrerio.basic
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
[ -d "$src/assets" ] && args+=(-A "$src/assets")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$pkgs" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$src/AndroidManifest.xml
android_custom_package=com.dramerix
PROPS

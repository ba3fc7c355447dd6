#!/usr/bin/env bash
# R and the resource apk from Debian's aapt: the app's res and assets (with Leaflet's dist from its npm package, the
# webjar unpacked into target/webjars) and every AAR's res (unpacked by unpack-aars.sh); then the config file that
# tells Robolectric where the manifest and the apk are.
set -euo pipefail
root=$1
target=$2
assets="$target/assets"
rm -rf "$assets" "$target/generated-sources/r" && mkdir -p "$assets/leaflet" "$target/generated-sources/r"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$assets/"
cp -r "$target"/webjars/META-INF/resources/webjars/leaflet/*/dist/. "$assets/leaflet/"
args=() packages=()
for dir in "$root"/aars/target/aar/* "$root"/aars-test/target/aar/*; do
    [ -d "$dir/res" ] || continue
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${args[@]}" -A "$assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The AARs' ColorStateListItem_android_lStar (dropped above, API 31) reads the library's own lStar attribute.
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
    's/^(\s*)public static final int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralnozo.app\n' \
    "$root/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$config/test_config.properties"

#!/usr/bin/env bash
# Unpacks each AAR copied to $1/aar-files: classes.jar and libs/*.jar into $1/classes (this module's jar), res/ and
# AndroidManifest.xml into $1/aar/<name>/. aapt 1 can't read two forms that aapt2 writes, so on that copy the
# values' <id name="x"/> becomes <item type="id" name="x"/> and <attr name="android:lStar"/> (API 31) is dropped.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    rm -rf "$dir/classes.jar" "$dir/libs"
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
done

#!/usr/bin/env bash
# Called by the pom with the resolved AAR files: unpacks each into target/aars/<group>.<artifact>,
# puts its classes into target/classes, then runs aapt over the app's resources and every AAR's,
# making R for the app and for each library package, and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aars target/generated-sources/r
mkdir -p target/aars target/classes target/generated-sources/r
res=()
packages=()
for aar in "$@"; do
    artifact_dir=$(dirname "$(dirname "$aar")")
    dir="target/aars/$(basename "$(dirname "$artifact_dir")").$(basename "$artifact_dir")"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_

#!/bin/bash
# Run by Maven (pom.xml) at generate-sources. Maven puts no AAR on a class path, so this unpacks
# the AARs copied to target/aar: their classes into target/classes (test-only ones into
# target/test-classes), their res and manifest packages to Debian's aapt, which makes the R classes
# and the resource APK that Robolectric reads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/../.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/unpacked"
declare -A seen
res=()
packages=()
for aar in "$t"/aar/main/*/*.aar "$t"/aar/test/*/*.aar; do
    name=$(basename "$aar" .aar)
    [ -n "${seen[$name]}" ] && continue
    seen[$name]=1
    out=$t/classes
    [[ $aar == "$t"/aar/test/* ]] && out=$t/test-classes
    dir=$t/aar/unpacked/$name
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    # androidx.core's res needs android:lStar (API 31), above Debian's framework-res
    if [ -d "$dir/res" ] && [[ $name != core-[0-9]* ]]; then
        # aapt 1 doesn't know aapt2's short <id name="..."/>
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
# The game's assets stand in src/test/assets: the plug-ins ship none, the tests and example use them
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/test/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.apk" --custom-package com.talmetia.godotFirebaseAnalytics \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/test/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.syvora.game
PROPERTIES
